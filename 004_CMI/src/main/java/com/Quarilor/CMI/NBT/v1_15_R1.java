/*
 * Implements the NMS interface for one server version by calling the server's internal classes
 * directly. Offline-player edits read a player's saved NBT file through getNBTTagC, change the
 * compound in place (location, potion effects) and write it back with saveData. Each edit
 * therefore reads and rewrites the whole file. Hologram, clickable and floating-icon methods build
 * entities without adding them to a world, show them to one player with spawn, metadata and
 * equipment packets, and return the entity id for later update or removal. updatePlayerViaPackets
 * resends a player's tab entry, entity and equipment to every online viewer. The remaining methods
 * cover ray tracing, hit boxes, teleporting, particles and item NBT edits.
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
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Effects.CMIEffect;
import net.Quarilor.CMILib.Effects.CMIEffectManager;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.minecraft.server.v1_15_R1.AxisAlignedBB;
import net.minecraft.server.v1_15_R1.ChatComponentText;
import net.minecraft.server.v1_15_R1.CriterionTriggers;
import net.minecraft.server.v1_15_R1.DimensionManager;
import net.minecraft.server.v1_15_R1.EntityArmorStand;
import net.minecraft.server.v1_15_R1.EntityItem;
import net.minecraft.server.v1_15_R1.EntityLiving;
import net.minecraft.server.v1_15_R1.EntityPlayer;
import net.minecraft.server.v1_15_R1.EntitySlime;
import net.minecraft.server.v1_15_R1.EntityTypes;
import net.minecraft.server.v1_15_R1.EnumDirection;
import net.minecraft.server.v1_15_R1.EnumGamemode;
import net.minecraft.server.v1_15_R1.EnumItemSlot;
import net.minecraft.server.v1_15_R1.EnumProtocolDirection;
import net.minecraft.server.v1_15_R1.IBlockData;
import net.minecraft.server.v1_15_R1.Items;
import net.minecraft.server.v1_15_R1.MinecraftServer;
import net.minecraft.server.v1_15_R1.MobEffect;
import net.minecraft.server.v1_15_R1.MobEffects;
import net.minecraft.server.v1_15_R1.NBTCompressedStreamTools;
import net.minecraft.server.v1_15_R1.NBTTagCompound;
import net.minecraft.server.v1_15_R1.NBTTagDouble;
import net.minecraft.server.v1_15_R1.NBTTagFloat;
import net.minecraft.server.v1_15_R1.NBTTagList;
import net.minecraft.server.v1_15_R1.NBTTagString;
import net.minecraft.server.v1_15_R1.NetworkManager;
import net.minecraft.server.v1_15_R1.Packet;
import net.minecraft.server.v1_15_R1.PacketPlayOutAbilities;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityEffect;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityVelocity;
import net.minecraft.server.v1_15_R1.PacketPlayOutMapChunk;
import net.minecraft.server.v1_15_R1.PacketPlayOutMount;
import net.minecraft.server.v1_15_R1.PacketPlayOutNamedEntitySpawn;
import net.minecraft.server.v1_15_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_15_R1.PacketPlayOutPosition;
import net.minecraft.server.v1_15_R1.PacketPlayOutRespawn;
import net.minecraft.server.v1_15_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_15_R1.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_15_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_15_R1.PacketPlayOutUpdateHealth;
import net.minecraft.server.v1_15_R1.PacketPlayOutWorldParticles;
import net.minecraft.server.v1_15_R1.PlayerConnection;
import net.minecraft.server.v1_15_R1.PlayerInteractManager;
import net.minecraft.server.v1_15_R1.RayTrace;
import net.minecraft.server.v1_15_R1.StatisticList;
import net.minecraft.server.v1_15_R1.Vec3D;
import net.minecraft.server.v1_15_R1.Vector3f;
import net.minecraft.server.v1_15_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Effect;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.Command;
import org.bukkit.craftbukkit.v1_15_R1.CraftChunk;
import org.bukkit.craftbukkit.v1_15_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_15_R1.CraftServer;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_15_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_15_R1.util.CraftRayTraceResult;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * All state lives in the server objects passed in or looked up through Bukkit; the class holds no
 * fields, so each call is independent of earlier ones.
 */
public class v1_15_R1 implements NMS {

