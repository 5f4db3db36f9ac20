/*
 * Chat-driven command for listing, creating, editing and removing custom command aliases held by
 * the alias manager. perform dispatches on its arguments: no argument or a single page number
 * lists aliases ten per page, add and new create aliases, and an alias name followed by a
 * subcommand opens the command list, file or custom tab editor, or adds and removes entries. Most
 * edits end by re-running this command through performCommand to redraw the editor and then
 * calling saveNew to persist. getExtra registers the default message texts that the editors later
 * look up by key with CMILC.getIM.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CommandAlias;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import net.Quarilor.CMILib.Chat.ChatEditorObject;
import net.Quarilor.CMILib.Chat.ChatMessageEdit;
import net.Quarilor.CMILib.Chat.ChatMessageListEdit;
import net.Quarilor.CMILib.Chat.ChatMessageObjectEdit;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMIText;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class aliaseditor implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	// Each key gets a default text; bracketed tokens such as [alias] or [file] are replaced when
	// the message is looked up.
	c.get("ListNumber", "{gcs}[number].");
	c.get("alias", "{gcs}[alias]");
	c.get("commandList", " {gcs}/[command]  ");
	c.get("commandListDelay", " {gcs}[command]  ");

	c.get("permRequirements", "Permission");
	c.get("permReqExplanation", "{gcp}Will require {gcs}cmi.customalias.[alias] {gcp}to use it");

	c.get("tab", " TabComplete");
	c.get("tabCompleteExplanation", "{gcp}When disabled tabcomplete will not work");
	c.get("tabCompletes", "{gcu}TabCompletes: ");

	c.get("cTab", " CustomTab");

	c.get("file", " {gcu}FileName");
	c.get("fileExplanation", "{gcp}Current destination file: {gcs}[file]");

	c.get("addTabComplete", " AddTab");
	c.get("addTabExplanation", "{gcp}When enabled we will add defined tabs to existing ones");

	c.get("exact", " Exact");
	c.get("addExactExplanation", "{gcp}When enabled we will only use this alias when exact command is provided");

	c.get("newAliasInfo", "{gcp}Enter new alias command name and press enter");
	c.get("addInfo", "{gcp}Enter new command. Type {gcs}cancel {gcp}to cancel");
	c.get("addInformationHover", "{gcp}Global variables supported as of sender category \n{gcp}delay! 5 {gcs}to include delay in commands \n{gcp}$1 {gcs}will take provided variable by new command and will place in that place \n{gcp}$1- {gcs}takes all variables from this point and inserts into original commands \n{gcp}? {gcs}makes it valid when using any last variable. For Help page usage\n{gcp}fromConsole! will perform command from console");
	c.get("editInfo", "{gcp}Click to paste old text. Type {gcs}cancel {gcp}to cancel action. Type {gcs}remove {gcp}to remove line");
    }

    @Override
    @CAnnotation( info = "Alias editor", args = "(new) (alias-cmd)", multiTab = "new,[customalias]", regVar = -66, consoleVar = 666)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	// The chat editors below are bound to a Player, so the sender is cast directly and must be a
	// player.
	Player player = (Player) sender;

	// LinkedHashMap keeps aliases in insertion order, which the listing below walks in reverse.
	LinkedHashMap<String, CommandAlias> custom = plugin.getAliasManager().getCustom();

	CommandAlias selected = null;

	// page stays null unless the single argument parses as an integer; a parse failure is ignored
	// so the word can be treated as a subcommand or alias.
	Integer page = null;
	if (args.length == 1) {
	    try {
		page = Integer.parseInt(args[0]);
	    } catch (Exception e) {
	    }

	    // A lone add arms a chat editor, so the player's next chat line comes back as "cmi
	    // aliaseditor add <text>" and is handled by the branch below.
	    switch (args[0]) {
	    case "add":
		plugin.getCTextManager().addChatEditor(player, "cmi aliaseditor add ");
		RawMessage rm2 = new RawMessage();
		rm2.addText(CMILC.getIM(this, "newAliasInfo"));
		rm2.show(sender);
		break;
	    default:
		break;

	    }
	}

	// The words after add are rejoined with single spaces, so "add home tp" creates alias "home
	// tp" with an empty command list.
	if (args.length >= 2 && args[0].equalsIgnoreCase("add")) {

	    String newAlias = "";
	    for (int i = 1; i < args.length; i++) {
		if (!newAlias.isEmpty()) {
		    newAlias += " ";
		}
		newAlias += args[i];
	    }

	    CommandAlias newOne = new CommandAlias(newAlias, new ArrayList<String>(), true);

	    plugin.getAliasManager().addCustom(newOne);
	    // The new alias's command editor is opened before saving, so the player can start adding
	    // commands right away.
	    plugin.performCommand(sender, "cmi aliaseditor " + newOne.getAliasAsOneWord() + " commands");
	    plugin.getAliasManager().saveNew();

	    return true;
	}

	// Excluding commands and remove lets an existing alias named new still be edited with "new
	// commands" or "new remove".
	if (args.length >= 2 && args[0].equalsIgnoreCase("new") && !args[1].equalsIgnoreCase("commands") && !args[1].equalsIgnoreCase("remove")) {

	    String input = "";
	    for (int i = 1; i < args.length; i++) {
		if (!input.isEmpty()) {
		    input += " ";
		}
		input += args[i];
	    }

	    if (!input.contains("-"))
		return false;

	    // Only the first hyphen splits: "new home-tp spawn" gives alias "home" and command "tp
	    // spawn"; input with no hyphen, or a leading hyphen that leaves the alias empty, returns
	    // false.
	    String alias = input.substring(0, input.indexOf("-"));
	    if (alias.isEmpty())
		return false;
	    String command = input.substring(alias.length() + 1, input.length());

	    CommandAlias newOne = new CommandAlias(alias, Arrays.asList(command), true);

	    plugin.getAliasManager().addCustom(newOne);
	    plugin.performCommand(sender, "cmi aliaseditor " + newOne.getAliasAsOneWord() + " commands");
	    plugin.getAliasManager().saveNew();

	    return true;
	}

	if (args.length > 0) {
	    // Multi-word aliases arrive with __ in place of spaces
	    selected = CMI.getInstance().getAliasManager().getAliasForCommand(args[0].replace("__", " "));
	}

	if (args.length == 1 && selected == null) {
	    CommandAlias test = CMI.getInstance().getAliasManager().getAliasForCommand(args[0].replace("__", " "));
	    if (test != null)
		selected = test;
	}

	// List mode covers no arguments or a single numeric argument, with page 1 as the default.
	if (args.length == 0 || (args.length == 1 && page != null)) {

	    if (page == null) {
		page = 1;
	    }

	    // Ten aliases per page over the whole custom map.
	    PageInfo pi = new PageInfo(10, custom.size(), page);
	    LC.info_Spliter.sendMessage(sender);

	    List<String> aliases = new ArrayList<>(custom.keySet());

	    // newAdd creates an alias with no commands, registers it, opens its command editor and
	    // saves.
	    ChatMessageObjectEdit cm = new ChatMessageObjectEdit(sender, pi) {

		@Override
		public void newAdd(String newAlias) {
		    CommandAlias newOne = new CommandAlias(newAlias, new ArrayList<String>(), true);
		    plugin.getAliasManager().addCustom(newOne);
		    plugin.performCommand(sender, "cmi aliaseditor " + newOne.getAliasAsOneWord() + " commands");
		    plugin.getAliasManager().saveNew();
		}
	    };

	    // Walks from the last inserted alias to the first, so the newest appear first; entries
	    // outside the requested page are skipped through isEntryOk.
	    for (int i = custom.size() - 1; i >= 0; i--) {
		if (!pi.isEntryOk())
		    continue;
		CommandAlias one = custom.get(aliases.get(i));

		ChatEditorObject ceo = new ChatEditorObject(CMILC.getIM(this, "alias", "[alias]", aliases.get(i))) {

		    @Override
		    public void onDelete() {
			// Deleting removes the alias, redraws the list and then saves.
			plugin.getAliasManager().removeCustom(one);
			plugin.performCommand(sender, "cmi aliaseditor");
			plugin.getAliasManager().saveNew();
		    }

		    @Override
		    public void onClick() {
			CMI.getInstance().performCommand(sender, "cmi aliaseditor " + one.getAliasAsOneWord() + " commands");
		    }
		};

		ceo.setHover(one.getCommandsForLore());
		cm.addline(ceo);
	    }

	    cm.print();
	    // Pagination links re-run "<label> aliaseditor" with a page number, which returns to list
	    // mode.
	    pi.autoPagination(sender, CommandsHandler.getLabel() + " " + aliaseditor.class.getSimpleName());
	    return true;
	}

	if (selected != null) {

	    // A lone alias name defaults to the commands subcommand by appending it to a copy of args,
	    // so ["home"] becomes ["home", "commands"].
	    if (args.length == 1) {
		args = Arrays.copyOf(args, args.length + 1);
		args[args.length - 1] = "commands";
	    }

	    // selected is reassigned above, so this final copy is what the anonymous editors capture.
	    CommandAlias ca = selected;

	    if (args.length > 1) {

		// Only commands, file and customtab return here; any other subcommand falls through to the
		// checks below.
		switch (args[1]) {
		case "commands":
		    // The editor works directly on the alias's command list, flattening lines and
		    // shortening them to 50 characters for display.
		    ChatMessageListEdit line = new aliaseditor$3(this, player, selected.getCommands(), ChatMessageListEdit.ChatEditType.String, plugin, ca);
		    line.setFlatenLines(true);
		    line.setShortenLines(50);
		    line.print();
		    return true;
		case "file":
		    ChatMessageEdit tc = new ChatMessageEdit(player, selected.getFileName()) {

			@Override
			public void run(String newString) {
			    // Only the first word of the typed text is used, with colours stripped; an invalid
			    // name leaves the file unchanged.
			    String name = CMIChatColor.stripColor(CMIText.getFirstVariable(newString));
			    if (!CMIText.isValidString(name)) {
				return;
			    }

			    String oldFileName = ca.getFileName();
			    ca.setFileName(name);
			    CMI.getInstance().performCommand(sender, "cmi aliaseditor " + ca.getAliasAsOneWord() + " commands");
			    // Both the old and the new file are saved, so the alias's move is written to each
			    // file.
			    plugin.getAliasManager().saveNew(oldFileName);
			    plugin.getAliasManager().saveNew(ca.getFileName());
			}

			@Override
			public void onDisable() {
			    CMI.getInstance().performCommand(sender, "cmi aliaseditor " + ca.getAliasAsOneWord() + " commands");
			}
		    };

		    // The prompt checks the typed text for cancel; onDisable then reopens the command
		    // editor.
		    tc.setCheckForCancel(true);
		    tc.printMessage();
		    return true;
		case "customtab":

		    // A missing custom tab list is replaced with a new list stored on the alias, so that
		    // entries added in the editor end up on the alias.
		    List<String> rawTabs = ca.getCustomTabRawList();
		    if (rawTabs == null) {
			rawTabs = new ArrayList<String>();
			ca.setCustomTab(rawTabs);
		    }

		    ChatMessageListEdit tabEditor = new ChatMessageListEdit(player, rawTabs, ChatMessageListEdit.ChatEditType.String) {

			@Override
			public void onUpdate() {
			    plugin.getAliasManager().saveNew();
			    // Tab completions are rechecked after saving, so changes take effect without a
			    // reload.
			    ca.recheckTabCompletes();
			}

			@Override
			public void beforePrint() {
			    RawMessage rm = new RawMessage();

			    rm.addText("\n" + LC.info_SpliterValue.getLocale("[value]", "/" + ca.getAlias()));
			    rm.addText("\n" + CMILC.getIM(aliaseditor.class, "tabCompletes"));
			    this.setTopLine(rm);
			}
		    };
		    tabEditor.print();
		    return true;
		}
	    }

	    if (args.length == 2) {
		switch (args[1]) {
		case "add":
		    // The chat prefix carries the alias as one word, so the typed command returns as
		    // "<alias> add <text>" to the branch further down.
		    plugin.getCTextManager().addChatEditor(player, "cmi aliaseditor " + selected.getAliasAsOneWord() + " add ");
		    RawMessage rm2 = new RawMessage();
		    rm2.addText(CMILC.getIM(this, "addInfo")).addHover(CMILC.getIM(this, "addInformationHover"));
		    rm2.show(sender);
		    return true;
		case "remove":
		    // Removing returns to the alias list before saving.
		    plugin.getAliasManager().removeCustom(selected);
		    plugin.performCommand(sender, "cmi aliaseditor");
		    plugin.getAliasManager().saveNew();
		    return true;

		}
	    }

	    // The text typed after the "add" prompt comes back as "<alias> add <text>".
	    if (args.length > 2 && args[1].equalsIgnoreCase("add")) {
		// Everything after add is rejoined, so ["home", "add", "tp", "spawn"] appends "tp spawn",
		// and dynamic variables are recalculated to include the new line.
		selected.getCommands().add(String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
		selected.recalculateDynamicVariables();
		plugin.performCommand(sender, "cmi aliaseditor " + selected.getAliasAsOneWord() + " commands");
		plugin.getAliasManager().saveNew();
		return true;
	    }
	}
	// Any argument combination not matched above returns false.
	return false;
    }
}
