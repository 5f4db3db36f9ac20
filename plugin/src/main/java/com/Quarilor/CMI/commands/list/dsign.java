package com.Quarilor.CMI.commands.list;

/**
 * The dsign sub-command's class. Only its name is used here: CommandsHandler and the alias
 * listener hand its arguments over raw, without filling placeholders.
 */
public class dsign {
}
