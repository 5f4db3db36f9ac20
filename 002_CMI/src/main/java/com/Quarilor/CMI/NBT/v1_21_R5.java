/*
 * Adapts the plugin's version-neutral NMS interface to this server build, mixing Bukkit calls with
 * direct server-internal calls. Offline-player edits follow one path: getNBTTagC reads the
 * player's compressed data file, a helper rewrites tags in the compound, and saveData writes it
 * back to the same file. Hologram and floating-icon methods build entities that are shown only
 * through packets sent to one player. They return a CMIDataWatcher holding the entity id and
 * object so that updateHologram and removeHologram can address the same client-side entity later.
 * The only shared state is the cached metadata-packet constructor and the per-instance informed
 * flag.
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
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Messages.CMIMessages;
import net.Quarilor.CMILib.PersistentData.CMIItemPersistentDataContainer;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Version;
import net.minecraft.advancements.CriterionTriggers;
import net.minecraft.core.BlockPosition;
import net.minecraft.core.EnumDirection;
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
import net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity;
import net.minecraft.network.protocol.game.PacketPlayOutPosition;
import net.minecraft.network.protocol.game.PacketPlayOutRespawn;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedPlayerList;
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
import net.minecraft.world.level.block.state.IBlockData;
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
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.Command;
import org.bukkit.craftbukkit.v1_21_R5.CraftServer;
import org.bukkit.craftbukkit.v1_21_R5.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R5.entity.CraftArmorStand;
import org.bukkit.craftbukkit.v1_21_R5.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R5.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R5.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_21_R5.scoreboard.CraftScoreboardManager;
import org.bukkit.craftbukkit.v1_21_R5.util.CraftChatMessage;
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
 * Each method works either on a live Bukkit object or, for offline players, on their saved data
 * file; the file-editing methods return or do nothing when the file cannot be read.
 */
public class v1_21_R5 implements NMS {

