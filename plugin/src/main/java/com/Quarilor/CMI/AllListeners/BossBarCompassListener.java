/*
 * On each uncancelled player move, when the compass feature is on and the player has not toggled
 * it off, this throttles updates per player and schedules a task that draws a text compass into a
 * boss bar. The task turns the player's yaw and the bearings to death, home and spawn points into
 * positions in a configured shape string. It then walks that string once, wrapping at its end, and
 * marks the facing position and any target icons with color codes. The static compassToggle set is
 * shared with other code, and compassCheck holds each player's last update time in milliseconds.
 */
package com.Quarilor.CMI.AllListeners;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;
import net.Quarilor.CMILib.Container.CMILocation;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.BossBar.BossBarInfo;
import com.Quarilor.CMI.utils.SpawnUtil;
import com.Quarilor.CMI.utils.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;

public class BossBarCompassListener implements Listener {

    private CMI plugin;

    public BossBarCompassListener(CMI plugin) {
        this.plugin = plugin;
    }

    HashMap<UUID, Long> compassCheck = new HashMap<UUID, Long>();
    /**
     * Players whose UUID is in this set get no compass updates; it is public and static so other
     * code can add or remove them.
     */
    public static Set<UUID> compassToggle = new HashSet<UUID>();

    @EventHandler(priority = EventPriority.MONITOR)
    public void PlayerMoveEvent(final PlayerMoveEvent event) {
	if (event.isCancelled())
	    return;

	if (!plugin.getConfigManager().isBossBarCompassEnabled())
	    return;

	final Location to = event.getTo();
	Player player = event.getPlayer();

	if (BossBarCompassListener.compassToggle.contains(player.getUniqueId()))
	    return;

	Long lastCheck = compassCheck.get(event.getPlayer().getUniqueId());

	// With an interval of 500 and a last check at 1000, a move at 1600 passes (1500 < 1600) but a
	// move at 1400 returns. The time is stored before the task runs, so a task that exits early
	// still uses up the interval.
	if (lastCheck == null || lastCheck + plugin.getConfigManager().getCompassUpdateInterval() < System.currentTimeMillis()) {
	    compassCheck.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
	} else {
	    return;
	}

	// Runs on the main thread in a later tick, reading the event after the handler has returned.
	Bukkit.getScheduler().runTask(plugin, new Runnable() {
	    @Override
	    public void run() {
		if (plugin.getConfigManager().isCompassRequireCompass() && (plugin.getNMS().getItemInMainHand(event.getPlayer()) == null || !plugin.getNMS().getItemInMainHand(event.getPlayer()).getType().equals(Material.COMPASS)))
		    return;

		CMIUser user = plugin.getPlayerManager().getUser(event.getPlayer());
		if (user == null)
		    return;

		BossBarInfo bossBar = user.getBossBar("CMICompass");
		// An existing CMICompass bar is reused, so only a new bar gets the keep time and color;
		// exceptions from setColor are ignored.
		if (bossBar == null) {
		    bossBar = new BossBarInfo(user, "CMICompass");
		    bossBar.setKeepForTicks(60);
		    try {
			bossBar.setColor(BarColor.WHITE);
		    } catch (Exception e) {
		    }
		}

		try {
		    bossBar.setStyle(BarStyle.SOLID);
		} catch (Exception e) {
		}

		String shape = plugin.getConfigManager().getCompassShape();

		// With a 36-character shape, each character covers 10 degrees.
		double step = 360D / shape.length();

		Location deathLocation = Config.CompassShowDeath ? user.getDeathLoc() : null;
		CMILocation homeLocation = null;
		if (Config.CompassShowHome) {
		    try {
			// Uses the default home if it exists, else the first listed home, else null; any
			// exception leaves it null.
			homeLocation = user.getHome(CMI.getInstance().getHomeManager().getDefaultHomeName()) != null ?
				       user.getHome(CMI.getInstance().getHomeManager().getDefaultHomeName()).getLoc() : user.getHomes().isEmpty() ? null : user
				       .getHome(user.getHomesList().get(0)).getLoc();
		    } catch (Exception e) {
		    }
		}

		Location spawnLocation = Config.CompassShowSpawn ? SpawnUtil.getSpawnPoint(user.getPlayer()) : null;

		Integer deathIndex = null;
		Integer homeIndex = null;
		Integer spawnIndex = null;

		if (deathLocation != null) {
		    // Target bearings get the same +540 mod 360 shift as the facing index, so both map
		    // onto the same shape positions.
		    deathIndex = (int) Math.floor(((getYaw(user.getPlayer().getLocation(), deathLocation) + 540D) % 360) / step);
		}

		if (homeLocation != null) {
		    homeIndex = (int) Math.floor(((getYaw(user.getPlayer().getLocation(), homeLocation) + 540D) % 360) / step);
		}

		if (spawnLocation != null) {
		    spawnIndex = (int) Math.floor(((getYaw(user.getPlayer().getLocation(), spawnLocation) + 540D) % 360) / step);
		}

		// The yaw is truncated to int first; a yaw of -90 gives (450 % 360) / 10 = index 9.
		int index = (int) Math.floor((((int) to.getYaw() + 540) % 360) / step);

		if (index < 0) {
		    index = shape.length() - (index * -1);
		}

		if (index < 0)
		    index = 0;

		// Position in the shape that marks the direction the player is facing
		int centerIndex = index - (shape.length() / 2) - 1;
		if (centerIndex < 0) {
		    // With length 36 and index 9, centerIndex is 9 - 18 - 1 = -10, which wraps to 26.
		    centerIndex = shape.length() - (centerIndex * -1);
		}

		String title = plugin.getConfigManager().getCompassColor();

		// Appends each shape position exactly once, starting at the facing index and wrapping to 0
		// at the end.
		for (int i = 0; i < shape.length(); i++) {

		    if (index >= shape.length())
			index = 0;

		    // When targets share a position, home wins over spawn and spawn over death; the icon
		    // replaces the shape character, and the last color is re-appended to restore the
		    // previous color after it.
		    if (homeIndex != null && index == homeIndex) {
			String color = Util.CMIChatColor.getLastColors(title);
			if (index == centerIndex) {
			    title += "&f&n" + plugin.getConfigManager().getCompassHomeIcon() + color;
			} else {
			    title += "&2" + plugin.getConfigManager().getCompassHomeIcon() + color;
			}
		    } else if (spawnIndex != null && index == spawnIndex) {
			String color = Util.CMIChatColor.getLastColors(title);
			if (index == centerIndex) {
			    title += "&f&n" + plugin.getConfigManager().getCompassSpawnIcon() + color;
			} else {
			    title += "&5&l" + plugin.getConfigManager().getCompassSpawnIcon() + color;
			}
		    } else if (deathIndex != null && index == deathIndex) {
			String color = Util.CMIChatColor.getLastColors(title);
			if (index == centerIndex) {
			    title += "&f&n" + plugin.getConfigManager().getCompassDeathIcon() + color;
			} else {
			    title += "&c" + plugin.getConfigManager().getCompassDeathIcon() + color;
			}
		    } else if (index == centerIndex) {
			String color = Util.CMIChatColor.getLastColors(title);
			title += "&f&n" + shape.charAt(index) + color;
		    } else {
			title += shape.charAt(index);
		    }
		    index++;
		}

		bossBar.setTitleOfBar(title);

		user.addBossBar(bossBar);

	    }
	});
    }

    /**
     * Returns the yaw of the direction from the target to location; the clone keeps the caller's
     * location unchanged.
     */
    private static double getYaw(Location location, Location to) {
	Vector dir = location.toVector().subtract(to.toVector());
	location = location.clone();
	location.setDirection(dir);
	return location.getYaw();
    }
}
