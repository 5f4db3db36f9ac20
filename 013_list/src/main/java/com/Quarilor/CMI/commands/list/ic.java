/*
 * Implements an in-game command for creating, listing and editing interactive commands: named
 * lists of command lines tied to blocks and entities. perform first scans all arguments for a page
 * flag and a confirm flag, then dispatches on the first argument to one branch per subcommand.
 * Most views are clickable chat lines built with RawMessage whose click commands re-enter perform,
 * so the listing views and the edit branches form a loop. Branches that change an interactive
 * command call the manager's save, and usually redraw a view by re-running this command through
 * performCommand. The message keys passed to getIM and getIML match the keys given defaults in
 * getExtra.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMIList;
import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Items.CMIMaterial;
import com.Quarilor.CMI.Modules.InteractiveCommand.CMIInteractiveCommand;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;
import com.Quarilor.CMI.utils.ListEditor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * The class simple name is used as the subcommand text in every generated click command, so
 * renaming the class changes all of those targets.
 */
public class ic implements Cmd {

	@Override
	public void getExtra(ConfigReader e) {
		e.get("titleC", " &e--- &6[name] ");
		e.get("titleB", "&e[type] &e---");

		e.get("public", " &2[Public]");
		e.get("notPublic", " &7[NotPublic]");

		e.get("reqPerm", " &2[ReqPerm]");
		e.get("noPerm", " &7[ReqPerm]");
		e.get("permHover", " &eRequires &7[permission] &epermission to place this sign");

		e.get("editSign", " &e[EditSignLines]");

		e.get("publicHover", "&eChange public status. \nSigns top line &7[ic:[name]]");
		e.get("createdPublic", "&eCreated new interactive sign");

		e.get("list", "&e[place]. &6[name]");
		e.get("listType", " &e[type]    ");
		e.get("editCommands", "&eEdit commands");
		e.get("editBlocks", " &eEdit blocks");

		e.get("addBlock", "&eAdd block you are looking at");
		e.get("addEntity", " &eAdd entity you are looking at");
		e.get("manageCommands", "&eSwitch to command editor");
		e.get("manageBlockEnt", "&eSwitch to block/entity editor");

		e.get("locList", "&e[place]. &6[type]   ");
		e.get("entList", "&e[place]. &6[type]   ");
		// The only list-valued default; it is read with getIML and joined by CMIList.listToString
		// to form a multi-line hover.
		e.get("ListHover", Arrays.asList(new String[] { "&eWorld: &6[world]", "&eX:[x] &6Y:[y] &eZ:[z]" }));

		e.get("notPublicIc", "&cYou cant use this, its not public");
		e.get("block", "(Block)");
		e.get("entity", "(Entity)");
		e.get("both", "(Both)");
		e.get("none", "(None)");

		e.get("addedNew", "&eAdded new block/entity for &6[name]");
		e.get("dontExist", "&cInteractive command dont exist by this name");
		e.get("exists", "&cInteractive command with this name already exists");
		e.get("blockExist", "&cThis block is already being used by &e[name]");
		e.get("entityExist", "&cThis entity is already being used by &e[name]");
		e.get("cantUsePlayer", "&cYou cant use regular player as command entity");

		e.get("addInfo", "&eEnter new command. Type &6cancel &eto cancel");
		e.get("addInformationHover", "&eGlobal variables supported as of sender category \n&eTo include delay in commands: \n&edelay! 5 \n&eAdditional variables can be used to insert variables by their place \n&e$1 will take provided variable by new command and will place in that place \n&e$1- takes all variables from this point and inserts into original commands");

		e.get("editInfo", "&eClick to paste old text. Type &6cancel &eto cancel action. Type &6remove &eto remove line");
	}

