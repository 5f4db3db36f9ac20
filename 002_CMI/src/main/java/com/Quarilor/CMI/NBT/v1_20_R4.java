/*
 * Implements the NMS interface for one CraftBukkit server build by casting Bukkit objects to their
 * server classes. One group of methods works on offline player data. getPlayer builds a server
 * player from a GameProfile and loads its saved file, and getNBTTagC and saveData read and rewrite
 * compressed player files for location, potion effects and ticks lived. A second group shows
 * holograms and floating icons to one player through spawn, metadata, equipment and destroy
 * packets, with a CMIDataWatcher carrying the entity id and entity between calls. The rest
 * refreshes players through packets and handles teleports, hit boxes and ray traces; the only
 * instance state is the informed flag.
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
import net.minecraft.network.protocol.Packet;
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
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.stats.StatisticList;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.EnumMainHand;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.entity.item.EntityItem;
import net.minecraft.world.entity.player.EnumChatVisibility;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.RayTrace;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.MovingObjectPosition;
import net.minecraft.world.phys.Vec3D;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.phys.shapes.VoxelShapeCollision;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.EntityEffect;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.CommandMap;
import org.bukkit.craftbukkit.v1_20_R4.CraftServer;
import org.bukkit.craftbukkit.v1_20_R4.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftArmorStand;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R4.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_20_R4.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_20_R4.util.CraftRayTraceResult;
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
 * Every method reaches server internals by casting to CraftServer, CraftPlayer, CraftWorld or
 * CraftEntity, so passing objects from another server implementation ends in a ClassCastException.
 */
public class v1_20_R4 implements NMS {

