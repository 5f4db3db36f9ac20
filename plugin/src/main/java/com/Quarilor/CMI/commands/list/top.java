/*
 * Teleports a player to the highest point above their current x and z, keeping their facing.
 * perform reads an optional -s flag and a target name, then chains asynchronous steps. First the
 * teleport handler finds the top location, and a second stage centres it on the block or reports
 * that there is no location. A third stage rejects the result when either world is unknown, or
 * when it lies in the same world within 0.2 blocks of the current height. The teleport result
 * finally drives the action bar feedback, but perform returns true as soon as the chain starts.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.Modules.Worlds.CMIWorld;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.concurrent.CompletableFuture;

import net.Quarilor.CMILib.ActionBar.CMIActionBar;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class top implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
    }

    @Override
    @CAnnotation(
        priority = 150,
        info = "Teleport to highest point at your location",
        args = "[playerName] (-s)",
        tab = "playername",
        explanation = {},
        regVar = { 0, 1, 2 },
        consoleVar = { 1, 2 },
        others = true
    )
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        boolean silent = false;
        String targetName = null;
        // Any argument other than -s becomes the target name, so when several names are given the
        // last one wins.
        for (String one : args) {
            if (one.equalsIgnoreCase("-s")) {
                silent = true;
                continue;
            }
            targetName = one;
        }

        Player target = plugin.getTarget(sender, targetName, this);
        if (target == null) {
            return null;
        }
        // The lambdas below need an effectively final copy of the flag.
        boolean silentFinal = silent;
        plugin.getTeleportHandler().getTopLocation(target.getLocation()).thenComposeAsync(location -> {
            return CompletableFuture
                .supplyAsync(() -> {
                    // A result at or below the world's minimum height counts as no top found and
                    // only sends the no-location message.
                    if (location != null && location.getBlockY() > CMIWorld.getMinHeight(location.getWorld())) {
                        Location loc = location.clone();
                        // Adding 0.5 centres the player on the block; e.g. block x 10, z -3
                        // becomes 10.5, -2.5.
                        loc.setX(loc.getBlockX() + 0.5);
                        loc.setZ(loc.getBlockZ() + 0.5);
                        loc.setPitch(target.getLocation().getPitch());
                        loc.setYaw(target.getLocation().getYaw());
                        return loc;
                    } else {
                        LC.info_nolocation.sendMessage(sender);
                        return null;
                    }
                });
        }).thenAccept(location -> {
            if (location == null) {
                return;
            }

            try {
                // Within 0.2 blocks in the same world the player is already on top, so nothing is
                // teleported.
                if (location.getWorld() == null || target.getLocation().getWorld() == null || (location.getWorld().equals(target.getLocation().getWorld())
                    && abs(location.getY() - target.getLocation().getY()) < 0.2)) {
                    LC.info_nolocation.sendMessage(sender);
                    return;
                }
            } catch (Throwable e) {
                // A failure in this check is printed and the teleport still goes ahead.
                e.printStackTrace();
            }

            plugin.getTeleportHandler().teleportPlayer(target, location, true, CMITeleportType.Top)
                .thenAccept(feedback -> {
                    if (!feedback.isSuccess()) {
                        return;
                    }

                    Snd fixer = new Snd().setSender(sender).setTarget(target);
                    fixer.setSource(target);

                    // Silent mode suppresses only the message; the teleport has already succeeded
                    // by this point.
                    if (silentFinal) {
                        return;
                    }

                    // Self-teleports use the feedback text and others use feedbackOther, both read
                    // from the tppos locale section.
                    if (sender.getName().equals(target.getName())) {
                        CMIActionBar.send(sender, CMILC.getIM("tppos", "feedback", feedback.getLocation(), fixer));
                    } else {
                        CMIActionBar.send(sender, CMILC.getIM("tppos", "feedbackOther", feedback.getLocation(), fixer));
                    }
                });
        });
        return true;
    }

    /**
     * Absolute value over any Number, used for the height difference above.
     */
    private static <T extends Number> double abs(T a) {
        return a.doubleValue() < 0 ? -a.doubleValue() : a.doubleValue();
    }
}
