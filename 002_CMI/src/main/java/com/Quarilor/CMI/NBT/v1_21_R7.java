/*
 * Bridges the plugin's NMS interface to the v1_21_R7 CraftBukkit and server classes: offline
 * player data, client-only holograms, teleports, hit boxes and ray traces. Offline work either
 * builds a player entity that loadData fills from the user's file, or edits the saved compressed
 * NBT directly. For direct edits, getNBTTagC reads the compound, a setter changes some keys, and
 * saveData writes the whole compound back over the same file. Holograms and floating icons are
 * entities built on the server but shown to a single player only through packets sent by
 * sendPacket; the returned CMIDataWatcher carries the entity id and handle into later updates and
 * removals. The metadata packet constructor is cached in a static field shared by all instances,
 * and the per-instance informed flag limits error output from the world ray trace.
 */
package com.Quarilor.CMI.NBT;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIHitBox;
import com.Quarilor.CMI.Containers.CMIPlayerConnection;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Holograms.CMIDataWatcher;
import com.Quarilor.CMI.Modules.Holograms.CMIHoloLineType;
import com.Quarilor.CMI.Modules.Packets.FakeInfo;
import com.Quarilor.CMI.utils.Util;
import com.destroystokyo.paper.profile.PlayerProfile;
import com.google.common.collect.Lists;
import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.UUID;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Messages.CMIMessages;
import net.Quarilor.CMILib.PersistentData.CMIItemPersistentDataContainer;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Version;
import net.minecraft.core.BlockPosition;
import net.minecraft.core.EnumDirection;
import net.minecraft.nbt.NBTCompressedStreamTools;
import net.minecraft.nbt.NBTReadLimiter;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagFloat;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.entity.item.EntityItem;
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
import org.bukkit.command.CommandMap;
import org.bukkit.craftbukkit.v1_21_R7.CraftServer;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftArmorStand;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R7.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_21_R7.util.CraftChatMessage;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Methods cast Bukkit objects to the CraftBukkit classes of the v1_21_R7 package, so they only
 * work when the running server provides those exact classes.
 */
public class v1_21_R7 implements NMS {

