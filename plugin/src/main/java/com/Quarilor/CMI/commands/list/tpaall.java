/*
 * Sends a teleport-here request from the command's player to every other online player. Each
 * request is registered with the teleport manager under the tpaall action, and each recipient gets
 * a clickable message. The accept and deny buttons run tpaccept and tpdeny with the requester's
 * name, so those commands pick up the request stored here.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Teleportations.TeleportManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class tpaall implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("requestSent", "{gcp}Request sent to all players");
    }

    @Override
    @CAnnotation(info = "Ask all online players to teleport to your location", regVar = 0, consoleVar = 666)
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {
        // cmi tpaall
        Player p = (Player) sender;

        // This runs before any request is added, so it cannot touch the requests this loop is
        // about to create.
        plugin.getTeleportManager().clearRequests(p);

        Snd SEND = new Snd().setSender(sender);
        for (Player pp : Bukkit.getOnlinePlayers()) {
            // Players are compared by UUID so that the sender never receives their own request.
            if (pp.getUniqueId().equals(p.getUniqueId()))
                continue;

            plugin.getTeleportManager().addTpRequest(p, pp, TeleportManager.TpAction.tpaall);

            RawMessage rm = new RawMessage();
            // The hover shows how long the request lasts: getTpaTime is multiplied by 1000 before
            // formatting, so 120 becomes 120000 ms. Clicking runs "cmi tpaccept <requester>
            // tpaall", which tpaccept parses as the offerer plus the action.
            rm.addText(CMILC.getIM("tpahere", "gotRequest", SEND)).addHover(CMILC.getIM("tpa", "time", "[time]", (CMITimeManager.to24hourShort((plugin.getTeleportManager().getTpaTime() * 1000)))) + " \n" + CMILC.getIM("tpahere", "accept")).addCommand("cmi tpaccept " + p.getName() + " tpaall");

            rm.addText(LC.modify_acceptSymbol).addHover(LC.modify_acceptSymbolHover).addCommand("cmi tpaccept " + p.getName() + " tpaall");
            // The deny command passes only the requester's name, with no action.
            rm.addText(LC.modify_denySymbol).addHover(LC.modify_denySymbolHover).addCommand("cmi tpdeny " + p.getName());

            rm.show(pp);
        }
        CMILC.info(this, sender, "requestSent");
        return true;
    }
}
