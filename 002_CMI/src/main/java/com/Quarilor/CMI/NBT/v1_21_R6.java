/*
 * Implements the NMS bridge for one version of the server internals. It reads and rewrites the
 * saved data files of players who are offline, as NBT compounds holding location, potion effects
 * and ticks lived. It builds offline and fake player handles, and sends per-player packets that
 * show client-side holograms and floating item icons. File edits follow a load, modify and save
 * path: getNBTTagC reads the compound, a setter changes keys, and saveData writes the whole
 * compound back to the same file. Hologram methods return a CMIDataWatcher holding the entity id
 * and handle, which updateHologram and removeHologram later use to address the same client-side
 * entity. Other methods cover teleports, block and entity hit boxes, and ray-traced block lookup.
 */
package com.Quarilor.CMI.NBT;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIHitBox;
import com.Quarilor.CMI.Containers.CMIPlayerConnection;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Holograms.CMIDataWatcher;
import com.Quarilor.CMI.Modules.Holograms.CMIHoloLineType;
import com.Quarilor.CMI.Modules.Packets.FakeInfo;
import com.Quarilor.CMI.utils.Util;
import com.destroystokyo.paper.profile.PlayerProfile;
import com.google.common.collect.Lists;
import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.UUID;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Messages.CMIMessages;
import net.Quarilor.CMILib.PersistentData.CMIItemPersistentDataContainer;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Version;
import net.minecraft.advancements.CriterionTriggers;
import net.minecraft.core.BlockPosition;
import net.minecraft.core.EnumDirection;
import net.minecraft.nbt.NBTCompressedStreamTools;
import net.minecraft.nbt.NBTReadLimiter;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagFloat;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.stats.StatisticList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.entity.item.EntityItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.Vec3D;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.EntityEffect;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.Command;
import org.bukkit.craftbukkit.v1_21_R6.CraftServer;
import org.bukkit.craftbukkit.v1_21_R6.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R6.entity.CraftArmorStand;
import org.bukkit.craftbukkit.v1_21_R6.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R6.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R6.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_21_R6.util.CraftChatMessage;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * The hologram and icon methods create entity handles that exist only to build packets. The file
 * methods load, change and save a full compound on each call.
 */
public class v1_21_R6 implements NMS {

