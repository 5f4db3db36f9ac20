/*
 * Connects plugin features to the internals of this one server build. It reads and rewrites
 * players' saved NBT data files, builds offline and operator player objects, and sends one player
 * client-only packets for holograms, clickable entities, particles and player re-appearance. It
 * also measures block and entity hit boxes and finds blocks by ray trace. The NBT helpers form a
 * read-modify-write chain: a compound is loaded from the file Util resolves, changed by static
 * setters that return that same compound, and written back by saveData. The packet methods build
 * entities that are never added to a world, so the returned entity id is what later update and
 * destroy packets use. The informed flag is the only instance state.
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
import com.google.common.collect.Lists;
import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Effects.CMIEffect;
import net.Quarilor.CMILib.Effects.CMIEffectManager;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.minecraft.server.v1_16_R2.AxisAlignedBB;
import net.minecraft.server.v1_16_R2.BlockPosition;
import net.minecraft.server.v1_16_R2.CriterionTriggers;
import net.minecraft.server.v1_16_R2.Entity;
import net.minecraft.server.v1_16_R2.EntityArmorStand;
import net.minecraft.server.v1_16_R2.EntityItem;
import net.minecraft.server.v1_16_R2.EntityLiving;
import net.minecraft.server.v1_16_R2.EntityPlayer;
import net.minecraft.server.v1_16_R2.EntitySlime;
import net.minecraft.server.v1_16_R2.EntityTypes;
import net.minecraft.server.v1_16_R2.EnumDirection;
import net.minecraft.server.v1_16_R2.EnumItemSlot;
import net.minecraft.server.v1_16_R2.EnumProtocolDirection;
import net.minecraft.server.v1_16_R2.IBlockData;
import net.minecraft.server.v1_16_R2.Items;
import net.minecraft.server.v1_16_R2.MinecraftServer;
import net.minecraft.server.v1_16_R2.MobEffect;
import net.minecraft.server.v1_16_R2.MobEffects;
import net.minecraft.server.v1_16_R2.NBTCompressedStreamTools;
import net.minecraft.server.v1_16_R2.NBTTagCompound;
import net.minecraft.server.v1_16_R2.NBTTagDouble;
import net.minecraft.server.v1_16_R2.NBTTagFloat;
import net.minecraft.server.v1_16_R2.NBTTagList;
import net.minecraft.server.v1_16_R2.NBTTagString;
import net.minecraft.server.v1_16_R2.NetworkManager;
import net.minecraft.server.v1_16_R2.PacketPlayOutAbilities;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityEffect;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityVelocity;
import net.minecraft.server.v1_16_R2.PacketPlayOutMapChunk;
import net.minecraft.server.v1_16_R2.PacketPlayOutMount;
import net.minecraft.server.v1_16_R2.PacketPlayOutNamedEntitySpawn;
import net.minecraft.server.v1_16_R2.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_16_R2.PacketPlayOutPosition;
import net.minecraft.server.v1_16_R2.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_16_R2.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R2.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R2.PacketPlayOutUpdateHealth;
import net.minecraft.server.v1_16_R2.PacketPlayOutWorldParticles;
import net.minecraft.server.v1_16_R2.PlayerConnection;
import net.minecraft.server.v1_16_R2.PlayerInteractManager;
import net.minecraft.server.v1_16_R2.RayTrace;
import net.minecraft.server.v1_16_R2.StatisticList;
import net.minecraft.server.v1_16_R2.Vec3D;
import net.minecraft.server.v1_16_R2.Vector3f;
import net.minecraft.server.v1_16_R2.VoxelShape;
import net.minecraft.server.v1_16_R2.WorldServer;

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
import org.bukkit.craftbukkit.v1_16_R2.CraftChunk;
import org.bukkit.craftbukkit.v1_16_R2.CraftParticle;
import org.bukkit.craftbukkit.v1_16_R2.CraftServer;
import org.bukkit.craftbukkit.v1_16_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_16_R2.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_16_R2.util.CraftRayTraceResult;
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
 * Every method casts Bukkit objects to their CraftBukkit types, so objects from another server
 * implementation end in a ClassCastException.
 */
public class v1_16_R2 implements NMS {

    /**
     * Builds a player object for an offline user by creating a server-side EntityPlayer with a
     * fresh profile in the world returned by server.E(), then calling loadData to fill it from the
     * saved file. It returns null for fake accounts, for a missing or unreadable data file, and
     * when anything throws, because every Throwable is swallowed. The result is not added to the
     * player list; unloadData removes such a non-online player from its world and the player list
     * again.
     */
    @Override
    public Player getPlayer(CMIUser user) {
	try {
	    if (user.isFakeAccount())
		return null;
	    // The file check runs before any entity is built, so users without saved data cost
	    // nothing.
	    File file = Util.getFile(user.getUniqueId());
	    if (!file.canRead() || !file.exists())
		return null;

	    MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
	    GameProfile profile = new GameProfile(user.getUniqueId(), user.getName(false));
	    WorldServer worldserver = server.E();

	    EntityPlayer entityplayer = new EntityPlayer(server, worldserver, profile, new PlayerInteractManager(worldserver));

	    Player cp = entityplayer.getBukkitEntity();
	    if (cp == null) {
		return null;
	    }
	    cp.loadData();
	    return cp;
	} catch (Throwable e) {
	}
	return null;
    }

