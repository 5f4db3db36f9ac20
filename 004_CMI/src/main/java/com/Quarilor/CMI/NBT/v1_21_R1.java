/*
 * Implements the NMS interface against CraftBukkit and Minecraft server internals, along three
 * paths. Offline player data is read with getNBTTagC from compressed player files, edited as
 * CompoundTag (world, position, rotation, potion effects) and written back through saveData.
 * Client-side visuals build armor stands and item entities that are never added to a world: only
 * spawn, metadata and equipment packets go to one viewer, and the returned CMIDataWatcher keeps
 * the entity id for later updates or removal. The rest works on live players and blocks:
 * teleporting, re-sending a player to clients, hit boxes and ray traces. Most failures are caught
 * and printed, and the method returns null, false or its input unchanged.
 */
package com.Quarilor.CMI.NBT;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIHitBox;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Holograms.CMIDataWatcher;
import com.Quarilor.CMI.Modules.Holograms.CMIHoloLineType;
import com.Quarilor.CMI.Modules.Packets.FakeInfo;
import com.Quarilor.CMI.utils.Util;
import com.google.common.collect.Lists;
import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Effects.CMIEffect;
import net.Quarilor.CMILib.Effects.CMIEffectManager;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Messages.CMIMessages;
import net.Quarilor.CMILib.PersistentData.CMIItemPersistentDataContainer;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Version;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedPlayerList;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Effect;
import org.bukkit.EntityEffect;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.Command;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftArmorStand;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.craftbukkit.util.CraftChatMessage;
import org.bukkit.craftbukkit.util.CraftRayTraceResult;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * The only instance state is the informed flag used by the world ray trace; every other method
 * works only on its arguments and server singletons.
 */
public class v1_21_R1 implements NMS {

