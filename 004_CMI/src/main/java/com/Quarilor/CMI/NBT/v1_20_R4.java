/*
 * Connects plugin features to one server build by calling server internals directly. It edits
 * offline players' saved compressed NBT files, including world, position, rotation and potion
 * effects, and reads their ticks lived and last name. It builds detached player entities for
 * offline users or a fake operator, and sends client-only packets for holograms and floating
 * icons. File edits follow one path: getNBTTagC reads the compound, a helper changes it in memory,
 * and saveData writes it back over the same file. Hologram methods return a CMIDataWatcher holding
 * the entity id and entity object, which updateHologram and removeHologram later use for packets
 * to the same player.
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
import java.lang.reflect.Field;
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
import net.minecraft.core.Vector3f;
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
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.EnumMainHand;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.entity.item.EntityItem;
import net.minecraft.world.entity.player.EnumChatVisibility;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.RayTrace;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.Vec3D;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.phys.shapes.VoxelShapeCollision;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Effect;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.Command;
import org.bukkit.craftbukkit.v1_20_R4.CraftServer;
import org.bukkit.craftbukkit.v1_20_R4.CraftWorld;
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
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * The only instance state is the informed flag used by the world ray-trace helper; every other
 * method works from its arguments and server singletons.
 */
public class v1_20_R4 implements NMS {

