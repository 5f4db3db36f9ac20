/*
 * Reports the straight-line distance between two players, the per-axis block gaps and the
 * direction from the first point to the second. Arguments are matched to known users by
 * approximate name, and each name is then resolved through getTarget. When both resolve to the
 * same player, the first point becomes the centre of the block that player looks at within 200
 * blocks, so the command measures from the player's aim to the player.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIDirection;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class distance implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
        config.get("feedback", "{gcp}Distance: {gcs}[dist] {gcp}x:{gcs}[x] {gcp}y:{gcs}[y] {gcp}z:{gcs}[z] {gcp}Direction:{gcs}[dir]");
    }

    @Override
    @CAnnotation(priority = 40, info = "Check distance between 2 points", args = "(playerName) (playerName)", tab = { "playername", "playername" }, explanation = {}, regVar = { 0, 1, 2, 3 }, consoleVar = { 1, 2, 3 }, alias = true, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        String p1 = null;
        String p2 = null;

        // Always true, so the same-player case always switches to the targeted block.
        boolean block = true;

        // The first two arguments that match a user fill p1 and then p2; words matching no user
        // are skipped.
        for (String one : args) {
            if (p1 == null && plugin.getPlayerManager().getUserByAproxName(one) != null)
                p1 = plugin.getPlayerManager().getUserByAproxName(one).getName();
            else if (p2 == null && plugin.getPlayerManager().getUserByAproxName(one) != null)
                p2 = plugin.getPlayerManager().getUserByAproxName(one).getName();
        }

        Player player = plugin.getTarget(sender, p1, this);
        Player player2 = plugin.getTarget(sender, p2, this);

        int x = 0;
        int y = 0;
        int z = 0;

        if (player != null && player2 != null) {

            Location one = player.getLocation();
            if (block && player.equals(player2)) {
                Block bb = plugin.getUtilManager().getTargetBlock(player, 200);
                // If no block is found, the player's own location stays as the first point;
                // otherwise the +0.5 offsets use the block's centre.
                if (bb != null)
                    one = bb.getLocation().clone().add(0.5, 0.5, 0.5);
            }

            Location two = player2.getLocation();

            // Gaps use whole block coordinates made absolute: x 10.7 against -3.2 gives blocks 10
            // and -4, so x = 14.
            x = one.getBlockX() - two.getBlockX();
            x = x < 0 ? -x : x;

            y = one.getBlockY() - two.getBlockY();
            y = y < 0 ? -y : y;

            z = one.getBlockZ() - two.getBlockZ();
            z = z < 0 ? -z : z;

            // Checked before distance(), which Bukkit's Location rejects for locations in
            // different worlds.
            if (!one.getWorld().equals(two.getWorld())) {
                LC.info_differentWorld.sendMessage(sender);
                return null;
            }

            // The distance is truncated to two decimals: 12.3456 becomes 1234 and then 12.34.
            CMILC.info(this, sender, "feedback", "[dist]", (int) (one.distance(two) * 100D) / 100D, "[x]", x, "[z]", z, "[y]", y, "[dir]", CMIDirection.getFromLocations(one, two));
            return true;

        }

        // Null when either player could not be resolved.
        return null;
    }
}
