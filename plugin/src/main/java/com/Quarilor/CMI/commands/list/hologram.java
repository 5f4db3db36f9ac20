/*
 * Implements the hologram management subcommand. It turns the raw arguments into an optional
 * action, a page number, a delete confirmation flag and a hologram name, then goes through a fixed
 * chain of branches: command editing, then gui/delete on an existing hologram, then reload, then
 * the paged line editor, then the action switch. Commands that change a hologram save through the
 * hologram manager. Most then re-run "cmi hologram info <name>", so the user ends up back in the
 * line editor. getExtra supplies default texts for locale keys that perform reads through
 * CMILC.getIM and CMILC.info with this command as the owner.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Holograms.CMIHologram;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.Arrays;
import java.util.List;

import net.Quarilor.CMILib.Chat.ChatEditorObject;
import net.Quarilor.CMILib.Chat.ChatMessageListEdit;
import net.Quarilor.CMILib.Chat.ChatMessageObjectEdit;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMIArray;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Version;
import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Used through the Cmd interface: getExtra fills the config defaults, and perform runs each time
 * the command is typed or a generated chat button is clicked.
 */
public class hologram implements Cmd {

    /**
     * Words the parser accepts as an action. "edittext" has no constant, so the loop treats it as
     * a name and it is only checked by its raw position later.
     */
    private enum Action {
	update, editline, moveup, movedown, createnew, addline, info, deleteLine, gui, list, delete, reload, editCommands;
	/**
	 * Matching ignores case, so "AddLine" and "addline" both give addline. "new" is an alias for
	 * createnew. Any other unknown word returns null, and the caller then tries it as a flag or a
	 * name.
	 */
	public static Action getByName(String name) {
	    if (name.equalsIgnoreCase("new"))
		return Action.createnew;
	    for (Action c : values()) {
		if (c.name().equalsIgnoreCase(name))
		    return c;
	    }
	    return null;
	}
    };

