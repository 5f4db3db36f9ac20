/*
 * Gives CMI's version-neutral NMS interface access to server internals. It builds player entities
 * for offline users and a fake operator, edits saved player data files as compressed NBT, and
 * sends hologram and floating-icon entities to single players as packets only. Offline edits
 * follow one path: getNBTTagC loads the file that Util.getFile finds, a setter changes the
 * compound in place, and saveData writes it back over the same file. Hologram methods return a
 * CMIDataWatcher holding the entity id, which updateHologram and removeHologram later reuse for
 * their packets. Many methods catch Throwable and return null, or return their input unchanged.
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
import net.minecraft.advancements.CriterionTriggers;
import net.minecraft.core.BlockPosition;
import net.minecraft.core.EnumDirection;
import net.minecraft.core.IRegistryCustom;
import net.minecraft.nbt.NBTCompressedStreamTools;
import net.minecraft.nbt.NBTReadLimiter;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagFloat;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEffect;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity;
import net.minecraft.network.protocol.game.PacketPlayOutPosition;
import net.minecraft.network.protocol.game.PacketPlayOutRespawn;
import net.minecraft.network.protocol.game.PacketPlayOutScoreboardTeam;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedPlayerList;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.stats.StatisticList;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.EnumMainHand;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.entity.item.EntityItem;
import net.minecraft.world.entity.player.EnumChatVisibility;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.Vec3D;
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
import org.bukkit.craftbukkit.v1_21_R2.CraftServer;
import org.bukkit.craftbukkit.v1_21_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R2.entity.CraftArmorStand;
import org.bukkit.craftbukkit.v1_21_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_21_R2.util.CraftChatMessage;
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
 * Every method reaches server internals by casting Bukkit interfaces to their CraftBukkit classes,
 * so a Bukkit object of any other implementation fails with ClassCastException.
 */
public class v1_21_R2 implements NMS {

    /**
     * Builds a player entity for an offline user and loads its saved data into it. Returns null
     * before the server has loaded, for fake accounts, when the data file is missing or
     * unreadable, and on any thrown error.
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
	    // The profile carries the user's UUID and stored name, which ties the new entity to that
	    // user's saved data.
	    GameProfile ep = new GameProfile(user.getUniqueId(), user.getName(false));
	    WorldServer worldserver = server.J();
	    // The constructor needs client settings, and no client is connected, so fixed values are
	    // passed.
	    ClientInformation clientinfo = new ClientInformation("EN", 3, EnumChatVisibility.a, true, 0, EnumMainHand.a, false, false,
		ParticleStatus.a);

	    EntityPlayer entityPlayer = new EntityPlayer(server, worldserver, ep, clientinfo);

	    Player op = entityPlayer.getBukkitEntity();
	    if (op == null)
		return null;
	    // loadData replaces the new entity's default state with the saved data, so getWorld and
	    // getLocation below report where the player was saved.
	    op.loadData();
	    // A failure while correcting the world is printed, and the loaded player is still
	    // returned.
	    try {
		Location logOutLoc = user.getLogOutLocation();
		// The entity is moved only when the logout world differs from the loaded world while the
		// coordinates lie within one block of the logout point. For example, a logout at (10, 64,
		// 10) in another world and a load at (10.2, 64, 10) gives distance 0.2, so spawnIn moves
		// the entity into the logout world.
		if (logOutLoc != null && logOutLoc.getWorld() != null && !logOutLoc.getWorld().equals(op.getWorld()) && op.getLocation().toVector().distance(logOutLoc.toVector()) < 1) {
		    // Change world if needed
		    entityPlayer.spawnIn(((CraftWorld) logOutLoc.getWorld()).getHandle());
		}
	    } catch (Throwable e) {
		e.printStackTrace();
	    }
	    return op;
	} catch (Throwable e) {
	    e.printStackTrace();
	}

	return null;
    }

    /**
     * Builds a player entity from the player manager's fake UUID and name and makes it an
     * operator. It loads no saved data, and it returns null if building the entity throws.
     */
    @Override
    public Player createFakeOperator() {
	Player op = null;

	try {
	    GameProfile ep = new GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(), CMI.getInstance().getPlayerManager().getFakeUserName());
	    CraftServer s = (CraftServer) Bukkit.getServer();
	    MinecraftServer server = s.getServer();
	    WorldServer worldserver = server.J();
	    ClientInformation clientinfo = new ClientInformation("EN", 3, EnumChatVisibility.a, true, 0, EnumMainHand.a, false, false, ParticleStatus.a);

	    EntityPlayer entityPlayer = new EntityPlayer(server, worldserver, ep, clientinfo);

	    op = entityPlayer.getBukkitEntity();
	    op.setOp(true);

	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
	return op;
    }

