/*
 * Bridges the plugin to this server build's internals in three ways. It reads, edits and rewrites
 * offline players' saved data compounds. It builds and unloads server-side player objects for
 * offline or fake users. It sends packets for client-only holograms and floating items, and
 * refreshes, teleports, measures hitboxes and ray traces for live players. File edits all follow
 * one path: getNBTTagC loads the compound, a setter changes it in memory, and saveData writes the
 * whole compound back over the file. The only mutable instance state is the informed flag used by
 * the world ray trace.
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
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Effects.CMIEffect;
import net.Quarilor.CMILib.Effects.CMIEffectManager;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Messages.CMIMessages;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Version;
import net.minecraft.advancements.CriterionTriggers;
import net.minecraft.core.BlockPosition;
import net.minecraft.core.EnumDirection;
import net.minecraft.core.Vector3f;
import net.minecraft.nbt.NBTCompressedStreamTools;
import net.minecraft.nbt.NBTReadLimiter;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagFloat;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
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
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.stats.StatisticList;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.EnumMainHand;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.entity.item.EntityItem;
import net.minecraft.world.entity.player.EnumChatVisibility;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.RayTrace;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.MovingObjectPositionBlock;
import net.minecraft.world.phys.Vec3D;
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
import org.bukkit.command.Command;
import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_20_R3.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_20_R3.util.CraftRayTraceResult;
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
 * Implements NMS against the v1_20_R3 craftbukkit classes; most methods cast Bukkit objects to
 * their Craft types, so they only work with objects from this server build.
 */
public class v1_20_R3 implements NMS {

