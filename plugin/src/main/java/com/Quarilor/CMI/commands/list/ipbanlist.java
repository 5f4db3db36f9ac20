/*
 * Lists IP bans ten per page, taking the page number from a "-p:N" argument and defaulting to page
 * 1. Each line shows the IP and reason. Its hover text shows who issued the ban, when it ends and
 * the known accounts on that IP. Deleting a line runs the unban command for that IP through the
 * command label. Page navigation reuses the same "-p:" prefix.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIBanRecords;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;
import com.Quarilor.CMI.utils.DateFormat;

import java.util.Set;

import net.Quarilor.CMILib.Chat.ChatEditorObject;
import net.Quarilor.CMILib.Chat.ChatMessageObjectEdit;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.BanEntry;
import org.bukkit.command.CommandSender;

public class ipbanlist implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
        config.get("banList", "{gcs}[ip] {gcp}- {gcs}[reason]  ");
        config.get("bannedBy", "{gcp}Banned by: {gcs}[source]");
        config.get("ends", "{gcp}Ends: {gcs}[time]");
        config.get("related", "{gcp}Related accounts:\n" + "{gcs}[list]");
    }

    @Override
    @CAnnotation(info = "Ban ip list", regVar = {
                                                 0,
                                                 1
    }, consoleVar = {
                      0,
                      1
    })
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        Integer page = null;
        for (String one : args) {
            if (one.startsWith("-p:")) {
                try {
                    // A value that does not parse is ignored, so a bad "-p:" falls back to page 1
                    // unless another valid "-p:" argument follows.
                    page = Integer.parseInt(one.replace("-p:", ""));
                } catch (Exception e) {
                }
            }
        }

        if (page == null)
            page = 1;

        Set<BanEntry> list = CMIBanRecords.getBanEntriesByIP().getBanEntries();

        if (list.isEmpty()) {
            LC.info_nothingToShow.sendMessage(sender);
            return true;
        }

        // Ten entries per page: page 2 of 25 bans covers entries 11 to 20.
        PageInfo pi = new PageInfo(10, list.size(), page);

        LC.info_Spliter.sendMessage(sender);
        ChatMessageObjectEdit message = new ChatMessageObjectEdit(sender, pi);
        message.setAddNew(false);
        for (BanEntry one : list) {
            // Entries before the current page are skipped and the loop stops once past it, because
            // the set is walked from its start each time.
            if (pi.isBreak())
                break;
            if (pi.isContinue())
                continue;
            StringBuilder hover = new StringBuilder();
            int a = 0;
            Set<CMIUser> us = plugin.getIpManager().getUsers(one.getTarget());
            if (us != null)
                for (CMIUser x : us) {
                    if (x.getName() == null)
                        continue;
                    a++;
                    // Names are joined with the list separator. A line break is added before the
                    // sixth name, then before every sixth name after that, so the first line holds
                    // five names and later lines hold six.
                    if (!hover.toString().isEmpty())
                        hover.append(LC.info_ListSpliter.get());
                    if (a > 5) {
                        a = 0;
                        hover.append("\n");
                    }
                    hover.append(x.getName());
                }

            String ip = one.getTarget();
            ChatEditorObject b = new ChatEditorObject(CMILC.getIM(this, "banList", "[place]", pi.getPositionForOutput(), "[ip]", ip,
                "[reason]", one.getReason())) {
                @Override
                public void onDelete() {
                    // Deleting relies on the unban command, so the entry disappears only if that
                    // command succeeds for the sender.
                    CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " " + unban.class.getSimpleName() + " " + one.getTarget());
                }
            };
            b.setHover(CMILC.getIM(this, "bannedBy", "[source]", one.getSource())
                + (one.getExpiration() == null ? "" : "\n" + CMILC.getIM(this, "ends", "[time]",
                    DateFormat.MiliToDate(one.getExpiration().getTime())))
                + (hover.toString().isEmpty() ? "" : "\n" + CMILC.getIM(this, "related", "[list]", hover.toString())));
            message.addline(b);
        }
        message.print();
        pi.autoPagination(sender, CommandsHandler.getLabel() + " " + this.getClass().getSimpleName(), "-p:");

        return true;
    }
}