    /**
     * Builds a player entity for a user who is not online and loads their saved data into it.
     * Returns null before the server has finished loading, for fake accounts, when the user's data
     * file is missing or unreadable, or when any step throws.
     */
    public Player getPlayer(CMIUser user) {
        if (!CMI.getInstance().isServerLoaded()) {
            return null;
        }
        try {
            if (user.isFakeAccount())
                return null;

            // The file from Util.getFile is only checked here; the data itself is read later by
            // player.loadData.
            File file = Util.getFile(user.getUniqueId());
            if (!file.canRead() || !file.exists()) {
                return null;
            }

            CraftServer s = (CraftServer) Bukkit.getServer();
            MinecraftServer nmsserver = s.getServer();
            GameProfile gameprofile = new GameProfile(user.getUniqueId(), user.getName(false));
            WorldServer worldserver = nmsserver.I();
            ClientInformation clientInformation = new ClientInformation("EN", 3, EnumChatVisibility.a, true, 0, EnumMainHand.a, false, false);
            EntityPlayer entityplayer = new EntityPlayer(nmsserver, worldserver, gameprofile, clientInformation);

            Player player = entityplayer.getBukkitEntity();
            if (player == null)
                return null;

            // Fills the new entity from the player's saved data; without this call it would keep
            // the defaults of a freshly built entity.
            player.loadData();
            try {
                Location loc = user.getLogOutLocation();

                if (loc != null && loc.getWorld() != null) {
                    if (!loc.getWorld().equals(player.getWorld())) {
                        // Moves the entity to the logout world only when the worlds differ but the
                        // coordinates are under one block apart, compared as plain vectors with
                        // the world ignored. For example, a loaded position of (10, 64, 10) in
                        // world A and a logout location of (10.5, 64, 10) in world B are 0.5
                        // apart, so the entity is moved into world B.
                        if (player.getLocation().toVector().distance(loc.toVector()) < 1) {
                            entityplayer.spawnIn(((CraftWorld) loc.getWorld()).getHandle());
                        }
                    }
                }
            } catch (Throwable t) {
                // A failure while placing the entity is only printed; the already loaded player is
                // still returned.
                t.printStackTrace();
            }

            return player;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a detached player entity from the fake user UUID and name kept by the player manager
     * and makes it an operator. Unlike getPlayer, no saved data is loaded. Any exception is
     * printed and null is returned.
     */
    public Player createFakeOperator() {
        try {
            GameProfile profile = new GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(), CMI.getInstance().getPlayerManager().getFakeUserName());

            MinecraftServer nmsserver = ((CraftServer) Bukkit.getServer()).getServer();
            WorldServer worldserver = nmsserver.I();
            ClientInformation clientInformation = new ClientInformation("EN", 3, EnumChatVisibility.a, true, 0, EnumMainHand.a, false, false);
            EntityPlayer entityplayer = new EntityPlayer(nmsserver, worldserver, profile, clientInformation);

            Player player = entityplayer.getBukkitEntity();
            player.setOp(true);
            return player;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Detaches an offline player entity, such as one built by getPlayer, from the server. Null
     * players, online players and entities with no level are left alone, and every error is
     * swallowed without output.
     */
    public void unloadData(Player p) {
        try {
            if (p == null || p.isOnline())
                return;

            EntityPlayer entityPlayer = ((CraftPlayer) p).getHandle();
            if (entityPlayer == null)
                return;

            WorldServer level = entityPlayer.z();
            if (level == null)
                return;

            // The entity is removed from its level before it is dropped from the server collection
            // and the scoreboard manager, so none of them keeps a reference to it.
            level.a(entityPlayer, Entity.RemovalReason.c);
            entityPlayer.Q().a();

            MinecraftServer nmsserver = ((CraftServer) Bukkit.getServer()).getServer();
            nmsserver.ah().l.remove(entityPlayer);
            ((CraftServer) Bukkit.getServer()).getScoreboardManager().removePlayer(entityPlayer.getBukkitEntity());

        } catch (Throwable e) {
        }
    }

    /**
     * Reads a compressed NBT compound from the file, using a read limiter for the size check. Any
     * failure, including a missing file, is printed and gives null.
     */
    public NBTTagCompound getNBTTagC(File file) {

        NBTTagCompound playerCompound = null;
        try {
            playerCompound = NBTCompressedStreamTools.a(file.toPath(), NBTReadLimiter.a());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return playerCompound;
    }

    /**
     * Returns null without printing anything when the player's file does not exist, then reads it
     * through the file overload.
     */
    public NBTTagCompound getNBTTagC(UUID uuid) {
        File file = Util.getFile(uuid);
        if (!file.exists())
            return null;
        return getNBTTagC(file);
    }

    /**
     * Rebuilds the world UUID from the two long halves saved in the player file and asks the util
     * manager for that world's name. Returns null when the file can't be read.
     */
    public String getWorldName(File playerFile) {
        NBTTagCompound playerdata = getNBTTagC(playerFile);

        if (playerdata == null)
            return null;

        UUID uuid = new UUID(getUUIDWorldMost(playerdata), getUUIDWorldLeast(playerdata));

        return CMI.getInstance().getUtilManager().getWorldName(uuid);
    }

    /**
     * Read, change and write back: the file is rewritten only when it could be read.
     */
    public void setMiscLocation(File playerFile, Location loc) {
        NBTTagCompound playerdata = getNBTTagC(playerFile);

        if (playerdata == null)
            return;

        playerdata = setMiscLocation(loc, playerdata);
        saveData(playerdata, playerFile);

    }

    /**
     * Only offline players are edited; for an online player nothing is read or written.
     */
    public void setMiscLocation(Player player, Location loc) {
        if (player.isOnline())
            return;

        NBTTagCompound playerdata = getNBTTagC(player.getUniqueId());

        if (playerdata == null)
            return;

        playerdata = setMiscLocation(loc, playerdata);
        saveData(playerdata, player);
    }

    private static NBTTagCompound setDimension(NBTTagCompound c, int d) {
        c.a("Dimension", d);
        return c;
    }

    /**
     * Parameters come least half first, and setMiscLocation passes them in that order; swapping
     * them would save a different world UUID.
     */
    private static NBTTagCompound setLocationWorld(NBTTagCompound c, long UUIDLeast, long UUIDMost) {
        c.a("WorldUUIDLeast", UUIDLeast);
        c.a("WorldUUIDMost", UUIDMost);
        return c;
    }

    /**
     * Reads lastKnownName from the compound stored under the key "bukkit" in the player data.
     */
    public static String getName(NBTTagCompound c) {
        return c.p("bukkit").l("lastKnownName");
    }

    /**
     * Gives null when no loaded world has the saved UUID, because Bukkit.getWorld returns null for
     * an unknown UUID.
     */
    public static World getLocationWorld(NBTTagCompound c) {
        UUID worldUUID = new UUID(getUUIDWorldMost(c), getUUIDWorldLeast(c));
        return Bukkit.getWorld(worldUUID);
    }

    private static long getUUIDWorldMost(NBTTagCompound c) {
        return c.i("WorldUUIDMost");
    }

    private static long getUUIDWorldLeast(NBTTagCompound c) {
        return c.i("WorldUUIDLeast");
    }

    /**
     * Writes the location into the given compound and returns that same instance. The location's
     * world must not be null, because its UID and environment are read.
     */
    public NBTTagCompound setMiscLocation(Location loc, NBTTagCompound c) {
        setLocationWorld(c, loc.getWorld().getUID().getLeastSignificantBits(), loc.getWorld().getUID().getMostSignificantBits());
        // The dimension string is built from the Bukkit environment constant, e.g. a world of
        // environment NETHER gives "minecraft:NETHER".
        c.a("Dimension", "minecraft:" + loc.getWorld().getEnvironment().name());
        setLocationPosition(c, loc.getX(), loc.getY(), loc.getZ());
        setLocationView(c, loc.getYaw(), loc.getPitch());

        return c;
    }

    /**
     * Position is saved as a list of three doubles in x, y, z order under "Pos".
     */
    private static NBTTagCompound setLocationPosition(NBTTagCompound c, double x, double y, double z) {
        NBTTagList nbttaglist = new NBTTagList();
        nbttaglist.add(NBTTagDouble.a(x));
        nbttaglist.add(NBTTagDouble.a(y));
        nbttaglist.add(NBTTagDouble.a(z));
        c.a("Pos", nbttaglist);
        return c;
    }

    /**
     * Rotation is saved as a list of two floats, yaw first, then pitch, under "Rotation".
     */
    private static NBTTagCompound setLocationView(NBTTagCompound c, float yaw, float pitch) {
        NBTTagList nbttaglist = new NBTTagList();
        nbttaglist.add(NBTTagFloat.a(yaw));
        nbttaglist.add(NBTTagFloat.a(pitch));
        c.a("Rotation", nbttaglist);
        return c;
    }

    /**
     * Null compounds are not written. Opening the stream replaces the file's previous content, and
     * write errors are printed.
     */
    private static void saveData(NBTTagCompound c, File file) {
        if (c == null)
            return;
        try {
            try (FileOutputStream fileoutputstream = new FileOutputStream(file)) {
                NBTCompressedStreamTools.a(c, fileoutputstream);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resolves the player's data file through Util.getFile and writes to it; a null compound
     * writes nothing.
     */
    private static void saveData(NBTTagCompound c, Player p) {
        if (c == null)
            return;
        File file = Util.getFile(p);
        saveData(c, file);
    }

    /**
     * Works on the saved data file, so it has no effect on effects already running on an online
     * player's live entity.
     */
    @Override
    public void clearPotionEffects(Player player) {
        File file = Util.getFile(player);
        clearPotionEffects(file);
    }

    /**
     * Removes the whole ActiveEffects (active_effects from 1.20.5 on) entry from the saved file.
     * Nothing happens when the file can't be read.
     */
    public void clearPotionEffects(File file) {
        NBTTagCompound c = getNBTTagC(file);

        if (c == null)
            return;

        c.r("ActiveEffects");
        c.r("active_effects");
        saveData(c, file);
    }

    @Override
    public void setPotionEffects(Player player, PotionEffect pe) {
        File file = Util.getFile(player);
        setPotionEffects(pe, file);
    }

    /**
     * Updates the entry in the saved ActiveEffects list whose Id matches the effect type, or
     * appends a new entry when none matches, then writes the file. Nothing is written when the
     * file can't be read.
     */
    public void setPotionEffects(PotionEffect pe, File file) {
        NBTTagCompound c = getNBTTagC(file);

        if (c == null)
            return;

        // Type 10 is the NBT compound tag type, so only compound entries of the list are read.
        NBTTagList tag = c.c("ActiveEffects", 10);

        boolean done = false;
        for (int i = 0; i < tag.size(); i++) {
            NBTTagCompound t = tag.a(i);
            // Only the first entry with a matching Id is changed; any later duplicate entries stay
            // as they are.
            if (t.f("Id") != pe.getType().getId())
                continue;
            done = true;
            t.a("Ambient", (byte) (pe.isAmbient() ? 1 : 0));
            // Amplifier and Id are narrowed to a byte, so values above 127 wrap, e.g. an amplifier
            // of 200 is stored as -56.
            t.a("Amplifier", (byte) pe.getAmplifier());
            t.a("Duration", pe.getDuration());
            t.a("ShowParticles", (byte) (pe.hasParticles() ? 1 : 0));
            // The changed compound is put back at the same index, so the entry keeps its position
            // in the list.
            tag.a(i, t);
            break;
        }
        // A new entry is added only when no existing Id matched, so one call never adds two
        // entries for the same type.
        if (!done) {

            NBTTagCompound t = new NBTTagCompound();
            t.a("Ambient", (byte) (pe.isAmbient() ? 1 : 0));
            t.a("Amplifier", (byte) pe.getAmplifier());
            t.a("Duration", pe.getDuration());
            t.a("Id", (byte) pe.getType().getId());
            t.a("ShowParticles", (byte) (pe.hasParticles() ? 1 : 0));
            tag.add(t);
        }

        // The list is stored back under ActiveEffects before saving, so a newly created list
        // becomes part of the compound.
        c.a("ActiveEffects", tag);
        saveData(c, file);
    }

    public void relightChunk(Chunk chunk) {
    }

    @Override
    public void resendChunk(Chunk bchunk, Player p) {

    }

    @Override
    public void unloadChunk(Chunk bchunk, Player p) {

    }

    @Override
    public void updateCollisions(Player player, boolean z, boolean z1) {

    }

    /**
     * Sends the team packet through the player's connection handle, with no check that the player
     * is online.
     */
    public static void sendPacket(Player p, PacketPlayOutScoreboardTeam packet) {
        ((CraftPlayer) p).getHandle().c.b(packet);
    }

    /**
     * Returns the inventory held in a shulker box item's block state. Returns null for any other
     * material, for missing or non block-state meta, for a state that is not a ShulkerBox, or when
     * anything throws.
     */
    public Inventory getShulkerInv(ItemStack item) {
        if (!CMIMaterial.get(item).isShulkerBox())
            return null;
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta == null)
                return null;
            if (!(meta instanceof BlockStateMeta))
                return null;

            BlockStateMeta im = (BlockStateMeta) meta;
            if (!im.hasBlockState())
                return null;
            if (im.getBlockState() == null)
                return null;
            if (!(im.getBlockState() instanceof ShulkerBox))
                return null;

            ShulkerBox shulkerBox = (ShulkerBox) im.getBlockState();
            if (shulkerBox.getInventory() == null)
                return null;
            return shulkerBox.getInventory();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns the inventory of a placed shulker box, or null for other blocks. Unlike the item
     * overload, errors are not caught here.
     */
    public Inventory getShulkerInv(Block b) {
        if (!CMIMaterial.get(b).isShulkerBox())
            return null;

        if (!(b.getState() instanceof ShulkerBox))
            return null;

        ShulkerBox shulkerBox = (ShulkerBox) b.getState();

        if (shulkerBox.getInventory() == null)
            return null;
        return shulkerBox.getInventory();
    }

    /**
     * Returns 0 for a null UUID, a missing or unreadable data file, or a file without the
     * Spigot.ticksLived key; otherwise the stored value.
     */
    @Override
    public int getTickLived(UUID uuid) {
        if (uuid == null)
            return 0;

        NBTTagCompound tag = getNBTTagC(uuid);

        if (tag == null)
            return 0;

        if (!tag.e("Spigot.ticksLived"))
            return 0;

        return tag.h("Spigot.ticksLived");
    }

    @Override
    public void showResurection(Player p) {
        showResurection(p, new ItemStack(Material.TOTEM_OF_UNDYING));
    }

    /**
     * Plays the totem-of-undying rescue on the given player using a totem item. It records the use
     * statistic and the criterion trigger with an item copy, then applies up to three mob effects
     * configured in the totem manager.
     */
    private static void showResurection(Player p, ItemStack item) {

        EntityPlayer player = ((CraftPlayer) p).getHandle();

        if (player instanceof EntityPlayer) {
            EntityPlayer entityPlayer = (EntityPlayer) player;
            entityPlayer.b(StatisticList.c.b(Items.sw));
            CriterionTriggers.C.a(entityPlayer, CraftItemStack.asNMSCopy(item));
        }
        player.c(1.0F);
        player.er();

        // Each effect is added only when its configured duration is above zero. The duration is
        // multiplied by 20 before use, e.g. 10 becomes 200, and every effect uses amplifier 1.
        if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0)
            player.b(new MobEffect(MobEffects.j, CMI.getInstance().getTotemManager().getRegenerationDuration() * 20, 1));

        if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0)
            player.b(new MobEffect(MobEffects.l, CMI.getInstance().getTotemManager().getFireResistanceDuration() * 20, 1));
        if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0)
            player.b(new MobEffect(MobEffects.v, CMI.getInstance().getTotemManager().getAbsorbtionDuration() * 20, 1));
        player.dd().a(player, 35.0);
    }

    /**
     * Copies the entity's saved data into a fresh compound, sets one key and loads the compound
     * back into the entity. Only String, Short and Byte values are set; for any other type the
     * data is loaded back unchanged.
     */
    @Override
    public void setEntityTag(org.bukkit.entity.Entity entity, String key, Object value) {
        NBTTagCompound nbtTag = new NBTTagCompound();
        net.minecraft.world.entity.Entity mcEntity = ((CraftEntity) entity).getHandle();
        nbtTag = mcEntity.f(nbtTag);
        if (value instanceof String)
            nbtTag.a(key, (String) value);
        else if (value instanceof Short)
            nbtTag.a(key, (short) value);
        else if (value instanceof Byte)
            nbtTag.a(key, (byte) value);
        mcEntity.g(nbtTag);
    }

    /**
     * Always returns the default registry access of the dedicated server; the item NBT conversions
     * below need it.
     */
    private static IRegistryCustom getRegistry() {
        CraftServer server = ((CraftServer) Bukkit.getServer());
        MinecraftServer iminecraftserver = server.getServer();
        return DedicatedServer.getDefaultRegistryAccess();
    }

    /**
     * Removes the first entry in the item's "ench" list whose id equals the enchantment key's
     * path, ignoring case, e.g. "sharpness" for minecraft:sharpness, or else the enchantment of the
     * item's components. Returns a new Bukkit copy. Returns null when the item can't be converted,
     * nothing was removed, or an exception occurs.
     */
    @Override
    public org.bukkit.inventory.ItemStack removeEnchantNbt(org.bukkit.inventory.ItemStack itemStack, Enchantment enchantment) {
        net.minecraft.world.item.ItemStack nms = CraftItemStack.asNMSCopy(itemStack);
        if (nms == null)
            return null;
        try {
            String enchName = enchantment.getKey().getKey();
            // The item is turned into a compound with the registry so its legacy "ench" list can
            // be searched.
            NBTTagCompound tag = ((NBTTagCompound) nms.a(getRegistry()));
            boolean removed = false;
            if (tag != null && tag.e("ench")) {
                NBTTagList ench = tag.c("ench", 10);
                // The loop stops at the first match, so only one entry is removed even when the
                // list has duplicates.
                for (int i = 0; i < ench.size(); i++) {
                    NBTTagCompound enchantTag = ench.a(i);
                    if (enchantTag.l("id").equalsIgnoreCase(enchName)) {
                        ench.remove(i);
                        removed = true;
                        break;
                    }
                }
                if (removed)
                    tag.a("ench", ench);
                // The compound is written back to the item copy whenever an "ench" list exists,
                // even when nothing matched.
                nms.b(getRegistry(), tag);
            }
            if (!removed) {
                // Items saved since 1.20.5 keep their enchantments in components, not in "ench"
                org.bukkit.inventory.ItemStack copy = itemStack.clone();
                return copy.removeEnchantment(enchantment) > 0 ? copy : null;
            }
            // Reached only when the legacy list held the enchantment; the changed internal copy is
            // turned back into a Bukkit item.
            return CraftItemStack.asBukkitCopy(nms);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores the list under the key in the item's persistent data container and returns the same
     * item object that was passed in.
     */
    @Override
    public ItemStack setNBTList(ItemStack item, String key, List<String> list) {

        CMIItemPersistentDataContainer container = new CMIItemPersistentDataContainer(item);
        container.set(key, list);

        return item;
    }

    /**
     * Toggles the Bukkit invulnerable flag; returns false only for a null player.
     */
    @Override
    public boolean changeGodMode(Player p, boolean mode) {
        if (p == null)
            return false;
        p.setInvulnerable(mode);
        return true;
    }

    public boolean getGodMode(Player p) {
        return p.isInvulnerable();
    }

    /**
     * Reflection errors, such as a missing or inaccessible field, are printed and leave the player
     * unchanged.
     */
    public void updateExpBar(Player p) {
        CraftPlayer craftPlayer = ((CraftPlayer) p);
        try {
            // Resetting the cached experience value forces the client exp bar to resync
            Field field = craftPlayer.getHandle().getClass().getDeclaredField("cz");
            field.setAccessible(true);

            field.set(craftPlayer.getHandle(), -1);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the name up in the server command map, which gives null for an unknown command.
     */
    public Command getCommand(String name) {
        CraftServer craftServer = (CraftServer) Bukkit.getServer();
        return craftServer.getCommandMap().getCommand(name);
    }

    /**
     * Builds an armor stand entity for one hologram line without adding it to the world; callers
     * only use it to fill packets.
     */
    private static EntityArmorStand createStand(Location location, String line, boolean isItem) {
        double x = location.getX();
        double z = location.getZ();
        double y = location.getY();
        // Icon stands are moved down 0.3, +0.05 along x and -0.2 along z, while text stands are
        // only moved down 0.45. For example, a location y of 64.0 gives 63.7 for an icon and 63.55
        // for text.
        if (isItem) {
            y -= 0.3D;
            x += 0.05D;
            z -= 0.2D;
        } else
            y -= 0.45D;

        EntityArmorStand entity = new EntityArmorStand(((CraftWorld) location.getWorld()).getHandle(), x, y, z);
        entity.j(true);
        entity.r(false);
        entity.u(true);
        entity.e(true);
        entity.s(true);

        // The isItem flag is passed on, and only icon stands get the extra Vector3f(-15, -45, 0)
        // setting.
        entity.t(isItem);
        if (isItem)
            entity.d(new Vector3f(-15.0F, -45.0F, 0.0F));

        if ((line != null) && (!line.isEmpty())) {
            entity.b(CraftChatMessage.fromString(CMIChatColor.translate(line))[0]);
            // The name stays hidden when the line is only color codes or only spaces. For example,
            // "   " becomes empty after spaces are removed, so n(false) is used.
            if ((CMIChatColor.stripColor(line).isEmpty()) || (line.replace(" ", "").isEmpty())) {
                entity.n(false);
            } else
                entity.n(true);
        } else
            entity.n(false);
        return entity;
    }

    /**
     * Shows a hologram line to one player only by sending packets over that player's connection.
     * The order is spawn, metadata, then equipment when an icon item is given. Returns a watcher
     * with the entity id and stand, typed staticIcon for icons and plainText otherwise, or null on
     * any exception.
     */
    public CMIDataWatcher spawnHologram(Player p, Location loc, String line, ItemStack iconItem) {
        EntityArmorStand stand = createStand(loc, line, iconItem != null);

        CraftPlayer craftPlayer = (CraftPlayer) p;
        PlayerConnection ps = craftPlayer.getHandle().c;

        try {
            // The spawn packet is built from the stand together with the constant 78.
            PacketPlayOutSpawnEntity packet = new PacketPlayOutSpawnEntity(stand,
                78);

            ps.b(packet);
            try {
                int id = stand.al();
                // Metadata is sent after the spawn packet, because it refers to the entity id the
                // spawn packet introduces.
                PacketPlayOutEntityMetadata meta = new PacketPlayOutEntityMetadata(id, stand.ap().c());
                ps.b(meta);
                if (iconItem != null) {
                    List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = Lists.newArrayList();
                    // The icon item is converted to its internal copy and placed in the
                    // EnumItemSlot.a slot.
                    list.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(iconItem)));
                    PacketPlayOutEntityEquipment equipPacket = new PacketPlayOutEntityEquipment(id, list);
                    ps.b(equipPacket);
                }
                return new CMIDataWatcher(Integer.valueOf(id), stand, iconItem != null ? CMIHoloLineType.staticIcon : CMIHoloLineType.plainText);
            } catch (Exception e) {
                e.printStackTrace();
                // If the metadata or equipment step fails, the spawn packet has already been sent,
                // but the caller gets null and therefore no id to remove it with.
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public FakeInfo spawnClickable(Player p, Location loc, Object line, boolean vs1_9Up) {
        return null;
    }

    /**
     * Sends a destroy packet for the id to this player only; a null id sends nothing.
     */
    public void removeHologram(Player p, Integer id) {
        if (id == null)
            return;

        CraftPlayer craftPlayer = (CraftPlayer) p;
        PlayerConnection ps = craftPlayer.getHandle().c;

        try {
            PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(id);
            ps.b(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the stored stand's name and name visibility, then resends its metadata and the item
     * in slot EnumItemSlot.a to the player. Returns early when the watcher is null or does not
     * hold an armor stand.
     */
    public void updateHologram(Player p, CMIDataWatcher dw, String line, ItemStack item) {
        if (dw == null)
            return;
        if (!(dw.getStand() instanceof EntityArmorStand))
            return;
        EntityArmorStand stand = (EntityArmorStand) dw.getStand();

        // Uses the same visibility rule as createStand: an empty, color-only or space-only line
        // hides the name.
        if ((line != null) && (!line.isEmpty())) {
            if ((CMIChatColor.stripColor(line).isEmpty()) || (line.replace(" ", "").isEmpty())) {
                stand.n(false);
            } else
                stand.n(true);
        } else
            stand.n(false);
        stand.b(CraftChatMessage.fromString(line)[0]);

        // The packet carries the id stored in the watcher, so the client changes the entity it
        // spawned earlier.
        PacketPlayOutEntityMetadata meta = new PacketPlayOutEntityMetadata(dw.getId().intValue(), stand.ap().c());
        CraftPlayer craftPlayer = (CraftPlayer) p;
        try {
            PlayerConnection ps = craftPlayer.getHandle().c;
            ps.b(meta);

            List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = Lists.newArrayList();
            list.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(item)));
            PacketPlayOutEntityEquipment equipPacket = new PacketPlayOutEntityEquipment(dw.getId(), list);
            ps.b(equipPacket);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the four-argument overload with hasGlow set to false.
     */
    public CMIDataWatcher makeFloatingIcon(Player p, Location loc, ItemStack item) {
        return makeFloatingIcon(p, loc, item, false);
    }

    /**
     * Shows a dropped item entity with zero motion to one player through packets and returns a
     * watcher typed icon. The optional glow flag is set on the entity before its metadata is
     * taken.
     */
    public CMIDataWatcher makeFloatingIcon(Player p, Location loc, ItemStack item, boolean hasGlow) {
        EntityPlayer craftPlayer = ((CraftPlayer) p).getHandle();
        EntityItem stand = new EntityItem(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(),
            loc.getZ(), CraftItemStack.asNMSCopy(item), 0.0, 0.0, 0.0);
        stand.e(loc.getX(), loc.getY(), loc.getZ());
        stand.e(true);
        if (hasGlow)
            stand.i(true);

        // The zero velocity packet is built now but sent last, after the spawn and metadata
        // packets for the same id.
        PacketPlayOutEntityVelocity velo = new PacketPlayOutEntityVelocity(stand.al(), new Vec3D(0, 0, 0));
        PacketPlayOutSpawnEntity p2 = new PacketPlayOutSpawnEntity(stand);
        craftPlayer.c.b(p2);

        PacketPlayOutEntityMetadata meta = new PacketPlayOutEntityMetadata(stand.al(), stand.ap().c());
        craftPlayer.c.b(meta);
        craftPlayer.c.b(velo);
        return new CMIDataWatcher(Integer.valueOf(stand.al()), stand, CMIHoloLineType.icon);
    }

    /**
     * Removes all "textures" properties from the player's game profile and resends the player
     * through updatePlayerViaPackets. Returns false only for a null player.
     */
    @Override
    public boolean clearSkin(Player p) {
        if (p == null)
            return false;

        GameProfile profile = ((CraftPlayer) p).getProfile();

        if (profile != null)
            profile.getProperties().removeAll("textures");

        updatePlayerViaPackets(p);
        return true;
    }

    /**
     * Refreshes how the player looks to themselves and to others after a profile change, on the
     * scheduler. It does nothing when no CMI user exists for the player.
     */
    @Override
    public void updatePlayerViaPackets(Player p) {
        CraftPlayer craftPlayer = ((CraftPlayer) p);

        CMIUser user = CMI.getInstance().getPlayerManager().getUser(p);
        if (user == null)
            return;

        CMIScheduler.runTask(() -> {
            p.leaveVehicle();

            // Hiding and showing again makes each other online player who can currently see p
            // receive p anew; players who can't see p are skipped.
            for (org.bukkit.entity.Player op : Bukkit.getOnlinePlayers()) {
                if (!op.getUniqueId().equals(p.getUniqueId())) {
                    if (op.canSee(p)) {
                        op.hidePlayer(CMI.getInstance(), p);
                        op.showPlayer(CMI.getInstance(), p);
                    }
                }
            }

            EntityPlayer ep = craftPlayer.getHandle();
            PlayerConnection playerConnection = ep.c;
            // The info entry for p is removed from and then re-added to p's own client in that
            // order, so the re-added entry carries the profile as it is now, e.g. after clearSkin
            // dropped its textures.
            playerConnection.b(new ClientboundPlayerInfoRemovePacket(List.of(craftPlayer.getUniqueId())));
            playerConnection.b(ClientboundPlayerInfoUpdatePacket.a(List.of(ep)));

            // The respawn is followed by a position packet with an empty flag set, which sends the
            // player's current coordinates and view.
            PacketPlayOutRespawn packetRespawn = new PacketPlayOutRespawn(ep.d(ep.z()), (byte) 3);
            playerConnection.b(packetRespawn);

            Location loc = p.getLocation();
            playerConnection.b(new PacketPlayOutPosition(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch(), new HashSet<>(), craftPlayer.getEntityId()));

            // After the packets, the player list calls, giveExp(0), sendHealthUpdate and resending
            // every active effect push the rest of the player's state to the client again.
            DedicatedPlayerList players = ((CraftServer) Bukkit.getServer()).getHandle();
            players.a(ep, ((CraftWorld) p.getLocation().getWorld()).getHandle());
            players.d(ep);
            players.e(ep);
            ep.y();
            p.giveExp(0);
            p.sendHealthUpdate();
            Collection<MobEffect> effects = ep.ex();
            // Each effect is sent separately with the player's entity id.
            for (MobEffect mobeffect : effects) {
                playerConnection.b(new PacketPlayOutEntityEffect(ep.al(), mobeffect, true));
            }
        });
    }

    /**
     * Plays the named effect in one color. The particle is resolved from the Effect name, the
     * amount is 0 and the speed 1.
     */
    @Override
    public void playEffect(Player p, Location loc, Effect effect, Color color) {
        CMIEffectManager.CMIParticle particle = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());
        CMIEffect pi = new CMIEffect(particle);
        pi.setAmount(0);
        pi.setSpeed(1);
        // fromBGR takes blue, green, red in that order, so the AWT color's components keep their
        // meaning, e.g. red (255, 0, 0) stays red.
        pi.setColor(org.bukkit.Color.fromBGR(color.getBlue(), color.getGreen(), color.getRed()));

        playEffect(p, loc, pi);
    }

    /**
     * Resolves the particle from the Effect name and uses the offsets as a vector, then delegates
     * to the CMIEffect overload.
     */
    @Override
    public void playEffect(Player p, Location loc, Effect epart, float x, float y, float z, float speed, int count) {
        CMIEffectManager.CMIParticle particle = CMIEffectManager.CMIParticle.getCMIParticle(epart.name());
        CMIEffect pi = new CMIEffect(particle);
        pi.setAmount(count);
        pi.setOffset(new Vector(x, y, z));
        pi.setSpeed(speed);
        playEffect(p, loc, pi);
    }

    /**
     * Same as the Effect overload, but with the CMI particle given directly.
     */
    @Override
    public void playEffect(Player p, Location loc, CMIEffectManager.CMIParticle particle, float x, float y, float z, float speed, int count) {
        CMIEffect pi = new CMIEffect(particle);
        pi.setAmount(count);
        pi.setOffset(new Vector(x, y, z));
        pi.setSpeed(speed);
        playEffect(p, loc, pi);
    }

    /**
     * Every playEffect overload ends here, handing the effect to CMILib's reflection manager.
     */
    @Override
    public void playEffect(Player p, Location loc, CMIEffect pi) {
        CMILib.getInstance().getReflectionManager().playEffect(p, loc, pi);
    }

    /**
     * Moves a player at once, bypassing the usual Bukkit teleport. Returns true when a move was
     * started, or false when the entry checks fail, the connection is null, the second check on
     * the player is true, or a cross-world move throws.
     */
    public boolean forceTeleport(Player p, Location location) {
        EntityPlayer craftPlayer = ((CraftPlayer) p).getHandle();
        // Players with 0 health are never moved. Otherwise a move happens when the first check on
        // the player holds or the player is in spectator mode.
        if (p.getHealth() != 0.0D && (craftPlayer.bs() || p.getGameMode().equals(GameMode.SPECTATOR))) {

            if (craftPlayer.c == null)
                return false;

            if (craftPlayer.bS()) {
                return false;
            }
            craftPlayer.p();
            // A location without a world falls back to the first loaded world.
            WorldServer tWorld = location.getWorld() == null ? ((CraftWorld) Bukkit.getWorlds().get(0)).getHandle() : (((CraftWorld) location.getWorld()).getHandle());

            p.closeInventory();

            // The worlds are compared by reference. The same world uses a connection teleport; a
            // different world uses the teleport handler on Folia and a respawn with reason PLUGIN
            // otherwise.
            if (p.getLocation().getWorld() == location.getWorld())
                craftPlayer.c.teleport(location);
            else {
                try {
                    if (Version.isFolia())
                        CMI.getInstance().getTeleportHandler().teleportPlayer(p, location, false);
                    else
                        ((CraftServer) Bukkit.getServer()).getHandle().respawn(craftPlayer, tWorld, true, location, true, PlayerRespawnEvent.RespawnReason.PLUGIN);
                } catch (Throwable e) {
                    // A failed cross-world move is printed, and the method returns false.
                    CMIMessages.consoleMessage("&5Try updating server to fix this issue.");
                    e.printStackTrace();
                    return false;
                }
            }

            // True means the move was handed to the server, not that the player has arrived.
            return true;
        }
        return false;
    }

    /**
     * Fills the hit box from the block's collision shape. For air, or when the check on the shape
     * is true, min is set to (1,1,1) and max to (0,0,0), an inverted box whose min lies above its
     * max.
     */
    @Override
    public CMIHitBox getBlockHitBox(CMIHitBox hitBox) {
        try {
            Block block = hitBox.getBlock();
            if (block == null)
                return hitBox;
            if (CMIMaterial.isAir(block.getWorld().getBlockData(block.getLocation()).getMaterial())) {
                hitBox.setMin((new Vector(1, 1, 1)));
                hitBox.setMax((new Vector(0, 0, 0)));
            } else {

                BlockPosition pos = new BlockPosition(block.getX(), block.getY(), block.getZ());
                WorldServer nmsWorld = ((CraftWorld) block.getWorld()).getHandle();
                VoxelShape voxelShape = nmsWorld.a_(pos).c(nmsWorld, pos);

                // When the shape check is false, its box supplies min and max for each of the
                // three axes.
                if (!voxelShape.c()) {
                    AxisAlignedBB aabb = voxelShape.a();
                    hitBox.setMin(new Vector(aabb.a(EnumDirection.EnumAxis.a), aabb.a(EnumDirection.EnumAxis.b), aabb.a(EnumDirection.EnumAxis.c)));
                    hitBox.setMax(new Vector(aabb.b(EnumDirection.EnumAxis.a), aabb.b(EnumDirection.EnumAxis.b), aabb.b(EnumDirection.EnumAxis.c)));
                } else {
                    hitBox.setMin((new Vector(1, 1, 1)));
                    hitBox.setMax((new Vector(0, 0, 0)));
                }
            }

        } catch (java.lang.NoSuchMethodError e) {
        }

        // A NoSuchMethodError is swallowed, so the hit box is returned with whatever values were
        // set before the error.
        return hitBox;
    }

    /**
     * Fills the hit box from the entity's bounding box, with fields a, b and c as min and d, e and
     * f as max. A null entity gets the same inverted (1,1,1) to (0,0,0) box used for blocks.
     */
    @Override
    public CMIHitBox getEntityHitBox(CMIHitBox hitBox) {
        try {
            org.bukkit.entity.Entity entity = hitBox.getEntity();
            if (entity == null) {
                hitBox.setMin((new Vector(1, 1, 1)));
                hitBox.setMax((new Vector(0, 0, 0)));
                return hitBox;
            }

            net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();
            AxisAlignedBB aabb = nmsEntity.cK();

            hitBox.setMin(new Vector(aabb.a, aabb.b, aabb.c));
            hitBox.setMax(new Vector(aabb.d, aabb.e, aabb.f));

        } catch (java.lang.NoSuchMethodError e) {
        }

        return hitBox;
    }

    /**
     * Traces from the player's eyes and returns the first block hit. When the trace finds nothing,
     * it falls back to Bukkit's getTargetBlock, which gives the block at the end of the range
     * instead of null.
     */
    @SuppressWarnings("deprecation")
    @Override
    public Block getBlockLookingAt(Player player, int distance, boolean includeLiquid) {
        if (player == null)
            return null;

        // The distance is clamped to 1..120, e.g. 0 becomes 1 and 200 becomes 120.
        if (distance < 1)
            distance = 1;

        if (distance > 120)
            distance = 120;

        Location eyeLoc = player.getEyeLocation();

        Vector ray = eyeLoc.getDirection().normalize().multiply(distance);
        // normalize and multiply change ray itself, so the start moves 0.75 blocks forward and ray
        // now has length 0.75. The trace length comes from the separate distance argument.
        eyeLoc.add(ray.normalize().multiply(0.75));
        RayTraceResult rayTraceResult = ((CraftWorld) player.getWorld()).rayTraceBlocks(eyeLoc, ray, distance, includeLiquid ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);

        return rayTraceResult == null ? player.getTargetBlock(null, distance) : rayTraceResult.getHitBlock();
    }

    /**
     * Set after the first failure of the world ray trace, so later failures return null without
     * printing again.
     */
    private boolean informed = false;

    /**
     * Traces the segment from vec1 to vec2 in the given world and returns the block hit, or null
     * when nothing is hit or the trace throws.
     */
    public Block getBlockLookingAt(World world, Vector vec1, Vector vec2, boolean hitLiquid) {
        try {
            CraftWorld craftWorld = (CraftWorld) world;

            Vec3D pos1 = new Vec3D(vec1.getX(), vec1.getY(), vec1.getZ());

            Vec3D pos2 = new Vec3D(vec2.getX(), vec2.getY(), vec2.getZ());

            // hitLiquid chooses between two fluid options, and the block option and collision
            // context are fixed.
            RayTrace rayTrace = new RayTrace(pos1, pos2, RayTrace.BlockCollisionOption.a,
                hitLiquid ? RayTrace.FluidCollisionOption.c : RayTrace.FluidCollisionOption.a, VoxelShapeCollision.a());

            // The internal result is turned into a Bukkit RayTraceResult, and a null result is
            // passed on as null.
            RayTraceResult rtr = CraftRayTraceResult.fromNMS(craftWorld, craftWorld.getHandle().a(rayTrace));

            return rtr == null ? null : rtr.getHitBlock();
        } catch (Throwable e) {
            // Only the first failure per instance is printed, so repeated calls don't flood the
            // log.
            if (!informed) {
                e.printStackTrace();
                informed = true;
            }
            return null;
        }
    }
}
