package com.Quarilor.CMI.Modules.ChunkFix;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.ChunkInfo;
import com.Quarilor.CMI.Containers.FixChunkInfo;
import com.Quarilor.CMI.Locale.CMILC;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import net.Quarilor.CMILib.ActionBar.CMIActionBar;

import org.bukkit.Bukkit;

/**
 * Damaged chunk scans, one per sender name. A scan reads the world's region files (r.X.Z.mca: a
 * table of where each of the 1024 chunks of the region stands in the file, then each chunk's data,
 * compressed): a chunk is damaged when its table entry points outside the file or its data can't
 * be unpacked and read. Chunks never saved have no entry and are not damaged. A step runs each
 * tick on the main thread: a region file a step, or (only chunks) speed chunks a step.
 */
public class ChunkFixManager {
    public ConcurrentHashMap<String, FixChunkInfo> ChunkFix_2 = new ConcurrentHashMap<String, FixChunkInfo>();
    public Pattern regionPattern = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");
    private final CMI plugin;

    public ChunkFixManager(CMI plugin) {
	this.plugin = plugin;
    }

    /** Starts (or goes on with) the scan. */
    public void loadRegionFile(FixChunkInfo info) {
	Bukkit.getScheduler().cancelTask(info.getScheduleId());
	info.setscheduleId(Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> step(info), 1L, 1L));
    }

    private void step(FixChunkInfo info) {
	if (ChunkFix_2.get(info.getSender().getName()) != info || !info.isRunning()) {
	    Bukkit.getScheduler().cancelTask(info.getScheduleId());
	    return;
	}
	if (info.isOnlyChunks()) {
	    int side = Math.max(0, info.getRange() * 2 - 1);
	    for (int i = 0; i < info.getSpeed(); i++) {
		if (info.getChunkChecked() >= (long) side * side) {
		    finish(info);
		    return;
		}
		int index = info.getChunkChecked();
		int cx = info.getCenter().getBlockX() - (info.getRange() - 1) + index % side;
		int cz = info.getCenter().getBlockZ() - (info.getRange() - 1) + index / side;
		info.addChunkCkecked();
		File file = new File(regionFolder(info), "r." + (cx >> 5) + "." + (cz >> 5) + ".mca");
		if (file.isFile() && isDamaged(file, cx & 31, cz & 31))
		    info.getChunksResult().add(new ChunkInfo(info.getWorld(), cx, cz));
	    }
	} else {
	    if (info.getRegionChecked() >= info.getRegionFiles().size()) {
		finish(info);
		return;
	    }
	    File file = info.getRegionFiles().get(info.getRegionChecked());
	    info.addRegionChecked();
	    Matcher m = regionPattern.matcher(file.getName());
	    if (m.matches()) {
		int rx = Integer.parseInt(m.group(1));
		int rz = Integer.parseInt(m.group(2));
		for (int z = 0; z < 32; z++)
		    for (int x = 0; x < 32; x++)
			if (isDamaged(file, x, z))
			    info.getChunksResult().add(new ChunkInfo(info.getWorld(), rx * 32 + x, rz * 32 + z));
	    }
	}
	if (info.isMessages() && info.getShowInfo() + 2000L < System.currentTimeMillis()) {
	    double done = info.isOnlyChunks() ? info.getChunkChecked() : info.getRegionChecked() * 1024D;
	    double left = Math.max(0, info.getTotal() - done);
	    double perChunk = done <= 0 ? 0 : (System.currentTimeMillis() - info.getStartTime()) / done;
	    int remaining = (int) (left * perChunk / 1000D);
	    CMIActionBar.send(info.getSender(), CMILC.getIM("fixchunk", "InfoShow", "[tps]", String.format("%.2f", plugin.getLagMeter().getTPS()), "[left]", (long) left, "[min]",
		remaining / 60, "[sec]", remaining % 60, "[speed]", info.getSpeed(), "[found]", info.getFound()));
	    if (info.isAutoSpeed() && info.isOnlyChunks())
		info.setSpeed(Math.min(100, plugin.getLagMeter().getTPS() > plugin.getConfigManager().lfixSoftCap ? info.getSpeed() + 1 : info.getSpeed() - 2));
	    info.setShowInfo(System.currentTimeMillis());
	}
    }

    private static File regionFolder(FixChunkInfo info) {
	File world = new File(Bukkit.getWorldContainer(), info.getWorld().getName());
	if (new File(world, "region").isDirectory())
	    return new File(world, "region");
	if (new File(world, "DIM-1").isDirectory())
	    return new File(world, "DIM-1" + File.separator + "region");
	if (new File(world, "DIM1").isDirectory())
	    return new File(world, "DIM1" + File.separator + "region");
	return new File(world, "region");
    }

    private void finish(FixChunkInfo info) {
	info.setRunning(false);
	Bukkit.getScheduler().cancelTask(info.getScheduleId());
	CMILC.info("fixchunk", info.getSender(), "finished");
    }

    /**
     * Whether the chunk (x and z within the region, 0 to 31) has an entry in the region file whose
     * data can't be read.
     */
    public static boolean isDamaged(File file, int x, int z) {
	try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
	    long length = raf.length();
	    if (length < 8192)
		return length > 0;
	    raf.seek(4L * (x + z * 32));
	    int entry = raf.readInt();
	    int sector = entry >>> 8;
	    int count = entry & 0xFF;
	    if (sector == 0 && count == 0)
		return false;
	    if (sector < 2 || count == 0 || (long) (sector + count) * 4096L > length)
		return true;
	    raf.seek(sector * 4096L);
	    int size = raf.readInt();
	    if (size <= 1 || size > count * 4096)
		return true;
	    int compression = raf.readByte();
	    byte[] data = new byte[size - 1];
	    raf.readFully(data);
	    InputStream in;
	    switch (compression) {
	    case 1:
		in = new GZIPInputStream(new ByteArrayInputStream(data));
		break;
	    case 2:
		in = new InflaterInputStream(new ByteArrayInputStream(data));
		break;
	    case 3:
		in = new ByteArrayInputStream(data);
		break;
	    default:
		return true;
	    }
	    try (DataInputStream din = new DataInputStream(in)) {
		net.minecraft.nbt.NbtIo.read(din);
	    }
	    return false;
	} catch (IOException | RuntimeException e) {
	    return true;
	}
    }
}
