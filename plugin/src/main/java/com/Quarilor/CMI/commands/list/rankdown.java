/*
 * Moves a user back to one of the ranks listed as valid previous ranks for their current rank, in
 * up to three rounds. With no rank name, it shows the valid previous ranks as clickable entries,
 * or runs the command again directly when only one exists. With a rank but no "confirm", a player
 * sender gets a clickable confirmation backed by a stored shadow command. With "confirm", it runs
 * the current rank's rank-down commands, finalizes the chosen rank, sets it, recalculates, and
 * warns in the console if recalculation lands on another rank.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Ranks.CMIRank;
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
import org.bukkit.entity.Player;

public class rankdown implements Cmd {

    @Override
    public void getExtra(final ConfigReader cfg) {
        cfg.get("noPrev", "{gcp}Can't find any previous ranks");
        cfg.get("list", "{gcp}Pick one rank you want to {gcs}rankdown {gcp}to: ");
        cfg.get("confirm", "{gcp}Click me to confirm {gcs}rankdown {gcp}to {gcs}[rank]");
        cfg.get("downranked", "{gcp}Ranked down to {gcs}[rank]");
    }

    @Override
    @CAnnotation(info = "Decrease your rank", args = "(playerName) (rankName) (confirm) (-cmd) (-cost)", priority = 110, regVar = {
            0, 1, 2, 3, 4, 5 }, others = true, tab = "rankname", alias = true, consoleVar = { 2, 3, 4, 5 }, explanation = {
                    "-cmd will perform command defined for previous rank rankup",
                    "-cost will charge player with money, exp or items if defined for previous rank rankup" }, modules = "ranks")
    public Boolean perform(final CMI plugin, final CommandSender sender, final String[] args) {
        boolean confirm = false;
        CMIRank rank = null;
        String targetName = null;
        Boolean cmd = false;
        Boolean costs = false;

        // Rank names are matched before the fallback to a target name, so a word that is both a
        // rank and a player name is read as the rank. The last unmatched word becomes the target.
        for (String one : args) {
            if (one.equalsIgnoreCase("confirm")) {
                confirm = true;
            } else if (one.equalsIgnoreCase("-cmd")) {
                cmd = true;
            } else if (one.equalsIgnoreCase("-cost")) {
                costs = true;
            } else if (plugin.getRankManager().getRank(one) != null) {
                rank = plugin.getRankManager().getRank(one);
            } else {
                targetName = one;
            }
        }

        final CMIUser target = plugin.getUser(sender, targetName, this);

        if (target == null) {
            return null;
        }

        CMIRank currentRank = target.getRank();

        if (currentRank == null) {
            // This reuses the "noRank" text from the rankup command's locale section.
            CMILC.info("rankup", sender, "noRank");
            return null;
        }

        // This list, computed for the target, is also the only set of ranks that the confirm step
        // accepts later.
        List<CMIRank> vr = currentRank.getValidPreviousRanks(target);

        if (vr.isEmpty()) {
            CMILC.info(this, sender, "noPrev");
            return null;
        }

        if (rank == null) {

            RawMessage rm = new RawMessage();

            rm.addText(CMILC.getIM(this, "list"));

            // With several choices, clicking a name runs "<label> rankdown <player> <rank>", which
            // leads to the confirmation step. With exactly one, the same command is performed
            // silently for the sender, which skips the pick list.
            if (vr.size() > 1) {
                for (CMIRank rr : vr) {
                    rm.addText("{gcs}" + rr.getDisplayName() + " ").addHover("{gcs}" + rr.getDisplayName())
                            .addCommand(CommandsHandler.getLabel() + " rankdown " + target.getName() + " " + rr.getName());
                }
                rm.show(sender);
            } else {
                CMICommand.performCommand(sender,
                        CommandsHandler.getLabel() + " rankdown " + target.getName() + " " + vr.get(0).getName(),
                        CommandType.silent);
            }

            return true;
        }

        // The stored command ends in "confirm". addShadowCmd returns an id, and the click runs
        // "<label> shadowcmd <id>". Senders that are not players get no message here but still get
        // true.
        if (!confirm) {
            if (sender instanceof Player) {
                String touuid = ShadowCommand.addShadowCmd((Player) sender,
                        CommandsHandler.getLabel() + " rankdown " + target.getName() + " " + rank.getName() + " confirm", false,
                        ShadowCommandType.Player);
                touuid = CommandsHandler.getLabel() + " shadowcmd " + touuid;

                RawMessage rm = new RawMessage();

                rm.addText(CMILC.getIM(this, "confirm", "[rank]", rank.getDisplayName())).addHover("{gcs}" + rank.getDisplayName())
                        .addCommand(touuid);

                rm.show(sender);
            }
            return true;
        }

        // A typed rank is checked against the valid list only at the confirm step. This reuses
        // "noRank" from the rankinfo section.
        if (!vr.contains(rank)) {
            CMILC.info("rankinfo", sender, "noRank");
            return null;
        }

        // The current rank's rank-down commands run before the chosen rank is finalized. cmd and
        // costs decide whether that rank's rankup commands and costs apply, as the annotation
        // explains.
        currentRank.performCommandsOnRankDown(target);

        rank.finalizeRankup(target, cmd, costs);

        target.setRank(rank);

        // recalculateRank can move the user to a different rank, so the message reports the
        // resulting rank. The name comparison below detects when that result differs from the
        // chosen rank.
        target.recalculateRank();

        CMILC.info(this, sender, "downranked", "[rank]", target.getRank().getDisplayName());
        if (!rank.getName().equals(target.getRank().getName())) {
            plugin.consoleMessage("&4Failed to derank &2" + target.getName() + " &4into &2" + rank.getName()
                    + " &4rank, result was &2" + target.getRank().getName()
                    + "&4. This can be caused by player having permission access to higher rank");
        }

        // The user is queued for a delayed save instead of being written at once.
        target.addForDelayedSave();
        return true;
    }
}
