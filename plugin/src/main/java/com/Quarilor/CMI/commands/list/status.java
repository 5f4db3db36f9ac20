/*
 * Reports server status: platform and thread count, TPS, CPU load, uptime, memory, Java version,
 * disk usage and per-world chunk, entity, tile and player counts. getExtra registers a default
 * template under each key, and perform looks those keys up through pl.info and pl.getIM, filling
 * the bracketed placeholders. The gathering runs in an async scheduler task, and the steps that
 * show raw messages or read world data are handed back to the main thread with runTask. For
 * players, the TPS line may therefore arrive after lines sent later by the async task.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.CpuLoad;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.text.DecimalFormat;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class status implements Cmd {

	@Override
	public void getExtra(ConfigReader c) {
		// Each key given here is the one perform passes to pl.info or pl.getIM, so a key renamed
		// in one place must be renamed in the other.
		c.get("Platform", " &ePlatform: &6[platform] &e(&6[os]&e) &eRunning threads: &6[threads]");
		c.get("Tps", " &eTPS: &6[tps]");
		c.get("CpuUsage", " &eCpu usage: &6[cpuusage]% &e(&6[cores] cores&e)");
		c.get("Uptime.main", " &eUptime: ");
		c.get("Uptime.weeks", "&e[weeks] &6weeks ");
		c.get("Uptime.days", "&e[days] &6days ");
		c.get("Uptime.hours", "&e[hours] &6hours ");
		c.get("Uptime.mins", "&e[mins] &6mins ");
		c.get("Uptime.secs", "&e[secs] &6secs ");
		c.get("MemoryUsage", " &eMemory usage: &6[percent]% &e(&6[current]&e/&6[max] MB&e)");
		c.get("Java", " &eJava version: &6[mainV].[majorV].[minorV]&e(&6[update]&e) Build: &6[build]");
		c.get("DiskUsage", " &eDisk usage: &6[percent]% &e(&6[current]&e/&6[max] GB&e)");
		c.get("Worlds",
				"&e [number]. &6[world] &e[chunks] Chunks &6[entities] Entities &e[tiles] tiles &6[players] players");
	}

	@CAnnotation(priority = 257, info = "&eShow server status", args = "", tab = {}, explanation = {}, regVar = 0, consoleVar = 0, customAlias = "gc")
	@Override
	public Boolean perform(final CMI pl, final CommandSender sender, String[] args) {

		// The MXBean, disk and uptime queries run off the main thread, so the command itself does
		// not wait for them.
		Bukkit.getScheduler().runTaskAsynchronously(pl, new Runnable() {
			@Override
			public void run() {
				pl.sendMessage(sender, LC.info_Spliter);
				DecimalFormat df = new DecimalFormat("0.00");
				// Any Throwable from platform, TPS or CPU lookup ends this block quietly, but the
				// uptime, memory, Java, disk and world lines are still sent.
				try {
					OperatingSystemMXBean o = ManagementFactory.getOperatingSystemMXBean();
					int cores = o.getAvailableProcessors();
					pl.info(status.this, sender, "Platform", "[platform]", o.getArch(), "[os]", o.getName(), "[threads]",
							Thread.getAllStackTraces().keySet().size());

					// Each getTPS argument is a window in ticks that matches its hover label: 20
					// is 1 second, 200 is 10 seconds, 600 is 30 seconds, 1200 is 1 minute and 6000
					// is 10 minutes.
					if (sender instanceof Player) {
						final RawMessage rm = new RawMessage();
						rm.add(pl.getIM(status.this, "Tps", "[tps]", df.format(pl.getLagMeter().getTPS(20))), pl.getMsg(LC.info_sec, "[secs]", 1));
						rm.add(" (" + df.format(pl.getLagMeter().getTPS(200)), pl.getMsg(LC.info_sec, "[secs]", 10));
						rm.add(" " + df.format(pl.getLagMeter().getTPS(600)), pl.getMsg(LC.info_sec, "[secs]", 30));
						rm.add(" " + df.format(pl.getLagMeter().getTPS(1200)), pl.getMsg(LC.info_min, "[mins]", 1));
						rm.add(" " + df.format(pl.getLagMeter().getTPS(6000)) + ")", pl.getMsg(LC.info_min, "[mins]", 10));
						// Showing the raw message to the player is scheduled on the main thread
						// instead of running inside the async task.
						Bukkit.getScheduler().runTask(pl, new Runnable() {

							@Override
							public void run() {
								rm.show((Player) sender);
							}
						});
					} else {
						// The console cannot hover, so it gets the same five figures as plain
						// text.
						sender.sendMessage(pl.getIM(status.this, "Tps", "[tps]", df.format(pl.getLagMeter()
								.getTPS(20)))
								+ " ("
								+ df.format(pl.getLagMeter().getTPS(200))
								+ " "
								+ df.format(pl.getLagMeter().getTPS(600))
								+ " "
								+ df.format(pl.getLagMeter().getTPS(1200))
								+ " "
								+ df.format(pl.getLagMeter().getTPS(6000))
								+ ")");
					}

					double cpuusageRaw = CpuLoad.getProcessCpuLoad();

					pl.info(status.this, sender, "CpuUsage", "[cpuusage]", df.format(cpuusageRaw), "[cores]", cores);
				} catch (Throwable t) {
				}
				long jvmuptime = ManagementFactory.getRuntimeMXBean().getStartTime();
				// getStartTime is the JVM start as epoch millis, so rawTime is uptime in
				// milliseconds.
				long rawTime = System.currentTimeMillis() - jvmuptime;
				// Each unit is taken modulo the next larger one. For example, 90,061,000 ms gives
				// 0 weeks, 1 day, 1 hour, 1 minute and 1 second.
				long seconds = (rawTime / 1000) % 60;
				long minutes = (rawTime / (1000 * 60)) % 60;
				long hours = (rawTime / (1000 * 60 * 60)) % 24;
				long days = (rawTime / (1000 * 60 * 60 * 24)) % 7;
				// Weeks are not wrapped. The int product 604,800,000 fits without overflow.
				long weeks = (rawTime / (1000 * 60 * 60 * 24 * 7));

				// Units equal to zero are left out, so an uptime under one second shows only the
				// main prefix.
				String out = pl.getIM(status.this, "Uptime.main");
				if (weeks > 0)
					out += pl.getIM(status.this, "Uptime.weeks", "[weeks]", weeks);
				if (days > 0)
					out += pl.getIM(status.this, "Uptime.days", "[days]", days);
				if (hours > 0)
					out += pl.getIM(status.this, "Uptime.hours", "[hours]", hours);
				if (minutes > 0)
					out += pl.getIM(status.this, "Uptime.mins", "[mins]", minutes);
				if (seconds > 0)
					out += pl.getIM(status.this, "Uptime.secs", "[secs]", seconds);

				sender.sendMessage(out);

				Runtime rt = Runtime.getRuntime();
				// The division is on longs before widening to double, so both figures are whole
				// megabytes. For example, 512 of 2048 MB formats as 25.00.
				double max = rt.maxMemory() / 1024 / 1024;
				double current = (rt.totalMemory() - rt.freeMemory()) / 1024 / 1024;
				pl.info(status.this, sender, "MemoryUsage", "[percent]", df.format(current * 100D / max), "[current]",
						current, "[max]", max);

				String mainV = "";
				String majorV = "";
				String minorV = "";
				String update = "";
				String build = "";

				pl.d();
				try {
					String j = System.getProperty("java.runtime.version");
					// The split is on ".", "_" or "-b", so "1.8.0_292-b10" gives 1, 8, 0, 292 and
					// 10. With fewer than five parts, the fallback parses java.version instead and
					// build stays empty. If that fails as well, the fields keep whatever they
					// already hold.
					String[] vers = j.split("\\.|_|-b");
					mainV = vers[0];
					majorV = vers[1];
					minorV = vers[2];
					update = vers[3];
					build = vers[4];
				} catch (ArrayIndexOutOfBoundsException ue) {
					try {
						String j = System.getProperty("java.version");
						update = j.split("_")[1];
						String[] vers = j.split("_")[0].split("\\.");
						mainV = vers[0];
						majorV = vers[1];
						minorV = vers[2];
					} catch (ArrayIndexOutOfBoundsException ie) {
					}
				}

				pl.info(status.this, sender, "Java", "[mainV]", mainV, "[majorV]", majorV, "[minorV]", minorV,
						"[update]", update, "[build]", build);

				// Sizes are for the volume that holds the working directory. Each one is truncated
				// to whole GB before used space is computed.
				File cpuDisk = new File(".");
				int current2 = (int) ((cpuDisk.getTotalSpace() / 1024 / 1024 / 1024) - (cpuDisk.getFreeSpace() / 1024
						/ 1024 / 1024));
				int max2 = (int) (cpuDisk.getTotalSpace() / 1024 / 1024 / 1024);

				// The 100D makes this a floating-point division of the whole-GB figures.
				String percents = df.format(current2 * 100D / max2);

				pl.info(status.this, sender, "DiskUsage", "[percent]", percents, "[current]", current2, "[max]", max2);

				// World data is read on the main thread. The final splitter is sent last in this
				// task, so it follows every world line.
				Bukkit.getScheduler().runTask(pl, new Runnable() {
					@Override
					public void run() {
						int nr = 0;
						for (World w : Bukkit.getServer().getWorlds()) {
							nr++;
							int count = 0;
							// A ClassCastException is reported to the console, and the world line
							// still prints with the tile count summed up to that point.
							try {
								for (Chunk chunk : w.getLoadedChunks()) {
									count += chunk.getTileEntities().length;
								}
							} catch (ClassCastException ex) {
								Bukkit.getConsoleSender().sendMessage(ex.getMessage());
							}

							pl.info(status.this, sender, "Worlds", "[number]", nr, "[world]", w.getName(), "[chunks]",
									w.getLoadedChunks().length, "[entities]", w.getEntities().size(), "[tiles]", count,
									"[players]", w.getPlayers().size());
						}
						pl.sendMessage(sender, LC.info_Spliter);
					}
				});
			}
		});
		// Returns at once, and the output arrives later from the scheduled tasks.
		return true;
	}

}