    /**
     * Creates an operator player with no real client. The profile uses the player manager's fake
     * user id and name, the entity sits in the first loaded world, and a PlayerConnection over a
     * server-bound NetworkManager is attached so code that sends through the player's connection
     * finds one. On failure it prints the stack trace and returns null.
     */
    @Override
    public Player createFakeOperator() {
	try {
	    GameProfile playerProfile = new GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(), CMI.getInstance().getPlayerManager().getFakeUserName());
	    MinecraftServer mcServer = ((CraftServer) Bukkit.getServer()).getServer();

	    // With no loaded world, next() throws NoSuchElementException, which the catch turns into
	    // null.
	    WorldServer world = mcServer.getWorlds().iterator().next();
	    final EntityPlayer entity = new EntityPlayer(mcServer, world, playerProfile, new PlayerInteractManager(world));
	    entity.playerConnection = new PlayerConnection(mcServer, new NetworkManager(EnumProtocolDirection.SERVERBOUND), entity);
	    // The network manager has no real channel, so its socket address is set by hand.
	    entity.playerConnection.networkManager.socketAddress = new InetSocketAddress("127.0.0.1", 25566);

	    Player player = entity.getBukkitEntity();
	    player.setOp(true);
	    return player;
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * Detaches a player object that is not online, such as one from getPlayer. It removes the
     * player from its world, calls a() on its advancement data, and drops it from the player list
     * and the scoreboard manager. Null and online players are ignored. Every Exception and Error
     * is swallowed, so if a step throws, the later steps are skipped without notice.
     */
    @Override
    public void unloadData(Player player) {
	try {
	    if (player == null || player.isOnline())
		return;
	    EntityPlayer ep = ((CraftPlayer) player).getHandle();
	    if (ep == null)
		return;
	    WorldServer worldserver = ep.getWorldServer();
	    if (worldserver == null)
		return;
	    worldserver.removePlayer(ep);
	    ep.getAdvancementData().a();
	    MinecraftServer nmsserver = (MinecraftServer) ((CraftServer) Bukkit.getServer()).getServer();
	    nmsserver.getPlayerList().players.remove(ep);
	    ((CraftServer) Bukkit.getServer()).getScoreboardManager().removePlayer(ep.getBukkitEntity());
	} catch (Exception | Error e) {
	}
    }

    /**
     * Reads a compressed NBT compound from the file. A missing file or any I/O error gives null,
     * and each caller in this class checks for null before writing back.
     */
    public NBTTagCompound getNBTTagC(File f) {
	try (FileInputStream fileinputstream = new FileInputStream(f)) {
	    NBTTagCompound compound = NBTCompressedStreamTools.a(fileinputstream);
	    fileinputstream.close();
	    return compound;
	} catch (FileNotFoundException e) {
	    return null;
	} catch (IOException e) {
	    return null;
	}
    }

    /**
     * Does the same read keyed by player id through Util.getFile. It returns null early when the
     * file does not exist, and also on any exception, including a failed parse.
     */
    public NBTTagCompound getNBTTagC(UUID uuid) {

	File f = Util.getFile(uuid);

	if (!f.exists())
	    return null;

	try (FileInputStream fileinputstream = new FileInputStream(f)) {
	    NBTTagCompound compound = NBTCompressedStreamTools.a(fileinputstream);
	    fileinputstream.close();
	    return compound;
	} catch (Exception e) {
	    return null;
	}
    }

    /**
     * Rebuilds the world UUID from the two saved longs, most significant first, and asks the util
     * manager for that world's name. It returns null when the file can't be read.
     */
    @Override
    public String getWorldName(File f) {
	NBTTagCompound compound = getNBTTagC(f);
	if (compound == null)
	    return null;

	UUID worldUid = new UUID(getUUIDWorldMost(compound), getUUIDWorldLeast(compound));

	return CMI.getInstance().getUtilManager().getWorldName(worldUid);

    }

    /**
     * Loads the compound and overwrites dimension, position, rotation and world UUID through
     * setMiscLocation(Location, NBTTagCompound). It then writes the result back to the same file;
     * nothing is written when the read fails.
     */
    @Override
    public void setMiscLocation(File f, Location loc) {

	NBTTagCompound compound = getNBTTagC(f);
	if (compound == null)
	    return;

	saveData(this.setMiscLocation(loc, compound), f);
    }

    /**
     * Reads through Util.getFile(UUID) and writes through Util.getFile(Player) via
     * saveData(compound, Player), so both lookups must resolve to the same file for the edit to
     * land where it was read.
     */
    @Override
    public void setMiscLocation(Player player, Location loc) {

	NBTTagCompound compound = getNBTTagC(player.getUniqueId());
	if (compound == null)
	    return;

	saveData(this.setMiscLocation(loc, compound), player);
    }

    /**
     * This setter and the ones below change the passed compound in place and return the same
     * instance, so reassigning the result has the same effect as ignoring it.
     */
    private static NBTTagCompound setDimension(NBTTagCompound compound, int dimension) {
	compound.setInt("Dimension", dimension);
	return compound;
    }

    /**
     * The parameter named left carries the least significant bits. In setMiscLocation the caller
     * splits the UUID with getLeastSignificantBits and getMostSignificantBits, and getWorldName
     * joins them as new UUID(most, least), so the argument order here must stay matched.
     */
    private static NBTTagCompound setLocationWorld(NBTTagCompound compound, long left, long most) {
	compound = setUUIDWorldMost(setUUIDWorldLeast(compound, left), most);
	return compound;
    }

    private static NBTTagCompound setUUIDWorldLeast(NBTTagCompound compound, long left) {
	compound.setLong("WorldUUIDLeast", left);
	return compound;
    }

    private static NBTTagCompound setUUIDWorldMost(NBTTagCompound compound, long most) {
	compound.setLong("WorldUUIDMost", most);
	return compound;
    }

    private static long getUUIDWorldMost(NBTTagCompound compound) {
	return compound.getLong("WorldUUIDMost");
    }

    private static long getUUIDWorldLeast(NBTTagCompound compound) {
	return compound.getLong("WorldUUIDLeast");
    }

    /**
     * Writes the four parts of a location; loc.getWorld() must be non-null or this throws
     * NullPointerException. Dimension stores only the environment id, so two worlds with the same
     * environment get the same number and only the UUID pair tells them apart.
     */
    public NBTTagCompound setMiscLocation(Location loc, NBTTagCompound compound) {
	compound = setDimension(compound, loc.getWorld().getEnvironment().getId());
	compound = setLocationPosition(compound, loc.getX(), loc.getY(), loc.getZ());
	compound = setLocationView(compound, loc.getYaw(), loc.getPitch());
	compound = setLocationWorld(compound, loc.getWorld().getUID().getLeastSignificantBits(), loc.getWorld().getUID().getMostSignificantBits());
	return compound;

    }

    /**
     * Stores Pos as a new list of three doubles in x, y, z order, replacing any list already
     * there.
     */
    public static NBTTagCompound setLocationPosition(NBTTagCompound compound, double x, double y, double z) {
	NBTTagList list = new NBTTagList();
	list.add(NBTTagDouble.a(x));
	list.add(NBTTagDouble.a(y));
	list.add(NBTTagDouble.a(z));
	compound.set("Pos", list);
	return compound;
    }

    /**
     * Stores Rotation as two floats, yaw first, then pitch.
     */
    public static NBTTagCompound setLocationView(NBTTagCompound compound, float yaw, float pitch) {
	NBTTagList list = new NBTTagList();
	list.add(NBTTagFloat.a(yaw));
	list.add(NBTTagFloat.a(pitch));
	compound.set("Rotation", list);
	return compound;
    }

    /**
     * Writes the compound compressed, replacing the file's contents. A null compound writes
     * nothing, and any write error is dropped, so callers get no sign that saving failed.
     */
    public static void saveData(NBTTagCompound compound, File f) {
	if (compound != null) {
	    try (FileOutputStream fileoutputstream = new FileOutputStream(f)) {
		NBTCompressedStreamTools.a(compound, fileoutputstream);
		fileoutputstream.close();
	    } catch (Exception ex) {
	    }
	}
    }

    /**
     * Same write, with the target file resolved from the player through Util.getFile.
     */
    public void saveData(NBTTagCompound compound, Player player) {
	if (compound != null) {
	    try (FileOutputStream fileoutputstream = new FileOutputStream(Util.getFile(player))) {
		NBTCompressedStreamTools.a(compound, fileoutputstream);
		fileoutputstream.close();
	    } catch (Exception ex) {
	    }
	}
    }

    @Override
    public void clearPotionEffects(Player player) {
	clearPotionEffects(Util.getFile(player));
    }

    /**
     * Drops the whole ActiveEffects list, not single effects. The file is rewritten even when no
     * list existed.
     */
    public void clearPotionEffects(File f) {
	NBTTagCompound compound = getNBTTagC(f);

	if (compound == null)
	    return;

	if (compound.hasKey("ActiveEffects")) {
	    compound.remove("ActiveEffects");
	}

	saveData(compound, f);
    }

    @Override
    public void setPotionEffects(Player player, PotionEffect pe) {
	setPotionEffects(pe, Util.getFile(player));
    }

    /**
     * Updates or adds one effect in the saved ActiveEffects list, matching entries by their byte
     * Id against the effect type's id. Type 10 is the NBT compound tag type, so getList returns a
     * list of compounds. When the key is absent, the list comes back empty and the effect becomes
     * its first entry.
     */
    public void setPotionEffects(PotionEffect pe, File f) {

	NBTTagCompound compound = getNBTTagC(f);

	if (compound == null)
	    return;

	NBTTagList effectsList = compound.getList("ActiveEffects", 10);
	boolean found = false;
	// Only the first entry with a matching Id is updated; the break leaves any later entry with
	// the same Id as it was.
	for (int i = 0; i < effectsList.size(); i++) {

	    NBTTagCompound amplifiedCompound = effectsList.getCompound(i);

	    byte id = amplifiedCompound.getByte("Id");
	    if (id != pe.getType().getId())
		continue;

	    found = true;
	    amplifiedCompound.setByte("Ambient", pe.isAmbient() ? (byte) 1 : (byte) 0);
	    // The byte cast keeps only the low 8 bits, so an amplifier of 200 is stored as -56.
	    amplifiedCompound.setByte("Amplifier", (byte) pe.getAmplifier());
	    amplifiedCompound.setInt("Duration", pe.getDuration());
	    amplifiedCompound.setByte("ShowParticles", pe.hasParticles() ? (byte) 1 : (byte) 0);

	    // Writes the changed compound back at the same index.
	    effectsList.a(i, amplifiedCompound);
	    break;
	}

	if (!found) {
	    NBTTagCompound possibleNewCompound = new NBTTagCompound();
	    possibleNewCompound.setByte("Ambient", pe.isAmbient() ? (byte) 1 : (byte) 0);
	    possibleNewCompound.setByte("Amplifier", (byte) pe.getAmplifier());
	    possibleNewCompound.setInt("Duration", pe.getDuration());
	    possibleNewCompound.setByte("Id", (byte) pe.getType().getId());
	    possibleNewCompound.setByte("ShowParticles", pe.hasParticles() ? (byte) 1 : (byte) 0);
	    effectsList.add(possibleNewCompound);

	}

	// Setting the list again attaches a newly created list, which getList does not add to the
	// compound by itself.
	compound.set("ActiveEffects", effectsList);
	saveData(compound, f);
    }

    @Override
    public void relightChunk(Chunk chunk) {

    }

    /**
     * Builds a chunk data packet from the loaded chunk and sends it to this one player. The second
     * argument is 65535 here and 0 in unloadChunk, which is the only difference between the two
     * methods.
     */
    @Override
    public void resendChunk(Chunk chunk, Player player) {
	((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutMapChunk(((CraftChunk) chunk).getHandle(), 65535));
    }

    @Override
    public void unloadChunk(Chunk chunk, Player player) {
	((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutMapChunk(((CraftChunk) chunk).getHandle(), 0));
    }

    @Override
    public void updateCollisions(Player player, boolean enabled, boolean seen) {

    }

    /**
     * Sends a prepared scoreboard team packet directly to one player's connection, outside the
     * Bukkit scoreboard API.
     */
    public static void sendPacket(Player player, PacketPlayOutScoreboardTeam packet) {
	((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
    }

    /**
     * Returns the inventory held in a shulker box item's block state meta. Each step is checked in
     * turn: shulker material, meta present, BlockStateMeta with a state, and a ShulkerBox state. A
     * failed check or any Throwable gives null.
     */
    @Override
    public Inventory getShulkerInv(ItemStack item) {
	if (!CMIMaterial.get(item).isShulkerBox())
	    return null;
	try {
	    ItemMeta im = item.getItemMeta();
	    if (im == null)
		return null;
	    if (!(im instanceof BlockStateMeta))
		return null;
	    BlockStateMeta bsm = (BlockStateMeta) im;
	    if (!bsm.hasBlockState())
		return null;
	    if (bsm.getBlockState() == null)
		return null;
	    if (!(bsm.getBlockState() instanceof ShulkerBox))
		return null;
	    ShulkerBox box = (ShulkerBox) bsm.getBlockState();
	    if (box.getInventory() == null)
		return null;

	    return box.getInventory();
	} catch (Throwable e) {
	    return null;
	}
    }

    /**
     * Reads the placed block's state; blocks that are not shulker boxes by material or by state
     * give null.
     */
    @Override
    public Inventory getShulkerInv(Block shulker) {
	if (!CMIMaterial.get(shulker).isShulkerBox())
	    return null;
	if (!(shulker.getState() instanceof ShulkerBox))
	    return null;
	ShulkerBox sb = (ShulkerBox) shulker.getState();
	if (sb.getInventory() == null)
	    return null;

	return sb.getInventory();
    }

    /**
     * Reads the int stored under the literal key "Spigot.ticksLived" in the player's saved data.
     * It returns 0 for a null id, an unreadable file or a missing key.
     */
    @Override
    public int getTickLived(UUID uuid) {

	if (uuid == null)
	    return 0;

	NBTTagCompound compound = getNBTTagC(uuid);

	if (compound == null)
	    return 0;

	if (!compound.hasKey("Spigot.ticksLived"))
	    return 0;

	return compound.getInt("Spigot.ticksLived");

    }

    @Override
    public void showResurection(Player player) {
	showResurection(player, new ItemStack(Material.TOTEM_OF_UNDYING));
    }

    /**
     * Replays a totem of undying on a live player without using up an item. It records the
     * totem-use statistic and fires the matching advancement trigger with the given item, sets
     * health to 1, clears all effects, adds the configured effects, and broadcasts an entity
     * status byte to the world.
     */
    public void showResurection(Player player, ItemStack item) {

	EntityLiving entity = ((CraftPlayer) player).getHandle();

	if (entity instanceof EntityPlayer) {
	    EntityPlayer epl = (EntityPlayer) entity;
	    epl.b(StatisticList.ITEM_USED.b(Items.TOTEM_OF_UNDYING));
	    CriterionTriggers.B.a(epl, (CraftItemStack.asNMSCopy(item)));
	}

	entity.setHealth(1.0F);
	// Effects are cleared first, so effects the player already had do not stay alongside the new
	// ones.
	entity.removeAllEffects();
	// Each effect is added only when the totem manager gives a duration above 0. The value is
	// multiplied by 20 to get ticks, so 45 becomes 900 ticks, and each effect uses amplifier 1.
	if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0)
	    entity.addEffect(new MobEffect(MobEffects.REGENERATION, CMI.getInstance().getTotemManager().getRegenerationDuration() * 20, 1));
	if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0)
	    entity.addEffect(new MobEffect(MobEffects.FIRE_RESISTANCE, CMI.getInstance().getTotemManager().getFireResistanceDuration() * 20, 1));
	if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0)
	    entity.addEffect(new MobEffect(MobEffects.ABSORBTION, CMI.getInstance().getTotemManager().getAbsorbtionDuration() * 20, 1));

	entity.world.broadcastEntityEffect(entity, (byte) 35);
    }

    /**
     * Changes one top-level tag of a live entity: it saves the entity's full state into a
     * compound, sets the key, and loads the compound back. Only String, Short and Byte values are
     * written; any other type still does the save and load round trip but changes nothing.
     */
    @Override
    public void setEntityTag(org.bukkit.entity.Entity entity, String key, Object value) {
	NBTTagCompound tc = new NBTTagCompound();

	net.minecraft.server.v1_16_R2.Entity e = ((CraftEntity) entity).getHandle();
	tc = e.save(tc);

	if (value instanceof String)
	    tc.setString(key, (String) value);
	else if (value instanceof Short)
	    tc.setShort(key, (Short) value);
	else if (value instanceof Byte)
	    tc.setByte(key, (Byte) value);

	e.load(tc);
    }

    /**
     * Works on an NMS stack made from the item, removes the first Enchantments entry whose id
     * matches, and returns a Bukkit stack built from the edited NMS stack.
     */
    @Override
    public ItemStack removeEnchantNbt(ItemStack item, Enchantment ench) {
	net.minecraft.server.v1_16_R2.ItemStack i = CraftItemStack.asNMSCopy(item);
	if (i == null)
	    return null;
	try {
	    // This matches the full namespaced key, case-insensitively. For example, it
	    // matches "minecraft:sharpness".
	    String enchantName = ench.getKey().toString();
	    NBTTagCompound nbt = i.getTag();

	    boolean removed = false;

	    if (nbt != null && nbt.hasKey("Enchantments")) {
		NBTTagList enchList = nbt.getList("Enchantments", 10);

		for (int index = 0; index < enchList.size(); ++index) {
		    NBTTagCompound enchCompound = enchList.getCompound(index);
		    if (!enchCompound.getString("id").equalsIgnoreCase(enchantName))
			continue;
		    // The break right after remove keeps the loop from reading indices that the removal
		    // has shifted.
		    enchList.remove(index);
		    removed = true;
		    break;
		}

		if (removed) {
		    nbt.set("Enchantments", enchList);
		}

		i.setTag(nbt);
	    }

	    // Null means nothing was removed, including when the item has no "Enchantments" list. Callers
	    // can't tell this apart from an error.
	    if (!removed)
		return null;

	    return CraftItemStack.asBukkitCopy(i);
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * Sets a list of strings under key in the item's tag, creating the tag when the item has none.
     * A null value removes the key and an empty list stores an empty list; for example, ["a", "b"]
     * becomes a list of two string tags.
     */
    @Override
    public ItemStack setNBTList(ItemStack item, String key, List<String> value) {

	net.minecraft.server.v1_16_R2.ItemStack i = CraftItemStack.asNMSCopy(item);

	if (i == null)
	    return null;

	try {
	    NBTTagCompound tag = i.getTag();
	    if (tag == null)
		tag = new NBTTagCompound();

	    NBTTagList l = new NBTTagList();

	    if (value != null) {
		for (String one : value) {
		    l.add(NBTTagString.a(one));
		}
	    }

	    if (value == null)
		tag.remove(key);
	    else
		tag.set(key, l);
	    i.setTag(tag);
	    return CraftItemStack.asBukkitCopy(i);
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * God mode is the Bukkit invulnerable flag; the method returns false only for a null player.
     */
    @Override
    public boolean changeGodMode(Player player, boolean mode) {
	if (player == null)
	    return false;

	player.setInvulnerable(mode);

	return true;
    }

    @Override
    public boolean getGodMode(Player player) {
	return player.isInvulnerable();
    }

    /**
     * Experience totals are never negative, so a cached -1 differs from any real total and the
     * next comparison sees a change and resends the experience bar.
     */
    @Override
    public void updateExpBar(Player player) {
	EntityPlayer entity = ((CraftPlayer) player).getHandle();
	entity.lastSentExp = -1;
    }

    @Override
    public Command getCommand(String cmd) {
	return ((CraftServer) Bukkit.getServer()).getCommandMap().getCommand(cmd);
    }

    /**
     * Builds an invisible marker armor stand with no gravity and does not add it to any world.
     * Item lines use a small stand with a fixed right-arm pose and an offset of x +0.05, y -0.3, z
     * -0.2; text lines move only y by -0.45. At y 64.0, a text line sits at 63.55 and an item line
     * at 63.7.
     */
    private static EntityArmorStand createStand(Location l, String name, boolean itemHolo) {
	double x = l.getX();
	double z = l.getZ();
	double y = l.getY();

	if (itemHolo) {
	    x += 0.05;
	    z += -0.2;
	    y += -0.3;
	} else {
	    y += -0.45;
	}

	EntityArmorStand stand = new EntityArmorStand(((CraftWorld) l.getWorld()).getHandle(), x, y, z);
	stand.setInvisible(true);
	stand.setArms(false);
	stand.setMarker(true);
	stand.setNoGravity(true);
	stand.setBasePlate(true);
	stand.setSmall(itemHolo);

	if (itemHolo)
	    stand.setRightArmPose(new Vector3f(-15, -45, 0));

	if (name != null && !name.isEmpty()) {
	    // The name is color-translated and converted to chat components, and only the first
	    // component is used.
	    stand.setCustomName(CraftChatMessage.fromString(CMIChatColor.translate(name))[0]);
	    // The name is shown only when it has visible text both after stripping colors and after
	    // removing spaces.
	    if (CMIChatColor.stripColor(name).isEmpty() || name.replace(" ", "").isEmpty())
		stand.setCustomNameVisible(false);
	    else
		stand.setCustomNameVisible(true);
	} else
	    stand.setCustomNameVisible(false);
	return stand;
    }

    /**
     * Sends one player spawn and metadata packets for a new stand, plus a main-hand equipment
     * packet for item lines; the id string becomes the stand's name. The returned watcher holds
     * the stand's entity id and the stand itself, which updateHologram and removeHologram use to
     * reach the same client-side entity. It returns null if building or sending a packet throws.
     */
    @Override
    public CMIDataWatcher spawnHologram(Player player, Location l, String id, ItemStack item) {
	EntityArmorStand stand = createStand(l, id, item != null ? true : false);

	PlayerConnection connection = ((CraftPlayer) player).getHandle().playerConnection;

	try {
	    PacketPlayOutSpawnEntity spawn = new PacketPlayOutSpawnEntity(stand, 78);
	    connection.sendPacket(spawn);

	    try {
		PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(stand.getId(), stand.getDataWatcher(), false);
		connection.sendPacket(metadata);
		if (item != null) {
		    List<Pair<EnumItemSlot, net.minecraft.server.v1_16_R2.ItemStack>> list = Lists.newArrayList();
		    list.add(new Pair<EnumItemSlot, net.minecraft.server.v1_16_R2.ItemStack>(EnumItemSlot.MAINHAND, CraftItemStack.asNMSCopy(item)));
		    PacketPlayOutEntityEquipment eqip = new PacketPlayOutEntityEquipment(stand.getId(), list);
		    ((CraftPlayer) player).getHandle().playerConnection.sendPacket(eqip);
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
     * Shows one player a client-only entity to click on and stores a FakeInfo carrying obj, the
     * player and the entity in PacketHandler.fakeEntities, keyed by entity id. With slime set, it
     * is a silent, AI-less, invisible magma cube of size 2, placed 0.45 lower and 0.2 toward
     * negative z. Otherwise it is an invisible armor stand 0.35 lower. It returns null on any
     * exception.
     */
    @Override
    public FakeInfo spawnClickable(Player player, Location position, Object obj, boolean slime) {

	try {
	    if (slime) {
		EntitySlime s = new EntitySlime(EntityTypes.MAGMA_CUBE, ((CraftWorld) position.getWorld()).getHandle());

		s.setInvisible(true);
		s.setNoGravity(true);
		s.setNoAI(true);
		s.setSize(2, true);

		s.setLocation(position.getX(), position.getY() - 0.45, position.getZ() - 0.2, 0.0F, 0.0F);
		s.setCustomNameVisible(false);
		s.setSilent(true);

		PacketPlayOutSpawnEntityLiving packet = new PacketPlayOutSpawnEntityLiving(s);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);

		PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(s.getId(), s.getDataWatcher(), false);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(metadata);
		FakeInfo info = new FakeInfo().setObj(obj).setPlayer(player).setId(s.getId());
		info.setEntity(s);
		PacketHandler.fakeEntities.put(s.getId(), info);
		return info;
	    } else {
		EntityArmorStand stand = new EntityArmorStand(((CraftWorld) position.getWorld()).getHandle(), position.getX(), position.getY() - 0.35, position.getZ());

		stand.setInvisible(true);
		stand.setArms(false);
		stand.setNoGravity(true);
		stand.setBasePlate(false);

		// A CMIHologram taller than 1.7 gets a full-size stand moved 0.75 below the position. A
		// height of 2.0 gives a full stand at y -0.75, while 1.5, or any obj that is not a
		// hologram, keeps a small stand at y -0.35.
		if (obj instanceof CMIHologram) {
		    if (((CMIHologram) obj).getHeight() > 1.7) {
			stand.setSmall(false);
			stand.setLocation(position.getX(), position.getY() - 0.75, position.getZ(), 0.0F, 0.0F);
		    } else
			stand.setSmall(true);
		} else
		    stand.setSmall(true);

		stand.setCustomNameVisible(false);
		PacketPlayOutSpawnEntityLiving packet = new PacketPlayOutSpawnEntityLiving(stand);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);

		PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(stand.getId(), stand.getDataWatcher(), false);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(metadata);
		FakeInfo info = new FakeInfo().setObj(obj).setPlayer(player).setId(stand.getId());
		info.setEntity(stand);
		PacketHandler.fakeEntities.put(stand.getId(), info);
		return info;
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	}

	return null;
    }

    /**
     * Sends one player a destroy packet for that entity id; a null id sends nothing.
     */
    @Override
    public void removeHologram(Player player, Integer id) {
	if (id == null)
	    return;

	PlayerConnection connection = ((CraftPlayer) player).getHandle().playerConnection;

	try {
	    connection.sendPacket(new PacketPlayOutEntityDestroy(new int[] { id }));
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Changes the stand held in data and sends one player its metadata and a main-hand equipment
     * packet, sending the equipment even when item is null. data must hold an EntityArmorStand, as
     * spawnHologram stores; the watcher from makeFloatingIcon holds a data watcher instead, so the
     * cast would throw. Visibility follows the same rule as createStand, and the text is converted
     * without CMIChatColor.translate.
     */
    @Override
    public void updateHologram(Player player, CMIDataWatcher data, String text, ItemStack item) {

	if (data == null)
	    return;

	EntityArmorStand stand = (EntityArmorStand) data.getStand();

	if (text != null && !text.isEmpty()) {
	    if (CMIChatColor.stripColor(text).isEmpty() || text.replace(" ", "").isEmpty())
		stand.setCustomNameVisible(false);
	    else
		stand.setCustomNameVisible(true);
	} else {
	    stand.setCustomNameVisible(false);
	}
	stand.setCustomName(CraftChatMessage.fromString(text)[0]);

	PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(data.getId(), stand.getDataWatcher(), true);

	try {
	    ((CraftPlayer) player).getHandle().playerConnection.sendPacket(metadata);

	    List<Pair<EnumItemSlot, net.minecraft.server.v1_16_R2.ItemStack>> list = Lists.newArrayList();
	    list.add(new Pair<EnumItemSlot, net.minecraft.server.v1_16_R2.ItemStack>(EnumItemSlot.MAINHAND, CraftItemStack.asNMSCopy(item)));
	    PacketPlayOutEntityEquipment eqip = new PacketPlayOutEntityEquipment(data.getId(), list);
	    ((CraftPlayer) player).getHandle().playerConnection.sendPacket(eqip);
	} catch (Exception e1) {
	    e1.printStackTrace();
	}
    }

    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack icon) {
	return makeFloatingIcon(player, loc, icon, false);
    }

    /**
     * Shows one player a dropped-item entity at loc with gravity off, sending spawn, metadata,
     * then a zero-velocity packet. When flag is set, i(true) is also called on the entity. The
     * returned watcher holds the item's data watcher, not an entity.
     */
    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack icon, boolean flag) {

	EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
	EntityItem item = new EntityItem(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ());
	item.setItemStack(CraftItemStack.asNMSCopy(icon));
	item.setPosition(loc.getX(), loc.getY(), loc.getZ());

	item.setNoGravity(true);
	if (flag)
	    item.i(true);

	PacketPlayOutEntityVelocity vel = new PacketPlayOutEntityVelocity(item.getId(), new Vec3D(0, 0, 0));
	PacketPlayOutSpawnEntity spawn = new PacketPlayOutSpawnEntity(item);
	nmsPlayer.playerConnection.sendPacket(spawn);
	PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(item.getId(), item.getDataWatcher(), true);
	nmsPlayer.playerConnection.sendPacket(metadata);
	// Velocity is sent after the spawn packet, so it refers to an entity the client already has.
	nmsPlayer.playerConnection.sendPacket(vel);

	return new CMIDataWatcher(item.getId(), item.getDataWatcher(), CMIHoloLineType.icon);
    }

    /**
     * Removes every textures property from the live game profile, then resends the player to all
     * clients so they receive the changed profile.
     */
    @Override
    public boolean clearSkin(Player player) {

	if (player == null)
	    return false;

	GameProfile gp = ((CraftPlayer) player).getProfile();
	gp.getProperties().removeAll("textures");
	updatePlayerViaPackets(player);
	return true;

    }

    /**
     * Makes clients see the player again after a profile or tag-name change. When the user's tag
     * name differs from the real name, a second EntityPlayer is built with the translated tag name
     * and the copied profile properties, and it is used only for the tab-list add packet. Every
     * packet is built once before the loop, then sent to each online player in an order chosen by
     * who they are.
     */
    @Override
    public void updatePlayerViaPackets(Player player) {
	CraftPlayer craft = ((CraftPlayer) player);

	CMIUser u = CMI.getInstance().getPlayerManager().getUser(player);
	if (u == null)
	    return;

	EntityPlayer ep = null;
	if (!u.getTagName().equals(player.getName())) {
	    MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
	    GameProfile profile = new GameProfile(player.getUniqueId(), CMIChatColor.translate(u.getTagName()));
	    profile.getProperties().putAll(craft.getHandle().getProfile().getProperties());
	    WorldServer worldserver = server.getWorldServer(craft.getHandle().getSpawnDimension());
	    ep = new EntityPlayer(server, worldserver, profile, new PlayerInteractManager(worldserver));
	    Entity cbc = ((CraftEntity) ep.getBukkitEntity()).getHandle();
	    cbc.e(player.getEntityId());
	}

	EntityPlayer nmsPlayer = craft.getHandle();

	int id = player.getEntityId();

	// The tab entry is removed using the real entity but added back from ep when a tag name is
	// set, so the list shows the tag name.
	PacketPlayOutPlayerInfo destroyTab = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, nmsPlayer);
	PacketPlayOutPlayerInfo createTab = null;
	PacketPlayOutEntityDestroy destroyPlayer = null;
	PacketPlayOutNamedEntitySpawn addPlayer = null;
	PacketPlayOutEntityEquipment armour;

	if (ep != null) {
	    createTab = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, ep);
	} else {
	    createTab = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, nmsPlayer);
	}

	destroyPlayer = new PacketPlayOutEntityDestroy(id);
	addPlayer = new PacketPlayOutNamedEntitySpawn(nmsPlayer);

	List<Pair<EnumItemSlot, net.minecraft.server.v1_16_R2.ItemStack>> list = Lists.newArrayList();
	// The equipment shown comes from the CMIUser's inventory view, in head, chest, legs, feet,
	// main hand, off hand order.
	list.add(new Pair<EnumItemSlot, net.minecraft.server.v1_16_R2.ItemStack>(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(u.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Helmet))));
	list.add(new Pair<EnumItemSlot, net.minecraft.server.v1_16_R2.ItemStack>(EnumItemSlot.CHEST, CraftItemStack.asNMSCopy(u.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.ChestPlate))));
	list.add(new Pair<EnumItemSlot, net.minecraft.server.v1_16_R2.ItemStack>(EnumItemSlot.LEGS, CraftItemStack.asNMSCopy(u.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Pants))));
	list.add(new Pair<EnumItemSlot, net.minecraft.server.v1_16_R2.ItemStack>(EnumItemSlot.FEET, CraftItemStack.asNMSCopy(u.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Boots))));
	list.add(new Pair<EnumItemSlot, net.minecraft.server.v1_16_R2.ItemStack>(EnumItemSlot.MAINHAND, CraftItemStack.asNMSCopy(u.getItemInHand())));
	list.add(new Pair<EnumItemSlot, net.minecraft.server.v1_16_R2.ItemStack>(EnumItemSlot.OFFHAND, CraftItemStack.asNMSCopy(u.getItemInOffHand())));
	armour = new PacketPlayOutEntityEquipment(id, list);

	PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(id, craft.getHandle().getDataWatcher(), true);

	PacketPlayOutMount mountPacket = null;

	PacketPlayOutAbilities abilities = new PacketPlayOutAbilities(craft.getHandle().abilities);

	if (player.getVehicle() != null)
	    mountPacket = new PacketPlayOutMount(((CraftEntity) player.getVehicle()).getHandle());

	((CraftWorld) player.getWorld()).getHandle();
	// The held slot is read now and restored by the scheduled task after the packets are sent.
	int slot = player.getInventory().getHeldItemSlot();

	for (Player online : Bukkit.getOnlinePlayers()) {

	    PlayerConnection nmsOnline = ((CraftPlayer) online).getHandle().playerConnection;

	    // The player themself gets the tab refresh, a position packet, each active effect, health,
	    // mount, metadata and abilities, but no destroy or respawn of their own entity.
	    if (online == player) {

		// The flying state is read before any packet is sent, so the task below can restore it.
		boolean shouldFly = player.isFlying();

		nmsOnline.sendPacket(destroyTab);
		nmsOnline.sendPacket(createTab);

		Location loc = player.getLocation();
		// An empty flag set makes every coordinate absolute, and the teleport id is 0.
		PacketPlayOutPosition pos = new PacketPlayOutPosition(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch(), new HashSet<PacketPlayOutPosition.EnumPlayerTeleportFlags>(),
		    0);
		nmsOnline.sendPacket(pos);

		for (MobEffect effect : nmsPlayer.getEffects()) {
		    PacketPlayOutEntityEffect eff = new PacketPlayOutEntityEffect(id, effect);
		    nmsOnline.sendPacket(eff);
		}

		PacketPlayOutUpdateHealth health = new PacketPlayOutUpdateHealth((float) player.getHealth(), player.getFoodLevel(), player.getSaturation());
		nmsOnline.sendPacket(health);

		if (mountPacket != null)
		    nmsOnline.sendPacket(mountPacket);

		nmsOnline.sendPacket(metadata);

		nmsOnline.sendPacket(abilities);

		// Runs on a later tick, after the packets above, and restores flight, the experience bar,
		// op status with recalculated permissions, and the held slot.
		CMIScheduler.runTask(() -> {
		    if (shouldFly) {
			player.setAllowFlight(true);
			player.setFlying(true);
		    }
		    updateExpBar(player);

		    if (player.isOp()) {
			((CraftServer) Bukkit.getServer()).getHandle().addOp(craft.getProfile());
			craft.recalculatePermissions();
		    }

		    player.getInventory().setHeldItemSlot(slot);
		});
		continue;
	    }

	    // Players who cannot see this player get none of these packets, not even the tab refresh.
	    if (!online.canSee(player))
		continue;

	    nmsOnline.sendPacket(destroyTab);
	    nmsOnline.sendPacket(createTab);

	    // Only viewers within the world's player tracking range get the entity destroyed and
	    // spawned again; farther viewers get just the tab refresh, mount and metadata.
	    if (CMI.getInstance().getUtilManager().getDistance(online.getLocation(), player.getLocation()) < CMI.getInstance().getUtilManager().getPlayerTrackingRange(player.getWorld())) {
		nmsOnline.sendPacket(destroyPlayer);
		nmsOnline.sendPacket(addPlayer);
	    }

	    if (mountPacket != null)
		nmsOnline.sendPacket(mountPacket);

	    nmsOnline.sendPacket(metadata);

	    // Equipment is sent one tick later, after the respawn packet above has gone out.
	    CMIScheduler.runTaskLater(() -> {
		nmsOnline.sendPacket(armour);
	    }, 1);
	}

    }

    /**
     * Finds the CMI particle by the Effect's enum name and sends it with amount 0 and speed 1.
     * fromBGR takes blue first, so passing blue, green, red keeps the channels: java.awt red (255,
     * 0, 0) becomes fromBGR(0, 0, 255), which is Bukkit red 255.
     */
    @Override
    public void playEffect(Player player, Location loc, Effect effect, Color color) {
	CMIEffectManager.CMIParticle cmiParticle = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());
	CMIEffect en = new CMIEffect(cmiParticle);
	en.setAmount(0);
	en.setSpeed(1);
	en.setColor(org.bukkit.Color.fromBGR(color.getBlue(), color.getGreen(), color.getRed()));
	playEffect(player, loc, en);
    }

    @Override
    public void playEffect(Player player, Location loc, Effect effect, float offsetX, float offsetY, float offsetZ, float speed, int particleCount) {
	CMIEffectManager.CMIParticle cmiParticle = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());
	CMIEffect en = new CMIEffect(cmiParticle);
	en.setAmount(particleCount);
	en.setOffset(new Vector(offsetX, offsetY, offsetZ));
	en.setSpeed(speed);
	playEffect(player, loc, en);
    }

