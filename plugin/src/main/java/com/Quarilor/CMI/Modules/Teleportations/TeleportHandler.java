package com.Quarilor.CMI.Modules.Teleportations;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.Quarilor.CMILib.Container.CMIWorld;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Time.CMITimeManager;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

/**
 * Moves players: checks the destination (world loaded, inside the border, and with safe teleport
 * not in blocks, lava or over the void), remembers the place left for /back, and finds floors for
 * top, down and random teleports.
 */
public class TeleportHandler {

    private static final Set<String> BAD = new HashSet<>(Arrays.asList("LAVA", "FIRE", "SOUL_FIRE", "MAGMA_BLOCK", "CACTUS", "CAMPFIRE", "SOUL_CAMPFIRE",
        "SWEET_BERRY_BUSH", "WITHER_ROSE", "POINTED_DRIPSTONE", "POWDER_SNOW"));

    private final CMI plugin;
    /** Destinations refused as unsafe, kept for /cmi tpbypass. */
    private final Map<UUID, Location> badTeleports = new ConcurrentHashMap<>();
    /** Until when each kept unsafe destination can be used. */
    private final Map<UUID, Long> badTeleportTimes = new ConcurrentHashMap<>();
    /** Until when a player takes no damage after a teleport. */
    private final Map<UUID, Long> invulnerable = new ConcurrentHashMap<>();

    public TeleportHandler(CMI plugin) {
        this.plugin = plugin;
    }

    /**
     * Whether teleports of this player look for a safe spot: safe teleport is on and the player is
     * in survival or adventure mode.
     */
    public static boolean hasSafeTeleport(Player player) {
        if (player == null || !CMI.getInstance().getTeleportManager().isSafeTeleport())
            return false;
        GameMode mode = player.getGameMode();
        return mode == GameMode.SURVIVAL || mode == GameMode.ADVENTURE;
    }

