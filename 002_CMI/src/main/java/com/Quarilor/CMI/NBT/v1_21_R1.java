/*
 * Implements the NMS interface against the v1_21_R1 CraftBukkit and server classes. It covers
 * offline player data kept in compressed NBT files, client-only entities shown to one player
 * through packets, refreshing how a player appears to clients, and block and entity hit boxes and
 * ray traces. Offline edits share one path: getNBTTagC loads the tag from the file that
 * Util.getFile resolves, a setter changes the tag, and saveData writes it back through a temporary
 * file. The hologram methods return a CMIDataWatcher holding the entity id and the server-side
 * entity, and updateHologram and removeHologram need that id to reach the same client-side entity.
 * Many methods catch errors and print or drop them, so callers get null, false, zero or an
 * unchanged box rather than an exception.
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
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
import org.bukkit.EntityEffect;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.Command;
import org.bukkit.craftbukkit.v1_21_R1.CraftServer;
import org.bukkit.craftbukkit.v1_21_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R1.entity.CraftArmorStand;
import org.bukkit.craftbukkit.v1_21_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_21_R1.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_21_R1.util.CraftRayTraceResult;
import org.bukkit.entity.Player;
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
 * The only instance state is the informed flag used by the ray-trace method; every other method
 * works from its arguments and the server.
 */
public class v1_21_R1 implements NMS {

