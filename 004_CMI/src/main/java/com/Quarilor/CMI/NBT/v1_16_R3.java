/*
 * Adapts CMI features to the v1_16_R3 CraftBukkit and net.minecraft.server internals behind the
 * NMS interface. Offline player data is read as a compressed NBT compound through getNBTTagC,
 * edited in place (location, potion effects), and written back through saveData, which overwrites
 * the whole file. Holograms, clickable helpers and floating icons are built as server entity
 * objects and then only described to one player's client with spawn, metadata and equipment
 * packets; clickable ones are also recorded in PacketHandler.fakeEntities. The remaining methods
 * cover player refresh by packet replay, teleporting, hit boxes and ray traces, and the only
 * mutable field limits how often one ray-trace failure is printed.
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

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Effects.CMIEffect;
import net.Quarilor.CMILib.Effects.CMIEffectManager;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.minecraft.server.v1_16_R3.AxisAlignedBB;
import net.minecraft.server.v1_16_R3.BlockPosition;
import net.minecraft.server.v1_16_R3.CriterionTriggers;
import net.minecraft.server.v1_16_R3.DimensionManager;
import net.minecraft.server.v1_16_R3.Entity;
import net.minecraft.server.v1_16_R3.EntityArmorStand;
import net.minecraft.server.v1_16_R3.EntityItem;
import net.minecraft.server.v1_16_R3.EntityLiving;
import net.minecraft.server.v1_16_R3.EntityPlayer;
import net.minecraft.server.v1_16_R3.EntitySlime;
import net.minecraft.server.v1_16_R3.EntityTypes;
import net.minecraft.server.v1_16_R3.EnumDirection;
import net.minecraft.server.v1_16_R3.EnumGamemode;
import net.minecraft.server.v1_16_R3.EnumItemSlot;
import net.minecraft.server.v1_16_R3.EnumProtocolDirection;
import net.minecraft.server.v1_16_R3.IBlockData;
import net.minecraft.server.v1_16_R3.Items;
import net.minecraft.server.v1_16_R3.MinecraftServer;
import net.minecraft.server.v1_16_R3.MobEffect;
import net.minecraft.server.v1_16_R3.MobEffects;
import net.minecraft.server.v1_16_R3.NBTCompressedStreamTools;
import net.minecraft.server.v1_16_R3.NBTTagCompound;
import net.minecraft.server.v1_16_R3.NBTTagDouble;
import net.minecraft.server.v1_16_R3.NBTTagFloat;
import net.minecraft.server.v1_16_R3.NBTTagList;
import net.minecraft.server.v1_16_R3.NBTTagString;
import net.minecraft.server.v1_16_R3.NetworkManager;
import net.minecraft.server.v1_16_R3.PacketPlayOutAbilities;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityEffect;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityVelocity;
import net.minecraft.server.v1_16_R3.PacketPlayOutMapChunk;
import net.minecraft.server.v1_16_R3.PacketPlayOutMount;
import net.minecraft.server.v1_16_R3.PacketPlayOutNamedEntitySpawn;
import net.minecraft.server.v1_16_R3.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_16_R3.PacketPlayOutPosition;
import net.minecraft.server.v1_16_R3.PacketPlayOutRespawn;
import net.minecraft.server.v1_16_R3.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R3.PacketPlayOutUnloadChunk;
import net.minecraft.server.v1_16_R3.PacketPlayOutUpdateHealth;
import net.minecraft.server.v1_16_R3.PacketPlayOutWorldParticles;
import net.minecraft.server.v1_16_R3.PlayerConnection;
import net.minecraft.server.v1_16_R3.PlayerInteractManager;
import net.minecraft.server.v1_16_R3.RayTrace;
import net.minecraft.server.v1_16_R3.StatisticList;
import net.minecraft.server.v1_16_R3.Vec3D;
import net.minecraft.server.v1_16_R3.Vector3f;
import net.minecraft.server.v1_16_R3.VoxelShape;
import net.minecraft.server.v1_16_R3.WorldServer;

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
import org.bukkit.craftbukkit.v1_16_R3.CraftChunk;
import org.bukkit.craftbukkit.v1_16_R3.CraftParticle;
import org.bukkit.craftbukkit.v1_16_R3.CraftServer;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_16_R3.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_16_R3.util.CraftRayTraceResult;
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
 * Stateless apart from the informed flag, so one instance can serve every caller; most methods
 * cast Bukkit objects straight to their Craft classes and will throw ClassCastException if given
 * other implementations.
 */
public class v1_16_R3 implements NMS {

	/**
	 * Set after the first ray-trace failure in getBlockLookingAt(World, ...) is printed, so later
	 * failures return null silently for the rest of this instance's life.
	 */
	private boolean informed = false;

