package com.Quarilor.CMI.utils;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIMessageReplies;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Teleportations.TeleportManager;
import com.Quarilor.CMI.events.CMIAnvilItemRenameEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;


import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Small helpers the commands share: worlds by name, what a player looks at, players in range,
 * experience totals, TPS colours, item checks.
 */
public class Util {

    /**
     * Colour code helpers under the name older callers use; the work is the library's CMIChatColor.
     */
    public static class CMIChatColor {

        public static String stripColor(String text) {
            return net.Quarilor.CMILib.Colors.CMIChatColor.stripColor(text);
        }

        /** The colour and format codes in force at the end of the text. */
        public static String getLastColors(String text) {
            return net.Quarilor.CMILib.Colors.CMIChatColor.getLastColors(text);
        }
    }

    /** The two faces of a sign. */
    public enum SignSide {
        FRONT, BACK
    }

    /**
     * The face of the sign the location is in front of. A sign here faces south (its front text
     * reads from the south), so a location south of the block's middle sees the front.
     */
    public static SignSide getSignSide(org.bukkit.block.Block block, org.bukkit.Location loc) {
        if (block == null || loc == null)
            return SignSide.FRONT;
        return loc.getZ() >= block.getZ() + 0.5 ? SignSide.FRONT : SignSide.BACK;
    }

    private final CMI plugin;

    public Util(CMI plugin) {
        this.plugin = plugin;
    }

    /**
     * The world of that name: exact first, then ignoring case, then with "_" standing for "." as
     * in config paths.
     */
    public World getWorld(String name) {
        if (name == null)
            return null;
        World world = Bukkit.getWorld(name);
        if (world != null)
            return world;
        for (World one : Bukkit.getWorlds()) {
            if (one.getName().equalsIgnoreCase(name) || one.getName().replace(".", "_").equalsIgnoreCase(name))
                return one;
        }
        return null;
    }

    /**
     * The name of the loaded world with that id; null when none is.
     */
    public String getWorldName(java.util.UUID uuid) {
        World world = uuid == null ? null : Bukkit.getWorld(uuid);
        return world == null ? null : world.getName();
    }

    /**
     * Distance between two places; the largest double when they are in different worlds.
     */
    public double getDistance(Location from, Location to) {
        if (from == null || to == null || from.getWorld() == null || !from.getWorld().equals(to.getWorld()))
            return Double.MAX_VALUE;
        return from.distance(to);
    }

    /** Squared distance between a place and a point; the largest double without a place. */
    public double getDistanceSquared(Location from, org.bukkit.util.Vector to) {
        if (from == null || to == null)
            return Double.MAX_VALUE;
        return from.toVector().distanceSquared(to);
    }

    /**
     * True when the point lies within the given angles (degrees, sideways and up/down) of where
     * the player looks.
     */
    public boolean lookingAt(org.bukkit.entity.Player player, org.bukkit.util.Vector point, int maxYaw, int maxPitch) {
        Location eye = player.getEyeLocation();
        org.bukkit.util.Vector to = point.clone().subtract(eye.toVector());
        if (to.lengthSquared() == 0)
            return true;
        double yawTo = Math.toDegrees(Math.atan2(-to.getX(), to.getZ()));
        double pitchTo = Math.toDegrees(-Math.atan2(to.getY(), Math.sqrt(to.getX() * to.getX() + to.getZ() * to.getZ())));
        double dYaw = Math.abs(((yawTo - eye.getYaw()) % 360 + 540) % 360 - 180);
        double dPitch = Math.abs(pitchTo - eye.getPitch());
        return dYaw <= maxYaw && dPitch <= maxPitch;
    }

    public int getMaxWorldHeight(World world) {
        return world == null ? 256 : world.getMaxHeight();
    }

    /**
     * The first non-air block in the player's line of sight within the distance, or the block at
     * that distance when the way is clear.
     */
    public Block getTargetBlock(Player player, int distance) {
        Block found = trace(player, distance, null, false);
        return found != null ? found : endBlock(player, distance);
    }

