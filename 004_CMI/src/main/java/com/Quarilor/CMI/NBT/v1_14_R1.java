/*
 * Adapts the plugin's operations to one server internals version. It reads and rewrites offline
 * player data files as compressed NBT, and builds client-only hologram, clickable and
 * floating-item entities that exist only as packets sent to one player. It also re-sends a
 * player's whole appearance, sends particles, teleports across worlds and answers hit-box and
 * ray-trace queries. The file-based methods share one cycle: getNBTTagC loads a compound, a setter
 * changes it, and saveData writes it back to the same file. Read failures give null and write
 * failures are ignored. The class has no fields, so shared state lives in server objects and in
 * PacketHandler.fakeEntities.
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
import com.mojang.authlib.GameProfile;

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
import net.minecraft.server.v1_14_R1.AxisAlignedBB;
import net.minecraft.server.v1_14_R1.BlockPosition;
import net.minecraft.server.v1_14_R1.ChatComponentText;
import net.minecraft.server.v1_14_R1.CriterionTriggers;
import net.minecraft.server.v1_14_R1.DimensionManager;
import net.minecraft.server.v1_14_R1.Entity;
import net.minecraft.server.v1_14_R1.EntityArmorStand;
import net.minecraft.server.v1_14_R1.EntityItem;
import net.minecraft.server.v1_14_R1.EntityLiving;
import net.minecraft.server.v1_14_R1.EntityPlayer;
import net.minecraft.server.v1_14_R1.EntitySlime;
import net.minecraft.server.v1_14_R1.EntityTypes;
import net.minecraft.server.v1_14_R1.EnumDirection;
import net.minecraft.server.v1_14_R1.EnumGamemode;
import net.minecraft.server.v1_14_R1.EnumItemSlot;
import net.minecraft.server.v1_14_R1.EnumProtocolDirection;
import net.minecraft.server.v1_14_R1.IBlockData;
import net.minecraft.server.v1_14_R1.Items;
import net.minecraft.server.v1_14_R1.MinecraftServer;
import net.minecraft.server.v1_14_R1.MobEffect;
import net.minecraft.server.v1_14_R1.MobEffects;
import net.minecraft.server.v1_14_R1.NBTCompressedStreamTools;
import net.minecraft.server.v1_14_R1.NBTTagCompound;
import net.minecraft.server.v1_14_R1.NBTTagDouble;
import net.minecraft.server.v1_14_R1.NBTTagFloat;
import net.minecraft.server.v1_14_R1.NBTTagList;
import net.minecraft.server.v1_14_R1.NBTTagString;
import net.minecraft.server.v1_14_R1.NetworkManager;
import net.minecraft.server.v1_14_R1.PacketPlayOutAbilities;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityEffect;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityVelocity;
import net.minecraft.server.v1_14_R1.PacketPlayOutMapChunk;
import net.minecraft.server.v1_14_R1.PacketPlayOutMount;
import net.minecraft.server.v1_14_R1.PacketPlayOutNamedEntitySpawn;
import net.minecraft.server.v1_14_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_14_R1.PacketPlayOutPosition;
import net.minecraft.server.v1_14_R1.PacketPlayOutRespawn;
import net.minecraft.server.v1_14_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_14_R1.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_14_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_14_R1.PacketPlayOutUpdateHealth;
import net.minecraft.server.v1_14_R1.PacketPlayOutWorldParticles;
import net.minecraft.server.v1_14_R1.PlayerConnection;
import net.minecraft.server.v1_14_R1.PlayerInteractManager;
import net.minecraft.server.v1_14_R1.RayTrace;
import net.minecraft.server.v1_14_R1.StatisticList;
import net.minecraft.server.v1_14_R1.Vec3D;
import net.minecraft.server.v1_14_R1.Vector3f;
import net.minecraft.server.v1_14_R1.VoxelShape;
import net.minecraft.server.v1_14_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Effect;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.Command;
import org.bukkit.craftbukkit.v1_14_R1.CraftChunk;
import org.bukkit.craftbukkit.v1_14_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_14_R1.CraftServer;
import org.bukkit.craftbukkit.v1_14_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_14_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_14_R1.util.CraftRayTraceResult;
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
 * Stateless NMS implementation, so one instance can serve every caller. Only getPlayer and
 * createFakeOperator are synchronized, and they serialize on this instance.
 */
public class v1_14_R1 implements NMS {

