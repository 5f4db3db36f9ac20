/*
 * Adapts the plugin's NMS interface to the server's internal classes in three ways: it reads and
 * rewrites players' compressed NBT data files, it edits NBT on item stacks, and it writes packets
 * straight to player connections. File edits follow one pattern: getNBTTagC loads a whole
 * compound, a static setter changes keys on it, and saveData writes the whole compound back over
 * the file. Packet methods build entities that are not added to any world here, so each one exists
 * only in the packets one player receives. Their entity ids come back inside CMIDataWatcher or
 * FakeInfo so later calls can update or remove them. The only instance state is the informed flag
 * used by the world ray trace.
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
import com.mojang.datafixers.util.Pair;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import net.minecraft.core.Holder;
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
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.entity.item.EntityItem;
import net.minecraft.world.entity.monster.EntitySlime;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.EnumGamemode;
import net.minecraft.world.level.RayTrace;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.level.block.state.properties.IBlockState;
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
import org.bukkit.craftbukkit.v1_18_R2.CraftChunk;
import org.bukkit.craftbukkit.v1_18_R2.CraftParticle;
import org.bukkit.craftbukkit.v1_18_R2.CraftServer;
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R2.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_18_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_18_R2.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_18_R2.util.CraftNamespacedKey;
import org.bukkit.craftbukkit.v1_18_R2.util.CraftRayTraceResult;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class v1_18_R2 implements NMS {

    /**
     * Builds a Player for a user who may be offline. It makes a server player entity from the
     * stored UUID and name in the first world of F(), then calls loadData to fill it from the
     * saved file. Returns null for fake accounts, for a data file that is missing or unreadable,
     * or when anything throws; throwables are printed, not rethrown.
     */
    @Override
    public Player getPlayer(CMIUser user) {

	try {
	    if (user.isFakeAccount())
		return null;

	    File file = Util.getFile(user.getUniqueId());
	    // canRead is already false for a file that does not exist, so either test alone turns a
	    // missing file into null before any entity is built.
	    if (!file.canRead() || !file.exists())
		return null;

	    MinecraftServer mcServer = ((CraftServer) Bukkit.getServer()).getServer();
	    GameProfile gp = new GameProfile(user.getUniqueId(), user.getName(false));
	    // iterator().next() takes the first element of F(); an empty collection would throw
	    // NoSuchElementException, which the Throwable catch turns into null.
	    WorldServer world = mcServer.F().iterator().next();
	    EntityPlayer entity = new EntityPlayer(mcServer, world, gp);
	    Player target = (Player) entity.getBukkitEntity();
	    if (target == null) {
		return null;
	    }
	    // Without loadData the entity would keep the defaults it was constructed with instead of
	    // the saved inventory, location and stats.
	    target.loadData();
	    return target;
	} catch (Throwable e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Builds an opped Player that no real client is behind, using the fake UUID and name from the
     * player manager. A fresh NetworkManager and PlayerConnection are put on field b, so code here
     * that reads getHandle().b on this player finds a connection rather than null. Any exception
     * is printed and null is returned.
     */
    @Override
    public Player createFakeOperator() {
	try {
	    GameProfile gp = new GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(), CMI.getInstance().getPlayerManager().getFakeUserName());
	    MinecraftServer mcServer = ((CraftServer) Bukkit.getServer()).getServer();
	    WorldServer world = mcServer.F().iterator().next();
	    EntityPlayer entity = new EntityPlayer(mcServer, world, gp);
	    entity.b = new PlayerConnection(mcServer, new NetworkManager(EnumProtocolDirection.a), entity);
	    // Puts a fixed local socket address in field n of the new connection's network manager; no
	    // socket is opened here.
	    entity.b.a.n = new InetSocketAddress("127.0.0.1", 25566);
	    Player target = (Player) entity.getBukkitEntity();
	    target.setOp(true);
	    return target;

	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Removes the internal entity behind an offline Player, such as one from getPlayer, from its
     * world, from the server's player list j, and from the scoreboard manager. Every exception and
     * error is swallowed, so a failed unload is silent.
     */
    @Override
    public void unloadData(Player target) {
	try {
	    // Online players are skipped, so the entity of a connected player is never removed this
	    // way.
	    if (target != null && !target.isOnline()) {
		EntityPlayer playerEntity = ((CraftPlayer) target).getHandle();

		if (playerEntity == null)
		    return;

		WorldServer world = playerEntity.x();
		if (world == null)
		    return;

		world.a(playerEntity, Entity.RemovalReason.c);
		playerEntity.M().a();
		((MinecraftServer) ((CraftServer) Bukkit.getServer()).getServer()).ac().j.remove(playerEntity);
		((CraftServer) Bukkit.getServer()).getScoreboardManager().removePlayer(playerEntity.getBukkitEntity());
	    }
	} catch (Exception | Error e) {
	}
    }

    /**
     * Reads the compressed NBT compound from a file and returns null when the file is missing or
     * reading fails with an IOException. Only those two are caught; other unchecked exceptions
     * still reach the caller. The stream is closed in finally whether reading worked or not.
     */
    public NBTTagCompound getNBTTagC(File file) {
	FileInputStream fis = null;
	NBTTagCompound compound = null;

	try {
	    fis = new FileInputStream(file);
	    compound = NBTCompressedStreamTools.a(fis);
	    return compound;
	} catch (FileNotFoundException e) {
	    return null;
	} catch (IOException e) {
	    return null;
	} finally {
	    closeQuietly(fis);
	}
    }

    /**
     * Looks up the player's data file by UUID through Util.getFile. Unlike the File overload it
     * catches every Exception, so a corrupt file also gives null instead of throwing.
     */
    public NBTTagCompound getNBTTagC(UUID uuid) {
	File file = Util.getFile(uuid);
	if (!file.exists()) {
	    return null;
	}
	FileInputStream fis = null;
	NBTTagCompound compound = null;
	try {
	    fis = new FileInputStream(file);
	    compound = NBTCompressedStreamTools.a(fis);
	    return compound;
	} catch (Exception e) {
	    return null;
	} finally {
	    closeQuietly(fis);
	}
    }

    /**
     * A null stream is allowed because the open call may fail before fis is assigned; close errors
     * are ignored because the data has already been read or given up on.
     */
    private static void closeQuietly(FileInputStream fis) {
	if (fis == null)
	    return;
	try {
	    fis.close();
	} catch (IOException e) {
	}
    }

    /**
     * Rebuilds the world UUID from its two stored long halves and asks the util manager for that
     * world's name; a missing or unreadable file gives null.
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
     * Load, change and save on one file: when the file cannot be read nothing is written, so no
     * new file is created for an unknown player.
     */
    @Override
    public void setMiscLocation(File file, Location loc) {
	NBTTagCompound comp = getNBTTagC(file);
	if (comp == null)
	    return;

	comp = setMiscLocation(loc, comp);

	saveData(comp, file);
    }

    /**
     * Reads by the player's UUID but writes through Util.getFile(player); both must point at the
     * same file or the change lands somewhere else.
     */
    @Override
    public void setMiscLocation(Player player, Location loc) {
	NBTTagCompound comp = getNBTTagC(player.getUniqueId());
	if (comp == null)
	    return;

	comp = setMiscLocation(loc, comp);

	saveData(comp, player);
    }

    /**
     * Stores the Bukkit environment id as an int under Dimension, replacing any earlier value.
     */
    private static NBTTagCompound setDimension(NBTTagCompound comp, int dim) {
	comp.a("Dimension", dim);
	return comp;
    }

    /**
     * The arguments come in least-then-most order, the reverse of the UUID(most, least)
     * constructor used by the getters below.
     */
    private static NBTTagCompound setLocationWorld(NBTTagCompound comp, long least, long most) {
	comp.a("WorldUUIDLeast", least);
	comp.a("WorldUUIDMost", most);
	return comp;
    }

    /**
     * Reads lastKnownName from the nested bukkit compound rather than from the top level of the
     * data.
     */
    public static String getName(NBTTagCompound comp) {
	NBTTagCompound bukkit = comp.p("bukkit");
	return bukkit.l("lastKnownName");
    }

    /**
     * Bukkit.getWorld returns null when no loaded world has this UID, for example after the world
     * was deleted or unloaded.
     */
    public static World getLocationWorld(NBTTagCompound comp) {
	UUID uuid = new UUID(getUUIDWorldMost(comp), getUUIDWorldLeast(comp));
	return Bukkit.getWorld(uuid);
    }

    private static long getUUIDWorldMost(NBTTagCompound comp) {
	return comp.i("WorldUUIDMost");
    }

    private static long getUUIDWorldLeast(NBTTagCompound comp) {
	return comp.i("WorldUUIDLeast");
    }

    /**
     * Writes the world UUID halves, Dimension, Pos and Rotation onto the same compound it was
     * given and returns it. loc.getWorld() must not be null. Example: a location at x 10.5, y 64,
     * z -3.2 with yaw 90 and pitch 0 becomes Pos [10.5, 64.0, -3.2] and Rotation [90.0, 0.0].
     */
    public NBTTagCompound setMiscLocation(Location loc, NBTTagCompound comp) {
	comp = setLocationWorld(comp, loc.getWorld().getUID().getLeastSignificantBits(), loc.getWorld().getUID().getMostSignificantBits());

	comp = setDimension(comp, loc.getWorld().getEnvironment().getId());

	comp = setLocationPosition(comp, loc.getX(), loc.getY(), loc.getZ());

	comp = setLocationView(comp, loc.getYaw(), loc.getPitch());

	return comp;
    }

    /**
     * Pos must stay a list of three doubles in x, y, z order; a new list replaces the old one
     * instead of editing it.
     */
    public static NBTTagCompound setLocationPosition(NBTTagCompound comp, double x, double y, double z) {
	NBTTagList nbttaglist = new NBTTagList();
	nbttaglist.add(NBTTagDouble.a(x));
	nbttaglist.add(NBTTagDouble.a(y));
	nbttaglist.add(NBTTagDouble.a(z));
	comp.a("Pos", nbttaglist);
	return comp;
    }

    /**
     * Rotation holds two floats, yaw first and pitch second.
     */
    public static NBTTagCompound setLocationView(NBTTagCompound comp, float yaw, float pitch) {
	NBTTagList nbttaglist = new NBTTagList();
	nbttaglist.add(NBTTagFloat.a(yaw));
	nbttaglist.add(NBTTagFloat.a(pitch));
	comp.a("Rotation", nbttaglist);
	return comp;
    }

    /**
     * Writes the compound compressed over the file; FileOutputStream truncates it first, so the
     * compound must be the full player data, not a fragment. A null compound is a no-op. Every
     * Exception from opening, writing or closing is swallowed, so callers cannot tell whether the
     * save worked.
     */
    public static void saveData(NBTTagCompound comp, File file) {
	try {
	    if (comp == null)
		return;

	    try {
		FileOutputStream stream = new FileOutputStream(file);
		Throwable localThrowable3 = null;
		try {
		    // When this write throws, a later failure in close is added to it as suppressed and
		    // the write error is rethrown; only on success does close run plainly.
		    NBTCompressedStreamTools.a(comp, stream);
		} catch (Throwable localThrowable1) {
		    localThrowable3 = localThrowable1;
		    throw localThrowable1;
		} finally {
		    if (stream != null) {
			if (localThrowable3 != null)
			    try {
				stream.close();
			    } catch (Throwable localThrowable2) {
				localThrowable3.addSuppressed(localThrowable2);
			    }
			else {
			    stream.close();
			}
		    }

		}
	    } catch (Exception localException) {
	    }
	} finally {
	}
    }

    /**
     * Same write as the File overload, but the target is Util.getFile(player), and errors are
     * swallowed in the same way.
     */
    public void saveData(NBTTagCompound comp, Player player) {
	try {
	    if (comp == null)
		return;

	    try {
		FileOutputStream stream = new FileOutputStream(Util.getFile(player));
		Throwable localThrowable3 = null;
		try {
		    NBTCompressedStreamTools.a(comp, stream);
		} catch (Throwable localThrowable1) {
		    localThrowable3 = localThrowable1;
		    throw localThrowable1;
		} finally {
		    if (stream != null) {
			if (localThrowable3 != null)
			    try {
				stream.close();
			    } catch (Throwable localThrowable2) {
				localThrowable3.addSuppressed(localThrowable2);
			    }
			else {
			    stream.close();
			}
		    }

		}
	    } catch (Exception localException) {
	    }
	} finally {
	}
    }

    /**
     * Works only on the saved data file; effects on the live, online player are not touched here.
     */
    @Override
    public void clearPotionEffects(Player player) {
	File playerFile = Util.getFile(player);
	clearPotionEffects(playerFile);
    }

    /**
     * Removing the whole ActiveEffects key drops every saved effect at once.
     */
    public void clearPotionEffects(File playerFile) {
	NBTTagCompound comp = getNBTTagC(playerFile);
	if (comp == null)
	    return;

	comp.r("ActiveEffects");

	saveData(comp, playerFile);
    }

    @Override
    public void setPotionEffects(Player player, PotionEffect effect) {
	setPotionEffects(effect, Util.getFile(player));
    }

    /**
     * Updates or adds one effect in the saved file. The first ActiveEffects entry whose Id matches
     * the effect type gets new Ambient, Amplifier, Duration and ShowParticles values; if none
     * matches, a new entry with those values and the Id is appended. The list is then put back and
     * the file saved. Amplifiers are cast to byte, so 300 is stored as 44.
     */
    public void setPotionEffects(PotionEffect effect, File playerFile) {
	NBTTagCompound comp = getNBTTagC(playerFile);
	if (comp == null)
	    return;

	boolean fount = false;
	// Type 10 is the NBT compound tag type, so only compound entries are read.
	NBTTagList effects = comp.c("ActiveEffects", 10);
	for (int i = 0; i < effects.size(); i++) {
	    NBTTagCompound com = effects.a(i);
	    if (com.f("Id") != effect.getType().getId())
		continue;
	    fount = true;
	    com.a("Ambient", (byte) (effect.isAmbient() ? 1 : 0));
	    com.a("Amplifier", (byte) effect.getAmplifier());
	    // Duration is stored as an int number of ticks, as PotionEffect gives it.
	    com.a("Duration", effect.getDuration());
	    com.a("ShowParticles", (byte) (effect.hasParticles() ? 1 : 0));
	    effects.a(i, com);
	    // Only the first match is updated; later duplicates with the same Id are left as they are.
	    break;
	}

	if (!fount) {
	    NBTTagCompound com = new NBTTagCompound();
	    com.a("Ambient", (byte) (effect.isAmbient() ? 1 : 0));
	    com.a("Amplifier", (byte) effect.getAmplifier());
	    com.a("Duration", effect.getDuration());
	    com.a("Id", (byte) effect.getType().getId());
	    com.a("ShowParticles", (byte) (effect.hasParticles() ? 1 : 0));

	    effects.add(com);
	}

	comp.a("ActiveEffects", effects);

	saveData(comp, playerFile);
    }

    @Override
    public void relightChunk(Chunk chunk) {
    }

    @Override
    public void resendChunk(Chunk chunk, Player player) {
	// The packet is built from the chunk's internal handle and sent only to this player, so other
	// viewers do not get the chunk again.
	PacketPlayOutMapChunk mapChunk = new PacketPlayOutMapChunk(((CraftChunk) chunk).getHandle());
	((CraftPlayer) player).getHandle().b.a(mapChunk);
    }

    @Override
    public void unloadChunk(Chunk chunk, Player player) {
	// Only the chunk coordinates go into the packet; this player's client drops the chunk while
	// the server keeps it loaded.
	PacketPlayOutUnloadChunk packet = new PacketPlayOutUnloadChunk(chunk.getX(), chunk.getZ());
	((CraftPlayer) player).getHandle().b.a(packet);
    }

    /**
     * Adds one AttributeModifiers entry per attribute to the item's NBT and returns a stack
     * rebuilt from the NMS stack. Entries already on the item stay, because the existing list is
     * read and appended to. An empty list returns the given item as it is.
     */
    public ItemStack addAttributes(List<Attribute> attributes, ItemStack item) {

	if (attributes.isEmpty())
	    return item;
	net.minecraft.world.item.ItemStack i = CraftItemStack.asNMSCopy(item);

	if (i != null) {

	    NBTTagCompound tag = null;

	    if (i.r()) {
		tag = i.t();
	    }

	    // Makes sure a tag exists, because the list below is read from and written back into it.
	    if (tag == null) {
		i.c(new NBTTagCompound());
		tag = i.t();
	    }

	    NBTTagList nbttaglist = tag.c("AttributeModifiers", 10);

	    for (Attribute att : attributes) {

		NBTTagCompound tmp = new NBTTagCompound();

		tmp.a("AttributeName", NBTTagString.a(att.getType().getFullName()));
		tmp.a("Name", NBTTagString.a(att.getType().getName()));
		tmp.a("Amount", NBTTagDouble.a(att.getMod()));
		tmp.a("Operation", NBTTagInt.a(att.getType().getAction()));
		tmp.a("Slot", NBTTagString.a(att.getSlot().getName()));
		// Each modifier gets a fresh random UUID, so calling this twice with the same attribute
		// adds two separate modifiers.
		UUID id = UUID.randomUUID();
		// The int casts keep only the low 32 bits of each UUID half; for example a long of
		// 0x100000005 is stored as 5.
		tmp.a("UUIDLeast", NBTTagInt.a((int) id.getLeastSignificantBits()));
		tmp.a("UUIDMost", NBTTagInt.a((int) id.getMostSignificantBits()));

		nbttaglist.add(tmp);
	    }

	    tag.a("AttributeModifiers", nbttaglist);

	    i.c(tag);

	    item = CraftItemStack.asBukkitCopy(i);

	    return item;
	}
	return item;
    }

    @Override
    public void updateCollisions(Player p, boolean b, boolean hidden) {
    }

    /**
     * Sends one scoreboard team packet to p's connection; p must be a CraftPlayer.
     */
    public static void sendPacket(Player p, PacketPlayOutScoreboardTeam packet) {
	((CraftPlayer) p).getHandle().b.a(packet);
    }

    /**
     * Returns the inventory kept in a shulker box item's block state meta. Null comes back when
     * the material is not a shulker box, or when the meta, block state or inventory is missing or
     * of another type. Any throwable is swallowed and also gives null.
     */
    @Override
    public Inventory getShulkerInv(ItemStack item) {
	if (!CMIMaterial.get(item).isShulkerBox())
	    return null;
	try {
	    ItemMeta m = item.getItemMeta();

	    if (m == null)
		return null;

	    if (!(m instanceof BlockStateMeta))
		return null;

	    BlockStateMeta sm = (BlockStateMeta) m;

	    if (!sm.hasBlockState())
		return null;

	    if (sm.getBlockState() == null)
		return null;

	    if (!(sm.getBlockState() instanceof ShulkerBox))
		return null;

	    ShulkerBox sb = (ShulkerBox) sm.getBlockState();

	    if (sb.getInventory() == null)
		return null;

	    Inventory inv = sb.getInventory();

	    return inv;

	} catch (Throwable e) {

	}
	return null;
    }

    @Override
    public Inventory getShulkerInv(Block b) {
	if (!CMIMaterial.get(b).isShulkerBox())
	    return null;

	if (!(b.getState() instanceof ShulkerBox))
	    return null;

	ShulkerBox sb = (ShulkerBox) b.getState();

	if (sb.getInventory() == null)
	    return null;

	Inventory inv = sb.getInventory();

	return inv;
    }

    /**
     * Reads the int stored at the top-level key Spigot.ticksLived in the player's saved data file.
     * A null UUID, a missing or unreadable file, or an absent key all give 0.
     */
    @Override
    public int getTickLived(UUID uuid) {
	if (uuid == null)
	    return 0;

	NBTTagCompound nbtTagCompound = getNBTTagC(uuid);
	if (nbtTagCompound == null)
	    return 0;
	if (!nbtTagCompound.e("Spigot.ticksLived"))
	    return 0;
	return nbtTagCompound.h("Spigot.ticksLived");
    }

    @Override
    public void showResurection(Player player) {
	// Uses a fresh totem of undying stack as the item reported to the criterion trigger.
	showResurection(player, new ItemStack(Material.TOTEM_OF_UNDYING));
    }

    /**
     * Plays the totem revival on a live player. It awards a statistic, fires a criterion trigger
     * with the item, and calls c(1.0F) and dW() on the entity. Then it adds up to three effects
     * with durations from the totem manager and broadcasts entity status 35 through the entity's
     * field s.
     */
    public void showResurection(Player player, ItemStack item) {
	EntityPlayer entityplayer = ((CraftPlayer) player).getHandle();

	if ((entityplayer instanceof EntityPlayer)) {
	    EntityPlayer entityplayer1 = (EntityPlayer) entityplayer;

	    entityplayer1.b(StatisticList.c.b(Items.sw));
	    CriterionTriggers.B.a(entityplayer1, CraftItemStack.asNMSCopy(item));
	}

	((EntityLiving) entityplayer).c(1.0F);
	((EntityLiving) entityplayer).dW();
	// Durations from the totem manager are seconds and multiplied by 20 for ticks, so 5 gives a
	// 100 tick effect; a value of 0 or less skips that effect. Each added effect has amplifier 1.
	if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0)
	    ((EntityLiving) entityplayer).b(new MobEffect(MobEffects.j_2, CMI.getInstance().getTotemManager().getRegenerationDuration() * 20, 1));

	if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0)
	    ((EntityLiving) entityplayer).b(new MobEffect(MobEffects.l_2, CMI.getInstance().getTotemManager().getFireResistanceDuration() * 20, 1));

	if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0)
	    ((EntityLiving) entityplayer).b(new MobEffect(MobEffects.v_2, CMI.getInstance().getTotemManager().getAbsorbtionDuration() * 20, 1));

	// entity status 35 plays the totem animation
	((EntityLiving) entityplayer).s.a((Entity) entityplayer, (byte) 35);

    }

    /**
     * Edits one key of a live entity's NBT. The entity is saved into a fresh compound with f, the
     * key is set, and the compound is loaded back with g. Only String, Short and Byte values are
     * written; any other object leaves the compound as it was before it is loaded back.
     */
    @Override
    public void setEntityTag(org.bukkit.entity.Entity entity, String key, Object obj) {
	NBTTagCompound nbttagcompound = new NBTTagCompound();
	net.minecraft.world.entity.Entity handle = ((CraftEntity) entity).getHandle();

	nbttagcompound = handle.f(nbttagcompound);

	if (obj instanceof String) {
	    nbttagcompound.a(key, (String) obj);
	} else if (obj instanceof Short) {
	    nbttagcompound.a(key, ((Short) obj).shortValue());
	} else if (obj instanceof Byte) {
	    nbttagcompound.a(key, ((Byte) obj).byteValue());
	}

	handle.g(nbttagcompound);
    }

    /**
     * Removes the first Enchantments entry whose id equals the enchantment's namespaced key,
     * ignoring case; for example minecraft:sharpness. The rebuilt stack is returned only when an
     * entry was removed. An item with no tag, no such list or no match gives null, as does an
     * exception.
     */
    @Override
    public ItemStack removeEnchantNbt(ItemStack item, Enchantment ench) {
	net.minecraft.world.item.ItemStack i = CraftItemStack.asNMSCopy(item);

	if (i == null)
	    return null;

	try {
	    String id = ench.getKey().toString();
	    NBTTagCompound tag = i.t();

	    boolean change = false;

	    if (tag != null && tag.e("Enchantments")) {
		NBTTagList enchants = tag.c("Enchantments", 10);
		for (int index = 0; index < enchants.size(); index++) {
		    if (enchants.a(index).l("id").equalsIgnoreCase(id)) {
			enchants.remove(index);
			change = true;
			break;
		    }
		}
		if (change)
		    tag.a("Enchantments", enchants);
		i.c(tag);
	    }

	    if (!change)
		return null;

	    item = CraftItemStack.asBukkitCopy(i);

	    return item;

	} catch (Exception e) {
	    e.printStackTrace();
	}

	return null;
    }

    /**
     * Writes a list of strings as an NBT string list under key in the item's root tag, creating
     * the tag if needed. A null list removes the key; an empty list stores an empty list. Returns
     * a rebuilt stack, or null on failure.
     */
    @Override
    public ItemStack setNBTList(ItemStack item, String key, List<String> list) {
	net.minecraft.world.item.ItemStack i = CraftItemStack.asNMSCopy(item);

	if (i == null)
	    return null;

	try {
	    NBTTagCompound tag = i.t();

	    if (tag == null) {
		tag = new NBTTagCompound();
	    }

	    NBTTagList taglist = new NBTTagList();
	    if (list != null)
		for (String st : list) {
		    taglist.add(NBTTagString.a(st));
		}

	    if (list == null)
		tag.r(key);
	    else
		tag.a(key, taglist);

	    i.c(tag);

	    item = CraftItemStack.asBukkitCopy(i);

	    return item;

	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Uses Bukkit's invulnerable flag; false means only that the player was null.
     */
    @Override
    public boolean changeGodMode(Player player, boolean c) {
	if (player == null)
	    return false;

	player.setInvulnerable(c);
	return true;
    }

    @Override
    public boolean getGodMode(Player player) {
	return player.isInvulnerable();
    }

    /**
     * updatePlayerViaPackets calls this from its next-tick task, after the client has been sent a
     * respawn.
     */
    @Override
    public void updateExpBar(Player player) {
	EntityPlayer cp = ((CraftPlayer) player).getHandle();
	cp.cD = -1;
    }

    @Override
    public Command getCommand(String name) {
	// Looks the name up in the server's command map and returns whatever it holds for that name,
	// null included.
	return ((CraftServer) Bukkit.getServer()).getCommandMap().getCommand(name);
    }

    /**
     * Builds an armor stand for one hologram line without adding it to the world. With an icon the
     * stand moves x +0.05, z -0.2 and y -0.3 and gets the Vector3f (-15, -45, 0) through d.
     * Without one it only drops y by 0.45, so text at y 70 sits at 69.55.
     */
    private static EntityArmorStand createStand(Location loc, String line, boolean hasIcon) {

	double x = loc.getX();
	double z = loc.getZ();
	double y = loc.getY();
	if (hasIcon) {
	    x += 0.05D;
	    z -= 0.2D;
	    y -= 0.3D;
	} else {
	    y -= 0.45D;
	}

	EntityArmorStand stand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), x, y, z);
	stand.j(true);
	stand.r(false);
	stand.t(true);
	stand.e(true);
	stand.s(true);
	stand.a(hasIcon);
	if (hasIcon) {

	    stand.d(new Vector3f(-15, -45, 0));
	}

	// The name tag is shown only when the line has visible text after colors are stripped and
	// spaces removed; a line of spaces such as "   " stays hidden. A null or empty line is never
	// shown.
	if (line != null && !line.isEmpty()) {
	    stand.a(CraftChatMessage.fromString(CMIChatColor.translate(line))[0]);
	    if (CMIChatColor.stripColor(line).isEmpty() || line.replace(" ", "").isEmpty()) {
		stand.n(false);
	    } else {
		stand.n(true);
	    }
	} else {
	    stand.n(false);
	}

	return stand;
    }

    /**
     * Shows one hologram line to one player. It sends a spawn packet, then the stand's metadata,
     * then, with an icon, an equipment packet putting the icon in slot a. The returned
     * CMIDataWatcher holds the stand's entity id, the stand and its line type; removeHologram and
     * updateHologram need that id later. Exceptions are printed and give null.
     */
    @Override
    public CMIDataWatcher spawnHologram(Player player, Location loc, String line, ItemStack icon) {
	EntityArmorStand stand = createStand(loc, line, icon != null);

	CraftPlayer craftPlayer = (CraftPlayer) player;
	try {

	    craftPlayer.getHandle().b.a(new PacketPlayOutSpawnEntity(stand, 78));

	    try {
		craftPlayer.getHandle().b.a(new PacketPlayOutEntityMetadata(stand.ae(), stand.ai(), false));

		if (icon != null) {
		    List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = Lists.newArrayList();
		    list.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(icon)));
		    PacketPlayOutEntityEquipment equipment = new PacketPlayOutEntityEquipment(stand.ae(), list);

		    craftPlayer.getHandle().b.a(equipment);
		}

		return new CMIDataWatcher(stand.ae(), stand, icon != null ? CMIHoloLineType.staticIcon : CMIHoloLineType.plainText);

	    } catch (Exception e) {
		e.printStackTrace();
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}

	return null;
    }

    /**
     * Spawns a client-only entity that players can click: a slime when slime is true, otherwise an
     * armor stand. The entity's id is recorded in PacketHandler.fakeEntities together with obj and
     * the player, so packet handling can look the click target up by id. Exceptions are printed
     * and give null.
     */
    @Override
    public FakeInfo spawnClickable(Player player, Location loc, Object obj, boolean slime) {
	try {

	    if (slime) {

		EntitySlime sh = new EntitySlime(EntityTypes.X, ((CraftWorld) loc.getWorld()).getHandle());
		sh.j(true);
		sh.e(true);
		sh.a(true);
		sh.b(2, true);

		// Slime position is 0.45 below and 0.2 toward negative z from loc, with zero yaw and
		// pitch.
		sh.a(loc.getX(), loc.getY() - 0.45D, loc.getZ() - 0.2D, 0, 0);

		sh.n(false);
		sh.d(true);

		PacketPlayOutSpawnEntityLiving nmsPacket = new PacketPlayOutSpawnEntityLiving(sh);

		((CraftPlayer) player).getHandle().b.a(nmsPacket);

		((CraftPlayer) player).getHandle().b.a(new PacketPlayOutEntityMetadata(sh.ae(), sh.ai(), false));

		FakeInfo fi = new FakeInfo().setObj(obj).setPlayer(player).setId(sh.ae());
		fi.setEntity(sh);
		PacketHandler.fakeEntities.put(sh.ae(), fi);
		return fi;
	    }

	    // Armor stands start 0.35 below loc. A CMIHologram taller than 1.7 gets a(false) and moves
	    // to 0.75 below loc instead, so height 2.0 puts it at loc.y - 0.75 and height 1.5 leaves
	    // it at loc.y - 0.35.
	    EntityArmorStand sh = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY() - 0.35D, loc.getZ());
	    sh.j(true);
	    sh.r(false);
	    sh.e(true);
	    sh.s(false);
	    if (obj instanceof CMIHologram) {
		if (((CMIHologram) obj).getHeight() > 1.7) {
		    sh.a(false);
		    sh.a(loc.getX(), loc.getY() - 0.75, loc.getZ(), 0, 0);
		} else {
		    sh.a(true);
		}
	    } else {
		sh.a(true);
	    }

	    sh.n(false);

	    PacketPlayOutSpawnEntityLiving nmsPacket = new PacketPlayOutSpawnEntityLiving(sh);

	    ((CraftPlayer) player).getHandle().b.a(nmsPacket);

	    ((CraftPlayer) player).getHandle().b.a(new PacketPlayOutEntityMetadata(sh.ae(), sh.ai(), false));

	    FakeInfo fi = new FakeInfo().setObj(obj).setPlayer(player).setId(sh.ae());

	    fi.setEntity(sh);
	    PacketHandler.fakeEntities.put(sh.ae(), fi);
	    return fi;
	} catch (Exception e) {
	    e.printStackTrace();
	}

	return null;
    }

    /**
     * Sends a destroy packet for one fake entity id to one player; a null id does nothing.
     */
    @Override
    public void removeHologram(Player player, Integer id) {
	if (id == null)
	    return;
	CraftPlayer craftPlayer = (CraftPlayer) player;
	try {
	    PacketPlayOutEntityDestroy destroy = null;
	    // On sub-version 0 it first tries, by reflection, a constructor taking a single int; if
	    // that is not there it uses the int array constructor like every other version.
	    if (Version.isCurrentSubEqual(0)) {
		try {
		    destroy = PacketPlayOutEntityDestroy.class.getConstructor(int.class).newInstance(id);
		} catch (Throwable e) {
		    destroy = new PacketPlayOutEntityDestroy(new int[] { id });
		}
	    } else {
		destroy = new PacketPlayOutEntityDestroy(new int[] { id });
	    }
	    if (destroy != null)
		craftPlayer.getHandle().b.a(destroy);
	} catch (Exception e) {
	    e.printStackTrace();
	}

    }

    /**
     * Changes an existing hologram line for one player. The stored stand gets the new name and
     * visibility, then its metadata is sent under the holder's id, followed by an equipment packet
     * with icon in slot a. Holders without an armor stand are ignored.
     */
    @Override
    public void updateHologram(Player player, CMIDataWatcher holder, String line, ItemStack icon) {
	if (holder == null || !(holder.getStand() instanceof EntityArmorStand))
	    return;
	EntityArmorStand arm = (EntityArmorStand) holder.getStand();
	// Same visibility rule as createStand: shown only when some visible, non-space text is left.
	if (line != null && !line.isEmpty()) {

	    if (CMIChatColor.stripColor(line).isEmpty() || line.replace(" ", "").isEmpty()) {
		arm.n(false);
	    } else {
		arm.n(true);
	    }
	} else {
	    arm.n(false);
	}

	arm.a(CraftChatMessage.fromString(line)[0]);

	PacketPlayOutEntityMetadata packetEntityMetadata = new PacketPlayOutEntityMetadata(holder.getId().intValue(), arm.ai(), true);

	CraftPlayer craftPlayer = (CraftPlayer) player;
	try {
	    craftPlayer.getHandle().b.a(packetEntityMetadata);

	    List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = Lists.newArrayList();
	    list.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(icon)));

	    PacketPlayOutEntityEquipment equipment = new PacketPlayOutEntityEquipment(holder.getId(), list);

	    craftPlayer.getHandle().b.a(equipment);
	} catch (Exception e) {
	    e.printStackTrace();
	}

    }

    /**
     * Shortcut that leaves pickup behaviour as the entity has it by default.
     */
    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack icon) {
	return makeFloatingIcon(player, loc, icon, false);
    }

    /**
     * Shows a dropped-item entity with the icon to one player. It calls e(x, y, z) and e(true) on
     * the item, and i(true) when noPickup is set. The spawn, metadata and zero-velocity packets
     * are sent in that order. The returned CMIDataWatcher holds the entity's ai() value, not the
     * entity itself.
     */
    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack icon, boolean noPickup) {
	EntityPlayer craftPlayer = ((CraftPlayer) player).getHandle();

	EntityItem entityitem = new EntityItem(((CraftWorld) loc.getWorld()).getHandle(),
		loc.getX(), loc.getY(), loc.getZ(), CraftItemStack.asNMSCopy(icon));

	entityitem.e(loc.getX(), loc.getY(), loc.getZ());

	entityitem.e(true);

	if (noPickup)
	    entityitem.i(true);

	// The zero velocity packet is built before the spawn but sent last, after the client already
	// knows the entity id.
	PacketPlayOutEntityVelocity velocity = new PacketPlayOutEntityVelocity(entityitem.ae(), new Vec3D(0, 0, 0));
	PacketPlayOutSpawnEntity packetPlayOutSpawnEntity = new PacketPlayOutSpawnEntity(entityitem);
	craftPlayer.b.a(packetPlayOutSpawnEntity);

	PacketPlayOutEntityMetadata packet = new PacketPlayOutEntityMetadata(entityitem.ae(), entityitem.ai(), true);
	craftPlayer.b.a(packet);

	craftPlayer.b.a(velocity);

	return new CMIDataWatcher(entityitem.ae(), entityitem.ai(), CMIHoloLineType.icon);
    }

    /**
     * Delegates to Bukkit's player sound, which plays for this player only.
     */
    public void playSound(Player player, Location loc, Sound sound, float volume, float pitch) {
	CraftPlayer craftPlayer = (CraftPlayer) player;
	craftPlayer.playSound(loc, sound, volume, pitch);
    }

    /**
     * Drops the textures properties from the live game profile, then resends the player to
     * everyone so clients draw the default skin; false only for a null player.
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
     * Makes every client draw this player again without a reconnect. The player's own client gets
     * a tab list remove and add, a respawn into the same dimension, its position, effects, health,
     * metadata and abilities; state the respawn resets is restored on the next tick. Other players
     * who can see this player get the tab list change, a destroy and spawn when in tracking range,
     * metadata, and equipment one tick later. Nothing is sent when the player has no CMIUser.
     */
    @Override
    public void updatePlayerViaPackets(Player player) {

	CraftPlayer craftPlayer = (CraftPlayer) player;

	CMIUser u = CMI.getInstance().getPlayerManager().getUser(player);

	if (u == null) {
	    return;
	}

	EntityPlayer clone = null;

	// The comparison is case-sensitive, so a tag name that differs from the account name only by
	// case still builds a clone.
	if (!u.getTagName().equals(player.getName())) {
	    MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
	    GameProfile gp = new GameProfile(player.getUniqueId(), CMIChatColor.translate(u.getTagName()));
	    // Profile properties such as textures are copied so the renamed tab entry keeps the
	    // player's skin.
	    gp.getProperties().putAll(craftPlayer.getHandle().fq().getProperties());
	    WorldServer world = server.a(craftPlayer.getHandle().P());
	    clone = new EntityPlayer(server, world, gp);
	    // Calls e on the clone's handle with the player's own entity id before the add packet is
	    // built from the clone.
	    clone.getBukkitEntity().getHandle().e(player.getEntityId());
	}

	EntityPlayer p = craftPlayer.getHandle();
	int entityId = player.getEntityId();

	PacketPlayOutPlayerInfo delete = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.e, new EntityPlayer[] { p });

	PacketPlayOutPlayerInfo add = null;

	if (clone != null) {
	    add = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a, new EntityPlayer[] { clone });
	} else {
	    add = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a, new EntityPlayer[] { p });
	}

	PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] { entityId });

	PacketPlayOutNamedEntitySpawn spawn = new PacketPlayOutNamedEntitySpawn(p);

	List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = Lists.newArrayList();
	// Equipment comes from the CMIUser inventory: helmet, chestplate, pants, boots, main hand and
	// off hand, each paired with its slot constant.
	list.add(Pair.of(EnumItemSlot.f, CraftItemStack.asNMSCopy(u.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Helmet))));
	list.add(Pair.of(EnumItemSlot.e, CraftItemStack.asNMSCopy(u.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.ChestPlate))));
	list.add(Pair.of(EnumItemSlot.d, CraftItemStack.asNMSCopy(u.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Pants))));
	list.add(Pair.of(EnumItemSlot.c, CraftItemStack.asNMSCopy(u.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Boots))));
	list.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(u.getItemInHand())));
	list.add(Pair.of(EnumItemSlot.b, CraftItemStack.asNMSCopy(u.getItemInOffHand())));

	PacketPlayOutEntityEquipment itemPacket = new PacketPlayOutEntityEquipment(entityId, list);

	PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(entityId, craftPlayer.getHandle().ai(), true);

	PacketPlayOutAbilities abilities = new PacketPlayOutAbilities(craftPlayer.getHandle().fs());

	PacketPlayOutMount mount = null;

	if (player.getVehicle() != null) {
	    mount = new PacketPlayOutMount(((CraftEntity) player.getVehicle()).getHandle());
	}

	WorldServer worldServer = ((CraftWorld) player.getWorld()).getHandle();

	// SURVIVAL and any mode the switch does not list keep a.
	EnumGamemode gamemode = EnumGamemode.a;

	switch (player.getGameMode()) {
	case CREATIVE:
	    gamemode = EnumGamemode.b;
	    break;
	case ADVENTURE:
	    gamemode = EnumGamemode.c;
	    break;
	case SPECTATOR:
	    gamemode = EnumGamemode.d;
	}

	int heldSlot = player.getInventory().getHeldItemSlot();

	for (Player all : Bukkit.getOnlinePlayers()) {
	    PlayerConnection connection = ((CraftPlayer) all).getHandle().b;
	    if (all == player) {
		// Read before the respawn packet is sent, so the next-tick task can turn flight back on if
		// the player was flying.
		boolean killAura = player.isFlying();

		connection.a(delete);
		connection.a(add);

		Location loc = player.getLocation();
		// An empty relative-flag set makes every coordinate and angle of the position packet
		// absolute.
		HashSet flags = new HashSet<>();

		PacketPlayOutPosition position = new PacketPlayOutPosition(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(),
			loc.getPitch(), flags, 0, false);

		Holder currentDim = worldServer.Z();
		// Respawning into the current dimension, with the same game mode as both current and
		// previous mode, makes the client rebuild the player without changing worlds.
		connection.a(new PacketPlayOutRespawn(currentDim, worldServer.aa(), 0L, gamemode, gamemode, false, false, false));

		connection.a(position);

		for (MobEffect effect : p.dX()) {
		    connection.a(new PacketPlayOutEntityEffect(entityId, effect));
		}

		connection.a(new PacketPlayOutUpdateHealth((float) player.getHealth(), player.getFoodLevel(), player.getSaturation()));

		if (mount != null)
		    connection.a(mount);

		connection.a(metadata);
		connection.a(abilities);

		// runTask runs on the main thread on the next tick, after the packets above have been
		// queued.
		Bukkit.getScheduler().runTask(CMI.getInstance(), new Runnable() {
		    @Override
		    public void run() {

			if (killAura) {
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

	    } else {

		// Players who cannot see this player get nothing, so hidden players stay hidden.
		if (!all.canSee(player))
		    continue;

		connection.a(delete);
		connection.a(add);

		// Destroy and spawn go only to viewers inside the world's tracking range, because clients
		// farther away have no entity for this player.
		if (CMI.getInstance().getUtilManager().getDistance(all.getLocation(), player.getLocation()) < CMI.getInstance().getUtilManager()
			.getPlayerTrackingRange(player.getWorld())) {
		    if (destroy != null) {
			connection.a(destroy);
			connection.a(spawn);
		    }
		}

		if (mount != null)
		    connection.a(mount);

		connection.a(metadata);

		// Equipment is sent one tick later so it arrives after the spawn packet above.
		Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(CMI.getInstance(), new Runnable() {
		    @Override
		    public void run() {
			connection.a(itemPacket);
		    }
		}, 1L);
	    }
	}
    }

    /**
     * Registers an advancement from a JSON string when no advancement with that key exists yet.
     * The text is parsed with gson, read as an object by ChatDeserializer, deserialized with a
     * LootDeserializationContext for the key, and added as a one-entry map to the server's
     * advancement store. Malformed JSON is not caught here.
     */
    public void loadAdvancement(NamespacedKey key, String s) {
        if (Bukkit.getAdvancement(key) != null)
            return;

        MinecraftKey minecraftKey = CraftNamespacedKey.toMinecraft(key);

        Advancement.SerializedAdvancement a = Advancement.SerializedAdvancement.a(ChatDeserializer.m(AdvancementDataWorld.b.fromJson(s, JsonElement.class), "advancement"), new LootDeserializationContext(minecraftKey, MinecraftServer.getServer().aG()));

        if (a != null)
            MinecraftServer.getServer().ax().c.a(Maps.newHashMap(Collections.singletonMap(minecraftKey, a)));
    }

    /**
     * Removes an advancement through Bukkit first, then removes it from the tracker map b. The
     * tracker entry removed is the first whose h().a() equals the lowercased key. Exceptions and
     * errors are printed and not rethrown.
     */
    public void removeAdvancement(CMIAdvancement adv) {
	Bukkit.getUnsafe().removeAdvancement(adv.getId());
	try {
	    final Advancements tracker = ((MinecraftServer) ((CraftServer) Bukkit.getServer()).getServer()).ax().c;
	    Iterator<Map.Entry<MinecraftKey, Advancement>> iter = tracker.b.entrySet().iterator();

	    while (iter.hasNext()) {
		Map.Entry<MinecraftKey, Advancement> adva = iter.next();
		if (adva.getValue().h().a().equals(adv.getId().getKey().toLowerCase())) {
		    iter.remove();
		    break;
		}
	    }
	} catch (Exception | Error e) {
	    e.printStackTrace();
	}
    }

    /**
     * Converts an AWT color with fromBGR, which takes channels in blue, green, red order, so the
     * color stays the same: Color(255, 0, 0) becomes fromBGR(0, 0, 255), red 255. The effect is
     * played with amount 0 and speed 1.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void playEffect(Player player, Location location, Effect effect, Color color) {
	CMIEffectManager.CMIParticle particle = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());
	CMIEffect cef = new CMIEffect(particle);
	cef.setAmount(0);
	cef.setSpeed(1F);

	cef.setColor(org.bukkit.Color.fromBGR(color.getBlue(), color.getGreen(), color.getRed()));
	playEffect(player, location, cef);
    }

    /**
     * Looks up the CMIParticle by the Bukkit effect's name and hands a built CMIEffect to the
     * shared sender.
     */
    @Override
    public void playEffect(Player player, Location location, Effect effect, float offsetX, float offsetY, float offsetZ, float speed, int ammount) {
	CMIEffectManager.CMIParticle particle = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());
	CMIEffect cef = new CMIEffect(particle);
	cef.setAmount(ammount);
	cef.setOffset(new Vector(offsetX, offsetY, offsetZ));
	cef.setSpeed(speed);

	playEffect(player, location, cef);
    }

    /**
     * Same as the Effect overload but takes the CMIParticle directly.
     */
    @Override
    public void playEffect(Player player, Location location, CMIEffectManager.CMIParticle particle, float offsetX, float offsetY, float offsetZ, float speed, int ammount) {
	CMIEffect cef = new CMIEffect(particle);
	cef.setAmount(ammount);
	cef.setOffset(new Vector(offsetX, offsetY, offsetZ));
	cef.setSpeed(speed);

	playEffect(player, location, cef);
    }

    /**
     * Sends one particle packet to one player. It returns without sending when the player is
     * offline, an argument or world is missing, the particle is not a real particle, the
     * connection is null, or the location is in another world. Redstone needs DustOptions with the
     * effect's color and size. Block-data particles use the effect's material, or stone when none
     * is set.
     */
    @Override
    public void playEffect(Player player, Location location, CMIEffect cef) {

	if (player == null || !player.isOnline() || location == null || cef == null || location.getWorld() == null)
	    return;

	CMIEffectManager.CMIParticle particle = cef.getParticle();
	if (particle == null)
	    return;
	if (!particle.isParticle())
	    return;

	Particle p = particle.getParticle();

	if (p == null)
	    return;

	Object data = null;

	if (p.equals(Particle.REDSTONE)) {
	    data = new Particle.DustOptions(cef.getColor(), cef.getSize());
	} else if (cef.getParticle().getDataType().equals(CMIEffectManager.CMIParticleDataType.BlockData)) {
	    data = Bukkit.createBlockData(cef.getMaterial() == null ? CMIMaterial.STONE.getMaterial() : cef.getMaterial().getMaterial());
	}

	PacketPlayOutWorldParticles packet = new PacketPlayOutWorldParticles(CraftParticle.toNMS(p, data), true, location.getX(),
		location.getY(), location.getZ(), (float) cef.getOffset().getX(),
		(float) cef.getOffset().getY(), (float) cef.getOffset().getZ(),
		cef.getSpeed(), cef.getAmount());

	CraftPlayer p1 = (CraftPlayer) player;

	if (p1.getHandle().b == null)
	    return;

	if (!location.getWorld().equals(p1.getWorld()))
	    return;

	p1.getHandle().b.a(packet);
    }

    /**
     * Teleports a live player, refusing with false when ea() is 0, bl() is false, there is no
     * connection or bG() is true. It calls p() and q() on the entity, then teleports through the
     * connection when the target is the current world. Other worlds go through the player list's
     * respawn. Returns true once either path ran.
     */
    @Override
    public boolean forceTeleport(Player p, Location location) {

	EntityPlayer player = ((CraftPlayer) p).getHandle();
	if (player.ea() == 0 || !player.bl())
	    return false;

	if (player.b == null)
	    return false;
	if (player.bG())
	    return false;

	player.p();

	WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();

	World targetWorld = location.getWorld();

	WorldServer nmsWorldServer;

	if (targetWorld == null) {
	    nmsWorldServer = ((CraftWorld) Bukkit.getWorlds().get(0)).getHandle();
	} else {
	    nmsWorldServer = ((CraftWorld) targetWorld).getHandle();
	}

	player.q();

	boolean inWorld = ((CraftWorld) p.getLocation().getWorld()).getHandle() == nmsWorldServer;
	if (inWorld) {
	    player.b.teleport(location);
	} else
	    ((CraftServer) Bukkit.getServer()).getHandle().respawn(player, nmsWorldServer, true, location, true);

	return true;
    }

    /**
     * Turns a block's internal state properties into BlockStateType to value strings. A state map
     * is read by reflection through a method named a, or through getStateMap if that call throws.
     * A property is kept only when BlockStateType.getByName knows its f() name, and its value is
     * stored via toString. When both lookups fail, both errors are printed and the map comes back
     * empty.
     */
    @SuppressWarnings("unchecked")
    public HashMap<BlockStateType, String> getBlockStates(Block b) {

	HashMap<BlockStateType, String> states = new HashMap<BlockStateType, String>();
	try {
	    IBlockData blockData = ((CraftBlockData) b.getBlockData()).getState();
	    Map<IBlockState<?>, Comparable<?>> stateMap = (Map<IBlockState<?>, Comparable<?>>) blockData.getClass().getMethod("a").invoke(blockData);

	    if (stateMap != null) {
		for (Map.Entry<IBlockState<?>, Comparable<?>> one : stateMap.entrySet()) {
		    BlockStateType type = BlockStateType.getByName(one.getKey().f());
		    if (type == null)
			continue;
		    states.put(type, one.getValue().toString());
		}
		return states;
	    }
	} catch (Exception e) {
	    try {
		IBlockData blockData = ((CraftBlockData) b.getBlockData()).getState();
		ImmutableMap<IBlockState<?>, Comparable<?>> stateMap = (ImmutableMap<IBlockState<?>, Comparable<?>>) blockData.getClass().getMethod("getStateMap").invoke(blockData);

		for (Map.Entry<IBlockState<?>, Comparable<?>> one : stateMap.entrySet()) {
		    BlockStateType type = BlockStateType.getByName(one.getKey().f());
		    if (type == null)
			continue;

		    states.put(type, one.getValue().toString());
		}
		return states;
	    } catch (Throwable e1) {
		e.printStackTrace();
		e1.printStackTrace();
	    }
	}

	return states;
    }

    /**
     * Fills the hit box with the block's collision shape bounds. An air block or an empty shape
     * gets min (1, 1, 1) and max (0, 0, 0), a box whose minimum lies above its maximum, so callers
     * can see there is no box. A null block returns the hit box unchanged, and a NoSuchMethodError
     * is swallowed.
     */
    @Override
    public CMIHitBox getBlockHitBox(CMIHitBox hitBox) {
	try {

	    Block b = hitBox.getBlock();

	    if (b == null)
		return hitBox;

	    BlockPosition pos = new BlockPosition(b.getX(), b.getY(), b.getZ());
	    WorldServer worldServer = ((CraftWorld) b.getWorld()).getHandle();

	    ChunkSnapshot snapshot = b.getWorld().getEmptyChunkSnapshot(b.getX() >> 4, b.getZ() >> 4, false, false);

	    // block coordinates relative to its chunk
	    int bX = b.getX() % 16;
	    // Java's % keeps the sign, so a negative x needs 16 added: x -1 gives -1 % 16 = -1 and
	    // then 15, the last column of its chunk.
	    int bX2 = bX < 0 ? 16 + bX : bX;

	    int bZ = b.getZ() % 16;
	    int bZ2 = bZ < 0 ? 16 + bZ : bZ;

	    if (CMIMaterial.isAir(snapshot.getBlockType(bX2, b.getY(), bZ2))) {
		hitBox.setMin(new Vector(1, 1, 1));
		hitBox.setMax(new Vector(0, 0, 0));
	    } else {
		VoxelShape shape = worldServer.a_(pos).k(worldServer, pos);
		if (!(shape.b())) {
		    AxisAlignedBB bb = shape.a();
		    hitBox.setMin(new Vector(bb.a(EnumDirection.EnumAxis.a), bb.a(EnumDirection.EnumAxis.b), bb.a(EnumDirection.EnumAxis.c)));
		    hitBox.setMax(new Vector(bb.b(EnumDirection.EnumAxis.a), bb.b(EnumDirection.EnumAxis.b), bb.b(EnumDirection.EnumAxis.c)));
		} else {
		    hitBox.setMin(new Vector(1, 1, 1));
		    hitBox.setMax(new Vector(0, 0, 0));
		}
	    }
	} catch (NoSuchMethodError e) {
	}

	return hitBox;
    }

    /**
     * Copies the entity's bounding box fields a, b, c into min and d, e, f into max. A null entity
     * gets the inverted (1, 1, 1) to (0, 0, 0) box.
     */
    @Override
    public CMIHitBox getEntityHitBox(CMIHitBox hitBox) {
	try {

	    org.bukkit.entity.Entity en = hitBox.getEntity();

	    if (en == null) {
		hitBox.setMin(new Vector(1, 1, 1));
		hitBox.setMax(new Vector(0, 0, 0));
		return hitBox;
	    }

	    AxisAlignedBB bb = ((CraftEntity) en).getHandle().cw();
	    hitBox.setMin(new Vector(bb.a, bb.b, bb.c));
	    hitBox.setMax(new Vector(bb.d, bb.e, bb.f));

	} catch (NoSuchMethodError e) {
	}
	return hitBox;
    }

    /**
     * Ray traces from the eyes along the view direction, hitting fluids only when flag is set.
     * With no hit it falls back to getTargetBlock, whose null set lets only air through. The
     * distance is clamped to 1 through 120, so 0 becomes 1 and 500 becomes 120.
     */
    @Override
    public Block getBlockLookingAt(Player player, int limit, boolean flag) {

	if (player == null)
	    return null;
	if (limit < 1)
	    limit = 1;
	if (limit > 120)
	    limit = 120;

	Location origin = player.getLocation().clone().add(0, player.getEyeHeight(), 0);
	Vector dir = origin.getDirection().normalize().multiply(limit);
	RayTraceResult result = ((CraftWorld) player.getWorld()).rayTraceBlocks(origin, dir, limit, flag ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);

	Block b = null;
	if (result == null) {
	    b = player.getTargetBlock((Set<Material>) null, limit);
	} else {
	    b = result.getHitBlock();
	}
	return b;
    }

    /**
     * Set after the first failed world ray trace so later failures of this instance are not
     * printed again.
     */
    private boolean informed = false;

    /**
     * Runs an internal ray trace from origin to the Vec3D built from direction's coordinates,
     * fluids optional, and returns the block hit, or null on no hit or any throwable.
     */
    @Override
    public Block getBlockLookingAt(World world, Vector origin, Vector direction, boolean fluids) {
	try {
	    net.minecraft.server.level.WorldServer s = ((CraftWorld) world).getHandle();
	    RayTrace ray = new RayTrace(new net.minecraft.world.phys.Vec3D(origin.getX(), origin.getY(), origin.getZ()),
		    new net.minecraft.world.phys.Vec3D(direction.getX(), direction.getY(), direction.getZ()),
		    RayTrace.BlockCollisionOption.a,
		    fluids ? RayTrace.FluidCollisionOption.c : RayTrace.FluidCollisionOption.a, (net.minecraft.world.entity.Entity) null);

	    RayTraceResult result = CraftRayTraceResult.fromNMS(((CraftWorld) world), s.a(ray));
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
     * Builds a tab list entry that is not a real player. Its UUID comes from the given name via
     * nameUUIDFromBytes, so the same name always gives the same UUID. e is called with the real
     * player's entity id, and the list name is set to the user's translated display name. The
     * entity is returned as Object to be passed to sendPacketsForTablistSort.
     */
    public Object createFakeEntityForTablist(Player player, String name) {
	CMIUser u = CMI.getInstance().getPlayerManager().getUser(player);
	MinecraftServer mcServer = ((CraftServer) Bukkit.getServer()).getServer();
	WorldServer world = mcServer.F().iterator().next();

	GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name);
	EntityPlayer entity = new EntityPlayer(mcServer, world, profile);
	entity.getBukkitEntity().getHandle().e(player.getEntityId());

	try {
	    entity.listName = new ChatComponentText(CMIChatColor.translate(u.getDisplayName()));
	} catch (IllegalArgumentException | SecurityException e) {
	    e.printStackTrace();
	}
	return entity;
    }

    /**
     * Always removes the fake entry from targetPlayer's tab list, then adds it back only when
     * targetPlayer can see player. fake must be an EntityPlayer, such as one from
     * createFakeEntityForTablist.
     */
    public void sendPacketsForTablistSort(Player targetPlayer, Player player, Object fake) {

	PacketPlayOutPlayerInfo remove = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.e, new EntityPlayer[] { (EntityPlayer) fake });
	((CraftPlayer) targetPlayer).getHandle().b.a(remove);

	if (!targetPlayer.canSee(player))
	    return;

	PacketPlayOutPlayerInfo add = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a, new EntityPlayer[] { (EntityPlayer) fake });
	((CraftPlayer) targetPlayer).getHandle().b.a(add);
    }

}
