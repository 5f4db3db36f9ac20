/*
 * Parses a forced-teleport command into coordinates, world, facing, an optional random spread and
 * a target player, then moves that player directly to the result. Each argument that is not a flag
 * fills the first unset slot in the order x, y, z, pitch, yaw. A word that fails to parse as a
 * number falls through to the world-name, -rng:, -s and player-name checks. Once the target is
 * resolved, a missing world or facing is taken from the target. The particle effect is shown, then
 * forceTeleport is called, then action-bar feedback goes to the sender.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Random;

import net.Quarilor.CMILib.ActionBar.CMIActionBar;
import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class tpopos implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        // Registers default templates for the two keys that perform chooses between. The choice
        // depends on whether the sender and the target share a name, and CMILC.getIM fills the
        // placeholders from the final location.
        c.get("feedback", "{gcp}You have been teleported ({gcs}[world],[x],[y],[z]{gcp}).");
        c.get("feedbackOther", "{gcs}[playerDisplayName] {gcp}have been teleported ({gcs}[world],[x],[y],[z]{gcp}).");
    }

    @Override
    @CAnnotation(
        info = "Teleports to location by force",
        args = "(-p:playerName) [x] [y] [z] (world) (pitch) (yaw) (-rng:[range])",
        tab = {"currentX", "currentY", "currentZ", "worlds", "currentPitch", "currentYaw", "%%-rng:"},
        regVar = -100,
        consoleVar = {-1, -100},
        alias = true,
        others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        String player = null;

        Double x = null;
        // pn, pm and pc are set to 1 when x, y or z was written with a leading ~. The number is
        // then an offset that is added to the target's current coordinate, not an absolute value.
        int pn = 0;
        Double y = null;
        int pm = 0;
        Double z = null;
        int pc = 0;
        World world = null;

        Float pitch = null;
        Float yaw = null;

        Integer pitch1 = null;
        Integer yaw1 = null;

        Integer range = null;
        boolean silent = false;
        // Arguments are read left to right, so their position decides their meaning: the first
        // number is x, the second y, the third z, then pitch and yaw.
        for (String arg : args) {

            // A later unmatched word also assigns player at the end of the loop, so the last name
            // given wins.
            if (arg.startsWith("-p:")) {
                player = arg.substring("-p:".length());
            } else {
                try {
                    if (x == null) {
                        // This is tried only while x is unset. If the argument parses as a
                        // complete valid location, it supplies position, world and facing at once,
                        // and the numeric slots are skipped.
                        CMILocation zzL = CMILocation.fromString(arg);
                        if (zzL != null && zzL.isValid()) {
                            x = zzL.getX();
                            y = zzL.getY();
                            z = zzL.getZ();
                            world = zzL.getWorld();
                            pitch = zzL.getPitch();
                            yaw = zzL.getYaw();
                            continue;
                        }

                        // With ~5, x becomes 5 and pn marks it as relative. The target's X is
                        // added later, so a target at X 100 ends at 105.
                        if (arg.startsWith("~")) {
                            x = Double.parseDouble(arg.substring(1));
                            pn = 1;
                        } else
                            x = Double.parseDouble(arg);
                        continue;
                    } else if (y == null) {
                        if (arg.startsWith("~")) {
                            y = Double.parseDouble(arg.substring(1));
                            pm = 1;
                        } else
                            y = Double.parseDouble(arg);
                        continue;
                    } else if (z == null) {
                        if (arg.startsWith("~")) {
                            z = Double.parseDouble(arg.substring(1));
                            pc = 1;
                        } else
                            z = Double.parseDouble(arg);
                        continue;
                    } else if (pitch == null) {
                        pitch = Float.parseFloat(arg);
                        continue;
                    } else if (yaw == null) {
                        yaw = Float.parseFloat(arg);
                        continue;
                    } else if (pitch1 == null) {
                        pitch1 = Integer.parseInt(arg);
                        continue;
                    } else if (yaw1 == null) {
                        yaw1 = Integer.parseInt(arg);
                        continue;
                    }
                } catch (Exception e) {
                }

                // A NumberFormatException from any numeric slot lands here. A word that is not a
                // number is then matched case-insensitively against loaded world names, but only
                // while no world has been set.
                if (world == null) {
                    for (World w : Bukkit.getWorlds()) {
                        if (w.getName().equalsIgnoreCase(arg)) {
                            world = w;
                            break;
                        }
                    }
                    if (world != null)
                        continue;
                }

                // -rng:N sets the spread radius in blocks. A value that is not an integer falls
                // through the later checks and can end up taken as the player name.
                if (arg.startsWith("-rng:")) {
                    try {
                        range = Integer.parseInt(arg.substring("-rng:".length(), arg.length()));
                        continue;
                    } catch (Exception e) {
                    }
                }

                // -s is always consumed. It turns on silent mode only when the sender holds the
                // silent-command permission.
                if (arg.equalsIgnoreCase("-s")) {
                    if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
                        silent = true;
                    continue;
                }

                // Any word left over, other than true or false, is taken as the target player's
                // name.
                if (!arg.equalsIgnoreCase("true") && !arg.equalsIgnoreCase("false"))
                    player = arg;
            }
        }

        // Resolves the target from the parsed name or from the sender. When no target comes back,
        // perform returns null.
        Player target = plugin.getTarget(sender, player, this);
        if (target == null)
            return null;

        if (world == null)
            world = target.getWorld();

        if (world == null) {
            LC.info_NoWorld.sendMessage(sender);
            return null;
        }

        Location loc = null;

        // All three coordinates are required, otherwise loc stays null and the incorrect-location
        // message is sent.
        if (x != null && y != null && z != null)
            loc = new Location(world, pn != 0 ? target.getLocation().getX() + x : x, pm != 0 ? target.getLocation().getY() + y : y,
                pc != 0 ? target.getLocation().getZ() + z : z);

        if (loc == null) {
            sender.sendMessage(plugin.getLM().getDefaultMessage("info.IncorrectLocation"));
            return null;
        }

        // Random spread in tenths of a block on X and Z only. For example, with range 3,
        // nextInt(60) gives 0..59; subtracting 30 gives -30..29; dividing by 10 gives offsets of
        // -3.0..2.9.
        if (range != null && range > 0) {
            Random r = new Random(System.currentTimeMillis());
            loc.add((r.nextInt(range * 10 * 2) - range * 10) / 10D, 0, (r.nextInt(range * 10 * 2) - range * 10) / 10D);
        }

        // Pitch and yaw here are absolute values. Any that is missing keeps the target's current
        // facing.
        if (pitch != null)
            loc.setPitch(pitch);
        else
            loc.setPitch(target.getLocation().getPitch());
        if (yaw != null)
            loc.setYaw(yaw);
        else
            loc.setYaw(target.getLocation().getYaw());

        // The effect is drawn before the teleport, so target.getLocation() is still the starting
        // point.
        plugin.getTeleportHandler().showParticleEffect(target, CMITeleportType.TpoPos, target.getLocation(), loc);
        plugin.getNMS().forceTeleport(target, loc);

        Snd snd = new Snd().setSender(sender).setTarget(target);

        if (!silent) {
            if (sender.getName().equals(target.getName()))
                CMIActionBar.send(sender, CMILC.getIM(this, "feedback", loc, snd));
            else
                CMIActionBar.send(sender, CMILC.getIM(this, "feedbackOther", loc, snd));
        }

        return true;
    }
}