    @Override
    public void playEffect(Player player, Location loc, CMIEffectManager.CMIParticle cmiParticle, float offsetX, float offsetY, float offsetZ, float speed, int particleCount) {
	CMIEffect en = new CMIEffect(cmiParticle);
	en.setAmount(particleCount);
	en.setOffset(new Vector(offsetX, offsetY, offsetZ));
	en.setSpeed(speed);
	playEffect(player, loc, en);
    }

    /**
     * Sends one particle packet to this player only. It returns without sending when the player is
     * offline or null, the location or its world is missing, the effect maps to no Bukkit
     * particle, the connection is null, or the player is in another world.
     */
    @Override
    public void playEffect(Player player, Location loc, CMIEffect en) {
	if (player == null || !player.isOnline() || loc == null || en == null)
	    return;

	if (loc.getWorld() == null)
	    return;

	CMIEffectManager.CMIParticle cmiParticle = en.getParticle();

	if (cmiParticle == null)
	    return;
	if (!cmiParticle.isParticle())
	    return;

	Particle particle = cmiParticle.getParticle();
	if (particle == null)
	    return;

	Particle.DustOptions dust = null;
	// Only REDSTONE, matched by name, gets dust options built from the effect's color and size;
	// other particles pass null.
	if (particle.toString().equalsIgnoreCase("REDSTONE")) {
	    dust = new Particle.DustOptions(en.getColor(), en.getSize());
	}

	PacketPlayOutWorldParticles packet = new PacketPlayOutWorldParticles(CraftParticle.toNMS(particle, dust), true, loc.getX(), loc.getY(), loc.getZ(),
	    (float) en.getOffset().getX(), (float) en.getOffset().getY(), (float) en.getOffset().getZ(), en.getSpeed(), en.getAmount());

	CraftPlayer craft = (CraftPlayer) player;

	if (craft.getHandle().playerConnection == null)
	    return;

	if (!loc.getWorld().equals(craft.getWorld()))
	    return;

	craft.getHandle().playerConnection.sendPacket(packet);

    }