    /**
     * Builds an offline Player for a stored user by creating a server player entity and letting
     * Bukkit's loadData fill it from the user's saved data file.
     */
    @Override
    public Player getPlayer(CMIUser user) {

        // Returns null before the plugin has fully loaded, for fake accounts, and for users
        // without a stored name, because the name is needed for the GameProfile below.
        if (!CMI.getInstance().isFullyLoaded() || user.isFakeAccount() || user.getName(false) == null)
            return null;

        // The entity is built only when the user's data file exists and is readable; otherwise
        // loadData would have nothing to read.
        File f = Util.getFile(user.getUniqueId());
        if (f == null || !f.canRead() || !f.exists()) {
            return null;
        }

        try {
            MinecraftServer minecraftServer = ((CraftServer) Bukkit.getServer()).getServer();
            GameProfile gameProfile = new GameProfile(user.getUniqueId(), user.getName(false));

            // The entity is placed in the world of the last logout location when that location
            // still has a world, and in the world returned by aH() otherwise.
            Object world;
            Location loc = user.getLogOutLocation();

            if (loc != null && loc.getWorld() != null) {
                world = ((CraftWorld) loc.getWorld()).getHandle();
            } else {
                world = (WorldServer) minecraftServer.aH();
            }

            // The entity is only constructed here and not joined to the server, so the returned
            // Player reports as offline, which is the case unloadData acts on.
            EntityPlayer entity = new net.minecraft.server.level.EntityPlayer(minecraftServer, (net.minecraft.server.level.WorldServer) world, gameProfile, ClientInformation.a());

            Player offline = entity.getBukkitEntity();
            if (offline == null) {
                return null;
            }

            offline.loadData();

            return offline;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public Player createFakeOperator() {

        try {
            // Uses the fake user UUID and name held by the player manager, places the entity in
            // the aH() world and grants it operator status; an Exception prints and returns null.
            GameProfile gameProfile = new GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(),
                    CMI.getInstance().getPlayerManager().getFakeUserName());
            MinecraftServer minecraftServer = ((CraftServer) Bukkit.getServer()).getServer();
            WorldServer worldServer = (WorldServer) minecraftServer.aH();
            ClientInformation emptyOptions = ClientInformation.a();

            EntityPlayer entityPlayer = new net.minecraft.server.level.EntityPlayer(minecraftServer, worldServer, gameProfile, emptyOptions);

            CraftPlayer craftPlayer = (CraftPlayer) entityPlayer.getBukkitEntity();

            craftPlayer.setOp(true);

            return craftPlayer;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void unloadData(Player player) {
        try {
            // Online players are left untouched; only offline handles, such as those built by
            // getPlayer, are torn down.
            if (player == null || player.isOnline()) {
                return;
            }

            EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();

            if (entityPlayer == null) {
                return;
            }

            // The teardown runs in order: world A() gets the handle with reason d, then U().a()
            // runs, then the handle leaves the server's aj().k collection and the scoreboard
            // manager; a null handle or world stops early.
            WorldServer world = entityPlayer.A();

            if (world == null) {
                return;
            }

            world.a(entityPlayer, Entity.RemovalReason.d);

            entityPlayer.U().a();

            ((MinecraftServer) ((CraftServer) Bukkit.getServer()).getServer()).aj().k.remove(entityPlayer);

            ((CraftServer) Bukkit.getServer()).getScoreboardManager().removePlayer(entityPlayer.getBukkitEntity());

        } catch (Throwable e) {
            // Failures are silent except on a test server.
            if (Version.isTestServer())
                e.printStackTrace();
        }
    }

    /**
     * Reads the whole compressed file with the limiter from NBTReadLimiter.a(); on any error the
     * trace is printed and null returned, and every caller in this class checks for that null
     * before editing.
     */
    public NBTTagCompound getNBTTagC(File pFile) {
        NBTTagCompound nbt = null;
        try {
            nbt = NBTCompressedStreamTools.a(pFile.toPath(), NBTReadLimiter.a());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return nbt;
    }

    /**
     * Returns null without reading when the user's data file does not exist.
     */
    public NBTTagCompound getNBTTagC(UUID uuid) {
        File pFile = Util.getFile(uuid);
        if (!pFile.exists())
            return null;
        return getNBTTagC(pFile);
    }

    @Override
    public String getWorldName(File pFile) {

        NBTTagCompound nbt = getNBTTagC(pFile);
        if (nbt == null)
            return null;

        // The world is identified by the two longs written by setLocationWorld, rebuilt into a
        // UUID and turned into a name by the util manager.
        UUID guid = new UUID(getUUIDWorldMost(nbt), getUUIDWorldLeast(nbt));
        return CMI.getInstance().getUtilManager().getWorldName(guid);

    }

    @Override
    public void setMiscLocation(File pFile, Location loc) {

        // Read-modify-write: the file is parsed, its location keys are replaced, and the full
        // compound is written back over the same file.
        NBTTagCompound tag = getNBTTagC(pFile);

        if (tag == null)
            return;

        tag = setMiscLocation(loc, tag);

        saveData(tag, pFile);
    }

    @Override
    public void setMiscLocation(Player player, Location loc) {

        // Only an offline player's saved file is edited; for an online player the method does
        // nothing.
        if (player.isOnline())
            return;

        NBTTagCompound tag = getNBTTagC(player.getUniqueId());

        if (tag == null)
            return;

        tag = setMiscLocation(loc, tag);

        saveData(tag, player);
    }

    /*
     * NBT Locations
     */

    private static NBTTagCompound setLocationWorld(NBTTagCompound tag, long guid1, long guid2) {
        // Parameter order matters: guid1 is stored as WorldUUIDLeast and guid2 as WorldUUIDMost,
        // matching setMiscLocation, which passes the least significant bits first.
        tag.a("WorldUUIDLeast", guid1);
        tag.a("WorldUUIDMost", guid2);

        return tag;
    }

    /**
     * Read back by getWorldName; these key names must stay in step with setLocationWorld.
     */
    private static long getUUIDWorldMost(NBTTagCompound tag) {
        return tag.f("WorldUUIDMost").get();
    }

    private static long getUUIDWorldLeast(NBTTagCompound tag) {
        return tag.f("WorldUUIDLeast").get();
    }

    /**
     * Overwrites the world UUID, Dimension, Pos and Rotation keys in the given compound and
     * returns the same instance, keeping all other keys; loc and its world must be non-null.
     */
    public NBTTagCompound setMiscLocation(Location loc, NBTTagCompound tag) {

        tag = setLocationWorld(tag, loc.getWorld().getUID().getLeastSignificantBits(),
                loc.getWorld().getUID().getMostSignificantBits());

        // Built from the environment enum name, so a NORMAL world stores "minecraft:NORMAL" and a
        // NETHER world "minecraft:NETHER".
        tag.a("Dimension", "minecraft:" + loc.getWorld().getEnvironment().name());

        tag = setLocationPosition(tag, loc.getX(), loc.getY(), loc.getZ());

        tag = setLocationView(tag, loc.getYaw(), loc.getPitch());

        return tag;
    }

    /**
     * Pos is a three-element list of doubles in x, y, z order, so a location at (10.5, 64.0,
     * -3.25) is stored as [10.5, 64.0, -3.25].
     */
    private static NBTTagCompound setLocationPosition(NBTTagCompound tag, double x, double y, double z) {
        NBTTagList positions = new NBTTagList();
        positions.add(NBTTagDouble.a(x));
        positions.add(NBTTagDouble.a(y));
        positions.add(NBTTagDouble.a(z));

        tag.a("Pos", positions);

        return tag;
    }

    /**
     * Rotation holds yaw first, then pitch, as floats.
     */
    private static NBTTagCompound setLocationView(NBTTagCompound tag, float yaw, float pitch) {

        NBTTagList view = new NBTTagList();
        view.add(NBTTagFloat.a(yaw));
        view.add(NBTTagFloat.a(pitch));

        tag.a("Rotation", view);

        return tag;
    }

    /**
     * Opening the FileOutputStream truncates the file before the compressed compound is written,
     * and try-with-resources closes it; a null tag writes nothing, and any exception is discarded,
     * so callers cannot tell whether the write happened.
     */
    private static void saveData(NBTTagCompound tag, File f) {
        try {
            if (tag == null)
                return;
            try (FileOutputStream fileouputstream = new FileOutputStream(f);) {
                NBTCompressedStreamTools.a(tag, fileouputstream);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resolves the file through Util.getFile(player) and delegates; a null tag returns before the
     * lookup.
     */
    private static void saveData(NBTTagCompound tag, Player player) {
        if (tag == null)
            return;

        File f = Util.getFile(player);

        saveData(tag, f);

    }

    /**
     * Works on the saved file only, so it changes a player's stored state, not effects on a live
     * player.
     */
    @Override
    public void clearPotionEffects(Player player) {
        clearPotionEffects(Util.getFile(player));
    }

    public void clearPotionEffects(File file) {

        NBTTagCompound tag = getNBTTagC(file);

        if (tag == null)
            return;

        // Only the ActiveEffects key (active_effects from 1.20.5 on) is removed; the rest of the
        // saved data is written back unchanged.
        tag.r("ActiveEffects");
        tag.r("active_effects");

        saveData(tag, file);
    }

    @Override
    public void setPotionEffects(Player player, PotionEffect effect) {
        setPotionEffects(effect, Util.getFile(player));
    }

    /**
     * Updates or adds one effect in the saved file: the first list entry whose Id equals the
     * effect type id gets its fields replaced; if none matches, a new entry is appended, and the
     * list is stored back and the file rewritten.
     */
    public void setPotionEffects(PotionEffect effect, File file) {

        NBTTagCompound tag = getNBTTagC(file);

        if (tag == null)
            return;

        // The list that p returns for ActiveEffects is walked entry by entry; only the first
        // matching entry is changed, because the loop breaks after it.
        NBTTagList effectList = tag.p("ActiveEffects");

        boolean found = false;

        for (int i = 0; i < effectList.size(); i++) {

            NBTTagCompound oldEffect = effectList.a(i).get();

            if (((Integer) oldEffect.e("Id").get()) != effect.getType().getId()) {
                continue;
            }
            found = true;

            // Flags are stored as byte 1 or 0, and the amplifier is narrowed to a byte, so
            // amplifiers above 127 wrap negative, for example 200 becomes -56.
            oldEffect.a("Ambient", (byte) (effect.isAmbient() ? 1 : 0));
            oldEffect.a("Amplifier", (byte) effect.getAmplifier());
            oldEffect.a("Duration", effect.getDuration());
            oldEffect.a("ShowParticles", (byte) (effect.hasParticles() ? 1 : 0));

            effectList.a(i, oldEffect);
            break;
        }

        if (!found) {
            NBTTagCompound newEffect = new NBTTagCompound();
            newEffect.a("Ambient", (byte) (effect.isAmbient() ? 1 : 0));
            newEffect.a("Amplifier", (byte) effect.getAmplifier());
            newEffect.a("Duration", effect.getDuration());
            newEffect.a("Id", (byte) effect.getType().getId());
            newEffect.a("ShowParticles", (byte) (effect.hasParticles() ? 1 : 0));
            effectList.add(newEffect);
        }

        tag.a("ActiveEffects", effectList);

        saveData(tag, file);
    }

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
    public void updateCollisions(Player player, boolean collision, boolean nonColliding) {
    }

    /**
     * Every packet in this class goes out through this helper, which passes it to b on the g field
     * of the player's handle; the player must be a CraftPlayer.
     */
    private static void sendPacket(Player player, Packet<?> packet) {
        ((CraftPlayer) player).getHandle().g.b(packet);
    }

    /**
     * Returns 0 for a null UUID, for an absent or unreadable data file, or when tag.b rejects the
     * Spigot.ticksLived key; otherwise it returns the stored value.
     */
    @Override
    public int getTickLived(UUID uuid) {
        if (uuid == null)
            return 0;

        NBTTagCompound tag = getNBTTagC(uuid);

        if (tag != null && tag.b("Spigot.ticksLived"))
            return tag.e("Spigot.ticksLived").get();
        return 0;
    }

    @Override
    public void showResurection(Player p) {
        showResurection(p, new ItemStack(Material.TOTEM_OF_UNDYING));
    }

    /**
     * Replays a totem activation on a live player: the handle receives a StatisticList entry and a
     * CriterionTriggers call with a copy of the totem item. Health is then set to 1, every active
     * effect is removed, the configured effects are added, and the totem animation is played.
     */
    private static void showResurection(Player p, ItemStack totem) {
        EntityPlayer sp = ((CraftPlayer) p).getHandle();
        if (sp instanceof EntityPlayer) {
            net.minecraft.server.level.EntityPlayer ep = (net.minecraft.server.level.EntityPlayer) sp;
            ep.b(net.minecraft.stats.StatisticList.c.b(net.minecraft.world.item.Items.sw));
            net.minecraft.advancements.CriterionTriggers.C_2.a(ep, CraftItemStack.asNMSCopy(totem));
        }

        p.setHealth(1);
        for (PotionEffect effect : p.getActivePotionEffects()) {
            p.removePotionEffect(effect.getType());
        }

        // Configured durations are in seconds and multiplied by 20 to get ticks, so 5 becomes 100;
        // a value of 0 or less skips that effect, and amplifier 1 gives level II.
        if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0) {
            p.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, CMI.getInstance().getTotemManager().getFireResistanceDuration() * 20, 1));
        }
        if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0) {
            p.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, CMI.getInstance().getTotemManager().getAbsorbtionDuration() * 20, 1));
        }
        if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0) {
            p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, CMI.getInstance().getTotemManager().getRegenerationDuration() * 20, 1));
        }
        p.playEffect(EntityEffect.TOTEM_RESURRECT);
    }

    @Override
    public void setEntityTag(org.bukkit.entity.Entity entity, String key, Object value) {
        NBTTagCompound tc = new NBTTagCompound();

        net.minecraft.world.entity.Entity cEntity = ((CraftEntity) entity).getHandle();
    }

    /**
     * Bukkit's removeEnchantment returns the former level, so the same item comes back when the
     * enchantment was present and null when it was absent.
     */
    @Override
    public ItemStack removeEnchantNbt(ItemStack item, Enchantment ench) {
        return item.removeEnchantment(ench) > 0 ? item : null;
    }

    /**
     * A null list removes the key, and any other list is stored under it; save() runs after either
     * branch, and the same ItemStack instance is returned.
     */
    @Override
    public ItemStack setNBTList(ItemStack i, String node, List<String> value) {
        CMIItemPersistentDataContainer persistentDataContainer = new CMIItemPersistentDataContainer(i);
        if (value == null)
            persistentDataContainer.remove(node);
        else
            persistentDataContainer.set(node, value);
        persistentDataContainer.save();
        return i;
    }

    /**
     * God mode maps to Bukkit invulnerability; false is returned only for a null player.
     */
    @Override
    public boolean changeGodMode(Player player, boolean enable) {
        if (player == null)
            return false;

        player.setInvulnerable(enable);
        return true;
    }

    @Override
    public boolean getGodMode(Player player) {
        return player.isInvulnerable();
    }

    @Override
    public void updateExpBar(Player player) {
        player.sendExperienceChange(player.getExp());
    }

    /**
     * Looks the label up in the server's command map, which yields null for an unknown label.
     */
    @Override
    public Command getCommand(String commandLabel) {
        CraftServer craftServer = (CraftServer) Bukkit.getServer();
        CommandMap commandMap = craftServer.getCommandMap();
        Command command = commandMap.getCommand(commandLabel);
        return command;
    }

    /**
     * Builds an invisible marker stand without gravity, arms or base plate, whose custom name
     * serves as the hologram text.
     */
    private static EntityArmorStand createStand(Location loc, String name, boolean small) {
        double xLoc = loc.getX();
        double zLoc = loc.getZ();
        double base = loc.getY();

        double height = 0.45;

        // Small stands carry icons; they shift +0.05 on X and -0.2 on Z and sit 0.3 below loc
        // instead of 0.45, so a loc at Y 70 gives 69.55 for text and 69.7 for icons.
        if (small) {
            xLoc += 0.05;
            zLoc -= 0.2;
            height = 0.3;
        }

        EntityArmorStand stand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), xLoc, base - height, zLoc);

        CraftArmorStand base1 = (CraftArmorStand) stand.getBukkitEntity();
        base1.setVisible(false);
        base1.setArms(false);
        base1.setMarker(true);
        base1.setGravity(false);
        base1.setBasePlate(false);
        base1.setSmall(small);

        if (small)
            base1.setRightArmPose(new EulerAngle(-15d, -45d, 0d));

        // The name is set whenever it is non-empty but shown only if something remains after
        // stripping colors and removing spaces; a name of three spaces is stored but hidden.
        if (name != null && !name.isEmpty()) {
            base1.setCustomName(CMIChatColor.translate(name));
            base1.setCustomNameVisible(!CMIChatColor.stripColor(name).isEmpty() && !name.replace(" ", "").isEmpty());
        } else
            base1.setCustomNameVisible(false);
        return stand;
    }

    /**
     * Shows a text or icon line to one player: the stand exists only on the server, and the client
     * learns of it through packets sent to this player alone.
     */
    @Override
    public CMIDataWatcher spawnHologram(Player player, Location loc, String name, ItemStack glassItem) {

        EntityArmorStand stand = createStand(loc, name, glassItem != null);

        CraftEntity cst;
        try {
            cst = stand.getBukkitEntity();
            Location l = cst.getLocation();

            Packet<?> packet = null;

            packet = new PacketPlayOutSpawnEntity(cst.getEntityId(), cst.getUniqueId(), l.getX(), l.getY(), l.getZ(), l.getPitch(),
                    l.getYaw(), stand.ay(), 78, new Vec3D(0, 0, 0), 0);

            // Metadata and equipment packets refer to the entity id, so they follow the spawn
            // packet that introduces that id to the client.
            sendPacket(player, packet);

            int id = ((CraftArmorStand) stand.getBukkitEntity()).getEntityId();

            sendPacket(player, getEntityMetaDataPacket(id, stand));

            // The equipment packet with a copy of the icon item is only sent for icon lines.
            if (glassItem != null) {
                List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> pair = Lists.newArrayList();
                pair.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(glassItem)));
                sendPacket(player, new PacketPlayOutEntityEquipment(id, pair));
            }

            // The watcher keeps the id and stand that updateHologram and removeHologram need, and
            // its line type records whether an icon was attached.
            return new CMIDataWatcher(id, stand, glassItem != null ? CMIHoloLineType.staticIcon : CMIHoloLineType.plainText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public FakeInfo spawnClickable(Player player, Location loc, Object watcher, boolean obj) {
        return null;
    }

    /**
     * A null id is ignored; otherwise a destroy packet removes the entity from this player's
     * client only.
     */
    @Override
    public void removeHologram(Player player, Integer id) {
        if (id == null)
            return;
        try {
            sendPacket(player, new PacketPlayOutEntityDestroy(id));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by all instances and filled on the first call to getEntityMetaDataPacket through a
     * reflective lookup of the (int, List) constructor.
     */
    private static Constructor<?> constructor = null;

    /**
     * Builds the metadata packet from the id and the list returned by stand.aD().c(); a failed
     * lookup or construction prints its trace and returns null.
     */
    private static Packet getEntityMetaDataPacket(int id, Entity stand) {
        if (constructor == null)
            try {
                constructor = Class.forName("net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata")
                        .getConstructor(int.class, List.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        try {
            return (Packet) constructor.newInstance(id, stand.aD().c());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Works only when the watcher holds an armor stand; the name goes onto the server-side stand,
     * and metadata and equipment packets then bring this player's client in line.
     */
    @Override
    public void updateHologram(Player player, CMIDataWatcher dataWatcher, String name, ItemStack glassItem) {
        if (dataWatcher == null || !(dataWatcher.getStand() instanceof EntityArmorStand))
            return;
        EntityArmorStand stand = (EntityArmorStand) dataWatcher.getStand();

        CraftArmorStand base = (CraftArmorStand) stand.getBukkitEntity();
        // Name visibility follows the same rule as createStand, and null or empty names are hidden
        // too.
        base.setCustomNameVisible(name != null && !name.isEmpty() && !CMIChatColor.stripColor(name).isEmpty() && !name.replace(" ", "").isEmpty());

        stand.b(CraftChatMessage.fromString(name)[0]);

        try {
            sendPacket(player, getEntityMetaDataPacket(dataWatcher.getId(), stand));

            List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> pair = Lists.newArrayList();
            pair.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(glassItem)));
            sendPacket(player, new PacketPlayOutEntityEquipment(dataWatcher.getId(), pair));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack itemStack) {
        return makeFloatingIcon(player, loc, itemStack, false);
    }

    /**
     * Builds a dropped-item entity at loc with gravity off and optional glow, and shows it to one
     * player only.
     */
    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack itemStack, boolean glow) {

        EntityPlayer p = ((CraftPlayer) player).getHandle();

        EntityItem i = new EntityItem(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ(),
                CraftItemStack.asNMSCopy(itemStack));
        i.a_(loc.getX(), loc.getY(), loc.getZ());
        i.getBukkitEntity().setGravity(false);
        i.e(true);
        if (glow)
            i.getBukkitEntity().setGlowing(true);

        CraftEntity cst;

        CMIDataWatcher dw;

        cst = i.getBukkitEntity();

        Location l = cst.getLocation();
        // Spawn, metadata and a zero-velocity packet are sent in that order, all for the same
        // entity id.
        sendPacket(player, new PacketPlayOutSpawnEntity(cst.getEntityId(), cst.getUniqueId(), l.getX(), l.getY(), l.getZ(), l.getPitch(),
                l.getYaw(), i.ay(), 0, new Vec3D(0, 0, 0), 0));

        sendPacket(player, getEntityMetaDataPacket(cst.getEntityId(), i));

        sendPacket(player, new PacketPlayOutEntityVelocity(cst.getEntityId(), new Vec3D(0, 0, 0)));

        dw = new CMIDataWatcher(cst.getEntityId(), i, CMIHoloLineType.icon);

        return dw;
    }

    /**
     * Only Paper-branch servers are handled, and other servers get false. The textures are cleared
     * and update() completes later, so true is returned before the skin actually changes.
     */
    @Override
    public boolean clearSkin(Player player) {
        if (!Version.isPaperBranch())
            return false;

        PlayerProfile playerProfile = player.getPlayerProfile();
        PlayerTextures t = playerProfile.getTextures();
        t.clear();
        playerProfile.setTextures(t);
        // The updated profile is applied inside a scheduler task rather than in the completion
        // callback.
        playerProfile.update().whenComplete((profile, throwable) -> {
            CMIScheduler.runTask(CMI.getInstance(), () -> {
                player.setPlayerProfile(profile);
            });
        });

        return true;
    }

    @Override
    public void updatePlayerViaPackets(Player player) {
    }

    /**
     * Moves a player at once, skipping the usual teleport path for same-world moves and respawning
     * the handle for cross-world moves outside Folia.
     */
    @Override
    public boolean forceTeleport(Player player, Location loc) {

        EntityPlayer sp = ((CraftPlayer) player).getHandle();

        // Because && binds tighter than ||, health 0 always refuses, while a dead player with
        // health above 0 is refused only outside spectator mode.
        if (player.getHealth() == 0 || player.isDead() && !player.getGameMode().equals(GameMode.SPECTATOR))
            return false;

        player.closeInventory();
        
        // Same-world moves use the connection's teleport, scheduled through runAtEntity on Folia;
        // cross-world moves use the teleport handler on Folia and a respawn of the handle at loc
        // elsewhere.
        boolean sameWorld = player.getLocation().getWorld() == loc.getWorld();
        
        if (sameWorld) {
            if (Version.isFolia()) {
            	CMIScheduler.runAtEntity(CMI.getInstance(), player, () -> sp.g.teleport(loc));                	
            } else {
            	((PlayerConnection) CMIPlayerConnection.getConnection(player)).teleport(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch(), PlayerTeleportEvent.TeleportCause.PLUGIN);
            }
        } else {
            try {
                if (Version.isFolia()) {
                    CMI.getInstance().getTeleportHandler().teleportPlayer(player, loc, false);
                } else {
                    CraftServer cs = ((CraftServer) Bukkit.getServer());
                    cs.getHandle().respawn(sp, true, Entity.RemovalReason.a, PlayerRespawnEvent.RespawnReason.PLUGIN, loc);                	
                }
            } catch (Throwable e) {
                CMIMessages.consoleMessage("&5Try updating server to fix this issue.");
                e.printStackTrace();
            }
        }
        // Returns true once a move was started or attempted, even if the cross-world branch threw;
        // on Folia the move may still be pending.
        return true;
    }

    /**
     * Fills the box from the block's shape; a missing block or a NoSuchMethodError leaves the box
     * unchanged.
     */
    @Override
    public CMIHitBox getBlockHitBox(CMIHitBox box) {
        try {
            Block block = box.getBlock();
            if (block == null)
                return box;
            // Air, and blocks whose shape passes the c() check, get min (1,1,1) and max (0,0,0),
            // so min exceeds max on every axis; otherwise the bounds of shape.a() are copied axis
            // by axis.
            if (CMIMaterial.isAir(block.getWorld().getBlockData(block.getLocation()).getMaterial())) {
                box.setMin(new Vector(1, 1, 1));
                box.setMax(new Vector(0, 0, 0));
            } else {
                BlockPosition pos = new BlockPosition(block.getX(), block.getY(), block.getZ());
                WorldServer nmsWorld = ((CraftWorld) block.getWorld()).getHandle();

                VoxelShape shape = nmsWorld.a_(pos).f(nmsWorld, pos);

                if (!shape.c()) {
                    AxisAlignedBB aABB = shape.a();
                    box.setMin(new Vector(aABB.a(EnumDirection.EnumAxis.a), aABB.a(EnumDirection.EnumAxis.b), aABB.a(EnumDirection.EnumAxis.c)));
                    box.setMax(new Vector(aABB.b(EnumDirection.EnumAxis.a), aABB.b(EnumDirection.EnumAxis.b), aABB.b(EnumDirection.EnumAxis.c)));
                } else {
                    box.setMin(new Vector(1, 1, 1));
                    box.setMax(new Vector(0, 0, 0));
                }
            }
        } catch (NoSuchMethodError e) {
        }
        return box;
    }

    /**
     * A null entity gets the same inverted box used for air blocks; a NoSuchMethodError leaves the
     * box as it was.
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
            net.minecraft.world.entity.Entity e = ((CraftEntity) entity).getHandle();

            // Fields a, b, c of the box returned by dj() become min, and d, e, f become max.
            AxisAlignedBB aABB = e.dj();
            box.setMin(new Vector(aABB.a, aABB.b, aABB.c));
            box.setMax(new Vector(aABB.d, aABB.e, aABB.f));
        } catch (NoSuchMethodError e) {
        }
        return box;
    }

    /**
     * Finds the block a player looks at; transparentNon makes fluids count as hits.
     */
    @Override
    public Block getBlockLookingAt(Player player, int maxDistance, boolean transparentNon) {
        if (player == null)
            return null;

        // maxDistance is clamped to 1..120, so 0 becomes 1 and 500 becomes 120.
        if (maxDistance < 1)
            maxDistance = 1;
        if (maxDistance > 120) {
            maxDistance = 120;
        }

        Location loc = player.getEyeLocation();
        loc.add(loc.getDirection().normalize().multiply(maxDistance).normalize().multiply(0.75D));

        RayTraceResult rayTraceResult = player.rayTraceBlocks(maxDistance, transparentNon ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);

        Block res = null;

        // When the ray trace hits nothing, getTargetBlock with a null set, which treats only air
        // as transparent, supplies the last block along the line, which may be air.
        if (rayTraceResult == null)
            res = player.getTargetBlock(null, maxDistance);
        else
            res = rayTraceResult.getHitBlock();

        return res;
    }

    /**
     * Per-instance flag so that only the first ray trace failure prints a trace; later failures
     * return null silently.
     */
    private boolean informed = false;

    /**
     * Casts from start toward end over exactly their distance and returns the hit block, or null
     * when nothing is hit or the trace throws.
     */
    @Override
    public Block getBlockLookingAt(World world, Vector start, Vector end, boolean transparentNon) {

        Vector d = end.clone().subtract(start).normalize();
        double range = start.distance(end);

        Block res = null;
        try {
            RayTraceResult rayTraceResult = world.rayTraceBlocks(start.toLocation(world), d, range, transparentNon ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);

            if (rayTraceResult == null)
                return null;

            res = rayTraceResult.getHitBlock();
            return res;
        } catch (Throwable e) {
            if (!informed) {
                e.printStackTrace();
                informed = true;
            }
        }

        return null;
    }

}