    /**
     * Each c.get registers a default value under a key, and c.addComment attaches a note to the
     * key after it. Placeholders in square brackets, such as [name] and [extra] in listFormat, are
     * replaced by the key and value pairs passed to CMILC.getIM.
     */
    @Override
    public void getExtra(ConfigReader c) {
	c.get("howTo", "{gcd}To create new hologram perform {gcs}/cmi hologram new {gcs}[name]");
	c.get("gui", "{gcd}---- {gcu}<Open settings gui> {gcd}----");
	c.get("guiHover", "{gcd}Open hologram settings GUI");
	c.get("interval", "{gcd}Update every {gcs}[second] {gcd}seconds");
	c.get("intervalLore", Arrays.asList("{gcd}How often, in seconds, information on the hologram is updated", "{gcd}If text is not changing, set it to 0"));
	c.get("pageInterval", "{gcd}Change page every {gcs}[second] {gcd}seconds");
	c.get("pageIntervalLore", Arrays.asList("{gcd}How often, in seconds, hologram page is changed automatically"));
	c.get("pageIntervalNoPages", "{gcd}This hologram doesn't have any pages yet");
	c.get("text", "{gcd}Spacing for text {gcs}[space]");
	c.get("usync", "{gcd}Text change in sync: {gcs}[state]");
	c.get("reqPermission", "{gcd}Requires permission to see: {gcs}[state]");
	c.get("teleport", "{gcd}Teleport to hologram location");
	c.get("icon", "{gcd}Spacing for icons {gcs}[space]");
	c.get("iconLore", Arrays.asList("{gcd}Defines distance between objects"));
	c.get("range", "{gcd}Show range: {gcs}[blocks]");
	c.get("rangeLore", Arrays.asList("{gcd}Defines area around hologram to show or hide it"));
	c.get("updateRange", "{gcd}Update range: {gcs}[blocks]");
	c.get("updateRangeLore", Arrays.asList("{gcd}Defines area around hologram to trigger update"));
	c.get("relocate", "{gcd}Relocate");
	c.get("relocateLore", Arrays.asList("{gcd}Relocates hologram to your current location"));
	c.get("los", "{gcd}Consider line of sight: {gcs}[state]");
	c.get("losLore", Arrays.asList("{gcd}Check interval: [interval]"));
	c.get("interact", "{gcd}Interactable: {gcs}[state]");
	c.get("particles", "{gcd}Show particles: {gcs}[state]");
	c.get("big", "{gcd}Big button: {gcs}[state]");
	c.get("bigLore", Arrays.asList("{gcd}Keep in mind that big button mode", "{gcd}Will prevent you from moving past it"));
	c.get("order", "{gcd}Downwards placement: {gcs}[state]");
	c.get("commands", "{gcd}Commands:");
	c.get("newMethod", "{gcd}Use new method: {gcs}[state]");
	c.get("hoverParticles", "{gcd}Show hover particles: {gcs}[state]");
	c.get("stabilizedParticles", "{gcd}Stabilized particles: {gcs}[state]");
	c.get("particleCount", "{gcd}Particles: {gcs}[count]");
	c.get("particleType", "{gcd}Particle type: {gcs}[type]");
	c.get("particleSpacing", "{gcd}Particle spacing: {gcs}[amount]");
	c.get("particleHeight", "{gcd}Particle extra height: {gcs}[amount]");
	c.get("particleWidth", "{gcd}Particle extra width: {gcs}[amount]");
	c.get("particleOffsetX", "{gcd}Particle offset X: {gcs}[amount]");
	c.get("particleOffsetY", "{gcd}Particle offset Y: {gcs}[amount]");
	c.get("locationRange", "{gcd}Modify location and range");
	c.get("interactions", "{gcd}Modify interactions");

	c.get("newDisplayMethod", "{gcd}Use new display method: {gcs}[state]");
	c.get("enabled", "{gcd}Activated: {gcs}[state]");
	c.get("followType", "{gcd}Follow type: {gcs}[type]");
	c.get("doubleSided", "{gcd}Double sided: {gcs}[state]");
	c.get("holoYaw", "{gcd}Yaw: {gcs}[angle]");
	c.get("holoPitch", "{gcd}Pitch: {gcs}[angle]");
	c.get("pitchLimits", "{gcw}When pitch is not at 0 degrees\n{gcw}interactions with hologram support\nwill be disabled");
	c.get("alignment", "{gcd}Text alignment: {gcs}[type]");
	c.get("shadow", "{gcd}Text shadow: {gcs}[state]");
	c.get("fadeIn", "{gcd}Fade in animation: {gcs}[state]");
	c.get("textAlpha", "{gcd}Text transparency: {gcs}[alpha]");
	c.get("textWidth", "{gcd}Text width: {gcs}[width]");

	c.get("textFiller", "{gcd}Text filler: {gcs}[width]");
	c.get("textFillerExplanation", "{gcd}Add %filler% to auto fill text");
	c.addComment("filler", "Should be single symbol/letter without color codes");
	c.get("filler", " ");

	c.get("bgAlpha", "{gcd}Background transparency: {gcs}[alpha]");
	c.get("bgColor", "{gcd}Background color: {gcs}[color]");
	c.get("scaleWidth", "{gcd}Scale width: {gcs}[scale]");
	c.get("scaleHeight", "{gcd}Scale height: {gcs}[scale]");

	c.get("lightLevels", "{gcd}Light levels");
	c.get("levels", "{gcd}Sky: {gcs}[sky]\n{gcd}Block: {gcs}[block]");

	c.get("iconScale", "{gcd}Icon scale: {gcs}[scale]");
	c.get("iconPitch", "{gcd}Icon pitch: {gcs}[angle]");
	c.get("iconYaw", "{gcd}Icon yaw: {gcs}[angle]");
	c.get("iconXoff", "{gcd}Icon offset on X: {gcs}[amount]");
	c.get("reset", "{gcd}Press {gcs}Q {gcd}to reset");

	c.get("embeddedAutoButton", "{gcd}Enabled pagination buttons: [state]");
	c.addComment("prevPage", "Use ctext format to define different behaviors for plain and hover over text", "Commands are not supported, only text and hover");
	c.get("prevPage", "<T>{gcs}<<<<  </T><H>{gcs}<<<<  </H>");
	c.get("nextPage", "<T>  {gcs}>>>></T><H>  {gcs}>>>></H>");
	c.get("autoButton", "{gcd}Automatically generate pagination buttons");
	c.get("autoButtonLore", Arrays.asList("{gcp}Current hologram doesnt have any pages created", "{gcp}Use {gcs}!nextpage! {gcp}as a new line to make next page"));

	c.get("autoButtonForward", "{gcu}This hologram already has forwards button created");
	c.get("autoButtonBackward", "{gcu}This hologram already has backwards button created");

	c.get("moveX", "{gcd}X:{gcs}[x]");
	c.get("moveY", "{gcd}Y:{gcs}[y]");
	c.get("moveZ", "{gcd}Z:{gcs}[z]");

	c.get("shift", Arrays.asList("{gcp}Change by 0.01 or hold shift to change by 0.1"));
	c.get("listFormat", "{gcs}[name]{gcd}: &r[extra]");
	c.get("addInfo", "{gcd}Enter new line text. Type {gcs}cancel {gcd}to cancel. Extra variables: {gcs}ICON:{gcn}[Value] {gcs}SICON:{gcn}[Value]{gcd} where {gcn}Value{gcd}- {gcn}[MaterialName-amount]%enchanted%{gcd}, {gcn}%itemInHand%{gcd}, {gcn}Head:[headOwner]");
    }