    /**
     * Moves the player directly. It returns false, without moving, for a dead player, a player
     * without a connection, or one whose isVehicle() is true. Otherwise it dismounts the player,
     * closes any open container, and teleports within the same world or moves the player through
     * the player list to another world, then returns true.
     */
    @Override
    public boolean forceTeleport(Player player, Location loc) {
	EntityPlayer h = ((CraftPlayer) player).getHandle();
	if (h.getHealth() == 0.0F || h.dead)
	    return false;

	if (h.playerConnection == null)
	    return false;

	if (h.isVehicle())
	    return false;

	h.stopRiding();

	World myWorld = loc.getWorld();
	WorldServer newWorld;
	// A location without a world falls back to the first loaded world, and comparing world handles
	// decides between a local teleport and a world change.
	if (myWorld == null) {
	    newWorld = ((CraftWorld) Bukkit.getWorlds().get(0)).getHandle();
	} else {
	    newWorld = ((CraftWorld) myWorld).getHandle();
	}
	if (((CraftPlayer) player).getHandle().activeContainer != ((CraftPlayer) player).getHandle().defaultContainer) {
	    ((CraftPlayer) player).getHandle().closeInventory();
	}

	if (((CraftWorld) player.getLocation().getWorld()).getHandle() == newWorld) {
	    h.playerConnection.teleport(loc);
	} else {
	    ((CraftServer) Bukkit.getServer()).getHandle().moveToWorld(h, newWorld, true, loc, true);
	}
	return true;
    }

