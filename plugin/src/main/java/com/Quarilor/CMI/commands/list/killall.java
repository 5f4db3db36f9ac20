package com.Quarilor.CMI.commands.list;

/**
 * The killall sub-command's class. Only its name is used here: CommandsHandler keeps a command
 * block as the sender of killall instead of the console.
 */
public class killall {
}