    @Override
    @CAnnotation(info = "Manage holograms", tab = {
	"new%%addline%%deleteline%%editline%%info%%update%%gui%%reload", "holograms" }, regVar = -66, consoleVar = -66, modules = "holograms", others = false)
    public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {

	// Refuses to run on server versions below 1.8 before anything is parsed.
	if (Version.isCurrentLower(Version.v1_8_R1)) {
	    sender.sendMessage(ChatColor.RED + "Only for 1.8+ servers");
	    return false;
	}
	// Stays null for the console; the gui and createnew paths depend on a real player.
	Player player = sender instanceof Player ? (Player) sender : null;

	Action action = null;
	Integer page = null;
	String name = null;
	int confirmed = 0;
	// First matching argument is the action, flags are picked up, and the first leftover is the hologram name
	for (String one : args) {
	    // Only the first word that names an action is taken. For "addline shop info", the word
	    // "info" is neither the action nor the name, because both are already set.
	    if (action == null) {
		Action act = Action.getByName(one);
		if (act != null) {
		    action = act;
		    continue;
		}
	    }
	    // Both flags are recognised only while no page has been parsed. A "-p:" value that fails
	    // to parse is not skipped: it falls through and can become the name.
	    if (page == null && one.startsWith("-confirmed")) {
		confirmed = 1;
		continue;
	    }

	    if (page == null && one.startsWith("-p:")) {
		try {
		    page = Integer.parseInt(one.substring("-p:".length()));
		    continue;
		} catch (Exception e) {
		}
	    }
	    if (name == null) {
		name = one;
		continue;
	    }
	}

	// Works on the raw positions, not the parsed name. For "editcommands shop", args[1] is "shop".
	// An unknown hologram returns false before any editor is shown.
	if (args.length >= 2) {
	    if (args[0].equalsIgnoreCase("editcommands")) {

		CMIHologram old = plugin.getHologramManager().getByName(args[1]);
		if (old == null)
		    return false;
		RawMessage rm = new RawMessage();
		rm.addText(LC.info_Spliter.getLocale());

		// Edits the hologram's command list in place. Each change saves all holograms and rebuilds
		// the hologram's pages, so the new commands take effect.
		ChatMessageListEdit editor = new ChatMessageListEdit(sender, old.getCommands(), ChatMessageListEdit.ChatEditType.String) {
		    @Override
		    public void onUpdate() {
			plugin.getHologramManager().save();
			old.updatePages();
		    }
		};
		editor.setTopLine(rm);

		editor.print();
		return true;
	    }
	}

	CMIHologram holo = plugin.getHologramManager().getByName(name);
	if (holo != null) {

	    // With a known name and no action, such as "cmi hologram shop", the action becomes info.
	    // Only gui and delete are finished here; every other action goes on to the later branches.
	    if (action == null)
		action = Action.info;
	    switch (action) {
	    case gui:
		plugin.getHologramManager().openGui(player, holo);
		return true;
	    case delete:
		// The first call only shows a clickable prompt. That prompt runs the same command with
		// "-confirmed" appended, which sets confirmed to 1 on the second pass and lets the removal
		// go ahead.
		if (confirmed == 0) {
		    RawMessage rm = new RawMessage();
		    rm.addText(LC.info_ClickToConfirmDelete.getLocale("[name]", holo.getName()));
		    rm.addHover(LC.info_Click.getLocale());
		    rm.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " delete " + holo.getName() + " -confirmed");
		    rm.show(sender);
		    return null;
		}
		plugin.getHologramManager().removeHolo(holo);
		// Shows the refreshed hologram list once the removal is done.
		plugin.performCommand(sender, "cmi hologram");
		return true;
	    default:
		break;
	    }
	}

	if (action != null && action == Action.reload) {
	    plugin.getHologramManager().reload();
	    return true;
	}