    /**
     * Runs the job on the main thread (at once when already there) and hands back its result.
     */
    private <T> CompletableFuture<T> sync(Supplier<T> job) {
        CompletableFuture<T> future = new CompletableFuture<>();
        Runnable run = () -> {
            try {
                future.complete(job.get());
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        };
        if (Bukkit.isPrimaryThread())
            run.run();
        else
            CMIScheduler.runTask(plugin, run);
        return future;
    }

    public CompletableFuture<CMITeleportFeedback> teleportPlayer(Player player, Location loc, CMITeleportType type) {
        return teleportPlayer(player, loc, hasSafeTeleport(player), type);
    }

    public CompletableFuture<CMITeleportFeedback> teleportPlayer(Player player, Location loc, boolean safe, CMITeleportType type) {
        return teleportPlayer(player, loc, TeleportCause.COMMAND, safe, type);
    }

    public CompletableFuture<CMITeleportFeedback> teleportPlayer(Player player, Location loc, TeleportCause cause, boolean safe) {
        return teleportPlayer(player, loc, cause, safe, null);
    }

    /**
     * Moves the player on the main thread. With safe the nearest safe spot in the destination's
     * column is used; when there is none the destination is kept for /cmi tpbypass and the
     * feedback says unsafe.
     */
    public CompletableFuture<CMITeleportFeedback> teleportPlayer(Player player, Location loc, TeleportCause cause, boolean safe, CMITeleportType type) {
        return sync(() -> {
            if (player == null || !player.isOnline())
                return new CMITeleportFeedback(CMITeleportFeedback.FeedbackType.failed, loc);
            if (loc == null || loc.getWorld() == null)
                return new CMITeleportFeedback(CMITeleportFeedback.FeedbackType.noWorld, loc);
            if (!CMIWorld.insideWorldBorder(loc))
                return new CMITeleportFeedback(CMITeleportFeedback.FeedbackType.outsideBorder, loc);
            Location target = loc;
            if (safe) {
                target = getSafeLocation(loc);
                if (target == null) {
                    int seconds = plugin.getTeleportManager().getUnsafeBypassTime();
                    badTeleports.put(player.getUniqueId(), loc.clone());
                    badTeleportTimes.put(player.getUniqueId(), System.currentTimeMillis() + seconds * 1000L);
                    CMILC.info("tp", player, "bad.msg", "[reason]", unsafeReason(loc));
                    CMILC.info("tp", player, "bad.extraMsg", "[time]", CMITimeManager.to24hourShort(seconds * 1000L));
                    return new CMITeleportFeedback(CMITeleportFeedback.FeedbackType.unsafe, loc);
                }
            }
            return moveNow(player, target, cause);
        });
    }

    private CMITeleportFeedback moveNow(Player player, Location target, TeleportCause cause) {
        Location from = player.getLocation().clone();
        if (!player.teleport(target, cause == null ? TeleportCause.PLUGIN : cause)) {
            CMILC.info("tp", player, "prevented");
            return new CMITeleportFeedback(CMITeleportFeedback.FeedbackType.failed, target);
        }
        CMIUser user = plugin.getPlayerManager().getUser(player);
        if (user != null)
            user.setLastTeleportLocation(from);
        badTeleports.remove(player.getUniqueId());
        badTeleportTimes.remove(player.getUniqueId());
        int seconds = plugin.getTeleportManager().getTeleportInvulnerability();
        if (seconds > 0)
            invulnerable.put(player.getUniqueId(), System.currentTimeMillis() + seconds * 1000L);
        return new CMITeleportFeedback(CMITeleportFeedback.FeedbackType.success, target);
    }

    /**
     * Moves the player to a place a random teleport search found; false when the search found none
     * or the teleport failed.
     */
    public CompletableFuture<Boolean> finalizeTeleportation(Player player, TeleportCause cause, CMITeleportLocation loc) {
        Location target = loc == null ? null : loc.getLocation();
        if (target == null)
            return CompletableFuture.completedFuture(false);
        return sync(() -> player != null && player.isOnline() && moveNow(player, target, cause).isSuccess());
    }

    /**
     * Portal particles where the player leaves and where they arrive, seen by the players of each
     * world, when teleport particles are on.
     */
    public void showParticleEffect(Player player, CMITeleportType type, Location from, Location to) {
        if (player == null || !plugin.getTeleportManager().isTeleportParticles())
            return;
        for (Location loc : new Location[] { from, to }) {
            if (loc == null || loc.getWorld() == null)
                continue;
            for (Player one : loc.getWorld().getPlayers())
                one.spawnParticle(org.bukkit.Particle.PORTAL, loc.clone().add(0, 1, 0), 30, 0.3D, 0.5D, 0.3D, 0.1D, null);
        }
    }

    /**
     * The destination last refused as unsafe for this player, or null.
     */
    public Location getBadTeleport(UUID uuid) {
        Long until = badTeleportTimes.get(uuid);
        if (until != null && until < System.currentTimeMillis()) {
            badTeleports.remove(uuid);
            badTeleportTimes.remove(uuid);
        }
        return badTeleports.get(uuid);
    }

    /**
     * Why the location is unsafe, as the tp command's bad.* texts say it: in blocks, over the void,
     * on a harmful floor, or a long fall.
     */
    private String unsafeReason(Location loc) {
        World world = loc.getWorld();
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        int min = CMIWorld.getMinHeight(world);
        int max = CMIWorld.getMaxHeight(world);
        if (y >= min && y < max && (!isEmpty(type(world, x, y, z), true) || y + 1 < max && !isEmpty(type(world, x, y + 1, z), true)))
            return CMILC.getIM("tp", "bad.suffocation");
        for (int i = Math.min(y, max) - 1; i >= min; i--) {
            Material below = type(world, x, i, z);
            if (isBad(below) || below == Material.LAVA)
                return CMILC.getIM("tp", "bad.badfloor", "[material]", below.name().toLowerCase());
            if (!isEmpty(below, false) || below == Material.WATER)
                return CMILC.getIM("tp", "bad.fall", "[distance]", y - i - 1);
        }
        if (y >= min)
            return CMILC.getIM("tp", "bad.void");
        return CMILC.getIM("tp", "bad.unknown");
    }

    public boolean isInvulnerable(UUID uuid) {
        Long until = invulnerable.get(uuid);
        if (until == null)
            return false;
        if (until < System.currentTimeMillis()) {
            invulnerable.remove(uuid);
            return false;
        }
        return true;
    }

    // Block checks

    /**
     * Harmful to stand in or on: lava, fire, magma, cactus and the like.
     */
    public boolean isBad(CMIMaterial type) {
        return type != null && BAD.contains(type.name());
    }

    private static boolean isBad(Material type) {
        return type != null && BAD.contains(type.name());
    }

    /**
     * Whether a player can be in a block of this type: air or a block that is not solid. Water and
     * lava count only with liquids.
     */
    public boolean isEmpty(CMIMaterial type, boolean liquids) {
        if (type == null || type.isAir())
            return true;
        return isEmpty(type.getMaterial(), liquids);
    }

    private static boolean isEmpty(Material type, boolean liquids) {
        if (type == null || type.isAir())
            return true;
        if (type == Material.WATER || type == Material.LAVA)
            return liquids;
        return !type.isSolid();
    }

    public CMIMaterial getBlockType(ChunkSnapshot snapshot, int y, PositionRelativeData data) {
        return CMIMaterial.get(snapshot.getBlockType(data.getLocalX(), y, data.getLocalZ()));
    }

    /**
     * Whether a player fits at height y of the column: the block there is empty and not harmful,
     * and (unless crawl spaces are allowed) the one above too.
     */
    public boolean isEmptySpaceForPlayer(ChunkSnapshot snapshot, int y, PositionRelativeData data, boolean ignoreCrawl) {
        Material feet = snapshot.getBlockType(data.getLocalX(), y, data.getLocalZ());
        if (!isEmpty(feet, false) || isBad(feet))
            return false;
        Material head = snapshot.getBlockType(data.getLocalX(), y + 1, data.getLocalZ());
        if (isEmpty(head, false) && !isBad(head))
            return true;
        return !ignoreCrawl;
    }

    /**
     * Takes a snapshot of the location's chunk on the main thread (loading the chunk), for
     * searching it elsewhere. The two flags say whether the snapshot holds the chunk's heights and
     * biomes as well.
     */
    public CompletableFuture<CMIChunkSnapShot> getSnapshot(Location loc, boolean includeMaxBlockY, boolean includeBiome) {
        return sync(() -> {
            Chunk chunk = loc.getWorld().getChunkAt(loc);
            return new CMIChunkSnapShot(loc.getWorld(), chunk.getChunkSnapshot(includeMaxBlockY, includeBiome, false));
        });
    }

    private static Material type(World world, int x, int y, int z) {
        return world.getBlockAt(x, y, z).getType();
    }

    /**
     * Whether a player can stand at the location: room for feet and head, nothing harmful there
     * or below, and ground (not the void) somewhere beneath.
     */
    private static boolean isSafe(Location loc) {
        World world = loc.getWorld();
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        int min = CMIWorld.getMinHeight(world);
        int max = CMIWorld.getMaxHeight(world);
        if (y < min || y >= max)
            return false;
        Material feet = type(world, x, y, z);
        Material head = y + 1 < max ? type(world, x, y + 1, z) : Material.AIR;
        if (!isEmpty(feet, true) || !isEmpty(head, true) || isBad(feet) || isBad(head) || feet == Material.LAVA)
            return false;
        for (int i = y - 1; i >= min; i--) {
            Material below = type(world, x, i, z);
            if (isBad(below))
                return false;
            if (!isEmpty(below, false) || below == Material.WATER)
                return true;
        }
        return false;
    }

    /**
     * The location itself when safe, else the nearest safe height in its column (up to 16 blocks
     * up or down, keeping X, Z and facing); null when there is none.
     */
    public Location getSafeLocation(Location loc) {
        if (loc == null || loc.getWorld() == null)
            return null;
        if (isSafe(loc))
            return loc;
        for (int i = 1; i <= 16; i++) {
            Location up = loc.clone();
            up.setY(loc.getBlockY() + i);
            if (isSafe(up))
                return up;
            Location down = loc.clone();
            down.setY(loc.getBlockY() - i);
            if (isSafe(down))
                return down;
        }
        return null;
    }

    /**
     * A safe place to stand on the block at loc or next to it (up to radius blocks aside, each
     * column searched as getSafeLocation(loc) does). The feedback is unsafe when there is none;
     * its location is null when the place lies more than range blocks from the player.
     *
     * @param anyPlace whether loc itself is taken when no safe place is found
     */
    public CompletableFuture<CMITeleportFeedback> getSafeLocation(Player player, Location loc, int range, int radius, boolean anyPlace) {
        return sync(() -> {
            Location found = null;
            Location start = loc.clone().add(0, 1, 0);
            for (int r = 0; r <= radius && found == null; r++) {
                for (int dx = -r; dx <= r && found == null; dx++) {
                    for (int dz = -r; dz <= r && found == null; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r)
                            continue;
                        found = getSafeLocation(start.clone().add(dx, 0, dz));
                    }
                }
            }
            if (found == null && anyPlace)
                found = start;
            if (found == null)
                return new CMITeleportFeedback(CMITeleportFeedback.FeedbackType.unsafe, loc);
            if (player != null && (player.getWorld() != found.getWorld() || player.getLocation().distance(found) > range))
                return new CMITeleportFeedback(CMITeleportFeedback.FeedbackType.success, null);
            return new CMITeleportFeedback(CMITeleportFeedback.FeedbackType.success, found);
        });
    }