    /**
     * Builds a player object for a user who is not online by creating a new handle with the user's
     * UUID and name, then calling loadData so the object reflects the saved file. Returns null
     * before the plugin is fully loaded, for fake accounts, for users with no stored name, and
     * when the data file is missing or unreadable. Any throwable during construction is printed
     * and also gives null.
     */
    @Override
    public Player getPlayer(CMIUser user) {
	if (!CMI.getInstance().isFullyLoaded() || user.isFakeAccount() || user.getName(false) == null) {
	    return null;
	}

	File file = Util.getFile(user.getUniqueId());
	if (file == null || !file.canRead() || !file.exists()) {
	    return null;
	}

	try {
	    MinecraftServer minecraftServer = ((CraftServer) Bukkit.getServer()).getServer();

	    GameProfile gameProfile = new GameProfile(user.getUniqueId(), user.getName(false));
	    // The last logout location picks the world the handle is created in; without one, or when
	    // its world is missing, the world from minecraftServer.aL() is used instead.
	    Location loc = user.getLogOutLocation();
	    WorldServer world = null;

	    if (loc != null && loc.getWorld() != null)
		world = ((CraftWorld) loc.getWorld()).getHandle();
	    else
		world = minecraftServer.aL();

	    ClientInformation clientInformation = ClientInformation.a();

	    EntityPlayer ep = new EntityPlayer(minecraftServer, world, gameProfile, clientInformation);
	    Player target = ep.getBukkitEntity();
	    if (target == null)
		return null;

	    // loadData must run after the handle exists, since it is what fills the object's state
	    // from the saved file; before it, the object carries only UUID and name.
	    target.loadData();
	    return target;
	} catch (Throwable e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Creates a handle for the plugin's configured fake user and grants it operator status,
     * returning null if construction throws. UUID and name both come from the player manager, so
     * repeated calls build separate handles for the same identity.
     */
    @Override
    public Player createFakeOperator() {
	try {
	    com.mojang.authlib.GameProfile gameProfile = new com.mojang.authlib.GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(),
		CMI.getInstance().getPlayerManager().getFakeUserName());

	    MinecraftServer minecraftServer = ((CraftServer) Bukkit.getServer()).getServer();
	    WorldServer worldServer = minecraftServer.aL();
	    ClientInformation clientInformation = ClientInformation.a();

	    EntityPlayer ep = new EntityPlayer(minecraftServer, worldServer, gameProfile, clientInformation);
	    Player target = ep.getBukkitEntity();
	    target.setOp(true);
	    return target;
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Detaches a handle built for an offline player, in this order: the world call with removal
     * reason d, the call through U(), removal from the server's list k, then removal from the
     * scoreboard manager. Null or online players are left untouched, and failures are printed only
     * on a test server.
     */
    @Override
    public void unloadData(Player player) {

	try {
	    if (player == null || player.isOnline())
		return;

	    EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();

	    if (entityPlayer == null)
		return;

	    WorldServer nmsWold = entityPlayer.A();
	    if (nmsWold == null)
		return;

	    nmsWold.a(entityPlayer, Entity.RemovalReason.d);
	    entityPlayer.U().a();
	    ((MinecraftServer) ((CraftServer) Bukkit.getServer()).getServer()).am().k.remove(entityPlayer);

	    ((CraftServer) Bukkit.getServer()).getScoreboardManager().removePlayer(entityPlayer.getBukkitEntity());
	} catch (Throwable e) {
	    if (Version.isTestServer())
		e.printStackTrace();
	}
    }

    /**
     * Reads the compound from the file using the limiter from NBTReadLimiter.a(); on any throwable
     * the trace is printed and null is returned, so callers treat null as no data.
     */
    public NBTTagCompound getNBTTagC(File file) {
	NBTTagCompound nbt = null;
	try {
	    nbt = NBTCompressedStreamTools.a(file.toPath(), NBTReadLimiter.a());
	} catch (Throwable e) {
	    e.printStackTrace();
	}
	return nbt;
    }

    /**
     * Resolves the player's data file by UUID and returns null when it does not exist, before any
     * read is tried.
     */
    public NBTTagCompound getNBTTagC(UUID uuid) {
	File file = Util.getFile(uuid);
	if (!file.exists())
	    return null;
	return getNBTTagC(file);
    }

    /**
     * Rebuilds the world UUID from the two stored longs, so most 5 and least 7 become new UUID(5,
     * 7), and asks the util manager for that world's name; unreadable file data gives null.
     */
    @Override
    public String getWorldName(File file) {
	NBTTagCompound c = getNBTTagC(file);

	if (c == null) {
	    return null;
	}
	UUID uuid = new UUID(getUUIDWorldMost(c), getUUIDWorldLeast(c));

	return CMI.getInstance().getUtilManager().getWorldName(uuid);
    }

    /**
     * Load, rewrite and save all use the same file; if the file cannot be read, nothing is
     * written.
     */
    @Override
    public void setMiscLocation(File file, Location loc) {
	NBTTagCompound c = getNBTTagC(file);
	if (c == null)
	    return;
	saveData(setMiscLocation(loc, c), file);
    }

    /**
     * Only offline players are edited here; for online players the call returns without effect.
     * The file is found by UUID for reading and by Player for writing, both through Util.getFile.
     */
    @Override
    public void setMiscLocation(Player player, Location loc) {
	if (player.isOnline())
	    return;

	NBTTagCompound c = getNBTTagC(player.getUniqueId());
	if (c == null)
	    return;
	saveData(setMiscLocation(loc, c), player);
    }

    /**
     * Stores the two halves of the world UUID under separate long keys; getUUIDWorldMost and
     * getUUIDWorldLeast read them back as the pair that getWorldName recombines.
     */
    private static NBTTagCompound setLocationWorld(NBTTagCompound c, long world_UUIDLeast, long world_UUIDMost) {
	c.a("WorldUUIDLeast", world_UUIDLeast);
	c.a("WorldUUIDMost", world_UUIDMost);
	return c;
    }

    /**
     * Gets first portion of a world UUID
     *
     * @param c NBTTagCompound
     * @return first portion of a world UUID
     */
    private static long getUUIDWorldMost(NBTTagCompound c) {
	return c.f("WorldUUIDMost").get();
    }

    /**
     * Gets second portion of a world UUID
     *
     * @param c NBTTagCompound
     * @return second portion of a world UUID
     */
    private static long getUUIDWorldLeast(NBTTagCompound c) {
	return c.f("WorldUUIDLeast").get();
    }

    /**
     * Writes the whole location into the compound in four parts: the world UUID, a Dimension
     * string, the Pos list and the Rotation list. The dimension text is "minecraft:" plus the
     * environment enum name, so a NORMAL world gives "minecraft:NORMAL". Returns the same compound
     * it was given, ready for saveData.
     */
    public NBTTagCompound setMiscLocation(Location loc, NBTTagCompound c) {
	c = setLocationWorld(c, loc.getWorld().getUID().getLeastSignificantBits(), loc.getWorld().getUID().getMostSignificantBits());
	c.a("Dimension", "minecraft:" + loc.getWorld().getEnvironment().name());
	c = setLocationPosition(c, loc.getX(), loc.getY(), loc.getZ());
	c = setLocationView(c, loc.getYaw(), loc.getPitch());
	return c;
    }

    /**
     * Pos is a three-element double list in x, y, z order, put under the Pos key.
     */
    private static NBTTagCompound setLocationPosition(NBTTagCompound c, double x, double y, double z) {
	NBTTagList pos = new NBTTagList();
	pos.add(NBTTagDouble.a(x));
	pos.add(NBTTagDouble.a(y));
	pos.add(NBTTagDouble.a(z));
	c.a("Pos", pos);
	return c;
    }

    /**
     * Rotation holds yaw first and pitch second as floats, so yaw 90 and pitch -10 become [90.0,
     * -10.0].
     */
    private static NBTTagCompound setLocationView(NBTTagCompound c, float yaw, float pitch) {
	NBTTagList rotation = new NBTTagList();
	rotation.add(NBTTagFloat.a(yaw));
	rotation.add(NBTTagFloat.a(pitch));
	c.a("Rotation", rotation);
	return c;
    }


    private static void saveData(NBTTagCompound c, File file) {
	if (c == null)
	    return;
	// The whole compound replaces the file contents; any exception is printed.
	try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
	    NBTCompressedStreamTools.a(c, fileOutputStream);
	} catch (Exception localException) {
	    localException.printStackTrace();
	}
    }

    /**
     * A null compound is dropped here as well, so no file is opened for it.
     */
    private static void saveData(NBTTagCompound c, Player player) {
	if (c == null)
	    return;

	saveData(c, Util.getFile(player));
    }

    /**
     * This call edits only the data file, even while the player is online.
     */
    @Override
    public void clearPotionEffects(Player player) {
	clearPotionEffects(Util.getFile(player));
    }

    /**
     * Both key spellings are removed, so the effect list is cleared whichever one the file uses.
     */
    public void clearPotionEffects(File file) {
	NBTTagCompound c = getNBTTagC(file);
	if (c == null)
	    return;

	c.r("ActiveEffects");
	c.r("active_effects");

	saveData(c, file);
    }

    @Override
    public void setPotionEffects(Player player, PotionEffect effect) {
	setPotionEffects(effect, Util.getFile(player));
    }

    /**
     * Updates or adds one effect in the file's ActiveEffects list, matching entries by their
     * numeric Id against the effect type's id. The first match gets Ambient, Amplifier, Duration
     * and ShowParticles rewritten and the loop stops there, so later entries with the same Id stay
     * as they were. Without a match, a new entry is appended with all five keys, and Id and
     * Amplifier are narrowed to bytes; an amplifier of 300 would be stored as 44.
     */
    public void setPotionEffects(PotionEffect effect, File file) {
	NBTTagCompound c = getNBTTagC(file);
	if (c == null)
	    return;

	NBTTagList list = c.p("ActiveEffects");

	boolean exists = false;
	for (int i = 0; i < list.size(); ++i) {
	    NBTTagCompound loop = list.a(i).get();

	    int id = loop.e("Id").get();
	    if (id != effect.getType().getId())
		continue;

	    exists = true;

	    loop.a("Ambient", (byte) (effect.isAmbient() ? 1 : 0));
	    loop.a("Amplifier", (byte) effect.getAmplifier());
	    loop.a("Duration", effect.getDuration());
	    loop.a("ShowParticles", (byte) (effect.hasParticles() ? 1 : 0));

	    // The rewritten compound is set back at index i, so the list holds the updated entry.
	    list.a(i, loop);

	    break;
	}

	if (!exists) {
	    NBTTagCompound entry = new NBTTagCompound();
	    entry.a("Ambient", (byte) (effect.isAmbient() ? 1 : 0));
	    entry.a("Amplifier", (byte) effect.getAmplifier());
	    entry.a("Duration", effect.getDuration());
	    entry.a("Id", (byte) effect.getType().getId());
	    entry.a("ShowParticles", (byte) (effect.hasParticles() ? 1 : 0));
	    list.add(entry);
	}

	// The list is stored back under ActiveEffects and then the whole compound is written to the
	// file.
	c.a("ActiveEffects", list);
	saveData(c, file);
    }

    @Override
    public void relightChunk(Chunk chunk) {
    }

    @Override
    public void resendChunk(Chunk chunk, Player player) {
    }

    @Override
    public void unloadChunk(Chunk chunk, Player player) {
    }

    @Override
    public void updateCollisions(Player player, boolean full, boolean remove) {
    }

    /**
     * Every packet in this class is sent through this helper to the single player passed in, so
     * only that player receives it.
     */
    private static void sendPacket(Player player, Packet<?> packet) {
	((EntityPlayer) ((CraftPlayer) player).getHandle()).g.b(packet);
    }

    /**
     * Returns the inventory of a shulker box item through its block state meta. Gives null when
     * the material is not a shulker box, when the meta or state is of another type, or when any
     * throwable occurs, which is swallowed without output.
     */
    public Inventory getShulkerInv(ItemStack itemStack) {
	if (!CMIMaterial.get(itemStack).isShulkerBox())
	    return null;

	try {
	    ItemMeta itemMeta = itemStack.getItemMeta();
	    if (!(itemMeta instanceof BlockStateMeta)) {
		return null;
	    }
	    BlockStateMeta blockStateMeta = (BlockStateMeta) itemMeta;
	    BlockState blockState = blockStateMeta.getBlockState();
	    if (!(blockState instanceof ShulkerBox)) {
		return null;
	    }
	    return ((ShulkerBox) blockState).getInventory();
	} catch (Throwable e) {
	}
	return null;
    }

    /**
     * Block form of the lookup: returns null unless the block is a shulker box material whose
     * state is a ShulkerBox with a non-null inventory.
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
     * Reads the ticks-lived value from the player's data file. A null UUID, a missing or
     * unreadable file, or a failed key check on the compound all give 0.
     */
    @Override
    public int getTickLived(UUID uuid) {
	if (uuid == null)
	    return 0;

	NBTTagCompound c = getNBTTagC(uuid);

	if (c == null || !c.b("Spigot.ticksLived"))
	    return 0;

	return c.e("Spigot.ticksLived").get();
    }

    @Override
    public void showResurection(Player player) {
	showResurection(player, new ItemStack(Material.TOTEM_OF_UNDYING));
    }

    /**
     * Plays the totem resurrection on a live player. It updates a statistic and fires a criterion
     * trigger with a copy of the item, sets health to 1, removes every active effect, then adds
     * the configured effects and plays the totem animation. Each configured duration is in seconds
     * and is multiplied by 20 into ticks, so 40 becomes 800. A duration of 0 or less skips that
     * effect, and all three effects use amplifier 1.
     */
    private static void showResurection(Player player, ItemStack item) {

	EntityPlayer entityPlayer = (EntityPlayer) ((CraftPlayer) player).getHandle();

	if (entityPlayer instanceof EntityPlayer) {
	    EntityPlayer entityplayer = entityPlayer;
	    entityplayer.b(StatisticList.c.b(Items.sw));
	    net.minecraft.world.item.ItemStack stack = CraftItemStack.asNMSCopy(item);
	    CriterionTriggers.C.a(entityplayer, stack);
	}

	player.setHealth(1.0);

	// Effects are cleared before the configured ones are added, so the player ends with only the
	// effects added below.
	for (PotionEffect p : player.getActivePotionEffects()) {
	    player.removePotionEffect(p.getType());
	}

	if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0)
	    player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, CMI.getInstance().getTotemManager().getFireResistanceDuration() * 20, 1));
	if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0)
	    player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, CMI.getInstance().getTotemManager().getAbsorbtionDuration() * 20, 1));
	if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0)
	    player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, CMI.getInstance().getTotemManager().getRegenerationDuration() * 20, 1));

	player.playEffect(EntityEffect.TOTEM_RESURRECT);
    }

    @Override
    public void setEntityTag(org.bukkit.entity.Entity entity, String path, Object val) {
	NBTTagCompound c = new NBTTagCompound();
	net.minecraft.world.entity.Entity s = ((CraftEntity) entity).getHandle();
    }

    @Override
    public ItemStack removeEnchantNbt(ItemStack item, Enchantment ench) {
	return item.removeEnchantment(ench) > 0 ? item : null;
    }

    @Override
    public ItemStack setNBTList(ItemStack itemStack, String path, List<String> vals) {
	// Writes the list under path in the item's persistent data container, or removes it when vals
	// is null. save() must run for the change to reach the item, and the same ItemStack instance
	// is returned.
	CMIItemPersistentDataContainer container = new CMIItemPersistentDataContainer(itemStack);
	if (vals == null) {
	    container.remove(path);
	} else {
	    container.set(path, vals);
	}
	container.save();
	return itemStack;
    }

    /**
     * Uses Bukkit invulnerability as god mode; false is returned only for a null player.
     */
    @Override
    public boolean changeGodMode(Player player, boolean godMode) {
	if (player == null)
	    return false;
	player.setInvulnerable(godMode);
	return true;
    }

    @Override
    public boolean getGodMode(Player player) {
	return player.isInvulnerable();
    }

    @Override
    public void updateExpBar(Player player) {
	// Resends the current experience progress to the client without changing it.
	player.sendExperienceChange(player.getExp());
    }

    @Override
    public Command getCommand(String label) {
	return ((CraftServer) Bukkit.getServer()).getCommandMap().getCommand(label);
    }

    /**
     * Builds an unspawned armor stand for one hologram line. A text line is shifted down by 0.45,
     * and a small icon stand by +0.05 on x, -0.2 on z and -0.30 on y, so a line at y 64.0 ends at
     * 63.55 and an icon line at 63.70. The stand is invisible, a marker, armless, gravity-free and
     * without a base plate, and small stands also get a right arm pose.
     */
    private static EntityArmorStand createStand(Location loc, String text, boolean isSmall) {
	double x = loc.getX();
	double z = loc.getZ();
	double y = loc.getY();

	if (isSmall) {
	    x = x + 0.05D;
	    z = z - 0.2D;
	    y = y - 0.30D;
	} else {
	    y = y - 0.45D;
	}

	EntityArmorStand stand = new EntityArmorStand((net.minecraft.world.level.World) ((CraftWorld) loc.getWorld()).getHandle(), x, y, z);

	CraftArmorStand craftStand = (CraftArmorStand) stand.getBukkitEntity();
	craftStand.setVisible(false);
	craftStand.setArms(false);
	craftStand.setMarker(true);
	craftStand.setGravity(false);
	craftStand.setBasePlate(false);
	craftStand.setSmall(isSmall);
	if (isSmall)
	    craftStand.setRightArmPose(new EulerAngle(-15.0D, -45.0D, 0.0D));

	// The name is shown only when the text still has characters after colors are stripped and
	// after spaces are removed, so a line of only spaces keeps the name hidden.
	if (text == null || text.isEmpty()) {
	    craftStand.setCustomNameVisible(false);
	} else {
	    craftStand.setCustomName(CMIChatColor.translate(text));
	    craftStand.setCustomNameVisible(!CMIChatColor.stripColor(text).isEmpty() && !text.replace(" ", "").isEmpty());
	}
	return stand;

    }

    /**
     * Shows a hologram line to one player through packets only: spawn first, then metadata built
     * from the stand, then, when an icon is given, an equipment packet carrying a copy of the
     * icon. The stand is not added to the world here. The returned watcher keeps the entity id and
     * the stand for later updates and removal, typed staticIcon with an icon and plainText
     * without. On an exception the trace is printed and null is returned.
     */
    @Override
    public CMIDataWatcher spawnHologram(Player player, Location loc, String line, ItemStack icon) {
	EntityArmorStand stand = createStand(loc, line, icon != null);
	try {
	    CraftEntity craftEntity = (CraftEntity) stand.getBukkitEntity();

	    Location newLoc = craftEntity.getLocation();

	    Packet spawnStand = new PacketPlayOutSpawnEntity(craftEntity.getEntityId(), craftEntity.getUniqueId(), newLoc.getX(), newLoc.getY(), newLoc.getZ(), newLoc.getPitch(), newLoc
		.getYaw(), stand.ax(), 78, new Vec3D(0, 0, 0), 0);

	    sendPacket(player, spawnStand);

	    // This id equals the one used in the spawn packet, so the metadata and equipment packets
	    // address the same client-side entity.
	    int id = ((CraftArmorStand) stand.getBukkitEntity()).getEntityId();
	    Packet metadata = getEntityMetaDataPacket(id, stand);
	    sendPacket(player, metadata);

	    if (icon != null) {
		List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = Lists.newArrayList();
		net.minecraft.world.item.ItemStack content = CraftItemStack.asNMSCopy(icon);
		list.add(Pair.of(EnumItemSlot.a, content));
		Packet eq = new PacketPlayOutEntityEquipment(id, list);
		sendPacket(player, eq);
	    }

	    return new CMIDataWatcher(id, stand, icon != null ? CMIHoloLineType.staticIcon : CMIHoloLineType.plainText);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	return null;
    }

    @Override
    public FakeInfo spawnClickable(Player player, Location loc, Object type, boolean debug) {
	return null;
    }

    /**
     * Removes a line by sending a destroy packet for its id to the player; a null id does nothing.
     */
    @Override
    public void removeHologram(Player player, Integer id) {
	if (id == null)
	    return;

	try {
	    PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(new int[] { id });
	    sendPacket(player, packet);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * Cached reflected constructor shared by all instances; getEntityMetaDataPacket resolves it on
     * first use.
     */
    private static Constructor<?> metadataConstructor = null;

    /**
     * Creates the metadata packet from the entity id and the list returned by entity.aC().c(). If
     * the class lookup fails, the field stays null and the lookup is tried again on the next call,
     * while this call ends in the catch and returns null.
     */
    private static Packet getEntityMetaDataPacket(int id, Entity entity) {

	if (metadataConstructor == null) {
	    try {
		metadataConstructor = Class.forName("net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata").getConstructor(int.class, List.class);
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	}
	try {
	    return (Packet) metadataConstructor.newInstance(id, entity.aC().c());
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	return null;
    }

    /**
     * Refreshes an existing line for one player. Name visibility is recomputed from text with the
     * same rule as createStand plus a null or empty check. The first component parsed from text is
     * then handed to the stand, and metadata and an equipment packet with a copy of the icon are
     * sent under the watcher's id. Watchers whose stand is not an armor stand, such as those from
     * makeFloatingIcon, are ignored.
     */
    @Override
    public void updateHologram(Player player, final CMIDataWatcher watcher, String text, ItemStack icon) {
	if (watcher == null || !(watcher.getStand() instanceof EntityArmorStand))
	    return;
	EntityArmorStand stand = (EntityArmorStand) watcher.getStand();
	((CraftArmorStand) stand.getBukkitEntity()).setCustomNameVisible(text != null && !text.isEmpty() && !CMIChatColor.stripColor(text).isEmpty() && !text.replace(" ", "").isEmpty());

	stand.b(CraftChatMessage.fromString(text)[0]);

	try {
	    // The metadata is built after the name change, so the packet carries the new text.
	    Packet metadata = getEntityMetaDataPacket(watcher.getId(), stand);

	    sendPacket(player, metadata);

	    List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = Lists.newArrayList();
	    net.minecraft.world.item.ItemStack content = CraftItemStack.asNMSCopy(icon);

	    list.add(Pair.of(EnumItemSlot.a, content));
	    Packet eq = new PacketPlayOutEntityEquipment(watcher.getId(), list);
	    sendPacket(player, eq);

	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack itemStack) {
	// Non-glowing form of makeFloatingIcon.
	return makeFloatingIcon(player, loc, itemStack, false);
    }

    /**
     * Shows a dropped-item entity holding a copy of itemStack at loc to one player. The entity
     * gets gravity turned off, optional glow, and the e(true) call before its packets are built.
     * Spawn, metadata and a zero velocity packet are then sent in that order, and the result is a
     * watcher of type icon keyed by the entity id.
     */
    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack itemStack, boolean glow) {
	EntityPlayer entityplayer = ((CraftPlayer) player).getHandle();

	EntityItem item = new EntityItem(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ(), CraftItemStack.asNMSCopy(itemStack));
	item.a_(loc.getX(), loc.getY(), loc.getZ());
	item.getBukkitEntity().setGravity(false);
	item.e(true);
	if (glow)
	    ((org.bukkit.entity.Item) item.getBukkitEntity()).setGlowing(true);

	CraftEntity craftEntity = (CraftEntity) item.getBukkitEntity();

	Location newLoc = craftEntity.getLocation();

	Packet spawnStand = new PacketPlayOutSpawnEntity(craftEntity.getEntityId(), craftEntity.getUniqueId(), newLoc.getX(), newLoc.getY(), newLoc.getZ(), newLoc.getPitch(), newLoc.getYaw(),
	    item.ax(), 0, new Vec3D(0, 0, 0), 0);

	sendPacket(player, spawnStand);
	Packet i = getEntityMetaDataPacket(craftEntity.getEntityId(), item);

	sendPacket(player, i);
	PacketPlayOutEntityVelocity v = new PacketPlayOutEntityVelocity(craftEntity.getEntityId(), new Vec3D(0D, 0D, 0D));
	sendPacket(player, v);

	return new CMIDataWatcher(craftEntity.getEntityId(), item, CMIHoloLineType.icon);
    }

    /**
     * Clears the skin textures on Paper-based servers only, returning false elsewhere. The profile
     * update runs asynchronously, so true means it was started; the resolved profile is applied
     * later on a scheduled task, and a failure is only printed.
     */
    @Override
    public boolean clearSkin(Player player) {
	if (!Version.isPaperBranch())
	    return false;

	PlayerProfile profile = player.getPlayerProfile();
	PlayerTextures textures = profile.getTextures();

	textures.clear();

	profile.setTextures(textures);

	profile.update()
	       .whenComplete((resolvedProfile, ex) -> {
		   if (ex != null) {
		       ex.printStackTrace();
		       return;
		   }
		   CMIScheduler.runTask(CMI.getInstance(), () -> player.setPlayerProfile(resolvedProfile));
	       });
	return true;
    }

    @Override
    public void updatePlayerViaPackets(Player player) {
    }

    /**
     * Returns false for a player with zero health or a dead player who is not a spectator;
     * otherwise it closes the open inventory and moves the player. Within one world, the
     * connection teleports directly, scheduled on the player's entity under Folia. Across worlds,
     * Folia uses the plugin's teleport handler and other servers respawn the handle at the
     * destination.
     */
    @Override
    public boolean forceTeleport(Player player, Location destiny) {
	EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();

	if (player.getHealth() == 0 || (player.isDead() && !player.getGameMode().equals(GameMode.SPECTATOR)))
	    return false;

	player.closeInventory();

	// Worlds are compared by reference. The Folia same-world path is scheduled, so true is
	// returned before that teleport has run.
	if (player.getLocation().getWorld() == destiny.getWorld()) {
	    if (Version.isFolia()) {
		CMIScheduler.runAtEntity(CMI.getInstance(), player, () -> {
		    entityPlayer.g.teleport(destiny);
		});
	    } else {
		PlayerConnection playerConnection = (PlayerConnection) CMIPlayerConnection.getConnection(player);
		playerConnection.teleport(destiny.getX(), destiny.getY(), destiny.getZ(), destiny.getYaw(),
		    destiny.getPitch(), PlayerTeleportEvent.TeleportCause.PLUGIN);
	    }
	} else {
	    // A throwable here prints an update hint and the trace.
	    try {
		if (Version.isFolia()) {
		    CMI.getInstance().getTeleportHandler().teleportPlayer(player, destiny, false);
		} else {
		    ((CraftServer) Bukkit.getServer()).getHandle().respawn(entityPlayer, true, Entity.RemovalReason.a, PlayerRespawnEvent.RespawnReason.PLUGIN, destiny);
		}
	    } catch (Throwable e) {
		CMIMessages.consoleMessage("&5Try updating server to fix this issue.");
		e.printStackTrace();
		return false;
	    }
	}
	// Returns true unless a cross-world attempt threw.
	return true;
    }

    /**
     * Fills the hit box with the bounds of the block's collision shape. An empty result is marked
     * by min (1,1,1) and max (0,0,0), with min above max; this mark is used for air blocks and
     * when shape.c() is true. A null block or a NoSuchMethodError leaves hb as it was.
     */
    @Override
    public CMIHitBox getBlockHitBox(CMIHitBox hb) {

	try {
	    Block b = hb.getBlock();

	    if (b == null)
		return hb;

	    if (CMIMaterial.isAir(b.getWorld().getBlockData(b.getLocation()).getMaterial())) {
		hb.setMin(new Vector(1, 1, 1));
		hb.setMax(new Vector(0, 0, 0));
		return hb;
	    }

	    BlockPosition bp = new BlockPosition(b.getX(), b.getY(), b.getZ());
	    WorldServer ws = ((CraftWorld) b.getWorld()).getHandle();
	    VoxelShape shape = ws.a_(bp).f(ws, bp);

	    if (!shape.c()) {
		AxisAlignedBB nmsbb = shape.a();
		// Min takes the lower corner values of nmsbb on the three axes and max takes the upper
		// ones, from the shape of the block state at bp.
		hb.setMin(new Vector(nmsbb.a(EnumDirection.EnumAxis.a), nmsbb.a(EnumDirection.EnumAxis.b), nmsbb.a(EnumDirection.EnumAxis.c)));
		hb.setMax(new Vector(nmsbb.b(EnumDirection.EnumAxis.a), nmsbb.b(EnumDirection.EnumAxis.b), nmsbb.b(EnumDirection.EnumAxis.c)));
	    } else {
		hb.setMin(new Vector(1, 1, 1));
		hb.setMax(new Vector(0, 0, 0));
		return hb;
	    }
	} catch (java.lang.NoSuchMethodError ex) {
	    return hb;
	}

	return hb;
    }

    /**
     * Copies the entity's box from de() into the hit box, the first three fields as min and the
     * last three as max. A null entity gets the empty mark, and a NoSuchMethodError returns hb
     * unchanged.
     */
    @Override
    public CMIHitBox getEntityHitBox(CMIHitBox hb) {
	try {
	    org.bukkit.entity.Entity b = hb.getEntity();

	    if (b == null) {
		hb.setMin(new Vector(1, 1, 1));
		hb.setMax(new Vector(0, 0, 0));
		return hb;
	    }

	    AxisAlignedBB nmsbb = ((CraftEntity) b).getHandle().de();

	    hb.setMin(new Vector(nmsbb.a, nmsbb.b, nmsbb.c));
	    hb.setMax(new Vector(nmsbb.d, nmsbb.e, nmsbb.f));

	} catch (java.lang.NoSuchMethodError ex) {
	    return hb;
	}
	return hb;
    }

    /**
     * Finds the block the player is looking at. range is clamped to 1..120, so 0 becomes 1 and 200
     * becomes 120. The ray trace includes fluids only when liquids is true. When it hits nothing,
     * getTargetBlock with a null transparent set is used, which can return an air block at the
     * range limit.
     */
    @Override
    public Block getBlockLookingAt(Player player, int range, boolean liquids) {

	if (player == null)
	    return null;

	if (range < 1)
	    range = 1;

	if (range > 120)
	    range = 120;

	Location startLoc = player.getEyeLocation();
	Vector dir = startLoc.getDirection();
	startLoc.add(dir.normalize().multiply(range).normalize().multiply(0.75D));

	RayTraceResult rtr = player.rayTraceBlocks(range, liquids ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);
	Block block = null;

	if (rtr == null)
	    block = player.getTargetBlock(null, range);
	else
	    block = rtr.getHitBlock();

	return block;
    }

    /**
     * Per-instance flag, so only the first failure of the world ray trace prints its stack trace.
     */
    private boolean informed = false;

    /**
     * Traces from source toward destination and stops at their distance, so source (0,0,0) and
     * destination (3,4,0) give direction (0.6,0.8,0) and a max distance of 5. Returns the hit
     * block, or null when nothing is hit or any throwable occurs.
     */
    @Override
    public Block getBlockLookingAt(World world, Vector source,
				   Vector destination,
				   boolean liquids) {
	Vector dir = destination.clone().subtract(source).normalize();
	double maxDistance = source.distance(destination);

	try {
	    RayTraceResult rtr = world.rayTraceBlocks(source.toLocation(world), dir, maxDistance, liquids ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);
	    if (rtr == null)
		return null;
	    return rtr.getHitBlock();
	} catch (Throwable e) {
	    if (!informed) {
		e.printStackTrace();
		informed = true;
	    }
	}
	return null;
    }

}
