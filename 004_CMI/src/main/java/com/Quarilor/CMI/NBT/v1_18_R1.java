/*
 * Works directly with the server's internal classes on behalf of the plugin. It covers player data
 * files, item tags and raw packets. One group reads a player's compressed NBT file, edits keys
 * such as position, rotation, world UUID or active effects, and writes the whole compound back, so
 * each edit is a read-modify-write of that file. Another group builds armor stands, slimes and
 * dropped items that are never added to a world here; it passes their spawn, metadata and
 * equipment packets to one player's connection and returns entity ids that later update or remove
 * calls take back. The rest covers item NBT edits, advancement registration, hitboxes, ray traces
 * and resending a player to everyone online.
 */
package com.Quarilor.CMI.NBT;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.BlockStateType;
import com.Quarilor.CMI.Containers.CMIHitBox;
import com.Quarilor.CMI.Containers.CMIPlayerInventory;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Advancements.CMIAdvancement;
import com.Quarilor.CMI.Modules.Holograms.CMIDataWatcher;
import com.Quarilor.CMI.Modules.Holograms.CMIHoloLineType;
import com.Quarilor.CMI.Modules.Holograms.CMIHologram;
import com.Quarilor.CMI.Modules.Packets.FakeInfo;
import com.Quarilor.CMI.Modules.Packets.PacketHandler;
import com.Quarilor.CMI.utils.Util;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.Quarilor.CMILib.Attributes.Attribute;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Effects.CMIEffect;
import net.Quarilor.CMILib.Effects.CMIEffectManager;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Version.Version;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.Advancements;
import net.minecraft.advancements.CriterionTriggers;
import net.minecraft.advancements.critereon.LootDeserializationContext;
import net.minecraft.core.BlockPosition;
import net.minecraft.core.EnumDirection;
import net.minecraft.core.Vector3f;
import net.minecraft.nbt.NBTCompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagFloat;
import net.minecraft.nbt.NBTTagInt;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.chat.ChatComponentText;
import net.minecraft.network.protocol.EnumProtocolDirection;
import net.minecraft.network.protocol.game.PacketPlayOutAbilities;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEffect;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity;
import net.minecraft.network.protocol.game.PacketPlayOutMapChunk;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutNamedEntitySpawn;
import net.minecraft.network.protocol.game.PacketPlayOutPlayerInfo;
import net.minecraft.network.protocol.game.PacketPlayOutPosition;
import net.minecraft.network.protocol.game.PacketPlayOutRespawn;
import net.minecraft.network.protocol.game.PacketPlayOutScoreboardTeam;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
import net.minecraft.network.protocol.game.PacketPlayOutUnloadChunk;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateHealth;
import net.minecraft.network.protocol.game.PacketPlayOutWorldParticles;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.server.AdvancementDataWorld;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.stats.StatisticList;
import net.minecraft.util.ChatDeserializer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.entity.monster.EntitySlime;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.EnumGamemode;
import net.minecraft.world.level.RayTrace;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.level.block.state.properties.IBlockState;
import net.minecraft.world.level.dimension.DimensionManager;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.Vec3D;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Effect;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.Command;
import org.bukkit.craftbukkit.v1_18_R1.CraftChunk;
import org.bukkit.craftbukkit.v1_18_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_18_R1.CraftServer;
import org.bukkit.craftbukkit.v1_18_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R1.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_18_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_18_R1.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_18_R1.util.CraftNamespacedKey;
import org.bukkit.craftbukkit.v1_18_R1.util.CraftRayTraceResult;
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
 * Implements NMS against one set of internal classes. The only field is informed; any other shared
 * state lives in the CMI singleton and in PacketHandler.fakeEntities.
 */
@SuppressWarnings("deprecation")
public class v1_18_R1 implements NMS {

    /**
     * Set after the first ray-trace failure in getBlockLookingAt(World, ...), so only that first
     * stack trace is printed. It is never reset, so every later failure on this instance returns
     * null silently.
     */
    private boolean informed = false;