    /**
     * Builds a detached player entity for a user who is not online and fills it from the saved
     * data file. It returns null for fake accounts, for a file that cannot be read or does not
     * exist, or when anything throws; the stack trace is printed first. The entity is always
     * placed in the overworld's WorldServer, and unloadData is the matching cleanup.
     */
    @SuppressWarnings("deprecation")
    @Override
    public Player getPlayer(CMIUser user) {
	try {

	    if (user.isFakeAccount())
		return null;

	    File playerData = Util.getFile(user.getUniqueId());
	    // Both conditions must hold; a missing file fails the existence check even though canRead
	    // is tested first.
	    if (!playerData.canRead() || !playerData.exists())
		return null;

	    CraftServer server = (CraftServer) Bukkit.getServer();

	    GameProfile gameProfile = new GameProfile(user.getUniqueId(), user.getName(false));
	    MinecraftServer mcServer = server.getServer();
	    WorldServer worldServer = mcServer.getWorldServer(DimensionManager.OVERWORLD);

	    PlayerInteractManager playerInteractManager = new PlayerInteractManager(worldServer);
	    // The entity gets a fresh PlayerInteractManager bound to the same world it is created in.
	    EntityPlayer entity = new EntityPlayer(mcServer, worldServer, gameProfile, playerInteractManager);
	    Player target = entity.getBukkitEntity();
	    if (target == null)
		return null;
	    // loadData fills the entity from the player's saved data; without it the returned player
	    // would hold only constructor defaults.
	    target.loadData();
	    return target;
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * Creates a player entity under the fake user UUID and name from the player manager, gives it
     * its own connection and sets it as operator. It returns null and prints the trace on any
     * exception, including a server with no worlds.
     */
    @Override
    public Player createFakeOperator() {
	try {
	    GameProfile gameProfile = new GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(), CMI.getInstance().getPlayerManager().getFakeUserName());

	    MinecraftServer mcServer = ((CraftServer) Bukkit.getServer()).getServer();

	    // iterator().next() throws when the server has no worlds; the catch below turns that into
	    // a null result.
	    WorldServer worldServer = mcServer.getWorlds().iterator().next();

	    EntityPlayer entity = new EntityPlayer(mcServer, worldServer, gameProfile, new PlayerInteractManager(worldServer));

	    // Methods in this class such as forceTeleport return false, and playEffect sends nothing,
	    // when playerConnection is null, so the fake player is given a connection with a
	    // server-bound NetworkManager.
	    entity.playerConnection = new PlayerConnection(mcServer, new NetworkManager(EnumProtocolDirection.SERVERBOUND), entity);
	    entity.playerConnection.networkManager.socketAddress = new InetSocketAddress("127.0.0.1", 25566);
	    Player target = entity.getBukkitEntity();

	    // Operator status is set on the Bukkit wrapper after the connection exists, so the
	    // returned player is already an operator.
	    target.setOp(true);

	    return target;
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * Detaches a player built by getPlayer from the server. It removes the player from its world,
     * from the server's player list and from the scoreboard manager, and calls
     * getAdvancementData().a() in between. Online players and null are ignored, and any Exception
     * or Error is swallowed with no output.
     */
    @Override
    public void unloadData(Player player) {

	try {
	    // The isOnline check keeps this from removing a real connected player from the world and
	    // player list.
	    if (player != null && !player.isOnline()) {

		EntityPlayer p = ((CraftPlayer) player).getHandle();

		if (p == null)
		    return;

		WorldServer s = p.getWorldServer();

		if (s == null)
		    return;

		// Removal from the world comes first; if it throws, the player-list and scoreboard steps
		// are skipped, because the catch covers the whole block.
		s.removePlayer(p);
		p.getAdvancementData().a();

		MinecraftServer mcServer = ((CraftServer) Bukkit.getServer()).getServer();
		mcServer.getPlayerList().players.remove(p);
		((CraftServer) Bukkit.getServer()).getScoreboardManager().removePlayer(p.getBukkitEntity());
	    }
	} catch (Exception | Error e) {
	}
    }

    /**
     * Returns the compound produced by NBTCompressedStreamTools.a from the file's stream, or null
     * when the file is missing or an IOException occurs. Only those two exceptions are caught, so
     * other runtime exceptions reach the caller. Try-with-resources closes the stream on every
     * path.
     */
    public NBTTagCompound getNBTTagC(File f) {
	try {
	    try (FileInputStream fileinputstream = new FileInputStream(f)) {
		return NBTCompressedStreamTools.a(fileinputstream);
	    }
	} catch (FileNotFoundException e) {
	    return null;
	} catch (IOException e) {
	    return null;
	}
    }

    /**
     * Same read as the File overload, but the path comes from Util.getFile(uuid). It checks
     * existence first, and any Exception here turns into null.
     */
    public NBTTagCompound getNBTTagC(UUID uuid) {
	File f = Util.getFile(uuid);
	if (!f.exists())
	    return null;
	try {
	    try (FileInputStream fileinputstream = new FileInputStream(f)) {
		return NBTCompressedStreamTools.a(fileinputstream);
	    }
	} catch (Exception e) {
	    return null;
	}
    }

    /**
     * Rebuilds the world UUID from the two longs stored in the player file. The UUID constructor
     * takes the most significant half first, so the order of the arguments matters. The name comes
     * from the util manager.
     */
    @Override
    public String getWorldName(File f) {
	NBTTagCompound tag = getNBTTagC(f);
	if (tag == null)
	    return null;
	UUID uuid = new UUID(getUUIDWorldMost(tag), getUUIDWorldLeast(tag));
	return CMI.getInstance().getUtilManager().getWorldName(uuid);
    }

    /**
     * Read-modify-write on a file: nothing is written when the file cannot be read, and the
     * mutated compound is saved back to the same file.
     */
    @Override
    public void setMiscLocation(File f, Location loc) {
	NBTTagCompound tag = getNBTTagC(f);
	if (tag == null)
	    return;
	
	NBTTagCompound changed = setMiscLocation(loc, tag);
	saveData(changed, f);
    }

    /**
     * Reads by the player's UUID but writes through saveData(tag, Player), which resolves the path
     * with Util.getFile(player); both overloads of Util.getFile must point at the same file for
     * the edit to land where it was read.
     */
    @Override
    public void setMiscLocation(Player p, Location loc) {
	NBTTagCompound tag = getNBTTagC(p.getUniqueId());
	if (tag == null)
	    return;
	
	NBTTagCompound changed = setMiscLocation(loc, tag);
	saveData(changed, p);
    }

    private static NBTTagCompound setDimension(NBTTagCompound compound, int value) {
	compound.setInt("Dimension", value);
	return compound;
    }

    /**
     * Writes the least significant half, then the most significant half, into the same compound.
     * Every setter here returns the compound it was given, so calls nest as in setMiscLocation
     * below.
     */
    private static NBTTagCompound setLocationWorld(NBTTagCompound compound, long least, long most) {

	return setUUIDWorldMost(setUUIDWorldLeast(compound, least), most);
    }

    private static NBTTagCompound setUUIDWorldLeast(NBTTagCompound compound, long num) {
	compound.setLong("WorldUUIDLeast", num);
	return compound;
    }

    /**
     * lastKnownName sits inside the "bukkit" sub-compound, not at the top level of the player
     * data.
     */
    public static String getName(NBTTagCompound compound) {
	return compound.getCompound("bukkit").getString("lastKnownName");
    }

    private static NBTTagCompound setUUIDWorldMost(NBTTagCompound compound, long num) {
	compound.setLong("WorldUUIDMost", num);
	return compound;
    }

    /**
     * Looks up a loaded world by the stored UUID; Bukkit returns null when no loaded world has
     * that UUID.
     */
    public static World getLocationWorld(NBTTagCompound compound) {
	return Bukkit.getWorld(new UUID(getUUIDWorldMost(compound), getUUIDWorldLeast(compound)));
    }

    private static long getUUIDWorldMost(NBTTagCompound compound) {
	return compound.getLong("WorldUUIDMost");
    }

    private static long getUUIDWorldLeast(NBTTagCompound compound) {
	return compound.getLong("WorldUUIDLeast");
    }

    /**
     * The nested calls run innermost first and change c in place. The order is: world UUID halves,
     * Dimension set to the environment id, Pos, then Rotation. The same compound is returned.
     * loc.getWorld() must be non-null, or the first call throws. For example, a location at
     * (100.5, 64, -20) with yaw 90 and pitch 0 stores Pos as [100.5, 64.0, -20.0] and Rotation as
     * [90.0, 0.0].
     */
    public NBTTagCompound setMiscLocation(Location loc, NBTTagCompound c) {
	return setLocationView(setLocationPosition(setDimension(setLocationWorld(c, loc.getWorld().getUID().getLeastSignificantBits(), loc.getWorld().getUID().getMostSignificantBits()),
	        loc.getWorld().getEnvironment().getId()), loc.getX(), loc.getY(), loc.getZ()), loc.getYaw(), loc.getPitch());
    }

    /**
     * Pos is replaced with a new three-element list of doubles in x, y, z order; each element
     * comes from NBTTagDouble.a.
     */
    public static NBTTagCompound setLocationPosition(NBTTagCompound compound, double x, double y, double z) {
	NBTTagList nbttaglist = new NBTTagList();
	nbttaglist.add(NBTTagDouble.a(x));
	nbttaglist.add(NBTTagDouble.a(y));
	nbttaglist.add(NBTTagDouble.a(z));

	compound.set("Pos", nbttaglist);
	return compound;
    }

    /**
     * Rotation is replaced with a two-element float list in yaw, pitch order.
     */
    public static NBTTagCompound setLocationView(NBTTagCompound compound, float yaw, float pitch) {
	NBTTagList nbttaglist2 = new NBTTagList();
	nbttaglist2.add(NBTTagFloat.a(yaw));
	nbttaglist2.add(NBTTagFloat.a(pitch));
	compound.set("Rotation", nbttaglist2);
	return compound;
    }

    /**
     * A null tag writes nothing. The FileOutputStream replaces the file's existing contents, and
     * any exception during the write is swallowed with no output, so callers cannot tell whether
     * the save succeeded.
     */
    public static void saveData(NBTTagCompound tag, File file) {
	if (tag != null) {
	    try {
		try (FileOutputStream fileoutputstream = new FileOutputStream(file)) {
		    NBTCompressedStreamTools.a(tag, fileoutputstream);
		}
	    } catch (Exception ex) {
	    }
	}
    }

    /**
     * Same as the File overload, with the target path resolved from the player through
     * Util.getFile(player).
     */
    public void saveData(NBTTagCompound tag, Player player) {
	if (tag != null) {
	    try {
		try (FileOutputStream fileoutputstream = new FileOutputStream(Util.getFile(player))) {
		    NBTCompressedStreamTools.a(tag, fileoutputstream);
		}
	    } catch (Exception ex) {
	    }
	}
    }

    @Override
    public void clearPotionEffects(Player p) {
	clearPotionEffects(Util.getFile(p));
    }

    /**
     * Removes the entire ActiveEffects entry rather than emptying the list, then rewrites the
     * file; an unreadable file is left alone.
     */
    public void clearPotionEffects(File f) {

	NBTTagCompound tag = getNBTTagC(f);

	if (tag == null)
	    return;

	tag.remove("ActiveEffects");
	saveData(tag, f);
    }

    @Override
    public void setPotionEffects(Player p, PotionEffect pe) {
	setPotionEffects(pe, Util.getFile(p));
    }

    /**
     * Updates or adds one effect in a player file's ActiveEffects list. getList is asked for type
     * 10, the NBT compound tag id. An entry whose byte Id equals the effect type id is overwritten
     * in place and the loop stops at the first match. Otherwise a new compound with all five keys
     * is appended. For example, an effect with amplifier 2 and duration 600 stores Amplifier as
     * byte 2 and Duration as int 600.
     */
    public void setPotionEffects(PotionEffect pe, File f) {

	NBTTagCompound tag = getNBTTagC(f);

	if (tag == null)
	    return;

	NBTTagList list = tag.getList("ActiveEffects", 10);

	boolean found = false;

	for (int i = 0; i < list.size(); i++) {
	    NBTTagCompound effect = list.getCompound(i);
	    // The stored Id is a byte and is widened to int for the comparison with the effect type
	    // id.
	    if (effect.getByte("Id") == pe.getType().getId()) {
		found = true;
		effect.setByte("Ambient", (byte) (pe.isAmbient() ? 1 : 0));
		effect.setByte("Amplifier", (byte) pe.getAmplifier());
		effect.setInt("Duration", pe.getDuration());
		effect.setByte("ShowParticles", (byte) (pe.hasParticles() ? 1 : 0));
		// The edited compound is written back at the same index through list.a.
		list.a(i, effect);
		break;
	    }
	}
	if (!found) {
	    NBTTagCompound effect = new NBTTagCompound();
	    effect.setByte("Ambient", (byte) (pe.isAmbient() ? 1 : 0));
	    effect.setByte("Amplifier", (byte) pe.getAmplifier());
	    effect.setInt("Duration", pe.getDuration());
	    effect.setByte("Id", (byte) pe.getType().getId());
	    effect.setByte("ShowParticles", (byte) (pe.hasParticles() ? 1 : 0));
	    list.add(effect);
	}

	// Storing the list again under ActiveEffects makes the tag hold it whether or not getList
	// returned a list already attached to the tag, for example when the key was absent.
	tag.set("ActiveEffects", list);
	saveData(tag, f);
    }

    /**
     * Intentionally does nothing for this server version.
     */
    @Override
    public void relightChunk(Chunk chunk) {
	return;
    }

    /**
     * Sends the chunk's data to one player only. This differs from unloadChunk only in the second
     * constructor argument, 65535 here and 0 there. The world itself is not changed.
     */
    @Override
    public void resendChunk(Chunk chunk, Player p) {
	PacketPlayOutMapChunk packet = new PacketPlayOutMapChunk(((CraftChunk) chunk).getHandle(), 65535);
	((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
    }

    @Override
    public void unloadChunk(Chunk chunk, Player p) {
	PacketPlayOutMapChunk packet = new PacketPlayOutMapChunk(((CraftChunk) chunk).getHandle(), 0);
	((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
    }

    /**
     * Empty for this server version; callers get no effect.
     */
    @Override
    public void updateCollisions(Player player, boolean collisions, boolean friendlyInvisibles) {
    }

    public static void sendPacket(Player p, PacketPlayOutScoreboardTeam packet) {
	((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
    }

    /**
     * Walks from item meta to the shulker box block state and returns its inventory. It returns
     * null at the first failed step: no meta, meta that is not block-state meta, no stored block
     * state, a state that is not a ShulkerBox, or a null inventory.
     */
    @Override
    public Inventory getShulkerInv(ItemStack i) {
	ItemMeta m = i.getItemMeta();
	if (m == null)
	    return null;

	if (!(m instanceof BlockStateMeta))
	    return null;

	BlockStateMeta bm = (BlockStateMeta) m;
	if (!bm.hasBlockState())
	    return null;

	if (bm.getBlockState() == null)
	    return null;

	if (!(bm.getBlockState() instanceof ShulkerBox))
	    return null;

	ShulkerBox sb = (ShulkerBox) bm.getBlockState();

	if (sb.getInventory() == null)
	    return null;

	return sb.getInventory();

    }

    /**
     * Returns null unless the block's current state is a ShulkerBox; block.getState() is called
     * twice, once for the type check and once for the cast.
     */
    @Override
    public Inventory getShulkerInv(Block block) {
	if (!(block.getState() instanceof ShulkerBox))
	    return null;

	ShulkerBox sb = (ShulkerBox) block.getState();

	if (sb.getInventory() == null)
	    return null;

	return sb.getInventory();
    }

    /**
     * Reads the ticks-lived value from the player's saved file rather than from a live entity. It
     * returns 0 for a null UUID, a missing or unreadable file, or a file without the key. The key
     * is the literal top-level name "Spigot.ticksLived", dot included, not a nested path.
     */
    @Override
    public int getTickLived(UUID uuid) {
	if (uuid == null)
	    return 0;
	NBTTagCompound tag = getNBTTagC(uuid);
	if (tag == null)
	    return 0;
	if (!tag.hasKey("Spigot.ticksLived"))
	    return 0;
	return tag.getInt("Spigot.ticksLived");
    }

    @Override
    public void showResurection(Player player) {
	showResurection(player, new ItemStack(Material.TOTEM_OF_UNDYING));
    }

    /**
     * Applies the totem-of-undying outcome by hand. Only an EntityPlayer gets the statistic and
     * the criterion trigger with a copy of Item. Every entity is then set to 1 health and has all
     * effects cleared. Effects are added from the totem manager's configured durations, and the
     * entity effect is broadcast to the world.
     */
    public void showResurection(Player player, ItemStack Item) {

	net.minecraft.server.v1_15_R1.Entity customEffectEntity = ((CraftPlayer) player).getHandle();

	if (customEffectEntity instanceof EntityPlayer) {
	    EntityPlayer e = (EntityPlayer) customEffectEntity;
	    e.b(StatisticList.ITEM_USED.b(Items.TOTEM_OF_UNDYING));
	    CriterionTriggers.B.a(e, CraftItemStack.asNMSCopy(Item));
	}

	// This cast is unconditional, so it relies on the player handle being an EntityLiving even
	// when the EntityPlayer branch above is skipped.
	EntityLiving el = (EntityLiving) customEffectEntity;

	el.setHealth(1.0F);
	el.removeAllEffects();

	// Each effect is added only when its configured duration is above zero. The duration is
	// multiplied by 20 and passed with amplifier 1, so a configured 5 gives a MobEffect duration
	// of 100.
	if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0)
	    el.addEffect(new MobEffect(MobEffects.REGENERATION, CMI.getInstance().getTotemManager().getRegenerationDuration() * 20, 1));

	if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0)
	    el.addEffect(new MobEffect(MobEffects.FIRE_RESISTANCE, CMI.getInstance().getTotemManager().getFireResistanceDuration() * 20, 1));

	if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0)
	    el.addEffect(new MobEffect(MobEffects.ABSORBTION, CMI.getInstance().getTotemManager().getAbsorbtionDuration() * 20, 1));

	el.world.broadcastEntityEffect(el, (byte) 35);

    }

    /**
     * Saves the entity into a new compound, overwrites one key and passes the compound back to
     * ent.f. Only String and Short values are written. Any other value type leaves the saved
     * compound unchanged, but it is still passed to ent.f.
     */
    @Override
    public void setEntityTag(org.bukkit.entity.Entity e, String nbtTag, Object value) {
	NBTTagCompound tag = new NBTTagCompound();
	net.minecraft.server.v1_15_R1.Entity ent = ((CraftEntity) e).getHandle();
	tag = ent.save(tag);

	if ((value instanceof String)) {
	    tag.setString(nbtTag, (String) value);
	} else if ((value instanceof Short)) {
	    tag.setShort(nbtTag, (Short) value);
	}

	ent.f(tag);
    }

    /**
     * Removes one enchantment entry from the item's Enchantments NBT list. It works on a
     * server-side copy and returns a new Bukkit stack, so the caller's stack is not modified. It
     * returns null when there is no tag, no Enchantments key, no matching entry, or an exception
     * (with stack trace). Only the first matching entry is removed.
     */
    @Override
    public ItemStack removeEnchantNbt(ItemStack itemStack, Enchantment enchantment) {
	net.minecraft.server.v1_15_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(itemStack);

	if (nmsItem == null)
	    return null;

	try {
	    // The full namespaced key is compared case-insensitively with each entry's id.
	    String ench = enchantment.getKey().toString();
	    NBTTagCompound enchantment_tags = null;
	    NBTTagList enchants_tag_list = null;
	    boolean found = false;
	    if (nmsItem.getTag() != null) {
		NBTTagCompound tag = nmsItem.getTag();
		if (tag.hasKey("Enchantments")) {
		    enchants_tag_list = tag.getList("Enchantments", 10);
		    for (int k = 0; k < enchants_tag_list.size(); ++k) {
			enchantment_tags = enchants_tag_list.getCompound(k);
			if (enchantment_tags.getString("id").equalsIgnoreCase(ench)) {
			    found = true;
			    enchants_tag_list.remove(k);
			    break;
			}
		    }
		    if (found)
			tag.set("Enchantments", enchants_tag_list);

		    // The tag is set back even when nothing matched; that result is discarded because
		    // found is still false below.
		    nmsItem.setTag(tag);
		}
	    }

	    if (!found)
		return null;

	    return CraftItemStack.asBukkitCopy(nmsItem);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Writes a list of strings under one top-level key of a copy of the item's tag and returns a
     * new Bukkit stack. A null values list removes the key. An empty list stores an empty list. A
     * missing tag is created first. It returns null if the copy is null or anything throws.
     */
    @Override
    public ItemStack setNBTList(ItemStack itemStack, String path, List<String> values) {

	net.minecraft.server.v1_15_R1.ItemStack nmsItem = CraftItemStack.asNMSCopy(itemStack);

	if (nmsItem == null)
	    return null;

	try {
	    NBTTagCompound tag = nmsItem.getTag();

	    if (tag == null)
		tag = new NBTTagCompound();

	    NBTTagList tagList = new NBTTagList();

	    if (values != null) {
		for (String one : values) {
		    tagList.add(NBTTagString.a(one));
		}
	    }
	    if (values == null)
		tag.remove(path);
	    else
		tag.set(path, tagList);

	    nmsItem.setTag(tag);

	    return CraftItemStack.asBukkitCopy(nmsItem);
	} catch (Exception e) {
	    e.printStackTrace();
	}

	return null;
    }

    /**
     * God mode is the Bukkit invulnerable flag; the result is false only for a null player.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean changeGodMode(Player player, boolean bo) {
	if (player == null)
	    return false;
	player.setInvulnerable(bo);
	return true;
    }

    @Override
    public boolean getGodMode(Player player) {
	return player.isInvulnerable();
    }

    /**
     * Resetting lastSentExp to -1 clears the record of the experience value last sent to the
     * client; updatePlayerViaPackets calls this in its next-tick task after the respawn packet.
     */
    @Override
    public void updateExpBar(Player player) {
	((CraftPlayer) player).getHandle().lastSentExp = -1;
    }

    @Override
    public Command getCommand(String command) {
	return ((CraftServer) Bukkit.getServer()).getCommandMap().getCommand(command);
    }

    /**
     * Builds an invisible, gravity-free marker armor stand for one hologram line. Icon lines are
     * shifted and made small with a posed right arm; text lines are only lowered. For example, a
     * line at (10, 64, 10) becomes (10.05, 63.7, 9.8) for an icon and (10, 63.55, 10) for text.
     * The name is stored color-translated but shown only when it has characters other than color
     * codes and spaces.
     */
    private static EntityArmorStand createStand(Location sec, String text, boolean icon) {

	double x = sec.getX();
	double z = sec.getZ();
	double y = sec.getY();

	if (icon) {
	    x += 0.05;
	    z -= 0.2;
	    y -= 0.3;
	} else {
	    y -= 0.45;
	}

	EntityArmorStand stand = new EntityArmorStand(((CraftWorld) sec.getWorld()).getHandle(), x, y, z);
	stand.setInvisible(true);
	stand.setArms(false);
	stand.setMarker(true);
	stand.setNoGravity(true);
	stand.setBasePlate(true);
	stand.setSmall(icon);
	if (icon) {
	    stand.setRightArmPose(new Vector3f(-15, -45, 0));
	}

	if (text == null || text.isEmpty()) {
	    stand.setCustomNameVisible(false);
	} else {
	    stand.setCustomName(new ChatComponentText(CMIChatColor.translate(text)));

	    // A line made only of color codes, or only of spaces, keeps its custom name set but
	    // hidden.
	    if (CMIChatColor.stripColor(text).isEmpty() || text.replace(" ", "").isEmpty()) {
		stand.setCustomNameVisible(false);
	    } else {
		stand.setCustomNameVisible(true);
	    }
	}
	return stand;
    }

    /**
     * Shows a hologram line to one player with a spawn packet, then metadata, then main-hand
     * equipment when an item is given. The stand is built without being added to a world. The
     * returned CMIDataWatcher keeps the stand and its id for updateHologram and removeHologram,
     * typed staticIcon with an item and plainText without. It returns null, after printing the
     * trace, if any packet step throws.
     */
    @Override
    public CMIDataWatcher spawnHologram(Player player, Location loc, String line, ItemStack item) {
	EntityArmorStand stand = createStand(loc, line, item != null);
	CraftPlayer cp = (CraftPlayer) player;
	try {
	    cp.getHandle().playerConnection.sendPacket(new PacketPlayOutSpawnEntity(stand, 78));
	    try {
		cp.getHandle().playerConnection.sendPacket(new PacketPlayOutEntityMetadata(stand.getId(), stand.getDataWatcher(), false));

		if (item != null) {
		    PacketPlayOutEntityEquipment packetEqip = new PacketPlayOutEntityEquipment(stand.getId(), EnumItemSlot.MAINHAND, CraftItemStack.asNMSCopy(item));
		    cp.getHandle().playerConnection.sendPacket(packetEqip);
		}

		return new CMIDataWatcher(stand.getId(), stand, item != null ? CMIHoloLineType.staticIcon : CMIHoloLineType.plainText);

	    } catch (Exception e) {
		e.printStackTrace();
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Spawns an invisible entity for one player so it can be clicked, and registers it in
     * PacketHandler.fakeEntities under its entity id together with obj and the player. With slime
     * set, it is a silent, AI-less magma cube of size 2, lowered by 0.45 and moved 0.2 toward
     * negative z. Otherwise it is an invisible armor stand. It returns null, after printing the
     * trace, on any exception.
     */
    @Override
    public FakeInfo spawnClickable(Player p, Location loc, Object obj, boolean slime) {
	try {

	    if (slime) {

		EntitySlime e = new EntitySlime(EntityTypes.MAGMA_CUBE, (((CraftWorld) loc.getWorld()).getHandle()));

		e.setInvisible(true);
		e.setNoGravity(true);
		e.setNoAI(true);
		e.setSize(2, true);

		e.setLocation(loc.getX(), loc.getY() - 0.45, loc.getZ() - 0.2, 0, 0);

		e.setCustomNameVisible(false);
		e.setSilent(true);

		PacketPlayOutSpawnEntityLiving packet;

		packet = new PacketPlayOutSpawnEntityLiving((EntitySlime) e);

		((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);

		((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutEntityMetadata(e.getId(), e.getDataWatcher(), false));

		FakeInfo one = new FakeInfo().setObj(obj).setPlayer(p).setId(e.getId());
		one.setEntity(e);
		PacketHandler.fakeEntities.put(e.getId(), one);

		return one;
	    }

	    // The stand starts 0.35 below the location and is small by default.
	    EntityArmorStand stand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY() - 0.35, loc.getZ());

	    stand.setInvisible(true);
	    stand.setArms(false);
	    stand.setNoGravity(true);
	    stand.setBasePlate(false);

	    if (obj instanceof CMIHologram) {
		// A CMIHologram taller than 1.7 gets a full-size stand, and setLocation moves it to 0.75
		// below the location instead of 0.35. For example, a height of 2.0 at y 70 places the
		// stand at y 69.25, while a height of 1.5 keeps it small at y 69.65.
		if (((CMIHologram) obj).getHeight() > 1.7) {
		    stand.setSmall(false);
		    stand.setLocation(loc.getX(), (loc.getY() - 0.75), loc.getZ(), 0, 0);
		} else
		    stand.setSmall(true);
	    } else
		stand.setSmall(true);

	    stand.setCustomNameVisible(false);

	    PacketPlayOutSpawnEntityLiving packet = null;
	    packet = new PacketPlayOutSpawnEntityLiving(stand);
	    ((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);

	    ((CraftPlayer) p).getHandle().playerConnection.sendPacket(new PacketPlayOutEntityMetadata(stand.getId(), stand.getDataWatcher(), false));

	    FakeInfo one = new FakeInfo().setObj(obj).setPlayer(p).setId(stand.getId());
	    one.setEntity(stand);
	    PacketHandler.fakeEntities.put(stand.getId(), one);

	    return one;
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Sends a destroy packet for the single id to this player only. A null id does nothing, and a
     * failed send only prints a stack trace.
     */
    @Override
    public void removeHologram(Player player, Integer id) {

	if (id == null)
	    return;

	CraftPlayer cp = (CraftPlayer) player;
	try {
	    cp.getHandle().playerConnection.sendPacket(new PacketPlayOutEntityDestroy(new int[] { id }));
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Changes a hologram stand's name and visibility and resends its metadata and main-hand
     * equipment to one player. Visibility follows the same rule as createStand, but the name is
     * set from the raw string without the CMIChatColor.translate step createStand applies. The
     * equipment packet is sent on every update with whatever item is passed. A null data does
     * nothing.
     */
    @Override
    public void updateHologram(Player player, CMIDataWatcher data, String string, ItemStack item) {
	if (data == null)
	    return;

	EntityArmorStand s = (EntityArmorStand) data.getStand();

	if (string == null || string.isEmpty()) {
	    s.setCustomNameVisible(false);
	} else {

	    if (CMIChatColor.stripColor(string).isEmpty() || string.replace(" ", "").isEmpty()) {
		s.setCustomNameVisible(false);
	    } else {
		s.setCustomNameVisible(true);
	    }
	}
	s.setCustomName(new ChatComponentText(string));

	PacketPlayOutEntityMetadata packetMeta = new PacketPlayOutEntityMetadata(data.getId(), s.getDataWatcher(), true);

	CraftPlayer cp = (CraftPlayer) player;
	try {
	    cp.getHandle().playerConnection.sendPacket(packetMeta);
	    PacketPlayOutEntityEquipment packetEqip = new PacketPlayOutEntityEquipment(data.getId(), EnumItemSlot.MAINHAND, CraftItemStack.asNMSCopy(item));
	    cp.getHandle().playerConnection.sendPacket(packetEqip);

	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack item) {
	return makeFloatingIcon(player, loc, item, false);
    }

    /**
     * Shows a gravity-free item entity to one player. The packets go in order: spawn, metadata,
     * then a zero velocity for the same id. hideName passes true to ei.h. The returned
     * CMIDataWatcher holds the item's data watcher rather than the entity, typed icon.
     */
    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack item, boolean hideName) {
	EntityPlayer ep = ((CraftPlayer) player).getHandle();

	EntityItem ei = new EntityItem(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ());
	ei.setItemStack(CraftItemStack.asNMSCopy(item));

	ei.setPosition(loc.getX(), loc.getY(), loc.getZ());

	ei.setNoGravity(true);

	if (hideName) {
	    ei.h(true);
	}

	// The zero-velocity packet is built here but sent last, after spawn and metadata, since it
	// targets the id those packets create on the client.
	PacketPlayOutEntityVelocity packet = new PacketPlayOutEntityVelocity(ei.getId(), new Vec3D(0, 0, 0));

	PacketPlayOutSpawnEntity packet1 = new PacketPlayOutSpawnEntity(ei);
	ep.playerConnection.sendPacket(packet1);

	PacketPlayOutEntityMetadata meta = new PacketPlayOutEntityMetadata(ei.getId(), ei.getDataWatcher(), true);
	ep.playerConnection.sendPacket(meta);

	ep.playerConnection.sendPacket(packet);

	return new CMIDataWatcher(ei.getId(), ei.getDataWatcher(), CMIHoloLineType.icon);
    }

    /**
     * Removes every "textures" property from the player's profile and resends the player through
     * updatePlayerViaPackets; the result is false only for a null player.
     */
    @Override
    public boolean clearSkin(Player p) {
	if (p == null)
	    return false;

	((CraftPlayer) p).getProfile().getProperties().removeAll("textures");
	this.updatePlayerViaPackets(p);
	return true;
    }

    /**
     * Resends a player to every online client so a changed profile or tag name shows. It does
     * nothing when no CMIUser exists. Packets are built once and reused. The player gets its own
     * entry, respawn, position, effects, health, mount, metadata and abilities, with flight,
     * experience bar, operator status and held slot restored on the next task. Viewers who can see
     * the player get the entry again, are respawned only within tracking range, and get equipment
     * one tick later.
     */
    @Override
    public void updatePlayerViaPackets(Player p) {
	CraftPlayer cp = (CraftPlayer) p;
	CMIUser u = CMI.getInstance().getPlayerManager().getUser(p);

	if (u == null)
	    return;

	EntityPlayer chanePlayer = null;
	// When the tag name differs from the real name, a second EntityPlayer is built with the same
	// UUID, the translated tag name and a copy of the profile properties. It is created in the
	// world for the player's current dimension, and e is called on its handle with the player's
	// entity id. Its profile is what the ADD_PLAYER entry then carries.
	if (!u.getTagName().equals(p.getName())) {
	    MinecraftServer mcServer = ((CraftServer) Bukkit.getServer()).getServer();
	    GameProfile gameProfile = new GameProfile(p.getUniqueId(), CMIChatColor.translate(u.getTagName()));
	    gameProfile.getProperties().putAll(cp.getHandle().getProfile().getProperties());

	    WorldServer worldServer = mcServer.getWorldServer(cp.getHandle().dimension);
	    PlayerInteractManager playerInteractManager = new PlayerInteractManager(worldServer);

	    chanePlayer = new EntityPlayer(mcServer, worldServer, gameProfile, playerInteractManager);
	    ((CraftEntity) chanePlayer.getBukkitEntity()).getHandle().e(p.getEntityId());
	}

	EntityPlayer ep = cp.getHandle();
	int ch = p.getEntityId();
	// REMOVE_PLAYER always uses the real player; ADD_PLAYER uses the renamed copy when one was
	// built and the real player otherwise.
	PacketPlayOutPlayerInfo removePlayer = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, ep);
	PacketPlayOutPlayerInfo addPlayer = chanePlayer != null ? new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, chanePlayer)
	    : new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, ep);
	PacketPlayOutEntityDestroy destroyPlayer = new PacketPlayOutEntityDestroy(ch);
	PacketPlayOutNamedEntitySpawn spawnPlayer = new PacketPlayOutNamedEntitySpawn(ep);
	// Equipment comes from the user's stored inventory slots and held items, not from the live
	// entity's equipment.
	PacketPlayOutEntityEquipment headEquip = new PacketPlayOutEntityEquipment(ch, EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(u.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Helmet)));
	PacketPlayOutEntityEquipment chestEquip = new PacketPlayOutEntityEquipment(ch, EnumItemSlot.CHEST, CraftItemStack.asNMSCopy(u.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.ChestPlate)));
	PacketPlayOutEntityEquipment legsEquip = new PacketPlayOutEntityEquipment(ch, EnumItemSlot.LEGS, CraftItemStack.asNMSCopy(u.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Pants)));
	PacketPlayOutEntityEquipment bootsEquip = new PacketPlayOutEntityEquipment(ch, EnumItemSlot.FEET, CraftItemStack.asNMSCopy(u.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Boots)));
	PacketPlayOutEntityEquipment handEquip = new PacketPlayOutEntityEquipment(ch, EnumItemSlot.MAINHAND, CraftItemStack.asNMSCopy(u.getItemInHand()));
	PacketPlayOutEntityEquipment offHandEquip = new PacketPlayOutEntityEquipment(ch, EnumItemSlot.OFFHAND, CraftItemStack.asNMSCopy(u.getItemInOffHand()));
	PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ch, cp.getHandle().getDataWatcher(), true);
	PacketPlayOutAbilities abilitiesPacket = new PacketPlayOutAbilities(cp.getHandle().abilities);

	PacketPlayOutMount entityRide = null;

	if (p.getVehicle() != null) {
	    entityRide = new PacketPlayOutMount(((CraftEntity) p.getVehicle()).getHandle());
	}

	// The three standard environments map to their fixed DimensionManager. Any other environment
	// keeps the world provider's own manager.
	DimensionManager dimension = ((CraftWorld) p.getWorld()).getHandle().worldProvider.getDimensionManager();
	switch (p.getWorld().getEnvironment()) {
	case NORMAL:
	    dimension = DimensionManager.OVERWORLD;
	    break;
	case NETHER:
	    dimension = DimensionManager.NETHER;
	    break;
	case THE_END:
	    dimension = DimensionManager.THE_END;
	    break;
	default:
	    break;
	}
	int heldItemSlot = p.getInventory().getHeldItemSlot();
	for (Player pla : Bukkit.getOnlinePlayers()) {
	    PlayerConnection pc = ((CraftPlayer) pla).getHandle().playerConnection;

	    // Flying state is captured before the respawn packet so the next-tick task can restore it.
	    if (pla == p) {
		boolean fly = p.isFlying();
		pc.sendPacket(removePlayer);
		pc.sendPacket(addPlayer);
		Location l = p.getLocation();
		
		Set<PacketPlayOutPosition.EnumPlayerTeleportFlags> set = new HashSet<>();

		// An empty flag set means no relative teleport flags are sent with the position.
		PacketPlayOutPosition pos = new PacketPlayOutPosition(l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch(), set, 0);
		pc.sendPacket(new PacketPlayOutRespawn(dimension, 0l, ep.getWorld().worldData.getType(), EnumGamemode.getById(p.getGameMode().getValue())));
		pc.sendPacket(pos);
		
		for (MobEffect one : ep.getEffects()) 
		    pc.sendPacket(new PacketPlayOutEntityEffect(ch, one));
		
		pc.sendPacket(new PacketPlayOutUpdateHealth((float) p.getHealth(), p.getFoodLevel(), p.getSaturation()));
		
		if (entityRide != null) {
		    pc.sendPacket(entityRide);
		}		
		
		pc.sendPacket(metadata);
		pc.sendPacket(abilitiesPacket);

		// These steps run on a later task rather than inline. Operator status is re-added through
		// the server handle and permissions recalculated, and the held slot saved before the loop
		// is reapplied.
		CMIScheduler.runTask(() -> {
		    if (fly) {
			p.setAllowFlight(true);
			p.setFlying(true);
		    }

		    updateExpBar(p);

		    if (p.isOp()) {
			((CraftServer) Bukkit.getServer()).getHandle().addOp(cp.getProfile());
			cp.recalculatePermissions();
		    }

		    p.getInventory().setHeldItemSlot(heldItemSlot);
		});
		continue;
	    }

	    // Viewers who cannot see the player get nothing, so hidden players are not revealed by the
	    // entry or spawn packets.
	    if (!pla.canSee(p))
		continue;

	    pc.sendPacket(removePlayer);
	    pc.sendPacket(addPlayer);
	    // Destroy and respawn go only to viewers within the world's tracking range; farther
	    // viewers get only the entry and metadata packets.
	    if (CMI.getInstance().getUtilManager().getDistance(pla.getLocation(), p.getLocation()) < CMI.getInstance().getUtilManager().getPlayerTrackingRange(p.getWorld())) {
		pc.sendPacket(destroyPlayer);
		pc.sendPacket(spawnPlayer);
	    }

	    if (entityRide != null) {
		pc.sendPacket(entityRide);
	    }
	    pc.sendPacket(metadata);

// equipment packets are sent one tick later
	    CMIScheduler.runTaskLater(() -> {
		pc.sendPacket(headEquip);
		pc.sendPacket(chestEquip);
		pc.sendPacket(legsEquip);
		pc.sendPacket(bootsEquip);
		pc.sendPacket(handEquip);
		pc.sendPacket(offHandEquip);
	    }, 1L);
	}
    }

    /**
     * Maps the Bukkit effect to a particle by name and sends it with amount 0 and speed 1. The AWT
     * color's red, green and blue are passed to fromBGR in blue, green, red order.
     */
    @Override
    public void playEffect(Player player, Location location, Effect effect, Color color) {
	CMIEffectManager.CMIParticle particle = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());
	CMIEffect one = new CMIEffect(particle);
	one.setAmount(0);
	one.setSpeed(1);
	one.setColor(org.bukkit.Color.fromBGR(color.getBlue(), color.getGreen(), color.getRed()));
	playEffect(player, location, one);
    }

    @Override
    public void playEffect(Player p, Location loc, Effect effect, float offsetX, float offsetY, float offsetZ, float speed, int amount) {
	CMIEffectManager.CMIParticle particle = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());
	CMIEffect one = new CMIEffect(particle);
	one.setAmount(amount);
	one.setOffset(new Vector(offsetX, offsetY, offsetZ));
	one.setSpeed(speed);
	playEffect(p, loc, one);
    }

    @Override
    public void playEffect(Player p, Location loc, CMIEffectManager.CMIParticle effect, float offsetX, float offsetY, float offsetZ, float speed, int amount) {
	CMIEffect one = new CMIEffect(effect);
	one.setAmount(amount);
	one.setOffset(new Vector(offsetX, offsetY, offsetZ));
	one.setSpeed(speed);
	playEffect(p, loc, one);
    }

    /**
     * Builds and sends one particle packet to a single player. It returns silently for any null
     * argument, a null world, a missing or non-particle CMIParticle, or a null Bukkit particle.
     * Only REDSTONE gets DustOptions built from the effect's color and size. Nothing is sent when
     * the player's handle or connection is null or the player is in another world.
     */
    @Override
    public void playEffect(Player p, Location loc, CMIEffect c) {
	if (p == null || loc == null || c == null || loc.getWorld() == null)
	    return;

	CMIEffectManager.CMIParticle part = c.getParticle();
	if (part == null)
	    return;

	if (!part.isParticle())
	    return;

	Particle part2 = part.getParticle();

	if (part2 == null)
	    return;

	Particle.DustOptions d = null;

	if (part2.toString().equalsIgnoreCase("REDSTONE"))
	    d = new Particle.DustOptions(c.getColor(), c.getSize());

	PacketPlayOutWorldParticles packet = new PacketPlayOutWorldParticles(CraftParticle.toNMS(part2, d), true, loc.getX(), loc.getY(), loc.getZ(), (float) c.getOffset().getX(),
	    (float) c.getOffset().getY(), (float) c.getOffset().getZ(), c.getSpeed(), c.getAmount());

	CraftPlayer cp = (CraftPlayer) p;
	if (cp.getHandle() != null && cp.getHandle().playerConnection != null) {
	    if (!loc.getWorld().equals(cp.getWorld()))
		return;

	    cp.getHandle().playerConnection.sendPacket((Packet<?>) packet);
	}
    }

    /**
     * Teleports the player directly through the server handle. It returns false when health is 0
     * or the entity is dead, when there is no connection, or when isVehicle() is true; otherwise
     * it returns true. A location with no world falls back to the first loaded world. An open
     * container is closed first.
     */
    @Override
    public boolean forceTeleport(Player player, Location location) {
	EntityPlayer entity = ((CraftPlayer) player).getHandle();

	if (entity.getHealth() == 0.0F || entity.dead)
	    return false;

	if (entity.playerConnection == null) {
	    return false;
	}

	if (entity.isVehicle()) {
	    return false;
	}

// need to also stop riding before teleport 
	entity.stopRiding();

	org.bukkit.World targetWorld = location.getWorld();

	WorldServer nmsWorld = targetWorld == null ? ((CraftWorld) Bukkit.getWorlds().get(0)).getHandle() : ((CraftWorld) targetWorld).getHandle();

	if (((CraftPlayer) player).getHandle().activeContainer != ((CraftPlayer) player).getHandle().defaultContainer) {
	    ((CraftPlayer) player).getHandle().closeInventory();
	}

	// Within the same world the connection's teleport is used. Across worlds, moveToWorld is given
	// the target world's dimension manager.
	if (((CraftWorld) player.getLocation().getWorld()).getHandle() == nmsWorld) {
	    entity.playerConnection.teleport(location);
	} else {
	    ((CraftServer) Bukkit.getServer()).getHandle().moveToWorld(entity, nmsWorld.worldProvider.getDimensionManager(), true, location, true);
	}
	return true;
    }

    /**
     * Fills the hit box with the block's collision bounds. An inverted box, min (1,1,1) and max
     * (0,0,0), marks no box: for air and for an empty collision shape. If reading the shape
     * throws, a reflective path calls g on the block data and a on its result; if that also fails,
     * both traces print and the hit box is returned unchanged. A NoSuchMethodError anywhere is
     * swallowed.
     */
    @Override
    public CMIHitBox getBlockHitBox(CMIHitBox hitbox) {

	try {
	    Block block = hitbox.getBlock();

	    if (block == null)
		return hitbox;

	    net.minecraft.server.v1_15_R1.BlockPosition position = new net.minecraft.server.v1_15_R1.BlockPosition(block.getX(), block.getY(), block.getZ());

	    net.minecraft.server.v1_15_R1.WorldServer worldServer = ((CraftWorld) block.getWorld()).getHandle();

	    ChunkSnapshot s = block.getChunk().getChunkSnapshot(false, false, false);
	    // Converts world coordinates to chunk-local ones, since Java's % keeps the sign. For
	    // example, x = -1 gives -1 % 16 = -1, which becomes 15. x = -17 also gives 15, and x = 33
	    // gives 1.
	    int x = block.getX() % 16;
	    x = x < 0 ? 16 + x : x;
	    int z = block.getZ() % 16;
	    z = z < 0 ? 16 + z : z;

	    if (CMIMaterial.isAir(s.getBlockType(x, block.getY(), z))) {
		hitbox.setMin(new Vector(1, 1, 1));
		hitbox.setMax(new Vector(0, 0, 0));
		return hitbox;
	    }

	    try {
		net.minecraft.server.v1_15_R1.VoxelShape collisionShape = worldServer.getType(position).getCollisionShape((net.minecraft.server.v1_15_R1.IBlockAccess) worldServer, position);
		if (!collisionShape.isEmpty()) {
		    AxisAlignedBB ab2 = collisionShape.getBoundingBox();

		    // Values from a on each axis form the minimum corner and values from b form the
		    // maximum corner.
		    hitbox.setMin(new Vector(ab2.a(EnumDirection.EnumAxis.X), ab2.a(EnumDirection.EnumAxis.Y), ab2.a(EnumDirection.EnumAxis.Z)));
		    hitbox.setMax(new Vector(ab2.b(EnumDirection.EnumAxis.X), ab2.b(EnumDirection.EnumAxis.Y), ab2.b(EnumDirection.EnumAxis.Z)));
		    return hitbox;
		}

		hitbox.setMin(new Vector(1, 1, 1));
		hitbox.setMax(new Vector(0, 0, 0));
		return hitbox;

	    } catch (Exception e) {

		try {
		    IBlockData bd = worldServer.getType(position);
		    Method k = bd.getClass().getMethod("g", new Class[] { worldServer.getClass(), position.getClass() });
		    Object o = k.invoke(bd, worldServer, position);

		    Method method = o.getClass().getMethod("a", new Class[] {});
		    AxisAlignedBB r = (AxisAlignedBB) (method.invoke(o));

		    hitbox.setMin(new Vector(r.a(EnumDirection.EnumAxis.X), r.a(EnumDirection.EnumAxis.Y), r.a(EnumDirection.EnumAxis.Z)));
		    hitbox.setMax(new Vector(r.b(EnumDirection.EnumAxis.X), r.b(EnumDirection.EnumAxis.Y), r.b(EnumDirection.EnumAxis.Z)));

		    return hitbox;
		} catch (Exception ex) {
		    ex.printStackTrace();
		    e.printStackTrace();
		}
	    }
	} catch (java.lang.NoSuchMethodError e) {
	}
	return hitbox;
    }

    /**
     * Copies the entity's current bounding box into the hit box. A null entity gets the inverted
     * min (1,1,1), max (0,0,0) box, and a NoSuchMethodError leaves the hit box as it was.
     */
    @Override
    public CMIHitBox getEntityHitBox(CMIHitBox hitbox) {

	try {
	    org.bukkit.entity.Entity e = hitbox.getEntity();

	    if (e == null) {
		hitbox.setMin(new Vector(1, 1, 1));
		hitbox.setMax(new Vector(0, 0, 0));
		return hitbox;
	    }

	    net.minecraft.server.v1_15_R1.Entity en = ((CraftEntity) e).getHandle();
	    AxisAlignedBB ab2 = en.getBoundingBox();

	    hitbox.setMin(new Vector(ab2.minX, ab2.minY, ab2.minZ));
	    hitbox.setMax(new Vector(ab2.maxX, ab2.maxY, ab2.maxZ));
	} catch (java.lang.NoSuchMethodError e) {
	}
	return hitbox;
    }

    /**
     * Ray traces from the player's eye along the view direction. The distance is clamped to 1–120,
     * so 0 becomes 1 and 500 becomes 120. Fluids are hit only when waterCollision is set. When the
     * ray trace finds nothing, Bukkit's getTargetBlock with a null transparent set supplies the
     * block, so this usually returns a block even when nothing solid was hit.
     */
    @Override
    public Block getBlockLookingAt(Player player, int distance, boolean waterCollision) {
	if (player == null)
	    return null;

	if (distance < 1)
	    distance = 1;

	if (distance > 120)
	    distance = 120;

	// The eye position is the feet location raised by the eye height; the location is cloned first
	// so the player's own location object is not changed.
	Location eye = player.getLocation().clone().add(0, player.getEyeHeight(), 0);
	Vector direction = eye.getDirection().normalize().multiply(distance);

	RayTraceResult rayTraceResult = ((CraftWorld) player.getWorld()).rayTraceBlocks(eye, direction, distance, waterCollision ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);

	Block b = null;

	if (rayTraceResult == null) {
	    b = player.getTargetBlock(null, distance);
	} else {

	    b = rayTraceResult.getHitBlock();
	}
	return b;
    }

    /**
     * Runs a server-side ray trace against block collider shapes, with fluids matched as ANY or
     * NONE. The direction vector is passed unchanged as the second Vec3D of the RayTrace, not
     * scaled or added to origin. It returns the hit block, or null when nothing was hit or
     * anything throws, after printing the trace.
     */
    @Override
    public Block getBlockLookingAt(World w, Vector origin, Vector direction, boolean waterCollision) {
	try {
	    CraftWorld world = (CraftWorld) w;
	    RayTrace rt = new RayTrace(new Vec3D(origin.getX(), origin.getY(), origin.getZ()), new Vec3D(direction.getX(), direction.getY(), direction.getZ()), RayTrace.BlockCollisionOption.COLLIDER,
		waterCollision ? RayTrace.FluidCollisionOption.ANY : RayTrace.FluidCollisionOption.NONE, null);

	    RayTraceResult traceResult = CraftRayTraceResult.fromNMS(world, world.getHandle().rayTrace(rt));
	    return traceResult == null ? null : traceResult.getHitBlock();
	} catch (Throwable t) {
	    t.printStackTrace();
	}
	return null;
    }

}
