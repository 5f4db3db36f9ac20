/*
 * Adapts plugin features to the server internals of one game build. Offline player data files are
 * read and rewritten as compressed NBT. Client-side entities (hologram stands, clickable slimes
 * and stands, item icons, tablist entries) are shown to single players by building entities and
 * passing packets to their connections, and a player is refreshed for all viewers by a fixed
 * packet sequence. The file helpers share one pattern: getNBTTagC loads the compound, a setter
 * edits it, and saveData writes it back, with a null compound stopping the chain. Where the
 * sub-version check for 0 holds, several accessors are looked up by name through reflection
 * instead of being called directly.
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
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import net.minecraft.network.protocol.Packet;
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
import org.bukkit.Sound;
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

/**
 * Each NMS method is written against the types of this one server build; the only instance state
 * is the informed flag used by the world ray trace.
 */
public class v1_19_R1 implements NMS {

    @SuppressWarnings("deprecation")
    @Override
    public Player getPlayer(CMIUser user) {
	// Builds a player entity for the stored user so its saved data can be loaded, and turns any
	// Throwable into a printed stack trace and null.
	try {
	    // Fake accounts are refused before any file lookup.
	    if (user.isFakeAccount())
		return null;

	    File file = Util.getFile(user.getUniqueId());

	    // No entity is built unless the user's data file both exists and can be read.
	    if (!file.canRead() || !file.exists())
		return null;

	    MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();

	    GameProfile profile = new GameProfile(user.getUniqueId(), user.getName(false));
	    // The entity is created in whichever world comes first from the server's E() iterator.
	    WorldServer worldServer = (WorldServer) server.E().iterator().next();

	    EntityPlayer entity = new EntityPlayer(server, worldServer, profile, (ProfilePublicKey) null);

	    Player target = (Player) entity.getBukkitEntity();

	    if (target == null)
		return null;

	    // Player.loadData fills the entity from its stored player data before it is returned.
	    target.loadData();

	    return target;

	} catch (Throwable e) {
	    e.printStackTrace();
	    return null;
	}
    }

    @SuppressWarnings("deprecation")
    @Override
    public Player createFakeOperator() {
	// Builds a player from the plugin's configured fake UUID and name, attaches a new
	// PlayerConnection over a fresh NetworkManager, and grants it op; failures are printed and
	// null is returned.
	try {
	    GameProfile gameProfile = new GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(), CMI.getInstance().getPlayerManager().getFakeUserName());

	    MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();

	    WorldServer worldserver = (WorldServer) server.E().iterator().next();

	    EntityPlayer entity = new EntityPlayer(server, worldserver, gameProfile, (ProfilePublicKey) null);
	    // Field b is given a connection here; other methods in this class, such as playEffect and
	    // forceTeleport, treat a null b as not connected.
	    entity.b = new PlayerConnection(server, new NetworkManager(EnumProtocolDirection.a), entity);

	    // A fixed socket address is stored on the new connection's b object.
	    entity.b.b.n = new InetSocketAddress("127.0.0.1", 25566);

	    Player bukkitEntity = (Player) entity.getBukkitEntity();

	    bukkitEntity.setOp(true);

	    return bukkitEntity;
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }

    @SuppressWarnings({ "deprecation", "unchecked" })
    @Override
    public void unloadData(Player target) {
	// Tears down an entity made for an offline player; online players are left alone, and every
	// failure is swallowed without printing.
	try {
	    if (target == null || target.isOnline())
		return;

	    EntityPlayer ep = ((CraftPlayer) target).getHandle();

	    if (ep == null)
		return;

	    // Nothing is done when x() returns no world for the entity.
	    WorldServer world = ep.x();
	    if (world == null)
		return;

	    world.a(ep, Entity.RemovalReason.c);

	    ep.M().a();

	    PlayerList pl = ((MinecraftServer) ((CraftServer) Bukkit.getServer()).getServer()).ac();

	    // When the sub-version check for 0 holds, the player list is read from a field named j
	    // through reflection; otherwise field k is used directly, and in both cases the entity is
	    // taken out of that list.
	    if (Version.isCurrentSubEqual(0)) {
		((List<EntityPlayer>) pl.getClass().getField("j").get(pl)).remove(ep);
	    } else
		pl.k.remove(ep);

	    ((CraftServer) Bukkit.getServer()).getScoreboardManager().removePlayer(ep.getBukkitEntity());
	} catch (Throwable e) {
	}
    }

    /**
     * Returns null for a missing file and for any read error, without printing either.
     */
    public NBTTagCompound getNBTTagC(File file) {
	try (FileInputStream stream = new FileInputStream(file)) {
	    NBTTagCompound nbttagcompound = NBTCompressedStreamTools.a(stream);
	    return nbttagcompound;
	} catch (FileNotFoundException e) {
	    return null;
	} catch (IOException e) {
	    return null;
	}
    }

