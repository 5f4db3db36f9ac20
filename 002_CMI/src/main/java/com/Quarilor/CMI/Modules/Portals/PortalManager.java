package com.Quarilor.CMI.Modules.Portals;

import com.Quarilor.CMI.CMI;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Portals from Saves/Portals.yml: by name, their corners (World, From x;y;z, To x;y;z), a
 * Destination (world;x;y;z[;yaw;pitch]), Commands and the Particle their edges are shown with to
 * players nearby.
 */
public class PortalManager {

    private static final double SHOW_DISTANCE = 16D;

    private final CMI plugin;
    private final Map<String, CMIPortal> portals = new LinkedHashMap<>();
    private CMITask visualizer = null;

    public PortalManager(CMI plugin) {
        this.plugin = plugin;
    }

    private static Location parse(World world, String text) {
        String[] split = text.split(";");
        if (split.length < 3)
            return null;
        return new Location(world, Double.parseDouble(split[0]), Double.parseDouble(split[1]), Double.parseDouble(split[2]));
    }

    public void load() {
        portals.clear();
        File file = new File(plugin.getDataFolder(), "Saves" + File.separator + "Portals.yml");
        if (!file.isFile())
            return;
        ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection("Portals");
        if (section == null)
            return;
        for (String name : section.getKeys(false)) {
            ConfigurationSection one = section.getConfigurationSection(name);
            if (one == null)
                continue;
            try {
                World world = Bukkit.getWorld(one.getString("World", ""));
                if (world == null) {
                    plugin.consoleMessage("&cPortal " + name + " is in a world that is not loaded");
                    continue;
                }
                Location from = parse(world, one.getString("From", ""));
                Location to = parse(world, one.getString("To", ""));
                if (from == null || to == null)
                    continue;
                CMIPortal portal = new CMIPortal(name, new CuboidArea(from, to));
                if (one.isString("Destination")) {
                    String[] d = one.getString("Destination").split(";");
                    CMILocation dest = new CMILocation(d[0], Double.parseDouble(d[1]), Double.parseDouble(d[2]), Double.parseDouble(d[3]));
                    if (d.length > 5) {
                        dest.setYaw(Float.parseFloat(d[4]));
                        dest.setPitch(Float.parseFloat(d[5]));
                    }
                    portal.setDestination(dest);
                }
                portal.setCommands(new ArrayList<>(one.getStringList("Commands")));
                if (one.isString("Particle"))
                    portal.setParticle(Particle.valueOf(one.getString("Particle").toUpperCase()));
                portals.put(name.toLowerCase(), portal);
            } catch (Exception e) {
                plugin.consoleMessage("&cPortal " + name + " could not be read: " + e.getMessage());
            }
        }
        plugin.consoleMessage("&3Loaded &6" + portals.size() + " &3portals");
    }

    /**
     * The portal whose area holds the location, or null.
     */
    public CMIPortal getPortal(Location loc) {
        for (CMIPortal one : portals.values()) {
            if (one.getArea().containsLoc(loc))
                return one;
        }
        return null;
    }

    /**
     * Shows the edges of portals with a particle to players near them, once a second; runs while
     * any portal has a particle.
     */
    public void handlePortalVisualizerUpdates() {
        if (visualizer != null)
            visualizer.cancel();
        visualizer = null;
        boolean any = false;
        for (CMIPortal one : portals.values())
            any |= one.getParticle() != null;
        if (!any)
            return;
        visualizer = CMIScheduler.scheduleSyncRepeatingTask(plugin, () -> {
            for (CMIPortal portal : portals.values()) {
                if (portal.getParticle() == null)
                    continue;
                Location low = portal.getArea().getLowLoc();
                Location high = portal.getArea().getHighLoc().add(1, 1, 1);
                Location middle = low.clone().add(high.clone().subtract(low).multiply(0.5));
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (!player.getWorld().equals(low.getWorld()) || player.getLocation().distance(middle) > SHOW_DISTANCE + middle.distance(low))
                        continue;
                    showEdges(player, portal.getParticle(), low, high);
                }
            }
        }, 20L, 20L);
    }

    private static void showEdges(Player player, Particle particle, Location low, Location high) {
        double[] xs = { low.getX(), high.getX() };
        double[] ys = { low.getY(), high.getY() };
        double[] zs = { low.getZ(), high.getZ() };
        for (double x = low.getX(); x <= high.getX(); x += 0.5)
            for (double y : ys)
                for (double z : zs)
                    player.spawnParticle(particle, new Location(low.getWorld(), x, y, z), 1, 0D, 0D, 0D, 0D);
        for (double y = low.getY(); y <= high.getY(); y += 0.5)
            for (double x : xs)
                for (double z : zs)
                    player.spawnParticle(particle, new Location(low.getWorld(), x, y, z), 1, 0D, 0D, 0D, 0D);
        for (double z = low.getZ(); z <= high.getZ(); z += 0.5)
            for (double x : xs)
                for (double y : ys)
                    player.spawnParticle(particle, new Location(low.getWorld(), x, y, z), 1, 0D, 0D, 0D, 0D);
    }
}
