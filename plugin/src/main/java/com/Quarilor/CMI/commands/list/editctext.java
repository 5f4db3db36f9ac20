package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CommandAlias;
import com.Quarilor.CMI.Modules.CustomText.CText;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.Quarilor.CMILib.Chat.ChatEditorObject;
import net.Quarilor.CMILib.Chat.ChatMessageObjectEdit;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class editctext implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {

        String header = "&eClick to paste old text. Type &6cancel &eto cancel action. Type &6remove &eto remove line";
        String word = "noText";
        config.get(word, "&cCant find custom text by this name");

        word = "editInfo";
        config.get(word, header);

        word = "addInfo";
        config.get(word, "&eEnter new line text. Type &6cancel &eto cancel");

        word = "addInformationHover";
        config.get(word, "&eGlobal variables supported as of sender category \n"
            + "&eTo include clickable messages: \n"
            + "&e<T>&rText&e</T><H>&rHover text&e</H><C>&rcommand&e</C><SC>&rSuggested text&e</SC> \n"
            + "&6<T> &eand &6</T> &erequired, other is optional \n"
            + "&eUse \\u005Cn to break line \n"
            + "&eTo have more than one JSON message use <Next> \n"
            + "&6<SC> &eSuggests text when clicked \n"
            + "&6<SI> &eSuggests text when shift clicked which doesnt everrite current text in chat \n"
            + "&6<CC> &eperforms console command once \n"
            + "&6<CCI> &eperforms console commands every time player clicks text \n"
            + "&6<URL> &eallows to add url to redirect player into web page");

        word = "newInfo";
        config.get(word, "&eEnter name of new custom text. Type &6cancel &eto cancel");

        word = "deleteInfo";
        config.get(word, "&eType in &6confirm &eto confirm removal or type &6cancel &eto cancel this action");

        word = "deleted";
        config.get(word, "&eCustom text (&6[ctext]&e) was removed");

        word = "createdNew";
        config.get(word, "&eCustom text (&6[ctext]&e) was created");

        word = "hidden";
        config.get(word, "&eHidden: &6[state]");

        word = "autoPage";
        config.get(word, "&eAuto page: &6[state]");

        word = "autoAlias";
        config.get(word, "&eAuto alias: &6[state]");

        word = "permReq";
        config.get(word, "&eRequires permission: &6[state]");

        word = "listTitle";
        config.get(word, "&eCText's");

        word = "listFormat";
        config.get(word, "&6[name]&7: &r[extra]");

    }

    @Override
    @CAnnotation(info = "&eCustom text editor", regVar = -66, consoleVar = 666, others = false, multiTab = "[ctext]")
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	String cmdname = null;
	Integer page = 1;
	for (String arg: args) {
	    if (arg.startsWith("-p:")) {
		try {
		    page = Integer.parseInt(arg.substring("-p:".length(), arg.length()));
		    continue;
		} catch (Exception ex) {
		}
	    }

	    if (cmdname == null)
		cmdname = arg;
	}
	// The editor's own commands give the page right after the name: editctext [name] [page] ...
	if (args.length > 1 && args[1].matches("\\d+"))
	    page = Integer.parseInt(args[1]);

	if (cmdname == null) {

	    PageInfo pi = new PageInfo(10, plugin.getCTextManager().getAll().size(), page);

	    plugin.sendMessage(sender, LC.info_SpliterValue, "[value]", plugin.getIM(this, "listTitle"));

	    List<String> ctexts = new ArrayList<String>(plugin.getCTextManager().getAll().keySet());

	    ChatMessageObjectEdit ce = new ChatMessageObjectEdit(sender, pi) {
		@Override
		public void newAdd(String entry) {
		    plugin.performCommand(sender, "cmi editctext new " + entry);
		}
	    };

	    ce.setTopLine(new RawMessage());

	    for (int i = 0; i < plugin.getCTextManager().getAll().size(); i++) {

		if (!pi.isEntryOk())
		    continue;

		CText ct = plugin.getCTextManager().getAll().get(ctexts.get(i));

		String line = "";
		for (List<String> oneLine : ct.getPages().values()) {
		    if (oneLine == null)
			continue;
		    line = oneLine.get(0);
		    break;
		}
		if (line.length() > 32)
		    line = line.substring(0, 32) + "..";
		line = CMIChatColor.stripColor(line);

		ChatEditorObject ceo = new ChatEditorObject(plugin.getIM(this, "listFormat", "[name]", ct.getName(), "[extra]", line)) {
		    @Override
		    public void onDelete() {
			plugin.performCommand(sender, "cmi editctext " + ct.getName() + " delete");
		    }

		    @Override
		    public void onClick() {
			CMI.getInstance().performCommand(sender, "cmi editctext " + ct.getName());
		    }
		};
		ceo.setHover(plugin.getMsg(LC.modify_editSymbolHover, "[text]", ct.getName()));

		ce.addline(ceo);
	    }

	    ce.print();

	    plugin.ShowPagination(sender, pi, "cmi editctext", "-p:");

	    return true;
	}

	Player player = (Player) sender;

	if ((args.length == 1 || args.length == 2) && args[0].equalsIgnoreCase("new")) {
	    if (args.length == 1) {
		plugin.getCTextManager().addChatEditor(player, "cmi editctext new ");
		plugin.info(this, player, "newInfo");
		return true;
	    }
	    if (args[1].equalsIgnoreCase("cancel")) {
		plugin.getCTextManager().removeChatEditor(player);
		player.performCommand("cmi editctext");
		return true;
	    }

	    String cName = args[1];

	    CText ct = plugin.getCTextManager().addNewCText(cName);
	    ct.setAutoAlias(true, true);
	    plugin.getCTextManager().save(ct);
	    plugin.info(this, player, "createdNew", "[ctext]", ct.getName());
	    player.performCommand("cmi editctext " + ct.getName());
	    return true;
	}

	CText ct = plugin.getCTextManager().getCText(cmdname);

	if (ct == null) {
	    plugin.info(this, sender, "noText");
	    return null;
	}

	if (args.length > 1) {
	    switch (args[1]) {
	    case "delete":
		plugin.getCTextManager().removeChatEditor(player);
		plugin.getCTextManager().deleteCText(ct.getName());
		plugin.getCTextManager().delete(ct);
		plugin.info(this, player, "deleted", "[ctext]", ct.getName());
		return true;
	    case "hidden":
		Boolean state = null;
		if (args[2].equalsIgnoreCase("true"))
		    state = true;
		else if (args[2].equalsIgnoreCase("false"))
		    state = false;

		if (state != null) {
		    ct.setHidden(state);
		    player.performCommand("cmi editctext " + ct.getName());
		    plugin.getCTextManager().save(ct);
		    return true;
		}
		return true;
	    case "autopage":
		state = null;
		if (args[2].equalsIgnoreCase("true"))
		    state = true;
		if (args[2].equalsIgnoreCase("false"))
		    state = false;

		if (state != null) {
		    ct.setAutoPage(state);
		    player.performCommand("cmi editctext " + ct.getName());
		    plugin.getCTextManager().save(ct);
		    return true;
		}
		return true;
	    case "permreg":
		state = null;
		if (args[2].equalsIgnoreCase("true"))
		    state = true;
		if (args[2].equalsIgnoreCase("false"))
		    state = false;

		if (state != null) {
		    ct.setRequirePermission(state);
		    player.performCommand("cmi editctext " + ct.getName());
		    plugin.getCTextManager().save(ct);
		    return true;
		}
		return true;
	    case "autoalias":
		state = null;
		if (args[2].equalsIgnoreCase("true"))
		    state = true;
		if (args[2].equalsIgnoreCase("false"))
		    state = false;

		if (state != null) {
		    CommandAlias cmda = plugin.getAliasManager().getCustom().get(ct.getName().toLowerCase());
		    if (state) {
			if (cmda == null) {
			    cmda = new CommandAlias(ct.getName().toLowerCase(), Arrays.asList("cmi ctext " + ct.getName()), true);
			} else
			    cmda.setState(true);

			plugin.getAliasManager().addCustom(cmda);
		    } else if (cmda != null) {
			cmda.setState(false);
			plugin.getAliasManager().addCustom(cmda);
		    }

		    ct.setAutoAlias(state, true);
		    player.performCommand("cmi editctext " + ct.getName());
		    plugin.getCTextManager().save(ct);
		    return true;
		}
		return true;

	    }
	}

	if (args.length == 1) {
	    plugin.getCTextManager().showCTextEditor(sender, ct, 1);
	    return true;
	}

	if (args.length < 2)
	    return false;

	if (args.length > 2) {
	    switch (args[2]) {
	    case "list":
		plugin.getCTextManager().showCTextEditor(sender, ct, page);
		return true;
	    case "newpage":
		ct.addPage(ct.getTotalPages() + 1, new ArrayList<String>());
		plugin.getCTextManager().save(ct);
		player.performCommand("cmi editctext " + ct.getName() + " " + (page + 1) + " list");

		return true;
	    case "removepage":
		ct.removePage(page);
		plugin.getCTextManager().save(ct);
		player.performCommand("cmi editctext " + ct.getName() + " " + (page - 1) + " list");
		return true;
	    case "remove":

		int line = -1;
		try {
		    line = Integer.parseInt(args[3]);
		} catch (Exception e) {
		    return false;
		}

		plugin.getCTextManager().removeCTextLine(ct, page, line);
		plugin.getCTextManager().save(ct);
		player.performCommand("cmi editctext " + ct.getName() + " " + page + " list");
		return true;
	    case "add":

		line = -1;
		try {
		    line = Integer.parseInt(args[3]);
		} catch (Exception e) {
		    return false;
		}

		if (args.length == 4) {
		    plugin.getCTextManager().addChatEditor(player, "cmi editctext " + ct.getName() + " " + page + " add " + line + " ");

		    RawMessage tellraw = new RawMessage();
		    tellraw.addText(plugin.getIM(this, "addInfo")).addHover(plugin.getIM(this, "addInformationHover"));
		    tellraw.show(sender);
		    return true;
		}

		if (args[4].equalsIgnoreCase("cancel")) {
		    plugin.getCTextManager().removeChatEditor(player);
		    player.performCommand("cmi editctext " + ct.getName() + " " + page + " list");
		    return true;
		}

		String editedLine = "";
		for (int i = 4; i < args.length; i++) {
		    if (!editedLine.isEmpty())
			editedLine += " ";
		    editedLine += args[i];
		}

		ct.addLine(page, editedLine);
		plugin.getCTextManager().save(ct);
		player.performCommand("cmi editctext " + ct.getName() + " " + page + " list");
		return true;
	    case "edit":
		line = -1;
		try {
		    line = Integer.parseInt(args[3]);
		} catch (Exception e) {
		    return false;
		}

		if (args.length == 4) {
		    plugin.getCTextManager().addChatEditor(player, "cmi editctext " + ct.getName() + " " + page + " edit " + line + " ");

		    RawMessage tellraw = new RawMessage();

		    tellraw.addText(plugin.getIM(this, "editInfo")).addHover(plugin.getMsg(LC.info_PasteOld))
			.addSuggestion(ct.getPage(page).get(line));
		    tellraw.show(sender);
		    return true;
		}

		if (args.length >= 4 && args[4].equalsIgnoreCase("cancel")) {
		    plugin.getCTextManager().removeChatEditor(player);
		    player.performCommand("cmi editctext " + ct.getName() + " " + page + " list");
		    return true;
		}

		if (args.length >= 4 && args[4].equalsIgnoreCase("remove")) {
		    plugin.getCTextManager().removeChatEditor(player);
		    ct.removeLine(page, line);
		    player.performCommand("cmi editctext " + ct.getName() + " " + page + " list");
		    plugin.getCTextManager().save(ct);
		    return true;
		}

		editedLine = "";
		for (int i = 4; i < args.length; i++) {
		    if (!editedLine.isEmpty())
			editedLine += " ";
		    editedLine += args[i];
		}

		ct.replaceLine(page, line, editedLine);
		plugin.getCTextManager().save(ct);
		player.performCommand("cmi editctext " + ct.getName() + " " + page + " list");
		return true;
	    case "move":

		int targetLine = 0;

		if (args[3].equalsIgnoreCase("up"))
		    targetLine = -1;
		else if (args[3].equalsIgnoreCase("down"))
		    targetLine = 1;

		line = -1;
		try {
		    line = Integer.parseInt(args[4]);
		} catch (Exception e) {
		    return false;
		}

		plugin.getCTextManager().move(ct.getPage(page), line, targetLine);
		plugin.getCTextManager().save(ct);

		player.performCommand("cmi editctext " + ct.getName() + " " + page + " list");
		return true;
	    }
	}

	plugin.getCTextManager().showCTextEditor(sender, ct, page);

	return true;
    }
}
