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
        Healing("HEART", 7),
        /** Sparks where a player clicks a hologram that runs commands. */
        HologramInteraction("CRIT", 5),
        /** Sparks where a player clicks a hologram line with its own command. */
        HologramNewInteraction("END_ROD", 5);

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

        /** This show as an animation around a center that is set later. */
        public CMIPEAnimationInterface getInter(Player player) {
            CMIPresetAnimations preset = this;
            return new CMIPEAnimationInterface() {
                private Location center = player == null ? null : player.getLocation();

                @Override
                public void setCenter(Location center) {
                    this.center = center;
                }

                @Override
                public void show(Player viewer) {
                    if (!preset.enabled || viewer == null || center == null)
                        return;
                    try {
                        viewer.spawnParticle(Particle.valueOf(preset.particleName.toUpperCase()), center, preset.amount, 0.1D, 0.1D, 0.1D, 0D);
                    } catch (IllegalArgumentException e) {
                    }
                }
            };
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
     * Shows a line from one place to one player, for 3 seconds, a dot running at 1 block per tick
     * unless fullLine.
     */
    public void drawLine(Location from, Location to, CMIEffect effect, boolean fullLine, Player player) {
        drawLine(from, to, effect, fullLine, java.util.Collections.singletonList(player), 3000L, 1D);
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

    /** The animations playing around each player. */
    private final java.util.Map<java.util.UUID, List<CMITask>> playerEffects = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Plays a particle animation around the player, seen by players within 32 blocks. The
     * definition is a shape (circle, sphere or spiral) followed by ";key:value" settings:
     * effect (particle, default flame), radius (blocks, default 1), duration (seconds, default 5)
     * and points (particles a round, default 16); e.g. "circle;effect:flame;radius:2".
     */
    public void show(String variable, Player player) {
        if (variable == null || player == null || !player.isOnline())
            return;
        String[] parts = variable.split(";");
        String shape = parts[0].contains(":") ? "circle" : parts[0].toLowerCase();
        Particle particle = Particle.FLAME;
        double radius = 1D;
        double duration = 5D;
        int points = 16;
        for (String one : parts) {
            String[] kv = one.split(":", 2);
            if (kv.length < 2)
                continue;
            try {
                switch (kv[0].toLowerCase()) {
                case "effect":
                    net.Quarilor.CMILib.Effects.CMIEffectManager.CMIParticle p = net.Quarilor.CMILib.Effects.CMIEffectManager.CMIParticle.getCMIParticle(kv[1]);
                    if (p != null && p.getParticle() != null)
                        particle = p.getParticle();
                    break;
                case "radius":
                    radius = Math.max(0.1D, Math.min(10D, Double.parseDouble(kv[1])));
                    break;
                case "duration":
                    duration = Math.max(0.1D, Math.min(600D, Double.parseDouble(kv[1])));
                    break;
                case "points":
                    points = Math.max(1, Math.min(100, Integer.parseInt(kv[1])));
                    break;
                default:
                    break;
                }
            } catch (NumberFormatException e) {
            }
        }
        final Particle shown = particle;
        final double r = radius;
        final int n = points;
        final long end = System.currentTimeMillis() + (long) (duration * 1000D);
        final java.util.UUID uuid = player.getUniqueId();
        long[] step = { 0L };
        CMITask[] task = { null };
        task[0] = CMIScheduler.scheduleSyncRepeatingTask(plugin, () -> {
            if (System.currentTimeMillis() > end || !player.isOnline()) {
                task[0].cancel();
                List<CMITask> list = playerEffects.get(uuid);
                if (list != null)
                    list.remove(task[0]);
                return;
            }
            Location center = player.getLocation().add(0, 1, 0);
            List<Location> at = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                double angle = 2 * Math.PI * i / n;
                switch (shape) {
                case "sphere":
                    double tilt = Math.PI * ((i + step[0]) % n) / n;
                    at.add(center.clone().add(r * Math.sin(tilt) * Math.cos(angle), r * Math.cos(tilt), r * Math.sin(tilt) * Math.sin(angle)));
                    break;
                case "spiral":
                    at.add(center.clone().add(r * Math.cos(angle + step[0] * 0.3), -1 + 2D * i / n, r * Math.sin(angle + step[0] * 0.3)));
                    break;
                default:
                    at.add(center.clone().add(r * Math.cos(angle), 0, r * Math.sin(angle)));
                    break;
                }
            }
            step[0]++;
            for (Player one : center.getWorld().getPlayers()) {
                if (one.getLocation().distanceSquared(center) > 32 * 32)
                    continue;
                for (Location loc : at)
                    show(one, shown, loc);
            }
        }, 0L, 2L);
        playerEffects.computeIfAbsent(uuid, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(task[0]);
    }

    /** Stops the animations playing around that player. */
    public void removePlayerEffects(java.util.UUID uuid) {
        List<CMITask> list = playerEffects.remove(uuid);
        if (list != null)
            for (CMITask one : list)
                one.cancel();
    }

    /** Stops every player's animations. */
    public void removeAllPlayerEffects() {
        for (java.util.UUID one : new ArrayList<>(playerEffects.keySet()))
            removePlayerEffects(one);
    }
}
