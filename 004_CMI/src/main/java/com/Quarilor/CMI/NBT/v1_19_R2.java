/*
 * Adapts the plugin's NMS interface to one build of the server internals. One group of methods
 * works on offline player data: getNBTTagC reads a compressed NBT compound, a setter changes it in
 * place and returns it, and saveData writes it back, so an unreadable file turns the whole chain
 * into a no-op. Another group builds entities in memory (armor stands, slimes, item entities,
 * detached players) and hands their spawn, metadata and equipment packets to one player's
 * connection. The entity id read from each such object is the id later update and remove calls
 * take. Many methods catch failures and return null, false or nothing.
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
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.datafixers.util.Pair;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Effects.CMIEffect;
import net.Quarilor.CMILib.Effects.CMIEffectManager.CMIParticle;
import net.Quarilor.CMILib.Effects.CMIEffectManager.CMIParticleDataType;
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
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.chat.ChatComponentText;
import net.minecraft.network.protocol.EnumProtocolDirection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity;
import net.minecraft.network.protocol.game.PacketPlayOutMapChunk;
import net.minecraft.network.protocol.game.PacketPlayOutPlayerInfo;
import net.minecraft.network.protocol.game.PacketPlayOutScoreboardTeam;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.protocol.game.PacketPlayOutUnloadChunk;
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
import org.bukkit.Particle.DustOptions;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.craftbukkit.v1_19_R2.CraftChunk;
import org.bukkit.craftbukkit.v1_19_R2.CraftParticle;
import org.bukkit.craftbukkit.v1_19_R2.CraftServer;
import org.bukkit.craftbukkit.v1_19_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_19_R2.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_19_R2.util.CraftNamespacedKey;
import org.bukkit.craftbukkit.v1_19_R2.util.CraftRayTraceResult;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class v1_19_R2 implements NMS {

    @Override
    public Player getPlayer(CMIUser u) {
        try {
            if (u.isFakeAccount())
                return null;

            // The data file is checked before any server object is built, so a user with no saved
            // data causes no allocation. canRead is also false for a file that does not exist.
            File file = Util.getFile(u.getUniqueId());
            if (!file.canRead() || !file.exists())
                return null;

            MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
            GameProfile GP = new GameProfile(u.getUniqueId(), u.getName(false));

            // next() throws if the iterable is empty, and the Throwable catch below turns that
            // into a null return.
            WorldServer worldServer = server.E().iterator().next();

            EntityPlayer ep = new EntityPlayer(server, worldServer, GP);
            Player target = ep.getBukkitEntity();
            if (target == null)
                return null;
            // loadData fills the wrapper from the player's saved file. The checks above make sure
            // that file exists before this call.
            target.loadData();
            return target;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Player createFakeOperator() {
        try {
            GameProfile GP = new GameProfile(CMI.getInstance().getPlayerManager().getFakeUserUUID(), CMI.getInstance().getPlayerManager().getFakeUserName());
            MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
            WorldServer worldServer = server.E().iterator().next();
            EntityPlayer ep = new EntityPlayer(server, worldServer, GP);
            // The connection is assigned before getBukkitEntity and setOp, so the Bukkit wrapper
            // already sees a player with a connection.
            ep.b = new PlayerConnection(server, new NetworkManager(EnumProtocolDirection.a), ep);
            ep.b.b.n = new InetSocketAddress("127.0.0.1", 25566);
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

            // Returns before any change for a null or online player, so a player with a live
            // session is never touched.
            if (target == null || target.isOnline())
                return;
            EntityPlayer ep = ((CraftPlayer) target).getHandle();
            if (ep == null)
                return;
            // Without a world there is nothing to remove the entity from, so the method stops
            // before touching the player list or scoreboard.
            WorldServer worldServer = ep.y();
            if (worldServer == null)
                return;
            worldServer.a(ep, Entity.RemovalReason.c);
            ep.N().a();
            PlayerList t = ((MinecraftServer) ((CraftServer) Bukkit.getServer()).getServer()).ab();

            // On the first sub version the player list field has a different name
            if (Version.isCurrentSubEqual(0)) {
                // Class.getField finds public fields only and throws NoSuchFieldException
                // otherwise. The empty catch at the end absorbs that, and the scoreboard removal
                // is skipped with it.
                List<EntityPlayer> list = (List<EntityPlayer>) t.getClass().getField("j").get(t);
                list.remove(ep);
            } else {
                t.k.remove(ep);
            }

            ((CraftServer) Bukkit.getServer()).getScoreboardManager().removePlayer(ep.getBukkitEntity());
        } catch (Throwable e) {
        }
    }

    /**
     * Reads a compressed NBT compound from the given file. A missing file makes the
     * FileInputStream constructor throw, so it yields null like any other failure. The stream is
     * closed by try-with-resources on every path.
     */
    public NBTTagCompound getNBTTagC(File file) {
        try (FileInputStream fileinputstream = new FileInputStream(file)) {
            NBTTagCompound NBTTagCompound = NBTCompressedStreamTools.a(fileinputstream);
            return NBTTagCompound;
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Same read as the File overload, but the file comes from Util.getFile(uuid) and existence is
     * checked first. It catches Exception only, so an Error thrown while reading propagates,
     * whereas the File overload returns null for any Throwable.
     */
    public NBTTagCompound getNBTTagC(UUID uuid) {
        File f = Util.getFile(uuid);
        if (!f.exists())
            return null;
        try (FileInputStream fileinputstream = new FileInputStream(f)) {
            NBTTagCompound NBTTagCompound = NBTCompressedStreamTools.a(fileinputstream);
            return NBTTagCompound;

        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getWorldName(File f) {
        // Null here means the file could not be read. The UUID below is rebuilt from the two long
        // halves stored under WorldUUIDMost and WorldUUIDLeast, and the name lookup is left to the
        // util manager.
        NBTTagCompound nbt = getNBTTagC(f);
        if (nbt == null)
            return null;
        UUID u = new UUID(getUUIDWorldMost(nbt), getUUIDWorldLeast(nbt));

        return CMI.getInstance().getUtilManager().getWorldName(u);
    }

    @Override
    public void setMiscLocation(File f, Location loc) {
        // Reads the file, rewrites the world, dimension, position and rotation entries, and writes
        // the same compound back to the same file. An unreadable file leaves it untouched.
        NBTTagCompound nbt = getNBTTagC(f);
        if (nbt == null)
            return;
        saveData(setMiscLocation(loc, nbt), f);
    }

    @Override
    public void setMiscLocation(Player p, Location loc) {
        NBTTagCompound nbt = getNBTTagC((UUID) p.getUniqueId());
        if (nbt == null)
            return;
        // The read resolved the file through the UUID overload of Util.getFile, and this write
        // resolves it through the Player overload of saveData.
        saveData(setMiscLocation(loc, nbt), p);
    }

    /**
     * Stores the environment id as an int under Dimension and returns the same compound so the
     * calls in setMiscLocation can be nested.
     */
    private static NBTTagCompound setDimension(NBTTagCompound nbt, int Dimension) {
        nbt.a("Dimension", Dimension);
        return nbt;
    }

    /**
     * Parameter order is least then most. setMiscLocation passes getLeastSignificantBits first to
     * match.
     */
    private static NBTTagCompound setLocationWorld(NBTTagCompound nbt, long UUIDLeast, long UUIDMost) {
        nbt.a("WorldUUIDLeast", UUIDLeast);
        nbt.a("WorldUUIDMost", UUIDMost);
        return nbt;
    }

    /**
     * The name is read from the lastKnownName entry of the child compound stored under the bukkit
     * key.
     */
    public static String getName(NBTTagCompound nbt) {
        NBTTagCompound bukkit = nbt.p("bukkit");
        return bukkit.l("lastKnownName");
    }

    /**
     * Bukkit.getWorld returns null when no loaded world has the rebuilt UUID, so callers get null
     * for a world that is unloaded or has been removed.
     */
    public static World getLocationWorld(NBTTagCompound nbt) {
        return Bukkit.getWorld(new UUID(getUUIDWorldMost(nbt), getUUIDWorldLeast(nbt)));
    }

    private static long getUUIDWorldMost(NBTTagCompound nbt) {
        return nbt.i("WorldUUIDMost");
    }

    private static long getUUIDWorldLeast(NBTTagCompound nbt) {
        return nbt.i("WorldUUIDLeast");
    }

    /**
     * The nested calls run from the inside out: the world UUID halves first, then Dimension from
     * the environment id, then Pos, then Rotation. Each helper returns the compound it was given,
     * so the result is nbt itself, changed in place. For example, x 10.5, y 64, z -3, yaw 90,
     * pitch 0 gives Pos [10.5, 64.0, -3.0] and Rotation [90.0, 0.0]. A location whose world is
     * null throws a NullPointerException, which the setMiscLocation callers above do not catch.
     */
    public NBTTagCompound setMiscLocation(Location loc, NBTTagCompound nbt) {
        return setLocationView(setLocationPosition(setDimension(setLocationWorld(nbt, loc.getWorld().getUID().getLeastSignificantBits(), loc.getWorld().getUID().getMostSignificantBits()), loc.getWorld().getEnvironment().getId()), loc
                .getX(), loc.getY(), loc.getZ()), loc.getYaw(), loc.getPitch());
    }

    /**
     * Pos is a three-element list of doubles in X, Y, Z order. A new list is built on each call,
     * so earlier list objects are not reused.
     */
    public static NBTTagCompound setLocationPosition(NBTTagCompound nbt, double X, double Y, double Z) {
        NBTTagList nbtlistpos = new NBTTagList();
        nbtlistpos.add(NBTTagDouble.a(X));
        nbtlistpos.add(NBTTagDouble.a(Y));
        nbtlistpos.add(NBTTagDouble.a(Z));
        nbt.a("Pos", nbtlistpos);
        return nbt;
    }

    /**
     * Rotation holds two floats, yaw first and pitch second.
     */
    public static NBTTagCompound setLocationView(NBTTagCompound nbt, float yaw, float pitch) {
        NBTTagList nbtlistx = new NBTTagList();
        nbtlistx.add(NBTTagFloat.a(yaw));
        nbtlistx.add(NBTTagFloat.a(pitch));
        nbt.a("Rotation", nbtlistx);
        return nbt;
    }

    /**
     * A null compound writes nothing. Otherwise the file is opened for writing, which truncates
     * it, and the compressed compound is written. Every exception is swallowed, so callers cannot
     * tell whether the write happened.
     */
    public static void saveData(NBTTagCompound nbt, File f) {
        try {
            if (nbt == null)
                return;
            try (FileOutputStream fileoutputstream = new FileOutputStream(f)) {
                NBTCompressedStreamTools.a(nbt, fileoutputstream);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Works like the static File variant, except the target file comes from Util.getFile(p).
     * Exceptions are swallowed here as well.
     */
    public void saveData(NBTTagCompound nbt, Player p) {
        try {
            if (nbt == null)
                return;
            try (FileOutputStream fileoutputstream = new FileOutputStream(Util.getFile(p))) {
                NBTCompressedStreamTools.a(nbt, fileoutputstream);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void clearPotionEffects(Player p) {
        File f = Util.getFile(p);
        clearPotionEffects(f);
    }

    public void clearPotionEffects(File f) {
        NBTTagCompound nbt = getNBTTagC(f);
        if (nbt == null)
            return;
        // ActiveEffects is the only entry touched before the compound is written back through
        // saveData.
        nbt.r("ActiveEffects");
        saveData(nbt, f);
    }

    @Override
    public void setPotionEffects(Player p, PotionEffect effect) {
        File f = Util.getFile(p);
        setPotionEffects(effect, f);
    }

    /**
     * In the stored ActiveEffects list, updates the first entry whose Id equals the effect type's
     * id, or appends a new entry when none matches, then saves the file. For example, with a list
     * holding an entry with Id 1 and an effect of type id 1, amplifier 2 and duration 600, that
     * entry gets Amplifier 2 and Duration 600. If the list only held Id 5, a new compound with Id
     * 1 is added.
     */
    public void setPotionEffects(PotionEffect effect, File f) {
        NBTTagCompound nbt = getNBTTagC(f);
        if (nbt == null)
            return;

        // 10 is the NBT type id for compound tags, so the list holds one compound per effect.
        NBTTagList nbtlist = nbt.c("ActiveEffects", 10);

        boolean done = false;

        for (int i = 0; i < nbtlist.size(); ++i) {
            NBTTagCompound nbttagcompound = nbtlist.a(i);
            if (nbttagcompound.f("Id") != effect.getType().getId())
                continue;
            done = true;
            // The byte casts keep only the low 8 bits. An amplifier of 300 is stored as 44, and
            // type ids above 127 become negative bytes.
            nbttagcompound.a("Ambient", (byte) (effect.isAmbient() ? 1 : 0));
            nbttagcompound.a("Amplifier", (byte) effect.getAmplifier());
            nbttagcompound.a("Duration", effect.getDuration());
            nbttagcompound.a("ShowParticles", (byte) (effect.hasParticles() ? 1 : 0));
            nbtlist.a(i, nbttagcompound);
            // The break stops after the first match, so a later entry with the same Id is left as
            // it was.
            break;
        }

        if (!done) {
            NBTTagCompound nbttagcompound = new NBTTagCompound();
            nbttagcompound.a("Ambient", (byte) (effect.isAmbient() ? 1 : 0));
            nbttagcompound.a("Amplifier", (byte) effect.getAmplifier());
            nbttagcompound.a("Duration", effect.getDuration());
            // Only newly appended entries get an Id. Matched entries keep the Id they already had.
            nbttagcompound.a("Id", (byte) effect.getType().getId());
            nbttagcompound.a("ShowParticles", (byte) (effect.hasParticles() ? 1 : 0));
            nbtlist.add(nbttagcompound);
        }

        nbt.a("ActiveEffects", nbtlist);

        saveData(nbt, f);

    }

    @Override
    public void relightChunk(Chunk chunk) {
    }

    @Override
    public void resendChunk(Chunk c, Player player) {
        CraftPlayer p = (CraftPlayer) player;
        p.getHandle().b.a(new PacketPlayOutMapChunk(((CraftChunk) c).getHandle()));
    }

    @Override
    public void unloadChunk(Chunk c, Player player) {
        CraftPlayer p = (CraftPlayer) player;
        p.getHandle().b.a(new PacketPlayOutUnloadChunk(c.getX(), c.getZ()));
    }

    @Override
    public void updateCollisions(Player player, boolean state, boolean CMIScoreboard) {
    }

    /**
     * A static helper used for scoreboard team packets. It hands the packet to the connection in
     * field b of the player handle.
     */
    public static void sendPacket(Player p, PacketPlayOutScoreboardTeam packet) {
        CraftPlayer cPlayer = (CraftPlayer) p;
        cPlayer.getHandle().b.a(packet);
    }

    @Override
    public Inventory getShulkerInv(ItemStack c) {
        if (!CMIMaterial.get(c).isShulkerBox())
            return null;
        try {
            ItemMeta meta = c.getItemMeta();
            if (meta == null)
                return null;
            if (!(meta instanceof BlockStateMeta))
                return null;
            BlockStateMeta bm = (BlockStateMeta) meta;
            if (!bm.hasBlockState())
                return null;
            if (bm.getBlockState() == null)
                return null;
            if (!(bm.getBlockState() instanceof ShulkerBox))
                return null;
            ShulkerBox i = (ShulkerBox) bm.getBlockState();
            if (i.getInventory() == null)
                return null;
            return i.getInventory();
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public Inventory getShulkerInv(Block blockstate) {
        if (!CMIMaterial.get(blockstate).isShulkerBox())
            return null;
        if (!(blockstate.getState() instanceof ShulkerBox))
            return null;
        ShulkerBox i = (ShulkerBox) blockstate.getState();
        if (i.getInventory() == null)
            return null;
        return i.getInventory();
    }

    @Override
    public int getTickLived(UUID uuid) {
        if (uuid == null)
            return 0;
        NBTTagCompound nbt = getNBTTagC(uuid);
        if (nbt == null)
            return 0;
        if (!nbt.e("Spigot.ticksLived"))
            return 0;
        return nbt.h("Spigot.ticksLived");
    }

    @Override
    public void showResurection(Player p) {
        ItemStack item = new ItemStack(Material.TOTEM_OF_UNDYING);
        showResurection(p, item);
    }

    /**
     * Plays the totem sequence on a live player. The handle gets a statistic increment keyed on
     * Items.sw and a criterion trigger fired with an NMS copy of the item. Then come the handle
     * calls c(1.0F) and dW(), up to three configured effects, and finally entity status 35 through
     * entity.s.
     */
    public void showResurection(Player p, ItemStack item) {
        EntityLiving entity = ((CraftPlayer) p).getHandle();

        if (entity instanceof EntityPlayer) {
            ((EntityPlayer) entity).b(StatisticList.c.b(Items.sw));
            CriterionTriggers.B.a((EntityPlayer) entity, CraftItemStack.asNMSCopy(item));
        }

        entity.c(1.0F);
        entity.dW();

        // Each effect is added only when its configured duration is positive. The duration is
        // multiplied by 20, the server tick rate, so 45 gives 900 ticks. Amplifier 1 is the second
        // level of the effect.
        if (CMI.getInstance().getTotemManager().getRegenerationDuration() > 0)
            entity.b(new MobEffect(MobEffects.j_2, 20 * CMI.getInstance().getTotemManager().getRegenerationDuration(), 1));

        if (CMI.getInstance().getTotemManager().getFireResistanceDuration() > 0)
            entity.b(new MobEffect(MobEffects.l_2, 20 * CMI.getInstance().getTotemManager().getFireResistanceDuration(), 1));

        if (CMI.getInstance().getTotemManager().getAbsorbtionDuration() > 0)
            entity.b(new MobEffect(MobEffects.v_2, 20 * CMI.getInstance().getTotemManager().getAbsorbtionDuration(), 1));

        // Entity status 35 plays the totem animation
        entity.s.a(entity, (byte) 35);

    }

    @Override
    public void setEntityTag(org.bukkit.entity.Entity entity, String key, Object value) {
        NBTTagCompound nbt = new NBTTagCompound();
        net.minecraft.world.entity.Entity e = ((CraftEntity) entity).getHandle();

        NBTTagCompound input = e.f(nbt);
        if (value instanceof String)
            input.a(key, (String) value);
        else if (value instanceof Short)
            input.a(key, (short) value);
        else if (value instanceof Byte)
            input.a(key, (byte) value);
        e.g(nbt);
    }

    @Override
    public ItemStack removeEnchantNbt(ItemStack item, Enchantment enchantment) {
        net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
        if (nmsStack == null)
            return null;
        try {
            String enchant = enchantment.getKey().toString();
            NBTTagCompound tag = nmsStack.u();
            boolean changed = false;
            if (tag != null) {
                // Only the first entry whose id matches the enchantment key (with namespace,
                // ignoring case) is removed.
                if (tag.e("Enchantments")) {
                    // 10 is the NBT compound type id, so each list element is one enchantment
                    // entry with an id string.
                    NBTTagList encList = tag.c("Enchantments", 10);
                    for (int i = 0; i < encList.size(); i++) {
                        NBTTagCompound c = encList.a(i);
                        if (c.l("id").equalsIgnoreCase(enchant)) {
                            // The loop breaks right after the removal, so the shift in indexes
                            // caused by remove never skips or repeats an element.
                            encList.remove(i);
                            changed = true;
                            break;
                        }
                    }
                    if (changed)
                        tag.a("Enchantments", encList);
                }
                // The tag is set back on the stack even when nothing was removed, but in that case
                // the changed check below returns null before any copy is made.
                nmsStack.c(tag);

            }
            // Null means nothing was removed. This covers an item with no tag, no "Enchantments" list, or
            // no matching entry.
            if (!changed)
                return null;

            return CraftItemStack.asBukkitCopy(nmsStack);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public ItemStack setNBTList(ItemStack item, String nbt, List<String> value) {
        net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);
        if (nmsStack == null)
            return null;

        try {
            NBTTagCompound tag = nmsStack.u();
            if (tag == null)
                tag = new NBTTagCompound();
            NBTTagList TagList = new NBTTagList();

            if (value != null)
                for (String one : value) {
                    TagList.add(NBTTagString.a(one));
                }

            if (value == null)
                tag.r(nbt);
            else
                tag.a(nbt, TagList);

            nmsStack.c(tag);
            return CraftItemStack.asBukkitCopy(nmsStack);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public boolean changeGodMode(Player p, boolean value) {
        if (p == null)
            return false;

        p.setInvulnerable(value);

        return true;
    }

    @Override
    public boolean getGodMode(Player p) {
        // Reads the same invulnerability flag that changeGodMode sets.
        return p.isInvulnerable();
    }

    @Override
    public void updateExpBar(Player p) {
        // Only writes -1 into field cB of the handle. No packet is handed to the connection here.
        EntityPlayer ep = ((CraftPlayer) p).getHandle();

        ep.cB = -1;
    }

    @Override
    public Command getCommand(String name) {
        CommandMap cmap = ((CraftServer) Bukkit.getServer()).getCommandMap();
        return cmap.getCommand(name);
    }

    /**
     * Builds an armor stand near loc. A tiny stand, used when an item is shown, moves x by +0.05,
     * z by -0.2 and y by -0.3, and gets the pose Vector3f(-15, -45, 0) through d. A normal stand
     * only drops y by 0.45. For loc y 70, a normal stand sits at 69.55 and a tiny one at 69.7. The
     * flag set by n is true only for text with visible characters.
     */
    private static EntityArmorStand createStand(Location loc, String text, boolean tiny) {
        double x = loc.getX(), z = loc.getZ(), y = loc.getY();

        if (tiny) {
            x = x + 0.05;
            z = z - 0.2;
            y = y - 0.3;
        } else {
            y = y - 0.45;
        }

        EntityArmorStand armorStand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), x, y, z);
        armorStand.j(true);
        armorStand.r(false);
        armorStand.t(true);
        armorStand.e(true);
        armorStand.s(true);

        armorStand.a(tiny);
        if (tiny)
            armorStand.d(new Vector3f(-15, -45, 0));

        // Null or empty text, text that stripColor reduces to nothing, and text made only of
        // spaces all end with n(false). Only non-empty text sets a name through b.
        if (text != null && !text.isEmpty()) {
            // Color codes are translated before conversion, and only the first component of the
            // array that fromString returns becomes the name.
            armorStand.b(CraftChatMessage.fromString(CMIChatColor.translate(text))[0]);
            if (!CMIChatColor.stripColor(text).isEmpty() && !text.replace(" ", "").isEmpty()) {
                armorStand.n(true);
            } else
                armorStand.n(false);
        } else
            armorStand.n(false);
        return armorStand;
    }

    @Override
    public CMIDataWatcher spawnHologram(Player p, Location loc, String text, ItemStack item) {
        EntityArmorStand armorStand = createStand(loc, text, item != null);

        CraftPlayer cPlayer = (CraftPlayer) p;
        try {
            cPlayer.getHandle().b.a(new PacketPlayOutSpawnEntity((net.minecraft.world.entity.Entity) armorStand, 78));

            try {
                // The id is read once and reused for the metadata, the equipment packet and the
                // returned watcher, so all of them refer to the same client-side entity.
                int ah = armorStand.ah();
                cPlayer.getHandle().b.a(new PacketPlayOutEntityMetadata(ah, armorStand.al().c()));

                if (item != null) {

                    List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = Lists.newArrayList();

                    list.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(item)));

                    PacketPlayOutEntityEquipment res = new PacketPlayOutEntityEquipment(ah, list);

                    cPlayer.getHandle().b.a(res);

                }

                return new CMIDataWatcher(ah, armorStand, item != null ? CMIHoloLineType.staticIcon : CMIHoloLineType.plainText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public FakeInfo spawnClickable(Player p, Location loc, Object obj, boolean slime) {
        try {
            if (slime) {
                EntitySlime simpleSlime = new EntitySlime(EntityTypes.aH, ((CraftWorld) loc.getWorld()).getHandle());
                simpleSlime.j(true);
                simpleSlime.e(true);
                simpleSlime.a(true);
                simpleSlime.b(2, true);
                // The slime is placed 0.45 below loc and 0.2 back on z, the same z shift
                // createStand uses for a tiny stand.
                simpleSlime.a(loc.getX(), loc.getY() - 0.45, loc.getZ() - 0.2, 0F, 0F);
                simpleSlime.n(false);
                simpleSlime.d(true);
                PacketPlayOutSpawnEntity packet = new PacketPlayOutSpawnEntity((net.minecraft.world.entity.Entity) simpleSlime);

                ((CraftPlayer) p).getHandle().b.a(packet);
                ((CraftPlayer) p).getHandle().b.a(new PacketPlayOutEntityMetadata(simpleSlime.ah(), simpleSlime.al().c()));

                FakeInfo fi = new FakeInfo().setObj(obj).setPlayer(p).setId(simpleSlime.ah());
                fi.setEntity(simpleSlime);
                PacketHandler.fakeEntities.put(simpleSlime.ah(), fi);
                return fi;
            }

            // The stand starts 0.35 below loc. Unlike createStand, no text is set on it, and n is
            // set to false below.
            EntityArmorStand armorStand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY() - 0.35, loc.getZ());
            armorStand.j(true);
            armorStand.r(false);
            armorStand.e(true);
            armorStand.s(false);
            if (obj instanceof CMIHologram) {
                // a(boolean) here is the same call createStand makes with its tiny flag. A
                // hologram taller than 1.7 gets a(false) and is moved to 0.75 below loc, so for
                // height 2.0 at y 80 the stand ends at 79.25. Smaller holograms and non-hologram
                // objects keep a(true) at y 79.65.
                if (((CMIHologram) obj).getHeight() > 1.7) {
                    armorStand.a(false);
                    armorStand.a(loc.getX(), loc.getY() - 0.75, loc.getZ(), 0F, 0F);
                } else
                    armorStand.a(true);
            } else {
                armorStand.a(true);
            }

            armorStand.n(false);

            PacketPlayOutSpawnEntity packet = new PacketPlayOutSpawnEntity((net.minecraft.world.entity.Entity) armorStand);

            ((CraftPlayer) p).getHandle().b.a(packet);

            ((CraftPlayer) p).getHandle().b.a(new PacketPlayOutEntityMetadata(armorStand.ah(), armorStand.al().c()));

            FakeInfo fi = new FakeInfo().setObj(obj).setPlayer(p).setId(armorStand.ah());
            fi.setEntity(armorStand);
            PacketHandler.fakeEntities.put(armorStand.ah(), fi);
            return fi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void removeHologram(Player p, Integer entityId) {
        if (entityId == null)
            return;
        CraftPlayer cPlayer = (CraftPlayer) p;
        try {
            Object packet = null;

            // The first sub version still has the single id constructor
            if (Version.isCurrentSubEqual(0)) {
                try {
                    packet = PacketPlayOutEntityDestroy.class.getConstructor(int.class).newInstance(entityId);
                } catch (Throwable e) {
                    packet = new PacketPlayOutEntityDestroy(new int[] { entityId });
                }
            } else {
                packet = new PacketPlayOutEntityDestroy(new int[] { entityId });
            }

            if (packet != null)
                cPlayer.getHandle().b.a((Packet<?>) packet);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateHologram(Player p, CMIDataWatcher stand, String text, ItemStack item) {
        if (stand == null)
            return;

        if (stand.getStand() == null || !(stand.getStand() instanceof EntityArmorStand))
            return;

        EntityArmorStand armorstand = (EntityArmorStand) stand.getStand();

        if (text != null && !text.isEmpty()) {
            if (!CMIChatColor.stripColor(text).isEmpty() && !text.replace(" ", "").isEmpty()) {
                armorstand.n(true);
            } else
                armorstand.n(false);
        } else
            armorstand.n(false);

        // Here the text reaches fromString without CMIChatColor.translate, unlike in createStand.
        armorstand.b(CraftChatMessage.fromString(text)[0]);

        // The metadata packet is built before the try block, so an exception while building it
        // reaches the caller instead of being printed.
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(stand.getId(), armorstand.al().c());

        CraftPlayer cPlayer = (CraftPlayer) p;
        try {

            cPlayer.getHandle().b.a(metadata);

            List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = Lists.newArrayList();
            list.add(Pair.of(EnumItemSlot.a, CraftItemStack.asNMSCopy(item)));
            PacketPlayOutEntityEquipment res = new PacketPlayOutEntityEquipment(stand.getId(), list);

            cPlayer.getHandle().b.a(res);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public CMIDataWatcher makeFloatingIcon(Player p, Location loc, ItemStack item) {
        return makeFloatingIcon(p, loc, item, false);
    }

    @Override
    public CMIDataWatcher makeFloatingIcon(Player p, Location loc, ItemStack item, boolean invisible) {
        EntityPlayer player = ((CraftPlayer) p).getHandle();

        net.minecraft.world.entity.item.EntityItem entityItem = new net.minecraft.world.entity.item.EntityItem(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(),
            loc.getZ(), CraftItemStack.asNMSCopy(item), 0, 0, 0);

        entityItem.e(loc.getX(), loc.getY(), loc.getZ());

        entityItem.e(true);

        if (invisible)
            entityItem.i(true);

        PacketPlayOutEntityVelocity velocity = new PacketPlayOutEntityVelocity(entityItem.ah(), new Vec3D(0, 0, 0));
        PacketPlayOutSpawnEntity addPacket;
        addPacket = new PacketPlayOutSpawnEntity((net.minecraft.world.entity.Entity) entityItem);

        // Spawn goes first because the metadata and velocity packets that follow refer to this
        // entity id, which the client learns from the spawn packet.
        player.b.a(addPacket);

        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(entityItem.ah(), entityItem.al().c());

        player.b.a(metadata);
        player.b.a(velocity);

        return new CMIDataWatcher(entityItem.ah(), entityItem.ai(), CMIHoloLineType.icon);
    }

    /**
     * Delegates to CraftPlayer.playSound, which plays the sound for this player only.
     */
    public void playSound(Player player, Location loc, Sound sound, float volume, float pitch) {
        ((CraftPlayer) player).playSound(loc, sound, volume, pitch);
    }

    @Override
    public boolean clearSkin(Player player) {

        if (player == null)
            return false;

        GameProfile profile = ((CraftPlayer) player).getProfile();

        if (profile != null) {

            PropertyMap property = profile.getProperties();

            property.removeAll("textures");
        }

        updatePlayerViaPackets(player);

        return true;
    }

    @Override
    public void updatePlayerViaPackets(final Player player) {

        CraftPlayer cPlayer = (CraftPlayer) player;

        CMIUser user = CMI.getInstance().getPlayerManager().getUser(player);
        if (user == null)
            return;

        Bukkit.getScheduler().runTask(CMI.getInstance(), () -> {
            for (Player all : Bukkit.getOnlinePlayers()) {
                // The player is skipped in its own viewer loop, and viewers who already cannot see
                // it are left hidden rather than being shown the player.
                if (all.getUniqueId().equals(player.getUniqueId()))
                    continue;
                if (!all.canSee(player))
                    continue;

                all.hidePlayer(CMI.getInstance(), player);
                all.showPlayer(CMI.getInstance(), player);
            }

            EntityPlayer ep = cPlayer.getHandle();
            // ep and entityPlayer both come from getHandle of the same player, so the removal,
            // metadata and update packets all describe one handle.
            ClientboundPlayerInfoRemovePacket des = new ClientboundPlayerInfoRemovePacket(List.of(cPlayer.getUniqueId()));
            EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
            PlayerConnection cpc = entityPlayer.b;
            cpc.a(des);

            ((CraftServer) Bukkit.getServer()).getHandle().respawn(entityPlayer, ((CraftWorld) player.getWorld()).getHandle(), true, cPlayer.getLocation(), true);

            // The metadata and info update go to the connection only after the respawn call, so
            // they describe the handle after the respawn.
            cpc.a(new PacketPlayOutEntityMetadata(player.getEntityId(), entityPlayer.al().c()));
            cpc.a(ClientboundPlayerInfoUpdatePacket.a(List.of(ep)));

        });
    }

    /**
     * Returns when Bukkit already knows the key. Otherwise the JSON text is parsed with the Gson
     * instance in AdvancementDataWorld.b, handed with the label "advancement" to
     * ChatDeserializer.m, and turned into a serialized advancement with a loot context built for
     * this key. Parse errors are not caught and reach the caller.
     */
    public void loadAdvancement(NamespacedKey key, String json) {
        if (Bukkit.getAdvancement(key) != null)
            return;
        MinecraftKey minecraftkey = CraftNamespacedKey.toMinecraft(key);

        Advancement.SerializedAdvancement nms = Advancement.SerializedAdvancement.a(ChatDeserializer.m((JsonElement) AdvancementDataWorld.b.fromJson(json, JsonElement.class), "advancement"),
            new LootDeserializationContext(minecraftkey, MinecraftServer.getServer().aH()));

        // The serialized advancement goes in as a single-entry mutable map keyed by the converted
        // key.
        if (nms != null)
            MinecraftServer.getServer().ay().c.a(Maps.newHashMap(Collections.singletonMap(minecraftkey, nms)));
    }

    /**
     * Removes the advancement through Bukkit's unsafe API first. It then scans the map in ay().c.b
     * for the first entry whose h().a() equals the lowercased key of the advancement id, and
     * removes that entry. For example, an id key MyAdv is compared as myadv. Exceptions and Errors
     * from the scan are printed and not rethrown.
     */
    public void removeAdvancement(CMIAdvancement adv) {

        Bukkit.getUnsafe().removeAdvancement(adv.getId());

        try {

        Advancements c = ((MinecraftServer) ((CraftServer) Bukkit.getServer()).getServer()).ay().c;

        for (Map.Entry<MinecraftKey, Advancement> one : c.b.entrySet()) {
            if (one.getValue().h().a().equals(adv.getId().getKey().toLowerCase())) {
                c.b.remove(one.getKey());
                // The loop stops right after the removal, because going on iterating the entry set
                // of a map changed this way can throw ConcurrentModificationException.
                break;
            }
        }

        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    @Override
    public void playEffect(Player p, Location loc, Effect bEffect, Color color) {
        CMIParticle cparticle = CMIParticle.getCMIParticle(bEffect.name());
        CMIEffect effect = new CMIEffect(cparticle);
        effect.setAmount(0);
        effect.setSpeed(1);
        effect.setColor(org.bukkit.Color.fromBGR(color.getBlue(), color.getGreen(), color.getRed()));
        playEffect(p, loc, effect);
    }

    @Override
    public void playEffect(Player p, Location loc, Effect bEffect, float xOffset, float yOffset, float zOffset, float speed, int particleCount) {
        CMIParticle cparticle = CMIParticle.getCMIParticle(bEffect.name());
        CMIEffect effect = new CMIEffect(cparticle);
        effect.setAmount(particleCount);
        effect.setOffset(new Vector(xOffset, yOffset, zOffset));
        effect.setSpeed(speed);
        playEffect(p, loc, effect);
    }

    @Override
    public void playEffect(Player p, Location loc, CMIParticle particle, float xOffset, float yOffset, float zOffset, float speed, int particleCount) {
        CMIEffect effect = new CMIEffect(particle);
        effect.setAmount(particleCount);
        effect.setOffset(new Vector(xOffset, yOffset, zOffset));
        effect.setSpeed(speed);
        playEffect(p, loc, effect);
    }

    @Override
    public void playEffect(Player player, Location loc, CMIEffect effect) {
        if (player == null || !player.isOnline())
            return;

        if (loc == null || effect == null || loc.getWorld() == null)
            return;

        CMIParticle particle = effect.getParticle();
        if (particle == null)
            return;

        if (!particle.isParticle())
            return;

        Particle p = particle.getParticle();
        if (p == null)
            return;

        Object data = null;

        // REDSTONE needs DustOptions made from the effect's color and size. Block-data particles
        // get block data, with stone when the effect has no material. Every other particle gets
        // null data.
        if (p.equals(Particle.REDSTONE)) {
            data = new DustOptions(effect.getColor(), effect.getSize());
        } else if (effect.getParticle().getDataType().equals(CMIParticleDataType.BlockData)) {
            data = Bukkit.createBlockData(effect.getMaterial() == null ? CMIMaterial.STONE.getMaterial() : effect.getMaterial().getMaterial());
        }

        // Offsets are narrowed to float. The packet is built before the connection and world
        // checks below, so it is thrown away when those checks fail.
        PacketPlayOutWorldParticles packet = new PacketPlayOutWorldParticles(CraftParticle.toNMS(p, data), true, loc.getX(),
            loc.getY(), loc.getZ(), (float) effect.getOffset().getX(), (float) effect.getOffset().getY(), (float) effect.getOffset().getZ(), effect.getSpeed(), effect.getAmount());

        CraftPlayer cPlayer = (CraftPlayer) player;
        if (cPlayer.getHandle().b == null)
            return;
        if (!loc.getWorld().equals(cPlayer.getWorld()))
            return;
        cPlayer.getHandle().b.a((Packet<?>) packet);
    }

    @Override
    public boolean forceTeleport(Player player, Location loc) {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();

        if (entityPlayer.ek() == 0 || !entityPlayer.br())
            return false;

        if (entityPlayer.b == null)
            return false;

        if (entityPlayer.bK())
            return false;

        entityPlayer.p();
        WorldServer toWorld = loc.getWorld() == null ? null : ((CraftWorld) loc.getWorld()).getHandle();

        World world = loc.getWorld();

        // A location with no world falls back to the first loaded world, which is what the
        // same-world test below then compares against.
        WorldServer nmsWorld = world == null ? ((CraftWorld) Bukkit.getWorlds().get(0)).getHandle()
            : ((CraftWorld) world).getHandle();

        ((CraftPlayer) player).getHandle().q();

        if (((CraftWorld) player.getLocation().getWorld()).getHandle() == nmsWorld) {
            entityPlayer.b.teleport(loc);
        } else
            ((CraftServer) Bukkit.getServer()).getHandle().respawn(entityPlayer, nmsWorld, true, loc, true);

        return true;
    }

    @Override
    public CMIHitBox getBlockHitBox(CMIHitBox hit) {
        try {
            Block b = hit.getBlock();
            if (b == null)
                return hit;
            if (CMIMaterial.isAir(b.getWorld().getBlockData(b.getLocation()).getMaterial())) {
                hit.setMin(new Vector(1, 1, 1));
                hit.setMax(new Vector(0, 0, 0));
                return hit;
            }
            BlockPosition loc = new BlockPosition(b.getX(), b.getY(), b.getZ());
            WorldServer location = ((CraftWorld) b.getWorld()).getHandle();

            // The shape is taken from the state at this exact position in this world, so blocks
            // whose shape depends on their surroundings are measured as they currently stand.
            VoxelShape vs = location.a_(loc).c(location, loc);

            if (!vs.b()) {
                AxisAlignedBB bbox = vs.a();
                hit.setMin(new Vector(bbox.a(EnumDirection.EnumAxis.a), bbox.a(EnumDirection.EnumAxis.b), bbox.a(EnumDirection.EnumAxis.c)));

                hit.setMax(new Vector(bbox.b(EnumDirection.EnumAxis.a),  // +x
                    bbox.b(EnumDirection.EnumAxis.b),  // +y
                    bbox.b(EnumDirection.EnumAxis.c))); // +z
            } else {
                hit.setMin(new Vector(1, 1, 1));
                hit.setMax(new Vector(0, 0, 0));
            }

        } catch (NoSuchMethodError e) {
        }

        return hit;
    }

    @Override
    public CMIHitBox getEntityHitBox(CMIHitBox hit) {
        try {
            org.bukkit.entity.Entity e = hit.getEntity();
            if (e == null) {
                hit.setMin(new Vector(1, 1, 1));
                hit.setMax(new Vector(0, 0, 0));
                return hit;
            }

            net.minecraft.world.entity.Entity en = ((CraftEntity) e).getHandle();

            AxisAlignedBB bbox = en.cD();
            hit.setMin(new Vector(bbox.a, bbox.b, bbox.c));
            hit.setMax(new Vector(bbox.d,  // +x
                bbox.e,  // +y
                bbox.f)); // +z

        } catch (NoSuchMethodError e) {
        }

        return hit;
    }

    @Override
    public Block getBlockLookingAt(Player p, int distance, boolean includeWater) {
        if (p == null)
            return null;
        if (distance < 1)
            distance = 1;
        if (distance > 120)
            distance = 120;

        Location start = p.getLocation().clone().add(0, p.getEyeHeight(), 0);

        Vector direction = start.getDirection().normalize().multiply(distance);

        RayTraceResult rayTrace = ((CraftWorld) p.getWorld()).rayTraceBlocks(start, direction, distance,
            includeWater ? FluidCollisionMode.ALWAYS : FluidCollisionMode.NEVER);

        Block block = null;
        // When the ray trace returns null, getTargetBlock supplies the block instead, so a miss
        // can still give a block rather than null.
        if (rayTrace == null) {
            block = p.getTargetBlock((Set<Material>) null, distance);
        } else {
            block = rayTrace.getHitBlock();
        }

        return block;
    }

    /**
     * Once-only flag for the world-based ray trace below. Its first failure prints a stack trace,
     * and later failures on this instance stay silent and only return null.
     */
    private boolean informed = false;

    @Override
    public Block getBlockLookingAt(World w, Vector location, Vector direction, boolean includeWater) {

        try {

            CraftWorld world = (CraftWorld) w;
            RayTrace rayTrace = new RayTrace(new Vec3D(location.getX(), location.getY(), location.getZ()), new Vec3D(direction.getX(), direction.getY(), direction.getZ()), RayTrace.BlockCollisionOption.a,
                includeWater ? RayTrace.FluidCollisionOption.c : RayTrace.FluidCollisionOption.a, (net.minecraft.world.entity.Entity) null);

            RayTraceResult res = CraftRayTraceResult.fromNMS(world, world.getHandle().a(rayTrace));

            return res == null ? null : res.getHitBlock();

        } catch (Throwable e) {
            if (!informed) {
                e.printStackTrace();
                informed = true;
            }
        }
        return null;
    }

    /**
     * Builds a detached EntityPlayer to show in the tab list under realName. Its UUID comes from
     * UUID.nameUUIDFromBytes, a version 3 UUID over the name's bytes, so the same realName always
     * gives the same UUID. The real player's entity id is passed to e on the fake's handle. The
     * list name is set from the user's translated display name. The result is returned as Object
     * for sendPacketsForTablistSort.
     */
    public Object createFakeEntityForTablist(Player p, String realName) {
        CMIUser user = CMI.getInstance().getPlayerManager().getUser(p);
        MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
        WorldServer worldServer = server.E().iterator().next();

        GameProfile gameProfile = new GameProfile(UUID.nameUUIDFromBytes(realName.getBytes()), realName);

        EntityPlayer fakePlayer = new EntityPlayer(server, worldServer, gameProfile);
        fakePlayer.getBukkitEntity().getHandle().e(p.getEntityId());

        try {
            // Only IllegalArgumentException and SecurityException are caught here. The fake is
            // returned either way, with listName left unset if the assignment failed.
            fakePlayer.listName = new ChatComponentText(CMIChatColor.translate(user.getDisplayName()));
        } catch (IllegalArgumentException | SecurityException e) {
            e.printStackTrace();
        }
        return fakePlayer;
    }

    /**
     * fakePlayer must be the EntityPlayer from createFakeEntityForTablist, because it is cast
     * without a check. The packet with info action e always goes to the viewer's connection. The
     * packet with action a follows only when the viewer can see entity, so for a hidden player the
     * viewer gets only the first packet.
     */
    public void sendPacketsForTablistSort(Player player, Player entity, Object fakePlayer) {
        PacketPlayOutPlayerInfo tabRemove = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.e, new EntityPlayer[] { (EntityPlayer) fakePlayer });
        ((CraftPlayer) player).getHandle().b.a(tabRemove);

        if (player.canSee(entity)) {
            PacketPlayOutPlayerInfo tabAdd = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a, new EntityPlayer[] { (EntityPlayer) fakePlayer });
            ((CraftPlayer) player).getHandle().b.a(tabAdd);
        }

    }

}
