package com.Quarilor.CMI.Modules.Vanish;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Hides vanished players from those who may not see them: a viewer needs the seevanished
 * permission and a vanish level (vanishlevel.N, 1 without one) at least the vanished player's.
 */
public class VanishManager {

    private final CMI plugin;
    private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();

    public VanishManager(CMI plugin) {
        this.plugin = plugin;
    }

    /**
     * The players known to be vanished, online or not.
     */
    public Set<UUID> getAllVanished() {
        return vanished;
    }

    public static boolean is(UUID uuid, VanishAction action) {
        CMIUser user = CMI.getInstance().getPlayerManager().getUser(uuid);
        return user != null && user.getVanish().is(action);
    }

    public static VanishActionState getState(UUID uuid, VanishAction action) {
        CMIUser user = CMI.getInstance().getPlayerManager().getUser(uuid);
        return user == null ? action.getDefaultState() : user.getVanish().getState(action);
    }

    private static int getLevel(CMIUser user) {
        VanishActionState state = user.getVanish().getState(VanishAction.level);
        return state instanceof VanishActionStateInt ? Math.max(1, ((VanishActionStateInt) state).getValue()) : 1;
    }

    /**
     * Whether the viewer may see the vanished user.
     */
    private boolean canSee(Player viewer, CMIUser user) {
        if (viewer.getUniqueId().equals(user.getUniqueId()))
            return true;
        if (!CMIPerm.seevanished.hasPermission(viewer))
            return false;
        return CMIPerm.vanishlevel_$1.getPermissionInfo(viewer, "").getMaxValue(1) >= getLevel(user);
    }

    /**
     * Shows or hides the user to every online player by the user's vanished state, and keeps the
     * list of vanished players and the vanish start time up to date.
     */
    public void applyVanish(CMIUser user) {
        if (user == null)
            return;
        if (user.isVanished()) {
            vanished.add(user.getUniqueId());
            if (user.getVanish().getVanishedFrom() == 0L)
                user.getVanish().setVanishedFrom(System.currentTimeMillis());
        } else {
            vanished.remove(user.getUniqueId());
            user.getVanish().setVanishedFrom(0L);
        }

        Player player = user.getPlayer(false);
        if (player == null || !player.isOnline())
            return;
        plugin.getDynMapManager().processPlayer(user);

        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.equals(player))
                continue;
            if (!user.isVanished() || canSee(other, user))
                other.showPlayer(plugin, player);
            else
                other.hidePlayer(plugin, player);
        }
        recheckMobSpawningCheck();
    }

    /**
     * Vanished players whose mobSpawning action is off stop mobs spawning around them; everyone
     * else counts as usual.
     */
    public void recheckMobSpawningCheck() {
        for (Player one : Bukkit.getOnlinePlayers()) {
            CMIUser user = plugin.getPlayerManager().getUser(one);
            if (user == null)
                continue;
            boolean affects = !user.isVanished() || user.getVanish().is(VanishAction.mobSpawning);
            try {
                if (one.getAffectsSpawning() != affects)
                    one.setAffectsSpawning(affects);
            } catch (Throwable e) {
                // Not every server can change this
            }
        }
    }
}
