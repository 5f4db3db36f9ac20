/*
 * Lists the server's operators, numbered from 1, between two splitter lines; with no operators
 * only the two splitters are sent.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class oplist implements Cmd {

    @Override
    public void getExtra(ConfigReader lang) {
        lang.get("feedback", "{gcp}* {gcs}[number]{gcp}. {gcs}[playerName]");
    }

    @Override
    @CAnnotation(info = "Check operator player list", regVar = 0, consoleVar = 0, others = false)
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {
        int i = 0;
        LC.info_Spliter.sendMessage(sender);
        for (OfflinePlayer one : Bukkit.getOperators()) {
            // The counter is incremented before use, so the first operator is shown as 1.
            i++;
            // getName is shown as returned; an offline operator whose name the server lacks may
            // print without one.
            CMILC.info(this, sender, "feedback", "[number]", i, "[playerName]", one.getName());
        }
        LC.info_Spliter.sendMessage(sender);
        return true;
    }
}
