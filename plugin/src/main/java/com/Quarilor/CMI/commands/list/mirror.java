/*
 * Player command that starts or stops block place/break mirroring through the mirror manager, and
 * registers the locale strings that the mirror feature uses.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Mirror.CMIMirrorType;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class mirror implements Cmd {

    @Override
    @CAnnotation(info = "Starts block place/break mirroring.", args = "(start/stop)", regVar = {
        0, 1
    }, consoleVar = 666, modules = "mirror")
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        // No argument behaves like start and opens the mirror GUI. An argument other than start or
        // stop does nothing but still returns true. The sender is cast to Player, so it must be a
        // player.
        if (args.length == 0 || args[0].equals("start")) {
            plugin.getMirrorManager().openGui((Player) sender);
            CMILC.info(this, sender, "started");
        } else if (args[0].equals("stop")) {
            plugin.getMirrorManager().removeMirroring((Player) sender);
            CMILC.info(this, sender, "stopped");
        }

        return true;
    }

    @Override
    public void getExtra(ConfigReader c) {
        // Default message texts; bracketed tokens such as [blocks], [x] or [sections] are
        // placeholders filled in where the messages are used.
        c.get("started", "{gcp}Mirroring started");
        c.get("stopped", "{gcn}Mirroring stopped");
        c.get("tooFar", "{gcd}You are too far from mirror center (max {gcs}[blocks] {gcd}blocks). Feature is paused!");
        c.get("noBlocks", "{gcd}Not enough blocks");
        c.get("used", "{gcp}Used: {gcs}[blocks]");

        c.get("title", "{gcp}Mirror");

        c.get("location", "{gcp}Location");
        c.get("offset", "{gcp}Offset");
        c.get("offsetPos", "{gcp}X:{gcs}[x] {gcp}Y:{gcs}[y] {gcp}Z:{gcs}[z] {gcp}- {gcs}[id]");

        c.get("sections", "{gcp}Sections: {gcs}[sections]");
        c.get("flipType", "{gcp}Flip type: {gcs}[type]");
        c.get("sectionsAdjust", "{gcp}Shift + Mouse click to adjust");

        c.get("blocksToPlace", "{gcp}Blocks to be placed: {gcs}[blocks]{gcp}/{gcs}[total]");

        // Each mirror type gets an Action.<type>.Name key defaulting to its enum text and an
        // Action.<type>.Desc key defaulting to its getDesc value.
        for (CMIMirrorType one : CMIMirrorType.values()) {
            c.get("Action." + one.toString() + ".Name", one.toString());
            c.get("Action." + one.toString() + ".Desc", one.getDesc());
        }
    }
}
