/*
 * Teleports a player one floor down, or to the lowest spot with "max", entirely through futures.
 * The teleport handler supplies the destination, which is centred on its block and given the
 * player's pitch and yaw. The drop from the current position is then measured, added to the
 * player's fall distance when over three blocks, and the teleport runs. "-s" hides the action-bar
 * confirmation, and a missing destination shows notFound instead.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.concurrent.CompletableFuture;

import net.Quarilor.CMILib.ActionBar.CMIActionBar;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class down implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
        config.get("notFound", "{gcp}No suitable location");
    }

    @Override
    @CAnnotation(priority = 150, info = "Teleport one floor down", args = "[playerName] (-s) (max)", tab = { "playername", "max" }, explanation = {}, regVar = { 0, 1, 2, 3 }, consoleVar = { 1, 2, 3 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        boolean sp = false;
        String playerName = null;
        boolean max = false;
        // Any word other than the two flags becomes the player name, with the last one winning.
        for (String one : args) {
            if (one.equalsIgnoreCase("-s"))
                sp = true;
            else if (one.equalsIgnoreCase("max"))
                max = true;
            else
                playerName = one;
        }
        Player player = plugin.getTarget(sender, playerName, this);
        if (player == null)
            return null;

        CompletableFuture<Location> CompletableFuture;
        if (max)
            CompletableFuture = plugin.getTeleportHandler().getBottomLocation(player.getLocation());
        else
            CompletableFuture = plugin.getTeleportHandler().getDownLocation(player.getLocation());

        // An effectively final copy, because the lambdas cannot capture sp, which the loop
        // reassigns.
        boolean sp2 = sp;
        CompletableFuture.thenComposeAsync(t -> {
            return CompletableFuture.supplyAsync(() -> {
                Location loc = null;
                // No location shows notFound and passes null on, which the next stage checks.
                if (t == null) {
                    CMIActionBar.send(sender, CMILC.getIM(this, "notFound"));
                    return null;
                }
                loc = t.clone();

                // Centring on the block: x 12.8 becomes 12 and then 12.5; y is left as found.
                loc.setX(loc.getBlockX());
                loc.setZ(loc.getBlockZ());
                loc.add(0.5, 0D, 0.5);
                loc.setPitch(player.getLocation().getPitch());
                loc.setYaw(player.getLocation().getYaw());

                return loc;
            });
        }).thenAccept(loc -> {
            // The drop is measured from where the player stands before the teleport.
            CompletableFuture<Double> distance = plugin.getTeleportHandler().getDistanceToDrop(player.getLocation());
            if (loc == null)
                return;

            distance.thenAccept(t -> {

                // Drops over 3 blocks add to the fall distance, so the player lands as if the drop
                // had been fallen.
                if (player.isOnline() && t > 3) {
                    player.setFallDistance((float) (player.getFallDistance() + t));
                }

                // The message uses the tppos locale keys, either "feedback" or "feedbackOther"
                // depending on whether the sender moved themselves, and is sent only after a
                // successful teleport.
                plugin.getTeleportHandler().teleportPlayer(player, loc, true, CMITeleportType.Down).thenAccept(f -> {
                    if (!f.isSuccess())
                        return;
                    Snd source = new Snd().setSender(sender).setTarget(player);
                    source.setSource(player);
                    if (!sp2)
                        CMIActionBar.send(sender,
                            CMILC.getIM("tppos", (sender.getName().equals(player.getName()) ? "feedback" : "feedbackOther"), f.getLocation(), source));
                });
            });
        });

        return true;
    }
}
