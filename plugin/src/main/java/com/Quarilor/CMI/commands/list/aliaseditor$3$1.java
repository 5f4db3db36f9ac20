package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CommandAlias;

import net.Quarilor.CMILib.RawMessages.RawMessageCommand;

import org.bukkit.command.CommandSender;

/**
 * Toggles the alias's permission-requirement flag, redraws the editor so the button colour matches, then saves.
 */
class aliaseditor$3$1 extends RawMessageCommand {
final aliaseditor$3 owner;
private final CommandAlias alias;
private final CMI plugin;

aliaseditor$3$1(final aliaseditor$3 owner, final CommandAlias alias, final CMI plugin) {
	this.owner = owner;
	this.alias = alias;
	this.plugin = plugin;
}

@Override
public void run(final CommandSender sender) {
	this.alias.setRequiresPerm(!this.alias.isRequiresPerm());
	this.owner.print();
	this.plugin.getAliasManager().saveNew();
}
}
