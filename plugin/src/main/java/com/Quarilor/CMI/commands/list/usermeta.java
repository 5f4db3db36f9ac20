/*
 * Handles a command that edits a player's stored key/value meta. It reads the player, an action, a
 * key and a space-joined value from the arguments. It then applies add, remove, clear, list or a
 * numeric increment to the user's meta map and schedules the user for a delayed save. Confirmation
 * lines come from the locale keys registered in getExtra, and they are skipped when a permitted -s
 * flag is present.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.PlayerMeta.PlayerMeta;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.math.BigDecimal;
import java.util.Map;

import net.Quarilor.CMILib.Chat.ChatEditorObject;
import net.Quarilor.CMILib.Chat.ChatMessageObjectEdit;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;

public class usermeta implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("added", "{gcp}Added meta for {gcs}[playerDisplayName] {gcp}with key as {gcs}[key] {gcp}and value as {gcs}[value]");
	c.get("cleared", "{gcp}Cleared meta from {gcs}[playerDisplayName]");
	c.get("removed", "{gcp}Removed {gcs}[key] {gcp}meta from {gcs}[playerDisplayName]");
	c.get("changed", "{gcp}Changed {gcs}[key] {gcp}meta from {gcs}[oldValue] {gcp}to new value of {gcs}[newValue]");

	c.get("ls", "{gcs}[key]{gcp}: [value]");
    }

    private enum Action {
	Remove, Add, Clear, List, Increment;
    }

    /**
     * True when x has a non-zero fractional part, so 2.5 gives true and 2.0 gives false. Increment
     * uses it to choose between decimal and integer addition.
     */
    private static boolean fractional(double x) {
	if (x != Math.floor(x)) {
	    return true;
	}
	return false;
    }

    @Override
    @CAnnotation(info = "Manage players meta data", args = "[playerName] [add/remove/clear/list/increment] (key) (value) (-s)", 
	    tab = { "playername", "add%%remove%%clear%%list%%increment", "[usermeta]" }, 
	    explanation = "Any set meta can be displayed with %cmi_user_meta_[key]% placeholder around plugin", regVar = -100, consoleVar = { -100, -1 }, others = false)
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {

	boolean silent = false;
	Action a = Action.List;
	String playerName = args[0];
	String key = null;
	if (args.length > 2)
	    key = args[2];
	
	String value = null;		    
	// Every argument from index 3 on, except -s, is joined with single spaces, so 'Steve add title
	// Big Boss -s' yields the value 'Big Boss'. The value stays null when nothing is left.
	for (int i = 3; i < args.length; i++) {
	    if (!args[i].equalsIgnoreCase("-s")) {
		if (value == null) 
		    value = "";
		if (!value.isEmpty())
		value+=" ";
		value+=args[i];
	    }
	}

	// An absent or unrecognised action word leaves the default List action in place.
	if (args.length > 1) {
	    switch (args[1].toLowerCase()) {
	    case "add":
		a = Action.Add;
		break;
	    case "remove":
		a = Action.Remove;
		break;
	    case "clear":
		a = Action.Clear;
		break;
	    case "list":
		a = Action.List;
		break;
	    case "increment":
		a = Action.Increment;
		break;
	    default:
		break;
	    }
	}

	// -s is honoured at any position, but only if the sender has the silent permission; otherwise
	// it has no effect.
	for (String s : args) {
	    switch (s.toLowerCase()) {
	    case "-s":
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = true;
		break;
	    default:
		break;
	    }
	}
	CMIUser target = plugin.getPlayerManager().getUser(playerName);
	if (target == null) {
	    LC.info_NoPlayer.sendMessage(sender);
	    return null;
	}

	Snd vr = new Snd().setSender(sender).setTarget(target);

	switch (a) {
	case Remove:
	    if (key == null)
		return false;
	    target.getMeta().remove(key);
	    if (!silent)
		CMILC.info(this, sender, "removed", vr, "[key]", key);
	    break;
	case Add:
	    if (key == null || value == null)
		return false;
	    target.getMeta().add(key, value);
	    if (!silent)
		CMILC.info(this, sender, "added", vr, "[key]", key, "[value]", value);
	    break;
	case Clear:
	    target.getMeta().getMap().clear();
	    if (!silent)
		CMILC.info(this, sender, "cleared", vr, "[key]", key);
	    break;
	case List:
	    if (target.getMeta().getMap().isEmpty()) {
		LC.info_NoInformation.sendMessage(sender);
		return true;
	    }

	    LC.info_Spliter.sendMessage(sender);

	    // Shows only the first page, sized at 100 entries; isEntryOk below skips entries outside
	    // it.
	    PageInfo pi = new PageInfo(100, target.getMeta().getMap().size(), 1);

	    ChatMessageObjectEdit edit = new ChatMessageObjectEdit(sender, pi) {
		public void newAdd(String s) {
		}
	    };

	    for (Map.Entry<String, PlayerMeta.metaValues> one : target.getMeta().getMap().entrySet()) {
		if (!pi.isEntryOk())
		    continue;

		// Each line gets a delete handler that removes that key from the live meta map and reports
		// it, whatever the silent flag was.
		edit.addline(new ChatEditorObject(CMILC.getIM(this, "ls", vr, "[key]", one.getKey(), "[value]", one.getValue().getValue())) {
		    @Override
		    public void onClick() {
		    }

		    @Override
		    public void onDelete() {
			target.getMeta().remove(one.getKey());
			CMILC.info(usermeta.class.getSimpleName(), sender, "removed", vr, "[key]", one.getKey());
		    }
		});
	    }

	    edit.setAddNew(false);
	    edit.print();
	    break;

	case Increment:
	    if (key == null || value == null)
		return false;

	    Double modi = null;

	    // A missing or empty current value counts as 0, so incrementing an unset key by 5 stores
	    // 5.
	    String oldV = target.getMeta().getValue(key);
	    if (oldV == null || oldV.isEmpty())
		oldV = "0";

	    try {
		// A leading sign is stripped before parsing, and '-' negates the result, so '-2.5' gives
		// -2.5 and '+3' gives 3. Any parse failure leaves modi null, and the command returns
		// false.
		if (value.startsWith("-") || value.startsWith("+")) {
		    modi = Double.parseDouble(value.substring(1));
		} else {
		    modi = Double.parseDouble(value);
		}
		if (value.startsWith("-"))
		    modi = -modi;
		else if (value.startsWith("+")) {
		}
	    } catch (Exception e) {
	    }

	    if (modi == null)
		return false;

	    try {
		// If either operand has a fraction, BigDecimal adds them exactly, so 0.1 and 0.2 store 0.3
		// rather than a binary rounding artefact. Otherwise both are truncated to int and summed,
		// so 5 and 3 store 8.
		if (fractional(modi) || fractional(Double.parseDouble(oldV))) {
		    BigDecimal result = BigDecimal.valueOf(Double.parseDouble(oldV)).add(BigDecimal.valueOf(modi));
		    target.getMeta().add(key, String.valueOf(result.toPlainString()));
		} else {
		    target.getMeta().add(key, String.valueOf(modi.intValue() + (int) Double.parseDouble(oldV)));
		}
	    } catch (Exception e) {
		e.printStackTrace();
		try {
		    BigDecimal result = BigDecimal.valueOf(Double.parseDouble(oldV)).add(BigDecimal.valueOf(modi));
		    target.getMeta().add(key, String.valueOf(result.toPlainString()));
		} catch (Exception ee) {
		    return false;
		}
	    }

	    if (!silent)
		CMILC.info(this, sender, "changed", vr, "[key]", key, "[oldValue]", oldV, "[newValue]", target.getMeta().getValue(key));

	    break;

	default:
	    return false;
	}

	// Every successful branch reaches this save; the early return for an empty list skips it.
	target.addForDelayedSave();
	return true;
    }
}
