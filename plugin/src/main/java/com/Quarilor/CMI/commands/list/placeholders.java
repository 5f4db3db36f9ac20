/*
 * Lists the plugin's placeholders page by page as clickable entries. In parse mode it instead
 * resolves one placeholder for a player and reports which source handled it. A player sender sees
 * ten entries per page, each with its own resolved value, plus pagination links; the console gets
 * every entry on one page without values. How each entry and its hover text look depends on which
 * placeholder hooks are enabled.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Hooks.CMIHookType;
import com.Quarilor.CMI.Modules.Placeholders.Placeholder;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class placeholders implements Cmd {

	@Override
	public void getExtra(ConfigReader c) {
		c.get("list", "{gcs}[place]{gcp}. {gcs}[placeholder]");
		c.get("outputResult", " {gcp}result: {gcs}[result]");
		c.get("parse", "{gcs}[placeholder] {gcp}by {gcs}[source] {gcp}result &8|&r[result]&8|");
	}

	@Override
	@CAnnotation(info = "List out all placeholders", args = "(parse) (placeholder) (playerName)", tab = { "%%parse",
			"placeholders", "playername" }, regVar = { 0, 1, 2, 3 }, consoleVar = { 0, 2, 3 }, others = false)
	public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {
		LC.info_Spliter.sendMessage(sender, new Object[0]);
		Player target = null;
		if (sender instanceof Player) {
			target = ((Player) sender);
		}

		int page = 1;

		// A malformed -p: value is ignored and page 1 is kept.
		if (args.length > 0 && args[0].startsWith("-p:")) {
			try {
				page = Integer.parseInt(args[0].substring("-p:".length(), args[0].length()));
			} catch (Exception e) {
			}
		}

		if (args.length >= 2 && args[0].equalsIgnoreCase("parse")) {
			String name = null;
			String placeholder = null;
			// An argument containing % or { is taken as the placeholder and any other argument as
			// the player name; when either repeats, the last one wins.
			for (String one : args) {
				if (one.equalsIgnoreCase("parse")) {
					continue;
				} else if (one.contains("%") || one.contains("{")) {
					placeholder = one;
				} else
					name = one;
			}
			CMIUser user = plugin.getUser(sender, name, this, false);
			Player target1 = user == null ? target : user.getPlayer(false);
			Placeholder.CMIPlaceholderType ps = plugin.getPlaceholderAPIManager().getPlaceHolderType(target1, placeholder);
			// The placeholder is echoed with its first and last characters replaced, so %abc% is
			// shown as %.abc.%. The CMI type is resolved by the user's UUID (null when no user was
			// found), and other types against target1.
			CMILC.info(this, sender, "parse", "[placeholder]",
					placeholder == null ? "" : "%." + placeholder.substring(1, placeholder.length() - 1) + ".%",
					"[source]", ps == null ? "Unknown" : ps.name(), "[result]",
					ps == Placeholder.CMIPlaceholderType.CMI
							? plugin.getPlaceholderAPIManager().translateOwnPlaceHolder(
									user != null ? user.getUniqueId() : null, placeholder)
							: plugin.getPlaceholderAPIManager().updatePlaceHolders(target1, placeholder));

			return true;
		}

		// Pages hold 10 entries for a player; for the console the page size equals the total
		// count, so everything fits on page one.
		PageInfo pi = new PageInfo(target != null ? 10 : Placeholder.CMIPlaceHolders.getCount(),
				Placeholder.CMIPlaceHolders.getCount(), page);

		for (Placeholder.CMIPlaceHolders one : Placeholder.CMIPlaceHolders.values()) {
			// Hidden entries are skipped before the page checks are reached.
			if (one.isHidden())
				continue;
			if (pi.isBreak())
				break;
			if (!pi.isEntryOk())
				continue;
			RawMessage rm = new RawMessage();

			String result = "";
			// Complex placeholders and console output get no sample value. For the rest, the
			// resolved value is placed in the outputResult line, and that line is resolved once
			// more.
			if (target != null && !one.isComplex()) {
				String resultT = plugin.getPlaceholderAPIManager().updatePlaceHolders(target, one.getFull());
				result = plugin.getPlaceholderAPIManager().updatePlaceHolders(target,
						CMILC.getIM(this, "outputResult",
								new Object[] { "[result]", resultT }));
			}
			String forMessage1 = one.getFull();

			StringBuilder forHover = new StringBuilder();

			String forMessage = one.getFull();
			if (CMIHookType.PlaceholderAPI.isEnabled()) {
				forMessage1 = one.getFull();
				forHover.append(one.getFull());
			}

			// When only MVdWPlaceholderAPI is active, the listed form uses braces, so %abc%
			// becomes {abc}. With both hooks active, the hover shows the percent form and then the
			// brace form.
			if (CMIHookType.MVdWPlaceholderAPI.isEnabled()) {
				if (!CMIHookType.PlaceholderAPI.isEnabled()) {
					// This form drops the first and last characters of the full
					// placeholder.
					forMessage1 = "{" + one.getFull().substring(1, one.getFull().length() - 1) + "}";
				}
				if (forHover.toString().isEmpty())
					forHover.append(one.getFull());
				else
					forHover.append("\n" + "{" + one.getFull().substring(1, one.getFull().length() - 1) + "}");
			}

			// The description goes on its own hover line after any hook forms.
			if (one.getDescription() != null) {
				if (!forHover.toString().isEmpty())
					forHover.append("\n");
				forHover.append(one.getDescription());
			}

			// Clicking suggests the percent form even when the brace form is displayed.
			rm.addText(CMILC.getIM(this, "list",
					new Object[] { "[place]", pi.getPositionForOutput(), "[placeholder]", forMessage1 })
					+ result)
					.addHover(forHover.toString())
					.addSuggestion(forMessage);

			rm.show(sender);
		}

		// Console output gets no pagination links because it already shows every entry.
		if (target != null) {
			pi.autoPagination(sender,
					CommandsHandler.getLabel() + " " + this.getClass().getSimpleName(), "-p:");
		}
		return true;
	}

}