    /**
     * Builds an offline Player from a saved data file. A new ServerPlayer with fixed client
     * settings is created in the overworld, and loadData fills it from disk. Returns null before
     * the server has loaded, for fake accounts, when the file is missing or unreadable, or on any
     * exception.
     */
    @Override
    public Player getPlayer(CMIUser user) {
	if (!CMI.getInstance().isServerLoaded())
	    return null;

	try {
	    if (user.isFakeAccount())
		return null;

	    File file = Util.getFile(user.getUniqueId());
	    if (!file.canRead() || !file.exists())
		return null;

	    MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
	    GameProfile gameProfile = new GameProfile(user.getUniqueId(), user.getName(false));
	    ServerLevel worldServer = server.overworld();
	    // Fixed client settings, because no real client supplies them: language EN, view distance
	    // 3, full chat, chat colors on, no model parts, left main hand, text filtering off and
	    // listing off.
	    ClientInformation clientInfo = new ClientInformation("EN", 3, ChatVisiblity.FULL, true, 0, HumanoidArm.LEFT, false, false);
	    ServerPlayer entityPlayer = new ServerPlayer(server, worldServer, gameProfile, clientInfo);
	    Player target = entityPlayer.getBukkitEntity();

	    if (target == null)
		return null;

	    // loadData fills the entity from the saved player file, including its stored world and
	    // position.
	    target.loadData();

	    try {
		Location loggedOutLocation = user.getLogOutLocation();
		// Only the world is switched here; the loaded position is kept. For example, an entity
		// loaded at (10, 64, 10) in one world, with a log-out point at (10.5, 64, 10) in another,
		// is 0.5 away, which is under 1, so spawnIn moves it into the log-out world. Errors here
		// are only printed, so the player is still returned.
		if (loggedOutLocation != null && loggedOutLocation.getWorld() != null && !loggedOutLocation.getWorld().equals(target.getWorld()) && target.getLocation().toVector().distance(loggedOutLocation.toVector()) < 1) {
		    entityPlayer.spawnIn(((CraftWorld) loggedOutLocation.getWorld()).getHandle());
		}
	    } catch (Throwable e) {
		e.printStackTrace();
	    }

	    return target;

	} catch (Throwable e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Creates a detached ServerPlayer with the configured fake UUID and name and grants it
     * operator status through setOp. Each call builds a new entity, and null is returned if
     * construction throws.
     */
    @Override
    public Player createFakeOperator() {
	try {
	    GameProfile gameProfile = new GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(), CMI.getInstance().getPlayerManager().getFakeUserName());

	    MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();

	    ServerLevel worldServer = server.overworld();

	    ClientInformation clientInfo = new ClientInformation("EN", 3, ChatVisiblity.FULL, true, 0, HumanoidArm.LEFT, false, false);
	    ServerPlayer entityPlayer = new ServerPlayer(server, worldServer, gameProfile, clientInfo);

	    Player fakeOp = entityPlayer.getBukkitEntity();

	    fakeOp.setOp(true);

	    return fakeOp;
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Removes a detached Player object from its level, its advancement listeners, the server
     * player list and the scoreboard manager, in that order. Null and online players are left
     * untouched. All exceptions are swallowed, so a partial unload fails silently.
     */
    @Override
    public void unloadData(Player player) {
	try {
	    if (player == null || player.isOnline())
		return;
	    CraftPlayer craftPlayer = (CraftPlayer) player;
	    ServerPlayer entityPlayer = craftPlayer.getHandle();

	    if (entityPlayer == null)
		return;

	    ServerLevel level = entityPlayer.serverLevel();

	    if (level == null)
		return;

	    level.removePlayerImmediately(entityPlayer, Entity.RemovalReason.UNLOADED_TO_CHUNK);

	    entityPlayer.getAdvancements().stopListening();
	    MinecraftServer minecraftServer = ((CraftServer) Bukkit.getServer()).getServer();
	    minecraftServer.getPlayerList().players.remove(entityPlayer);

	    ((CraftServer) Bukkit.getServer()).getScoreboardManager().removePlayer(entityPlayer.getBukkitEntity());

	} catch (Throwable e) {
	}
    }

    /**
     * Reads a gzip-compressed NBT file with no size limit on the accounter. Any read error is
     * printed and yields null; every caller in this class treats null as nothing to edit and
     * returns early.
     */
    public CompoundTag getNBTTagC(File file) {
	CompoundTag nbt = null;
	try {
	    nbt = NbtIo.readCompressed(file.toPath(), NbtAccounter.unlimitedHeap());
	} catch (Throwable e) {
	    e.printStackTrace();
	}
	return nbt;
    }

    /**
     * Resolves the player's file through Util.getFile. A missing file returns null without a read,
     * so no stack trace is printed for it.
     */
    public CompoundTag getNBTTagC(UUID uuid) {
	File file = Util.getFile(uuid);
	if (!file.exists())
	    return null;
	return getNBTTagC(file);
    }

    @Override
    public String getWorldName(File file) {
	CompoundTag nbt = getNBTTagC(file);
	if (nbt == null)
	    return null;
	// Rebuilds the world UUID from the two longs that setLocationWorld writes, passing the most
	// significant bits first as the UUID constructor expects.
	UUID worldUuid = new UUID(getUUIDWorldMost(nbt), getUUIDWorldLeast(nbt));
	return CMI.getInstance().getUtilManager().getWorldName(worldUuid);
    }

    /**
     * Rewrites the stored location in place: read, then set world, dimension, position and
     * rotation, then write back to the same file. Nothing is written when the file can't be read.
     */
    @Override
    public void setMiscLocation(File file, Location loc) {
	CompoundTag nbt = getNBTTagC(file);
	if (nbt == null)
	    return;
	saveData(setMiscLocation(loc, nbt), file);
    }

    /**
     * Returns with no change for online players. Otherwise the tag is read by UUID and saved to
     * the file Util.getFile(player) gives.
     */
    @Override
    public void setMiscLocation(Player player, Location loc) {
	if (player.isOnline())
	    return;
	CompoundTag nbt = getNBTTagC(player.getUniqueId());
	if (nbt == null)
	    return;
	saveData(setMiscLocation(loc, nbt), player);
    }

    /**
     * Writes Dimension as an int, whereas setMiscLocation writes it as a string key.
     */
    private static CompoundTag setDimension(CompoundTag x, int i) {
	x.putInt("Dimension", i);
	return x;
    }

    /**
     * Parameter order is least then most, the reverse of the UUID constructor, and setMiscLocation
     * passes getLeastSignificantBits first to match.
     */
    private static CompoundTag setLocationWorld(CompoundTag x, long i, long i2) {
	x.putLong("WorldUUIDLeast", i);
	x.putLong("WorldUUIDMost", i2);
	return x;
    }

    /**
     * Reads lastKnownName from the nested bukkit compound of a player data tag.
     */
    public static String getName(CompoundTag x) {
	return x.getCompound("bukkit")
	    .getString("lastKnownName");
    }

    /**
     * Returns null when no loaded world has the stored UUID, because Bukkit.getWorld returns null
     * for unknown ids.
     */
    public static World getLocationWorld(CompoundTag x) {
	return Bukkit.getWorld(new UUID(getUUIDWorldMost(x), getUUIDWorldLeast(x)));
    }

    private static long getUUIDWorldMost(CompoundTag x) {
	return x.getLong("WorldUUIDMost");
    }

    private static long getUUIDWorldLeast(CompoundTag x) {
	return x.getLong("WorldUUIDLeast");
    }

    /**
     * Mutates and returns the tag passed in: each helper writes into nbt and returns it, so no
     * copy is made. loc must have a non-null world, which is also cast to CraftWorld to get the
     * dimension key.
     */
    public CompoundTag setMiscLocation(Location loc, CompoundTag nbt) {

	CompoundTag tag = setLocationWorld(nbt, loc.getWorld().getUID().getLeastSignificantBits(),
	    loc.getWorld().getUID().getMostSignificantBits());

	// Dimension is stored as the world's dimension key, for example "minecraft:overworld".
	tag.putString("Dimension", ((CraftWorld) loc.getWorld()).getHandle().dimension().location().toString());

	tag = setLocationPosition(tag, loc.getX(), loc.getY(), loc.getZ());

	return setLocationView(tag, loc.getYaw(), loc.getPitch());

    }

    /**
     * Pos is a list of three doubles in x, y, z order and replaces any earlier Pos entry.
     */
    private static CompoundTag setLocationPosition(CompoundTag x, double px, double py, double pz) {
	ListTag listtag = new ListTag();

	listtag.add(DoubleTag.valueOf(px));
	listtag.add(DoubleTag.valueOf(py));
	listtag.add(DoubleTag.valueOf(pz));

	x.put("Pos", listtag);

	return x;
    }

    /**
     * Rotation holds yaw then pitch as floats.
     */
    private static CompoundTag setLocationView(CompoundTag x, float yaw, float pitch) {
	ListTag listtag = new ListTag();

	listtag.add(FloatTag.valueOf(yaw));
	listtag.add(FloatTag.valueOf(pitch));

	x.put("Rotation", listtag);

	return x;
    }

    /**
     * FileOutputStream truncates the file before the gzip-compressed tag is written over it. Write
     * errors are swallowed, so callers get no signal that a save failed; try-with-resources still
     * closes the stream.
     */
    private static void saveData(CompoundTag tag, File file) {
	try {
	    if (tag == null)
		return;
	    try (FileOutputStream out = new FileOutputStream(file)) {
		NbtIo.writeCompressed(tag, out);
	    }
	} catch (Exception e) {
	}
    }

    /**
     * Saves to the file Util.getFile picks for this player. A null tag does nothing.
     */
    private static void saveData(CompoundTag tag, Player player) {
	if (tag == null)
	    return;
	saveData(tag, Util.getFile(player));
    }

    /**
     * Works only on the saved file, so it changes what the player loads next, not the effects held
     * in memory by an online player.
     */
    @Override
    public void clearPotionEffects(Player player) {
	clearPotionEffects(Util.getFile(player));
    }

    public void clearPotionEffects(File file) {
	CompoundTag nbt = getNBTTagC(file);
	if (nbt == null)
	    return;
	// Both key spellings are removed, so the effects are cleared whichever one the file uses.
	nbt.remove("ActiveEffects");
	nbt.remove("active_effects");
	saveData(nbt, file);
    }

    @Override
    public void setPotionEffects(Player player, PotionEffect eff) {
	setPotionEffects(eff, Util.getFile(player));
    }

    /**
     * Updates or appends one effect in the ActiveEffects list of a player file. The list is
     * scanned for the first entry whose byte Id equals the effect type's numeric id; that entry
     * gets new ambient, amplifier, duration and particle values, otherwise a new compound is
     * appended. For example, an entry with Id 1 and Duration 200 becomes Duration 600 when a
     * 600-tick effect of type id 1 is set.
     */
    public void setPotionEffects(PotionEffect eff, File file) {
	CompoundTag nbt = getNBTTagC(file);
	if (nbt == null)
	    return;
	// Type 10 is the NBT compound tag id, so only a compound list is returned; a missing key or a
	// list of another type comes back as a new empty list.
	ListTag ar = nbt.getList("ActiveEffects", 10); // ListNBT.TAG_COMPOUND

	boolean isSet = false;

	for (int i = 0; i < ar.size(); ++i) {
	    CompoundTag current = ar.getCompound(i);

	    if (current.getByte("Id") != eff.getType().getId()) {
		continue;
	    }

	    isSet = true;

	    current.putByte("Ambient", (byte) (eff.isAmbient() ? 1 : 0));
	    // Amplifier is narrowed to a byte, so a value of 128 is stored as -128.
	    current.putByte("Amplifier", (byte) eff.getAmplifier());
	    current.putInt("Duration", eff.getDuration());
	    current.putByte("ShowParticles", (byte) (eff.hasParticles() ? 1 : 0));

	    ar.setTag(i, current);
	    break;
	}

	if (!isSet) {
	    CompoundTag Newpropertymap = new CompoundTag();
	    Newpropertymap.putByte("Ambient", (byte) (eff.isAmbient() ? 1 : 0));
	    Newpropertymap.putByte("Amplifier", (byte) eff.getAmplifier());
	    Newpropertymap.putInt("Duration", eff.getDuration());
	    Newpropertymap.putByte("Id", (byte) eff.getType().getId());
	    Newpropertymap.putByte("ShowParticles", (byte) (eff.hasParticles() ? 1 : 0));
	    ar.add(Newpropertymap);
	}

	// put is needed because, when the key was absent, getList returned a new list that the tag
	// does not hold yet.
	nbt.put("ActiveEffects", ar);

	saveData(nbt, file);
    }

    @Override
    public void relightChunk(Chunk chunk) {
	// TODO: IMPLEMENTATION NEEDED
    }

    @Override
    public void resendChunk(Chunk chunk, Player player) {
	// TODO: IMPLEMENTATION NEEDED
    }

    @Override
    public void unloadChunk(Chunk chunkFrom, Player player) {
	// TODO: IMPLEMENTATION NEEDED
    }

    @Override
    public void updateCollisions(Player player, boolean collideState, boolean collidableState) {
	// TODO: IMPLEMENTATION NEEDED
    }

    /**
     * Sends the team packet directly on the player's game connection; the player must be a
     * CraftPlayer with a connection.
     */
    public static void sendPacket(Player player, ClientboundSetPlayerTeamPacket packet) {
	((CraftPlayer) player).getHandle().connection.send(packet);
    }

    /**
     * Checks the material first, then the meta type, then the block-state type, and returns null
     * at the first mismatch or on any exception.
     */
    @Override
    public Inventory getShulkerInv(ItemStack item) {
	if (!CMIMaterial.get(item).isShulkerBox())
	    return null;
	try {
	    ItemMeta itemMeta = item.getItemMeta();
	    if (!(itemMeta instanceof BlockStateMeta))
		return null;
	    BlockStateMeta im = (BlockStateMeta) itemMeta;
	    if (!(im.getBlockState() instanceof ShulkerBox))
		return null;
	    return ((ShulkerBox) im.getBlockState()).getInventory();
	} catch (Throwable e) {
	    return null;
	}
    }

    /**
     * Reads the placed block's state and returns null for non-shulker materials or when the state
     * isn't a ShulkerBox.
     */
    @Override
    public Inventory getShulkerInv(Block block) {
	if (!CMIMaterial.get(block).isShulkerBox())
	    return null;
	if (!(block.getState() instanceof ShulkerBox))
	    return null;
	ShulkerBox sb = (ShulkerBox) block.getState();
	if (sb.getInventory() == null)
	    return null;
	return sb.getInventory();
    }

    /**
     * Reads a flat key named Spigot.ticksLived from the saved file; the dot is part of the key,
     * not a path. A null UUID, a missing file and a missing key all give 0.
     */
    @Override
    public int getTickLived(UUID uuid) {
	if (uuid == null)
	    return 0;
	CompoundTag nbt = getNBTTagC(uuid);
	if (nbt == null)
	    return 0;
	if (!nbt.contains("Spigot.ticksLived"))
	    return 0;
	return nbt.getInt("Spigot.ticksLived");
    }

    /**
     * A fresh totem stack is made only to be reported to the statistic and the advancement
     * trigger; no inventory item is consumed.
     */
    @Override
    public void showResurection(Player player) {
	ItemStack health = new ItemStack(Material.TOTEM_OF_UNDYING);
	showResurection(player, health);
    }

    /**
     * Replays the totem-of-undying outcome: stat and advancement trigger, health set to 1, every
     * active potion effect removed, the configured bonus effects added, and the resurrect
     * animation played.
     */
    private static void showResurection(Player player, ItemStack health) {

	net.minecraft.world.entity.player.Player entity = ((CraftPlayer) player).getHandle();
	if (entity instanceof ServerPlayer serverPlayer) {
	    serverPlayer.awardStat(Stats.ITEM_USED.get(Items.TOTEM_OF_UNDYING));
	    CriteriaTriggers.USED_TOTEM.trigger((ServerPlayer) entity, CraftItemStack.asNMSCopy(health));
	}

	player.setHealth(1);
	for (PotionEffect effect : player.getActivePotionEffects())
	    player.removePotionEffect(effect.getType());

	// Configured durations are multiplied by 20 ticks per second, so 40 gives 800 ticks. Amplifier
	// 1 is effect level II. A duration of 0 or less skips that effect.
	if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0)
	    player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, CMI.getInstance().getTotemManager().getFireResistanceDuration() * 20, 1));

	if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0)
	    player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, CMI.getInstance().getTotemManager().getAbsorbtionDuration() * 20, 1));

	if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0)
	    player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, CMI.getInstance().getTotemManager().getRegenerationDuration() * 20, 1));

	player.playEffect(EntityEffect.TOTEM_RESURRECT);
    }

    /**
     * Changes one top-level NBT key of a live entity by saving its full data, overwriting the key
     * and loading the tag back into the same entity. Only String, Short and Byte values are
     * written; any other type reloads the entity with its data unchanged.
     */
    @Override
    public void setEntityTag(org.bukkit.entity.Entity entity, String key, Object value) {
	CompoundTag compound = new CompoundTag();

	net.minecraft.world.entity.Entity ent = ((CraftEntity) entity)
	    .getHandle();
	compound = ent.saveWithoutId(compound);
	if (value instanceof String) {
	    String v = (String) value;
	    compound.putString(key, v);
	} else if (value instanceof Short) {
	    Short v = (Short) value;
	    compound.putShort(key, v);
	} else if (value instanceof Byte) {
	    Byte v = (Byte) value;
	    compound.putByte(key, v);
	}

	ent.load(compound);
    }

    /**
     * Returns the default registry access that item save and parse need.
     */
    private static RegistryAccess getRegistry() {
	@SuppressWarnings("unused")
	MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();

	return DedicatedServer.getDefaultRegistryAccess();
    }

    /**
     * Looks for an "ench" list in the saved item tag and removes the first entry whose id matches
     * the enchantment key, ignoring case. If that list has no match, the enchantment is removed
     * from a cloned Bukkit stack instead.
     */
    @Override
    public ItemStack removeEnchantNbt(ItemStack itemStack, Enchantment enchantment) {
	net.minecraft.world.item.ItemStack item = CraftItemStack.asNMSCopy(itemStack);
	if (item == null)
	    return null;

	try {
	    // getKey().getKey() drops the namespace, so minecraft:sharpness is compared as sharpness.
	    String ench = enchantment.getKey().getKey();

	    CompoundTag compound = (CompoundTag) item.save(getRegistry());

	    boolean changed = false;

	    if (compound != null && compound.contains("ench")) {
		ListTag ls = compound.getList("ench", 10);
		for (int a = 0; a < ls.size(); a++) {
		    CompoundTag t = ls.getCompound(a);
		    String id = t.getString("id");
		    if (id.equalsIgnoreCase(ench)) {
			ls.remove(a);
			changed = true;
			break;
		    }
		}
		if (changed) {
		    compound.put("ench", ls);
		}
		// The item is re-parsed from the edited tag; if parsing yields nothing, the earlier copy
		// is kept.
		item = net.minecraft.world.item.ItemStack.parse(getRegistry(), compound).orElse(item);
	    }
	    // Null means no enchantment entry was removed, not only that an error happened. Items saved
	    // since 1.20.5 keep their enchantments in components, not in "ench", so those are removed
	    // from a copy.
	    if (!changed) {
		ItemStack copy = itemStack.clone();
		// removeEnchantment returns the level that was removed, so 0 means the item lacked it and
		// null is returned.
		return copy.removeEnchantment(enchantment) > 0 ? copy : null;
	    }

	    return CraftItemStack.asBukkitCopy(item);

	} catch (Exception e) {
	    e.printStackTrace();
	}

	return null;
    }

    /**
     * Stores the string list under path in the item's persistent data container, or removes path
     * when values is null. save writes the container back into the item, and the same item
     * instance is returned.
     */
    @Override
    public ItemStack setNBTList(ItemStack item, String path, List<String> values) {
	CMIItemPersistentDataContainer container = new CMIItemPersistentDataContainer(item);

	if (values == null)
	    container.remove(path);
	else
	    container.set(path, values);

	container.save();

	return item;
    }

    /**
     * God mode maps directly onto Bukkit invulnerability; false is returned only for a null
     * player.
     */
    @Override
    public boolean changeGodMode(Player player, boolean stage) {
	if (player == null)
	    return false;

	player.setInvulnerable(stage);

	return true;
    }

    @Override
    public boolean getGodMode(Player player) {
	return player.isInvulnerable();
    }

    @Override
    public void updateExpBar(Player player) {
	player.sendExperienceChange(player.getExp());
    }

    @Override
    public Command getCommand(String cmd) {
	return ((CraftServer) Bukkit.getServer()).getCommandMap().getCommand(cmd);
    }

    /**
     * Builds an ArmorStand entity that is never added to the world and serves only as the source
     * of entity data for packets. A small stand (used for icon lines) is shifted by +0.05 x, -0.30
     * y and -0.2 z, and its right arm is posed; a full-size stand only drops 0.45 in y. For
     * example, a location at y 70.0 gives 69.55 for a text line and 69.70 for an icon.
     */
    private static ArmorStand createStand(Location loc, String name, boolean smallSize) {
	double x = loc.getX();
	double z = loc.getZ();
	double y = loc.getY();

	if (smallSize) {
	    x = x + 0.05D;
	    y = y - 0.30D;
	    z = z - 0.2D;
	} else {
	    y = y - 0.45D;
	}

	ServerLevel nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();
	ArmorStand nmsStand = new ArmorStand(nmsWorld, x, y, z);

	CraftArmorStand stand = (CraftArmorStand) nmsStand.getBukkitEntity();

	stand.setVisible(false);
	stand.setArms(false);
	stand.setMarker(true);
	stand.setGravity(false);
	stand.setBasePlate(false);
	stand.setSmall(smallSize);
	if (smallSize)
	    stand.setRightArmPose(new EulerAngle(-15, -45, 0));
	if (name != null && !name.isEmpty()) {
	    stand.setCustomName(CMIChatColor.translate(name));
	    // The name tag shows only when text remains after stripping colors and after removing
	    // spaces; for example, a name of three spaces stays hidden.
	    stand.setCustomNameVisible(!CMIChatColor.stripColor(name).isEmpty() && !name.replace(" ", "").isEmpty());
	} else {
	    stand.setCustomNameVisible(false);
	}

	return nmsStand;
    }

    /**
     * Sends one viewer a client-side armor stand: an add-entity packet, its non-default metadata
     * (invisible, marker, name), and a main-hand equipment packet when an icon is given. The
     * server never tracks the stand, so only this viewer sees it, and the id in the returned
     * CMIDataWatcher is the one removeHologram and updateHologram use. Returns null if sending
     * throws.
     */
    @Override
    public CMIDataWatcher spawnHologram(Player player, Location l, String text, ItemStack icon) {
	ArmorStand stand = createStand(l, text, icon != null);
	CraftPlayer craftplayer = (CraftPlayer) player;

	try {
	    CraftEntity entity = stand.getBukkitEntity();

	    Location loc = entity.getLocation();
	    ClientboundAddEntityPacket spawn = new ClientboundAddEntityPacket(
		entity.getEntityId(), entity.getUniqueId(),
		loc.getX(), loc.getY(), loc.getZ(),
		loc.getPitch(), loc.getYaw(), stand.getType(), 78,
		new Vec3(0D, 0D, 0D), 0D);

	    craftplayer.getHandle().connection.send(spawn);

	    int entityId = ((CraftArmorStand) stand.getBukkitEntity()).getEntityId();
	    ClientboundSetEntityDataPacket meta = new ClientboundSetEntityDataPacket(entityId, stand.getEntityData().getNonDefaultValues());

	    craftplayer.getHandle().connection.send(meta);

	    if (icon != null) {
		List<Pair<EquipmentSlot, net.minecraft.world.item.ItemStack>> list = Lists.newArrayList();
		list.add(Pair.of(EquipmentSlot.MAINHAND, CraftItemStack.asNMSCopy(icon)));
		ClientboundSetEquipmentPacket packet = new ClientboundSetEquipmentPacket(entityId, list);
		craftplayer.getHandle().connection.send(packet);
	    }

	    return new CMIDataWatcher(entityId, stand, icon != null ? CMIHoloLineType.staticIcon : CMIHoloLineType.plainText);

	} catch (Exception e) {
	    e.printStackTrace();
	}

	return null;
    }

    @Override
    public FakeInfo spawnClickable(Player player, Location l, Object object, boolean misc) {
	return null;
    }

    /**
     * Only a remove-entities packet is needed, since the stand was never added on the server. A
     * null id is ignored.
     */
    @Override
    public void removeHologram(Player player, Integer entityId) {
	if (entityId == null)
	    return;
	CraftPlayer craftplayer = (CraftPlayer) player;

	try {

	    ClientboundRemoveEntitiesPacket spawn = new ClientboundRemoveEntitiesPacket(entityId);

	    craftplayer.getHandle().connection.send(spawn);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Renames the stored stand, re-sends its non-default metadata, and always re-sends the
     * main-hand equipment, even when icon is null.
     */
    @Override
    public void updateHologram(Player player, CMIDataWatcher stand, String text, ItemStack icon) {
	if (stand == null)
	    return;

	if (!(stand.getStand() instanceof ArmorStand))
	    return;

	ArmorStand armorStand = (ArmorStand) stand.getStand();

	CraftArmorStand entity = (CraftArmorStand) armorStand.getBukkitEntity();

	// Visibility is set through the Bukkit wrapper and the name on the NMS entity; both end up in
	// the entity data, and the metadata packet below is built after both changes so it carries
	// them.
	entity.setCustomNameVisible(text != null && !text.isEmpty() && !CMIChatColor.stripColor(text).isEmpty() && !text.replace(" ", "").isEmpty());

	armorStand.setCustomName(CraftChatMessage.fromString(text)[0]);

	ClientboundSetEntityDataPacket meta = new ClientboundSetEntityDataPacket(stand.getId(),
	    armorStand.getEntityData().getNonDefaultValues());

	CraftPlayer craftplayer = (CraftPlayer) player;

	try {
	    craftplayer.getHandle().connection.send(meta);

	    List<Pair<EquipmentSlot, net.minecraft.world.item.ItemStack>> list = Lists.newArrayList();
	    list.add(Pair.of(EquipmentSlot.MAINHAND, CraftItemStack.asNMSCopy(icon)));
	    ClientboundSetEquipmentPacket packet = new ClientboundSetEquipmentPacket(
		stand.getId(),
		list);

	    craftplayer.getHandle().connection.send(packet);

	} catch (Exception e) {
	    e.printStackTrace();
	}

    }

    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack item) {
	return makeFloatingIcon(player, loc, item, false);
    }

    /**
     * Shows one viewer a dropped item that never enters the world. Gravity is turned off and glow
     * is optionally set before the metadata packet is built, so the packet carries both flags.
     * Spawn, metadata and zero velocity are sent in that order, and the returned watcher keeps the
     * item's id.
     */
    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack item, boolean glow) {
	ServerPlayer craftplayer = (ServerPlayer) ((CraftPlayer) player).getHandle();

	ItemEntity tempItem = new ItemEntity(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ(),
	    CraftItemStack.asNMSCopy(item), 0, 0, 0);

	tempItem.setPos(loc.getX(), loc.getY(), loc.getZ());
	tempItem.getBukkitEntity().setGravity(false);
	if (glow)
	    tempItem.getBukkitEntity().setGlowing(true);

	ClientboundSetEntityMotionPacket velocity = new ClientboundSetEntityMotionPacket(tempItem.getId(),
	    new Vec3(0, 0, 0));

	CraftEntity entity = tempItem.getBukkitEntity();

	Location eloc = entity.getLocation();
	ClientboundAddEntityPacket spawn = new ClientboundAddEntityPacket(
	    entity.getEntityId(), entity.getUniqueId(),
	    eloc.getX(), eloc.getY(), eloc.getZ(),
	    eloc.getPitch(), eloc.getYaw(), tempItem.getType(), 78,
	    new Vec3(0D, 0D, 0D), 0D);

	craftplayer.connection.send(spawn);

	ClientboundSetEntityDataPacket meta = new ClientboundSetEntityDataPacket(tempItem.getId(),
	    tempItem.getEntityData().getNonDefaultValues());

	craftplayer.connection.send(meta);

	craftplayer.connection.send(velocity);

	return new CMIDataWatcher(tempItem.getId(), tempItem, CMIHoloLineType.icon);
    }

    /**
     * Removes the textures property from the player's live profile, then re-sends the player so
     * clients see the change. Returns false only for a null player.
     */
    @Override
    public boolean clearSkin(Player player) {

	if (player == null)
	    return false;

	GameProfile gp = ((CraftPlayer) player).getProfile();

	if (gp != null)
	    gp.getProperties().removeAll("textures");
	updatePlayerViaPackets(player);
	return true;
    }

    /**
     * Re-sends a player to other clients and to their own client without reconnecting. Nothing
     * happens for players without a CMIUser; otherwise the work runs in a scheduled task. The
     * order is: hide and show to each viewer that could see them, tab-list remove then add, a
     * respawn into the same level, position, level info, permissions, effects, abilities,
     * experience, health and inventory.
     */
    @Override
    public void updatePlayerViaPackets(Player player) {

	CraftPlayer craftPlayer = (CraftPlayer) player;

	CMIUser user = CMI.getInstance().getPlayerManager().getUser(player);
	if (user == null)
	    return;

	CMIScheduler.runTask(() -> {
	    try {
		player.leaveVehicle();

		// Hide/show player to fully refresh in-world tracking
		for (Player recip : Bukkit.getOnlinePlayers()) {
		    if (recip.getUniqueId().equals(player.getUniqueId()))
			continue;

		    if (recip.canSee(player)) {
			recip.hidePlayer(CMI.getInstance(), player);
			recip.showPlayer(CMI.getInstance(), player);
		    }
		}

		ServerPlayer mcPlayer = craftPlayer.getHandle();
		ServerGamePacketListenerImpl playerConnection = mcPlayer.connection;

		// PLAYER REMOVE FROM TAB LIST

		playerConnection.send(new ClientboundPlayerInfoRemovePacket(java.util.List.of(craftPlayer.getUniqueId())));

		// PLAYER ADD TO TAB LIST
		playerConnection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(java.util.List.of(mcPlayer)));
		try {
		    // The respawn packet is wrapped on its own, so a failure here does not stop the rest
		    // of the refresh.
		    playerConnection
			.send(new ClientboundRespawnPacket(mcPlayer.createCommonSpawnInfo(mcPlayer.serverLevel()), (byte) 3));
		} catch (Throwable e) {
		    e.printStackTrace();
		}
		// TELEPORT
		Location now = player.getLocation();
		// A teleport to the player's current location and rotation follows the respawn. The empty
		// relative-flag set makes every value absolute.
		ClientboundPlayerPositionPacket teleport = new ClientboundPlayerPositionPacket(now.getX(), now.getY(),
		    now.getZ(), now.getYaw(), now.getPitch(), new HashSet<>(), player.getEntityId());

		playerConnection.send(teleport);

		DedicatedPlayerList playerList = ((CraftServer) Bukkit.getServer()).getHandle();
		playerList.sendLevelInfo(mcPlayer, ((CraftWorld) player.getLocation().getWorld()).getHandle());

		player.recalculatePermissions();
		playerList.sendActivePlayerEffects(mcPlayer);
		playerList.sendPlayerPermissionLevel(mcPlayer);

		mcPlayer.onUpdateAbilities();

		player.giveExp(0);
		player.sendHealthUpdate();

		// Each active effect is re-sent under the player's entity id.
		for (MobEffectInstance entity : mcPlayer.getActiveEffects()) {
		    playerConnection.send(new ClientboundUpdateMobEffectPacket(mcPlayer.getId(), entity, true));
		}

		player.updateInventory();

	    } catch (Throwable e) {
		e.printStackTrace();
	    }
	});
    }

    /**
     * Finds the particle by the Bukkit Effect's enum name and plays it with amount 0 and speed 1.
     * fromBGR takes blue, green and red in that order, so the AWT color's channels keep their
     * meaning.
     */
    @Override
    public void playEffect(Player player, Location loc, Effect effect, Color color) {
	CMIEffectManager.CMIParticle particle = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());

	CMIEffect eff = new CMIEffect(particle);
	eff.setAmount(0);
	eff.setSpeed(1);
	eff.setColor(org.bukkit.Color.fromBGR(color.getBlue(), color.getGreen(), color.getRed()));
	this.playEffect(player, loc, eff);
    }

    @Override
    public void playEffect(Player player, Location loc, Effect effect, float x, float y, float z, float speed, int amount) {

	CMIEffectManager.CMIParticle particle = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());

	CMIEffect eff = new CMIEffect(particle);
	eff.setAmount(amount);
	eff.setOffset(new Vector(x, y, z));
	eff.setSpeed(speed);

	this.playEffect(player, loc, eff);
    }

    @Override
    public void playEffect(Player player, Location loc, CMIEffectManager.CMIParticle effect, float x, float y, float z, float speed, int amount) {

	CMIEffect eff = new CMIEffect(effect);
	eff.setAmount(amount);
	eff.setOffset(new Vector(x, y, z));
	eff.setSpeed(speed);

	this.playEffect(player, loc, eff);
    }

    /**
     * Every particle overload ends here; sending is handled by the library's reflection manager.
     */
    @Override
    public void playEffect(Player viewer, Location l, CMIEffect effect) {
	CMILib.getInstance().getReflectionManager().playEffect(viewer, l, effect);
    }

    /**
     * Returns false for a player at zero health, a dead player not in spectator mode, or a player
     * without a connection. Same-world moves use the connection's teleport, scheduled on the
     * player's region under Folia. Cross-world moves go through the teleport handler under Folia,
     * or through a plugin respawn at the target location otherwise. Returns true once the move has
     * been issued, even if it was only scheduled.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean forceTeleport(Player player, Location location) {
	ServerPlayer nsp = ((CraftPlayer) player).getHandle();

	if (player.getHealth() == 0 || (player.isDead() && !player.getGameMode().equals(GameMode.SPECTATOR)))
	    return false;

	if (nsp.connection == null)
	    return false;
	World to = location.getWorld();

	// The open inventory is closed before any move.
	player.closeInventory();

	// Worlds are compared by reference, which holds for the same loaded world instance.
	if (player.getLocation().getWorld() == location.getWorld()) {

	    if (Version.isFolia())
		CMIScheduler.runAtEntity(player, () -> {
		    nsp.connection.teleport(location);
		});
	    else
		nsp.connection.teleport(location);
	} else {
	    try {
		if (Version.isFolia()) {
		    CMI.getInstance().getTeleportHandler().teleportPlayer(player, location, false);
		} else {
		    ServerLevel world = (to == null ? ((CraftWorld) (Bukkit.getWorlds()).get(0)).getHandle()
			: ((CraftWorld) location.getWorld()).getHandle());
		    ((CraftServer) Bukkit.getServer()).getHandle().respawn(
			nsp, true, Entity.RemovalReason.KILLED, PlayerRespawnEvent.RespawnReason.PLUGIN, location);
		}
	    } catch (Throwable e) {
		CMIMessages.consoleMessage("&5Try updating server to fix this issue.");
		e.printStackTrace();
		// False is returned after a failed cross-world move, and the failure is logged.
		return false;
	    }
	}

	return true;
    }

    /**
     * Fills the hit box from the block's occlusion shape in block-local coordinates, 0 to 1 for a
     * full cube. Air and empty shapes get min (1,1,1) and max (0,0,0), an inverted box that
     * contains no point. A NoSuchMethodError is swallowed, and the box is returned as it was at
     * that point.
     */
    @Override
    public CMIHitBox getBlockHitBox(CMIHitBox hitBox) {
	try {
	    Block block = hitBox.getBlock();
	    if (block == null)
		return hitBox;

	    if (CMIMaterial.isAir(block.getWorld().getBlockData(block.getLocation()).getMaterial())) {
		hitBox.setMin(new Vector(1, 1, 1));
		hitBox.setMax(new Vector(0, 0, 0));
		return hitBox;
	    }

	    BlockPos blockPos = new BlockPos(block.getX(), block.getY(), block.getZ());
	    ServerLevel world = ((CraftWorld) block.getWorld()).getHandle();
	    VoxelShape shape = world.getBlockState(blockPos).getOcclusionShape(world, blockPos);

	    if (!shape.isEmpty()) {
		AABB axis = shape.bounds();
		double minX = axis.min(Direction.Axis.X);
		double minY = axis.min(Direction.Axis.Y);
		double minZ = axis.min(Direction.Axis.Z);
		double maxX = axis.max(Direction.Axis.X);
		double maxY = axis.max(Direction.Axis.Y);
		double maxZ = axis.max(Direction.Axis.Z);

		hitBox.setMin(new Vector(minX, minY, minZ));
		hitBox.setMax(new Vector(maxX, maxY, maxZ));
	    } else {
		hitBox.setMin(new Vector(1, 1, 1));
		hitBox.setMax(new Vector(0, 0, 0));
	    }
	} catch (NoSuchMethodError ex) {
	}


	return hitBox;
    }

    /**
     * Copies the entity's current bounding box, in world coordinates, into the hit box. A null
     * entity gets the same inverted empty box as air blocks.
     */
    @Override
    public CMIHitBox getEntityHitBox(CMIHitBox hitBox) {
	try {
	    org.bukkit.entity.Entity entity = hitBox.getEntity();

	    if (entity == null) {
		hitBox.setMin(new Vector(1, 1, 1));
		hitBox.setMax(new Vector(0, 0, 0));
		return hitBox;
	    }

	    net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();

	    AABB bb = nmsEntity.getBoundingBox();

	    double minX = bb.minX;
	    double minY = bb.minY;
	    double minZ = bb.minZ;
	    double maxX = bb.maxX;
	    double maxY = bb.maxY;
	    double maxZ = bb.maxZ;

	    hitBox.setMin(new Vector(minX, minY, minZ));
	    hitBox.setMax(new Vector(maxX, maxY, maxZ));
	} catch (NoSuchMethodError ex) {
	}
	return hitBox;
    }

    /**
     * Clamps the distance to 1..120, so 0 becomes 1 and 500 becomes 120. The trace starts 0.75
     * blocks ahead of the eyes along the view direction. When the ray trace hits nothing,
     * getTargetBlock supplies the last block in range, which may be air.
     */
    @Override
    public Block getBlockLookingAt(Player player, int maxDistance, boolean fluid) {

	if (player == null)
	    return null;
	int range = maxDistance;
	if (range < 1)
	    range = 1;
	if (range > 120)
	    range = 120;

	Location eye = player.getEyeLocation();

	Vector vector = eye.getDirection().normalize().multiply(range);

	Vector normal = vector.normalize();
	eye.add(normal.multiply(0.75D));

	RayTraceResult rtr = ((CraftWorld) player.getWorld()).rayTraceBlocks(eye, vector, range, fluid ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);

	if (rtr == null) {
	    return player.getTargetBlock(null, range);
	}
	return rtr.getHitBlock();
    }

    /**
     * Set after the first failure in the world ray trace, so only that one stack trace is printed.
     * It is per instance and never reset.
     */
    private boolean informed = false;

    /**
     * Traces from pos1 to pos2 against block collision shapes, counting fluids only when
     * includeFluids is set. A miss converts to a null result, and null is also returned on any
     * error.
     */
    @Override
    public Block getBlockLookingAt(org.bukkit.World world, Vector pos1, Vector pos2, boolean includeFluids) {
	try {
	    CraftWorld cworld = (CraftWorld) world;
	    ClipContext clip = new ClipContext(new Vec3(pos1.getX(), pos1.getY(), pos1.getZ()), new Vec3(pos2.getX(), pos2.getY(), pos2.getZ()), ClipContext.Block.COLLIDER,
		includeFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, CollisionContext.empty());
	    RayTraceResult result = CraftRayTraceResult.fromNMS(cworld, cworld.getHandle().clip(clip));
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
