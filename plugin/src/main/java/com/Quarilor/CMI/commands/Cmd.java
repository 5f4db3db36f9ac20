package com.Quarilor.CMI.commands;

import com.Quarilor.CMI.CMI;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;

/**
 * A /cmi sub-command. getExtra writes the command's default locale texts; perform runs it and
 * returns true when done, false to show the usage, null when it has answered by itself.
 */
public interface Cmd {

    void getExtra(ConfigReader reader);

    Boolean perform(CMI plugin, CommandSender sender, String[] args);
}
