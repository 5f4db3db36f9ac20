/*
 * Connects the plugin's version-neutral NMS interface to one server release's internals: it reads
 * and rewrites offline players' saved NBT files, builds detached player and decoration entities,
 * sends client-only packets for holograms, clickable entities, particles, chunks and tab-list
 * entries, and computes hit boxes and ray traces. The player-data helpers share one cycle:
 * getNBTTagC loads a compressed compound from the file Util.getFile resolves, a static setter
 * edits it, and saveData writes it back to a file. The packet features construct entities without
 * adding them to a world, using them only for ids and metadata. When Version.isCurrentSubEqual(0)
 * holds, several calls go through reflection by member name instead of direct calls.
 */
package com.Quarilor.CMI.NBT;

import com.Quarilor.CMI.CMI;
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
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
import net.minecraft.network.protocol.game.PacketPlayOutUnloadChunk;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateHealth;
import net.minecraft.network.protocol.game.PacketPlayOutWorldParticles;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.resources.ResourceKey;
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
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.entity.item.EntityItem;
import net.minecraft.world.entity.monster.EntitySlime;
import net.minecraft.world.entity.player.PlayerAbilities;
import net.minecraft.world.entity.player.ProfilePublicKey;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.EnumGamemode;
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
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.Command;
import org.bukkit.craftbukkit.v1_19_R1.CraftChunk;
import org.bukkit.craftbukkit.v1_19_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_19_R1.CraftServer;
import org.bukkit.craftbukkit.v1_19_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_19_R1.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_19_R1.util.CraftNamespacedKey;
import org.bukkit.craftbukkit.v1_19_R1.util.CraftRayTraceResult;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class v1_19_R1 implements NMS {

    /**
     * Set after the first ray-trace throwable has been printed, so later failures in
     * getBlockLookingAt(World, ...) print nothing; nothing resets it.
     */
    private boolean informed = false;

    /**
     * Builds an offline player from the saved data file. It returns null for fake accounts, for a
     * file that cannot be read or does not exist, and for any throwable. Otherwise it creates a
     * fresh EntityPlayer with the user's id and name in the first world and lets loadData fill it
     * from disk. The result is not online; unloadData is the matching cleanup.
     */
    @Override
    public Player getPlayer(CMIUser user) {
	try {

	    if (user.isFakeAccount())
		return null;

	    File file = Util.getFile(user.getUniqueId());

	    if (!file.canRead())
		return null;

	    if (!file.exists())
		return null;

	    MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
	    GameProfile gameprofile = new GameProfile(user.getUniqueId(), user.getName(false));

	    // Takes the first WorldServer the server's iterator yields; with no world, next() throws
	    // and the outer catch turns that into null.
	    WorldServer worldserver = server.E().iterator().next();
	    Player offlinePlayer = new EntityPlayer(server, worldserver, gameprofile, null).getBukkitEntity();

	    if (offlinePlayer == null)
		return null;

	    // Bukkit's loadData fills location, health, inventory and other saved state from the
	    // player's data file, so the returned player reflects disk, not a live session.
	    offlinePlayer.loadData();
	    return offlinePlayer;
	} catch (Throwable e) {
	    e.printStackTrace();
	}

	return null;
    }

    /**
     * Creates a detached player for the configured fake user's id and name, gives it a new
     * PlayerConnection over a fresh NetworkManager, assigns a loopback socket address through the
     * connection's fields, and grants op. Any exception is printed and null is returned.
     */
    @Override
    public Player createFakeOperator() {

	try {
	    GameProfile gameProfile = new GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(), CMI.getInstance().getPlayerManager().getFakeUserName());

	    MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();

	    WorldServer worldserver = server.E().iterator().next();

	    EntityPlayer entity = new EntityPlayer(server, worldserver, gameProfile, null);

	    entity.b = new PlayerConnection(server, new NetworkManager(EnumProtocolDirection.a), entity);
	    entity.b.b.n = new InetSocketAddress("127.0.0.1", 25566);
	    Player inst = entity.getBukkitEntity();

	    inst.setOp(true);
	    return inst;

	} catch (Exception error) {
	    error.printStackTrace();
	}

	return null;
    }

    /**
     * Undoes what getPlayer set up for an offline player. Null or online players are left alone,
     * as are handles without a world. The handle is removed from its world with the given removal
     * reason, taken out of the server player list and passed to the scoreboard manager's
     * removePlayer. Every throwable is swallowed, so a failure midway leaves the steps after it
     * undone without any sign.
     */
    @Override
    public void unloadData(Player player) {
	try {
	    if (player == null) {
		return;
	    }

	    if (player.isOnline()) {
		return;
	    }

	    EntityPlayer handle = ((CraftPlayer) player).getHandle();
	    if (handle == null) {
		return;
	    }

	    WorldServer worldserver = handle.x();
	    if (worldserver == null) {
		return;
	    }

	    worldserver.a(handle, Entity.RemovalReason.c);
	    handle.M().a();

	    PlayerList ps = ((MinecraftServer) ((CraftServer) Bukkit.getServer()).getServer()).ac();

	    // The player list is reached through reflective field "j" on sub-version 0 and through
	    // field k otherwise; both paths remove the same handle.
	    if (Version.isCurrentSubEqual(0)) {
		@SuppressWarnings("unchecked")
		List<EntityPlayer> list = (List<EntityPlayer>) ps.getClass().getField("j").get(ps);
		list.remove(handle);
	    } else
		ps.k.remove(handle);

	    ((CraftServer) Bukkit.getServer()).getScoreboardManager().removePlayer(handle.getBukkitEntity());
	} catch (Throwable e) {
	}
    }

    /**
     * Reads a compressed NBT compound; a missing file and every other I/O error both give null,
     * and try-with-resources closes the stream in each case.
     */
    public NBTTagCompound getNBTTagC(File file) {
	try (FileInputStream stream = new FileInputStream(file)) {
	    NBTTagCompound compound = NBTCompressedStreamTools.a(stream);
	    return compound;
	} catch (FileNotFoundException error) {
	} catch (IOException error) {
	    return null;
	}
	return null;
    }

    /**
     * Same read as the File overload, but it resolves the file from the uuid, checks existence
     * first and maps any exception, not just I/O ones, to null.
     */
    public NBTTagCompound getNBTTagC(UUID uuid) {
	File file = Util.getFile(uuid);
	if (!file.exists())
	    return null;
	try (FileInputStream stream = new FileInputStream(file)) {
	    NBTTagCompound compound = NBTCompressedStreamTools.a(stream);
	    return compound;
	} catch (Exception error) {
	    return null;
	}
    }

    /**
     * Rebuilds the world UUID from the most and least significant halves stored in the file and
     * asks the util manager for that world's name; an unreadable file gives null.
     */
    @Override
    public String getWorldName(File file) {
	NBTTagCompound m = getNBTTagC(file);
	if (m == null)
	    return null;
	UUID b = new UUID(getUUIDWorldMost(m), getUUIDWorldLeast(m));
	return CMI.getInstance().getUtilManager().getWorldName(b);
    }

    /**
     * Reads the file, rewrites its location keys with setMiscLocation(Location, NBTTagCompound)
     * and writes it back to the same file; an unreadable file leaves it unchanged.
     */
    @Override
    public void setMiscLocation(File file, Location loc) {
	NBTTagCompound m = getNBTTagC(file);
	if (m == null)
	    return;
	saveData(setMiscLocation(loc, m), file);
    }

    /**
     * Reads by the player's uuid and writes through the Player overload of saveData, which
     * resolves the file with Util.getFile(player).
     */
    @Override
    public void setMiscLocation(Player player, Location loc) {
	NBTTagCompound m = getNBTTagC(player.getUniqueId());
	if (m == null)
	    return;
	saveData(setMiscLocation(loc, m), player);
    }

    /**
     * Stores the environment id under "Dimension"; setMiscLocation passes
     * World.Environment.getId().
     */
    private static NBTTagCompound setDimension(NBTTagCompound m, int dimension) {
	m.a("Dimension", dimension);
	return m;
    }

    /**
     * Writes the two UUID halves; getUUIDWorldMost and getUUIDWorldLeast read them back and UUID's
     * constructor takes most first, then least.
     */
    private static NBTTagCompound setLocationWorld(NBTTagCompound m, long least, long most) {
	m.a("WorldUUIDLeast", least);
	m.a("WorldUUIDMost", most);
	return m;
    }

    /**
     * Reads "lastKnownName" from the nested "bukkit" compound of a player data tag.
     */
    public static String getName(NBTTagCompound m) {
	NBTTagCompound bukkit = m.p("bukkit");
	return bukkit.l("lastKnownName");
    }

    /**
     * Returns the loaded world whose UUID matches the stored halves; Bukkit.getWorld gives null
     * when no such world is loaded.
     */
    public static World getLocationWorld(NBTTagCompound m) {
	UUID b = new UUID(getUUIDWorldMost(m), getUUIDWorldLeast(m));
	return Bukkit.getWorld(b);
    }

    private static long getUUIDWorldMost(NBTTagCompound m) {
	return m.i("WorldUUIDMost");
    }

    private static long getUUIDWorldLeast(NBTTagCompound m) {
	return m.i("WorldUUIDLeast");
    }

    /**
     * Writes dimension, world id, position and view into the same compound and returns it. "Pos"
     * holds x, y, z and "Rotation" holds yaw then pitch, in that list order. loc.getWorld() must
     * not be null, since the first two steps dereference it.
     */
    public NBTTagCompound setMiscLocation(Location loc, NBTTagCompound nbttagcompound) {
	nbttagcompound = setDimension(nbttagcompound, loc.getWorld().getEnvironment().getId());
	nbttagcompound = setLocationWorld(nbttagcompound, loc.getWorld().getUID().getLeastSignificantBits(), loc.getWorld().getUID().getMostSignificantBits());
	nbttagcompound = setLocationPosition(nbttagcompound, loc.getX(), loc.getY(), loc.getZ());
	nbttagcompound = setLocationView(nbttagcompound, loc.getYaw(), loc.getPitch());
	return nbttagcompound;
    }

    public static NBTTagCompound setLocationPosition(NBTTagCompound m, double x, double y, double z) {
	NBTTagList list = new NBTTagList();
	list.add(NBTTagDouble.a(x));
	list.add(NBTTagDouble.a(y));
	list.add(NBTTagDouble.a(z));
	m.a("Pos", list);
	return m;
    }

    public static NBTTagCompound setLocationView(NBTTagCompound m, float yaw, float pitch) {
	NBTTagList list = new NBTTagList();
	list.add(NBTTagFloat.a(yaw));
	list.add(NBTTagFloat.a(pitch));
	m.a("Rotation", list);
	return m;
    }

    /**
     * Overwrites the file with the compressed compound. A null compound writes nothing, and every
     * exception is swallowed, so callers get no sign that a write failed.
     */
    public static void saveData(NBTTagCompound m, File namedFile) {
	try {
	    if (m == null)
		return;
	    try (FileOutputStream stream = new FileOutputStream(namedFile)) {
		NBTCompressedStreamTools.a(m, stream);
	    }
	} catch (Exception error) {
	}
    }

    /**
     * Same as the File overload, but the target file is resolved from the player through
     * Util.getFile.
     */
    public void saveData(NBTTagCompound m, Player player) {
	try {
	    if (m == null)
		return;
	    try (FileOutputStream stream = new FileOutputStream(Util.getFile(player))) {
		NBTCompressedStreamTools.a(m, stream);
	    }
	} catch (Exception error) {
	}
    }

    /**
     * Works on the player's data file, not on the live player, so it affects what is stored on
     * disk.
     */
    @Override
    public void clearPotionEffects(Player player) {
	clearPotionEffects(Util.getFile(player));
    }

    /**
     * Hands the "ActiveEffects" key to the compound and saves the result; an unreadable file is
     * left untouched.
     */
    public void clearPotionEffects(File namedFile) {
	NBTTagCompound m = getNBTTagC(namedFile);
	if (m == null)
	    return;
	m.r("ActiveEffects");
	saveData(m, namedFile);
    }

    @Override
    public void setPotionEffects(Player player, PotionEffect potionEffect) {
	setPotionEffects(potionEffect, Util.getFile(player));
    }

    /**
     * Looks through "ActiveEffects" (element type 10, the NBT compound type) for the first entry
     * whose "Id" equals the effect type id. A match gets its Ambient, Amplifier, Duration and
     * ShowParticles rewritten in place and the scan stops, so later duplicates keep their values.
     * With no match, a new entry that also carries Id is appended. The list is stored back under
     * the same key and the file is saved.
     */
    public void setPotionEffects(PotionEffect potionEffect, File namedFile) {
	NBTTagCompound m = getNBTTagC(namedFile);
	if (m == null)
	    return;
	NBTTagList effects = m.c("ActiveEffects", 10);
	boolean found = false;
	int i = 0;
	while (i < effects.size()) {
	    NBTTagCompound nbttagcompound = effects.a(i);
	    if (nbttagcompound.f("Id") == potionEffect.getType().getId()) {
		found = true;
		nbttagcompound.a("Ambient", (byte) (potionEffect.isAmbient() ? 1 : 0));
		// Amplifier and Id are narrowed to a byte, so values above 127 wrap; an amplifier of 300
		// is stored as 44 (300 minus 256). Booleans are stored as byte 1 or 0.
		nbttagcompound.a("Amplifier", (byte) potionEffect.getAmplifier());
		nbttagcompound.a("Duration", potionEffect.getDuration());
		nbttagcompound.a("ShowParticles", (byte) (potionEffect.hasParticles() ? 1 : 0));
		effects.a(i, nbttagcompound);
		break;
	    }
	    i++;
	}
	if (!found) {
	    NBTTagCompound nbttagcompound2 = new NBTTagCompound();
	    nbttagcompound2.a("Ambient", (byte) (potionEffect.isAmbient() ? 1 : 0));
	    nbttagcompound2.a("Amplifier", (byte) potionEffect.getAmplifier());
	    nbttagcompound2.a("Duration", potionEffect.getDuration());
	    nbttagcompound2.a("Id", (byte) potionEffect.getType().getId());
	    nbttagcompound2.a("ShowParticles", (byte) (potionEffect.hasParticles() ? 1 : 0));
	    effects.add(nbttagcompound2);
	}
	m.a("ActiveEffects", effects);
	saveData(m, namedFile);
    }

    /**
     * Has no body here, so calls have no effect.
     */
    @Override
    public void relightChunk(Chunk bukkitChunk) {
    }

    /**
     * Builds a full chunk packet from the server-side chunk and sends it only to this player's
     * connection.
     */
    @Override
    public void resendChunk(Chunk c, Player p) {
	PlayerConnection connection = ((CraftPlayer) p).getHandle().b;
	CraftChunk raw = (CraftChunk) c;

	PacketPlayOutMapChunk packet = new PacketPlayOutMapChunk(raw.getHandle());

	connection.a(packet);
    }

    /**
     * Sends an unload packet for the chunk's x and z to one client; only that client is told to
     * drop the chunk.
     */
    @Override
    public void unloadChunk(Chunk c, Player p) {
	PlayerConnection connection = ((CraftPlayer) p).getHandle().b;
	PacketPlayOutUnloadChunk packet = new PacketPlayOutUnloadChunk(c.getX(), c.getZ());
	connection.a(packet);
    }

    /**
     * Has no body here, so calls have no effect.
     */
    @Override
    public void updateCollisions(Player player, boolean activate, boolean inform) {
    }

    public static void sendPacket(Player player, PacketPlayOutScoreboardTeam packet) {
	((CraftPlayer) player).getHandle().b.a(packet);
    }

    /**
     * Returns the inventory held in a shulker-box item's block-state meta. Each guard gives null:
     * a material that is not a shulker box, no meta, meta that is not BlockStateMeta or has no
     * block state, a state that is not a ShulkerBox, or a null inventory. Any throwable also gives
     * null.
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
	    BlockStateMeta bm = (BlockStateMeta) im;

	    if (!bm.hasBlockState())
		return null;

	    if (bm.getBlockState() == null)
		return null;

	    if (!(bm.getBlockState() instanceof ShulkerBox))
		return null;
	    ShulkerBox cookie = (ShulkerBox) bm.getBlockState();

	    if (cookie.getInventory() == null)
		return null;
	    return cookie.getInventory();
	} catch (Throwable e) {
	    return null;
	}
    }

    /**
     * Returns a placed shulker box's inventory, or null when the material is not a shulker box or
     * the block's state is not a ShulkerBox.
     */
    @Override
    public Inventory getShulkerInv(Block block) {
	if (!CMIMaterial.get(block).isShulkerBox())
	    return null;

	if (!(block.getState() instanceof ShulkerBox))
	    return null;

	ShulkerBox shulkerInstance = (ShulkerBox) block.getState();

	if (shulkerInstance.getInventory() == null)
	    return null;

	return shulkerInstance.getInventory();
    }

    /**
     * Reads the int stored under the literal key "Spigot.ticksLived" in the player's data file;
     * NBT keys are flat, so the dot is part of the name and does not point into a nested compound.
     * It gives 0 for a null uuid, an unreadable file or a failed key test.
     */
    @Override
    public int getTickLived(UUID uuid) {
	if (uuid == null)
	    return 0;

	NBTTagCompound m = getNBTTagC(uuid);
	if (m == null)
	    return 0;

	if (!m.e("Spigot.ticksLived"))
	    return 0;

	int ticksLived = m.h("Spigot.ticksLived");

	return ticksLived;
    }

    /**
     * Uses a plain totem of undying item as the source for the resurrection trigger.
     */
    @Override
    public void showResurection(Player player) {
	showResurection(player, new ItemStack(Material.TOTEM_OF_UNDYING));
    }

    /**
     * Replays a totem activation on the live player. The EntityPlayer branch records a statistic
     * and fires a criterion trigger with an NMS copy of the item, then the handle is updated
     * directly. Each TotemManager duration is multiplied by 20 ticks per second, so 5 gives a
     * 100-tick effect at amplifier 1; a duration of zero or less adds no effect. The final call
     * passes the handle and a fixed status byte.
     */
    public void showResurection(Player player, ItemStack item) {

	EntityLiving nms = ((CraftPlayer) player).getHandle();

	if (nms instanceof EntityPlayer) {
	    EntityPlayer entityplayer = (EntityPlayer) nms;
	    entityplayer.b(StatisticList.c.b(Items.sw));
	    CriterionTriggers.B.a(entityplayer, CraftItemStack.asNMSCopy(item));
	}

	nms.c(1.0F);
	nms.dW();

	if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0)
	    nms.b(new MobEffect(MobEffects.j_2, CMI.getInstance().getTotemManager().getRegenerationDuration() * 20, 1));
	if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0)
	    nms.b(new MobEffect(MobEffects.l_2, CMI.getInstance().getTotemManager().getFireResistanceDuration() * 20, 1));
	if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0)
	    nms.b(new MobEffect(MobEffects.v_2, CMI.getInstance().getTotemManager().getAbsorbtionDuration() * 20, 1));

	nms.s.a(nms, (byte) 35);
    }

    /**
     * Passes a fresh compound to the entity handle, writes the tag into the compound that call
     * returns, and then hands the first compound back to the handle. The value's class picks the
     * tag type: String, Short or Byte. Values of any other type write nothing.
     */
    @Override
    public void setEntityTag(org.bukkit.entity.Entity entity, String tag, Object vl) {
	NBTTagCompound m = new NBTTagCompound();
	Entity ent = ((CraftEntity) entity).getHandle();
	NBTTagCompound saved = ent.f(m);

	if (vl instanceof String)
	    saved.a(tag, (String) vl);
	else if (vl instanceof Short)
	    saved.a(tag, ((Short) vl).shortValue());
	else if (vl instanceof Byte)
	    saved.a(tag, ((Byte) vl).byteValue());

	ent.g(m);
    }

    /**
     * Works on an NMS copy and returns a new item without the first "Enchantments" entry whose id equals
     * the enchantment key, ignoring case. Returns null when conversion fails, nothing matched, or
     * on an exception.
     */
    @Override
    public ItemStack removeEnchantNbt(ItemStack item, Enchantment ench) {
	net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
	if (nmsStack == null)
	    return null;
	try {

	    // NamespacedKey.toString gives "namespace:key", for example "minecraft:sharpness", and
	    // that is compared case-insensitively to each entry's "id".
	    String key = ench.getKey().toString();

	    NBTTagCompound cmpnd = nmsStack.u();
	    boolean removed = false;
	    if (cmpnd != null && cmpnd.e("Enchantments")) {
		NBTTagList cmpndList = cmpnd.c("Enchantments", 10);
		for (int i = 0; i < cmpndList.size(); i++) {
		    NBTTagCompound en = cmpndList.a(i);
		    if (en.l("id").equalsIgnoreCase(key)) {
			// The loop breaks right after removing, so the shifted indices after i are never read.
			cmpndList.remove(i);
			removed = true;
			break;
		    }
		}
		if (removed)
		    cmpnd.a("Enchantments", cmpndList);
		// The compound is put back on the stack whenever it had "Enchantments", even when nothing
		// matched, but the method still returns null in that case.
		nmsStack.c(cmpnd);
	    }
	    if (!removed)
		return null;

	    item = CraftItemStack.asBukkitCopy(nmsStack);
	    return item;
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * Sets a string list on an NMS copy of the item and returns the converted copy, so the passed
     * ItemStack is not changed. A missing tag is replaced by a new compound first. A non-null vl
     * writes its strings in iteration order, and an empty vl writes an empty list. A null vl sends
     * nodeName to the tag's r call instead of writing a list. Conversion failure or any exception
     * gives null.
     */
    @Override
    public ItemStack setNBTList(ItemStack item, String nodeName, List<String> vl) {

	net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);

	if (nmsStack == null)
	    return null;
	try {
	    NBTTagCompound tag = nmsStack.u();
	    if (tag == null) {
		tag = new NBTTagCompound();
	    }

	    NBTTagList list = new NBTTagList();

	    if (vl != null) {
		for (String one : vl) {
		    list.add(NBTTagString.a(one));
		}
	    }

	    if (vl == null) {
		tag.r(nodeName);
	    } else {
		tag.a(nodeName, list);
	    }

	    nmsStack.c(tag);

	    item = CraftItemStack.asBukkitCopy(nmsStack);

	    return item;
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * A null player gives false; otherwise the Bukkit invulnerable flag is set to b and true is
     * returned.
     */
    @Override
    public boolean changeGodMode(Player player, boolean b) {
	if (player == null)
	    return false;

	player.setInvulnerable(b);
	return true;
    }

    @Override
    public boolean getGodMode(Player player) {
	return player.isInvulnerable();
    }

    /**
     * Assigns -1 to a field of the player handle; the scheduled task in updatePlayerViaPackets
     * calls this after a resend.
     */
    @Override
    public void updateExpBar(Player player) {
	((CraftPlayer) player).getHandle().cD = -1;

    }

    @Override
    public Command getCommand(String command) {
	return ((CraftServer) Bukkit.getServer()).getCommandMap().getCommand(command);
    }

    /**
     * Builds an armor stand that is never added to the world, for packet-only display. A head
     * stand, used when an item is shown, is moved 0.05 along x and -0.2 along z and 0.3 down; a
     * text stand is moved 0.45 down. At y 64 that gives 63.7 or 63.55. Only a head stand gets the
     * (-15, -45, 0) rotation vector.
     */
    private static EntityArmorStand createStand(Location loc, String text, boolean head) {

	double x = loc.getX();
	double z = loc.getZ();
	double y = loc.getY();

	if (head) {
	    x = x + 0.05;
	    z = z - 0.2;
	}

	if (head) {
	    y = y - 0.3;
	} else {
	    y = y - 0.45;
	}

	EntityArmorStand hologram = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), x, y, z);

	hologram.j(true);
	hologram.r(false);
	hologram.t(true);
	hologram.e(true);
	hologram.s(true);
	hologram.a(head);

	if (head)
	    hologram.d(new Vector3f(-15f, -45f, 0f));

	// The name is set from the first component CraftChatMessage builds from the color-translated
	// text. The n flag is true only when the text still has characters after removing color codes
	// and spaces; "&a  " gives false.
	if (text != null && !text.isEmpty()) {
	    hologram.b(CraftChatMessage.fromString(CMIChatColor.translate(text))[0]);

	    if (!CMIChatColor.stripColor(text).replace(" ", "").isEmpty())
		hologram.n(true);
	    else
		hologram.n(false);
	} else
	    hologram.n(false);

	return hologram;
    }

    /**
     * Sends this player a client-only armor stand: a spawn packet, then the stand's full metadata,
     * then a main-hand equipment packet when an item is given. It returns a CMIDataWatcher holding
     * the stand's int id, the stand itself and staticIcon or plainText. Any exception is printed
     * and gives null.
     */
    @Override
    public CMIDataWatcher spawnHologram(Player player, Location loc, String text, ItemStack item) {

	EntityArmorStand hologram = createStand(loc, text, item != null);

	CraftPlayer craftPlayer = (CraftPlayer) player;
	try {
	    craftPlayer.getHandle().b.a(new PacketPlayOutSpawnEntity(hologram, 78));
	    try {

		final int id = hologram.ae();

		PacketPlayOutEntityMetadata metaPacket = new PacketPlayOutEntityMetadata(id, hologram.ai(), false);
		craftPlayer.getHandle().b.a(metaPacket);

		if (item != null) {
		    List<com.mojang.datafixers.util.Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipment = Lists.newArrayList();
		    equipment.add(com.mojang.datafixers.util.Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(item)));
		    PacketPlayOutEntityEquipment packetEquipment = new PacketPlayOutEntityEquipment(id, equipment);
		    craftPlayer.getHandle().b.a(packetEquipment);
		}

		return new CMIDataWatcher(id, hologram, (item != null ? CMIHoloLineType.staticIcon : CMIHoloLineType.plainText));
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
     * Spawns a packet-only target for one player and registers it in PacketHandler.fakeEntities
     * under the same int id the spawn and metadata packets carry. With icon set, a slime is placed
     * 0.45 below and 0.2 toward negative z. Otherwise an armor stand goes 0.35 below the location.
     * Exceptions give null.
     */
    @Override
    public FakeInfo spawnClickable(Player player, Location loc, Object obj, boolean icon) {
	try {

	    if (icon) {
		EntitySlime slime = new EntitySlime(EntityTypes.aG, ((CraftWorld) loc.getWorld()).getHandle());

		slime.j(true);
		slime.e(true);
		slime.a(true);
		slime.b(2, true);

		slime.a(loc.getX(), loc.getY() - 0.45, loc.getZ() - 0.2, 0.0F, 0.0F);

		slime.n(false);
		slime.d(true);

		PacketPlayOutSpawnEntity packetPlayOutSpawnEntity = new PacketPlayOutSpawnEntity(slime);
		((CraftPlayer) player).getHandle().b.a(packetPlayOutSpawnEntity);
		((CraftPlayer) player).getHandle().b.a(new PacketPlayOutEntityMetadata(slime.ae(), slime.ai(), false));
		FakeInfo f = new FakeInfo().setObj(obj).setPlayer(player).setId(slime.ae());

		f.setEntity(slime);

		PacketHandler.fakeEntities.put(slime.ae(), f);
		return f;
	    }

	    EntityArmorStand hologram = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY() - 0.35, loc.getZ());

	    hologram.j(true);
	    hologram.r(false);
	    hologram.e(true);
	    hologram.s(false);

	    // A CMIHologram taller than 1.7 moves the stand to 0.75 below the location with a(false);
	    // a height of exactly 1.7 is not greater and keeps the 0.35 offset with a(true), as do all
	    // other objects.
	    if (obj instanceof CMIHologram) {
		if (((CMIHologram) obj).getHeight() > 1.7) {
		    hologram.a(false);
		    hologram.a(loc.getX(), loc.getY() - 0.75, loc.getZ(), 0.0F, 0.0F);
		} else
		    hologram.a(true);
	    } else
		hologram.a(true);

	    hologram.n(false);

	    PacketPlayOutSpawnEntity packetPlayOutSpawnEntity = new PacketPlayOutSpawnEntity(hologram);
	    ((CraftPlayer) player).getHandle().b.a(packetPlayOutSpawnEntity);
	    ((CraftPlayer) player).getHandle().b.a(new PacketPlayOutEntityMetadata(hologram.ae(), hologram.ai(), false));

	    FakeInfo f = new FakeInfo().setObj(obj).setPlayer(player).setId(hologram.ae());

	    f.setEntity(hologram);

	    PacketHandler.fakeEntities.put(hologram.ae(), f);
	    return f;
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * Sends this player a destroy packet for one entity id, and a null id does nothing.
     * Sub-version 0 first tries a single-int constructor by reflection and falls back to the
     * int-array constructor on any throwable; other sub-versions use the array form directly, so
     * packet is never null when sent.
     */
    @Override
    public void removeHologram(Player player, Integer id) {
	if (id == null)
	    return;

	CraftPlayer craftPlayer = (CraftPlayer) player;
	try {

	    PacketPlayOutEntityDestroy packet = null;

	    if (Version.isCurrentSubEqual(0)) {
		try {
		    packet = PacketPlayOutEntityDestroy.class.getConstructor(Integer.TYPE).newInstance(id);
		} catch (Throwable ee) {
		    packet = new PacketPlayOutEntityDestroy(new int[] { id });
		}
	    } else
		packet = new PacketPlayOutEntityDestroy(new int[] { id });

	    if (packet != null)
		craftPlayer.getHandle().b.a(packet);
	} catch (Exception e) {
	    e.printStackTrace();
	}

    }

    /**
     * Reuses the stand stored in the watcher, resets its n flag and name with the same rules as
     * createStand, and sends this player a metadata packet for the watcher's id. The main-hand
     * equipment packet is sent on every call, built from whatever item is passed. A null watcher
     * or a stand that is not an EntityArmorStand returns without sending anything.
     */
    @Override
    public void updateHologram(Player player, CMIDataWatcher data, String text, ItemStack item) {

	if (data == null || !(data.getStand() instanceof EntityArmorStand))
	    return;

	EntityArmorStand hologram = (EntityArmorStand) data.getStand();

	if (text != null && !text.isEmpty()) {
	    if (!CMIChatColor.stripColor(text).replace(" ", "").isEmpty())
		hologram.n(true);
	    else
		hologram.n(false);
	} else
	    hologram.n(false);

	hologram.b(CraftChatMessage.fromString(CMIChatColor.translate(text))[0]);

	PacketPlayOutEntityMetadata metaPacket = new PacketPlayOutEntityMetadata(data.getId(), hologram.ai(), true);

	CraftPlayer craftPlayer = (CraftPlayer) player;
	try {
	    craftPlayer.getHandle().b.a(metaPacket);

	    List<com.mojang.datafixers.util.Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipment = Lists.newArrayList();
	    equipment.add(com.mojang.datafixers.util.Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(item)));
	    PacketPlayOutEntityEquipment packetEquipment = new PacketPlayOutEntityEquipment(data.getId(), equipment);
	    craftPlayer.getHandle().b.a(packetEquipment);

	} catch (Exception e) {
	    e.printStackTrace();
	}

    }

    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack item) {
	return makeFloatingIcon(player, loc, item, false);
    }

    /**
     * Builds an item entity at the location without adding it to a world and sends this player its
     * spawn packet, its metadata and then a (0, 0, 0) velocity packet, in that order. The velocity
     * packet is built before the spawn packet but sent last. The returned watcher holds the
     * entity's metadata object rather than the entity.
     */
    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack item, boolean pickup) {
	EntityPlayer sP = ((CraftPlayer) player).getHandle();

	EntityItem hologram = new EntityItem(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ(), CraftItemStack.asNMSCopy(item), 0, 0, 0);
	hologram.e(loc.getX(), loc.getY(), loc.getZ());
	hologram.e(true);
	if (pickup) {
	    hologram.i(true);
	}
	PacketPlayOutEntityVelocity vel1 = new PacketPlayOutEntityVelocity(hologram.ae(), new Vec3D(0, 0, 0));
	PacketPlayOutSpawnEntity mobPacket1 = new PacketPlayOutSpawnEntity(hologram);
	sP.b.a(mobPacket1);
	PacketPlayOutEntityMetadata metaPacket = new PacketPlayOutEntityMetadata(hologram.ae(), hologram.ai(), true);
	sP.b.a(metaPacket);
	sP.b.a(vel1);
	return new CMIDataWatcher(hologram.ae(), hologram.ai(), CMIHoloLineType.icon);
    }

    public void playSound(Player player, Location loc, org.bukkit.Sound sound, float volume, float pitch) {
	((CraftPlayer) player).playSound(loc, sound, volume, pitch);
    }

    /**
     * Removes every "textures" property from the player's live GameProfile, then rebuilds the
     * player on all clients. It returns true for any non-null player.
     */
    @Override
    public boolean clearSkin(Player player) {
	if (player == null)
	    return false;

	GameProfile skinprop = ((CraftPlayer) player).getProfile();
	if (skinprop != null)
	    skinprop.getProperties().removeAll("textures");
	updatePlayerViaPackets(player);

	return true;
    }

    /**
     * Rebuilds how every online client, the player included, sees this player, without moving them
     * on the server. It returns early when there is no CMIUser. All packets are built once before
     * the loop, and each connection then gets the subset it needs.
     */
    @Override
    public void updatePlayerViaPackets(Player player) {
	CraftPlayer CPlayer = (CraftPlayer) player;

	CMIUser user = CMI.getInstance().getPlayerManager().getUser(player);
	if (user == null)
	    return;

	EntityPlayer craftingOldSkinnedPlayer = null;

	// Only when the tag name differs from the real name, a substitute EntityPlayer is built with
	// the same uuid, the color-translated tag name, the current profile's properties and the
	// player's entity id. It is used only in the tab-list add packet, and only when a public key
	// was obtained; with a null key the add packet uses the real handle.
	if (!user.getTagName().equals(player.getName())) {
	    MinecraftServer nmsServer = ((CraftServer) Bukkit.getServer()).getServer();

	    GameProfile gameProfile = new GameProfile(player.getUniqueId(), CMIChatColor.translate(user.getTagName()));

	    // Sub-version 0 reads the old profile and the public key through reflection ("fz", "fA");
	    // a throwable there leaves them null.
	    if (Version.isCurrentSubEqual(0)) {
		GameProfile old = null;
		try {
		    old = (GameProfile) CPlayer.getHandle().getClass().getMethod("fz").invoke(CPlayer.getHandle());
		} catch (Throwable e) {
		    e.printStackTrace();
		}
		if (old != null)
		    gameProfile.getProperties().putAll(old.getProperties());
	    } else
		gameProfile.getProperties().putAll(CPlayer.getHandle().fy().getProperties());

	    WorldServer nmsWorld = nmsServer.a(CPlayer.getHandle().P());

	    ProfilePublicKey key = null;

	    if (Version.isCurrentSubEqual(0)) {
		try {
		    key = (ProfilePublicKey) CPlayer.getHandle().getClass().getMethod("fA").invoke(CPlayer.getHandle());
		} catch (Throwable e) {
		    e.printStackTrace();
		}
	    } else
		key = CPlayer.getHandle().fz();

	    if (key != null) {
		craftingOldSkinnedPlayer = new EntityPlayer(nmsServer, nmsWorld, gameProfile, key == null ? null : key);

		if (craftingOldSkinnedPlayer != null)
		    ((CraftEntity) craftingOldSkinnedPlayer.getBukkitEntity()).getHandle().e(player.getEntityId());
	    }
	}

	EntityPlayer EntityPlayer = CPlayer.getHandle();
	int playerid = player.getEntityId();

	// The action for removePlayer depends on the release: constant d when the server is 1_19_R1
	// with sub-version 0, and e otherwise.
	PacketPlayOutPlayerInfo removePlayer = new PacketPlayOutPlayerInfo(Version.isCurrentEqual(Version.v1_19_R1) && Version.isCurrentSubEqual(0) ? PacketPlayOutPlayerInfo.EnumPlayerInfoAction.d : PacketPlayOutPlayerInfo.EnumPlayerInfoAction.e, EntityPlayer);

	PacketPlayOutPlayerInfo addPacket;

	if (craftingOldSkinnedPlayer != null) {
	    addPacket = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a, craftingOldSkinnedPlayer);
	} else {
	    addPacket = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a, EntityPlayer);
	}

	PacketPlayOutEntityDestroy removeEntity = new PacketPlayOutEntityDestroy(new int[] { playerid });

	PacketPlayOutNamedEntitySpawn addNamed = new PacketPlayOutNamedEntitySpawn(EntityPlayer);

	List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = Lists.newArrayList();

	// Equipment comes from the CMIUser's inventory in a fixed order: helmet, chestplate, pants,
	// boots, main hand and off hand.
	list.add(Pair.of(EnumItemSlot.f, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Helmet))));
	list.add(Pair.of(EnumItemSlot.e, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.ChestPlate))));
	list.add(Pair.of(EnumItemSlot.d, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Pants))));
	list.add(Pair.of(EnumItemSlot.c, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Boots))));

	list.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(user.getItemInHand())));

	list.add(Pair.of(EnumItemSlot.b, CraftItemStack.asNMSCopy(user.getItemInOffHand())));

	PacketPlayOutEntityEquipment ItemPacket = new PacketPlayOutEntityEquipment(playerid, list);

	PacketPlayOutEntityMetadata mdata = new PacketPlayOutEntityMetadata(playerid, CPlayer.getHandle().ai(), true);

	PlayerAbilities abilities = null;

	if (Version.isCurrentSubEqual(0)) {
	    try {
		abilities = (PlayerAbilities) CPlayer.getHandle().getClass().getMethod("fC").invoke(CPlayer.getHandle());
	    } catch (Throwable e) {
		e.printStackTrace();
	    }
	} else
	    abilities = CPlayer.getHandle().fB();

	PacketPlayOutAbilities abilityPacket = new PacketPlayOutAbilities(abilities);

	PacketPlayOutMount mountPacket = null;

	if (player.getVehicle() != null)
	    mountPacket = new PacketPlayOutMount(((CraftEntity) player.getVehicle()).getHandle());

	net.minecraft.server.level.WorldServer world = ((CraftWorld) player.getWorld()).getHandle();

	// Maps the Bukkit game mode to the NMS constant for the respawn packet; any other value keeps
	// the survival default.
	EnumGamemode gamemode = EnumGamemode.a;
	switch (player.getGameMode()) {
	case ADVENTURE:
	    gamemode = EnumGamemode.c;
	    break;
	case CREATIVE:
	    gamemode = EnumGamemode.b;
	    break;
	case SPECTATOR:
	    gamemode = EnumGamemode.d;
	    break;
	case SURVIVAL:
	    gamemode = EnumGamemode.a;
	    break;
	default:
	    break;
	}

	// The held slot is captured now and restored in the next-tick task, after the respawn packet
	// has reached the client.
	int heldSlot = player.getInventory().getHeldItemSlot();

	for (Player one : Bukkit.getOnlinePlayers()) {
	    PlayerConnection Connection = ((CraftPlayer) one).getHandle().b;

	    // The player's own client gets the info packets, then a respawn into the same world with
	    // the chosen game mode, then an absolute position: the empty flag set marks no coordinate
	    // as relative. After that come the active effects, health and food, mount, metadata and
	    // abilities. The destroy and spawn packets are skipped for the player's own client.
	    if (one == player) {
		boolean flying = player.isFlying();

		Connection.a(removePlayer);
		Connection.a(addPacket);

		Location loc = player.getLocation();
		HashSet flags = new HashSet<>();
		PacketPlayOutPosition pos = new PacketPlayOutPosition(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch(), flags, 0, false);

		ResourceKey<net.minecraft.world.level.World> key = world.Z();
		Connection.a(new PacketPlayOutRespawn(key, world.ab(), 0, gamemode, gamemode, false, false, false, EntityPlayer.ga()));

		Connection.a(pos);

		Collection<MobEffect> effectList = null;
		if (Version.isCurrentSubEqual(0)) {
		    try {
			effectList = (Collection<MobEffect>) EntityPlayer.getClass().getMethod("ed").invoke(EntityPlayer);
		    } catch (Throwable e) {

			e.printStackTrace();
		    }
		} else
		    effectList = EntityPlayer.ec();

		if (effectList != null) {
		    for (MobEffect mob : effectList)
			Connection.a(new PacketPlayOutEntityEffect(playerid, mob));
		}

		Connection.a(new PacketPlayOutUpdateHealth((float) player.getHealth(), player.getFoodLevel(), (float) player.getSaturation()));

		if (mountPacket != null)
		    Connection.a(mountPacket);

		Connection.a(mdata);
		Connection.a(abilityPacket);

		// Runs on the next server tick to restore flying, call updateExpBar, re-pass op players'
		// profiles to the server handle and recalculate their permissions, and restore the held
		// slot.
		Bukkit.getScheduler().runTask(CMI.getInstance(), new Runnable() {
		    @Override
		    public void run() {
			if (flying) {
			    player.setAllowFlight(true);
			    player.setFlying(true);
			}

			v1_19_R1.this.updateExpBar(player);

			if (player.isOp()) {
			    ((CraftServer) Bukkit.getServer()).getHandle().a(CPlayer.getProfile());
			    CPlayer.recalculatePermissions();
			}

			// Late Update
			player.getInventory().setHeldItemSlot(heldSlot);
		    }
		});

		continue;
	    }

	    // Viewers who cannot see the player get nothing. Viewers closer than the world's tracking
	    // range also get the entity destroyed and spawned again, while viewers farther away only
	    // get the info, mount and metadata updates.
	    if (!one.canSee(player))
		continue;
	    Connection.a(removePlayer);
	    Connection.a(addPacket);

	    if (CMI.getInstance().getUtilManager().getDistance(one.getLocation(), player.getLocation()) < CMI.getInstance().getUtilManager().getPlayerTrackingRange(player.getWorld())) {
		if (removeEntity != null) {
		    Connection.a(removeEntity);
		    Connection.a(addNamed);
		}
	    }

	    if (mountPacket != null)
		Connection.a(mountPacket);

	    Connection.a(mdata);

	    // Equipment is sent one tick later, after the spawn packet sent in the same pass.
	    Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(CMI.getInstance(), new Runnable() {
		@Override
		public void run() {
		    Connection.a(ItemPacket);
		}
	    }, 1L);
	}

    }

    /**
     * Registers an advancement from JSON unless Bukkit already has the key. The text is parsed
     * with the server's advancement Gson, wrapped with a loot deserialization context for the key,
     * and passed as a one-entry map from key to advancement to the server's Advancements instance.
     */
    public void loadAdvancement(NamespacedKey key, String advancement) {

	if (Bukkit.getAdvancement(key) != null)
	    return;

	MinecraftKey nmsKey = CraftNamespacedKey.toMinecraft(key);
	Advancement.SerializedAdvancement nmsAdvancement = Advancement.SerializedAdvancement.a(ChatDeserializer.m(AdvancementDataWorld.b.fromJson(advancement, JsonElement.class), "advancement"), new LootDeserializationContext(nmsKey, MinecraftServer.getServer().aI()));

	if (nmsAdvancement != null)
	    MinecraftServer.getServer().az().c.a(Maps.newHashMap(Collections.singletonMap(nmsKey, nmsAdvancement)));

    }

    /**
     * Removes the advancement through Bukkit's unsafe API, then removes the first entry in the
     * server's advancement map whose h().a() value equals the key lowercased. The loop breaks
     * right after the removal, because continuing to iterate entrySet after removing from the map
     * can throw ConcurrentModificationException. Exceptions and errors are printed.
     */
    public void removeAdvancement(CMIAdvancement advancement) {
	Bukkit.getUnsafe().removeAdvancement(advancement.getId());

	try {
	    Advancements advancements = ((MinecraftServer) ((CraftServer) Bukkit.getServer()).getServer()).az().c;

	    for (Map.Entry<MinecraftKey, Advancement> one : advancements.b.entrySet()) {
		if (one.getValue().h().a().equals(advancement.getId().getKey().toLowerCase())) {
		    advancements.b.remove(one.getKey());
		    break;
		}
	    }

	} catch (Exception | Error ev) {
	    ev.printStackTrace();
	}
    }

    /**
     * Maps the Bukkit effect to a CMIParticle by enum name, with amount 0 and speed 1. Bukkit's
     * fromBGR takes blue, green, red, so the AWT channels keep their meaning: Color(255, 0, 0)
     * becomes fromBGR(0, 0, 255), which is red.
     */
    @Override
    public void playEffect(Player player, Location loc, Effect type, Color color) {
	CMIEffectManager.CMIParticle particle = CMIEffectManager.CMIParticle.getCMIParticle(type.name());
	CMIEffect one = new CMIEffect(particle);
	one.setAmount(0);
	one.setSpeed(1);
	one.setColor(org.bukkit.Color.fromBGR(color.getBlue(), color.getGreen(), color.getRed()));
	playEffect(player, loc, one);
    }

    @Override
    public void playEffect(Player player, Location loc, Effect type, float offSetX, float offSetY, float offSetZ, float speed, int particleCount) {
	CMIEffectManager.CMIParticle particle = CMIEffectManager.CMIParticle.getCMIParticle(type.name());
	CMIEffect one = new CMIEffect(particle);
	one.setAmount(particleCount);
	one.setOffset(new Vector(offSetX, offSetY, offSetZ));
	one.setSpeed(speed);
	playEffect(player, loc, one);
    }

    @Override
    public void playEffect(Player player, Location loc, CMIEffectManager.CMIParticle type, float offSetX, float offSetY, float offSetZ, float speed, int particleCount) {
	CMIEffect one = new CMIEffect(type);
	one.setAmount(particleCount);
	one.setOffset(new Vector(offSetX, offSetY, offSetZ));
	one.setSpeed(speed);
	playEffect(player, loc, one);
    }

    /**
     * Sends one particle packet to one player. It returns without sending for a null or offline
     * player, a null location, effect or world, a missing or non-particle type, a missing
     * connection, or a location in another world. REDSTONE carries DustOptions with the effect's
     * color and size. Block-data particles carry the effect's material, or STONE when none is set.
     */
    @Override
    public void playEffect(Player player, Location loc, CMIEffect effect) {

	if (player == null
	    || !player.isOnline()
	    || loc == null
	    || effect == null
	    || loc.getWorld() == null)
	    return;

	CMIEffectManager.CMIParticle type = effect.getParticle();
	if (type == null)
	    return;

	if (!type.isParticle())
	    return;

	org.bukkit.Particle nms = type.getParticle();
	if (nms == null)
	    return;

	Object data = null;

	if (nms.equals(Particle.REDSTONE)) {
	    data = new Particle.DustOptions(effect.getColor(), effect.getSize());
	} else if (effect.getParticle().getDataType().equals(CMIEffectManager.CMIParticleDataType.BlockData)) {
	    data = Bukkit.createBlockData(effect.getMaterial() == null ? CMIMaterial.STONE.getMaterial() : effect.getMaterial().getMaterial());
	}

	PacketPlayOutWorldParticles packet = new PacketPlayOutWorldParticles(CraftParticle.toNMS(nms, data), true, loc.getX(), loc.getY(), loc.getZ(), (float) effect.getOffset().getX(), (float) effect.getOffset().getY(), (float) effect.getOffset().getZ(), effect.getSpeed(), effect.getAmount());

	CraftPlayer tPlayer = (CraftPlayer) player;

	if (tPlayer.getHandle().b == null)
	    return;

	if (!loc.getWorld().equals(tPlayer.getWorld()))
	    return;

	tPlayer.getHandle().b.a(packet);
    }

    /**
     * Teleports without the usual event path and returns true once a move was issued. Some handle
     * checks return false before anything happens; on sub-version 0 the reflective check's
     * throwable is ignored and the teleport goes on. A null target world falls back to the first
     * loaded world. The same world uses the connection's teleport; another world goes through the
     * player list's respawn.
     */
    @Override
    public boolean forceTeleport(Player player, Location loc) {

	EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();

	if (Version.isCurrentSubEqual(0)) {
	    try {
		if ((float) entityPlayer.getClass().getMethod("eg").invoke(entityPlayer) == 0.0F || !entityPlayer.bl())
		    return false;
	    } catch (Throwable e) {
	    }
	} else if (entityPlayer.ef() == 0.0F || !entityPlayer.bl())
	    return false;

	if (entityPlayer.b == null || entityPlayer.bK())
	    return false;

	entityPlayer.p();
	WorldServer nmsWorld = loc.getWorld() == null ? null : ((CraftWorld) loc.getWorld()).getHandle();
	World world = loc.getWorld();

	nmsWorld = world == null ? ((CraftWorld) Bukkit.getWorlds().get(0)).getHandle() : ((CraftWorld) world).getHandle();

	((CraftPlayer) player).getHandle().q();

	boolean changedWorld = (((CraftWorld) player.getLocation().getWorld()).getHandle() != nmsWorld);
	if (!changedWorld)
	    entityPlayer.b.teleport(loc);
	else
	    ((CraftServer) Bukkit.getServer()).getHandle().respawn(entityPlayer, nmsWorld, true, loc, true);

	return true;
    }

    /**
     * Fills the caller's hit box with the block's shape bounds and returns the same object. Air
     * and empty shapes get min (1, 1, 1) and max (0, 0, 0), a box whose minimum exceeds its
     * maximum. A null block returns t unchanged, as does a NoSuchMethodError, which keeps whatever
     * bounds were already set.
     */
    @Override
    public CMIHitBox getBlockHitBox(CMIHitBox t) {

	try {

	    Block bb = t.getBlock();
	    if (bb == null)
		return t;
	    if (CMIMaterial.isAir(bb.getWorld().getBlockData(bb.getLocation()).getMaterial())) {
		t.setMin(new Vector(1, 1, 1));
		t.setMax(new Vector(0, 0, 0));

	    } else {
		BlockPosition pos = new BlockPosition(bb.getX(), bb.getY(), bb.getZ());
		net.minecraft.server.level.WorldServer c = ((CraftWorld) bb.getWorld()).getHandle();
		VoxelShape bool = c.a_(pos).c(c, pos);
		if (!bool.b()) {
		    AxisAlignedBB box = bool.a();
		    t.setMin(new Vector(box.a(EnumDirection.EnumAxis.a), box.a(EnumDirection.EnumAxis.b), box.a(EnumDirection.EnumAxis.c)));
		    t.setMax(new Vector(box.b(EnumDirection.EnumAxis.a), box.b(EnumDirection.EnumAxis.b), box.b(EnumDirection.EnumAxis.c)));
		} else {
		    t.setMin(new Vector(1, 1, 1));
		    t.setMax(new Vector(0, 0, 0));
		}
	    }

	} catch (NoSuchMethodError e) {

	}
	return t;
    }

    /**
     * Uses the handle's AxisAlignedBB: fields a, b, c become min and d, e, f become max. A null
     * entity gets the inverted (1, 1, 1) to (0, 0, 0) box.
     */
    @Override
    public CMIHitBox getEntityHitBox(CMIHitBox t) {
	try {
	    org.bukkit.entity.Entity bb = t.getEntity();
	    if (bb == null) {
		t.setMin(new Vector(1, 1, 1));
		t.setMax(new Vector(0, 0, 0));
		return t;
	    }

	    AxisAlignedBB axisAlignedBB = ((CraftEntity) bb).getHandle().cz();
	    t.setMin(new Vector(axisAlignedBB.a, axisAlignedBB.b, axisAlignedBB.c));
	    t.setMax(new Vector(axisAlignedBB.d, axisAlignedBB.e, axisAlignedBB.f));
	} catch (NoSuchMethodError e) {
	}
	return t;
    }

    /**
     * Clamps distance to 1..120, so 0 becomes 1 and 500 becomes 120, and traces from eye height
     * along the look direction. ignoreFluids true passes FluidCollisionMode.ALWAYS and false
     * passes NEVER. When the trace returns null, Bukkit's getTargetBlock with a null set is used,
     * which treats only air as transparent.
     */
    @Override
    public Block getBlockLookingAt(Player player, int distance, boolean ignoreFluids) {
	if (player == null)
	    return null;

	if (distance < 1)
	    distance = 1;
	else if (distance > 120)
	    distance = 120;

	Location pLoc = player.getLocation().clone().add(0, player.getEyeHeight(), 0);
	Vector loc = pLoc.getDirection().normalize().multiply(distance);
	RayTraceResult cc = ((CraftWorld) player.getWorld()).rayTraceBlocks(pLoc, loc, distance, ignoreFluids ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);
	Block block = null;
	if (cc == null)
	    block = player.getTargetBlock(null, distance);
	else
	    block = cc.getHitBlock();
	return block;
    }

    /**
     * Traces blocks between two world points with block option a and fluid option c or a, chosen
     * by ignoreFluids. It gives null on a miss or on any throwable, and only the first throwable
     * is printed.
     */
    @Override
    public Block getBlockLookingAt(World world, Vector start, Vector end, boolean ignoreFluids) {

	try {
	    CraftWorld cWorld = (CraftWorld) world;
	    RayTrace ray = new RayTrace(new net.minecraft.world.phys.Vec3D(start.getX(), start.getY(), start.getZ()), new net.minecraft.world.phys.Vec3D(end.getX(), end.getY(), end.getZ()), RayTrace.BlockCollisionOption.a, ignoreFluids ? RayTrace.FluidCollisionOption.c
	       : RayTrace.FluidCollisionOption.a, (net.minecraft.world.entity.Entity) null);
	    org.bukkit.util.RayTraceResult result = CraftRayTraceResult.fromNMS(cWorld, cWorld.getHandle().a(ray));

	    return result == null ? null : result.getHitBlock();

	} catch (Throwable e) {
	    if (!informed) {
		e.printStackTrace();
		informed = true;
	    }
	}

	return null;
    }

    /**
     * Builds a detached EntityPlayer for tab-list use. UUID.nameUUIDFromBytes gives a name-based
     * UUID, so the same name always yields the same id. The entity id is set to the real player's,
     * and the list name is the color-translated display name of the player's CMIUser.
     */
    public Object createFakeEntityForTablist(Player player, String name) {

	CMIUser user = CMI.getInstance().getPlayerManager().getUser(player);

	MinecraftServer nmsServer = ((CraftServer) Bukkit.getServer()).getServer();

	WorldServer nmsWorld = nmsServer.E().iterator().next();

	GameProfile gameProfile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name);

	EntityPlayer craftingOldSkinnedPlayer = new EntityPlayer(nmsServer, nmsWorld, gameProfile, null);

	((CraftEntity) craftingOldSkinnedPlayer.getBukkitEntity()).getHandle().e(player.getEntityId());

	try {
	    craftingOldSkinnedPlayer.listName = new ChatComponentText(CMIChatColor.translate(user.getDisplayName()));
	} catch (IllegalArgumentException | SecurityException e) {
	    e.printStackTrace();
	}

	return craftingOldSkinnedPlayer;
    }

    /**
     * Sends forPlayer the ctyEntity with info action e. Only when forPlayer can see player does it
     * also send the action a packet for the same entity; the first packet goes out in both cases.
     */
    public void sendPacketsForTablistSort(Player forPlayer, Player player, Object ctyEntity) {

	PacketPlayOutPlayerInfo addPacket = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.e, (EntityPlayer) ctyEntity);

	((CraftPlayer) forPlayer).getHandle().b.a(addPacket);

	if (!forPlayer.canSee(player))
	    return;

	PacketPlayOutPlayerInfo addPacket2 = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a, (EntityPlayer) ctyEntity);

	((CraftPlayer) forPlayer).getHandle().b.a(addPacket2);

    }
}