    /**
     * Fills hitbox with the collision bounding box of the block's shape. Air and empty shapes get
     * min (1, 1, 1) and max (0, 0, 0), an inverted box with no volume. A block-less hitbox or a
     * NoSuchMethodError returns the hitbox unchanged.
     */
    @Override
    public CMIHitBox getBlockHitBox(CMIHitBox hitbox) {
	try {
	    Block block = hitbox.getBlock();
	    if (block == null)
		return hitbox;
	    BlockPosition bp = new BlockPosition(block.getX(), block.getY(), block.getZ());
	    WorldServer worldServer = ((CraftWorld) block.getWorld()).getHandle();
	    ChunkSnapshot cs = block.getChunk().getChunkSnapshot(false, false, false);

	    // Java's % keeps the sign of the dividend, so negative coordinates are shifted into 0..15:
	    // x = -1 gives -1 % 16 = -1, then 16 + -1 = 15, while x = -16 gives 0 and stays 0.
	    int x = (block.getX() % 16);
	    x = x < 0 ? 16 + x : x;

	    int z = (block.getZ() % 16);
	    z = z < 0 ? 16 + z : z;

	    if (CMIMaterial.isAir(cs.getBlockType(x, block.getY(), z))) {
		hitbox.setMin(new Vector(1, 1, 1));
		hitbox.setMax(new Vector(0, 0, 0));
		return hitbox;
	    }

	    try {
		VoxelShape voxelShape = worldServer.getType(bp).getCollisionShape(worldServer, bp);
		if (!voxelShape.isEmpty()) {
		    AxisAlignedBB bb = voxelShape.getBoundingBox();
		    hitbox.setMin(new Vector(bb.a(EnumDirection.EnumAxis.X), bb.a(EnumDirection.EnumAxis.Y), bb.a(EnumDirection.EnumAxis.Z)));
		    hitbox.setMax(new Vector(bb.b(EnumDirection.EnumAxis.X), bb.b(EnumDirection.EnumAxis.Y), bb.b(EnumDirection.EnumAxis.Z)));
		} else {
		    hitbox.setMin(new Vector(1, 1, 1));
		    hitbox.setMax(new Vector(0, 0, 0));
		}
	    } catch (Exception e) {

		// If the typed call throws, g(world, position) is looked up reflectively on the block
		// data, then a() on its result, and the box is read the same way. If that also fails, both
		// stack traces are printed and the hitbox keeps its earlier values.
		try {
		    IBlockData iblockdata = worldServer.getType(bp);
		    Object voxelShape = iblockdata.getClass().getMethod("g", worldServer.getClass(), bp.getClass()).invoke(iblockdata, worldServer, bp);
		    AxisAlignedBB bb = (AxisAlignedBB) voxelShape.getClass().getMethod("a").invoke(voxelShape);
		    hitbox.setMin(new Vector(bb.a(EnumDirection.EnumAxis.X), bb.a(EnumDirection.EnumAxis.Y), bb.a(EnumDirection.EnumAxis.Z)));
		    hitbox.setMax(new Vector(bb.b(EnumDirection.EnumAxis.X), bb.b(EnumDirection.EnumAxis.Y), bb.b(EnumDirection.EnumAxis.Z)));
		} catch (Exception e2) {
		    e2.printStackTrace();
		    e.printStackTrace();
		}
	    }

	} catch (NoSuchMethodError e) {
	}

	return hitbox;
    }