    /**
     * Takes an offline player entity out of its world, the server's player list and the scoreboard
     * manager. A null player, an online player, a missing handle or a missing world returns at
     * once, and any exception is swallowed without a trace.
     */
    @Override
    public void unloadData(Player player) {
	try {
	    if (player == null) {
		return;
	    }
	    // An online player is never touched, so this only ever affects entities that have no live
	    // connection.
	    if (player.isOnline()) {
		return;
	    }

	    CraftPlayer p = (CraftPlayer) player;
	    EntityPlayer entityPlayer = p.getHandle();

	    if (entityPlayer == null) {
		return;
	    }
	    WorldServer wserver = entityPlayer.y();
	    if (wserver == null) {
		return;
	    }

	    wserver.a(entityPlayer, Entity.RemovalReason.c);
	    entityPlayer.S().a();
	    ((MinecraftServer) ((CraftServer) Bukkit.getServer()).getServer()).ag().l.remove(entityPlayer);
	    ((CraftServer) Bukkit.getServer()).getScoreboardManager().removePlayer(entityPlayer.getBukkitEntity());
	} catch (Throwable e) {
	}
    }

    /**
     * Reads the whole file as compressed NBT. A read error is printed and gives null, and every
     * caller in this class treats null as nothing to do or as a zero result.
     */
    public NBTTagCompound getNBTTagC(File file) {
	NBTTagCompound c = null;
	try {
	    c = NBTCompressedStreamTools.a(file.toPath(), NBTReadLimiter.a());
	} catch (Throwable e) {
	    e.printStackTrace();
	}
	return c;
    }

    /**
     * Finds the player's data file by UUID and returns null without reading when the file does not
     * exist.
     */
    public NBTTagCompound getNBTTagC(UUID uuid) {
	File file = Util.getFile(uuid);
	if (!file.exists())
	    return null;
	return getNBTTagC(file);
    }

    /**
     * Rebuilds the world UUID from the WorldUUIDMost and WorldUUIDLeast longs, passing the
     * most-significant half first as the UUID constructor expects, and asks the util manager for
     * that world's name.
     */
    @Override
    public String getWorldName(File file) {

	NBTTagCompound comp = getNBTTagC(file);
	if (comp == null)
	    return null;
	UUID uuid = new UUID(getUUIDWorldMost(comp), getUUIDWorldLeast(comp));
	return CMI.getInstance().getUtilManager().getWorldName(uuid);
    }

    /**
     * Rewrites the stored location in the given file and saves it; an unreadable file is left as
     * it is.
     */
    @Override
    public void setMiscLocation(File file, Location loc) {
	NBTTagCompound comp = getNBTTagC(file);
	if (comp == null)
	    return;
	saveData(setMiscLocation(loc, comp), file);
    }

    /**
     * Skips online players and players whose data file does not exist. Otherwise the stored
     * location is rewritten and saved to the file Util.getFile gives for the player.
     */
    @Override
    public void setMiscLocation(Player player, Location loc) {

	if (player.isOnline()) {
	    return;
	}

	NBTTagCompound comp = getNBTTagC(player.getUniqueId());
	if (comp == null) {
	    return;
	}

	saveData(setMiscLocation(loc, comp), player);
    }

    /**
     * Stores the dimension as an int under Dimension, while setMiscLocation below writes a string
     * under the same key.
     */
    private static NBTTagCompound setDimension(NBTTagCompound comp, int id) {
	comp.a("Dimension", id);
	return comp;
    }

    /**
     * Takes the least-significant half before the most-significant half, the reverse of the UUID
     * constructor's order, so callers must pass the halves in this order.
     */
    private static NBTTagCompound setLocationWorld(NBTTagCompound comp, long least, long most) {
	comp.a("WorldUUIDLeast", least);
	comp.a("WorldUUIDMost", most);
	return comp;
    }

    /**
     * Reads lastKnownName from the compound nested under bukkit.
     */
    public static String getName(NBTTagCompound comp) {
	return comp.p("bukkit").l("lastKnownName");
    }

    /**
     * Returns the loaded world whose UUID matches the stored halves; Bukkit.getWorld gives null
     * when no loaded world matches.
     */
    public static World getLocationWorld(NBTTagCompound comp) {
	return Bukkit.getWorld(new UUID(getUUIDWorldMost(comp), getUUIDWorldLeast(comp)));
    }

    private static long getUUIDWorldMost(NBTTagCompound comp) {
	return comp.i("WorldUUIDMost");
    }

    private static long getUUIDWorldLeast(NBTTagCompound comp) {
	return comp.i("WorldUUIDLeast");
    }

    /**
     * Writes the world UUID, dimension, position and rotation into the compound in place and
     * returns that same compound. loc must have a world, or the first line throws
     * NullPointerException.
     */
    public NBTTagCompound setMiscLocation(Location loc, NBTTagCompound comp) {

	comp = setLocationWorld(comp, loc.getWorld().getUID().getLeastSignificantBits(), loc.getWorld().getUID().getMostSignificantBits());

	// The dimension string comes from the environment's enum name, so a NORMAL world gives
	// minecraft:NORMAL.
	comp.a("Dimension", "minecraft:" + loc.getWorld().getEnvironment().name());

	comp = setLocationPosition(comp, loc.getX(), loc.getY(), loc.getZ());
	comp = setLocationView(comp, loc.getYaw(), loc.getPitch());

	return comp;
    }