	/**
	 * Picks a label from which bindings exist: both locations and UUIDs give "both", UUIDs only
	 * give "entity", locations only give "block", and none gives "none". For example, one bound
	 * chest and no entities yields the "block" message.
	 */
	private String getType(CMIInteractiveCommand ic) {
		if (!ic.getLocList().isEmpty() && !ic.getUUIDList().isEmpty()) {
			return CMI.getInstance().getIM(this, "both");
		}

		if (ic.getLocList().isEmpty() && !ic.getUUIDList().isEmpty()) {
			return CMI.getInstance().getIM(this, "entity");
		}

		if (!ic.getLocList().isEmpty() && ic.getUUIDList().isEmpty()) {
			return CMI.getInstance().getIM(this, "block");
		}

		return CMI.getInstance().getIM(this, "none");
	}

	@Override
	@CAnnotation(info = "&eCreate interactive command", args = "(new) (name)", tab = "new%%newentity%%newblock", regVar = -600, consoleVar = -600, modules = "interactivecommands", others = false)
	public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
		// Resolves to "ic" and is reused to build every follow-up command this method sends or
		// shows.
		String command = this.getClass().getSimpleName();
		Player player = null;
		if (sender instanceof Player)
			player = (Player) sender;

		// Page and confirmation flags can appear anywhere in the arguments
		boolean ok = false;
		Integer page = null;
		// A flag such as "-p:3" sets page to 3 and skips the confirm check. A "-p:" value that
		// fails to parse falls through and is otherwise ignored. Flags stay in args and count
		// toward args.length, which is why listcb also accepts three arguments when a page was
		// parsed.
		for (String arg : args) {
			if (arg.startsWith("-p:")) {
				try {
					page = Integer.parseInt(arg.replace("-p:", ""));
					continue;
				} catch (Exception e) {
				}
			}
			// Any argument beginning with "-confirmed" sets ok, which the two- or three-argument
			// delete branch requires before it removes anything.
			if (arg.startsWith("-confirmed")) {
				ok = true;
			}
		}

