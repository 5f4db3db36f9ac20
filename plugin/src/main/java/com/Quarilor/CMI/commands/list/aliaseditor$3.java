/*
 * Chat list editor over an alias's command lines, whose header row also exposes the alias's other
 * settings. onUpdate saves all aliases through the alias manager and then recalculates this
 * alias's dynamic variables. beforePrint rebuilds the header every time the editor prints, so each
 * entry's enabled or disabled colour comes from the alias's current flags. Permission, tab,
 * add-tab and exact entries are RawMessageCommand subclasses whose generated command is attached
 * as the click action. Custom tab, file and commands entries instead link back into the
 * aliaseditor command with a subcommand word, which aliaseditor.perform dispatches.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CommandAlias;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CommandsHandler;

import net.Quarilor.CMILib.Chat.ChatMessageListEdit;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.RawMessages.RawMessageCommand;

import org.bukkit.command.CommandSender;

class aliaseditor$3 extends ChatMessageListEdit {
final aliaseditor outer;
private final CMI plugin;
private final CommandAlias alias;

aliaseditor$3(final aliaseditor outer, final CommandSender commandSender, final Object o, final ChatEditType stringType, final CMI plugin, final CommandAlias alias) {
    super(commandSender, o, stringType);
    this.outer = outer;
    this.plugin = plugin;
    this.alias = alias;
}

@Override
public void onUpdate() {
	this.plugin.getAliasManager().saveNew();
	this.alias.recalculateDynamicVariables();
}

@Override
public void beforePrint() {
	// A fresh message is built on each print so that a toggle clicked earlier shows its new colour
	// after the owner calls print again.
	final RawMessage rm = new RawMessage();

	final RawMessageCommand rawMessage1 = new aliaseditor$3$1(this, this.alias, this.plugin);

	rm.addText(LC.info_SpliterValue.getLocale("[value]", "/" + this.alias.getAlias()) + "\n");
	// The colour follows isRequiresPerm, and the hover adds the explanation only when the flag is
	// on, filling [alias] with getAliasAsOneWordNS.
	rm.addText((this.alias.isRequiresPerm() ? LC.modify_enabledColor.getLocale() : LC.modify_disabledColor.getLocale()) + CMILC.getIM(aliaseditor.class, "permRequirements")).addHover(LC.modify_ChangeHover.getLocale() + (this.alias.isRequiresPerm() ? ("\n" + CMILC.getIM(aliaseditor.class, "permReqExplanation", "[alias]", this.alias.getAliasAsOneWordNS())) : ""))
		     .addCommand(rawMessage1.getCommand());
	rawMessage1.setKeep(true);

	final RawMessageCommand rawMessage2 = new aliaseditor$3$2(this, this.alias, this.plugin);
	rm.addText((this.alias.isTabComplete() ? LC.modify_enabledColor.getLocale() : LC.modify_disabledColor.getLocale()) + CMILC.getIM(aliaseditor.class, "tab")).addHover(LC.modify_ChangeHover.getLocale() + (this.alias.isTabComplete() ? ("\n" + CMILC.getIM(aliaseditor.class, "tabCompleteExplanation")) : ""))
		     .addCommand(rawMessage2.getCommand());
	rawMessage2.setKeep(true);

	// Custom tab counts as enabled only when the raw list is non-null and has at least one entry;
	// a null list is still handed to addHover unchanged.
	rm.addText((this.alias.getCustomTabRawList() != null && !this.alias.getCustomTabRawList().isEmpty() ? LC.modify_enabledColor.getLocale() : LC.modify_disabledColor.getLocale()) + CMILC.getIM(aliaseditor.class, "cTab"));
	rm.addHover(this.alias.getCustomTabRawList());
	// With a label of cmi and an alias home, this builds "cmi aliaseditor home customtab", which
	// perform routes to the custom tab editor.
	rm.addCommand(CommandsHandler.getLabel() + " " + aliaseditor.class.getSimpleName() + " " + this.alias.getAliasAsOneWord() + " customtab");

	rm.addText(CMILC.getIM(aliaseditor.class, "file"));
	// The hover names the file the alias is currently saved to, and the click opens the file name
	// prompt in perform.
	rm.addHover(CMILC.getIM(aliaseditor.class, "fileExplanation", "[file]", this.alias.getFileName()));
	rm.addCommand(CommandsHandler.getLabel() + " " + aliaseditor.class.getSimpleName() + " " + this.alias.getAliasAsOneWord() + " file");

	final RawMessageCommand rawMessage3 = new aliaseditor$3$3(this, this.alias, this.plugin);
	// The [state] placeholder receives the boolean itself, so the text shows the flag alongside
	// the colour.
	rm.addText((this.alias.isAddTabs() ? LC.modify_enabledColor.getLocale() : LC.modify_disabledColor.getLocale()) + CMILC.getIM(aliaseditor.class, "addTabComplete", "[state]", this.alias.isAddTabs())).addHover(CMILC.getIM(aliaseditor.class, "addTabExplanation"))
		     .addCommand(rawMessage3.getCommand());
	rawMessage3.setKeep(true);

	final RawMessageCommand rawMessage4 = new aliaseditor$3$4(this, this.alias, this.plugin);
	rm.addText((this.alias.isExact() ? LC.modify_enabledColor.getLocale() : LC.modify_disabledColor.getLocale()) + CMILC.getIM(aliaseditor.class, "exact", "[state]", this.alias.isExact())).addHover(CMILC.getIM(aliaseditor.class, "addExactExplanation"))
		     .addCommand(rawMessage4.getCommand());
	rawMessage4.setKeep(true);

	// The separator row starts on a new line and links to the commands subcommand, which reopens
	// this command list editor.
	rm.addText("\n" + LC.info_SpliterValue.getLocale("[value]", LC.modify_ChangeCommands.getLocale()));
	rm.addCommand(CommandsHandler.getLabel() + " " + aliaseditor.class.getSimpleName() + " " + this.alias.getAliasAsOneWord() + " commands");

	// The assembled message is installed as the editor's top line, above the listed commands.
	this.setTopLine(rm);
}
}