    /**
     * Pos is a new list of three doubles in x, y, z order, and it replaces any list already stored
     * under Pos.
     */
    private static NBTTagCompound setLocationPosition(NBTTagCompound comp, double x, double y, double z) {
	NBTTagList list = new NBTTagList();

	list.add(NBTTagDouble.a(x));
	list.add(NBTTagDouble.a(y));
	list.add(NBTTagDouble.a(z));

	comp.a("Pos", list);

	return comp;
    }

    /**
     * Rotation is stored as yaw first and pitch second, both floats.
     */
    private static NBTTagCompound setLocationView(NBTTagCompound comp, float yaw, float pitch) {
	NBTTagList list = new NBTTagList();
	list.add(NBTTagFloat.a(yaw));
	list.add(NBTTagFloat.a(pitch));
	comp.a("Rotation", list);
	return comp;
    }

    /**
     * Writes the compound over the file as compressed NBT. A null compound writes nothing, and
     * write errors are dropped without telling the caller.
     */
    private static void saveData(NBTTagCompound comp, File file) {
	if (comp == null) {
	    return;
	}

	try (FileOutputStream stream = new FileOutputStream(file);) {
	    NBTCompressedStreamTools.a(comp, stream);
	} catch (Exception e) {
	}
    }

    /**
     * Resolves the player's data file through Util.getFile and delegates to the file version.
     */
    private static void saveData(NBTTagCompound comp, Player player) {
	if (comp == null) {
	    return;
	}
	saveData(comp, Util.getFile(player));
    }

    /**
     * Edits the data file directly and does not check whether the player is online.
     */
    @Override
    public void clearPotionEffects(Player player) {
	clearPotionEffects(Util.getFile(player));
    }

    public void clearPotionEffects(File file) {

	NBTTagCompound comp = getNBTTagC(file);
	if (comp == null) {
	    return;
	}
	// The whole ActiveEffects (active_effects from 1.20.5 on) list is dropped and the file is
	// written back.
	comp.r("ActiveEffects");
	comp.r("active_effects");
	saveData(comp, file);
    }

    @Override
    public void setPotionEffects(Player player, PotionEffect effect) {
	setPotionEffects(effect, Util.getFile(player));
    }

    /**
     * Updates the first entry whose Id matches the effect type's numeric id, or adds a new entry
     * when none matches, then saves the file. For example, with entry ids [1, 5] and effect id 5,
     * index 0 does not match, i moves to 1, that entry matches, and its fields are overwritten.
     */
    public void setPotionEffects(PotionEffect effect, File file) {
	NBTTagCompound comp = getNBTTagC(file);
	if (comp == null) {
	    return;
	}

	// Reads ActiveEffects as a list of compound tags, NBT type 10. The list is stored back under
	// the same key at the end of the method.
	NBTTagList effectsList = comp.c("ActiveEffects", 10);

	int i = 0;
	boolean updated = false;
	// i only advances on a mismatch, and a match leaves through break, so at most one entry is
	// changed.
	for (i = 0; i < effectsList.size();) {
	    NBTTagCompound effectCompound = effectsList.a(i);
	    if (effectCompound.f("Id") != effect.getType().getId()) {
		++i;
		continue;
	    }
	    updated = true;
	    // The flags are stored as 0 or 1 bytes. The amplifier is cast to a byte, so a value above
	    // 127 wraps: 200 is stored as -56.
	    effectCompound.a("Ambient", (byte) (effect.isAmbient() ? 1 : 0));
	    effectCompound.a("Amplifier", (byte) effect.getAmplifier());
	    effectCompound.a("Duration", effect.getDuration());
	    effectCompound.a("ShowParticles", (byte) (effect.hasParticles() ? 1 : 0));
	    effectsList.a(i, effectCompound);
	    break;
	}
	// A new entry also gets Id, which the update branch leaves untouched because it already
	// matched.
	if (!updated) {
	    NBTTagCompound originalEffect = new NBTTagCompound();
	    originalEffect.a("Ambient", (byte) (effect.isAmbient() ? 1 : 0));
	    originalEffect.a("Amplifier", (byte) effect.getAmplifier());
	    originalEffect.a("Duration", effect.getDuration());
	    originalEffect.a("Id", (byte) effect.getType().getId());
	    originalEffect.a("ShowParticles", (byte) (effect.hasParticles() ? 1 : 0));
	    effectsList.add(originalEffect);
	}
	comp.a("ActiveEffects", effectsList);

	saveData(comp, file);
    }

    @Override
    public void relightChunk(Chunk chunk) {
    }

    @Override
    public void resendChunk(Chunk chunk, Player p) {
    }

    @Override
    public void unloadChunk(Chunk chunk, Player p) {
    }

    @Override
    public void updateCollisions(Player player, boolean team, boolean players) {
    }

    public static void sendPacket(Player player, PacketPlayOutScoreboardTeam packet) {
	((CraftPlayer) player).getHandle().f.b(packet);
    }