		// Rejects a duplicate name, registers the new entry and then opens its block/entity view
		// through listcb. Nothing is saved here; saving happens once a block or entity is added.
		if (args.length == 2 && args[0].equalsIgnoreCase("new")) {
			String name = args[1];
			CMIInteractiveCommand l = plugin.getInteractiveCommandManager().getByName(name);
			if (l != null) {
				plugin.info(this, sender, "exists");
				return true;
			}
			l = new CMIInteractiveCommand(name);
			plugin.getInteractiveCommandManager().addInteractiveCommand(l);
			plugin.performCommand(sender, "cmi " + command + " listcb " + name);
			return true;
		}
		// The name is checked before the sender type, so console gets the "dontExist" message for
		// an unknown name but a false return for a known one.
		if (args.length == 2 && (args[0].equalsIgnoreCase("addentity") || args[0].equalsIgnoreCase("addblock"))) {
			String name = args[1];
			CMIInteractiveCommand l = plugin.getInteractiveCommandManager().getByName(name);
			if (l == null) {
				plugin.info(this, sender, "dontExist");
				return true;
			}

			if (player == null)
				return false;

			if (player != null && args[0].equalsIgnoreCase("addblock")) {
				// Only looks up to 5 blocks ahead; a missing or air target returns false without a
				// message.
				Block block = plugin.getUtilManager().getTargetBlock(player, 5);
				if (block != null && !block.getType().equals(Material.AIR)) {
					// A block location may belong to only one interactive command, so an existing
					// owner is reported and the add stops.
					CMIInteractiveCommand ic = plugin.getInteractiveCommandManager().getByLoc(block.getLocation());
					if (ic != null) {
						plugin.info(this, sender, "blockExist", "[name]", ic.getName());
						return true;
					}
					// Draws a guide line from roughly head height (1.5 above the feet) to the
					// centre of the chosen block, shown to this player.
					plugin.getParticleManager().drawLine(player.getLocation().clone().add(0, 1.5, 0), block.getLocation().clone().add(0.5, 0.5, 0.5), plugin.getConfigManager().getPointDefaultParticle(), false, player);
					l.addLoc(new CMILocation(block.getLocation()));
				} else {
					return false;
				}
			}

			if (player != null && args[0].equalsIgnoreCase("addentity")) {
				Entity trg = plugin.getUtilManager().getTargetEntity(player);
				if (trg == null) {
					plugin.sendMessage(sender, LC.info_lookAtEntity);
					return true;
				}

				// Real players are refused, but an entity of type Player that carries "NPC"
				// metadata is allowed through.
				if (trg instanceof Player && !((Player) trg).hasMetadata("NPC")) {
					plugin.info(this, sender, "cantUsePlayer");
					return false;
				}
				CMIInteractiveCommand ic = plugin.getInteractiveCommandManager().getByUUID(trg.getUniqueId());
				if (ic != null) {
					plugin.info(this, sender, "entityExist", "[name]", ic.getName());
					return true;
				}

				// When Citizens is enabled, the NPC id is stored next to the UUID; otherwise the
				// id stays null.
				Integer npcId = null;
				if (plugin.isCitizensEnabled() && trg.hasMetadata("NPC")) {
					npcId = plugin.getCitizensManager().getEntityId(trg);
				}
				l.addUUID(trg.getUniqueId(), npcId);
				plugin.getParticleManager().drawLine(player.getLocation().clone().add(0, 1.5, 0), trg.getLocation(), plugin.getConfigManager().getPointDefaultParticle(), false, player);
			}
			// The entry is passed to addInteractiveCommand again and then saved, so the new
			// binding is written at once.
			plugin.info(this, sender, "addedNew", "[name]", l.getName());
			plugin.getInteractiveCommandManager().addInteractiveCommand(l);
			plugin.getInteractiveCommandManager().save();
			return true;
		}
		// && binds tighter than ||, so this matches "listcb name" or "listcb name -p:N" where N
		// parsed as a number.
		if (args.length == 2 && args[0].equalsIgnoreCase("listcb") || args.length == 3 && args[0].equalsIgnoreCase("listcb") && page != null) {
			String name = args[1];
			CMIInteractiveCommand l = plugin.getInteractiveCommandManager().getByName(name);
			if (l == null) {
				plugin.info(this, sender, "dontExist");
				return true;
			}
			int place = 0;
			RawMessage rm = new RawMessage();
			// The header is five clickable parts: name (opens commands), type (reopens this view),
			// public toggle, permission toggle and sign line editor.
			rm.addText(plugin.getIM(this, "titleC", "[name]", l.getName())).addHover(plugin.getIM(this, "editCommands")).addCommand(CommandsHandler.getLabel() + " " + command + " commands " + l.getName());
			rm.addText(plugin.getIM(this, "titleB", "[type]", getType(l))).addHover(plugin.getIM(this, "editBlocks")).addCommand(CommandsHandler.getLabel() + " " + command + " listcb " + l.getName());
			rm.addText((l.isPublic() ? plugin.getIM(this, "public") : plugin.getIM(this, "notPublic"))).addHover(plugin.getIM(this, "publicHover", "[name]", l.getName())).addCommand(CommandsHandler.getLabel() + " " + command + " changepublic " + l.getName());
			// The hover shows the interactivesign permission built from this entry's name only
			// when a permission is required; otherwise it shows the generic click hint.
			rm.addText(l.isSignRequiresPerm() ? plugin.getIM(this, "reqPerm") : plugin.getIM(this, "noPerm")).addHover(l.isSignRequiresPerm() ? plugin.getIM(this, "permHover", "[permission]", PermissionsManager.CMIPerm.interactivesign_$1.getPermission(l.getName())) : plugin.getMsg(LC.info_Click)).addCommand(CommandsHandler.getLabel() + " " + command + " changepermreq " + l.getName());

			rm.addText(plugin.getIM(this, "editSign")).addHover(plugin.getMsg(LC.modify_editSymbolHover, "[text]", l.getName())).addCommand(CommandsHandler.getLabel() + " " + command + " signlines " + l.getName());

			rm.show(sender);

			if (page == null)
				page = 1;
			// Ten rows per page over the sum of bound blocks and entities. Both loops below query
			// the same pi, so paging runs through blocks first and then continues into entities.
			PageInfo pi = new PageInfo(10, l.getLocList().size() + l.getUUIDMap().size(), page);

			for (Location loc : l.getLocList()) {
				if (pi.isBreak())
					break;
				if (!pi.isEntryOk())
					continue;
				Block block = loc.getBlock();
				// Air blocks are not shown and do not advance place, so the shown number can
				// differ from the list position.
				if (block != null && !block.getType().equals(Material.AIR)) {
					RawMessage rm1 = new RawMessage();
					rm1.addText(plugin.getIM(this, "locList", "[type]", block.getType(), "[place]", place + 1)).addHover(CMIList.listToString(plugin.getIML(this, "ListHover", "[world]", loc.getWorld().getName(), "[x]", loc.getBlockX(), "[y]", loc.getBlockY(), "[z]", loc.getBlockZ()))).addCommand("cmi point " + plugin.getPlayerManager().convertLocToString(block.getLocation().clone().add(0.5, 0.5, 0.5)));
					// The delete link uses the pager position minus one as the index into
					// getLocList, which the four-argument "delete block" branch counts from zero.
					rm1.addText(plugin.getMsg(LC.modify_deleteSymbol)).addHover(plugin.getMsg(LC.modify_deleteSymbolHover, "[text]", block.getType())).addCommand("cmi " + this.getClass().getSimpleName() + " " + l.getName() + " delete block " + (pi.getPositionForOutput() - 1));
					rm1.show(sender);
					place++;
				}
			}
			// en starts at -1 and is incremented before the paging checks, so it equals the
			// entry's position in getUUIDMap iteration order. The "delete entity" branch walks the
			// map in the same way to find that entry.
			int en = -1;
			for (Map.Entry<UUID, Integer> e : l.getUUIDMap().entrySet()) {
				en++;
				if (pi.isBreak())
					break;
				if (!pi.isEntryOk())
					continue;
				// Entities that cannot be resolved or are dead are not listed.
				Entity trg = plugin.getInteractiveCommandManager().getEntityByUUID(e.getKey());
				if (trg != null && !trg.isDead()) {
					RawMessage rm1 = new RawMessage();
					Location loc = trg.getLocation();
					rm1.addText(plugin.getIM(this, "entList", "[type]", trg.getType(), "[place]", place + 1)).addHover(CMIList.listToString(plugin.getIML(this, "ListHover", "[world]", loc.getWorld().getName(), "[x]", loc.getBlockX(), "[y]", loc.getBlockY(), "[z]", loc.getBlockZ()))).addCommand("cmi point " + plugin.getPlayerManager().convertLocToString(trg.getLocation()));
					if (trg.hasMetadata("NPC"))
						rm1.addText("NPC");
					rm1.addText(plugin.getMsg(LC.modify_deleteSymbol)).addHover(plugin.getMsg(LC.modify_deleteSymbolHover, "[text]", trg.getType())).addCommand(CommandsHandler.getLabel() + " " + command + " " + l.getName() + " delete entity " + (en));
					rm1.show(sender);
					place++;
				}
			}

			RawMessage rm1 = new RawMessage();
			rm1.addText(plugin.getMsg(LC.modify_addSymbol)).addHover(plugin.getIM(this, "addBlock")).addCommand(CommandsHandler.getLabel() + " " + command + " addblock " + l.getName());
			rm1.addText("   ");
			rm1.addText(plugin.getMsg(LC.modify_addSymbol)).addHover(plugin.getIM(this, "addEntity")).addCommand(CommandsHandler.getLabel() + " " + command + " addentity " + l.getName());
			rm1.addText("   ");
			rm1.addText(plugin.getMsg(LC.modify_extraEditSymbol)).addHover(plugin.getIM(this, "manageCommands")).addCommand(CommandsHandler.getLabel() + " " + command + " commands " + l.getName());
			rm1.show(sender);

			// The page links rebuild "listcb name -p:N", which lands in the three-argument listcb
			// case above.
			plugin.ShowPagination(sender, pi, "cmi " + getClass().getSimpleName() + " listcb " + l.getName(), "-p:");
			return true;
		}
		// Shows every interactive command. Any parsed page flag reaches this branch unless listcb
		// handled it first, even if other arguments are present.
		if (args.length == 0 || page != null) {
			if (page == null)
				page = 1;

			// Console has no position, so the origin of the first loaded world is used as the
			// point for sorting by distance.
			Location loc = new Location(Bukkit.getWorlds().get(0), 0, 0, 0);
			if (player != null)
				loc = player.getLocation();

			Set<CMIInteractiveCommand> ls = plugin.getInteractiveCommandManager().getSortedByDistance(loc);

			// Seven entries per page, nearest first as returned by getSortedByDistance.
			PageInfo pi = new PageInfo(7, ls.size(), page);

			plugin.sendMessage(sender, LC.info_Spliter);
			for (CMIInteractiveCommand sign : ls) {
				if (!pi.isEntryOk())
					continue;
				if (pi.isBreak())
					break;
				RawMessage rm1 = new RawMessage();
				rm1.addText(plugin.getIM(this, "list", "[name]", sign.getName(), "[place]", pi.getPositionForOutput())).addHover(plugin.getIM(this, "editCommands")).addCommand("cmi " + command + " commands " + sign.getName());
				rm1.addText(plugin.getIM(this, "listType", "[type]", getType(sign))).addHover(plugin.getIM(this, "editBlocks")).addCommand("cmi " + command + " listcb " + sign.getName());
				// The delete link carries no "-confirmed" flag, so clicking it first brings up the
				// confirmation prompt in the delete branch.
				rm1.addText(plugin.getMsg(LC.modify_deleteSymbol)).addHover(plugin.getMsg(LC.modify_deleteSymbolHover, "[text]", sign.getName())).addCommand("cmi " + command + " " + sign.getName() + " delete");
				rm1.show(sender);
			}
			RawMessage rm = new RawMessage();
			// The fourth argument is text offered on click: a partial "new" command that the user
			// completes with a name.
			rm.add(plugin.getMsg(LC.modify_addSymbol), plugin.getMsg(LC.modify_addSymbolHover), null, "/cmi " + this.getClass().getSimpleName() + " new ");
			rm.show(sender);

			plugin.ShowPagination(sender, pi, "cmi " + command, "-p:");
			return true;
		}

