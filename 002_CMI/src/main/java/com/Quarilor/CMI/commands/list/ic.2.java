/*
 * Creates, lists and edits CMIInteractiveCommand entries kept by the interactive command manager,
 * working through their name, public flag, sign lines, block location list, entity UUID list and
 * command list. getExtra supplies default message texts by key, and perform reads them back
 * through getIM and getIML while it picks a branch from args[0] and the argument count. Most
 * screens are built from RawMessage parts whose click actions rerun this same command with another
 * sub-command, so the listing screens and the editing branches reach each other through those
 * command strings. Many edits change the entry, call the manager's save, and then rerun listcb,
 * commands or the bare command to redraw the screen.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import com.Quarilor.CMI.Modules.InteractiveCommand.CMIInteractiveCommand;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.ListEditor;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import com.Quarilor.CMI.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class ic implements Cmd {

    /**
     * Each config.get call gives the default text for one key, which perform later reads with
     * getIM(this, key, ...). The bracketed tokens such as [name], [type] and [place] are the
     * placeholders that perform fills through its key/value argument pairs.
     */
    @Override
    public void getExtra(ConfigReader config) {
	config.get("titleC", " &e--- &6[name] ");
	config.get("titleB", "&e[type] &e---");
	config.get("public", " &2[Public]");
	config.get("notPublic", " &7[NotPublic]");
	config.get("editSign", " &e[EditSignLines]");
	config.get("publicHover", "&eChange public status");

	config.get("createdPublic", "&eCreated new interactive sign");
	config.get("list", "&e[place]. &6[name]");
	config.get("listType", " &e[type]    ");
	config.get("editCommands", "&eEdit commands");
	config.get("editBlocks", " &eEdit blocks");
	config.get("addBlock", "&eAdd block you are looking at");
	config.get("addEntity", " &eAdd entity you are looking at");
	
	
	config.get("manageCommands", "&eSwitch to command editor");
	config.get("manageBlockEnt", "&eSwitch to block/entity editor");

	config.get("locList", "&e[place]. &6[type]   ");
	config.get("entList", "&e[place]. &6[type]   ");
	// ListHover is a list rather than a single string, so perform reads it with getIML and joins
	// it with listToString to build the hover of each block or entity row.
	config.get("ListHover", Arrays.asList("&eWorld: &6[world]", "&eX:[x] &6Y:[y] &eZ:[z]"));

	config.get("notPublicIc", "&cYou cant use this, its not public");
	config.get("noCommandBlocks", "&eThere are no interactive commands");
	config.get("commandList", " &e[command]  ");
	config.get("block", "(Block)");
	config.get("entity", "(Entity)");
	config.get("both", "(Both)");

	config.get("none", "(None)");
	config.get("addedNew", "&eAdded new block/entity for &6[name]");
	
	config.get("dontExist", "&cInteractive command dont exist by this name");
	config.get("exists", "&cInteractive command with this name already exists");
	config.get("blockExist", "&cThis block is already being used by &e[name]");
	config.get("entityExist", "&cThis entity is already being used by &e[name]");
	
	config.get("cantUsePlayer", "&cYou cant use regular player as command entity");
	
	config.get("addInfo", "&eEnter new command. Type &6cancel &eto cancel");
	
	config.get("addInformationHover", "&eGlobal variables supported as of sender category "
		+ "\n&eTo include delay in commands: "
		+ "\n&edelay! 5 "
		+ "\n&eAditional variables can be used to insert variables by their place "
		+ "\n&e$1 will take provided variable by new command and will place in that place "
		+ "\n&e$1- takes all variables from this point and inserts into original commands" );
	
	config.get("editInfo", "&eClick to paste old text. Type &6cancel &eto cancel action. Type &6remove &eto remove line");
	

    }

    @Override
    @CAnnotation(priority = 110, info = "&eCreate interactive command", args = "(new) (name)", tab = "newentity"+"%%"+"newblock", explanation = {}, regVar = -600, consoleVar = 666)
    public Boolean perform(CMI cmi, CommandSender sender, String[] args) {

	// The simple class name, "ic", is the sub-command word in every click action built below, so
	// renaming the class changes every link this screen produces.
	String cmd = this.getClass().getSimpleName();
	
	Player player = (Player) sender;

	Integer page = null;

	// Page number is given as -p:<number>
	for (String one : args) {
	    // Every argument is scanned, so a later valid -p: wins. For example, "-p:3" becomes "3"
	    // and sets page to 3, while "-p:x" fails to parse and leaves page at its earlier value.
	    if (!one.startsWith("-p:"))
		continue;
	    try {
		page = Integer.parseInt(one.replace("-p:", ""));
	    } catch (Exception e) {
		continue;
	    }
	}
	
	// With "new <name>", a name the manager already knows is refused. Otherwise the new entry is
	// registered and its block/entity screen opens through listcb.
	if (args.length == 2 && args[0].equalsIgnoreCase("new")) {
	    String name = args[1];
	    if (cmi.getInteractiveCommandManager().getByName(name) != null) {
		cmi.info(this, sender, "exists");
		return true;
	    }
	    CMIInteractiveCommand ic = new CMIInteractiveCommand(name);
	    cmi.getInteractiveCommandManager().addInteractiveCommand(ic);
	    
	    cmi.performCommand(sender, "cmi " + cmd + " listcb " + name);
	    return true;
	}
	
	// addblock and addentity share the name lookup, the final message, the re-registration and the
	// save, and differ only in how the target is found and stored.
	if (args.length == 2 && (args[0].equalsIgnoreCase("addentity") || args[0].equalsIgnoreCase("addblock"))) {
	    String name = args[1];
	    CMIInteractiveCommand ic = cmi.getInteractiveCommandManager().getByName(name);
	    if (ic == null) {
		cmi.info(this, sender, "dontExist");
		return true;
	    }

	    if (args[0].equalsIgnoreCase("addblock")) {

		// getTargetBlock is called with 5. When it returns null or air, nothing is added to the
		// entry, and control still goes on to the shared message and save below.
		Block block = cmi.getUtilManager().getTargetBlock(player, 5);
		if (block != null && !block.getType().equals(Material.AIR)) {
		    // getByLoc finds whichever entry already owns this block, so a block is refused if any
		    // entry, including this one, already uses it.
		    CMIInteractiveCommand ci = cmi.getInteractiveCommandManager().getByLoc(block.getLocation());
		    if (ci != null) {
			cmi.info(this, sender, "blockExist", "[name]", ci.getName());
			return true;
		    }
		    // The particle line runs from 1.5 above the player's feet to the centre of the block
		    // (corner plus 0.5 on each axis), and is shown to this player.
		    cmi.getParticleManager().drawLine(player.getLocation().clone().add(0, 1.5, 0), block.getLocation().clone().add(0.5, 0.5, 0.5),
			cmi.getConfigManager().getPointDefaultParticle(), false, player);
		    ic.addLoc(block.getLocation());
		}
	    }

	    if (args[0].equalsIgnoreCase("addentity")) {

		Entity entity = cmi.getUtilManager().getTargetEntity(player);

		if (entity == null) {
		    cmi.sendMessage(sender, LC.info_lookAtEntity);
		    return true;
		}

		// Player entities are refused unless they carry "NPC" metadata, so entities tagged that
		// way can be bound like any other entity.
		if (entity instanceof Player && !entity.hasMetadata("NPC")) {
		    cmi.info(this, sender, "cantUsePlayer");
		    return false;
		}

		CMIInteractiveCommand ci = cmi.getInteractiveCommandManager().getByUUID(entity.getUniqueId());
		if (ci != null) {
		    cmi.info(this, sender, "entityExist", "[name]", ci.getName());
		    return true;
		}

		ic.addUUID(entity.getUniqueId());
		cmi.getParticleManager().drawLine(player.getLocation().clone().add(0, 1.5, 0), entity.getLocation(),
		    cmi.getConfigManager().getPointDefaultParticle(), false, player);
	    }

	    // The entry is passed to addInteractiveCommand again after its lists change and is then
	    // saved, so the manager receives the updated entry before it is written.
	    cmi.info(this, sender, "addedNew", "[name]", ic.getName());
	    cmi.getInteractiveCommandManager().addInteractiveCommand(ic);
	    cmi.getInteractiveCommandManager().save();
	    
	    return true;
	}

	// && binds tighter than ||, so this matches "listcb <name>" or "listcb <name> -p:<n>". The
	// second form is how the pagination links made at the end of this branch come back here.
	if (args.length == 2 && args[0].equalsIgnoreCase("listcb") || args.length == 3 && args[0].equalsIgnoreCase("listcb") && page != null) {
	    String name = args[1];
	    CMIInteractiveCommand ic = cmi.getInteractiveCommandManager().getByName(name);
	    if (ic == null) {
		cmi.info(this, sender, "dontExist");
		return true;
	    }
	    
	    int counter = 0;
	    
	    RawMessage rm = new RawMessage();
	    // The four header parts link to the commands screen, this screen, the public toggle and
	    // the sign-line editor. The commands branch builds the same header.
	    rm.add(cmi.getIM(this, "titleC", "[name]", ic.getName()), cmi.getIM(this, "editCommands"), "cmi " + cmd + " commands " + ic.getName());
	    rm.add(cmi.getIM(this, "titleB", "[type]", getType(ic)), cmi.getIM(this, "editBlocks"), "cmi " + cmd + " listcb " + ic.getName());
	    rm.add(ic.isPublic() ? cmi.getIM(this, "public") : cmi.getIM(this, "notPublic"), cmi.getIM(this, "publicHover"), "cmi " + cmd + " changepublic " + ic.getName());
	    rm.add(cmi.getIM(this, "editSign"), cmi.getMsg(LC.modify_editSymbolHover, "[text]", ic.getName()), "cmi " + cmd + " signlines " + ic.getName());

	    rm.combine().show(sender);

	    if (page == null)
		page = 1;

	    // Blocks and entities share one PageInfo of ten entries per page, counted over both lists.
	    // The entity loop therefore carries on the paging that the block loop started.
	    PageInfo pi = new PageInfo(10, (ic.getLocList().size() + ic.getUUIDList().size()), page);

	    for (Location one : ic.getLocList()) {

		if (pi.isBreak())
		    break;

		if (!pi.isEntryOk())
		    continue;

		Block block = one.getBlock();
		
		// Air blocks are skipped without advancing counter, so [place] numbers only the rows
		// actually shown, starting from 1 on each call.
		if (block == null || block.getType().equals(Material.AIR))
		    continue;

		rm = new RawMessage();
		rm.add(cmi.getIM(this, "locList", "[type]", block.getType(), "[place]", counter + 1), cmi.getUtilManager().listToString(cmi.getIML(this, "ListHover", "[world]", one.getWorld().getName(), "[x]", one.getBlockX(), "[y]", one.getBlockY(), "[z]", one.getBlockZ())),
		    "cmi point " + cmi.getPlayerManager().convertLocToString(block.getLocation().clone().add(0.5, 0.5, 0.5)));
		// The block delete link takes its index from pi.getPositionForOutput() minus one. That
		// index later goes to removal by position in the "delete block" branch.
		rm.add(cmi.getMsg(LC.modify_deleteSymbol), cmi.getMsg(LC.modify_deleteSymbolHover, "[text]", block.getType()), "cmi " + cmd + " " + ic.getName() + " delete block " + (pi.getPositionForOutput() - 1));
		rm.show(sender);

		counter++;
	    }

	    // commandCounter starts at -1 and is raised before any skip or break. The first UUID
	    // therefore gets 0, and the value stays equal to the UUID's position in getUUIDList even
	    // when dead or missing entities are skipped. The "delete entity" branch relies on that
	    // position.
	    int commandCounter = -1;
	    
	    for (UUID lid : ic.getUUIDList()) {

		commandCounter++;

		if (pi.isBreak())
		    break;

		if (!pi.isEntryOk())
		    continue;

		Entity entity = cmi.getInteractiveCommandManager().getEntityByUUID(lid);

		if (entity == null || entity.isDead())
		    continue;

		rm = new RawMessage();
		Location loc = entity.getLocation();
		rm.add(cmi.getIM(this, "entList", "[type]", entity.getType(), "[place]", counter + 1), cmi.getUtilManager().listToString(cmi.getIML(this, "ListHover", "[world]", loc.getWorld().getName(), "[x]", loc.getBlockX(), "[y]", loc.getBlockY(), "[z]", loc.getBlockZ())),
		    "cmi point " + cmi.getPlayerManager().convertLocToString(entity.getLocation()));
		rm.add(cmi.getMsg(LC.modify_deleteSymbol), cmi.getMsg(LC.modify_deleteSymbolHover, "[text]", entity.getType()), "cmi " + cmd + " " + ic.getName() + " delete entity " + commandCounter);
		rm.show(sender);

		counter++;
	    }

	    rm = new RawMessage();

	    rm.add(cmi.getMsg(LC.modify_addSymbol), cmi.getIM(this, "addBlock"), "cmi " + cmd + " addblock " + ic.getName());
	    rm.add("   ");
	    rm.add(cmi.getMsg(LC.modify_addSymbol), cmi.getIM(this, "addEntity"), "cmi " + cmd + " addentity " + ic.getName());
	    
	    rm.add("   ");
	    rm.add(cmi.getMsg(LC.modify_extraEditSymbol), cmi.getIM(this, "manageCommands"), "cmi " + cmd + " commands " + ic.getName());

	    rm.combine().show(sender);

	    // The pagination links rerun "cmi ic listcb <name>" with "-p:" prepended to the page
	    // number, which the argument scan at the top turns back into page.
	    cmi.ShowPagination(sender, pi, "cmi " + this.getClass().getSimpleName() + " listcb " + ic.getName(), "-p:");
	    return true;
	}

	// Without a sub-command, or with a page given, list all interactive commands
	if (args.length == 0 || page != null) {

	    if (page == null) {
		page = 1;
	    }

	    // Here seven entries are shown per page, and an empty set ends the command with the
	    // noCommandBlocks message and no paging.
	    Set<CMIInteractiveCommand> ICSet = cmi.getInteractiveCommandManager().getFullList();

	    if (ICSet.isEmpty()) {
		cmi.info(this, sender, "noCommandBlocks");
		return true;
	    }

	    PageInfo pi = new PageInfo(7, ICSet.size(), page);

	    cmi.sendMessage(sender, LC.info_Spliter);

	    RawMessage rm = new RawMessage();

	    for (CMIInteractiveCommand ic : ICSet) {
		if (!pi.isEntryOk())
		    continue;
		if (pi.isBreak())
		    break;

		rm = new RawMessage();
		// Each row links its name to the commands screen, its type to listcb, and the delete
		// symbol to "cmi ic <name> delete". That last link is handled by the two-argument delete
		// case further down.
		rm.add(cmi.getIM(this, "list", "[name]", ic.getName(), "[place]", pi.getPositionForOutput()), cmi.getIM(this, "editCommands"), "cmi " + cmd + " commands " + ic.getName());
		rm.add(cmi.getIM(this, "listType", "[type]", getType(ic)), cmi.getIM(this, "editBlocks"), "cmi " + cmd + " listcb " + ic.getName());

		rm.add(cmi.getMsg(LC.modify_deleteSymbol), cmi.getMsg(LC.modify_deleteSymbolHover, "[text]", ic.getName()), "cmi " + cmd + " " + ic.getName() + " delete");
		rm.show(sender);
	    }

	    rm = new RawMessage();
	    // Unlike the other parts, this one passes null as the command and "/cmi ic new " as a
	    // fourth argument.
	    rm.add(cmi.getMsg(LC.modify_addSymbol), cmi.getMsg(LC.modify_addSymbolHover), null, "/cmi " + this.getClass().getSimpleName() + " new ");
	    rm.show(sender);

	    cmi.ShowPagination(sender, pi, "cmi " + cmd, "-p:");
	    return true;
	}

	if (args.length > 1 && args[0].equalsIgnoreCase("commands")) {
	    CMIInteractiveCommand ic = cmi.getInteractiveCommandManager().getByName(args[1]);
	    if (ic == null) {
		cmi.info(this, sender, "dontExist");
		return true;
	    }

	    RawMessage rm = new RawMessage();
	    rm.add(cmi.getIM(this, "titleC", "[name]", ic.getName()), cmi.getIM(this, "editCommands"), "cmi " + cmd + " commands " + ic.getName());
	    rm.add(cmi.getIM(this, "titleB", "[type]", getType(ic)), cmi.getIM(this, "editBlocks"), "cmi " + cmd + " listcb " + ic.getName());
	    rm.add(ic.isPublic() ? cmi.getIM(this, "public") : cmi.getIM(this, "notPublic"), cmi.getIM(this, "publicHover"), "cmi " + cmd + " changepublic " + ic.getName());
	    rm.add(cmi.getIM(this, "editSign"), cmi.getMsg(LC.modify_editSymbolHover, "[text]", ic.getName()), "cmi " + cmd + " signlines " + ic.getName());

	    rm.combine().show(sender);
	    
	    // coutner is the 0-based position of each command in getCommands. The moveup, movedown,
	    // edit and remove links pass it as the index those branches parse from args[2].
	    int coutner = 0;
	    for (String one : ic.getCommands()) {
		rm = new RawMessage();

		rm.add(cmi.getMsg(LC.modify_listUpSymbol) + " ", cmi.getMsg(LC.modify_listUpSymbolHover), "cmi " + cmd + " " + ic.getName() + " moveup " + coutner);
		rm.add(cmi.getMsg(LC.modify_listDownSymbol) + " ", cmi.getMsg(LC.modify_listDownSymbolHover), "cmi " + cmd + " " + ic.getName() + " movedown " + coutner);
		
		rm.add(cmi.getIM(this, "commandList", "[command]", one), cmi.getMsg(LC.modify_editSymbolHover, "[text]", ""), "cmi " + cmd + " " + ic.getName() + " edit " + coutner);
		
		rm.add(cmi.getMsg(LC.modify_deleteSymbol), cmi.getMsg(LC.modify_deleteSymbolHover, "[text]", one), "cmi " + cmd + " " + ic.getName() + " remove "+coutner);
		rm.show(sender);
		
		coutner++;
	    }
	    
	    rm = new RawMessage();
	    rm.add(cmi.getMsg(LC.modify_addSymbol), cmi.getMsg(LC.modify_addSymbolHover), "cmi " + cmd + " " + ic.getName()+" add");
	    rm.add("   ");
	    rm.add(cmi.getMsg(LC.modify_extraEditSymbol), cmi.getIM(this, "manageBlockEnt"), "cmi " + cmd + " listcb " + ic.getName());
	    rm.combine().show(sender);
	    
	    return true;
	}

	if (args.length > 1 && args[0].equalsIgnoreCase("changepublic")) {
	    CMIInteractiveCommand ic = cmi.getInteractiveCommandManager().getByName(args[1]);
	    if (ic == null) {
		cmi.info(this, sender, "dontExist");
		return true;
	    }
	    // Flips the public flag and reopens the listcb screen for the same entry.
	    ic.setPublic(!ic.isPublic());

	    cmi.performCommand(sender, "cmi " + cmd + " listcb " + ic.getName());
	    return true;
	}

	String subCommand = "signlines";
	if (args.length >= 2 && args[0].equalsIgnoreCase(subCommand)) {
	    CMIInteractiveCommand ic = cmi.getInteractiveCommandManager().getByName(args[1]);
	    if (ic == null) {
		cmi.info(this, sender, "dontExist");
		return true;
	    }
	    // A true result from processEditingList means an edit of the sign lines was handled, so
	    // the entry is saved. Otherwise showListForEditing may draw the list. If neither returns
	    // true, control falls into the name-based handler below with args[0] still "signlines".
	    if (ListEditor.processEditingList(args, player, cmd + " " + subCommand + " " + ic.getName(), ic.getName(), ic.getSignLines(), false, "signlines")) {
		cmi.getInteractiveCommandManager().save();
		return true;
	    }
	    if (ListEditor.showListForEditing(player, cmd + " " + subCommand + " " + ic.getName(), ic.getName(), ic.getSignLines(), false))
		return true;
	}

	if (args.length >= 2) {
	    // In the remaining forms args[0] is the entry name and args[1] the action, for example
	    // "cmi ic <name> moveup 2". An unknown name returns false.
	    CMIInteractiveCommand ic = cmi.getInteractiveCommandManager().getByName(args[0]);

	    if (ic == null)
		return false;

	    if (args.length == 2) {
		switch (args[1]) {
		case "add":
		    // The chat editor is registered with the prefix "cmi ic <name> add ", so the next chat
		    // text arrives as args[2] onward and reaches the longer "add" case below.
		    cmi.getCTextManager().addChatEditor(player, "cmi " + cmd + " " + ic.getName() + " add ");
		    RawMessage rm = new RawMessage();
		    rm.add(cmi.getIM(this, "addInfo"), cmi.getIM(this, "addInformationHover"));
		    rm.show(sender);
		    
		    cmi.getInteractiveCommandManager().save();
		    return true;
		case "delete":
		    // The entry is deleted first, then the full list is redrawn by rerunning the bare
		    // command, and then the manager saves.
		    cmi.getInteractiveCommandManager().deleteIC(ic);
		    cmi.performCommand(sender, "cmi " + cmd);
		    cmi.getInteractiveCommandManager().save();
		    return true;
		}
	    }

	    if (args.length == 4) {
		int index = -1;
		// Only "delete" is handled with exactly four arguments. Other four-argument forms, such as
		// an edit with one word of new text, fall through to the switch below.
		switch (args[1]) {
		case "delete":
		    String type = args[2];
		    try {
			index = Integer.parseInt(args[3]);
		    } catch (Exception e1) {
		    }
		    if (index < 0)
			return false;
		    // clearLocationsFromIC runs before either list changes. addInteractiveCommand then
		    // runs after, once the entry holds its new list.
		    cmi.getInteractiveCommandManager().clearLocationsFromIC(ic);
		    if (type.equalsIgnoreCase("entity")) {
			// The index must be below the list size. For a list of 3, index 2 passes since 3 - 1
			// >= 2, while index 3 removes nothing but still redraws and saves.
			if (ic.getUUIDList().size() - 1 >= index){
			    // The list is copied before the removal. Because index is an int, remove drops the
			    // element at that position rather than matching a value.
			    ArrayList<UUID> newUUIDList = new ArrayList<>(ic.getUUIDList());
			    newUUIDList.remove(index);
			    ic.setUUIDList(newUUIDList);
			}
		    } else if (type.equalsIgnoreCase("block")) {
			if (ic.getLocList().size() - 1 >= index){
			    ArrayList<Location> newLocList = new ArrayList<>(ic.getLocList());
			    newLocList.remove(index);
			    ic.setLoc(newLocList);
			}
		    }

		    cmi.getInteractiveCommandManager().addInteractiveCommand(ic);
		    cmi.performCommand(sender, "cmi " + cmd + " listcb " + ic.getName());
		    cmi.getInteractiveCommandManager().save();
		    return true;
		}
	    }

	    int index = -1;
	    switch (args[1]) {
	    case "moveup":

		try {
		    index = Integer.parseInt(args[2]);
		} catch (Exception e) {
		    return false;
		}
		ic.setCommands(ListEditor.move(ic.getCommands(), index, ListEditor.listMoveDirection.Up));
		cmi.getInteractiveCommandManager().save();
		cmi.performCommand(sender, "cmi " + cmd + " commands " + ic.getName());
		return true;
	    case "movedown":
		try {
		    index = Integer.parseInt(args[2]);
		} catch (Exception e) {
		    return false;
		}
		ic.setCommands(ListEditor.move(ic.getCommands(), index, ListEditor.listMoveDirection.Down));
		cmi.getInteractiveCommandManager().save();
		cmi.performCommand(sender, "cmi " + cmd + " commands " + ic.getName());
		return true;
	    case "add":

		// A first word of "cancel" only closes the chat editor and returns to the commands screen,
		// leaving the command list unchanged.
		if (args[2].equalsIgnoreCase("cancel")) {
		    cmi.getCTextManager().removeChatEditor(player);
		    cmi.performCommand(sender, "cmi " + cmd + " commands " + ic.getName());
		    return true;
		}

		// The words from args[2] on are joined with single spaces. For example, "cmi ic door add
		// say hi" stores "say hi".
		String newCommand = "";
		for (int i = 2; i < args.length; i++) {
		    if (!newCommand.isEmpty())
			newCommand = newCommand + " ";
		    newCommand = newCommand + args[i];
		}

		// The list from getCommands has the new line appended and is then passed back through
		// setCommands before the save.
		List<String> list = ic.getCommands();
		list.add(newCommand);

		ic.setCommands(list);

		cmi.performCommand(sender, "cmi " + cmd + " commands " + ic.getName());
		cmi.getInteractiveCommandManager().save();

		return true;
	    case "remove":
		
		index = -1;
		try {
		    index = Integer.parseInt(args[2]);
		} catch (Exception e) {
		    return false;
		}
		
		List<String> ol = ic.getCommands();
		
		// index is an int, so this removes by position. It must be within the list, or List.remove
		// throws IndexOutOfBoundsException.
		ol.remove(index);
		
		ic.setCommands(ol);
		
		cmi.getInteractiveCommandManager().save();
		cmi.performCommand(sender, "cmi " + cmd + " commands " + ic.getName());
		return true;
		
		
	    case "edit":
		index = -1;
		try {
		    index = Integer.parseInt(args[2]);
		} catch (Exception e) {
		    return false;
		}
		
		// With only "<name> edit <n>", a chat editor is opened whose prefix already ends in the
		// index. The typed text therefore arrives as args[3] onward in the later cases.
		if (args.length == 3) {
		    cmi.getCTextManager().addChatEditor(player, "cmi " + cmd + " " + ic.getName() + " edit " + index + " ");
		    RawMessage rm = new RawMessage();
		    // The old command, with color codes stripped by deColorize, is passed as the fourth
		    // argument, in the same position as "/cmi ic new " in the list footer.
		    rm.add(cmi.getIM(this, "editInfo"), "Paste old", null, Util.CMIChatColor.deColorize(ic.getCommands().get(index)));
		    rm.show(sender);
		    
		    return true;
		}
		
		if (args.length == 4 && args[3].equalsIgnoreCase("cancel")) {
		    cmi.getCTextManager().removeChatEditor(player);
		    cmi.performCommand(sender, "cmi " + cmd + " commands " + ic.getName());
		    return true;
		}
		
		if (args.length == 4 && args[3].equalsIgnoreCase("remove")) {
		    cmi.getCTextManager().removeChatEditor(player);
		    // Typing "remove" while editing deletes the line at index straight from
		    // getCommandsOriginal, without going through setCommands.
		    ic.getCommandsOriginal().remove(index);
		    cmi.getInteractiveCommandManager().save();
		    cmi.performCommand(sender, "cmi " + cmd + " commands " + ic.getName());
		    return true;
		}
		
		// The replacement text starts at args[3] because args[2] holds the index. For example,
		// "door edit 1 say bye" sets entry 1 to "say bye".
		newCommand = "";
		for (int i = 3; i < args.length; i++) {
		    if (!newCommand.isEmpty())
			newCommand = newCommand + " ";
		    newCommand = newCommand + args[i];
		}

		ic.getCommandsOriginal().set(index, newCommand);

		cmi.getInteractiveCommandManager().save();
		cmi.performCommand(sender, "cmi " + cmd + " commands " + ic.getName());
		
		return true;
	    }
	}

	return false;
    }

    /**
     * Picks the label from which lists are filled. For example, two locations and no UUIDs give
     * the "block" text, and both lists empty give "none".
     */
    private String getType(CMIInteractiveCommand ic) {

	
	if (!ic.getLocList().isEmpty() && !ic.getUUIDList().isEmpty()){
	    return CMI.getInstance().getIM(this, "both");
	}
	
	if (ic.getLocList().isEmpty() && !ic.getUUIDList().isEmpty()){
	    return CMI.getInstance().getIM(this, "entity");
	} 

	if (!ic.getLocList().isEmpty() && ic.getUUIDList().isEmpty())
	    return CMI.getInstance().getIM(this, "block");
	
	return CMI.getInstance().getIM(this, "none");
    }
}