	// Operator precedence makes this "(two or more args and the first is edittext or info) or
	// exactly one arg that is not the list action", so any other lone argument is looked up as a
	// hologram name here and returns false when none matches.
	if (args.length >= 2 && (args[0].equalsIgnoreCase("edittext") || args[0].equalsIgnoreCase("info")) || (args.length == 1 && action != Action.list)) {
	    // A single argument is itself the name. Otherwise the name sits in second place, as in
	    // "info shop", so args[1] is used.
	    CMIHologram target = plugin.getHologramManager().getByName(args.length == 1 ? args[0] : args[1]);
	    if (target == null)
		return false;

	    RawMessage rm = new RawMessage();
	    // The link to the settings gui is added only for the short forms of the command, with one
	    // or two arguments.
	    if (args.length == 1 || args.length == 2) {
		rm.addText(CMILC.getIM(this, "gui"));
		rm.addHover(CMILC.getIM(this, "guiHover"));
		rm.addCommand("cmi hologram gui " + target.getName());
	    }

	    if (args.length == 1) {
		args = CMIArray.addFirst(args, "info");
	    }

	    // Ten lines per page. The page change command together with the "-p:" prefix builds
	    // buttons that re-run "cmi hologram info <name> -p:N", which the parsing loop above reads
	    // back as the page.
	    PageInfo pi = new PageInfo(10, target.getLines().size(), page == null ? 1 : page);
	    pi.setPageChangeCommand("cmi " + hologram.class.getSimpleName() + " info " + target.getName());
	    pi.setPageChangeCommandPref("-p:");

	    // Edits target.getLines() directly. After each change, the hologram is reset for all
	    // players and saved, the page total is updated, and a refresh is scheduled 20L later.
	    ChatMessageListEdit cme = new ChatMessageListEdit(sender, target.getLines(), ChatMessageListEdit.ChatEditType.String) {
		@Override
		public void onUpdate() {
		    plugin.getHologramManager().resetHoloForAllPlayers(target);
		    plugin.getHologramManager().save();
		    pi.setTotalEntries(target.getLines().size());

		    CMIScheduler.runTaskLater(plugin, () -> {
			target.refresh();
		    }, 20L);

		}
	    };

	    cme.setPageInfo(pi);

	    cme.setFlatenLines(true);
	    cme.setShortenLines(50);
	    cme.setTopLine(rm);

	    cme.print();

	    return true;
	}

	// Reaching this point with no action, for example with no arguments at all, shows the hologram
	// list.
	if (action == null)
	    action = Action.list;

