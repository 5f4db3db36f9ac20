/*
 * Implements the NMS interface directly on the server's internal classes for work the public
 * Bukkit API does not cover. One part edits offline player data: getNBTTagC reads a player's
 * gzip-compressed NBT file from the main world's player data directory, the setters change the tag
 * in memory, and saveData writes it back through a temporary file. getPlayer builds an unconnected
 * ServerPlayer and loads it from that file, and unloadData detaches it afterwards. A second part
 * makes client-only entities (hologram stands, floating items, clickable slimes) that are never
 * added to a world: only spawn, metadata, equipment and motion packets go to one player, and the
 * returned CMIDataWatcher or FakeInfo keeps the entity id for later updates and removeHologram.
 * The remaining methods wrap Bukkit calls for teleporting, god mode, hit boxes and ray tracing.
 */
package com.Quarilor.CMI.NBT;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Components.CMIComponentBase;
import com.Quarilor.CMI.Components.CMIComponentPaper;
import com.Quarilor.CMI.Components.CMIComponentRoot;
import com.Quarilor.CMI.Containers.CMIHitBox;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Holograms.CMIDataWatcher;
import com.Quarilor.CMI.Modules.Holograms.CMIHoloLineType;
import com.Quarilor.CMI.Modules.Packets.FakeInfo;
import com.Quarilor.CMI.Modules.Packets.PacketHandler;
import com.destroystokyo.paper.profile.PlayerProfile;
import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMIPlayerConnection;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.PersistentData.CMIItemPersistentDataContainer;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Version;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftArmorStand;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class MojangMappings implements NMS {

    /**
     * Builds the path "<uuid>.dat" inside the player data directory of the world path taken from
     * the overworld, so every player uses the same file whatever world they were in; the file may
     * not exist.
     */
    private static File getFile(UUID uuid) {
        File file = ((CraftServer) Bukkit.getServer()).getServer().overworld().getServer()
            .getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(uuid + ".dat").toFile();
        return file;
    }

    @Override
    public Player getPlayer(CMIUser user) {
        // Each refusal returns null rather than a half-built player: before the plugin is fully
        // loaded, for fake accounts, for users without a stored name, and when the data file is
        // missing or unreadable.
        if (!CMI.getInstance().isFullyLoaded())
            return null;
        if (user.isFakeAccount())
            return null;

        String name = user.getName(false);

        if (name == null)
            return null;

        File file = getFile(user.getUniqueId());

        if (file == null)
            return null;

        if (!file.canRead() || !file.exists())
            return null;
        try {
            DedicatedServer server = ((CraftServer) Bukkit.getServer()).getServer();
            GameProfile prof = new GameProfile(user.getUniqueId(), user.getName(false));

            Location lloc = user.getLogOutLocation();

            // The level comes from the user's last logout location. It falls back to the overworld
            // when there is no such location or its world is not loaded.
            ServerLevel world = null;

            if (lloc != null && lloc.getWorld() != null) {
                world = ((CraftWorld) lloc.getWorld()).getHandle();
            }

            if (world == null) {
                world = server.overworld();
            }

            ClientInformation clientInformation = ClientInformation.createDefault();
            // The ServerPlayer is built with default client settings and no network connection,
            // and nothing here adds it to the level.
            Player player = (Player) new ServerPlayer(server, world, prof, clientInformation).getBukkitEntity();
            if (player == null)
                return null;

            // loadData fills the Bukkit player from the saved file for this uuid. Anything thrown
            // while building or loading is printed and gives null.
            player.loadData();
            return player;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Player createFakeOperator() {
        try {
            // Uses the plugin's configured fake uuid and name in the overworld, loads nothing from
            // disk, and grants operator status on the returned Bukkit view.
            GameProfile prof = new GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(),
                CMI.getInstance().getPlayerManager().getFakeUserName());
            DedicatedServer server = ((CraftServer) Bukkit.getServer()).getServer();
            ServerLevel world = server.overworld();
            ClientInformation clientInformation = ClientInformation.createDefault();
            Player player = (Player) new ServerPlayer(server, world, prof, clientInformation).getBukkitEntity();
            player.setOp(true);
            return player;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void unloadData(Player player) {
        try {
            // Make sure that player entity is not loaded
            if (player == null || player.isOnline())
                return;

            // Online players were turned away above, so only offline handles, such as those built
            // by getPlayer, reach the removal below.
            ServerPlayer entityPlayer = ((CraftPlayer) player).getHandle();
            if (entityPlayer == null)
                return;

            ServerLevel entityWorld = entityPlayer.level();
            if (entityWorld == null)
                return;

            // Removing the player from its level, stopping its advancement listeners and dropping
            // its scoreboard entry undo what building and loading the offline player registered.
            // Failures are printed only on test servers.
            entityWorld.removePlayerImmediately(entityPlayer, Entity.RemovalReason.UNLOADED_TO_CHUNK);
            entityPlayer.getAdvancements().stopListening();

            ((CraftServer) Bukkit.getServer()).getScoreboardManager().removePlayer(entityPlayer.getBukkitEntity());
        } catch (Throwable err) {
            if (Version.isTestServer())
                err.printStackTrace();
        }
    }

    /**
     * Reads the whole compressed tag with no size limit. Any failure, including a missing file, is
     * printed and gives null, and callers treat null as "no data".
     */
    public CompoundTag getNBTTagC(File file) {
        try {
            return NbtIo.readCompressed(file.toPath(), NbtAccounter.unlimitedHeap());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public CompoundTag getNBTTagC(UUID uuid) {
        File file = getFile(uuid);
        // Checking existence first lets a missing file return null quietly, without the stack
        // trace the file overload would print.
        if (!file.exists())
            return null;
        return getNBTTagC(file);
    }

    @Override
    public String getWorldName(File file) {
        CompoundTag compoundtag = getNBTTagC(file);
        if (compoundtag == null)
            return null;

        // The world UUID is rebuilt from its two stored long halves, and each missing half reads
        // as 0. Turning the UUID into a name is left to the util manager.
        UUID worldUUID = new UUID(getUUIDWorldMost(compoundtag), getUUIDWorldLeast(compoundtag));

        return CMI.getInstance().getUtilManager().getWorldName(worldUUID);
    }

    @Override
    public void setMiscLocation(File file, Location location) {
        // Edits the given file whatever its player's state; unlike the Player overload, nothing
        // here checks whether the player is online.
        CompoundTag compoundtag = getNBTTagC(file);

        if (compoundtag == null)
            return;

        compoundtag = setMiscLocation(location, compoundtag);
        saveData(compoundtag, file);
    }

    @Override
    public void setMiscLocation(Player player, Location location) {
        // Online players are left alone, so only the saved file of an offline player is ever
        // edited.
        if (player.isOnline())
            return;
        CompoundTag compoundtag = getNBTTagC(player.getUniqueId());

        if (compoundtag == null)
            return;

        compoundtag = setMiscLocation(location, compoundtag);
        saveData(compoundtag, player);
    }

    /**
     * Takes the least significant half before the most significant one, which is the reverse of
     * the UUID constructor order used in getWorldName.
     */
    private static CompoundTag setLocationWorld(CompoundTag compoundtag, long uuidLeast, long uuidMost) {
        compoundtag.putLong("WorldUUIDLeast", uuidLeast);
        compoundtag.putLong("WorldUUIDMost", uuidMost);
        return compoundtag;
    }

    private static long getUUIDWorldMost(CompoundTag compoundtag) {
        return compoundtag.getLongOr("WorldUUIDMost", 0);
    }

    private static long getUUIDWorldLeast(CompoundTag compoundtag) {
        return compoundtag.getLongOr("WorldUUIDLeast", 0);
    }

    public CompoundTag setMiscLocation(Location location, CompoundTag compoundtag) {

        // Changes the passed tag in place and returns the same instance. It writes both world UUID
        // halves, the world's namespaced key as "Dimension", "Pos" as x, y, z and "Rotation" as
        // yaw then pitch. The location's world must be non-null.
        compoundtag = setLocationWorld(compoundtag, location.getWorld().getUID().getLeastSignificantBits(),
            location.getWorld().getUID().getMostSignificantBits());

        compoundtag.putString("Dimension", location.getWorld().getKey().toString());

        compoundtag = setLocationPosition(compoundtag, location.getX(), location.getY(), location.getZ());
        compoundtag = setLocationView(compoundtag, location.getYaw(), location.getPitch());

        return compoundtag;
    }

    private static CompoundTag setLocationPosition(CompoundTag compoundtag, double x, double y, double z) {
        ListTag listnbttag = new ListTag();
        listnbttag.add(DoubleTag.valueOf(x));
        listnbttag.add(DoubleTag.valueOf(y));
        listnbttag.add(DoubleTag.valueOf(z));
        compoundtag.put("Pos", listnbttag);
        return compoundtag;
    }

    private static CompoundTag setLocationView(CompoundTag compoundtag, float yaw, float pitch) {
        ListTag listnbttag = new ListTag();
        // Yaw and pitch are floats but are stored as DoubleTag entries, so a yaw of 90.0f is
        // written as the double 90.0.
        listnbttag.add(DoubleTag.valueOf(yaw));
        listnbttag.add(DoubleTag.valueOf(pitch));
        compoundtag.put("Rotation", listnbttag);
        return compoundtag;
    }

    /**
     * Replaces the whole file with the gzip-compressed tag, written to a temporary file first so a
     * failed write leaves the file intact; failures are printed. A null tag leaves the file as it is.
     */
    private static void saveData(CompoundTag compoundtag, File file) {
        try {
            if (compoundtag == null)
                return;
            // The temporary file sits next to the target (for example abc.dat becomes
            // abc.dat.tmp), so the move below stays within one directory.
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                NbtIo.writeCompressed(compoundtag, out);
            }
            // REPLACE_EXISTING is needed because the target file normally exists already; without
            // it the move would throw and the old data would stay.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    private static void saveData(CompoundTag compoundtag, Player player) {
        if (compoundtag == null)
            return;
        // Resolves the same uuid-based path as getFile; the null check above returns before the
        // path is built.
        saveData(compoundtag, getFile(player.getUniqueId()));
    }

    @Override
    public void clearPotionEffects(Player player) {
        // Nothing checks whether the player is online; the saved file is edited either way.
        clearPotionEffects(getFile(player.getUniqueId()));
    }

    /**
     * Drops the whole active_effects list, not single effects.
     */
    public void clearPotionEffects(File file) {
        CompoundTag compoundtag = getNBTTagC(file);
        if (compoundtag == null)
            return;
        compoundtag.remove("active_effects");
        saveData(compoundtag, file);
    }

    @Override
    public void setPotionEffects(Player player, PotionEffect effect) {
        setPotionEffects(effect, getFile(player.getUniqueId()));
    }

    /**
     * Updates the first stored effect whose id matches the effect type, or appends a new entry if
     * none does. Only one matching entry is changed.
     */
    public void setPotionEffects(PotionEffect potionEffect, File file) {

        CompoundTag compoundtag = getNBTTagC(file);
        if (compoundtag == null)
            return;

        // When "active_effects" is absent this gives a new empty list, so the loop below runs zero
        // times and the effect is appended.
        ListTag potionTag = compoundtag.getListOrEmpty("active_effects");

        boolean effectFound = false;

        for (int ii = 0; ii < potionTag.size(); ii++) {
            CompoundTag cTag = potionTag.getCompoundOrEmpty(ii);
            // Matching compares the effect's namespaced key, such as "minecraft:speed", with the
            // entry's "id". Entries without an id compare as "" and never match.
            if (!potionEffect.getType().getKey().toString().equals(cTag.getStringOr("id", "")))
                continue;
            effectFound = true;
            cTag.putByte("ambient", (byte) (potionEffect.isAmbient() ? 1 : 0));
            // The amplifier is narrowed to a byte, so values above 127 wrap; an amplifier of 200
            // is stored as -56.
            cTag.putByte("amplifier", (byte) potionEffect.getAmplifier());
            // The duration is stored in ticks exactly as the PotionEffect reports it; a 10-second
            // effect built with 200 ticks is written as 200.
            cTag.putInt("duration", potionEffect.getDuration());
            cTag.putByte("show_particles", (byte) (potionEffect.hasParticles() ? 1 : 0));
            // Writes the edited compound back at the same index, and the break stops after the
            // first match even if later entries share the id.
            potionTag.set(ii, cTag);
            break;
        }

        if (!effectFound) {
            CompoundTag cTag = new CompoundTag();
            // A new entry gets the same fields as an updated one plus "id", so a later call with
            // the same type finds and updates it.
            cTag.putByte("ambient", (byte) (potionEffect.isAmbient() ? 1 : 0));
            cTag.putByte("amplifier", (byte) potionEffect.getAmplifier());
            cTag.putInt("duration", potionEffect.getDuration());
            cTag.putString("id", potionEffect.getType().getKey().toString());
            cTag.putByte("show_particles", (byte) (potionEffect.hasParticles() ? 1 : 0));
            potionTag.add(cTag);
        }

        // When active_effects was absent, the empty list is not yet in the tag, so it is put back
        // before saving.
        compoundtag.put("active_effects", potionTag);
        saveData(compoundtag, file);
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
    public void updateCollisions(Player player, boolean disableCollision, boolean removeRemove) {
    }

    private static void sendPacket(Player p, Packet<?> packet) {
        ((CraftPlayer) p).getHandle().connection.send(packet);
    }

    @Override
    public int getTickLived(UUID uuid) {
        // A null uuid, a missing file and a missing key all give 0, so 0 also stands for
        // "unknown".
        if (uuid == null)
            return 0;
        CompoundTag compoundtag = getNBTTagC(uuid);
        // "Spigot.ticksLived" is one top-level key whose name contains a dot, not a nested path.
        if (compoundtag != null && compoundtag.contains("Spigot.ticksLived")) {
            return compoundtag.getIntOr("Spigot.ticksLived", 0);
        }
        return 0;
    }

    @Override
    public void showResurection(Player player) {
        showResurection(player, new ItemStack(Material.TOTEM_OF_UNDYING));
    }

    /**
     * Imitates a totem use: a player at or below 0 health is set to 1, every active effect is
     * removed, and then the configured effects are added.
     */
    private static void showResurection(Player player, ItemStack item) {
        if (player.getHealth() <= 0) {
            player.setHealth(1.0);
        }

        for (PotionEffect pe : player.getActivePotionEffects()) {
            player.removePotionEffect(pe.getType());
        }

        // Configured durations are in seconds and are multiplied by 20 ticks, so 5 becomes 100
        // ticks. Amplifier 1 means level II, and a duration of 0 or less skips that effect.
        if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0)
            player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, CMI.getInstance().getTotemManager().getFireResistanceDuration() * 20, 1));
        if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0)
            player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, CMI.getInstance().getTotemManager().getAbsorbtionDuration() * 20, 1));
        if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0)
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, CMI.getInstance().getTotemManager().getRegenerationDuration() * 20, 1));

        // PROTECTED_FROM_DEATH plays the client's totem animation for the player.
        player.playEffect(EntityEffect.PROTECTED_FROM_DEATH);
    }

    @Override
    public void setEntityTag(org.bukkit.entity.Entity bukkitEntity, String tag, Object val) {
        // The entity flags set by their tag names (those Reflections.getNbt reads); 1 turns a flag on.
        if (bukkitEntity == null || tag == null || !(val instanceof Number))
            return;
        // Any Number is cut to an int first: 1 and 1.9 turn the flag on, while 0, 2 or -1 turn it
        // off.
        boolean on = ((Number) val).intValue() == 1;
        // Unknown tag names, and "Fixed" or "Visible" on anything other than an item frame, are
        // ignored without any error.
        if (tag.equals("Invulnerable"))
            bukkitEntity.setInvulnerable(on);
        else if (tag.equals("Fixed") && bukkitEntity instanceof org.bukkit.entity.ItemFrame)
            ((org.bukkit.entity.ItemFrame) bukkitEntity).setFixed(on);
        else if (tag.equals("Visible") && bukkitEntity instanceof org.bukkit.entity.ItemFrame)
            ((org.bukkit.entity.ItemFrame) bukkitEntity).setVisible(on);
    }

    @Override
    public ItemStack removeEnchantNbt(ItemStack item, Enchantment ench) {
        // removeEnchantment returns the level it removed. The changed item is returned only when a
        // level above 0 was removed; null means the item did not carry the enchantment.
        if (item.removeEnchantment(ench) > 0)
            return item;
        return null;
    }

    @Override
    public ItemStack setNBTList(ItemStack item, String listName, List<String> list) {
        // A null list deletes the key instead of storing an empty list. save() writes the
        // container back into the passed item, which is returned.
        CMIItemPersistentDataContainer i = new CMIItemPersistentDataContainer(item);
        if (list == null)
            i.remove(listName);
        else
            i.set(listName, list);
        i.save();

        return item;

    }

    @Override
    public boolean changeGodMode(Player player, boolean godMode) {
        // Returns false only for a null player; otherwise the invulnerable flag is set and true is
        // returned.
        if (player == null)
            return false;
        player.setInvulnerable(godMode);
        return true;
    }

    @Override
    public boolean getGodMode(Player player) {
        return player.isInvulnerable();
    }

    @Override
    public void updateExpBar(Player player) {
        // Resends the current experience progress so the client's bar matches the server value.
        player.sendExperienceChange(player.getExp());
    }

    @Override
    public Command getCommand(String cmd) {
        // Looks the name up in the server's command map; Bukkit returns null when no command is
        // registered under it.
        return ((CraftServer) Bukkit.getServer()).getCommandMap().getCommand(cmd);
    }

    /**
     * Builds an invisible marker stand for packets only; the caller sends it to a client and it is
     * never spawned in the level.
     */
    @SuppressWarnings("deprecation")
    private static ArmorStand createStand(Location location, String name, boolean item) {

        double x = location.getX();
        double z = location.getZ();
        double y = location.getY();

        // Item stands are moved x +0.05, z -0.2 and y -0.3 and made small, while text stands are
        // only lowered by 0.45. At y = 64 a text stand sits at 63.55 and an item stand at 63.7.
        if (item) {
            x += 0.05;
            z -= 0.2;
            y -= 0.3;
        } else
            y -= 0.45;

        ServerLevel s = ((CraftWorld) location.getWorld()).getHandle();
        ArmorStand as = new ArmorStand(s, x, y, z);
        CraftArmorStand cas = (CraftArmorStand) as.getBukkitEntity();
        cas.setVisible(false);
        cas.setArms(false);
        // Marker mode removes the stand's hitbox, so only the name and any head item stay visible.
        cas.setMarker(true);
        cas.setGravity(false);
        cas.setBasePlate(false);
        cas.setSmall(item);

        // EulerAngle works in radians, so -15 and -45 are radian values for the right arm.
        if (item)
            cas.setRightArmPose(new EulerAngle(-15, -45, 0));

        if (name != null && !name.isEmpty()) {

            // Names with MiniMessage tags go through a Paper component and are set as a component
            // name; other names have their colour codes translated and are set as a plain string.
            CMIComponentBase base = CMIComponentBase.containsMiniMessage(name) ? new CMIComponentPaper(true).add(new CMIComponentRoot(name)) : CMIComponentBase.quickAdd(name);

            if (base instanceof CMIComponentPaper) {
                cas.customName(((CMIComponentPaper) base).getCombined());
            } else {
                cas.setCustomName(CMIChatColor.translate(name));
            }

            // The name is shown only if something remains after stripping both colours and
            // spaces.
            cas.setCustomNameVisible(!CMIChatColor.stripColor(name).replace(" ", "").isEmpty());
        } else {
            cas.setCustomNameVisible(false);
        }

        return as;

    }

    @Override
    public CMIDataWatcher spawnHologram(Player player, Location location, String line, ItemStack item) {
        // A non-null item selects the small, offset item stand; the line text can still give it a
        // name.
        ArmorStand as = createStand(location, line, item != null);

        try {

            org.bukkit.entity.Entity entity = as.getBukkitEntity();

            float pitch = location.getPitch();
            float yaw = location.getYaw();
            org.bukkit.Location backup = entity.getLocation();

            // The spawn packet uses the stand's offset coordinates but the rotation of the
            // original location, with pitch passed before yaw.
            ClientboundAddEntityPacket packet = new ClientboundAddEntityPacket(as.getId(), as.getUUID(), as.getX(), as.getY(), as.getZ(), pitch, yaw, EntityType.ARMOR_STAND, 0,
                Vec3.ZERO, 0);

            sendPacket(player, packet);

            int id = as.getId();

            // On the Paper branch every data value is packed; elsewhere only non-default values
            // are sent. Either way the invisible, marker and name values set in createStand reach
            // the client.
            ClientboundSetEntityDataPacket meta = new ClientboundSetEntityDataPacket(id,
                Version.isPaperBranch() ? as.getEntityData().packAll() : as.getEntityData().getNonDefaultValues());
            sendPacket(player, meta);

            if (item != null) {
                net.minecraft.world.item.ItemStack itemstack = CraftItemStack.asNMSCopy(item);

                // The item is sent in the stand's head slot as a copy in the server's item form.
                List<Pair<EquipmentSlot, net.minecraft.world.item.ItemStack>> pl = List.of(Pair.of(EquipmentSlot.HEAD, itemstack));
                ClientboundSetEquipmentPacket packet1 = new ClientboundSetEquipmentPacket(id, pl);
                sendPacket(player, packet1);
            }

            // The watcher keeps the stand itself, so updateHologram can change that object and
            // resend it under the same id. Any exception is printed and gives null.
            return new CMIDataWatcher(id, as, item != null ? CMIHoloLineType.staticIcon : CMIHoloLineType.plainText);

        } catch (Exception err) {
            err.printStackTrace();
        }

        return null;
    }

    @Override
    public FakeInfo spawnClickable(Player player, Location location, Object obj, boolean above) {

        try {

            ServerLevel s = ((CraftWorld) location.getWorld()).getHandle();
            // Invisible slime used as a client side click target
            Slime as = new Slime(net.minecraft.world.entity.EntityType.SLIME, s);
            as.setInvisible(true);
            as.setNoGravity(true);
            as.setNoAi(true);
            // The slime is set to size 1; it is invisible, so it acts only as an area the player
            // can click.
            as.setSize(1, true);
            // The server-side object is moved by the same offsets as a text stand. The spawn
            // packet below uses the unshifted location, so the client shows it there.
            as.absSnapTo(location.getX(), location.getY() - 0.45, location.getZ() - 0.2, 0, 0);
            as.setSilent(true);
            ClientboundAddEntityPacket packet = new ClientboundAddEntityPacket(as.getId(), as.getUUID(), location.getX(), location.getY(), location.getZ(), as.getXRot(),
                as.getYRot(), net.minecraft.world.entity.EntityType.SLIME, 0, Vec3.ZERO, 0);
            CMIPlayerConnection.sendPacket(player, packet);
            int id = as.getId();
            ClientboundSetEntityDataPacket metaPacket = new ClientboundSetEntityDataPacket(id,
                Version.isPaperBranch() ? as.getEntityData().packAll() : as.getEntityData().getNonDefaultValues());

            CMIPlayerConnection.sendPacket(player, metaPacket);

            // The FakeInfo ties the caller's object, the viewing player and the entity id together
            // and is registered with PacketHandler before it is returned.
            FakeInfo info = new FakeInfo().setObj(obj).setPlayer(player).setId(id);
            info.setEntity(as);
            PacketHandler.addFakeEntity(info);
            return info;
        } catch (Exception err) {
            err.printStackTrace();
        }
        return null;
    }

    @Override
    public void removeHologram(Player player, Integer id) {
        // A null id does nothing. The entity is removed only from this player's client, since the
        // packet goes to them alone.
        if (id == null)
            return;
        try {
            ClientboundRemoveEntitiesPacket packet = new ClientboundRemoveEntitiesPacket(new int[] { id });
            sendPacket(player, packet);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    private static Packet<?> getEntityMetaDataPacket(int id, Entity entity) {
        try {
            // Uses the same Paper or non-Paper packing choice as the spawn methods, so updates
            // carry the same kind of value set as the first send.
            return new ClientboundSetEntityDataPacket(id, Version.isPaperBranch() ? entity.getEntityData().packAll() : entity.getEntityData().getNonDefaultValues());
        } catch (Exception err) {
            err.printStackTrace();
        }
        return null;

    }

    /**
     * Only acts when the watcher holds an ArmorStand. The name is hidden for null or empty lines
     * and for lines of only colours and spaces. Metadata and head equipment are then resent under
     * the watcher's id.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void updateHologram(Player player, CMIDataWatcher watcher, String line, ItemStack item) {

        if (watcher == null || !(watcher.getStand() instanceof ArmorStand))
            return;

        ArmorStand stand = (ArmorStand) watcher.getStand();

        ((CraftArmorStand) stand.getBukkitEntity())
            .setCustomNameVisible(!(line == null || line.isEmpty() || CMIChatColor.stripColor(line).replace(" ", "").isEmpty()));

        // Takes the same component or legacy-string path as createStand, so one line renders the
        // same way on spawn and on update.
        CMIComponentBase base = CMIComponentBase.containsMiniMessage(line) ? new CMIComponentPaper(true).add(new CMIComponentRoot(line)) : CMIComponentBase.quickAdd(line);
        CraftArmorStand cas = (CraftArmorStand) stand.getBukkitEntity();

        if (base instanceof CMIComponentPaper) {
            cas.customName(((CMIComponentPaper) base).getCombined());
        } else {
            cas.setCustomName(CMIChatColor.translate(line));
        }

        try {
            Packet<?> packet = getEntityMetaDataPacket(watcher.getId(), stand);

            sendPacket(player, packet);

            // The head slot is resent on every update with whatever item is passed, so a text line
            // and an icon line both use the same equipment packet.
            net.minecraft.world.item.ItemStack itemstack = CraftItemStack.asNMSCopy(item);

            List<Pair<EquipmentSlot, net.minecraft.world.item.ItemStack>> pl = List.of(Pair.of(EquipmentSlot.HEAD, itemstack));

            ClientboundSetEquipmentPacket packet1 = new ClientboundSetEquipmentPacket(watcher.getId(), pl);

            sendPacket(player, packet1);
        } catch (Exception err) {
            err.printStackTrace();
            return;
        }

    }

    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location location, ItemStack item) {
        // Uses the glowing variant with glow off.
        return makeFloatingIcon(player, location, item, false);
    }

    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack item, boolean glow) {
        ServerLevel s = ((CraftWorld) loc.getWorld()).getHandle();

        // Creating item
        ItemEntity itementity = new ItemEntity(s, loc.getX(), loc.getY(), loc.getZ(), CraftItemStack.asNMSCopy(item));
        itementity.setPos(loc.getX(), loc.getY(), loc.getZ());

        itementity.getBukkitEntity().setGravity(false);
        // setNeverPickUp keeps a player from picking the item up.
        itementity.setNeverPickUp();

        if (glow)
            itementity.getBukkitEntity().setGlowing(true);

        // Spawning packet
        Location bukloc = itementity.getBukkitEntity().getLocation();
        // The spawn position is read back from the Bukkit view of the entity, so it matches the
        // coordinates set just above.
        Vec3 v = new Vec3(bukloc.getX(), bukloc.getY(), bukloc.getZ());

        ClientboundAddEntityPacket itemSpawn = new ClientboundAddEntityPacket(itementity.getId(), itementity.getUUID(), v.x, v.y, v.z, 0, 0, EntityType.ITEM, 0, Vec3.ZERO, 0);
        sendPacket(player, itemSpawn);

        Packet<?> packet = getEntityMetaDataPacket(itementity.getId(), itementity);
        sendPacket(player, packet);
        // A zero motion packet keeps the item still on the client after it appears.
        sendPacket(player, new ClientboundSetEntityMotionPacket(itementity.getId(), Vec3.ZERO));

        // Marked as a plain icon type, unlike the stand-based staticIcon from spawnHologram.
        return new CMIDataWatcher(itementity.getId(), itementity, CMIHoloLineType.icon);
    }

    @Override
    public boolean clearSkin(Player player) {
        // Works only on the Paper branch and returns false elsewhere, without touching the
        // profile.
        if (!Version.isPaperBranch())
            return false;
        PlayerProfile profile = player.getPlayerProfile();
        PlayerTextures pnt = profile.getTextures();
        pnt.clear();

        profile.setTextures(pnt);

        // update() finishes asynchronously. On success the new profile is applied in a scheduled
        // task on the plugin's scheduler, and errors or a null result are dropped. True is
        // returned at once, before the update completes.
        profile.update().whenComplete((result, err) -> {
            if (err != null || result == null)
                return;
            CMIScheduler.runTask(CMI.getInstance(), () -> {
                player.setPlayerProfile(result);
            });
        });

        return true;
    }

    @Override
    public void updatePlayerViaPackets(Player sp) {
    }

    @Override
    public boolean forceTeleport(Player player, Location loc) {

        // Dead players and players at 0 health are refused with false before anything changes.
        if (player == null || player.getHealth() <= 0 || player.isDead())
            return false;

        // The open inventory is closed before moving the player.
        player.closeInventory();

        ServerPlayer p = ((CraftPlayer) player).getHandle();

        try {

            // Worlds are compared by reference. A move within one world goes through the
            // connection's teleport, and a move to another world goes through teleportTo with an
            // empty relative-flag set, so all coordinates are absolute.
            if (player.getWorld() == loc.getWorld())
                p.connection.teleport(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch(), PlayerTeleportEvent.TeleportCause.PLUGIN);
            else
                p.teleportTo(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ(), new HashSet<>(), loc.getYaw(), loc.getPitch(), true,
                    PlayerTeleportEvent.TeleportCause.PLUGIN);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public CMIHitBox getBlockHitBox(CMIHitBox cmihb) {
        try {
            Block block = cmihb.getBlock();
            if (block == null)
                return cmihb;

            org.bukkit.block.data.BlockData c = block.getWorld().getBlockData(block.getLocation());

            // Air, and blocks with an empty collision shape, get min (1,1,1) and max (0,0,0): an
            // inverted box whose min is above its max.
            if (!CMIMaterial.isAir(c.getMaterial())) {

                ServerLevel world = ((CraftWorld) block.getWorld()).getHandle();
                BlockPos bp = new BlockPos(block.getX(), block.getY(), block.getZ());

                // Collision bounds are relative to the block, so a bottom slab gives min (0,0,0)
                // and max (1,0.5,1).
                VoxelShape shape = world.getBlockState(bp).getCollisionShape(world, bp);
                if (!shape.isEmpty()) {
                    AABB bb = shape.bounds();
                    cmihb.setMin(new Vector(bb.minX, bb.minY, bb.minZ));
                    cmihb.setMax(new Vector(bb.maxX, bb.maxY, bb.maxZ));
                } else {
                    cmihb.setMin(new Vector(1, 1, 1));
                    cmihb.setMax(new Vector(0, 0, 0));
                }
            } else {
                cmihb.setMin(new Vector(1, 1, 1));
                cmihb.setMax(new Vector(0, 0, 0));
            }

        } catch (NoSuchMethodError err) {
            err.printStackTrace();
        }
        return cmihb;
    }

    @Override
    public CMIHitBox getEntityHitBox(CMIHitBox cmihb) {
        try {
            org.bukkit.entity.Entity entity = cmihb.getEntity();

            if (entity != null) {
                net.minecraft.world.entity.Entity handle = ((CraftEntity) entity).getHandle();
                // Entity bounds are in world coordinates, unlike the block-relative bounds of
                // getBlockHitBox.
                AABB bb = handle.getBoundingBox();
                cmihb.setMin(new Vector(bb.minX, bb.minY, bb.minZ));
                cmihb.setMax(new Vector(bb.maxX, bb.maxY, bb.maxZ));
            } else {
                // With no entity the same inverted box as for air blocks is stored.
                cmihb.setMin(new Vector(1, 1, 1));
                cmihb.setMax(new Vector(0, 0, 0));
            }

        } catch (NoSuchMethodError err) {
        }
        return cmihb;
    }

    @Override
    public Block getBlockLookingAt(Player player, int maxDistance, boolean includeWaterAndAir) {
        if (player == null)
            return null;

        // The distance is clamped to 1..120, so 0 becomes 1 and 200 becomes 120.
        if (maxDistance < 1)
            maxDistance = 1;

        if (maxDistance > 120)
            maxDistance = 120;

        Location loc = player.getEyeLocation();
        loc.add(loc.getDirection().normalize().multiply(maxDistance).normalize().multiply(.75d));

        // Fluids count as hits only when includeWaterAndAir is set.
        org.bukkit.util.RayTraceResult rayTraceResult = player.rayTraceBlocks(maxDistance, includeWaterAndAir ? org.bukkit.FluidCollisionMode.ALWAYS : org.bukkit.FluidCollisionMode.NEVER);
        Block target = null;
        // When the ray trace hits nothing, getTargetBlock with a null set treats only air as
        // transparent and still returns a block up to the clamped distance.
        if (rayTraceResult == null)
            target = player.getTargetBlock(null, maxDistance);
        else
            target = rayTraceResult.getHitBlock();
        return target;
    }

    /**
     * The only instance state; it limits the stack trace of the world ray trace below to the first
     * failure per instance.
     */
    private boolean informed = false;

    @Override
    public Block getBlockLookingAt(World world, Vector eyeLocation, Vector vector, boolean includeWaterAndAir) {
        // Direction and distance come from eye to target: from (0,64,0) to (3,64,4) the direction
        // is (0.6,0,0.8) and the distance is 5.
        Vector direction = vector.clone().subtract(eyeLocation).normalize();
        double maxDistance = eyeLocation.distance(vector);
        try {
            org.bukkit.util.RayTraceResult rayTraceResult = world.rayTraceBlocks(eyeLocation.toLocation(world), direction, maxDistance,
                includeWaterAndAir ? org.bukkit.FluidCollisionMode.ALWAYS : org.bukkit.FluidCollisionMode.NEVER);
            if (rayTraceResult == null)
                return null;
            return rayTraceResult.getHitBlock();
        } catch (Throwable e) {
            // Later failures return null quietly once the first stack trace has been printed.
            if (!informed) {
                e.printStackTrace();
                informed = true;
            }
            return null;
        }
    }

}