	/**
	 * Builds an offline Player for a stored user by creating a fresh EntityPlayer with a
	 * GameProfile from the user's UUID and name, then calling loadData to fill it from the player
	 * file. Fake accounts, and users whose file is missing or unreadable, get null; any Throwable
	 * raised while building or loading also yields null. Pair a returned player with unloadData
	 * when done with it.
	 */
	@SuppressWarnings("resource")
	@Override
	public Player getPlayer(CMIUser user) {
		try {
			if (user.isFakeAccount())
				return null;

			File playerdata = Util.getFile(user.getUniqueId());

			if (!playerdata.canRead() || !playerdata.exists())
				return null;

			MinecraftServer nmsServer = ((CraftServer) Bukkit.getServer()).getServer();
			GameProfile gameProfile = new GameProfile(user.getUniqueId(), user.getName(false));
			WorldServer world = nmsServer.E();

			EntityPlayer entity = new EntityPlayer(nmsServer, world, gameProfile, new PlayerInteractManager(world));
			Player target = entity.getBukkitEntity();
			if (target == null)
				return null;
			target.loadData();
			return target;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Creates an in-memory operator player using the fake user UUID and name from the player
	 * manager, placed in the first world the server's iterator returns. If the server has no
	 * worlds, iter.next() throws and the method prints the trace and returns null.
	 */
	@SuppressWarnings("resource")
	@Override
	public Player createFakeOperator() {
		try {
			final GameProfile fake = new GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(), CMI.getInstance().getPlayerManager().getFakeUserName());
			final MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
			final Iterator<WorldServer> iter = server.getWorlds().iterator();
			final WorldServer world = iter.next();
			final EntityPlayer npc = new EntityPlayer(server, world, fake, new PlayerInteractManager(world));

			// Gives the entity its own PlayerConnection over a serverbound NetworkManager and a
			// loopback socket address, so code that reaches through the connection finds objects
			// instead of null.
			npc.playerConnection = new PlayerConnection(server, new NetworkManager(EnumProtocolDirection.SERVERBOUND), npc);
			npc.playerConnection.networkManager.socketAddress = new InetSocketAddress("127.0.0.1", 25566);
			final Player target = npc.getBukkitEntity();
			// Operator status is set on the Bukkit wrapper only after the connection exists.
			target.setOp(true);

			return target;
		} catch (Exception exc) {
			exc.printStackTrace();
			return null;
		}
	}

	/**
	 * Tears down a Player obtained for an offline user: it does nothing for null or online
	 * players, then removes the handle from its world, the server player list and the scoreboard
	 * manager. Every Exception and Error is swallowed, so a partial teardown gives no signal.
	 */
	@Override
	public void unloadData(Player player) {
		try {
			if (player == null || player.isOnline())
				return;

			EntityPlayer p = ((CraftPlayer) player).getHandle();

			if (p == null)
				return;

			WorldServer s = p.getWorldServer();

			if (s == null)
				return;
			// Removal from the world comes first; the later steps only need the handle and run
			// even though the entity is no longer in the world.
			s.removePlayer(p);
			p.getAdvancementData().a();
			((MinecraftServer) ((CraftServer) Bukkit.getServer()).getServer()).getPlayerList().players.remove(p);
			((CraftServer) Bukkit.getServer()).getScoreboardManager().removePlayer(p.getBukkitEntity());

		} catch (Exception | Error e) {
		}
	}

	/**
	 * Reads a compressed NBT compound from the given file; a missing file, bad data or any other
	 * Throwable returns null rather than propagating.
	 */
	public NBTTagCompound getNBTTagC(File playerFile) {
		try (FileInputStream fileinputstream = new FileInputStream(playerFile)) {
			NBTTagCompound nbt = NBTCompressedStreamTools.a(fileinputstream);
			fileinputstream.close();
			return nbt;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * UUID variant: resolves the file through Util.getFile and returns null early when it does not
	 * exist. Unlike the File overload it catches only Exception, so an Error while reading
	 * propagates.
	 */
	public NBTTagCompound getNBTTagC(UUID uuid) {
		File file = Util.getFile(uuid);
		if (!file.exists())
			return null;

		try (FileInputStream fileinputstream = new FileInputStream(file)) {
			NBTTagCompound nbt = NBTCompressedStreamTools.a(fileinputstream);
			fileinputstream.close();
			return nbt;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Rebuilds the stored world UUID from the WorldUUIDMost and WorldUUIDLeast longs (most first,
	 * as java.util.UUID expects) and asks the util manager for its name; null when the file cannot
	 * be read.
	 */
	@Override
	public String getWorldName(File playerFile) {
		NBTTagCompound nbt = getNBTTagC(playerFile);
		if (nbt == null)
			return null;
		UUID worldUid = new UUID(getUUIDWorldMost(nbt), getUUIDWorldLeast(nbt));
		return CMI.getInstance().getUtilManager().getWorldName(worldUid);
	}

	/**
	 * Rewrites the location fields of a player file in place; nothing is written when the file
	 * cannot be parsed.
	 */
	@Override
	public void setMiscLocation(File playerFile, Location loc) {
		NBTTagCompound nbt = getNBTTagC(playerFile);
		if (nbt == null)
			return;

		saveData(setMiscLocation(loc, nbt), playerFile);
	}

	/**
	 * Reads the data by UUID but writes it back through Util.getFile(player), so both lookups must
	 * resolve to the same file for the edit to land where it was read.
	 */
	@Override
	public void setMiscLocation(Player player, Location loc) {
		NBTTagCompound nbt = getNBTTagC(player.getUniqueId());
		if (nbt == null)
			return;

		saveData(setMiscLocation(loc, nbt), player);
	}

	/**
	 * Stores the world environment id as the int tag Dimension, replacing any existing value.
	 */
	private static NBTTagCompound setDimension(NBTTagCompound base, int val) {
		base.setInt("Dimension", val);
		return base;
	}

	/**
	 * Splits a world UUID across two long tags; getUUIDWorldMost and getUUIDWorldLeast read the
	 * same keys back.
	 */
	private static NBTTagCompound setLocationWorld(NBTTagCompound base, long least, long most) {
		base.setLong("WorldUUIDLeast", least);
		base.setLong("WorldUUIDMost", most);
		return base;
	}

	/**
	 * Reads lastKnownName from the nested bukkit compound of a player file.
	 */
	public static String getName(NBTTagCompound base) {
		return base.getCompound("bukkit").getString("lastKnownName");
	}

	/**
	 * Resolves the stored world UUID to a loaded world through Bukkit.getWorld, which returns null
	 * when that world is not loaded.
	 */
	public static World getLocationWorld(NBTTagCompound base) {
		return Bukkit.getWorld(new UUID(getUUIDWorldMost(base), getUUIDWorldLeast(base)));
	}

	private static long getUUIDWorldMost(NBTTagCompound base) {
		return base.getLong("WorldUUIDMost");
	}

	private static long getUUIDWorldLeast(NBTTagCompound base) {
		return base.getLong("WorldUUIDLeast");
	}

	/**
	 * Applies all location fields in one chain: world UUID, Dimension, Pos, then Rotation. Each
	 * helper mutates and returns the same compound, so the result is base itself. loc.getWorld()
	 * must be non-null or the first call throws NullPointerException.
	 */
	public NBTTagCompound setMiscLocation(Location loc, NBTTagCompound base) {
		return setLocationView(setLocationPosition(setDimension(setLocationWorld(base, loc.getWorld().getUID().getLeastSignificantBits(), loc.getWorld().getUID().getMostSignificantBits()), loc.getWorld().getEnvironment().getId()), loc.getX(), loc.getY(), loc.getZ()), loc.getYaw(), loc.getPitch());
	}

	/**
	 * Replaces Pos with a fresh three-element double list in x, y, z order; for example (100.5,
	 * 64.0, -20.5) becomes three double tags in that order.
	 */
	public static NBTTagCompound setLocationPosition(NBTTagCompound base, double x, double y, double z) {
		NBTTagList list = new NBTTagList();
		list.add(NBTTagDouble.a(x));
		list.add(NBTTagDouble.a(y));
		list.add(NBTTagDouble.a(z));
		base.set("Pos", list);
		return base;
	}

	/**
	 * Replaces Rotation with a two-element float list, yaw before pitch.
	 */
	public static NBTTagCompound setLocationView(NBTTagCompound base, float yaw, float pitch) {
		NBTTagList list = new NBTTagList();
		list.add(NBTTagFloat.a(yaw));
		list.add(NBTTagFloat.a(pitch));
		base.set("Rotation", list);
		return base;
	}

	/**
	 * Serializes the compound back to the file in compressed form. FileOutputStream truncates
	 * first, so the compound must hold the whole player record; a null compound writes nothing and
	 * write errors are swallowed.
	 */
	public static void saveData(NBTTagCompound nbtTagCompound, File file) {
		if (nbtTagCompound == null)
			return;
		try {
			try (FileOutputStream fileoutputstream = new FileOutputStream(file)) {
				NBTCompressedStreamTools.a(nbtTagCompound, fileoutputstream);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Same as the File overload but resolves the target with Util.getFile(player).
	 */
	public void saveData(NBTTagCompound nbtTagCompound, Player player) {
		if (nbtTagCompound == null)
			return;

		try {
			File file = Util.getFile(player);
			try (FileOutputStream fileoutputstream = new FileOutputStream(file)) {
				NBTCompressedStreamTools.a(nbtTagCompound, fileoutputstream);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Removes the whole ActiveEffects list from the player's stored file, not from the live
	 * entity.
	 */
	@Override
	public void clearPotionEffects(Player player) {
		clearPotionEffects(Util.getFile(player));
	}

	/**
	 * No-op when the file cannot be parsed; otherwise the file is rewritten without the
	 * ActiveEffects key.
	 */
	public void clearPotionEffects(File player) {
		NBTTagCompound nbt = getNBTTagC(player);
		if (nbt == null)
			return;

		nbt.remove("ActiveEffects");

		saveData(nbt, player);
	}

	@Override
	public void setPotionEffects(Player player, PotionEffect effect) {
		setPotionEffects(effect, Util.getFile(player));
	}

	/**
	 * Upserts one effect into the stored ActiveEffects list of compound entries. The first entry
	 * whose Id byte equals the effect type id is updated in place and the loop stops, so any later
	 * duplicates stay untouched; when none matches, a new entry is appended. The list is set back
	 * and the file rewritten.
	 */
	public void setPotionEffects(PotionEffect effect, File player) {
		NBTTagCompound nbt = getNBTTagC(player);
		if (nbt == null)
			return;

		NBTTagList nbttaglist = nbt.getList("ActiveEffects", 10);
		boolean existed = false;
		for (int i = 0; i < nbttaglist.size(); ++i) {
			NBTTagCompound nbttagcompound = nbttaglist.getCompound(i);
			if (nbttagcompound.getByte("Id") != effect.getType().getId()) {
				continue;
			}
			existed = true;
			nbttagcompound.setByte("Ambient", (byte) (effect.isAmbient() ? 1 : 0));
			// Amplifier is narrowed to a byte, so values above 127 wrap: an amplifier of 200 is
			// stored as -56.
			nbttagcompound.setByte("Amplifier", (byte) effect.getAmplifier());
			// Duration is stored as given by PotionEffect, which counts in ticks.
			nbttagcompound.setInt("Duration", effect.getDuration());
			nbttagcompound.setByte("ShowParticles", (byte) (effect.hasParticles() ? 1 : 0));
			nbttaglist.a(i, nbttagcompound);
			break;
		}
		if (!existed) {
			NBTTagCompound nbttagcompound = new NBTTagCompound();
			nbttagcompound.setByte("Ambient", (byte) (effect.isAmbient() ? 1 : 0));
			nbttagcompound.setByte("Amplifier", (byte) effect.getAmplifier());
			nbttagcompound.setInt("Duration", effect.getDuration());
			nbttagcompound.setByte("Id", (byte) effect.getType().getId());
			nbttagcompound.setByte("ShowParticles", (byte) (effect.hasParticles() ? 1 : 0));
			nbttaglist.add(nbttagcompound);
		}
		// Setting the list back also covers the case where getList produced a new list because the
		// key was absent.
		nbt.set("ActiveEffects", nbttaglist);

		saveData(nbt, player);
	}

	@Override
	public void relightChunk(Chunk chunk) {
	}

	/**
	 * Sends a fresh map-chunk packet built from the server chunk to this player only; other
	 * viewers are not affected.
	 */
	@Override
	public void resendChunk(Chunk chunk, Player player) {
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutMapChunk(((CraftChunk) chunk).getHandle(), 65535));
	}

	/**
	 * Tells only this client to drop the chunk at its chunk coordinates; the server keeps it
	 * loaded.
	 */
	@Override
	public void unloadChunk(Chunk chunk, Player player) {
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutUnloadChunk(chunk.getX(), chunk.getZ()));
	}

	@Override
	public void updateCollisions(Player player, boolean collision, boolean push) {
	}

	/**
	 * Sends a prepared scoreboard team packet straight to one player's connection.
	 */
	public static void sendPacket(Player p, PacketPlayOutScoreboardTeam before) {
		((CraftPlayer) p).getHandle().playerConnection.sendPacket(before);
	}

	/**
	 * Returns the inventory stored inside a shulker box item, or null when the item is not a
	 * shulker box, has no BlockStateMeta or block state, the state is not a ShulkerBox, or any
	 * Throwable occurs along the way.
	 */
	@Override
	public Inventory getShulkerInv(ItemStack item) {
		if (!CMIMaterial.get(item).isShulkerBox())
			return null;
		try {
			ItemMeta meta = item.getItemMeta();
			if (meta == null)
				return null;

			if (!(meta instanceof BlockStateMeta))
				return null;
			BlockStateMeta bsm = (BlockStateMeta) meta;
			if (!bsm.hasBlockState())
				return null;
			if (bsm.getBlockState() == null)
				return null;
			if (!(bsm.getBlockState() instanceof ShulkerBox))
				return null;
			ShulkerBox sb = (ShulkerBox) bsm.getBlockState();
			if (sb.getInventory() == null)
				return null;
			return sb.getInventory();
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * Block variant: returns the inventory of a placed shulker box, or null when the material or
	 * the block state is not a shulker box.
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
	 * Returns the ticks-lived counter saved in an offline player's file, read from a top-level key
	 * whose name itself contains the dot. A null UUID, a missing or unreadable file, or an absent
	 * key all give 0.
	 */
	@Override
	public int getTickLived(UUID uuid) {
		if (uuid == null)
			return 0;

		NBTTagCompound nbt = getNBTTagC(uuid);

		if (nbt == null)
			return 0;

		if (!nbt.hasKey("Spigot.ticksLived"))
			return 0;

		return nbt.getInt("Spigot.ticksLived");
	}

	/**
	 * Plays the totem revive using a plain totem of undying as the item.
	 */
	@Override
	public void showResurection(Player player) {
		showResurection(player, new ItemStack(Material.TOTEM_OF_UNDYING));
	}

	/**
	 * Replays the totem revive on the server: for a player handle it counts a totem use in the
	 * statistics and passes an NMS copy of the item to a criterion trigger, then sets health to 1,
	 * clears all effects and adds the configured effects, and finally broadcasts an entity status
	 * to nearby clients.
	 */
	public void showResurection(Player player, ItemStack item) {
		EntityLiving entity = ((CraftPlayer) player).getHandle();

		if (entity instanceof EntityPlayer) {
			EntityPlayer ep = (EntityPlayer) entity;
			ep.b(StatisticList.ITEM_USED.b(Items.TOTEM_OF_UNDYING));
			CriterionTriggers.B.a(ep, CraftItemStack.asNMSCopy(item));
		}

		entity.setHealth((float) 1D);
		entity.removeAllEffects();

		// Durations come from the totem manager in seconds and are multiplied by 20 to get ticks;
		// a value of 5 gives 100 ticks. Each effect uses amplifier 1 and is skipped when its
		// duration is 0 or less.
		if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0) {
			entity.addEffect(new MobEffect(MobEffects.REGENERATION, CMI.getInstance().getTotemManager().getRegenerationDuration() * 20, 1));
		}
		if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0) {
			entity.addEffect(new MobEffect(MobEffects.FIRE_RESISTANCE, CMI.getInstance().getTotemManager().getFireResistanceDuration() * 20, 1));
		}
		if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0) {
			entity.addEffect(new MobEffect(MobEffects.ABSORBTION, CMI.getInstance().getTotemManager().getAbsorbtionDuration() * 20, 1));
		}
		entity.world.broadcastEntityEffect(entity, (byte) 35);
	}

	/**
	 * Round-trips the entity's full NBT: save into a new compound, overwrite one key, then load it
	 * back. Only String, Short and Byte values are written; any other type leaves the tag
	 * unchanged, but the load still runs.
	 */
	@Override
	public void setEntityTag(org.bukkit.entity.Entity bukkitEntity, String key, Object value) {
		NBTTagCompound tag = new NBTTagCompound();
		Entity en = ((CraftEntity) bukkitEntity).getHandle();
		tag = en.save(tag);

		if (value instanceof String) {
			tag.setString(key, (String) value);
		} else if (value instanceof Short) {
			tag.setShort(key, (Short) value);
		} else if (value instanceof Byte) {
			tag.setByte(key, (Byte) value);
		}
		en.load(tag);
	}

	/**
	 * Works on an NMS copy so the caller's item is untouched. Removes the first Enchantments entry
	 * whose id matches the enchantment's namespaced key ignoring case, e.g. minecraft:sharpness,
	 * and returns a new Bukkit copy; returns null when the item has no tag, no such entry, or an
	 * exception occurs.
	 */
	@Override
	public ItemStack removeEnchantNbt(ItemStack item, Enchantment ench) {
		net.minecraft.server.v1_16_R3.ItemStack is = CraftItemStack.asNMSCopy(item);
		if (is == null)
			return null;

		try {
			String ench2 = ench.getKey().toString();
			NBTTagCompound nbt = is.getTag();
			boolean found = false;
			if (nbt != null && nbt.hasKey("Enchantments")) {
				NBTTagList tags = nbt.getList("Enchantments", 10);
				for (int i = 0; i < tags.size(); i++) {
					NBTTagCompound nbtE = tags.getCompound(i);
					if (!nbtE.getString("id").equalsIgnoreCase(ench2))
						continue;
					tags.remove(i);
					found = true;
					break;
				}
				if (found)
					nbt.set("Enchantments", tags);
				is.setTag(nbt);
			}
			if (!found)
				return null;
			return CraftItemStack.asBukkitCopy(is);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return null;
	}

	/**
	 * Stores a list of strings under key on an NMS copy of the item and returns a new Bukkit copy,
	 * creating the tag when the item has none. A null list removes the key instead, and an empty
	 * list stores an empty list tag.
	 */
	@Override
	public ItemStack setNBTList(ItemStack item, String key, List<String> list) {
		net.minecraft.server.v1_16_R3.ItemStack nms = CraftItemStack.asNMSCopy(item);
		if (nms == null)
			return null;

		try {
			NBTTagCompound tag = nms.getTag();
			if (tag == null)
				tag = new NBTTagCompound();
			NBTTagList nbtlist = new NBTTagList();
			if (list != null) {
				for (String one : list)
					nbtlist.add(NBTTagString.a(one));
			}
			if (list == null)
				tag.remove(key);
			else
				tag.set(key, nbtlist);
			nms.setTag(tag);
			return CraftItemStack.asBukkitCopy(nms);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return null;
	}

	/**
	 * God mode maps onto the entity's invulnerable flag; the only false result is for a null
	 * player.
	 */
	@Override
	public boolean changeGodMode(Player player, boolean status) {
		if (player == null)
			return false;

		player.setInvulnerable(status);
		return true;
	}

	@Override
	public boolean getGodMode(Player player) {
		return player.isInvulnerable();
	}

	/**
	 * Resets the last sent experience value to -1, which no real experience total equals, so the
	 * next comparison sees a change and the bar is sent again.
	 */
	@Override
	public void updateExpBar(Player player) {
		((CraftPlayer) player).getHandle().lastSentExp = -1;
	}

	@Override
	public Command getCommand(String cmd) {
		return ((CraftServer) Bukkit.getServer()).getCommandMap().getCommand(cmd);
	}

	/**
	 * Builds an invisible, gravity-free marker armor stand for one hologram line. With an item it
	 * is small and shifted by x+0.05, y-0.3, z-0.2 so the held item sits at the location; without
	 * one only y drops by 0.45, so a line at y=64 puts the stand at 63.55.
	 */
	private static EntityArmorStand createStand(Location loc, String line, ItemStack weapon) {
		double x = loc.getX();
		double z = loc.getZ();
		double y = loc.getY();

		if (weapon != null) {
			x += 0.05;
			y = y - 0.3;
			z = z - 0.2;
		} else {
			y = y - 0.45;
		}

		EntityArmorStand armorStand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), x, y, z);
		armorStand.setInvisible(true);
		armorStand.setArms(false);
		armorStand.setMarker(true);
		armorStand.setNoGravity(true);
		armorStand.setBasePlate(true);
		armorStand.setSmall(weapon != null);
		if (weapon != null) {
			if (CMIMaterial.isPlayerHead(weapon.getType()))
				armorStand.setRightArmPose(new Vector3f(-15, -45, 0));
			else
				armorStand.setRightArmPose(new Vector3f(-15, -45, 0));
		}
		// The name is shown only when the line still has text after stripping colors and after
		// removing spaces, so an all-space or color-only line keeps a hidden name.
		if (line == null || line.isEmpty())
			armorStand.setCustomNameVisible(false);
		else {
			// Colors are translated before conversion, and only the first component returned by
			// fromString is used.
			armorStand.setCustomName(CraftChatMessage.fromString(CMIChatColor.translate(line))[0]);
			if (!CMIChatColor.stripColor(line).isEmpty() && !line.replace(" ", "").isEmpty())
				armorStand.setCustomNameVisible(true);
			else
				armorStand.setCustomNameVisible(false);
		}
		return armorStand;
	}

	/**
	 * Shows the stand from createStand to one player: a spawn packet, then a metadata packet
	 * carrying its flags and name, then a main-hand equipment packet when an item is given. The
	 * returned watcher keeps the stand and its id for updateHologram and removeHologram; any
	 * failure prints the trace and yields null.
	 */
	@Override
	public CMIDataWatcher spawnHologram(Player player, Location loc, String line, ItemStack weapon) {
		EntityArmorStand armorStand = createStand(loc, line, weapon);
		CraftPlayer craftplayer = (CraftPlayer) player;
		try {
			PacketPlayOutSpawnEntity packet = new PacketPlayOutSpawnEntity(armorStand, 78);
			craftplayer.getHandle().playerConnection.sendPacket(packet);
		} catch (Exception e2) {
			e2.printStackTrace();
			return null;
		}

		try {
			PacketPlayOutEntityMetadata packet = new PacketPlayOutEntityMetadata(armorStand.getId(), armorStand.getDataWatcher(), false);
			craftplayer.getHandle().playerConnection.sendPacket(packet);

			if (weapon != null) {
				List<com.mojang.datafixers.util.Pair<EnumItemSlot, net.minecraft.server.v1_16_R3.ItemStack>> list = Lists.newArrayList();
				list.add(com.mojang.datafixers.util.Pair.of(EnumItemSlot.MAINHAND, CraftItemStack.asNMSCopy(weapon)));
				PacketPlayOutEntityEquipment equip = new PacketPlayOutEntityEquipment(armorStand.getId(), list);
				craftplayer.getHandle().playerConnection.sendPacket(equip);
			}
			// The line type records whether the line carries an item, staticIcon, or only text,
			// plainText.
			return new CMIDataWatcher(armorStand.getId(), armorStand, weapon != null ? CMIHoloLineType.staticIcon : CMIHoloLineType.plainText);
		} catch (Exception ee) {
			ee.printStackTrace();
		}

		return null;
	}

	/**
	 * Spawns an invisible, client-only entity to catch clicks, shown to one player. With slime set
	 * it is a silent, AI-less size 2 magma cube at y-0.45 and z-0.2; otherwise an armor stand at
	 * y-0.35 whose size depends on the hologram height. The FakeInfo links the entity id, the
	 * player and the holo object and is stored in PacketHandler.fakeEntities under that id.
	 */
	@Override
	public FakeInfo spawnClickable(Player player, Location loc, Object holo, boolean slime) {
		try {
			if (slime) {
				EntitySlime as = new EntitySlime(EntityTypes.MAGMA_CUBE, ((CraftWorld) loc.getWorld()).getHandle());
				as.setInvisible(true);
				as.setNoGravity(true);
				as.setNoAI(true);
				as.setSize(2, true);
				as.setLocation(loc.getX(), loc.getY() - 0.45, loc.getZ() - 0.2, 0f, 0f);
				as.setCustomNameVisible(false);
				as.setSilent(true);

				PacketPlayOutSpawnEntityLiving packet = new PacketPlayOutSpawnEntityLiving(as);
				((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
				((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutEntityMetadata(as.getId(), as.getDataWatcher(), false));
				FakeInfo f = new FakeInfo().setObj(holo).setPlayer(player).setId(as.getId());
				f.setEntity(as);
				PacketHandler.fakeEntities.put(as.getId(), f);
				return f;
			}
			EntityArmorStand as = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY() - 0.35, loc.getZ());
			as.setInvisible(true);
			as.setArms(false);
			as.setNoGravity(true);
			as.setBasePlate(false);
			// Only a CMIHologram taller than 1.7 gets a full-size stand, and that stand is moved
			// further down to y-0.75; for example a height of 2.0 takes this path, while 1.5 or a
			// non-hologram object keeps a small stand at y-0.35.
			if (holo instanceof CMIHologram) {
				if (((CMIHologram) holo).getHeight() > 1.7) {
					as.setSmall(false);
					as.setLocation(loc.getX(), loc.getY() - 0.75, loc.getZ(), 0f, 0f);
				} else
					as.setSmall(true);
			} else
				as.setSmall(true);

			as.setCustomNameVisible(false);

			PacketPlayOutSpawnEntityLiving packet = new PacketPlayOutSpawnEntityLiving(as);
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutEntityMetadata(as.getId(), as.getDataWatcher(), false));
			FakeInfo f = new FakeInfo().setObj(holo).setPlayer(player).setId(as.getId());
			f.setEntity(as);
			PacketHandler.fakeEntities.put(as.getId(), f);
			return f;
		} catch (Exception e2) {
			e2.printStackTrace();
			return null;
		}

	}

	/**
	 * Sends a destroy packet for the id to one player; a null id is ignored and send errors are
	 * only printed.
	 */
	@Override
	public void removeHologram(Player player, Integer id) {
		if (id == null)
			return;
		CraftPlayer craftplayer = (CraftPlayer) player;
		try {
			craftplayer.getHandle().playerConnection.sendPacket(new PacketPlayOutEntityDestroy(id));
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Refreshes an existing hologram line for one player by changing the stored stand and
	 * re-sending its metadata and main-hand equipment. Name visibility follows the same text test
	 * as createStand, but the name is set from the line as given, without CMIChatColor.translate.
	 * Watchers that do not hold an EntityArmorStand are ignored.
	 */
	@Override
	public void updateHologram(Player p, CMIDataWatcher dw, String line, ItemStack weapon) {
		if (dw == null || !(dw.getStand() instanceof EntityArmorStand))
			return;

		EntityArmorStand as = (EntityArmorStand) dw.getStand();

		if (line == null || line.isEmpty()) {
			as.setCustomNameVisible(false);
		} else {
			if (!CMIChatColor.stripColor(line).isEmpty() && !line.replace(" ", "").isEmpty()) {
				as.setCustomNameVisible(true);
			} else {
				as.setCustomNameVisible(false);
			}
		}

		as.setCustomName(CraftChatMessage.fromString(line)[0]);
		PacketPlayOutEntityMetadata packet = new PacketPlayOutEntityMetadata(dw.getId(), as.getDataWatcher(), true);
		CraftPlayer craftplayer = (CraftPlayer) p;

		try {
			craftplayer.getHandle().playerConnection.sendPacket(packet);
			List<com.mojang.datafixers.util.Pair<EnumItemSlot, net.minecraft.server.v1_16_R3.ItemStack>> list = Lists.newArrayList();

			// The equipment packet is sent on every update, even when weapon is null.
			list.add(com.mojang.datafixers.util.Pair.of(EnumItemSlot.MAINHAND, CraftItemStack.asNMSCopy(weapon)));
			PacketPlayOutEntityEquipment equip = new PacketPlayOutEntityEquipment(dw.getId(), list);
			craftplayer.getHandle().playerConnection.sendPacket(equip);

		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Floating icon that can be picked up.
	 */
	@Override
	public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack item) {
		return makeFloatingIcon(player, loc, item, false);
	}

	/**
	 * Shows a gravity-free item entity carrying a copy of the item to one player. Spawn goes
	 * first, then metadata so the client knows which item to render, then a zero velocity packet.
	 * noPickup adds one extra flag call on the entity before the packets are built.
	 */
	@Override
	public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack item, boolean noPickup) {
		EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
		EntityItem entityItem = new EntityItem(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ());
		entityItem.setItemStack(CraftItemStack.asNMSCopy(item));
		entityItem.setPosition(loc.getX(), loc.getY(), loc.getZ());
		entityItem.setNoGravity(true);

		if (noPickup) {
			entityItem.i(true);
		}

		PacketPlayOutEntityVelocity packetv = new PacketPlayOutEntityVelocity(entityItem.getId(), new Vec3D(0, 0, 0));
		PacketPlayOutSpawnEntity packet = new PacketPlayOutSpawnEntity(entityItem);
		nmsPlayer.playerConnection.sendPacket(packet);
		PacketPlayOutEntityMetadata packetmd = new PacketPlayOutEntityMetadata(entityItem.getId(), entityItem.getDataWatcher(), true);
		nmsPlayer.playerConnection.sendPacket(packetmd);
		nmsPlayer.playerConnection.sendPacket(packetv);
		// The watcher holds the item's data watcher rather than the entity, with line type icon.
		return new CMIDataWatcher(entityItem.getId(), entityItem.getDataWatcher(), CMIHoloLineType.icon);
	}

	/**
	 * Drops every textures property from the player's profile and re-sends the player so clients
	 * rebuild the skin; false only for a null player.
	 */
	@Override
	public boolean clearSkin(Player player) {
		if (player == null)
			return false;
		((CraftPlayer) player).getProfile().getProperties().removeAll("textures");
		updatePlayerViaPackets(player);
		return true;
	}

	/**
	 * Re-sends a player to every online client so changes to name, skin or equipment take effect.
	 * The packets are built once and reused for each receiver. The player's own client gets a
	 * tab-list remove and add, a respawn into the current dimension and a position reset, followed
	 * by effects, health, mount, metadata and abilities. Other clients that can see the player get
	 * the tab-list pair, a destroy and spawn when within tracking range, mount and metadata, with
	 * equipment one tick later. Clients that cannot see the player get nothing.
	 */
	@Override
	public void updatePlayerViaPackets(Player player) {
		CraftPlayer craftPlayer = (CraftPlayer) player;

		CMIUser user = CMI.getInstance().getPlayerManager().getUser(player);
		if (user == null)
			return;

		EntityPlayer npcEntity = null;

		// When the tag name differs from the real name, a second EntityPlayer is built with the
		// same UUID, the translated tag name and a copy of the profile properties, so the tab-list
		// add uses that profile while the removal still targets the real handle.
		if (!user.getTagName().equals(player.getName())) {

			MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
			GameProfile profile = new GameProfile(player.getUniqueId(), CMIChatColor.translate(user.getTagName()));
			profile.getProperties().putAll(craftPlayer.getHandle().getProfile().getProperties());

			WorldServer world = server.getWorldServer(craftPlayer.getHandle().getSpawnDimension());
			npcEntity = new EntityPlayer(server, world, profile, new PlayerInteractManager(world));
			CraftEntity ce = ((CraftEntity) npcEntity.getBukkitEntity());
			ce.getHandle().e(player.getEntityId());
		}

		EntityPlayer entityPlayer = craftPlayer.getHandle();
		int entityID = player.getEntityId();

		PacketPlayOutPlayerInfo removePlayerPacket = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, entityPlayer);
		PacketPlayOutPlayerInfo addPlayerPacket = null;

		if (npcEntity != null)
			addPlayerPacket = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, npcEntity);
		else
			addPlayerPacket = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, entityPlayer);

		PacketPlayOutEntityDestroy destroyPlayerPacket = new PacketPlayOutEntityDestroy(entityID);
		PacketPlayOutNamedEntitySpawn respawnPlayerPacket = new PacketPlayOutNamedEntitySpawn(entityPlayer);

		// Equipment comes from the CMI user's stored inventory and hand items, covering all six
		// slots in one packet.
		List<com.mojang.datafixers.util.Pair<EnumItemSlot, net.minecraft.server.v1_16_R3.ItemStack>> list = Lists.newArrayList();
		list.add(com.mojang.datafixers.util.Pair.of(EnumItemSlot.HEAD,
				CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Helmet))));
		list.add(com.mojang.datafixers.util.Pair.of(EnumItemSlot.CHEST,
				CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.ChestPlate))));
		list.add(com.mojang.datafixers.util.Pair.of(EnumItemSlot.LEGS,
				CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Pants))));
		list.add(com.mojang.datafixers.util.Pair.of(EnumItemSlot.FEET,
				CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Boots))));
		list.add(com.mojang.datafixers.util.Pair.of(EnumItemSlot.MAINHAND, CraftItemStack.asNMSCopy(user.getItemInHand())));
		list.add(com.mojang.datafixers.util.Pair.of(EnumItemSlot.OFFHAND, CraftItemStack.asNMSCopy(user.getItemInOffHand())));
		PacketPlayOutEntityEquipment equipPacket = new PacketPlayOutEntityEquipment(entityID, list);
		PacketPlayOutEntityMetadata entityMetadataPacket = new PacketPlayOutEntityMetadata(entityID, craftPlayer.getHandle().getDataWatcher(), true);
		PacketPlayOutAbilities abilities = new PacketPlayOutAbilities(craftPlayer.getHandle().abilities);
		PacketPlayOutMount mount = null;
		if (player.getVehicle() != null)
			mount = new PacketPlayOutMount(((CraftEntity) player.getVehicle()).getHandle());
		WorldServer world = ((CraftWorld) player.getWorld()).getHandle();

		// Game modes other than adventure, creative and spectator fall back to SURVIVAL.
		EnumGamemode gamemode = EnumGamemode.SURVIVAL;

		switch (player.getGameMode()) {
		case ADVENTURE:
			gamemode = EnumGamemode.ADVENTURE;
			break;
		case CREATIVE:
			gamemode = EnumGamemode.CREATIVE;
			break;
		case SPECTATOR:
			gamemode = EnumGamemode.SPECTATOR;
			break;
		default:
			break;
		}

		int slot = player.getInventory().getHeldItemSlot();

		for (Player p : Bukkit.getOnlinePlayers()) {
			PlayerConnection connection = ((CraftPlayer) p).getHandle().playerConnection;
			if (p == player) {
				// Flying is read before the respawn packet is sent so the deferred task can
				// restore it.
				boolean flying = player.isFlying();

				connection.sendPacket(removePlayerPacket);
				connection.sendPacket(addPlayerPacket);

				Location location = player.getLocation();
				// An empty flag set makes every position value absolute, so the client lands
				// exactly at its current location.
				Set<PacketPlayOutPosition.EnumPlayerTeleportFlags> flags = new HashSet<PacketPlayOutPosition.EnumPlayerTeleportFlags>();

				PacketPlayOutPosition positionPacket = new PacketPlayOutPosition(location.getX(), location.getY(), location.getZ(), location.getYaw(),
						location.getPitch(), flags, 0);

				DimensionManager worldData = world.getDimensionManager();
				// The respawn reuses the world's own dimension and key, so the client reloads the
				// same world with the chosen game mode.
				connection.sendPacket(new PacketPlayOutRespawn(worldData, world.getDimensionKey(), 0, gamemode, gamemode, false, false, false));

				connection.sendPacket(positionPacket);

				for (MobEffect effect : craftPlayer.getHandle().getEffects()) {
					connection.sendPacket(new PacketPlayOutEntityEffect(entityID, effect));
				}

				connection.sendPacket(new PacketPlayOutUpdateHealth((float) player.getHealth(), player.getFoodLevel(), player.getSaturation()));

				if (mount != null) {
					connection.sendPacket(mount);
				}

				connection.sendPacket(entityMetadataPacket);
				connection.sendPacket(abilities);

				// Runs on a later tick once the client has processed the respawn: restores flight,
				// forces the exp bar to resend, re-adds an operator's profile to the op list and
				// recalculates permissions, and restores the held hotbar slot captured above.
				CMIScheduler.runTask(() -> {
					if (flying) {
						player.setAllowFlight(true);
						player.setFlying(true);
					}
					updateExpBar(player);

					if (player.isOp()) {
						((CraftServer) Bukkit.getServer()).getHandle().addOp(craftPlayer.getProfile());
						craftPlayer.recalculatePermissions();
					}

					player.getInventory().setHeldItemSlot(slot);
				});

				continue;
			}

			if (p.canSee(player)) {
				connection.sendPacket(removePlayerPacket);
				connection.sendPacket(addPlayerPacket);

				// Destroy and spawn are sent only while the viewer is within the world's player
				// tracking range; farther viewers just get the tab-list update.
				if (CMI.getInstance().getUtilManager().getDistance(p.getLocation(), player.getLocation()) < CMI.getInstance().getUtilManager().getPlayerTrackingRange(player.getWorld())) {
					connection.sendPacket(destroyPlayerPacket);
					connection.sendPacket(respawnPlayerPacket);
				}

				if (mount != null) {
					connection.sendPacket(mount);
				}

				connection.sendPacket(entityMetadataPacket);
				// Equipment is sent one tick later so the client applies it after the respawned
				// entity exists.
				CMIScheduler.runTaskLater(() -> {
					connection.sendPacket(equipPacket);
				}, 1);
			}
		}
	}