    /**
     * Builds a Player object for a user from their saved data file. Fake accounts, and users
     * without a readable existing file, get null. A new EntityPlayer is made from the user's UUID
     * and name in the first world yielded by F(), and its Bukkit view then calls loadData. Any
     * Throwable is printed and becomes null, so null means either no data or a failure.
     */
    @Override
    public Player getPlayer(CMIUser user) {

	try {
	    if (user.isFakeAccount())
		return null;

	    File file = Util.getFile(user.getUniqueId());
	    if (file.canRead() && file.exists()) {
		MinecraftServer nmsServer = ((CraftServer) Bukkit.getServer()).getServer();
		GameProfile profile = new GameProfile(user.getUniqueId(), user.getName(false));
		WorldServer nmsWorld = nmsServer.F().iterator().next();
		EntityPlayer nmsPlayer = new EntityPlayer(nmsServer, nmsWorld, profile);

		Player target = nmsPlayer.getBukkitEntity();
		if (target == null)
		    return null;

		target.loadData();

		return target;
	    }

	} catch (Throwable e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Builds a player with no real client: an EntityPlayer with the plugin's fake UUID and name,
     * given a fresh NetworkManager and a PlayerConnection in field b, then made op. Any Exception
     * is printed and the result is null.
     */
    @Override
    public Player createFakeOperator() {
	GameProfile profile;
	EntityPlayer fakeOperator;
	Player targetBukkit;
	try {
	    profile = new GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(), CMI.getInstance().getPlayerManager().getFakeUserName());
	    MinecraftServer nmsServer = ((CraftServer) Bukkit.getServer()).getServer();
	    WorldServer nmsWorld = nmsServer.F().iterator().next();
	    fakeOperator = new EntityPlayer(nmsServer, nmsWorld, profile);
	    NetworkManager netMan = new NetworkManager(EnumProtocolDirection.a);
	    fakeOperator.b = new PlayerConnection(nmsServer, netMan, fakeOperator);

	    fakeOperator.b.a.l = new InetSocketAddress("127.0.0.1", 25566);
	    targetBukkit = fakeOperator.getBukkitEntity();
	    targetBukkit.setOp(true);
	    return targetBukkit;
	} catch (Exception e) {
	    e.printStackTrace();
	}

	return null;
    }

    /**
     * Tears down a player object that is not online; null or online players, and a handle with no
     * world, are left alone. The steps run in order: removal from the world with RemovalReason.c,
     * a() on M(), removal from the list at ac().j, then removal from the scoreboard manager. Any
     * Exception or Error ends the sequence silently, possibly partway through.
     */
    @Override
    public void unloadData(Player player) {

	try {
	    if (player == null || player.isOnline())
		return;

	    EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
	    if (nmsPlayer == null)
		return;

	    WorldServer w = nmsPlayer.x();

	    if (w == null)
		return;

	    w.a(nmsPlayer, Entity.RemovalReason.c);
	    nmsPlayer.M().a();

	    ((MinecraftServer) ((CraftServer) Bukkit.getServer()).getServer()).ac().j.remove(nmsPlayer);
	    ((CraftServer) Bukkit.getServer()).getScoreboardManager().removePlayer(nmsPlayer.getBukkitEntity());
	} catch (Exception | Error e) {
	}
    }

    /**
     * Reads a compressed NBT compound from the file. A missing file or a read failure yields null
     * rather than an exception, and every caller here checks for null before editing.
     */
    public NBTTagCompound getNBTTagC(File file) {
	NBTTagCompound nbt = null;
	try (FileInputStream fileinputstream = new FileInputStream(file)) {
	    nbt = NBTCompressedStreamTools.a(fileinputstream);
	    fileinputstream.close();
	    return nbt;
	} catch (FileNotFoundException e) {
	} catch (IOException e) {
	}
	return null;
    }

    /**
     * The same read, keyed by player UUID through Util.getFile. Returns null without opening
     * anything when the file does not exist, and null on any Exception while reading.
     */
    public NBTTagCompound getNBTTagC(UUID uuid) {
	NBTTagCompound nbt = null;
	File file = Util.getFile(uuid);
	if (!file.exists())
	    return null;

	try {
	    FileInputStream fileinputstream = new FileInputStream(file);
	    nbt = NBTCompressedStreamTools.a(fileinputstream);
	    fileinputstream.close();
	    return nbt;
	} catch (Exception e) {
	}
	return null;
    }

    /**
     * Joins the two long keys WorldUUIDMost and WorldUUIDLeast into one UUID, most significant
     * half first, and asks the util manager for the matching world name. Returns null when the
     * file cannot be read.
     */
    @Override
    public String getWorldName(File file) {
	NBTTagCompound nbt = getNBTTagC(file);
	if (nbt == null)
	    return null;

	UUID worldName = new UUID(getUUIDWorldMost(nbt), getUUIDWorldLeast(nbt));

	return CMI.getInstance().getUtilManager().getWorldName(worldName);
    }

    /**
     * Rewrites the location keys of a player file in place: read, passed through
     * setMiscLocation(Location, NBTTagCompound), and written back to the same file. An unreadable
     * file leaves everything untouched.
     */
    @Override
    public void setMiscLocation(File file, Location loc) {
	NBTTagCompound nbt = getNBTTagC(file);
	if (nbt == null)
	    return;

	nbt = this.setMiscLocation(loc, nbt);
	saveData(nbt, file);
    }

    /**
     * Reads the file by UUID but writes through saveData(nbt, Player), which resolves the file
     * with Util.getFile(pl). Both lookups must name the same file for the edit to land where it
     * was read.
     */
    @Override
    public void setMiscLocation(Player pl, Location loc) {
	NBTTagCompound nbt = getNBTTagC(pl.getUniqueId());
	if (nbt == null)
	    return;

	nbt = this.setMiscLocation(loc, nbt);
	saveData(nbt, pl);
    }

    private static NBTTagCompound setDimension(NBTTagCompound nbtc, int dimension) {
	nbtc.a("Dimension", dimension);
	return nbtc;
    }

    /**
     * The world UUID is stored as two separate long keys. getLocationWorld and getWorldName
     * rebuild it with most first and least second.
     */
    private static NBTTagCompound setLocationWorld(NBTTagCompound nbtc, long uuidLeast, long uuidMost) {
	nbtc.a("WorldUUIDLeast", uuidLeast);
	nbtc.a("WorldUUIDMost", uuidMost);
	return nbtc;
    }

    /**
     * Reads lastKnownName from the nested compound under the bukkit key.
     */
    public static String getName(NBTTagCompound nbtc) {
	NBTTagCompound name = nbtc.p("bukkit");
	return name.l("lastKnownName");
    }

    /**
     * Rebuilds the world UUID from the two stored halves and looks it up among loaded worlds; a
     * world that is not loaded gives null.
     */
    public static World getLocationWorld(NBTTagCompound nbtc) {

	return Bukkit.getWorld(new UUID(getUUIDWorldMost(nbtc), getUUIDWorldLeast(nbtc)));
    }

    private static long getUUIDWorldMost(NBTTagCompound nbtc) {
	return nbtc.i("WorldUUIDMost");
    }

    private static long getUUIDWorldLeast(NBTTagCompound nbtc) {
	return nbtc.i("WorldUUIDLeast");
    }

    /**
     * Writes all four location parts onto the same compound and returns it: world UUID halves,
     * Dimension from the environment id, Pos and Rotation. The location must have a world, because
     * its UID and environment are read first.
     */
    public NBTTagCompound setMiscLocation(Location loc, NBTTagCompound nbtc) {
	nbtc = setLocationWorld(nbtc, loc.getWorld().getUID().getLeastSignificantBits(), loc.getWorld().getUID().getMostSignificantBits());
	nbtc = setDimension(nbtc, loc.getWorld().getEnvironment().getId());
	nbtc = setLocationPosition(nbtc, loc.getX(), loc.getY(), loc.getZ());
	nbtc = setLocationView(nbtc, loc.getYaw(), loc.getPitch());
	return nbtc;
    }

    /**
     * Pos is a three-element double list in x, y, z order that replaces any earlier list under
     * that key. For example, (10.5, 64.0, -3.25) is stored as [10.5, 64.0, -3.25].
     */
    public static NBTTagCompound setLocationPosition(NBTTagCompound nbtc, double x, double y, double z) {
	NBTTagList nbtlist = new NBTTagList();
	nbtlist.add(NBTTagDouble.a(x));
	nbtlist.add(NBTTagDouble.a(y));
	nbtlist.add(NBTTagDouble.a(z));
	nbtc.a("Pos", nbtlist);
	return nbtc;
    }

    /**
     * Rotation is a two-element float list, yaw first and then pitch.
     */
    public static NBTTagCompound setLocationView(NBTTagCompound nbtc, float yaw, float pitch) {
	NBTTagList nbtlist = new NBTTagList();
	nbtlist.add(NBTTagFloat.a(yaw));
	nbtlist.add(NBTTagFloat.a(pitch));
	nbtc.a("Rotation", nbtlist);
	return nbtc;
    }

    /**
     * Writes the compound, compressed, over the file. Every Exception is swallowed, so a failed
     * write gives the caller no signal.
     */
    public static void saveData(NBTTagCompound nbt, File file) {
	try {

	    // The null check comes before the stream opens because FileOutputStream truncates the file
	    // on open. Checking after opening would blank the player file.
	    if (nbt == null)
		return;

	    try (FileOutputStream stream = new FileOutputStream(file);) {
		NBTCompressedStreamTools.a(nbt, stream);
	    }

	} catch (Exception e) {
	}
    }

    /**
     * The same write, with the target file resolved from the player through Util.getFile.
     */
    @SuppressWarnings("resource")
    public void saveData(NBTTagCompound nbt, Player pl) {

	try {

	    if (nbt == null)
		return;

	    try (FileOutputStream stream = new FileOutputStream(Util.getFile(pl));) {
		NBTCompressedStreamTools.a(nbt, stream);
	    }

	} catch (Exception e) {
	}
    }

    @Override
    public void clearPotionEffects(Player pl) {

	File file = Util.getFile(pl);
	clearPotionEffects(file);
    }

    /**
     * Loads the file, calls r with the ActiveEffects key and saves the result. Nothing is written
     * when the file cannot be read.
     */
    public void clearPotionEffects(File file) {
	NBTTagCompound nbt = getNBTTagC(file);
	if (nbt == null)
	    return;

	nbt.r("ActiveEffects");
	saveData(nbt, file);
    }

    @Override
    public void setPotionEffects(Player pl, PotionEffect pe) {
	setPotionEffects(pe, Util.getFile(pl));
    }

    /**
     * Upserts one effect into ActiveEffects in the player file, fetching the list as compounds,
     * which is NBT tag type 10. The first entry whose Id equals the effect type's id is
     * overwritten field by field and the loop stops there, so later duplicates keep their old
     * values. With no match, a new entry that includes Id is appended. Amplifier is narrowed to a
     * byte, so 300 would be stored as 44.
     */
    public void setPotionEffects(PotionEffect pe, File file) {
	NBTTagCompound nbt = getNBTTagC(file);
	if (nbt == null)
	    return;

	NBTTagList myEffects = nbt.c("ActiveEffects", 10);

	boolean changed = false;
	for (int i = 0; i < myEffects.size(); i++) {
	    NBTTagCompound myEffect = myEffects.a(i);
	    if (myEffect.f("Id") != pe.getType().getId()) {
		continue;
	    }
	    changed = true;
	    myEffect.a("Ambient", (byte) (pe.isAmbient() ? 1 : 0));
	    myEffect.a("Amplifier", (byte) pe.getAmplifier());
	    myEffect.a("Duration", pe.getDuration());
	    myEffect.a("ShowParticles", (byte) (pe.hasParticles() ? 1 : 0));
	    // The edited compound is set back at the same index, so list order is kept.
	    myEffects.a(i, myEffect);

	    break;
	}

	if (!changed) {
	    NBTTagCompound myEffect = new NBTTagCompound();
	    myEffect.a("Ambient", (byte) (pe.isAmbient() ? 1 : 0));
	    myEffect.a("Amplifier", (byte) pe.getAmplifier());
	    myEffect.a("Duration", pe.getDuration());
	    myEffect.a("Id", (byte) pe.getType().getId());
	    myEffect.a("ShowParticles", (byte) (pe.hasParticles() ? 1 : 0));
	    myEffects.add(myEffect);
	}

	nbt.a("ActiveEffects", myEffects);
	saveData(nbt, file);
    }

    @Override
    public void relightChunk(Chunk chunk) {

    }

    /**
     * Builds a chunk-data packet from the chunk's internal handle and passes it to this one
     * player's connection; other viewers get nothing.
     */
    @Override
    public void resendChunk(Chunk chunk, Player pl) {
	((CraftPlayer) pl).getHandle().b.a(new PacketPlayOutMapChunk(((CraftChunk) chunk).getHandle()));
    }

    /**
     * This packet is built from the chunk's x and z alone and goes only to this player's
     * connection.
     */
    @Override
    public void unloadChunk(Chunk chunk, Player pl) {
	((CraftPlayer) pl).getHandle().b.a(new PacketPlayOutUnloadChunk(chunk.getX(), chunk.getZ()));
    }

    /**
     * Appends one AttributeModifiers entry per attribute to the item's tag and returns the stack
     * rebuilt by asBukkitCopy. An empty list, or a null from asNMSCopy, returns the input item as
     * given. Each entry gets a fresh random UUID, so adding the same attribute twice yields two
     * entries rather than one updated entry.
     */
    public ItemStack addAttributes(List<Attribute> attributes, ItemStack item) {

	if (attributes.isEmpty())
	    return item;

	net.minecraft.world.item.ItemStack i = CraftItemStack.asNMSCopy(item);
	if (i != null) {
	    NBTTagCompound tag = null;
	    NBTTagList modifiers;
	    // When r() is false or s() gives null, an empty compound is set with c and read back
	    // through s(). Later puts then land on the tag the stack holds.
	    if (i.r()) {
		tag = i.s();
	    }

	    if (tag == null) {
		i.c(new NBTTagCompound());
		tag = i.s();
	    }

	    modifiers = tag.c("AttributeModifiers", 10);

	    for (Attribute att : attributes) {

		NBTTagCompound nbt = new NBTTagCompound();

		nbt.a("AttributeName", NBTTagString.a(att.getType().getFullName()));
		nbt.a("Name", NBTTagString.a(att.getType().getName()));
		nbt.a("Amount", NBTTagDouble.a(att.getMod()));
		// Operation comes from the attribute type's action number and Slot from the slot's name.
		// AttributeName takes the type's full name and Name its short name.
		nbt.a("Operation", NBTTagInt.a(att.getType().getAction()));
		nbt.a("Slot", NBTTagString.a(att.getSlot().getName()));

		UUID u = UUID.randomUUID();
		nbt.a("UUID", u);

		modifiers.add(nbt);
	    }

	    tag.a("AttributeModifiers", modifiers);
	    i.c(tag);

	    item = CraftItemStack.asBukkitCopy(i);
	    return item;
	}
	return item;
    }

    @Override
    public void updateCollisions(Player pl, boolean collision, boolean teleport) {
    }

    /**
     * Passes a scoreboard-team packet to the connection in field b of the player's handle.
     */
    public static void sendPacket(Player player, PacketPlayOutScoreboardTeam packetPlayOutScoreboardTeam) {
	((CraftPlayer) player).getHandle().b.a(packetPlayOutScoreboardTeam);
    }

    /**
     * Returns the inventory of the ShulkerBox state inside the item's meta. It returns null at the
     * first failing check: a material that is not a shulker box, no meta, meta that is not
     * BlockStateMeta, no block state, or a state that is not a ShulkerBox. Any Throwable also
     * gives null, so callers cannot tell a wrong item from an error.
     */
    @Override
    public Inventory getShulkerInv(ItemStack shulker) {

	if (!CMIMaterial.get(shulker).isShulkerBox())
	    return null;

	try {
	    ItemMeta shulkerMeta = shulker.getItemMeta();

	    if (shulkerMeta == null)
		return null;
	    if (!(shulkerMeta instanceof BlockStateMeta))
		return null;

	    BlockStateMeta bMeta = (BlockStateMeta) shulkerMeta;

	    if (!bMeta.hasBlockState())
		return null;

	    if (bMeta.getBlockState() == null)
		return null;

	    if (!(bMeta.getBlockState() instanceof ShulkerBox))
		return null;
	    ShulkerBox shulkerBox = (ShulkerBox) bMeta.getBlockState();
	    if (shulkerBox.getInventory() == null)
		return null;
	    return shulkerBox.getInventory();
	} catch (Throwable e) {
	    return null;
	}
    }

    /**
     * Block variant: checks the material, then that the block's state is a ShulkerBox, and
     * otherwise returns null.
     */
    @Override
    public Inventory getShulkerInv(Block shulkerBlock) {
	if (!CMIMaterial.get(shulkerBlock).isShulkerBox())
	    return null;
	if (!(shulkerBlock.getState() instanceof ShulkerBox))
	    return null;

	ShulkerBox box = (ShulkerBox) shulkerBlock.getState();
	if (box.getInventory() == null)
	    return null;

	return box.getInventory();
    }

    /**
     * Reads the stored ticks-lived counter from a player file. A null UUID, an unreadable file or
     * a missing key all give 0. The key is looked up literally as Spigot.ticksLived on the
     * top-level compound, dot included, not as a nested path.
     */
    @Override
    public int getTickLived(UUID uuid) {
	if (uuid == null)
	    return 0;
	NBTTagCompound nbt = getNBTTagC(uuid);
	if (nbt == null)
	    return 0;

	if (!nbt.e("Spigot.ticksLived"))
	    return 0;
	return nbt.h("Spigot.ticksLived");
    }

    /**
     * Works on the player's handle in a fixed order: b with a statistic built from Items.sw,
     * trigger B fired with a totem item, c(1.0F), dV(), then the configured effects, and finally
     * the byte 35 passed to t.a with the player. Each effect is added only when its configured
     * duration is above 0. The duration is multiplied by 20, so 5 becomes 100, and the amplifier
     * is 1.
     */
    @Override
    public void showResurection(Player player) {

	EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

	if (nmsPlayer instanceof EntityPlayer) {

	    EntityPlayer entityplayer = (EntityPlayer) nmsPlayer;
	    entityplayer.b(StatisticList.c.b(Items.sw));
	    CriterionTriggers.B.a(entityplayer, CraftItemStack.asNMSCopy(new ItemStack(Material.TOTEM_OF_UNDYING)));
	}
	nmsPlayer.c(1.0F);
	nmsPlayer.dV();

	if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0)
	    nmsPlayer.b(new MobEffect(MobEffects.j_2, CMI.getInstance().getTotemManager().getRegenerationDuration() * 20, 1));

	if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0)
	    nmsPlayer.b(new MobEffect(MobEffects.l_2, CMI.getInstance().getTotemManager().getFireResistanceDuration() * 20, 1));

