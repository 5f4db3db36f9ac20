/*
 * Shows or edits a player's stored Votifier vote count. Arguments are parsed in any order: action
 * keywords, "-s" (honoured only with the silent permission), integers as the amount and any other
 * word as the player name. Without an action keyword it shows the current count. Otherwise it
 * computes the new total, clamps it at zero, stores it, refreshes the vote-count and top lists,
 * queues a delayed save and sends feedback.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class voteedit implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
        cfg.get("currentVotes", "{gcs}[playerDisplayName] {gcp}has {gcs}[votes] {gcp}votes");
        cfg.get("selfFeedback", "{gcp}Votes was set to {gcs}[votes] {gcp}for {gcs}[playerDisplayName]{gcp}.");
        cfg.get("targetFeedback", "{gcp}Your vote count was set to {gcs}[votes]{gcp} by {gcs}[senderDisplayName]{gcp}.");
    }

    private enum Action {
        Set, Add, Clear, Take, Info, Trigger
    }

    @Override
    @CAnnotation(info = "Manage players votes", args = "(playerName) [add/set/take/clear] [amount] (-s)", multiTab = {
            "[playername] set,add,clear,take,info,trigger 1", "set,add,clear,take,info,trigger [playername] 1" }, explanation = { "Example:", "/voteedit Quarilor", "/voteedit add 10", "/voteedit take 10", "/voteedit Quarilor clear", "/voteedit Quarilor add 10" }, regVar = {
                    0, 1, 2, 3, 4 }, consoleVar = {
                            1, 2, 3, 4 }, alias = true, others = true)
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {

        boolean silent = false;
        // Info is the default, so any call with no action keyword only prints the count.
        Action action = Action.Info;
        int amount = 0;

        String playername = null;
        for (String one : args) {
            switch (one.toLowerCase()) {
            case "set":
                action = Action.Set;
                continue;
            case "add":
                action = Action.Add;
                continue;
            case "clear":
                action = Action.Clear;
                continue;
            case "take":
                action = Action.Take;
                continue;
            case "trigger":
                action = Action.Trigger;
                continue;

            // Without the silent permission "-s" is simply consumed and ignored.
            case "-s":
                if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
                    silent = true;
                continue;
            default:
                break;
            }

            // When several values are given, the last integer is the amount and the last
            // non-integer is the player name.
            try {
                amount = Integer.parseInt(one);
            } catch (NumberFormatException e) {
                playername = one;
            }
        }

        // A negative input amount is raised to 0 with a notice before the action uses it.
        int min = 0;
        if (amount < min) {
            amount = min;
            LC.info_NoLessThan.sendMessage(sender, "[amount]", min);
        }

        // Resolves the named player, or the sender when no name is given; a null result ends the
        // command.
        Player player = plugin.getTarget(sender, playername, this);

        Snd snd = new Snd().setSender(sender).setTarget(player);

        if (player == null)
            return true;

        CMIUser user = plugin.getPlayerManager().getUser(player);

        // For example, "/voteedit 10" has one argument and no name, but since the action is still
        // Info it only shows the count.
        if (args.length == 0 || (args.length == 1 && playername != null) || action.equals(Action.Info)) {
            CMILC.info(this, sender, "currentVotes", snd, "[votes]", user.getVotifierVotes());
            return true;
        }

        // Set falls through to default and uses the amount as given. Add and Take work from the
        // stored count, so 5 votes with "take 10" gives -5, which is then clamped.
        switch (action) {
        case Add:
            amount = user.getVotifierVotes() + amount;
            break;
        case Clear:
            amount = 0;
            break;
        case Take:
            amount = user.getVotifierVotes() - amount;
            break;
        // Trigger hands the user to the vote processor and returns, skipping the store, list
        // refresh and feedback below.
        case Trigger:
            plugin.getVotifierManager().processVote(user, null);
            return true;
        default:
            break;
        }

        if (amount < 0)
            amount = 0;

        user.setVotifierVotes(amount);

        // Both lists are refreshed after the new count is stored, so they reflect the updated
        // value.
        plugin.getVotifierManager().updateVoteCountList(user);
        plugin.getVotifierManager().updateTopList();

        if (!silent)
            CMILC.info(this, sender, "selfFeedback", snd, "[votes]", user.getVotifierVotes());
        user.addForDelayedSave();
        // The target gets no message when it is the sender (matched by name) or when silent mode
        // is on.
        if (player.getName().equalsIgnoreCase(sender.getName()) || silent)
            return true;
        CMILC.info(this, player, "targetFeedback", snd, "[votes]", user.getVotifierVotes());
        return true;
    }

}
