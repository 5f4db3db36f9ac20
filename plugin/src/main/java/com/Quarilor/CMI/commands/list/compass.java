/*
 * Points a player's compass at another player's location, at given x and z in a named world, or at
 * a world spawn on reset, then saves that player and reports to the sender, the source and the
 * target unless silenced. One loop reads arguments in any order: the first two numbers are x and
 * z, the first word naming a world is the world, and remaining words fill target and then source.
 * The labeled block lets a player aiming their own compass skip the target message and still reach
 * the final return true.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class compass implements Cmd {
    @Override
    public void getExtra(ConfigReader c) {
        c.get("wrongworld", "{gcw}Your defined world don't exist!");
        c.get("feedback", "{gcp}You have set {gcs}[playerDisplayName] {gcp}compass arrow to {gcs}[sourceDisplayName] {gcp}location.");
        c.get("feedbackCustom", "{gcp}You have set {gcs}[playerDisplayName] {gcp}compass arrow to {gcs}[x] [z] [world] {gcp}location.");
        c.get("targetFeedback", "{gcp}Your compass target was set to {gcs}[sourceDisplayName] {gcp}location by {gcs}[senderName]{gcp}.");
        c.get("targetFeedbackCustom", "{gcp}Your compass target was set to {gcs}[x] [z] [world] {gcp}location by {gcs}[sourceDisplayName]{gcp}.");
        c.get("targetPlayerFeedback", "{gcs}[playerDisplayName] {gcp}set their compass towards your location");
        c.get("reset", "{gcp}Compass target got reseted");
    }

    @Override
    @CAnnotation(info = "Set players compass point to your location", args = "(targetName) (sourceName) (x) (z) (worldname) (reset) (-s)", tab = {
        "playername", "playername"
    }, explanation = {
        "Example: /cmi compass Zhax", "/cmi compass Zhax Quarilor", "/cmi compass Zhax LT_Craft 0 0 -s", "/cmi compass reset Zhax"
    }, regVar = {
        1, 2, 3, 4, 5, 6
    }, consoleVar = {
        2, 3, 4, 5, 6
    }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        // "-s" is always consumed, but only turns on silence when the sender has the silent
        // permission.
        boolean silent = false;
        That:
        {
            String target = null;
            String source = null;
            World world = null;
            Double cx = null;
            // Custom locations always use height 64; only x and z come from arguments.
            Double cy = 64D;
            Double cz = null;
            boolean reset = false;

            for (String one : args) {

                // "reset" is a flag in any position and is never taken as a name.
                if (one.equalsIgnoreCase("reset")) {
                    reset = true;
                    continue;
                }

                switch (one.toLowerCase()) {
                case "-s":
                    if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender)) {
                        silent = true;
                    }
                    continue;
                }

                // The first number becomes x and the second z. A third number falls through to the
                // world lookup and name slots. For "Zhax LT_Craft 0 0 -s", Zhax is the target,
                // LT_Craft the source, 0 and 0 are x and z, and -s silences.
                if (cx == null) {
                    try {
                        cx = Double.parseDouble(one);
                        continue;
                    } catch (NumberFormatException nFE) {
                    }
                }

                if (cz == null) {
                    try {
                        cz = Double.parseDouble(one);
                        continue;
                    } catch (NumberFormatException nFE) {
                    }
                }

                // Every word is tried as a world name until one matches; after that, later words
                // skip the lookup.
                if (world == null) {
                    world = plugin.getUtilManager().getWorld(one);
                    if (world != null) {
                        continue;
                    }
                }

                // A second name becomes the source only when no world was matched before it and
                // reset is off, so "reset Zhax" sets only the target.
                if (target == null) {
                    target = one;
                } else if (source == null && world == null && !reset) {
                    source = one;
                }
            }

            Player t = plugin.getTarget(sender, target, this);

            if (t == null)
                return null;

            Player s = plugin.getTarget(sender, source, this);

            // The command stops with null when there is neither a source player nor any world or
            // coordinate.
            if (s == null && world == null && cx == null && cz == null)
                return null;

            Snd s2 = new Snd().setSender(sender).setTarget(t);

            s2.setSource(s);

            Location lc = null;
            boolean customLocation = false;

            // Custom coordinates need the world, x and z together. For "Zhax 10 20" with no world,
            // the source player's location is used and the numbers are ignored.
            if (world != null && cx != null && cz != null) {
                lc = new Location(world, cx, cy, cz);
                customLocation = true;
            } else if (s != null)
                lc = s.getLocation();

            if (lc == null) {
                return false;
            }

            // Reset keeps only the world of the chosen location and swaps in its spawn point, so
            // it still needs a source player or full coordinates first.
            if (reset) {
                lc = lc.getWorld().getSpawnLocation();
                customLocation = true;
            }

            t.setCompassTarget(lc);

            // The target's data is saved right after the change.
            plugin.save(t);

            if (!silent) {
                if (!customLocation)
                    CMILC.info(this, sender, "feedback", s2);
                else
                    CMILC.info(this, sender, "feedbackCustom", s2, lc);
            }

            // The source player is told only when online and not silenced.
            if (s != null && s.isOnline() && !silent) {
                CMILC.info(this, s, "targetPlayerFeedback", s2, lc);
            }

            // When the sender targets themselves, the name match (ignoring case) ends the block,
            // so they get the sender feedback only, not the target message as well.
            if (t.getName().equalsIgnoreCase(sender.getName())) {
                break That;
            }

            if (!silent) {
                if (!customLocation)
                    CMILC.info(this, t, "targetFeedback", s2);
                else
                    CMILC.info(this, t, "targetFeedbackCustom", s2, lc);
            }
        }

        return true;

    }
}
