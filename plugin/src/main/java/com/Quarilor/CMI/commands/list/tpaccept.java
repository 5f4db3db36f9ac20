/*
 * Accepts a pending teleport request for the player who runs it. The optional arguments can name
 * the offering player, the action, or both, and the teleport manager looks up the matching
 * request. Once it checks that the offerer is still online, the action decides who moves. For tpa
 * the offerer comes to the accepter, and for tpahere the accepter goes to the offerer, each after
 * blacklist and distance checks and through the warm-up manager. For tpaall the accepter is
 * teleported at once, and any other action only sends confirmations.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.Modules.Teleportations.TeleportManager;
import com.Quarilor.CMI.Modules.Teleportations.TpInfo;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class tpaccept implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("noRequest", "{gcp}There is no teleport requests");
        c.get("NotOnline", "{gcp}Player is no longer online");
        c.get("accepted", "{gcs}[playerDisplayName] {gcp}accepted request");
        c.get("youAccepted", "{gcp}Teleportation accepted");
    }

    @Override
    @CAnnotation(info = "Accept teleport request", args = "(playerName)", tab = "playername", explanation = {}, regVar = {0, 1, 2}, consoleVar = 666, others = false)
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {
        Player p = (Player) sender;

        Player offers = null;
        TeleportManager.TpAction action = null;

        // Arguments may come in either order. Each one is first tried as an online player name
        // until an offerer is found, and otherwise parsed as an action. For example, "Steve
        // tpaall" gives offers=Steve and action=tpaall.
        for (String one : args) {
            if (offers == null) {
                offers = CMIUser.getOnlinePlayer(one, true);
                if (offers != null)
                    continue;
            }
            if (action == null) {
                action = TeleportManager.TpAction.get(one);
            }
        }

        // Either the offerer or the action may still be null here if it was not given.
        TpInfo info = plugin.getTeleportManager().getTeleportInfo(p, offers, action);

        if (info == null) {
            CMILC.info(this, sender, "noRequest");
            return null;
        }

        if (!info.getWhoOffers().isOnline()) {
            CMILC.info(this, sender, "NotOnline");
            return null;
        }

        switch (info.getAction()) {
        case tpa:
            Player tmpPlayer = info.getWhoOffers();

            // The blacklist check applies to the offerer, because in a tpa the offerer is the one
            // who moves.
            if (plugin.getUtilManager().haveBlackListedItems(tmpPlayer, info.getAction()))
                return null;

            Location loc = p.getLocation();

            // A location stored with the request takes the place of the accepter's current
            // position.
            if (info.getLoc() != null) {
                loc = info.getLoc();
            }

            if (plugin.getAnimationManager().isSitting(p) || p.getVehicle() != null) {
                // clone() keeps the location stored in the request unchanged when it is raised one
                // block.
                loc = loc.clone().add(0, 1, 0);
            }

            Snd s = new Snd().setSender(tmpPlayer).setTarget(p);

            if (plugin.getTeleportManager().getTpaMaxDistance() > 0) {
                // The limit comes from the offerer's permission, with the configured maximum
                // passed in as the fallback. A result of 0 or less disables the check; with a
                // limit of 500, a distance of 620 is refused.
                int amount = PermissionsManager.CMIPerm.command_tpa_max_$1.getPermissionInfo(info.getWhoOffers()).getMaxValue(plugin.getTeleportManager().getTpaMaxDistance());
                if (amount > 0 && CMILocation.getDistance(info.getWhoOffers().getLocation(), p.getLocation()) > amount) {
                    CMILC.info_CantTeleportDistance.sendMessage(sender, "[amount]", amount);
                    return null;
                }
            }

            CMILC.info(this, p, "youAccepted", s);

            CMILC.info(this, info.getWhoOffers(), "accepted", s);

            // The offerer, not the accepter, is sent to loc.
            plugin.getWarmUpManager().startTeleportUsage(info.getAction(), info.getWhoOffers(), loc);
            return true;
        case tpahere:

            // In tpahere the accepter moves, so the accepter's inventory is the one checked.
            if (plugin.getUtilManager().haveBlackListedItems(p, info.getAction()))
                return null;

            Location l = info.getWhoOffers().getLocation();

            if (info.getLoc() != null) {
                l = info.getLoc();
            }

            if (plugin.getAnimationManager().isSitting(info.getWhoOffers()) || info.getWhoOffers().getVehicle() != null) {
                l = l.clone().add(0, 1, 0);
            }

            if (plugin.getTeleportManager().getTpaHereMaxDistance() > 0) {
                // The tpahere limit is read from the requester's permission, not the accepter's.
                int amount = PermissionsManager.CMIPerm.command_tpahere_max_$1.getPermissionInfo(info.getWhoOffers()).getMaxValue(plugin.getTeleportManager().getTpaHereMaxDistance());
                if (amount > 0 && CMILocation.getDistance(info.getWhoOffers().getLocation(), p.getLocation()) > amount) {
                    CMILC.info_CantTeleportDistance.sendMessage(sender, "[amount]", amount);
                    return null;
                }
            }

            Snd data = new Snd().setSender(info.getWhoOffers()).setTarget(p);

            CMILC.info(this, p, "youAccepted", data);
            CMILC.info(this, info.getWhoOffers(), "accepted", data);

            // The accepter is sent to the offerer's position, or to the stored location.
            plugin.getWarmUpManager().startTeleportUsage(info.getAction(), p, l);

            return true;
        case tpaall:

            // tpaall skips the blacklist, distance and warm-up steps and sends no confirmation
            // messages. It returns null after the teleport call.
            Location sl = info.getWhoOffers().getLocation();

            if (info.getLoc() != null) {
                sl = info.getLoc();
            }

            if (plugin.getAnimationManager().isSitting(info.getWhoOffers()) || info.getWhoOffers().getVehicle() != null) {
                sl = sl.clone().add(0, 1, 0);
            }

            plugin.getTeleportHandler().teleportPlayer(p, sl, CMITeleportType.TpAll);
            return null;
        default:
            // Actions not handled above send the confirmation messages but start no teleport.
            Snd data2 = new Snd().setSender(sender).setTarget(p);

            CMILC.info(this, p, "youAccepted");
            CMILC.info(this, info.getWhoOffers(), "accepted", data2);
            return true;
        }
    }
}
