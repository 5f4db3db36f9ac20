/*
 * Adapts the plugin's NMS interface to one server internals build, covering offline player data
 * files, items, per-player packets, teleport and world geometry. The offline helpers read a
 * player's compressed NBT file into a compound, change keys such as position, world UUID or
 * ActiveEffects, and write the whole compound back over the same file, so each edit is a full
 * read-modify-write of one file. The hologram and clickable helpers build server entities and send
 * their spawn, metadata and equipment packets to a single player; clickable ones are also
 * registered in PacketHandler.fakeEntities by entity id. Most methods catch failures and return
 * null, false or their input unchanged.
 */
package com.Quarilor.CMI.NBT;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIHitBox;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Holograms.CMIDataWatcher;
import com.Quarilor.CMI.Modules.Holograms.CMIHoloLineType;
import com.Quarilor.CMI.Modules.Holograms.CMIHologram;
import com.Quarilor.CMI.Modules.Packets.FakeInfo;
import com.Quarilor.CMI.Modules.Packets.PacketHandler;
import com.Quarilor.CMI.utils.Util;
import com.google.common.collect.Lists;
import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.UUID;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Effects.CMIEffect;
import net.Quarilor.CMILib.Effects.CMIEffectManager;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Messages.CMIMessages;
import net.minecraft.advancements.CriterionTriggers;
import net.minecraft.core.BlockPosition;
import net.minecraft.core.EnumDirection;
import net.minecraft.core.Vector3f;
import net.minecraft.nbt.NBTCompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagFloat;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.chat.ChatComponentText;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity;
import net.minecraft.network.protocol.game.PacketPlayOutPlayerInfo;
import net.minecraft.network.protocol.game.PacketPlayOutScoreboardTeam;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.stats.StatisticList;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.EnumMainHand;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.entity.item.EntityItem;
import net.minecraft.world.entity.monster.EntitySlime;
import net.minecraft.world.entity.player.EnumChatVisibility;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.RayTrace;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.Vec3D;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Effect;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.Command;
import org.bukkit.craftbukkit.v1_20_R2.CraftServer;
import org.bukkit.craftbukkit.v1_20_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_20_R2.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_20_R2.util.CraftRayTraceResult;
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
 * Implements NMS for one server build; its only instance state is the informed flag used by the
 * world ray trace.
 */
public class v1_20_R2 implements NMS {