	/**
	 * Maps a Bukkit Effect by name to a CMI particle and plays one with amount 0 and speed 1. The
	 * AWT color is passed to fromBGR as blue, green, red, which keeps the same color.
	 */
	@Override
	public void playEffect(Player player, Location loc, Effect eff, Color color) {
		CMIEffectManager.CMIParticle particle = CMIEffectManager.CMIParticle.getCMIParticle(eff.name());
		CMIEffect e = new CMIEffect(particle);
		e.setAmount(0);
		e.setSpeed(1);
		e.setColor(org.bukkit.Color.fromBGR(color.getBlue(), color.getGreen(), color.getRed()));

		playEffect(player, loc, e);
	}

	/**
	 * Builds a CMIEffect from a Bukkit Effect looked up by name, with explicit offset, speed and
	 * count.
	 */
	@Override
	public void playEffect(Player player, Location loc, org.bukkit.Effect eff, float offSetx, float offSety, float offSetz, float speed, int particleCount) {
		CMIEffectManager.CMIParticle particle = CMIEffectManager.CMIParticle.getCMIParticle(eff.name());
		CMIEffect e = new CMIEffect(particle);
		e.setAmount(particleCount);
		e.setOffset(new Vector(offSetx, offSety, offSetz));
		e.setSpeed(speed);

		playEffect(player, loc, e);
	}