	switch (action) {
	case update:
	    // The update, editline, addline and deleteLine branches each report a wrong name both when
	    // no name was given and when the hologram or its world cannot be found.
	    if (name == null) {
		LC.info_wrongName.sendMessage(sender);
		return null;
	    }
	    holo = plugin.getHologramManager().getByName(name);
	    if (holo == null || holo.getWorld() == null) {
		LC.info_wrongName.sendMessage(sender);
		return null;
	    }
	    // Access by permission is checked again before update, so viewers who lost or gained
	    // permission are handled.
	    holo.recheckPermissionAccess();
	    holo.update();
	    return true;
	case editline:
	    if (name == null) {
		LC.info_wrongName.sendMessage(sender);
		return null;
	    }
	    Integer index = null;
	    try {
		// Too few arguments also end here, because a missing args[2] throws inside the try and is
		// reported as a request for an integer.
		index = Integer.parseInt(args[2]);
	    } catch (Throwable e) {
		LC.info_UseInteger.sendMessage(sender);
		return null;
	    }
	    // Line numbers are given starting from 1
	    index = index - 1;
	    if (index < 0)
		index = 0;

	    holo = plugin.getHologramManager().getByName(name);

	    if (holo == null || holo.getWorld() == null) {
		LC.info_wrongName.sendMessage(sender);
		return null;
	    }

	    StringBuilder text = new StringBuilder();
	    // Joins everything after the line number with single spaces. For the example above the
	    // text is "New text".
	    for (int i = 3; i < args.length; i++) {
		if (!text.toString().isEmpty())
		    text.append(" ");
		text.append(args[i]);
	    }
	    try {
		// A failure from setLine, such as an index past the end, is also reported as a request for
		// an integer.
		holo.setLine(index, text.toString());
	    } catch (Throwable e) {
		LC.info_UseInteger.sendMessage(sender);
		return null;
	    }
	    holo.refresh();
	    holo.update();
	    plugin.getHologramManager().save();

	    plugin.performCommand(sender, "cmi hologram info " + name);
	    return true;
	case createnew:
	    if (name == null) {
		LC.info_wrongName.sendMessage(sender);
		return null;
	    }
	    if (player == null)
		return false;
	    // Created at the player's eye position, so the console cannot create holograms. On 1.20
	    // and higher the new display method is switched on from the start.
	    holo = new CMIHologram(name, player.getEyeLocation().clone());
	    holo.makePersistent();
	    if (Version.isCurrentEqualOrHigher(Version.v1_20_R1))
		holo.setNewDisplayMethod(true);

	    plugin.getHologramManager().addHologram(holo);
	    plugin.getHologramManager().save();
	    plugin.performCommand(sender, "cmi hologram info " + name);
	    return true;
	case addline:
	    if (name == null) {
		LC.info_wrongName.sendMessage(sender);
		return null;
	    }

	    text = new StringBuilder();
	    // The line text starts right after the name. "addline shop Hello world" adds "Hello
	    // world", and with nothing after the name an empty line is added.
	    for (int i = 2; i < args.length; i++) {
		if (!text.toString().isEmpty())
		    text.append(" ");
		text.append(args[i]);
	    }

	    holo = plugin.getHologramManager().getByName(name);
	    if (holo == null || holo.getWorld() == null) {
		LC.info_wrongName.sendMessage(sender);
		return null;
	    }
	    holo.addLine(text.toString());
	    holo.update();
	    plugin.getHologramManager().save();
	    plugin.performCommand(sender, "cmi hologram info " + name);
	    return true;
	case deleteLine:
	    if (name == null) {
		LC.info_wrongName.sendMessage(sender);
		return null;
	    }
	    index = null;
	    try {
		// The number is passed to removeLine exactly as typed, without the 1-based shift that
		// editline applies.
		index = Integer.parseInt(args[2]);
	    } catch (Throwable e) {
		LC.info_UseInteger.sendMessage(sender);
		return null;
	    }

	    holo = plugin.getHologramManager().getByName(name);
	    if (holo == null || holo.getWorld() == null) {
		LC.info_wrongName.sendMessage(sender);
		return null;
	    }
	    try {
		holo.removeLine(index);
	    } catch (Throwable e) {
		LC.info_UseInteger.sendMessage(sender);
		return null;
	    }
	    holo.refresh();
	    holo.update();
	    plugin.getHologramManager().save();
	    plugin.performCommand(sender, "cmi hologram info " + name);
	    return true;
	case list:
	    // The console has no location, so the first loaded world's origin is used as the reference
	    // point for the order of the list.
	    Location loc = new Location(Bukkit.getWorlds().get(0), 0, 0, 0);
	    if (player != null)
		loc = player.getLocation();
	    List<CMIHologram> configName = plugin.getHologramManager().getHologramsByDistance(loc);
	    // A missing, zero or negative page is treated as page 1.
	    if (page == null || page < 1)
		page = 1;

	    PageInfo pi = new PageInfo(10, configName.size(), page);
	    LC.info_Spliter.sendMessage(sender);
	    // Typing a new value in this editor creates a hologram by running "new <value>" through
	    // this command.
	    ChatMessageObjectEdit cme = new ChatMessageObjectEdit(sender, pi) {
		@Override
		public void newAdd(String newValue) {
		    plugin.performCommand(sender, hologram.class, "new " + newValue);
		}
	    };
	    String lore;
	    for (int i = 0; i < configName.size(); i++) {
		// The loop walks every hologram, but only those that PageInfo accepts for the current page
		// become chat entries.
		if (!pi.isEntryOk())
		    continue;
		CMIHologram one = configName.get(i);

		lore = "";
		// Shows the first line that is not null, or an empty string if there is none.
		for (String string : one.getLines()) {
		    if (string == null)
			continue;
		    lore = string;
		    break;
		}
		// The text is cut before colors are stripped, so color codes count toward the 32
		// characters. A 40-character line becomes its first 32 characters followed by "..".
		if (lore.length() > 32)
		    lore = lore.substring(0, 32) + "..";
		lore = CMIChatColor.stripColor(lore);

		ChatEditorObject x = new ChatEditorObject(CMILC.getIM(this, "listFormat", "[name]", one.getName(), "[extra]", lore)) {
		    @Override
		    public void onDelete() {
			plugin.getHologramManager().removeHolo(one);
			plugin.performCommand(sender, "cmi hologram");
		    }

		    @Override
		    public void onClick() {
			CMI.getInstance().performCommand(sender, "cmi " + hologram.class.getSimpleName() + " info " + one.getName());
		    }
		};
		x.setHover(LC.modify_editSymbolHover.getLocale("[text]", one.getName()));

		cme.addline(x);
	    }
	    cme.print();

	    // The page buttons re-run the list action with the same "-p:" flag that the parser reads.
	    pi.autoPagination(sender, CommandsHandler.getLabel() + " " + hologram.class.getSimpleName() + " list", "-p:");

	    pi = new PageInfo(10, configName.size(), page);

	    return true;
	default:
	    break;
	}

	// Actions that none of the branches above handle end with the creation hint and a null result.
	CMILC.info(this, sender, "howTo");
	return null;
    }
}
