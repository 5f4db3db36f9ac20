/*
 * Sends, clears or removes mail across every user the player manager knows. The arguments are
 * split into an action keyword and a message made from the remaining words. Each branch walks all
 * users, changes their mail, queues a delayed save for each user it changes and reports a count to
 * the sender. The Send branch also skips the sender and users who have not logged in within the
 * mail expiration window.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIMail;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.PlayerMail;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;

public class mailall implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("sentMail", "{gcp}Sent {gcs}[amount] {gcp}mail(s)");
        c.get("clearMail", "{gcs}[amount] {gcp}mail(s) have been removed");
        c.get("removedMail", "{gcp}Removed {gcs}[amount] {gcp}mail(s)");
    }

    @Override
    @CAnnotation(
        info = "Check or send mail to all players",
        args = "[send/clear/remove] [message]",
        tab = "send%%clear%%remove",
        explanation = {},

        regVar = -666,
        consoleVar = -100,
        others = false
    )
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        Action action = null;
        String message = "";

        for (String one : args) {
            // Action keywords are not part of the message
            switch (one.toLowerCase()) {
            case "send":
                action = Action.Send;
                continue;
            case "clear":
                action = Action.Clear;
                continue;
            case "remove":
                action = Action.Remove;
                continue;
            default:
                break;
            }
            // The remaining words are joined with single spaces wherever the keyword sits: "hello
            // send world" gives action Send and message "hello world". If several keywords appear,
            // the last one sets the action.
            if (!message.isEmpty())
                message += " ";
            message += one;
        }

        // With no keyword the method returns false before any user is touched.
        if (action == null)
            return false;

        int amount = 0;
        switch (action) {
        case Send:

            // A single PlayerMail instance is built once and added to every recipient.
            PlayerMail mess = new PlayerMail(sender, message);

            for (Map.Entry<UUID, CMIUser> one : plugin.getPlayerManager().getAllUsers().entrySet()) {
                CMIUser user = one.getValue();

                // Users with no name are skipped, and so is the sender, matched by exact,
                // case-sensitive name.
                if (user.getName() == null || user.getName().equals(sender.getName()))
                    continue;
                // An empty message skips every user, so nothing is sent and the reported amount
                // stays 0.
                if (message.isEmpty())
                    continue;

                // A user is skipped when their last login plus the expiration window is before
                // now. For example, with a window of 1000 ms and a last login 2000 ms ago, 1000 ms
                // has already passed the window, so that user gets no mail.
                if (user.getLastLogin() + CMIMail.getMailToAllExpirationMS() < System.currentTimeMillis()) {
                    continue;
                }

                ++amount;
                user.addMail(mess, true);
                Snd send = new Snd().setSender(sender).setTarget(user);

                if (user.isOnline()) {
                    CMILC.info("mail", user, "gotMail", send);
                }

                user.addForDelayedSave();
            }

            CMILC.info(this, sender, "sentMail", "[amount]", amount);

            break;
        case Clear:

            int removed = 0;
            for (Map.Entry<UUID, CMIUser> one : plugin.getPlayerManager().getAllUsers().entrySet()) {
                CMIUser user = one.getValue();
                // The count is taken before clearing, so the total is the sum of every user's mail
                // count, with users who have no mail adding 0.
                removed += user.getMails().size();

                user.clearMails();
                user.addForDelayedSave();
            }

            CMILC.info(this, sender, "clearMail", "[amount]", removed);

            break;
        case Remove:

            int removedItems = 0;
            for (Map.Entry<UUID, CMIUser> one : plugin.getPlayerManager().getAllUsers().entrySet()) {
                CMIUser user = one.getValue();
                List<PlayerMail> userNotes = user.getMails();
                if (userNotes.isEmpty())
                    continue;

                // Only the first matching mail per user is removed
                for (PlayerMail note : new ArrayList<PlayerMail>(userNotes)) {
                    // A mail matches only when its whole text equals the joined message, ignoring
                    // case.
                    if (note.getMessage().equalsIgnoreCase(message)) {
                        user.removeMail(note);
                        user.addForDelayedSave();
                        ++removedItems;
                        break;
                    }
                }

            }

            CMILC.info(this, sender, "removedMail", "[amount]", removedItems);

            break;
        default:
            break;
        }

        return true;
    }

    private enum Action {
        Send, Clear, Remove;
    }
}
