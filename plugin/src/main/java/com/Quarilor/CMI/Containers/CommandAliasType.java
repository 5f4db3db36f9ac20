package com.Quarilor.CMI.Containers;

/**
 * What an alias stands for: a plug-in command as a base command of its own (/heal for /cmi heal),
 * a plug-in command with set arguments, or commands the owner defined.
 */
public enum CommandAliasType {
    base, subbase, custom;
}
