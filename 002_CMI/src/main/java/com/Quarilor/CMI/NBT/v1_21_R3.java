/*
 * Implements the NMS interface for one server build by working directly with CraftBukkit and
 * server internals. It builds player objects for offline users from their saved data files and
 * edits those files' compressed NBT, such as location and potion effects. It also sends
 * client-side hologram and floating-item entities through packets, resends a player's appearance,
 * and computes hit boxes and targeted blocks. Every file edit follows the same path: getNBTTagC
 * reads the compound, a helper changes it, and saveData writes it back through a temporary file.
 * Hologram and icon methods build an entity, send its packets to one player, and return a
 * CMIDataWatcher with the entity id and entity so that updateHologram and removeHologram can
 * address it later.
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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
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
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.stats.StatisticList;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.PositionMoveRotation;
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
import org.bukkit.command.Command;
import org.bukkit.craftbukkit.v1_21_R3.CraftServer;
import org.bukkit.craftbukkit.v1_21_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R3.entity.CraftArmorStand;
import org.bukkit.craftbukkit.v1_21_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R3.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_21_R3.util.CraftChatMessage;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

@SuppressWarnings("deprecation")
public class v1_21_R3 implements NMS {

	public v1_21_R3() {
	}

	/**
	 * Builds a Bukkit Player for an offline user from the saved data file. It returns null before
	 * the plugin is fully loaded, for fake accounts, and when the file is missing or unreadable.
	 * The world comes from the user's logout location when that location has a world, otherwise
	 * from server.J(). Any throwable during construction or loading is printed and becomes null
	 * instead of propagating.
	 */
	@Override
	public Player getPlayer(CMIUser user) {
		if (!CMI.getInstance().isFullyLoaded())
			return null;
		if (user.isFakeAccount())
			return null;

		// Util.getFile may hand back null, so that is checked before the file is queried.
		File tfile = Util.getFile(user.getUniqueId());
		if (tfile == null || !tfile.canRead() || !tfile.exists())
			return null;

		try {
			MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
			GameProfile gameprofile = new GameProfile(user.getUniqueId(), user.getName(false));

			WorldServer worldserver = null;
			Location loc = user.getLogOutLocation();

			if (loc != null && loc.getWorld() != null) {
				worldserver = ((CraftWorld) loc.getWorld()).getHandle();
			} else {
				worldserver = server.J();
			}

			ClientInformation client = ClientInformation.a();

			// The new EntityPlayer carries a profile built from the user's id and name. loadData
			// then fills the player's state from the stored file, so the result reflects saved
			// data rather than a live session.
			Player player = new EntityPlayer(server, worldserver, gameprofile, client).getBukkitEntity();

			if (player == null)
				return null;
			player.loadData();
			return player;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Creates a player object with the configured fake user id and name in the world from
	 * server.J(), and gives it operator status. If anything throws, the trace is printed and null
	 * is returned.
	 */
	@Override
	public Player createFakeOperator() {
		try {
			GameProfile gameprofile = new GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(), CMI.getInstance().getPlayerManager().getFakeUserName());
			MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();

			WorldServer worldserver = server.J();
			ClientInformation client = ClientInformation.a();

			Player player = new EntityPlayer(server, worldserver, gameprofile, client).getBukkitEntity();
			player.setOp(true);
			return player;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Tears down an offline player object, such as one built by getPlayer. Null or online players
	 * are left alone. Otherwise the entity is passed to its world with removal reason c, then
	 * dropped from the server's collection l and from the scoreboard manager. Every throwable is
	 * swallowed, so a partly finished unload gives the caller no sign of failure.
	 */
	@Override
	public void unloadData(Player player) {
		try {
			if (player == null || player.isOnline())
				return;

			EntityPlayer entityplayer = ((CraftPlayer) player).getHandle();
			if (entityplayer == null)
				return;

			WorldServer worldserver = entityplayer.y();
			if (worldserver == null)
				return;

			worldserver.a(entityplayer, Entity.RemovalReason.c);
			entityplayer.S().a();

			MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();

			server.ag().l.remove(entityplayer);
			((CraftServer) Bukkit.getServer()).getScoreboardManager().removePlayer(entityplayer.getBukkitEntity());

		} catch (Throwable e) {
		}
	}

	/**
	 * Reads the compressed compound from the file with the limiter from NBTReadLimiter.a(). On any
	 * throwable it prints the trace and returns null, and the callers below check for that null
	 * before doing anything.
	 */
	public NBTTagCompound getNBTTagC(File f) {
		NBTTagCompound ch = null;
		try {
			ch = NBTCompressedStreamTools.a(f.toPath(), NBTReadLimiter.a());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return ch;
	}

	/**
	 * Resolves the player's data file by UUID and returns null without reading when that file does
	 * not exist.
	 */
	public NBTTagCompound getNBTTagC(UUID u) {
		NBTTagCompound ch = null;

		File f = Util.getFile(u);
		if (!f.exists())
			return ch;

		return getNBTTagC(f);
	}

	/**
	 * Rebuilds the world UUID from the two long halves stored in the file, then asks the util
	 * manager for that world's name. An unreadable file gives null.
	 */
	@Override
	public String getWorldName(File pFile) {
		NBTTagCompound nbt = getNBTTagC(pFile);
		if (nbt == null)
			return null;
		UUID uuid = new UUID(getUUIDWorldMost(nbt), getUUIDWorldLeast(nbt));
		return CMI.getInstance().getUtilManager().getWorldName(uuid);
	}

	/**
	 * Rewrites the stored world, dimension, position and rotation in a player data file, then
	 * saves it. A missing or unreadable file leaves the file untouched.
	 */
	@Override
	public void setMiscLocation(File pFile, Location loc) {
		NBTTagCompound nbt = this.getNBTTagC(pFile);
		if (nbt == null)
			return;
		nbt = setMiscLocation(loc, nbt);

		saveData(nbt, pFile);
	}

	/**
	 * Only offline players are edited; for an online player the call returns at once.
	 */
	@Override
	public void setMiscLocation(Player player, Location loc) {
		if (player.isOnline())
			return;

		NBTTagCompound nbt = this.getNBTTagC(player.getUniqueId());

		if (nbt == null)
			return;
		nbt = setMiscLocation(loc, nbt);

		saveData(nbt, player);
	}

	/**
	 * Stores the dimension as an integer, whereas setMiscLocation writes a namespaced string under
	 * the same key.
	 */
	private static NBTTagCompound setDimension(NBTTagCompound p, int dimension) {
		p.a("Dimension", dimension);
		return p;
	}

	/**
	 * The first long goes under WorldUUIDLeast and the second under WorldUUIDMost, so callers must
	 * pass the least-significant bits first, as setMiscLocation does.
	 */
	private static NBTTagCompound setLocationWorld(NBTTagCompound p, long m, long l) {
		p.a("WorldUUIDLeast", m);
		p.a("WorldUUIDMost", l);
		return p;
	}

	public static String getName(NBTTagCompound nbt) {
		return nbt.p("bukkit").l("lastKnownName");
	}

	/**
	 * Returns the loaded Bukkit world whose UUID matches the stored halves. Bukkit.getWorld yields
	 * null when no loaded world has that id.
	 */
	public static World getLocationWorld(NBTTagCompound p) {
		return Bukkit.getWorld(new UUID(getUUIDWorldMost(p), getUUIDWorldLeast(p)));
	}

	/**
	 * Paired with the WorldUUIDMost key written by setLocationWorld.
	 */
	private static long getUUIDWorldMost(NBTTagCompound p) {
		return p.i("WorldUUIDMost");
	}

	/**
	 * Paired with the WorldUUIDLeast key written by setLocationWorld.
	 */
	private static long getUUIDWorldLeast(NBTTagCompound p) {
		return p.i("WorldUUIDLeast");
	}

	/**
	 * Writes the world UUID halves, a dimension string, a Pos list and a Rotation list into the
	 * compound, then returns it. Both loc and its world must be non-null. Each helper returns the
	 * compound it was given, so two and three are the same object as p.
	 */
	public NBTTagCompound setMiscLocation(Location loc, NBTTagCompound p) {

		p = setLocationWorld(p, loc.getWorld().getUID().getLeastSignificantBits(), loc.getWorld().getUID().getMostSignificantBits());
		// The dimension is built from the Bukkit environment. For example, NORMAL is stored
		// as "minecraft:overworld".
		World.Environment env = loc.getWorld().getEnvironment();
		// Any environment other than NETHER or THE_END, such as CUSTOM, falls through to
		// overworld.
		p.a("Dimension", "minecraft:" + (env == World.Environment.NETHER ? "the_nether" : env == World.Environment.THE_END ? "the_end" : "overworld"));

		NBTTagCompound two = setLocationPosition(p, loc.getX(), loc.getY(), loc.getZ());
		NBTTagCompound three = setLocationView(two, loc.getYaw(), loc.getPitch());

		return three;
	}

	/**
	 * The three doubles are added in the order x, y, z.
	 */
	private static NBTTagCompound setLocationPosition(NBTTagCompound p, double x, double y, double z) {
		NBTTagList nbttaglist = new NBTTagList();
		nbttaglist.add(NBTTagDouble.a(x));
		nbttaglist.add(NBTTagDouble.a(y));
		nbttaglist.add(NBTTagDouble.a(z));
		p.a("Pos", nbttaglist);
		return p;
	}

	/**
	 * Yaw comes first and pitch second, both as floats, matching the order in which
	 * setMiscLocation passes them.
	 */
	private static NBTTagCompound setLocationView(NBTTagCompound p, float xr, float yr) {
		NBTTagList nbttaglist = new NBTTagList();
		nbttaglist.add(NBTTagFloat.a(xr));
		nbttaglist.add(NBTTagFloat.a(yr));
		p.a("Rotation", nbttaglist);
		return p;
	}

	/**
	 * Write errors are printed, but callers cannot tell whether the file was written.
	 */
	private static void saveData(NBTTagCompound p, File pFile) {
		if (p == null)
			return;
		// The compound is written first to a sibling file with a ".tmp" suffix, so a failed write
		// leaves the original untouched; for "abc.dat" the temporary file is "abc.dat.tmp".
		File tmp = new File(pFile.getPath() + ".tmp");
		try {
			try (FileOutputStream fileOutputStream = new FileOutputStream(tmp);) {
				NBTCompressedStreamTools.a(p, fileOutputStream);
			}
			// The move happens only after try-with-resources has closed the stream, and it
			// replaces the existing data file.
			Files.move(tmp.toPath(), pFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the temporary file is deleted so no partial copy stays beside the data
			// file.
			tmp.delete();
		}
	}

	private static void saveData(NBTTagCompound p, Player player) {
		if (p == null)
			return;
		saveData(p, Util.getFile(player));
	}

	/**
	 * Works on the player's data file, not on the live player's effects.
	 */
	@Override
	public void clearPotionEffects(Player player) {
		clearPotionEffects(Util.getFile(player));
	}

	public void clearPotionEffects(File pFile) {
		NBTTagCompound nbt = this.getNBTTagC(pFile);
		if (nbt == null)
			return;
		// Both key spellings, "ActiveEffects" and "active_effects", are handled before saving, so
		// files that use either name are covered.
		nbt.r("ActiveEffects");
		nbt.r("active_effects");
		saveData(nbt, pFile);
	}

	@Override
	public void setPotionEffects(Player player, PotionEffect pe) {
		setPotionEffects(pe, Util.getFile(player));
	}

	/**
	 * Finds the first entry in the ActiveEffects list whose Id equals the effect type's numeric id
	 * and overwrites its fields. When no entry matches, a new entry is appended. The list is then
	 * stored under "ActiveEffects" and the file is saved. Only that key spelling is used here,
	 * unlike clearPotionEffects.
	 */
	public void setPotionEffects(PotionEffect pe, File pFile) {
		NBTTagCompound nbt = this.getNBTTagC(pFile);
		if (nbt == null)
			return;

		NBTTagList a = nbt.c("ActiveEffects", 10);

		boolean containList = false;
		NBTTagCompound oldCompound = null;

		for (int i = 0; i < a.size(); i++) {
			NBTTagCompound p = a.a(i);
			if (p.f("Id") != pe.getType().getId())
				continue;

			containList = true;

			// The amplifier is narrowed to a byte, so an amplifier of 200 is stored as -56.
			// Duration stays an int in ticks.
			p.a("Ambient", (byte) (pe.isAmbient() ? 1 : 0));
			p.a("Amplifier", (byte) pe.getAmplifier());
			p.a("Duration", pe.getDuration());
			p.a("ShowParticles", (byte) (pe.hasParticles() ? 1 : 0));
			a.a(i, p);

			break;
		}

		if (!containList) {
			oldCompound = new NBTTagCompound();
			oldCompound.a("Ambient", (byte) (pe.isAmbient() ? 1 : 0));
			oldCompound.a("Amplifier", (byte) pe.getAmplifier());
			oldCompound.a("Duration", pe.getDuration());
			// Id is written only on a new entry, because a matched entry already had it.
			oldCompound.a("Id", (byte) pe.getType().getId());
			oldCompound.a("ShowParticles", (byte) (pe.hasParticles() ? 1 : 0));
			a.add(oldCompound);
		}

		nbt.a("ActiveEffects", a);
		saveData(nbt, pFile);
	}

	/**
	 * This hook and the three below it have empty bodies, so calls to them have no effect in this
	 * implementation.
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
	public void updateCollisions(Player player, boolean boot, boolean leg) {
	}

	/**
	 * Sends the team packet through the player's connection f, the same PlayerConnection route the
	 * hologram methods use.
	 */
	public static void sendPacket(Player player, PacketPlayOutScoreboardTeam packet) {
		((CraftPlayer) player).getHandle().f.b(packet);
	}

	/**
	 * Returns the inventory of a shulker box item's block state. Null is returned when the
	 * material is not a shulker box, when the meta is not BlockStateMeta or its state is not a
	 * ShulkerBox, or when any step throws.
	 */
	public Inventory getShulkerInv(ItemStack item) {
		if (!CMIMaterial.get(item).isShulkerBox())
			return null;
		try {
			ItemMeta meta = item.getItemMeta();
			if (!(meta instanceof BlockStateMeta))
				return null;

			BlockStateMeta bmeta = (BlockStateMeta) meta;
			if (!(bmeta.getBlockState() instanceof org.bukkit.block.ShulkerBox))
				return null;

			org.bukkit.block.ShulkerBox shulker = (org.bukkit.block.ShulkerBox) bmeta.getBlockState();
			return shulker.getInventory();
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * Makes the same checks for a placed block but has no catch, so exceptions from getState reach
	 * the caller.
	 */
	public Inventory getShulkerInv(Block b) {
		if (!CMIMaterial.get(b).isShulkerBox())
			return null;

		if (!(b.getState() instanceof org.bukkit.block.ShulkerBox))
			return null;

		org.bukkit.block.ShulkerBox shulker = (org.bukkit.block.ShulkerBox) b.getState();

		if (shulker.getInventory() == null)
			return null;

		return shulker.getInventory();
	}

	/**
	 * Reads a ticks-lived count from the offline data file. A null id, an unreadable file or an
	 * absent key gives 0. "Spigot.ticksLived" is passed as one key string that contains a dot.
	 */
	@Override
	public int getTickLived(UUID u) {
		if (u == null)
			return 0;
		NBTTagCompound nbt = this.getNBTTagC(u);
		if (nbt == null)
			return 0;

		if (!nbt.e("Spigot.ticksLived"))
			return 0;

		return nbt.h("Spigot.ticksLived");

	}

	/**
	 * Plays the totem resurrection on a live player, using a fresh totem stack as the item for the
	 * NMS calls.
	 */
	@Override
	public void showResurection(Player player) {
		showResurection(player, new ItemStack(Material.TOTEM_OF_UNDYING));
	}

	/**
	 * After the two NMS calls that take the totem item, health is set to 1, every active effect is
	 * removed and the configured effects are added. Each duration is in seconds and multiplied by
	 * 20 for ticks, so 5 becomes 100. A duration of 0 or less skips that effect. Amplifier 1 is
	 * level II in Bukkit terms.
	 */
	private static void showResurection(Player p, ItemStack statKey) {
		EntityPlayer entityhuman = ((CraftPlayer) p).getHandle();

		if (entityhuman instanceof EntityPlayer) {
			EntityPlayer entityplayer = (EntityPlayer) entityhuman;

			entityplayer.b(StatisticList.c.b(Items.sw));
			CriterionTriggers.C.a(entityplayer, CraftItemStack.asNMSCopy(statKey));
		}

		p.setHealth(1);
		Collection<PotionEffect> effects = p.getActivePotionEffects();
		for (PotionEffect one : effects) {
			p.removePotionEffect(one.getType());
		}

		if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0)
			p.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.FIRE_RESISTANCE, CMI.getInstance().getTotemManager().getFireResistanceDuration() * 20, 1));
		if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0)
			p.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.ABSORPTION, CMI.getInstance().getTotemManager().getAbsorbtionDuration() * 20, 1));
		if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0)
			p.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.REGENERATION, CMI.getInstance().getTotemManager().getRegenerationDuration() * 20, 1));
		p.playEffect(EntityEffect.TOTEM_RESURRECT);
	}

	/**
	 * The entity's compound is passed to f, one key is written for a String, Short or Byte value,
	 * and the compound is then passed to g. Any other value type, null included, writes no key but
	 * still runs both calls.
	 */
	@Override
	public void setEntityTag(org.bukkit.entity.Entity en, String tag, Object value) {
		NBTTagCompound compound = new NBTTagCompound();
		net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) en).getHandle();
		nmsEntity.f(compound);
		if (value instanceof String)
			compound.a(tag, (String) value);
		else if (value instanceof Short)
			compound.a(tag, (Short) value);
		else if (value instanceof Byte)
			compound.a(tag, (Byte) value);
		nmsEntity.g(compound);
	}

	/**
	 * Supplies the registry access that removeEnchantNbt passes to the item stack calls.
	 */
	private static IRegistryCustom getRegistry() {
		MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();

		return DedicatedServer.getDefaultRegistryAccess();
	}

	/**
	 * Works on an NMS copy. If the tag has an "ench" list, the first entry whose id equals the
	 * enchantment key ignoring case is removed, and the list is stored back. The compared key is
	 * the bare name, such as "sharpness", without a namespace. Only one entry is removed per call.
	 */
	@Override
	public ItemStack removeEnchantNbt(ItemStack item, Enchantment ench) {
		net.minecraft.world.item.ItemStack is = CraftItemStack.asNMSCopy(item);
		if (is == null)
			return null;

		try {
			String enchKey = ench.getKey().getKey();

			NBTTagCompound tag = (NBTTagCompound) is.a(getRegistry());

			boolean hasRemoved = false;
			if (tag != null) {
				if (tag.e("ench")) {
					NBTTagList NBTTagList = tag.c("ench", 10);

					for (int i = 0; i < NBTTagList.size(); i++) {
						if (NBTTagList.a(i).l("id").equalsIgnoreCase(enchKey)) {
							NBTTagList.remove(i);
							hasRemoved = true;
							break;
						}
					}

					if (hasRemoved) {
						tag.a("ench", (net.minecraft.nbt.NBTBase) NBTTagList);
					}
				}

				// The tag is applied to the copy whether or not an entry was removed.
				is.b(getRegistry(), tag);
			}

			// Null means nothing was removed or an error occurred. Otherwise a fresh Bukkit copy
			// is returned. Items saved since 1.20.5 keep their enchantments in components, not in
			// "ench", so those are removed from a copy.
			if (!hasRemoved) {
				// Bukkit's removeEnchantment returns the previous level, so a positive value means
				// the clone lost the enchantment. The item that was passed in is not changed.
				ItemStack copy = item.clone();
				return copy.removeEnchantment(ench) > 0 ? copy : null;
			}
			return CraftItemStack.asBukkitCopy(is);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Stores the string list under key in the item's persistent data container, or removes the key
	 * when value is null. save() runs last to apply the change, and the same item instance is
	 * returned.
	 */
	@Override
	public ItemStack setNBTList(ItemStack item, String key, List<String> value) {
		CMIItemPersistentDataContainer dataHandler = new CMIItemPersistentDataContainer(item);

		if (value == null)
			dataHandler.remove(key);
		else
			dataHandler.set(key, value);

		dataHandler.save();

		return item;
	}

	/**
	 * God mode maps directly onto Bukkit invulnerability; false is returned only for a null
	 * player.
	 */
	@Override
	public boolean changeGodMode(Player player, boolean godmode) {

		if (player == null)
			return false;

		player.setInvulnerable(godmode);

		return true;
	}

	/**
	 * Unlike changeGodMode, this has no null check.
	 */
	@Override
	public boolean getGodMode(Player player) {
		return player.isInvulnerable();
	}

	/**
	 * Sends the player's current experience progress again without changing it.
	 */
	@Override
	public void updateExpBar(Player player) {
		player.sendExperienceChange(player.getExp());
	}

	/**
	 * Looks the name up in the server command map; null comes back when no command is registered
	 * under it.
	 */
	@Override
	public Command getCommand(String comand) {
		return ((CraftServer) Bukkit.getServer()).getCommandMap().getCommand(comand);
	}

	/**
	 * Builds an invisible marker armor stand for one hologram line. Icon stands (invisible true)
	 * are small, have a posed right arm and are shifted by x+0.05, z-0.2 and y-0.3. Text stands
	 * only drop 0.45 on y, so a line requested at y=70 sits at 69.55.
	 */
	private static EntityArmorStand createStand(Location loc, String line, boolean invisible) {
		double x = loc.getX();
		double z = loc.getZ();
		double y = loc.getY();
		if (invisible) {
			x = x + 0.05;
			z = z - 0.2;
			y = y - 0.3;
		} else
			y = y - 0.45;
		EntityArmorStand nmsEntity = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), x, y, z);

		CraftArmorStand craftStand = (CraftArmorStand) nmsEntity.getBukkitEntity();
		craftStand.setVisible(false);
		craftStand.setArms(false);
		craftStand.setMarker(true);
		craftStand.setGravity(false);
		craftStand.setBasePlate(false);
		craftStand.setSmall(invisible);
		if (invisible)
			craftStand.setRightArmPose(new EulerAngle(-15, -45, 0));

		if (line != null && !line.isEmpty()) {
			craftStand.setCustomName(CMIChatColor.translate(line));
			// The name shows only if text remains after stripping colour codes and after removing
			// spaces. A line made only of colour codes or blanks still sets the name but keeps it
			// hidden.
			craftStand.setCustomNameVisible(!CMIChatColor.stripColor(line).isEmpty() && !line.replace(" ", "").isEmpty());
		} else {
			craftStand.setCustomNameVisible(false);
		}

		return nmsEntity;
	}

	/**
	 * Sends only this player a spawn packet for the stand, then its metadata, and for an icon line
	 * an equipment packet that puts hat in slot EnumItemSlot.a. The watcher returned pairs the
	 * entity id with the stand and marks the line as a static icon or plain text. Null is returned
	 * if building or sending a packet throws.
	 */
	@Override
	public CMIDataWatcher spawnHologram(Player player, Location location, String line, ItemStack hat) {
		EntityArmorStand as = createStand(location, line, hat != null);

		CraftPlayer p = (CraftPlayer) player;
		try {

			CraftEntity craftEntity = as.getBukkitEntity();
			Location loc = craftEntity.getLocation();
			PacketPlayOutSpawnEntity packet = new PacketPlayOutSpawnEntity(
					craftEntity.getEntityId(),
					craftEntity.getUniqueId(),
					loc.getX(),
					loc.getY(),
					loc.getZ(),
					loc.getPitch(),
					loc.getYaw(),
					as.aq(),
					78,
					new Vec3D(0, 0, 0),
					0.0d);
			p.getHandle().f.b(packet);

			int id = ((CraftArmorStand) as.getBukkitEntity()).getEntityId();
			// Metadata uses the same entity id as the spawn packet, taken from the Bukkit view of
			// the stand.
			p.getHandle().f.b(new PacketPlayOutEntityMetadata(id, as.au().c()));

			if (hat != null) {
				List<com.mojang.datafixers.util.Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> pairList = Lists.newArrayList();
				pairList.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(hat)));

				PacketPlayOutEntityEquipment armorPacket = new PacketPlayOutEntityEquipment(id, pairList);
				p.getHandle().f.b(armorPacket);
			}

			return new CMIDataWatcher(id, as, hat != null ? CMIHoloLineType.staticIcon : CMIHoloLineType.plainText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null for this server build, so callers get no FakeInfo.
	 */
	@Override
	public FakeInfo spawnClickable(Player player, Location location, Object virtualTeams, boolean icon) {
		return null;
	}

	/**
	 * A null id is ignored. Otherwise one destroy packet goes to this player alone, and other
	 * viewers are unaffected.
	 */
	@Override
	public void removeHologram(Player player, Integer entity) {
		if (entity == null)
			return;

		CraftPlayer p = (CraftPlayer) player;
		try {
			PacketPlayOutEntityDestroy despawnPacket = new PacketPlayOutEntityDestroy(new int[] { entity });

			p.getHandle().f.b(despawnPacket);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs a watcher whose stand is an armor stand, so icon watchers from makeFloatingIcon, which
	 * hold an EntityItem, are ignored. Name visibility follows the same rule as createStand. The
	 * name then comes from the first component of the parsed line, and fresh metadata and an
	 * equipment packet go to this player under the watcher's id.
	 */
	@Override
	public void updateHologram(Player player, CMIDataWatcher cmiWatcher, String line, ItemStack hat) {
		if (cmiWatcher == null || !(cmiWatcher.getStand() instanceof EntityArmorStand))
			return;
		EntityArmorStand as = (EntityArmorStand) cmiWatcher.getStand();
		((CraftArmorStand) as.getBukkitEntity()).setCustomNameVisible(line != null && !line.isEmpty() && !CMIChatColor.stripColor(line).isEmpty() && !line.replace(" ", "").isEmpty());
		as.b(CraftChatMessage.fromString(line)[0]);

		PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(cmiWatcher.getId(), as.au().c());
		CraftPlayer p = (CraftPlayer) player;
		try {
			p.getHandle().f.b(metadata);

			List<com.mojang.datafixers.util.Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> pairList = Lists.newArrayList();
			pairList.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(hat)));
			PacketPlayOutEntityEquipment armorPacket = new PacketPlayOutEntityEquipment(cmiWatcher.getId(), pairList);

			p.getHandle().f.b(armorPacket);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as the four-argument form, with glow off.
	 */
	@Override
	public CMIDataWatcher makeFloatingIcon(Player player, Location location, ItemStack icon) {
		return makeFloatingIcon(player, location, icon, false);
	}

	/**
	 * Creates an item entity at the location with gravity off and optional glowing. It sends this
	 * player spawn, metadata and zero-velocity packets for it, and the item is not added to the
	 * world by this code. The returned watcher is typed as an icon line, which updateHologram
	 * skips.
	 */
	@Override
	public CMIDataWatcher makeFloatingIcon(Player player, Location location, ItemStack icon, boolean glow) {
		EntityPlayer p = ((CraftPlayer) player).getHandle();

		EntityItem item = new EntityItem(((CraftWorld) location.getWorld())
				.getHandle(), location.getX(), location.getY(), location.getZ(),
				CraftItemStack.asNMSCopy(icon));
		item.a_(
				location.getX(),
				location.getY(),
				location.getZ());
		item.getBukkitEntity().setGravity(false);
		item.e(true);
		if (glow) {
			item.getBukkitEntity().setGlowing(true);
		}

		CraftEntity craftEntity = item.getBukkitEntity();
		Location loc = craftEntity.getLocation();
		PacketPlayOutSpawnEntity packet = new PacketPlayOutSpawnEntity(
				craftEntity.getEntityId(),
				craftEntity.getUniqueId(),
				loc.getX(),
				loc.getY(),
				loc.getZ(),
				loc.getPitch(),
				loc.getYaw(),
				item.aq(),
				0,
				new Vec3D(0, 0, 0),
				0.0d);

		p.f.b(packet);

		p.f.b(new PacketPlayOutEntityMetadata(craftEntity.getEntityId(), item.au().c()));
		p.f.b(new PacketPlayOutEntityVelocity(craftEntity.getEntityId(), new Vec3D(0, 0, 0)));

		return new CMIDataWatcher(craftEntity.getEntityId(), item, CMIHoloLineType.icon);
	}

	/**
	 * Removes every "textures" property from the player's game profile, then refreshes the player
	 * through updatePlayerViaPackets. It returns true even when the profile is null.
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
	 * Refreshes how a player appears, both to others and to themselves. Nothing happens for a
	 * player without a CMIUser. The work is handed to CMIScheduler.runTask rather than done
	 * inline. It dismounts the player, hides and reshows them to each other viewer, then sends the
	 * player their own info removal and update, a respawn packet, a position packet and the list
	 * updates, and finally resends health, effects and inventory.
	 */
	@Override
	public void updatePlayerViaPackets(Player p) {
		CraftPlayer ePlayer = (CraftPlayer) p;

		CMIUser user = CMI.getInstance().getPlayerManager().getUser(p);
		if (user == null)
			return;

		CMIScheduler.runTask(CMI.getInstance(), () -> {
			try {
				p.leaveVehicle();

				for (Player one : Bukkit.getOnlinePlayers()) {
					if (one.getUniqueId().equals(p.getUniqueId()))
						continue;
					// Only viewers who can currently see the player are toggled, so players
					// already hidden from a viewer stay hidden.
					if (one.canSee(p)) {
						one.hidePlayer(CMI.getInstance(), p);
						one.showPlayer(CMI.getInstance(), p);
					}
				}

				EntityPlayer ep = ePlayer.getHandle();
				PlayerConnection enc = ep.f;

				enc.b(new ClientboundPlayerInfoRemovePacket(List.of(ePlayer.getUniqueId())));
				enc.b(ClientboundPlayerInfoUpdatePacket.a(List.of(ep)));

				try {
					WorldServer worldserver = ep.y();
					// The respawn packet has its own try, so a failure there does not stop the
					// position and state resync that follows.
					enc.b(new PacketPlayOutRespawn(ep.b(worldserver), (byte) 3));
				} catch (Throwable e) {
					e.printStackTrace();
				}

				Location l = p.getLocation();

				PositionMoveRotation pos = PositionMoveRotation.a(ep);

				// An empty set of relative flags makes the position absolute.
				enc.b(new PacketPlayOutPosition(p.getEntityId(), pos, new HashSet<>()));
				DedicatedPlayerList list = ((CraftServer) Bukkit.getServer()).getHandle();
				list.a(ep, ((CraftWorld) p.getLocation().getWorld()).getHandle());
				p.recalculatePermissions();
				list.d(ep);
				list.e(ep);

				ep.z();

				p.giveExp(0);
				p.sendHealthUpdate();

				// Each active effect is sent again to the player's own client.
				for (MobEffect one : ep.eA()) {
					enc.b(new PacketPlayOutEntityEffect(p.getEntityId(), one, true));
				}

				p.updateInventory();
			} catch (Throwable e) {
				e.printStackTrace();
			}

		});

	}

	/**
	 * Converts an AWT colour through fromBGR, passing blue, green and red in that order so each
	 * channel keeps its meaning. Amount 0 and speed 1 are set before delegating.
	 */
	public void playEffect(Player player, Location location, org.bukkit.Effect effect, java.awt.Color color) {
		CMIEffectManager.CMIParticle particle = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());

		CMIEffect r = new CMIEffect(particle);
		r.setAmount(0);
		r.setSpeed(1);
		r.setColor(org.bukkit.Color.fromBGR(color.getBlue(), color.getGreen(), color.getRed()));
		playEffect(player, location, r);
	}

	/**
	 * The Bukkit Effect is matched to a CMI particle by enum name.
	 */
	public void playEffect(Player player, Location location, org.bukkit.Effect effect, float offsetX, float offsetY, float offsetZ, float speed, int count) {
		CMIEffectManager.CMIParticle particle = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());
		CMIEffect r = new CMIEffect(particle);
		r.setAmount(count);
		r.setOffset(new Vector(offsetX, offsetY, offsetZ));
		r.setSpeed(speed);
		playEffect(player, location, r);
	}

	public void playEffect(Player player, Location location, CMIEffectManager.CMIParticle effect, float offsetX, float offsetY, float offsetZ, float speed, int count) {
		CMIEffect r = new CMIEffect(effect);
		r.setAmount(count);
		r.setOffset(new Vector(offsetX, offsetY, offsetZ));
		r.setSpeed(speed);
		playEffect(player, location, r);
	}

	/**
	 * Every playEffect overload ends here, handing the player, location and effect to CMILib's
	 * reflection manager.
	 */
	public void playEffect(Player player, Location location, CMIEffect effect) {
		CMILib.getInstance().getReflectionManager().playEffect(player, location, effect);
	}

	/**
	 * Returns false for a player with health 0, for one who is dead and not spectating, and for
	 * one whose connection f is null; otherwise it closes the inventory. A same-world move uses
	 * the connection's teleport, run at the entity on Folia. A cross-world move uses the plugin's
	 * teleport handler on Folia and otherwise the player list's respawn with reason PLUGIN. True
	 * is returned once the move has started.
	 */
	@Override
	public boolean forceTeleport(Player player, Location loc) {
		EntityPlayer ep = ((CraftPlayer) player).getHandle();

		if (player.getHealth() == 0D || player.isDead() && !player.getGameMode().equals(GameMode.SPECTATOR))
			return false;

		if (ep.f == null)
			return false;

		player.closeInventory();

		if ((player.getLocation().getWorld() == loc.getWorld())) {
			if (Version.isFolia()) {
				CMIScheduler.runAtEntity(CMI.getInstance(), player, () -> {
					ep.f.teleport(loc);
				});
			} else
				ep.f.teleport(loc);
		} else {
			try {
				if (Version.isFolia()) {
					CMI.getInstance().getTeleportHandler().teleportPlayer(player, loc, false);
				} else {
					((CraftServer) Bukkit.getServer()).getHandle().respawn(ep, true, Entity.RemovalReason.a, PlayerRespawnEvent.RespawnReason.PLUGIN, loc);
				}
			} catch (Throwable e) {
				// A failing cross-world move prints a console hint and the stack trace, and the
				// method still returns true.
				CMIMessages.consoleMessage("&5Try updating server to fix this issue.");
				e.printStackTrace();
			}
		}

		return true;
	}

	/**
	 * Copies the block's NMS shape bounds into the hit box. Air and empty shapes get min (1,1,1)
	 * and max (0,0,0), a box whose minimum exceeds its maximum on every axis. A NoSuchMethodError
	 * leaves the box as it was, and it is still returned.
	 */
	@Override
	public CMIHitBox getBlockHitBox(CMIHitBox hb) {
		try {
			Block block = hb.getBlock();
			if (block == null)
				return hb;

			if (CMIMaterial.isAir(block.getWorld().getBlockData(block.getLocation()).getMaterial())) {
				hb.setMin(new org.bukkit.util.Vector(1, 1, 1));
				hb.setMax(new org.bukkit.util.Vector(0, 0, 0));
				return hb;
			}
			BlockPosition b = new BlockPosition(block.getX(), block.getY(), block.getZ());
			WorldServer ws = ((CraftWorld) block.getWorld()).getHandle();
			VoxelShape shape = ws.a_(b).b(ws, b);

			if (!shape.c()) {
				AxisAlignedBB bb = shape.a();
				hb.setMin(new org.bukkit.util.Vector(bb.a(EnumDirection.EnumAxis.a), bb.a(EnumDirection.EnumAxis.b), bb.a(EnumDirection.EnumAxis.c)));
				hb.setMax(new org.bukkit.util.Vector(bb.b(EnumDirection.EnumAxis.a), bb.b(EnumDirection.EnumAxis.b), bb.b(EnumDirection.EnumAxis.c)));
			} else {
				hb.setMin(new org.bukkit.util.Vector(1, 1, 1));
				hb.setMax(new org.bukkit.util.Vector(0, 0, 0));
			}
		} catch (NoSuchMethodError e) {}
		return hb;
	}

	/**
	 * Copies the entity's NMS bounding box fields a, b and c into min, and d, e and f into max. A
	 * null entity gets the same inverted box as an air block.
	 */
	@Override
	public CMIHitBox getEntityHitBox(CMIHitBox hb) {
		try {
			org.bukkit.entity.Entity entity = hb.getEntity();
			if (entity == null) {
				hb.setMin(new org.bukkit.util.Vector(1, 1, 1));
				hb.setMax(new org.bukkit.util.Vector(0, 0, 0));
				return hb;
			}
			net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();
			AxisAlignedBB bb = nmsEntity.cR();
			hb.setMin(new org.bukkit.util.Vector(bb.a, bb.b, bb.c));
			hb.setMax(new org.bukkit.util.Vector(bb.d, bb.e, bb.f));
		} catch (NoSuchMethodError e) {}
		return hb;
	}

	/**
	 * Clamps range to 1..120, so 500 becomes 120 and 0 becomes 1. It then ray-traces blocks from
	 * the player's eyes, hitting fluids only when water is true. With no hit it falls back to
	 * getTargetBlock with a null transparent set, which can return an air block at the end of the
	 * range.
	 */
	@Override
	public Block getBlockLookingAt(Player player, int range, boolean water) {
		if (player == null)
			return null;
		if (range < 1)
			range = 1;
		if (range > 120)
			range = 120;

		Location loc = player.getEyeLocation();

		Block block = null;
		loc.add(loc.getDirection().normalize().multiply(range).normalize()
				.multiply(.75D));

		RayTraceResult rt = player.rayTraceBlocks(range, water ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);

		if (rt == null) {
			block = player.getTargetBlock(null, range);
		} else {
			block = rt.getHitBlock();
		}
		return block;
	}

	/**
	 * Set after the first ray-trace failure, so later failures in the world-based lookup return
	 * null without printing again. It is per instance and is never reset.
	 */
	private boolean informed = false;

	/**
	 * Traces from start towards end over exactly their distance and returns the first block hit,
	 * or null. For example, start (0,64,0) and end (0,64,10) give direction (0,0,1) and range 10.
	 */
	@Override
	public Block getBlockLookingAt(World w, Vector start, Vector end, boolean water) {
		Block block = null;

		Vector v = end.clone().subtract(start).normalize();
		double range = start.distance(end);
		try {
			RayTraceResult rt = w.rayTraceBlocks(start.toLocation(w), v, range, water ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);
			if (rt == null) {
				block = null;
			} else {
				block = rt.getHitBlock();
			}
		} catch (Throwable e) {
			if (!informed) {
				e.printStackTrace();
				informed = true;
			}
			return null;
		}
		return block;
	}

}
