/*
 * Adapts the plugin's NMS interface to this server build by calling server internals directly.
 * Offline players are handled through their saved compressed NBT data files: getNBTTagC reads a
 * compound, small static helpers edit keys such as Pos, Rotation, Dimension and ActiveEffects, and
 * saveData writes the whole compound back, so each edit is one read-modify-write of the file.
 * Holograms, clickable entities and floating icons are built as server entities but not added to a
 * world; they exist only to produce spawn, metadata and equipment packets for one player. Other
 * methods resend player-info, respawn and spawn packets to refresh a player's look, and manage
 * advancements, particles, teleports and hit boxes. The only shared mutable state is the informed
 * flag used by the world ray trace.
 */
package com.Quarilor.CMI.NBT;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.BlockStateType;
import com.Quarilor.CMI.Containers.CMIHitBox;
import com.Quarilor.CMI.Containers.CMIPlayerInventory.CMIInventorySlot;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Advancements.CMIAdvancement;
import com.Quarilor.CMI.Modules.Holograms.CMIDataWatcher;
import com.Quarilor.CMI.Modules.Holograms.CMIHoloLineType;
import com.Quarilor.CMI.Modules.Holograms.CMIHologram;
import com.Quarilor.CMI.Modules.Packets.FakeInfo;
import com.Quarilor.CMI.Modules.Packets.PacketHandler;
import com.Quarilor.CMI.utils.Util;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import net.Quarilor.CMILib.Attributes.Attribute;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Effects.CMIEffect;
import net.Quarilor.CMILib.Effects.CMIEffectManager.CMIParticle;
import net.Quarilor.CMILib.Items.CMIMaterial;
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
import net.minecraft.nbt.NBTTagInt;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.chat.ChatComponentText;
import net.minecraft.network.protocol.EnumProtocolDirection;
import net.minecraft.network.protocol.game.PacketPlayOutAbilities;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEffect;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity;
import net.minecraft.network.protocol.game.PacketPlayOutMapChunk;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutNamedEntitySpawn;
import net.minecraft.network.protocol.game.PacketPlayOutPlayerInfo;
import net.minecraft.network.protocol.game.PacketPlayOutPosition;
import net.minecraft.network.protocol.game.PacketPlayOutRespawn;
import net.minecraft.network.protocol.game.PacketPlayOutScoreboardTeam;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
import net.minecraft.network.protocol.game.PacketPlayOutUnloadChunk;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateHealth;
import net.minecraft.network.protocol.game.PacketPlayOutWorldParticles;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.AdvancementDataWorld;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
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
import net.minecraft.world.level.EnumGamemode;
import net.minecraft.world.level.RayTrace;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.level.block.state.properties.IBlockState;
import net.minecraft.world.level.dimension.DimensionManager;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.Vec3D;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Effect;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Particle.DustOptions;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.craftbukkit.v1_17_R1.CraftChunk;
import org.bukkit.craftbukkit.v1_17_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_17_R1.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_17_R1.util.CraftNamespacedKey;
import org.bukkit.craftbukkit.v1_17_R1.util.CraftRayTraceResult;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Every method works on the live server through CraftBukkit casts, so each Player, World, Block or
 * Entity passed in is assumed to be the CraftBukkit implementation; a foreign implementation would
 * fail with a ClassCastException.
 */
public class v1_17_R1 implements NMS {

    /**
     * Builds an offline Player from the saved data file so its inventory and other saved values
     * can be read or changed while the player is not connected. Returns null for fake accounts,
     * for a data file that is missing or unreadable, and for any Throwable raised while building
     * the entity, which is printed.
     */
    @Override
    public Player getPlayer(CMIUser user) {
        try {
            if (user.isFakeAccount()) {
                return null;
            }

            // Both checks must pass; the file path comes from the user's UUID, so a user who never
            // joined has no file and gets null here.
            File dataFile = Util.getFile(user.getUniqueId());
            if (!dataFile.canRead() || !dataFile.exists()) {
                return null;
            }

            // The entity is attached to the first world the server lists. Its real position is
            // taken from the saved data when loadData runs below.
            MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
            WorldServer world = server.getWorlds().iterator().next();

            // The profile uses the stored name, fetched with getName(false), together with the
            // UUID that names the data file, so loadData reads this player's own file.
            GameProfile gameprofile = new GameProfile(user.getUniqueId(), user.getName(false));
            EntityPlayer entity = new EntityPlayer(server, world, gameprofile);

            Player target = (Player) entity.getBukkitEntity();
            if (target == null) {
                return null;
            }
            // Without this call the Player would carry default values instead of the saved
            // inventory, location and stats.
            target.loadData();
            return target;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates a Player that has no client behind it and marks it as an operator, built from the
     * fake user UUID and name that the player manager supplies. Any exception is printed and null
     * is returned.
     */
    @Override
    public Player createFakeOperator() {
        try {
            GameProfile GProfile = new GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(),
                CMI.getInstance().getPlayerManager().getFakeUserName());

            MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
            WorldServer world = server.getWorlds().iterator().next();

            EntityPlayer EPlayer = new EntityPlayer(server, world, GProfile);

            // Field b receives a new PlayerConnection over a fresh NetworkManager, so code that
            // sends packets through b finds a connection object rather than null.
            EPlayer.b = new PlayerConnection(server, new NetworkManager(EnumProtocolDirection.a), EPlayer);

            // A nested field of the new connection is given a local socket address, so code that
            // reads the player's address gets a value instead of null.
            EPlayer.b.a.l = new InetSocketAddress("127.0.0.1", 25566);
            Player Player = EPlayer.getBukkitEntity();
            // The op flag is set on the Bukkit wrapper, so permission checks that go through
            // Player treat this fake as an operator.
            Player.setOp(true);
            return Player;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Undoes what getPlayer set up for an offline Player: the handle is removed from its world,
     * advancement data is released, and the handle is dropped from the server's player list
     * collection and from the scoreboard manager.
     */
    @Override
    public void unloadData(Player player) {

        try {
            // Online players are skipped, so calling this with a connected player never detaches
            // them. A null player is a no-op.
            if (player == null || player.isOnline()) {
                return;
            }
            EntityPlayer handle = ((CraftPlayer) player).getHandle();

            if (handle == null) {
                return;
            }

            WorldServer world = handle.getWorldServer();

            if (world == null) {
                return;
            }
            // The order is world removal first, then advancement data, then the player list and
            // scoreboard. Every Exception and Error is swallowed, so a failure part way leaves the
            // later steps undone without any log.
            world.a(handle, Entity.RemovalReason.c);
            handle.getAdvancementData().a();
            MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
            server.getPlayerList().j.remove(handle);
            ((CraftServer) Bukkit.getServer()).getScoreboardManager().removePlayer(handle.getBukkitEntity());
        } catch (Exception e) {
        } catch (Error er) {
        }
    }

    /**
     * Reads a whole compressed NBT compound from the given file. A missing file or any read error
     * gives null; the stream is closed by try-with-resources in all cases.
     */
    public NBTTagCompound getNBTTagC(File file) {
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            NBTTagCompound nbtCompound = NBTCompressedStreamTools.a(fileInputStream);
            return nbtCompound;
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e2) {
            return null;
        }
    }

    /**
     * Set once the world ray trace fails for the first time, so only that first failure is printed
     * and later ones return null silently.
     */
    private boolean informed = false;

    /**
     * Same result as the File overload but looks up the file by UUID and returns null early when
     * it does not exist. The stream is closed on both the success path and the failure path.
     */
    public NBTTagCompound getNBTTagC(UUID uuid) {
        File file = Util.getFile(uuid);
        if (!file.exists()) {
            return null;
        }
        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(file);
        } catch (Exception ex) {
            return null;
        }
        NBTTagCompound nbtCompound;
        try {
            nbtCompound = NBTCompressedStreamTools.a(fileInputStream);
            fileInputStream.close();
        } catch (Exception e) {
            // A failure while closing after a failed read is ignored, so the caller still just
            // sees null.
            try {
                fileInputStream.close();
            } catch (IOException e2) {
            }
            return null;
        }
        return nbtCompound;
    }

    /**
     * Rebuilds the world UUID from the two long halves stored in the player data and asks the util
     * manager for that world's name. Returns null when the file cannot be read.
     */
    @Override
    public String getWorldName(File file) {
        NBTTagCompound entityData = getNBTTagC(file);
        if (entityData == null) {
            return null;
        }
        // The most significant half comes first in the UUID constructor, which is the reverse of
        // the argument order used by setLocationWorld.
        UUID wID = new UUID(getUUIDWorldMost(entityData), getUUIDWorldLeast(entityData));
        return CMI.getInstance().getUtilManager().getWorldName(wID);
    }

    /**
     * Rewrites the location stored in a player data file; a file that cannot be read is left
     * untouched.
     */
    @Override
    public void setMiscLocation(File file, Location loc) {
        NBTTagCompound entityData = getNBTTagC(file);
        if (entityData == null) {
            return;
        }
        entityData = setMiscLocation(loc, entityData);
        saveData(entityData, file);
    }

    /**
     * Reads by the player's UUID but writes through Util.getFile(player), so both must resolve to
     * the same file for the change to stick.
     */
    @Override
    public void setMiscLocation(Player player, Location loc) {
        NBTTagCompound entityData = getNBTTagC(player.getUniqueId());
        if (entityData == null) {
            return;
        }
        entityData = setMiscLocation(loc, entityData);
        saveData(entityData, player);
    }

    private static NBTTagCompound setDimension(NBTTagCompound Entity, int dim) {
        Entity.setInt("Dimension", dim);
        return Entity;
    }

    /**
     * Takes the least significant bits first and the most significant second; callers must keep
     * that order or the stored world UUID is wrong.
     */
    private static NBTTagCompound setLocationWorld(NBTTagCompound Entity, long bits, long mostsigbits) {
        Entity.setLong("WorldUUIDLeast", bits);
        Entity.setLong("WorldUUIDMost", mostsigbits);
        return Entity;
    }

    /**
     * Reads lastKnownName from the nested "bukkit" compound of the player data.
     */
    public static String getName(NBTTagCompound Entity) {
        return Entity.getCompound("bukkit").getString("lastKnownName");
    }

    /**
     * Resolves the stored world UUID to a loaded world; the result is whatever Bukkit.getWorld
     * returns for a world that is not loaded.
     */
    public static World getLocationWorld(NBTTagCompound Entity) {
        return Bukkit.getWorld(new UUID(getUUIDWorldMost(Entity), getUUIDWorldLeast(Entity)));
    }

    // Compound
    private static long getUUIDWorldMost(NBTTagCompound Compound) {
        return Compound.getLong("WorldUUIDMost");
    }

    // Compound
    private static long getUUIDWorldLeast(NBTTagCompound Compound) {
        return Compound.getLong("WorldUUIDLeast");
    }

    /**
     * Writes four parts of a location into the compound in turn: world UUID halves, Dimension from
     * the world's environment id, Pos as three doubles and Rotation as yaw then pitch. A Location
     * whose world is null fails on the first step with a NullPointerException.
     */
    public NBTTagCompound setMiscLocation(Location loc, NBTTagCompound entityData) {
        entityData = setLocationWorld(entityData, loc.getWorld().getUID().getLeastSignificantBits(),
            loc.getWorld().getUID().getMostSignificantBits());
        entityData = setDimension(entityData, loc.getWorld().getEnvironment().getId());
        entityData = setLocationPosition(entityData, loc.getX(), loc.getY(), loc.getZ());
        entityData = setLocationView(entityData, loc.getYaw(), loc.getPitch());
        return entityData;
    }

    /**
     * Replaces any existing Pos list with a new list of three doubles in x, y, z order.
     */
    public static NBTTagCompound setLocationPosition(NBTTagCompound entityData, double x, double y, double z) {
        NBTTagList rotation = new NBTTagList();
        rotation.add(NBTTagDouble.a(x));
        rotation.add(NBTTagDouble.a(y));
        rotation.add(NBTTagDouble.a(z));
        entityData.set("Pos", rotation);
        return entityData;
    }

    /**
     * Replaces Rotation with a two-float list, yaw first and pitch second.
     */
    public static NBTTagCompound setLocationView(NBTTagCompound entityData, float yaw, float pitch) {
        NBTTagList rotation = new NBTTagList();
        rotation.add(NBTTagFloat.a(yaw));
        rotation.add(NBTTagFloat.a(pitch));
        entityData.set("Rotation", rotation);
        return entityData;
    }

    /**
     * Overwrites the file with the compressed compound. A null compound writes nothing, and a
     * write error is swallowed, so callers cannot tell whether the save worked.
     */
    public static void saveData(NBTTagCompound entityData, File file) {
        if (entityData == null) {
            return;
        }
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            NBTCompressedStreamTools.a(entityData, fileOutputStream);
        } catch (Exception ex) {
        }
    }