	/**
	 * Same as the Effect variant but takes the CMI particle directly.
	 */
	@Override
	public void playEffect(Player player, Location loc, CMIEffectManager.CMIParticle particle, float offSetx, float offSety, float offSetz, float speed, int particleCount) {
		CMIEffect e = new CMIEffect(particle);
		e.setAmount(particleCount);
		e.setOffset(new Vector(offSetx, offSety, offSetz));
		e.setSpeed(speed);

		playEffect(player, loc, e);
	}

	/**
	 * Sends one particle packet to a single player. It returns without sending when the player is
	 * null or offline, the location or its world is null, the effect has no particle or the
	 * particle is not a real one, the player has no connection, or the location is in another
	 * world.
	 */
	@Override
	public void playEffect(Player player, Location loc, CMIEffect e) {
		if (player == null || !player.isOnline() || loc == null || e == null || loc.getWorld() == null)
			return;

		CMIEffectManager.CMIParticle part = e.getParticle();

		if (part == null)
			return;

		if (!part.isParticle())
			return;

		Particle parti = part.getParticle();
		if (parti == null)
			return;

		// Only the particle named REDSTONE gets DustOptions carrying the effect's color and size;
		// other particles are converted with no extra data.
		Particle.DustOptions color = null;
		if (parti.toString().equalsIgnoreCase("REDSTONE"))
			color = new Particle.DustOptions(e.getColor(), e.getSize());

		PacketPlayOutWorldParticles packet = new PacketPlayOutWorldParticles(CraftParticle.toNMS(parti, color), true, loc.getX(), loc.getY(), loc.getZ(),
				(float) e.getOffset().getX(), (float) e.getOffset().getY(), (float) e.getOffset().getZ(), e.getSpeed(), e.getAmount());

		CraftPlayer craft = (CraftPlayer) player;
		if (craft.getHandle().playerConnection == null)
			return;

		if (!loc.getWorld().equals(craft.getWorld()))
			return;

		craft.getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Teleports at the NMS level. It refuses and returns false when the player is dead or at 0
	 * health, has no connection, or is carrying passengers. Otherwise it dismounts the player,
	 * closes any open container and teleports, returning true.
	 */
	@Override
	public boolean forceTeleport(Player player, Location loc) {
		EntityPlayer entity = ((CraftPlayer) player).getHandle();
		if (entity.getHealth() == 0.0F || entity.dead)
			return false;
		if (entity.playerConnection == null)
			return false;
		if (entity.isVehicle())
			return false;

		entity.stopRiding();

		WorldServer worldserver = loc.getWorld() == null ? null : ((CraftWorld) loc.getWorld()).getHandle();

		World to = loc.getWorld();
		// A location without a world sends the player to the first loaded world.
		WorldServer toWorld = to == null ? ((CraftWorld) Bukkit.getWorlds().get(0)).getHandle() : ((CraftWorld) to).getHandle();

		if (((CraftPlayer) player).getHandle().activeContainer != ((CraftPlayer) player).getHandle().defaultContainer)
			((CraftPlayer) player).getHandle().closeInventory();

		// A move inside the same world uses the connection teleport; a move to another world goes
		// through the player list's moveToWorld.
		if (((CraftWorld) player.getLocation().getWorld()).getHandle() == toWorld)
			entity.playerConnection.teleport(loc);
		else
			((CraftServer) Bukkit.getServer()).getHandle().moveToWorld(entity, toWorld, true, loc, true);

		return true;
	}

	/**
	 * Fills the box with the first collision bounding box of its block. Air, or a block with an
	 * empty collision shape, gets min (1,1,1) and max (0,0,0), an inverted box that contains no
	 * point. A null block returns the box unchanged, and NoSuchMethodError is swallowed so the box
	 * keeps whatever values it had.
	 */
	@Override
	public CMIHitBox getBlockHitBox(CMIHitBox box) {
		try {
			Block block = box.getBlock();
			if (block == null)
				return box;
			BlockPosition position = new BlockPosition(block.getX(), block.getY(), block.getZ());
			WorldServer world = ((CraftWorld) block.getWorld()).getHandle();

			// The chunk is found by shifting block coordinates right by 4, which floors negative
			// values, so x=-17 falls in chunk -2.
			ChunkSnapshot bukkitChunk = block.getWorld().getChunkAt(block.getX() >> 4, block.getZ() >> 4).getChunkSnapshot(false, false, false);

			// Block coordinates inside the chunk
			int localX = block.getX() % 16;
			// Java's % keeps the sign of the dividend, so negative coordinates are moved into
			// 0..15: x=-17 gives -1, then 16-1=15, the last column of chunk -2.
			if (localX < 0) {
				localX = 16 + localX;
			}
			int localZ = block.getZ() % 16;
			if (localZ < 0) {
				localZ = 16 + localZ;
			}

			Material m = bukkitChunk.getBlockType(localX, block.getY(), localZ);

			if (CMIMaterial.isAir(m)) {
				box.setMin(new Vector(1, 1, 1));
				box.setMax(new Vector(0, 0, 0));
				return box;
			}
			try {
				VoxelShape shape = world.getType(position).getCollisionShape(world, position);

				if (!shape.isEmpty()) {
					// getBoundingBox gives one box covering the whole shape, so blocks with
					// several parts such as stairs report their full extent.
					AxisAlignedBB firstBox = shape.getBoundingBox();
					box.setMin(new Vector(firstBox.a(EnumDirection.EnumAxis.X), firstBox.a(EnumDirection.EnumAxis.Y), firstBox.a(EnumDirection.EnumAxis.Z)));
					box.setMax(new Vector(firstBox.b(EnumDirection.EnumAxis.X), firstBox.b(EnumDirection.EnumAxis.Y), firstBox.b(EnumDirection.EnumAxis.Z)));
				} else {
					box.setMin(new Vector(1, 1, 1));
					box.setMax(new Vector(0, 0, 0));
				}
			} catch (Exception e) {
				try {
					// If the direct call fails, the shape method is looked up by name through
					// reflection using the runtime classes of the world and position, and the
					// result's bounding box is read the same way; if that also fails, both traces
					// are printed and the box is left as it was.
					IBlockData iblockdata = world.getType(position);
					// Fallback: look up the shape method by name
					Object voxelshape = ((Object) iblockdata).getClass().getMethod("g", ((Object) world).getClass(), ((Object) position).getClass())
							.invoke((Object) iblockdata, world, position);

					AxisAlignedBB firstBox = (AxisAlignedBB) voxelshape.getClass().getMethod("a").invoke(voxelshape);
					box.setMin(new Vector(firstBox.a(EnumDirection.EnumAxis.X), firstBox.a(EnumDirection.EnumAxis.Y), firstBox.a(EnumDirection.EnumAxis.Z)));
					box.setMax(new Vector(firstBox.b(EnumDirection.EnumAxis.X), firstBox.b(EnumDirection.EnumAxis.Y), firstBox.b(EnumDirection.EnumAxis.Z)));
				} catch (Exception e2) {
					e2.printStackTrace();
					e.printStackTrace();
				}
			}
		} catch (NoSuchMethodError e) {
		}
		return box;
	}

	/**
	 * Copies the entity's current bounding box into the box in world coordinates; a null entity
	 * gets the same inverted empty box as air in getBlockHitBox.
	 */
	@Override
	public CMIHitBox getEntityHitBox(CMIHitBox box) {
		try {
			org.bukkit.entity.Entity entity = box.getEntity();

			if (entity == null) {
				box.setMin(new Vector(1, 1, 1));
				box.setMax(new Vector(0, 0, 0));
				return box;
			}

			AxisAlignedBB firstBox = ((CraftEntity) entity).getHandle().getBoundingBox();
			box.setMin(new Vector(firstBox.minX, firstBox.minY, firstBox.minZ));
			box.setMax(new Vector(firstBox.maxX, firstBox.maxY, firstBox.maxZ));

		} catch (NoSuchMethodError e) {
		}
		return box;
	}

	/**
	 * Ray-traces from the player's eye along the view direction. Distance is clamped to 1..120, so
	 * 0 becomes 1 and 200 becomes 120; when the trace hits nothing, Bukkit's getTargetBlock with a
	 * null set, which treats only air as transparent, supplies the block instead.
	 */
	@Override
	public Block getBlockLookingAt(Player player, int distance, boolean ignoreBlocksWithoutBoundingBox) {

		if (player == null)
			return null;

		if (distance < 1)
			distance = 1;

		if (distance > 120)
			distance = 120;

		Location startLocation = player.getLocation().clone().add(0, player.getEyeHeight(), 0);

		Vector direction = startLocation.getDirection().normalize().multiply(distance);
		// When ignoreBlocksWithoutBoundingBox is true the trace also stops on fluids, ALWAYS;
		// otherwise fluids are passed through, NEVER.
		RayTraceResult trace = ((CraftWorld) player.getWorld()).rayTraceBlocks(startLocation, direction, distance, ignoreBlocksWithoutBoundingBox ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);
		Block block = null;
		if (trace == null) {
			block = player.getTargetBlock(null, distance);
		} else
			block = trace.getHitBlock();

		return block;
	}

	/**
	 * Traces with the server's own RayTrace using block collider shapes, passing direction as the
	 * ray's second point rather than scaling it from the start. Fluids count as hits only when
	 * ignoreBlocksWithoutBoundingBox is true. Returns null when nothing is hit or on any
	 * Throwable, and prints only the first failure through the informed flag.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public Block getBlockLookingAt(World world, Vector startLocation, Vector direction, boolean ignoreBlocksWithoutBoundingBox) {

		try {
			CraftWorld w = (CraftWorld) world;

			RayTrace ray = new RayTrace(new Vec3D(startLocation.getX(), startLocation.getY(), startLocation.getZ()), new Vec3D(direction.getX(), direction.getY(), direction.getZ()), RayTrace.BlockCollisionOption.COLLIDER, ignoreBlocksWithoutBoundingBox ? RayTrace.FluidCollisionOption.ANY : RayTrace.FluidCollisionOption.NONE, null);
			RayTraceResult trace = CraftRayTraceResult.fromNMS(w, w.getHandle().rayTrace(ray));

			if (trace == null) return null;

			Block block = trace.getHitBlock();

			return block;
		} catch (Throwable e) {
			if (!informed) {
				e.printStackTrace();
				informed = true;
			}
		}
		return null;
	}

}