	/**
	 * Builds a Player for an offline user by creating a server player entity from the user's UUID
	 * and name in the overworld, then calling loadData on its Bukkit view. Returns null for fake
	 * accounts, for an unreadable or missing data file, or when any step throws, after printing
	 * the trace. The entity is not joined to the server's player list here; unloadData is the
	 * matching cleanup for offline players.
	 */
	@Override
	public synchronized Player getPlayer(CMIUser player) {
		try {
			if (player.isFakeAccount())
				return null;
			File playerFile = Util.getFile(player.getUniqueId());

			if (!playerFile.canRead()
			    || !playerFile.exists())
				return null;

			// The internal server is reached by casting Bukkit's server to CraftServer, which
			// holds only on a CraftBukkit server of this version.
			MinecraftServer mserver = ((CraftServer) Bukkit.getServer()).getServer();

			GameProfile gPlayer = new GameProfile(player.getUniqueId(), player.getName(false));

			WorldServer world = mserver.getWorldServer(DimensionManager.OVERWORLD);
			EntityPlayer entity = new EntityPlayer(mserver, world, gPlayer, new PlayerInteractManager(world));
			Player target = (Player) entity.getBukkitEntity();

			if (target == null)
				return null;

			target.loadData();
			return target;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public synchronized Player createFakeOperator() {
		try {
			// The fake operator always uses the plugin's configured fake UUID and name, so
			// repeated calls build separate entities sharing one profile.
			GameProfile gPlayer = new GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(), CMI.getInstance().getPlayerManager().getFakeUserName());

			MinecraftServer mserver = ((CraftServer) Bukkit.getServer()).getServer();

			// Uses the first world the server iterates, not a chosen dimension.
			WorldServer world = (WorldServer) mserver.getWorlds().iterator().next();
			EntityPlayer entity = new EntityPlayer(mserver, world, gPlayer, new PlayerInteractManager(world));

			// Attaches a connection over a new serverbound NetworkManager, so code that sends
			// through playerConnection on this entity has an object to call.
			entity.playerConnection = new PlayerConnection(mserver, new NetworkManager(EnumProtocolDirection.SERVERBOUND), entity);
			// Gives the fake connection a loopback address instead of leaving socketAddress unset.
			entity.playerConnection.networkManager.socketAddress = new InetSocketAddress("127.0.0.1", 25566);

			Player target = (Player) entity.getBukkitEntity();

			// Op is granted on the Bukkit view, so permission checks on the returned Player pass
			// as an operator.
			target.setOp(true);

			return target;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Removes an offline, loaded player from its world, its advancement data (via a()), the
	 * server's player list and the scoreboard manager, in that order. Does nothing for a null or
	 * online player. Every Exception or Error is swallowed, so if one step throws, the steps after
	 * it are skipped without notice.
	 */
	@Override
	public void unloadData(Player player) {
		try {
			if (player == null || player.isOnline())
				return;
			EntityPlayer cpl = ((CraftPlayer) player).getHandle();
			if (cpl == null)
				return;
			WorldServer world = cpl.getWorldServer();
			if (world == null)
				return;
			world.removePlayer(cpl);
			cpl.getAdvancementData().a();
			MinecraftServer mserver = ((CraftServer) Bukkit.getServer()).getServer();
			mserver.getPlayerList().players.remove(cpl);
			((CraftServer) Bukkit.getServer()).getScoreboardManager().removePlayer(cpl.getBukkitEntity());
		} catch (Exception | Error e) {
		}

	}

	/**
	 * Reads a compressed NBT compound from the given file. Returns null when the file is missing
	 * or an IOException occurs; other runtime exceptions reach the caller. The stream is closed by
	 * try-with-resources on every path.
	 */
	public NBTTagCompound getNBTTagC(File file) {
		try {
			try (FileInputStream fis = new FileInputStream(file)) {
				return NBTCompressedStreamTools.a(fis);
			}
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Same read as the File overload, but the file is resolved from the player through
	 * Util.getFile.
	 */
	public NBTTagCompound getNBTTagC(Player player) {
		File playerFile = Util.getFile(player);
		try {
			try (FileInputStream fis = new FileInputStream(playerFile)) {
				return NBTCompressedStreamTools.a(fis);
			}
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}

	}

	/**
	 * Rebuilds the saved world's UUID from the WorldUUIDMost and WorldUUIDLeast longs and asks the
	 * util manager for that world's name. Returns null when the file can't be read.
	 */
	@Override
	public String getWorldName(File file) {
		NBTTagCompound t = getNBTTagC(file);

		if (t == null)
			return null;

		UUID uuid = new UUID(getUUIDWorldMost(t), getUUIDWorldLeast(t));
		return CMI.getInstance().getUtilManager().getWorldName(uuid);
	}

	/**
	 * The world comes from the saved UUID and is null when no loaded world matches it; the
	 * Location is still built in that case.
	 */
	public Location getMiscLocation(NBTTagCompound arg0) {
		World world = getLocationWorld(arg0);
		double[] coords = getLocationPosition(arg0);
		Float[] angle = getLocationView(arg0);
		Location loc = new Location(world, coords[0], coords[1], coords[2]);
		// Rotation is stored as [yaw, pitch]
		loc.setPitch(angle[1]);
		loc.setYaw(angle[0]);
		return loc;
	}

	/**
	 * Requests the Pos list with type 6, matching the NBTTagDouble entries written by
	 * setLocationPosition, and takes entries 0, 1 and 2 through h as x, y and z.
	 */
	public double[] getLocationPosition(NBTTagCompound arg0) {
		double[] coords = new double[3];
		NBTTagList list = arg0.getList("Pos", 6);
		coords[0] = list.h(0);
		coords[1] = list.h(1);
		coords[2] = list.h(2);
		return coords;
	}

	/**
	 * Requests the Rotation list with type 5, matching the NBTTagFloat entries written by
	 * setLocationView, and takes entries 0 and 1 through i.
	 */
	public Float[] getLocationView(NBTTagCompound arg0) {
		Float[] coords = new Float[2];
		NBTTagList list = arg0.getList("Rotation", 5);
		coords[0] = list.i(0);
		coords[1] = list.i(1);
		return coords;
	}

	/**
	 * Read-modify-write on a data file. When the file can't be read it returns without writing, so
	 * it never creates a new file.
	 */
	@Override
	public void setMiscLocation(File file, Location loc) {
		NBTTagCompound t = getNBTTagC(file);

		if (t == null)
			return;

		NBTTagCompound data = setMiscLocation(loc, t);
		saveData(data, file);
	}

	/**
	 * Same cycle as the File overload, with both the read and the write going to the player's own
	 * data file.
	 */
	@Override
	public void setMiscLocation(Player player, Location loc) {
		NBTTagCompound t = getNBTTagC(player);

		if (t == null)
			return;

		NBTTagCompound data = setMiscLocation(loc, t);
		saveData(data, player);
	}

	/**
	 * Each private setter changes the compound it is given and returns it, only so calls can be
	 * chained.
	 */
	private static NBTTagCompound setDimension(NBTTagCompound arg0, int dimension) {
		arg0.setInt("Dimension", dimension);
		return arg0;
	}

	/**
	 * Takes least before most, the reverse of the UUID constructor's order. setMiscLocation passes
	 * getLeastSignificantBits first to match.
	 */
	private static NBTTagCompound setLocationWorld(NBTTagCompound arg0, long least, long most) {
		arg0 = setUUIDWorldLeast(arg0, least);
		arg0 = setUUIDWorldMost(arg0, most);
		return arg0;
	}

	private static NBTTagCompound setUUIDWorldLeast(NBTTagCompound arg0, long value) {
		arg0.setLong("WorldUUIDLeast", value);
		return arg0;
	}

	/**
	 * Reads lastKnownName from the nested bukkit compound, not from the top level.
	 */
	public static String getName(NBTTagCompound t) {
		NBTTagCompound t1 = t.getCompound("bukkit");
		return t1.getString("lastKnownName");
	}

	private static NBTTagCompound setUUIDWorldMost(NBTTagCompound arg0, long value) {
		arg0.setLong("WorldUUIDMost", value);
		return arg0;
	}

	/**
	 * Joins the two saved halves in UUID order (most, least) and looks the world up among the
	 * loaded worlds.
	 */
	public static World getLocationWorld(NBTTagCompound arg0) {
		World world = Bukkit.getWorld(new UUID(getUUIDWorldMost(arg0), getUUIDWorldLeast(arg0)));
		return world;
	}

	private static long getUUIDWorldMost(NBTTagCompound arg0) {
		return arg0.getLong("WorldUUIDMost");
	}

	private static long getUUIDWorldLeast(NBTTagCompound arg0) {
		return arg0.getLong("WorldUUIDLeast");
	}

	/**
	 * Overwrites the world UUID halves, Dimension (taken from the world's environment id), Pos and
	 * Rotation, leaving all other keys unchanged. loc.getWorld() must be non-null, or the first
	 * line throws.
	 */
	public NBTTagCompound setMiscLocation(Location loc, NBTTagCompound arg0) {
		arg0 = setLocationWorld(arg0, loc.getWorld().getUID().getLeastSignificantBits(), loc.getWorld().getUID().getMostSignificantBits());
		arg0 = setDimension(arg0, loc.getWorld().getEnvironment().getId());
		arg0 = setLocationPosition(arg0, loc.getX(), loc.getY(), loc.getZ());
		arg0 = setLocationView(arg0, loc.getYaw(), loc.getPitch());
		return arg0;
	}

	/**
	 * Replaces Pos with a new three-entry double list in x, y, z order, the order
	 * getLocationPosition reads back.
	 */
	public static NBTTagCompound setLocationPosition(NBTTagCompound arg0, double x, double y, double z) {
		NBTTagList list = new NBTTagList();
		list.add(new NBTTagDouble(x));
		list.add(new NBTTagDouble(y));
		list.add(new NBTTagDouble(z));
		arg0.set("Pos", list);
		return arg0;
	}

	/**
	 * Writes yaw before pitch, the order getLocationView and getMiscLocation rely on.
	 */
	public static NBTTagCompound setLocationView(NBTTagCompound arg0, float yaw, float pitch) {
		NBTTagList list = new NBTTagList();
		list.add(new NBTTagFloat(yaw));
		list.add(new NBTTagFloat(pitch));
		arg0.set("Rotation", list);
		return arg0;
	}

	/**
	 * Writes the compound compressed to the file, skipping a null compound. Opening a
	 * FileOutputStream truncates an existing file before writing, and any exception during the
	 * write is ignored.
	 */
	public static void saveData(NBTTagCompound arg0, File file) {
		if (arg0 != null) {
			try {
				try (FileOutputStream fos = new FileOutputStream(file)) {
					NBTCompressedStreamTools.a(arg0, fos);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Same write as the static overload, aimed at the file Util.getFile resolves for the player.
	 */
	public void saveData(NBTTagCompound arg0, Player player) {
		if (arg0 != null) {
			try {
				try (FileOutputStream fos = new FileOutputStream(Util.getFile(player))) {
					NBTCompressedStreamTools.a(arg0, fos);
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void clearPotionEffects(Player player) {
		// Works on the player's data file, so it affects saved effects, not the live entity.
		clearPotionEffects(Util.getFile(player));
	}

	/**
	 * Removes the whole ActiveEffects entry and saves. It is a no-op when the file can't be read.
	 */
	public void clearPotionEffects(File file) {
		NBTTagCompound t = getNBTTagC(file);

		if (t == null)
			return;

		t.remove("ActiveEffects");
		saveData(t, file);
	}

	@Override
	public void setPotionEffects(Player player, PotionEffect pe) {
		setPotionEffects(pe, Util.getFile(player));
	}

	/**
	 * Upserts one effect in the saved ActiveEffects list, matching by Id byte. The first entry
	 * whose Id equals the effect type's id is updated and written back through tl.a; otherwise a
	 * new compound is appended. For example, an entry with Id 1 and Amplifier 0, updated with type
	 * id 1, amplifier 2 and duration 600, becomes Amplifier 2, Duration 600 with no new entry.
	 * Only the first match is changed.
	 */
	public void setPotionEffects(PotionEffect pe, File file) {
		NBTTagCompound t = getNBTTagC(file);

		if (t == null)
			return;

		// Type 10 selects compound entries. getList yields an empty list when the key is absent,
		// so the loop is skipped and the effect is appended.
		NBTTagList tl = t.getList("ActiveEffects", 10);
		boolean done = false;
		for (int i = 0; i < tl.size(); i++) {
			NBTTagCompound tt = tl.getCompound(i);
			if (tt.getByte("Id") != pe.getType().getId())
				continue;
			done = true;
			tt.setByte("Ambient", (byte) (pe.isAmbient() ? 1 : 0));
			// Amplifier is narrowed to a byte, so values above 127 wrap: 200 is stored as -56.
			tt.setByte("Amplifier", (byte) pe.getAmplifier());
			tt.setInt("Duration", pe.getDuration());
			tt.setByte("ShowParticles", (byte) (pe.hasParticles() ? 1 : 0));
			tl.a(i, tt);
			break;
		}
		if (!done) {
			NBTTagCompound tt = new NBTTagCompound();
			tt.setByte("Ambient", (byte) (pe.isAmbient() ? 1 : 0));
			tt.setByte("Amplifier", (byte) pe.getAmplifier());
			tt.setInt("Duration", pe.getDuration());
			tt.setByte("Id", (byte) pe.getType().getId());
			tt.setByte("ShowParticles", (byte) (pe.hasParticles() ? 1 : 0));
			tl.add(tt);
		}
		// Sets the list back explicitly, so a newly created list ends up stored in the compound.
		t.set("ActiveEffects", tl);
		saveData(t, file);
	}

	/**
	 * Does nothing in this adapter.
	 */
	@Override
	public void relightChunk(Chunk chunk) {
	}

	/**
	 * Sends this one player a map-chunk packet for the chunk with mask 65535, all 16 low bits set.
	 * unloadChunk sends the same packet type with mask 0.
	 */
	@Override
	public void resendChunk(Chunk chunk, Player player) {
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutMapChunk(((CraftChunk) chunk).getHandle(), 65535));
	}

	@Override
	public void unloadChunk(Chunk chunk, Player player) {
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutMapChunk(((CraftChunk) chunk).getHandle(), 0));
	}

	/**
	 * Does nothing in this adapter.
	 */
	@Override
	public void updateCollisions(Player player, boolean nearTown, boolean hitBox) {
	}

	/**
	 * Sends a prepared scoreboard team packet to a single player's connection.
	 */
	public static void sendPacket(Player player, PacketPlayOutScoreboardTeam packet) {
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	/**
	 * Returns the inventory of a shulker box stored in an item's block-state meta. Null when there
	 * is no meta, the meta isn't BlockStateMeta, it holds no state, or the state isn't a
	 * ShulkerBox.
	 */
	@Override
	public Inventory getShulkerInv(ItemStack item) {
		ItemMeta im = item.getItemMeta();
		if (im == null)
			return null;
		if (!(im instanceof BlockStateMeta))
			return null;

		BlockStateMeta m = (BlockStateMeta) im;
		if (!m.hasBlockState())
			return null;
		if (m.getBlockState() == null)
			return null;
		if (!(m.getBlockState() instanceof ShulkerBox))
			return null;

		ShulkerBox shulker = (ShulkerBox) m.getBlockState();
		if (shulker.getInventory() == null)
			return null;

		return shulker.getInventory();
	}

	@Override
	public Inventory getShulkerInv(Block block) {
		// Null for any block whose state isn't a ShulkerBox.
		if (!(block.getState() instanceof ShulkerBox))
			return null;

		ShulkerBox shulker = (ShulkerBox) block.getState();
		if (shulker.getInventory() == null)
			return null;

		return shulker.getInventory();
	}

	/**
	 * Reads ticks lived from the saved file. Returns 0 for a null UUID, an unreadable file or an
	 * absent key.
	 */
	@Override
	public int getTickLived(UUID uuid) {
		if (uuid == null)
			return 0;

		NBTTagCompound t = getNBTTagC(uuid);

		if (t == null)
			return 0;

		// "Spigot.ticksLived" is looked up as one top-level key that contains a dot, not as a
		// nested compound.
		if (!t.hasKey("Spigot.ticksLived"))
			return 0;

		return t.getInt("Spigot.ticksLived");
	}

	/**
	 * Unlike the File overload, it checks that the file exists first and catches every exception,
	 * so any failure gives null.
	 */
	public NBTTagCompound getNBTTagC(UUID uuid) {
		File file = Util.getFile(uuid);

		if (!file.exists())
			return null;

		try {
			try (FileInputStream fis = new FileInputStream(file)) {
				return NBTCompressedStreamTools.a(fis);
			}
		} catch (Exception e) {
		}
		return null;

	}

	@Override
	public void showResurection(Player player) {
		// Runs the resurrection with no item, which then reaches CraftItemStack.asNMSCopy as null.
		showResurection(player, null);
	}

	/**
	 * Applies a totem-style resurrection to the live player. It records the TOTEM_OF_UNDYING use
	 * statistic and fires CriterionTriggers.B with the item, sets health to 1 and clears all
	 * effects. It then adds each configured effect whose duration is positive, converting seconds
	 * to ticks at 20 per second with amplifier 1; a regeneration setting of 45 gives 900 ticks.
	 * Finally it broadcasts entity status 35 through the entity's world.
	 */
	public void showResurection(Player player, ItemStack item) {

		EntityLiving el = ((CraftPlayer) player).getHandle();
		if (el instanceof EntityPlayer) {
			EntityPlayer entityplayer = (EntityPlayer) el;

			entityplayer.b(StatisticList.ITEM_USED.b(Items.TOTEM_OF_UNDYING));
			CriterionTriggers.B.a(entityplayer, CraftItemStack.asNMSCopy(item));
		}

		el.setHealth(1);
		el.removeAllEffects();
		if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0)
			el.addEffect(new MobEffect(MobEffects.REGENERATION, CMI.getInstance().getTotemManager().getRegenerationDuration() * 20, 1));

		if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0)
			el.addEffect(new MobEffect(MobEffects.FIRE_RESISTANCE, CMI.getInstance().getTotemManager().getFireResistanceDuration() * 20, 1));

		if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0)
			el.addEffect(new MobEffect(MobEffects.ABSORBTION, CMI.getInstance().getTotemManager().getAbsorbtionDuration() * 20, 1));

		el.world.broadcastEntityEffect(el, (byte) 35);
	}

	/**
	 * Sets one top-level key on a live entity: it saves the entity into a fresh compound, sets the
	 * key, and loads the compound back through f. Only String and Short values are written; for
	 * any other type the unchanged compound is loaded back.
	 */
	@Override
	public void setEntityTag(org.bukkit.entity.Entity entity, String key, Object value) {
		NBTTagCompound tag = new NBTTagCompound();
		Entity nms = ((CraftEntity) entity).getHandle();
		tag = nms.save(tag);

		if (value instanceof String) {
			tag.setString(key, (String) value);
		} else if (value instanceof Short)
			tag.setShort(key, (Short) value);

		nms.f(tag);
	}

	/**
	 * Removes one enchantment from the item's Enchantments NBT list. The entry's id is compared,
	 * ignoring case, with the enchantment key's string form, such as minecraft:sharpness, and only
	 * the first match is removed. Returns a new Bukkit item, or null when the item has no tag or
	 * no Enchantments key, nothing matched, or an exception occurred.
	 */
	@Override
	public ItemStack removeEnchantNbt(ItemStack item, Enchantment ench) {
		net.minecraft.server.v1_14_R1.ItemStack nmsitem = CraftItemStack.asNMSCopy(item);
		if (nmsitem == null)
			return null;

		try {
			String id = ench.getKey().toString();

			NBTTagCompound tag = nmsitem.getTag();
			boolean found = false;
			if (tag != null) {
				if (tag.hasKey("Enchantments")) {
					NBTTagList ntl = (NBTTagList) tag.getList("Enchantments", 10);

					for (int j = 0; j < ntl.size(); ++j) {
						NBTTagCompound t = ntl.getCompound(j);
						if (t.getString("id").equalsIgnoreCase(id)) {
							ntl.remove(j);
							found = true;
							break;
						}
					}
					if (found) {
						tag.set("Enchantments", ntl);
					}
					nmsitem.setTag(tag);
				}
			}
			if (!found)
				return null;

			return CraftItemStack.asBukkitCopy(nmsitem);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Stores a list of strings under a top-level tag of the item. A null list removes the key,
	 * while an empty list writes an empty list. A missing tag compound is created first. Returns
	 * the rebuilt Bukkit item, or null on failure.
	 */
	@Override
	public ItemStack setNBTList(ItemStack item, String tag, List<String> ls) {
		net.minecraft.server.v1_14_R1.ItemStack nmsitem = CraftItemStack.asNMSCopy(item);
		if (nmsitem == null)
			return null;

		try {
			NBTTagCompound nbtTagCompound = nmsitem.getTag();
			if (nbtTagCompound == null)
				nbtTagCompound = new NBTTagCompound();

			NBTTagList nbtTagList = new NBTTagList();
			if (ls != null)
				for (String one : ls) {
					nbtTagList.add(new NBTTagString(one));
				}

			if (ls == null) {
				nbtTagCompound.remove(tag);
			} else {
				nbtTagCompound.set(tag, nbtTagList);
			}

			nmsitem.setTag(nbtTagCompound);
			return CraftItemStack.asBukkitCopy(nmsitem);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * God mode is Bukkit's invulnerable flag; the method returns false only for a null player.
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
	 * Sets lastSentExp to -1, a value no non-negative experience total equals, so the stored
	 * last-sent value no longer matches the player's current one.
	 */
	@Override
	public void updateExpBar(Player player) {
		((CraftPlayer) player).getHandle().lastSentExp = -1;
	}

	@Override
	public Command getCommand(String command) {
		// Looks the name up in the server's command map.
		return ((CraftServer) Bukkit.getServer()).getCommandMap().getCommand(command);
	}

	/**
	 * Builds an invisible marker armor stand without adding it to the world, for packet-only
	 * holograms. Both text and item lines drop 0.45 in y. Item lines are also small, moved +0.05
	 * in x and -0.2 in z, and get a posed right arm. For example, an item line at (10, 64, 5)
	 * lands at (10.05, 63.55, 4.8).
	 */
	private static EntityArmorStand createStand(Location loc, String name, boolean isItem) {
		double y = 0;
		double at = loc.getX();
		double dt = loc.getZ();
		if (isItem) {
			y = loc.getY() - 0.45;
			at += 0.05;
			dt -= 0.2;
		} else {
			y = loc.getY() - 0.45;
		}
		EntityArmorStand stand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), at, y, dt);

		stand.setInvisible(true);
		stand.setArms(false);
		stand.setMarker(true);
		stand.setNoGravity(true);
		stand.setBasePlate(false);
		stand.setSmall(isItem);

		if (isItem) {
			stand.setRightArmPose(new Vector3f(-15F, -45, 0F));
		}

		// The name is set whenever it is non-empty, but it is shown only when something remains
		// after both stripping colours and removing spaces. A name of only spaces is stored but
		// hidden.
		if (name != null && !name.isEmpty()) {
			stand.setCustomName(new ChatComponentText(CMIChatColor.translateAlternateColorCodes(name)));
			if (!CMIChatColor.stripColor(name).isEmpty() && !name.replace(" ", "").isEmpty())
				stand.setCustomNameVisible(true);
			else
				stand.setCustomNameVisible(false);
		} else {
			stand.setCustomNameVisible(false);
		}
		return stand;
	}

	/**
	 * Shows a hologram line to one player by sending a spawn packet (type argument 78), the
	 * stand's metadata and, for item lines, a main-hand equipment packet. Returns a CMIDataWatcher
	 * holding the id, the stand and the line type (staticIcon for items, plainText otherwise), or
	 * null if a send throws. The stand is kept inside the watcher so updateHologram can change and
	 * re-send it.
	 */
	@Override
	public CMIDataWatcher spawnHologram(Player player, Location loc, String name, ItemStack item) {

		EntityArmorStand as = createStand(loc, name, item != null);

		CraftPlayer cPlayer = (CraftPlayer) player;

		try {
			cPlayer.getHandle().playerConnection.sendPacket(new PacketPlayOutSpawnEntity(as, 78));
			try {
				cPlayer.getHandle().playerConnection.sendPacket(new PacketPlayOutEntityMetadata(as.getId(), as.getDataWatcher(), false));
				if (item != null) {
					PacketPlayOutEntityEquipment p1 = new PacketPlayOutEntityEquipment(as.getId(), EnumItemSlot.MAINHAND, CraftItemStack.asNMSCopy(item));
					cPlayer.getHandle().playerConnection.sendPacket(p1);
				}
				return new CMIDataWatcher(as.getId(), as, item != null ? CMIHoloLineType.staticIcon : CMIHoloLineType.plainText);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Spawns an invisible, client-only click target for one player. Item lines use a silent,
	 * AI-less magma cube of size 2 at y-0.45 and z-0.2. Other lines use a small armor stand at
	 * y-0.35; a CMIHologram taller than 1.7 instead gets a full-size stand at y-0.75. The entity
	 * is registered in PacketHandler.fakeEntities under its id together with holo and player, and
	 * the FakeInfo is returned, or null on failure.
	 */
	@Override
	public FakeInfo spawnClickable(Player player, Location loc, Object holo, boolean isItem) {
		try {
			if (isItem) {
				EntitySlime as = new EntitySlime(EntityTypes.MAGMA_CUBE, ((CraftWorld) loc.getWorld()).getHandle());
				as.setInvisible(true);
				as.setNoGravity(true);
				as.setNoAI(true);
				as.setSize(2, true);
				as.setLocation(loc.getX(), loc.getY() - 0.45, loc.getZ() - 0.2, 0, 0);
				as.setCustomNameVisible(false);
				as.setSilent(true);

				PacketPlayOutSpawnEntityLiving p3 = new PacketPlayOutSpawnEntityLiving(as);
				((CraftPlayer) player).getHandle().playerConnection.sendPacket(p3);

				FakeInfo fi = new FakeInfo().setObj(holo).setPlayer(player).setId(as.getId());
				fi.setEntity(as);

				PacketHandler.fakeEntities.put(as.getId(), fi);
				return fi;
			}

			EntityArmorStand mainStand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY() - 0.35D, loc.getZ());
			mainStand.setInvisible(true);
			mainStand.setArms(false);
			mainStand.setNoGravity(true);
			mainStand.setBasePlate(false);

			if (holo instanceof CMIHologram) {
				if (((CMIHologram) holo).getHeight() > 1.7) {
					mainStand.setSmall(false);
					// This call replaces the position given to the constructor, so the taller case
					// sits 0.4 lower than the default.
					mainStand.setLocation(loc.getX(), loc.getY() - 0.75, loc.getZ(), 0, 0);
				} else
					mainStand.setSmall(true);
			} else
				mainStand.setSmall(true);

			mainStand.setCustomNameVisible(false);

			PacketPlayOutSpawnEntityLiving p3 = new PacketPlayOutSpawnEntityLiving(mainStand);
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(p3);

			FakeInfo fi = new FakeInfo().setObj(holo).setPlayer(player).setId(mainStand.getId());
			fi.setEntity(mainStand);

			PacketHandler.fakeEntities.put(mainStand.getId(), fi);
			return fi;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Destroys a single client-side entity by id for this player, whatever kind it was; a null id
	 * is ignored.
	 */
	@Override
	public void removeHologram(Player player, Integer id) {
		if (id == null)
			return;
		CraftPlayer cPlayer = (CraftPlayer) player;
		try {
			cPlayer.getHandle().playerConnection.sendPacket(new PacketPlayOutEntityDestroy(new int[] { id }));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Changes the stand kept in the watcher, then re-sends its metadata and main-hand equipment to
	 * the player. The name is hidden when it is null, empty, only colour codes or only spaces, and
	 * shown otherwise. Equipment is always sent, using the NMS form of the given item even when no
	 * item is passed.
	 */
	@Override
	public void updateHologram(Player player, CMIDataWatcher dw, String name, ItemStack item) {
		if (dw == null)
			return;
		EntityArmorStand stand = (EntityArmorStand) dw.getStand();

		if (name != null && !name.isEmpty()) {
			if (CMIChatColor.stripColor(name).isEmpty() || name.replace(" ", "").isEmpty())
				stand.setCustomNameVisible(false);
			else if (!CMIChatColor.stripColor(name).isEmpty() || !name.replace(" ", "").isEmpty())
				stand.setCustomNameVisible(true);
			else
				stand.setCustomNameVisible(false);
		} else {
			stand.setCustomNameVisible(false);
		}

		// The name is set raw, without the colour translation createStand applies.
		stand.setCustomName(new ChatComponentText(name));

		PacketPlayOutEntityMetadata p2 = new PacketPlayOutEntityMetadata(dw.getId(), stand.getDataWatcher(), true);
		CraftPlayer cPlayer = (CraftPlayer) player;
		try {
			cPlayer.getHandle().playerConnection.sendPacket(p2);
			PacketPlayOutEntityEquipment p1 = new PacketPlayOutEntityEquipment(dw.getId(), EnumItemSlot.MAINHAND, CraftItemStack.asNMSCopy(item));
			cPlayer.getHandle().playerConnection.sendPacket(p1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack icon) {
		// Delegates with test set to false.
		return makeFloatingIcon(player, loc, icon, false);
	}

	/**
	 * Shows a floating item to one player without adding it to the world. The packets go out in
	 * order: spawn, full metadata, then a zero velocity so the icon stays in place. The returned
	 * watcher holds the entity's data watcher, not the entity, with type icon.
	 */
	@Override
	public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack icon, boolean test) {
		EntityPlayer cPlayer = ((CraftPlayer) player).getHandle();

		EntityItem ei = new EntityItem(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ());
		ei.setItemStack(CraftItemStack.asNMSCopy(icon));
		ei.setPosition(loc.getX(), loc.getY(), loc.getZ());
		ei.setNoGravity(true);

		PacketPlayOutEntityVelocity p4 = new PacketPlayOutEntityVelocity(ei.getId(), new Vec3D(0, 0, 0));
		PacketPlayOutSpawnEntity p = new PacketPlayOutSpawnEntity(ei);
		cPlayer.playerConnection.sendPacket(p);
		PacketPlayOutEntityMetadata p2 = new PacketPlayOutEntityMetadata(ei.getId(), ei.getDataWatcher(), true);
		cPlayer.playerConnection.sendPacket(p2);
		cPlayer.playerConnection.sendPacket(p4);
		return new CMIDataWatcher(ei.getId(), ei.getDataWatcher(), CMIHoloLineType.icon);
	}

	/**
	 * Removes every textures property from the player's profile and re-sends the player to
	 * viewers. Returns false only for a null player.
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
	 * Re-sends a player's tab entry, body, equipment, effects and state, so profile or name
	 * changes reach clients without a relog. When the user's tag name differs from the real name,
	 * a second entity carrying the translated tag and the real profile properties is used only for
	 * the tab ADD packet. The packets are built once and shared by all receivers. The player gets
	 * a respawn and position packet into the same dimension, and follow-up state on the next task.
	 * Other players who can see them get the tab packets, a destroy and respawn only within
	 * tracking range, then equipment one tick later.
	 */
	@Override
	public void updatePlayerViaPackets(Player player) {
		CraftPlayer cPlayer = ((CraftPlayer) player);

		CMIUser user = CMI.getInstance().getPlayerManager().getUser(player);
		if (user == null)
			return;

		EntityPlayer fake = null;
		if (!user.getTagName().equals(player.getName())) {
			MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
			GameProfile profile = new GameProfile(player.getUniqueId(), CMIChatColor.translate(user.getTagName()));
			profile.getProperties().putAll(cPlayer.getHandle().getProfile().getProperties());

			WorldServer world = server.getWorldServer(cPlayer.getHandle().dimension);
			fake = new EntityPlayer(server, world, profile, new PlayerInteractManager(world));

			// The fake entry reuses the real player's entity id
			((CraftEntity) fake.getBukkitEntity()).getHandle().e(player.getEntityId());

		}

		CraftPlayer craftPlayer = (CraftPlayer) player;
		EntityPlayer pl = craftPlayer.getHandle();
		int id = ((CraftPlayer) player).getEntityId();
		PacketPlayOutPlayerInfo p53 = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, new EntityPlayer[] { pl });
		PacketPlayOutPlayerInfo p52 = null;

		if (fake != null)
			p52 = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, fake);
		else
			p52 = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, new EntityPlayer[] { pl });

		PacketPlayOutEntityDestroy p63 = new PacketPlayOutEntityDestroy(new int[] { id });
		PacketPlayOutNamedEntitySpawn p43 = new PacketPlayOutNamedEntitySpawn(pl);

		PacketPlayOutEntityEquipment p1 = new PacketPlayOutEntityEquipment(id, EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Helmet)));
		PacketPlayOutEntityEquipment p2 = new PacketPlayOutEntityEquipment(id, EnumItemSlot.CHEST, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.ChestPlate)));
		PacketPlayOutEntityEquipment p3 = new PacketPlayOutEntityEquipment(id, EnumItemSlot.LEGS, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Pants)));
		PacketPlayOutEntityEquipment p4 = new PacketPlayOutEntityEquipment(id, EnumItemSlot.FEET, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.Boots)));
		PacketPlayOutEntityEquipment p5 = new PacketPlayOutEntityEquipment(id, EnumItemSlot.MAINHAND, CraftItemStack.asNMSCopy(user.getItemInHand()));
		PacketPlayOutEntityEquipment p6 = new PacketPlayOutEntityEquipment(id, EnumItemSlot.OFFHAND, CraftItemStack.asNMSCopy(user.getItemInOffHand()));
		PacketPlayOutEntityMetadata p7 = new PacketPlayOutEntityMetadata(id, craftPlayer.getHandle().getDataWatcher(), true);
		PacketPlayOutAbilities p8 = new PacketPlayOutAbilities(craftPlayer.getHandle().abilities);

		PacketPlayOutMount p9 = null;
		if (player.getVehicle() != null)
			p9 = new PacketPlayOutMount(((CraftEntity) player.getVehicle()).getHandle());

		// The world falls back in order: the player's world, a lookup by its UID, and finally the
		// first loaded world.
		CraftWorld world = (CraftWorld) player.getWorld();
		if (world == null) {
			world = (CraftWorld) Bukkit.getWorld(player.getWorld().getUID());
			if (world == null)
				world = (CraftWorld) Bukkit.getWorlds().get(0);
		}

		world.getHandle();
		// Environments other than NORMAL, NETHER and THE_END keep OVERWORLD.
		DimensionManager dim = DimensionManager.OVERWORLD;

		switch (player.getWorld().getEnvironment()) {
		case NORMAL:
			dim = DimensionManager.OVERWORLD;
			break;
		case NETHER:
			dim = DimensionManager.NETHER;
			break;
		case THE_END:
			dim = DimensionManager.THE_END;
			break;
		default:
			break;

		}

		for (Player pl2 : Bukkit.getOnlinePlayers()) {
			PlayerConnection conn = ((CraftPlayer) pl2).getHandle().playerConnection;

			if (pl2 == player) {
				// The flying state is captured before the respawn packet goes out and is reapplied
				// in the deferred task.
				boolean fly = player.isFlying();
				conn.sendPacket(p53);
				conn.sendPacket(p52);

				Location l = player.getLocation();
				// The respawn keeps the same dimension, world type and game mode. The position
				// packet carries an empty relative-flag set with teleport id 0, which puts the
				// player back at their exact location and view.
				PacketPlayOutRespawn re = new PacketPlayOutRespawn(dim, craftPlayer.getHandle().getWorld().worldData.getType(), EnumGamemode.getById(player.getGameMode().getValue()));
				HashSet<PacketPlayOutPosition.EnumPlayerTeleportFlags> set = new HashSet<PacketPlayOutPosition.EnumPlayerTeleportFlags>();
				PacketPlayOutPosition p12 = new PacketPlayOutPosition(l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch(), set, 0);
				conn.sendPacket(re);
				conn.sendPacket(p12);

				for (MobEffect eff : craftPlayer.getHandle().getEffects()) {
					conn.sendPacket(new PacketPlayOutEntityEffect(id, eff));
				}

				conn.sendPacket(new PacketPlayOutUpdateHealth((float) player.getHealth(), player.getFoodLevel(), player.getSaturation()));

				if (p9 != null) {
					conn.sendPacket(p9);
				}
				conn.sendPacket(p7);
				conn.sendPacket(p8);

				// Deferred to the scheduler so flight, the experience bar and operator permissions
				// are restored after the packets above have been queued.
				CMIScheduler.runTask(() -> {
					if (fly) {
						player.setAllowFlight(true);
						player.setFlying(true);
					}
					updateExpBar(player);
					if (player.isOp()) {
						((CraftServer) Bukkit.getServer()).getHandle().addOp(cPlayer.getProfile());
						cPlayer.recalculatePermissions();
					}

				});
			} else if (pl2.canSee(player)) {
				conn.sendPacket(p53);
				conn.sendPacket(p52);

				// The destroy and named-spawn pair is sent only to viewers closer than the world's
				// player tracking range.
				if (CMI.getInstance().getUtilManager().getDistance(pl2.getLocation(), player.getLocation()) < CMI.getInstance().getUtilManager().getPlayerTrackingRange(player.getWorld())) {
					conn.sendPacket(p63);
					conn.sendPacket(p43);
				}

				if (p9 != null) {
					conn.sendPacket(p9);
				}

				conn.sendPacket(p7);

				// Equipment is delayed one tick so it follows the re-spawned body.
				CMIScheduler.runTaskLater(() -> {
					conn.sendPacket(p1);
					conn.sendPacket(p2);
					conn.sendPacket(p3);
					conn.sendPacket(p4);
					conn.sendPacket(p5);
					conn.sendPacket(p6);
				}, 1L);

			}
		}
	}

	/**
	 * Maps a Bukkit Effect to a CMIParticle by name and plays it with amount 0 and speed 1.
	 * fromBGR takes blue, green and red in that order, so the AWT colour's RGB is kept unchanged.
	 */
	@Override
	public void playEffect(Player player, Location particleLocation, Effect particleEffect, Color color) {
		CMIEffectManager.CMIParticle cmiParticle = CMIEffectManager.CMIParticle.getCMIParticle(particleEffect.name());
		CMIEffect ce = new CMIEffect(cmiParticle);
		ce.setAmount(0);
		ce.setSpeed(1);
		ce.setColor(org.bukkit.Color.fromBGR(color.getBlue(), color.getGreen(), color.getRed()));
		playEffect(player, particleLocation, ce);
	}

	/**
	 * Same name-based mapping, with caller-supplied offset, speed and count.
	 */
	@Override
	public void playEffect(Player player, Location particleLocation, Effect particleEffect, float offset_x, float offset_y, float offset_z, float speed, int particleCount) {

		CMIEffectManager.CMIParticle cmiParticle = CMIEffectManager.CMIParticle.getCMIParticle(particleEffect.name());
		CMIEffect ce = new CMIEffect(cmiParticle);
		ce.setAmount(particleCount);
		ce.setOffset(new Vector(offset_x, offset_y, offset_z));
		ce.setSpeed(speed);

		playEffect(player, particleLocation, ce);
	}

	/**
	 * Same as the overload above, but the CMIParticle is given directly instead of being mapped
	 * from an Effect name.
	 */
	@Override
	public void playEffect(Player player, Location particleLocation, CMIEffectManager.CMIParticle cmiParticle, float offset_x, float offset_y, float offset_z, float speed, int particleCount) {
		CMIEffect ce = new CMIEffect(cmiParticle);
		ce.setAmount(particleCount);
		ce.setOffset(new Vector(offset_x, offset_y, offset_z));
		ce.setSpeed(speed);
		playEffect(player, particleLocation, ce);
	}

	/**
	 * Sends one particle packet to one player. It returns silently for a null location, effect or
	 * world, a non-particle or unmapped effect, a missing connection, or a location in another
	 * world. Only REDSTONE gets data: DustOptions from the effect's colour and size. Coordinates,
	 * offsets and speed are narrowed to float and the amount to int.
	 */
	@Override
	public void playEffect(Player player, Location particleLocation, CMIEffect effect) {
		if (particleLocation == null || effect == null || particleLocation.getWorld() == null)
			return;

		CMIEffectManager.CMIParticle particle = effect.getParticle();
		if (particle == null)
			return;
		if (!particle.isParticle())
			return;

		Particle origPart = particle.getParticle();
		if (origPart == null)
			return;

		Object data = null;

		if (origPart.toString().equalsIgnoreCase("REDSTONE"))
			data = new Particle.DustOptions(effect.getColor(), effect.getSize());

		PacketPlayOutWorldParticles particlePacket = new PacketPlayOutWorldParticles(CraftParticle.toNMS(origPart, data), true,
		    (float) particleLocation.getX(), (float) particleLocation.getY(), (float) particleLocation.getZ(),
		    (float) effect.getOffset().getX(), (float) effect.getOffset().getY(), (float) effect.getOffset().getZ(),
		    (float) effect.getSpeed(), (int) effect.getAmount());

		CraftPlayer pl = (CraftPlayer) player;
		if (pl.getHandle().playerConnection == null)
			return;

		if (!particleLocation.getWorld().equals(pl.getWorld()))
			return;

		pl.getHandle().playerConnection.sendPacket(particlePacket);
	}

	/**
	 * Moves a living player to a location, returning false when health is 0 or the player is dead,
	 * when there is no connection, or when the handle reports isVehicle. It dismounts the player
	 * and closes any open container other than the default one. Within the same world it teleports
	 * through the connection; otherwise moveToWorld carries the player to the dimension matched
	 * from the target's environment.
	 */
	@Override
	public boolean forceTeleport(Player player, Location toLocation) {

		EntityPlayer cPlayer = ((CraftPlayer) player).getHandle();

		if (cPlayer.getHealth() == 0 || cPlayer.dead)
			return false;

		if (cPlayer.playerConnection == null)
			return false;

		if (cPlayer.isVehicle()) {
			return false;
		}

		Location locationBeforeTeleport = player.getLocation();

		Location locationAfterTeleport = toLocation;

		cPlayer.stopRiding();

		WorldServer fromWorld = ((CraftWorld) locationBeforeTeleport.getWorld()).getHandle();
		WorldServer toWorld = ((CraftWorld) locationAfterTeleport.getWorld()).getHandle();
		World uWorld = Bukkit.getWorld(locationAfterTeleport.getWorld().getUID());

		// If the target world isn't loaded, the first loaded world's handle is used for the
		// comparison, while the location still names the original world.
		if (uWorld == null) {
			toWorld = ((CraftWorld) Bukkit.getWorlds().get(0)).getHandle();
		} else
			toWorld = ((CraftWorld) uWorld).getHandle();

		if (((CraftPlayer) player).getHandle().activeContainer != ((CraftPlayer) player).getHandle().defaultContainer)
			((CraftPlayer) player).getHandle().closeInventory();

		// Compares handle references, so two different WorldServer objects always take the
		// cross-world branch.
		if (fromWorld == toWorld) {
			cPlayer.playerConnection.teleport(locationAfterTeleport);
		} else {

			DimensionManager dim = DimensionManager.OVERWORLD;

			switch (locationAfterTeleport.getWorld().getEnvironment()) {
			case NORMAL:
				dim = DimensionManager.OVERWORLD;
				break;
			case NETHER:
				dim = DimensionManager.NETHER;
				break;
			case THE_END:
				dim = DimensionManager.THE_END;
				break;
			default:
				break;

			}
			
			((CraftServer) Bukkit.getServer()).getHandle().moveToWorld(cPlayer, dim, true, locationAfterTeleport, true);
		}

		return true;
	}

	/**
	 * Fills the hit box with the bounding box of the block's collision shape. Air and empty shapes
	 * get min (1,1,1) and max (0,0,0), an inverted box that contains no point. If the direct
	 * lookup throws, the reflective path is tried; if that also fails, both traces are printed and
	 * c keeps its previous bounds. A NoSuchMethodError also returns c unchanged.
	 */
	@Override
	public CMIHitBox getBlockHitBox(CMIHitBox c) {
		try {
			Block block = c.getBlock();
			if (block == null)
				return c;

			BlockPosition bp = new BlockPosition(block.getX(), block.getY(), block.getZ());
			WorldServer nms = ((CraftWorld) block.getWorld()).getHandle();

			if (CMIMaterial.isAir(block.getType())) {
				c.setMin(new Vector(1, 1, 1));
				c.setMax(new Vector(0, 0, 0));
				return c;
			}

			VoxelShape vs;
			try {
				vs = nms.getType(bp).getCollisionShape(nms, bp);
				if (vs.isEmpty()) {
					c.setMin(new Vector(1, 1, 1));
					c.setMax(new Vector(0, 0, 0));
				} else {
					AxisAlignedBB t = vs.getBoundingBox();
					c.setMin(new Vector(t.a(EnumDirection.EnumAxis.X), t.a(EnumDirection.EnumAxis.Y), t.a(EnumDirection.EnumAxis.Z)));
					c.setMax(new Vector(t.b(EnumDirection.EnumAxis.X), t.b(EnumDirection.EnumAxis.Y), t.b(EnumDirection.EnumAxis.Z)));
				}
			} catch (Exception e) {
				// Fall back to resolving the shape reflectively
				try {
					IBlockData adp = nms.getType(bp);
					Object vs2 = adp.getClass().getMethod("g", nms.getClass(), bp.getClass()).invoke(adp, nms, bp);
					AxisAlignedBB ad = (AxisAlignedBB) vs2.getClass().getMethod("a").invoke(vs2);
					c.setMin(new Vector(ad.a(EnumDirection.EnumAxis.X), ad.a(EnumDirection.EnumAxis.Y), ad.a(EnumDirection.EnumAxis.Z)));
					c.setMax(new Vector(ad.b(EnumDirection.EnumAxis.X), ad.b(EnumDirection.EnumAxis.Y), ad.b(EnumDirection.EnumAxis.Z)));
				} catch (Exception e1) {
					e1.printStackTrace();
					e.printStackTrace();
				}
			}
		} catch (NoSuchMethodError ex) {
		}
		return c;
	}

	/**
	 * Copies the entity's bounding box from its handle into the hit box. A null entity gets the
	 * same inverted (1,1,1) to (0,0,0) empty box used for blocks.
	 */
	@Override
	public CMIHitBox getEntityHitBox(CMIHitBox c) {
		try {
			org.bukkit.entity.Entity entity = c.getEntity();
			if (entity == null) {
				c.setMin(new Vector(1, 1, 1));
				c.setMax(new Vector(0, 0, 0));
				return c;
			}

			AxisAlignedBB nms = ((CraftEntity) entity).getHandle().getBoundingBox();

			c.setMin(new Vector(nms.minX, nms.minY, nms.minZ));
			c.setMax(new Vector(nms.maxX, nms.maxY, nms.maxZ));
		} catch (NoSuchMethodError ex) {
		}
		return c;
	}

	/**
	 * Finds the block the player looks at, with distance clamped to 1..120: 0 becomes 1 and 500
	 * becomes 120. The ray starts at eye height along the look direction and hits liquids only
	 * when liquid is true. When the trace hits nothing, getTargetBlock with a null transparent set
	 * supplies the block instead.
	 */
	@Override
	public Block getBlockLookingAt(Player player, int distance, boolean liquid) {
		if (player == null)
			return null;

		if (distance < 1)
			distance = 1;

		if (distance > 120)
			distance = 120;

		Location eye = player.getLocation().clone().add(0, player.getEyeHeight(), 0);
		Vector step = eye.getDirection().normalize().multiply(distance);

		RayTraceResult rayTraceResult = ((CraftWorld) player.getWorld()).rayTraceBlocks(eye, step, distance, liquid ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);

		Block block = null;
		if (rayTraceResult == null)
			block = player.getTargetBlock(null, distance);
		else
			block = rayTraceResult.getHitBlock();

		return block;
	}

	/**
	 * Traces between two points using collider shapes, with fluids counted only when liquid is
	 * true and no entity context. Returns the hit block, or null when the converted result is
	 * null.
	 */
	@Override
	public Block getBlockLookingAt(World world, org.bukkit.util.Vector first, org.bukkit.util.Vector second, boolean liquid) {

		CraftWorld cworld = (CraftWorld) world;

		RayTrace trace = new RayTrace(
		    new Vec3D(first.getX(), first.getY(), first.getZ()),
		    new Vec3D(second.getX(), second.getY(), second.getZ()),
		    RayTrace.BlockCollisionOption.COLLIDER,
		    liquid ? RayTrace.FluidCollisionOption.ANY : RayTrace.FluidCollisionOption.NONE,
		    null);

		RayTraceResult rayTraceResult = CraftRayTraceResult.fromNMS(cworld, cworld.getHandle().rayTrace(trace));

		return rayTraceResult == null ? null : rayTraceResult.getHitBlock();
	}
}