    /**
     * Returns the inventory held in a shulker box item's block-state meta. Returns null for any
     * other material, for meta that is not BlockStateMeta or whose state is not a ShulkerBox, and
     * when any error is thrown.
     */
    public Inventory getShulkerInv(ItemStack item) {

	if (!CMIMaterial.get(item).isShulkerBox()) {
	    return null;
	}

	try {

	    ItemMeta im = item.getItemMeta();
	    if (!(im instanceof BlockStateMeta)) {
		return null;
	    }
	    BlockStateMeta bim = (BlockStateMeta) im;
	    if (!(bim.getBlockState() instanceof ShulkerBox)) {
		return null;
	    }
	    ShulkerBox shulker = (ShulkerBox) bim.getBlockState();
	    return shulker.getInventory();

	} catch (Throwable e) {
	}
	return null;

    }

    /**
     * Returns null when the block's material is not a shulker box or its state is not a
     * ShulkerBox, and otherwise returns that state's inventory.
     */
    public Inventory getShulkerInv(Block b) {
	if (!CMIMaterial.get(b).isShulkerBox())
	    return null;

	if (!(b.getState() instanceof ShulkerBox))
	    return null;

	ShulkerBox shulker = (ShulkerBox) b.getState();
	if (shulker.getInventory() == null)
	    return null;

	return shulker.getInventory();
    }

    /**
     * Reads Spigot.ticksLived from the saved file as a single top-level key whose name contains a
     * dot. Returns 0 for a null UUID, for a missing or unreadable file, and when the key check
     * fails.
     */
    @Override
    public int getTickLived(UUID uuid) {
	if (uuid == null)
	    return 0;

	NBTTagCompound comp = getNBTTagC(uuid);
	if (comp == null)
	    return 0;

	if (!comp.e("Spigot.ticksLived"))
	    return 0;

	return comp.h("Spigot.ticksLived");
    }

    /**
     * Runs the resurrection sequence using a fresh totem of undying item.
     */
    @Override
    public void showResurection(Player pl) {
	showResurection(pl, new ItemStack(Material.TOTEM_OF_UNDYING));
    }