    /**
     * Resolves the user's data file first and returns null when it does not exist; unlike the File
     * overload, other failures are printed.
     */
    public NBTTagCompound getNBTTagC(UUID file) {
	File f = Util.getFile(file);
	if (!f.exists())
	    return null;
	try (FileInputStream stream = new FileInputStream(f)) {
	    NBTTagCompound nbttagcompound = NBTCompressedStreamTools.a(stream);
	    return nbttagcompound;
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    @Override
    public String getWorldName(File file) {
	NBTTagCompound tag = getNBTTagC(file);

	if (tag == null)
	    return null;

	// The world UUID is rebuilt from the WorldUUIDMost and WorldUUIDLeast entries, and the utility
	// manager turns it into a name.
	UUID uid = new UUID(getUUIDWorldMost(tag), getUUIDWorldLeast(tag));

	return CMI.getInstance().getUtilManager().getWorldName(uid);
    }

    @Override
    public void setMiscLocation(File file, Location loc) {

	// Loads the file, rewrites its location entries and saves through the temp-file saveData; a
	// missing or unreadable file is skipped without any write.
	NBTTagCompound tag = getNBTTagC(file);

	if (tag == null)
	    return;

	tag = setMiscLocation(loc, tag);

	saveData(tag, file);
    }

    @Override
    public void setMiscLocation(Player target, Location loc) {

	// This overload locates data by UUID and saves through saveData(tag, Player), which writes
	// into the file in place.
	NBTTagCompound tag = getNBTTagC(target.getUniqueId());

	if (tag == null)
	    return;

	tag = setMiscLocation(loc, tag);

	saveData(tag, target);
    }

    private static NBTTagCompound setDimension(NBTTagCompound tag, int id) {
	tag.a("Dimension", id);
	return tag;
    }

    private static NBTTagCompound setLocationWorld(NBTTagCompound tag, long least, long most) {
	tag.a("WorldUUIDLeast", least);
	tag.a("WorldUUIDMost", most);
	return tag;
    }

    public static String getName(NBTTagCompound tag) {
	// Reads lastKnownName from the compound returned by p("bukkit").
	return tag.p("bukkit").l("lastKnownName");
    }

    public static World getLocationWorld(NBTTagCompound tag) {
	// Bukkit.getWorld returns null when no loaded world has the stored UUID.
	return Bukkit.getWorld(new UUID(getUUIDWorldMost(tag), getUUIDWorldLeast(tag)));
    }

    private static long getUUIDWorldMost(NBTTagCompound tag) {
	return tag.i("WorldUUIDMost");
    }

    private static long getUUIDWorldLeast(NBTTagCompound tag) {
	return tag.i("WorldUUIDLeast");
    }

    public NBTTagCompound setMiscLocation(Location loc, NBTTagCompound tag) {
	// The calls nest from the inside out: world UUID bits first, then Dimension from the world
	// environment id, then Pos, then Rotation; all four edit and return the same tag.
	return setLocationView(setLocationPosition(setDimension(setLocationWorld(tag, loc.getWorld().getUID().getLeastSignificantBits(), loc.getWorld().getUID().getMostSignificantBits()), loc.getWorld()
	    .getEnvironment().getId()), loc.getX(), loc.getY(), loc.getZ()), loc.getYaw(), loc.getPitch());
    }

    public static NBTTagCompound setLocationPosition(NBTTagCompound tag, double x, double y, double z) {
	// Pos is stored as a three-element double list in x, y, z order, e.g. (10.5, 64.0, -3.2).
	NBTTagList list = new NBTTagList();
	list.add(NBTTagDouble.a(x));
	list.add(NBTTagDouble.a(y));
	list.add(NBTTagDouble.a(z));
	tag.a("Pos", list);
	return tag;
    }

    public static NBTTagCompound setLocationView(NBTTagCompound tag, float yaw, float pitch) {
	// Rotation holds yaw first, then pitch, as floats.
	NBTTagList list = new NBTTagList();
	list.add(NBTTagFloat.a(yaw));
	list.add(NBTTagFloat.a(pitch));
	tag.a("Rotation", list);
	return tag;
    }

    /**
     * A null tag is ignored. Data is written to a temporary file first and then moved over the
     * target, so a failed write leaves the existing file intact; failures are printed.
     */
    public static void saveData(NBTTagCompound tag, File file) {
	if (tag == null)
	    return;
	File tmp = null;
	try {
	    // The temp file is created in the target's own directory and its name starts with the
	    // target's name.
	    tmp = File.createTempFile(file.getName(), null, file.getParentFile());
	    try (FileOutputStream fos = new FileOutputStream(tmp);) {
		NBTCompressedStreamTools.a(tag, fos);
	    }
	    // REPLACE_EXISTING lets the move overwrite the old data file; without it an existing file
	    // would make the move throw and the temp file would be deleted in the catch.
	    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	} catch (Exception e) {
	    if (tmp != null)
		tmp.delete();
	    e.printStackTrace();
	}
    }

    /**
     * Writes directly into the player's data file, with no temp copy, and discards any exception
     * without printing.
     */
    public void saveData(NBTTagCompound tag, Player target) {
	if (tag == null)
	    return;
	try {
	    try (FileOutputStream fos = new FileOutputStream(Util.getFile(target));) {
		NBTCompressedStreamTools.a(tag, fos);
	    }
	} catch (Exception e) {
	}
    }

    @Override
    public void clearPotionEffects(Player target) {
	clearPotionEffects(Util.getFile(target));
    }

    public void clearPotionEffects(File file) {

	NBTTagCompound tag = getNBTTagC(file);
	if (tag == null)
	    return;

	// The ActiveEffects key is handed to r before the tag is saved; a missing or unreadable file
	// returns before any write.
	tag.r("ActiveEffects");

	saveData(tag, file);
    }

    @Override
    public void setPotionEffects(Player target, PotionEffect effect) {
	setPotionEffects(effect, Util.getFile(target));
    }

    @SuppressWarnings("deprecation")
    public void setPotionEffects(PotionEffect effect, File file) {

	NBTTagCompound tag = getNBTTagC(file);
	if (tag == null)
	    return;

	// The ActiveEffects list is scanned for an entry whose Id matches the effect type id; only the
	// first match is updated, and when none matches a new entry is appended.
	NBTTagList list = tag.c("ActiveEffects", 10);
	boolean founded = false;
	for (int i = 0; i < list.size(); ++i) {
	    NBTTagCompound ef = list.a(i);
	    // The Id read through f is compared with the deprecated numeric type id of the effect.
	    if (ef.f("Id") != effect.getType().getId())
		continue;
	    founded = true;

	    ef.a("Ambient", (byte) (effect.isAmbient() ? 1 : 0));
	    // Amplifier and Id are narrowed to byte, so values above 127 wrap: an amplifier of 200 is
	    // stored as -56.
	    ef.a("Amplifier", (byte) effect.getAmplifier());
	    // Duration is stored as an int, unchanged.
	    ef.a("Duration", effect.getDuration());
	    ef.a("ShowParticles", (byte) (effect.hasParticles() ? 1 : 0));
	    // The updated compound is put back at the same index, and the loop stops at the first
	    // match.
	    list.a(i, ef);
	    break;
	}

	if (!founded) {
	    NBTTagCompound ef = new NBTTagCompound();
	    ef.a("Ambient", (byte) (effect.isAmbient() ? 1 : 0));
	    ef.a("Amplifier", (byte) effect.getAmplifier());
	    ef.a("Duration", effect.getDuration());
	    ef.a("Id", (byte) effect.getType().getId());
	    ef.a("ShowParticles", (byte) (effect.hasParticles() ? 1 : 0));

	    list.add(ef);
	}
	// The list is written back under ActiveEffects whether an entry was updated or appended, then
	// the file is saved.
	tag.a("ActiveEffects", list);
	saveData(tag, file);
    }

    @Override
    public void relightChunk(Chunk c) {
    }

    /**
     * Builds a chunk packet from the server chunk and passes it to the player's connection field
     * b; unloadChunk below does the same using the chunk's x and z.
     */
    @Override
    public void resendChunk(Chunk ch, Player target) {
	((CraftPlayer) target).getHandle().b.a((Packet<?>) new PacketPlayOutMapChunk(((CraftChunk) ch).getHandle()));
    }

    @Override
    public void unloadChunk(Chunk ch, Player target) {
	((CraftPlayer) target).getHandle().b.a((Packet<?>) new PacketPlayOutUnloadChunk(ch.getX(), ch.getZ()));
    }

    @Override
    public void updateCollisions(Player gm, boolean collision, boolean add) {
    }

    /**
     * Helper for scoreboard team packets, passing them to the player's connection field b.
     */
    public static void sendPacket(Player player, PacketPlayOutScoreboardTeam packet) {
	((CraftPlayer) player).getHandle().b.a((Packet<?>) packet);
    }

    public Inventory getShulkerInv(ItemStack i) {
	// Only shulker-box items are inspected; each step returns null when the meta, block state or
	// inventory is absent, and any Throwable also yields null.
	if (!CMIMaterial.get(i).isShulkerBox())
	    return null;
	try {
	    ItemMeta im = i.getItemMeta();
	    if (im == null)
		return null;
	    if (!(im instanceof BlockStateMeta))
		return null;
	    BlockStateMeta sm = (BlockStateMeta) im;

	    if (!sm.hasBlockState())
		return null;

	    if (sm.getBlockState() == null)
		return null;

	    if (!(sm.getBlockState() instanceof ShulkerBox))
		return null;
	    ShulkerBox box = (ShulkerBox) sm.getBlockState();

	    if (box.getInventory() == null)
		return null;

	    return box.getInventory();
	} catch (Throwable e) {
	    return null;
	}
    }

    public Inventory getShulkerInv(Block b) {
	// Block overload: the block's state must be a ShulkerBox; unlike the item overload, exceptions
	// are not caught here.
	if (!CMIMaterial.get(b).isShulkerBox())
	    return null;
	if (!(b.getState() instanceof ShulkerBox))
	    return null;

	ShulkerBox box = (ShulkerBox) b.getState();
	if (box.getInventory() == null)
	    return null;
	return box.getInventory();
    }

    @Override
    public int getTickLived(UUID uuid) {
	// Returns 0 for a null UUID, a missing or unreadable data file, or a file without the
	// Spigot.ticksLived key, so 0 cannot be told apart from a stored count of zero.
	if (uuid == null)
	    return 0;
	NBTTagCompound nbt = getNBTTagC(uuid);

	if (nbt == null)
	    return 0;

	if (!nbt.e("Spigot.ticksLived"))
	    return 0;

	return nbt.h("Spigot.ticksLived");
    }

    @Override
    public void showResurection(Player player) {
	// The default item is a totem of undying, used for the statistic and trigger calls in the
	// two-argument overload.
	showResurection(player, new ItemStack(Material.TOTEM_OF_UNDYING));
    }

    public void showResurection(Player player, ItemStack item) {
	EntityLiving handle = ((CraftPlayer) player).getHandle();
	// The statistic and criterion trigger run only when the handle is an EntityPlayer; the
	// remaining steps run for any handle.
	if ((handle instanceof EntityPlayer)) {
	    EntityPlayer cpHandle = (EntityPlayer) handle;

	    cpHandle.b(StatisticList.c.b(Items.sw));
	    CriterionTriggers.B.a(cpHandle, CraftItemStack.asNMSCopy(item));
	}

	handle.c(1.0F);
	handle.dW();

	// Each bonus effect is added only when its configured duration is positive; the duration is
	// multiplied by 20, so 5 becomes 100, and all three effects use amplifier 1.
	if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0)
	    handle.b(new MobEffect(MobEffects.j, CMI.getInstance().getTotemManager().getRegenerationDuration() * 20, 1));

	if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0)
	    handle.b(new MobEffect(MobEffects.l, CMI.getInstance().getTotemManager().getFireResistanceDuration() * 20, 1));

	if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0)
	    handle.b(new MobEffect(MobEffects.v, CMI.getInstance().getTotemManager().getAbsorbtionDuration() * 20, 1));

