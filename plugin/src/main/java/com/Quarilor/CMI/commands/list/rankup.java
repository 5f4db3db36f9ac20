/*
 * Handles rankup for the sender or a named player. It sorts the arguments into a confirm flag, a
 * target rank and a player name, resolves the user and their current rank, and computes the valid
 * next ranks. With no target it either lists clickable choices or silently reruns the command with
 * the single choice. With a target it checks canRankup and whether the rank is reachable from the
 * current one. It then asks for confirmation through a shadow command when the rank needs it, and
 * finally sets the rank and finalizes the rankup.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Ranks.CMIRank;
import com.Quarilor.CMI.Modules.Ranks.RankManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.List;

import net.Quarilor.CMILib.Container.CommandType;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Shadow.ShadowCommand;
import net.Quarilor.CMILib.Shadow.ShadowCommandType;
import net.Quarilor.CMILib.commands.CMICommand;

import org.bukkit.command.CommandSender;

public class rankup implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
        cfg.get("noRank", " {gcp}You don't have any rank associated with you");
        // [rank] is filled with the target rank's valid previous ranks.
        cfg.get("requiresPrevious", " {gcp}You cant rankup to this rank. It requires you to have {gcs}[rank] {gcp}rank(`s)");
        cfg.get("list", "{gcp}Pick one rank you want to rank up to: ");
        cfg.get("confirm", "{gcp}Click me to confirm rankup to {gcs}[ranks]");
    }

    @Override
    @CAnnotation(priority = 110, info = "Increase your rank", args = "(playerName) (rankName) (confirm)", tab = { "rankname" }, explanation = {}, regVar = { 0, 1, 2, 3 }, consoleVar = { 1, 2, 3 },
	modules = "ranks", others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        boolean confirm = false;
        CMIRank targetCMIRank = null;
        String playerName = null;

        // A later rank name replaces an earlier one, and any word that is neither "confirm" nor a
        // known rank becomes the player name.
        for (String s : args) {
            if (s.equalsIgnoreCase("confirm"))
                confirm = true;
            else if (plugin.getRankManager().getRank(s) != null)
                targetCMIRank = plugin.getRankManager().getRank(s);
            else
                playerName = s;
        }

        CMIUser user = plugin.getUser(sender, playerName, this);
        if (user == null)
            return null;

        CMIRank CMIRank = user.getRank();
        if (CMIRank == null) {
            CMILC.info(this, sender, "noRank");
            return null;
        }

        // The valid rankups drive everything below, and an empty list means no rankup is possible
        // right now.
        List<CMIRank> list = CMIRank.getNextValidRankUps(user);

        if (list.isEmpty()) {
            // With no next ranks at all the sender gets the user's rankinfo; otherwise rankinfo is
            // run with -next.
            if (CMIRank.getNextRanks().isEmpty())
                CMICommand.performCommand(sender, "cmi rankinfo " + user.getName(), CommandType.rank);
            else
                CMICommand.performCommand(sender, "cmi rankinfo " + user.getName() + " -next", CommandType.rank);
            return null;
        }

        // Displaying UI if more than 1 rankup choice
        if (targetCMIRank == null) {
            RawMessage rm = new RawMessage();
            rm.addText(CMILC.getIM(this, "list"));

            // With two or more choices, each rank becomes a clickable entry that reruns this
            // command for the user and that rank. With exactly one choice, the command is rerun
            // silently with that rank, carrying the confirm flag along, so the flow continues in
            // the target-rank branch below.
            if (list.size() > 1) {
                for (CMIRank one : list) {
                    rm.addText("{gcs}" + one.getDisplayName() + " ").addHover("{gcs}" + one.getDisplayName()).addCommand("cmi rankup " + user.getName() + " " + one.getName());
                }
                rm.show(sender);
            } else {
                CMICommand.performCommand(sender,
                    "cmi rankup " + user.getName() + " " + list.get(0).getName() + (confirm ? " confirm" : ""), CommandType.silent);
            }
            return true;
        }

        // Any fail type other than None stops here and shows the target rank's rankinfo instead.
        if (targetCMIRank.canRankup(user) != RankManager.rankupFailType.None) {
            CMICommand.performCommand(sender, "cmi rankinfo " + targetCMIRank.getName(), CommandType.rank);
            return null;
        }
        
        Boolean found = false;
        // Matching is by rank name. A rank that passes canRankup but is not among the current
        // rank's valid next ranks is rejected, listing the ranks it requires first.
        for (CMIRank one : list) {
            if (one.getName().equals(targetCMIRank.getName())) {
                found = true;
                break;
            }
        }

        if (!found) {
            CMILC.info(this, sender, "requiresPrevious", "[rank]", targetCMIRank.getValidPreviousRanksAsString());
            return null;
        }

        // Without "confirm", a rank that needs confirmation only sends a clickable message, and
        // true is returned without changing the rank. The click runs a registered shadow command
        // that repeats this command with "confirm" appended. If the user is offline, nothing is
        // sent.
        if (targetCMIRank.isRankUpConfirmation() && !confirm) {
            if (user.isOnline()) {
                String cmd = ShadowCommand.addShadowCmd(user.getPlayer(), CommandsHandler.getLabel() + " " + rankup.class.getSimpleName() + " " + user.getName() + " "
		    + targetCMIRank.getName() + " confirm", false, ShadowCommandType.Player);
                String fullCmd = CommandsHandler.getLabel() + " shadowcmd " + cmd;
                RawMessage rm = new RawMessage();
                // The message goes to the user being ranked up, not to the sender.
                rm.addText(CMILC.getIM(this, "confirm", "[ranks]", targetCMIRank.getDisplayName(), "[rank]", targetCMIRank.getDisplayName())).addHover("{gcs}" + targetCMIRank
		    .getDisplayName()).addCommand(fullCmd);

                if (user.isOnline())
                rm.show(user.getPlayer());
            }
            return true;
        }

        // At this point either the rank needs no confirmation or confirm was given, so the rank is
        // set and the rankup finalized.
        if (targetCMIRank.isRankUpConfirmation() && confirm || !targetCMIRank.isRankUpConfirmation()) {
            // Apply the new rank
            user.setRank(targetCMIRank);
            targetCMIRank.finalizeRankup(user);
            return true;
        }

        if (!list.contains(targetCMIRank)) {
            CMILC.info("rankinfo", sender, "noRank");
            return null;
        }

        // Apply the new rank
        user.setRank(targetCMIRank);
        targetCMIRank.finalizeRankup(user);

        return true;
    }
}