    /**
     * Copies the entity's bounding box as min and max corners in world coordinates. A null entity
     * gets the inverted (1, 1, 1) to (0, 0, 0) box.
     */
    @Override
    public CMIHitBox getEntityHitBox(CMIHitBox hitbox) {
	try {
	    org.bukkit.entity.Entity entity = hitbox.getEntity();
	    if (entity == null) {
		hitbox.setMin(new Vector(1, 1, 1));
		hitbox.setMax(new Vector(0, 0, 0));
		return hitbox;
	    }

	    AxisAlignedBB bb = ((CraftEntity) entity).getHandle().getBoundingBox();

	    hitbox.setMin(new Vector(bb.minX, bb.minY, bb.minZ));
	    hitbox.setMax(new Vector(bb.maxX, bb.maxY, bb.maxZ));
	} catch (NoSuchMethodError e) {
	}

	return hitbox;
    }

    @Override
    public Block getBlockLookingAt(Player player, int distance, boolean ignoreLiquids) {

	if (player == null)
	    return null;

	// The distance is clamped to 1..120, so 0 becomes 1 and 200 becomes 120.
	if (distance < 1)
	    distance = 1;

	if (distance > 120)
	    distance = 120;

	// The ray starts at eye height above the player's location and follows the view direction.
	Location loc = player.getLocation().clone().add(0, player.getEyeHeight(), 0);
	Vector dir = loc.getDirection().normalize().multiply(distance);
	RayTraceResult result = ((CraftWorld) player.getWorld()).rayTraceBlocks(loc, dir, distance, ignoreLiquids ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);

	Block facing = null;
	// When the ray trace hits nothing, it falls back to getTargetBlock with a null block set and
	// the same distance.
	if (result == null) {
	    facing = player.getTargetBlock(null, distance);
	} else
	    facing = result.getHitBlock();

	return facing;
    }

