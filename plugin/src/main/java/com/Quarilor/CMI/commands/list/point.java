/*
 * Draws a particle line from the player's eyes to a point: a location, a visible player in the
 * same world, or the block being looked at. Each argument is tried in turn as a location, a
 * particle name, the -self flag, a time (only until one is found), and a -s: speed; anything left
 * becomes the target name, so the last such argument wins. A particle other than the configured
 * default needs a per-particle permission. The effect is shown to nearby players, or only to the
 * caster with -self.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.Effects.CMIEffect;
import net.Quarilor.CMILib.Effects.CMIEffectManager;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Time.timeModifier;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class point implements Cmd {

    @Override
    public void getExtra(ConfigReader r) {
    }

    @Override
    @CAnnotation(priority = 125, info = "Point to block", args = "(particleName) (playerName) (-self) (time) (-s:[speed])", tab = { "effect", "playername",
	"%%-self" }, explanation = {}, regVar = { 0, 1, 2, 3, 4 }, consoleVar = 666, alias = true, others = false)
    public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {

	// The sender is cast straight to a player.
	Player p = (Player) sender;

	int self = 0;
	String target = null;
	Location l = null;
	CMIEffect effect = null;
	Long time = null;

	Double speed = 0.3D;

	for (String arg : args) {
	    l = plugin.getPlayerManager().convertStringToLocation(args[0]);
	    // A location counts only if it is in the caster's world.
	    if (l != null && l.getWorld().equals(p.getWorld()))
		continue;
	    l = null;

	    if (CMIEffectManager.CMIParticle.getCMIEffect(arg) != null) {
		effect = CMIEffectManager.CMIParticle.getCMIEffect(arg);
		continue;
	    }

	    if (arg.equalsIgnoreCase("-self")) {
		self = 1;
		continue;
	    }

	    if (time == null) {
		try {
		    time = timeModifier.getTimeRangeFromString(arg);
		    if (time != null)
			continue;
		} catch (Exception e) {
		}
	    }

	    try {
		if (arg.startsWith("-s:")) {
		    // For example "-s:0.5" gives speed 0.5; an unparsable value falls through and the
		    // argument becomes the target.
		    speed = Double.parseDouble(arg.substring("-s:".length()));
		    continue;
		}
	    } catch (Exception e) {
	    }

	    target = arg;

	}

	if (l == null) {
	    if (target == null) {
		// With no location or target, the block the player looks at within 50 blocks is used,
		// centred by adding half a block on each axis.
		Block b = plugin.getUtilManager().getTargetBlock(p, 50, true);
		if (b == null)
		    return null;
		l = b.getLocation().clone().add(.5, .5, .5);
	    } else {
		Player onlineUser = CMIUser.getOnlinePlayer(target, true);
		// A hidden or offline target leaves the location null, which ends the command below; a
		// target in another world returns immediately.
		if (onlineUser != null && p.canSee(onlineUser)) {
		    if (!onlineUser.getWorld().equals(p.getWorld()))
			return false;
		    l = onlineUser.getLocation().clone();
		    l.add(0, 0.5, 0);
		}
	    }
	}

	if (l == null)
	    return false;

	if (effect == null)
	    effect = plugin.getConfigManager().getPointDefaultEffect();

	// A default effect without a particle is replaced with dust.
	if (effect.getParticle() == null) {
	    effect = new CMIEffect(CMIEffectManager.CMIParticle.DUST);
	}

	if (!effect.getParticle().equals(plugin.getConfigManager().getPointDefaultEffect().getParticle()) && !PermissionsManager.CMIPerm.command_point_$1.hasPermission(sender, true,
	    effect.getParticle().name().toLowerCase()))
	    return null;

	List<Player> players = new ArrayList<>();

	if (self == 0)
	    players = plugin.getUtilManager().getPlayersFromRange(p, p.getLocation(), 32);
	else
	    players.add(p);

	// Time is in seconds and converted to milliseconds; the default is 5 seconds, and 90 seconds
	// gives 90000, capped to 60000 below.
	Long duration = (time == null ? 5000L : time * 1000);

	if (duration > 60000L) {
	    duration = 60000L;
	}

	// Starts 0.2 below eye level so the line does not begin in the player's view.
	plugin.getParticleManager().drawLine(p.getEyeLocation().clone().add(0, -.2, 0), l, effect, false, players, duration, speed);

	return true;
    }
}