		// Shows the same header as listcb, then one row per stored command line, each with its
		// zero-based index in the click commands.
		if (args.length > 1 && args[0].equalsIgnoreCase("commands")) {
			CMIInteractiveCommand ic = plugin.getInteractiveCommandManager().getByName(args[1]);
			if (ic == null) {
				plugin.info(this, sender, "dontExist");
				return true;
			}
			int place = 0;
			RawMessage rm1 = new RawMessage();
			rm1.add(plugin.getIM(this, "titleC", "[name]", ic.getName()), plugin.getIM(this, "editCommands"), "cmi " + command + " commands " + ic.getName());
			rm1.add(plugin.getIM(this, "titleB", "[type]", getType(ic)), plugin.getIM(this, "editBlocks"), "cmi " + command + " listcb " + ic.getName());
			rm1.add((ic.isPublic() ? plugin.getIM(this, "public") : plugin.getIM(this, "notPublic")), plugin.getIM(this, "publicHover", "[name]", ic.getName()), "cmi " + command + " changepublic " + ic.getName());
			rm1.add((ic.isSignRequiresPerm() ? plugin.getIM(this, "reqPerm") : plugin.getIM(this, "noPerm")), (ic.isSignRequiresPerm() ? plugin.getIM(this, "permHover", "[permission]", PermissionsManager.CMIPerm.interactivesign_$1.getPermission(ic.getName())) : plugin.getMsg(LC.info_Click)), "cmi " + command + " changepermreq " + ic.getName());

			rm1.add(plugin.getIM(this, "editSign"), plugin.getMsg(LC.modify_editSymbolHover, "[text]", ic.getName()), "cmi " + command + " signlines " + ic.getName());

			rm1.show(sender);

			// Each row offers move up, move down, edit and remove, and passes place so that the
			// target branch can address the same line by index.
			for (String command1 : ic.getCommands()) {
				rm1 = new RawMessage();
				rm1.add(plugin.getMsg(LC.modify_listUpSymbol) + " ", plugin.getMsg(LC.modify_listUpSymbolHover), "cmi " + command + " " + ic.getName() + " moveup " + place);
				rm1.add(plugin.getMsg(LC.modify_listDownSymbol) + " ", plugin.getMsg(LC.modify_listDownSymbolHover), "cmi " + command + " " + ic.getName() + " movedown " + place);
				rm1.add(plugin.getMsg(LC.modify_commandList, "[command]", command1), plugin.getMsg(LC.modify_editSymbolHover, "[text]", ""), "cmi " + command + " " + ic.getName() + " edit " + place);
				rm1.add(plugin.getMsg(LC.modify_deleteSymbol), plugin.getMsg(LC.modify_deleteSymbolHover, "[text]", command1), "cmi " + command + " " + ic.getName() + " remove " + place);
				rm1.show(sender);
				place++;
			}
			rm1 = new RawMessage();
			rm1.add(plugin.getMsg(LC.modify_addSymbol), plugin.getMsg(LC.modify_addSymbolHover), "cmi " + command + " " + ic.getName() + " add");
			rm1.addText("   ");
			rm1.add(plugin.getMsg(LC.modify_extraEditSymbol), plugin.getIM(this, "manageBlockEnt"), "cmi " + command + " listcb " + ic.getName());
			rm1.show(sender);

			return true;

		}