    /**
     * Builds a Bukkit Player for an offline user from a new server player entity with the user's
     * UUID and name, then loads its saved data. Returns null before the server has loaded, for
     * fake accounts, when the data file is unreadable, or on any Throwable.
     */
    @Override
    public Player getPlayer(CMIUser user) {

        if (!CMI.getInstance().isServerLoaded())
            return null;

        try {
            if (user.isFakeAccount())
                return null;

            // Util.getFile maps the UUID to the player's data file, which loadData later reads.
            File playerdataFile = Util.getFile(user.getUniqueId());

            // A file that does not exist also fails canRead, so either test alone leads to null
            // here.
            if (!playerdataFile.canRead() || !playerdataFile.exists())
                return null;

            MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();

            GameProfile gs = new GameProfile(user.getUniqueId(), user.getName(false));
            WorldServer worldServer = server.D();

            // Client settings are fixed, starting with the language code "EN"; the last two flags
            // are false here but true for the fake operator and the tablist entry.
            ClientInformation ci = new ClientInformation("EN", 3, EnumChatVisibility.a, true, 0, EnumMainHand.a, false, false);
            EntityPlayer nmsPlayer = new EntityPlayer(server, worldServer, gs, ci);
            Player bPlayer = nmsPlayer.getBukkitEntity();

            if (bPlayer == null)
                return null;

            // loadData fills the Bukkit player from its data file, so the location checked below
            // is the saved one.
            bPlayer.loadData();

            // adding player to a different world if last saved world is different and
            // distance is very small

            try {

                Location loc = user.getLogOutLocation();
                // The entity moves into the logout world only when that world differs from the
                // loaded one while the coordinates are under one block apart, comparing
                // coordinates only. For example, a saved (100, 64, 100) and a logout (100.5, 64,
                // 100) in another world give a distance of 0.5 and trigger the move.
                if (loc != null && loc.getWorld() != null && !loc.getWorld().equals(bPlayer.getWorld())
                    && bPlayer.getLocation().toVector().distance(loc.toVector()) < 1) {
                    nmsPlayer.spawnIn(((CraftWorld) loc.getWorld()).getHandle());
                }

            } catch (Throwable ex) {
                // A failed world move is printed, and the player is still returned in the world
                // that loadData chose.
                ex.printStackTrace();
            }
            return bPlayer;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Creates an operator Player from the player manager's fake UUID and name. setOp is applied to
     * this new entity, and the result is null if anything throws.
     */
    @Override
    public Player createFakeOperator() {
        try {

            GameProfile gs = new GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(), CMI.getInstance().getPlayerManager().getFakeUserName());

            MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
            WorldServer worldServer = server.D();

            ClientInformation ci = new ClientInformation("EN", 3, EnumChatVisibility.a, true, 0, EnumMainHand.a, true, true);
            EntityPlayer nmsPlayer = new EntityPlayer(server, worldServer, gs, ci);
            Player bPlayer = nmsPlayer.getBukkitEntity();
            bPlayer.setOp(true);
            return bPlayer;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unloads a Player built for offline data. Null and online players are ignored, so a live
     * player is never taken down here. Any Throwable is dropped silently and skips the steps after
     * it.
     */
    @Override
    public void unloadData(Player player) {
        try {
            if (player == null || player.isOnline())
                return;

            EntityPlayer ep = ((CraftPlayer) player).getHandle();

            if (ep == null)
                return;

            // A null world from x() ends the unload before anything is removed.
            WorldServer world = ep.x();

            if (world == null)
                return;

            // The world call runs first, then the entity is removed from the collection l, then
            // the scoreboard manager drops the player.
            world.a(ep, Entity.RemovalReason.c);

            ep.O().a();
            ((MinecraftServer) ((CraftServer) Bukkit.getServer()).getServer()).ac().l.remove(ep);

            // Cleaning the scoreboard
            ((CraftServer) Bukkit.getServer()).getScoreboardManager().removePlayer(ep.getBukkitEntity());
        } catch (Throwable e) {
        }
    }

    /**
     * Reads a compressed NBT compound from the file. Any Throwable, including a missing file,
     * yields null, so callers only need a null check.
     */
    public NBTTagCompound getNBTTagC(File file) {
        try (FileInputStream fileinputstream = new FileInputStream(file)) {
            NBTTagCompound noebt = NBTCompressedStreamTools.a(fileinputstream);
            return noebt;
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Same read keyed by UUID through Util.getFile. A missing file returns null before the stream
     * opens, and only Exceptions, not Errors, are swallowed here.
     */
    public NBTTagCompound getNBTTagC(UUID uuid) {
        File file = Util.getFile(uuid);

        if (!file.exists())
            return null;

        try (FileInputStream fileinputstream = new FileInputStream(file)) {
            NBTTagCompound noebt = NBTCompressedStreamTools.a(fileinputstream);
            return noebt;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Resolves the saved world name from a data file by rebuilding the world UUID from its two
     * long halves. Returns null when the file cannot be read, otherwise whatever the util manager
     * gives for that UUID.
     */
    @Override
    public String getWorldName(File file) {
        NBTTagCompound nbt = getNBTTagC(file);

        if (nbt == null)
            return null;

        // The UUID constructor takes the most significant half first, so the argument order must
        // stay most, then least.
        UUID id = new UUID(getUUIDWorldMost(nbt), getUUIDWorldLeast(nbt));
        String world = CMI.getInstance().getUtilManager().getWorldName(id);

        return world;
    }

    /**
     * Writes a location into an offline player's file as a read-modify-write; an unreadable file
     * leaves the disk untouched.
     */
    @Override
    public void setMiscLocation(File file, Location loc) {
        NBTTagCompound nbt = getNBTTagC(file);

        if (nbt == null)
            return;

        nbt = setMiscLocation(loc, nbt);

        saveData(nbt, file);
    }

    /**
     * The compound is read by UUID but written through Util.getFile(player), so both must resolve
     * to the same file for the change to land where it was read.
     */
    @Override
    public void setMiscLocation(Player player, Location loc) {
        NBTTagCompound nbt = getNBTTagC(player.getUniqueId());

        if (nbt == null)
            return;

        nbt = setMiscLocation(loc, nbt);
        saveData(nbt, player);
    }

    private static NBTTagCompound setDimension(NBTTagCompound nbt, int id) {
        nbt.a("Dimension", id);
        return nbt;
    }

    /**
     * Parameters are least then most, matching the call in setMiscLocation that passes
     * getLeastSignificantBits first; swapping them would pair each half with the wrong key.
     */
    private static NBTTagCompound setLocationWorld(NBTTagCompound nbt, long val1, long val2) {
        nbt.a("WorldUUIDLeast", val1);
        nbt.a("WorldUUIDMost", val2);
        return nbt;
    }

    /**
     * Reads "lastKnownName" from the "bukkit" sub-compound; the sub-compound is used without a
     * null check.
     */
    public static String getName(NBTTagCompound nbt) {
        NBTTagCompound bukkitData = nbt.p("bukkit");
        String name = bukkitData.l("lastKnownName");
        return name;
    }

    /**
     * Rebuilds the world UUID as new UUID(most, least) and looks it up; Bukkit.getWorld returns
     * null when no loaded world has that UUID.
     */
    public static World getLocationWorld(NBTTagCompound nbt) {

        UUID id = new UUID(getUUIDWorldMost(nbt), getUUIDWorldLeast(nbt));

        return Bukkit.getWorld(id);
    }

    private static long getUUIDWorldMost(NBTTagCompound nbt) {
        return nbt.i("WorldUUIDMost");
    }

    private static long getUUIDWorldLeast(NBTTagCompound nbt) {
        return nbt.i("WorldUUIDLeast");
    }

    /**
     * Writes the world UUID halves, a Dimension string, the position and the view into the
     * compound, then returns it. loc and its world must be non-null because both are dereferenced.
     */
    public NBTTagCompound setMiscLocation(Location loc, NBTTagCompound nbt) {
        nbt = setLocationWorld(nbt, loc.getWorld().getUID().getLeastSignificantBits(), loc.getWorld().getUID().getMostSignificantBits());
        // The Dimension string is "minecraft:" plus the raw enum name with no case change, so
        // Environment NORMAL gives "minecraft:NORMAL".
        nbt.a("Dimension", "minecraft:" + loc.getWorld().getEnvironment().name());
        nbt = setLocationPosition(nbt, loc.getX(), loc.getY(), loc.getZ());
        nbt = setLocationView(nbt, loc.getYaw(), loc.getPitch());
        return nbt;
    }

    /**
     * Builds a three-element double list in x, y, z order for the key "Pos"; for example, (10.5,
     * 64.0, -3.25) becomes [10.5, 64.0, -3.25].
     */
    public static NBTTagCompound setLocationPosition(NBTTagCompound nbt, double x, double y, double z) {
        NBTTagList nbtTagList = new NBTTagList();
        nbtTagList.add(NBTTagDouble.a(x));
        nbtTagList.add(NBTTagDouble.a(y));
        nbtTagList.add(NBTTagDouble.a(z));
        nbt.a("Pos", nbtTagList);
        return nbt;
    }

    /**
     * Builds a two-element float list, yaw first and pitch second, for the key "Rotation".
     */
    public static NBTTagCompound setLocationView(NBTTagCompound nbt, float yaw, float pitch) {
        NBTTagList nbtTagList = new NBTTagList();
        nbtTagList.add(NBTTagFloat.a(yaw));
        nbtTagList.add(NBTTagFloat.a(pitch));
        nbt.a("Rotation", nbtTagList);
        return nbt;
    }

    public static void saveData(NBTTagCompound nbt, File dataFile) {
        try {
            // A null compound writes nothing. Write errors are printed to the console.
            if (nbt == null)
                return;

            // FileOutputStream truncates the file before writing, so the compound must hold the
            // full player data, not just the changed keys. Every caller in this class writes back
            // the compound it read.
            try (FileOutputStream fos = new FileOutputStream(dataFile)) {
                NBTCompressedStreamTools.a(nbt, fos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same write, with the target file taken from Util.getFile(player).
     */
    public void saveData(NBTTagCompound nbt, Player player) {
        try {
            if (nbt == null)
                return;

            try (FileOutputStream fos = new FileOutputStream(Util.getFile(player))) {
                NBTCompressedStreamTools.a(nbt, fos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works on the player's data file, not on the live entity.
     */
    @Override
    public void clearPotionEffects(Player player) {
        clearPotionEffects(Util.getFile(player));
    }

    /**
     * Reads the file, passes the key ActiveEffects to r, and writes the whole compound back; an
     * unreadable file is left untouched.
     */
    public void clearPotionEffects(File dataFile) {
        NBTTagCompound nbt = getNBTTagC(dataFile);

        if (nbt == null)
            return;

        nbt.r("ActiveEffects");
        saveData(nbt, dataFile);
    }

    @Override
    public void setPotionEffects(Player player, PotionEffect potionEffect) {
        setPotionEffects(potionEffect, Util.getFile(player));
    }

    /**
     * Updates or appends one entry in the file's ActiveEffects list. Entries are matched by
     * comparing the Id value read with f against the effect type's numeric id. The first match
     * gets Ambient, Amplifier, Duration and ShowParticles; with no match, a new entry holding
     * those plus Id is appended.
     */
    public void setPotionEffects(PotionEffect potionEffect, File dataFile) {
        NBTTagCompound nbt = getNBTTagC(dataFile);

        if (nbt == null)
            return;

        NBTTagList nbttaglist = nbt.c("ActiveEffects", 10);

        boolean found = false;
        // The break stops at the first matching entry, so any later entry with the same Id is left
        // as it was.
        for (int i = 0; i < nbttaglist.size(); ++i) {
            NBTTagCompound nbttagcompound2 = nbttaglist.a(i);
            if (nbttagcompound2.f("Id") == potionEffect.getType().getId()) {
                found = true;
                nbttagcompound2.a("Ambient", (byte) (potionEffect.isAmbient() ? 1 : 0));
                nbttagcompound2.a("Amplifier", (byte) potionEffect.getAmplifier());
                nbttagcompound2.a("Duration", potionEffect.getDuration());
                nbttagcompound2.a("ShowParticles", (byte) (potionEffect.hasParticles() ? 1 : 0));
                nbttaglist.a(i, nbttagcompound2);
                break;
            }
        }

        // A new entry is built only when the loop found no Id match, so one effect type never gets
        // a second entry from this call.
        if (!found) {
            NBTTagCompound nbttagcompound2 = new NBTTagCompound();
            nbttagcompound2.a("Ambient", (byte) (potionEffect.isAmbient() ? 1 : 0));
            nbttagcompound2.a("Amplifier", (byte) potionEffect.getAmplifier());
            nbttagcompound2.a("Duration", potionEffect.getDuration());
            nbttagcompound2.a("Id", (byte) potionEffect.getType().getId());
            nbttagcompound2.a("ShowParticles", (byte) (potionEffect.hasParticles() ? 1 : 0));
            nbttaglist.add(nbttagcompound2);
        }

        nbt.a("ActiveEffects", nbttaglist);

        saveData(nbt, dataFile);
    }

    @Override
    public void relightChunk(Chunk chunk) {
    }

    @Override
    public void resendChunk(Chunk chunk, Player toPlayer) {
    }

    @Override
    public void unloadChunk(Chunk chunk, Player toPlayer) {
    }

    @Override
    public void updateCollisions(Player p, boolean isDisabled, boolean isIgnored) {

    }

    /**
     * Hands a scoreboard team packet straight to the player's connection handle.
     */
    public static void sendPacket(Player player, PacketPlayOutScoreboardTeam packet) {
        ((CraftPlayer) player).getHandle().c.b(packet);
    }

    /**
     * Returns the inventory stored in a shulker box item's block state meta. A non-shulker
     * material, no meta, a meta without a block state, a non-shulker state, or any Throwable all
     * return null.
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

            BlockStateMeta im = (BlockStateMeta) m;

            if (!im.hasBlockState())
                return null;

            if (im.getBlockState() == null)
                return null;

            if (!(im.getBlockState() instanceof ShulkerBox))
                return null;

            ShulkerBox shulker = (ShulkerBox) im.getBlockState();
            if (shulker.getInventory() == null)
                return null;
            return shulker.getInventory();
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Block variant that checks the material and the live block state; unlike the item variant it
     * has no catch, so errors propagate.
     */
    @Override
    public Inventory getShulkerInv(Block box) {
        if (!CMIMaterial.get(box).isShulkerBox())
            return null;
        if (!(box.getState() instanceof ShulkerBox))
            return null;
        ShulkerBox shulker = (ShulkerBox) box.getState();
        if (shulker.getInventory() == null)
            return null;
        return shulker.getInventory();
    }

    /**
     * Reads "Spigot.ticksLived" as one literal key, dot included, from the player's saved file.
     * Returns 0 for a null id, an unreadable file, or when the key check fails.
     */
    @Override
    public int getTickLived(UUID id) {

        if (id == null)
            return 0;

        NBTTagCompound nbt = getNBTTagC(id);
        if (nbt == null)
            return 0;

        if (!nbt.e("Spigot.ticksLived"))
            return 0;

        return nbt.h("Spigot.ticksLived");
    }

    @Override
    public void showResurection(Player player) {
        // A fresh totem of undying stack is passed as the item for the criterion trigger.
        showResurection(player, new ItemStack(Material.TOTEM_OF_UNDYING));
    }

    /**
     * The statistic and criterion steps run only when the handle is a server player. The later
     * steps cast the handle to EntityLiving and then add the configured effects.
     */
    public void showResurection(Player player, ItemStack item) {
        // Plays the totem of undying effects on the player
        net.minecraft.world.entity.Entity nmsEntityPlayer = ((CraftPlayer) player).getHandle();

        if (nmsEntityPlayer instanceof EntityPlayer) {
            EntityPlayer entityplayer = (EntityPlayer) nmsEntityPlayer;
            entityplayer.b(StatisticList.c.b(Items.sw));
            CriterionTriggers.B.a(entityplayer, CraftItemStack.asNMSCopy(item));
        }
        ((EntityLiving) nmsEntityPlayer).c(1F);
        ((EntityLiving) nmsEntityPlayer).en();
        // Each effect is added only when its configured duration is positive. The duration is
        // multiplied by 20 to convert seconds to ticks, so 5 becomes 100, and every effect uses
        // amplifier 1.
        if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0)
            ((EntityLiving) nmsEntityPlayer).b(new MobEffect(MobEffects.j_2, CMI.getInstance().getTotemManager().getRegenerationDuration() * 20, 1));
        if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0)
            ((EntityLiving) nmsEntityPlayer).b(new MobEffect(MobEffects.l_2, CMI.getInstance().getTotemManager().getFireResistanceDuration() * 20, 1));
        if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0)
            ((EntityLiving) nmsEntityPlayer).b(new MobEffect(MobEffects.v_2, CMI.getInstance().getTotemManager().getAbsorbtionDuration() * 20, 1));
        ((EntityLiving) nmsEntityPlayer).dL().a((net.minecraft.world.entity.Entity) nmsEntityPlayer, (byte) 35);
    }

    /**
     * The tag is added to the compound returned by f, while nbtCompound is the one passed to g.
     * Values other than String, Short or Byte add nothing, and the compound is still passed to g.
     */
    @Override
    public void setEntityTag(org.bukkit.entity.Entity entity, String tag, Object value) {
        NBTTagCompound nbtCompound = new NBTTagCompound();
        net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();
        NBTTagCompound nbtTagCompound = nmsEntity.f(nbtCompound);

        if (value instanceof String)
            nbtTagCompound.a(tag, (String) value);
        else if (value instanceof Short)
            nbtTagCompound.a(tag, (Short) value);
        else if (value instanceof Byte)
            nbtTagCompound.a(tag, (Byte) value);

        nmsEntity.g(nbtCompound);
    }

    /**
     * Removes the first enchantment entry whose id matches the enchantment's namespaced key as
     * text, compared case-insensitively, such as "minecraft:sharpness". Work happens on an NMS
     * copy, so the caller's stack is unchanged. Returns a new Bukkit copy only when an entry was
     * removed, and null when the item converts to null, nothing matches, or an Exception occurs.
     */
    @Override
    public ItemStack removeEnchantNbt(ItemStack item, Enchantment enchant) {

        net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);

        if (nmsItem == null)
            return null;

        try {
            String enchId = enchant.getKey().toString();

            NBTTagCompound nbtCompound = nmsItem.v();

            boolean changed = false;

            if (nbtCompound != null) {
                if (nbtCompound.e("Enchantments")) {
                    NBTTagList list = nbtCompound.c("Enchantments", 10);
                    for (int i = 0; i < list.size(); i++) {
                        NBTTagCompound compound = list.a(i);
                        if (compound.l("id").equalsIgnoreCase(enchId)) {
                            // The break ends the loop right after the removal, so later duplicates
                            // of the same id stay on the item.
                            list.remove(i);
                            changed = true;
                            break;
                        }
                    }
                    if (changed)
                        nbtCompound.a("Enchantments", list);
                }
                // The compound is set back even when nothing changed, but the method still returns
                // null in that case.
                nmsItem.c(nbtCompound);
            }

            if (!changed)
                return null;

            return CraftItemStack.asBukkitCopy(nmsItem);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds string tags from values and stores them under nbtKey; when values is null, the key is
     * passed to r instead. An empty list stores an empty list rather than going to r. Returns a
     * new Bukkit copy, or null if conversion gives null or an Exception occurs.
     */
    @Override
    public ItemStack setNBTList(ItemStack item, String nbtKey, List<String> values) {

        net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);

        if (nmsItem == null)
            return null;

        try {

            NBTTagCompound nbtCompound = nmsItem.v();

            // An item without a compound gets a new empty one so the list has somewhere to go.
            if (nbtCompound == null)
                nbtCompound = new NBTTagCompound();

            NBTTagList list = new NBTTagList();

            if (values != null)
                for (String one : values) {
                    list.add(NBTTagString.a(one));
                }

            if (values == null)
                nbtCompound.r(nbtKey);
            else
                nbtCompound.a(nbtKey, list);

            nmsItem.c(nbtCompound);

            return CraftItemStack.asBukkitCopy(nmsItem);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * God mode maps to Bukkit invulnerability; this returns false only for a null player.
     */
    @Override
    public boolean changeGodMode(Player player, boolean set) {
        if (player == null)
            return false;

        player.setInvulnerable(set);
        return true;
    }

    @Override
    public boolean getGodMode(Player player) {
        return player.isInvulnerable();
    }

    @Override
    public void updateExpBar(Player player) {
        ((CraftPlayer) player).getHandle().cz = -1;
    }

    @Override
    public Command getCommand(String name) {
        return ((CraftServer) Bukkit.getServer()).getCommandMap().getCommand(name);
    }

    /**
     * Builds the label armor stand for a hologram line; this method does not add it to any world.
     * The local names are swapped: y holds loc Z and z holds loc Y, and the constructor receives
     * (x, z, y), which restores x, Y, Z order. With an icon (noBaseplate true) and loc (10, 64,
     * 20), the stand is built at (10.05, 63.7, 19.8); without one, at (10, 63.55, 20).
     */
    private static EntityArmorStand createStand(Location loc, String text, boolean noBaseplate) {
        double x = loc.getX(), y = loc.getZ(), z = loc.getY();
        if (noBaseplate) {
            x += 0.05;
            y -= 0.2;
            z -= 0.3;
        } else
            z -= 0.45;
        EntityArmorStand easd = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), x, z, y);
        easd.j(true);
        easd.r(false);
        easd.u(true);
        easd.e(true);
        easd.s(true);
        easd.t(noBaseplate);
        if (noBaseplate) {
            easd.d(new Vector3f(-15, -45, 0));
        }
        // n receives false for null or empty text, for text whose color-stripped form is empty, or
        // for text made only of spaces, and true otherwise; for example, "   " gives false.
        if (text != null && !text.isEmpty()) {
            easd.b(CraftChatMessage.fromString(CMIChatColor.translate(text))[0]);
            if (CMIChatColor.stripColor(text).isEmpty() || text.replace(" ", "").isEmpty()) {
                easd.n(false);
            } else {
                easd.n(true);
            }
        } else {
            easd.n(false);
        }
        return easd;
    }

    /**
     * Sends the stand to one player as spawn then metadata, plus an equipment packet for slot
     * EnumItemSlot.a when an icon is given. The returned watcher keeps the id and stand for later
     * updates and marks the line staticIcon or plainText. Returns null on any Exception.
     */
    @Override
    public CMIDataWatcher spawnHologram(Player player, Location loc, String text, ItemStack icon) {
        EntityArmorStand easd = createStand(loc, text, icon != null);
        CraftPlayer cPlayer = (CraftPlayer) player;
        try {
            cPlayer.getHandle().c.b(new PacketPlayOutSpawnEntity(easd, 78));
            try {
                int id = easd.ah();
                // Metadata must follow the spawn packet so the client applies it to an entity it
                // already knows.
                cPlayer.getHandle().c.b(new PacketPlayOutEntityMetadata(id, easd.al().c()));
                if (icon != null) {
                    List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> updatedEquipment = Lists.newArrayList();
                    updatedEquipment.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(icon)));
                    PacketPlayOutEntityEquipment equipmentPacket = new PacketPlayOutEntityEquipment(id, updatedEquipment);
                    cPlayer.getHandle().c.b(equipmentPacket);
                }
                return new CMIDataWatcher(id, easd, icon != null ? CMIHoloLineType.staticIcon : CMIHoloLineType.plainText);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Creates a clickable entity for one player and registers it in PacketHandler.fakeEntities
     * under its entity id, so a later lookup by id finds the FakeInfo with obj and player. With
     * slime true, a slime is placed at (x, y - 0.45, z - 0.2); otherwise an armor stand is placed
     * at y - 0.35.
     */
    @Override
    public FakeInfo spawnClickable(Player player, Location loc, Object obj, boolean slime) {
        try {
            if (slime) {
                EntitySlime esl = new EntitySlime(EntityTypes.aL, ((CraftWorld) loc.getWorld()).getHandle());
                esl.j(true);
                esl.e(true);
                esl.a(true);
                esl.b(2, true);
                esl.a(loc.getX(), loc.getY() - 0.45, loc.getZ() - 0.2, 0f, 0f);
                esl.n(false);
                esl.d(true);
                PacketPlayOutSpawnEntity easd = new PacketPlayOutSpawnEntity(esl);
                ((CraftPlayer) player).getHandle().c.b(easd);
                ((CraftPlayer) player).getHandle().c.b(new PacketPlayOutEntityMetadata(esl.ah(), esl.al().c()));
                FakeInfo fake = new FakeInfo().setObj(obj).setPlayer(player).setId(esl.ah());
                fake.setEntity(esl);
                // A put with an id already in the map replaces the earlier FakeInfo.
                PacketHandler.fakeEntities.put(esl.ah(), fake);
                return fake;
            } else {
                EntityArmorStand easd = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY() - (0.35), loc.getZ());
                easd.j(true);
                easd.r(false);
                easd.e(true);
                easd.s(false);

                // Holograms taller than 1.7 move the stand to y - 0.75 and pass false to a; all
                // other cases pass true. For height 2.0 and loc Y 70, the stand ends at Y 69.25.
                if (obj instanceof CMIHologram) {
                    if (((CMIHologram) obj).getHeight() > 1.7) {
                        easd.a(false);
                        easd.a(loc.getX(), loc.getY() - 0.75, loc.getZ(), 0f, 0f);
                    } else {
                        easd.a(true);
                    }
                } else
                    easd.a(true);

                easd.n(false);
                PacketPlayOutSpawnEntity packet = new PacketPlayOutSpawnEntity(easd);
                ((CraftPlayer) player).getHandle().c.b(packet);
                ((CraftPlayer) player).getHandle().c.b(new PacketPlayOutEntityMetadata(easd.ah(), easd.al().c()));
                FakeInfo fake = new FakeInfo().setObj(obj).setPlayer(player).setId(easd.ah());
                fake.setEntity(easd);
                PacketHandler.fakeEntities.put(easd.ah(), fake);
                return fake;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Destroys one client-side entity by id for that player only; a null id does nothing.
     */
    @Override
    public void removeHologram(Player player, Integer id) {
        if (id == null)
            return;

        CraftPlayer e = (CraftPlayer) player;

        try {
            PacketPlayOutEntityDestroy packet2 = new PacketPlayOutEntityDestroy(new int[] { id });
            e.getHandle().c.b(packet2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Refreshes an existing line by computing the n flag as createStand does, setting the new
     * text, then sending metadata followed by an equipment packet for slot EnumItemSlot.a built
     * from icon. Returns early when data is null or its stand is not an armor stand, so floating
     * item icons are not handled here.
     */
    @Override
    public void updateHologram(Player player, CMIDataWatcher data, String text, ItemStack icon) {
        if (data == null)
            return;
        if (!(data.getStand() instanceof EntityArmorStand))
            return;
        EntityArmorStand easd = (EntityArmorStand) data.getStand();

        if (text != null && !text.isEmpty()) {
            if (CMIChatColor.stripColor(text).isEmpty() || text.replace(" ", "").isEmpty())
                easd.n(false);
            else
                easd.n(true);
        } else
            easd.n(false);
        easd.b(CraftChatMessage.fromString(text == null ? null : CMIChatColor.translate(text))[0]);
        PacketPlayOutEntityMetadata packet = new PacketPlayOutEntityMetadata(data.getId(), easd.al().c());
        CraftPlayer e = (CraftPlayer) player;
        try {
            e.getHandle().c.b(packet);
            List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> updatedEquipment = Lists.newArrayList();

            updatedEquipment.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(icon)));

            PacketPlayOutEntityEquipment equipmentPacket = new PacketPlayOutEntityEquipment(data.getId(), updatedEquipment);
            e.getHandle().c.b(equipmentPacket);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack icon) {
        return makeFloatingIcon(player, loc, icon, false);
    }

    /**
     * Shows a dropped-item entity at loc to one player, sending spawn, metadata and a zero
     * velocity in that order. The velocity comes last so the client already knows the entity.
     * i(true) is called only when preventMerge is set.
     */
    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack icon, boolean preventMerge) {
        EntityPlayer cPlayer = ((CraftPlayer) player).getHandle();
        EntityItem ei = new EntityItem(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ(), CraftItemStack.asNMSCopy(icon), 0, 0, 0);
        ei.e(loc.getX(), loc.getY(), loc.getZ());
        ei.e(true);
        if (preventMerge)
            ei.i(true);
        PacketPlayOutEntityVelocity packet = new PacketPlayOutEntityVelocity(ei.ah(), new Vec3D(0, 0, 0));
        PacketPlayOutSpawnEntity packet2 = new PacketPlayOutSpawnEntity(ei);
        cPlayer.c.b(packet2);
        PacketPlayOutEntityMetadata packet3 = new PacketPlayOutEntityMetadata(ei.ah(), ei.al().c());
        cPlayer.c.b(packet3);
        cPlayer.c.b(packet);
        return new CMIDataWatcher(ei.ah(), ei, CMIHoloLineType.icon);
    }

    public void playSound(Player player, Location loc, Sound sound, float volume, float pitch) {
        player.playSound(loc, sound, volume, pitch);
    }

    /**
     * Removes every "textures" property from the game profile, then refreshes the player for
     * others; returns false only for a null player.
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
     * Refreshes how a player appears, and does nothing when the player manager has no user for
     * them. The work is scheduled with runTask, so it runs on the main server thread on a later
     * tick, where Bukkit hide, show and respawn calls belong.
     */
    @Override
    public void updatePlayerViaPackets(Player player) {
        CraftPlayer craftPlayer = (CraftPlayer) player;

        if (CMI.getInstance().getPlayerManager().getUser(player) == null)
            return;

        Bukkit.getScheduler().runTask(CMI.getInstance(), () -> {
            // Every other online player who can currently see the target gets a hide then a show,
            // which makes their client drop and re-add the player. The player themself and viewers
            // who cannot see them are skipped.
            for (Player one : Bukkit.getOnlinePlayers()) {
                if (one.getUniqueId().equals(player.getUniqueId()))
                    continue;
                if (!one.canSee(player))
                    continue;
                one.hidePlayer(CMI.getInstance(), player);
                one.showPlayer(CMI.getInstance(), player);
            }

            EntityPlayer nmscraftPlayer = craftPlayer.getHandle();
            ClientboundPlayerInfoRemovePacket removePacket = new ClientboundPlayerInfoRemovePacket(List.of(craftPlayer.getUniqueId()));

            EntityPlayer ep = ((CraftPlayer) player).getHandle();
            PlayerConnection cn = ep.c;
            // For the player's own client, the tab entry is removed first, the server respawns
            // them in the same world at their current location, and then fresh metadata and a new
            // info entry are sent. A respawn failure is printed, and the last two packets are
            // still sent.
            cn.b(removePacket);

            try {
                ((CraftServer) Bukkit.getServer()).getHandle().respawn(ep, ((CraftWorld) player.getWorld()).getHandle(), true, craftPlayer.getLocation(), true, PlayerRespawnEvent.RespawnReason.PLUGIN);

            } catch (Throwable e) {
                CMIMessages.consoleMessage("&5Try updating server to fix this issue.");
                e.printStackTrace();
            }

            cn.b(new PacketPlayOutEntityMetadata(player.getEntityId(), ep.al().c()));
            cn.b(ClientboundPlayerInfoUpdatePacket.a(List.of(nmscraftPlayer)));
        });

    }

    /**
     * Converts a java.awt.Color for a particle; fromBGR takes blue, green, red, so the channels
     * keep their meaning, and (255, 0, 0) stays red. Amount is 0 and speed is 1.
     */
    @Override
    public void playEffect(Player player, Location loc, Effect eff, Color color) {

        CMIEffectManager.CMIParticle particle = CMIEffectManager.CMIParticle.getCMIParticle(eff.name());

        CMIEffect effect = new CMIEffect(particle);

        effect.setAmount(0);
        effect.setSpeed(1);
        effect.setColor(org.bukkit.Color.fromBGR(color.getBlue(), color.getGreen(), color.getRed()));

        playEffect(player, loc, effect);
    }

    @Override
    public void playEffect(Player player, Location loc, Effect eff, float offsetX, float offsetY, float offsetZ, float v, int amount) {

        CMIEffectManager.CMIParticle particle = CMIEffectManager.CMIParticle.getCMIParticle(eff.name());

        CMIEffect effect = new CMIEffect(particle);

        effect.setAmount(amount);
        effect.setOffset(new Vector(offsetX, offsetY, offsetZ));
        effect.setSpeed(v);

        playEffect(player, loc, effect);
    }

    @Override
    public void playEffect(Player player, Location loc, CMIEffectManager.CMIParticle particle, float offsetX, float offsetY, float offsetZ, float v, int amount) {

        CMIEffect effect = new CMIEffect(particle);

        effect.setAmount(amount);
        effect.setOffset(new Vector(offsetX, offsetY, offsetZ));
        effect.setSpeed(v);

        playEffect(player, loc, effect);
    }

    /**
     * All playEffect overloads end here, delegating to CMILib's reflection manager.
     */
    @Override
    public void playEffect(Player player, Location loc, CMIEffect effect) {
        CMILib.getInstance().getReflectionManager().playEffect(player, loc, effect);
    }

    /**
     * Proceeds only when eu() is nonzero and either bs() is true or the game mode is spectator;
     * otherwise it returns false without moving the player. It also returns false when the
     * connection is null or bO() is true.
     */
    @Override
    public boolean forceTeleport(Player player, Location loc) {

        CraftPlayer craftPlayer = (CraftPlayer) player;
        EntityPlayer ePlayer = craftPlayer.getHandle();

        if (ePlayer.eu() != 0 && (ePlayer.bs() || player.getGameMode().equals(GameMode.SPECTATOR))) {

            if (ePlayer.c == null) {
                return false;
            }

            if (ePlayer.bO())
                return false;

            ePlayer.p();

            CraftWorld w = (CraftWorld) loc.getWorld();
            WorldServer toWorld = w == null ? null : w.getHandle();

            World wo = loc.getWorld();

            WorldServer serverWorld;

            // A location without a world falls back to the first world in Bukkit's list.
            if (wo == null) {
                serverWorld = ((CraftWorld) Bukkit.getWorlds().get(0)).getHandle();
            }

            else {
                serverWorld = ((CraftWorld) wo).getHandle();
            }

            ((CraftPlayer) player).getHandle().q();

            // Within the same world the connection's teleport is used; a different world goes
            // through the server's respawn into serverWorld at loc. true is returned even when
            // respawn throws, because that error is only printed.
            if (((CraftWorld) player.getLocation().getWorld()).getHandle() == serverWorld) {
                ePlayer.c.teleport(loc);
            } else {
                try {
                    ((CraftServer) Bukkit.getServer()).getHandle().respawn(ePlayer, serverWorld, true, loc, true, PlayerRespawnEvent.RespawnReason.PLUGIN);

                } catch (Throwable e) {
                    CMIMessages.consoleMessage("&5Try updating server to fix this issue.");
                    e.printStackTrace();
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Fills box min and max from the AxisAlignedBB of the block's VoxelShape, per axis a, b and c.
     * Air, or a shape for which c() is true, gets an inverted box with min (1, 1, 1) above max (0,
     * 0, 0). A null block returns the box untouched, and a NoSuchMethodError keeps whatever was
     * set before it.
     */
    @Override
    public CMIHitBox getBlockHitBox(CMIHitBox box) {
        try {
            Block b = box.getBlock();
            if (b == null)
                return box;
            if (CMIMaterial.isAir(b.getWorld().getBlockData(b.getLocation()).getMaterial())) {
                box.setMin(new Vector(1, 1, 1));
                box.setMax(new Vector(0, 0, 0));
                return box;
            }

            // Get BlockPosition
            BlockPosition bPos = new BlockPosition(b.getX(), b.getY(), b.getZ());

            // Get WorldServer
            WorldServer worldServer = ((CraftWorld) b.getWorld()).getHandle();

            // Get VoxelShape
            IBlockData iBlockData = worldServer.a_(bPos);
            VoxelShape voxelShape = iBlockData.c(worldServer, bPos);

            if (voxelShape.c()) {
                box.setMin(new Vector(1, 1, 1));
                box.setMax(new Vector(0, 0, 0));
                return box;
            }

            AxisAlignedBB axisAlignedBB = voxelShape.a();

            box.setMin(new Vector(axisAlignedBB.a(EnumDirection.EnumAxis.a), axisAlignedBB.a(EnumDirection.EnumAxis.b), axisAlignedBB.a(EnumDirection.EnumAxis.c)));
            box.setMax(new Vector(axisAlignedBB.b(EnumDirection.EnumAxis.a), axisAlignedBB.b(EnumDirection.EnumAxis.b), axisAlignedBB.b(EnumDirection.EnumAxis.c)));

        } catch (NoSuchMethodError e) {
        }

        return box;
    }

    /**
     * Copies the entity's box from cG() into min (a, b, c) and max (d, e, f); a null entity gets
     * the inverted (1, 1, 1) and (0, 0, 0) box.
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

            net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();
            AxisAlignedBB at = nmsEntity.cG();

            box.setMin(new Vector(at.a, at.b, at.c));
            box.setMax(new Vector(at.d, at.e, at.f));

        } catch (NoSuchMethodError e) {
        }

        return box;
    }

    /**
     * Distance is clamped to 1..120, so 0 becomes 1 and 500 becomes 120. The ray starts at eye
     * height along the look direction. When it hits no block, getTargetBlock with a null set gives
     * the result, treating only air as transparent.
     */
    @Override
    public Block getBlockLookingAt(Player player, int distance, boolean ignoreLiquids) {

        if (player == null)
            return null;

        if (distance < 1)
            distance = 1;

        if (distance > 120)
            distance = 120;

        Block targetBlock = null;

        Location loc = player.getLocation().clone().add(0, player.getEyeHeight(), 0);

        Vector vector = loc.getDirection().normalize();
        vector = vector.multiply(distance);

        RayTraceResult vision = ((CraftWorld) player.getWorld()).rayTraceBlocks(loc, vector, distance, ignoreLiquids ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);
        if (vision == null) {
            targetBlock = player.getTargetBlock(null, distance);
        } else {
            targetBlock = vision.getHitBlock();
        }

        return targetBlock;
    }

    /**
     * Lets the ray trace below print its failure only once per instance, so repeated failures do
     * not flood the console.
     */
    private boolean informed = false;

    /**
     * Traces blocks from from to to with no source entity. A miss yields null, and any Throwable
     * also yields null with only the first one printed.
     */
    @Override
    public Block getBlockLookingAt(World world, Vector from, Vector to, boolean ignoreLiquids) {
        try {
            CraftWorld nmsWorld = (CraftWorld) world;
            RayTrace rayTrace = new RayTrace(
                new Vec3D(from.getX(), from.getY(), from.getZ()),
                new Vec3D(to.getX(), to.getY(), to.getZ()),
                RayTrace.BlockCollisionOption.a,
                ignoreLiquids ? RayTrace.FluidCollisionOption.c : RayTrace.FluidCollisionOption.a,
                (net.minecraft.world.entity.Entity) null
            );
            RayTraceResult result = CraftRayTraceResult.fromNMS(nmsWorld, nmsWorld.getHandle().a(rayTrace));

            if (result == null)
                return null;

            return result.getHitBlock();
        } catch (Throwable e) {
            if (!informed) {
                e.printStackTrace();
                informed = true;
            }
        }
        return null;
    }

    /**
     * Builds a server player entity for a tab list line named fakeName, with a UUID from
     * UUID.nameUUIDFromBytes, so the same name always gives the same UUID. getBytes uses the
     * platform charset. The list name is the viewer's translated display name, so the viewer must
     * have a CMIUser, because user is dereferenced without a check.
     */
    public Object createFakeEntityForTablist(Player viewer, String fakeName) {

        CMIUser user = CMI.getInstance().getPlayerManager().getUser(viewer);

        MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
        WorldServer worldServer = server.D();

        UUID uuid = UUID.nameUUIDFromBytes(fakeName.getBytes());

        GameProfile gs = new GameProfile(uuid, fakeName);

        ClientInformation ci = new ClientInformation("EN", 3, EnumChatVisibility.a, true, 0, EnumMainHand.a, true, true);
        EntityPlayer nmsPlayer = new EntityPlayer(server, worldServer, gs, ci);

        EntityPlayer ep = nmsPlayer;
        nmsPlayer.getBukkitEntity().getHandle().e(viewer.getEntityId());

        try {
            ep.listName = new ChatComponentText(CMIChatColor.translate(user.getDisplayName()));
        } catch (IllegalArgumentException | SecurityException e) {
            e.printStackTrace();
        }

        return ep;
    }

    /**
     * Sends the fake entry to the viewer as an info packet with action e. Then, only when the
     * viewer can see targetOnlineUser, a second packet with action a follows. fake must be an
     * EntityPlayer such as createFakeEntityForTablist returns.
     */
    public void sendPacketsForTablistSort(Player viewer, Player targetOnlineUser, Object fake) {
        PacketPlayOutPlayerInfo remPacket = new PacketPlayOutPlayerInfo(
            PacketPlayOutPlayerInfo.EnumPlayerInfoAction.e, new EntityPlayer[] { (EntityPlayer) fake });

        ((CraftPlayer) viewer).getHandle().c.b(remPacket);

        if (viewer.canSee(targetOnlineUser)) {
            PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(
                PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a, new EntityPlayer[] { (EntityPlayer) fake });

            ((CraftPlayer) viewer).getHandle().c.b(packet);
        }
    }
}
