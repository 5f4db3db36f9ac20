/*
 * Asks a player to come to a destination player, who is the sender by default or the one named in
 * the second argument. The command first reads the -cancel- and -c flags and resolves both
 * players. If the sender named themselves as the one to move, the roles are swapped. A cancel ends
 * the command once the pending request is removed. Otherwise the request goes through the
 * duplicate, block, toggle, ignore and distance checks before addTpRequest stores it. Two
 * clickable messages follow: feedback to the sender with an optional cancel button, and the
 * request itself to the player asked to move.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.PlayerOptions.PlayerOption;
import com.Quarilor.CMI.Modules.Teleportations.TeleportManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Messages.CMIMultiMessage;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class tpahere implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("requestSent", "{gcp}Request sent to {gcs}[playerDisplayName]");
        c.get("gotRequest", "{gcs}[senderDisplayName] {gcp}requests teleportation to them!");
        c.get("accept", "{gcu}Click to accept teleportation request!");
    }

    @Override
    @CAnnotation(info = "Asks player to accept teleportation to your location", args = "[playerName] (playerName) (-c)", tab = {
        "allPlayerName", "playername", "-c"}, explanation = {}, regVar = {1, 2}, consoleVar = {2, 3})
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {

        /*
         * cmi tpahere - asks to come to you cmi tpahere .. - asks that player to
         * come to you cmi tpahere [someone] [..] - asks [someone] to come to ..
         * 
         */

        int cancel = 0;
        // -cancel- may appear in any position. The cancel button built below adds it to the
        // command.
        for (String one : args) {
            if (one.equalsIgnoreCase("-cancel-"))
                cancel = 1;
        }

        Player to = null;

        // The second argument names the destination unless it is one of the flags.
        if (args.length > 1 && (!args[1].equalsIgnoreCase("-c")) && (!args[1].equalsIgnoreCase("-cancel-"))) {
            to = plugin.getTarget(sender, args[1], this);
            if (to == null)
                return null;
        } else if (sender instanceof Player) {
            to = (Player) sender;
        }

        if (to == null) {
            LC.info_NoPlayer.sendMessage(sender);
            return null;
        }

        Player p = CMIUser.getOnlinePlayer(args[0], true);

        boolean currentLoc = plugin.getTeleportManager().isTpahereCurrentLoc();

        // -c in the second or third position flips the configured current-location default, but
        // only for senders with the permission. For example, a default of true becomes false.
        if (args.length > 1 && (args[1].equalsIgnoreCase("-c") || args.length > 2 && args[2].equalsIgnoreCase("-c")) && PermissionsManager.CMIPerm.teleport_currentlocation.hasPermission(sender)) {
            currentLoc = !currentLoc;
        }

        // Players whom the destination cannot see are treated as not found.
        if (p == null || !to.canSee(p)) {
            LC.info_NoPlayer.sendMessage(sender);
            return null;
        }
        Snd data = new Snd().setSender(to).setTarget(p);
        // "cmi tpahere <self> <other>" swaps the roles so that <other> moves to the sender. If the
        // sender still matches after the swap, both names pointed at the sender and the request is
        // refused.
        if (sender.getName().equals(p.getName())) {
            Player temp = p;
            p = to;
            to = temp;
            data = new Snd().setSender(to).setTarget(p);
            if (sender.getName().equals(p.getName())) {
                CMILC.info("tp", sender, "notAllowed", data);
                return null;
            }
        }

        // Cancelling happens after both players are resolved, so it removes the request between
        // exactly these two. It returns true even when nothing was removed.
        if (cancel != 0) {
            if (plugin.getTeleportManager().removeTpRequest(to, p)) {
                CMILC.info("tpa", sender, "canceled");
            }
            return true;
        }

        if (plugin.getTeleportManager().isAlreadyInRequest(to, p, TeleportManager.TpAction.tpahere)) {
            CMILC.info("tpa", sender, "alreadyRequesting", p);
            return null;
        }

        if (plugin.getTeleportManager().isBlockedRequest(to, p, TeleportManager.TpAction.tpahere)) {
            long time = plugin.getTeleportManager().getBlockTime(to, p, TeleportManager.TpAction.tpahere);
            CMILC.info("tpa", sender, "banned", new Snd().setSender(sender).setTarget(p), "[time]", (CMITimeManager.to24hourShort(time)));
            return null;
        }

        CMIUser user = plugin.getPlayerManager().getUser(p);
        // A player who has switched off acceptingTPA can only be asked by senders holding the
        // toggle bypass.
        if (user != null && !user.getOptionState(PlayerOption.acceptingTPA) && !PermissionsManager.CMIPerm.command_tptoggle_bypass.hasPermission(sender)) {
            CMILC.info("tp", sender, "notAllowed");
            return null;
        }

        if (user != null && user.isIgnoring(to.getUniqueId()) && !PermissionsManager.CMIPerm.command_ignore_bypass.hasPermission(sender)) {
            CMILC.info("ignore", sender, "ignoringYou", data);
            return null;
        }

        if (plugin.getTeleportManager().getTpaHereMaxDistance() > 0) {
            // The distance limit is read from the destination player's permission.
            int amount = PermissionsManager.CMIPerm.command_tpahere_max_$1.getPermissionInfo(to, "").getMaxValue(plugin.getTeleportManager().getTpaHereMaxDistance());
            if (amount > 0 && CMILocation.getDistance(to.getLocation(), p.getLocation()) > amount) {
                CMILC.info_CantTeleportDistance.sendMessage(sender, "[amount]", amount);
                return null;
            }
        }

        // If the manager refuses to store the request, the command ends with no message of its
        // own.
        if (!plugin.getTeleportManager().addTpRequest(to, p, TeleportManager.TpAction.tpahere, currentLoc))
            return null;

        RawMessage rm = new RawMessage();

        String message = CMILC.getIM(this, "requestSent", data);

        CMIMultiMessage mm = new CMIMultiMessage(message);
        // A plain message is laid out with the senderFeedbackMessageFormat template. Each of the
        // two passes consumes a leading [message] or [cancelButton] token, so
        // "[message][cancelButton]" gives the text followed by the button. A pass whose remaining
        // template starts with neither token adds nothing.
        if (!mm.isMultiType()) {
            String f = CMILC.getIM("tpa", "senderFeedbackMessageFormat");
            for (int i = 0; i < 2; i++) {
                if (f.startsWith("[message]")) {
                    rm.addText(message);
                    f = f.substring("[message]".length());
                } else if (f.startsWith("[cancelButton]")) {
                    rm.addText(LC.modify_cancelSymbol).addHover(LC.modify_cancelSymbolHover).addCommand("cmi tpahere " + p.getName() + " -cancel-");
                    f = f.substring("[cancelButton]".length());
                }
            }
            rm.show(sender);
        } else
            CMILC.sendMessage(sender, message);

        RawMessage rm2 = new RawMessage();
        // The hover shows the request lifetime in seconds, converted to milliseconds for
        // formatting.
        rm2.addText(CMILC.getIM(this, "gotRequest", data)).addHover(CMILC.getIM("tpa", "time", "[time]", (CMITimeManager.to24hourShort((plugin.getTeleportManager().getTpaTime() * 1000)))));

        // Accept and deny buttons are added only when isDenyConfirm is on. The accept command
        // names the requester and the tpahere action for tpaccept's argument parsing.
        if (plugin.getTeleportManager().isDenyConfirm()) {
            rm2.addText(LC.modify_acceptSymbol).addHover(LC.modify_acceptSymbolHover).addCommand("cmi tpaccept " + to.getName() + " tpahere");

            rm2.addText(LC.modify_denySymbol).addHover(LC.modify_denySymbolHover).addCommand("cmi tpdeny " + to.getName());
        }

        rm2.show(p);
        return true;
    }
}