    private static boolean isFloor(World world, int x, int y, int z, int max) {
        Material floor = type(world, x, y, z);
        if (isEmpty(floor, false) || isBad(floor))
            return false;
        Material feet = y + 1 < max ? type(world, x, y + 1, z) : Material.AIR;
        Material head = y + 2 < max ? type(world, x, y + 2, z) : Material.AIR;
        return isEmpty(feet, false) && isEmpty(head, false) && !isBad(feet) && !isBad(head);
    }

    /**
     * The highest place in the location's column a player can stand on; null when there is none.
     */
    public CompletableFuture<Location> getTopLocation(Location loc) {
        return sync(() -> {
            World world = loc.getWorld();
            int min = CMIWorld.getMinHeight(world);
            int max = CMIWorld.getMaxHeight(world);
            for (int y = max - 1; y >= min; y--) {
                if (isFloor(world, loc.getBlockX(), y, loc.getBlockZ(), max))
                    return new Location(world, loc.getX(), y + 1, loc.getZ(), loc.getYaw(), loc.getPitch());
            }
            return null;
        });
    }

    /**
     * The next place to stand below the floor under the location; null when there is none.
     */
    public CompletableFuture<Location> getDownLocation(Location loc) {
        return sync(() -> {
            World world = loc.getWorld();
            int min = CMIWorld.getMinHeight(world);
            int max = CMIWorld.getMaxHeight(world);
            int x = loc.getBlockX(), z = loc.getBlockZ();
            int y = loc.getBlockY() - 1;
            // through the floor the player stands on
            while (y >= min && !isEmpty(type(world, x, y, z), false))
                y--;
            for (; y >= min; y--) {
                if (isFloor(world, x, y, z, max))
                    return new Location(world, loc.getX(), y + 1, loc.getZ(), loc.getYaw(), loc.getPitch());
            }
            return null;
        });
    }

    /**
     * The lowest place to stand in the location's column; null when there is none.
     */
    public CompletableFuture<Location> getBottomLocation(Location loc) {
        return sync(() -> {
            World world = loc.getWorld();
            int min = CMIWorld.getMinHeight(world);
            int max = CMIWorld.getMaxHeight(world);
            for (int y = min; y < loc.getBlockY() - 1; y++) {
                if (isFloor(world, loc.getBlockX(), y, loc.getBlockZ(), max))
                    return new Location(world, loc.getX(), y + 1, loc.getZ(), loc.getYaw(), loc.getPitch());
            }
            return null;
        });
    }

    /**
     * How far the location is above the first block below it that is not empty (the whole way to
     * the world's bottom when there is none).
     */
    public CompletableFuture<Double> getDistanceToDrop(Location loc) {
        return sync(() -> {
            World world = loc.getWorld();
            int min = CMIWorld.getMinHeight(world);
            for (int y = loc.getBlockY() - 1; y >= min; y--) {
                if (!isEmpty(type(world, loc.getBlockX(), y, loc.getBlockZ()), true))
                    return loc.getY() - (y + 1);
            }
            return loc.getY() - min;
        });
    }
}
