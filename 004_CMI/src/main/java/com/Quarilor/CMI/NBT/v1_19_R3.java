/*
 * Adapts the plugin's version-neutral NMS interface to one server internals revision, covering
 * three kinds of work. Offline player data is read as compressed NBT from the file Util.getFile
 * resolves and edited in memory by small static helpers. Each helper writes one tag and returns
 * the same compound, and saveData writes the result back. Each reader returns null on a missing
 * file or a failed read, so callers skip the write. Per-player visuals are built as entities that
 * are never added to a world, and only their spawn, metadata, equipment and destroy packets reach
 * the one viewer's connection.
 */
package com.Quarilor.CMI.NBT;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIHitBox;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Advancements.CMIAdvancement;
import com.Quarilor.CMI.Modules.Holograms.CMIDataWatcher;
import com.Quarilor.CMI.Modules.Holograms.CMIHoloLineType;
import com.Quarilor.CMI.Modules.Holograms.CMIHologram;
import com.Quarilor.CMI.Modules.Packets.FakeInfo;
import com.Quarilor.CMI.Modules.Packets.PacketHandler;
import com.Quarilor.CMI.utils.Util;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Effects.CMIEffect;
import net.Quarilor.CMILib.Effects.CMIEffectManager;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Messages.CMIMessages;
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
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.chat.ChatComponentText;
import net.minecraft.network.protocol.EnumProtocolDirection;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity;
import net.minecraft.network.protocol.game.PacketPlayOutPlayerInfo;
import net.minecraft.network.protocol.game.PacketPlayOutScoreboardTeam;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.protocol.game.PacketPlayOutWorldParticles;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.server.AdvancementDataWorld;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.server.players.PlayerList;
import net.minecraft.stats.StatisticList;
import net.minecraft.util.ChatDeserializer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.entity.item.EntityItem;
import net.minecraft.world.entity.monster.EntitySlime;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.RayTrace;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.Vec3D;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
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
import org.bukkit.craftbukkit.v1_19_R3.CraftParticle;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_19_R3.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_19_R3.util.CraftNamespacedKey;
import org.bukkit.craftbukkit.v1_19_R3.util.CraftRayTraceResult;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class v1_19_R3 implements NMS {

    /**
     * Builds a Bukkit Player for an offline user by constructing a fresh server-side player with
     * the user's id and name, then loading its saved state from disk. Fake accounts, a missing or
     * unreadable data file, and any exception (which is printed) all yield null. The player gets
     * no connection and is not put in the player list by this method.
     */
    @Override
    public Player getPlayer(CMIUser user) {
	try {

	    if (user.isFakeAccount())
		return null;

	    // With no readable data file there is nothing to load, so no player object is built at
	    // all.
	    File playerFile = Util.getFile(user.getUniqueId());
	    if (!playerFile.canRead() || !playerFile.exists())
		return null;
	    MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
	    GameProfile gameProfile = new GameProfile(user.getUniqueId(), user.getName(false));
	    WorldServer world = server.D();
	    EntityPlayer nmsPlayer = new EntityPlayer(server, world, gameProfile);

	    Player player = nmsPlayer.getBukkitEntity();
	    if (player == null)
		return null;
	    // loadData fills the new entity from the saved file; without it the player would carry
	    // only the state it was constructed with.
	    player.loadData();
	    return player;
	} catch (Throwable e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Creates an operator player from the plugin's configured fake user id and name, with a
     * network manager and player connection attached. The address is assigned directly and no
     * socket is opened here. The player is not added to the server's player list by this method.
     * Returns null after printing any exception.
     */
    @Override
    public Player createFakeOperator() {
	try {
	    GameProfile testGameProfile = new GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(), CMI.getInstance().getPlayerManager().getFakeUserName());
	    MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
	    WorldServer world = server.D();
	    EntityPlayer human = new EntityPlayer(server, world, testGameProfile);

	    NetworkManager manager = new NetworkManager(EnumProtocolDirection.a);
	    manager.n = new InetSocketAddress("127.0.0.1", 25566);
	    // Attaching a connection gives the fake player the same connection field that methods in
	    // this class send packets through, instead of leaving it unset.
	    human.b = new PlayerConnection(server, manager, human);

	    Player player = human.getBukkitEntity();
	    player.setOp(true);
	    return player;
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Unloads Bukkit related data of an offline player.
     * 
     * @param player The Player to be unloaded.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void unloadData(final Player player) {
	// Online players are left alone; only detached offline instances, such as the ones getPlayer
	// builds, are torn down.
	if (player == null || player.isOnline())
	    return;
	try {
	    EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
	    if (nmsPlayer == null)
		return;

	    WorldServer world = nmsPlayer.x();
	    if (world == null)
		return;

	    // The order is world removal, data save, player list removal, then scoreboard removal. The
	    // whole body shares one silent catch, so if a step throws, every later step is skipped
	    // without any report.
	    world.a(nmsPlayer, Entity.RemovalReason.c);
	    // Save and flush player data to save any remaining stats data
	    nmsPlayer.M().a();

	    // Remove the player from the online players list:
	    PlayerList playerList = ((MinecraftServer) ((CraftServer) Bukkit.getServer()).getServer()).ac();
	    // Sub-version 0 of this revision reaches the list through reflection on a field named j;
	    // later sub-versions use the field k directly.
	    if (Version.isCurrentSubEqual(0))
		((List<EntityPlayer>) playerList.getClass().getField("j").get(playerList)).remove(nmsPlayer);
	    else
		playerList.k.remove(nmsPlayer);

	    // Remove the player from the scoreboard:
	    ((CraftServer) Bukkit.getServer()).getScoreboardManager().removePlayer(nmsPlayer.getBukkitEntity());
	} catch (Throwable ex) {
	}
    }

    /**
     * Reads one whole compressed NBT compound from the file. Any failure, including a missing
     * file, gives null.
     */
    public NBTTagCompound getNBTTagC(File file) {
	try (FileInputStream inputStream = new FileInputStream(file)) {
	    NBTTagCompound nbttagcompound = NBTCompressedStreamTools.a(inputStream);
	    return nbttagcompound;

	} catch (Throwable e) {
	}
	return null;
    }

    /**
     * Same read keyed by player id, with an explicit existence check first. Only Exception is
     * caught here, so an Error escapes, unlike in the File overload, which catches Throwable.
     */
    public NBTTagCompound getNBTTagC(UUID uuid) {
	File file = Util.getFile(uuid);
	if (!file.exists())
	    return null;

	try (FileInputStream inputStream = new FileInputStream(file)) {
	    NBTTagCompound nbttagcompound = NBTCompressedStreamTools.a(inputStream);
	    return nbttagcompound;

	} catch (Exception e) {
	}
	return null;
    }

    /**
     * Rebuilds the world UUID from the two long halves stored in the player file and asks the util
     * manager for its name. An unreadable file gives null before any lookup.
     */
    @Override
    public String getWorldName(File file) {
	NBTTagCompound nbt = getNBTTagC(file);
	if (nbt == null)
	    return null;
	// The UUID constructor takes the most significant half first, matching the separate keys that
	// setLocationWorld writes.
	UUID worldUid = new UUID(getUUIDWorldMost(nbt), getUUIDWorldLeast(nbt));
	return CMI.getInstance().getUtilManager().getWorldName(worldUid);
    }

    /**
     * Reads, rewrites and saves the same file. A file that cannot be read is left untouched rather
     * than overwritten with a new compound.
     */
    @Override
    public void setMiscLocation(File file, Location location) {
	NBTTagCompound nbt = getNBTTagC(file);
	if (nbt == null)
	    return;
	saveData(setMiscLocation(location, nbt), file);
    }

    /**
     * Same flow for a player: the read goes by unique id, and the write goes to the file
     * Util.getFile resolves for the player object.
     */
    @Override
    public void setMiscLocation(Player player, Location location) {
	NBTTagCompound nbt = getNBTTagC(player.getUniqueId());
	if (nbt == null)
	    return;
	this.saveData(setMiscLocation(location, nbt), player);
    }

    /**
     * setMiscLocation passes World.Environment ids here, for example 0 for NORMAL, -1 for NETHER
     * and 1 for THE_END.
     */
    private static NBTTagCompound setDimension(NBTTagCompound nbttagcompound, int dimID) {
	nbttagcompound.a("Dimension", dimID);
	return nbttagcompound;
    }

    /**
     * The world UUID is stored as two longs; getUUIDWorldMost and getUUIDWorldLeast read the same
     * two keys back.
     */
    private static NBTTagCompound setLocationWorld(NBTTagCompound nbttagcompound, long least, long most) {
	nbttagcompound.a("WorldUUIDLeast", least);
	nbttagcompound.a("WorldUUIDMost", most);
	return nbttagcompound;
    }

    /**
     * Reads lastKnownName from the nested compound stored under the key bukkit.
     */
    public static String getName(NBTTagCompound nbt) {
	NBTTagCompound bukkitTag = nbt.p("bukkit");
	return bukkitTag.l("lastKnownName");
    }

    /**
     * Resolves only to a loaded world; Bukkit.getWorld returns null for a UUID with no loaded
     * world.
     */
    public static World getLocationWorld(NBTTagCompound nbt) {
	UUID worldUid = new UUID(getUUIDWorldMost(nbt), getUUIDWorldLeast(nbt));
	return Bukkit.getWorld(worldUid);
    }

    private static long getUUIDWorldMost(NBTTagCompound nbt) {
	return nbt.i("WorldUUIDMost");
    }

    private static long getUUIDWorldLeast(NBTTagCompound nbt) {
	return nbt.i("WorldUUIDLeast");
    }

    /**
     * Writes world, dimension, position and rotation in one pass and returns the same compound, so
     * the result can be saved directly. Example: a location at (10.5, 64, -3) with yaw 90 and
     * pitch 0 yields Pos [10.5, 64.0, -3.0] and Rotation [90.0, 0.0].
     */
    public NBTTagCompound setMiscLocation(Location location, NBTTagCompound nbt) {
	nbt = setLocationWorld(nbt, location.getWorld().getUID().getLeastSignificantBits(), location.getWorld().getUID().getMostSignificantBits());
	nbt = setDimension(nbt, location.getWorld().getEnvironment().getId());
	nbt = setLocationPosition(nbt, location.getX(), location.getY(), location.getZ());
	nbt = setLocationView(nbt, location.getYaw(), location.getPitch());
	return nbt;
    }

    /**
     * Pos is a three-element list in x, y, z order. A new list replaces whatever was stored
     * before.
     */
    public static NBTTagCompound setLocationPosition(NBTTagCompound nbttagcompound, double x, double y, double z) {
	NBTTagList nbttaglist = new NBTTagList();
	nbttaglist.add(NBTTagDouble.a(x));
	nbttaglist.add(NBTTagDouble.a(y));
	nbttaglist.add(NBTTagDouble.a(z));
	nbttagcompound.a("Pos", nbttaglist);
	return nbttagcompound;
    }

    /**
     * Rotation holds yaw then pitch as floats, replacing any earlier list.
     */
    public static NBTTagCompound setLocationView(NBTTagCompound nbttagcompound, float yaw, float pitch) {
	NBTTagList nbttaglist = new NBTTagList();
	nbttaglist.add(NBTTagFloat.a(yaw));
	nbttaglist.add(NBTTagFloat.a(pitch));
	nbttagcompound.a("Rotation", nbttaglist);
	return nbttagcompound;
    }

    /**
     * Writes the compound compressed to the file, replacing its contents. A null compound is
     * ignored, so callers can pass a failed read straight through. The inner catch closes the
     * stream before rethrowing. The outer catch then discards the error, so callers get no signal
     * that the write failed.
     */
    public static void saveData(NBTTagCompound nbt, File file) {
	try {
	    if (nbt == null)
		return;
	    // Opening the stream truncates the file at once, before any data is written.
	    FileOutputStream fileOutputStream = new FileOutputStream(file);

	    try {
		NBTCompressedStreamTools.a(nbt, fileOutputStream);
	    } catch (Throwable e) {
		try {
		    fileOutputStream.close();
		} catch (Throwable suppressed) {
		    e.addSuppressed(suppressed);
		}

		throw e;
	    }

	    fileOutputStream.close();
	} catch (Exception e) {
	}
    }

    /**
     * Same write as the File overload, aimed at the file Util.getFile resolves for the player.
     */
    public void saveData(NBTTagCompound nbt, Player player) {
	try {
	    if (nbt == null)
		return;
	    FileOutputStream fileOutputStream = new FileOutputStream(Util.getFile(player));

	    try {
		NBTCompressedStreamTools.a(nbt, fileOutputStream);
	    } catch (Throwable e) {
		try {
		    fileOutputStream.close();
		} catch (Throwable suppressed) {
		    e.addSuppressed(suppressed);
		}

		throw e;
	    }

	    fileOutputStream.close();
	} catch (Exception e) {
	}
    }

    /**
     * Resolves the player's data file and delegates to the File overload, so the change lands on
     * disk rather than on the live player.
     */
    @Override
    public void clearPotionEffects(Player player) {
	File file = Util.getFile(player);
	this.clearPotionEffects(file);
    }

    /**
     * Drops the whole ActiveEffects tag and saves. A file that cannot be read is not touched.
     */
    public void clearPotionEffects(File file) {
	NBTTagCompound nbt = getNBTTagC(file);
	if (nbt == null)
	    return;
	nbt.r("ActiveEffects");
	saveData(nbt, file);
    }

    @Override
    public void setPotionEffects(Player player, PotionEffect effect) {
	File file = Util.getFile(player);
	this.setPotionEffects(effect, file);
    }

    /**
     * Rewrites the saved entry whose Id matches the effect's type id, or appends a new entry, then
     * saves. Only the first matching entry is changed. Amplifier and Id are narrowed to bytes, so
     * an amplifier of 300 is stored as 44. Duration is stored as an int.
     */
    public void setPotionEffects(PotionEffect effect, File file) {
	NBTTagCompound nbt = getNBTTagC(file);
	if (nbt == null)
	    return;
	// 10 is the NBT compound type id, so the list is requested as a list of compound entries.
	NBTTagList effectList = nbt.c("ActiveEffects", 10);
	// Works as a found flag: it becomes 1 once an existing entry has been rewritten, which
	// suppresses the append below.
	int replace = 0;

	for (int i = 0; i < effectList.size(); ++i) {
	    NBTTagCompound data = effectList.a(i);
	    if (data.f("Id") == effect.getType().getId()) {
		replace = 1;
		data.a("Ambient", (byte) (effect.isAmbient() ? 1 : 0));
		data.a("Amplifier", (byte) effect.getAmplifier());
		data.a("Duration", effect.getDuration());
		data.a("ShowParticles", (byte) (effect.hasParticles() ? 1 : 0));
		// Writing the entry back at the same index keeps its place in the list.
		effectList.a(i, data);
		break;
	    }
	}

	if (replace == 0) {
	    NBTTagCompound data = new NBTTagCompound();
	    data.a("Ambient", (byte) (effect.isAmbient() ? 1 : 0));
	    data.a("Amplifier", (byte) effect.getAmplifier());
	    data.a("Duration", effect.getDuration());
	    data.a("Id", (byte) effect.getType().getId());
	    data.a("ShowParticles", (byte) (effect.hasParticles() ? 1 : 0));
	    effectList.add(data);
	}

	// The list is put back on the root so that a newly appended entry is part of what gets saved.
	nbt.a("ActiveEffects", effectList);
	saveData(nbt, file);
    }

    /**
     * These four chunk and collision hooks have empty bodies in this revision, so calling them has
     * no effect.
     */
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
    public void updateCollisions(Player pl, boolean refreshChunks, boolean updateUserList) {

    }

    /**
     * Sends a team packet straight to the player's connection. The player must be a CraftPlayer
     * whose handle has a connection.
     */
    public static void sendPacket(Player player, PacketPlayOutScoreboardTeam packet) {
	((CraftPlayer) player).getHandle().b.a(packet);
    }

    /**
     * Returns the inventory held in a shulker box item's block state. It stops with null at the
     * first failing check: wrong material, no meta, meta without a block state, or a state that is
     * not a shulker box. Any exception also yields null.
     */
    @Override
    public Inventory getShulkerInv(ItemStack item) {
	if (!CMIMaterial.get(item).isShulkerBox())
	    return null;
	try {
	    ItemMeta mItem = item.getItemMeta();
	    if (mItem == null)
		return null;
	    if (!(mItem instanceof BlockStateMeta))
		return null;
	    BlockStateMeta im = (BlockStateMeta) mItem;
	    if (!im.hasBlockState())
		return null;
	    if (im.getBlockState() == null)
		return null;
	    if (!(im.getBlockState() instanceof ShulkerBox))
		return null;
	    ShulkerBox shulker = (ShulkerBox) im.getBlockState();
	    if (shulker.getInventory() == null)
		return null;
	    return shulker.getInventory();
	} catch (Throwable e) {
	    return null;
	}
    }

    /**
     * Block variant: returns the placed shulker box's inventory, or null when the material or the
     * block state is not a shulker box.
     */
    @Override
    public Inventory getShulkerInv(Block block) {
	if (!CMIMaterial.get(block).isShulkerBox())
	    return null;
	if (!(block.getState() instanceof ShulkerBox))
	    return null;
	ShulkerBox shulker = (ShulkerBox) block.getState();
	if (shulker.getInventory() == null)
	    return null;
	return shulker.getInventory();
    }

    /**
     * Reads the Spigot.ticksLived value from the saved player file. A null id, a missing or
     * unreadable file, and an absent key all give 0.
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
     * Uses a plain totem stack as the item passed to the statistic and trigger calls.
     */
    @Override
    public void showResurection(Player player) {
	showResurection(player, new ItemStack(Material.TOTEM_OF_UNDYING));
    }

    /**
     * Applies the totem resurrection sequence to a live player. It first records a statistic and
     * fires a criterion trigger with the item. Two direct calls on the entity follow, then one
     * effect per configured duration, and finally a status byte sent through the entity's level.
     */
    public void showResurection(Player player, ItemStack item) {
	EntityPlayer p = ((CraftPlayer) player).getHandle();

	if (p instanceof EntityPlayer) {
	    EntityPlayer nmsPlayer = (EntityPlayer) p;
	    nmsPlayer.b(StatisticList.c.b(Items.sw));
	    CriterionTriggers.B.a(nmsPlayer, CraftItemStack.asNMSCopy(item));
	}

	p.c(1.0F);
	p.ek();
	// Each configured duration is multiplied by 20 before use, so 5 becomes 100 ticks. A value of
	// 0 or less skips that effect entirely. Every effect is created with amplifier 1.
	if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0)
	    p.b(new MobEffect(MobEffects.j_2, CMI.getInstance().getTotemManager().getRegenerationDuration() * 20, 1));

	if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0)
	    p.b(new MobEffect(MobEffects.l_2, CMI.getInstance().getTotemManager().getFireResistanceDuration() * 20, 1));

	if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0)
	    p.b(new MobEffect(MobEffects.v_2, CMI.getInstance().getTotemManager().getAbsorbtionDuration() * 20, 1));

	p.H.a((Entity) p, (byte) 35);
    }

    /**
     * Fetches the entity's compound, sets one tag on it and hands the compound back to the entity.
     * Only String, Short and Byte values set the tag. Any other value type hands the compound back
     * unchanged.
     */
    @Override
    public void setEntityTag(org.bukkit.entity.Entity entity, String tag, Object value) {
	NBTTagCompound nbt = new NBTTagCompound();
	Entity nmsEntity = ((CraftEntity) entity).getHandle();
	nbt = nmsEntity.f(nbt);

	if (value instanceof String) {
	    nbt.a(tag, (String) value);
	} else if (value instanceof Short) {
	    nbt.a(tag, (short) value);
	} else if (value instanceof Byte) {
	    nbt.a(tag, (byte) value);
	}
	nmsEntity.g(nbt);
    }

    /**
     * Removes the enchantment from the Enchantments list of an NMS copy of the item and returns a
     * Bukkit copy of the result. Returns null when the item has no tag, no Enchantments list or no
     * matching entry, or when an exception occurs. Example: Enchantment.SHARPNESS gives the key
     * string minecraft:sharpness, which is compared with each entry's id.
     */
    @Override
    public ItemStack removeEnchantNbt(ItemStack item, Enchantment enchant) {
	net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
	if (nmsItem == null)
	    return null;
	try {
	    String ench = enchant.getKey().toString();
	    NBTTagCompound nbtTag = nmsItem.u();
	    boolean found = false;
	    if (nbtTag != null && nbtTag.e("Enchantments")) {
		NBTTagList enchantments = nbtTag.c("Enchantments", 10);
		for (int i = 0; i < enchantments.size(); i++) {
		    // Matching ignores case and compares against the namespaced key. Only the
		    // first matching entry is removed.
		    if (enchantments.a(i).l("id").equalsIgnoreCase(ench)) {
			enchantments.remove(i);
			found = true;
			break;
		    }
		}
		// The list is written back only when an entry was removed. The tag is set on the item in
		// either case.
		if (found)
		    nbtTag.a("Enchantments", enchantments);
		nmsItem.c(nbtTag);
	    }
	    if (!found)
		return null;

	    return CraftItemStack.asBukkitCopy(nmsItem);
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * Replaces the named tag with a list holding one string tag per entry, creating an item tag if
     * there is none. A null list removes the tag instead, while an empty list stores an empty list
     * tag. Returns a Bukkit copy, or null on any exception.
     */
    @Override
    public ItemStack setNBTList(ItemStack item, String tagName, List<String> tags) {
	net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
	if (nmsItem == null)
	    return null;
	try {
	    NBTTagCompound nbtTag = nmsItem.u();
	    if (nbtTag == null)
		nbtTag = new NBTTagCompound();
	    NBTTagList lore = new NBTTagList();
	    if (tags != null)
		for (String one : tags) {
		    lore.add(NBTTagString.a(one));
		}
	    if (tags == null)
		nbtTag.r(tagName);
	    else
		nbtTag.a(tagName, lore);

	    nmsItem.c(nbtTag);
	    return CraftItemStack.asBukkitCopy(nmsItem);
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * Maps god mode onto Bukkit invulnerability. A null player reports failure with false.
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

    @Override
    public void updateExpBar(Player player) {
	((CraftPlayer) player).getHandle().cx = -1;
    }

    /**
     * Looks up a command by name in the server's command map; returns null when nothing is
     * registered under that name.
     */
    @Override
    public Command getCommand(String name) {
	return ((CraftServer) Bukkit.getServer()).getCommandMap().getCommand(name);
    }

    /**
     * Builds an armor stand for one hologram line without adding it to the world. With an icon the
     * position shifts by (+0.05, -0.30, -0.20) and a fixed pose is set. Without an icon the stand
     * only drops 0.45. Example: anchor y 70 gives a stand at y 69.7 with an icon and 69.55
     * without.
     */
    private static EntityArmorStand createStand(Location location, String text, boolean hasIcon) {

	double x = location.getX();
	double z = location.getZ();
	double y = location.getY();
	if (hasIcon) {
	    x = x + 0.05;
	    z = z - 0.20;
	    y = y - 0.30;
	} else
	    y = y - 0.45;

	EntityArmorStand stand = new EntityArmorStand(((CraftWorld) location.getWorld()).getHandle(), x, y, z);
	stand.j(true);
	stand.r(false);
	stand.u(true);
	stand.e(true);
	stand.s(true);
	stand.t(hasIcon);

	if (hasIcon) {
	    stand.d(new Vector3f(-15.0F, -45F, 0.0F));
	}

	// The flag passed to n is false for empty text, for text that strips to nothing once colours
	// are removed, and for text made only of spaces; otherwise it is true. Empty text also sets no
	// name at all.
	if (text == null || text.isEmpty()) {
	    stand.n(false);
	} else {
	    // Colour codes are translated before conversion, and only the first component of the
	    // converted result is used.
	    stand.b(CraftChatMessage.fromString(CMIChatColor.translate(text))[0]);
	    if (CMIChatColor.stripColor(text).isEmpty() || text.replace(" ", "").isEmpty())
		stand.n(false);
	    else
		stand.n(true);
	}

	return stand;
    }

    /**
     * Sends one viewer the spawn packet, then the stand's metadata, then an equipment packet when
     * there is an icon. It returns the entity id and stand wrapped in a watcher that
     * updateHologram and removeHologram later address by id. If any packet step throws, the result
     * is null.
     */
    @Override
    public CMIDataWatcher spawnHologram(Player player, Location loc, String text, ItemStack icon) {
	EntityArmorStand stand = createStand(loc, text, icon != null);

	CraftPlayer craftPlayer = (CraftPlayer) player;
	try {
	    // The spawn goes first so the later metadata and equipment packets for this id have an
	    // entity to apply to on the client.
	    craftPlayer.getHandle().b.a(new PacketPlayOutSpawnEntity(stand, 78));
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
	try {
	    int id = stand.af();
	    craftPlayer.getHandle().b.a(new PacketPlayOutEntityMetadata(id, stand.aj().c()));
	    if (icon != null) {
		List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = Lists.newArrayList();
		list.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(icon)));
		PacketPlayOutEntityEquipment packet = new PacketPlayOutEntityEquipment(id, list);
		craftPlayer.getHandle().b.a(packet);
	    }
	    // The line type records whether an icon was attached.
	    CMIDataWatcher fakeDetails = new CMIDataWatcher(id, stand, icon != null ? CMIHoloLineType.staticIcon : CMIHoloLineType.plainText);
	    return fakeDetails;
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * Spawns a click target for one player and records it in PacketHandler.fakeEntities under its
     * entity id, together with obj and the player. With useSlime it builds a slime, sets its size
     * with b(2, true), and places it 0.45 below the anchor and 0.2 toward negative z. Otherwise it
     * builds an armor stand 0.35 below the anchor. Returns null after printing any exception.
     */
    @Override
    public FakeInfo spawnClickable(Player player, Location loc, Object obj, boolean useSlime) {
	try {

	    if (useSlime) {
		EntitySlime slime = new EntitySlime(EntityTypes.aL, ((CraftWorld) loc.getWorld()).getHandle());
		slime.j(true);
		slime.e(true);
		slime.a(true);
		slime.b(2, true);
		slime.a(loc.getX(), loc.getY() - 0.45, loc.getZ() - 0.2, 0, 0);
		slime.n(false);
		slime.d(true);

		PacketPlayOutSpawnEntity packet = new PacketPlayOutSpawnEntity(slime);
		((CraftPlayer) player).getHandle().b.a(packet);

		PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(slime.af(), slime.aj().c());
		((CraftPlayer) player).getHandle().b.a(metadata);

		FakeInfo fakeDetails = new FakeInfo().setObj(obj).setPlayer(player).setId(slime.af());
		fakeDetails.setEntity(slime);

		PacketHandler.fakeEntities.put(slime.af(), fakeDetails);
		return fakeDetails;
	    }

	    EntityArmorStand stand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY() - 0.35, loc.getZ());
	    stand.j(true);
	    stand.r(false);
	    stand.e(true);
	    stand.s(false);

	    if (obj instanceof CMIHologram) {
		// For holograms taller than 1.7, the stand is passed false and moved to 0.75 below the
		// anchor. Every other case passes true. Example: a height of 2.0 takes the first branch,
		// while exactly 1.7 takes the second.
		if (((CMIHologram) obj).getHeight() > 1.7) {
		    stand.a(false);
		    stand.a(loc.getX(), loc.getY() - 0.75, loc.getZ(), 0, 0);
		} else
		    stand.a(true);
	    } else
		stand.a(true);
	    stand.n(false);

	    PacketPlayOutSpawnEntity packet = new PacketPlayOutSpawnEntity(stand);
	    ((CraftPlayer) player).getHandle().b.a(packet);

	    PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(stand.af(), stand.aj().c());
	    ((CraftPlayer) player).getHandle().b.a(metadata);

	    FakeInfo fakeDetails = new FakeInfo().setObj(obj).setPlayer(player).setId(stand.af());
	    fakeDetails.setEntity(stand);

	    // The registration key is the same id the spawn and metadata packets carried.
	    PacketHandler.fakeEntities.put(stand.af(), fakeDetails);

	    return fakeDetails;
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * Sends a destroy packet for the given entity id to this player only; a null id does nothing.
     */
    @Override
    public void removeHologram(Player player, Integer holoLine) {
	if (holoLine == null)
	    return;
	CraftPlayer craftPlayer = (CraftPlayer) player;
	try {
	    PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(new int[] { holoLine });
	    craftPlayer.getHandle().b.a(packet);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Updates a line that spawnHologram created. It recomputes the name flag, sets the new name
     * and resends metadata, then always resends equipment built from the icon. A watcher whose
     * stored entity is not an armor stand is ignored. Unlike createStand, this method converts the
     * text without colour-code translation.
     */
    @Override
    public void updateHologram(Player player, CMIDataWatcher lh, String text, ItemStack icon) {
	if (lh == null)
	    return;
	if (!(lh.getStand() instanceof EntityArmorStand))
	    return;
	EntityArmorStand stand = (EntityArmorStand) lh.getStand();

	if (text == null || text.isEmpty()) {
	    stand.n(false);
	} else {
	    if (CMIChatColor.stripColor(text).isEmpty() || text.replace(" ", "").isEmpty())
		stand.n(false);
	    else
		stand.n(true);
	}

	stand.b(CraftChatMessage.fromString(text)[0]);
	// The metadata is built right after the name is set, so it carries the new name.
	PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(lh.getId(), stand.aj().c());

	CraftPlayer craftPlayer = (CraftPlayer) player;
	try {
	    craftPlayer.getHandle().b.a(metadata);

	    List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = Lists.newArrayList();
	    list.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(icon)));

	    PacketPlayOutEntityEquipment packet = new PacketPlayOutEntityEquipment(lh.getId(), list);
	    craftPlayer.getHandle().b.a(packet);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack icon) {
	return makeFloatingIcon(player, loc, icon, false);
    }

    /**
     * Creates a dropped-item entity for the icon and sends this player its spawn, its metadata and
     * a zero velocity, in that order. The velocity packet is built first but sent last, after the
     * client knows the entity. Unlike spawnHologram, the returned watcher holds the result of aj()
     * rather than the entity itself.
     */
    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack icon, boolean hasGravity) {

	EntityPlayer p = ((CraftPlayer) player).getHandle();

	EntityItem item = new EntityItem(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ(), CraftItemStack.asNMSCopy(icon), 0.0, 0.0, 0.0);
	item.e(loc.getX(), loc.getY(), loc.getZ());
	item.e(true);
	if (hasGravity)
	    item.i(true);

	PacketPlayOutEntityVelocity velocity = new PacketPlayOutEntityVelocity(item.af(), new Vec3D(0, 0, 0));

	PacketPlayOutSpawnEntity se = new PacketPlayOutSpawnEntity(item);
	p.b.a(se);

	PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(item.af(), item.aj().c());
	p.b.a(metadata);

	p.b.a(velocity);
	return new CMIDataWatcher(item.af(), item.aj(), CMIHoloLineType.icon);
    }

    public void playSound(Player player, Location loc, Sound sound, float volume, float pitch) {
	((CraftPlayer) player).playSound(loc, sound, volume, pitch);
    }

    /**
     * Removes the textures property from the player's game profile and then pushes the change out
     * with updatePlayerViaPackets. Returns false only for a null player.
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
     * Schedules a refresh on the next server tick. Every other online player who can see the
     * target has it hidden and shown again. The target's own client then gets a tab-list removal,
     * a respawn in the same world at its current location, fresh metadata and a tab-list add.
     * Players with no plugin user are skipped.
     */
    @Override
    public void updatePlayerViaPackets(Player player) {
        final CraftPlayer p = (CraftPlayer) player;

        if (CMI.getInstance().getPlayerManager().getUser(player) == null)
            return;

        Bukkit.getScheduler().runTask(CMI.getInstance(), new Runnable() {
            @Override
            public void run() {
                for (Player oPlayer : Bukkit.getOnlinePlayers()) {

                    // The player is never hidden from itself. Viewers who already cannot see it
                    // are skipped so that the show call cannot reveal it to them.
                    if (oPlayer.getUniqueId().equals(player.getUniqueId()))
                        continue;

                    if (!oPlayer.canSee(player))
                        continue;

                    // Hiding and then showing makes each viewer's client drop the entity and add
                    // it back.
                    oPlayer.hidePlayer(CMI.getInstance(), player);
                    oPlayer.showPlayer(CMI.getInstance(), player);
                }

                EntityPlayer pl = p.getHandle();
                ClientboundPlayerInfoRemovePacket remove = new ClientboundPlayerInfoRemovePacket(List.of(p.getUniqueId()));
                EntityPlayer ep = p.getHandle();
                PlayerConnection conn = ep.b;
                // The removal is sent before the respawn and the add is sent last, so the player's
                // own tab entry is rebuilt after the respawn.
                conn.a(remove);

                // If the respawn call throws, the error is logged and the metadata and add packets
                // below are still sent.
                try {
                    ((CraftServer) Bukkit.getServer()).getHandle().respawn(ep, ((CraftWorld) player.getWorld()).getHandle(), true, p.getLocation(), true, PlayerRespawnEvent.RespawnReason.PLUGIN);
                } catch (Throwable e) {
                    CMIMessages.consoleMessage("&5Try updating server to fix this issue.");
                    e.printStackTrace();
                }
		//send metadata
	        conn.a(new PacketPlayOutEntityMetadata(player.getEntityId(), ep.aj().c()));
		
                // pl and ep are the same handle, so the add packet describes the player that was
                // just respawned.
                conn.a(ClientboundPlayerInfoUpdatePacket.a(List.of(pl)));
            }
        });
    }

    /**
     * Registers an advancement from JSON unless Bukkit already has one under the key. The JSON is
     * parsed and deserialized under a context built from the key, then added to the server's
     * advancement registry as a one-entry map. Parse errors are not caught here, so they propagate
     * to the caller.
     */
    public void loadAdvancement(NamespacedKey key, String json) {
	if (Bukkit.getAdvancement(key) != null) {
	    return;
	}
	MinecraftKey minecraftKey = CraftNamespacedKey.toMinecraft(key);
	Advancement.SerializedAdvancement advancement = Advancement.SerializedAdvancement.a(ChatDeserializer.m(AdvancementDataWorld.b.fromJson(json, JsonElement.class), "advancement"),
	    new LootDeserializationContext(minecraftKey, MinecraftServer.getServer().aI()));
	if (advancement != null)
	    MinecraftServer.getServer().az().c.a(Maps.newHashMap(Collections.singletonMap(minecraftKey, advancement)));
    }

    /**
     * Removes the advancement through Bukkit first, then scans the server's advancement map. It
     * removes the first entry whose value's i().a() string equals the lower-cased key. The loop
     * breaks right after the removal, so the iterator is never advanced over a map that has just
     * been changed.
     */
    public void removeAdvancement(CMIAdvancement advancement) {
	Bukkit.getUnsafe().removeAdvancement(advancement.getId());

	try {
	    Advancements advancementList = ((MinecraftServer) ((CraftServer) Bukkit.getServer()).getServer()).az().c;
	    for (Iterator<Map.Entry<MinecraftKey, Advancement>> iterator = advancementList.b.entrySet().iterator(); iterator.hasNext();) {

		Map.Entry<MinecraftKey, Advancement> one = iterator.next();

		if (one.getValue().i().a().equals(advancement.getId().getKey().toLowerCase())) {
		    advancementList.b.remove(one.getKey());
		    break;
		}
	    }
	} catch (Exception | Error e) {
	    e.printStackTrace();
	}
    }

    /**
     * Converts an AWT colour for the CMIEffect overload, using amount 0 and speed 1. fromBGR takes
     * blue, green, red in that order, so AWT (255, 0, 0) becomes a Bukkit colour with red 255.
     */
    @Override
    public void playEffect(Player player, Location loc, Effect particle, Color color) {
	// The Bukkit Effect is matched to a particle by enum name. If the lookup yields no particle,
	// the final overload sends nothing.
	CMIEffectManager.CMIParticle cp = CMIEffectManager.CMIParticle.getCMIParticle(particle.name());

	CMIEffect effect = new CMIEffect(cp);
	effect.setAmount(0);
	effect.setSpeed(1f);
	effect.setColor(org.bukkit.Color.fromBGR(color.getBlue(), color.getGreen(), color.getRed()));

	playEffect(player, loc, effect);
    }

    @Override
    public void playEffect(Player player, Location loc, Effect particle, float offsetX, float offsetY, float offsetZ, float speed, int amount) {

	CMIEffectManager.CMIParticle cp = CMIEffectManager.CMIParticle.getCMIParticle(particle.name());

	CMIEffect effect = new CMIEffect(cp);
	effect.setAmount(amount);
	effect.setOffset(new Vector(offsetX, offsetY, offsetZ));
	effect.setSpeed(speed);

	playEffect(player, loc, effect);
    }

    @Override
    public void playEffect(Player player, Location loc, CMIEffectManager.CMIParticle particle, float offsetX, float offsetY, float offsetZ, float speed, int amount) {

	CMIEffect effect = new CMIEffect(particle);
	effect.setAmount(amount);
	effect.setOffset(new Vector(offsetX, offsetY, offsetZ));
	effect.setSpeed(speed);
	playEffect(player, loc, effect);
    }

    /**
     * Builds one particle packet and sends it only to this player, and only when the player is
     * online, has a connection and is in the location's world. REDSTONE takes dust options from
     * the effect's colour and size. Particles whose data type is BlockData take the effect's
     * material, defaulting to stone. All other particles are sent without data.
     */
    @Override
    public void playEffect(Player player, Location loc, CMIEffect effect) {
	if (player == null || !player.isOnline() || loc == null || effect == null || loc.getWorld() == null)
	    return;
	CMIEffectManager.CMIParticle cp = effect.getParticle();
	if (cp == null)
	    return;
	if (!cp.isParticle())
	    return;
	Particle par = cp.getParticle();
	if (par == null)
	    return;
	Object data = null;
	if (par.equals(Particle.REDSTONE)) {
	    data = new Particle.DustOptions(effect.getColor(), effect.getSize());
	} else if (effect.getParticle().getDataType().equals(CMIEffectManager.CMIParticleDataType.BlockData))
	    data = Bukkit.createBlockData(effect.getMaterial() == null ? CMIMaterial.STONE.getMaterial() : effect.getMaterial().getMaterial());

	// The packet is built before the connection and world checks, so a failed check simply
	// discards it.
	PacketPlayOutWorldParticles packet = new PacketPlayOutWorldParticles(CraftParticle.toNMS(par, data), true, loc.getX(), loc.getY(), loc.getZ(), (float) effect.getOffset().getX(), (float) effect
	    .getOffset().getY(), (float) effect.getOffset().getZ(), effect.getSpeed(), effect.getAmount());

	CraftPlayer craftPlayer = (CraftPlayer) player;

	if (craftPlayer.getHandle().b == null)
	    return;
	if (!loc.getWorld().equals(craftPlayer.getWorld()))
	    return;

	craftPlayer.getHandle().b.a(packet);

    }

    /**
     * Moves a player and returns true, even when the respawn branch throws. It returns false
     * without moving when eo() is 0, when bq() is false, when the connection is missing, or when
     * bK() is true.
     */
    @Override
    public boolean forceTeleport(Player player, Location to) {
	EntityPlayer p = ((CraftPlayer) player).getHandle();

	if (p.eo() == 0.0F || !p.bq()) {
	    return false;
	}

	if (p.b == null)
	    return false;
	
	if (p.bK())
	    return false;

	p.p();
	if (to.getWorld() != null)
	    ((CraftWorld) to.getWorld()).getHandle();

	org.bukkit.World toWorld = to.getWorld();
	// A location without a world targets the first world in Bukkit's list.
	WorldServer toWorldRef = toWorld == null ? ((CraftWorld) Bukkit.getWorlds().get(0)).getHandle() : ((CraftWorld) toWorld).getHandle();

	((CraftPlayer) player).getHandle().q();
	// Within the same world the connection's teleport is used. Across worlds the player is
	// respawned into the target world at the target location.
	if (((CraftWorld) player.getLocation().getWorld()).getHandle() == toWorldRef) {
	    p.b.teleport(to);
	} else {
            try {
                ((CraftServer) Bukkit.getServer()).getHandle().respawn(p, toWorldRef, true, to, true, PlayerRespawnEvent.RespawnReason.PLUGIN);
            } catch (Throwable e) {
                CMIMessages.consoleMessage("&5Try updating server to fix this issue.");
                e.printStackTrace();
            }
	}
	return true;
    }

    /**
     * Fills the hit box with the block's collision bounds in block-local coordinates; for example,
     * a bottom slab gives min (0, 0, 0) and max (1, 0.5, 1). Air and empty shapes get min (1, 1,
     * 1) and max (0, 0, 0), a box whose min exceeds its max. A missing block returns the box
     * unchanged, and so does a NoSuchMethodError.
     */
    @Override
    public CMIHitBox getBlockHitBox(CMIHitBox hitb) {

	try {
	    Block block = hitb.getBlock();
	    if (block == null)
		return hitb;
	    if (CMIMaterial.isAir(block.getWorld().getBlockData(block.getLocation()).getMaterial())) {
		hitb.setMin(new org.bukkit.util.Vector(1, 1, 1));
		hitb.setMax(new org.bukkit.util.Vector(0, 0, 0));
	    } else {
		BlockPosition pos = new BlockPosition(block.getX(), block.getY(), block.getZ());
		WorldServer world = ((CraftWorld) block.getWorld()).getHandle();
		VoxelShape collisionShape = world.a_(pos).c(world, pos);
		if (!collisionShape.b()) {
		    AxisAlignedBB bb = collisionShape.a();
		    hitb.setMin(new org.bukkit.util.Vector(bb.a(EnumDirection.EnumAxis.a), bb.a(EnumDirection.EnumAxis.b), bb.a(EnumDirection.EnumAxis.c)));
		    hitb.setMax(new org.bukkit.util.Vector(bb.b(EnumDirection.EnumAxis.a), bb.b(EnumDirection.EnumAxis.b), bb.b(EnumDirection.EnumAxis.c)));
		} else {
		    hitb.setMin(new org.bukkit.util.Vector(1, 1, 1));
		    hitb.setMax(new org.bukkit.util.Vector(0, 0, 0));
		}
	    }
	} catch (NoSuchMethodError e) {
	}
	return hitb;
    }

    /**
     * Copies the entity's bounding box into the hit box, using fields a, b and c as min and d, e
     * and f as max. A null entity gets the same inverted box that air gets.
     */
    @Override
    public CMIHitBox getEntityHitBox(CMIHitBox hitb) {

	try {
	    org.bukkit.entity.Entity ent = hitb.getEntity();
	    if (ent == null) {
		hitb.setMin(new org.bukkit.util.Vector(1, 1, 1));
		hitb.setMax(new org.bukkit.util.Vector(0, 0, 0));
		return hitb;
	    }

	    Entity entity = ((CraftEntity) ent).getHandle();
	    AxisAlignedBB box = entity.cD();
	    hitb.setMin(new org.bukkit.util.Vector(box.a, box.b, box.c));
	    hitb.setMax(new org.bukkit.util.Vector(box.d, box.e, box.f));

	} catch (NoSuchMethodError e) {
	}

	return hitb;
    }

    /**
     * Traces from eye height along the look direction, with the distance clamped to 1..120; for
     * example, 500 becomes 120 and 0 becomes 1. Fluids stop the trace only when checkFluids is
     * set. On a miss, getTargetBlock over the same distance supplies the block instead.
     */
    @Override
    public Block getBlockLookingAt(Player player, int size, boolean checkFluids) {
	if (player == null)
	    return null;

	if (size < 1)
	    size = 1;
	if (size > 120)
	    size = 120;

	Location eye = player.getLocation().clone().add(0, player.getEyeHeight(), 0);
	// The direction is also scaled by size, while rayTraceBlocks receives size separately as its
	// maximum distance.
	Vector dir = eye.getDirection().normalize();
	dir = dir.multiply(size);

	RayTraceResult result = ((CraftWorld) player.getWorld()).rayTraceBlocks(eye, dir, size, checkFluids ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);

	Block targetBlock = null;
	if (result == null)
	    targetBlock = player.getTargetBlock(null, size);
	else
	    targetBlock = result.getHitBlock();
	return targetBlock;
    }

    /**
     * Makes the world ray trace print its first failure only, once per instance.
     */
    private boolean informed = false;

    /**
     * Traces the segment between the two points through the server world and returns the first
     * block hit. A miss or any error gives null.
     */
    @Override
    public org.bukkit.block.Block getBlockLookingAt(World w, Vector from, Vector to, boolean collideWithFluids) {
	try {
	    CraftWorld world = (CraftWorld) w;
	    RayTrace rt = new RayTrace(new Vec3D(from.getX(), from.getY(), from.getZ()), new Vec3D(to.getX(), to.getY(), to.getZ()), RayTrace.BlockCollisionOption.a,
		collideWithFluids ? RayTrace.FluidCollisionOption.c : RayTrace.FluidCollisionOption.a, (Entity) null);
	    RayTraceResult hit = CraftRayTraceResult.fromNMS(world, world.getHandle().a(rt));

	    return hit == null ? null : hit.getHitBlock();
	} catch (Throwable e) {
	    if (!informed) {
		e.printStackTrace();
		informed = true;
	    }
	}
	return null;
    }

    /**
     * Creates a server player that is not registered anywhere. Its UUID is derived from the name
     * bytes, so the same name always gives the same UUID. It takes the real player's entity id,
     * and its list name is set from the user's translated display name.
     */
    public Object createFakeEntityForTablist(Player player, String name) {
	CMIUser user = CMI.getInstance().getPlayerManager().getUser(player);
	MinecraftServer minecraftserver = ((CraftServer) Bukkit.getServer()).getServer();
	WorldServer worldserver = minecraftserver.D();
	GameProfile gp = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name);
	EntityPlayer fakeEntity = new EntityPlayer(minecraftserver, worldserver, gp);
	fakeEntity.getBukkitEntity().getHandle().e(player.getEntityId());
	try {
	    fakeEntity.listName = new ChatComponentText(CMIChatColor.translate((user.getDisplayName())));
	} catch (IllegalArgumentException | SecurityException e) {
	    e.printStackTrace();
	}
	return fakeEntity;
    }

    /**
     * fakeEntity must be an EntityPlayer, such as the one createFakeEntityForTablist returns, or
     * the cast throws. Both packets go only to player.
     */
    public void sendPacketsForTablistSort(Player player, Player target, Object fakeEntity) {
	// Remove the fake entry from the tab list
	PacketPlayOutPlayerInfo packetRemove = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.e, new EntityPlayer[] { (EntityPlayer) fakeEntity });
	((CraftPlayer) player).getHandle().b.a(packetRemove);

	// When the target is hidden from the viewer, no add follows, so the entry stays out of the
	// viewer's list.
	if (player.canSee(target)) {
	    // Add the fake entry again while the target is visible
	    PacketPlayOutPlayerInfo packetReAdd = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a, new EntityPlayer[] { (EntityPlayer) fakeEntity });
	    ((CraftPlayer) player).getHandle().b.a(packetReAdd);
	}

    }
}
