/*
 * Runs the chat-driven editor for interactive commands: named entries that tie a list of command
 * strings to blocks and entities. perform splits the arguments into an optional page flag, an
 * action word, an existing entry name and free text, then hands them to one handler per action.
 * Most handlers change the entry, save through the interactive command manager and redraw the
 * block/entity list, the command editor or the overall list. Those screens carry clickable text
 * that runs this same command again with new arguments. The add and edit prompts register a chat
 * editor prefix, so the player's next chat line comes back here as free text.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Hooks.CMIHookType;
import com.Quarilor.CMI.Modules.InteractiveCommand.CMIInteractiveCommand;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;
import com.Quarilor.CMI.utils.ListEditor;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.Quarilor.CMILib.Chat.ChatEditorObject;
import net.Quarilor.CMILib.Chat.ChatMessageListEdit;
import net.Quarilor.CMILib.Chat.ChatMessageObjectEdit;
import net.Quarilor.CMILib.Chat.listMoveDirection;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.Entities.CMIEntity;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * The generated click commands build their subcommand from getClass().getSimpleName(), so they
 * reach this handler only while the class keeps this exact name.
 */
public class ic implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("public", " {gcu}[Public]");
	c.get("notPublic", " {gcn}[NotPublic]");
	c.get("reqPerm", " {gcu}[ReqPerm]");
	c.get("noPerm", " {gcn}[ReqPerm]");
	c.get("cancelEvent", " {gcu}[cancelEvent]");
	c.get("passEvent", " {gcn}[passEvent]");
	c.get("permHover", " {gcp}Requires {gcs}[permission] {gcp}permission to place this sign");
	c.get("editSign", " {gcs}[EditSignLines]");
	c.get("publicHover", "{gcp}Change public status. \nSigns top line {gcs}[ic:[name]]");

	c.get("createdPublic", "{gcp}Created new interactive sign");

	c.get("list", "{gcp}[place]. {gcs}[name]");
	c.get("listType", " {gcs}[type]    ");
	c.get("editCommands", "{gcp}Edit commands");
	c.get("editBlocks", " {gcp}Edit blocks");
	c.get("addBlock", "{gcp}Add block you are looking at");
	c.get("addEntity", " {gcp}Add entity you are looking at");
	c.get("manageCommands", "{gcp}Switch to command editor");
	c.get("manageBlockEnt", "{gcp}Switch to block/entity editor");

	c.get("locationList", "{gcs}[type]");
	c.get("entityList", "{gcn}[type]");

	c.get("notPublicIc", "{gcw}You cant use this, its not public");

	c.get("block", "(Block)");
	c.get("entity", "(Entity)");
	c.get("both", "(Both)");
	c.get("none", "(None)");

	c.get("addedNew", "{gcp}Added new block/entity for {gcs}[name]");
	c.get("dontExist", "{gcw}Interactive command don't exist by this name");
	c.get("exists", "{gcw}Interactive command with this name already exists");

	c.get("blockExist", "{gcw}This block is already being used by {gcp}[name]");
	c.get("entityExist", "{gcw}This entity is already being used by {gcp}[name]");
	c.get("cantUsePlayer", "{gcw}You cant use regular player as command entity");

	c.get("addInfo", "{gcp}Enter new command. Type {gcs}cancel {gcp}to cancel");
	c.get("addInformationHover", "{gcp}Global variables supported as of sender category \n" +
		    "{gcp}To include delay in commands: \n{gcp}delay! 5 \n" +
		    "{gcp}Additional variables can be used to insert variables by their place \n"
		    +
		    "{gcp}$1 will take provided variable by new command and will place in that place \n"
		    +
		    "{gcp}$1- takes all variables from this point and inserts into original commands");

	c.get("editInfo", "{gcp}Click to paste old text. Type {gcs}cancel {gcp}to cancel action. Type {gcs}remove {gcp}to remove line");
    }

    /**
     * Maps the action word in the arguments to a handler; get falls back to none, which perform
     * turns into list.
     */
    private enum Action {
	none,
	newEntry("new"),
	addBlock, addEntity, listcb, list, commands, changePublic("public"), cancelevent, changepermreq, signlines, add, delete, deleteentity, deleteblock, remove, moveup, movedown, edit, addcommand;

	/**
	 * Word that get matches besides the constant's own name; only newEntry ("new") and
	 * changePublic ("public") set it to something different.
	 */
	String name;

	private Action(String name) {
	    this.name = name;
	}

	/**
	 * Without an explicit word the constant name is used, so constants such as addBlock are
	 * matched by their own spelling.
	 */
	private Action() {
	    this.name = this.toString();
	}

	/**
	 * Both checks ignore case, so "changepublic" from the header click and "public" from tab
	 * completion both return changePublic, and "ADDBLOCK" returns addBlock.
	 */
	public static Action get(String name) {
	    for (Action one : Action.values()) {
		if (one.name.equalsIgnoreCase(name) || one.toString().equalsIgnoreCase(name))
		    return one;
	    }
	    return none;
	}
    }

    @CAnnotation(
		info = "Create interactive command",
		args = "(new) (name)",
		multiTab = {
			    "new name",
			    "addblock [icnames]",
			    "addentity [icnames]",
			    "listcb [icnames]",
			    "commands [icnames]",
			    "public [icnames] true,false",
			    "cancelevent [icnames] true,false",
			    "changepermreq [icnames] true,false",
			    "delete [icnames]"},
		regVar = -600,
		consoleVar = -600,
		modules = "interactivecommands",
		others = false)

    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	// Null for console senders; handlers that take a Player get this value directly, so
	// player-only steps such as targeting are skipped or fail for the console.
	Player p = sender instanceof Player ? (Player) sender : null;

	Action action = Action.none;
	CMIInteractiveCommand ic = null;

	String nameL = null;
	StringBuilder extra = new StringBuilder();

	int page = 0;

	// Each token is read in order. Example "myic edit 2 say hi": "myic" is no action and matches
	// an entry, so ic is set; "edit" sets the action; "2" becomes nameL; "say" and "hi" become
	// extra "say hi".
	for (String one : args) {

	    // A page flag that does not parse as a number is not skipped; it falls through and is
	    // treated like any other word.
	    if (one.startsWith("-p:")) {
		try {
		    page = Integer.parseInt(one.replace("-p:", ""));
		    continue;
		} catch (Exception e) {
		}
	    }

	    // Once an action is set, later words are data even if they spell an action, so free text
	    // such as "list all" stays intact; the first action word seen wins.
	    if (action != Action.none || Action.get(one) == Action.none) {
		// Only the first word matching an existing entry is taken as the entry; while ic is unset
		// any later word is checked, even after the action.
		if (ic == null) {
		    CMIInteractiveCommand icCheck = plugin.getInteractiveCommandManager().getByName(one);
		    if (icCheck != null) {
			ic = icCheck;
			continue;
		    }
		}
		if (nameL == null) {
		    nameL = one;
		} else {
		    if (!extra.toString().isEmpty())
			extra.append(" ");
		    extra.append(one);
		}
		continue;
	    }
	    action = Action.get(one);
	}

	// Joins nameL back in front of extra, so extra ends up holding every data word; in the edit
	// example it becomes "2 say hi" while nameL stays "2".
	if (nameL != null) {
	    StringBuilder n = new StringBuilder(nameL);
	    if (!extra.toString().isEmpty()) {
		n.append(" ");
		n.append(extra.toString());
	    }
	    extra = n;
	}

	// No recognised action, including no arguments at all, shows the overall list.
	if (action.equals(Action.none))
	    action = Action.list;

	switch (action) {
	case newEntry:

	    // newEntry needs a word that is not already an entry, because a matching word would have
	    // been taken as ic during parsing.
	    if (ic != null) {
		CMILC.info(this, sender, "exists");
		return true;
	    }

	    ic = new CMIInteractiveCommand(nameL);
	    plugin.getInteractiveCommandManager().addInteractiveCommand(ic);
	    listCommandBlocks(sender, ic, 0);
	    break;
	case addBlock:
	    if (ic == null) {
		CMILC.info(this, sender, "dontExist");
		return true;
	    }
	    if (p != null && addBlock(p, ic))
		CMILC.info(this, sender, "addedNew", "[name]", ic.getName());

	    // Saves even when the player was not looking at a usable block or is the console, so the
	    // save runs on every addblock call that names an existing entry.
	    plugin.getInteractiveCommandManager().save();
	    break;
	case addEntity:
	    if (ic == null) {
		CMILC.info(this, sender, "dontExist");
		return true;
	    }

	    if (p != null && addEntity(p, ic))
		CMILC.info(this, sender, "addedNew", "[name]", ic.getName());

	    plugin.getInteractiveCommandManager().save();
	    break;
	case listcb:
	    listCommandBlocks(sender, ic, page);
	    break;
	case list:
	    list(sender, page);
	    break;
	case commands:
	    editCommands(sender, ic);
	    break;
	// nameL carries the optional true/false; when absent the flag is toggled.
	case changePublic:
	    changePublic(sender, ic, nameL);
	    break;
	case cancelevent:
	    changeInteraction(sender, ic, nameL);
	    break;
	case changepermreq:
	    changePermissionRequirement(sender, ic, nameL);
	    break;
	// signlines opens the four-line sign text editor, the two-argument overload, unlike
	// changepermreq, which flips the permission flag.
	case signlines:
	    changePermissionRequirement(sender, ic);
	    break;
	case add:
	    // "<name> add <text>" is what the prompt sends back: the text is stored.
	    if (extra.length() == 0)
		add(p, ic);
	    else
		addCommand(p, ic, extra.toString());
	    break;
	case delete:
	    delete(p, ic);
	    break;
	case deleteentity:
	    // A word that is not a valid UUID leaves uuid null, which is still passed on to
	    // deleteEntity.
	    UUID uuid = null;
	    try {
		uuid = UUID.fromString(nameL);
	    } catch (Exception e) {
	    }
	    deleteEntity(p, ic, uuid);
	    break;
	case deleteblock:
	    deleteBlock(p, ic, CMILocation.fromString(nameL));
	    break;
	case remove:
	case moveup:
	case movedown:
	case edit:
	    // nameL must be the command index; a missing or non-numeric index, including null, makes
	    // parseInt throw and the command returns false.
	    int inInt = -1;
	    try {
		inInt = Integer.parseInt(nameL);
	    } catch (Exception e) {
		return false;
	    }

	    switch (action) {
	    case remove:
		remove(p, ic, inInt);
		break;
	    case moveup:
		moveup(p, ic, inInt);
		break;
	    case movedown:
		movedown(p, ic, inInt);
		break;
	    case edit:
		// Cuts the index off the joined text; with extra "2 say hi" and nameL "2" the new text is
		// "say hi", and an empty remainder opens the edit prompt instead.
		edit(p, ic, extra.substring(nameL.length()).trim(), inInt);
		break;
	    default:
		break;
	    }

	    break;
	case addcommand:
	    addCommand(p, ic, extra.toString());
	    break;

	default:
	    break;
	}

	return true;
    }

    /**
     * Builds the clickable status row shown above each editor; every part runs "cmi ic <action>
     * <name>", which the argument parsing above routes back to the matching handler.
     */
    private RawMessage generateHeader(CMIInteractiveCommand ic) {
	String cmd = this.getClass().getSimpleName();

	RawMessage rm = new RawMessage();
	rm.addText((LC.info_SpliterValue.getLocale("[value]", ic.getName()) + "\n"))
		    .addHover(CMILC.getIM(this, "editCommands")).addCommand("cmi " + cmd + " commands " + ic.getName());
	rm.addText((ic.isPublic() ? CMILC.getIM(this, "public") : CMILC.getIM(this, "notPublic")))
		    .addHover(CMILC.getIM(this, "publicHover", "[name]", ic.getName())).addCommand("cmi " + cmd + " changepublic " + ic.getName());

	// The hover shows the permission node built from the entry name when the requirement is on,
	// and a generic click hint when it is off.
	rm.addText((ic.isSignRequiresPerm() ? CMILC.getIM(this, "reqPerm") : CMILC.getIM(this, "noPerm")))
		    .addHover((ic.isSignRequiresPerm() ? CMILC.getIM(this, "permHover", "[permission]", PermissionsManager.CMIPerm.interactivesign_$1
				.getPermission(ic.getName())) : LC.info_Click.getLocale())).addCommand("cmi " + cmd + " changepermreq " + ic.getName());

	rm.addText(CMILC.getIM(this, "editSign"))
		    .addHover(LC.modify_editSymbolHover.getLocale("[text]", ic.getName()))
		    .addCommand("cmi " + cmd + " signlines " + ic.getName());

	rm.addText((ic.isCancelInteraction() ? CMILC.getIM(this, "cancelEvent") : CMILC.getIM(this, "passEvent")))
		    .addHover((ic.isCancelInteraction() ? LC.modify_enabled.getLocale() : LC.modify_disabled.getLocale()))
		    .addCommand("cmi " + cmd + " cancelEvent " + ic.getName());

	return rm;
    }

    /**
     * Binds the entity the player looks at to the entry and registers its UUID with the manager so
     * later lookups by UUID find this entry.
     */
    private boolean addEntity(Player p, CMIInteractiveCommand ic) {
	Entity e = CMI.getInstance().getUtilManager().getTargetEntity(p);
	if (e == null) {
	    LC.info_lookAtEntity.sendMessage(p);
	    return false;
	}

	// A player with "NPC" metadata is an NPC; a real player can't be used.
	if (e instanceof Player && !e.hasMetadata("NPC")) {
	    CMILC.info(this, p, "cantUsePlayer");
	    return false;
	}

	// One entity can belong to only one entry; the name of the owning entry is reported instead of
	// binding twice.
	CMIInteractiveCommand oldIc = CMI.getInstance().getInteractiveCommandManager().getByUUID(e.getUniqueId());

	if (oldIc != null) {
	    CMILC.info(this, p, "entityExist", "[name]", oldIc.getName());
	    return false;
	}

	Integer citizensId = null;
	UUID cUuid = null;
	// NPC ids are only looked up when the hook is enabled; otherwise both stay null and only the
	// entity UUID is stored.
	if (CMIHookType.Citizens.isEnabled() && e.hasMetadata("NPC")) {
	    citizensId = CMI.getInstance().getCitizensManager().getEntityId(e);
	    cUuid = CMI.getInstance().getCitizensManager().getEntityUUID(e);
	}

	ic.addUUID(e.getUniqueId(), cUuid, citizensId);
	CMI.getInstance().getInteractiveCommandManager().addEntity(e.getUniqueId(), ic);

	// Draws a particle line from about head height, 1.5 blocks above the player's feet, to the
	// entity, visible to this player only, as feedback.
	CMI.getInstance().getParticleManager().drawLine(p.getLocation().clone().add(0, 1.5, 0), e.getLocation(), CMI.getInstance().getConfigManager().getPointDefaultEffect(), false, p);

	return true;
    }

    /**
     * Binds the block the player looks at, up to 15 blocks away, rejecting air and any location
     * already used by an entry.
     */
    private boolean addBlock(Player p, CMIInteractiveCommand ic) {
	Block block = CMI.getInstance().getUtilManager().getTargetBlock(p, 15);
	if (block == null || block.getType().equals(Material.AIR)) {
	    LC.info_lookAtBlock.sendMessage(p);
	    return false;
	}

	CMIInteractiveCommand icTest = CMI.getInstance().getInteractiveCommandManager().getByLoc(block.getLocation());
	if (icTest != null) {
	    CMILC.info(this, p, "blockExist", "[name]", icTest.getName());
	    return false;
	}

	// The 0.5 offsets aim the particle line at the block centre rather than its corner.
	CMI.getInstance().getParticleManager().drawLine(p.getLocation().clone().add(0, 1.5, 0), block.getLocation().clone().add(0.5, 0.5, 0.5), CMI.getInstance().getConfigManager().getPointDefaultEffect(), false, p);

	ic.addLoc(new CMILocation(block.getLocation()));

	// Registers the location with the manager so lookups by location resolve to this entry.
	CMI.getInstance().getInteractiveCommandManager().addInteractiveCommand(ic, true, block.getLocation());
	return true;
    }

    /**
     * Returns bol when val is null. An explicit "true" or "false" in any case sets the value; any
     * other word, such as "yes", goes through Boolean.valueOf and gives false.
     */
    private boolean parseBooleanValue(boolean bol, String val) {
	boolean result = bol;
	if (val != null) {
	    if (val.equalsIgnoreCase("true"))
		result = true;
	    else if (val.equalsIgnoreCase("false"))
		result = false;
	    else {
		try {
		    result = Boolean.valueOf(val);
		} catch (Exception e1) {
		}
	    }
	}
	return result;
    }

    private boolean moveup(Player p, CMIInteractiveCommand ic, int id) {
	if (ic == null) {
	    CMILC.info(this, p, "dontExist");
	    return true;
	}

	List<String> list = ic.getCommands();
	// Valid indexes run from 0 to size - 1; with 3 commands id 3 fails because 3 + 1 > 3 and
	// nothing moves.
	if (id < 0 || id + 1 > list.size())
	    return false;
	ic.setCommands(ListEditor.move(ic.getCommands(), id, listMoveDirection.Up));
	CMI.getInstance().getInteractiveCommandManager().save();
	editCommands(p, ic);
	return true;
    }

    /**
     * Appends the text as a new command, or leaves the chat editor on "cancel"; both paths redraw
     * the command editor.
     */
    private boolean addCommand(Player p, CMIInteractiveCommand ic, String nameL) {
	// An empty text reports the same message as a missing entry.
	if (ic == null || nameL.isEmpty()) {
	    CMILC.info(this, p, "dontExist");
	    return true;
	}

	if (nameL.equalsIgnoreCase("cancel")) {
	    CMI.getInstance().getCTextManager().removeChatEditor(p);
	    editCommands(p, ic);
	    return true;
	}

	List<String> list = ic.getCommands();
	list.add(nameL);
	ic.setCommands(list);
	editCommands(p, ic);
	CMI.getInstance().getInteractiveCommandManager().save();
	return true;
    }

    /**
     * Works on getCommandsOriginal, the list the command editor shows, and has three modes: empty
     * text opens the prompt, cancel or remove act on the prompt, any other text is stored at the
     * index.
     */
    private boolean edit(Player p, CMIInteractiveCommand ic, String txt, int inInt) {
	if (ic == null) {
	    CMILC.info(this, p, "dontExist");
	    return true;
	}
	final String cmd = this.getClass().getSimpleName();

	if (txt.isEmpty()) {
	    // The prefix makes the player's next chat line run "cmi ic <name> edit <index> <text>",
	    // which perform routes back here with the text set.
	    CMI.getInstance().getCTextManager().addChatEditor(p, "cmi " + cmd + " " + ic.getName() + " edit " + inInt + " ");

	    RawMessage rm = new RawMessage();
	    // An index outside the list gets an empty suggestion.
	    rm.addText(CMILC.getIM(this, "editSign")).addHover(LC.info_PasteOld.getLocale()).addSuggestion(inInt >= 0 && inInt < ic.getCommands().size() ? CMIChatColor.deColorize(ic.getCommands().get(inInt)) : "");
	    rm.show(p);
	    return true;
	}

	if (txt.equalsIgnoreCase("cancel")) {
	    CMI.getInstance().getCTextManager().removeChatEditor(p);
	    editCommands(p, ic);
	    return true;
	}

	if (txt.equalsIgnoreCase("remove")) {
	    CMI.getInstance().getCTextManager().removeChatEditor(p);
	    ic.getCommandsOriginal().remove(inInt);
	    CMI.getInstance().getInteractiveCommandManager().save();
	    editCommands(p, ic);
	    return true;
	}

	// An index past the end appends instead; with 2 commands, index 5 puts the text at position 2.
	if (inInt < ic.getCommandsOriginal().size())
	    ic.getCommandsOriginal().set(inInt, txt);
	else
	    ic.getCommandsOriginal().add(txt);

	CMI.getInstance().getInteractiveCommandManager().save();
	editCommands(p, ic);
	return true;
    }

    /**
     * Same bounds rule as moveup: the index must lie in 0 to size - 1.
     */
    private boolean movedown(Player p, CMIInteractiveCommand ic, int id) {
	if (ic == null) {
	    CMILC.info(this, p, "dontExist");
	    return true;
	}

	List<String> list = ic.getCommands();
	if (id < 0 || id + 1 > list.size())
	    return false;
	ic.setCommands(ListEditor.move(ic.getCommands(), id, listMoveDirection.Down));
	CMI.getInstance().getInteractiveCommandManager().save();
	editCommands(p, ic);
	return true;
    }

    private boolean remove(Player p, CMIInteractiveCommand ic, int id) {
	if (ic == null) {
	    CMILC.info(this, p, "dontExist");
	    return true;
	}

	// Removes by index from the list returned by getCommands and writes that list back with
	// setCommands before saving.
	List<String> list = ic.getCommands();
	if (id < 0 || id + 1 > list.size())
	    return false;
	list.remove(id);
	ic.setCommands(list);
	CMI.getInstance().getInteractiveCommandManager().save();
	editCommands(p, ic);
	return true;
    }

    /**
     * The location is removed from the manager's lookup and from the entry's own list, so neither
     * still resolves to this entry.
     */
    private boolean deleteBlock(Player p, CMIInteractiveCommand ic, CMILocation loc) {
	if (ic == null || loc == null) {
	    CMILC.info(this, p, "dontExist");
	    return true;
	}

	CMI.getInstance().getInteractiveCommandManager().removeLoc(loc);
	ic.getLocList().remove(loc);
	listCommandBlocks(p, ic, 0);
	CMI.getInstance().getInteractiveCommandManager().save();
	return true;
    }

    private boolean deleteEntity(Player p, CMIInteractiveCommand ic, UUID uuid) {
	if (ic == null) {
	    CMILC.info(this, p, "dontExist");
	    return true;
	}

	ic.removeEntity(uuid);
	listCommandBlocks(p, ic, 0);
	CMI.getInstance().getInteractiveCommandManager().save();
	return true;
    }

    /**
     * After deletion the overall list is shown again from its first page.
     */
    private boolean delete(Player p, CMIInteractiveCommand ic) {
	if (ic == null) {
	    CMILC.info(this, p, "dontExist");
	    return true;
	}
	CMI.getInstance().getInteractiveCommandManager().deleteIC(ic);
	list(p, 0);
	CMI.getInstance().getInteractiveCommandManager().save();
	return true;
    }

    /**
     * Only opens the prompt; the typed line returns as "<name> add <text>" and perform then passes
     * it to addCommand.
     */
    private boolean add(Player p, CMIInteractiveCommand ic) {
	if (ic == null) {
	    CMILC.info(this, p, "dontExist");
	    return true;
	}
	String cmd = this.getClass().getSimpleName();

	CMI.getInstance().getCTextManager().addChatEditor(p, "cmi " + cmd + " " + ic.getName() + " add ");

	RawMessage rm = new RawMessage();
	rm.addText(CMILC.getIM(this, "addInfo"))
		    .addHover(CMILC.getIM(this, "addInformationHover"));
	rm.show(p);
	CMI.getInstance().getInteractiveCommandManager().save();
	return true;
    }

    /**
     * Opens a four-line editor over the entry's sign lines; each update rewrites the text on every
     * bound block that is a sign, skipping other blocks, then saves.
     */
    private boolean changePermissionRequirement(CommandSender sender, CMIInteractiveCommand ic) {
	if (ic == null) {
	    CMILC.info(this, sender, "dontExist");
	    return true;
	}

	RawMessage header = generateHeader(ic);
	final String cmd = this.getClass().getSimpleName();

	ChatMessageListEdit<String> editor = new ChatMessageListEdit<String>(sender, ic.getSignLines(), ChatMessageListEdit.ChatEditType.String, 4) {
	    @Override
	    public void onUpdate() {
		for (CMILocation loc : ic.getLocList()) {
		    Block block = loc.getBlock();
		    if (!CMIMaterial.isSign(block.getType()))
			continue;
		    ic.updateSignText(block);
		}

		CMI.getInstance().getInteractiveCommandManager().save();
	    }
	};
	editor.setTopLine(header);

	// Empty lines are identified and the editor is filled with empty lines, so blank sign lines
	// are still shown.
	editor.setIdentifyEmptylines(true);
	editor.setFillWithEmpty(true);

	RawMessage rm = new RawMessage();
	rm.addText(" " + LC.modify_extraEditSymbol.getLocale() + " ")
		    .addHover(CMILC.getIM(this, "manageBlockEnt")).addCommand("cmi " + cmd + " listcb " + ic.getName());

	editor.setBottomLine(rm);

	editor.print();
	return true;
    }

    /**
     * Sets or toggles whether placing the sign needs the per-entry permission, then saves and
     * shows the block/entity list.
     */
    private boolean changePermissionRequirement(CommandSender sender, CMIInteractiveCommand ic, String nameL) {
	if (ic == null) {
	    CMILC.info(this, sender, "dontExist");
	    return false;
	}

	// Passing the inverted current value as the default makes a missing true/false flip the flag.
	ic.setSignRequiresPerm(parseBooleanValue(!ic.isSignRequiresPerm(), nameL));

	CMI.getInstance().getInteractiveCommandManager().save();
	listCommandBlocks(sender, ic, 0);
	return true;
    }

    private boolean changeInteraction(CommandSender sender, CMIInteractiveCommand ic, String nameL) {
	if (ic == null) {
	    CMILC.info(this, sender, "dontExist");
	    return false;
	}

	ic.setCancelInteraction(parseBooleanValue(!ic.isCancelInteraction(), nameL));

	CMI.getInstance().getInteractiveCommandManager().save();
	listCommandBlocks(sender, ic, 0);
	return true;
    }

    private boolean changePublic(CommandSender sender, CMIInteractiveCommand ic, String nameL) {
	if (ic == null) {
	    CMILC.info(this, sender, "dontExist");
	    return false;
	}

	ic.setPublic(parseBooleanValue(!ic.isPublic(), nameL));

	CMI.getInstance().getInteractiveCommandManager().save();
	listCommandBlocks(sender, ic, 0);
	return true;
    }

    /**
     * Shows the stored command lines in a list editor whose changes save the manager; the bottom
     * button switches to the block/entity list.
     */
    private boolean editCommands(CommandSender sender, CMIInteractiveCommand ic) {
	if (ic == null) {
	    CMILC.info(this, sender, "dontExist");
	    return false;
	}

	RawMessage header = generateHeader(ic);
	final String cmd = this.getClass().getSimpleName();

	ChatMessageListEdit<String> editor = new ChatMessageListEdit<String>(sender, ic.getCommandsOriginal(), ChatMessageListEdit.ChatEditType.String) {
	    @Override
	    public void onUpdate() {
		CMI.getInstance().getInteractiveCommandManager().save();
	    }
	};
	editor.setTopLine(header);

	RawMessage rm = new RawMessage();
	rm.addText(" " + LC.modify_extraEditSymbol.getLocale() + " ")
		    .addHover(CMILC.getIM(this, "manageBlockEnt")).addCommand("cmi " + cmd + " listcb " + ic.getName());

	editor.setBottomLine(rm);

	editor.print();
	return true;
    }

    /**
     * Lists all entries, ten per page, sorted by distance from the player, or from the origin of
     * the first loaded world for a console sender.
     */
    private boolean list(CommandSender sender, int page) {
	// Negative pages become 1, while a page of 0 is passed on to PageInfo unchanged.
	if (page < 0)
	    page = 1;

	Player p = sender instanceof Player ? (Player) sender : null;

	final String cmd = this.getClass().getSimpleName();
	Location startLoc = new Location(Bukkit.getWorlds().get(0), 0, 0, 0);

	if (p != null)
	    startLoc = p.getLocation();

	Set<CMIInteractiveCommand> list = CMI.getInstance().getInteractiveCommandManager().getSortedByDistance(startLoc);
	LC.info_Spliter.sendMessage(sender);
	PageInfo pi = new PageInfo(10, list.size(), page);

	ChatMessageObjectEdit<String> editor = new ChatMessageObjectEdit<String>(sender, pi) {
	    @Override
	    public void newAdd(String line) {
		// A line typed into the add field becomes a new entry only if it has no spaces and its
		// colour-stripped name is not yet used.
		if (line.contains(" "))
		    return;
		String name = CMIChatColor.stripColor(line);

		if (CMI.getInstance().getInteractiveCommandManager().getByName(name) != null) {
		    CMILC.info(ic.class, sender, "exists");
		    return;
		}

		CMIInteractiveCommand ic = new CMIInteractiveCommand(name);
		CMI.getInstance().getInteractiveCommandManager().addInteractiveCommand(ic);
		listCommandBlocks(sender, ic, 1);
	    }
	};

	for (CMIInteractiveCommand ic : list) {
	    // Entries outside the current page are skipped but the loop keeps running over the whole
	    // set.
	    if (!pi.isEntryOk())
		continue;

	    ChatEditorObject ceo = new ChatEditorObject(ic.getName()) {
		@Override
		public void onDelete() {
		    // Deleting runs the delete action as a command for this sender rather than calling
		    // delete directly.
		    CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " " + cmd + " " + ic.getName() + " delete");
		}

		@Override
		public void onClick() {
		    listCommandBlocks(sender, ic, 1);
		}
	    };

	    ceo.setHover(CMILC.getIM(this, "editBlocks"));

	    editor.addline(ceo);
	}

	editor.print();

	// Page buttons rerun this command with a "-p:" flag, which perform parses into the page
	// number.
	pi.autoPagination(sender, CommandsHandler.getLabel() + " " + cmd, "-p:");

	return true;
    }

    /**
     * Shows the header, then one page of bound blocks followed by bound entities, then buttons to
     * add a block, add an entity or switch to the command editor.
     */
    private boolean listCommandBlocks(CommandSender sender, CMIInteractiveCommand ic, int page) {
	final String cmd = this.getClass().getSimpleName();

	if (ic == null) {
	    CMILC.info(this, sender, "dontExist");
	    return false;
	}

	generateHeader(ic).show(sender);

	if (page <= 0)
	    page = 1;

	// The page count covers locations and entities together; with 12 locations and 3 entities,
	// page 2 shows the last 2 locations and then the 3 entities.
	PageInfo pi = new PageInfo(10, ic.getLocList().size() + ic.getUUIDMap().size(), page);

	ChatMessageObjectEdit<String> editor = new ChatMessageObjectEdit<String>(sender, pi) {
	    @Override
	    public void newAdd(String line) {
	    }
	};
	editor.setAddNew(false);

	for (CMILocation loc : ic.getLocList()) {
	    // isBreak stops a loop once the page is full, and isEntryOk skips entries that belong to
	    // earlier pages.
	    if (pi.isBreak())
		break;

	    if (!pi.isEntryOk())
		continue;

	    ChatEditorObject ceo = new ChatEditorObject(CMILC.getIM(this, "locationList", "[type]", CMILocation.toString(loc, true))) {
		@Override
		public void onDelete() {
		    CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " " + cmd + " " + ic.getName() + " deleteblock " + CMILocation.toString(loc, true));
		}

		@Override
		public void onClick() {
		    // Clicking runs the point command with the block's centre as a location string.
		    CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " " + point.class.getSimpleName() + " " + CMI.getInstance().getPlayerManager().convertLocToString(loc
			    .getBukkitLoc().clone().add(0.5, 0.5, 0.5)));
		}
	    };

	    // The full location hover is only added when the location is valid.
	    if (loc.isValid())
		ceo.setHover(LC.Location_Full.getLocale("[world]", loc.getWorld().getName(), "[x]", loc.getBlockX(), "[y]", loc.getBlockY(), "[z]", loc.getBlockZ()));

	    editor.addline(ceo);
	}

	for (Map.Entry<UUID, ?> one : ic.getUUIDMap().entrySet()) {
	    if (pi.isBreak())
		break;

	    if (!pi.isEntryOk())
		continue;

	    Entity ent = CMI.getInstance().getInteractiveCommandManager().getEntityByUUID(one.getKey());
	    // Entities that can't be found or are dead get no line, though they still count toward the
	    // page total.
	    if (ent == null || ent.isDead())
		continue;

	    Location loc = ent.getLocation();

	    ChatEditorObject ceo = new ChatEditorObject(CMILC.getIM(this, "entityList", "[type]", new CMIEntity(ent).getCustomName())) {
		@Override
		public void onDelete() {
		    CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " " + cmd + " " + ic.getName() + " deleteentity " + ent.getUniqueId().toString());
		}

		@Override
		public void onClick() {
		    CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " " + point.class.getSimpleName() + " " + CMI.getInstance().getPlayerManager().convertLocToString(ent
			    .getLocation()));
		}
	    };

	    ceo.setHover(LC.Location_Full.getLocale("[world]", loc.getWorld().getName(), "[x]", loc.getBlockX(), "[y]", loc.getBlockY(), "[z]", loc.getBlockZ()));

	    editor.addline(ceo);
	}

	editor.print();

	RawMessage rm = new RawMessage();
	rm.addText(" " + LC.modify_addSymbol.getLocale()).addHover(CMILC.getIM(this, "addBlock"))
		    .addCommand(CommandsHandler.getLabel() + " " + cmd + " addblock " + ic.getName());
	rm.addText("   ");
	rm.addText(LC.modify_addSymbol).addHover(CMILC.getIM(this, "addEntity"))
		    .addCommand(CommandsHandler.getLabel() + " " + cmd + " addentity " + ic.getName());
	rm.addText("   ");
	rm.addText(LC.modify_extraEditSymbol.getLocale() + " ").addHover(CMILC.getIM(this, "manageCommands"))
		    .addCommand(CommandsHandler.getLabel() + " " + cmd + " commands " + ic.getName());

	rm.show(sender);

	// Page buttons rerun "listcb <name>" with a "-p:" flag for the chosen page.
	pi.autoPagination(sender, CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " listcb " + ic.getName(), "-p:");

	return true;
    }

    /**
     * Picks the label from which of the location list and the UUID list are non-empty: both, only
     * entities, only blocks, or neither.
     */
    private String getType(CMIInteractiveCommand ic) {
        if (!ic.getLocList().isEmpty() && !ic.getUUIDList().isEmpty())
            return CMILC.getIM(this, "both");
        if (ic.getLocList().isEmpty() && !ic.getUUIDList().isEmpty())
            return CMILC.getIM(this, "entity");
        if (!ic.getLocList().isEmpty() && ic.getUUIDList().isEmpty())
            return CMILC.getIM(this, "block");

        return CMILC.getIM(this, "none");
    }
}