    @Override
    public Player getPlayer(CMIUser user) {
        if (!CMI.getInstance().isServerLoaded())
            return null;

        try {

            if (user.isFakeAccount())
                return null;

            File file = Util.getFile(user.getUniqueId());
            if (!file.canRead() || !file.exists())
                return null;

            // A new server player entity is made from a fresh GameProfile with the user's id and
            // name plus fixed client settings; nothing in this method adds it to the online player
            // list.
            net.minecraft.server.MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
            GameProfile gameprofile = new GameProfile(user.getUniqueId(), user.getName(false));
            WorldServer worldserver = server.I();
            ClientInformation info = new ClientInformation("EN", 3, EnumChatVisibility.a, true, 0, EnumMainHand.a,
                false, false);
            EntityPlayer ep = new EntityPlayer(server, worldserver, gameprofile, info);
            Player target = ep.getBukkitEntity();
            if (target == null)
                return null;

            // loadData has to run before the location check, so that the target's world and
            // coordinates come from the saved file and not from the values the new entity started
            // with.
            target.loadData();
            // An error while correcting the world is printed, but the loaded player is still
            // returned.
            try {
                Location l = user.getLogOutLocation();
                // If the logout location is in another world but within one block of the loaded
                // coordinates, only the world differs, so spawnIn gets the logout world. For
                // example, loaded (10, 64, 10) and logout (10.5, 64, 10) are 0.5 apart, which
                // triggers the move.
                if (l != null && l.getWorld() != null && !l.getWorld().equals(target.getWorld())) {
                    if (target.getLocation().toVector().distance(l.toVector()) < 1) {
                        ep.spawnIn(((CraftWorld) l.getWorld()).getHandle());// Fixing location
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

    @Override
    public Player createFakeOperator() {

        try {
            GameProfile gameprofile = new GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(), CMI.getInstance().getPlayerManager()
                .getFakeUserName());

            net.minecraft.server.MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
            WorldServer worldserver = server.I();
            ClientInformation info = new ClientInformation("EN", 3, EnumChatVisibility.a, true, 0, EnumMainHand.a,
                false, false);

            EntityPlayer ep = new EntityPlayer(server, worldserver, gameprofile, info);

            Player target = ep.getBukkitEntity();

            target.setOp(true);
            return target;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void unloadData(Player target) {

        try {
            if (target == null || target.isOnline())
                return;

            EntityPlayer entityPlayer = ((CraftPlayer) target).getHandle();
            if (entityPlayer == null)
                return;

            WorldServer worldServer = entityPlayer.A();
            if (worldServer == null)
                return;

            worldServer.a(entityPlayer, Entity.RemovalReason.c);
            entityPlayer.R().a();
            ((MinecraftServer) ((CraftServer) Bukkit.getServer()).getServer()).ah().l.remove(entityPlayer);

            ((org.bukkit.craftbukkit.v1_21_R1.CraftServer) Bukkit.getServer()).getScoreboardManager().removePlayer(entityPlayer.getBukkitEntity());

        } catch (Throwable t) {

        }
    }

    /**
     * Reads the whole compressed file using NBTReadLimiter.a(). A missing or unreadable file gives
     * null, and the error is printed.
     */
    public NBTTagCompound getNBTTagC(File file) {
        NBTTagCompound nbt = null;
        try {
            nbt = NBTCompressedStreamTools.a(file.toPath(), NBTReadLimiter.a());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return nbt;
    }

    /**
     * Resolves the player's data file by id. A missing file gives null and prints nothing.
     */
    public NBTTagCompound getNBTTagC(UUID id) {
        File file = Util.getFile(id);

        if (!file.exists())
            return null;
        return getNBTTagC(file);
    }

    @Override
    public String getWorldName(File file) {

        NBTTagCompound tag = getNBTTagC(file);

        if (tag == null)
            return null;

        UUID wUUID = new UUID(getUUIDWorldMost(tag), getUUIDWorldLeast(tag));
        String worldName = CMI.getInstance().getUtilManager().getWorldName(wUUID);

        return worldName;
    }

    @Override
    public void setMiscLocation(File file, Location loc) {
        NBTTagCompound tag = getNBTTagC(file);

        if (tag == null)
            return;

        saveData(setMiscLocation(loc, tag), file);
    }

    @Override
    public void setMiscLocation(Player player, Location loc) {
        if (player.isOnline())
            return;

        NBTTagCompound tag = getNBTTagC(player.getUniqueId());

        if (tag == null)
            return;

        saveData(setMiscLocation(loc, tag), player);
    }

    private static NBTTagCompound setDimension(NBTTagCompound tag, int i) {
        tag.a("Dimension", i);
        return tag;
    }

    /**
     * Stores the world UUID as two longs, in the form getUUIDWorldMost and getUUIDWorldLeast read
     * back.
     */
    private static NBTTagCompound setLocationWorld(NBTTagCompound tag, long least, long most) {
        tag.a("WorldUUIDLeast", least);
        tag.a("WorldUUIDMost", most);
        return tag;
    }

    /**
     * Reads lastKnownName through the bukkit sub-compound.
     */
    public static String getName(NBTTagCompound tag) {
        return tag.p("bukkit").l("lastKnownName");
    }

    /**
     * Gives null when no loaded world has the stored UUID, as Bukkit.getWorld does.
     */
    public static World getLocationWorld(NBTTagCompound tag) {
        UUID id = new UUID(getUUIDWorldMost(tag), getUUIDWorldLeast(tag));
        return Bukkit.getWorld(id);
    }

    private static long getUUIDWorldMost(NBTTagCompound tag) {
        return tag.i("WorldUUIDMost");
    }

    private static long getUUIDWorldLeast(NBTTagCompound tag) {
        return tag.i("WorldUUIDLeast");
    }

    /**
     * Writes a location in four parts: the world UUID halves, a Dimension string, Pos as three
     * doubles, and Rotation. The Dimension string is "minecraft:" plus the Bukkit environment
     * constant, so a nether location gives minecraft:NETHER. The location must have a world, or
     * getWorld().getUID() throws.
     */
    public NBTTagCompound setMiscLocation(Location l, NBTTagCompound tag) {
        long least = l.getWorld().getUID().getLeastSignificantBits();
        long most = l.getWorld().getUID().getMostSignificantBits();
        tag = setLocationWorld(tag, least, most);

        tag.a("Dimension", "minecraft:" + l.getWorld().getEnvironment().name());

        tag = setLocationPosition(tag, l.getX(), l.getY(), l.getZ());
        tag = setLocationView(tag, l.getYaw(), l.getPitch());
        return tag;
    }

    /**
     * Replaces Pos with a new list in x, y, z order. The position in the list is what tells which
     * value is which coordinate.
     */
    private static NBTTagCompound setLocationPosition(NBTTagCompound tag, double x, double y, double z) {
        NBTTagList tlist = new NBTTagList();
        tlist.add(NBTTagDouble.a(x));
        tlist.add(NBTTagDouble.a(y));
        tlist.add(NBTTagDouble.a(z));
        tag.a("Pos", tlist);
        return tag;
    }

    /**
     * Rotation holds yaw first, then pitch.
     */
    private static NBTTagCompound setLocationView(NBTTagCompound tag, float yaw, float pitch) {
        NBTTagList tlist = new NBTTagList();
        tlist.add(NBTTagFloat.a(yaw));
        tlist.add(NBTTagFloat.a(pitch));
        tag.a("Rotation", tlist);
        return tag;
    }

    /**
     * A null tag does nothing. Otherwise compressed NBT is written to a temporary file that then
     * replaces the file whole, and any write error is printed.
     */
    private static void saveData(NBTTagCompound tag, File f) {
        try {
            if (tag == null)
                return;

            // The temporary file sits beside the target, and the old file stays untouched until
            // the new data has been fully written and moved over it. If the write fails, the move
            // never runs.
            File tmp = new File(f.getPath() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(tmp)) {
                NBTCompressedStreamTools.a(tag, output);
            }
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null tag returns before the file path is worked out.
     */
    private static void saveData(NBTTagCompound tag, Player target) {
        if (tag == null)
            return;
        saveData(tag, Util.getFile(target));
    }

    @Override
    public void clearPotionEffects(Player target) {
        clearPotionEffects(Util.getFile(target));
    }

    /**
     * Both ActiveEffects and active_effects are cleared, so the effects are gone whichever key the
     * file uses. The file is written only if it could be read.
     */
    public void clearPotionEffects(File file) {
        NBTTagCompound tag = getNBTTagC(file);

        if (tag == null)
            return;

        tag.r("ActiveEffects");
        tag.r("active_effects");

        saveData(tag, file);
    }

    @Override
    public void setPotionEffects(Player target, PotionEffect effect) {
        setPotionEffects(effect, Util.getFile(target));
    }

    /**
     * Updates the first entry in ActiveEffects whose Id equals the Bukkit effect type id, or
     * appends a new entry if none matches, then writes the file. Ambient and ShowParticles are
     * stored as bytes 1 or 0.
     */
    public void setPotionEffects(PotionEffect effect, File file) {

        NBTTagCompound tag = getNBTTagC(file);

        if (tag == null)
            return;

        NBTTagList list = tag.c("ActiveEffects", 10);
        boolean found = false;
        int i = 0;
        // i advances only on a mismatch. A match breaks out at once, so only the first matching
        // entry changes.
        while (i < list.size()) {
            NBTTagCompound eff = list.a(i);

            int id = eff.f("Id");

            if (id != effect.getType().getId()) {
                i++;
                continue;
            }

            found = true;
            eff.a("Ambient", (byte) (effect.isAmbient() ? 1 : 0));
            eff.a("Amplifier", (byte) effect.getAmplifier());
            eff.a("Duration", effect.getDuration());
            eff.a("ShowParticles", (byte) (effect.hasParticles() ? 1 : 0));
            // Writing the edited compound back at index i keeps the entry in the same place in the
            // list.
            list.a(i, eff);
            break;
        }

        if (!found) {
            NBTTagCompound eff = new NBTTagCompound();
            eff.a("Ambient", (byte) (effect.isAmbient() ? 1 : 0));
            eff.a("Amplifier", (byte) effect.getAmplifier());
            eff.a("Duration", effect.getDuration());
            eff.a("Id", (byte) effect.getType().getId());
            eff.a("ShowParticles", (byte) (effect.hasParticles() ? 1 : 0));

            list.add(eff);
        }

        // The list is stored under ActiveEffects again, so both the in-place edit and the append
        // end up in the tag that is saved.
        tag.a("ActiveEffects", list);

        saveData(tag, file);
    }

    /**
     * This override and the next three have empty bodies, so calling them has no effect on this
     * server version.
     */
    @Override
    public void relightChunk(org.bukkit.Chunk C) {
    }

    @Override
    public void resendChunk(Chunk c, Player p) {
    }

    @Override
    public void unloadChunk(Chunk c, Player p) {
    }

    @Override
    public void updateCollisions(Player player, boolean add, boolean collision) {
    }

    /**
     * Passes a team packet to the player's PlayerConnection. The player must be a CraftPlayer, or
     * the cast throws.
     */
    public static void sendPacket(Player player, PacketPlayOutScoreboardTeam packetPlayOutScoreboardTeam) {
        ((CraftPlayer) player).getHandle().c.b(packetPlayOutScoreboardTeam);
    }

    /**
     * Returns the inventory of a shulker box item's stored block state. Gives null for non-shulker
     * items, for meta that is not BlockStateMeta, or on any error. Nothing here writes changes to
     * that inventory back into the item's meta.
     */
    public Inventory getShulkerInv(ItemStack block) {
        if (!CMIMaterial.get(block).isShulkerBox())
            return null;

        try {
            ItemMeta meta = block.getItemMeta();
            if (!(meta instanceof BlockStateMeta))
                return null;

            BlockStateMeta shulkercontainer = (BlockStateMeta) meta;

            if (!(shulkercontainer.getBlockState() instanceof ShulkerBox))
                return null;

            ShulkerBox shulker = (ShulkerBox) shulkercontainer.getBlockState();

            return shulker.getInventory();
        } catch (Throwable e) {
        }
        return null;

    }

    /**
     * Gives null when the block is not a shulker box or its state is not a ShulkerBox. The type
     * check and the returned inventory come from separate getState calls.
     */
    public Inventory getShulkerInv(Block block) {
        if (!CMIMaterial.get(block).isShulkerBox())
            return null;

        if (!(block.getState() instanceof ShulkerBox))
            return null;

        ShulkerBox box = (ShulkerBox) block.getState();
        if (box.getInventory() == null)
            return null;

        return box.getInventory();
    }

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
        showResurection(player, new ItemStack(Material.TOTEM_OF_UNDYING));
    }

    /**
     * Recreates the totem revive for the given stack. eplayer.b and CriterionTriggers.C.a are
     * called with it, health is set to 1, all active effects are removed, and configured durations
     * in seconds become ticks at 20 per second. For example, 5 seconds gives 100 ticks at
     * amplifier 1, and a duration of 0 or less skips that effect.
     */
    private static void showResurection(Player player, ItemStack stack) {

        EntityPlayer p = ((CraftPlayer) player).getHandle();
        if (p instanceof EntityPlayer) {
            EntityPlayer eplayer = (EntityPlayer) p;
            eplayer.b(StatisticList.c.b(Items.sw));
            CriterionTriggers.C.a(eplayer, CraftItemStack.asNMSCopy(stack));

        }

        player.setHealth(1);
        // Old effects are cleared before the new ones are added, so the totem effects replace the
        // player's existing ones instead of stacking with them.
        for (PotionEffect effect : player.getActivePotionEffects())
            player.removePotionEffect(effect.getType());

        if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0)
            player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, CMI.getInstance().getTotemManager().getFireResistanceDuration() *
                20, 1));
        if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0)
            player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, CMI.getInstance().getTotemManager().getAbsorbtionDuration() * 20, 1));
        if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0)
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, CMI.getInstance().getTotemManager().getRegenerationDuration() *
                20, 1));

