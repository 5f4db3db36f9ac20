/*
 * Gives plugin features direct access to one server internals release by working on the server's
 * own player, entity, world and packet classes. Offline player data is changed by reading a
 * player's compressed NBT file into one compound, editing keys such as Pos, Rotation, the world
 * UUID halves or ActiveEffects, and writing the whole compound back to the same file. Display
 * features build entities that are never added to a world and reach clients only as packets sent
 * to chosen players. Most failures are swallowed and come back as null, 0, false or the unchanged
 * input.
 */
package com.Quarilor.CMI.NBT;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIHitBox;
import com.Quarilor.CMI.Containers.CMIPlayerInventory;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Holograms.CMIDataWatcher;
import com.Quarilor.CMI.Modules.Holograms.CMIHoloLineType;
import com.Quarilor.CMI.Modules.Holograms.CMIHologram;
import com.Quarilor.CMI.Modules.Packets.FakeInfo;
import com.Quarilor.CMI.Modules.Packets.PacketHandler;
import com.Quarilor.CMI.utils.Util;
import com.mojang.authlib.GameProfile;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Effects.CMIEffect;
import net.Quarilor.CMILib.Effects.CMIEffectManager;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.minecraft.server.v1_13_R2.AxisAlignedBB;
import net.minecraft.server.v1_13_R2.BlockPosition;
import net.minecraft.server.v1_13_R2.ChatComponentText;
import net.minecraft.server.v1_13_R2.CriterionTriggers;
import net.minecraft.server.v1_13_R2.DimensionManager;
import net.minecraft.server.v1_13_R2.EntityArmorStand;
import net.minecraft.server.v1_13_R2.EntityItem;
import net.minecraft.server.v1_13_R2.EntityMagmaCube;
import net.minecraft.server.v1_13_R2.EntityPlayer;
import net.minecraft.server.v1_13_R2.EntitySlime;
import net.minecraft.server.v1_13_R2.EnumDirection;
import net.minecraft.server.v1_13_R2.EnumGamemode;
import net.minecraft.server.v1_13_R2.EnumItemSlot;
import net.minecraft.server.v1_13_R2.EnumProtocolDirection;
import net.minecraft.server.v1_13_R2.FluidCollisionOption;
import net.minecraft.server.v1_13_R2.Items;
import net.minecraft.server.v1_13_R2.MinecraftServer;
import net.minecraft.server.v1_13_R2.MobEffect;
import net.minecraft.server.v1_13_R2.MobEffects;
import net.minecraft.server.v1_13_R2.MovingObjectPosition;
import net.minecraft.server.v1_13_R2.NBTCompressedStreamTools;
import net.minecraft.server.v1_13_R2.NBTTagCompound;
import net.minecraft.server.v1_13_R2.NBTTagDouble;
import net.minecraft.server.v1_13_R2.NBTTagFloat;
import net.minecraft.server.v1_13_R2.NBTTagList;
import net.minecraft.server.v1_13_R2.NBTTagString;
import net.minecraft.server.v1_13_R2.NetworkManager;
import net.minecraft.server.v1_13_R2.PacketPlayOutAbilities;
import net.minecraft.server.v1_13_R2.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_13_R2.PacketPlayOutEntityEffect;
import net.minecraft.server.v1_13_R2.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_13_R2.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_13_R2.PacketPlayOutMapChunk;
import net.minecraft.server.v1_13_R2.PacketPlayOutMount;
import net.minecraft.server.v1_13_R2.PacketPlayOutNamedEntitySpawn;
import net.minecraft.server.v1_13_R2.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_13_R2.PacketPlayOutPosition;
import net.minecraft.server.v1_13_R2.PacketPlayOutRespawn;
import net.minecraft.server.v1_13_R2.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_13_R2.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_13_R2.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_13_R2.PacketPlayOutUpdateHealth;
import net.minecraft.server.v1_13_R2.PacketPlayOutWorldParticles;
import net.minecraft.server.v1_13_R2.PlayerConnection;
import net.minecraft.server.v1_13_R2.PlayerInteractManager;
import net.minecraft.server.v1_13_R2.PlayerList;
import net.minecraft.server.v1_13_R2.StatisticList;
import net.minecraft.server.v1_13_R2.Vec3D;
import net.minecraft.server.v1_13_R2.Vector3f;
import net.minecraft.server.v1_13_R2.VoxelShape;
import net.minecraft.server.v1_13_R2.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.Command;
import org.bukkit.craftbukkit.v1_13_R2.CraftChunk;
import org.bukkit.craftbukkit.v1_13_R2.CraftParticle;
import org.bukkit.craftbukkit.v1_13_R2.CraftServer;
import org.bukkit.craftbukkit.v1_13_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_13_R2.block.CraftBlock;
import org.bukkit.craftbukkit.v1_13_R2.chunkio.ChunkIOExecutor;
import org.bukkit.craftbukkit.v1_13_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_13_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_13_R2.inventory.CraftItemStack;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.Vector;

/**
 * Has no fields, so each method depends only on its arguments and on global server and plugin
 * state such as CMI.getInstance() and PacketHandler.fakeEntities.
 */
public class v1_13_R2 implements NMS {

    /**
     * Builds a server-side player entity for a user who may be offline and puts it in the first
     * world the server lists. Bukkit's loadData then fills it from the user's saved file. Any
     * exception during construction gives null. The method is synchronized, so two threads cannot
     * build players through this instance at once.
     */
    @Override
    public synchronized Player getPlayer(CMIUser user) {
	try {

	    GameProfile profile = new GameProfile(user.getUniqueId(), user.getName(false));

	    MinecraftServer mcServer = ((CraftServer) Bukkit.getServer()).getServer();
	    // If no world is loaded, iterator().next() throws; the catch below turns that into a null
	    // result.
	    WorldServer worldServer = mcServer.getWorlds().iterator().next();

	    PlayerInteractManager pm = new PlayerInteractManager(worldServer);

	    EntityPlayer entityPlayer = new EntityPlayer(mcServer, worldServer, profile, pm);

	    Player player = entityPlayer.getBukkitEntity();

	    if (player == null)
		return null;

	    // Without loadData the returned player would carry only the defaults of a freshly built
	    // entity, not the user's saved inventory and position.
	    player.loadData();
	    return player;

	} catch (Exception t) {
	    return null;
	}
    }