    /**
     * With ignoreNonSolid the sight passes through blocks that are not solid (grass, flowers,
     * water); null when nothing is hit within the distance.
     */
    public Block getTargetBlock(Player player, int distance, boolean ignoreNonSolid) {
        Block found = trace(player, distance, null, ignoreNonSolid);
        if (found != null || ignoreNonSolid)
            return found;
        return endBlock(player, distance);
    }

    /**
     * The first block of that material in sight within the distance; if there is none, the first
     * block in sight (or the block at that distance).
     */
    public Block getTargetBlock(Player player, Material material, int distance) {
        Block found = trace(player, distance, material, false);
        if (found != null)
            return found;
        return getTargetBlock(player, distance);
    }

    private static Block trace(Player player, int distance, Material material, boolean ignoreNonSolid) {
        if (player == null)
            return null;
        Location eye = player.getEyeLocation();
        Vector dir = eye.getDirection().normalize().multiply(0.1);
        Location point = eye.clone();
        Block last = null;
        Block firstHit = null;
        for (int i = 0; i < distance * 10; i++) {
            point.add(dir);
            Block block = point.getBlock();
            if (block.equals(last))
                continue;
            last = block;
            Material type = block.getType();
            if (material != null) {
                if (type == material)
                    return block;
                if (firstHit == null && !type.isAir())
                    firstHit = block;
                continue;
            }
            if (type.isAir())
                continue;
            if (ignoreNonSolid && !type.isSolid())
                continue;
            return block;
        }
        return material != null ? null : firstHit;
    }

    private static Block endBlock(Player player, int distance) {
        if (player == null)
            return null;
        Location eye = player.getEyeLocation();
        return eye.clone().add(eye.getDirection().normalize().multiply(distance)).getBlock();
    }

