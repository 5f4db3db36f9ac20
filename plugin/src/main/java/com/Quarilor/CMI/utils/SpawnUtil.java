package com.Quarilor.CMI.utils;

import com.Quarilor.CMI.CMI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.Quarilor.CMILib.Container.CMILocation;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * The spawn points set with setspawn, kept in Saves/Spawns.yml. A point may be limited to a
 * permission group (group.NAME node or main group) and to some worlds, may be a respawn point and
 * may spread arrivals over a range around it.
 */
public class SpawnUtil {

    private static final Random random = new Random();
    private static final List<SpawnPoint> spawns = new ArrayList<>();
    private static boolean loaded = false;

    private static class SpawnPoint {
        String group;
        CMILocation loc;
        boolean respawn;
        Integer range;
        Set<String> worlds = new HashSet<>();
    }

    private static File getFile() {
        return new File(CMI.getInstance().getDataFolder(), "Saves" + File.separator + "Spawns.yml");
    }

    /**
     * Adds a spawn point, replacing an earlier one of the same group and worlds.
     */
    public static void addNew(String group, CMILocation loc, boolean respawn, Integer range, Set<String> worlds) {
        load();
        SpawnPoint point = new SpawnPoint();
        point.group = group;
        point.loc = loc;
        point.respawn = respawn;
        point.range = range;
        if (worlds != null)
            for (String one : worlds)
                point.worlds.add(one.toLowerCase());
        spawns.removeIf(one -> (one.group == null ? group == null : one.group.equalsIgnoreCase(group)) && one.worlds.equals(point.worlds));
        spawns.add(point);
    }

    private static void load() {
        if (loaded)
            return;
        loaded = true;
        spawns.clear();
        File file = getFile();
        if (!file.isFile())
            return;
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = config.getConfigurationSection("Spawns");
        if (section == null)
            return;
        for (String key : section.getKeys(false)) {
            ConfigurationSection one = section.getConfigurationSection(key);
            if (one == null || !one.isString("World"))
                continue;
            SpawnPoint point = new SpawnPoint();
            point.group = one.getString("Group", null);
            point.respawn = one.getBoolean("Respawn", false);
            point.range = one.isInt("Range") ? one.getInt("Range") : null;
            for (String w : one.getStringList("Worlds"))
                point.worlds.add(w.toLowerCase());
            CMILocation loc = new CMILocation(one.getString("World"), one.getDouble("X"), one.getDouble("Y"), one.getDouble("Z"));
            loc.setYaw((float) one.getDouble("Yaw"));
            loc.setPitch((float) one.getDouble("Pitch"));
            point.loc = loc;
            spawns.add(point);
        }
    }

    /**
     * Writes every spawn point to the file.
     */
    public static void save() {
        load();
        YamlConfiguration config = new YamlConfiguration();
        int i = 0;
        for (SpawnPoint one : spawns) {
            String path = "Spawns." + (++i) + ".";
            config.set(path + "Group", one.group);
            config.set(path + "World", one.loc.getWorldName());
            config.set(path + "X", one.loc.getX());
            config.set(path + "Y", one.loc.getY());
            config.set(path + "Z", one.loc.getZ());
            config.set(path + "Yaw", (double) one.loc.getYaw());
            config.set(path + "Pitch", (double) one.loc.getPitch());
            config.set(path + "Respawn", one.respawn);
            config.set(path + "Range", one.range);
            config.set(path + "Worlds", one.worlds.isEmpty() ? null : new ArrayList<>(one.worlds));
        }
        try {
            File file = getFile();
            file.getParentFile().mkdirs();
            config.save(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean inGroup(Player player, String group) {
        return player.hasPermission("group." + group) || group.equalsIgnoreCase(CMI.getInstance().getPermissionsManager().getMainGroup(player));
    }

    /**
     * Where the player's spawn is: a point of the player's group for the player's world comes
     * first, then a group point for any world, then an ungrouped one (world-bound before general).
     * Without any set point it is the spawn of the first world. A point with a range gives a
     * random place up to that many blocks away on X and Z. Null only when the server has no world.
     */
    public static CMILocation getSpawnPoint(Player player) {
        load();
        String world = player == null || player.getWorld() == null ? "" : player.getWorld().getName().toLowerCase();
        SpawnPoint best = null;
        int bestScore = -1;
        for (SpawnPoint one : spawns) {
            if (one.loc == null || one.loc.getWorld() == null)
                continue;
            if (!one.worlds.isEmpty() && !one.worlds.contains(world))
                continue;
            int score = one.worlds.isEmpty() ? 0 : 1;
            if (one.group != null) {
                if (player == null || !inGroup(player, one.group))
                    continue;
                score += 2;
            }
            if (score > bestScore) {
                best = one;
                bestScore = score;
            }
        }
        if (best == null) {
            List<World> worlds = Bukkit.getWorlds();
            if (worlds.isEmpty())
                return null;
            return new CMILocation(worlds.get(0).getSpawnLocation());
        }
        CMILocation loc = new CMILocation(best.loc);
        if (best.range != null && best.range > 0) {
            loc.setX(loc.getX() + random.nextInt(best.range * 2 + 1) - best.range);
            loc.setZ(loc.getZ() + random.nextInt(best.range * 2 + 1) - best.range);
        }
        return loc;
    }
}
