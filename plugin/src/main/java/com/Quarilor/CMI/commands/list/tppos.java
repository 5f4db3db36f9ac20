/*
 * Parses the same argument layout as the forced variant, then sends the target through the
 * teleport handler and reports the outcome when the handler's future completes. A lone ~ means a
 * zero offset. Integer X and Z values are moved to block centers. Pitch and yaw also accept ~
 * offsets, and a world name may sit between z and pitch. The random spread retries for a spot with
 * no nearby entities. The final spot is rejected outside ±30,000,000 on X and Z, and Y is capped
 * at the world's maximum height. Feedback uses the location reported by the handler, not the one
 * computed here.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Collection;
import java.util.Random;

import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.Container.CMIWorld;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class tppos implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("feedback", "{gcp}You have been teleported ({gcs}[world],[x],[y],[z]{gcp}).");
        c.get("feedbackOther", "{gcs}[playerDisplayName] {gcp}have been teleported ({gcs}[world],[x],[y],[z]{gcp}).");
    }

    @Override
    @CAnnotation(
        info = "Teleports to location",
        args = "(-p:playerName) [x] [y] [z] (world) (pitch) (yaw) (-rng:[range])",
        multiTab = "[currentX] [currentY] [currentZ] [worlds] [currentPitch] [currentYaw] -rng:",
        regVar = -100,
        consoleVar = {-1, -100},
        alias = true,
        others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        String player = null;

        Double x = null;
        int pn = 0;
        Double y = null;
        int pm = 0;
        Double z = null;
        int pc = 0;
        World world = null;

        Float pitch = null;
        // pap and yap mark pitch and yaw as relative; they are added to the target's current
        // facing later.
        int pap = 0;
        Float yaw = null;
        int yap = 0;

        Integer range = null;

        boolean silent = false;

        for (String arg : args) {

            if (arg.startsWith("-p:")) {
                player = arg.substring("-p:".length());
            } else {
                try {
                    if (x == null) {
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

                        if (arg.startsWith("~")) {
                            // A bare ~ keeps the target's current coordinate on this axis by using
                            // an offset of 0.
                            if (arg.length() == 1)
                                x = 0D;
                            else
                                x = Double.parseDouble(arg.substring(1));
                            pn = 1;
                        } else {
                            x = Double.parseDouble(arg);
                            // A whole number is shifted to the block center: 100 becomes 100.5,
                            // while 100.0 stays 100.0. Y never gets this shift.
                            if (!arg.contains(".") && !arg.contains(","))
                                x += 0.5;
                        }
                        continue;
                    } else if (y == null) {
                        if (arg.startsWith("~")) {
                            if (arg.length() == 1)
                                y = 0D;
                            else
                                y = Double.parseDouble(arg.substring(1));
                            pm = 1;
                        } else
                            y = Double.parseDouble(arg);
                        continue;
                    } else if (z == null) {
                        if (arg.startsWith("~")) {
                            if (arg.length() == 1)
                                z = 0D;
                            else
                                z = Double.parseDouble(arg.substring(1));
                            pc = 1;
                        } else {

                            z = Double.parseDouble(arg);
                            if (!arg.contains(".") && !arg.contains(","))
                                z += 0.5;
                        }
                        continue;
                    } else if (world == null) {
                        world = CMIWorld.getWorld(arg);
                        if (world != null)
                            continue;
                    }

                    // This is a separate if, not a continuation of the chain above. It is reached
                    // both when x, y, z and world are already set and when the world lookup just
                    // failed.
                    if (pitch == null) {
                        if (arg.startsWith("~")) {
                            if (arg.length() == 1)
                                pitch = 0F;
                            else
                                pitch = Float.parseFloat(arg.substring(1));
                            pap = 1;
                        } else
                            pitch = Float.parseFloat(arg);
                        continue;
                    } else if (yaw == null) {
                        if (arg.startsWith("~")) {
                            if (arg.length() == 1)
                                yaw = 0F;
                            else
                                yaw = Float.parseFloat(arg.substring(1));
                            yap = 1;
                        } else
                            yaw = Float.parseFloat(arg);
                        continue;
                    }
                } catch (Exception e) {

                }

                // Reached after a parse failure, or once pitch and yaw are both filled. A word can
                // still name the world here if none has been set.
                if (world == null) {
                    world = CMIWorld.getWorld(arg);
                    if (world != null)
                        continue;
                }

                // Same -rng handling as the forced variant. A value that is not an integer falls
                // through and may become the player name.
                if (arg.startsWith("-rng:")) {
                    try {
                        range = Integer.parseInt(arg.substring("-rng:".length(), arg.length()));
                        continue;
                    } catch (Exception e) {
                    }
                }

                if (arg.equalsIgnoreCase("-s")) {
                    if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
                        silent = true;
                    continue;
                }

                if (!arg.equalsIgnoreCase("true") && !arg.equalsIgnoreCase("false"))
                    player = arg;
            }

        }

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

        // Relative axes add the target's current coordinate. For example, ~ with Y 64 stays at 64,
        // and ~-2 gives 62.
        if (x != null && y != null && z != null)
            loc = new Location(world, pn != 0 ? target.getLocation().getX() + x : x, pm != 0 ? target.getLocation().getY() + y : y,
                pc != 0 ? target.getLocation().getZ() + z : z);

        if (loc == null) {
            LC.info_IncorrectLocation.sendMessage(sender);
            return null;
        }

        // Each attempt clones the unshifted loc, so offsets never pile up. A candidate that has
        // any entity within 2 blocks on each axis is rejected. After 10 rejections, loc stays at
        // the original unshifted spot. If the entity lookup throws, the candidate is accepted
        // anyway.
        if (range != null && range > 0) {
            Random r = new Random(System.currentTimeMillis());
            int attempts = 0;
            // Try up to 10 random spots that have no entities nearby
            while (attempts < 10) {
                Location newLoc = loc.clone();
                // The offset math matches the forced variant; range 2 gives X and Z offsets of
                // -2.0..1.9 in 0.1 steps.
                newLoc.add((r.nextInt(range * 10 * 2) - range * 10) / 10D, 0, (r.nextInt(range * 10 * 2) - range * 10) / 10D);
                try {
                    Collection<Entity> close = newLoc.getWorld().getNearbyEntities(newLoc, 2, 2, 2);
                    if (!close.isEmpty()) {
                        attempts++;
                        continue;
                    }
                } catch (Throwable e) {
                    loc = newLoc.clone();
                    break;
                }
                loc = newLoc.clone();
                break;
            }
        }

        if (pitch != null) {
            // Relative facing example: a target at pitch 10 with ~5 ends at pitch 15.
            if (pap != 0)
                pitch = target.getLocation().getPitch() + pitch;
            loc.setPitch(pitch);
        } else
            loc.setPitch(target.getLocation().getPitch());

        if (yaw != null) {
            if (yap != 0)
                yaw = target.getLocation().getYaw() + yaw;
            loc.setYaw(yaw);
        } else
            loc.setYaw(target.getLocation().getYaw());

        // The bound is checked on X and Z only, and after the random spread, so a spread that
        // crosses the edge is also rejected. This path returns false rather than null.
        int limit = 30000000;

        if (loc.getX() > limit || loc.getX() < -limit || loc.getZ() > limit || loc.getZ() < -limit) {
            CMILC.info_mapLimit.sendMessage(sender);
            return false;
        }

        // Only the upper bound is clamped; a Y below the world's minimum height passes through
        // unchanged.
        if (loc.getY() > CMIWorld.getMaxHeight(loc.getWorld()))
            loc.setY(CMIWorld.getMaxHeight(loc.getWorld()));

        // The lambda needs an effectively final value, and silent is reassigned in the loop.
        boolean silentCopy = silent;
        // teleportPlayer returns a future, and perform returns true without waiting for it. The
        // messages are sent from the callback once the handler reports success or failure.
        plugin.getTeleportHandler().teleportPlayer(target, loc, CMITeleportType.TpPos).thenAccept(feedback -> {
            if (feedback.isSuccess()) {
                Snd snd = new Snd().setSender(sender).setTarget(target);
                if (!silentCopy)
                    CMILC.info(this, sender, sender.getName().equals(target.getName()) ? "feedback" : "feedbackOther", feedback.getLocation(), snd);
            } else if (!silentCopy) {
                // On failure, the handler's own feedback explains why, unless silent mode is on.
                feedback.showFeedbackMessage(sender, target);
            }
        });
        return true;
    }

}