		if (args.length > 1 && args[0].equalsIgnoreCase("changepublic")) {
			CMIInteractiveCommand ic = plugin.getInteractiveCommandManager().getByName(args[1]);
			if (ic == null) {
				plugin.info(this, sender, "dontExist");
				return true;
			}
			// Flips the flag, saves and redraws the block/entity view.
			ic.setPublic(!ic.isPublic());
			plugin.getInteractiveCommandManager().save();
			plugin.performCommand(sender, "cmi " + command + " listcb " + ic.getName());
			return true;
		}

		if (args.length > 1 && args[0].equalsIgnoreCase("changepermreq")) {
			CMIInteractiveCommand ic = plugin.getInteractiveCommandManager().getByName(args[1]);
			if (ic == null) {
				plugin.info(this, sender, "dontExist");
				return true;
			}
			// Same toggle, save and redraw pattern for the sign permission requirement.
			ic.setSignRequiresPerm(!ic.isSignRequiresPerm());
			plugin.getInteractiveCommandManager().save();
			plugin.performCommand(sender, "cmi " + command + " listcb " + ic.getName());
			return true;
		}

		String sub = "signlines";

		// processEditingList handles an edit action on the sign lines and returns true when it
		// did, and only then is a save made. Otherwise the list is shown for editing.
		if (args.length >= 2 && args[0].equalsIgnoreCase(sub)) {
			CMIInteractiveCommand is = plugin.getInteractiveCommandManager().getByName(args[1]);
			if (is == null) {
				plugin.info(this, sender, "dontExist");
				return true;
			}

			if (ListEditor.processEditingList(args, player, this.getClass().getSimpleName() + " " + sub + " " + is.getName(), is.getName(), is.getSignLines(), false, "signlines")) {
				plugin.getInteractiveCommandManager().save();
				return true;
			}

			// After showing the list, every bound location that holds a sign has its text
			// refreshed; other blocks are skipped.
			if (ListEditor.showListForEditing(player, this.getClass().getSimpleName() + " " + sub + " " + is.getName(), is.getName(), is.getSignLines(), false, true)) {
				for (Location loc : is.getLocList()) {
					Block block = loc.getBlock();
					if (!CMIMaterial.isSign(block.getType()))
						continue;
					is.updateSignText(block);
				}
				return true;
			}
		}