    /**
     * Builds a server player for an offline user from its saved data file so other code can read
     * or edit it like a live player. Returns null when the server is not loaded, the user is a
     * fake account, the file is missing or unreadable, or any step throws.
     */
    @Override
    public Player getPlayer(CMIUser user) {
        if (!CMI.getInstance().isServerLoaded())
            return null;

        try {
            if (user.isFakeAccount())
                return null;

            File data = Util.getFile(user.getUniqueId());
            if (!data.canRead() || !data.exists())
                return null;

            MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
            GameProfile profile = new GameProfile(user.getUniqueId(), user.getName(false));
            WorldServer worldserver = server.F();
            // Fixed client settings, identical to those in createFakeOperator; the built player
            // has no network connection behind it.
            ClientInformation cInfo = new ClientInformation("EN", 3, EnumChatVisibility.a, true, 0, EnumMainHand.a, false, false);
            EntityPlayer player = new EntityPlayer(server, worldserver, profile, cInfo);
            Player target = player.getBukkitEntity();
            if (target == null)
                return null;
            // Fills the new player from its saved file; until this call it holds only the profile
            // and the world from server.F().
            target.loadData();

            try {
                Location logout = user.getLogOutLocation();
                // Moves the loaded player into the logout world only when that world differs and
                // the loaded position is under 1 block from the logout point. Example: loaded at
                // (100, 64, 100) in world A, logout at (100.5, 64, 100) in world B gives distance
                // 0.5, so the player is placed in B.
                if (logout != null && logout.getWorld() != null && !logout.getWorld().equals(target.getWorld()) && target.getLocation().toVector().distance(logout.toVector()) < 1)
                    player.spawnIn(((CraftWorld) logout.getWorld()).getHandle());
            } catch (Throwable e) {
                // A failure here is printed but does not stop the loaded player from being
                // returned.
                e.printStackTrace();
            }

            return target;
        } catch (Throwable e) {
            // Any failure while building or loading ends with null being returned.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates a player object for the plugin's fake user and gives it operator status. Returns
     * null if construction throws; if only setOp throws, the player is still returned, but without
     * operator status.
     */
    @Override
    public Player createFakeOperator() {
        org.bukkit.entity.Player bplayer = null;
        try {
            GameProfile profile = new GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(), CMI.getInstance().getPlayerManager().getFakeUserName());
            MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
            WorldServer worldserver = server.F();
            ClientInformation cInfo = new ClientInformation("EN", 3, EnumChatVisibility.a, true, 0, EnumMainHand.a, false, false);
            EntityPlayer player = new EntityPlayer(server, worldserver, profile, cInfo);
            bplayer = player.getBukkitEntity();
            bplayer.setOp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bplayer;
    }

    /**
     * Detaches an offline player object, such as one from getPlayer, from the server. It does
     * nothing for null or online players or when the handle or its world is null. Every failure is
     * swallowed, so callers cannot tell whether the unload happened.
     */
    @Override
    public void unloadData(final Player target) {
        try {
            if (target == null || target.isOnline())
                return;

            EntityPlayer player = ((CraftPlayer) target).getHandle();
            if (player == null)
                return;

            WorldServer world = player.z();
            if (world == null)
                return;

            // Runs four steps in a fixed order: removal from the world, Q().a() on the player,
            // removal from list l of the server's ae() result, and removal from the scoreboard
            // manager.
            world.a(player, Entity.RemovalReason.c);
            player.Q().a();
            ((MinecraftServer) ((CraftServer) Bukkit.getServer()).getServer()).ae().l.remove(player);

            ((CraftServer) Bukkit.getServer()).getScoreboardManager().removePlayer(player.getBukkitEntity());

        } catch (Throwable e) {
        }
        return;
    }

    /**
     * Reads a compressed NBT compound from the file; prints the error and returns null if the read
     * fails.
     */
    public NBTTagCompound getNBTTagC(File data) {
        NBTTagCompound nbttagcompound = null;
        try {
            nbttagcompound = NBTCompressedStreamTools.a(data.toPath(), NBTReadLimiter.a());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return nbttagcompound;
    }

    /**
     * Resolves the player's data file by UUID and returns null without reading when the file does
     * not exist.
     */
    public NBTTagCompound getNBTTagC(UUID uuid) {
        File data = Util.getFile(uuid);
        if (!data.exists())
            return null;
        return getNBTTagC(data);
    }

    /**
     * Rebuilds the stored world UUID from its two saved halves and asks the util manager for that
     * world's name; returns null when the file cannot be read.
     */
    @Override
    public String getWorldName(File data) {
        NBTTagCompound nbttagcompound = getNBTTagC(data);
        if (nbttagcompound == null)
            return null;
        UUID uuid = new UUID(getUUIDWorldMost(nbttagcompound), getUUIDWorldLeast(nbttagcompound));
        return CMI.getInstance().getUtilManager().getWorldName(uuid);
    }

    /**
     * Read, modify and write cycle on one file: the location is written into the loaded compound,
     * which then replaces the file's contents.
     */
    @Override
    public void setMiscLocation(File data, Location loc) {
        NBTTagCompound nbttagcompound = getNBTTagC(data);
        if (nbttagcompound == null)
            return;

        nbttagcompound = setMiscLocation(loc, nbttagcompound);
        saveData(nbttagcompound, data);
    }

    /**
     * Only edits offline players, whose data lives in the file; an online player's state would be
     * kept in memory rather than in this file. It reads the file found by UUID and writes to the
     * file Util.getFile resolves for the player.
     */
    @Override
    public void setMiscLocation(Player player, Location loc) {

        if (player.isOnline())
            return;

        NBTTagCompound nbttagcompound = getNBTTagC(player.getUniqueId());
        if (nbttagcompound == null)
            return;

        nbttagcompound = setMiscLocation(loc, nbttagcompound);
        saveData(nbttagcompound, player);
    }

    private static NBTTagCompound setDimension(NBTTagCompound t, int dim) {
        t.a("Dimension", dim);
        return t;
    }

    private static NBTTagCompound setLocationWorld(NBTTagCompound t, long lest, long most) {
        t.a("WorldUUIDLeast", lest);
        t.a("WorldUUIDMost", most);
        return t;
    }

    /**
     * Reads lastKnownName from the nested "bukkit" compound.
     */
    public static String getName(NBTTagCompound t) {
        return t.p("bukkit").l("lastKnownName");
    }

    /**
     * Returns null when no loaded world has the stored UUID, since Bukkit.getWorld does so for
     * unknown IDs.
     */
    public static World getLocationWorld(NBTTagCompound t) {
        UUID uuid = new UUID(getUUIDWorldMost(t), getUUIDWorldLeast(t));
        return Bukkit.getWorld(uuid);
    }

    /**
     * Paired with getUUIDWorldLeast; new UUID(most, least) rebuilds the world ID that
     * setLocationWorld split apart.
     */
    private static long getUUIDWorldMost(NBTTagCompound t) {
        return t.i("WorldUUIDMost");
    }

    private static long getUUIDWorldLeast(NBTTagCompound t) {
        return t.i("WorldUUIDLeast");
    }

    /**
     * Writes a full location into the compound: both world UUID halves, a Dimension string, a Pos
     * list and a Rotation list. loc and its world must be non-null. The same compound is returned,
     * so callers can chain the call or ignore the return value.
     */
    public NBTTagCompound setMiscLocation(Location loc, NBTTagCompound t) {
        t = setLocationWorld(t, loc.getWorld().getUID().getLeastSignificantBits(), loc.getWorld().getUID().getMostSignificantBits());
        // The Dimension string is "minecraft:" plus the environment enum name unchanged. For
        // example, a NORMAL world gives "minecraft:NORMAL".
        t.a("Dimension", new StringBuilder("minecraft:").append(loc.getWorld().getEnvironment().name()).toString());
        t = setLocationPosition(t, loc.getX(), loc.getY(), loc.getZ());
        t = setLocationView(t, loc.getYaw(), loc.getPitch());
        return t;
    }

    /**
     * Pos is a list of three doubles in x, y, z order; readers depend on that order.
     */
    private static NBTTagCompound setLocationPosition(NBTTagCompound t, double x, double y, double z) {
        NBTTagList tagList = new NBTTagList();
        tagList.add(NBTTagDouble.a(x));
        tagList.add(NBTTagDouble.a(y));
        tagList.add(NBTTagDouble.a(z));
        t.a("Pos", tagList);
        return t;
    }

    /**
     * Rotation is a two-float list in yaw, pitch order.
     */
    private static NBTTagCompound setLocationView(NBTTagCompound t, float yaw, float pitch) {
        NBTTagList tagList = new NBTTagList();
        tagList.add(NBTTagFloat.a(yaw));
        tagList.add(NBTTagFloat.a(pitch));
        t.a("Rotation", tagList);
        return t;
    }

    /**
     * Overwrites the file with the compressed compound, replacing everything in it; a null
     * compound leaves the file untouched.
     */
    private static void saveData(NBTTagCompound tagCompound, File data) {
        if (tagCompound == null)
            return;

        try {
            try (FileOutputStream fileoutputstream = new FileOutputStream(data)) {

                NBTCompressedStreamTools.a(tagCompound, fileoutputstream);

            } catch (Exception exception) {
            }
        } catch (Throwable throwable) {
            throw throwable;
        }

    }

    /**
     * Resolves the player's file and delegates; a null compound is a no-op.
     */
    private static void saveData(NBTTagCompound tagCompound, Player player) {
        if (tagCompound == null)
            return;

        File data = Util.getFile(player);
        saveData(tagCompound, data);
    }

    /**
     * Resolves the player's data file and clears its effects there. It does not touch a live
     * player's in-memory effects.
     */
    @Override
    public void clearPotionEffects(Player player) {
        File data = Util.getFile(player);
        clearPotionEffects(data);
    }

    public void clearPotionEffects(File data) {
        NBTTagCompound nbttagcompound = getNBTTagC(data);
        if (nbttagcompound == null)
            return;
        // Removes the whole ActiveEffects entry, so every stored effect goes at once; nothing
        // happens if the file cannot be read.
        nbttagcompound.r("ActiveEffects");
        saveData(nbttagcompound, data);
    }

    @Override
    public void setPotionEffects(Player player, PotionEffect effect) {
        File data = Util.getFile(player);
        setPotionEffects(effect, data);
    }

    /**
     * Upserts one effect into the file's ActiveEffects list. An entry whose Id equals the effect
     * type's ID has its Ambient, Amplifier, Duration and ShowParticles replaced. If no entry
     * matches, a new compound with those fields plus Id is appended.
     */
    public void setPotionEffects(PotionEffect effect, File data) {
        NBTTagCompound nbttagcompound = getNBTTagC(data);
        if (nbttagcompound == null)
            return;
        boolean newEffect = true;

        // Type 10 selects compound entries, the NBT compound tag ID, so each entry read in the
        // loop is a compound.
        NBTTagList effects = nbttagcompound.c("ActiveEffects", 10);
        NBTTagCompound pot = null;
        for (int i = 0; i < effects.size(); i++) {
            pot = effects.a(i);

            // Only the first entry with a matching Id is updated, because the loop breaks right
            // after the update.
            if (pot.f("Id") != effect.getType().getId())
                continue;

            newEffect = false;
            pot.a("Ambient", (byte) (effect.isAmbient() ? 1 : 0));
            pot.a("Amplifier", (byte) effect.getAmplifier());
            pot.a("Duration", effect.getDuration());
            pot.a("ShowParticles", (byte) (effect.hasParticles() ? 1 : 0));

            effects.a(i, pot);
            break;
        }

        if (newEffect) {
            pot = new NBTTagCompound();

            pot.a("Ambient", (byte) (effect.isAmbient() ? 1 : 0));
            pot.a("Amplifier", (byte) effect.getAmplifier());
            pot.a("Duration", effect.getDuration());
            // Amplifier and Id are stored as bytes, so values outside -128..127 wrap when cast.
            pot.a("Id", (byte) effect.getType().getId());
            pot.a("ShowParticles", (byte) (effect.hasParticles() ? 1 : 0));

            effects.add(pot);
        }

        // The list is stored back under ActiveEffects before saving, which also covers the case
        // where it was absent when read.
        nbttagcompound.a("ActiveEffects", effects);

        saveData(nbttagcompound, data);
    }

    /**
     * relightChunk, resendChunk, unloadChunk and updateCollisions are empty on this build, so
     * calling them has no effect.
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
    public void updateCollisions(Player player, boolean after, boolean force) {
    }

    /**
     * Sends a team packet straight over the player's connection c, with no check that the player
     * is online.
     */
    public static void sendPacket(Player player, PacketPlayOutScoreboardTeam packet) {
        ((CraftPlayer) player).getHandle().c.b(packet);
    }

    /**
     * Returns the inventory stored in a shulker box item's block state. Each failed check returns
     * null: not a shulker material, no meta, meta without a block state, or a state that is not a
     * ShulkerBox. Any exception is swallowed and also gives null.
     */
    @Override
    public Inventory getShulkerInv(ItemStack item) {
        if (!CMIMaterial.get(item).isShulkerBox())
            return null;
        try {
            ItemMeta im = item.getItemMeta();
            if (im == null)
                return null;

            if (!(im instanceof BlockStateMeta))
                return null;

            BlockStateMeta bsm = (BlockStateMeta) im;

            if (!bsm.hasBlockState())
                return null;

            if (bsm.getBlockState() == null)
                return null;

            if (!(bsm.getBlockState() instanceof org.bukkit.block.ShulkerBox))
                return null;

            org.bukkit.block.ShulkerBox box = (org.bukkit.block.ShulkerBox) bsm.getBlockState();

            if (box.getInventory() == null)
                return null;

            return box.getInventory();
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Block version of getShulkerInv; returns null unless the block is a shulker box with a
     * ShulkerBox state.
     */
    @Override
    public Inventory getShulkerInv(Block block) {
        if (!CMIMaterial.get(block).isShulkerBox())
            return null;

        // getState is called twice, once for the type check and once for the cast; Bukkit returns
        // a fresh state snapshot on each call.
        if (!(block.getState() instanceof org.bukkit.block.ShulkerBox))
            return null;

        org.bukkit.block.ShulkerBox box = (org.bukkit.block.ShulkerBox) block.getState();

        if (box.getInventory() == null)
            return null;

        return box.getInventory();
    }

    /**
     * Reads the ticks-lived counter from the player's saved file and returns 0 when the UUID is
     * null, there is no file, or the "Spigot.ticksLived" key is absent.
     */
    @Override
    public int getTickLived(UUID uuid) {
        if (uuid == null)
            return 0;
        NBTTagCompound data = getNBTTagC(uuid);
        if (data == null)
            return 0;
        if (!data.e("Spigot.ticksLived"))
            return 0;
        return data.h("Spigot.ticksLived");
    }

    @Override
    public void showResurection(Player player) {
        showResurection(player, new ItemStack(Material.TOTEM_OF_UNDYING));
    }

    /**
     * Plays the totem-of-undying sequence on a live player. It records a statistic and a criterion
     * trigger with a copy of the item, then calls c(1.0F) and er() on the handle. Next it applies
     * each configured bonus effect, and finally sends entity status byte 35 through dM().
     */
    private static void showResurection(Player player, ItemStack item) {
        EntityPlayer handle = ((CraftPlayer) player).getHandle();

        if (handle instanceof EntityPlayer) {
            EntityPlayer sp = (EntityPlayer) handle;
            sp.b(StatisticList.c.b(Items.sw));
            CriterionTriggers.C.a(sp, CraftItemStack.asNMSCopy(item));
        }

        ((EntityLiving) handle).c(1.0F);
        ((EntityLiving) handle).er();
        // Each bonus effect is applied only when its configured duration is above 0. Durations are
        // converted to ticks at 20 per second, so 5 becomes 100, and each effect gets amplifier 1.
        if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0) {
            ((EntityLiving) handle).b(new MobEffect(MobEffects.j, CMI.getInstance().getTotemManager().getRegenerationDuration() * 20, 1));
        }
        if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0) {
            ((EntityLiving) handle).b(new MobEffect(MobEffects.l, CMI.getInstance().getTotemManager().getFireResistanceDuration() * 20, 1));
        }
        if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0) {
            ((EntityLiving) handle).b(new MobEffect(MobEffects.v, CMI.getInstance().getTotemManager().getAbsorbtionDuration() * 20, 1));
        }
        ((EntityLiving) handle).dM().a(handle, (byte) 35);
    }

    /**
     * Adds one tag to a live entity. The entity's data is filled into a new compound by f, the tag
     * is added, and the compound is handed back through g.
     */
    @Override
    public void setEntityTag(org.bukkit.entity.Entity entity, String tag, Object value) {

        NBTTagCompound tagCompound = new NBTTagCompound();

        net.minecraft.world.entity.Entity nmsentity = ((CraftEntity) entity).getHandle();
        tagCompound = nmsentity.f(tagCompound);

        // Only String, Short and Byte values are written. Any other type leaves the compound
        // unchanged, but it is still passed back to the entity.
        if (value instanceof String)
            tagCompound.a(tag, (String) value);
        else if (value instanceof Short)
            tagCompound.a(tag, ((Short) value).shortValue());
        else if (value instanceof Byte)
            tagCompound.a(tag, ((Byte) value).byteValue());

        nmsentity.g(tagCompound);
    }

    /**
     * Removes one enchantment entry, matched by namespaced key such as "minecraft:sharpness"
     * without regard to case, from an NMS copy of the item. Returns a new Bukkit copy only when an
     * entry was removed. It returns null when nothing matched, the copy is null, or an exception
     * occurs.
     */
    @Override
    public ItemStack removeEnchantNbt(ItemStack item, Enchantment ench) {
        net.minecraft.world.item.ItemStack nmsitem = CraftItemStack.asNMSCopy(item);
        if (nmsitem == null)
            return null;
        try {
            String enchName = ench.getKey().toString();
            NBTTagCompound tag = nmsitem.v();

            boolean changed = false;

            if (tag != null) {
                if (tag.e("Enchantments")) {
                    NBTTagList enchmapping = tag.c("Enchantments", 10);

                    // Stops after the first match, so a duplicate entry with the same ID would
                    // stay.
                    for (int i = 0; i < enchmapping.size(); i++) {
                        NBTTagCompound current = enchmapping.a(i);
                        String enchentryname = current.l("id");
                        if (enchentryname.equalsIgnoreCase(enchName)) {
                            enchmapping.remove(i);
                            changed = true;
                            break;
                        }
                    }

                    if (changed)
                        tag.a("Enchantments", enchmapping);

                }
                // The tag goes back onto the copy even when nothing changed; the check below then
                // decides whether the copy is returned.
                nmsitem.c(tag);
            }

            if (!changed)
                return null;

            item = CraftItemStack.asBukkitCopy(nmsitem);
            return item;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sets key to a string list on a copy of the item and returns that copy; the caller must use
     * the returned stack. A null list removes the key, while an empty list stores an empty list.
     * Returns null on failure.
     */
    @Override
    public ItemStack setNBTList(ItemStack item, String key, List<String> list) {
        net.minecraft.world.item.ItemStack nmsitem = CraftItemStack.asNMSCopy(item);
        if (nmsitem == null)
            return null;
        try {
            NBTTagCompound tag = nmsitem.v();
            if (tag == null)
                tag = new NBTTagCompound();

            NBTTagList hideflags = new NBTTagList();
            if (list != null) {
                for (String flag : list) {
                    hideflags.add(NBTTagString.a(flag));
                }
            }

            if (list == null)
                tag.r(key);
            else
                tag.a(key, hideflags);

            nmsitem.c(tag);

            return CraftItemStack.asBukkitCopy(nmsitem);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Toggles Bukkit invulnerability; returns false only for a null player.
     */
    @Override
    public boolean changeGodMode(Player player, boolean state) {
        if (player == null)
            return false;

        player.setInvulnerable(state);

        return true;
    }

    @Override
    public boolean getGodMode(Player player) {
        return player.isInvulnerable();
    }

    /**
     * Uses reflection to set the field named cz on the handle's runtime class to -1. A failure
     * such as the field being absent is printed and otherwise ignored.
     */
    @Override
    public void updateExpBar(Player player) {
        CraftPlayer cp = (CraftPlayer) player;
        try {
            Class<?> clazz = cp.getHandle().getClass();
            Field field = clazz.getDeclaredField("cz");
            field.setAccessible(true);
            field.set(cp.getHandle(), -1);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public Command getCommand(String name) {
        // Looks the name up in the server's command map and returns that lookup's result
        // unchanged.
        return ((CraftServer) Bukkit.getServer()).getCommandMap().getCommand(name);
    }

    /**
     * Builds an unspawned armor stand for one hologram line, below loc. Example for loc (10, 64,
     * 10): a text line sits at (10, 63.55, 10). An icon line sits at (10.05, 63.7, 9.8), because x
     * gets zdif and z gets xdif.
     */
    private static EntityArmorStand createStand(Location loc, String line, boolean icon) {
        double zdif = 0;
        double xdif = 0;
        double ydif = 0.45;

        if (icon) {
            zdif = 0.05;
            xdif = -0.2;
            ydif = 0.3;
        }

        double x = loc.getX() + zdif;
        double z = loc.getZ() + xdif;
        double y = loc.getY() - ydif;

        EntityArmorStand armorstand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), x, y, z);
        armorstand.j(true);
        armorstand.r(false);
        armorstand.u(true);
        armorstand.e(true);
        armorstand.s(true);

        // The flag passed to t, and the d(-15, -45, 0) pose, are applied only for icon lines.
        armorstand.t(icon);
        if (icon)
            armorstand.d(new Vector3f(-15, -45, 0));

        // The name stays hidden for a null or empty line. A line is also hidden when stripping
        // colors leaves nothing, as with "&a", or when it is only spaces; otherwise the name is
        // shown. Text is set before this check, so the component exists even when hidden.
        if (line == null || line.isEmpty()) {
            armorstand.n(false);
        } else {
            armorstand.b(CraftChatMessage.fromString(CMIChatColor.translate(line))[0]);
            if (CMIChatColor.stripColor(line).isEmpty() || line.replace(" ", "").isEmpty()) {
                armorstand.n(false);
            } else {
                armorstand.n(true);
            }
        }

        return armorstand;
    }

    /**
     * Shows a hologram line to one player only. It sends spawn, then metadata, then, for icon
     * lines, an equipment packet, all on that player's connection. The stand is never added to the
     * world.
     */
    @Override
    public CMIDataWatcher spawnHologram(Player player, Location loc, String line, ItemStack Icon) {
        EntityArmorStand armorstand = createStand(loc, line, Icon != null);

        CraftPlayer cp = (CraftPlayer) player;

        try {
            PacketPlayOutSpawnEntity product = new PacketPlayOutSpawnEntity(armorstand, 78);
            cp.getHandle().c.b(product);

            try {

                // This entity ID links the later metadata, equipment, update and destroy packets
                // to the stand the client already knows.
                int id = armorstand.aj();

                PacketPlayOutEntityMetadata meta = new PacketPlayOutEntityMetadata(id, armorstand.an().c());
                cp.getHandle().c.b(meta);

                if (Icon != null) {

                    List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> items = Lists.newArrayList();
                    items.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(Icon)));
                    PacketPlayOutEntityEquipment packet = new PacketPlayOutEntityEquipment(id, items);

                    cp.getHandle().c.b(packet);
                }

                // The returned watcher keeps the ID and the stand for updateHologram and
                // removeHologram. Its type is staticIcon when an icon was given and plainText
                // otherwise; any failure returns null.
                return new CMIDataWatcher(id, armorstand, Icon != null ? CMIHoloLineType.staticIcon : CMIHoloLineType.plainText);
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
    public FakeInfo spawnClickable(Player p, Location loc, Object entity, boolean inSight) {
        // Not supported on this build; always returns null.
        return null;
    }

    /**
     * Sends a destroy packet for the ID to this player only; a null ID does nothing.
     */
    @Override
    public void removeHologram(Player player, Integer id) {
        if (id == null)
            return;
        CraftPlayer cp = (CraftPlayer) player;
        try {
            PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(id);
            cp.getHandle().c.b(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Changes an existing hologram's text and visibility, using the same rules as createStand. It
     * then resends metadata and an equipment packet for holo's ID to this player. It does nothing
     * when holo is null or does not hold an armor stand.
     */
    @Override
    public void updateHologram(Player player, CMIDataWatcher holo, String line, ItemStack Icon) {
        if (holo == null)
            return;

        if (!(holo.getStand() instanceof EntityArmorStand))
            return;

        EntityArmorStand armorstand = (EntityArmorStand) holo.getStand();
        if (line == null || line.isEmpty()) {
            armorstand.n(false);
        } else {
            if (CMIChatColor.stripColor(line).isEmpty() || line.replace(" ", "").isEmpty()) {
                armorstand.n(false);
            } else {
                armorstand.n(true);
            }
        }

        armorstand.b(CraftChatMessage.fromString(CMIChatColor.translate(line))[0]);
        PacketPlayOutEntityMetadata meta = new PacketPlayOutEntityMetadata(holo.getId(), armorstand.an().c());

        CraftPlayer cp = (CraftPlayer) player;

        try {
            cp.getHandle().c.b(meta);

            List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> items = Lists.newArrayList();

            items.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(Icon)));
            PacketPlayOutEntityEquipment packet = new PacketPlayOutEntityEquipment(holo.getId(), items);

            cp.getHandle().c.b(packet);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack item) {
        // Delegates with pickup set to false.
        return makeFloatingIcon(player, loc, item, false);
    }

    /**
     * Shows an item entity to one player only, without adding it to the world. It sends spawn,
     * then metadata, then a zero velocity, and returns a watcher of type icon that keeps the
     * entity ID.
     */
    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack item, boolean pickup) {
        EntityPlayer nmws = ((CraftPlayer) player).getHandle();
        EntityItem entityItem = new EntityItem(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ(), CraftItemStack.asNMSCopy(item), 0, 0, 0);
        entityItem.e(loc.getX(), loc.getY(), loc.getZ());
        entityItem.e(true);

        // i(true) is called only when pickup is requested; otherwise the entity keeps its default
        // for that flag.
        if (pickup)
            entityItem.i(true);

        // The zero-velocity packet is built here but sent last, after spawn and metadata, so the
        // client already knows the entity when the velocity packet arrives.
        PacketPlayOutEntityVelocity vel = new PacketPlayOutEntityVelocity(entityItem.aj(), new Vec3D(0, 0, 0));

        PacketPlayOutSpawnEntity packet = new PacketPlayOutSpawnEntity(entityItem);
        nmws.c.b(packet);

        PacketPlayOutEntityMetadata meta = new PacketPlayOutEntityMetadata(entityItem.aj(), entityItem.an().c());
        nmws.c.b(meta);

        nmws.c.b(vel);

        CMIDataWatcher holo = new CMIDataWatcher(entityItem.aj(), entityItem, CMIHoloLineType.icon);
        return holo;
    }

    /**
     * Drops every "textures" property from the live profile, then resends the player to viewers.
     * Returns true whenever the player is non-null, even if the profile was null.
     */
    @Override
    public boolean clearSkin(Player player) {
        if (player == null)
            return false;

        GameProfile profile = ((CraftPlayer) player).getProfile();
        if (profile != null)
            profile.getProperties().removeAll("textures");

        updatePlayerViaPackets(player);
        return true;
    }

    /**
     * Rebuilds how a player appears to others and to themself, on a scheduled task. Viewers who
     * can see the player get hide then show. The player gets tab-list remove and update, a
     * respawn, and a position at the current spot. Player-list resyncs, experience, health and
     * each active effect are then resent.
     */
    @Override
    public void updatePlayerViaPackets(Player player) {
        CraftPlayer cp = (CraftPlayer) player;
        // Players without a CMI user record are skipped before anything is scheduled.
        if (CMI.getInstance().getPlayerManager().getUser(player) == null)
            return;

        CMIScheduler.runTask(() -> {
            player.leaveVehicle();
            for (org.bukkit.entity.Player pl : Bukkit.getOnlinePlayers()) {
                if (pl.getUniqueId().equals(player.getUniqueId()))
                    continue;
                if (!pl.canSee(player))
                    continue;
                // Hide then show makes each viewer drop and re-add the player; viewers who already
                // cannot see the player are left alone.
                pl.hidePlayer(CMI.getInstance(), player);
                pl.showPlayer(CMI.getInstance(), player);
            }

            EntityPlayer ep = cp.getHandle();
            PlayerConnection connection = ep.c;

            // The info entry is removed before it is added back, so the client re-reads the
            // profile, including changed skin textures.
            connection.b(new ClientboundPlayerInfoRemovePacket(List.of(cp.getUniqueId())));
            connection.b(ClientboundPlayerInfoUpdatePacket.a(List.of(ep)));
            // The respawn packet is followed by a position packet built from the player's current
            // location, with an empty relative-flag set, so the player stays where they were.
            connection.b(new PacketPlayOutRespawn(ep.d(ep.z()), (byte) 3));

            Location loc = player.getLocation();
            connection.b(new PacketPlayOutPosition(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(),
                    loc.getPitch(), new HashSet<>(), player.getEntityId()));

            DedicatedPlayerList playerList = ((CraftServer) Bukkit.getServer()).getHandle();
            // The handle and its current world are passed to player-list calls a, d and e in this
            // order.
            playerList.a(ep, ((CraftWorld) player.getLocation().getWorld()).getHandle());
            playerList.d(ep);
            playerList.e(ep);

            ep.y();
            player.giveExp(0);
            player.sendHealthUpdate();

            // Active effects are resent one packet each.
            for (MobEffect eff : ep.es()) {
                connection.b(new PacketPlayOutEntityEffect(ep.aj(), eff));
            }

        });
    }

    /**
     * Maps a Bukkit effect to a CMI particle by enum name and plays it with amount 0, speed 1 and
     * the given color.
     */
    @Override
    public void playEffect(Player player, Location location, Effect effect, Color color) {
        CMIEffectManager.CMIParticle particle = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());
        CMIEffect ceffect = new CMIEffect(particle);

        ceffect.setAmount(0);
        ceffect.setSpeed(1F);
        // fromBGR takes blue, green, red in that order, so each AWT channel lands in its matching
        // color channel.
        ceffect.setColor(org.bukkit.Color.fromBGR(color.getBlue(), color.getGreen(), color.getRed()));
        playEffect(player, location, ceffect);
    }

    /**
     * Builds a CMIEffect from the Bukkit effect's name with the given offsets, speed and amount.
     */
    @Override
    public void playEffect(Player player, Location location, Effect effect, float offsetX, float offsetY,
            float offsetZ, float speed, int amount) {

        CMIEffectManager.CMIParticle particle = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());
        CMIEffect ceffect = new CMIEffect(particle);

        ceffect.setAmount(amount);
        ceffect.setOffset(new Vector(offsetX, offsetY, offsetZ));
        ceffect.setSpeed(speed);

        playEffect(player, location, ceffect);
    }

    @Override
    public void playEffect(Player player, Location location, CMIEffectManager.CMIParticle effect, float offsetX, float offsetY,
            float offsetZ, float speed, int amount) {

        CMIEffect ceffect = new CMIEffect(effect);

        ceffect.setAmount(amount);
        ceffect.setOffset(new Vector(offsetX, offsetY, offsetZ));
        ceffect.setSpeed(speed);

        playEffect(player, location, ceffect);
    }

    /**
     * Every playEffect variant ends here, handing the effect to CMILib's reflection manager.
     */
    @Override
    public void playEffect(Player player, Location location, CMIEffect effect) {
        CMILib.getInstance().getReflectionManager().playEffect(player, location, effect);
    }

    /**
     * Moves a player to a location, bypassing the usual teleport flow. Returns false when the
     * player cannot be moved. Otherwise it returns true, even if a cross-world move threw, since
     * that error is only logged.
     */
    @Override
    public boolean forceTeleport(Player player, Location location) {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        // Refuses when health is 0, or when bs() is false and the player is not a spectator; also
        // refuses when there is no connection or bO() is true.
        if (player.getHealth() == 0 || !entityPlayer.bs() && !player.getGameMode().equals(GameMode.SPECTATOR))
            return false;

        if (entityPlayer.c == null)
            return false;

        if (entityPlayer.bO())
            return false;

        entityPlayer.p();

        // A location without a world falls back to the first loaded world. Such a location never
        // matches the player's world, so it takes the cross-world branch.
        WorldServer server = location.getWorld() == null ? ((CraftWorld) Bukkit.getWorlds().get(0)).getHandle() : ((CraftWorld) location.getWorld()).getHandle();

        player.closeInventory();

        // Worlds are compared by identity. The same world uses the connection's teleport; another
        // world uses the teleport handler on Folia, or a player-list respawn with reason PLUGIN
        // elsewhere.
        if (player.getLocation().getWorld() == location.getWorld()) {
            entityPlayer.c.teleport(location);
        } else {
            try {
                if (Version.isFolia()) {
                    CMI.getInstance().getTeleportHandler().teleportPlayer(player, location, false);
                } else {
                    ((CraftServer) Bukkit.getServer()).getHandle().respawn(entityPlayer, server, true, location, true, PlayerRespawnEvent.RespawnReason.PLUGIN);
                }
            } catch (Throwable e) {
                CMIMessages.consoleMessage("&5Try updating server to fix this issue.");
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Fills the hitbox with the block shape's bounds. Air and empty shapes get min (1, 1, 1) and
     * max (0, 0, 0), an inverted box with min above max. A NoSuchMethodError leaves the box
     * unchanged.
     */
    @Override
    public CMIHitBox getBlockHitBox(CMIHitBox cmiHitBox) {
        try {
            Block block = cmiHitBox.getBlock();
            if (block == null)
                return cmiHitBox;

            if (CMIMaterial.isAir(block.getWorld().getBlockData(block.getLocation()).getMaterial())) {
                cmiHitBox.setMin(new Vector(1, 1, 1));
                cmiHitBox.setMax(new Vector(0, 0, 0));
            } else {

                BlockPosition blocks = new BlockPosition(block.getX(), block.getY(), block.getZ());
                WorldServer server = ((CraftWorld) block.getWorld()).getHandle();

                // The shape comes from the block state at that position, evaluated in this world.
                net.minecraft.world.phys.shapes.VoxelShape voxelShape = server.a_(blocks).c(server, blocks);
                if (!voxelShape.c()) {
                    AxisAlignedBB aabb = voxelShape.a();
                    cmiHitBox.setMin(new Vector(aabb.a(EnumDirection.EnumAxis.a), aabb.a(EnumDirection.EnumAxis.b), aabb.a(EnumDirection.EnumAxis.c)));
                    cmiHitBox.setMax(new Vector(aabb.b(EnumDirection.EnumAxis.a), aabb.b(EnumDirection.EnumAxis.b), aabb.b(EnumDirection.EnumAxis.c)));
                } else {
                    cmiHitBox.setMin(new Vector(1, 1, 1));
                    cmiHitBox.setMax(new Vector(0, 0, 0));
                }
            }
        } catch (NoSuchMethodError e) {
        }
        return cmiHitBox;
    }

    /**
     * Copies the entity's NMS bounding box fields a..f into min and max. A null entity gets the
     * inverted min (1, 1, 1), max (0, 0, 0) box.
     */
    @Override
    public CMIHitBox getEntityHitBox(CMIHitBox cmiHitBox) {
        try {
            org.bukkit.entity.Entity entity = cmiHitBox.getEntity();
            if (entity == null) {
                cmiHitBox.setMin(new Vector(1, 1, 1));
                cmiHitBox.setMax(new Vector(0, 0, 0));
                return cmiHitBox;
            }

            AxisAlignedBB aabb = ((CraftEntity) entity).getHandle().cH();

            cmiHitBox.setMin(new Vector(aabb.a, aabb.b, aabb.c));
            cmiHitBox.setMax(new Vector(aabb.d, aabb.e, aabb.f));
        } catch (NoSuchMethodError e) {
        }
        return cmiHitBox;
    }

    /**
     * Ray traces blocks from the player's eyes along their facing direction. If nothing is hit, it
     * falls back to getTargetBlock over the same distance.
     */
    @Override
    public Block getBlockLookingAt(Player player, int maxDistance, boolean fluids) {
        if (player == null)
            return null;

        // Clamps the distance to 1..120; for example 0 becomes 1 and 200 becomes 120.
        if (maxDistance < 1)
            maxDistance = 1;
        if (maxDistance > 120)
            maxDistance = 120;

        Block block = null;

        Location loc = player.getLocation().clone().add(0, player.getEyeHeight(), 0);
        Vector dir = loc.getDirection().normalize().multiply(maxDistance);
        // Bukkit vectors change in place, so dir now has length 0.75. The ray start is pushed 0.75
        // ahead of the eyes, and dir still carries the direction while the distance is passed
        // separately.
        loc.add(dir.normalize().multiply(0.75));

        // Fluids are always hit when requested and never hit otherwise.
        RayTraceResult result = ((CraftWorld) player.getWorld()).rayTraceBlocks(loc, dir, maxDistance, fluids ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);

        if (result == null)
            block = player.getTargetBlock(null, maxDistance);
        else
            block = result.getHitBlock();

        return block;
    }

    /**
     * Set after the first failure of the world ray trace below, so only that first error is
     * printed for this instance.
     */
    private boolean informed = false;

    /**
     * Traces from vector1 to vector2 in the given world and returns the hit block. It returns null
     * if nothing is hit or the trace throws. Only the first exception is printed.
     */
    @Override
    public Block getBlockLookingAt(World world, Vector vector1, Vector vector2, boolean fluids) {
        try {
            CraftWorld cw = (CraftWorld) world;

            RayTrace rt = new RayTrace(new Vec3D(vector1.getX(), vector1.getY(), vector1.getZ()),
                    new Vec3D(vector2.getX(), vector2.getY(), vector2.getZ()),
                    RayTrace.BlockCollisionOption.a, fluids ? RayTrace.FluidCollisionOption.c : RayTrace.FluidCollisionOption.a, VoxelShapeCollision.a());

            MovingObjectPositionBlock test = cw.getHandle().a(rt);

            RayTraceResult result = CraftRayTraceResult.fromNMS(cw, test);
            return result == null ? null : result.getHitBlock();
        } catch (Throwable e) {
            if (!informed) {
                e.printStackTrace();
                informed = true;
            }
        }
        return null;
    }

}