	handle.s.a(handle, (byte) 35);
    }

    @Override
    public void setEntityTag(org.bukkit.entity.Entity entity, String path, Object value) {
	// The compound returned by f(nbt) receives the new key, while g is given the original nbt
	// object; only String, Short and Byte values are written, and any other value, or null, writes
	// nothing.
	NBTTagCompound nbt = new NBTTagCompound();

	Entity en = ((CraftEntity) entity).getHandle();
	NBTTagCompound nbttagcompound = en.f(nbt);
	if (value instanceof String)
	    nbttagcompound.a(path, (String) value);
	else if (value instanceof Short)
	    nbttagcompound.a(path, ((Short) value).shortValue());
	else if (value instanceof Byte)
	    nbttagcompound.a(path, ((Byte) value).byteValue());
	en.g(nbt);
    }

    @Override
    public ItemStack removeEnchantNbt(ItemStack item, Enchantment enchant) {
	net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);

	if (nmsStack == null)
	    return null;

	try {
	    // The enchantment key is taken in its namespaced string form, such as minecraft:sharpness,
	    // and compared against each entry's id.
	    String enchName = enchant.getKey().toString();
	    boolean removed = false;
	    NBTTagCompound itemTag = nmsStack.u();
	    if (itemTag != null) {
		// Entries match by the full namespaced enchantment key, ignoring case. Only the
		// first match is removed.
		if (itemTag.e("Enchantments")) {
		    NBTTagList enchList = itemTag.c("Enchantments", 10);
		    for (int u = 0; u < enchList.size(); u++) {
			NBTTagCompound ench = enchList.a(u);

			if (ench.l("id").equalsIgnoreCase(enchName)) {
			    enchList.remove(u);
			    removed = true;
			    break;
			}
		    }
		    if (removed)
			itemTag.a("Enchantments", enchList);
		}
		nmsStack.c(itemTag);
	    }
	    // Null is returned when the item had no tag, no Enchantments entry or no matching id, so
	    // callers must read null as nothing removed.
	    if (!removed)
		return null;
	    return CraftItemStack.asBukkitCopy(nmsStack);
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    @Override
    public ItemStack setNBTList(ItemStack item, String path, List<String> value) {
	net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);

	if (nmsStack == null)
	    return null;

	try {
	    // A missing tag is replaced by a new compound so the list can always be stored.
	    NBTTagCompound itemTag = nmsStack.u();

	    if (itemTag == null)
		itemTag = new NBTTagCompound();

	    NBTTagList list = new NBTTagList();

	    // Each string becomes an NBT string entry in order; an empty list stores an empty list,
	    // while a null list sends the path to r instead.
	    if (value != null) {
		for (String st : value) {
		    list.add(NBTTagString.a(st));
		}
	    }

	    if (value == null)
		itemTag.r(path);
	    else
		itemTag.a(path, list);

	    nmsStack.c(itemTag);

	    return CraftItemStack.asBukkitCopy(nmsStack);
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    @Override
    public boolean changeGodMode(Player target, boolean mode) {
	if (target == null)
	    return false;
	target.setInvulnerable(mode);
	return true;
    }

    @Override
    public boolean getGodMode(Player target) {
	return target.isInvulnerable();
    }

    @Override
    public void updateExpBar(Player player) {
	((CraftPlayer) player).getHandle().cD = -1;
    }

    @Override
    public Command getCommand(String cmd) {
	CraftServer craftServer = (CraftServer) Bukkit.getServer();
	// The command map returns null for a name it does not know.
	return craftServer.getCommandMap().getCommand(cmd);
    }

    /**
     * Positions a hologram line's armor stand relative to loc: item lines shift by +0.05 x, -0.2 z
     * and -0.3 y, text lines by -0.45 y, so at y 64.0 the stand sits at 63.7 or 63.55.
     */
    private static EntityArmorStand createStand(Location loc, String name, boolean hasItem) {
	double x = loc.getX();
	double z = loc.getZ();
	double y = loc.getY();

	if (hasItem) {
	    x += 0.05;
	    z -= 0.2;
	    y -= 0.3;
	} else
	    y -= 0.45;

	EntityArmorStand stand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), x, y, z);
	stand.j(true);

	stand.r(false);
	stand.t(true);
	stand.e(true);
	stand.s(true);

	// hasItem is passed to a, and item lines also get the Vector3f (-15, -45, 0) through d.
	stand.a(hasItem);

	if (hasItem)
	    stand.d(new Vector3f(-15F, -45F, 0F));

	// Null or empty names skip b and set n false; other names always go through b, but n is true
	// only when the text is non-empty both with color codes stripped and with spaces removed, so "
	// " keeps n false.
	if (name == null || name.isEmpty())
	    stand.n(false);
	else {
	    stand.b(CraftChatMessage.fromString(CMIChatColor.translate(name))[0]);

	    if (!CMIChatColor.stripColor(name).isEmpty() && !name.replace(" ", "").isEmpty())
		stand.n(true);
	    else
		stand.n(false);
	}

	return stand;
    }

    @Override
    public CMIDataWatcher spawnHologram(Player player, Location loc, String line, ItemStack item) {
	EntityArmorStand stand = createStand(loc, line, item != null);
	CraftPlayer ecp = (CraftPlayer) player;

	try {
	    ecp.getHandle().b.a(new PacketPlayOutSpawnEntity(stand, 78));

	    try {
		int entityId = stand.ae(); /// stand.getId();
		ecp.getHandle().b.a(new PacketPlayOutEntityMetadata(entityId, stand.ai(), false));
		if (item != null) {
		    List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipments = Lists.newArrayList();
		    equipments.add(new Pair<>(EnumItemSlot.a, CraftItemStack.asNMSCopy(item)));
		    PacketPlayOutEntityEquipment itemPacket = new PacketPlayOutEntityEquipment(entityId, equipments);
		    ecp.getHandle().b.a(itemPacket);
		}

		// The watcher keeps the id from ae() and the stand itself, typed staticIcon for item lines
		// and plainText otherwise; updateHologram and removeHologram use that id.
		return new CMIDataWatcher(entityId, stand, item != null ? CMIHoloLineType.staticIcon : CMIHoloLineType.plainText);
	    } catch (Exception e) {
		e.printStackTrace();
		return null;
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    @Override
    public FakeInfo spawnClickable(Player player, Location clickableSpawnLocation, Object obj, boolean spawnSlime) {
	try {
	    if (spawnSlime) {
		EntitySlime slime = new EntitySlime(EntityTypes.aG, ((CraftWorld) clickableSpawnLocation.getWorld()).getHandle());
		slime.j(true);
		slime.e(true);

		slime.a(true);
		slime.b(2, true);
		// The slime sits 0.45 below and 0.2 less in z than the spawn point, with zero yaw and
		// pitch; all flags are set before ai() is read for the metadata packet below.
		slime.a(clickableSpawnLocation.getX(), clickableSpawnLocation.getY() - 0.45, clickableSpawnLocation.getZ() - 0.2, 0.0F, 0.0F);
		slime.n(false);
		slime.d(true);
		PacketPlayOutSpawnEntity sp = new PacketPlayOutSpawnEntity((Entity) slime);
		((CraftPlayer) player).getHandle().b.a(sp);
		((CraftPlayer) player).getHandle().b.a(new PacketPlayOutEntityMetadata(slime.ae(), slime.ai(), false));
		FakeInfo fk = new FakeInfo().setObj(obj).setPlayer(player).setId(slime.ae());
		fk.setEntity(slime);
		PacketHandler.fakeEntities.put(slime.ae(), fk);
		return fk;
	    }
	    // The armor stand branch starts 0.35 below the spawn point.
	    EntityArmorStand stand = new EntityArmorStand(((CraftWorld) clickableSpawnLocation.getWorld()).getHandle(), clickableSpawnLocation.getX(), clickableSpawnLocation.getY() - 0.35,
		clickableSpawnLocation.getZ());
	    stand.j(true);
	    stand.r(false);
	    stand.e(true);
	    stand.s(false);

	    if (obj instanceof CMIHologram) {

		// Holograms taller than 1.7 move the stand to 0.75 below the spawn point and pass false to
		// a; for example height 2.0 uses y-0.75, while height 1.5 and non-hologram objects keep
		// y-0.35 and pass true.
		if (((CMIHologram) obj).getHeight() > 1.7) {
		    stand.a(false);
		    stand.a(clickableSpawnLocation.getX(), clickableSpawnLocation.getY() - 0.75, clickableSpawnLocation.getZ(), 0.0F, 0.0F);
		} else
		    stand.a(true);
	    } else
		stand.a(true);
	    stand.n(false);
	    PacketPlayOutSpawnEntity sp = new PacketPlayOutSpawnEntity(stand);
	    ((CraftPlayer) player).getHandle().b.a(sp);
	    ((CraftPlayer) player).getHandle().b.a(new PacketPlayOutEntityMetadata(stand.ae(), stand.ai(), false));
	    FakeInfo fk = new FakeInfo().setObj(obj).setPlayer(player).setId(stand.ae());
	    fk.setEntity(stand);
	    PacketHandler.fakeEntities.put(stand.ae(), fk);
	    return fk;
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    @Override
    public void removeHologram(Player player, Integer holoId) {
	// A null id is ignored.
	if (holoId == null)
	    return;
	CraftPlayer ecp = (CraftPlayer) player;
	try {
	    PacketPlayOutEntityDestroy packet = null;
	    // When the sub-version check for 0 holds, a constructor taking one int is tried through
	    // reflection and the int-array constructor is used if that fails; otherwise the int-array
	    // constructor is used directly.
	    if (Version.isCurrentSubEqual(0)) {
		try {
		    Class<?> packetClass = PacketPlayOutEntityDestroy.class;
		    packet = (PacketPlayOutEntityDestroy) packetClass.getConstructor(int.class).newInstance(holoId);
		} catch (Throwable e) {
		    packet = new PacketPlayOutEntityDestroy(new int[] { holoId });
		}
	    } else
		packet = new PacketPlayOutEntityDestroy(new int[] { holoId });

	    if (packet != null)
		ecp.getHandle().b.a(packet);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    @Override
    public void updateHologram(Player player, CMIDataWatcher dw, String line, ItemStack item) {
	// Only watchers that hold an EntityArmorStand are updated.
	if (dw == null || !(dw.getStand() instanceof EntityArmorStand))
	    return;
	EntityArmorStand stand = (EntityArmorStand) dw.getStand();
	// Visibility follows the same rule as createStand, but here the line reaches fromString
	// without color translation.
	if (line == null || line.isEmpty())
	    stand.n(false);
	else {
	    if (!CMIChatColor.stripColor(line).isEmpty() && !line.replace(" ", "").isEmpty())
		stand.n(true);
	    else
		stand.n(false);
	}
	stand.b(CraftChatMessage.fromString(line)[0]);
	// The metadata packet is built with true, unlike the false used at spawn, and the slot-a
	// equipment packet follows on every update, built from item even when it is null.
	PacketPlayOutEntityMetadata packet = new PacketPlayOutEntityMetadata(dw.getId(), stand.ai(), true);
	CraftPlayer ecp = (CraftPlayer) player;
	try {
	    ecp.getHandle().b.a(packet);
	    List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipments = Lists.newArrayList();
	    equipments.add(new Pair<>(EnumItemSlot.a, CraftItemStack.asNMSCopy(item)));
	    PacketPlayOutEntityEquipment itemPacket = new PacketPlayOutEntityEquipment(dw.getId(), equipments);
	    ecp.getHandle().b.a(itemPacket);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack item) {
	// Icons are not floating by default.
	return makeFloatingIcon(player, loc, item, false);
    }

    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack item, boolean floating) {

	EntityPlayer ecp = ((CraftPlayer) player).getHandle();

	// The item entity starts at loc with zero motion, and e(x, y, z) is applied again with the
	// same coordinates.
	EntityItem itemToSpawn = new EntityItem(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ(), CraftItemStack.asNMSCopy(item), 0.0D, 0.0D, 0.0D);
	itemToSpawn.e(loc.getX(), loc.getY(), loc.getZ());

	itemToSpawn.e(true);
	// Only floating icons get i(true).
	if (floating)
	    itemToSpawn.i(true);
	// The zero-velocity packet is passed last, after spawn and metadata.
	PacketPlayOutEntityVelocity v = new PacketPlayOutEntityVelocity(itemToSpawn.ae(), new Vec3D(0, 0, 0));
	PacketPlayOutSpawnEntity packet = new PacketPlayOutSpawnEntity(itemToSpawn);
	ecp.b.a((Packet<?>) packet);
	PacketPlayOutEntityMetadata p = new PacketPlayOutEntityMetadata(itemToSpawn.ae(), itemToSpawn.ai(), true);
	ecp.b.a(p);
	ecp.b.a(v);
	// The watcher stores the data from ai() rather than the entity, typed icon.
	return new CMIDataWatcher(itemToSpawn.ae(), itemToSpawn.ai(), CMIHoloLineType.icon);
    }

    public void playSound(Player afterPlayer, Location bLoc, Sound sound, float f, float f1) {
	((CraftPlayer) afterPlayer).playSound(bLoc, sound, f, f1);

    }

    @Override
    public boolean clearSkin(Player player) {
	if (player == null)
	    return false;
	// Every textures property is removed from the live profile, then all viewers are refreshed;
	// false is returned only for a null player.
	GameProfile prof = ((CraftPlayer) player).getProfile();
	if (prof != null)
	    prof.getProperties().removeAll("textures");
	updatePlayerViaPackets(player);
	return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void updatePlayerViaPackets(Player player) {
	// Rebuilds and resends one player's appearance to every online viewer, including the player
	// itself.
	CraftPlayer craftPlayer = (CraftPlayer) player;

	CMIUser user = CMI.getInstance().getPlayerManager().getUser(player);

	// Players without a CMIUser are skipped entirely.
	if (user == null)
	    return;

	EntityPlayer custom = null;

	// A second player entity is built only when the tag name differs from the real name; its
	// profile keeps the real UUID, takes the translated tag name, and copies every property of the
	// current profile, so entries such as textures carry over.
	if (!user.getTagName().equals(player.getName())) {

	    MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();

	    GameProfile profile = new GameProfile(player.getUniqueId(), CMIChatColor.translate(user.getTagName()));

	    if (Version.isCurrentSubEqual(0)) {
		GameProfile gold = null;
		try {
		    gold = (GameProfile) craftPlayer.getHandle().getClass().getMethod("fz").invoke(craftPlayer.getHandle());
		} catch (Throwable e) {
		    e.printStackTrace();
		}
		if (gold != null)
		    profile.getProperties().putAll(gold.getProperties());
	    } else
		profile.getProperties().putAll(craftPlayer.getHandle().fy().getProperties());

	    WorldServer worldServer = server.a(craftPlayer.getHandle().P());

	    // The copy is made only when a profile public key was obtained; with no key custom stays
	    // null, and the real entity goes into the add packet.
	    ProfilePublicKey key = null;

	    if (Version.isCurrentSubEqual(0)) {
		try {
		    key = (ProfilePublicKey) craftPlayer.getHandle().getClass().getMethod("fA").invoke(craftPlayer.getHandle());
		} catch (Throwable e) {
		    e.printStackTrace();
		}
	    } else
		key = craftPlayer.getHandle().fz();

	    if (key != null) {
		custom = new EntityPlayer(server, worldServer, profile, key);
		if (custom != null) {
		    ((CraftPlayer) custom.getBukkitEntity()).getHandle().e(player.getEntityId());
		}
	    }
	}

	EntityPlayer entityPlayer = craftPlayer.getHandle();
	int entityId = player.getEntityId();

	// The first info packet uses action d on v1_19_R1 sub-version 0 and action e otherwise;
	// infoAdd always uses action a, carrying the copy when one exists.
	PacketPlayOutPlayerInfo info = new PacketPlayOutPlayerInfo(Version.isCurrentEqual(Version.v1_19_R1) && Version.isCurrentSubEqual(0) ?
	    PacketPlayOutPlayerInfo.EnumPlayerInfoAction.d : PacketPlayOutPlayerInfo.EnumPlayerInfoAction.e, entityPlayer);

	PacketPlayOutPlayerInfo infoAdd = null;
	if (custom != null)
	    infoAdd = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a, custom);
	else
	    infoAdd = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a, entityPlayer);

	// Destroy and spawn are built once and reused for every nearby viewer.
	PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] { entityId });
	PacketPlayOutNamedEntitySpawn spawn = new PacketPlayOutNamedEntitySpawn(entityPlayer);

	List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipmentList = Lists.newArrayList();

	// Equipment comes from the CMIUser inventory: helmet, chestplate, pants and boots, then main
	// hand and off hand, placed into slots f, e, d, c, a and b.
	equipmentList.add(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Helmet))));
	equipmentList.add(new Pair<>(EnumItemSlot.e, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.ChestPlate))));
	equipmentList.add(new Pair<>(EnumItemSlot.d, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Pants))));
	equipmentList.add(new Pair<>(EnumItemSlot.c, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Boots))));
	equipmentList.add(new Pair<>(EnumItemSlot.a, CraftItemStack.asNMSCopy(user.getItemInHand())));
	equipmentList.add(new Pair<>(EnumItemSlot.b, CraftItemStack.asNMSCopy(user.getItemInOffHand())));

	PacketPlayOutEntityEquipment ItemPacket = new PacketPlayOutEntityEquipment(entityId, equipmentList);

	PacketPlayOutEntityMetadata packet = new PacketPlayOutEntityMetadata(entityId, craftPlayer.getHandle().ai(), true);

	// Under sub-version 0 the abilities come from fC through reflection; if that fails, abilities
	// stays null and is still passed to PacketPlayOutAbilities.
	PlayerAbilities abilities = null;
	if (Version.isCurrentSubEqual(0)) {
	    try {
		abilities = (PlayerAbilities) craftPlayer.getHandle().getClass().getMethod("fC").invoke(craftPlayer.getHandle());
	    } catch (Throwable e) {
		e.printStackTrace();
	    }
	} else
	    abilities = craftPlayer.getHandle().fB();
	PacketPlayOutAbilities abilitiesPacket = new PacketPlayOutAbilities(abilities);

	PacketPlayOutMount mountPacket = null;
	// A mount packet is built only while the player rides a vehicle.
	if (player.getVehicle() != null) {
	    mountPacket = new PacketPlayOutMount(((CraftEntity) player.getVehicle()).getHandle());
	}

	WorldServer worldServer = ((CraftWorld) player.getWorld()).getHandle();

	// Bukkit game modes map as CREATIVE to b, ADVENTURE to c and SPECTATOR to d; every other mode
	// keeps a.
	EnumGamemode gm = EnumGamemode.a;
	switch (player.getGameMode()) {
	case CREATIVE:
	    gm = EnumGamemode.b;
	    break;
	case ADVENTURE:
	    gm = EnumGamemode.c;
	    break;
	case SPECTATOR:
	    gm = EnumGamemode.d;
	    break;
	default:
	    break;
	}

	// The held slot is captured now and reapplied a tick later by the task below.
	final int heldSlot = player.getInventory().getHeldItemSlot();

	for (Player pls : Bukkit.getOnlinePlayers()) {

	    PlayerConnection connection = ((CraftPlayer) pls).getHandle().b;

	    // The player itself gets info, a respawn into its current world's dimension, a position
	    // with no relative flags, its effects, health, mount, metadata and abilities, in that
	    // order.
	    if (pls == player) {
		// Flight is read before any packet is passed, so the task restores the value from before
		// the refresh.
		boolean flying = player.isFlying();
		connection.a(info);
		connection.a(infoAdd);

		Location loc = player.getLocation();
		Set<PacketPlayOutPosition.EnumPlayerTeleportFlags> flags = new HashSet<>();
		PacketPlayOutPosition position = new PacketPlayOutPosition(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch(), flags, 0, false);

		ResourceKey<net.minecraft.world.level.dimension.DimensionManager> dimension = worldServer.Z();

		PacketPlayOutRespawn respawn = new PacketPlayOutRespawn(dimension, worldServer.ab(), 0L, gm, gm, false, false, false, entityPlayer.ga());

		connection.a(respawn);
		connection.a(position);

		Collection<MobEffect> effects = null;
		// Under sub-version 0 active effects come from ed through reflection; a null result sends
		// no effect packets.
		if (Version.isCurrentSubEqual(0)) {
		    try {
			effects = (Collection<MobEffect>) entityPlayer.getClass().getMethod("ed").invoke(entityPlayer);
		    } catch (Throwable e) {
			e.printStackTrace();
		    }
		} else
		    effects = entityPlayer.ec();
		if (effects != null) {
		    for (MobEffect eff : effects) {
			connection.a(new PacketPlayOutEntityEffect(entityId, eff));
		    }
		}

		// Health is cast to float; food level and saturation come straight from Bukkit.
		connection.a(new PacketPlayOutUpdateHealth((float) player.getHealth(), player.getFoodLevel(), player.getSaturation()));

		if (mountPacket != null)
		    connection.a(mountPacket);

		connection.a(packet);
		connection.a(abilitiesPacket);

		// Runs on the next server tick: restores flight if it was on, calls updateExpBar,
		// reapplies op status through the server handle and recalculates permissions for
		// operators, and reselects the saved hotbar slot.
		Bukkit.getScheduler().runTask(CMI.getInstance(), new Runnable() {
		    @SuppressWarnings("deprecation")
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
		// The continue keeps the player itself from also receiving the viewer packets.
		continue;
	    }

	    // Other players receive nothing unless they can see this player.
	    if (!pls.canSee(player))
		continue;

	    connection.a(info);
	    connection.a(infoAdd);

	    double dist = CMI.getInstance().getUtilManager().getDistance(pls.getLocation(), player.getLocation());
	    double range = CMI.getInstance().getUtilManager().getPlayerTrackingRange(player.getWorld());

	    // Destroy and spawn go only to viewers closer than the world's tracking range; with range
	    // 48, a viewer 30 blocks away gets them, while one 60 away gets only info, mount and
	    // metadata.
	    if (dist < range) {
		if (destroy != null) {
		    connection.a(destroy);
		    connection.a(spawn);
		}
	    }

	    if (mountPacket != null)
		connection.a(mountPacket);

	    connection.a(packet);

	    // Equipment is passed one tick later, after the spawn packet above.
	    Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(CMI.getInstance(), new Runnable() {
		@Override
		public void run() {
		    connection.a(ItemPacket);
		}
	    }, 1);
	}
    }

    @SuppressWarnings("deprecation")
    public void loadAdvancement(NamespacedKey key, String json) {
	// An advancement Bukkit already knows under this key is left unchanged.
	if (Bukkit.getAdvancement(key) != null)
	    return;

	MinecraftKey nameKey = CraftNamespacedKey.toMinecraft(key);

	// The JSON is parsed to an element, its object read under the name "advancement", and
	// deserialized with a context keyed by the advancement's own key; a non-null result is passed
	// on as a one-entry map.
	Advancement.SerializedAdvancement advancement = Advancement.SerializedAdvancement.a(
	    ChatDeserializer.m(AdvancementDataWorld.b.fromJson(json, JsonElement.class), "advancement"), new LootDeserializationContext(nameKey, MinecraftServer.getServer().aI()));
	if (advancement != null) {
	    MinecraftServer.getServer().az().c.a(Maps.newHashMap(Collections.singletonMap(nameKey, advancement)));
	}
    }

    public void removeAdvancement(CMIAdvancement advancement) {
	// Bukkit's unsafe removal runs first; map b is then searched for the first advancement whose
	// h().a() equals the lower-cased key, and that entry is removed.
	Bukkit.getUnsafe().removeAdvancement(advancement.getId());
	try {
	    Advancements data = ((MinecraftServer) ((CraftServer) Bukkit.getServer()).getServer()).az().c;

	    for (Map.Entry<MinecraftKey, Advancement> one : data.b.entrySet()) {
		if (one.getValue().h().a().equals(advancement.getId().getKey().toLowerCase())) {
		    data.b.remove(one.getKey());
		    // The loop stops right after removing the entry, so iteration never continues over the
		    // modified map.
		    break;
		}
	    }
	} catch (Exception | Error e) {
	    // Errors as well as exceptions are caught and printed.
	    e.printStackTrace();
	}

    }

    public void playEffect(Player player, Location loc, Effect effect, Color color) {
	// The Bukkit effect is matched to a CMIParticle by enum name and sent with amount 0 and speed
	// 1; fromBGR receives blue, green and red in that order, so java.awt Color(255, 0, 0) stays
	// red.
	CMIEffectManager.CMIParticle particle = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());
	CMIEffect eff = new CMIEffect(particle);
	eff.setAmount(0);
	eff.setSpeed(1);
	eff.setColor(org.bukkit.Color.fromBGR(color.getBlue(), color.getGreen(), color.getRed()));
	playEffect(player, loc, eff);
    }

    /**
     * Both overloads below copy offsets, speed and amount onto a new CMIEffect and defer to the
     * core method.
     */
    public void playEffect(Player player, Location loc, Effect effect, float offsetX, float offsetY, float offsetZ, float speed, int amount) {
	CMIEffectManager.CMIParticle particle = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());
	CMIEffect eff = new CMIEffect(particle);
	eff.setAmount(amount);
	eff.setOffset(new Vector(offsetX, offsetY, offsetZ));
	eff.setSpeed(speed);
	playEffect(player, loc, eff);
    }

    public void playEffect(Player player, Location loc, CMIEffectManager.CMIParticle particle, float offsetX, float offsetY, float offsetZ, float speed, int amount) {
	CMIEffect eff = new CMIEffect(particle);
	eff.setAmount(amount);
	eff.setOffset(new Vector(offsetX, offsetY, offsetZ));
	eff.setSpeed(speed);
	playEffect(player, loc, eff);
    }

    public void playEffect(Player player, Location loc, CMIEffect effect) {
	// Nothing is sent for a null or offline player, a null location, effect or world, or an effect
	// whose particle is missing or is not a particle.
	if (player == null || !player.isOnline() || loc == null || effect == null || loc.getWorld() == null)
	    return;

	CMIEffectManager.CMIParticle cmiParticle = effect.getParticle();
	if (cmiParticle == null)
	    return;

	if (!cmiParticle.isParticle())
	    return;

	Particle particle = cmiParticle.getParticle();

	if (particle == null)
	    return;

	Object data = null;

	// REDSTONE needs dust options from the effect's color and size; block-data particles get block
	// data for the effect's material, defaulting to stone; all other particles carry no data.
	if (particle.equals(Particle.REDSTONE)) {
	    data = new Particle.DustOptions(effect.getColor(), effect.getSize());

	} else if (effect.getParticle().getDataType().equals(CMIEffectManager.CMIParticleDataType.BlockData))
	    data = Bukkit.createBlockData(effect.getMaterial() == null ? CMIMaterial.STONE.getMaterial() : effect.getMaterial().getMaterial());

	PacketPlayOutWorldParticles packet = new PacketPlayOutWorldParticles(CraftParticle.toNMS(particle, data), true, loc.getX(), loc.getY(), loc.getZ(), ((float) effect.getOffset().getX()),
	    ((float) effect.getOffset().getY()), ((float) effect.getOffset().getZ()), effect.getSpeed(), effect.getAmount());

	final CraftPlayer craftPlayer = (CraftPlayer) player;
	// The packet is built before these checks; a player whose field b is null, or who is in a
	// different world from loc, receives nothing.
	if (craftPlayer.getHandle().b == null)
	    return;
	if (!loc.getWorld().equals(craftPlayer.getWorld()))
	    return;

	craftPlayer.getHandle().b.a((Packet<?>) packet);
    }

    @Override
    public boolean forceTeleport(Player player, Location loc) {
	// Returns false without moving the player when the handle checks fail, field b is null or bK()
	// is true; otherwise it teleports within the world or respawns into another and returns true.
	EntityPlayer entityplayer = ((CraftPlayer) player).getHandle();

	// Under sub-version 0 the float check goes through reflection on eg, and if that reflection
	// throws, the check is skipped rather than failing the teleport.
	if (Version.isCurrentSubEqual(0)) {
	    try {
		if ((float) entityplayer.getClass().getMethod("eg").invoke(entityplayer) == 0F || !entityplayer.bl())
		    return false;
	    } catch (Throwable e) {
	    }
	} else if (entityplayer.ef() == 0F || !entityplayer.bl())
	    return false;

	if (entityplayer.b == null)
	    return false;

	if (entityplayer.bK())
	    return false;

	entityplayer.p();

	WorldServer mcworld;

	org.bukkit.World world = loc.getWorld();

	// A location without a world falls back to the first world Bukkit lists.
	if (world == null) {
	    mcworld = (((CraftWorld) Bukkit.getWorlds().get(0)).getHandle());
	} else {
	    mcworld = (((CraftWorld) world).getHandle());
	}

	((CraftPlayer) player).getHandle().q();

	// The same world uses the connection's teleport; a different world goes through the server's
	// respawn with loc.
	if (((CraftWorld) player.getLocation().getWorld()).getHandle() == mcworld) {
	    entityplayer.b.teleport(loc);
	} else {
	    ((CraftServer) Bukkit.getServer()).getHandle().respawn(entityplayer, mcworld, true, loc, true);
	}

	return true;
    }

    @Override
    public CMIHitBox getBlockHitBox(CMIHitBox box) {
	// A NoSuchMethodError leaves the box as it was and returns it.
	try {
	    Block block = box.getBlock();
	    if (block == null)
		return box;

	    if (CMIMaterial.isAir(block.getWorld().getBlockData(block.getLocation()).getMaterial())) {
		box.setMin(new Vector(1, 1, 1));
		box.setMax(new Vector(0, 0, 0));
		return box;
	    }

	    BlockPosition bp = new BlockPosition(block.getX(), block.getY(), block.getZ());

	    WorldServer w = ((CraftWorld) block.getWorld()).getHandle();

	    VoxelShape shape = w.a_(bp).c(w, bp);

	    if (!shape.b()) {
		AxisAlignedBB bb = shape.a();
		box.setMin(new Vector(bb.a(EnumDirection.EnumAxis.a), bb.a(EnumDirection.EnumAxis.b), bb.a(EnumDirection.EnumAxis.c)));
		box.setMax(new Vector(bb.b(EnumDirection.EnumAxis.a), bb.b(EnumDirection.EnumAxis.b), bb.b(EnumDirection.EnumAxis.c)));
	    } else {
		box.setMin(new Vector(1, 1, 1));
		box.setMax(new Vector(0, 0, 0));
	    }
	} catch (NoSuchMethodError e) {
	}
	return box;
    }

    @Override
    public CMIHitBox getEntityHitBox(CMIHitBox box) {
	try {
	    org.bukkit.entity.Entity en = box.getEntity();

	    if (en == null) {
		box.setMin(new Vector(1, 1, 1));
		box.setMax(new Vector(0, 0, 0));
		return box;
	    }

	    AxisAlignedBB bb = ((CraftEntity) en).getHandle().cz();
	    box.setMin(new Vector(bb.a, bb.b, bb.c));
	    box.setMax(new Vector(bb.d, bb.e, bb.f));
	} catch (NoSuchMethodError e) {
	}
	return box;
    }

    /**
     * Gets the targeted block
     *
     * @param player                  - The player to get the target block from
     * @param maxDistance             - The maximum distance to get the target
     *                                block from, kept between 1 and 120
     * @param includeBlockLiquidLevel - Whether liquid blocks are hit by the ray
     *                                trace
     * @return the targeted block
     */
    @Override
    public Block getBlockLookingAt(Player player, int maxDistance, boolean includeBlockLiquidLevel) {
	// A null player gives null; for example, a distance of 0 is raised to 1 and 200 is lowered to
	// 120 before tracing.
	if (player == null)
	    return null;

	Block target = null;
	if (maxDistance < 1) {
	    maxDistance = 1;
	}
	if (maxDistance > 120) {
	    maxDistance = 120;
	}

	// The ray starts at eye height above the player's position and runs along the view direction,
	// scaled to the distance.
	Location loc = player.getLocation().clone().add(0, +player.getEyeHeight(), 0);

	Vector direction = loc.getDirection().normalize().multiply(maxDistance);

	RayTraceResult ray = ((CraftWorld) player.getWorld()).rayTraceBlocks(loc, direction, maxDistance, includeBlockLiquidLevel ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);

	// When the ray hits nothing, getTargetBlock with a null set is used instead, so a block is
	// still returned on a miss.
	if (ray == null) {
	    target = player.getTargetBlock(null, maxDistance);
	} else {
	    target = ray.getHitBlock();
	}
	return target;
    }

    @Override
    public Block getBlockLookingAt(World world, Vector v1, Vector v2, boolean includeBlockLiquidLevel) {
	// Traces from v1 to v2 with fluid option c when liquids count and a otherwise, returning null
	// on no hit; the first failure is printed and later ones return null silently.
	try {

	    CraftWorld w = (CraftWorld) world;

	    RayTrace rayTrace = new RayTrace(new Vec3D(v1.getX(), v1.getY(), v1.getZ()), new Vec3D(v2.getX(), v2.getY(), v2.getZ()), RayTrace.BlockCollisionOption.a,
		includeBlockLiquidLevel ? RayTrace.FluidCollisionOption.c : RayTrace.FluidCollisionOption.a, (net.minecraft.world.entity.Entity) null);

	    RayTraceResult result = CraftRayTraceResult.fromNMS(w, w.getHandle().a(rayTrace));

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
     * Once set, later ray trace failures of this instance are no longer printed.
     */
    private boolean informed = false;

    /**
     * Builds a player entity whose UUID comes from nameUUIDFromBytes over the name's bytes in the
     * platform default charset, so the same name always gives the same UUID; its list name is the
     * user's translated display name.
     */
    public Object createFakeEntityForTablist(Player player, String name) {
	CMIUser user = CMI.getInstance().getPlayerManager().getUser(player);
	MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
	WorldServer worldServer = (WorldServer) server.E().iterator().next();
	GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name);
	EntityPlayer fakePlayer = new EntityPlayer(server, worldServer, profile, (ProfilePublicKey) null);
	// The real player's entity id is passed to e on the fake's handle.
	fakePlayer.getBukkitEntity().getHandle().e(player.getEntityId());
	try {
	    fakePlayer.listName = new ChatComponentText(CMIChatColor.translate(user.getDisplayName()));
	} catch (IllegalArgumentException | SecurityException e) {
	    e.printStackTrace();
	}
	return fakePlayer;
    }

    /**
     * The object must come from createFakeEntityForTablist since it is cast to EntityPlayer; the
     * action e update always goes to player, and the action a add goes only when player can see
     * pl.
     */
    public void sendPacketsForTablistSort(Player player, Player pl, Object object) {
	EntityPlayer fakePlayer = (EntityPlayer) object;
	PacketPlayOutPlayerInfo update = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.e,
	    new EntityPlayer[] { fakePlayer });
	((CraftPlayer) player).getHandle().b.a(update);

	if (player.canSee(pl)) {
	    PacketPlayOutPlayerInfo add = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a,
		new EntityPlayer[] { fakePlayer });
	    ((CraftPlayer) player).getHandle().b.a(add);
	}
    }
}