    /**
     * Same as the File overload but takes the target file from the player.
     */
    public void saveData(NBTTagCompound entityData, Player player) {
        if (entityData == null) {
            return;
        }
        try (FileOutputStream fileOutputStream = new FileOutputStream(Util.getFile(player))) {
            NBTCompressedStreamTools.a(entityData, fileOutputStream);
        } catch (Exception ex) {
        }
    }

    /**
     * Removes ActiveEffects from the saved data of the player's file, so this only matters for
     * data on disk, not for effects on a live player.
     */
    @Override
    public void clearPotionEffects(Player player) {
        File file = Util.getFile(player);
        clearPotionEffects(file);
    }

    public void clearPotionEffects(File file) {
        NBTTagCompound entityData = getNBTTagC(file);
        if (entityData == null) {
            return;
        }
        entityData.remove("ActiveEffects");
        saveData(entityData, file);
    }

    /**
     * Adds or updates one potion effect in the saved data file of the player.
     */
    @Override
    public void setPotionEffects(Player player, PotionEffect potionEffect) {
        File file = Util.getFile(player);
        setPotionEffects(potionEffect, file);
    }

    public void setPotionEffects(PotionEffect potionEffect, File file) {
        NBTTagCompound entityData = getNBTTagC(file);
        if (entityData == null) {
            return;
        }

        // Entries are matched by their byte Id against the effect type's numeric id; only the
        // first matching entry is updated.
        NBTTagList potionEffects = entityData.getList("ActiveEffects", 10);

        boolean founded = false;
        // On a match the Ambient, Amplifier, Duration and ShowParticles values are overwritten in
        // place and the loop stops. The Id itself is left as found.
        for (int i = 0; i < potionEffects.size(); ++i) {
            NBTTagCompound potionEffect_ = potionEffects.getCompound(i);

            if (potionEffect_.getByte("Id") != potionEffect.getType().getId()) {
                continue;
            }
            founded = true;

            potionEffect_.setByte("Ambient", (byte) (potionEffect.isAmbient() ? 1 : 0));
            potionEffect_.setByte("Amplifier", (byte) potionEffect.getAmplifier());
            potionEffect_.setInt("Duration", potionEffect.getDuration());
            potionEffect_.setByte("ShowParticles", (byte) (potionEffect.hasParticles() ? 1 : 0));

            potionEffects.a(i, potionEffect_);
            break;
        }
        // No entry had this Id, so a new compound carrying all five values, Id included, is
        // appended to the end of the list.
        if (!founded) {
            NBTTagCompound potionEffect_ = new NBTTagCompound();

            potionEffect_.setByte("Ambient", (byte) (potionEffect.isAmbient() ? 1 : 0));
            potionEffect_.setByte("Amplifier", (byte) potionEffect.getAmplifier());
            potionEffect_.setInt("Duration", potionEffect.getDuration());
            potionEffect_.setByte("Id", (byte) potionEffect.getType().getId());
            potionEffect_.setByte("ShowParticles", (byte) (potionEffect.hasParticles() ? 1 : 0));

            potionEffects.add(potionEffect_);
        }

        // The list is stored back under ActiveEffects before saving so that a newly created list
        // replaces whatever was there.
        entityData.set("ActiveEffects", potionEffects);

        saveData(entityData, file);
    }

    @Override
    public void relightChunk(Chunk chunk) {
    }

    /**
     * Sends the chunk's full map data again to one player only; other viewers and the server state
     * are not changed.
     */
    @Override
    public void resendChunk(Chunk chunk, Player player) {
        ((CraftPlayer) player).getHandle().b.sendPacket(new PacketPlayOutMapChunk(
            ((CraftChunk) chunk).getHandle()));
    }

