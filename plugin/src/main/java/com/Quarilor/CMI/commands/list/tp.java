/*
 * Teleports one player to another; target supplies the location and destination is the player who
 * is moved. perform reads the names in an order set by the switch-places setting. A first name
 * that parses as coordinates is handed to the tppos command. Otherwise both players are resolved,
 * and the command refuses self-to-self moves, sources not accepting teleports, and blacklisted
 * items. The source location is raised one block when the source is sitting, and replaced with the
 * logout location in one hidden case. Unless silent, feedback goes to the moved player after the
 * asynchronous teleport succeeds.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.PlayerOptions.PlayerOption;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.Modules.Teleportations.TeleportHandler;
import com.Quarilor.CMI.Modules.Teleportations.TeleportManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Container.CMIArray;
import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class tp implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        // These messages are also read by tpa through this command's locale section, e.g.
        // notAllowed.
        c.get("feedback", "{gcp}You have been teleported to {gcp}[sourceDisplayName] {gcp}location.");

        c.get("bad.msg", "{gcw}Teleport location is unsafe. {gcs}[reason]");
        c.get("bad.extraMsg", "{gcp}Use {gcs}/tpbypass {gcp}to bypass this. You have {gcs}[time]");
        c.get("bad.badfloor", "{gcw}Bad floor ({gcs}[material]{gcw})");
        c.get("bad.lava", "&cLava");
        c.get("bad.void", "{gcw}Void");
        c.get("bad.fall", "{gcw}Fall ({gcs}[distance]{gcw})");
        c.get("bad.suffocation", "{gcw}Suffocation");
        c.get("bad.unknown", "{gcw}Unknown");
        c.get("bad.plugin", "{gcw}3rd party plugin");

        c.get("notAllowed", "{gcw}Can't teleport to this player");
        c.get("prevented", "{gcw}Teleportation has been prevented by another plugin");
    }

    @Override
    @CAnnotation(
        info = "Teleports to player's location",
        args = "[playerName] (playerName)",
        tab = {
            "allPlayerName",
            "playername" },
        regVar = { 1, 2 },
        consoleVar = 2,
        others = true,
        redirectClass = tpa.class
    )
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        String targetName = null;
        String destinationName = null;

        boolean silent = false;

        // Without switching, the first name is the location source and the second the player
        // moved: /tp A B moves B to A, and /tp A leaves destinationName null for getTarget to
        // resolve.
        if (!plugin.getTeleportManager().isSwitchTeleportPlaces()) {
            for (String arg : args) {
                if (arg.equalsIgnoreCase("-s")) {
                    // -s counts only for senders holding the silent permission; otherwise it is
                    // dropped and is not read as a name either.
                    if (!PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
                        continue;
                    silent = true;
                    continue;
                }
                if (targetName == null) {
                    targetName = arg;
                } else {
                    destinationName = arg;
                }
            }
        } else {
            // With switching, the first name is the player moved and the second the location
            // source, so /tp A B moves A to B.
            for (String arg : args) {
                if (arg.equalsIgnoreCase("-s")) {
                    if (!PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
                        continue;
                    silent = true;
                    continue;
                }
                if (destinationName == null) {
                    destinationName = arg;
                } else {
                    targetName = arg;
                }
            }

            // A single name is moved into targetName, so /tp A still means going to A in both
            // modes.
            if (targetName == null) {
                targetName = destinationName;
                destinationName = null;
            }
        }

        // A first argument that parses as valid coordinates reruns the command as tppos with the
        // original arguments, and this command returns null.
        CMILocation location = CMILocation.fromString(targetName);
        if (location != null && location.isValid()) {
            plugin.getCommandManager().onCommand(sender, null, null, CMIArray.addFirst(args, tppos.class.getSimpleName()));
            return null;
        }

        Player target = plugin.getTarget(sender, targetName, this, false);
        Player destination = plugin.getTarget(sender, destinationName, this);
        if (target == null || destination == null) {
            return null;
        }

        // Both sides resolving to the sender would teleport the sender onto themselves, so this is
        // refused.
        if (target.getName().equalsIgnoreCase(sender.getName()) && destination.getName().equalsIgnoreCase(sender.getName())) {
            CMILC.info(this, sender, "notAllowed");
            return null;
        }

        // This check is to check if player have tp toggle on or have bypass permissions
        CMIUser user = CMIUser.getUser(target);
        // A source with the accepting option off refuses unless the sender has the bypass
        // permission; with no user record the check is skipped.
        if (user != null) {
            if (!user.getOptionState(PlayerOption.acceptingTPA) && !PermissionsManager.CMIPerm.command_tptoggle_bypass.hasPermission(sender)) {
                CMILC.info(this, sender, "notAllowed");
                return null;
            }
        }

        // This checks is source player have any tp actions blacklisted
        if (plugin.getUtilManager().haveBlackListedItems(destination, TeleportManager.TpAction.tp))
            return null;

        Location toTeleport = target.getLocation();
        // Sitting players get their location raised by one block
        if (plugin.getAnimationManager().isSitting(target))
            toTeleport = toTeleport.clone().add(0, 1, 0);

        // When the moved player cannot see the source and is also the sender, the source's logout
        // location replaces the live one; if someone else runs the command, the live location is
        // kept.
        if (target.isOnline() && destination.isOnline() && !destination.canSee(target) && user != null) {
            if (sender.getName().equals(destination.getName())) {
                toTeleport = user.getLogOutLocation();
            }
        }

        boolean silentFinal = silent;
        // Safe-teleport checking follows the moved player's own setting, and the result arrives
        // later, so perform returns true before the teleport finishes.
        plugin.getTeleportHandler().teleportPlayer(destination, toTeleport, TeleportHandler.hasSafeTeleport(destination), CMITeleportType.Tp).thenAccept(feedback -> {
            if (!feedback.isSuccess()) {
                return;
            }

            Snd fixer = new Snd().setSender(sender).setTarget(destination);
            fixer.setSource(target);

            // Silent mode hides only the confirmation to the moved player.
            if (silentFinal) {
                return;
            }

            CMILC.info(this, destination, "feedback", fixer, feedback.getLocation());
        });
        return true;
    }
}