    private static void showResurection(Player pl, ItemStack item) {
	CraftPlayer cpl = ((CraftPlayer) pl);
	EntityPlayer epl = cpl.getHandle();

	if (epl instanceof EntityPlayer) {
	    epl.b(StatisticList.c.b(Items.sw));
	    CriterionTriggers.C.a(epl, CraftItemStack.asNMSCopy(item));
	}

	// Health is set to exactly 1, whatever the player had before.
	pl.setHealth(1D);

	// Every active effect is removed first, so the configured effects below replace the old ones
	// instead of stacking with them.
	for (PotionEffect f : pl.getActivePotionEffects()) {
	    pl.removePotionEffect(f.getType());
	}

	// Durations are taken as seconds and multiplied by 20 ticks, so 5 gives 100 ticks. Amplifier 1
	// is level II, and a duration of 0 or less skips that effect.
	if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0)
	    pl.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, CMI.getInstance().getTotemManager().getFireResistanceDuration() * 20, 1));

	if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0)
	    pl.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, CMI.getInstance().getTotemManager().getAbsorbtionDuration() * 20, 1));

	if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0)
	    pl.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, CMI.getInstance().getTotemManager().getRegenerationDuration() * 20, 1));

	pl.playEffect(EntityEffect.TOTEM_RESURRECT);
    }

    /**
     * Only String, Short and Byte values are written; a value of any other type leaves the tag
     * unchanged.
     */
    @Override
    public void setEntityTag(org.bukkit.entity.Entity entity, String key, Object value) {
	NBTTagCompound tag = new NBTTagCompound();
	CraftEntity craftEntity = (CraftEntity) entity;
	Entity ee = craftEntity.getHandle();
	NBTTagCompound comp = ee.f(tag);

	if (value instanceof String)
	    comp.a(key, (String) value);
	else if (value instanceof Short)
	    comp.a(key, (short) value);
	else if (value instanceof Byte)
	    comp.a(key, (byte) value);

	ee.g(tag);
    }

    private static IRegistryCustom getRegistry() {
	CraftServer server = (CraftServer) Bukkit.getServer();
	server.getServer();
	return DedicatedServer.getDefaultRegistryAccess();
    }

    /**
     * Removes the enchantment by key from the ench list first and, if nothing was removed there,
     * from a Bukkit copy of the item. Returns the changed item, or null when the item had no such
     * enchantment or when an error is thrown.
     */
    @Override
    public ItemStack removeEnchantNbt(ItemStack Bitem, Enchantment ench) {
	net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(Bitem);
	if (nmsStack == null)
	    return null;
	try {
	    // Only the key part of the namespaced key is used, and it is compared case-insensitively
	    // with each entry's id, for example sharpness.
	    String enchKey = ench.getKey().getKey();

	    NBTTagCompound tag = (NBTTagCompound) nmsStack.a(getRegistry());

	    boolean changed = false;

	    if (tag != null && tag.e("ench")) {
		NBTTagList currentEnchants = tag.c("ench", 10);
		// Only the first matching entry is removed, because the loop breaks right after it.
		for (int i = 0; i < currentEnchants.size(); i++) {
		    NBTTagCompound enchCompound = currentEnchants.a(i);
		    if (enchCompound.l("id").equalsIgnoreCase(enchKey)) {
			currentEnchants.remove(i);
			changed = true;
			break;
		    }
		}
		if (changed) {
		    tag.a("ench", currentEnchants);
		}

		nmsStack.b(getRegistry(), tag);
	    }

	    // Returns null when nothing was removed, not the unchanged item. Items saved since 1.20.5
	    // keep their enchantments in components, not in "ench", so those are removed from a copy.
	    if (!changed) {
		ItemStack copy = Bitem.clone();
		// removeEnchantment returns the level it removed, so Sharpness III gives 3 and the copy is
		// returned, while 0 means the copy never had the enchantment.
		return copy.removeEnchantment(ench) > 0 ? copy : null;
	    }

	    return CraftItemStack.asBukkitCopy(nmsStack);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Stores the list under nbtKey in the item's persistent data, or removes the key when options
     * is null. save is called before returning, and the same item instance is returned.
     */
    @Override
    public ItemStack setNBTList(ItemStack item, String nbtKey, List<String> options) {

	CMIItemPersistentDataContainer cont = new CMIItemPersistentDataContainer(item);

	if (options == null) {
	    cont.remove(nbtKey);
	} else {
	    cont.set(nbtKey, options);
	}

	cont.save();

	return item;
    }

    /**
     * Uses Bukkit's invulnerable flag as god mode; returns false only for a null player.
     */
    @Override
    public boolean changeGodMode(Player player, boolean god) {
	if (player == null)
	    return false;
	player.setInvulnerable(god);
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

    /**
     * Looks the name up in the server's command map and returns whatever the map gives, including
     * for unknown names.
     */
    @Override
    public Command getCommand(String cmd) {
	return ((CraftServer) Bukkit.getServer()).getCommandMap().getCommand(cmd);
    }

    /**
     * Builds an invisible, gravity-free, baseplate-free marker armor stand that is not added to
     * the world here; it only supplies an entity id and metadata for packets.
     */
    private static EntityArmorStand createStand(Location loc, String name, boolean icon) {
	double x = loc.getX();
	double z = loc.getZ();
	double y = loc.getY();

	// Icon stands are small and shifted by +0.05 x, -0.2 z and -0.3 y. Text stands only drop 0.45,
	// so a line at y=70 gets its stand at y=69.55.
	if (icon) {
	    x += 0.05;
	    z -= 0.2;
	    y -= 0.3;
	} else {
	    y -= (0.45);
	}

	EntityArmorStand holo = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), x, y, z);

	CraftArmorStand stand = (CraftArmorStand) holo.getBukkitEntity();
	stand.setVisible(false);
	stand.setArms(false);
	stand.setMarker(true);
	stand.setGravity(false);
	stand.setBasePlate(false);
	stand.setSmall(icon);

	if (icon) {
	    stand.setRightArmPose(new EulerAngle(-15.0, -45.0, 0.0));
	}

	if (name != null && !name.isEmpty()) {
	    stand.setCustomName(CMIChatColor.translate(name));
	    // The name is shown only when visible text remains after colour codes and spaces are
	    // removed, so a name made only of colour codes or spaces stays hidden.
	    stand.setCustomNameVisible(!CMIChatColor.stripColor(name).isEmpty() && !name.replace(" ", "").isEmpty());
	} else {
	    stand.setCustomNameVisible(false);
	}
	return holo;
    }

    /**
     * Sends the stand's spawn and metadata packets to this one player, plus an equipment packet
     * when an item is given. The returned watcher keeps the id that updateHologram and
     * removeHologram need, and it is null if sending throws.
     */
    @Override
    public CMIDataWatcher spawnHologram(Player p, Location loc, String name, ItemStack item) {
	EntityArmorStand holo = createStand(loc, name, item != null);

	CraftPlayer cp = (CraftPlayer) p;

	try {

	    CraftEntity entity = holo.getBukkitEntity();
	    Location l = entity.getLocation();

	    PacketPlayOutSpawnEntity packet = new PacketPlayOutSpawnEntity(entity.getEntityId(), entity.getUniqueId(), l.getX(), l.getY(), l.getZ(), l.getPitch(), l.getYaw(),
	    	holo.aq(), 78, new Vec3D(0, 0, 0), 0);
	    cp.getHandle().f.b(packet);

	    int id = ((CraftArmorStand) holo.getBukkitEntity()).getEntityId();
	    // The metadata packet follows the spawn packet so the client already has the entity it
	    // applies to.
	    PacketPlayOutEntityMetadata packetmeta = new PacketPlayOutEntityMetadata(id, holo.au().c());

	    cp.getHandle().f.b(packetmeta);

	    if (item != null) {
		List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipmentList = Lists.newArrayList();
		equipmentList.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(item)));
		PacketPlayOutEntityEquipment equipmentPacket = new PacketPlayOutEntityEquipment(id, equipmentList);
		cp.getHandle().f.b(equipmentPacket);
	    }
	    // A line with an item is tagged staticIcon and a line without one plainText, matching the
	    // small, offset stand chosen in createStand.
	    return new CMIDataWatcher(id, holo, (item != null ? CMIHoloLineType.staticIcon : CMIHoloLineType.plainText));

	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }

    @Override
    public FakeInfo spawnClickable(Player p, Location loc, Object data, boolean onlineMode) {
	return null;
    }

    /**
     * Sends a destroy packet for the id to this player only; a null id sends nothing.
     */
    @Override
    public void removeHologram(Player player, Integer id) {
	if (id == null)
	    return;
	CraftPlayer cp = (CraftPlayer) player;
	try {

	    PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(new int[] { id });
	    cp.getHandle().f.b(packet);

	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Renames the stored stand, recomputes name visibility with the same rule as createStand, and
     * resends its metadata and an equipment packet for the given item. A null watcher, or one
     * whose stand is not an armor stand, is ignored.
     */
    @Override
    public void updateHologram(Player player, CMIDataWatcher holo, String customName, ItemStack item) {
	if (holo == null || !(holo.getStand() instanceof EntityArmorStand))
	    return;

	EntityArmorStand stand = (EntityArmorStand) holo.getStand();
	((CraftArmorStand) stand.getBukkitEntity()).setCustomNameVisible(customName != null && !customName.isEmpty() && !CMIChatColor.stripColor(customName).isEmpty() &&
	    !customName.replace(" ", "").isEmpty());
	// Only the first component returned by CraftChatMessage.fromString becomes the name.
	stand.b(CraftChatMessage.fromString(customName)[0]);

	// Updating floating text
	PacketPlayOutEntityMetadata packet = new PacketPlayOutEntityMetadata(holo.getId(), stand.au().c());
	CraftPlayer cp = (CraftPlayer) player;
	try {
	    cp.getHandle().f.b(packet);

	    // Updating item stack
	    List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipmentList = Lists.newArrayList();
	    equipmentList.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(item)));
	    PacketPlayOutEntityEquipment equipmentPacket = new PacketPlayOutEntityEquipment(holo.getId(), equipmentList);
	    cp.getHandle().f.b(equipmentPacket);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Delegates with glowing set to false.
     */
    @Override
    public CMIDataWatcher makeFloatingIcon(Player p, Location loc, ItemStack item) {
	return makeFloatingIcon(p, loc, item, false);
    }

    /**
     * Creates an item entity at loc and sends its spawn, metadata and a zero velocity packet to
     * this one player, so the client shows it hanging still. The entity is not added to the world
     * here.
     */
    @Override
    public CMIDataWatcher makeFloatingIcon(Player p, Location loc, ItemStack icon, boolean glowing) {

	EntityPlayer ep = ((CraftPlayer) p).getHandle();
	EntityItem floatingItem = new EntityItem(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ(),
	    CraftItemStack.asNMSCopy(icon), 0D, 0D, 0D);

	floatingItem.a_(loc.getX(), loc.getY(), loc.getZ());

	// Gravity and glowing are set before the metadata packet is built below, so the client
	// receives both flags.
	floatingItem.getBukkitEntity().setGravity(false);
	if (glowing) {
	    floatingItem.getBukkitEntity().setGlowing(true);
	}

	CraftEntity entity = floatingItem.getBukkitEntity();
	Location l = entity.getLocation();

	PacketPlayOutSpawnEntity packet = new PacketPlayOutSpawnEntity(entity.getEntityId(), entity.getUniqueId(), l.getX(), l.getY(), l.getZ(), l.getPitch(), l.getYaw(),
	    floatingItem.aq(), 78, new Vec3D(0, 0, 0), 0);
	ep.f.b(packet);

	PacketPlayOutEntityMetadata packetmeta = new PacketPlayOutEntityMetadata(entity.getEntityId(), floatingItem.au().c());

	ep.f.b(packetmeta);

	PacketPlayOutEntityVelocity velocity = new PacketPlayOutEntityVelocity(entity.getEntityId(), new Vec3D(0, 0, 0));
	ep.f.b(velocity);

	return new CMIDataWatcher(entity.getEntityId(), floatingItem, CMIHoloLineType.icon);
    }

    /**
     * Removes every textures property from the live profile and refreshes the player for viewers;
     * returns false only for a null player.
     */
    @Override
    public boolean clearSkin(Player player) {
	if (player == null)
	    return false;

	GameProfile gd = ((CraftPlayer) player).getProfile();
	if (gd != null) {
	    gd.getProperties().removeAll("textures");
	}

	updatePlayerViaPackets(player);

	return true;
    }

    /**
     * Refreshes how a player appears to others and to themselves on a later scheduler task. The
     * sequence resends player info, a respawn, the position, permissions and state. Players
     * without a CMI user are skipped, and a failure anywhere inside the task is printed.
     */
    @Override
    public void updatePlayerViaPackets(Player target) {
	CraftPlayer tp = (CraftPlayer) target;

	if (CMI.getInstance().getPlayerManager().getUser(target) == null)
	    return;

	CMIScheduler.runTask(CMI.getInstance(), () -> {

	    try {
		target.leaveVehicle();

		// Hiding and showing player again for everyone who can see them
		for (Player all : Bukkit.getOnlinePlayers()) {
		    if (all.getUniqueId().equals(target.getUniqueId()))
			continue;
		    if (all.canSee(target)) {
			all.hidePlayer(CMI.getInstance(), target);
			all.showPlayer(CMI.getInstance(), target);
		    }
		}

		EntityPlayer nmsPlayer = tp.getHandle();
		PlayerConnection pc = nmsPlayer.f;

		// The info entry is removed and then added again so clients reload the profile, including
		// a changed skin.
		pc.b(new ClientboundPlayerInfoRemovePacket(List.of(tp.getUniqueId())));
		pc.b(ClientboundPlayerInfoUpdatePacket.a(List.of(nmsPlayer)));

		try {

		    WorldServer world = nmsPlayer.y();

		    // A failure to build or send the respawn packet is printed, and the rest of the
		    // refresh still runs.
		    pc.b(new PacketPlayOutRespawn(nmsPlayer.b(world), (byte) 3));
		} catch (Throwable e) {
		    e.printStackTrace();
		}

		Location loc = target.getLocation();
		// The position packet uses the entity's current position and rotation with an empty
		// relative set, so the client is placed exactly where the server has the player.
		PositionMoveRotation posrot = PositionMoveRotation.a(nmsPlayer);

		PacketPlayOutPosition positionPacket = new PacketPlayOutPosition(target.getEntityId(), posrot, new HashSet<>());

		pc.b(positionPacket);

		DedicatedPlayerList dp = ((CraftServer) Bukkit.getServer()).getHandle();

		dp.a(nmsPlayer, ((CraftWorld) target.getLocation().getWorld()).getHandle());

		target.recalculatePermissions();
		dp.d(nmsPlayer);
		dp.e(nmsPlayer);

		nmsPlayer.z();

		// giveExp(0) and sendHealthUpdate resend the experience and health bars without changing
		// their values.
		target.giveExp(0);
		target.sendHealthUpdate();

		// Each active effect is sent again so the client shows it after the respawn.
		for (MobEffect effect : nmsPlayer.eB()) {
		    pc.b(new PacketPlayOutEntityEffect(nmsPlayer.aG(), effect, true));
		}

		target.updateInventory();
	    } catch (Throwable e) {
		e.printStackTrace();
	    }
	});
    }

    /**
     * Maps the Bukkit effect to a CMI particle by name and sets the amount to 0. fromBGR takes
     * blue, green and red in that order, so AWT red (255, 0, 0) is passed as (0, 0, 255) and stays
     * red.
     */
    public void playEffect(Player player, Location loc, Effect effect, Color color) {
	CMIEffectManager.CMIParticle particle = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());
	CMIEffect eff = new CMIEffect(particle);
	eff.setAmount(0);
	eff.setSpeed(1F);
	eff.setColor(org.bukkit.Color.fromBGR(color.getBlue(), color.getGreen(), color.getRed()));
	playEffect(player, loc, eff);
    }

    /**
     * count, offset and speed are passed through unchanged.
     */
    public void playEffect(Player player, Location loc, Effect effect, float width, float height, float depth, float speed, int count) {
	CMIEffectManager.CMIParticle particle = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());
	CMIEffect eff = new CMIEffect(particle);
	eff.setAmount(count);
	eff.setOffset(new Vector(width, height, depth));
	eff.setSpeed(speed);
	playEffect(player, loc, eff);
    }

    public void playEffect(Player player, Location loc, CMIEffectManager.CMIParticle particle, float width, float height, float depth, float speed, int count) {
	CMIEffect eff = new CMIEffect(particle);
	eff.setAmount(count);
	eff.setOffset(new Vector(width, height, depth));
	eff.setSpeed(speed);
	playEffect(player, loc, eff);
    }

    /**
     * Every playEffect overload ends here and hands the effect to CMILib's reflection manager.
     */
    public void playEffect(Player player, Location loc, CMIEffect effect) {
	CMILib.getInstance().getReflectionManager().playEffect(player, loc, effect);
    }

    /**
     * Returns false for players with 0 health, for dead players who are not spectators, and when
     * the handle's field f is null. Otherwise it closes the inventory, teleports within the world
     * through f or across worlds through a respawn, and returns true.
     */
    @Override
    public boolean forceTeleport(Player player, Location target) {

	CraftPlayer p = (CraftPlayer) player;
	EntityPlayer entityPlayer = p.getHandle();

	// A dead spectator with health above 0 passes this check, while 0 health is always refused.
	if (p.getHealth() == 0 || (p.isDead() && !p.getGameMode().equals(GameMode.SPECTATOR))) {
	    return false;
	}
	if (entityPlayer.f == null)
	    return false;
	p.closeInventory();

	if (p.getLocation().getWorld() == target.getWorld()) {

	    // On Folia the teleport is scheduled on the player's entity scheduler, and true is
	    // returned before it has run.
	    if (Version.isFolia()) {
		CMIScheduler.runAtEntity(CMI.getInstance(), p, () -> {
		    entityPlayer.f.teleport(target);
		});
		return true;
	    }
	    entityPlayer.f.teleport(target);
	} else {
	    try {
		if (Version.isFolia()) {
		    CMI.getInstance().getTeleportHandler().teleportPlayer(p, target, false);
		    return true;
		}

		((CraftServer) Bukkit.getServer()).getHandle().respawn(entityPlayer, true, Entity.RemovalReason.a, PlayerRespawnEvent.RespawnReason.PLUGIN, target);
	    } catch (Throwable e) {
		CMIMessages.consoleMessage("&5Try updating server to fix this issue.");
		e.printStackTrace();
	    }
	}

	return true;

    }

    /**
     * Sets the box to the block's collision shape bounds. Air, and shapes that fail the check
     * below, get min (1,1,1) and max (0,0,0), with min above max on every axis. A
     * NoSuchMethodError returns the box as it stood at that point.
     */
    @Override
    public CMIHitBox getBlockHitBox(CMIHitBox box) {
	try {
	    Block block = box.getBlock();
	    if (block == null)
		return box;

	    if (CMIMaterial.isAir(block.getWorld().getBlockData(block.getLocation()).getMaterial())) {
		box.setMin(new Vector(1, 1, 1));
		box.setMax(new Vector(0, 0, 0));
	    } else {
		BlockPosition bp = new BlockPosition(block.getX(), block.getY(), block.getZ());
		CraftWorld cw = (CraftWorld) block.getWorld();
		WorldServer w = cw.getHandle();
		VoxelShape vs = w.a_(bp).b(w, bp);
		if (!vs.c()) {
		    AxisAlignedBB ab = vs.a();
		    box.setMin(new Vector(ab.a(EnumDirection.EnumAxis.a), ab.a(EnumDirection.EnumAxis.b), ab.a(EnumDirection.EnumAxis.c)));
		    box.setMax(new Vector(ab.b(EnumDirection.EnumAxis.a), ab.b(EnumDirection.EnumAxis.b), ab.b(EnumDirection.EnumAxis.c)));
		} else {
		    box.setMin(new Vector(1, 1, 1));
		    box.setMax(new Vector(0, 0, 0));
		}
	    }
	} catch (NoSuchMethodError e) {
	}
	return box;
    }

    /**
     * Copies the entity's bounding box, the first three fields as min x, y, z and the last three
     * as max. A null entity gets min (1,1,1) and max (0,0,0), and a NoSuchMethodError returns the
     * box unchanged.
     */
    @Override
    public CMIHitBox getEntityHitBox(CMIHitBox box) {
	try {
	    org.bukkit.entity.Entity eb = box.getEntity();
	    if (eb == null) {
		box.setMin(new Vector(1, 1, 1));
		box.setMax(new Vector(0, 0, 0));
		return box;
	    }
	    CraftEntity ce = (CraftEntity) eb;
	    Entity e = ce.getHandle();
	    AxisAlignedBB ab = e.cR();
	    box.setMin(new Vector(ab.a, ab.b, ab.c));
	    box.setMax(new Vector(ab.d, ab.e, ab.f));
	} catch (NoSuchMethodError e) {
	}

	return box;
    }

    /**
     * Clamps the range to 1..120, so 0 becomes 1 and 500 becomes 120. It ray traces from the eye
     * and falls back to getTargetBlock when the trace returns null.
     */
    @Override
    public Block getBlockLookingAt(Player player, int StartingDistance, boolean ignoreFluid) {
	if (player == null)
	    return null;

	int maxRange = StartingDistance;

	maxRange = maxRange < 1 ? 1 : maxRange;
	maxRange = maxRange > 120 ? 120 : maxRange;

	Location loc = player.getEyeLocation();
	loc.add(loc.getDirection().normalize().multiply(maxRange).normalize().multiply(0.75));

	// ignoreFluid true traces with FluidCollisionMode.ALWAYS, and false traces with NEVER.
	RayTraceResult ray = player.rayTraceBlocks(maxRange, ignoreFluid ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);

	Block ch = null;
	if (ray == null)
	    ch = player.getTargetBlock(null, maxRange);
	else
	    ch = ray.getHitBlock();

	return ch;
    }

    private boolean informed = false;

    /**
     * Traces from start toward end over the distance between them and returns the hit block, or
     * null when nothing is hit. Equal start and end give a zero vector, which normalize turns into
     * NaN components.
     */
    @Override
    public Block getBlockLookingAt(World w, Vector start, Vector end, boolean ignoreFluid) {
	Vector dir = end.clone().subtract(start).normalize();
	double dis = start.distance(end);
	RayTraceResult ray = w.rayTraceBlocks(start.toLocation(w), dir, dis, ignoreFluid ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);
	return ray == null ? null : ray.getHitBlock();
    }

}