    /**
     * Builds a Player for an offline user by constructing a server player entity with the user's
     * UUID and name and then loading that user's saved data into it. Returns null while the plugin
     * is still loading, for fake accounts, for a missing name, for an unreadable file, or when
     * anything throws.
     */
    @Override
    public Player getPlayer(CMIUser user) {
        if (!CMI.getInstance().isFullyLoaded() || user.isFakeAccount() || user.getName(false) == null)
            return null;

        File userFile = Util.getFile(user.getUniqueId());
        if (userFile == null || !userFile.canRead() || !userFile.exists())
            return null;

        try {
            MinecraftServer mcserver = ((CraftServer) Bukkit.getServer()).getServer();
            GameProfile prof = new GameProfile(user.getUniqueId(), user.getName(false));

            // The world comes from the stored logout location when that location has a world;
            // otherwise the server's J() world is used so the entity still has a level to belong
            // to.
            Location loc = user.getLogOutLocation();

            WorldServer world = null;
            if (loc == null || loc.getWorld() == null)
                world = mcserver.J();
            else
                world = (WorldServer) ((CraftWorld) loc.getWorld()).getHandle();

            ClientInformation informations = ClientInformation.a();

            EntityPlayer eplayer = new EntityPlayer(mcserver, world, prof, informations);

            Player target = eplayer.getBukkitEntity();
            if (target == null)
                return null;

            // Without loadData the returned Player would carry none of the saved inventory,
            // position or stats, only the bare profile.
            target.loadData();
            return target;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates a player entity for the plugin's configured fake user name and UUID and gives it
     * operator status; any exception is printed and null is returned.
     */
    @Override
    public Player createFakeOperator() {
        try {
            GameProfile profile = new GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(), CMI.getInstance().getPlayerManager().getFakeUserName());
            MinecraftServer mcserver = ((CraftServer) Bukkit.getServer()).getServer();
            WorldServer world = mcserver.J();
            ClientInformation informations = ClientInformation.a();

            EntityPlayer eplayer = new EntityPlayer(mcserver, world, profile, informations);

            Player target = eplayer.getBukkitEntity();
            target.setOp(true);
            return target;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tears down an entity obtained from getPlayer for an offline player: it removes it from its
     * world, from the server player list's l collection and from the scoreboard manager. Online
     * players and null are skipped so a live session is never dismantled here, and errors are
     * printed only on test servers.
     */
    @Override
    public void unloadData(Player player) {
        try {
            if (player == null || player.isOnline())
                return;

            EntityPlayer p = ((CraftPlayer) player).getHandle();
            if (p == null)
                return;

            WorldServer w = p.y();
            if (w == null)
                return;

            w.a(p, Entity.RemovalReason.d);
            p.S().a();
            MinecraftServer s = ((CraftServer) Bukkit.getServer()).getServer();
            s.ag().l.remove(p);

            CraftScoreboardManager mgr = ((CraftServer) Bukkit.getServer()).getScoreboardManager();
            mgr.removePlayer(p.getBukkitEntity());
        } catch (Throwable e) {
            if (Version.isTestServer())
                e.printStackTrace();
        }
    }

    /**
     * Reads the file as compressed NBT under a read limiter and casts the root to a compound. Any
     * failure, such as a missing file, corrupt data or a non-compound root, prints the trace and
     * yields null, so every caller checks for null.
     */
    public NBTTagCompound getNBTTagC(File file) {
        NBTTagCompound data = null;
        try {
            data = (NBTTagCompound) NBTCompressedStreamTools.a(file.toPath(), NBTReadLimiter.a());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Returns null before reading when the player's file does not exist, so a player with no saved
     * data produces no stack trace.
     */
    public NBTTagCompound getNBTTagC(UUID uuid) {
        File file = Util.getFile(uuid);
        if (!file.exists())
            return null;

        return getNBTTagC(file);
    }

    /**
     * Rebuilds the world UUID from its two stored long halves, most significant first as the UUID
     * constructor expects, and asks the util manager for that world's name; null when the file
     * could not be read.
     */
    @Override
    public String getWorldName(File file) {
        NBTTagCompound data = getNBTTagC(file);
        if (data == null)
            return null;
        UUID wid = new UUID(getUUIDWorldMost(data), getUUIDWorldLeast(data));

        return CMI.getInstance().getUtilManager().getWorldName(wid);
    }

    /**
     * Reads the file, rewrites its location tags and saves to the same file; a failed read leaves
     * the file untouched.
     */
    @Override
    public void setMiscLocation(File file, Location loc) {
        NBTTagCompound data = getNBTTagC(file);
        if (data == null)
            return;
        data = setMiscLocation(loc, data);
        saveData(data, file);
    }

    /**
     * Skipped for online players, whose live state is held in memory rather than read from this
     * file.
     */
    @Override
    public void setMiscLocation(Player player, Location loc) {
        if (player.isOnline())
            return;
        NBTTagCompound data = getNBTTagC(player.getUniqueId());
        if (data == null)
            return;

        data = setMiscLocation(loc, data);
        saveData(data, player);
    }

    /**
     * Stores the world UUID split into two longs under the same keys that getUUIDWorldMost and
     * getUUIDWorldLeast read back.
     */
    private static NBTTagCompound setLocationWorld(NBTTagCompound data, long worldUUIDLeast, long worldUUIDMost) {
        data.a("WorldUUIDLeast", worldUUIDLeast);
        data.a("WorldUUIDMost", worldUUIDMost);
        return data;
    }

    private static long getUUIDWorldMost(NBTTagCompound data) {
        return data.f("WorldUUIDMost").get();
    }

    private static long getUUIDWorldLeast(NBTTagCompound data) {
        return data.f("WorldUUIDLeast").get();
    }

    /**
     * Writes world UUID, Dimension, Pos and Rotation tags so a later load places the player at
     * loc. The location must have a non-null world, and the same compound is returned for
     * chaining.
     */
    public NBTTagCompound setMiscLocation(Location loc, NBTTagCompound data) {
        data = setLocationWorld(data, loc.getWorld().getUID().getLeastSignificantBits(), loc.getWorld().getUID().getMostSignificantBits());

        // The dimension is the vanilla dimension id of the world environment, so NORMAL gives "minecraft:overworld".
        data.a("Dimension", switch (loc.getWorld().getEnvironment()) {
            case NORMAL -> "minecraft:overworld";
            case NETHER -> "minecraft:the_nether";
            case THE_END -> "minecraft:the_end";
            // Other environments are named from the enum constant, so CUSTOM becomes
            // "minecraft:CUSTOM" in upper case.
            default -> "minecraft:" + loc.getWorld().getEnvironment().name();
        });
        double x = loc.getX();
        double y = loc.getY();
        double z = loc.getZ();
        data = setLocationPosition(data, x, y, z);

        float yaw = loc.getYaw();
        float pitch = loc.getPitch();
        data = setLocationView(data, yaw, pitch);

        return data;
    }

    /**
     * Replaces Pos with a new three-element double list in x, y, z order, e.g. (10.5, 64.0, -3.5)
     * becomes [10.5, 64.0, -3.5].
     */
    private static NBTTagCompound setLocationPosition(NBTTagCompound data, double x, double y, double z) {
        NBTTagList position = new NBTTagList();
        position.add(NBTTagDouble.a(x));
        position.add(NBTTagDouble.a(y));
        position.add(NBTTagDouble.a(z));
        data.a("Pos", position);
        return data;
    }

    /**
     * Rotation holds yaw first, then pitch, as floats.
     */
    private static NBTTagCompound setLocationView(NBTTagCompound data, float yaw, float pitch) {
        NBTTagList view = new NBTTagList();
        view.add(NBTTagFloat.a(yaw));
        view.add(NBTTagFloat.a(pitch));
        data.a("Rotation", view);
        return data;
    }

    /**
     * Null data is ignored. The try-with-resources closes the stream even when the write throws,
     * and any exception is printed rather than passed to the caller.
     */
    private static void saveData(NBTTagCompound data, File file) {
        try {
            if (data == null)
                return;

            try (FileOutputStream fos = new FileOutputStream(file);) {
                NBTCompressedStreamTools.a(data, fos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the player's own data file and delegates to the file overload.
     */
    private static void saveData(NBTTagCompound data, Player player) {
        if (data == null)
            return;

        File dat = Util.getFile(player);
        saveData(data, dat);
    }

    @Override
    public void clearPotionEffects(Player player) {
        clearPotionEffects(Util.getFile(player));
    }

    /**
     * Removes both spellings of the effects key, so effects are cleared whichever one the file
     * uses, then saves.
     */
    public void clearPotionEffects(File file) {
        NBTTagCompound data = getNBTTagC(file);
        if (data == null)
            return;

        data.r("ActiveEffects");
        data.r("active_effects");
        saveData(data, file);
    }

    @Override
    public void setPotionEffects(Player player, PotionEffect effect) {
        setPotionEffects(effect, Util.getFile(player));
    }

    /**
     * Updates the first entry in the ActiveEffects list whose Id matches the effect type's numeric
     * id, or appends a new entry when none matches. Amplifier is cast to byte, so an amplifier of
     * 200 is stored as -56, while Duration is kept as an int tick count. New entries store Id as a
     * byte, e.g. type id 1 becomes (byte) 1.
     */
    public void setPotionEffects(PotionEffect effect, File file) {
        NBTTagCompound data = getNBTTagC(file);
        if (data == null)
            return;
        NBTTagList oldList = data.p("ActiveEffects");
        boolean found = false;
        for (int i = 0; i < oldList.size(); i++) {
            Optional<NBTTagCompound> test = oldList.a(i);
            NBTTagCompound tag = test.get();
            int ID = tag.e("Id").get();
            if (ID != effect.getType().getId())
                continue;

            found = true;
            tag.a("Ambient", (byte) (effect.isAmbient() ? 1 : 0));
            tag.a("Amplifier", (byte) effect.getAmplifier());
            tag.a("Duration", effect.getDuration());
            tag.a("ShowParticles", (byte) (effect.hasParticles() ? 1 : 0));

            // Writes the changed tag back at the same index; the break means only the first
            // matching entry is ever updated.
            oldList.a(i, tag);
            break;
        }

        if (!found) {
            NBTTagCompound added = new NBTTagCompound();
            added.a("Ambient", (byte) (effect.isAmbient() ? 1 : 0));
            added.a("Amplifier", (byte) effect.getAmplifier());
            added.a("Duration", effect.getDuration());
            added.a("Id", (byte) effect.getType().getId());
            added.a("ShowParticles", (byte) (effect.hasParticles() ? 1 : 0));
            oldList.add(added);
        }

        // Puts the list back under the key so the saved compound holds it even when the entry was
        // newly appended.
        data.a("ActiveEffects", oldList);
        saveData(data, file);
    }

    @Override
    public void relightChunk(org.bukkit.Chunk chunk) {
    }

    @Override
    public void resendChunk(Chunk chunk, Player p) {
    }

    @Override
    public void unloadChunk(Chunk chunk, Player p) {
    }

    @Override
    public void updateCollisions(Player player, boolean add, boolean entityColision) {
    }

    /**
     * Hands the packet to the player's PlayerConnection, which is the g field as typed in
     * updatePlayerViaPackets.
     */
    private static void sendPacket(Player p, Packet packet) {
        ((CraftPlayer) p).getHandle().g.b(packet);
    }

    /**
     * Returns the inventory stored in a shulker item's block-state meta. It returns null for
     * non-shulker items, when the meta or its state is not a shulker box, or when anything throws.
     * Edits to the returned inventory are not written back to the item by this method.
     */
    public Inventory getShulkerInv(ItemStack item) {
        if (!(CMIMaterial.get(item).isShulkerBox()))
            return null;
        try {
            ItemMeta meta = item.getItemMeta();
            if (!(meta instanceof BlockStateMeta))
                return null;

            BlockStateMeta bmeta = (BlockStateMeta) meta;
            if (!(bmeta.getBlockState() instanceof ShulkerBox))
                return null;
            ShulkerBox shulker = (ShulkerBox) bmeta.getBlockState();
            return shulker.getInventory();
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Block variant: reads the inventory from the placed block's current state, returning null for
     * non-shulker blocks or a null inventory.
     */
    public Inventory getShulkerInv(Block b) {
        if (!(CMIMaterial.get(b).isShulkerBox()))
            return null;
        if (!(b.getState() instanceof ShulkerBox))
            return null;
        org.bukkit.block.ShulkerBox box = (org.bukkit.block.ShulkerBox) b.getState();
        if (box.getInventory() == null)
            return null;
        return box.getInventory();
    }

    /**
     * Reads Spigot.ticksLived from the saved data file. It returns 0 for a null uuid, for
     * unreadable data or when the b check on that key fails.
     */
    @Override
    public int getTickLived(UUID uuid) {
        if (uuid == null)
            return 0;
        NBTTagCompound data = getNBTTagC(uuid);
        return data != null && data.b("Spigot.ticksLived") ? (Integer) data.e("Spigot.ticksLived").get() : 0;
    }

    /**
     * Uses a fresh totem stack as the item reported to the trigger calls.
     */
    @Override
    public void showResurection(Player p) {
        showResurection(p, new ItemStack(Material.TOTEM_OF_UNDYING));
    }

    /**
     * Reproduces a totem pop on a live player. It calls the statistic and criterion-trigger hooks
     * for the item, sets health to 1, removes every active effect, adds the configured effects and
     * plays the resurrect animation. Durations are configured in seconds and multiplied by 20
     * ticks, so 5 seconds gives 100 ticks; amplifier 1 means level II, and a duration of zero or
     * less skips that effect.
     */
    private static void showResurection(Player p, ItemStack item) {
        EntityPlayer player = ((CraftPlayer) p).getHandle();

        if (player instanceof EntityPlayer) {
            EntityPlayer entityPlayer = player;
            entityPlayer.b(StatisticList.c.b(Items.sw));
            CriterionTriggers.C.a(entityPlayer, CraftItemStack.asNMSCopy(item));
        }

        p.setHealth(1.0);
        // Old effects are removed before the configured ones are added, so a prior Regeneration
        // cannot outlast or override the new one.
        Collection<PotionEffect> effects = p.getActivePotionEffects();
        for (PotionEffect effect : effects) {
            p.removePotionEffect(effect.getType());
        }
        if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0)
            p.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, CMI.getInstance().getTotemManager().getFireResistanceDuration() * 20, 1));
        if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0)
            p.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, CMI.getInstance().getTotemManager().getAbsorbtionDuration() * 20, 1));
        if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0)
            p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, CMI.getInstance().getTotemManager().getRegenerationDuration() * 20, 1));
        p.playEffect(EntityEffect.TOTEM_RESURRECT);
    }

    @Override
    public void setEntityTag(org.bukkit.entity.Entity en, String nbtString, Object value) {
        NBTTagCompound tag = new NBTTagCompound();
        Entity nmsEntity = ((CraftEntity) en).getHandle();
    }

    @Override
    public ItemStack removeEnchantNbt(ItemStack item, Enchantment ench) {
        // removeEnchantment returns the previous level, so null here means the item did not carry
        // the enchantment, not that something failed.
        return item.removeEnchantment(ench) > 0 ? item : null;
    }

    /**
     * Stores the list in the item's persistent data container, and a null list removes the key
     * instead. save() must run, or the change never reaches the item.
     */
    @Override
    public ItemStack setNBTList(ItemStack item, String key, List<String> values) {
        CMIItemPersistentDataContainer dc = new CMIItemPersistentDataContainer(item);

        if (values == null) {
            dc.remove(key);
        } else {
            dc.set(key, values);
        }
        dc.save();
        return item;
    }

    /**
     * God mode maps to Bukkit's invulnerable flag; false is returned only for a null player.
     */
    @Override
    public boolean changeGodMode(Player player, boolean godmode) {
        if (player == null)
            return false;
        player.setInvulnerable(godmode);
        return true;
    }

    @Override
    public boolean getGodMode(Player player) {
        return player.isInvulnerable();
    }

    /**
     * Resends the player's current experience progress to their client.
     */
    @Override
    public void updateExpBar(Player player) {
        player.sendExperienceChange(player.getExp());
    }

    /**
     * Looks the name up in the server command map; Bukkit returns null for an unknown command.
     */
    @Override
    public Command getCommand(String name) {
        return ((CraftServer) Bukkit.getServer()).getCommandMap().getCommand(name);
    }

    /**
     * Builds an invisible, armless, gravity-free marker armor stand that is shown later only
     * through packets. Small stands, used for item icons, shift x +0.05, z -0.20 and y -0.30,
     * while text stands drop y by 0.45, so a text line at y=70 sits at 69.55. The name stays
     * hidden when it is null, empty, all spaces, or reduced to nothing by stripColor.
     */
    private static EntityArmorStand createStand(Location loc, String name, boolean small) {
        double x = loc.getX();
        double z = loc.getZ();
        double y = loc.getY();

        if (small) {
            x += 0.05;
            z -= 0.20;
            y -= 0.30;
        } else {
            y -= 0.45;
        }
        EntityArmorStand stand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), x, y, z);

        CraftArmorStand hologram = (CraftArmorStand) stand.getBukkitEntity();
        hologram.setVisible(false);
        hologram.setArms(false);
        hologram.setMarker(true);
        hologram.setGravity(false);
        hologram.setBasePlate(false);
        hologram.setSmall(small);

        if (small) {
            hologram.setRightArmPose(new EulerAngle(-15, -45, 0));
        }

        if (name != null && !name.isEmpty()) {
            hologram.setCustomName(CMIChatColor.translate(name));
            hologram.setCustomNameVisible(!CMIChatColor.stripColor(name).isEmpty() && !name.replace(" ", "").isEmpty());
        } else {
            hologram.setCustomNameVisible(false);
        }

        return stand;
    }