	if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0)
	    nmsPlayer.b(new MobEffect(MobEffects.v_2, CMI.getInstance().getTotemManager().getAbsorbtionDuration() * 20, 1));

	nmsPlayer.t.a(nmsPlayer, (byte) 35);

    }

    /**
     * Sets one key on an entity's saved data. The entity writes its state into a fresh compound
     * through f, the key is set when the value is a String, Short or Byte, and the compound is
     * loaded back through g. Any other value type, Integer included, still round-trips the
     * compound through f and g unchanged.
     */
    @Override
    public void setEntityTag(org.bukkit.entity.Entity pl, String tag, Object value) {
	NBTTagCompound nbttagcompound = new NBTTagCompound();
	Entity nmsEntity = ((CraftEntity) pl).getHandle();
	nbttagcompound = nmsEntity.f(nbttagcompound);

	if (value instanceof String)
	    nbttagcompound.a(tag, (String) value);
	else
	    if (value instanceof Short)
		nbttagcompound.a(tag, (short) value);
	    else
		if (value instanceof Byte)
		    nbttagcompound.a(tag, (byte) value);

	nmsEntity.g(nbttagcompound);
    }

    /**
     * Removes the first Enchantments entry whose id, after the namespace prefix, matches the
     * enchantment key ignoring case; for example, id minecraft:sharpness matches key sharpness.
     * Returns null when conversion fails, there is no Enchantments list, nothing matched or an
     * Exception occurs. Null therefore means no new item, not an empty one.
     */
    @Override
    public ItemStack removeEnchantNbt(ItemStack item, Enchantment ench) {

	net.minecraft.world.item.ItemStack i = CraftItemStack.asNMSCopy(item);
	if (i == null) {
	    return null;
	}
	try {

	    String enchantName = ench.getKey().getKey();

	    NBTTagCompound tag = i.s();

	    boolean done = false;

	    if (tag != null && tag.e("Enchantments")) {
		NBTTagList enchlist = tag.c("Enchantments", 10);

		for (int j = 0; j < enchlist.size(); j++) {
		    String realName = enchlist.a(j).l("id");

		    // indexOf returns -1 for an id without a colon, so substring(0) keeps the whole id and
		    // it is still compared.
		    if (realName.substring(realName.indexOf(':') + 1).equalsIgnoreCase(enchantName)) {
			enchlist.remove(j);
			done = true;
			break;
		    }
		}

		if (done)
		    tag.a("Enchantments", enchlist);

		i.c(tag);
	    }

	    if (!done)
		return null;

	    return CraftItemStack.asBukkitCopy(i);
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}

    }

    /**
     * Stores values as a string list under keyTag, or calls r on the key when values is null. An
     * empty but non-null list stores an empty list instead. A missing tag is replaced by a new
     * compound. Returns the rebuilt stack, or null when conversion fails or an Exception occurs.
     */
    @Override
    public ItemStack setNBTList(ItemStack item, String keyTag, List<String> values) {
	net.minecraft.world.item.ItemStack i = CraftItemStack.asNMSCopy(item);
	if (i == null) {
	    return null;
	}

	try {

	    NBTTagCompound tag = i.s();

	    if (tag == null)
		tag = new NBTTagCompound();

	    NBTTagList enchlist = new NBTTagList();
	    if (values != null)
		for (String one : values) {
		    enchlist.add(NBTTagString.a(one));
		}

	    if (values == null)
		tag.r(keyTag);
	    else
		tag.a(keyTag, enchlist);

	    i.c(tag);

	    return CraftItemStack.asBukkitCopy(i);
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * Maps god mode onto Bukkit invulnerability. A null player returns false and nothing changes.
     */
    @Override
    public boolean changeGodMode(Player player, boolean value) {
	if (player == null)
	    return false;
	player.setInvulnerable(value);
	return true;
    }

    @Override
    public boolean getGodMode(Player player) {
	return player.isInvulnerable();
    }

    /**
     * Sets field cD of the handle to -1; updatePlayerViaPackets calls this on the next tick after
     * resending a player.
     */
    @Override
    public void updateExpBar(Player player) {
	((CraftPlayer) player).getHandle().cD = -1;
    }

    @Override
    public Command getCommand(String name) {
	return ((CraftServer) Bukkit.getServer()).getCommandMap().getCommand(name);
    }

    /**
     * Constructs an armor stand for one hologram line and adds it to no world. Item lines are
     * offset by x+0.05, z-0.2 and y-0.3, text lines by y-0.45 only, so a text line at y=64 sits at
     * 63.55. The name is visible only when the text is non-empty, does not strip to nothing and is
     * not made only of spaces; '   ' stays hidden. Item lines also get a Vector3f of (-15, -45, 0)
     * through d.
     */
    private static EntityArmorStand createStand(Location loc, String txt, boolean item) {
	EntityArmorStand eas = null;
	Location l = loc;
	double x = l.getX();
	double z = l.getZ();
	double y = l.getY();

	if (item) {
	    x += 0.05;
	    z -= 0.2;
	    y -= 0.3;
	} else {
	    y -= 0.45;
	}

	eas = new EntityArmorStand(((CraftWorld) l.getWorld()).getHandle(), x, y, z);
	eas.j(true);
	eas.r(false);
	eas.t(true);
	eas.e(true);
	eas.s(true);
	eas.a(item);

	if (item)
	    eas.d(new Vector3f(-15f, -45f, 0f));

	if (txt == null || txt.isEmpty()) {
	    eas.n(false);
	} else {
	    // Only the first component that CraftChatMessage.fromString yields for the translated text
	    // becomes the name; any further components are dropped.
	    eas.a(CraftChatMessage.fromString(CMIChatColor.translate(txt))[0]);
	    if (CMIChatColor.stripColor(txt).isEmpty() || txt.replace(" ", "").isEmpty())
		eas.n(false);
	    else
		eas.n(true);
	}
	return eas;
    }

    /**
     * Passes three packets for a stand to this player's connection: spawn with the constant 78,
     * metadata with flag false, and, for icon lines, equipment placing the item in slot a. Returns
     * a watcher holding the stand's id from ae() and the stand itself, typed staticIcon or
     * plainText. updateHologram and removeHologram take that watcher or its id back. Any Exception
     * is printed and gives null.
     */
    @Override
    public CMIDataWatcher spawnHologram(Player pl, Location location, String text, ItemStack item) {
	EntityArmorStand eas = createStand(location, text, item != null);

	CraftPlayer player = (CraftPlayer) pl;

	try {

	    player.getHandle().b.a(new PacketPlayOutSpawnEntity(eas, 78));
	    PacketPlayOutEntityMetadata packet2;
	    try {
		packet2 = new PacketPlayOutEntityMetadata(eas.ae(), eas.ai(), false);
		player.getHandle().b.a(packet2);

		if (item != null) {
		    List<com.mojang.datafixers.util.Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = Lists.newArrayList();
		    list.add(com.mojang.datafixers.util.Pair.of(net.minecraft.world.entity.EnumItemSlot.a, CraftItemStack.asNMSCopy(item)));

		    PacketPlayOutEntityEquipment armorPacket = new PacketPlayOutEntityEquipment(eas.ae(), list);

		    player.getHandle().b.a(armorPacket);
		}

		return new CMIDataWatcher(eas.ae(), eas, item != null ? CMIHoloLineType.staticIcon : CMIHoloLineType.plainText);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    return null;
	} catch (Exception e) {
	    e.printStackTrace();
	}

	return null;
    }

    /**
     * Passes a spawn packet and a metadata packet for a slime or an armor stand near loc to one
     * player's connection. It then stores a FakeInfo with obj and the player in
     * PacketHandler.fakeEntities, keyed by the entity id from ae(), so the pair can be found by
     * that id. Returns that info, or null on any Exception.
     */
    @Override
    public FakeInfo spawnClickable(Player player, Location loc, Object obj, boolean slime) {

	try {
	    if (slime) {

		EntitySlime eas = new EntitySlime(EntityTypes.X, ((CraftWorld) loc.getWorld()).getHandle());

		eas.j(true);
		eas.e(true);
		eas.a(true);
		eas.b(2, true);
		// The slime is placed at y-0.45 and z-0.2 relative to loc through a(x, y, z, 0, 0) after
		// construction.
		eas.a(loc.getX(), loc.getY() - 0.45, loc.getZ() - 0.2, 0, 0);

		eas.n(false);
		eas.d(true);

		PacketPlayOutSpawnEntityLiving p = new PacketPlayOutSpawnEntityLiving(eas);

		((CraftPlayer) player).getHandle().b.a(p);

		((CraftPlayer) player).getHandle().b.a(new PacketPlayOutEntityMetadata(eas.ae(), eas.ai(), false));

		FakeInfo info = (new FakeInfo()).setObj(obj).setPlayer(player).setId(eas.ae());
		PacketHandler.fakeEntities.put(eas.ae(), info);
		return info;

	    } else {
		EntityArmorStand eas = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY() - 0.35, loc.getZ());
		eas.j(true);
		eas.r(false);
		eas.e(true);
		eas.s(false);

		// Only a CMIHologram taller than 1.7 gets a(false) and is moved from y-0.35 to y-0.75; at
		// y=70, that moves it from 69.65 to 69.25. Everything else, including objects that are not
		// holograms, gets a(true) and stays at y-0.35.
		if (obj instanceof CMIHologram) {
		    if (((CMIHologram) obj).getHeight() > 1.7) {
			eas.a(false);
			eas.a(loc.getX(), loc.getY() - 0.75, loc.getZ(), 0, 0);
		    } else {
			eas.a(true);
		    }
		} else {
		    eas.a(true);
		}

		eas.n(false);

		PacketPlayOutSpawnEntityLiving p = new PacketPlayOutSpawnEntityLiving(eas);

		((CraftPlayer) player).getHandle().b.a(p);

		((CraftPlayer) player).getHandle().b.a(new PacketPlayOutEntityMetadata(eas.ae(), eas.ai(), false));

		FakeInfo info = (new FakeInfo()).setObj(obj).setPlayer(player).setId(eas.ae());
		PacketHandler.fakeEntities.put(eas.ae(), info);
		return info;
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Passes a destroy packet for the id to one player's connection; a null id does nothing. When
     * the sub-version equals 0, a single-int constructor is tried by reflection first, with the
     * int-array constructor as the fallback. Any other sub-version uses the int-array form
     * directly.
     */
    @Override
    public void removeHologram(Player pl, Integer id) {
	if (id == null)
	    return;

	CraftPlayer player = (CraftPlayer) pl;

	try {

	    PacketPlayOutEntityDestroy packet = null;
	    if (!Version.isCurrentSubEqual(0)) {
		packet = new PacketPlayOutEntityDestroy(new int[] { id });
	    } else {
		try {
		    packet = PacketPlayOutEntityDestroy.class.getConstructor(int.class).newInstance(id);
		} catch (Throwable e1) {
		    packet = new PacketPlayOutEntityDestroy(new int[] { id });
		}
	    }

	    if (packet != null) {
		player.getHandle().b.a(packet);
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Changes an existing stand's name and name visibility, then passes a metadata packet with
     * flag true and an equipment packet for slot a to one player's connection. Visibility follows
     * the createStand rule, but here the text goes to fromString as given, without translate. The
     * equipment packet goes out even when armorStandItem is null. A watcher whose stand is not an
     * EntityArmorStand is ignored.
     */
    @Override
    public void updateHologram(Player pl, CMIDataWatcher cmiDataWatcher, String text, ItemStack armorStandItem) {
	if (cmiDataWatcher == null || !(cmiDataWatcher.getStand() instanceof EntityArmorStand))
	    return;

	EntityArmorStand eas = (EntityArmorStand) cmiDataWatcher.getStand();

	if (text == null || text.isEmpty()) {
	    eas.n(false);
	} else {
	    if (CMIChatColor.stripColor(text).isEmpty() || text.replace(" ", "").isEmpty())
		eas.n(false);
	    else
		eas.n(true);
	}

	eas.a(CraftChatMessage.fromString(text)[0]);

	PacketPlayOutEntityMetadata packet = new PacketPlayOutEntityMetadata(cmiDataWatcher.getId(), eas.ai(), true);
	CraftPlayer player = (CraftPlayer) pl;

	try {

	    player.getHandle().b.a(packet);

	    List<com.mojang.datafixers.util.Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = Lists.newArrayList();
	    list.add(com.mojang.datafixers.util.Pair.of(net.minecraft.world.entity.EnumItemSlot.a, CraftItemStack.asNMSCopy(armorStandItem)));

	    PacketPlayOutEntityEquipment armorPacket = new PacketPlayOutEntityEquipment(cmiDataWatcher.getId(), list);

	    player.getHandle().b.a(armorPacket);

	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Shortcut that leaves gravity on.
     */
    @Override
    public CMIDataWatcher makeFloatingIcon(Player pl, Location location, ItemStack item) {
	return makeFloatingIcon(pl, location, item, false);
    }

    /**
     * Builds a dropped-item entity carrying the item at the location. It passes spawn, metadata
     * with flag true and a zero-velocity packet to one player's connection, in that order; with
     * noGravity, i(true) is called first. The returned watcher holds the entity id and its ai()
     * value, typed icon, rather than the entity itself.
     */
    @Override
    public CMIDataWatcher makeFloatingIcon(Player pl, Location location, ItemStack item, boolean noGravity) {
	EntityPlayer mEp = ((CraftPlayer) pl).getHandle();

	net.minecraft.world.item.ItemStack mis = CraftItemStack.asNMSCopy(item);

	net.minecraft.world.entity.item.EntityItem mEi = new net.minecraft.world.entity.item.EntityItem(((CraftWorld) location.getWorld()).getHandle(), location.getX(), location.getY(), location.getZ(), mis);
	mEi.e(location.getX(), location.getY(), location.getZ());

	mEi.e(true);

	if (noGravity)
	    mEi.i(true);

	PacketPlayOutEntityVelocity mPEV = new PacketPlayOutEntityVelocity(mEi.ae(), new Vec3D(0, 0, 0));

	PacketPlayOutSpawnEntity mPES = new PacketPlayOutSpawnEntity(mEi);
	mEp.b.a(mPES);

	PacketPlayOutEntityMetadata packet = new PacketPlayOutEntityMetadata(mEi.ae(), mEi.ai(), true);
	mEp.b.a(packet);
	mEp.b.a(mPEV);

	return new CMIDataWatcher(mEi.ae(), mEi.ai(), CMIHoloLineType.icon);
    }

    /**
     * Uses the Bukkit player API, so only the given player hears the sound.
     */
    public void playSound(Player player, Location loc, Sound sound, float volume, float pitch) {
	((CraftPlayer) player).playSound(loc, sound, volume, pitch);
    }

    /**
     * Removes every textures property from the player's profile, then resends the player to
     * everyone through updatePlayerViaPackets. Returns true for any non-null player, even when the
     * profile was null and nothing was removed.
     */
    @Override
    public boolean clearSkin(Player player) {
	if (player == null)
	    return false;

	GameProfile profile = ((CraftPlayer) player).getProfile();
	if (profile != null) {

	    profile.getProperties().removeAll("textures");
	}
	updatePlayerViaPackets(player);
	return true;
    }

    /**
     * Resends a player to every online viewer so that profile and tag-name changes show; it
     * returns early when no CMIUser exists. All packets are built once and then used per viewer.
     * The player's own connection gets info actions d and a, a respawn in the current world, its
     * position, effects, health, mount, metadata and abilities. A viewer that canSee the player
     * gets actions d and a, metadata and mount, a destroy and spawn within tracking range, and
     * equipment one tick later. Others get nothing.
     */
    @Override
    public void updatePlayerViaPackets(Player player) {
	CraftPlayer craftPlayer = (CraftPlayer) player;

	CMIUser user = CMI.getInstance().getPlayerManager().getUser(player);
	if (user == null)
	    return;

	EntityPlayer fakePlayer = null;
	// A second profile is built only when the tag name differs from the real name. It has the same
	// UUID, the translated tag name and the real profile's properties, and its handle is given the
	// real entity id through e.
	if (!user.getTagName().equals(player.getName())) {

	    MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
	    GameProfile profile = new GameProfile(player.getUniqueId(), CMIChatColor.translate(user.getTagName()));
	    profile.getProperties().putAll(craftPlayer.getHandle().fp().getProperties());
	    WorldServer world = server.a(craftPlayer.getHandle().P());

	    fakePlayer = new EntityPlayer(server, world, profile);
	    fakePlayer.getBukkitEntity().getHandle().e(player.getEntityId());
	}

	EntityPlayer nmsPlayer = craftPlayer.getHandle();
	int id = player.getEntityId();
	// The info packet with action a carries the second profile when one was built, and the real
	// handle otherwise.
	PacketPlayOutPlayerInfo removePlayerPacket = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.d, nmsPlayer);
	PacketPlayOutPlayerInfo addPlayerPacket = null;

	if (fakePlayer != null)
	    addPlayerPacket = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a, fakePlayer);
	else
	    addPlayerPacket = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a, nmsPlayer);

	PacketPlayOutEntityDestroy removeEntityPacket = new PacketPlayOutEntityDestroy(id);
	PacketPlayOutNamedEntitySpawn addEntityPacket = new PacketPlayOutNamedEntitySpawn(nmsPlayer);

	// Equipment comes from the CMIUser's inventory, paired slot by slot: f helmet, e chest plate,
	// d pants, c boots, a main hand and b off hand.
	List<com.mojang.datafixers.util.Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> itemPackets = Lists.newArrayList();
	itemPackets.add(com.mojang.datafixers.util.Pair.of(EnumItemSlot.f, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Helmet))));
	itemPackets.add(com.mojang.datafixers.util.Pair.of(EnumItemSlot.e, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.ChestPlate))));
	itemPackets.add(com.mojang.datafixers.util.Pair.of(EnumItemSlot.d, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Pants))));
	itemPackets.add(com.mojang.datafixers.util.Pair.of(EnumItemSlot.c, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Boots))));

	itemPackets.add(com.mojang.datafixers.util.Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(user.getItemInHand())));
	itemPackets.add(com.mojang.datafixers.util.Pair.of(EnumItemSlot.b, CraftItemStack.asNMSCopy(user.getItemInOffHand())));

	PacketPlayOutEntityEquipment itemPacket = new PacketPlayOutEntityEquipment(id, itemPackets);

	PacketPlayOutEntityMetadata dataPacket = new PacketPlayOutEntityMetadata(id, ((CraftPlayer) player).getHandle().ai(), true);

	PacketPlayOutAbilities playerAbility = new PacketPlayOutAbilities(((CraftPlayer) player).getHandle().fr());

	PacketPlayOutMount mount = null;
	if (player.getVehicle() != null) {
	    mount = new PacketPlayOutMount(((CraftEntity) player.getVehicle()).getHandle());
	}

	WorldServer nmsworld = ((CraftWorld) player.getWorld()).getHandle();
	// Bukkit's game mode maps to the internal enum: CREATIVE to b, ADVENTURE to c, SPECTATOR to d,
	// and SURVIVAL or anything else to a. The same value fills both mode arguments of the respawn
	// packet.
	EnumGamemode enumgamemode = EnumGamemode.a;
	switch (player.getGameMode()) {
	case CREATIVE:
	    enumgamemode = EnumGamemode.b;
	    break;
	case ADVENTURE:
	    enumgamemode = EnumGamemode.c;
	    break;
	case SPECTATOR:
	    enumgamemode = EnumGamemode.d;
	    break;
	default:
	    enumgamemode = EnumGamemode.a;
	    break;
	}

	// The held slot is read before any packet goes out, so the next-tick task can set it back to
	// that value.
	int heldSlot = player.getInventory().getHeldItemSlot();

	for (Player other : Bukkit.getOnlinePlayers()) {
	    PlayerConnection playerConnection = ((CraftPlayer) other).getHandle().b;

	    if (other == player) {
		// Flying is captured before the respawn packet, and the task turns flight back on only if
		// it was on at this point.
		final boolean flying = player.isFlying();
		playerConnection.a(removePlayerPacket);
		playerConnection.a(addPlayerPacket);

		Location loc = player.getLocation();
		HashSet<PacketPlayOutPosition.EnumPlayerTeleportFlags> relatives = new HashSet<PacketPlayOutPosition.EnumPlayerTeleportFlags>();
		// An empty flag set makes all five values absolute, so the client is placed exactly at the
		// player's current location and view.
		PacketPlayOutPosition packetPlayOutPosition = new PacketPlayOutPosition(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch(), relatives, 0, false);

		DimensionManager dimension = nmsworld.q_();
		// The respawn uses the dimension and key of the world the player is already in, and it
		// carries no coordinates; the position packet that follows supplies them.
		playerConnection.a(new PacketPlayOutRespawn(dimension, nmsworld.aa(), 0, enumgamemode, enumgamemode, false, false, false));
		playerConnection.a(packetPlayOutPosition);

		for (MobEffect me : nmsPlayer.dW()) {
		    playerConnection.a(new PacketPlayOutEntityEffect(id, me));
		}

		playerConnection.a(new PacketPlayOutUpdateHealth((float) player.getHealth(), player.getFoodLevel(), player.getSaturation()));

		if (mount != null) {
		    playerConnection.a(mount);
		}

		playerConnection.a(dataPacket);
		playerConnection.a(playerAbility);
		// Runs on the next tick. It re-enables flight if it was on, calls updateExpBar, re-applies
		// op for op players through the server handle and recalculates permissions, then restores
		// the held slot.
		Bukkit.getScheduler().runTask(CMI.getInstance(), new Runnable() {
		    @Override
		    public void run() {
			if (flying) {
			    player.setAllowFlight(true);
			    player.setFlying(true);
			}
			updateExpBar(player);
			if (player.isOp()) {
			    ((CraftServer) Bukkit.getServer()).getHandle().a(craftPlayer.getProfile());
			    craftPlayer.recalculatePermissions();
			}
			player.getInventory().setHeldItemSlot(heldSlot);
		    }
		});
	    } else if (other.canSee(player)) {

		playerConnection.a(removePlayerPacket);
		playerConnection.a(addPlayerPacket);

		// Destroy and spawn go only to viewers closer than the tracking range of the player's
		// world; farther viewers get just the info, mount and metadata packets.
		if (CMI.getInstance().getUtilManager().getDistance(other.getLocation(), player.getLocation()) < CMI.getInstance().getUtilManager().getPlayerTrackingRange(player.getWorld())) {

		    if (removeEntityPacket != null) {
			playerConnection.a(removeEntityPacket);
			playerConnection.a(addEntityPacket);
		    }
		}

		if (mount != null) {
		    playerConnection.a(mount);
		}

		playerConnection.a(dataPacket);

		// Each visible viewer's equipment packet is scheduled 1 tick later rather than sent with
		// the rest.
		Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(CMI.getInstance(), new Runnable() {
		    @Override
		    public void run() {
			playerConnection.a(itemPacket);
		    }
		}, 1L);
	    }
	}
    }

    /**
     * Registers an advancement from JSON unless Bukkit already knows the key. The JSON is parsed
     * with the gson instance in AdvancementDataWorld.b, the advancement object is taken out with
     * ChatDeserializer.m, and a serialized form is built with a loot context for that key; a null
     * result stops here. The single entry is then passed, in a mutable HashMap, to c.a on ax().
     * Parse errors are not caught and reach the caller.
     */
    public void loadAdvancement(NamespacedKey key, String json) {
	if (Bukkit.getAdvancement(key) != null)
	    return;

	MinecraftKey mkey = CraftNamespacedKey.toMinecraft(key);
	Advancement.SerializedAdvancement nmsAdvancement = Advancement.SerializedAdvancement.a(ChatDeserializer.m(AdvancementDataWorld.b.fromJson(json, JsonElement.class), "advancement"),
	    new LootDeserializationContext(mkey, MinecraftServer.getServer().aH()));
	if (nmsAdvancement == null)
	    return;

	MinecraftServer.getServer().ax().c.a(Maps.newHashMap(Collections.singletonMap(mkey, nmsAdvancement)));
    }

    /**
     * Removes the advancement through Bukkit's unsafe API. It then scans the map at ax().c.b and
     * removes the first entry whose h().a() equals the lower-cased key. Errors are printed, not
     * thrown.
     */
    public void removeAdvancement(CMIAdvancement advancement) {
	Bukkit.getUnsafe().removeAdvancement(advancement.getId());
	try {
	    Advancements advancements = ((MinecraftServer) ((CraftServer) Bukkit.getServer()).getServer()).ax().c;
	    for (Map.Entry<MinecraftKey, Advancement> m : advancements.b.entrySet()) {
		if (m.getValue().h().a().equals(advancement.getId().getKey().toLowerCase())) {
		    advancements.b.remove(m.getKey());
		    // Breaking right after the direct remove stops the entry iterator from advancing over
		    // a changed map, which standard maps reject with ConcurrentModificationException.
		    break;
		}
	    }
	} catch (Exception | Error e) {
	    e.printStackTrace();
	}

    }

    /**
     * Converts an AWT color to a Bukkit one. fromBGR takes blue, green and red in that order, so
     * each channel keeps its meaning. The amount is fixed at 0 and the speed at 1; the effect's
     * name picks the CMI particle.
     */
    @Override
    public void playEffect(Player player, Location loc, Effect effect, Color color) {

	CMIEffectManager.CMIParticle p = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());

	CMIEffect eff = new CMIEffect(p);
	eff.setAmount(0);

	eff.setSpeed(1);

	eff.setColor(org.bukkit.Color.fromBGR(color.getBlue(), color.getGreen(), color.getRed()));

	playEffect(player, loc, eff);
    }

    /**
     * Maps a Bukkit Effect by name to a CMI particle and forwards the offsets, speed and count.
     */
    @Override
    public void playEffect(Player player, Location loc, Effect effect, float offsetX, float offsetY, float offsetZ, float speed, int particleCount) {
	CMIEffectManager.CMIParticle p = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());

	CMIEffect eff = new CMIEffect(p);
	eff.setAmount(particleCount);
	eff.setOffset(new Vector(offsetX, offsetY, offsetZ));
	eff.setSpeed(speed);

	playEffect(player, loc, eff);
    }

    @Override
    public void playEffect(Player player, Location loc, CMIEffectManager.CMIParticle p, float offsetX, float offsetY, float offsetZ, float speed, int particleCount) {
	CMIEffect eff = new CMIEffect(p);
	eff.setAmount(particleCount);
	eff.setOffset(new Vector(offsetX, offsetY, offsetZ));
	eff.setSpeed(speed);

	playEffect(player, loc, eff);
    }

    /**
     * Passes one particle packet to one player's connection. It silently does nothing when the
     * player is null or offline, loc or its world is null, the effect has no particle or a
     * particle that is not a real particle, the connection is null, or loc is in another world.
     * Only REDSTONE gets data: dust options built from the effect's color and size.
     */
    @Override
    public void playEffect(Player player, Location loc, CMIEffect effect) {
	if (player == null || !player.isOnline() || loc == null || effect == null || loc.getWorld() == null)
	    return;

	CMIEffectManager.CMIParticle p = effect.getParticle();
	if (p == null)
	    return;

	if (!p.isParticle())
	    return;

	Particle particle = p.getParticle();
	if (particle == null)
	    return;

	Object data = null;

	if (particle.equals(Particle.REDSTONE)) {
	    Particle.DustOptions dust = new Particle.DustOptions(effect.getColor(), effect.getSize());
	    data = dust;
	}

	// Offsets are narrowed from double to float, and the boolean argument is always true.
	PacketPlayOutWorldParticles mPPWP = new PacketPlayOutWorldParticles(CraftParticle.toNMS(particle, data), true, loc.getX(), loc.getY(), loc.getZ(), (float) effect.getOffset().getX(),
	    (float) effect.getOffset().getY(), (float) effect.getOffset().getZ(), effect.getSpeed(), effect.getAmount());

	CraftPlayer cp = (CraftPlayer) player;
	if (cp.getHandle().b == null)
	    return;

	if (!loc.getWorld().equals(cp.getWorld()))
	    return;

	cp.getHandle().b.a(mPPWP);
    }

    /**
     * Moves a player through internal calls. Returns false without moving when dZ() is 0.0, bl()
     * is false, the connection is null or bG() is true. Otherwise p() and q() run. A same-world
     * move goes through the connection's teleport, and a cross-world move goes through the
     * server's respawn into the target world; either way the result is true.
     */
    @Override
    public boolean forceTeleport(Player player, Location loc) {

	EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

	if (nmsPlayer.dZ() == 0.0f || !nmsPlayer.bl())
	    return false;

	if (nmsPlayer.b == null)
	    return false;

	if (nmsPlayer.bG())
	    return false;

	nmsPlayer.p();

	WorldServer nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();
	org.bukkit.World toWorld = loc.getWorld();
	WorldServer targetWorld;
	// A location without a world falls back to the first loaded world.
	if (toWorld == null)
	    targetWorld = ((CraftWorld) Bukkit.getWorlds().get(0)).getHandle();
	else
	    targetWorld = ((CraftWorld) toWorld).getHandle();

	((CraftPlayer) player).getHandle().q();

	if ((((CraftWorld) player.getLocation().getWorld()).getHandle() == targetWorld)) {
	    nmsPlayer.b.teleport(loc);
	} else {
	    ((CraftServer) Bukkit.getServer()).getHandle().respawn(nmsPlayer, targetWorld, true, loc, true);
	}

	return true;
    }

    /**
     * Collects a block's property values as strings keyed by BlockStateType. The property map is
     * fetched reflectively from method a, and getStateMap is tried if that throws. Properties
     * whose f() name has no BlockStateType are skipped. Any further failure is printed and
     * whatever was gathered is returned, so the map is never null but may be empty.
     */
    @SuppressWarnings("unchecked")
    public HashMap<BlockStateType, String> getBlockStates(Block block) {
	HashMap<BlockStateType, String> states = new HashMap<>();

	try {
	    IBlockData state = ((CraftBlockData) block.getBlockData()).getState();
	    ImmutableMap<IBlockState<?>, Comparable<?>> values = null;
	    try {
		Map<IBlockState<?>, Comparable<?>> c = (Map<IBlockState<?>, Comparable<?>>) state.getClass().getMethod("a").invoke(state);
		if (c != null) {
		    for (Map.Entry<IBlockState<?>, Comparable<?>> one : c.entrySet()) {
			IBlockState<?> key = one.getKey();

			BlockStateType type = BlockStateType.getByName(key.f());
			if (type == null) {
			    continue;
			}
			states.put(type, one.getValue().toString());
		    }
		}
	    } catch (Exception e) {

		values = (ImmutableMap<IBlockState<?>, Comparable<?>>) state.getClass().getMethod("getStateMap").invoke(state);

		for (Map.Entry<IBlockState<?>, Comparable<?>> one : values.entrySet()) {
		    IBlockState<?> key = one.getKey();

		    BlockStateType type = BlockStateType.getByName(key.f());
		    if (type == null) {
			continue;
		    }

		    states.put(type, one.getValue().toString());
		}
	    }
	} catch (Exception | Error e) {
	    e.printStackTrace();
	}
	return states;
    }

    /**
     * Fills the hitbox with the bounds of the shape from a_ and k. Air, judged from a chunk
     * snapshot, and an empty shape both get min (1,1,1) above max (0,0,0). A null block returns
     * the hitbox unchanged, and a NoSuchMethodError leaves whatever bounds were already set.
     */
    @Override
    public CMIHitBox getBlockHitBox(CMIHitBox cmiHitBox) {

	try {
	    Block block = cmiHitBox.getBlock();
	    if (block == null)
		return cmiHitBox;

	    BlockPosition blockPosition = new BlockPosition(block.getX(), block.getY(), block.getZ());
	    WorldServer nmsWorld = ((CraftWorld) block.getWorld()).getHandle();

	    // Chunk coordinates come from an arithmetic shift by 4, which floors, so x=-1 gives chunk
	    // -1, not 0.
	    ChunkSnapshot snap = block.getWorld().getChunkAt(block.getX() >> 4, block.getZ() >> 4).getChunkSnapshot(false, false, false);

	    // Java's % keeps the sign, so negative results are shifted into 0..15: x=-1 gives -1 and
	    // then 15, while x=-16 gives 0 and stays 0.
	    int xA = block.getX() % 16;
	    xA = xA < 0 ? 16 + xA : xA;
	    int zA = block.getZ() % 16;
	    zA = zA < 0 ? 16 + zA : zA;

	    if (CMIMaterial.isAir(snap.getBlockType(xA, block.getY(), zA))) {
		cmiHitBox.setMin(new Vector(1, 1, 1));
		cmiHitBox.setMax(new Vector(0, 0, 0));
		return cmiHitBox;
	    }

	    VoxelShape voxelShape = nmsWorld.a_(blockPosition).k(nmsWorld, blockPosition);

	    if (!voxelShape.b()) {
		AxisAlignedBB aabb = voxelShape.a();

		// Min takes a(...) and max takes b(...) of the box along the three axes a, b and c.
		cmiHitBox.setMin(new Vector(aabb.a(EnumDirection.EnumAxis.a), aabb.a(EnumDirection.EnumAxis.b), aabb.a(EnumDirection.EnumAxis.c)));
		cmiHitBox.setMax(new Vector(aabb.b(EnumDirection.EnumAxis.a), aabb.b(EnumDirection.EnumAxis.b), aabb.b(EnumDirection.EnumAxis.c)));
	    } else {
		cmiHitBox.setMin(new Vector(1, 1, 1));
		cmiHitBox.setMax(new Vector(0, 0, 0));
	    }

	} catch (NoSuchMethodError e) {
	}

	return cmiHitBox;
    }

    /**
     * Copies the entity's box from cw(): fields a, b and c become min, and d, e and f become max.
     * A null entity gets the inverted (1,1,1)/(0,0,0) pair, and a NoSuchMethodError leaves the
     * hitbox as passed.
     */
    @Override
    public CMIHitBox getEntityHitBox(CMIHitBox cmiHitBox) {

	try {
	    org.bukkit.entity.Entity entity = cmiHitBox.getEntity();
	    if (entity == null) {
		cmiHitBox.setMin(new Vector(1, 1, 1));
		cmiHitBox.setMax(new Vector(0, 0, 0));
		return cmiHitBox;
	    }

	    AxisAlignedBB bb = ((CraftEntity) entity).getHandle().cw();

	    cmiHitBox.setMin(new Vector(bb.a, bb.b, bb.c));
	    cmiHitBox.setMax(new Vector(bb.d, bb.e, bb.f));
	} catch (NoSuchMethodError e) {
	}

	return cmiHitBox;
    }

    /**
     * Ray-traces from eye height along the view direction. The distance is clamped to 1..120, so 0
     * becomes 1 and 200 becomes 120. ignoreWater true maps to FluidCollisionMode.ALWAYS and false
     * to NEVER. With no hit, getTargetBlock with a null transparent set supplies the block.
     */
    @Override
    public Block getBlockLookingAt(Player player, int tDistance, boolean ignoreWater) {
	if (player == null)
	    return null;

	Block target = null;

	int distance = ignoreWater ? 0 : 1;
	if (tDistance < 1)
	    tDistance = 1;
	if (tDistance > 120)
	    tDistance = 120;

	Location startFrom = player.getLocation().clone();

	startFrom.add(0, player.getEyeHeight(), 0);

	Vector rayV = startFrom.getDirection().normalize();

	// Bukkit's multiply changes rayV itself and returns it, so addV and rayV are the same vector,
	// now tDistance long.
	Vector addV = rayV.multiply(tDistance);

	RayTraceResult rtr = ((CraftWorld) player.getWorld()).rayTraceBlocks(startFrom, addV, tDistance, distance == 0 ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);
	if (rtr == null) {
	    target = player.getTargetBlock(null, tDistance);
	} else {
	    target = rtr.getHitBlock();
	}
	return target;
    }

    /**
     * Traces the straight segment from start to end with block option a. ignoreWater picks fluid
     * option c, otherwise a, and no entity is given. Returns the hit block or null; any Throwable
     * gives null, and only the first one is printed per instance.
     */
    @Override
    public Block getBlockLookingAt(World world, Vector start, Vector end, boolean ignoreWater) {

	try {

	    CraftWorld cWorld = (CraftWorld) world;

	    RayTrace rayTrace = new RayTrace(new Vec3D(start.getX(), start.getY(), start.getZ()), new Vec3D(end.getX(), end.getY(), end.getZ()), RayTrace.BlockCollisionOption.a, ignoreWater ?
		ignoreWater ? RayTrace.FluidCollisionOption.c : RayTrace.FluidCollisionOption.a : RayTrace.FluidCollisionOption.a, (Entity) null);

	    RayTraceResult rayTraceResult = CraftRayTraceResult.fromNMS(cWorld, cWorld.getHandle().a(rayTrace));
	    return rayTraceResult == null ? null : rayTraceResult.getHitBlock();
	} catch (Throwable e) {
	    if (!informed) {
		e.printStackTrace();
		informed = true;
	    }
	    return null;
	}
    }

    /**
     * Builds a tab-list player in the first world from F(). Its UUID comes from the id text
     * through nameUUIDFromBytes, so the same id always gives the same UUID, and its handle is
     * given the real player's entity id through e. listName is the translated display name of the
     * player's CMIUser.
     */
    public Object createFakeEntityForTablist(Player player, String id) {
	CMIUser user = CMI.getInstance().getPlayerManager().getUser(player);
	MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
	WorldServer world = server.F().iterator().next();
	GameProfile gameprofile = new GameProfile(UUID.nameUUIDFromBytes(id.getBytes()), id);
	EntityPlayer tabPlayer = new EntityPlayer(server, world, gameprofile);
	tabPlayer.getBukkitEntity().getHandle().e(player.getEntityId());
	try {
	    tabPlayer.listName = new ChatComponentText(CMIChatColor.translate(user.getDisplayName()));
	} catch (IllegalArgumentException | SecurityException e) {
	    e.printStackTrace();
	}
	return tabPlayer;
    }

    /**
     * Passes info action e for the entry to the connection of to, and action a only when to can
     * see t. entity must be an EntityPlayer, such as the one createFakeEntityForTablist returns.
     */
    public void sendPacketsForTablistSort(Player to, Player t, Object entity) {
	PacketPlayOutPlayerInfo packetPlayOutPlayerInfo = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.e, (EntityPlayer) entity);
	((CraftPlayer) to).getHandle().b.a(packetPlayOutPlayerInfo);
	if (to.canSee(t)) {
	    PacketPlayOutPlayerInfo packetPlayOutPlayerInfo1 = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a, (EntityPlayer) entity);
	    ((CraftPlayer) to).getHandle().b.a(packetPlayOutPlayerInfo1);
	}
    }
}
