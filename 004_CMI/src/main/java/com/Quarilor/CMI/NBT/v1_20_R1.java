/*
 * Lets the rest of the plugin work with internal server and CraftBukkit classes for one server
 * build, through the NMS interface. Saved player data is read from compressed NBT files through
 * getNBTTagC, edited in memory and written back through saveData. Each location, potion and tick
 * helper follows that read, edit, save order and quietly does nothing when the file cannot be
 * read. Hologram lines, clickable stands, floating icons and tab-list entries are entity objects
 * built in memory and shown to one player by sending spawn, metadata and equipment packets on that
 * player's connection. Clickable ones are also registered in PacketHandler.fakeEntities under
 * their entity id.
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
import net.minecraft.world.entity.EntityLiving;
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
import org.bukkit.craftbukkit.v1_20_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_20_R1.CraftServer;
import org.bukkit.craftbukkit.v1_20_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_20_R1.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_20_R1.util.CraftNamespacedKey;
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

/**
 * The only mutable state is the informed flag; every other method works on its arguments and on
 * server-wide singletons reached through Bukkit and MinecraftServer.
 */
public class v1_20_R1 implements NMS {

    /**
     * Builds a player object for someone who may be offline so their saved data can be read or
     * changed. Fake accounts and missing or unreadable data files give null. If getWorld throws
     * after loading, the saved location is rewritten to the first world's spawn through
     * setMiscLocation. A fresh entity is then created and loaded from the rewritten file, because
     * the first one was loaded from the failing location. Any other throwable is printed and gives
     * null.
     */
    @Override
    public Player getPlayer(CMIUser user) {
	try {
	    if (user.isFakeAccount())
		return null;

	    File file = Util.getFile(user.getUniqueId());
	    if (!file.canRead() || !file.exists())
		return null;

	    MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
	    GameProfile gp = new GameProfile(user.getUniqueId(), user.getName(false));

	    WorldServer world = server.D();
	    Player target = new EntityPlayer(server, world, gp).getBukkitEntity();
	    if (target == null) {
		return null;
	    }
	    // loadData must run before the world test below, since the test checks what was loaded
	    // from the file.
	    target.loadData();
	    try {
		// Called only as a probe: its value is ignored, and a throw here sends control to the
		// recovery path.
		target.getWorld();
	    } catch (Throwable e) {
		setMiscLocation(target, Bukkit.getWorlds().get(0).getSpawnLocation());
		target = new EntityPlayer(server, world, gp).getBukkitEntity();
		if (target == null) {
		    return null;
		}
		target.loadData();
	    }

	    return target;
	} catch (Throwable e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Creates a player entity with the fake user id and name from the player manager, attaches a
     * PlayerConnection built on a NetworkManager with a loopback address on port 25566 so the
     * handle's c field is not null, and sets it as operator. Each call makes a new entity. Any
     * exception is printed and gives null.
     */
    @Override
    public Player createFakeOperator() {
	try {

	    GameProfile profile = new GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(), CMI.getInstance().getPlayerManager().getFakeUserName());

	    MinecraftServer mcServer = ((CraftServer) Bukkit.getServer()).getServer();
	    WorldServer mcWorld = mcServer.D();
	    EntityPlayer entityPlayer = new EntityPlayer(mcServer, mcWorld, profile);

	    NetworkManager conne = new NetworkManager(EnumProtocolDirection.a);
	    conne.n = new InetSocketAddress("127.0.0.1", 25566);

	    entityPlayer.c = new PlayerConnection(mcServer, conne, entityPlayer);
	    Player p = entityPlayer.getBukkitEntity();
	    p.setOp(true);
	    return p;
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Takes a player that is not online, such as one built by getPlayer, out of its world, out of
     * the server player list and out of the scoreboard manager. Null or online players are left
     * alone. Every throwable is swallowed, so a failure at any step silently skips the steps after
     * it.
     */
    @Override
    public void unloadData(Player p) {
	try {
	    if (p == null || p.isOnline())
		return;

	    EntityPlayer ep = ((CraftPlayer) p).getHandle();
	    if (ep == null)
		return;

	    WorldServer ws = ep.x();
	    if (ws == null)
		return;

	    ws.a(ep, Entity.RemovalReason.c);
	    ep.M().a();

	    PlayerList pr = ((MinecraftServer) ((CraftServer) Bukkit.getServer()).getServer()).ac();

	    // The player list field has a different name on the first sub version
	    if (Version.isCurrentSubEqual(0)) {
		// getField sees only public fields. If the name is not found, the throw ends the method
		// through the outer catch, and the scoreboard removal below is skipped.
		java.lang.reflect.Field field = pr.getClass().getField("j");
		List<EntityPlayer> list = (List<EntityPlayer>) field.get(pr);
		list.remove(ep);
	    } else
		pr.k.remove(ep);

	    ((CraftServer) Bukkit.getServer()).getScoreboardManager().removePlayer(ep.getBukkitEntity());
	} catch (Throwable e) {
	}
    }

    /**
     * Reads one compressed NBT compound from the file. Any failure, including a missing file,
     * gives null, and every caller in this class treats null as a reason to return without writing
     * anything.
     */
    public NBTTagCompound getNBTTagC(File f) {
	try (FileInputStream fi = new FileInputStream(f)) {
	    return NBTCompressedStreamTools.a(fi);
	} catch (Throwable nullt) {
	    return null;
	}
    }

    /**
     * Same read, with the file located from the player's id through Util.getFile. A missing file
     * returns null before any stream is opened, and read errors also give null.
     */
    public NBTTagCompound getNBTTagC(UUID uuid) {
	File file = Util.getFile(uuid);
	if (!file.exists()) {
	    return null;
	}
	NBTTagCompound nbttagcompound = null;
	try (FileInputStream fi = new FileInputStream(file)) {
	    nbttagcompound = NBTCompressedStreamTools.a(fi);
	} catch (Exception e) {
	    return null;
	}

	return nbttagcompound;
    }

    @Override
    public String getWorldName(File f) {
	NBTTagCompound compound = getNBTTagC(f);
	if (compound == null)
	    return null;
	// The world id is rebuilt from the two stored long halves, most significant half first, as the
	// UUID constructor expects.
	UUID uuid = new UUID(getUUIDWorldMost(compound), getUUIDWorldLeast(compound));
	return CMI.getInstance().getUtilManager().getWorldName(uuid);

    }

    /**
     * Rewrites the stored world, dimension, position and rotation in a data file. A file that
     * cannot be read is left untouched.
     */
    @Override
    public void setMiscLocation(File f, Location loc) {
	NBTTagCompound compound = getNBTTagC(f);
	if (compound == null)
	    return;
	NBTTagCompound newComp = setMiscLocation(loc, compound);
	saveData(newComp, f);
    }

    /**
     * Player form: reads the file for the player's id and writes through saveData(NBTTagCompound,
     * Player).
     */
    @Override
    public void setMiscLocation(Player p, Location loc) {
	NBTTagCompound compound = getNBTTagC(p.getUniqueId());
	if (compound == null)
	    return;
	NBTTagCompound newComp = setMiscLocation(loc, compound);
	saveData(newComp, p);
    }

    private static NBTTagCompound setDimension(NBTTagCompound compound, int dim) {
	compound.a("Dimension", dim);
	return compound;
    }

    /**
     * Stores the world id as two longs under WorldUUIDLeast and WorldUUIDMost, the same keys
     * getUUIDWorldLeast and getUUIDWorldMost read back.
     */
    private static NBTTagCompound setLocationWorld(NBTTagCompound compound, long least, long most) {
	compound.a("WorldUUIDLeast", least);
	compound.a("WorldUUIDMost", most);
	return compound;
    }

    public static String getName(NBTTagCompound compound) {
	return compound.p("bukkit").l("lastKnownName");
    }

    /**
     * Gives null when no loaded world has the stored id.
     */
    public static World getLocationWorld(NBTTagCompound compound) {
	UUID u = new UUID(getUUIDWorldMost(compound), getUUIDWorldLeast(compound));
	return Bukkit.getWorld(u);
    }

    private static long getUUIDWorldMost(NBTTagCompound compound) {
	return compound.i("WorldUUIDMost");
    }

    private static long getUUIDWorldLeast(NBTTagCompound compound) {
	return compound.i("WorldUUIDLeast");
    }

    /**
     * Each helper returns the compound it was given, so the reassignments only chain the calls.
     * The location's world must be non-null. For example, a location at (10.5, 64, -3) with yaw 90
     * and pitch 0 stores Pos as [10.5, 64.0, -3.0] and Rotation as [90.0, 0.0].
     */
    public NBTTagCompound setMiscLocation(Location loc, NBTTagCompound compound) {
	compound = setLocationWorld(compound, loc.getWorld().getUID().getLeastSignificantBits(), loc.getWorld().getUID().getMostSignificantBits());
	compound = setDimension(compound, loc.getWorld().getEnvironment().getId());
	compound = setLocationPosition(compound, loc.getX(), loc.getY(), loc.getZ());
	compound = setLocationView(compound, loc.getYaw(), loc.getPitch());
	return compound;
    }

    /**
     * Pos is a three-element list of doubles in x, y, z order; readers of Pos depend on this
     * order.
     */
    public static NBTTagCompound setLocationPosition(NBTTagCompound compound, double locx, double locy, double locz) {
	NBTTagList nbttaglist = new NBTTagList();
	nbttaglist.add(NBTTagDouble.a(locx));
	nbttaglist.add(NBTTagDouble.a(locy));
	nbttaglist.add(NBTTagDouble.a(locz));
	compound.a("Pos", nbttaglist);
	return compound;
    }

    /**
     * Rotation is a two-element list of floats, yaw first and then pitch.
     */
    public static NBTTagCompound setLocationView(NBTTagCompound compound, float yaw, float pitch) {
	NBTTagList nbttaglist = new NBTTagList();
	nbttaglist.add(NBTTagFloat.a(yaw));
	nbttaglist.add(NBTTagFloat.a(pitch));
	compound.a("Rotation", nbttaglist);
	return compound;
    }

    /**
     * Writes the compound compressed over the whole file. A null compound writes nothing, and
     * write errors are swallowed, so callers get no signal that the save failed.
     */
    public static void saveData(NBTTagCompound nb, File f) {
	try {

	    if (nb == null)
		return;

	    try (FileOutputStream outputStream = new FileOutputStream(f)) {
		NBTCompressedStreamTools.a(nb, outputStream);
	    } catch (Exception ex) {
	    }
	} catch (Exception e1) {
	}
    }

    /**
     * Same as the File form, with the target path taken from Util.getFile(p).
     */
    public void saveData(NBTTagCompound nb, Player p) {
	try {
	    if (nb == null)
		return;

	    try (FileOutputStream outputStream = new FileOutputStream(Util.getFile(p))) {
		NBTCompressedStreamTools.a(nb, outputStream);
	    } catch (Exception ex) {
	    }

	} catch (Exception e2) {
	}
    }

    @Override
    public void clearPotionEffects(Player p) {
	File f = Util.getFile(p);
	clearPotionEffects(f);
    }

    /**
     * Passes the ActiveEffects key to compound.r and saves. Unreadable files are not written.
     */
    public void clearPotionEffects(File f) {
	NBTTagCompound compound = getNBTTagC(f);
	if (compound == null)
	    return;
	compound.r("ActiveEffects");
	saveData(compound, f);
    }

    @Override
    public void setPotionEffects(Player p, PotionEffect pe) {
	File f = Util.getFile(p);
	setPotionEffects(pe, f);
    }

    /**
     * Looks for the first saved effect whose Id equals the potion type's id. On a match, it
     * rewrites Ambient, Amplifier, Duration and ShowParticles on that entry and stops. With no
     * match, it appends a new entry carrying all five keys. The list is then stored back under
     * ActiveEffects and the file is saved.
     */
    public void setPotionEffects(PotionEffect pe, File f) {
	NBTTagCompound compound = getNBTTagC(f);
	if (compound == null)
	    return;

	NBTTagList effects = compound.c("ActiveEffects", 10);

	boolean found = false;
	for (int i = 0; i < effects.size(); i++) {
	    NBTTagCompound effect = effects.a(i);
	    // Only the first entry with the same id is updated; any later duplicates are left as they
	    // were.
	    if (effect.f("Id") != pe.getType().getId()) {
		continue;
	    }
	    found = true;
	    effect.a("Ambient", (byte) (pe.isAmbient() ? 1 : 0));
	    // Amplifier and Id are narrowed to a byte, so values above 127 wrap: an amplifier of 200
	    // is stored as -56.
	    effect.a("Amplifier", (byte) pe.getAmplifier());
	    effect.a("Duration", pe.getDuration());
	    effect.a("ShowParticles", (byte) (pe.hasParticles() ? 1 : 0));
	    effects.a(i, effect);
	    break;
	}
	if (!found) {
	    NBTTagCompound effect = new NBTTagCompound();
	    effect.a("Ambient", (byte) (pe.isAmbient() ? 1 : 0));
	    effect.a("Amplifier", (byte) pe.getAmplifier());
	    effect.a("Duration", pe.getDuration());
	    effect.a("Id", (byte) pe.getType().getId());
	    effect.a("ShowParticles", (byte) (pe.hasParticles() ? 1 : 0));
	    effects.add(effect);
	}
	compound.a("ActiveEffects", effects);
	saveData(compound, f);
    }

    @Override
    public void relightChunk(Chunk chunk) {
    }

    @Override
    public void resendChunk(Chunk chunk, Player p) {
    }

    @Override
    public void unloadChunk(Chunk chunk, Player p) {
    }

    @Override
    public void updateCollisions(Player p, boolean collision, boolean unload) {
    }

    public static void sendPacket(Player player, PacketPlayOutScoreboardTeam packet) {
	((CraftPlayer) player).getHandle().c.a(packet);
    }

    @Override
    public Inventory getShulkerInv(ItemStack i) {

	if (!CMIMaterial.get(i).isShulkerBox())
	    return null;
	try {
	    ItemMeta im = i.getItemMeta();
	    if (im == null)
		return null;
	    if (!(im instanceof BlockStateMeta))
		return null;
	    BlockStateMeta bsm = (BlockStateMeta) im;
	    if (!bsm.hasBlockState())
		return null;
	    if (bsm.getBlockState() == null)
		return null;
	    if (!(bsm.getBlockState() instanceof ShulkerBox))
		return null;
	    ShulkerBox shulker = (ShulkerBox) bsm.getBlockState();
	    if (shulker.getInventory() == null)
		return null;
	    return shulker.getInventory();
	} catch (Throwable e) {
	}
	return null;
    }

    @Override
    public Inventory getShulkerInv(Block i) {
	if (!CMIMaterial.get(i).isShulkerBox())
	    return null;

	if (!(i.getState() instanceof ShulkerBox))
	    return null;
	ShulkerBox shulker = (ShulkerBox) i.getState();
	if (shulker.getInventory() == null)
	    return null;
	return shulker.getInventory();
    }

    /**
     * Reads Spigot.ticksLived from the saved file. A null id, an unreadable file or a missing key
     * all give 0. The dotted string is passed as a single key.
     */
    @Override
    public int getTickLived(UUID uuid) {
	if (uuid == null)
	    return 0;
	NBTTagCompound nb = getNBTTagC(uuid);
	if (nb == null)
	    return 0;
	if (!nb.e("Spigot.ticksLived"))
	    return 0;
	return nb.h("Spigot.ticksLived");
    }

    /**
     * Uses a totem of undying item for the statistic and criterion calls.
     */
    @Override
    public void showResurection(Player player) {
	showResurection(player, new ItemStack(Material.TOTEM_OF_UNDYING));
    }

    /**
     * Plays a totem-style revive on the player. It records a statistic and fires a criterion
     * trigger with the item, calls c(1.0D) and en() on the entity, and adds up to three effects
     * from the totem manager. It then broadcasts entity status 35.
     */
    public void showResurection(Player player, ItemStack i) {
	EntityPlayer ply = ((CraftPlayer) player).getHandle();
	if (ply instanceof EntityPlayer) {
	    EntityPlayer entityplayer = (EntityPlayer) ply;
	    entityplayer.b(StatisticList.c.b(Items.sw));
	    CriterionTriggers.B.a(entityplayer, CraftItemStack.asNMSCopy(i));
	}

	((EntityLiving) ply).c(1.0D);
	((EntityLiving) ply).en();

	// Durations are configured in seconds and multiplied by 20 here, so 5 becomes 100. Each effect
	// is skipped when its duration is 0 or below, and all three use amplifier 1.
	if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0)
	    ((EntityLiving) ply).b(new MobEffect(MobEffects.j_2, CMI.getInstance().getTotemManager().getRegenerationDuration() * 20, 1));
	if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0)
	    ((EntityLiving) ply).b(new MobEffect(MobEffects.l_2, CMI.getInstance().getTotemManager().getFireResistanceDuration() * 20, 1));
	if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0)
	    ((EntityLiving) ply).b(new MobEffect(MobEffects.v_2, CMI.getInstance().getTotemManager().getAbsorbtionDuration() * 20, 1));

	// Status 35 plays the totem animation
	((EntityLiving) ply).dI().a(ply, (byte) 35);
    }

