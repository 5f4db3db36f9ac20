/*
 * Counts the warps in each group and prints one clickable line per group with its count. Clicking
 * a line runs the warp command with a -g: filter for that group. Warps without a group are counted
 * under the key "NULL", and that line links to the command with no filter.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Warps.CmiWarp;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.command.CommandSender;

public class warpgroups implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
        cfg.get("list", "{gcp}[number]. {gcs}[group] {gcp}({gcs}[amount]{gcp})");
    }

    @Override
    @CAnnotation(info = "Lists warp groups", args = "", tab = {}, explanation = {}, regVar = 0, consoleVar = 0, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        Map<String, Integer> wg = new HashMap<>();

        for (Entry<String, CmiWarp> one : plugin.getWarpManager().getWarps().entrySet()) {
            // Warps with no group share the "NULL" key, so a group literally named NULL is counted
            // together with them.
            String group = one.getValue().getGroup() == null ? "NULL" : one.getValue().getGroup();
            Integer amount = wg.get(group);
            if (amount == null) {
                amount = 0;
            }
            amount++;
            wg.put(group, amount);
        }
        int i = 0;
        LC.info_Spliter.sendMessage(sender);
        // Numbering follows the HashMap's iteration order, so the order of groups is not sorted
        // and can differ between runs.
        for (Entry<String, Integer> one : wg.entrySet()) {
            i++;
            RawMessage rm = new RawMessage();
            rm.addText(CMILC.getIM(this, "list", "[number]", i, "[group]", one.getKey() == "NULL" ? "N/A" : one.getKey(), "[amount]", one.getValue()));
            rm.addHover(LC.info_Click);
            rm.addCommand(CommandsHandler.getLabel() + " " + warp.class.getSimpleName() + (one.getKey().equalsIgnoreCase("NULL") ? "" : " -g:" + one.getKey()));
            rm.show(sender);
        }
        return true;
    }

}