    /**
     * The nearest entity the player looks at within 30 blocks (within a block of the line of
     * sight), or null.
     */
    public Entity getTargetEntity(Player player) {
        if (player == null)
            return null;
        Location eye = player.getEyeLocation();
        Vector dir = eye.getDirection().normalize();
        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity one : player.getNearbyEntities(30, 30, 30)) {
            Vector to = one.getLocation().toVector().add(new Vector(0, 0.5, 0)).subtract(eye.toVector());
            double along = to.dot(dir);
            if (along <= 0)
                continue;
            double off = to.clone().crossProduct(dir).length();
            if (off > 1.0)
                continue;
            if (along < bestDistance) {
                bestDistance = along;
                best = one;
            }
        }
        return best;
    }

    /**
     * The nearest entity within 30 blocks that lies in the player's view, at most as far off the
     * line of sight as the accuracy allows: the cosine of the angle between the view and the
     * entity's middle must reach it (0.94: about 20 degrees).
     */
    public Entity getTargetEntity(Player player, double accuracy) {
        if (player == null)
            return null;
        Location eye = player.getEyeLocation();
        Vector dir = eye.getDirection().normalize();
        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity one : player.getNearbyEntities(30, 30, 30)) {
            Vector to = one.getLocation().toVector().add(new Vector(0, 0.5, 0)).subtract(eye.toVector());
            double length = to.length();
            if (length == 0 || to.dot(dir) / length < accuracy)
                continue;
            if (length < bestDistance) {
                bestDistance = length;
                best = one;
            }
        }
        return best;
    }

    /** The nearest entity of the type within range blocks of the location, or null. */
    public Entity getClosestEntity(Location loc, int range, org.bukkit.entity.EntityType type) {
        java.util.TreeMap<Double, Entity> map = getClosestEntities(loc, range, range, type);
        return map.isEmpty() ? null : map.firstEntry().getValue();
    }

    /**
     * The entities of the type within range blocks of the location (and at most height blocks
     * above or below it), by their distance, nearest first.
     */
    public java.util.TreeMap<Double, Entity> getClosestEntities(Location loc, int range, double height, org.bukkit.entity.EntityType type) {
        java.util.TreeMap<Double, Entity> map = new java.util.TreeMap<Double, Entity>();
        if (loc == null || loc.getWorld() == null)
            return map;
        for (Entity one : loc.getWorld().getNearbyEntities(loc, range, height, range)) {
            if (type != null && one.getType() != type)
                continue;
            double distance = one.getLocation().distance(loc);
            if (distance <= range)
                map.put(distance, one);
        }
        return map;
    }

    /**
     * The players within range blocks of the location; with skipHidden those vanished or in
     * spectator mode are left out, so they are not counted.
     */
    public List<Player> getPlayersFromRangeForCounter(Location loc, int range, boolean skipHidden) {
        List<Player> list = new java.util.ArrayList<Player>();
        if (loc == null || loc.getWorld() == null)
            return list;
        for (Player one : loc.getWorld().getPlayers()) {
            if (one.getLocation().distance(loc) > range)
                continue;
            if (skipHidden && (one.getGameMode() == org.bukkit.GameMode.SPECTATOR || plugin.getVanishManager().getAllVanished().contains(one.getUniqueId())))
                continue;
            list.add(one);
        }
        return list;
    }

    /**
     * The nearest entity the player looks at, as getTargetEntity(player), when it is within the
     * distance in blocks (0 or less: 30).
     */
    public Entity getTargetEntity(Player player, int distance) {
        Entity one = getTargetEntity(player);
        if (one == null || distance <= 0)
            return one;
        return one.getLocation().distance(player.getEyeLocation()) <= distance ? one : null;
    }

    /**
     * The nearest entity the player looks at within 30 blocks, like getTargetEntity(player).
     *
     * @param throughBlocks whether entities behind a solid block count (else the sight ends there)
     * @param invisible whether invisible entities count
     */
    public Entity getTargetEntity(Player player, boolean throughBlocks, boolean invisible) {
        if (player == null)
            return null;
        Location eye = player.getEyeLocation();
        Vector dir = eye.getDirection().normalize();
        double reach = 30;
        if (!throughBlocks) {
            Block wall = trace(player, 30, null, true);
            if (wall != null)
                reach = wall.getLocation().add(0.5, 0.5, 0.5).distance(eye);
        }
        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity one : player.getNearbyEntities(30, 30, 30)) {
            if (!invisible && one instanceof org.bukkit.entity.LivingEntity && ((org.bukkit.entity.LivingEntity) one).isInvisible())
                continue;
            Vector to = one.getLocation().toVector().add(new Vector(0, 0.5, 0)).subtract(eye.toVector());
            double along = to.dot(dir);
            if (along <= 0 || along > reach)
                continue;
            if (to.clone().crossProduct(dir).length() > 1.0)
                continue;
            if (along < bestDistance) {
                bestDistance = along;
                best = one;
            }
        }
        return best;
    }

    /**
     * The last two blocks of the player's line of sight within the distance: the block looked at
     * (the last) and the one in front of it, as the real server's getLastTwoTargetBlocks.
     */
    public ArrayList<Block> getLastTwoTargetBlock(Player player, int distance) {
        ArrayList<Block> blocks = new ArrayList<Block>();
        if (player == null)
            return blocks;
        Location eye = player.getEyeLocation();
        Vector dir = eye.getDirection().normalize().multiply(0.1);
        Location point = eye.clone();
        Block last = null;
        for (int i = 0; i < distance * 10; i++) {
            point.add(dir);
            Block block = point.getBlock();
            if (block.equals(last))
                continue;
            blocks.add(block);
            if (blocks.size() > 2)
                blocks.remove(0);
            last = block;
            if (!block.getType().isAir())
                break;
        }
        return blocks;
    }

    /**
     * The direction from one location to another (not normalized).
     */
    public Vector getVector(Location from, Location to) {
        return to.toVector().subtract(from.toVector());
    }

    /**
     * Green for a healthy 18 and above, yellow from 15, red below.
     */
    public net.Quarilor.CMILib.Colors.CMIChatColor getTpsColor(double tps) {
        if (tps >= 18)
            return net.Quarilor.CMILib.Colors.CMIChatColor.GREEN;
        if (tps >= 15)
            return net.Quarilor.CMILib.Colors.CMIChatColor.YELLOW;
        return net.Quarilor.CMILib.Colors.CMIChatColor.RED;
    }

    /**
     * True (and the player is told) when the player carries an item the teleport settings forbid
     * for that kind of teleport.
     */
    public boolean haveBlackListedItems(Player player, TeleportManager.TpAction action) {
        if (player == null || action == null)
            return false;
        Set<Material> blocked = plugin.getTeleportManager().getBlackListedItems(action);
        if (blocked == null || blocked.isEmpty())
            return false;
        for (ItemStack one : player.getInventory().getContents()) {
            if (one != null && blocked.contains(one.getType())) {
                CMILC.info("home", player, "blacklisted");
                return true;
            }
        }
        return false;
    }

    /**
     * Forgets that anyone would reply to this player, as when the player stops taking private
     * messages.
     */
    public void removeMessageReplyTo(String name) {
        CMIMessageReplies.removeMessageReplyTo(name);
    }

    /**
     * Lets target answer sender with the reply command, as after a private message from sender
     * (the network tells this for a player who arrived from another server).
     */
    public void addMessageReplyToBySender(String target, String sender) {
        CMIMessageReplies.setMessageReplyTo(target, sender);
    }

    /**
     * Whether the name matches the pattern; any name passes an empty pattern.
     */
    public boolean validName(String regex, String name) {
        if (regex == null || regex.isEmpty())
            return true;
        if (name == null)
            return false;
        try {
            return name.matches(regex);
        } catch (Exception e) {
            return true;
        }
    }

    private static int expForLevel(int level) {
        if (level <= 16)
            return level * level + 6 * level;
        if (level <= 31)
            return (int) (2.5 * level * level - 40.5 * level + 360);
        return (int) (4.5 * level * level - 162.5 * level + 2220);
    }

    private static int expToNextLevel(int level) {
        if (level <= 15)
            return 2 * level + 7;
        if (level <= 30)
            return 5 * level - 38;
        return 9 * level - 158;
    }

    /**
     * The player's total experience points: those of the reached levels plus the progress into
     * the next one.
     */
    public int getExp(Player player) {
        int level = player.getLevel();
        return expForLevel(level) + Math.round(player.getExp() * expToNextLevel(level));
    }

    /**
     * A bar of size thin marks, green for the part current makes of max and grey for the rest.
     */
    public String createTextProbgressBar(int size, double max, double current) {
        int done = max <= 0 ? 0 : (int) Math.round(size * Math.max(0D, Math.min(current, max)) / max);
        return "&a" + "|".repeat(done) + "&7" + "|".repeat(size - done);
    }

    /**
     * The online players in the location's world within the range (in blocks).
     */
    public List<Player> getPlayersFromRange(Location loc, int range) {
        List<Player> players = new ArrayList<>();
        if (loc == null || loc.getWorld() == null)
            return players;
        double max = (double) range * range;
        for (Player one : Bukkit.getOnlinePlayers()) {
            if (!loc.getWorld().equals(one.getWorld()))
                continue;
            if (one.getLocation().distanceSquared(loc) <= max)
                players.add(one);
        }
        return players;
    }

    /**
     * As getPlayersFromRange(loc, range), keeping only those who can see the player (the player
     * is kept too).
     */
    public List<Player> getPlayersFromRange(Player player, Location loc, int range) {
        List<Player> players = getPlayersFromRange(loc, range);
        if (player != null)
            players.removeIf(one -> !one.equals(player) && !one.canSee(player));
        return players;
    }

    /**
     * Asks the listeners (through a rename event) whether the item may get the new name; true when
     * one of them blocks it, as for money cheques.
     */
    public boolean blockedItemFromRenaming(CommandSender sender, ItemStack itemFrom, ItemStack itemTo, String newName) {
        CMIAnvilItemRenameEvent event = new CMIAnvilItemRenameEvent(sender instanceof Player ? (Player) sender : null, itemFrom, itemTo, newName);
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    /**
     * Whether the player stands on a solid block.
     */
    /**
     * How many players are online.
     */
    public int getOnlinePlayerCount() {
	return org.bukkit.Bukkit.getOnlinePlayers().size();
    }

    public static boolean isOnGround(Player player) {
        Location below = player.getLocation().clone().subtract(0, 0.1, 0);
        return below.getBlock().getType().isSolid();
    }

    /**
     * Whether the item wears down, is not unbreakable and has lost durability, so a repair would
     * change it.
     */
    public boolean canRepair(ItemStack item) {
	if (item == null || item.getType().isAir() || item.getType().getMaxDurability() <= 0)
	    return false;
	ItemMeta meta = item.getItemMeta();
	if (!(meta instanceof org.bukkit.inventory.meta.Damageable) || meta.isUnbreakable())
	    return false;
	return ((org.bukkit.inventory.meta.Damageable) meta).getDamage() > 0;
    }

    /**
     * Restores the item to full durability; the same item, or null when it can't be repaired.
     */
    public ItemStack repairItem(ItemStack item) {
	if (!canRepair(item))
	    return null;
	org.bukkit.inventory.meta.Damageable meta = (org.bukkit.inventory.meta.Damageable) item.getItemMeta();
	meta.setDamage(0);
	item.setItemMeta(meta);
	return item;
    }

    /**
     * A potion effect written as name:duration:level, with ":v" at the end for visible particles,
     * e.g. "Speed:15:2:v"; the duration is in seconds and level 1 is the weakest. Null when the
     * text can't be read.
     */
    public PotionEffect deserializePotionEffect(String text) {
	if (text == null)
	    return null;
	String[] parts = text.split(":");
	if (parts.length < 2)
	    return null;
	try {
	    return potionEffect(parts[0], Integer.parseInt(parts[1]), parts.length > 2 && !parts[2].equalsIgnoreCase("v") ? Integer.parseInt(parts[2]) : 1, text);
	} catch (NumberFormatException e) {
	    return null;
	}
    }

    /**
     * A potion effect written as name:level, with ":v" at the end for visible particles, e.g.
     * "speed:2"; it lasts the given seconds. Null when the text can't be read.
     */
    public PotionEffect deserializePotionEffect(String text, int seconds) {
	if (text == null || text.isEmpty())
	    return null;
	String[] parts = text.split(":");
	try {
	    return potionEffect(parts[0], seconds, parts.length > 1 && !parts[1].equalsIgnoreCase("v") ? Integer.parseInt(parts[1]) : 1, text);
	} catch (NumberFormatException e) {
	    return null;
	}
    }

    private static PotionEffect potionEffect(String name, int seconds, int level, String text) {
	PotionEffectType type = PotionEffectType.getByName(name);
	if (type == null)
	    type = PotionEffectType.getByKey(org.bukkit.NamespacedKey.minecraft(name.toLowerCase()));
	if (type == null || seconds < 0 || level < 1)
	    return null;
	return new PotionEffect(type, seconds * 20, level - 1, false, text.toLowerCase().endsWith(":v"));
    }

    /**
     * The written form deserializePotionEffect(String) reads back: name:duration:level[:v].
     */
    public String serializePotionEffect(PotionEffect effect) {
	if (effect == null)
	    return null;
	String name = effect.getType().getKey().getKey();
	return name.substring(0, 1).toUpperCase() + name.substring(1) + ":" + effect.getDuration() / 20 + ":" + (effect.getAmplifier() + 1) + (effect.hasParticles() ? ":v" : "");
    }

    /**
     * Whether the item carries the unbreakable flag.
     */
    public static boolean isUnbreakable(ItemStack item) {
	return item != null && item.hasItemMeta() && item.getItemMeta().isUnbreakable();
    }

    /**
     * The item's custom model data number, or null when it has none.
     */
    /** The item with its custom model data set (0 removes it). */
    public static ItemStack setCustomModelData(ItemStack item, int data) {
        if (item == null)
            return null;
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return item;
        meta.setCustomModelData(data == 0 ? null : data);
        item.setItemMeta(meta);
        return item;
    }

    public static Integer getCustomModelData(ItemStack item) {
	if (item == null || !item.hasItemMeta() || !item.getItemMeta().hasCustomModelData())
	    return null;
	return item.getItemMeta().getCustomModelData();
    }

    /**
     * The item with its unbreakable flag set as given.
     */
    public static ItemStack setUnbreakable(ItemStack item, boolean unbreakable) {
        if (item == null)
            return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return item;
        meta.setUnbreakable(unbreakable);
        item.setItemMeta(meta);
        return item;
    }
}