    /**
     * Builds an operator player that has no real client, using the fake user id and name from the
     * player manager. Any exception gives null.
     */
    @Override
    public synchronized Player createFakeOperator() {
	try {
	    GameProfile profile = new GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(), CMI.getInstance().getPlayerManager().getFakeUserName());

	    MinecraftServer mcServer = ((CraftServer) Bukkit.getServer()).getServer();
	    WorldServer worldServer = mcServer.getWorlds().iterator().next();

	    PlayerInteractManager pm = new PlayerInteractManager(worldServer);

	    EntityPlayer entityPlayer = new EntityPlayer(mcServer, worldServer, profile, pm);
	    // The fake player gets a connection object of its own. Without it, the methods here that
	    // check playerConnection would refuse this player: forceTeleport returns false and
	    // playEffect returns early.
	    entityPlayer.playerConnection = new PlayerConnection(mcServer, new NetworkManager(EnumProtocolDirection.SERVERBOUND), entityPlayer);
	    entityPlayer.playerConnection.networkManager.socketAddress = new InetSocketAddress("127.0.0.1", 25566);

	    Player player = entityPlayer.getBukkitEntity();
	    // The operator flag is set on the Bukkit wrapper after the connection is attached, so the
	    // returned player is an operator as soon as it is handed out.
	    player.setOp(true);

	    return player;
	} catch (Exception t) {
	    return null;
	}
    }

    /**
     * Removes an offline player's entity from server bookkeeping. A null player or one still
     * online is ignored, so a live player is never torn down here.
     */
    @Override
    public void unloadData(Player player) {
	if (player == null || player.isOnline())
	    return;

	EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
	WorldServer worldServer = entityPlayer.getWorldServer();

	// The entity is removed from its world first, then from the world's chunk tracking map, so no
	// later step sees it as still present in either.
	worldServer.kill(entityPlayer);
	worldServer.getPlayerChunkMap().removePlayer(entityPlayer);

	entityPlayer.getAdvancementData().a();

	PlayerList list = ((CraftServer) Bukkit.getServer()).getServer().getPlayerList();
	// Removing the player from the list before the pool resize means getPlayerCount already
	// reflects the removal. For example, 5 listed players become 4.
	list.players.remove(entityPlayer);
	((CraftServer) Bukkit.getServer()).getScoreboardManager().removePlayer(entityPlayer.getBukkitEntity());
	
	ChunkIOExecutor.adjustPoolSize(list.getPlayerCount());

    }

    /**
     * Reads and decompresses the whole file into one compound. A missing file or any read error
     * gives null, and every caller here that receives null then does nothing.
     */
    public NBTTagCompound getNBTTagC(File input) {
	try (FileInputStream inputStream = new FileInputStream(input)) {
	    NBTTagCompound compound = NBTCompressedStreamTools.a(inputStream);
	    inputStream.close();
	    return compound;
	} catch (FileNotFoundException e) {
	    return null;
	} catch (IOException e1) {
	    return null;
	}
    }

    /**
     * Same read as the File overload, but the file comes from Util.getFile(p), the same path that
     * saveData(compound, Player) later writes to.
     */
    public NBTTagCompound getNBTTagC(Player p) {
	File input = Util.getFile(p);
	try {
	    FileInputStream inputStream = new FileInputStream(input);
	    NBTTagCompound compound = NBTCompressedStreamTools.a(inputStream);
	    inputStream.close();
	    return compound;
	} catch (FileNotFoundException e) {
	    return null;
	} catch (IOException e1) {
	    return null;
	}
    }

    /**
     * Resolves the name of the world stored in a player file through the plugin's util manager.
     * Returns null when the file cannot be read.
     */
    @Override
    public String getWorldName(File input) {
	NBTTagCompound compound = this.getNBTTagC(input);
	if (compound == null)
	    return null;

	// The UUID constructor takes the most significant half first, matching the order
	// getLocationWorld uses.
	UUID leastM = new UUID(getUUIDWorldMost(compound), getUUIDWorldLeast(compound));

	return CMI.getInstance().getUtilManager().getWorldName(leastM);

    }

    /**
     * Rebuilds a location from the compound's world UUID, Pos and Rotation. If the stored world is
     * not loaded, getLocationWorld returns null and the location carries a null world.
     */
    public Location getMiscLocation(NBTTagCompound compound) {
	World w = getLocationWorld(compound);
	double[] pos = getLocationPosition(compound);
	Float[] rotation = getLocationView(compound);
	Location loc = new Location(w, pos[0], pos[1], pos[2]);
	// Rotation is stored as [yaw, pitch]
	loc.setYaw(rotation[0]);
	loc.setPitch(rotation[1]);
	return loc;
    }

    /**
     * Reads three entries from the Pos list in x, y, z order, the same order setLocationPosition
     * writes them.
     */
    public double[] getLocationPosition(NBTTagCompound compound) {
	double[] c = new double[3];
	NBTTagList newplist = compound.getList("Pos", 6);
	c[0] = newplist.k(0);
	c[1] = newplist.k(1);
	c[2] = newplist.k(2);
	return c;
    }

    /**
     * Reads two entries from the Rotation list in yaw, pitch order, matching setLocationView.
     */
    public Float[] getLocationView(NBTTagCompound compound) {
	Float[] c = new Float[2];
	NBTTagList playerlist = compound.getList("Rotation", 5);
	c[0] = playerlist.l(0);
	c[1] = playerlist.l(1);
	return c;
    }

    /**
     * Read-modify-write on a file. When the file cannot be read nothing is written, so a missing
     * file is never created here.
     */
    @Override
    public void setMiscLocation(File input, Location loc) {
	NBTTagCompound compound = this.getNBTTagC(input);
	if (compound == null)
	    return;

	saveData(this.setMiscLocation(loc, compound), input);
    }

    /**
     * Same as the File overload, but both the read and the write go through Util.getFile(p).
     */
    @Override
    public void setMiscLocation(Player p, Location loc) {
	NBTTagCompound compound = this.getNBTTagC(p);
	if (compound == null)
	    return;

	saveData(this.setMiscLocation(loc, compound), p);
    }

    /**
     * Stores the numeric environment id under the Dimension key and returns the same compound so
     * calls can chain.
     */
    private static NBTTagCompound setDimension(NBTTagCompound compound, int loc) {
	compound.setInt("Dimension", loc);
	return compound;
    }

    /**
     * The arguments come least then most, and the two halves go to separate keys. Swapping them at
     * a call site would store a different UUID without any error.
     */
    private static NBTTagCompound setLocationWorld(NBTTagCompound compound, long leastM, long mostM) {

	return setUUIDWorldMost(setUUIDWorldLeast(compound, leastM), mostM);

    }

    private static NBTTagCompound setUUIDWorldLeast(NBTTagCompound compound, long leastM) {
	compound.setLong("WorldUUIDLeast", leastM);
	return compound;
    }

    /**
     * The last known name lives inside the nested "bukkit" compound, not at the top level.
     */
    public static String getName(NBTTagCompound compound) {
	compound = compound.getCompound("bukkit");
	return compound.getString("lastKnownName");
    }

    private static NBTTagCompound setUUIDWorldMost(NBTTagCompound compound, long mostM) {
	compound.setLong("WorldUUIDMost", mostM);
	return compound;
    }

    /**
     * Joins the two stored halves into a UUID and looks the world up. Bukkit.getWorld gives null
     * for a world that is not loaded.
     */
    public static World getLocationWorld(NBTTagCompound compound) {
	UUID leastM = new UUID(getUUIDWorldMost(compound), getUUIDWorldLeast(compound));
	World w = Bukkit.getWorld(leastM);
	return w;
    }

    private static long getUUIDWorldMost(NBTTagCompound compound) {
	return compound.getLong("WorldUUIDMost");
    }

    private static long getUUIDWorldLeast(NBTTagCompound compound) {
	return compound.getLong("WorldUUIDLeast");
    }

    /**
     * Changes the given compound in place and returns it. loc.getWorld() must be non-null, because
     * the world supplies the UUID halves and the environment id.
     */
    public NBTTagCompound setMiscLocation(Location loc, NBTTagCompound compound) {
	compound = setLocationWorld(compound, loc.getWorld().getUID().getLeastSignificantBits(), loc.getWorld().getUID().getMostSignificantBits());
	// Bukkit environment ids are used as they stand; a Nether world, for example, stores -1.
	compound = setDimension(compound, loc.getWorld().getEnvironment().getId());
	compound = setLocationPosition(compound, loc.getX(), loc.getY(), loc.getZ());
	compound = setLocationView(compound, loc.getYaw(), loc.getPitch());
	return compound;
    }

    /**
     * Replaces any existing Pos list with a new one of three doubles, so earlier entries are
     * dropped, not merged.
     */
    public static NBTTagCompound setLocationPosition(NBTTagCompound compound, double x, double y, double z) {
	NBTTagList playerlist = new NBTTagList();
	playerlist.add(new NBTTagDouble(x));
	playerlist.add(new NBTTagDouble(y));
	playerlist.add(new NBTTagDouble(z));
	compound.set("Pos", playerlist);
	return compound;
    }

    /**
     * Replaces Rotation with exactly two floats, yaw then pitch. The reader takes index 0 as yaw.
     */
    public static NBTTagCompound setLocationView(NBTTagCompound compound, float f, float g) {
	NBTTagList nbttaglist = new NBTTagList();
	nbttaglist.add(new NBTTagFloat(f));
	nbttaglist.add(new NBTTagFloat(g));
	compound.set("Rotation", nbttaglist);
	return compound;
    }

    /**
     * Overwrites the target file with the compressed compound. A null compound writes nothing, and
     * any write error is silently dropped.
     */
    public static void saveData(NBTTagCompound compound, File input) {
	if (compound != null) {
	    try {
		FileOutputStream outputStream = new FileOutputStream(input);
		NBTCompressedStreamTools.a(compound, outputStream);
		outputStream.close();
	    } catch (Exception e) {
		return;
	    }
	}
    }

    /**
     * Instance twin of the static File version; the target path comes from Util.getFile(p).
     */
    public void saveData(NBTTagCompound compound, Player p) {
	if (compound != null) {
	    try {
		FileOutputStream outputStream = new FileOutputStream(Util.getFile(p));
		NBTCompressedStreamTools.a(compound, outputStream);
		outputStream.close();
	    } catch (Exception e) {
		return;
	    }
	}
    }

    /**
     * Works on the saved file, not the live entity, so an online player's current effects are not
     * touched here.
     */
    @Override
    public void clearPotionEffects(Player p) {
	clearPotionEffects(Util.getFile(p));
    }

    /**
     * Removing the whole ActiveEffects key clears every stored effect at once. If the file cannot
     * be read, nothing happens.
     */
    public void clearPotionEffects(File input) {
	NBTTagCompound compound = this.getNBTTagC(input);

	if (compound == null)
	    return;

	compound.remove("ActiveEffects");
	saveData(compound, input);
    }

    @Override
    public void setPotionEffects(Player p, PotionEffect pe) {
	setPotionEffects(pe, Util.getFile(p));
    }

    /**
     * Adds or updates one effect in the saved file. An entry whose stored Id byte equals the
     * effect's id is updated in place. Otherwise a new entry is appended. Only the first matching
     * entry is changed.
     */
    public void setPotionEffects(PotionEffect pe, File input) {
	NBTTagCompound compound = this.getNBTTagC(input);
	if (compound == null)
	    return;

	NBTTagList nbttaglist = compound.getList("ActiveEffects", 10);
	boolean wasApplied = false;
	for (int i = 0; i < nbttaglist.size(); ++i) {
	    NBTTagCompound nbttagcompound = nbttaglist.getCompound(i);
	    // The stored value is read as a byte and compared with the int id after widening, so an id
	    // only matches when it fits a byte the same way it was written.
	    if (nbttagcompound.getByte("Id") != pe.getType().getId())
		continue;
	    wasApplied = true;
	    nbttagcompound.setByte("Ambient", (byte) (pe.isAmbient() ? 1 : 0));
	    // The cast keeps only the low 8 bits. An amplifier of 200 is stored as -56.
	    nbttagcompound.setByte("Amplifier", (byte) pe.getAmplifier());
	    nbttagcompound.setInt("Duration", pe.getDuration());
	    nbttagcompound.setByte("ShowParticles", (byte) (pe.hasParticles() ? 1 : 0));
	    nbttaglist.a(i, nbttagcompound);
	    break;
	}
	if (!wasApplied) {
	    NBTTagCompound nbttagcompound = new NBTTagCompound();
	    nbttagcompound.setByte("Ambient", (byte) (pe.isAmbient() ? 1 : 0));
	    nbttagcompound.setByte("Amplifier", (byte) pe.getAmplifier());
	    nbttagcompound.setInt("Duration", pe.getDuration());
	    nbttagcompound.setByte("Id", (byte) pe.getType().getId());
	    nbttagcompound.setByte("ShowParticles", (byte) (pe.hasParticles() ? 1 : 0));
	    nbttaglist.add(nbttagcompound);
	}
	// The list is put back under ActiveEffects before the whole compound is written to the same
	// file it was read from.
	compound.set("ActiveEffects", nbttaglist);
	saveData(compound, input);
    }

    /**
     * Recomputes lighting for one loaded chunk. initLighting is called first, then every block
     * position from y 0 up to the highest block of each column is passed to the world one by one.
     */
    @Override
    public void relightChunk(Chunk bukkitChunk) {

	net.minecraft.server.v1_13_R2.Chunk chunk = ((CraftChunk) bukkitChunk).getHandle();
	chunk.initLighting();
	World bukkitWorld = bukkitChunk.getWorld();
	WorldServer world = ((org.bukkit.craftbukkit.v1_13_R2.CraftWorld) bukkitWorld).getHandle();

	world.getTileEntity(new BlockPosition(0, 0, 0));

	int bx = bukkitChunk.getX() * 16;
	int bz = bukkitChunk.getZ() * 16;
	// The upper bound is exclusive. Chunk X 2 visits x 32 through 47, which is 16 columns, all
	// inside the chunk; z works the same way.
	for (int x = bx; x < bx + 16; ++x) {
	    for (int z = bz; z < bz + 16; ++z) {
		// The height is looked up per column and the loop includes it. If the highest block is at
		// 70, positions 0 through 70 are visited, which is 71 calls.
		int max = bukkitWorld.getHighestBlockYAt(x, z);
		for (int y = 0; y <= max; ++y)
		    world.r(new BlockPosition(x, y, z));
	    }
	}
    }

    /**
     * Sends a map-chunk packet for this chunk to this one player only. unloadChunk below builds
     * the same packet from the same chunk and differs only in the second constructor argument.
     */
    @Override
    public void resendChunk(Chunk bukkitChunk, Player p) {
	net.minecraft.server.v1_13_R2.Chunk chunk = ((CraftChunk) bukkitChunk).getHandle();
	((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutMapChunk(chunk, 0xffff));
    }

    @Override
    public void unloadChunk(Chunk bukkitChunk, Player p) {
	net.minecraft.server.v1_13_R2.Chunk chunk = ((CraftChunk) bukkitChunk).getHandle();
	((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutMapChunk(chunk, 0));
    }

    @Override
    public void updateCollisions(Player p, boolean collidable, boolean pushable) {

    }

    /**
     * Sends a prepared scoreboard team packet to a single player's connection.
     */
    public static void sendPacket(Player p, PacketPlayOutScoreboardTeam teamPacket) {
	((CraftPlayer) p).getHandle().playerConnection.sendPacket(teamPacket);
    }

    /**
     * Gets the inventory stored inside a shulker box item. Null comes back at the first missing
     * step: no meta, meta not holding a block state, no state, a state that is not a shulker box,
     * or no inventory.
     */
    @Override
    public Inventory getShulkerInv(ItemStack item) {

	ItemMeta meta = item.getItemMeta();
	if (meta == null)
	    return null;
	if (!(meta instanceof BlockStateMeta))
	    return null;

	BlockStateMeta BSmeta = (BlockStateMeta) meta;
	if (!BSmeta.hasBlockState())
	    return null;

	if (BSmeta.getBlockState() == null)
	    return null;

	if (!(BSmeta.getBlockState() instanceof ShulkerBox))
	    return null;

	ShulkerBox box = (ShulkerBox) BSmeta.getBlockState();

	if (box.getInventory() == null)
	    return null;

	return box.getInventory();
    }

    /**
     * The block version: null unless the block's current state is a shulker box with an inventory.
     */
    @Override
    public Inventory getShulkerInv(Block block) {
	if (!(block.getState() instanceof ShulkerBox))
	    return null;

	ShulkerBox box = (ShulkerBox) block.getState();

	if (box.getInventory() == null)
	    return null;

	return box.getInventory();

    }

    /**
     * Reads the saved ticks-lived count from a player's file. Returns 0 for a null id, a missing
     * or unreadable file, or an absent key.
     */
    @Override
    public int getTickLived(UUID uuid) {

	if (uuid == null)
	    return 0;

	NBTTagCompound compound = getNBTTagC(uuid);

	if (compound == null)
	    return 0;

	// "Spigot.ticksLived" is looked up as one top-level key whose name contains a dot, not as a
	// nested path.
	if (!compound.hasKey("Spigot.ticksLived"))
	    return 0;

	return compound.getInt("Spigot.ticksLived");
    }

    /**
     * Checks that the file exists before opening it. Any read error gives null rather than an
     * exception.
     */
    public NBTTagCompound getNBTTagC(UUID uuid) {

	File input = Util.getFile(uuid);

	if (!input.exists())
	    return null;

	try (FileInputStream inputStream = new FileInputStream(input)) {
	    NBTTagCompound compound = NBTCompressedStreamTools.a(inputStream);
	    inputStream.close();
	    return compound;
	} catch (Exception e) {
	    return null;
	}
    }

    /**
     * Delegates with a null item stack, which is then passed to the trigger call unchanged.
     */
    @Override
    public void showResurection(Player player) {
	this.showResurection(player, null);
    }

    /**
     * Plays the totem save on a live player: it updates a statistic and a trigger, sets health to
     * 1, clears effects, adds the configured effects and broadcasts the entity effect.
     */
    public void showResurection(Player player, ItemStack itemstack) {
	EntityPlayer ep = (EntityPlayer) ((CraftPlayer) player).getHandle();

	if (ep instanceof EntityPlayer) {
	    EntityPlayer serverPlayer = (EntityPlayer) ep;
	    serverPlayer.b(StatisticList.ITEM_USED.b(Items.TOTEM_OF_UNDYING));
	    CriterionTriggers.B.a(serverPlayer, CraftItemStack.asNMSCopy(itemstack));

	}
	ep.setHealth(1F);
	// Effects are cleared before the configured ones are added, so the new effects survive.
	// Reversing the order would remove them again.
	ep.removeAllEffects();
	// Each effect is added only when its configured duration is positive. The duration is
	// multiplied by 20, so 5 becomes 100, and every effect uses amplifier 1.
	if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0)
	    ep.addEffect(new MobEffect(MobEffects.REGENERATION, CMI.getInstance().getTotemManager().getRegenerationDuration() * 20, 1));
	if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0)
	    ep.addEffect(new MobEffect(MobEffects.FIRE_RESISTANCE, CMI.getInstance().getTotemManager().getFireResistanceDuration() * 20, 1));
	if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0)
	    ep.addEffect(new MobEffect(MobEffects.ABSORBTION, CMI.getInstance().getTotemManager().getAbsorbtionDuration() * 20, 1));
	ep.world.broadcastEntityEffect(ep, (byte) 35);
    }

    @Override
    public void setEntityTag(Entity entity, String tag, Object value) {
    }

    /**
     * Removes one enchantment entry from a copy of the item's tag. A new Bukkit item comes back
     * only when an entry was removed. No tag, no Enchantments key, no match or an exception all
     * give null.
     */
    @Override
    public ItemStack removeEnchantNbt(ItemStack item, Enchantment enchant) {

	net.minecraft.server.v1_13_R2.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);

	if (nmsStack == null)
	    return null;

	try {
	    // The enchantment's full namespaced key is compared, ignoring case.
	    String tag = enchant.getKey().toString();
	    NBTTagCompound compount = nmsStack.getTag();
	    boolean foundTag = false;

	    if (compount != null && compount.hasKey("Enchantments")) {
		NBTTagList enchantAry = compount.getList("Enchantments", 10);
		for (int i = 0; i < enchantAry.size(); i++) {
		    if (enchantAry.getCompound(i).getString("id").equalsIgnoreCase(tag)) {
			// Stops after the first match, so if two entries share the id, only one is removed.
			enchantAry.remove(i);
			foundTag = true;
			break;
		    }
		}
		if (foundTag)
		    compount.set("Enchantments", enchantAry);
		nmsStack.setTag(compount);
	    }
	    if (foundTag)
		return CraftItemStack.asBukkitCopy(nmsStack);

	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
	return null;
    }

    /**
     * Sets a list of strings under nbtRef on a copy of the item and returns a new Bukkit item. A
     * null list removes the key, while an empty list stores an empty list.
     */
    @Override
    public ItemStack setNBTList(ItemStack item, String nbtRef, List<String> strings) {

	net.minecraft.server.v1_13_R2.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);

	if (nmsStack == null)
	    return null;

	try {
	    NBTTagCompound compound = nmsStack.getTag();

	    // An item with no tag gets a new compound, so the key can still be written.
	    if (compound == null)
		compound = new NBTTagCompound();

	    NBTTagList list = new NBTTagList();
	    if (strings != null)
		for (String line : strings) {
		    list.add(new NBTTagString(line));
		}

	    if (strings == null)
		compound.remove(nbtRef);
	    else
		compound.set(nbtRef, list);
	    nmsStack.setTag(compound);

	    return CraftItemStack.asBukkitCopy(nmsStack);
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * Uses Bukkit's invulnerable flag. A null player returns false and changes nothing.
     */
    @Override
    public boolean changeGodMode(Player player, boolean godmode) {
	if (player == null)
	    return false;
	player.setInvulnerable(godmode);
	return true;
    }

    /**
     * Unlike changeGodMode there is no null check, so a null player throws NullPointerException.
     */
    @Override
    public boolean getGodMode(Player player) {
	return player.isInvulnerable();
    }

    /**
     * Sets the entity's last-sent experience field to -1. updatePlayerViaPackets calls this from
     * its scheduled task after resending the player.
     */
    @Override
    public void updateExpBar(Player player) {
	((CraftPlayer) player).getHandle().lastSentExp = -1;
    }

    @Override
    public Command getCommand(String name) {
	return ((CraftServer) Bukkit.getServer()).getCommandMap().getCommand(name);
    }

    /**
     * Builds an invisible marker armor stand for one hologram line. With noOffset true, used when
     * an item is shown, the stand is small, shifted, and has its right arm posed.
     */
    private static EntityArmorStand createStand(Location loc, String line, boolean noOffset) {
	double xZero = loc.getX();
	double zZero = loc.getZ();

	double yZero = 0;

	// Worked example: at (10, 64, 10) with an item the stand goes to (10.35, 63.55, 9.9). Without
	// an item it goes to (10, 63.55, 10). The y drop of 0.45 is the same in both branches.
	if (noOffset) {
	    xZero += 0.35;
	    zZero -= 0.1;
	    yZero = loc.getY() - 0.45;
	} else {
	    yZero = loc.getY() - 0.45;
	}

	EntityArmorStand armorStand = null;

	armorStand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), xZero, yZero, zZero);

	armorStand.setInvisible(true);
	armorStand.setArms(false);
	armorStand.setMarker(true);
	armorStand.setNoGravity(true);
	armorStand.setBasePlate(false);
	armorStand.setSmall(noOffset);

	if (noOffset) {
	    armorStand.setRightArmPose(new Vector3f(-45f, 45f, 0f));
	}

	if (line == null || line.isEmpty()) {
	    armorStand.setCustomNameVisible(false);
	} else {
	    armorStand.setCustomName(new ChatComponentText(CMIChatColor.translateAlternateColorCodes(line)));
	    // The name is hidden when nothing is left after stripping colors, or when the raw line is
	    // only spaces. For example, "   " is set as the name but not shown.
	    if (CMIChatColor.stripColor(line).isEmpty() || line.replace(" ", "").isEmpty())
		armorStand.setCustomNameVisible(false);
	    else
		armorStand.setCustomNameVisible(true);
	}

	return armorStand;
    }

    /**
     * Shows a hologram line to one player only. It sends a spawn packet, then the stand's
     * metadata, then the held item when there is one. The stand is not added to the world, so
     * other players never see it.
     */
    @Override
    public CMIDataWatcher spawnHologram(Player player, Location loc, String line, ItemStack item) {
	EntityArmorStand armorStand = createStand(loc, line, item != null);
	CraftPlayer p = (CraftPlayer) player;
	try {
	    PacketPlayOutSpawnEntity stand = new PacketPlayOutSpawnEntity(armorStand, 78);

	    p.getHandle().playerConnection.sendPacket(stand);

	    try {
		PacketPlayOutEntityMetadata md = new PacketPlayOutEntityMetadata(armorStand.getId(), armorStand.getDataWatcher(), false);
		p.getHandle().playerConnection.sendPacket(md);

		if (item != null) {
		    PacketPlayOutEntityEquipment equipmentPacket = new PacketPlayOutEntityEquipment(armorStand.getId(), EnumItemSlot.MAINHAND, CraftItemStack.asNMSCopy(item));
		    p.getHandle().playerConnection.sendPacket(equipmentPacket);
		}

		// The returned watcher keeps the stand and its id. updateHologram later reuses both to
		// resend metadata under the same id.
		return new CMIDataWatcher(armorStand.getId(), armorStand, item != null ? CMIHoloLineType.staticIcon : CMIHoloLineType.plainText);

	    } catch (Exception e) {
		e.printStackTrace();
		return null;
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * Spawns an invisible, silent, gravity-free entity for one player and records it in
     * PacketHandler.fakeEntities under its entity id. Large mode uses a magma cube of size 2.
     * Otherwise an armor stand is used.
     */
    @Override
    public FakeInfo spawnClickable(Player player, Location loc, Object info, boolean large) {

	try {
	    if (large) {
		EntityMagmaCube slime = new EntityMagmaCube(((CraftWorld) loc.getWorld()).getHandle());
		slime.setInvisible(true);
		slime.setNoGravity(true);
		slime.setNoAI(true);
		((EntitySlime) slime).setSize(2, true);
		// The cube is moved down 0.45 and back 0.2 on z from the given location.
		slime.setLocation(loc.getX(), loc.getY() - 0.45, loc.getZ() - 0.2, 0f, 0f);
		slime.setCustomNameVisible(false);

		slime.setSilent(true);

		PacketPlayOutSpawnEntityLiving stand = new PacketPlayOutSpawnEntityLiving(slime);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(stand);

		FakeInfo fakeInfo = new FakeInfo().setObj(info).setPlayer(player).setId(slime.getId());
		fakeInfo.setEntity(slime);
		PacketHandler.fakeEntities.put(slime.getId(), fakeInfo);
		return fakeInfo;
	    }

	    EntityArmorStand armorStand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY() - 0.35, loc.getZ());

	    armorStand.setInvisible(true);
	    armorStand.setArms(false);
	    armorStand.setNoGravity(true);
	    armorStand.setBasePlate(false);

	    // Only a hologram taller than 1.7 gets a full-size stand, moved 0.75 below the location:
	    // at y 64 it sits at 63.25. Any other info gets a small stand at 0.35 below.
	    if (info instanceof CMIHologram && ((CMIHologram) info).getHeight() > 1.7) {
		armorStand.setSmall(false);
		armorStand.setLocation(loc.getX(), loc.getY() - 0.75, loc.getZ(), 0f, 0f);
	    } else
		armorStand.setSmall(true);

	    armorStand.setCustomNameVisible(false);

	    PacketPlayOutSpawnEntityLiving stand = new PacketPlayOutSpawnEntityLiving(armorStand);
	    ((CraftPlayer) player).getHandle().playerConnection.sendPacket(stand);

	    FakeInfo fakeInfo = new FakeInfo().setObj(info).setPlayer(player).setId(armorStand.getId());
	    fakeInfo.setEntity(armorStand);

	    PacketHandler.fakeEntities.put(armorStand.getId(), fakeInfo);

	    return fakeInfo;

	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}

    }

    /**
     * Sends a destroy packet for one entity id to one player. A null id is ignored, and send
     * errors are printed, not thrown.
     */
    @Override
    public void removeHologram(Player player, Integer id) {
	if (id == null)
	    return;
	CraftPlayer p = (CraftPlayer) player;
	try {
	    PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(id);
	    p.getHandle().playerConnection.sendPacket(packet);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Changes the stand kept in the watcher, then resends its metadata and main-hand item to one
     * player. A null watcher is ignored.
     */
    @Override
    public void updateHologram(Player player, CMIDataWatcher dw, String line, ItemStack item) {
	if (dw == null)
	    return;

	EntityArmorStand as = (EntityArmorStand) dw.getStand();

	if (line == null || line.isEmpty()) {
	    as.setCustomNameVisible(false);
	} else {
	    if (CMIChatColor.stripColor(line).isEmpty() || line.replace(" ", "").isEmpty())
		as.setCustomNameVisible(false);
	    else
		as.setCustomNameVisible(true);
	}
	// The name is set even when it is hidden, so the stored text always follows the latest line.
	as.setCustomName(new ChatComponentText(line == null ? line : CMIChatColor.translateAlternateColorCodes(line)));

	PacketPlayOutEntityMetadata md = new PacketPlayOutEntityMetadata(dw.getId(), as.getDataWatcher(), true);
	CraftPlayer p = (CraftPlayer) player;
	try {
	    p.getHandle().playerConnection.sendPacket(md);

	    // The equipment packet is sent on every update, whatever the item argument is.
	    PacketPlayOutEntityEquipment equipmentPacket = new PacketPlayOutEntityEquipment(dw.getId(), EnumItemSlot.MAINHAND, CraftItemStack.asNMSCopy(item));
	    p.getHandle().playerConnection.sendPacket(equipmentPacket);

	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack item) {
	return this.makeFloatingIcon(player, loc, item, false);
    }

    /**
     * Shows a dropped-item entity with gravity off at the location, to one player only. It sends
     * the spawn packet, then the full metadata.
     */
    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack item, boolean motionX) {
	EntityPlayer p = ((CraftPlayer) player).getHandle();

	net.minecraft.server.v1_13_R2.ItemStack itemStack = CraftItemStack.asNMSCopy(item);

	EntityItem drop = new EntityItem(((CraftWorld) loc.getWorld()).getHandle());
	drop.setItemStack(itemStack);
	drop.setPosition(loc.getX(), loc.getY(), loc.getZ());
	drop.setNoGravity(true);
	PacketPlayOutSpawnEntity pathSpawnPacket = new PacketPlayOutSpawnEntity(drop, 2, 1);
	p.playerConnection.sendPacket(pathSpawnPacket);

	PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(drop.getId(), drop.getDataWatcher(), true);

	p.playerConnection.sendPacket(metadata);

	// Unlike spawnHologram, this watcher holds the item's data watcher rather than the entity
	// itself.
	return new CMIDataWatcher(drop.getId(), drop.getDataWatcher(), CMIHoloLineType.icon);
    }

    /**
     * Removes every "textures" property from the player's profile, then resends the player so
     * clients load the change.
     */
    @Override
    public boolean clearSkin(Player player) {
	if (player == null)
	    return false;
	((CraftPlayer) player).getProfile().getProperties().removeAll("textures");

	this.updatePlayerViaPackets(player);
	return true;
    }

    /**
     * Resends a player to every online client. Each packet is built once and shared. The player
     * gets a respawn and a position reset. Other players who can see them get the player-info
     * packets, a respawn of the entity when in range, and equipment one tick later. Nothing
     * happens without a CMIUser.
     */
    @Override
    public void updatePlayerViaPackets(Player player) {
	CraftPlayer p = (CraftPlayer) player;

	CMIUser user = CMI.getInstance().getPlayerManager().getUser(player);
	if (user == null)
	    return;

	EntityPlayer pl = p.getHandle();

	int pId = player.getEntityId();

	PacketPlayOutPlayerInfo packet1 = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, p.getHandle());
	PacketPlayOutPlayerInfo packet2 = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, p.getHandle());
	PacketPlayOutEntityDestroy packet3 = new PacketPlayOutEntityDestroy(pId);
	PacketPlayOutNamedEntitySpawn packet4 = new PacketPlayOutNamedEntitySpawn(pl);
	// Equipment is read from the CMIUser inventory, not from the live entity's slots.
	PacketPlayOutEntityEquipment packet5 = new PacketPlayOutEntityEquipment(pId, EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Helmet)));
	PacketPlayOutEntityEquipment packet5_0 = new PacketPlayOutEntityEquipment(pId, EnumItemSlot.CHEST, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.ChestPlate)));
	PacketPlayOutEntityEquipment packet5_1 = new PacketPlayOutEntityEquipment(pId, EnumItemSlot.LEGS, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Pants)));
	PacketPlayOutEntityEquipment packet5_2 = new PacketPlayOutEntityEquipment(pId, EnumItemSlot.FEET, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Boots)));

	PacketPlayOutEntityEquipment packet5_3 = new PacketPlayOutEntityEquipment(pId, EnumItemSlot.MAINHAND, CraftItemStack.asNMSCopy(user.getItemInHand()));
	PacketPlayOutEntityEquipment packet5_4 = new PacketPlayOutEntityEquipment(pId, EnumItemSlot.OFFHAND, CraftItemStack.asNMSCopy(user.getItemInOffHand()));

	PacketPlayOutEntityMetadata packet6 = new PacketPlayOutEntityMetadata(pId, p.getHandle().getDataWatcher(), true);
	PacketPlayOutAbilities packet7 = new PacketPlayOutAbilities(p.getHandle().abilities);
	PacketPlayOutMount packet8 = null;
	if (player.getVehicle() != null) {
	    packet8 = new PacketPlayOutMount(((CraftEntity) player.getVehicle()).getHandle());
	}

	CraftWorld cw = (CraftWorld) player.getWorld();
	DimensionManager worldProvider = null;
	// The dimension comes from the player's world looked up by UID. If that lookup fails, the
	// server's first world is used.
	World targetWorld = Bukkit.getWorld(player.getWorld().getUID());
	CraftWorld realWorld = null;
	if (targetWorld == null)
	    realWorld = ((CraftWorld) Bukkit.getWorlds().get(0));
	else
	    realWorld = (CraftWorld) targetWorld;

	worldProvider = realWorld.getHandle().dimension;

	for (Player other : Bukkit.getOnlinePlayers()) {
	    PlayerConnection con = ((CraftPlayer) other).getHandle().playerConnection;
	    if (other == player) {
		// Flight is read before the respawn packet is sent. The scheduled task below uses this
		// saved value to switch flying back on.
		boolean fly = player.isFlying();
		con.sendPacket(packet1);
		con.sendPacket(packet2);
		Location loc = player.getLocation();

		HashSet<PacketPlayOutPosition.EnumPlayerTeleportFlags> flags = new HashSet<PacketPlayOutPosition.EnumPlayerTeleportFlags>();
		PacketPlayOutPosition packet = new PacketPlayOutPosition(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch(), flags, 0);

		PacketPlayOutRespawn respawn = new PacketPlayOutRespawn(worldProvider, pl.getWorld().getDifficulty(), pl.getWorld().worldData.getType(), EnumGamemode.getById(player.getGameMode().getValue()));

		// The respawn is sent before the position packet, so the client is first moved into the
		// dimension and then placed at the player's current location and view.
		con.sendPacket(respawn);
		con.sendPacket(packet);

		for (MobEffect eff : pl.getEffects())
		    con.sendPacket(new PacketPlayOutEntityEffect(pId, eff));

		con.sendPacket(new PacketPlayOutUpdateHealth((float) player.getHealth(), player.getFoodLevel(), player.getSaturation()));

		if (packet8 != null)
		    con.sendPacket(packet8);

		con.sendPacket(packet6);
		con.sendPacket(packet7);
		// Runs on the scheduler after the packets: it restores flight, resets the experience bar
		// field, and re-adds an operator to the op list and recalculates permissions.
		CMIScheduler.runTask(() -> {
		    if (fly) {
			player.setAllowFlight(true);
			player.setFlying(true);
		    }
		    updateExpBar(player);
		    if (player.isOp()) {
			((CraftServer) Bukkit.getServer()).getHandle().addOp(p.getProfile());
			p.recalculatePermissions();
		    }
		});
		continue;
	    }
	    // Players who cannot see this player get nothing at all.
	    if (!other.canSee(player))
		continue;
	    con.sendPacket(packet1);
	    con.sendPacket(packet2);

	    // The entity is destroyed and respawned only for viewers closer than the world's tracking
	    // range. Viewers farther away still get the player-info, mount and metadata packets.
	    if (CMI.getInstance().getUtilManager().getDistance(other.getLocation(), player.getLocation()) < CMI.getInstance().getUtilManager().getPlayerTrackingRange(player.getWorld())) {
		con.sendPacket(packet3);
		con.sendPacket(packet4);
	    }
	    if (packet8 != null)
		con.sendPacket(packet8);

	    con.sendPacket(packet6);

	    // Equipment is sent one tick later, after the respawn packets built above.
	    CMIScheduler.runTaskLater(() -> {

		con.sendPacket(packet5);
		con.sendPacket(packet5_0);
		con.sendPacket(packet5_1);
		con.sendPacket(packet5_2);

		con.sendPacket(packet5_3);
		con.sendPacket(packet5_4);
	    }, 1L);

	}
    }

    /**
     * Turns an AWT color into a Bukkit color. Bukkit's fromBGR takes blue, green, red, so each
     * channel keeps its value: AWT (255, 0, 0) stays red 255. The same effect, with amount 0 and
     * speed 1, is then built and played twice.
     */
    @Override
    public void playEffect(Player player, Location location, Effect effect, Color color) {
	CMIEffectManager.CMIParticle cpe = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());
	CMIEffect ef = new CMIEffect(cpe);
	ef.setAmount(0);
	ef.setSpeed(1F);
	ef.setColor(org.bukkit.Color.fromBGR(color.getBlue(), color.getGreen(), color.getRed()));

	this.playEffect(player, location, ef);

	ef = new CMIEffect(cpe);
	ef.setAmount(0);
	ef.setSpeed(1F);
	ef.setColor(org.bukkit.Color.fromBGR(color.getBlue(), color.getGreen(), color.getRed()));
	this.playEffect(player, location, ef);
    }

    /**
     * Maps the Bukkit effect to a particle by its name, then sends it with the given offsets,
     * speed and amount.
     */
    @Override
    public void playEffect(Player player, Location location, Effect effect, float offsetX, float offsetY, float offsetZ, float speed, int amount) {
	CMIEffectManager.CMIParticle cpe = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());
	CMIEffect ef = new CMIEffect(cpe);
	ef.setAmount(amount);
	ef.setOffset(new Vector(offsetX, offsetY, offsetZ));
	ef.setSpeed(speed);
	this.playEffect(player, location, ef);
    }

    @Override
    public void playEffect(Player player, Location location, CMIEffectManager.CMIParticle particle, float offsetX, float offsetY, float offsetZ, float speed, int amount) {
	CMIEffect ef = new CMIEffect(particle);
	ef.setAmount(amount);
	ef.setOffset(new Vector(offsetX, offsetY, offsetZ));
	ef.setSpeed(speed);
	this.playEffect(player, location, ef);
    }

    /**
     * Sends one particle packet to one player. Nothing is sent for a null location, effect or
     * world, a non-particle effect, a player with no connection, or a player in another world than
     * the location.
     */
    @Override
    public void playEffect(Player player, Location location, CMIEffect effect) {
	if (location == null || effect == null || location.getWorld() == null)
	    return;

	CMIEffectManager.CMIParticle eff = effect.getParticle();
	if (eff == null)
	    return;

	if (!eff.isParticle())
	    return;

	Particle part = eff.getParticle();
	if (part == null)
	    return;

	Particle.DustOptions dust = null;
	// Only the REDSTONE particle gets dust options, built from the effect's color and size. Other
	// particles pass null.
	if (part.toString().equalsIgnoreCase("REDSTONE"))
	    dust = new Particle.DustOptions(effect.getColor(), effect.getSize());

	PacketPlayOutWorldParticles packet = new PacketPlayOutWorldParticles(CraftParticle.toNMS(part, dust), true, (float) location.getX(), (float) location.getY(), (float) location.getZ(), (float) effect.getOffset().getX(), (float) effect.getOffset().getY(), (float) effect.getOffset().getZ(), effect.getSpeed(), effect.getAmount());

	CraftPlayer cplayer = (CraftPlayer) player;

	if (cplayer.getHandle().playerConnection == null)
	    return;

	if (!location.getWorld().equals(cplayer.getWorld()))
	    return;

	cplayer.getHandle().playerConnection.sendPacket(packet);
    }

    /**
     * Moves a player without the usual teleport events. It refuses a player who is dead or at zero
     * health, who has no connection, or for whom isVehicle is true. Otherwise it dismounts, closes
     * any open non-default container, and teleports.
     */
    @Override
    public boolean forceTeleport(Player player, Location to) {

	EntityPlayer ePlayer = ((CraftPlayer) player).getHandle();

	if (ePlayer.getHealth() == 0.0F || ePlayer.dead) {
	    return false;
	}

	if (ePlayer.playerConnection == null) {
	    return false;
	}

	if (ePlayer.isVehicle()) {
	    return false;
	}

	Location to2 = player.getLocation();
	Location to3 = to;
	ePlayer.stopRiding();

	WorldServer fromWorld = ((CraftWorld) to2.getWorld()).getHandle();
	WorldServer toWorld = ((CraftWorld) to3.getWorld()).getHandle();

	// The target world is looked up by UID again. If it is not found, the server's first world is
	// used instead.
	World targetWorld = Bukkit.getWorld(to3.getWorld().getUID());

	CraftWorld realWorld = null;
	if (targetWorld == null)
	    realWorld = ((CraftWorld) Bukkit.getWorlds().get(0));
	else
	    realWorld = (CraftWorld) targetWorld;

	if (((CraftPlayer) player).getHandle().activeContainer != ((CraftPlayer) player).getHandle().defaultContainer) {
	    ((CraftPlayer) player).getHandle().closeInventory();
	}

	// A same-world move uses the connection's teleport. A cross-world move goes through the player
	// list's moveToWorld with the dimension of the world found above.
	if (fromWorld == realWorld.getHandle()) {
	    ePlayer.playerConnection.teleport(to3);
	} else {
	    ((CraftServer) Bukkit.getServer()).getHandle().moveToWorld(ePlayer, realWorld.getHandle().dimension, true, to3, true);
	}

	return true;
    }

    /**
     * Fills the box with the block's collision bounds. Air, an empty collision shape or a missing
     * block give min (1, 1, 1) above max (0, 0, 0). A missing block returns the box unchanged.
     */
    @Override
    public CMIHitBox getBlockHitBox(CMIHitBox box) {
	try {

	    Block block = box.getBlock();

	    if (block == null)
		return box;

	    BlockPosition bp = new BlockPosition(block.getX(), block.getY(), block.getZ());

	    WorldServer world = ((CraftWorld) block.getWorld()).getHandle();

	    if (CMIMaterial.isAir(block.getType())) {
		box.setMin(new Vector(1, 1, 1));
		box.setMax(new Vector(0, 0, 0));
	    } else {
		try {

		    VoxelShape vox = world.getType(bp).getCollisionShape(world, bp);
		    if (!vox.isEmpty()) {
			AxisAlignedBB bb = vox.getBoundingBox();

			box.setMin(new Vector(bb.a(EnumDirection.EnumAxis.X), bb.a(EnumDirection.EnumAxis.Y), bb.a(EnumDirection.EnumAxis.Z)));
			box.setMax(new Vector(bb.b(EnumDirection.EnumAxis.X), bb.b(EnumDirection.EnumAxis.Y), bb.b(EnumDirection.EnumAxis.Z)));
		    } else {
			box.setMin(new Vector(1, 1, 1));
			box.setMax(new Vector(0, 0, 0));
		    }
		} catch (Exception e) {
		    // If the direct call throws, the same shape and bounds are looked up by reflection by
		    // method name. If that also fails, both errors are printed and the box keeps its
		    // earlier bounds.
		    try {
			Object ibc = world.getType(bp);
			Object vox = ibc.getClass().getMethod("g", world.getClass(), bp.getClass()).invoke(ibc, world, bp);
			AxisAlignedBB bb = (AxisAlignedBB) vox.getClass().getMethod("a").invoke(vox);
			box.setMin(new Vector(bb.a(EnumDirection.EnumAxis.X), bb.a(EnumDirection.EnumAxis.Y), bb.a(EnumDirection.EnumAxis.Z)));
			box.setMax(new Vector(bb.b(EnumDirection.EnumAxis.X), bb.b(EnumDirection.EnumAxis.Y), bb.b(EnumDirection.EnumAxis.Z)));
		    } catch (Exception ed) {
			ed.printStackTrace();
			e.printStackTrace();
		    }

		}
	    }
	} catch (NoSuchMethodError e1) {
	}
	// Also reached after a NoSuchMethodError is swallowed, in which case the box keeps whatever
	// bounds it had before.
	return box;
    }

    /**
     * Copies the entity's bounding box into the box. With no entity, min is set to (1, 1, 1) and
     * max to (0, 0, 0), the same marker the block version uses.
     */
    @Override
    public CMIHitBox getEntityHitBox(CMIHitBox box) {
	try {

	    Entity entity = box.getEntity();
	    if (entity == null) {
		box.setMin(new Vector(1, 1, 1));
		box.setMax(new Vector(0, 0, 0));
		return box;
	    }

	    net.minecraft.server.v1_13_R2.Entity mcentity = ((CraftEntity) entity).getHandle();

	    AxisAlignedBB bb = mcentity.getBoundingBox();

	    box.setMin(new Vector(bb.a(EnumDirection.EnumAxis.X), bb.a(EnumDirection.EnumAxis.Y), bb.a(EnumDirection.EnumAxis.Z)));
	    box.setMax(new Vector(bb.b(EnumDirection.EnumAxis.X), bb.b(EnumDirection.EnumAxis.Y), bb.b(EnumDirection.EnumAxis.Z)));
	} catch (NoSuchMethodError e) {
	}
	return box;
    }

    /**
     * Traces from the player's eye along the view direction. A null player gives null.
     */
    @Override
    public Block getBlockLookingAt(Player player, int maxRange, boolean findLiquid) {
	if (player == null)
	    return null;

	// The range is clamped to 1 through 120, so a request for 200 traces 120 blocks and 0 traces
	// 1.
	if (maxRange < 1)
	    maxRange = 1;
	if (maxRange > 120)
	    maxRange = 120;

	Location eye = player.getLocation().clone().add(0, player.getEyeHeight(), 0);
	Vector start = eye.toVector();
	// The direction is normalized before scaling. Looking straight along +x with range 5 from eye
	// x 10 puts the end at x 15.
	Vector end = eye.getDirection().normalize().multiply(maxRange);
	end = start.clone().add(end);

	return getBlockLookingAt(player.getWorld(), start, end, findLiquid);
    }

    /**
     * Ray-traces between two points in the world, hitting fluids only when findLiquid is true. A
     * trace that hits nothing gives null.
     */
    @Override
    public Block getBlockLookingAt(World s, Vector v1, Vector v2, boolean findLiquid) {

	WorldServer wr = ((CraftWorld) s).getHandle();
	MovingObjectPosition movingO = wr.rayTrace(new Vec3D(v1.getX(), v1.getY(), v1.getZ()), new Vec3D(v2.getX(), v2.getY(), v2.getZ()), findLiquid ? FluidCollisionOption.ALWAYS : FluidCollisionOption.NEVER);
	try {
	    return movingO == null ? null : CraftBlock.at(wr, movingO.getBlockPosition());
	} catch (NoSuchMethodError e) {
	    // When the direct position accessor is missing, the hit position is read by reflection. If
	    // that fails too, the block at the start point is returned instead.
	    if (movingO != null)
		try {
		    Object bp = movingO.getClass().getMethod("a").invoke(movingO);
		    return movingO == null ? null : CraftBlock.at(wr, (BlockPosition) bp);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
			| InvocationTargetException e1) {
		    e.printStackTrace();
		}
	    return s.getBlockAt(v1.getBlockX(), v1.getBlockY(), v1.getBlockZ());
	}
    }

}
