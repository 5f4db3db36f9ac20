/*
 * Launches a player by setting their velocity from optional power, pitch angle, yaw direction and
 * target location, each read from a prefixed argument in any order. An argument that matches no
 * prefix, or whose value fails to parse, becomes the target name. With loc:, any direction, angle
 * or power not given is derived from the offset to that point. Power defaults to 2 and must lie
 * from 0 to 5. jumpByAngle then turns pitch and yaw into a unit direction vector scaled by power.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class launch implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("feedback", "!actionbar!&6[&fWhoosh!&6]");
    }

    /**
     * Yaw values for the compass words accepted after d:, in Minecraft's convention where 0 faces
     * south and 90 faces west.
     */
    private static enum dir {
	west(90f),
	east(-90f),
	north(-180f),
	south(0f);

	private Float direction;

	private dir(Float direction) {
	    this.direction = direction;
	}

	public Float getDirection() {
	    return this.direction;
	}
    }

    @Override
    @CAnnotation(
	priority = 125, info = "&eLaunch at direction you are looking or at angle",
	args = "(playerName) (p:[power]) (a:[angle]) (d:[direction]) (loc:[x]:[y]:[z])",
	tab = "playerName",
	explanation = {
	    "cmi launch - will launch at direction you are looking",
	    "cmi launch p:3.2 - will launch with power of 3.2",
	    "cmi launch p:2.5 a:25 - will launch at direction you are looking with angle of 25 dgrees and with power of 2.5",
	    "cmi launch Quarilor d:east - will launch to east direction same angle you are looking",
	    "cmi launch Quarilor d:0 - will launch at 0 degrees direction (south) same angle you are looking",
	    "cmi launch d:45 a:30 p:2 - will launch south-west at 30 degree angle with power of 2",
	    "cmi launch loc:150:120:123 - will launch player to target location",
	},
	regVar = {
	    0,
	    1,
	    2,
	    3,
	    4,
	    5
	},
	consoleVar = {
	    1, 2, 3, 4, 5
	}
	)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	String targetPlayer = null;

	Double power = null;
	Float angle = null;
	Float direction = null;
	Double x = null, y = null, z = null;

	// A later argument of the same kind overwrites an earlier one, and the last unmatched argument
	// is taken as the player name.
	for (String one : args) {
	    if (one.startsWith("p:")) {
		try {
		    power = Double.parseDouble(one.replace("p:", ""));
		    continue;
		} catch (Exception e) {
		}
	    }
	    if (one.startsWith("a:")) {
		try {
		    angle = Float.parseFloat(one.replace("a:", ""));
		    continue;
		} catch (Exception e) {
		}
	    }
	    if (one.startsWith("loc:")) {
		try {
		    String loc = one.replace("loc:", "");
		    // Fewer than three parts throws and falls through to the player name; x and y may
		    // already be set, but z stays null, so the loc block is skipped.
		    x = Double.parseDouble(loc.split(":")[0]);
		    y = Double.parseDouble(loc.split(":")[1]);
		    z = Double.parseDouble(loc.split(":")[2]);
		    continue;
		} catch (Exception e) {
		}
	    }
	    if (one.startsWith("d:")) {
		try {
		    direction = Float.parseFloat(one.replace("d:", ""));
		    continue;
		} catch (Exception e) {
		    // A non-numeric value is matched against the compass names; continue inside the switch
		    // continues the outer loop.
		    switch (one.replace("d:", "").toLowerCase()) {
		    case "west":
			direction = dir.west.getDirection();
			continue;
		    case "east":
			direction = dir.east.getDirection();
			continue;
		    case "north":
			direction = dir.north.getDirection();
			continue;
		    case "south":
			direction = dir.south.getDirection();
			continue;
		    }
		}
	    }
	    targetPlayer = one;
	}

	Player pl = plugin.getTarget(sender, targetPlayer, this);

	if (pl == null || !pl.isOnline())
	    return false;

	if (x != null && y != null && z != null) {
	    Location playerLoc = new Location(pl.getWorld(), x, y, z);

	    Location pLoc = pl.getLocation();

	    Double lDistance = playerLoc.distance(pLoc);

	    Double xdiff = playerLoc.getX() - pLoc.getX();
	    Double ydiff = playerLoc.getY() - pLoc.getY();
	    Double zdiff = playerLoc.getZ() - pLoc.getZ();

	    // Heading measured from the +X axis; subtracting 90 degrees below turns it into yaw. For a
	    // target due south (+Z), atan2 gives 90 degrees, which becomes yaw 0.
	    Double XYdiff = Math.atan2(zdiff, xdiff);
	    Double YXdiff = Math.atan2(Math.sqrt(zdiff * zdiff + xdiff * xdiff), ydiff);

	    YXdiff = YXdiff + Math.PI;

	    if (direction == null) {
		direction = (float) (Math.toDegrees(XYdiff.floatValue()) - 90);
	    }

	    if (angle == null) {
		// Works out to 90 minus the angle from straight up, which is the elevation above level. A
		// level target gives 90+180=270, so the angle is 0; a target straight above gives 90.
		angle = (float) ((Math.toDegrees(YXdiff.floatValue()) - 270) * -1);
	    }

	    if (lDistance > 60)
		lDistance = (double) 60;
	    // Distance is capped at 60, so derived power runs linearly from 0 to 4. For example, 30
	    // blocks gives a factor of 50 and a power of 2.
	    Double factor = (100 * lDistance.doubleValue()) / 60;

	    if (power == null) {
		power = (factor * 4) / 100;
		if (power < 0.005)
		    power = 0.005;
	    }
	}

	if (power == null)
	    power = 2D;

	// The range check covers given and derived power alike.
	if (power < 0) {
	    plugin.sendMessage(sender, LC.info_NoLessThan, "[amount]", 0);
	    return true;
	}
	if (power > 5) {
	    plugin.sendMessage(sender, LC.info_NoMoreThan, "[amount]", 5);
	    return true;
	}

	jumpByAngle(pl, power, angle, direction);

	plugin.info(this, pl, "feedback");

	return true;
    }

    private static void jumpByAngle(Player player, Double power, Float vAngle, Float hAngle) {
	Location loc = player.getLocation().clone();

	// Pitch is negated because Minecraft pitch grows downward, so a positive angle aims upward; a
	// null value keeps the player's current pitch or yaw.
	if (vAngle != null)
	    loc.setPitch(-vAngle);
	if (hAngle != null)
	    loc.setYaw(hAngle);

	player.setVelocity(loc.getDirection().multiply(power));
    }

}
