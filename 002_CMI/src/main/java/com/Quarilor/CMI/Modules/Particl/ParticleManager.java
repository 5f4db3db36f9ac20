package com.Quarilor.CMI.Modules.Particl;

import com.Quarilor.CMI.CMI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.Effects.CMIEffect;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Shows particle shapes to chosen players, such as the line of the point command. Settings in
 * Settings/Particles.yml.
 */
public class ParticleManager {

    private static final String fileName = "Particles.yml";

    /**
     * Short particle shows played on events, each switchable in the settings with its own
     * particle.
     */
    public enum CMIPresetAnimations {
        /** Hearts around a healed player. */
        Healing("HEART", 7);

        private boolean enabled = true;
        private String particleName;
        private final int amount;

        CMIPresetAnimations(String particleName, int amount) {
            this.particleName = particleName;
            this.amount = amount;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Plays the show around the player, seen by players within 32 blocks.
         */
        public void show(Player player) {
            if (!enabled || player == null || player.getWorld() == null)
                return;
            Particle particle;
            try {
                particle = Particle.valueOf(particleName.toUpperCase());
            } catch (IllegalArgumentException e) {
                return;
            }
            Location loc = player.getLocation().clone().add(0, 1, 0);
            for (Player one : player.getWorld().getPlayers()) {
                if (one.getLocation().distanceSquared(loc) <= 32 * 32)
                    one.spawnParticle(particle, loc, amount, 0.5D, 0.5D, 0.5D, 0D);
            }
        }
    }

    private final CMI plugin;
    private double lineSpacing = 0.3D;
    private int lineInterval = 2;

    public ParticleManager(CMI plugin) {
        this.plugin = plugin;
    }

    public void loadConfig() {
        ConfigReader c = new ConfigReader(plugin, "Settings" + File.separator + fileName);
        c.addComment("Line.Spacing", "Distance in blocks between the particles of a drawn line");
        lineSpacing = Math.max(0.05D, c.get("Line.Spacing", 0.3D));
        c.addComment("Line.Interval", "Ticks between redraws of a line shown for some time");
        lineInterval = Math.max(1, c.get("Line.Interval", 2));
        for (CMIPresetAnimations one : CMIPresetAnimations.values()) {
            c.addComment("PresetAnimations." + one.name(), "Particle show played for " + one.name());
            one.enabled = c.get("PresetAnimations." + one.name() + ".Enabled", true);
            one.particleName = c.get("PresetAnimations." + one.name() + ".Particle", one.particleName);
        }
        c.save();
    }

    private static void show(Player player, Particle particle, Location loc) {
        if (particle == null)
            return;
        if (particle.getDataType() == Particle.DustOptions.class)
            player.spawnParticle(particle, loc, 1, 0D, 0D, 0D, 0D, new Particle.DustOptions(Color.RED, 1F));
        else
            player.spawnParticle(particle, loc, 1, 0D, 0D, 0D, 0D);
    }

    /**
     * Shows a line from one place to another to the players for the duration (milliseconds).
     * With fullLine the whole line is drawn each time; otherwise a dot runs along it from start to
     * end at speed blocks per tick, starting over at the end.
     */
    public void drawLine(Location from, Location to, CMIEffect effect, boolean fullLine, List<Player> players, long duration, double speed) {
        if (from == null || to == null || effect == null || effect.getParticle() == null || from.getWorld() == null || !from.getWorld().equals(to.getWorld()))
            return;
        Particle particle = effect.getParticle().getParticle();
        List<Player> viewers = new ArrayList<>(players);
        Vector direction = to.toVector().subtract(from.toVector());
        double length = direction.length();
        if (length == 0)
            return;
        Vector unit = direction.clone().normalize();
        long end = System.currentTimeMillis() + duration;
        double[] runner = { 0D };
        CMITask[] task = { null };
        task[0] = CMIScheduler.scheduleSyncRepeatingTask(plugin, () -> {
            if (System.currentTimeMillis() > end) {
                task[0].cancel();
                return;
            }
            if (fullLine) {
                for (double d = 0; d <= length; d += lineSpacing) {
                    Location point = from.clone().add(unit.clone().multiply(d));
                    for (Player one : viewers)
                        if (one.isOnline())
                            show(one, particle, point);
                }
            } else {
                // the dot moves speed blocks each tick, lineInterval ticks a step
                runner[0] += Math.max(0.05D, speed) * lineInterval;
                if (runner[0] > length)
                    runner[0] = 0D;
                Location point = from.clone().add(unit.clone().multiply(runner[0]));
                for (Player one : viewers)
                    if (one.isOnline())
                        show(one, particle, point);
            }
        }, 0L, lineInterval);
    }
}