	/**
	 * Builds a Bukkit Player for an offline user from a new GameProfile and the user's saved file.
	 * It returns null for fake accounts, for a missing or unreadable file, for a null Bukkit
	 * entity, or after printing any Throwable.
	 */
	@Override
	public Player getPlayer(CMIUser user) {

		// If server is not loaded yet
		if (!CMI.getInstance().isServerLoaded())
			return null;

		try {

			if (user.isFakeAccount())
				return null;

			// The saved data file must exist and be readable, because loadData below fills the
			// player from it.
			File f = Util.getFile(user.getUniqueId());
			if (!f.canRead() || !f.exists())
				return null;

			MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
			GameProfile player = new com.mojang.authlib.GameProfile(user.getUniqueId(), user.getName(false));

			WorldServer worldServer = server.I();
			// The EntityPlayer constructor requires a ClientInformation, so a fixed one is built
			// here.
			ClientInformation cli = new ClientInformation("EN", 3, EnumChatVisibility.a, true, 0, EnumMainHand.a, false, false);

			EntityPlayer entityPlayer = new EntityPlayer(server, worldServer, player, cli);
			Player target = entityPlayer.getBukkitEntity();

			if (target == null)
				return null;

			target.loadData();
			try {
				// The handle moves into the logout world only when that world differs from the
				// loaded one and the loaded coordinates lie within 1 block of the logout point.
				// For example, logout at (10,64,10) and a loaded position of (10.5,64,10) give
				// distance 0.5, so spawnIn runs. Errors are printed and the player is still
				// returned.
				Location loc = user.getLogOutLocation();
				if (loc != null && loc.getWorld() != null && !loc.getWorld().equals(target.getWorld())) {
					if (target.getLocation().toVector().distance(loc.toVector()) < 1) {
						entityPlayer.spawnIn(((CraftWorld) loc.getWorld()).getHandle());
					}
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
	 * Each call builds a new server player for the plugin's fake user UUID and name, grants it
	 * operator status and returns its Bukkit entity. It returns null after printing any exception.
	 */
	@Override
	public Player createFakeOperator() {
		try {
			GameProfile gameProfile = new GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(), CMI.getInstance().getPlayerManager().getFakeUserName());
			MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
			WorldServer worldServer = server.I();
			ClientInformation cli = new ClientInformation("EN", 3, EnumChatVisibility.a, true, 0, EnumMainHand.a, false, false);
			EntityPlayer entityPlayer = new EntityPlayer(server, worldServer, gameProfile, cli);
			Player fop = entityPlayer.getBukkitEntity();
			fop.setOp(true);
			return fop;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns early for null or online players and when the handle or its world is null. Otherwise
	 * the handle goes to its world with a removal reason, is removed from the server list field l
	 * and from the scoreboard manager. Any Throwable is swallowed without logging.
	 */
	@Override
	public void unloadData(Player p) {

		try {
			if (p == null || p.isOnline())
				return;
			EntityPlayer ep = ((CraftPlayer) p).getHandle();
			if (ep == null) {
				return;
			}

			WorldServer ws = ep.z();
			if (ws == null)
				return;
			ws.a(ep, Entity.RemovalReason.c);
			ep.Q().a();
			((MinecraftServer) ((CraftServer) Bukkit.getServer()).getServer()).ah().l.remove(ep);
			((CraftServer) Bukkit.getServer()).getScoreboardManager().removePlayer(ep.getBukkitEntity());
		} catch (Throwable e) {
		}

	}

	/**
	 * Reads a compressed NBT file with the limiter from NBTReadLimiter.a(). A missing, unreadable
	 * or corrupt file prints the error and yields null, and every caller in this class treats null
	 * as nothing to do or a default result.
	 */
	public NBTTagCompound getNBTTagC(File file) {
		NBTTagCompound nbttagcompound = null;
		try {
			nbttagcompound = NBTCompressedStreamTools.a(file.toPath(), NBTReadLimiter.a());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return nbttagcompound;
	}

	/**
	 * Resolves the player's file by UUID. A file that does not exist returns null without
	 * printing, unlike the File overload.
	 */
	public NBTTagCompound getNBTTagC(UUID uuid) {
		File file = Util.getFile(uuid);
		if (!file.exists())
			return null;
		return getNBTTagC(file);
	}

	/**
	 * Rebuilds the world UUID from its two stored halves, most significant first as
	 * UUID(long,long) expects, and asks the util manager for that world's name.
	 */
	@Override
	public String getWorldName(File f) {
		NBTTagCompound nbttagcompound = getNBTTagC(f);
		if (nbttagcompound == null)
			return null;

		UUID uuid = new UUID(getUUIDWorldMost(nbttagcompound), getUUIDWorldLeast(nbttagcompound));
		return CMI.getInstance().getUtilManager().getWorldName(uuid);
	}

	/**
	 * Rewrites the saved location in the given file and writes nothing when the file cannot be
	 * read.
	 */
	@Override
	public void setMiscLocation(File file, Location loc) {

		NBTTagCompound nbttagcompound = getNBTTagC(file);
		if (nbttagcompound == null)
			return;

		nbttagcompound = setMiscLocation(loc, nbttagcompound);
		saveData(nbttagcompound, file);
	}

	/**
	 * Online players are left unchanged. For offline ones the file is read by UUID and written
	 * back through Util.getFile(Player).
	 */
	@Override
	public void setMiscLocation(Player p, Location loc) {

		if (p.isOnline())
			return;

		NBTTagCompound nbttagcompound = getNBTTagC(p.getUniqueId());
		if (nbttagcompound == null)
			return;

		nbttagcompound = setMiscLocation(loc, nbttagcompound);
		saveData(nbttagcompound, p);
	}

	/**
	 * Stores Dimension as an int, whereas setMiscLocation stores a string under the same key.
	 */
	private static NBTTagCompound setDimension(NBTTagCompound nbttagcompound, int dim) {
		nbttagcompound.a("Dimension", dim);
		return nbttagcompound;
	}

	/**
	 * Splits the world UUID into two 64-bit halves under WorldUUIDLeast and WorldUUIDMost, the
	 * layout getUUIDWorldMost and getUUIDWorldLeast read back.
	 */
	private static NBTTagCompound setLocationWorld(NBTTagCompound nbttagcompound, long least, long most) {
		nbttagcompound.a("WorldUUIDLeast", least);
		nbttagcompound.a("WorldUUIDMost", most);
		return nbttagcompound;
	}

	public static String getName(NBTTagCompound nbttagcompound) {
		return nbttagcompound.p("bukkit").l("lastKnownName");
	}

	/**
	 * Bukkit.getWorld returns null when no loaded world has the stored UUID.
	 */
	public static World getLocationWorld(NBTTagCompound nbttagcompound) {
		return Bukkit.getWorld(new UUID(getUUIDWorldMost(nbttagcompound), getUUIDWorldLeast(nbttagcompound)));
	}

	private static long getUUIDWorldMost(NBTTagCompound nbttagcompound) {
		return nbttagcompound.i("WorldUUIDMost");
	}

	private static long getUUIDWorldLeast(NBTTagCompound nbttagcompound) {
		return nbttagcompound.i("WorldUUIDLeast");
	}

	/**
	 * Writes the world UUID, dimension, position and rotation into the same compound and returns
	 * it. loc and its world must be non-null, because getWorld() is dereferenced.
	 */
	public NBTTagCompound setMiscLocation(Location loc, NBTTagCompound nbttagcompound) {

		nbttagcompound = setLocationWorld(nbttagcompound, loc.getWorld().getUID().getLeastSignificantBits(), loc.getWorld().getUID().getMostSignificantBits());

		// The value is built from the Bukkit environment enum name, so a NORMAL world gives
		// minecraft:NORMAL.
		nbttagcompound.a("Dimension", "minecraft:" + loc.getWorld().getEnvironment().name());

		nbttagcompound = setLocationPosition(nbttagcompound, loc.getX(), loc.getY(), loc.getZ());
		nbttagcompound = setLocationView(nbttagcompound, loc.getYaw(), loc.getPitch());
		return nbttagcompound;
	}

	/**
	 * Pos holds three doubles in X, Y, Z order, and Rotation below holds two floats, yaw then
	 * pitch.
	 */
	private static NBTTagCompound setLocationPosition(NBTTagCompound nbttagcompound, double X, double Y, double Z) {
		NBTTagList nbttaglist = new NBTTagList();
		nbttaglist.add(NBTTagDouble.a(X));
		nbttaglist.add(NBTTagDouble.a(Y));
		nbttaglist.add(NBTTagDouble.a(Z));

		nbttagcompound.a("Pos", nbttaglist);
		return nbttagcompound;
	}

	private static NBTTagCompound setLocationView(NBTTagCompound nbttagcompound, float yaw, float pitch) {
		NBTTagList nbttaglist = new NBTTagList();
		nbttaglist.add(NBTTagFloat.a(yaw));
		nbttaglist.add(NBTTagFloat.a(pitch));

		nbttagcompound.a("Rotation", nbttaglist);
		return nbttagcompound;
	}

	/**
	 * Overwrites the whole file with the compressed compound. A null compound writes nothing, and
	 * any write error is swallowed, so callers get no sign of failure. The try-with-resources
	 * closes the stream even when writing throws.
	 */
	private static void saveData(NBTTagCompound nbttagcompound, File file) {
		try {

			if (nbttagcompound == null)
				return;

			try (FileOutputStream fos = new FileOutputStream(file)) {
				NBTCompressedStreamTools.a(nbttagcompound, fos);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The null check runs before Util.getFile, so no file lookup happens for a null compound.
	 */
	private static void saveData(NBTTagCompound nbttagcompound, Player player) {
		if (nbttagcompound == null)
			return;
		saveData(nbttagcompound, Util.getFile(player));
	}

	/**
	 * Edits the player's saved data file, not the effects on the live Player object;
	 * setPotionEffects below works the same way.
	 */
	@Override
	public void clearPotionEffects(Player p) {
		clearPotionEffects(Util.getFile(p));
	}

	/**
	 * Drops the whole active_effects list from the file.
	 */
	public void clearPotionEffects(File file) {

		NBTTagCompound nbttagcompound = getNBTTagC(file);
		if (nbttagcompound == null)
			return;

		nbttagcompound.r("active_effects");
		saveData(nbttagcompound, file);
	}

	@Override
	public void setPotionEffects(Player p, PotionEffect effect) {
		setPotionEffects(effect, Util.getFile(p));
	}

	/**
	 * Updates the first active_effects entry whose id matches the effect type, or appends a new
	 * entry if none matches, then writes the file. The amplifier is cast to a byte, so values
	 * above 127 wrap: amplifier 200 is stored as -56.
	 */
	public void setPotionEffects(PotionEffect effect, File file) {

		NBTTagCompound nbttagcompound = getNBTTagC(file);
		if (nbttagcompound == null)
			return;

		// Type id 10 is the NBT compound tag, the element type of each effect entry.
		NBTTagList lst = nbttagcompound.c("active_effects", 10);
		boolean found = false;

		for (int i = 0; i < lst.size(); i++) {
			NBTTagCompound current = lst.a(i);
			// Compares the effect type's namespaced key, such as minecraft:speed, with each
			// entry's id.
			if (effect.getType().getKey().toString().equals(current.l("id"))) {
				found = true;

				current.a("ambient", (byte) (effect.isAmbient() ? 1 : 0));
				current.a("amplifier", (byte) effect.getAmplifier());
				current.a("duration", effect.getDuration());
				current.a("show_particles", (byte) (effect.hasParticles() ? 1 : 0));

				lst.a(i, current);
				break;
			}
		}
		if (!found) {
			NBTTagCompound current = new NBTTagCompound();

			current.a("ambient", (byte) (effect.isAmbient() ? 1 : 0));
			current.a("amplifier", (byte) effect.getAmplifier());
			current.a("duration", effect.getDuration());
			current.a("id", effect.getType().getKey().toString());
			current.a("show_particles", (byte) (effect.hasParticles() ? 1 : 0));
			lst.add(current);
		}

		// The list is stored back under active_effects before saving, so the write does not depend
		// on whether the list was still attached to the compound.
		nbttagcompound.a("active_effects", lst);
		saveData(nbttagcompound, file);
	}

	@Override
	public void relightChunk(Chunk l) {
	}

	@Override
	public void resendChunk(Chunk l, Player p) {
	}

	@Override
	public void unloadChunk(Chunk l, Player p) {
	}

	@Override
	public void updateCollisions(Player p, boolean add, boolean exeption) {
	}

	/**
	 * Sends the team packet straight to the target's handle through field c. target must be a
	 * CraftPlayer for the cast to succeed.
	 */
	public static void sendPacket(Player target, PacketPlayOutScoreboardTeam PacketPlayOutScoreboardTeam) {
		((CraftPlayer) target).getHandle().c.b((Packet<?>) PacketPlayOutScoreboardTeam);
	}

	/**
	 * Checks the material first, so non-shulker items never have their meta read. Other meta
	 * types, a non-ShulkerBox state or any Throwable give null.
	 */
	public Inventory getShulkerInv(ItemStack item) {
		if (!CMIMaterial.get(item).isShulkerBox())
			return null;
		try {
			ItemMeta itemmeta = item.getItemMeta();
			if (!(itemmeta instanceof BlockStateMeta))
				return null;

			BlockStateMeta bsm = ((BlockStateMeta) itemmeta);

			if (!(bsm.getBlockState() instanceof ShulkerBox))
				return null;

			ShulkerBox box = (ShulkerBox) bsm.getBlockState();
			return box.getInventory();
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * Returns null when the block is not a shulker box, its state is not a ShulkerBox, or the
	 * state reports no inventory.
	 */
	public Inventory getShulkerInv(Block b) {
		if (!CMIMaterial.get(b).isShulkerBox())
			return null;
		if (!(b.getState() instanceof ShulkerBox))
			return null;

		ShulkerBox box = (ShulkerBox) b.getState();
		if (box.getInventory() == null)
			return null;
		return box.getInventory();
	}

	/**
	 * Reads the saved file, so the result is the last stored value. A null UUID, a missing or
	 * unreadable file or an absent Spigot.ticksLived key each give 0.
	 */
	@Override
	public int getTickLived(UUID uuid) {

		if (uuid == null)
			return 0;

		NBTTagCompound nbttagcompound = getNBTTagC(uuid);
		if (nbttagcompound == null)
			return 0;

		if (!nbttagcompound.e("Spigot.ticksLived"))
			return 0;

		return nbttagcompound.h("Spigot.ticksLived");
	}

	@Override
	public void showResurection(Player player) {
		showResurection(player, new ItemStack(Material.TOTEM_OF_UNDYING));
	}

	/**
	 * For a server player handle, a statistic is recorded and an advancement trigger receives a
	 * copy of the item. Then health is set to 1, every active effect is removed, the configured
	 * effects are added and the totem animation plays.
	 */
	private static void showResurection(Player player, ItemStack i) {
		Object nmsPlayer = ((CraftPlayer) player).getHandle();
		if (nmsPlayer instanceof EntityPlayer) {
			EntityPlayer ep = (EntityPlayer) nmsPlayer;
			ep.b(StatisticList.c.b(Items.sw));
			CriterionTriggers.C.a(ep, CraftItemStack.asNMSCopy(i));
		}
		player.setHealth(1);
		for (PotionEffect effect : player.getActivePotionEffects())
			player.removePotionEffect(effect.getType());
		// Configured durations are multiplied by 20 ticks per second, so 10 becomes 200 ticks.
		// Each effect uses amplifier 1, which is level II, and a duration of 0 or less skips that
		// effect.
		if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0)
			player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, CMI.getInstance().getTotemManager().getFireResistanceDuration() * 20, 1));
		if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0)
			player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, CMI.getInstance().getTotemManager().getAbsorbtionDuration() * 20, 1));
		if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0)
			player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, CMI.getInstance().getTotemManager().getRegenerationDuration() * 20, 1));
		player.playEffect(EntityEffect.TOTEM_RESURRECT);
	}

	/**
	 * Only String, Short and Byte values are put into nmsTag, and any other object type adds no
	 * key. The compound from f(tag) is edited, and then tag is passed to g.
	 */
	@Override
	public void setEntityTag(org.bukkit.entity.Entity e, String key, Object object) {

		NBTTagCompound tag = new NBTTagCompound();
		Entity notchEntity = ((CraftEntity) e).getHandle();
		NBTTagCompound nmsTag = notchEntity.f(tag);

		if (object instanceof String)
			nmsTag.a(key, (String) object);
		else if (object instanceof Short)
			nmsTag.a(key, (short) object);
		else if (object instanceof Byte)
			nmsTag.a(key, (byte) object);

		notchEntity.g(tag);

	}

	/**
	 * Supplies the IRegistryCustom that removeEnchantNbt passes to the item stack's read and write
	 * calls.
	 */
	private static IRegistryCustom getRegistry() {
		MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
		return DedicatedServer.getDefaultRegistryAccess();
	}

	/**
	 * Works on a copy, so the passed item is never changed. Returns a new item only when an "ench"
	 * entry, or else the enchantment of the item's components, was removed. It returns null when
	 * nothing matched, there is no tag, or an error occurs.
	 */
	@Override
	public ItemStack removeEnchantNbt(ItemStack item, Enchantment enchant) {

		net.minecraft.world.item.ItemStack stack = CraftItemStack.asNMSCopy(item);
		if (stack == null) {
			return null;
		}
		try {

			// Only the key part is compared, without case: sharpness for minecraft:sharpness is
			// matched against each entry's id string.
			String enchName = enchant.getKey().getKey();

			NBTTagCompound nbtcompound = (NBTTagCompound) stack.a(getRegistry());

			boolean removed = false;

			if (nbtcompound != null && nbtcompound.e("ench")) {
				NBTTagList nbttaglist = nbtcompound.c("ench", 10);

				// The loop stops at the first match, so if an enchantment appears twice only one
				// entry is removed.
				for (int i = 0; i < nbttaglist.size(); ++i) {
					NBTTagCompound nbttagcompound = nbttaglist.a(i);
					if (nbttagcompound.l("id").equalsIgnoreCase(enchName)) {
						nbttaglist.remove(i);
						removed = true;
						break;
					}
				}
				if (removed)
					nbtcompound.a("ench", nbttaglist);

				stack.b(getRegistry(), nbtcompound);
			}

			if (!removed) {
				// Items saved since 1.20.5 keep their enchantments in components, not in "ench"
				ItemStack copy = item.clone();
				// removeEnchantment returns the level it removed, so a value above 0 means the
				// clone changed and is returned.
				return copy.removeEnchantment(enchant) > 0 ? copy : null;
			}

			ItemStack res = CraftItemStack.asBukkitCopy(stack);
			return res;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Stores the list under id in the item's persistent data container, or removes id when lore is
	 * null. save() runs after either branch, and the same item instance is returned.
	 */
	@Override
	public ItemStack setNBTList(ItemStack item, String id, List<String> lore) {

		CMIItemPersistentDataContainer dataContainer = new CMIItemPersistentDataContainer(item);
		if (lore == null) {
			dataContainer.remove(id);
		} else {
			dataContainer.set(id, lore);
		}
		dataContainer.save();

		return item;
	}

	/**
	 * Uses Bukkit's invulnerable flag and returns false only for a null player.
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

	@Override
	public void updateExpBar(Player p) {
		p.sendExperienceChange(p.getExp());
	}

	/**
	 * CommandMap.getCommand returns null when no command is registered under that name.
	 */
	@Override
	public org.bukkit.command.Command getCommand(String command) {
		CommandMap commands = ((CraftServer) Bukkit.getServer()).getCommandMap();
		org.bukkit.command.Command bukkitCommand = commands.getCommand(command);
		return bukkitCommand;
	}

	/**
	 * Only constructs the armor stand; spawnHologram shows it through packets. The stand is
	 * invisible, armless, without gravity or base plate, and small for item lines. Item lines
	 * shift by +0.05 in x, -0.3 in y and -0.20 in z, and text lines only drop 0.45, so y 64.0
	 * becomes 63.55.
	 */
	private static EntityArmorStand createStand(Location loc, String name, boolean hasItem) {
		double x = loc.getX();
		double z = loc.getZ();
		double y = loc.getY();

		if (hasItem) {
			x += 0.05;
			z -= 0.20;
			y -= .3;
		} else {
			y -= 0.45;
		}

		EntityArmorStand stand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), x, y, z);
		CraftArmorStand craftStand = (CraftArmorStand) stand.getBukkitEntity();

		craftStand.setVisible(false);
		craftStand.setArms(false);
		stand.u(true);
		craftStand.setGravity(false);
		craftStand.setBasePlate(false);
		craftStand.setSmall(hasItem);

		if (hasItem)
			craftStand.setRightArmPose(new EulerAngle(-15, -45, 0));
		
		// The name tag shows only when the text is non-empty both after stripping colors and after
		// removing spaces. A name of three spaces is set but stays hidden.
		if (name == null || name.isEmpty()) {
			craftStand.setCustomNameVisible(false);
		} else {
			craftStand.setCustomName(CMIChatColor.translate(name));
			craftStand.setCustomNameVisible(!CMIChatColor.stripColor(name).isEmpty() && !name.replace(" ", "").isEmpty());
		}
		return stand;
	}

	/**
	 * Sends p alone a spawn packet and a metadata packet with the stand's data values. For item
	 * lines it adds an equipment packet that puts a copy of the item in slot EnumItemSlot.a. It
	 * returns a watcher with the id, stand and line type, staticIcon with an item or plainText
	 * without one, or null if sending throws.
	 */
	@Override
	public CMIDataWatcher spawnHologram(Player p, Location loc, String name, ItemStack item) {

		EntityArmorStand holo;
		holo = createStand(loc, name, item != null);

		CraftPlayer craftplayer = (CraftPlayer) p;

		try {
			craftplayer.getHandle().c.b(new PacketPlayOutSpawnEntity((Entity) holo, 78));

			try {

				// The id comes from the stand's Bukkit wrapper. Later metadata, equipment and
				// destroy packets must use the same id to reach this client-side entity.
				int entityId = ((CraftArmorStand) ((EntityArmorStand) holo).getBukkitEntity()).getEntityId();

				craftplayer.getHandle().c.b((new PacketPlayOutEntityMetadata(entityId, ((EntityArmorStand) holo).ap().c())));

				if (item != null) {
					List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipment = Lists.newArrayList();
					equipment.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(item)));
					PacketPlayOutEntityEquipment itemPacket = new PacketPlayOutEntityEquipment(entityId, equipment);
					craftplayer.getHandle().c.b(itemPacket);
				}

				return new CMIDataWatcher(entityId, (EntityArmorStand) holo, item != null ? CMIHoloLineType.staticIcon : CMIHoloLineType.plainText);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public FakeInfo spawnClickable(Player p, Location match, Object hologram, boolean b) {
		return null;
	}

	/**
	 * A null id is ignored. Otherwise a destroy packet for that single id goes only to p, so other
	 * viewers keep the entity.
	 */
	@Override
	public void removeHologram(Player p, Integer id) {
		if (id == null)
			return;
		CraftPlayer craftplayer = (CraftPlayer) p;
		PacketPlayOutEntityDestroy packet;
		try {
			packet = new PacketPlayOutEntityDestroy(new int[] { id });
			craftplayer.getHandle().c.b(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns early when the watcher is null or its stand is not an armor stand, for example a
	 * watcher from makeFloatingIcon, which holds an item entity. Otherwise it renames the stored
	 * stand and sends p its current data values plus an equipment packet for slot EnumItemSlot.a.
	 */
	@Override
	public void updateHologram(Player p, CMIDataWatcher cmiDataWatcher, String name, ItemStack item) {

		if (cmiDataWatcher == null || !(cmiDataWatcher.getStand() instanceof EntityArmorStand))
			return;

		EntityArmorStand stand = (EntityArmorStand) cmiDataWatcher.getStand();

		CraftArmorStand b = (CraftArmorStand) stand.getBukkitEntity();
		// Uses the same blank-name test as createStand, and a null or empty name also hides the
		// tag.
		b.setCustomNameVisible(name != null && !name.isEmpty() && !CMIChatColor.stripColor(name).isEmpty() && !name.replace(" ", "").isEmpty());
		stand.b(CraftChatMessage.fromString(name)[0]);

		PacketPlayOutEntityMetadata metaPacket = new PacketPlayOutEntityMetadata(cmiDataWatcher.getId(), stand.ap().c());

		CraftPlayer craftplayer = (CraftPlayer) p;
		try {
			craftplayer.getHandle().c.b(metaPacket);
			List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipment = Lists.newArrayList();
			equipment.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(item)));
			PacketPlayOutEntityEquipment itemPacket = new PacketPlayOutEntityEquipment(cmiDataWatcher.getId(), equipment);
			craftplayer.getHandle().c.b(itemPacket);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public CMIDataWatcher makeFloatingIcon(Player p, Location loc, ItemStack item) {
		return makeFloatingIcon(p, loc, item, false);
	}

	/**
	 * Builds an item entity at loc with a copy of the item, zero motion and no gravity, glowing
	 * when asked. It sends p the spawn, then metadata, then a zero velocity packet. The value of
	 * al() serves as the entity id in both packets and in the returned icon watcher.
	 */
	@Override
	public CMIDataWatcher makeFloatingIcon(Player p, Location loc, ItemStack item, boolean glow) {

		EntityPlayer ep = ((CraftPlayer) p).getHandle();

		EntityItem entity = new EntityItem(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ(), CraftItemStack.asNMSCopy(item), 0.0, 0.0, 0.0);

		entity.e(loc.getX(), loc.getY(), loc.getZ());

		entity.getBukkitEntity().setGravity(false);

		if (glow)
			entity.getBukkitEntity().setGlowing(true);

		PacketPlayOutEntityVelocity velocity = new PacketPlayOutEntityVelocity(entity.al(), new Vec3D(0, 0, 0));
		PacketPlayOutSpawnEntity spawn = new PacketPlayOutSpawnEntity(entity);

		ep.c.b(spawn);

		PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(entity.al(), entity.ap().c());

		ep.c.b((Packet<?>) metadata);
		ep.c.b((Packet<?>) velocity);
		return new CMIDataWatcher(Integer.valueOf(entity.al()), (Entity) entity, CMIHoloLineType.icon);
	}

	/**
	 * Removes every textures property from the player's live game profile, then refreshes the
	 * player through packets. It returns false only for a null target.
	 */
	@Override
	public boolean clearSkin(Player target) {

		if (target == null)
			return false;
		GameProfile profile = ((CraftPlayer) target).getProfile();
		if (profile != null) {
			profile.getProperties().removeAll("textures");
		}
		updatePlayerViaPackets(target);
		return true;

	}

	/**
	 * Does nothing for players without a CMIUser; otherwise all work runs later through
	 * CMIScheduler.runTask. Each other online player who can see the target hides and re-shows it.
	 * The target's own connection then receives the tab-list remove and add, a respawn, its
	 * position, player-list updates, experience and health resends and one packet per active
	 * effect.
	 */
	@Override
	public void updatePlayerViaPackets(Player player) {
		CraftPlayer cp = (CraftPlayer) player;
		if (CMI.getInstance().getPlayerManager().getUser(player) == null)
			return;

		CMIScheduler.runTask(() -> {

			player.leaveVehicle();

			for (Player one : Bukkit.getOnlinePlayers()) {
				if (one.getUniqueId().equals(player.getUniqueId()))
					continue;
				if (one.canSee(player)) {
					one.hidePlayer(CMI.getInstance(), player);
					one.showPlayer(CMI.getInstance(), player);
				}
			}

			EntityPlayer entityplayer = cp.getHandle();
			PlayerConnection connection = entityplayer.c;

			// The remove-then-add order sends the current profile, including any changed textures,
			// to the player's own client.
			connection.b(new ClientboundPlayerInfoRemovePacket(List.of(cp.getUniqueId())));
			connection.b(ClientboundPlayerInfoUpdatePacket.a(List.of(entityplayer)));
			// After the respawn packet, position, experience, health and effects are sent again so
			// the client's view matches the server state.
			PacketPlayOutRespawn respawnPacket = new PacketPlayOutRespawn(entityplayer.d(entityplayer.z()), (byte) 3);
			connection.b(respawnPacket);

			Location location = player.getLocation();

			// The empty flag set makes all five values absolute rather than relative.
			connection.b((new PacketPlayOutPosition(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch(), new HashSet<>(), player.getEntityId())));

			DedicatedPlayerList pl = ((CraftServer) Bukkit.getServer()).getHandle();

			pl.a(entityplayer, ((CraftWorld) player.getLocation().getWorld()).getHandle());

			pl.d(entityplayer);
			pl.e(entityplayer);

			entityplayer.y();
			// giveExp(0) changes no experience value.
			player.giveExp(0);
			player.sendHealthUpdate();

			// Sends one effect packet for each entry returned by ex().
			for (MobEffect mobeffect : entityplayer.ex()) {
				connection.b(new PacketPlayOutEntityEffect(entityplayer.al(), mobeffect, true));
			}

		});

	}

	/**
	 * Looks up the CMI particle by the Bukkit effect's name and sends it with amount 0 and speed
	 * 1. fromBGR takes blue, green, red in that order, so the AWT channels keep their meaning and
	 * pure red stays red.
	 */
	public void playEffect(Player player, Location loc, org.bukkit.Effect effect, Color color) {

		CMIEffectManager.CMIParticle pen = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());

		CMIEffect en = new CMIEffect(pen);

		en.setAmount(0);
		en.setSpeed(1F);

		en.setColor(org.bukkit.Color.fromBGR(color.getBlue(), color.getGreen(), color.getRed()));

		playEffect(player, loc, en);

	}

	public void playEffect(Player player, Location loc, org.bukkit.Effect effect, float offsetX, float offsetY, float offsetZ, float speed, int amount) {

		CMIEffectManager.CMIParticle pen = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());

		CMIEffect en = new CMIEffect(pen);

		en.setAmount(amount);
		en.setOffset(new Vector(offsetX, offsetY, offsetZ));
		en.setSpeed(speed);

		playEffect(player, loc, en);

	}

	public void playEffect(Player player, Location loc, CMIEffectManager.CMIParticle particle, float offsetX, float offsetY, float offsetZ, float speed, int amount) {

		CMIEffect en = new CMIEffect(particle);

		en.setAmount(amount);
		en.setOffset(new Vector(offsetX, offsetY, offsetZ));
		en.setSpeed(speed);

		playEffect(player, loc, en);
	}

	/**
	 * Every playEffect overload ends here, passing the effect to CMILib's reflection manager for
	 * this player and location.
	 */
	public void playEffect(Player player, Location loc, CMIEffect effect) {
		CMILib.getInstance().getReflectionManager().playEffect(player, loc, effect);
	}

	/**
	 * Returns false for a player with 0 health, a dead non-spectator, or a handle whose field c is
	 * null. Otherwise it closes the open inventory and returns true, even when a cross-world move
	 * throws.
	 */
	@Override
	public boolean forceTeleport(Player player, Location loc) {

		EntityPlayer entity = ((CraftPlayer) player).getHandle();

		if (player.getHealth() == 0 || (player.isDead() && !player.getGameMode().equals(GameMode.SPECTATOR)))
			return false;

		if (entity.c == null) {
			return false;
		}

		World w = loc.getWorld();

		player.closeInventory();

		// Same-world moves call the connection's teleport, wrapped in runAtEntity on Folia.
		// Cross-world moves use the plugin teleport handler on Folia, and otherwise the server
		// respawns the handle into the target world with reason PLUGIN.
		if (player.getLocation().getWorld() == loc.getWorld()) {
			if (Version.isFolia()) {
				CMIScheduler.runAtEntity(player, () -> entity.c.teleport(loc));
			} else {
				entity.c.teleport(loc);
			}
		} else {

			try {

				if (Version.isFolia()) {
					CMI.getInstance().getTeleportHandler().teleportPlayer(player, loc, false);
				} else {
					// A location without a world falls back to the first world in
					// Bukkit.getWorlds().
					WorldServer nmsWorldServer = w == null ? ((CraftWorld) Bukkit.getWorlds().get(0)).getHandle() : ((CraftWorld) loc.getWorld()).getHandle();

					((CraftServer) Bukkit.getServer()).getHandle().respawn(entity, nmsWorldServer, true, loc, true, PlayerRespawnEvent.RespawnReason.PLUGIN);
				}

			} catch (Throwable e) {
				CMIMessages.consoleMessage("&5Try updating server to fix this issue.");
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * A null block returns the hitbox unchanged. Air and empty shapes get min (1,1,1) and max
	 * (0,0,0), so min lies above max on every axis and marks an empty box. Otherwise min and max
	 * come from the shape's bounding box on the three axes. A NoSuchMethodError leaves whatever
	 * was already set.
	 */
	@Override
	public CMIHitBox getBlockHitBox(CMIHitBox hitbox) {

		try {
			Block block = hitbox.getBlock();
			if (block == null) {
				return hitbox;
			}

			if (CMIMaterial.isAir(block.getWorld().getBlockData(block.getLocation()).getMaterial())) {
				hitbox.setMin(new Vector(1, 1, 1));
				hitbox.setMax(new Vector(0, 0, 0));
				return hitbox;
			}

			BlockPosition pos = new BlockPosition(block.getX(), block.getY(), block.getZ());
			WorldServer world = ((CraftWorld) block.getWorld()).getHandle();

			VoxelShape bb = world.a_(pos).c(world, pos);
			if (!bb.c()) {
				AxisAlignedBB aa = bb.a();
				hitbox.setMin(new Vector(aa.a(EnumDirection.EnumAxis.a), aa.a(EnumDirection.EnumAxis.b), aa.a(EnumDirection.EnumAxis.c)));
				hitbox.setMax(new Vector(aa.b(EnumDirection.EnumAxis.a), aa.b(EnumDirection.EnumAxis.b), aa.b(EnumDirection.EnumAxis.c)));
			} else {
				hitbox.setMin(new Vector(1, 1, 1));
				hitbox.setMax(new Vector(0, 0, 0));
			}

		} catch (NoSuchMethodError e) {
		}
		return hitbox;
	}
	
	/**
	 * A null entity gets the same empty box with min above max. Otherwise min and max are copied
	 * from the handle's bounding box fields a, b, c and d, e, f.
	 */
	@Override
	public CMIHitBox getEntityHitBox(CMIHitBox hitbox) {

		try {
			org.bukkit.entity.Entity entity = hitbox.getEntity();
			if (entity == null) {
				hitbox.setMin(new Vector(1, 1, 1));
				hitbox.setMax(new Vector(0, 0, 0));
				return hitbox;
			}

			net.minecraft.world.entity.Entity notchEntity = ((CraftEntity) entity).getHandle();

			AxisAlignedBB aa = notchEntity.cK();

			hitbox.setMin(new Vector(aa.a, aa.b, aa.c));
			hitbox.setMax(new Vector(aa.d, aa.e, aa.f));
		} catch (NoSuchMethodError e) {
		}
		return hitbox;
	}
	
	/**
	 * Clamps the distance to 1..120, so 500 becomes 120 and 0 becomes 1. The trace starts 0.75
	 * blocks in front of the eyes along the view direction, and when it hits nothing the method
	 * falls back to getTargetBlock, which with a null set treats only air as transparent.
	 */
	@Override
	public Block getBlockLookingAt(Player p, int maxDistance, boolean includeWater) {

		if (p == null)
			return null;

		if (maxDistance < 1)
			maxDistance = 1;
		if (maxDistance > 120)
			maxDistance = 120;

		Location loc = p.getEyeLocation();
		Vector v = loc.getDirection().normalize().multiply(maxDistance);
		loc.add(v.normalize().multiply(.75));

		RayTraceResult rrt = ((CraftWorld) p.getWorld()).rayTraceBlocks(loc, v, maxDistance, includeWater ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);

		Block b = null;
		if (rrt == null)
			b = p.getTargetBlock(null, maxDistance);
		else
			b = rrt.getHitBlock();

		return b;
	}

	/**
	 * Set after the first failure in the World overload, so its stack trace prints once per
	 * instance and later failures return null silently.
	 */
	private boolean informed = false;

	/**
	 * Traces from start to end with block option a, and fluid option c when includeWater is set or
	 * a otherwise. The result is converted through CraftRayTraceResult, and the method returns
	 * null when there is no result or any Throwable occurs.
	 */
	@Override
	public Block getBlockLookingAt(World w, Vector start, Vector end, boolean includeWater) {

		try {

			CraftWorld world = (CraftWorld) w;
			RayTrace rt = new RayTrace(new Vec3D(start.getX(), start.getY(), start.getZ()), new Vec3D(end.getX(), end.getY(), end.getZ()), RayTrace.BlockCollisionOption.a,
					includeWater ? RayTrace.FluidCollisionOption.c : RayTrace.FluidCollisionOption.a, VoxelShapeCollision.a());

			MovingObjectPosition movingPosition = world.getHandle().a(rt);
			RayTraceResult rtr = CraftRayTraceResult.fromNMS(world, movingPosition);
			return rtr == null ? null : rtr.getHitBlock();
		} catch (Throwable e) {
			if (!informed) {
				e.printStackTrace();
				informed = true;
			}
		}

		return null;
	}


}