    /**
     * Tells one player's client to drop the chunk at the given chunk coordinates; the chunk stays
     * loaded on the server.
     */
    @Override
    public void unloadChunk(Chunk chunk, Player player) {
        ((CraftPlayer) player).getHandle().b.sendPacket(new PacketPlayOutUnloadChunk(
            (chunk.getX()), (chunk.getZ())));
    }

    /**
     * Returns a new item with one attribute modifier appended per attribute, keeping any modifiers
     * already on the item. An empty list, or a copy that comes back null, returns the given item
     * unchanged.
     */
    public ItemStack addAttributes(List<Attribute> attributes, ItemStack item) {
        if (attributes.isEmpty()) {
            return item;
        }
        net.minecraft.world.item.ItemStack nmsIs = CraftItemStack.asNMSCopy(item);
        if (nmsIs != null) {

            NBTTagCompound tag = null;
            if (nmsIs.hasTag()) {
                tag = nmsIs.getTag();
            }
            // Covers both an item with no tag and a tag getter that returns null, so there is
            // always a compound to write into.
            if (tag == null) {
                nmsIs.setTag(new NBTTagCompound());
                tag = nmsIs.getTag();
            }

            // Each modifier stores the attribute's full name, its short name, the amount, the
            // operation value and the slot name.
            NBTTagList mods = tag.getList("AttributeModifiers", 10);
            for (Attribute one : attributes) {
                NBTTagCompound newModifier = new NBTTagCompound();
                newModifier.set("AttributeName", NBTTagString.a(one.getType().getFullName()));
                newModifier.set("Name", NBTTagString.a(one.getType().getName()));
                newModifier.set("Amount", NBTTagDouble.a(one.getMod()));
                newModifier.set("Operation", NBTTagInt.a(one.getType().getAction()));
                newModifier.set("Slot", NBTTagString.a(one.getSlot().getName()));
                // A fresh random UUID is made per modifier, so adding the same attribute twice
                // produces two separate entries. Each long half is cast to int, which keeps only
                // its low 32 bits.
                UUID ud = UUID.randomUUID();
                newModifier.set("UUIDLeast", NBTTagInt.a((int) ud.getLeastSignificantBits()));
                newModifier.set("UUIDMost", NBTTagInt.a((int) ud.getMostSignificantBits()));
                mods.add(newModifier);
            }

            tag.set("AttributeModifiers", mods);
            nmsIs.setTag(tag);
            // The change was made on an NMS copy, so the caller must use the returned item; the
            // ItemStack that was passed in is not modified.
            item = CraftItemStack.asBukkitCopy(nmsIs);
            return item;
        }
        return item;
    }

    @Override
    public void updateCollisions(Player player, boolean state, boolean tempUnsafe) {
    }

    /**
     * Sends a scoreboard team packet straight to one player's connection.
     */
    public static void sendPacket(Player player, PacketPlayOutScoreboardTeam packet) {
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        nmsPlayer.b.sendPacket(packet);
    }

    /**
     * Returns the live inventory of a shulker box item's stored block state, or null at the first
     * check that fails: not a shulker material, no meta, meta that is not BlockStateMeta, no block
     * state, or a state that is not a ShulkerBox. Any Throwable also gives null.
     */
    @Override
    public Inventory getShulkerInv(ItemStack item) {
        if (!CMIMaterial.get(item).isShulkerBox()) {
            return null;
        }
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta == null) {
                return null;
            }

            if (!(meta instanceof org.bukkit.inventory.meta.BlockStateMeta)) {
                return null;
            }
            org.bukkit.inventory.meta.BlockStateMeta bsm = (org.bukkit.inventory.meta.BlockStateMeta) meta;
            if (!bsm.hasBlockState()) {
                return null;
            }

            if (bsm.getBlockState() == null) {

                return null;
            }

            if (!(bsm.getBlockState() instanceof org.bukkit.block.ShulkerBox)) {

                return null;
            }

            org.bukkit.block.ShulkerBox shulker = (org.bukkit.block.ShulkerBox) bsm.getBlockState();

            if (shulker.getInventory() == null) {
                return null;
            }

            return shulker.getInventory();
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Block form of the same lookup. It checks the material and then the block state's type, and
     * it calls getState once per check, so each call can return a fresh state snapshot.
     */
    @Override
    public Inventory getShulkerInv(Block b) {
        if (!CMIMaterial.get(b).isShulkerBox()) {
            return null;
        }

        if (!(b.getState() instanceof org.bukkit.block.ShulkerBox)) {
            return null;
        }
        org.bukkit.block.ShulkerBox shulker = (org.bukkit.block.ShulkerBox) b.getState();
        if (shulker.getInventory() == null) {
            return null;
        }
        return shulker.getInventory();
    }

    /**
     * Reads Spigot.ticksLived from the saved data of the given UUID. A null UUID, a missing file
     * or an absent key all give 0, so 0 does not tell a missing value apart from a stored zero.
     */
    @Override
    public int getTickLived(UUID uuid) {
        if (uuid == null) {
            return 0;
        }
        NBTTagCompound tag = getNBTTagC(uuid);
        if (tag == null) {
            return 0;
        }
        if (!tag.hasKey("Spigot.ticksLived")) {
            return 0;
        }

        return tag.getInt("Spigot.ticksLived");
    }

    /**
     * Plays the totem-of-undying revival on a living player without using a totem item. For an
     * EntityPlayer it first records a statistic and fires a criterion trigger with a totem stack,
     * so advancements see it like a real revival.
     */
    @Override
    public void showResurection(Player player) {

        Entity human = ((CraftPlayer) player).getHandle();

        if (human instanceof EntityPlayer) {
            EntityPlayer epl = (EntityPlayer) human;
            epl.b(StatisticList.c.b(Items.sw));
            CriterionTriggers.B.a(epl, CraftItemStack.asNMSCopy(new ItemStack(Material.TOTEM_OF_UNDYING)));
        }

        ((EntityLiving) human).setHealth(1.0F);
        ((EntityLiving) human).removeAllEffects();
        // Each of the three effects is added only when its configured duration is above zero. The
        // value is multiplied by 20 into ticks, so a setting of 5 gives 100 ticks, and each effect
        // uses amplifier 1. The last step broadcasts an entity event byte so nearby clients show
        // the effect.
        if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0) {
            ((EntityLiving) human).addEffect(
                new MobEffect(MobEffects.j_2, 20 * CMI.getInstance().getTotemManager().getRegenerationDuration(), 1));
        }