    /**
     * Writes the entity's current data into a fresh compound with f, puts tagName on the compound
     * f returns, then loads compound back with g. Only String, Short and Byte values set anything;
     * any other type just round-trips the existing data.
     */
    @Override
    public void setEntityTag(org.bukkit.entity.Entity e, String tagName, Object value) {
	NBTTagCompound compound = new NBTTagCompound();
	net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) e).getHandle();

	NBTTagCompound tag = nmsEntity.f(compound);

	if (value instanceof String)
	    tag.a(tagName, (String) value);
	else if (value instanceof Short)
	    tag.a(tagName, ((Short) value).shortValue());
	else if (value instanceof Byte)
	    tag.a(tagName, ((Byte) value).byteValue());

	nmsEntity.g(compound);
    }

    /**
     * Only the first entry in "Enchantments" whose id equals the namespaced key, ignoring case, is
     * removed. For example, key "minecraft:sharpness" matches that id. Null is returned when nothing
     * was removed or an error occurred.
     */
    @Override
    public ItemStack removeEnchantNbt(ItemStack i, Enchantment ench) {
	net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(i);
	if (nmsItem == null)
	    return null;
	try {

	    String enchName = ench.getKey().toString();

	    NBTTagCompound tag = nmsItem.v();

	    boolean found = false;

	    // An item with no tag, or with no Enchantments entry, skips the scan and falls through to
	    // the null return.
	    if (tag != null && tag.e("Enchantments")) {

		NBTTagList list = tag.c("Enchantments", 10);

		for (int j = 0; j < list.size(); ++j) {
		    if (list.a(j).l("id").equalsIgnoreCase(enchName)) {
			list.remove(j);
			found = true;
			break;
		    }
		}

		if (found)
		    tag.a("Enchantments", list);

		// The tag is set back on the copy even when nothing matched, but in that case the copy is
		// dropped by the null return below.
		nmsItem.c(tag);
	    }

	    if (!found)
		return null;

	    return CraftItemStack.asBukkitCopy(nmsItem);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Stores values under nbtName as a list of string tags in the given order, so ["a", "b"]
     * becomes a two-element list. A null values argument passes nbtName to tag.r instead. An empty
     * list is stored as an empty list. The result is null when the stack has no server form or an
     * exception occurs.
     */
    @Override
    public ItemStack setNBTList(ItemStack i, String nbtName, List<String> values) {
	net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(i);
	if (nmsItem == null)
	    return null;
	try {

	    NBTTagCompound tag = nmsItem.v();

	    if (tag == null)
		tag = new NBTTagCompound();

	    NBTTagList newList = new NBTTagList();
	    if (values != null) {
		for (String value : values) {
		    newList.add(NBTTagString.a(value));
		}
	    }

	    if (values == null) {
		tag.r(nbtName);
	    } else {
		tag.a(nbtName, newList);
	    }

	    nmsItem.c(tag);

	    return CraftItemStack.asBukkitCopy(nmsItem);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Uses Bukkit invulnerability and gives false only for a null player.
     */
    @Override
    public boolean changeGodMode(Player s, boolean val) {
	if (s == null)
	    return false;
	s.setInvulnerable(val);
	return true;
    }

    @Override
    public boolean getGodMode(Player s) {
	return s.isInvulnerable();
    }

    @Override
    public void updateExpBar(Player player) {
	CraftPlayer cp = (CraftPlayer) player;

	// Resetting the last sent experience forces a resend
	cp.getHandle().cy = -1;

    }

    /**
     * Looks up the command by label in the server command map; unknown labels give null.
     */
    @Override
    public Command getCommand(String cmd) {
	return ((CraftServer) Bukkit.getServer()).getCommandMap().getCommand(cmd);
    }

    /**
     * Builds an armor stand for one hologram line at an offset position. Icon lines move x+0.05,
     * y-0.3 and z-0.2; text lines move y-0.45 only. A line at y 64.0 therefore lands at 63.55 for
     * text and 63.7 for an icon. Icons also get the pose (-15, -45, 0) through d.
     */
    private static EntityArmorStand createStand(Location location, String name, boolean isIcon) {
	double x = location.getX();
	double z = location.getZ();
	double y = location.getY();

	if (isIcon) {
	    y = y - 0.3;
	    x = x + 0.05;
	    z = z - 0.2;
	} else {
	    y = y - 0.45;
	}

	EntityArmorStand as = new EntityArmorStand(((CraftWorld) location.getWorld()).getHandle(), x, y, z);
	as.j(true);
	as.r(false);
	as.u(true);
	as.e(true);
	as.s(true);
	as.t(isIcon);

	if (isIcon)
	    as.d(new Vector3f(-15, -45, 0));

	if (name != null && !name.isEmpty()) {
	    as.b(CraftChatMessage.fromString(CMIChatColor.translate(name))[0]);

	    // n(true) is passed only when the name still has characters after stripping colours and
	    // also after removing spaces. A name of three spaces passes the isEmpty check above but
	    // fails here, so it gets n(false).
	    if (!CMIChatColor.stripColor(name).isEmpty() && !name.replace(" ", "").isEmpty()) {
		as.n(true);
	    } else {
		as.n(false);
	    }
	} else {
	    as.n(false);
	}
	return as;
    }

    /**
     * Sends a spawn packet for the stand built by createStand, then its metadata, and for icon
     * lines an equipment packet with the item in slot EnumItemSlot.a. Spawn goes first so the
     * client knows the id when the later packets arrive. The returned watcher carries the id and
     * stand that updateHologram and removeHologram use. Null means a packet step threw.
     */
    @Override
    public CMIDataWatcher spawnHologram(Player player, Location loc, String name, ItemStack is) {
	EntityArmorStand as = createStand(loc, name, is != null);

	CraftPlayer p = (CraftPlayer) player;

	PacketPlayOutSpawnEntity packetEntity;
	try {
	    packetEntity = new PacketPlayOutSpawnEntity(as, 78);
	    p.getHandle().c.a(packetEntity);
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
	try {
	    int id = as.af();
	    p.getHandle().c.a(new PacketPlayOutEntityMetadata(id, as.aj().c()));

	    if (is != null) {
		List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = Lists.newArrayList();
		list.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(is)));
		PacketPlayOutEntityEquipment packet = new PacketPlayOutEntityEquipment(id, list);
		p.getHandle().c.a(packet);
	    }

	    return new CMIDataWatcher(id, as, is != null ? CMIHoloLineType.staticIcon : CMIHoloLineType.plainText);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Creates a slime when forceSlime is true, otherwise an armor stand. It sends the entity's
     * spawn and metadata packets to the player and registers a FakeInfo holding hi, the player,
     * the id and the entity in PacketHandler.fakeEntities. That map is how later lookups by entity
     * id find hi again. Exceptions are printed and give null.
     */
    @Override
    public FakeInfo spawnClickable(Player player, Location loc, Object hi, boolean forceSlime) {
	try {
	    if (forceSlime) {
		EntitySlime stand = new EntitySlime(EntityTypes.aL, ((CraftWorld) loc.getWorld()).getHandle());
		stand.j(true);
		stand.e(true);
		stand.a(true);
		stand.b(2, true);
		// The slime sits 0.45 below the location and 0.2 toward negative z, with size 2 passed
		// through b.
		stand.a(loc.getX(), loc.getY() - 0.45, loc.getZ() - 0.2, 0, 0);
		stand.n(false);
		stand.d(true);

		PacketPlayOutSpawnEntity packetE1 = new PacketPlayOutSpawnEntity(stand);
		((CraftPlayer) player).getHandle().c.a(packetE1);
		((CraftPlayer) player).getHandle().c.a(new PacketPlayOutEntityMetadata(stand.af(), stand.aj().c()));

		FakeInfo fi = new FakeInfo().setObj(hi).setPlayer(player).setId(stand.af());
		fi.setEntity(stand);
		PacketHandler.fakeEntities.put(stand.af(), fi);
		return fi;
	    } else {
		EntityArmorStand stand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY() - 0.35, loc.getZ());
		stand.j(true);
		stand.r(false);
		stand.e(true);
		stand.s(false);

		if (hi instanceof CMIHologram) {
		    // A CMIHologram taller than 1.7 moves the stand to 0.75 below the location instead of
		    // 0.35, so a height of 2.0 puts it at y-0.75 with a(false). Lower holograms and other
		    // objects keep y-0.35 with a(true).
		    if (((CMIHologram) hi).getHeight() > 1.7) {
			stand.a(false);
			stand.a(loc.getX(), loc.getY() - 0.75, loc.getZ(), 0, 0);
		    } else {
			stand.a(true);
		    }
		} else {
		    stand.a(true);
		}

		stand.n(false);

		PacketPlayOutSpawnEntity packetE1 = new PacketPlayOutSpawnEntity(stand);
		((CraftPlayer) player).getHandle().c.a(packetE1);
		((CraftPlayer) player).getHandle().c.a(new PacketPlayOutEntityMetadata(stand.af(), stand.aj().c()));

		FakeInfo fi = new FakeInfo().setObj(hi).setPlayer(player).setId(stand.af());
		fi.setEntity(stand);
		PacketHandler.fakeEntities.put(stand.af(), fi);
		return fi;
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Sends a destroy packet for the single id; a null id sends nothing. The id's entry in
     * PacketHandler.fakeEntities is not changed here.
     */
    @Override
    public void removeHologram(Player player, Integer id) {
	if (id == null)
	    return;
	CraftPlayer p = (CraftPlayer) player;

	try {
	    PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(new int[]{
		id
	    });
	    p.getHandle().c.a(packet);

	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Applies the same name-visibility rule as createStand, sets the name, and resends metadata
     * plus an equipment packet carrying is in slot EnumItemSlot.a. The name goes to
     * CraftChatMessage.fromString without CMIChatColor.translate. A watcher whose stand object is
     * not an EntityArmorStand is ignored.
     */
    @Override
    public void updateHologram(Player player, CMIDataWatcher dw, String name, ItemStack is) {
	if (dw == null)
	    return;

	Object as = dw.getStand();
	if (!(as instanceof EntityArmorStand))
	    return;

	EntityArmorStand armor = (EntityArmorStand) as;

	if (name != null && !name.isEmpty()) {
	    if (!CMIChatColor.stripColor(name).isEmpty() && !name.replace(" ", "").isEmpty()) {
		armor.n(true);
	    } else {
		armor.n(false);
	    }
	} else {
	    armor.n(false);
	}

	armor.b(CraftChatMessage.fromString(name)[0]);

	PacketPlayOutEntityMetadata packet = new PacketPlayOutEntityMetadata(dw.getId(), armor.aj().c());

	CraftPlayer p = (CraftPlayer) player;
	try {
	    p.getHandle().c.a(packet);

	    List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = Lists.newArrayList();
	    list.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(is)));
	    PacketPlayOutEntityEquipment packetc = new PacketPlayOutEntityEquipment(dw.getId(), list);
	    p.getHandle().c.a(packetc);

	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Delegates with pick set to false, so i(true) is not called.
     */
    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack icon) {
	return makeFloatingIcon(player, loc, icon, false);
    }

    /**
     * Creates an item entity at the location with zero motion and sends spawn, then metadata, then
     * a velocity packet of (0, 0, 0). The velocity packet is built first but sent last, after the
     * entity exists on the client. When pick is true, i(true) is called on the item before
     * sending. The returned watcher holds the item's data watcher rather than the entity.
     */
    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack icon, boolean pick) {
	EntityPlayer p = ((CraftPlayer) player).getHandle();

	EntityItem item = new EntityItem(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ(), CraftItemStack.asNMSCopy(icon), 0.0, 0.0, 0.0);
	item.e(loc.getX(), loc.getY(), loc.getZ());
	item.e(true);
	if (pick) {
	    item.i(true);
	}
	PacketPlayOutEntityVelocity packetA = new PacketPlayOutEntityVelocity(item.af(), new Vec3D(0, 0, 0));
	PacketPlayOutSpawnEntity packetB = new PacketPlayOutSpawnEntity(item);
	p.c.a(packetB);
	PacketPlayOutEntityMetadata packetC = new PacketPlayOutEntityMetadata(item.af(), item.aj().c());
	p.c.a(packetC);
	p.c.a(packetA);

	return new CMIDataWatcher(item.af(), item.aj(), CMIHoloLineType.icon);
    }

    public void playSound(Player p, Location loc, Sound sound, float volume, float pitch) {
	((CraftPlayer) p).playSound(loc, sound, volume, pitch);
    }

    /**
     * Removes every textures property from the player's profile, then refreshes how others see the
     * player through updatePlayerViaPackets. Returns false only for a null player.
     */
    @Override
    public boolean clearSkin(Player p) {
	if (p == null)
	    return false;
	CraftPlayer player = (CraftPlayer) p;

	GameProfile profile = player.getProfile();

	if (profile != null)
	    profile.getProperties().removeAll("textures");

	updatePlayerViaPackets(p);

	return true;
    }

    /**
     * Schedules one main-thread task. It hides and re-shows p for each other online player who can
     * see p. It then sends p a player-info remove for p's own id, respawns p in its current world
     * and location, and sends p its metadata and a player-info add. Nothing is scheduled when p
     * has no CMIUser.
     */
    @Override
    public void updatePlayerViaPackets(Player p) {
	CraftPlayer playerAystemCall = (CraftPlayer) p;
	CMIUser user = CMI.getInstance().getPlayerManager().getUser(p);
	if (user == null)
	    return;
	Bukkit.getScheduler().runTask(CMI.getInstance(), () -> {

	    for (Player pl : Bukkit.getOnlinePlayers()) {
		// Players who cannot see p are skipped, so the hide and show pair never reveals p to them.
		if (pl.getUniqueId().equals(p.getUniqueId()) || !pl.canSee(p)) {
		    continue;
		}
		pl.hidePlayer(CMI.getInstance(), p);
		pl.showPlayer(CMI.getInstance(), p);
	    }

	    EntityPlayer playerRespawn = playerAystemCall.getHandle();

	    ClientboundPlayerInfoRemovePacket remove = new ClientboundPlayerInfoRemovePacket(List.of(playerAystemCall.getUniqueId()));

	    PlayerConnection connection = playerRespawn.c;

	    connection.a(remove);
	    try {
		((CraftServer) Bukkit.getServer()).getHandle().respawn(playerRespawn, (((CraftWorld) p.getWorld()).getHandle()), true, p.getLocation(), true, PlayerRespawnEvent.RespawnReason.PLUGIN);
	    } catch (Throwable e) {
		CMIMessages.consoleMessage("&5Try updating server to fix this issue.");
		e.printStackTrace();
	    }

	    PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(p.getEntityId(), playerRespawn.aj().c());
	    ClientboundPlayerInfoUpdatePacket add = ClientboundPlayerInfoUpdatePacket.a(List.of(playerRespawn));

	    connection.a(metadata);
	    connection.a(add);
	});
    }

    /**
     * Parses adv as JSON and registers the result under key in the server's advancement data. It
     * returns at once when Bukkit already knows the key, so a second call with the same key does
     * nothing.
     */
    public void loadAdvancement(NamespacedKey key, String adv) {
	if (Bukkit.getAdvancement(key) != null)
	    return;

	MinecraftKey MCKey = CraftNamespacedKey.toMinecraft(key);

	JsonElement je = AdvancementDataWorld.b.fromJson(adv, JsonElement.class);
	Advancement.SerializedAdvancement toLoad = Advancement.SerializedAdvancement.a(

	    ChatDeserializer.m(je, "advancement"), new LootDeserializationContext(MCKey, (MinecraftServer.getServer()).aH())

	);

	if (toLoad != null) {
	    // The advancement is added as a one-entry map; a null deserialization result adds nothing.
	    MinecraftServer.getServer().az().c.a(Maps.newHashMap(Collections.singletonMap(MCKey, toLoad)));
	}
    }

    /**
     * Removes the advancement through Bukkit's unsafe API. It then walks the server's advancement
     * map and removes the first entry whose j().a() equals the lowercase key part of the id. For
     * the id myplugin:quest_one, the compared value is quest_one. Exceptions and Errors are
     * printed, not thrown.
     */
    public void removeAdvancement(CMIAdvancement adv) {
	Bukkit.getUnsafe().removeAdvancement(adv.getId());

	try {
	    Advancements sam = ((MinecraftServer) ((CraftServer) Bukkit.getServer()).getServer()).az().c;
	    Iterator<Map.Entry<MinecraftKey, Advancement>> iter = sam.b.entrySet().iterator();
	    while (iter.hasNext()) {
		Map.Entry<MinecraftKey, Advancement> advancement = iter.next();

		if (advancement.getValue().j().a().equals(adv.getId().getKey().toLowerCase())) {
		    iter.remove();
		    break;
		}
	    }
	} catch (Exception | Error e1) {
	    e1.printStackTrace();
	}
    }

    /**
     * Maps the effect by its enum name to a CMIParticle and plays it with amount 0, speed 1 and
     * the given colour. The awt channels are handed to fromBGR as blue, green, red, so Color(255,
     * 128, 0) becomes red 255, green 128, blue 0.
     */
    @Override
    public void playEffect(Player player, Location strt, Effect ef, Color color) {
	CMIEffectManager.CMIParticle cEffect = CMIEffectManager.CMIParticle.getCMIParticle(ef.name());
	CMIEffect eff = new CMIEffect(cEffect);
	eff.setAmount(0);
	eff.setSpeed(1);
	eff.setColor(org.bukkit.Color.fromBGR(color.getBlue(), color.getGreen(), color.getRed()));
	playEffect(player, strt, eff);
    }

    /**
     * Same name mapping, with the offset, speed and particle count passed in.
     */
    @Override
    public void playEffect(Player player, Location strt, Effect ef, float x, float y, float z, float speed, int particleCount) {
	CMIEffectManager.CMIParticle cEffect = CMIEffectManager.CMIParticle.getCMIParticle(ef.name());
	CMIEffect eff = new CMIEffect(cEffect);
	eff.setAmount(particleCount);
	eff.setOffset(new Vector(x, y, z));
	eff.setSpeed(speed);
	playEffect(player, strt, eff);
    }

    @Override
    public void playEffect(Player player, Location loc, CMIEffectManager.CMIParticle ef, float x, float y, float z, float speed, int particleCount) {
	CMIEffect eff = new CMIEffect(ef);
	eff.setAmount(particleCount);
	eff.setOffset(new Vector(x, y, z));
	eff.setSpeed(speed);

	playEffect(player, loc, eff);
    }

    /**
     * Sends one particle packet to the player alone. The player must be online, the location must
     * have a world equal to the player's world, the effect must map to a real Particle, and the
     * connection must exist; otherwise nothing is sent. REDSTONE gets dust options from the
     * effect's colour and size, and block-data particles get the effect's material or stone. Other
     * particles get no data.
     */
    @Override
    public void playEffect(Player player, Location loc, CMIEffect effect) {
	if (player == null || !player.isOnline() || loc == null || effect == null || loc.getWorld() == null)
	    return;

	CMIEffectManager.CMIParticle cEffect = effect.getParticle();

	if (cEffect == null)
	    return;

	if (!cEffect.isParticle())
	    return;

	Particle part = cEffect.getParticle();

	if (part == null)
	    return;

	Object data = null;

	if (part.equals(Particle.REDSTONE)) {
	    data = new Particle.DustOptions(effect.getColor(), effect.getSize());
	} else if (effect.getParticle().getDataType().equals(CMIEffectManager.CMIParticleDataType.BlockData)) {
	    data = Bukkit.createBlockData(effect.getMaterial() == null ? CMIMaterial.STONE.getMaterial() : effect.getMaterial().getMaterial());
	}

	PacketPlayOutWorldParticles packet = new PacketPlayOutWorldParticles(CraftParticle.toNMS(part, data), true, loc.getX(), loc.getY(), loc.getZ(), (float) effect.getOffset().getX(),
	    (float) effect.getOffset().getY(), (float) effect.getOffset().getZ(), effect.getSpeed(), effect.getAmount());

	CraftPlayer craftPlayer = ((CraftPlayer) player);
	if (craftPlayer.getHandle().c == null)
	    return;

	if (!loc.getWorld().equals(craftPlayer.getWorld()))
	    return;

	craftPlayer.getHandle().c.a(packet);
    }

    /**
     * Returns false without doing anything when er() is 0, bs() is false, the connection is
     * missing or bL() is true. Otherwise it calls p() and q(), then teleports: in the same world
     * through the connection, and across worlds through a respawn at loc. It gives true once the
     * move is attempted, even if the respawn threw. A location without a world targets the first
     * loaded world.
     */
    @Override
    public boolean forceTeleport(Player p, Location loc) {
	EntityPlayer ply = ((CraftPlayer) p).getHandle();
	if (ply.er() == 0 || !ply.bs())
	    return false;

	if (ply.c == null)
	    return false;

	if (ply.bL())
	    return false;

	ply.p();
	WorldServer nmsWorld = loc.getWorld() == null ? null : ((CraftWorld) loc.getWorld()).getHandle();

	World world = loc.getWorld();
	WorldServer worldserver = world == null ? ((CraftWorld) Bukkit.getWorlds().get(0)).getHandle() : ((CraftWorld) world).getHandle();
	((CraftPlayer) p).getHandle().q();

	// World handles are compared by identity to choose between a connection teleport and a
	// respawn.
	if (((CraftWorld) p.getLocation().getWorld()).getHandle() == worldserver) {
	    ply.c.teleport(loc);
	} else {
	    // Moving between worlds goes through a respawn
	    try {
		((CraftServer) Bukkit.getServer()).getHandle().respawn(ply, worldserver, true, loc, true, PlayerRespawnEvent.RespawnReason.PLUGIN);

	    } catch (Throwable e) {
		CMIMessages.consoleMessage("&5Try updating server to fix this issue.");
		e.printStackTrace();
	    }
	}

	return true;
    }

    /**
     * Fills hi with the bounds of the shape that the block state gives at the block's position.
     * Air and empty shapes get min (1,1,1) and max (0,0,0), with min above max on every axis,
     * marking no box. A null block returns hi unchanged, and a NoSuchMethodError leaves whatever
     * was already set.
     */
    @Override
    public CMIHitBox getBlockHitBox(CMIHitBox hi) {
	try {
	    Block b = hi.getBlock();
	    if (b == null)
		return hi;
	    if (CMIMaterial.isAir(b.getWorld().getBlockData(b.getLocation()).getMaterial())) {
		hi.setMin(new Vector(1, 1, 1));
		hi.setMax(new Vector(0, 0, 0));
	    } else {
		BlockPosition pos = new BlockPosition(b.getX(), b.getY(), b.getZ());

		WorldServer worldServer = ((CraftWorld) b.getWorld()).getHandle();

		VoxelShape voxelShape = worldServer.a_(pos).c(worldServer, pos);
		if (!voxelShape.b()) {
		    AxisAlignedBB bb = voxelShape.a();
		    hi.setMin(new Vector(bb.a(EnumDirection.EnumAxis.a), bb.a(EnumDirection.EnumAxis.b), bb.a(EnumDirection.EnumAxis.c)));
		    hi.setMax(new Vector(bb.b(EnumDirection.EnumAxis.a), bb.b(EnumDirection.EnumAxis.b), bb.b(EnumDirection.EnumAxis.c)));
		} else {
		    hi.setMin(new Vector(1, 1, 1));
		    hi.setMax(new Vector(0, 0, 0));
		}
	    }
	} catch (NoSuchMethodError ex) {
	}
	return hi;
    }

    /**
     * Copies the bounding box from cE() into hi, with fields a, b, c as min and d, e, f as max. A
     * null entity gets the inverted (1,1,1) to (0,0,0) marker used for empty block shapes.
     */
    @Override
    public CMIHitBox getEntityHitBox(CMIHitBox hi) {
	try {
	    org.bukkit.entity.Entity e = hi.getEntity();
	    if (e == null) {
		hi.setMin(new Vector(1, 1, 1));
		hi.setMax(new Vector(0, 0, 0));
		return hi;
	    }
	    AxisAlignedBB bb = ((CraftEntity) e).getHandle().cE();
	    hi.setMin(new Vector(bb.a, bb.b, bb.c));
	    hi.setMax(new Vector(bb.d, bb.e, bb.f));
	} catch (NoSuchMethodError ex) {
	}
	return hi;
    }

    @Override
    public Block getBlockLookingAt(Player p, int maxdistance, boolean beyondWater) {
	if (p == null)
	    return null;

	// The distance is clamped to the range 1 to 120, so 0 becomes 1 and 500 becomes 120.
	if (maxdistance < 1)
	    maxdistance = 1;

	if (maxdistance > 120)
	    maxdistance = 120;

	// The trace starts at eye height along the view direction, and fluids are hit only when
	// beyondWater is true.
	Location from = p.getLocation().clone().add(0, p.getEyeHeight(), 0);
	Vector direction = from.getDirection().normalize().multiply(maxdistance);

	RayTraceResult rayResult = ((CraftWorld) p.getWorld()).rayTraceBlocks(from, direction, maxdistance, beyondWater ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);

	Block result = null;
	// With no ray hit, the method falls back to getTargetBlock over the same distance instead of
	// returning null.
	if (rayResult == null)
	    result = p.getTargetBlock(null, maxdistance);
	else
	    result = rayResult.getHitBlock();
	return result;
    }

    /**
     * Set after the first ray-trace failure is printed, so later failures in the world-based
     * getBlockLookingAt stay silent for this instance.
     */
    private boolean informed = false;

    /**
     * Traces between two world-space points in the given world, including fluids only when
     * beyondWater is true. It returns the hit block, or null when nothing is hit or any throwable
     * occurs.
     */
    @Override
    public Block getBlockLookingAt(World wo, Vector posfrom, Vector posto, boolean beyondWater) {
	try {
	    CraftWorld w = (CraftWorld) wo;
	    RayTrace rt = new RayTrace(new Vec3D(posfrom.getX(), posfrom.getY(), posfrom.getZ()), new Vec3D(posto.getX(), posto.getY(), posto.getZ()), RayTrace.BlockCollisionOption.a,
		(beyondWater ? RayTrace.FluidCollisionOption.c : RayTrace.FluidCollisionOption.a), (net.minecraft.world.entity.Entity) null);
	    org.bukkit.util.RayTraceResult mop = org.bukkit.craftbukkit.v1_20_R1.util.CraftRayTraceResult.fromNMS(w, w.getHandle().a(rt));
	    return mop == null ? null : mop.getHitBlock();
	} catch (Throwable e) {
	    if (!informed) {
		e.printStackTrace();
		informed = true;
	    }
	}
	return null;
    }

    /**
     * Builds a player entity to show as a tab-list entry named name. Its list name is taken from
     * p's CMIUser display name, so p must have a user or getDisplayName throws outside the catch.
     * The entity is returned as Object for sendPacketsForTablistSort.
     */
    public Object createFakeEntityForTablist(Player p, String name) {
	CMIUser u = CMI.getInstance().getPlayerManager().getUser(p);

	MinecraftServer mcServer = ((CraftServer) Bukkit.getServer()).getServer();
	WorldServer mcWorld = mcServer.D();

	// The id comes only from the name's bytes, so two calls with "Alpha" give the same UUID.
	UUID uuid = UUID.nameUUIDFromBytes(name.getBytes());
	GameProfile profile = new GameProfile(uuid, name);
	EntityPlayer entityPlayer = new EntityPlayer(mcServer, mcWorld, profile);

	// Gives the fake entry p's entity id through e.
	entityPlayer.getBukkitEntity().getHandle().e(p.getEntityId());

	try {
	    entityPlayer.listName = new ChatComponentText(CMIChatColor.translate(u.getDisplayName()));
	} catch (IllegalArgumentException | SecurityException e1) {
	    e1.printStackTrace();
	}

	return entityPlayer;
    }

    /**
     * Sends toSend to p with info action e, then with action a only when p can see combined.
     * toSend must be an EntityPlayer, such as one from createFakeEntityForTablist, or the cast
     * throws.
     */
    public void sendPacketsForTablistSort(Player p, Player combined, Object toSend) {
	PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.e, (EntityPlayer) toSend);
	((CraftPlayer) p).getHandle().c.a(packet);

	if (p.canSee(combined)) {
	    packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a, (EntityPlayer) toSend);
	    ((CraftPlayer) p).getHandle().c.a(packet);
	}
    }
}