    /**
     * Sends three packets to one player, in order: spawn with the stand's id, UUID and position,
     * metadata with the stand's current values, and, when there is an item, equipment in slot
     * EnumItemSlot.a. The spawn must come first because the later packets refer to the entity id
     * it introduces. Returns a staticIcon holder with an item, plainText without, or null on an
     * exception.
     */
    @Override
    public CMIDataWatcher spawnHologram(Player player, Location loc, String text, ItemStack item) {
        EntityArmorStand stand = createStand(loc, text, item != null);
        try {
            CraftEntity craftEntity = stand.getBukkitEntity();
            Location a = craftEntity.getLocation();
            PacketPlayOutSpawnEntity packet = new PacketPlayOutSpawnEntity(craftEntity.getEntityId(), craftEntity.getUniqueId(), a.getX(), a.getY(), a.getZ(),
                a.getPitch(), a.getYaw(), stand.ap(), 78, new Vec3D(0, 0, 0), 0);

            sendPacket(player, packet);

            int id = ((CraftArmorStand) stand.getBukkitEntity()).getEntityId();

            sendPacket(player, getEntityMetaDataPacket(id, stand));

            if (item != null) {
                List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> send = Lists.newArrayList();
                send.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(item)));
                PacketPlayOutEntityEquipment equipPacket = new PacketPlayOutEntityEquipment(id, send);
                sendPacket(player, equipPacket);
            }
            return new CMIDataWatcher(id, stand, item != null ? CMIHoloLineType.staticIcon : CMIHoloLineType.plainText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public FakeInfo spawnClickable(Player player, Location loc, Object text, boolean delay) {
        return null;
    }

    /**
     * Destroys the client-side entity for this player only; a null id does nothing.
     */
    @Override
    public void removeHologram(Player player, Integer id) {
        if (id == null)
            return;
        try {
            PacketPlayOutEntityDestroy destroyPacket = new PacketPlayOutEntityDestroy(new int[] { (id) });

            sendPacket(player, destroyPacket);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cached on first use and shared by every instance. If the lookup fails it stays null, the
     * lookup is retried on the next call, and getEntityMetaDataPacket returns null.
     */
    private static Constructor<?> constructor = null;

    private static Packet getEntityMetaDataPacket(int id, Entity line) {
        if (constructor == null) {
            try {
                Class<?> dwClass = Class.forName("net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata");
                constructor = dwClass.getConstructor(int.class, List.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            Object packet = constructor.newInstance(id, line.au().c());
            return (Packet) packet;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Changes the stand object kept in the holder, then resends its metadata and equipment under
     * the holder's id. Holders from makeFloatingIcon hold an EntityItem, so they are ignored here,
     * as is a null holder.
     */
    @Override
    public void updateHologram(Player player, CMIDataWatcher holder, String text, ItemStack item) {
        if (holder == null || !(holder.getStand() instanceof EntityArmorStand))
            return;

        EntityArmorStand stand = (EntityArmorStand) holder.getStand();

        CraftArmorStand hologram = (CraftArmorStand) stand.getBukkitEntity();

        // The visibility rule matches createStand: text that is empty, all spaces or only color
        // codes keeps the name hidden.
        hologram.setCustomNameVisible(text != null && !text.isEmpty() && !CMIChatColor.stripColor(text).isEmpty() && !text.replace(" ", "").isEmpty());
        // Takes only the first component produced from the text as the new name.
        stand.b(CraftChatMessage.fromString(text)[0]);

        try {
            sendPacket(player, getEntityMetaDataPacket(holder.getId(), stand));

            // Equipment is sent on every update, so the icon is replaced even when only the text
            // changed.
            List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> send = Lists.newArrayList();
            send.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(item)));
            PacketPlayOutEntityEquipment equipPacket = new PacketPlayOutEntityEquipment(holder.getId(), send);
            sendPacket(player, equipPacket);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack item) {
        return makeFloatingIcon(player, loc, item, false);
    }

    /**
     * Builds an item entity at loc with gravity off and, when bb is true, glowing. It is sent to
     * one player as spawn, metadata and then zero-velocity packets, and returned as an icon holder
     * whose id removeHologram can later destroy.
     */
    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack item, boolean bb) {
        EntityPlayer p = ((CraftPlayer) player).getHandle();

        EntityItem fall = new EntityItem(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ(), org.bukkit.craftbukkit.v1_21_R5.inventory.CraftItemStack.asNMSCopy(item));
        fall.a_(loc.getX(), loc.getY(), loc.getZ());
        fall.getBukkitEntity().setGravity(false);

        fall.e(true);

        if (bb)
            fall.getBukkitEntity().setGlowing(true);

        CraftEntity craftEntity = fall.getBukkitEntity();
        Location a = craftEntity.getLocation();
        PacketPlayOutSpawnEntity packet = new PacketPlayOutSpawnEntity(craftEntity.getEntityId(), craftEntity.getUniqueId(), a.getX(), a.getY(), a.getZ(), a.getPitch(), a.getYaw(), fall.ap(), 0, new Vec3D(0, 0, 0), 0);

        sendPacket(player, packet);

        sendPacket(player, getEntityMetaDataPacket(craftEntity.getEntityId(), fall));

        // A zero velocity is sent after spawning so the client does not move the icon away from
        // loc.
        PacketPlayOutEntityVelocity velpa = new PacketPlayOutEntityVelocity(craftEntity.getEntityId(), new Vec3D(0, 0, 0));
        sendPacket(player, velpa);
        return new CMIDataWatcher(craftEntity.getEntityId(), fall, CMIHoloLineType.icon);
    }

    /**
     * Removes every textures property from the live profile so the refresh that follows sends a
     * profile without skin data; false is returned only for a null player.
     */
    @Override
    public boolean clearSkin(Player player) {
        if (player == null)
            return false;

        GameProfile prof = ((CraftPlayer) player).getProfile();
        if (prof != null) {
            prof.getProperties().removeAll("textures");
        }
        updatePlayerViaPackets(player);
        return true;
    }

    /**
     * Refreshes how a player appears to others and to themselves, in a scheduled task, and does
     * nothing when no CMIUser exists. Others get a hide/show pair to respawn the entity, and
     * everyone gets the player-info entry removed and re-added. The player then gets a respawn
     * packet followed by their position, permissions, experience, health, effects and inventory.
     */
    @Override
    public void updatePlayerViaPackets(Player player) {
        CraftPlayer craftPlayer = (CraftPlayer) player;

        CMIUser user = CMIUser.getUser(player);
        if (user == null)
            return;
        CMIScheduler.runTask(CMI.getInstance(), () -> {
            try {
                player.leaveVehicle();

                for (Player worldPlayers : Bukkit.getOnlinePlayers()) {
                    // Skips the player and any viewer who already cannot see them, so the
                    // hide/show pair never reveals a hidden player.
                    if (worldPlayers.getUniqueId().equals(player.getUniqueId()) || !worldPlayers.canSee(player))
                        continue;

                    worldPlayers.hidePlayer(CMI.getInstance(), player);
                    worldPlayers.showPlayer(CMI.getInstance(), player);
                }

                EntityPlayer entityPlayer = craftPlayer.getHandle();
                PlayerConnection connection = entityPlayer.g;

                // The info entry is removed before it is re-added, so clients drop the cached
                // profile and take the new one, e.g. after clearSkin.
                connection.b(new ClientboundPlayerInfoRemovePacket(Arrays.asList(craftPlayer.getUniqueId())));
                connection.b(ClientboundPlayerInfoUpdatePacket.a(Arrays.asList(entityPlayer)));

                // respawn packet

                try {
                    WorldServer worldServer = entityPlayer.y();

                    // A failure building the respawn packet is printed but does not stop the
                    // remaining refresh steps.
                    connection.b(new PacketPlayOutRespawn(entityPlayer.b(worldServer), (byte) 3));
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }

                // sending health + exp +id +location packet

                PositionMoveRotation loc = PositionMoveRotation.a(entityPlayer);
                // Position, health, experience, effects and inventory are resent after the respawn
                // packet so the client's own view is rebuilt with current values.
                connection.b(new PacketPlayOutPosition(player.getEntityId(), loc, new HashSet<>()));

                DedicatedPlayerList playerList = ((CraftServer) Bukkit.getServer()).getHandle();

                playerList.a(entityPlayer, ((CraftWorld) player.getLocation().getWorld()).getHandle());
                player.recalculatePermissions();

                playerList.d(entityPlayer);
                playerList.e(entityPlayer);

                entityPlayer.z();
                player.giveExp(0);
                player.sendHealthUpdate();

                // Each active effect is resent to the player's own client under their entity id.
                for (MobEffect effect : entityPlayer.eI()) {
                    connection.b(new PacketPlayOutEntityEffect(player.getEntityId(), effect, true));
                }
                player.updateInventory();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Refuses a player at zero health, and a dead player who is not in spectator mode, by
     * returning false. Within the same world the connection teleports directly; on Folia this runs
     * on the entity's scheduler, so true is returned before the move happens. Across worlds, Folia
     * uses the plugin's teleport handler and other servers use the player-list respawn into loc.
     * True is returned even if that call throws.
     */
    @Override
    public boolean forceTeleport(Player player, Location loc) {
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        if (player.getHealth() == 0D || player.isDead() && !player.getGameMode().equals(GameMode.SPECTATOR))
            return false;

        if ("Dimension" == null)
            return false;

        // The inventory is closed first, before either teleport path.
        player.closeInventory();

        if (player.getLocation().getWorld() == loc.getWorld()) {

            if (Version.isFolia()) {
                CMIScheduler.runAtEntity(CMI.getInstance(), player, () -> {
                    nmsPlayer.g.teleport(loc);
                });
            } else
                nmsPlayer.g.teleport(loc);
            return true;
        }

        try {
            if (Version.isFolia())
                CMI.getInstance().getTeleportHandler().teleportPlayer(player, loc, false);
            else
                ((CraftServer) Bukkit.getServer()).getHandle().respawn(nmsPlayer, true, Entity.RemovalReason.a, PlayerRespawnEvent.RespawnReason.PLUGIN, loc);
        } catch (Throwable e) {
            // Prints this console hint together with the trace.
            CMIMessages.consoleMessage("&5Try updating server to fix this issue.");
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Fills the hit box from the block's shape. Air and an empty shape get min (1,1,1) and max
     * (0,0,0), an inverted box where min exceeds max meaning nothing to hit. A null block or a
     * NoSuchMethodError leaves hitBox as it was.
     */
    @Override
    public CMIHitBox getBlockHitBox(CMIHitBox hitBox) {
        try {
            Block block = hitBox.getBlock();
            if (block == null) {
                return hitBox;
            }
            if (CMIMaterial.isAir(block.getWorld().getBlockData(block.getLocation()).getMaterial())) {
                hitBox.setMin(new Vector(1, 1, 1));
                hitBox.setMax(new Vector(0, 0, 0));
                return hitBox;
            }

            BlockPosition blockPos = new BlockPosition(block.getX(), block.getY(), block.getZ());

            WorldServer mcWorld = ((CraftWorld) block.getWorld()).getHandle();
            IBlockData mcBlockState = mcWorld.a_(blockPos);

            VoxelShape vs = mcBlockState.f(mcWorld, blockPos);

            if (!vs.c()) {
                AxisAlignedBB aabb = vs.a();
                hitBox.setMin(new Vector(aabb.a(EnumDirection.EnumAxis.a), aabb.a(EnumDirection.EnumAxis.b), aabb.a(EnumDirection.EnumAxis.c)));
                hitBox.setMax(new Vector(aabb.b(EnumDirection.EnumAxis.a), aabb.b(EnumDirection.EnumAxis.b), aabb.b(EnumDirection.EnumAxis.c)));
                return hitBox;

            } else {
                hitBox.setMin(new Vector(1, 1, 1));
                hitBox.setMax(new Vector(0, 0, 0));
                return hitBox;
            }

        } catch (NoSuchMethodError e) {
        }

        return hitBox;
    }

    /**
     * Copies the entity's box, taking min from fields a, b, c and max from d, e, f; a null entity
     * gets the same inverted (1,1,1)/(0,0,0) box as air.
     */
    @Override
    public CMIHitBox getEntityHitBox(CMIHitBox hitBox) {
        try {

            org.bukkit.entity.Entity e = hitBox.getEntity();
            if (e == null) {
                hitBox.setMin(new Vector(1, 1, 1));
                hitBox.setMax(new Vector(0, 0, 0));
                return hitBox;
            }

            Entity entity = ((CraftEntity) e).getHandle();

            AxisAlignedBB hb = entity.cV();

            hitBox.setMin(new Vector(hb.a, hb.b, hb.c));
            hitBox.setMax(new Vector(hb.d, hb.e, hb.f));
        } catch (NoSuchMethodError e) {
        }
        return hitBox;
    }

    /**
     * Clamps distance to 1..120, so 0 becomes 1 and 500 becomes 120, then ray-traces blocks from
     * the eyes, including fluids only when any is true. With no hit it falls back to
     * getTargetBlock with a null transparent set, which treats only air as see-through.
     */
    @Override
    public Block getBlockLookingAt(Player player, int distance, boolean any) {
        if (player == null)
            return null;

        if (distance < 1)
            distance = 1;
        if (distance > 120)
            distance = 120;

        Location loc = player.getEyeLocation();
        loc.add(loc.getDirection().normalize().multiply(distance).normalize().multiply(0.75));

        RayTraceResult ray = player.rayTraceBlocks(distance, any ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);
        if (ray == null)
            return player.getTargetBlock(null, distance);

        return ray.getHitBlock();
    }

    /**
     * Per-instance flag so a failing ray trace prints its stack trace only once.
     */
    private boolean informed = false;

    /**
     * Direction runs from fr to to, and range is their distance. For example, fr (0,64,0) and to
     * (3,64,4) give direction (0.6,0,0.8) and range 5. No hit, or any exception, returns null.
     */
    @Override
    public Block getBlockLookingAt(World world, Vector fr, Vector to, boolean allowLiquid) {
        Vector dir = to.clone().subtract(fr).normalize();
        double range = fr.distance(to);

        try {
            RayTraceResult ray = world.rayTraceBlocks(fr.toLocation(world), dir, range, allowLiquid ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);
            if (ray == null)
                return null;

            return ray.getHitBlock();
        } catch (Throwable e) {
            if (!informed) {
                e.printStackTrace();
                informed = true;
            }
            return null;
        }
    }
}