        if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0) {
            ((EntityLiving) human).addEffect(
                new MobEffect(MobEffects.l_2, 20 * CMI.getInstance().getTotemManager().getFireResistanceDuration(),
                    1));
        }
        if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0) {
            ((EntityLiving) human).addEffect(
                new MobEffect(MobEffects.v_2, 20 * CMI.getInstance().getTotemManager().getAbsorbtionDuration(), 1));
        }
        ((EntityLiving) human).t.broadcastEntityEffect(((EntityLiving) human), (byte) 35);
    }

    /**
     * Sets one NBT value on a live entity by round-tripping its saved data: the entity is saved
     * into a fresh compound, one key is written, and the entity is loaded back. Only String, Short
     * and Byte values are written; any other type leaves the data unchanged before the reload.
     */
    @Override
    public void setEntityTag(org.bukkit.entity.Entity entity, String tag, Object value) {
        net.minecraft.nbt.NBTTagCompound old = new net.minecraft.nbt.NBTTagCompound();
        net.minecraft.world.entity.Entity MCEntity = ((CraftEntity) entity).getHandle();

        // save returns the compound that holds the data; the value is set on that returned
        // reference, while the reload below reads from the compound that was passed in.
        net.minecraft.nbt.NBTTagCompound nbt = MCEntity.save(old);
        if (value instanceof String) {
            nbt.setString(tag, (String) value);
        } else if (value instanceof Short) {
            nbt.setShort(tag, (Short) value);
        } else if (value instanceof Byte) {
            nbt.setByte(tag, (Byte) value);
        }
        MCEntity.load(old);
    }

    /**
     * Works on an NMS copy of the item; a null copy returns null right away, and any exception is
     * printed and also gives null.
     */
    @Override
    public ItemStack removeEnchantNbt(ItemStack item, Enchantment ench) {

        net.minecraft.world.item.ItemStack nmsIs = CraftItemStack.asNMSCopy(item);
        if (nmsIs == null) {
            return null;
        }

        try {
            String key = ench.getKey().toString();

            // Returns null, not the original item, when there is no tag, no "Enchantments" list or
            // no entry whose "id" matches the key ignoring case. Only the first match is removed.
            boolean done = false;

            net.minecraft.nbt.NBTTagCompound tag = nmsIs.getTag();
            if (tag != null) {
                if (tag.hasKey("Enchantments")) {
                    NBTTagList list = tag.getList("Enchantments", 10);
                    for (int i = 0; i < list.size(); ++i) {
                        NBTTagCompound compound = list.getCompound(i);
                        if (!compound.getString("id").equalsIgnoreCase(key)) {
                            continue;
                        }
                        done = true;
                        list.remove(i);
                        break;
                    }

                    if (done) {
                        tag.set("Enchantments", list);
                    }
                }
                // The tag is written back even when nothing matched, but in that case the copy is
                // thrown away because the method returns null below.
                nmsIs.setTag(tag);
            }

            if (!done) {
                return null;
            }

            return CraftItemStack.asBukkitCopy(nmsIs);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a copy of the item with key set to a list of strings. An item without a tag gets a
     * new compound, and an exception gives null.
     */
    @Override
    public ItemStack setNBTList(ItemStack item, String key, List<String> list) {
        net.minecraft.world.item.ItemStack nmsIs = CraftItemStack.asNMSCopy(item);
        if (nmsIs == null) {
            return null;
        }

        try {

            net.minecraft.nbt.NBTTagCompound tag = nmsIs.getTag();
            if (tag == null) {
                tag = new net.minecraft.nbt.NBTTagCompound();
            }

            NBTTagList nbtList = new NBTTagList();

            // A null list removes the key entirely, while an empty list stores an empty list under
            // it, so the two cases give different item data.
            if (list != null) {
                for (String one : list) {
                    nbtList.add(NBTTagString.a(one));
                }
            }
            if (list == null) {
                tag.remove(key);
            } else {
                tag.set(key, nbtList);
            }
            nmsIs.setTag(tag);
            return CraftItemStack.asBukkitCopy(nmsIs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Toggles Bukkit invulnerability; only a null player returns false.
     */
    @Override
    public boolean changeGodMode(Player player, boolean state) {
        if (player == null) {
            return false;
        }
        player.setInvulnerable(state);
        return true;
    }

    @Override
    public boolean getGodMode(Player player) {
        return player.isInvulnerable();
    }

    /**
     * Writes -1 into a handle field; updatePlayerViaPackets calls this one tick after resending
     * the player's state.
     */
    @Override
    public void updateExpBar(Player player) {
        ((CraftPlayer) player).getHandle().cC = -1;
    }

    /**
     * Looks the name up in the server's command map, so the result is whatever the map holds for
     * that name or alias.
     */
    @Override
    public Command getCommand(String cmd) {
        return ((CraftServer) Bukkit.getServer()).getCommandMap().getCommand(cmd);
    }

    /**
     * Builds an invisible, gravity-free marker armor stand for one hologram line. Small stands are
     * shifted to x+0.05, y-0.3, z-0.2 and large ones only to y-0.45, so a line at (10, 64, 10)
     * sits at (10.05, 63.7, 9.8) when small or at y 63.55 when large.
     */
    private static EntityArmorStand createStand(Location l, String name, boolean small) {
        double x = l.getX();
        double z = l.getZ();
        double y = l.getY();

        if (small) {
            x += 0.05;
            z -= 0.2;
            y -= 0.3;
        } else {
            y -= 0.45;
        }

        EntityArmorStand stand = new EntityArmorStand(((CraftWorld) l.getWorld()).getHandle(), x, y, z);
        stand.setInvisible(true);
        stand.setArms(false);
        stand.setMarker(true);
        stand.setNoGravity(true);
        stand.setBasePlate(true);
        stand.setSmall(small);
        // Only the small stand gets an arm pose, since the small form is the one used for lines
        // that show an item.
        if (small) {
            stand.setRightArmPose(new Vector3f(-15, -45, 0));
        }
        // Colour codes are translated before the custom name is set, and fromString's first
        // component is used.
        if (name == null || name.isEmpty()) {
            stand.setCustomNameVisible(false);
        } else {
            stand.setCustomName(CraftChatMessage.fromString(CMIChatColor.translate(name))[0]);

            // The name is shown only when it has visible text both after stripping colour and
            // after removing spaces; a name of only spaces, for example, stays hidden.
            if (!CMIChatColor.stripColor(name).isEmpty() && !name.replace(" ", "").isEmpty()) {
                stand.setCustomNameVisible(true);
            } else {
                stand.setCustomNameVisible(false);
            }
        }
        return stand;
    }

    /**
     * Shows a hologram line to one player using packets alone: spawn, then metadata, then
     * equipment when an item is given. A non-null stack makes a small stand and the line type
     * staticIcon; otherwise the line is plainText.
     */
    @Override
    public CMIDataWatcher spawnHologram(Player player, Location loc, String name, ItemStack stack) {
        EntityArmorStand newStand = createStand(loc, name, stack != null);
        CraftPlayer p = (CraftPlayer) player;

        CMIDataWatcher w = null;
        try {
            // The spawn packet must go first, since the metadata and equipment packets refer to
            // the stand's id, which the client only knows after the spawn.
            PacketPlayOutSpawnEntity spawn = new PacketPlayOutSpawnEntity(newStand, 78);
            p.getHandle().b.sendPacket(spawn);
            try {
                PacketPlayOutEntityMetadata meta = new PacketPlayOutEntityMetadata(newStand.getId(),
                    newStand.getDataWatcher(), false);

                p.getHandle().b.sendPacket(meta);
                // The item is placed in a single equipment slot of the stand, so the client shows
                // it as held.
                if (stack != null) {
                    EnumItemSlot itemSlot = EnumItemSlot.a;
                    List l = Lists.newArrayList();
                    l.add(Pair.of(itemSlot, CraftItemStack.asNMSCopy(stack)));
                    PacketPlayOutEntityEquipment packetEquip = new PacketPlayOutEntityEquipment(newStand.getId(), l);
                    p.getHandle().b.sendPacket(packetEquip);
                }

                // If any send throws, w stays null and null is returned, so callers must handle a
                // missing watcher.
                w = new CMIDataWatcher(newStand.getId(), newStand, stack != null ? CMIHoloLineType.staticIcon : CMIHoloLineType.plainText);

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }

        return w;
    }

    /**
     * Spawns a packet-only invisible entity that one player can click: a size-2 magma cube when
     * slime is true, otherwise an armor stand. The FakeInfo returned links the entity id to the
     * given object and player; null is returned when creation fails.
     */
    @Override
    public FakeInfo spawnClickable(Player player, Location loc, Object object, boolean slime) {
        if (slime) {
            try {

                // The cube is silent, has no AI, no gravity and a hidden name, so it is only there
                // to catch clicks.
                EntitySlime MagmaCube = new EntitySlime(EntityTypes.X,
                    ((CraftWorld) loc.getWorld()).getHandle());
                MagmaCube.setInvisible(true);
                MagmaCube.setNoGravity(true);
                MagmaCube.setNoAI(true);
                MagmaCube.setSize(2, true);
                // The cube is lowered by 0.45 and moved -0.2 on z with zero yaw and pitch, the
                // same z shift that createStand uses for small stands.
                MagmaCube.setLocation((loc.getX()), loc.getY() - 0.45, loc.getZ() - 0.2, 0, 0);

                MagmaCube.setCustomNameVisible(false);
                MagmaCube.setSilent(true);

                PacketPlayOutSpawnEntityLiving mobPacket = new PacketPlayOutSpawnEntityLiving(MagmaCube);
                CraftPlayer p = (CraftPlayer) player;
                p.getHandle().b.sendPacket(mobPacket);
                p.getHandle().b.sendPacket(
                    new PacketPlayOutEntityMetadata(MagmaCube.getId(), MagmaCube.getDataWatcher(), false));
                FakeInfo info = new FakeInfo().setObj(object).setPlayer(player).setId(MagmaCube.getId());
                // Registered under the entity id so that later lookups in
                // PacketHandler.fakeEntities can map that id back to this FakeInfo and its object.
                PacketHandler.fakeEntities.put(MagmaCube.getId(), info);
                return info;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // The stand starts 0.35 below the location and is then sized from the target
                // object.
                EntityArmorStand newStand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(),
                    loc.getY() - 0.35, loc.getZ());
                newStand.setInvisible(true);
                newStand.setArms(false);
                newStand.setNoGravity(true);
                newStand.setBasePlate(false);
                if (object instanceof CMIHologram) {
                    CMIHologram cholo = (CMIHologram) object;
                    // A hologram taller than 1.7 gets a full-size stand moved 0.75 below the
                    // location instead of 0.35; at y 70 that puts it at 69.25. Every other case
                    // uses a small stand.
                    if (cholo.getHeight() > 1.7) {
                        newStand.setSmall(false);
                        newStand.setLocation((loc.getX()), loc.getY() - 0.75, loc.getZ(), 0, 0);
                    } else {
                        newStand.setSmall(true);
                    }

                } else {
                    newStand.setSmall(true);
                }

                newStand.setCustomNameVisible(false);

                PacketPlayOutSpawnEntityLiving mobPacket = new PacketPlayOutSpawnEntityLiving(newStand);
                CraftPlayer p = (CraftPlayer) player;
                p.getHandle().b.sendPacket(mobPacket);
                p.getHandle().b.sendPacket(
                    new PacketPlayOutEntityMetadata(newStand.getId(), newStand.getDataWatcher(), false));

                FakeInfo info = new FakeInfo().setObj(object).setPlayer(player).setId(newStand.getId());
                PacketHandler.fakeEntities.put(newStand.getId(), info);
                return info;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Tells one player's client to destroy the entity with this id; a null id is ignored.
     */
    @Override
    public void removeHologram(Player player, Integer id) {
        if (id == null) {
            return;
        }

        CraftPlayer p = (CraftPlayer) player;

        try {
            PacketPlayOutEntityDestroy destroy = null;

            // On sub-version 0 the packet is built through an int constructor found by reflection.
            // If that constructor is missing, it falls back to the int array form used on other
            // sub-versions.
            if (Version.isCurrentSubEqual(0)) {
                try {
                    Constructor<?> c = PacketPlayOutEntityDestroy.class.getConstructor(int.class);
                    destroy = (PacketPlayOutEntityDestroy) c.newInstance(id);
                } catch (Throwable t) {
                    destroy = new PacketPlayOutEntityDestroy(new int[]{ id });
                }
            } else {
                destroy = new PacketPlayOutEntityDestroy(new int[]{ id });
            }

            if (destroy != null) {
                p.getHandle().b.sendPacket(destroy);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Refreshes a hologram line for one player: it sets name visibility and the custom name on the
     * stored stand, then resends its metadata and main equipment. Watchers whose stand is not an
     * armor stand, such as floating icons, are ignored.
     */
    @Override
    public void updateHologram(Player player, CMIDataWatcher stand, String name, ItemStack stack) {
        if (stand == null || !(stand.getStand() instanceof EntityArmorStand)) {
            return;
        }
        EntityArmorStand ent = (EntityArmorStand) stand.getStand();

        // Uses the same visibility rule as createStand. Unlike createStand, the name below is not
        // passed through colour translation before being set.
        if (name == null || name.isEmpty()) {
            ent.setCustomNameVisible(false);
        } else {
            if (!CMIChatColor.stripColor(name).isEmpty()
                && !name.replace(" ", "").isEmpty()) {
                ent.setCustomNameVisible(true);
            } else {
                ent.setCustomNameVisible(false);
            }
        }

        // The custom name is set whatever the visibility result, so a hidden name still carries
        // the new text.
        ent.setCustomName(CraftChatMessage.fromString(name)[0]);
        PacketPlayOutEntityMetadata meta = new PacketPlayOutEntityMetadata(stand.getId(), ent.getDataWatcher(),
            true);
        CraftPlayer p = (CraftPlayer) player;
        try {
            p.getHandle().b.sendPacket(meta);

            // The equipment packet is always sent, built from the given stack whether or not it is
            // null.
            List l = Lists.newArrayList();
            l.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(stack)));
            PacketPlayOutEntityEquipment packetEquip = new PacketPlayOutEntityEquipment(stand.getId(), (List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>>) l);
            p.getHandle().b.sendPacket(packetEquip);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the four-argument form with glow turned off.
     */
    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack stack) {
        return makeFloatingIcon(player, loc, stack, false);
    }

    /**
     * Shows one item as a motionless dropped-item entity for a single player, sending spawn,
     * metadata and then zero velocity. The returned watcher wraps the item's data watcher rather
     * than the entity and is typed icon, so updateHologram ignores it.
     */
    @Override
    public CMIDataWatcher makeFloatingIcon(Player player, Location loc, ItemStack stack, boolean glow) {

        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();

        EntityItem newItem = new EntityItem(((CraftWorld) loc.getWorld()).getHandle(),
            loc.getX(), loc.getY(), loc.getZ(), CraftItemStack.asNMSCopy(stack));
        // The position is set again after construction, so the item sits exactly at the given
        // point.
        newItem.setPosition(loc.getX(), loc.getY(), loc.getZ());
        newItem.setNoGravity(true);

        if (glow) {
            newItem.setGlowingTag(true);
        }

        // make item frozen in place:
        Vec3D deltaPos = new Vec3D(0, 0, 0);
        // The velocity packet is built now but sent after spawn and metadata, because the client
        // must know the entity before it can apply a velocity to it.
        PacketPlayOutEntityVelocity velocity = new PacketPlayOutEntityVelocity(
            newItem.getId(),
            deltaPos
        );
        // send spawn packet to player:
        PacketPlayOutSpawnEntity spawn = new PacketPlayOutSpawnEntity(newItem);
        entityPlayer.b.sendPacket(spawn);
        PacketPlayOutEntityMetadata meta = new PacketPlayOutEntityMetadata(newItem.getId(),
            newItem.getDataWatcher(), true);
        entityPlayer.b.sendPacket(meta);

        entityPlayer.b.sendPacket(velocity);

        return new CMIDataWatcher(newItem.getId(), newItem.getDataWatcher(), CMIHoloLineType.icon);
    }

    public void playSound(Player player, Location l, Sound sound, float volume, float pitch) {
        ((CraftPlayer) player).playSound(l, sound, volume, pitch);
    }

    /**
     * Removes every textures property from the player's game profile and then resends the player
     * to everyone through updatePlayerViaPackets. Returns false only for a null player.
     */
    @Override
    public boolean clearSkin(Player player) {
        if (player == null) {
            return false;
        }
        GameProfile profile = ((CraftPlayer) player).getProfile();
        if (profile != null) {
            profile.getProperties().removeAll("textures");
        }

        updatePlayerViaPackets(player);

        return true;
    }

    @Override
    public void updatePlayerViaPackets(Player player) {
        CraftPlayer CPlayer = (CraftPlayer) player;
        CMIUser user = CMI.getInstance().getPlayerManager().getUser(player);
        if (user == null) {
            return;
        }

        EntityPlayer tabPlayer = null;
        // A second EntityPlayer is built only to carry the translated tag name in the tab list. It
        // copies the real profile's properties, so skin data stays the same, and it is given the
        // player's entity id.
        if (!user.getTagName().equals(player.getName())) {
            String nameTag = user.getTagName();
            MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
            GameProfile gameprofile = new GameProfile(player.getUniqueId(), CMIChatColor.translate(nameTag));
            gameprofile.getProperties().putAll(CPlayer.getHandle().getProfile().getProperties());
            WorldServer worldServer = server.getWorldServer(CPlayer.getHandle().getSpawnDimension());
            EntityPlayer entityPlayer = new EntityPlayer(server, worldServer, gameprofile);

            ((CraftEntity) entityPlayer.getBukkitEntity()).getHandle().e(player.getEntityId());
            tabPlayer = entityPlayer;
        }

        EntityPlayer nmsPlayer = CPlayer.getHandle();
        int id = player.getEntityId();
        PacketPlayOutPlayerInfo infoRemovePacket = new PacketPlayOutPlayerInfo(
            PacketPlayOutPlayerInfo.EnumPlayerInfoAction.e, nmsPlayer);
        PacketPlayOutPlayerInfo infoAddPacket = null;
        if (tabPlayer != null) {
            infoAddPacket = new PacketPlayOutPlayerInfo(
                PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a,
                tabPlayer);
        } else {
            infoAddPacket = new PacketPlayOutPlayerInfo(
                PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a,
                nmsPlayer);
        }

        PacketPlayOutEntityDestroy entityDestroyPacket = null;
        // If the reflective constructor fails on sub-version 0, the destroy packet stays null, and
        // the check below then skips both destroy and respawn for other viewers.
        if (Version.isCurrentSubEqual(0)) {
            try {
                Constructor<?> c = PacketPlayOutEntityDestroy.class.getConstructor(int.class);
                entityDestroyPacket = (PacketPlayOutEntityDestroy) c.newInstance(id);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else {
            entityDestroyPacket = new PacketPlayOutEntityDestroy(new int[]{ id });
        }

        PacketPlayOutNamedEntitySpawn entitySpawnPacket = new PacketPlayOutNamedEntitySpawn(nmsPlayer);

        // Armor, main hand and off hand are read from the user's inventory and each is paired with
        // its slot constant, so all six equipment slots are sent in one packet.
        List l = Lists.newArrayList();
        l.add(Pair.of(EnumItemSlot.f, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIInventorySlot.Helmet))));
        l.add(Pair.of(EnumItemSlot.e, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIInventorySlot.ChestPlate))));
        l.add(Pair.of(EnumItemSlot.d, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIInventorySlot.Pants))));
        l.add(Pair.of(EnumItemSlot.c, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIInventorySlot.Boots))));
        l.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(user.getItemInHand())));
        l.add(Pair.of(EnumItemSlot.b, CraftItemStack.asNMSCopy(user.getItemInOffHand())));

        PacketPlayOutEntityEquipment ItemPacket = new PacketPlayOutEntityEquipment(player.getEntityId(), (List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>>) l);

        PacketPlayOutEntityMetadata meta = new PacketPlayOutEntityMetadata(id,
            CPlayer.getHandle().getDataWatcher(), true);

        PacketPlayOutAbilities abilities = new PacketPlayOutAbilities(CPlayer.getHandle().getAbilities());

        // The mount packet is built only when the player rides something, so riders stay seated
        // after the respawn.
        PacketPlayOutMount mountPacket = null;
        if (player.getVehicle() != null) {
            mountPacket = new PacketPlayOutMount(((CraftEntity) player.getVehicle()).getHandle());
        }

        WorldServer worldServer = ((CraftWorld) player.getWorld()).getHandle();
        EnumGamemode playerGamemode = EnumGamemode.a;

        // Maps the Bukkit game mode onto the NMS enum; any value that is not listed keeps the
        // starting value, which is the one used for SURVIVAL.
        switch (player.getGameMode()) {
        case ADVENTURE:
            playerGamemode = EnumGamemode.c;
            break;
        case CREATIVE:
            playerGamemode = EnumGamemode.b;
            break;
        case SPECTATOR:
            playerGamemode = EnumGamemode.d;
            break;
        case SURVIVAL:
            playerGamemode = EnumGamemode.a;
            break;
        default:
            break;
        }

        // The held slot is captured now because the respawn resets it on the client; the deferred
        // task sets it back.
        int cSlot = player.getInventory().getHeldItemSlot();

        for (Player p : Bukkit.getOnlinePlayers()) {
            PlayerConnection Connection = ((CraftPlayer) p).getHandle().b;
            // The player's own client cannot be sent a destroy and spawn of itself, so it gets a
            // respawn into the same world and dimension instead, followed by its position.
            if (p == player) {
                boolean isFly = player.isFlying();
                Connection.sendPacket(infoRemovePacket);
                Connection.sendPacket(infoAddPacket);

                Location loc = player.getLocation();

                PacketPlayOutPosition locationPacket = new PacketPlayOutPosition(loc.getX(), loc.getY(), loc.getZ(),
                    loc.getYaw(), loc.getPitch(), new HashSet(), 0, false);

                DimensionManager worldDimension = worldServer.getDimensionManager();

                ResourceKey dimensionKey = worldServer.getDimensionKey();
                // The respawn keeps the current dimension and uses the same game mode for both the
                // current and previous values, so the client reloads the player in place.
                PacketPlayOutRespawn respawnPacket = new PacketPlayOutRespawn(worldDimension, dimensionKey, 0,
                    playerGamemode, playerGamemode, false, false, false);

                Connection.sendPacket(respawnPacket);
                Connection.sendPacket(locationPacket);

                // Active effects, health and hunger are sent again because the respawn clears them
                // on the client.
                Collection<MobEffect> effects = nmsPlayer.getEffects();
                for (MobEffect one : effects) {
                    PacketPlayOutEntityEffect effect = new PacketPlayOutEntityEffect(id, one);
                    Connection.sendPacket(effect);
                }

                PacketPlayOutUpdateHealth health = new PacketPlayOutUpdateHealth((float) player.getHealth(),
                    player.getFoodLevel(), player.getSaturation());
                Connection.sendPacket(health);

                if (mountPacket != null) {
                    Connection.sendPacket(mountPacket);
                }

                Connection.sendPacket(meta);
                Connection.sendPacket(abilities);

                // Runs one tick later so flight, exp bar, op status and held slot are reapplied
                // after the client has handled the respawn. isFly is captured before the packets,
                // because the respawn can clear the flying state.
                Bukkit.getScheduler().runTask(CMI.getInstance(), new Runnable() {
                    @Override
                    public void run() {
                        if (isFly) {
                            player.setAllowFlight(true);
                            player.setFlying(true);
                        }

                        updateExpBar(player);
                        if (player.isOp()) {
                            ((CraftServer) Bukkit.getServer()).getHandle().addOp(CPlayer.getProfile());
                            CPlayer.recalculatePermissions();
                        }
                        player.getInventory().setHeldItemSlot(cSlot);
                    }
                });
            } else {
                // Viewers that have this player hidden get no packets at all, so the player stays
                // hidden from them.
                if (!p.canSee(player)) {
                    continue;
                }

                Connection.sendPacket(infoRemovePacket);
                Connection.sendPacket(infoAddPacket);

                // The entity is only destroyed and spawned again for viewers closer than the
                // world's player tracking range; viewers farther away only get the tab entry swap,
                // mount and metadata.
                if (CMI.getInstance().getUtilManager().getDistance(p.getLocation(),
                    player.getLocation()) < CMI.getInstance().getUtilManager().getPlayerTrackingRange(
                        player.getWorld()) && entityDestroyPacket != null) {
                    Connection.sendPacket(entityDestroyPacket);
                    Connection.sendPacket(entitySpawnPacket);
                }

                if (mountPacket != null) {
                    Connection.sendPacket(mountPacket);
                }

                Connection.sendPacket(meta);
                // Equipment is sent one tick after the spawn so it arrives after the client has
                // created the spawned entity.
                Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(CMI.getInstance(), new Runnable() {
                    @Override
                    public void run() {
                        Connection.sendPacket(ItemPacket);
                    }
                }, 1);
            }
        }
    }

    /**
     * Registers an advancement from JSON under the given key unless an advancement with that key
     * already exists. The JSON is parsed into an element, its "advancement" object is taken, and
     * that object is deserialized with a loot context tied to the key.
     */
    public void loadAdvancement(NamespacedKey key, String json) {

        if (Bukkit.getAdvancement(key) != null) {
            return;
        }

        MinecraftKey nmsKey = CraftNamespacedKey.toMinecraft(key);
        JsonObject obj = ChatDeserializer.m(
            AdvancementDataWorld.b.fromJson(json, JsonElement.class), "advancement");

        Advancement.SerializedAdvancement advancement = Advancement.SerializedAdvancement.a(obj,
            new LootDeserializationContext(nmsKey, MinecraftServer.getServer().getLootPredicateManager()));
        // A null result registers nothing. Otherwise a one-entry map is added to the server's
        // advancement registry.
        if (advancement != null) {
            MinecraftServer.getServer().getAdvancementData().c.a(Maps
                .newHashMap(Collections.singletonMap(nmsKey, advancement)));
        }
    }

    /**
     * Removes the advancement through Bukkit first and then also from the server registry map
     * directly. Any Exception or Error in the second step is printed.
     */
    @SuppressWarnings("rawtypes")
    public void removeAdvancement(CMIAdvancement advancement) {
        Bukkit.getUnsafe().removeAdvancement(advancement.getId());
        try {
            Advancements advancements = ((CraftServer) Bukkit.getServer()).getServer().getAdvancementData().c;

            Iterator<Entry<MinecraftKey, Advancement>> iterator = advancements.b.entrySet().iterator();

            while (iterator.hasNext()) {
                Entry<MinecraftKey, Advancement> one = iterator.next();
                // Entries are matched by the key part of their name against the advancement id's
                // key in lower case. Only the first match is removed.
                if (!one.getValue().getName().getKey().equals(advancement.getId().getKey().toLowerCase())) {
                    continue;
                }

                advancements.b.remove(one.getKey());
                // The loop stops right after remove, so the iterator is never advanced over a map
                // changed outside it.
                break;
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    /**
     * The effect name picks the particle. Amount 0 and speed 1 are the values used for coloured
     * particles, and the AWT colour becomes a Bukkit colour.
     */
    @Override
    public void playEffect(Player player, Location location, Effect effect, Color color) {
        CMIParticle particle = CMIParticle.getCMIParticle(effect.name());

        CMIEffect cEffect = new CMIEffect(particle);
        cEffect.setAmount(0);
        cEffect.setSpeed(1);
        // fromBGR is given blue, green and red in that order, so the channels keep their meaning:
        // pure red (255, 0, 0) becomes fromBGR(0, 0, 255), which is still red.
        cEffect.setColor(org.bukkit.Color.fromBGR(color.getBlue(), color.getGreen(), color.getRed()));

        playEffect(player, location, cEffect);
    }

    /**
     * Looks the particle up by the effect's name and wraps the offsets, speed and amount in a
     * CMIEffect.
     */
    @Override
    public void playEffect(Player player, Location location, Effect effect, float offsetX, float offsetY, float offsetZ, float speed, int amount) {
        CMIParticle particle = CMIParticle.getCMIParticle(effect.name());

        CMIEffect cEffect = new CMIEffect(particle);
        cEffect.setAmount(amount);
        cEffect.setOffset(new Vector(offsetX, offsetY, offsetZ));
        cEffect.setSpeed(speed);

        playEffect(player, location, cEffect);
    }

    @Override
    public void playEffect(Player player, Location location, CMIParticle particle, float offsetX, float offsetY, float offsetZ, float speed, int amount) {
        CMIEffect cEffect = new CMIEffect(particle);
        cEffect.setAmount(amount);
        cEffect.setOffset(new Vector(offsetX, offsetY, offsetZ));
        cEffect.setSpeed(speed);

        playEffect(player, location, cEffect);
    }

    /**
     * Sends one particle packet to one player. Nothing is sent when the player is null or offline,
     * the location or its world is null, the effect has no particle, the CMI particle is not a
     * real particle, or it has no Bukkit particle.
     */
    @Override
    public void playEffect(Player player, Location location, CMIEffect effect) {
        if (player == null || !player.isOnline() || location == null
            || effect == null || location.getWorld() == null) {
            return;
        }

        CMIParticle cmiParticle = effect.getParticle();
        if (cmiParticle == null) {
            return;
        }
        
        if (!cmiParticle.isParticle()) {
            return;
        }

        Particle particle = cmiParticle.getParticle();
        if (particle == null) {
            return;
        }
        
        DustOptions options = null;

        // Only REDSTONE gets dust options, built from the effect's colour and size; every other
        // particle passes null options.
        if (particle.equals(Particle.REDSTONE)) {
            options = new DustOptions(effect.getColor(), effect.getSize());
        }

        PacketPlayOutWorldParticles packetParticle = new PacketPlayOutWorldParticles(CraftParticle.toNMS(particle, options),
            true,
            (location.getX()),
            (location.getY()),
            (location.getZ()),
            (float) effect.getOffset().getX(),
            (float) effect.getOffset().getY(),
            (float) effect.getOffset().getZ(),
            effect.getSpeed(),
            effect.getAmount());

        CraftPlayer CPlayer = (CraftPlayer) player;
        // The packet is built before these checks, but it is sent only when the connection field
        // is set and the player is in the location's world.
        if (CPlayer.getHandle().b == null) {
            return;
        }
        
        if (!location.getWorld().equals(CPlayer.getWorld())) {
            return;
        }
        
        CPlayer.getHandle().b.sendPacket(packetParticle);
    }

    /**
     * Teleports a player and reports whether it was tried. It returns false for a dead or removed
     * player, a missing connection, or a player that has passengers.
     */
    @Override
    public boolean forceTeleport(Player player, Location loc) {
        CraftPlayer CThisPlayer = (CraftPlayer) player;
        EntityPlayer thisPlayer = CThisPlayer.getHandle();
        if (thisPlayer.getHealth() == 0.0F || thisPlayer.isRemoved()) {
            return false;
        }

        if (thisPlayer.b == null) {
            return false;
        }

        if (thisPlayer.isVehicle()) {
            return false;
        }

        // The player is dismounted before the move, since only a player without passengers gets
        // here.
        thisPlayer.stopRiding();
        WorldServer world = loc.getWorld() == null ? null : ((CraftWorld) loc.getWorld()).getHandle();

        org.bukkit.World bworld = loc.getWorld();
        // A location with no world sends the player to the server's first world.
        WorldServer exitWorld = (bworld == null) ? ((CraftWorld) Bukkit.getWorlds().get(0)).getHandle()
            : ((CraftWorld) bworld).getHandle();

        // When the two compared handle fields differ, the open inventory is closed before the
        // teleport.
        if (((CraftPlayer) player).getHandle().bV != ((CraftPlayer) player).getHandle().bU) {
            ((CraftPlayer) player).getHandle().closeInventory();
        }

        // Within the same world the connection teleports the player directly; otherwise the player
        // list moves the player to the other world at the given location.
        if (((CraftWorld) player.getLocation().getWorld()).getHandle() == exitWorld) {
            thisPlayer.b.teleport(loc);
        } else {
            ((CraftServer) Bukkit.getServer()).getHandle().moveToWorld(thisPlayer, exitWorld, true, loc, true);
        }

        return true;
    }

    /**
     * Returns the block's state properties keyed by BlockStateType. Properties whose names
     * BlockStateType does not know are skipped, and if both reflective lookups fail, an empty map
     * is returned after both errors are printed.
     */
    public HashMap<BlockStateType, String> getBlockStates(Block block) {
        HashMap<BlockStateType, String> states = new HashMap<BlockStateType, String>();

        try {
            IBlockData blockData = ((CraftBlockData) block.getBlockData()).getState();

            // The state map is fetched by reflection, first through getStateMap and then, in the
            // catch below, through a method named b, so either naming of that method works.
            Set<Entry<IBlockState<?>, Comparable<?>>> set = ((ImmutableMap<IBlockState<?>, Comparable<?>>) blockData.getClass().getMethod("getStateMap")
                .invoke(blockData)).entrySet();

            for (Entry<IBlockState<?>, Comparable<?>> entry : set) {
                BlockStateType type = BlockStateType.getByName(entry.getKey().getName());
                if (type == null)
                    continue;
                states.put(type, entry.getValue().toString());
            }
        } catch (Exception e) {
            try {
                IBlockData blockData = ((CraftBlockData) block.getBlockData()).getState();

                Set<Entry<IBlockState<?>, Comparable<?>>> set = ((Map<IBlockState<?>, Comparable<?>>) blockData.getClass().getMethod("b")
                    .invoke(blockData)).entrySet();

                for (Entry<IBlockState<?>, Comparable<?>> entry : set) {
                    BlockStateType type = BlockStateType.getByName(entry.getKey().getName());
                    if (type == null)
                        continue;
                    states.put(type, entry.getValue().toString());
                }
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
                | SecurityException e1) {
                e.printStackTrace();
                e1.printStackTrace();
            }
        }

        return states;
    }

    /**
     * Fills the hit box's min and max with the block's collision bounds. The pair min (1, 1, 1)
     * and max (0, 0, 0), where min lies above max, marks a block with no box. A NoSuchMethodError
     * leaves the box as passed.
     */
    @Override
    public CMIHitBox getBlockHitBox(CMIHitBox rg) {
        try {
            Block block = rg.getBlock();
            if (block == null) {
                return rg;
            }

            BlockPosition pos = new BlockPosition(block.getX(), block.getY(), block.getZ());
            WorldServer ws = ((CraftWorld) block.getWorld()).getHandle();

            // Shifting by 4 turns a block coordinate into a chunk coordinate: x = -5 gives -5 >> 4
            // = -1.
            ChunkSnapshot cs = block.getWorld().getEmptyChunkSnapshot(block.getX() >> 4, block.getZ() >> 4, false, false);
            // Java's % keeps the sign, so negative coordinates are moved into 0 to 15: x = -5
            // gives -5 % 16 = -5, then 16 + -5 = 11.
            int rx = block.getX() % 16;
            if (rx < 0)
                rx = 16 + rx;
            int rz = block.getZ() % 16;
            if (rz < 0)
                rz = 16 + rz;
            // The material is read from a chunk snapshot built with getEmptyChunkSnapshot; when
            // that reads as air, the no-box marker is set and the collision shape is never looked
            // up.
            if (CMIMaterial.isAir(cs.getBlockType(rx, block.getY(), rz))) {
                rg.setMin(new Vector(1, 1, 1));
                rg.setMax(new Vector(0, 0, 0));
            } else {
                try {
                    VoxelShape collisionShape = ws.getType(pos).getCollisionShape(ws, pos);

                    // An empty collision shape, such as for blocks that can be walked through,
                    // also gets the no-box marker.
                    if (!collisionShape.isEmpty()) {
                        AxisAlignedBB box = collisionShape.getBoundingBox();

                        rg.setMin(new Vector(box.a(EnumDirection.EnumAxis.a), box.a(EnumDirection.EnumAxis.b), box.a(EnumDirection.EnumAxis.c)));
                        rg.setMax(new Vector(box.b(EnumDirection.EnumAxis.a), box.b(EnumDirection.EnumAxis.b), box.b(EnumDirection.EnumAxis.c)));
                    } else {
                        rg.setMin(new Vector(1, 1, 1));
                        rg.setMax(new Vector(0, 0, 0));
                    }
                } catch (Exception e) {
                    // If the collision shape call throws, the box is read by reflection through
                    // methods named g and a. When that also fails, both errors are printed and the
                    // box keeps its old values.
                    try {
                        IBlockData bb = ws.getType(pos);

                        Object rem = bb.getClass().getMethod("g", ws.getClass(), pos.getClass()).invoke(bb, ws, pos);
                        AxisAlignedBB box = (AxisAlignedBB) rem.getClass().getMethod("a").invoke(rem);
                        rg.setMin(new Vector(box.a(EnumDirection.EnumAxis.a), box.a(EnumDirection.EnumAxis.b), box.a(EnumDirection.EnumAxis.c)));
                        rg.setMax(new Vector(box.b(EnumDirection.EnumAxis.a), box.b(EnumDirection.EnumAxis.b), box.b(EnumDirection.EnumAxis.c)));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        e.printStackTrace();
                    }
                }
            }
        } catch (NoSuchMethodError e) {
        }

        return rg;
    }

    /**
     * Copies the entity's bounding box into the hit box. A NoSuchMethodError leaves the box as
     * passed.
     */
    @Override
    public CMIHitBox getEntityHitBox(CMIHitBox rg) {
        try {
            org.bukkit.entity.Entity entity = rg.getEntity();
            // A missing entity gets the same no-box marker as an empty block.
            if (entity == null) {
                rg.setMin(new Vector(1, 1, 1));
                rg.setMax(new Vector(0, 0, 0));
                return rg;
            }

            Entity en = ((CraftEntity) entity).getHandle();

            AxisAlignedBB box = en.getBoundingBox();
            rg.setMin(new Vector(box.a, box.b, box.c));
            rg.setMax(new Vector(box.d, box.e, box.f));
        } catch (NoSuchMethodError e) {
        }

        return rg;

    }

    /**
     * Returns the block the player looks at within a given range, including liquids when invU is
     * true. A null player gives null.
     */
    @Override
    public Block getBlockLookingAt(Player player, int distance, boolean invU) {

        if (player == null) {
            return null;
        }

        RayTraceResult rtr = null;

        // The range is kept between 1 and 120, so 0 becomes 1 and 200 becomes 120.
        if (distance < 1)
            distance = 1;
        if (distance > 120)
            distance = 120;

        Block target = null;

        // The trace starts at eye height above the player's feet and runs along the view direction
        // scaled to the range.
        Location eye = player.getLocation().clone().add(0.0, player.getEyeHeight(), 0.0);
        Vector direction = eye.getDirection().normalize().multiply(distance);

        rtr = ((CraftWorld) player.getWorld()).rayTraceBlocks(eye, direction, distance, invU ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);

        // When the ray hits nothing, getTargetBlock with a null transparent set is used instead,
        // so the result may be a block past a miss rather than null.
        if (rtr == null) {
            target = player.getTargetBlock((Set<Material>) null, distance);
        } else {
            target = rtr.getHitBlock();
        }
        return target;
    }

    /**
     * Runs an NMS block ray trace between two vectors in the given world and returns the hit block
     * or null. invU chooses whether liquids count as hits.
     */
    @Override
    public Block getBlockLookingAt(World world, Vector start, Vector direction, boolean invU) {
        try {
            CraftWorld cworld = (CraftWorld) world;
            WorldServer worldServer = cworld.getHandle();

            RayTrace lc = new RayTrace(
                new Vec3D(start.getX(), start.getY(), start.getZ()),
                new Vec3D(direction.getX(), direction.getY(), direction.getZ()),
                RayTrace.BlockCollisionOption.a, invU ? RayTrace.FluidCollisionOption.c : RayTrace.FluidCollisionOption.a, null);

            RayTraceResult ray = CraftRayTraceResult.fromNMS(cworld, worldServer.rayTrace(lc));
            return ray == null ? null : ray.getHitBlock();
        } catch (Throwable e) {
            // Any failure returns null; only the first one across all calls is printed, through
            // the informed field.
            if (!informed) {
                informed = true;
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Builds a fake EntityPlayer for sorting the tab list, showing the user's display name, and
     * returns it as Object for sendPacketsForTablistSort. It is given the real player's entity id.
     */
    public Object createFakeEntityForTablist(Player player, String nameTag) {
        CMIUser user = CMI.getInstance().getPlayerManager().getUser(player);
        MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
        WorldServer world = server.getWorlds().iterator().next();
        // The UUID is derived from the name tag's bytes, so the same tag always gives the same
        // UUID and a repeated call makes the same tab identity.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(nameTag.getBytes()), nameTag);
        EntityPlayer fakePlayer = new EntityPlayer(server, world, profile);
        fakePlayer.getBukkitEntity().getHandle().e(player.getEntityId());

        try {
            // The display name is translated for colours; a lookup failure is printed and the
            // default list name is kept.
            fakePlayer.listName = new ChatComponentText(CMIChatColor.translate(user.getDisplayName()));
        } catch (IllegalArgumentException | SecurityException e) {
            e.printStackTrace();
        }
        return fakePlayer;
    }

    /**
     * Sends player one a player-info packet for the fake entity from createFakeEntityForTablist,
     * using the action named infoRemovePacket in updatePlayerViaPackets. fake must be an
     * EntityPlayer or the cast fails.
     */
    public void sendPacketsForTablistSort(Player one, Player two, Object fake) {

        PacketPlayOutPlayerInfo infoRemovePacket = new PacketPlayOutPlayerInfo(
            PacketPlayOutPlayerInfo.EnumPlayerInfoAction.e,
            (EntityPlayer) fake);
        ((CraftPlayer) one).getHandle().b.sendPacket(infoRemovePacket);

        // Only when one can see two is a second packet sent, using the same action as
        // infoAddPacket in updatePlayerViaPackets, so hidden players get no new tab entry.
        if (one.canSee(two)) {
            PacketPlayOutPlayerInfo infoRemovePacket2 = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a,
                (EntityPlayer) fake);
            ((CraftPlayer) one).getHandle().b.sendPacket(infoRemovePacket2);
        }

    }
}