        // The client animation is sent last, after health and effects are already set.
        player.playEffect(EntityEffect.TOTEM_RESURRECT);
    }

    @Override
    public void setEntityTag(org.bukkit.entity.Entity entity, String key, Object content) {
        net.minecraft.nbt.NBTTagCompound tag = new NBTTagCompound();

        net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();
        net.minecraft.nbt.NBTTagCompound saved = nmsEntity.f(tag);

        if (content instanceof String)
            saved.a(key, (String) content);
        else if (content instanceof Short)
            saved.a(key, (short) content);
        else if (content instanceof Byte)
            saved.a(key, (byte) content);

        nmsEntity.g(tag);
    }

    /**
     * Gives the default registry access from DedicatedServer, which removeEnchantNbt passes when
     * saving and loading item data.
     */
    private static IRegistryCustom getRegistry() {
        final net.minecraft.server.MinecraftServer sv = ((CraftServer) Bukkit.getServer()).getServer();
        return DedicatedServer.getDefaultRegistryAccess();
    }

    @Override
    public ItemStack removeEnchantNbt(ItemStack bukkitItem, org.bukkit.enchantments.Enchantment ench) {
        final net.minecraft.world.item.ItemStack nms = CraftItemStack.asNMSCopy(bukkitItem);
        if (nms == null)
            return null;
        try {
            String enchantKey = ench.getKey().getKey();

            net.minecraft.nbt.NBTTagCompound compound = (NBTTagCompound) nms.a(getRegistry());
            boolean found = false;
            // Without an ench key, the compound is left alone and the method goes on to the Bukkit
            // path below.
            if (compound != null && compound.e("ench")) {
                NBTTagList tag = compound.c("ench", 10);
                for (int index = 0; index < tag.size(); index++) {
                    if (tag.a(index).l("id").equalsIgnoreCase(enchantKey)) {
                        found = true;
                        tag.remove(index);
                        break;
                    }
                }
                if (found)
                    compound.a("ench", tag);

                // The compound is passed back to the NMS copy whenever ench exists, even if no
                // entry matched.
                nms.b(getRegistry(), compound);
            }

            // Null means nothing was removed, so the caller keeps the original item. The input
            // stack itself is never changed. Items saved since 1.20.5 keep their enchantments in
            // components, not in "ench", so those are removed from a Bukkit copy.
            if (!found) {
                ItemStack copy = bukkitItem.clone();
                return copy.removeEnchantment(ench) > 0 ? copy : null;
            }

            // On a match, the result is a new Bukkit stack built from the edited NMS copy.
            ItemStack opitem = CraftItemStack.asBukkitCopy(nms);

            return opitem;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public ItemStack setNBTList(ItemStack stack, String key, List<String> list) {

        CMIItemPersistentDataContainer persistentData = new CMIItemPersistentDataContainer(stack);
        if (list == null)
            persistentData.remove(key);
        else
            persistentData.set(key, list);
        persistentData.save();

        return stack;
    }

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
    public void updateExpBar(Player player) {
        player.sendExperienceChange(player.getExp());
    }

    @Override
    public Command getCommand(String name) {

        org.bukkit.craftbukkit.v1_21_R1.command.CraftCommandMap smap = ((CraftServer) Bukkit.getServer()).getCommandMap();

        Command command = smap.getCommand(name);

        return command;
    }

    /**
     * Builds an armor stand that is not spawned into the world and is used only for its packets. A
     * small stand, which carries an item, moves by +0.05 on x, -0.2 on z and -0.3 on y; a text
     * stand only drops 0.45. For example, a line at y 70 ends up at 69.55 for text and 69.7 for an
     * icon.
     */
    private static EntityArmorStand createStand(Location loc, String name, boolean small) {
        double x = loc.getX();
        double z = loc.getZ();
        double y = loc.getY();

        if (small) {
            x += 0.05;
            z -= 0.2;
            y -= 0.3;
        } else
            y -= 0.45;

        EntityArmorStand standEntity = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), x, y, z);

        CraftArmorStand stand = (CraftArmorStand) standEntity.getBukkitEntity();

        stand.setVisible(false);
        stand.setArms(false);

        // A marker armor stand doesn't hold any hitbox therefore clicking for the stand
        // will always pass through to the item
        stand.setMarker(true);

        stand.setGravity(false);
        stand.setBasePlate(false);

        stand.setSmall(small);
        // EulerAngle takes its angles in radians.
        if (small)
            stand.setRightArmPose(new EulerAngle(-15, -45, 0));

        if (name == null || name.isEmpty()) {
            stand.setCustomNameVisible(false);
        } else {
            stand.setCustomName(CMIChatColor.translate(name));
            // The name shows only if something is left after colors are stripped and after spaces
            // are removed, so a line of only color codes or blanks stays hidden.
            stand.setCustomNameVisible(!CMIChatColor.stripColor(name).isEmpty() && !name.replace(" ", "").isEmpty());
        }

        return standEntity;
    }

    @Override
    public CMIDataWatcher spawnHologram(Player player, Location loc, String name, ItemStack itemStack) {

        EntityArmorStand standEntity = createStand(loc, name, itemStack != null);

        CraftPlayer cp = (CraftPlayer) player;
        try {
            CraftEntity craftStand = standEntity.getBukkitEntity();

            Location l = craftStand.getLocation();
            PacketPlayOutSpawnEntity spawnPacket = new PacketPlayOutSpawnEntity(craftStand.getEntityId(),
                craftStand.getUniqueId(), l.getX(), l.getY(), l.getZ(),
                l.getPitch(), l.getYaw(), standEntity.am(), 78, new Vec3D(0, 0, 0), 0);

            cp.getHandle().c.b(spawnPacket);

            int id = ((CraftArmorStand) standEntity.getBukkitEntity()).getEntityId();

            PacketPlayOutEntityMetadata dataPacket = new PacketPlayOutEntityMetadata(id,
                standEntity.ar().c());
            cp.getHandle().c.b(dataPacket);

            if (itemStack != null) {
                List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> temp = Lists.newArrayList();
                temp.add(new Pair<>(EnumItemSlot.a, CraftItemStack.asNMSCopy(itemStack)));
                PacketPlayOutEntityEquipment handItemPacket = new PacketPlayOutEntityEquipment(id, temp);
                cp.getHandle().c.b(handItemPacket);
            }

            // An item makes the line staticIcon; without one the line is plainText.
            return new CMIDataWatcher(id, standEntity, itemStack != null ? CMIHoloLineType.staticIcon : CMIHoloLineType.plainText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public FakeInfo spawnClickable(Player player, Location loc, Object data, boolean crouched) {
        // Always returns null on this version.
        return null;
    }

    @Override
    public void removeHologram(Player player, Integer id) {
        if (id == null)
            return;
        CraftPlayer cp = (CraftPlayer) player;
        try {
            PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(id.intValue());
            cp.getHandle().c.b(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateHologram(Player player, CMIDataWatcher data, String line, ItemStack itemStack) {
        if (data == null)
            return;
        if (!(data.getStand() instanceof EntityArmorStand))
            return;

        EntityArmorStand entity = (EntityArmorStand) data.getStand();
        CraftArmorStand cas = (CraftArmorStand) entity.getBukkitEntity();
        // Same visibility rule as createStand, plus null and empty checks, since line can be null
        // here.
        cas.setCustomNameVisible(line != null && !line.isEmpty() && !CMIChatColor.stripColor(line).isEmpty() && !line.replace(" ", "").isEmpty());

        entity.b(CraftChatMessage.fromString(line)[0]);

        PacketPlayOutEntityMetadata packet = new PacketPlayOutEntityMetadata(data.getId(), entity.ar().c());

        CraftPlayer cp = (CraftPlayer) player;

        try {
            cp.getHandle().c.b(packet);

            List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> temp = Lists.newArrayList();
            temp.add(new Pair<>(EnumItemSlot.a, CraftItemStack.asNMSCopy(itemStack)));
            PacketPlayOutEntityEquipment handItemPacket = new PacketPlayOutEntityEquipment(data.getId(), temp);
            cp.getHandle().c.b(handItemPacket);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack icon) {
        return makeFloatingIcon(player, loc, icon, false);
    }

    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack icon, boolean enchated) {

        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

        EntityItem entityitem = new EntityItem(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(),
            loc.getZ(), CraftItemStack.asNMSCopy(icon), 0.0D, 0.0D, 0.0D);
        entityitem.a_(loc.getX(), loc.getY(), loc.getZ());

        CraftEntity item = entityitem.getBukkitEntity();

        item.setGravity(false);
        if (enchated)
            item.setGlowing(true);

        PacketPlayOutEntityVelocity velocity = new PacketPlayOutEntityVelocity(entityitem.an(), new Vec3D(0, 0, 0));

        Location l = item.getLocation();
        PacketPlayOutSpawnEntity spawnPacket = new PacketPlayOutSpawnEntity(item.getEntityId(), item.getUniqueId(),
            l.getX(), l.getY(), l.getZ(), l.getPitch(),
            l.getYaw(), entityitem.am(), 78, new Vec3D(0, 0, 0), 0);

        nmsPlayer.c.b(spawnPacket);

        PacketPlayOutEntityMetadata dataPacket = new PacketPlayOutEntityMetadata(entityitem.an(),
            entityitem.ar().c());

        nmsPlayer.c.b(dataPacket);
        nmsPlayer.c.b(velocity);

        return new CMIDataWatcher(entityitem.an(), entityitem, CMIHoloLineType.icon);
    }

    @Override
    public boolean clearSkin(Player player) {

        if (player == null)
            return false;

        CraftPlayer cp = (CraftPlayer) player;

        com.mojang.authlib.GameProfile gp = cp.getProfile();

        if (gp != null)
            gp.getProperties().removeAll("textures");

        updatePlayerViaPackets(player);
        return true;
    }

    @Override
    public void updatePlayerViaPackets(Player player) {

        CraftPlayer craftPlayer = (CraftPlayer) player;
        CMIUser user = CMI.getInstance().getPlayerManager().getUser(player);
        if (user == null)
            return;
        CMIScheduler.runTask(CMI.getInstance(), () -> {
            try {
                player.leaveVehicle();

                for (Player other : Bukkit.getOnlinePlayers()) {
                    // Hiding and then showing the player to each other viewer who can see them
                    // makes those clients drop and re-add the player entity.
                    if (!other.getUniqueId().equals(player.getUniqueId()) && other.canSee(player)) {
                        other.hidePlayer(CMI.getInstance(), player);
                        other.showPlayer(CMI.getInstance(), player);
                    }
                }

                EntityPlayer handle = craftPlayer.getHandle();
                net.minecraft.server.network.PlayerConnection connection = handle.c;

                // The info is removed before the update packet rebuilds it from handle, so the
                // client loads the profile again.
                ClientboundPlayerInfoRemovePacket packet = new ClientboundPlayerInfoRemovePacket(List.of(craftPlayer.getUniqueId()));
                connection.b(packet);

                ClientboundPlayerInfoUpdatePacket clientboundPlayerInfoUpdatePacket = ClientboundPlayerInfoUpdatePacket.a(List.of(handle));
                connection.b(clientboundPlayerInfoUpdatePacket);

                try {
                    PacketPlayOutRespawn packetRespawn = new PacketPlayOutRespawn(handle.b(handle.A()),
                        (byte) 0x03);
                    connection.b(packetRespawn);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // Renew player window
                Location location = player.getLocation();
                // An empty set of relative flags makes the coordinates and angles absolute.
                PacketPlayOutPosition packetLocation = new PacketPlayOutPosition(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch(), new HashSet<>(), player.getEntityId());
                connection.b(packetLocation);

                DedicatedPlayerList playerList = ((org.bukkit.craftbukkit.v1_21_R1.CraftServer) Bukkit.getServer()).getHandle();
                playerList.a(handle, ((org.bukkit.craftbukkit.v1_21_R1.CraftWorld) player.getLocation().getWorld()).getHandle());

                player.recalculatePermissions();
                playerList.d(handle);
                playerList.e(handle);

                // Sending health/exp/blood effect etc
                handle.z();

                player.giveExp(0);
                player.sendHealthUpdate();
                // Each effect from handle.et() is resent under the player's entity id after the
                // respawn.
                for (MobEffect effect : handle.et()) {
                    PacketPlayOutEntityEffect packetEffect = new PacketPlayOutEntityEffect(handle.an(),
                        effect, true);
                    connection.b(packetEffect);
                }

                player.updateInventory();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Turns an AWT color into a Bukkit color with fromBGR, which takes blue, green, red in that
     * order, so each channel lands in the right place. Amount 0 and speed 1 are fixed.
     */
    public void playEffect(Player player, Location loc, org.bukkit.Effect effect, Color color) {
        CMIEffectManager.CMIParticle particle = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());
        CMIEffect c = new CMIEffect(particle);
        c.setAmount(0);
        c.setSpeed(1f);
        c.setColor(org.bukkit.Color.fromBGR(color.getBlue(), color.getGreen(), color.getRed()));
        playEffect(player, loc, c);
    }

    public void playEffect(Player player, Location loc, org.bukkit.Effect effect, float offsetX, float offsetY, float offsetZ, float speed, int amount) {
        CMIEffectManager.CMIParticle particle = CMIEffectManager.CMIParticle.getCMIParticle(effect.name());
        CMIEffect c = new CMIEffect(particle);
        c.setAmount(amount);
        c.setOffset(new Vector(offsetX, offsetY, offsetZ));
        c.setSpeed(speed);
        playEffect(player, loc, c);
    }

    public void playEffect(Player player, Location loc, CMIEffectManager.CMIParticle particle, float offsetX, float offsetY, float offsetZ, float speed,
                           int amount) {
        CMIEffect c = new CMIEffect(particle);
        c.setAmount(amount);
        c.setOffset(new Vector(offsetX, offsetY, offsetZ));
        c.setSpeed(speed);
        playEffect(player, loc, c);
    }

    /**
     * Every playEffect overload ends here, handing the built effect to CMILib's reflection
     * manager.
     */
    public void playEffect(Player player, Location loc, CMIEffect cmiEffect) {
        CMILib.getInstance().getReflectionManager().playEffect(player, loc, cmiEffect);
    }

    @Override
    public boolean forceTeleport(Player player, Location loc) {
        String reason = null;

        EntityPlayer p = ((CraftPlayer) player).getHandle();

        if (player.getHealth() == 0 || (player.isDead() && !player.getGameMode().equals(GameMode.SPECTATOR)))
            reason = "Entity health is 0 so not teleporting";

        PlayerConnection c = p.c;
        if (c == null)
            reason = "PlayerConnection is null";

        World world = loc.getWorld();
        if (reason == null) {
            player.closeInventory();

            if (player.getLocation().getWorld() == loc.getWorld()) {

                if (Version.isFolia()) {
                    CMIScheduler.runAtEntity(CMI.getInstance(), player, () -> {
                        c.teleport(loc);
                    });
                } else
                    c.teleport(loc);
            } else {

                try {
                    if (Version.isFolia()) {
                        CMI.getInstance().getTeleportHandler().teleportPlayer(player, loc, false);
                    } else {
                        WorldServer worldServer = world == null ? ((CraftWorld) Bukkit.getWorlds().get(0)).getHandle() : ((CraftWorld) loc.getWorld()).getHandle();

                        ((CraftServer) Bukkit.getServer()).getHandle().respawn(p, true, Entity.RemovalReason.a, org.bukkit.event.player.PlayerRespawnEvent.RespawnReason.PLUGIN,
                            loc);
                    }

                    return true;
                } catch (Throwable e) {
                    CMIMessages.consoleMessage("&5Try updating server to fix this issue.");
                    e.printStackTrace();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public CMIHitBox getBlockHitBox(CMIHitBox box) {
        try {
            Block block = box.getBlock();
            if (block == null)
                return box;

            if (CMIMaterial.isAir(block.getWorld().getBlockData(block.getLocation()).getMaterial())) {
                box.setMin(new Vector(1, 1, 1));
                box.setMax(new Vector(0, 0, 0));
            } else {
                BlockPosition pos = new BlockPosition(block.getX(), block.getY(), block.getZ());
                WorldServer nmsWorld = ((CraftWorld) block.getWorld()).getHandle();
                VoxelShape shape = nmsWorld.a_(pos).c(nmsWorld, pos);
                if (!shape.c()) {
                    AxisAlignedBB bb = shape.a();

                    box.setMin(new Vector(bb.a(EnumDirection.EnumAxis.a), bb.a(EnumDirection.EnumAxis.b), bb.a(EnumDirection.EnumAxis.c)));
                    box.setMax(new Vector(bb.b(EnumDirection.EnumAxis.a), bb.b(EnumDirection.EnumAxis.b), bb.b(EnumDirection.EnumAxis.c)));
                } else {
                    box.setMin(new Vector(1, 1, 1));
                    box.setMax(new Vector(0, 0, 0));
                }
            }
        } catch (java.lang.NoSuchMethodError e) {

        }

        return box;
    }

    @Override
    public CMIHitBox getEntityHitBox(CMIHitBox box) {
        try {
            org.bukkit.entity.Entity entity = box.getEntity();
            if (entity == null) {
                box.setMin(new Vector(1, 1, 1));
                box.setMax(new Vector(0, 0, 0));
                return box;
            }

            AxisAlignedBB bb = ((CraftEntity) entity).getHandle().cK();
            box.setMin(new Vector(bb.a, bb.b, bb.c));
            box.setMax(new Vector(bb.d, bb.e, bb.f));

        } catch (java.lang.NoSuchMethodError e) {

        }
        return box;
    }

    @Override
    public Block getBlockLookingAt(Player player, int range, boolean liquid) {
        if (player == null)
            return null;

        if (range < 1)
            range = 1;

        if (range > 120)
            range = 120;

        Location bLoc = player.getEyeLocation();
        Vector loc = bLoc.getDirection().normalize().multiply(range);
        bLoc.add(loc.normalize().multiply(0.75));
        RayTraceResult result = ((CraftWorld) player.getWorld()).rayTraceBlocks(bLoc, loc, range, liquid ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);
        Block targetBlock = null;
        if (result == null) {
            targetBlock = player.getTargetBlock(null, range);
        } else
            targetBlock = result.getHitBlock();

        return targetBlock;
    }

    /**
     * Set after the first ray-trace failure so that later failures are not printed again. It is
     * shared by every call on this instance.
     */
    private boolean informed = false;

    @Override
    public Block getBlockLookingAt(World world, Vector start, Vector end, boolean liquid) {
        try {
            CraftWorld craftWorld = ((CraftWorld) world);
            RayTrace rayTrace = new RayTrace(new Vec3D(start.getX(), start.getY(), start.getZ()), new Vec3D(end.getX(), end.getY(), end.getZ()), RayTrace.BlockCollisionOption.a, liquid ? RayTrace.FluidCollisionOption.c : RayTrace.FluidCollisionOption.a, VoxelShapeCollision.a());

            RayTraceResult rc = CraftRayTraceResult.fromNMS(craftWorld, craftWorld.getHandle().a(rayTrace));
            return rc == null ? null : rc.getHitBlock();
        } catch (Throwable e) {
            if (!informed) {
                e.printStackTrace();
                informed = true;
            }
        }
        return null;
    }

}