    /**
     * Set after the first ray-trace failure, so the stack trace prints only once for each
     * instance.
     */
    private boolean informed = false;

    /**
     * Traces from start to end, with end passed as the second point of the NMS RayTrace, using
     * collider block shapes and no entity. It returns the hit block, or null when nothing is hit
     * or any Throwable occurs.
     */
    @Override
    public Block getBlockLookingAt(World world, Vector start, Vector end, boolean ignoreLiquids) {
	try {
	    CraftWorld craftWorld = (CraftWorld) world;
	    Vec3D origin = new Vec3D(start.getX(), start.getY(), start.getZ());
	    Vec3D direction = new Vec3D(end.getX(), end.getY(), end.getZ());
	    RayTrace trace = new RayTrace(origin, direction, RayTrace.BlockCollisionOption.COLLIDER, ignoreLiquids ? RayTrace.FluidCollisionOption.ANY : RayTrace.FluidCollisionOption.NONE, null);
	    RayTraceResult result = CraftRayTraceResult.fromNMS(craftWorld, craftWorld.getHandle().rayTrace(trace));
	    return result == null ? null : result.getHitBlock();
	} catch (Throwable e) {
	    if (!informed) {
		e.printStackTrace();
		informed = true;
	    }
	}
	return null;
    }

}