		// The remaining forms start with the interactive command's name, as in "name delete" or
		// "name edit 2 text". An unknown name returns false without a message.
		if (args.length >= 2) {
			CMIInteractiveCommand ic = plugin.getInteractiveCommandManager().getByName(args[0]);
			if (ic == null) {
				return false;
			}

			if (args.length == 2 || args.length == 3) {
				switch (args[1]) {
				// Without the confirm flag, a clickable prompt is sent and null is returned. The
				// click sends "name delete -confirmed", which has three arguments and passes this
				// check.
				case "delete":
					if (!ok) {
						RawMessage rm = new RawMessage();
						rm.addText(LC.info_ClickToConfirmDelete.getLocale("[name]", ic.getName()));
						rm.addHover(LC.info_Click.getLocale());
						rm.addCommand(CommandsHandler.getLabel() + " " + getClass().getSimpleName() + " " + ic.getName() + " delete -confirmed");
						rm.show(sender);
						return null;
					}
					// Removes the entry through the manager, redraws the main list and then saves.
					plugin.getInteractiveCommandManager().deleteIC(ic);
					plugin.performCommand(sender, "cmi " + command);
					plugin.getInteractiveCommandManager().save();
					return true;

				case "add":
					// "name add something" breaks out here and is handled by the later add case,
					// which includes the "cancel" reply.
					if (args.length == 3)
						break;
					// Opens the chat editor with a prefix ending in " add ", so the player's next
					// chat line comes back as an add with three or more arguments.
					plugin.getCTextManager().addChatEditor(player, "cmi " + command + " " + ic.getName() + " add ");
					RawMessage rm = new RawMessage();
					rm.addText(plugin.getIM(this, "addInfo")).addHover(plugin.getIM(this, "addInformationHover"));
					rm.show(sender);
					plugin.getInteractiveCommandManager().save();
					return true;
				default:
					break;
				}
			}
			// Handles "name delete block N" and "name delete entity N" with N zero-based. An
			// unparsable N stays -1 and returns false.
			if (args.length == 4) {
				switch (args[1]) {
				case "delete":
					String t = args[2];
					int number = -1;
					try {
						number = Integer.parseInt(args[3]);
					} catch (Exception e) {
					}

					if (number >= 0) {
						if (t.equalsIgnoreCase("entity")) {
							// Walks getUUIDMap in iteration order to the N-th key, matching the en
							// index shown in listcb.
							if (ic.getUUIDList().size() - 1 >= number) {
								HashMap<UUID, Integer> nmap = ic.getUUIDMap();
								int cycle = 0;
								UUID en = null;
								for (Map.Entry<UUID, Integer> ent : nmap.entrySet()) {
									if (cycle == number) {
										en = ent.getKey();
										break;
									}
									cycle++;
								}
								ic.removeEntity(en);
							}
						} else if (t.equalsIgnoreCase("block")) {
							// For N = 1, the first location is skipped (lm 0) and the second is
							// cloned (lm 1). That copy is removed from the manager's location
							// index, then the same position is removed from this entry's list
							// through an iterator.
							if (ic.getLocList().size() - 1 >= number) {
								int lm = -1;
								Location lc = null;
								for (Location loc : ic.getLocList()) {
									lm++;
									if (lm < number)
										continue;
									if (lm <= number)
										lc = loc.clone();
									break;
								}

								if (lc != null) {
									plugin.getInteractiveCommandManager().removeLoc(new CMILocation(lc));
								}

								Iterator<Location> lm1 = ic.getLocList().iterator();
								int cycle = 0;
								while (lm1.hasNext()) {
									lm1.next();
									if (cycle == number) {
										lm1.remove();
										break;
									}
									cycle++;
								}
							}
						}
						// Any other type word also ends here, redrawing the block/entity view and
						// returning true without a change.
						plugin.performCommand(sender, "cmi " + command + " listcb " + ic.getName());
						plugin.getInteractiveCommandManager().save();
						return true;
					}
					return false;
				default:
					break;
				}
			}

			// Reached by any name-first form not already returned above. Reading args[2] sits
			// inside each try, so a missing index is caught as well and returns false.
			switch (args[1]) {
			case "moveup":
				int pagen = -1;
				try {
					pagen = Integer.parseInt(args[2]);
				} catch (Exception e) {
					return false;
				}

				// ListEditor.move returns the reordered list, which is stored back with
				// setCommands before the save and redraw.
				ic.setCommands(ListEditor.move(ic.getCommands(), pagen, ListEditor.listMoveDirection.Up));
				plugin.getInteractiveCommandManager().save();
				plugin.performCommand(sender, "cmi " + command + " commands " + ic.getName());
				return true;

			case "movedown":
				pagen = -1;
				try {
					pagen = Integer.parseInt(args[2]);
				} catch (Exception e) {
					return false;
				}

				ic.setCommands(ListEditor.move(ic.getCommands(), pagen, ListEditor.listMoveDirection.Down));
				plugin.getInteractiveCommandManager().save();
				plugin.performCommand(sender, "cmi " + command + " commands " + ic.getName());
				return true;

			case "remove":
				int number = -1;
				try {
					number = Integer.parseInt(args[2]);
				} catch (Exception e) {
					return false;
				}
				List<String> commands = ic.getCommands();
				// number is an int, so List.remove(int) removes by position and not by value.
				commands.remove(number);
				ic.setCommands(commands);
				plugin.getInteractiveCommandManager().save();
				plugin.performCommand(sender, "cmi " + command + " commands " + ic.getName());
				return true;
			case "edit":
				number = -1;
				try {
					number = Integer.parseInt(args[2]);
				} catch (Exception e) {
					return false;
				}

				// With only an index, opens the chat editor for that line and offers the old text
				// without colour codes; the reply comes back with four or more arguments.
				if (args.length == 3) {
					plugin.getCTextManager().addChatEditor(player, "cmi " + command + " " + ic.getName() + " edit " + number + " ");

					RawMessage rm1 = new RawMessage();
					rm1.add(plugin.getIM(this, "editInfo"), plugin.getMsg(LC.info_PasteOld), null, CMIChatColor.deColorize(ic.getCommands().get(number)));
					rm1.show(sender);
					return true;
				}

				if (args.length == 4) {
					// A one-word reply of "cancel" or "remove" is handled here; "remove" deletes
					// the line at number from getCommandsOriginal.
					if (args[3].equalsIgnoreCase("cancel")) {
						plugin.getCTextManager().removeChatEditor(player);
						plugin.performCommand(sender, "cmi " + command + " commands " + ic.getName());
						return true;
					}
					if (args[3].equalsIgnoreCase("remove")) {
						plugin.getCTextManager().removeChatEditor(player);
						ic.getCommandsOriginal().remove(number);
						plugin.getInteractiveCommandManager().save();
						plugin.performCommand(sender, "cmi " + command + " commands " + ic.getName());
						return true;
					}
				}

				// Joins the words from index 3 with single spaces, so "name edit 0 say hi" yields
				// "say hi"; repeated spaces in the original chat line are not kept.
				String newCommand = "";
				for (int i = 3; i < args.length; i++) {
					if (!newCommand.isEmpty())
						newCommand += " ";
					newCommand += args[i];
				}

				// An index past the end appends instead of replacing, so an out-of-range edit adds
				// a new line.
				if (number < ic.getCommandsOriginal().size())
					ic.getCommandsOriginal().set(number, newCommand);
				else
					ic.getCommandsOriginal().add(newCommand);
				plugin.getInteractiveCommandManager().save();
				plugin.performCommand(sender, "cmi " + command + " commands " + ic.getName());
				return true;
			case "add":
				// Reached from the chat editor reply; "cancel" closes the editor and returns to
				// the command list.
				if (args[2].equalsIgnoreCase("cancel")) {
					plugin.getCTextManager().removeChatEditor(player);
					plugin.performCommand(sender, "cmi " + command + " commands " + ic.getName());
					return true;
				}

				// Joins the words from index 2, so "name add say hello" stores "say hello".
				String command1 = "";
				for (int i = 2; i < args.length; i++) {
					if (!command1.isEmpty())
						command1 += " ";
					command1 += args[i];
				}
				List<String> commandsList = ic.getCommands();
				commandsList.add(command1);
				ic.setCommands(commandsList);
				plugin.performCommand(sender, "cmi " + command + " commands " + ic.getName());

				plugin.getInteractiveCommandManager().save();
				return true;
			}
		}

		// Any argument pattern that no branch above matched returns false.
		return false;
	}
}
