/*
 * Implements the portals admin command. perform first scans the arguments for an action word and
 * flags, then runs one branch that creates, lists, edits, relocates, enables or removes portals
 * held by the portal manager, usually saving portals afterwards. The chat list and the edit menu
 * built by openUI mostly act by issuing follow-up command strings such as "edit <name> remove" or
 * "edit <name> teleport". Those strings land back in perform's edit branch, so that switch is the
 * single place where most of those actions are carried out. In bungee mode a second flow applies:
 * showbungeemsg suggests a bungeeLoc command, and bungeeloc either clears the bungee data locally
 * or forwards the player's position to the source server.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.BungeeCord.BungeeCordServer;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.Portals.CMIPortal;
import com.Quarilor.CMI.Modules.Portals.CuboidArea;
import com.Quarilor.CMI.Modules.Selection.CMISelectionVisualizer;
import com.Quarilor.CMI.Modules.Selection.SelectionManager;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.Chat.ChatEditorObject;
import net.Quarilor.CMILib.Chat.ChatMessageListEdit;
import net.Quarilor.CMILib.Chat.ChatMessageListEdit.ChatEditType;
import net.Quarilor.CMILib.Chat.ChatMessageObjectEdit;
import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.Effects.CMIEffectManager.CMIParticle;
import net.Quarilor.CMILib.Effects.CMIEffectPicker;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager.GUIClickType;
import net.Quarilor.CMILib.GUI.GUIManager.GUIRows;
import net.Quarilor.CMILib.GUI.GUIManager.InvType;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The simple class name "portals" is the subcommand word used when this class builds its own
 * follow-up commands, so renaming the class changes every generated command string.
 */
public class portals implements Cmd {

    /**
     * Words that select a branch in perform, matched without regard to case. An action with no
     * dedicated branch, such as commands, falls through to the command-list editor at the end of
     * perform when a portal name follows it.
     */
    private enum Action {
	edit,
	showbungeemsg,
	bungeeloc,
	createnew,
	commands,
	list,
	nearest,
	moveup,
	movedown,
	add,
	remove,
	forceupdate,
	setlocation,
	enabled;

	/**
	 * "new" cannot be an enum constant because it is a Java keyword, so it is mapped to createnew
	 * by hand. Other words match constant names ignoring case, so "bungeeLoc" gives bungeeloc. An
	 * unknown word gives null, which leaves the caller's scan looking at later arguments.
	 */
	public static Action getByName(String name) {
	    if (name.equalsIgnoreCase("new"))
		return createnew;
	    for (Action one : Action.values()) {
		if (one.name().equalsIgnoreCase(name))
		    return one;
	    }
	    return null;
	}
    }

    /**
     * Supplies the default text for the message keys this class looks up through CMILC.info and
     * CMILC.getIM. Bracketed tokens such as [portalName] or [state] are the placeholders those
     * calls fill in from their name/value pairs.
     */
    @Override
    public void getExtra(ConfigReader c) {
	c.get("collides", "{gcw}Collides with {gcs}[portalName] {gcw}portal");
	c.get("exist", "{gcw}Portal with this name already exist");
	c.get("notExist", "{gcw}Portal with this name doesn't exist");
	c.get("locationSet", "{gcp}Portal location set to your position for {gcs}[portalName]");
	c.get("removed", "{gcp}Portal {gcs}[portalName] {gcp}removed");
	c.get("click", "{gcp}Click to set tp location for {gcs}[portalName] {gcp}to your current position");
	c.get("bungeeSet", "{gcp}Travel to position and click on this message to set teleport location");
	c.get("bungeeSetConfirmed", "{gcp}Bungee portal ({gcs}[portal]{gcp}) location set from {gcs}[sourceServer] {gcp}server to {gcp}[location]");
	c.get("bungeeSetEmpty", "{gcp}Initiated portal location set at {gcs}[serverName] {gcp}server, but no one is online in this server. This action will not complete until some one joins it");
	c.get("List", "{gcp}[color][portalName]");
	c.get("redefine", "{gcp}Redefine area from current selection");
	c.get("particles", "{gcp}Particles: {gcs}[state]");
	c.get("particleType", "{gcp}Particle type: {gcs}[type]");
	c.get("particleAmount", "{gcp}Particle amount: {gcs}[amount]");
	c.get("particleOrigin", "{gcp}Particle origin: {gcs}[value]");
	c.get("particlePercent", "{gcp}Percentage of sides shrinked particles: {gcs}[amount]%");
	c.get("activationRange", "{gcp}Activation range: {gcs}[amount]");
	c.get("particlePermission", "{gcp}Show particles without permission: {gcs}[state]");
	c.get("bungeeTeleport", "{gcp}Teleport to exact bungee location: [state]");
	c.get("requiresPermission", "{gcp}Requires {gcs}[perm] {gcp}permission to use: [state]");
	c.get("kickBack", "{gcp}Prevent enter without permission: [state]");
	c.get("informPermission", "{gcp}Inform on missing permission: [state]");
	c.get("cancelWarmup", "{gcp}Cancel command warmup on leave: [state]");
	c.get("teleportToLocation", "{gcp}Teleport to portal location");
	c.get("teleportToTarget", "{gcp}Teleport to portal target location");
	c.get("performCommandsWithoutTp", "{gcp}Perform commands without valid teleport location");
	c.get("editCommands", "{gcp}Edit portal commands");
	c.get("setTeleportLocation", "{gcp}Set teleport location");
	c.get("setSafeLocation", "{gcp}Set safe outside location");
	c.get("save", "{gcp}Save changes to file");
	c.get("removePortal", "{gcp}REMOVE PORTAL");
	c.get("cantUsePortal", "{gcw}You can't use this portal");
    }

    /**
     * perform returns false for a missing or malformed argument or an unknown portal in the short
     * branches, null after it has already sent its own error message, and true otherwise,
     * including for edit keywords that match no case.
     */
    @Override
    @CAnnotation(priority = 125,
	info = "Set portals",
	args = "(new/nearest/forceupdate/setlocation/enabled) (portalName) (world:x:y:z:yaw:pitch)",
	multiTab = {"new,nearest", "forceupdate,setlocation,edit,commands [portals]", "enabled [allportals] true,false"},
	explanation = {},
	regVar = -666,
	consoleVar = {
		      2,
		      3,
		      4},
	modules = "portals",
	others = false
    )
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {
	// player stays null for console senders, and branches that need a position or a menu check for
	// it. The final copy is needed because p is reassigned, and the anonymous classes and lambdas
	// below can only capture a final or effectively final variable.
	Player p = null;
	if (sender instanceof Player)
	    p = (Player) sender;
	final Player player = p;

	Integer page = null;
	Action action = null;
	boolean confirmed = false;
	// Scans every argument. The first "-p:N" that parses sets the page, "-confirmed" sets a flag,
	// and the first other token that names an action sets the action, wherever it appears. For
	// example, "edit spawn -p:2" gives action edit and page 2. A "-p:x" that fails to parse is
	// then tried as an action name. The flags still count in args.length and the positional reads
	// of args[1] to args[3] below.
	for (String one : args) {
	    if (one.startsWith("-p:") && page == null) {
		try {
		    page = Integer.parseInt(one.substring("-p:".length()));
		    continue;
		} catch (Exception e) {
		}
	    } else if (one.startsWith("-confirmed")) {
		confirmed = true;
		continue;
	    }
	    if (action == null)
		action = Action.getByName(one);
	}

	// With no arguments at all, these defaults give page 1 of the list.
	if (page == null)
	    page = 1;

	if (action == null)
	    action = Action.list;

	// Takes the portal name from args[1]. An unknown name returns false without any message.
	if (action.equals(Action.forceupdate)) {
	    if (args.length < 2)
		return false;
	    CMIPortal portal = plugin.getPortalManager().getByName(args[1]);
	    if (portal == null)
		return false;
	    plugin.getPortalManager().forceUpdate(portal);
	    return true;
	}

	// Works from the console too. args[2] is parsed by CMILocation.fromString in the
	// world:x:y:z:yaw:pitch form shown in the annotation, and an unparsable or invalid location
	// sends the incorrect-location message and returns null.
	if (action.equals(Action.setlocation)) {
	    if (args.length < 3)
		return false;
	    CMIPortal portal = plugin.getPortalManager().getByName(args[1]);
	    if (portal == null)
		return false;

	    CMILocation loc = CMILocation.fromString(args[2]);
	    if (loc != null && loc.isValid()) {
		portal.setTpLoc(loc);
		CMILC.info(this, sender, "locationSet", "[portalName]", portal.getName());
		plugin.getPortalManager().savePortals();
		return true;
	    }
	    LC.info_IncorrectLocation.sendMessage(sender);
	    return null;
	}

	// Accepts only "true" or "false", ignoring case. Any other word returns false, unlike the edit
	// switch's "enabled" case, which takes any text through parseBoolean.
	if (action.equals(Action.enabled)) {
	    if (args.length < 3)
		return false;
	    CMIPortal portal = plugin.getPortalManager().getByName(args[1]);
	    if (portal == null)
		return false;

	    Boolean state = null;

	    if (args[2].equalsIgnoreCase("true"))
		state = true;
	    else if (args[2].equalsIgnoreCase("false"))
		state = false;

	    if (state == null)
		return false;

	    portal.setEnabled(state);
	    if (state)
		LC.info_variables_Enabled.sendMessage(sender);
	    else
		LC.info_variables_Disabled.sendMessage(sender);
	    plugin.getPortalManager().savePortals();
	    return true;
	}

	// Portals are ordered by distance from the player. The console passes a null location.
	if (action.equals(Action.list)) {
	    LC.info_Spliter.sendMessage(sender);

	    List<CMIPortal> list = plugin.getPortalManager().getPortalsByDistance(player == null ? null : player.getLocation());

	    // pi is built from the total portal count and the requested page. The loop asks it, entry
	    // by entry and in list order, whether to stop or to skip an entry.
	    PageInfo pi = new PageInfo(10, list.size(), page);

	    // Adding a line through the chat editor re-runs this command as "new <line>", so creation
	    // still passes the selection, collision and duplicate-name checks in the createnew branch.
	    ChatMessageObjectEdit lmEdit = new ChatMessageObjectEdit(sender, pi) {
		@Override
		public void newAdd(String Line) {
		    CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " " + portals.class.getSimpleName() + " new " + Line);
		};
	    };
	    for (CMIPortal one : list) {
		if (pi.isBreak())
		    break;
		if (!pi.isEntryOk())
		    continue;

		// The hover shows the area's low and high block corners. It adds a line for each of these
		// that is set: commands without a teleport location, a required permission (built from the
		// lowercased portal name) and kick-back.
		List<String> hover = new ArrayList<String>();
		hover.add(LC.Selection_Area.getLocale("[world]", one.getWorldName(),
		    "[x1]", one.getArea().getLowPoint().getBlockX(), "[y1]", one.getArea().getLowPoint().getBlockY(), "[z1]", one.getArea().getLowPoint().getBlockZ(),
		    "[x2]", one.getArea().getHighPoint().getBlockX(), "[y2]", one.getArea().getHighPoint().getBlockY(), "[z2]", one.getArea().getHighPoint().getBlockZ()));
		if (one.getPerformCommandsWithoutTp()) {
		    hover.add(CMILC.getIM(this, "performCommandsWithoutTp"));
		}
		if (one.isRequiresPermission()) {
		    hover.add(CMILC.getIM("portals", "requiresPermission", "[state]", true, "[perm]",
			PermissionsManager.CMIPerm.command_portal_$1.getPermission(one.getName().toLowerCase())));
		}
		if (one.isKickBack()) {
		    hover.add(CMILC.getIM("portals", "kickBack", "[state]", true));
		}

		// The entry colour follows the enabled state. Deleting runs "edit <name> remove", and
		// clicking runs "edit <name>", which opens the menu for a player because that form has
		// exactly two arguments.
		ChatEditorObject ce = new ChatEditorObject(CMILC.getIM(this, "List",
		    "[color]", one.isEnabled() ? LC.modify_enabledColor.getLocale() : LC.modify_disabledColor.getLocale(),
		    "[number]", pi.getPositionForOutput(),
		    "[portalName]", one.getName())) {

		    @Override
		    public void onDelete() {
			CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " " + portals.class.getSimpleName() + " edit " + one.getName() + " remove");
		    }

		    @Override
		    public void onClick() {
			CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " " + portals.class.getSimpleName() + " edit " + one.getName());
		    }
		};
		ce.setHover(hover);
		lmEdit.addline(ce);
	    }
	    lmEdit.print();
	    // The "-p:" prefix given here must match the prefix the argument scan at the top of
	    // perform looks for. Otherwise page links would not be recognised.
	    pi.autoPagination(sender, CommandsHandler.getLabel() + " " + getClass().getSimpleName(), "-p:");
	    return true;
	}

	// Opens the edit menu for the first portal in the distance-sorted list. It falls back to the
	// list when no portals exist.
	if (action.equals(Action.nearest)) {
	    List<CMIPortal> list = plugin.getPortalManager().getPortalsByDistance(player == null ? null : player.getLocation());

	    String portalName = list.isEmpty() ? null : list.get(0).getName();
	    if (portalName != null)
		plugin.performCommand(sender, "cmi " + getClass().getSimpleName() + " edit " + portalName);
	    else
		plugin.performCommand(sender, "cmi " + getClass().getSimpleName() + " list");
	    return true;
	}

	// Needs a name in args[1] and a player, because the area comes from that player's cuboid
	// selection. Without a name, "new" alone reaches none of the later branches and returns true
	// with no output.
	if (action.equals(Action.createnew) && args.length > 1) {
	    if (player == null)
		return false;
	    CMISelectionVisualizer selection = SelectionManager.getPlayerSelection(player);

	    if (selection.getSelectedCuboid() != null && selection.getSelectedCuboid().valid()) {
		CuboidArea area = new CuboidArea(selection.getSelectedCuboid().getWorld(), selection.getSelectedCuboid().getLowPoint(), selection
		    .getSelectedCuboid().getHighPoint());

		if (area != null && area.valid()) {
		    CuboidArea clone = area.clone();

		    // Collision is checked before the name, so a new area that overlaps another portal
		    // reports "collides" even when the name is also taken.
		    CMIPortal portal = plugin.getPortalManager().collidesWithPortal(clone);
		    if (portal != null) {
			CMILC.info(this, sender, "collides", "[portalName]", portal.getName());
			return null;
		    }

		    if (plugin.getPortalManager().getByName(args[1]) != null) {
			CMILC.info(this, sender, "exist");
			return null;
		    }

		    CMIPortal newportal = new CMIPortal();
		    newportal.setArea(clone, true);
		    newportal.setName(args[1]);
		    newportal.setWorld(clone.getWorld());

		    // The portal is added before the location prompt is shown. On a bungee network the
		    // message suggests "bungeeLoc <name> bungee:<this server>". Otherwise clicking the
		    // message runs "edit <name> location true", and the edit menu opens right away.
		    plugin.getPortalManager().addPortal(newportal);
		    if (plugin.getBungeeCordManager().isBungeeCord()) {
			RawMessage rm = new RawMessage();
			rm.addText(CMILC.getIM(this, "bungeeSet")).addHover("&e" + plugin.getBungeeCordManager().getThisServerName() + ": {gcs}" + newportal.getName())
			    .addSuggestion("/" + CommandsHandler.getLabel() + " " + portals.class.getSimpleName() + " bungeeLoc " + newportal.getName() + " bungee:"
				+ plugin.getBungeeCordManager().getThisServerNameOneWord());
			rm.show(sender);
		    } else {
			RawMessage rm = new RawMessage();
			rm.addText(CMILC.getIM(this, "click", "[portalName]", newportal.getName())).addHover(LC.info_Click)
			    .addCommand("cmi portals edit " + newportal.getName() + " location true");
			rm.show(sender);
			plugin.performCommand(sender, "cmi " + getClass().getSimpleName() + " edit " + newportal.getName());
		    }

		    // Visualizers are refreshed and portals saved only after the portal is registered, so
		    // the new area shows and persists.
		    plugin.getPortalManager().handlePortalVisualizerUpdates();
		    plugin.getPortalManager().savePortals();
		    return true;
		}
	    }
	    // Reached when the selection is missing or invalid. The message names the configured
	    // selection tool.
	    LC.Selection_SelectPoints.sendMessage(sender, "[tool]", CMI.getInstance().getConfigManager().getSelectionTool().getRealName());
	    return null;
	}

	// With only a name, a player gets the menu. A console sender skips this branch and falls
	// through to the command-list editor at the end.
	if (args.length == 2 && action.equals(Action.edit) && player != null) {
	    CMIPortal portal = plugin.getPortalManager().getByName(args[1]);
	    return openUI(player, portal);
	}

	// Re-sends the bungee prompt from portal creation for an existing name, and also sets chat
	// insertion text. The menu's teleport-location button uses this action on left click in bungee
	// mode.
	if (args.length == 2 && action.equals(Action.showbungeemsg)) {

	    String portalName = args[1];

	    RawMessage rm = new RawMessage();
	    rm.addText(CMILC.getIM(this, "bungeeSet")).addHover("&e" + plugin.getBungeeCordManager().getThisServerName() + ": {gcs}" + portalName)
		.addSuggestion("/" + CommandsHandler.getLabel() + " " + portals.class.getSimpleName() + " bungeeLoc " + portalName + " bungee:"
		    + plugin.getBungeeCordManager().getThisServerNameOneWord())
		.addInsertion("/cmi portals bungeeLoc " + portalName + " bungee:" + plugin.getBungeeCordManager().getThisServerNameOneWord());
	    rm.show(sender);
	    return true;
	}

	// args[2] must start with "bungee:". The prefix length is cut off without checking its text
	// (a shorter argument returns false), and the rest is the server that owns the portal.
	if (args.length == 3 && action.equals(Action.bungeeloc) && player != null) {
	    if (args[2].length() < "bungee:".length())
		return false;

	    // The work is deferred through the scheduler by 5L, and perform returns true at once. The
	    // result therefore says nothing about whether the location was actually sent.
	    CMIScheduler.runTaskLater(plugin, () -> {
		String sourceServer = args[2].substring("bungee:".length(), args[2].length());
		String portalName = args[1];

		// When the named server is this one, for example "bungee:lobby" on the server whose
		// one-word name is "lobby", bungee data is cleared and the player's current position
		// becomes the local teleport location through the edit location branch.
		if (sourceServer.equalsIgnoreCase(CMI.getInstance().getBungeeCordManager().getThisServerNameOneWord())) {
		    CMIPortal portal = CMI.getInstance().getPortalManager().getByName(args[1]);
		    if (portal != null) {
			portal.setBungeeLocation(null);
			portal.setBungeeServer(null);
		    }
		    CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " portals edit " + args[1] + " location true");
		    return;
		}

		// For another server the location is sent only if that server is known, and an unknown
		// name does nothing. After server.update(), a player count of zero or less adds the
		// bungeeSetEmpty warning.
		BungeeCordServer server = plugin.getBungeeCordManager().getServer(sourceServer);
		if (server != null) {
		    server.update();
		    CMI.getInstance().getBungeeCordManager().sendPortalSetLocationToBungee(sender.getName(), sourceServer, portalName, player.getLocation());
		    if (server.getCurrentPlayers() <= 0) {
			CMILC.info(portals.class.getSimpleName(), sender, "bungeeSetEmpty", "[serverName]", sourceServer, "[portal]", portalName);
		    }
		}

		return;
	    }, 5L);
	    return true;
	}

	// Edit keywords sit in args[2], and most take a value in args[3]. With only three arguments,
	// the cases that read args[3] hit the missing index inside their try block, print the stack
	// trace and return false.
	if ((args.length == 4 || args.length == 3) && action.equals(Action.edit)) {
	    CMIPortal portal = plugin.getPortalManager().getByName(args[1]);
	    if (portal == null) {
		CMILC.info(this, sender, "notExist");
		return true;
	    }

	    boolean state;
	    switch (args[2].toLowerCase()) {

	    // Sets the percentage from args[3]. A non-number returns false, leaving the portal
	    // unchanged.
	    case "particlefade":
		Integer pt = portal.getPercentToHide();
		try {
		    pt = Integer.parseInt(args[3]);
		} catch (Exception e) {
		    e.printStackTrace();
		    return false;
		}
		portal.setPercentToHide(pt);
		plugin.getPortalManager().savePortals();
		break;
	    // Steps to the next or previous particle. A null result leaves the effect as it is, and
	    // these cases do not save.
	    case "nextparticle":
		CMIParticle np = portal.getCMIEffect().getParticle().getNextPartcileEffect();
		if (np != null)
		    portal.setEffect(np);
		break;
	    case "prevparticle":
		CMIParticle pp = portal.getCMIEffect().getParticle().getPrevParticleEffect();
		if (pp != null)
		    portal.setEffect(pp);
		break;
	    case "particleamount":
		Integer pa = portal.getParticleAmount();
		try {
		    pa = Integer.parseInt(args[3]);
		} catch (Exception e) {
		    e.printStackTrace();
		    return false;
		}
		portal.setParticleAmount(pa);
		plugin.getPortalManager().savePortals();
		break;
	    // Boolean.parseBoolean never throws and yields true only for "true" ignoring case, so
	    // "yes" turns particles off.
	    case "particles":
		state = false;
		try {
		    state = Boolean.parseBoolean(args[3]);
		} catch (Exception e) {
		    e.printStackTrace();
		    return false;
		}
		portal.setShowParticles(state);
		plugin.getPortalManager().savePortals();
		break;
	    // After the range changes, chunks for all portals are recalculated before saving, as the
	    // menu's range button also does.
	    case "activationrange":
		Integer range = portal.getParticleAmount();
		try {
		    range = Integer.parseInt(args[3]);
		} catch (Exception e) {
		    e.printStackTrace();
		    return false;
		}
		portal.setActivationRange(range);
		plugin.getPortalManager().recalculateChunks();
		plugin.getPortalManager().savePortals();
		break;
	    case "enabled":
		state = false;
		try {
		    state = Boolean.parseBoolean(args[3]);
		} catch (Exception e) {
		    e.printStackTrace();
		    return false;
		}
		portal.setEnabled(state);
		plugin.getPortalManager().savePortals();
		break;
	    // Closes the player's menu before removal, then refreshes visualizers, saves and prints
	    // the list so the removed portal is gone from the output.
	    case "remove":
		CMIUser.closeInventory(player);
		plugin.getPortalManager().removePortal(portal);
		CMILC.info(this, sender, "removed", "[portalName]", portal.getName());
		plugin.getPortalManager().handlePortalVisualizerUpdates();
		plugin.getPortalManager().savePortals();
		plugin.performCommand(sender, "cmi " + getClass().getSimpleName() + " list");
		return true;
	    case "save":
		plugin.getPortalManager().savePortals();
		break;
	    // Teleports to the portal's target location. teleportPlayer returns a future, so the menu
	    // closes only when thenAccept sees success, and a failure shows its feedback instead. A
	    // null target does nothing.
	    case "teleport":
		if (player == null)
		    return false;
		Location tpLoc = portal.getTpLoc();

		if (tpLoc != null)
		    plugin.getTeleportHandler().teleportPlayer(player, tpLoc, CMITeleportType.Portal).thenAccept(v -> {
			if (!v.isSuccess()) {
			    v.showFeedbackMessage(sender, player);
			    return;
			}
			CMIUser.closeInventory(player);
		    });
		break;
	    // Same flow as teleport, but the destination is a free spot the area finds outside itself.
	    case "teleportoutside":
		if (player == null)
		    return false;
		Location tpLoc2 = portal.getArea().getOutsideFreeLoc();

		if (tpLoc2 != null)
		    plugin.getTeleportHandler().teleportPlayer(player, tpLoc2, CMITeleportType.Portal).thenAccept(v -> {
			if (!v.isSuccess()) {
			    v.showFeedbackMessage(sender, player);
			    return;
			}
			CMIUser.closeInventory(player);
		    });
		break;
	    // Rebuilds the area from the current selection. Only this portal's chunks are
	    // recalculated, then visualizers refresh and portals are saved.
	    case "redefine":
		CMISelectionVisualizer selection = SelectionManager.getPlayerSelection((Player) sender);
		if (selection.getSelectedCuboid() == null) {
		    LC.Selection_SelectPoints.sendMessage(sender, "[tool]", CMI.getInstance().getConfigManager().getSelectionTool().getRealName());
		    return true;
		}
		CuboidArea area = new CuboidArea(selection.getSelectedCuboid().getWorld(), selection.getSelectedCuboid().getLowPoint(), selection.getSelectedCuboid()
		    .getHighPoint());

		if (area != null && area.valid()) {
		    portal.setArea(area.clone(), false);
		    plugin.getPortalManager().recalculateChunks(portal);
		    plugin.getPortalManager().handlePortalVisualizerUpdates();
		    plugin.getPortalManager().savePortals();
		} else {
		    LC.Selection_SelectPoints.sendMessage(sender, "[tool]", CMI.getInstance().getConfigManager().getSelectionTool().getRealName());
		    return true;
		}
		break;
	    case "performcommands":
		state = false;
		try {
		    state = Boolean.parseBoolean(args[3]);
		} catch (Exception e) {
		    e.printStackTrace();
		    return false;
		}
		portal.setPerformCommandsWithoutTp(state);
		plugin.getPortalManager().savePortals();
		break;
	    // true sets the target to the player's position, and false clears it. The value is parsed
	    // before the player check, so a console sender with a valid value still returns false.
	    case "location":
		state = false;
		try {
		    state = Boolean.parseBoolean(args[3]);
		} catch (Exception e) {
		    e.printStackTrace();
		    return false;
		}
		if (player == null)
		    return false;
		if (state) {
		    portal.setTpLoc(player.getLocation());
		    CMILC.info(this, sender, "locationSet", "[portalName]", portal.getName());
		} else {
		    portal.setTpLoc(null);
		}
		// disabling bungee location since normal location was set
		portal.setBungeeLocation(null);
		portal.setBungeeServer(null);
		plugin.getPortalManager().savePortals();
		break;
	    // Sets or clears the safe outside location like the location case, but leaves the bungee
	    // fields untouched.
	    case "safelocation":
		state = false;
		try {
		    state = Boolean.parseBoolean(args[3]);
		} catch (Exception e) {
		    e.printStackTrace();
		    return false;
		}
		if (player == null)
		    return false;
		if (state) {
		    portal.setSafeLoc(player.getLocation());
		    CMILC.info(this, sender, "locationSet", "[portalName]", portal.getName());
		} else {
		    portal.setSafeLoc(null);
		}
		plugin.getPortalManager().savePortals();
		break;
	    }
	    return true;
	}

	// Catch-all for a portal name with no branch above, such as "commands <name>". It opens a chat
	// editor on the portal's command list, and each edit saves portals.
	if (args.length > 1) {
	    CMIPortal portal = plugin.getPortalManager().getByName(args[1]);
	    if (portal == null) {
		CMILC.info(this, sender, "notExist");
		return null;
	    }

	    new ChatMessageListEdit(player, portal.getCommands(), ChatEditType.String) {
		@Override
		public void onUpdate() {
		    CMI.getInstance().getPortalManager().savePortals();
		}
	    }.print();
	}

	return true;
    }

    /**
     * Builds and opens the six-row edit menu. An unknown portal gets "notExist" and null. Toggle
     * buttons change the portal object directly, then call updateLooks and update to redraw
     * themselves. Slots 39, 40, 41 and 45 save on every click, while the rest rely on the save in
     * onClose.
     */
    private Boolean openUI(Player player, CMIPortal portal) {

	final CMI plugin = CMI.getInstance();

	if (portal == null) {
	    CMILC.info(this, player, "notExist");
	    return null;
	}

	CMIGui gi = new CMIGui(player) {

	    @Override
	    public void onClose() {
		plugin.getPortalManager().savePortals();
	    }
	};

	gi.setTitle("&8" + portal.getName());

	gi.addLock(InvType.Gui);
	gi.addLock(InvType.Main);
	gi.setInvSize(GUIRows.r6);

	// Slot 0 flips enabled, shown as green or red wool.
	gi.addButton(new CMIGuiButton(0, portal.isEnabled() ? CMIMaterial.GREEN_WOOL : CMIMaterial.RED_WOOL,
	    portal.isEnabled() ? LC.info_variables_Enabled.getLocale() : LC.info_variables_Disabled.getLocale()) {

	    @Override
	    public void click(GUIClickType click) {
		portal.setEnabled(!portal.isEnabled());
		updateLooks();
		update();

	    }

	    @Override
	    public void updateLooks() {
		setItem(portal.isEnabled() ? CMIMaterial.GREEN_WOOL.newItemStack() : CMIMaterial.RED_WOOL.newItemStack());
		setName(portal.isEnabled() ? LC.info_variables_Enabled.getLocale() : LC.info_variables_Disabled.getLocale());
	    }

	});

	// Slot 2 flips particle display.
	gi.addButton(new CMIGuiButton(2, portal.isShowParticles() ? CMIMaterial.GREEN_WOOL : CMIMaterial.RED_WOOL,
	    CMILC.getIM(this, "particles", "[state]", portal.isShowParticles() ? LC.info_variables_Enabled.getLocale() : LC.info_variables_Disabled.getLocale())) {

	    @Override
	    public void click(GUIClickType click) {
		portal.setShowParticles(!portal.isShowParticles());
		updateLooks();
		update();
	    }

	    @Override
	    public void updateLooks() {
		setItem(portal.isShowParticles() ? CMIMaterial.GREEN_WOOL.newItemStack() : CMIMaterial.RED_WOOL.newItemStack());
		setName(CMILC.getIM(portals.class, "particles", "[state]",
		    portal.isShowParticles() ? LC.info_variables_Enabled.getLocale() : LC.info_variables_Disabled.getLocale()));
	    }
	});

	// Opens the effect picker on the portal's effect. Each picker update copies the effect back
	// into the portal, closing the picker saves, and the back button calls openUI again to build a
	// fresh menu.
	gi.addButton(new CMIGuiButton(3, portal.getCMIEffect().getParticle().getIcon(),
	    CMILC.getIM(this, "particleType", "[type]", portal.getCMIEffect().getParticle().getName())) {

	    @Override
	    public void click(GUIClickType click) {
		CMIEffectPicker cp = new CMIEffectPicker(player, portal.getCMIEffect()) {

		    @Override
		    public void onGoingBack() {
			openUI(player, portal);
		    }

		    @Override
		    public void onUIClose() {
			plugin.getPortalManager().savePortals();
		    }

		    @Override
		    public void onSerializeClick() {
		    }

		    @Override
		    public void onUpdate() {
			portal.setCMIEffect(this.getEffect());
		    }
		};
		cp.setShowBackButton(true);
		cp.open();
	    }

	    @Override
	    public void updateLooks() {
		setItem(CMIMaterial.get(portal.getCMIEffect().getParticle().getIcon()).newItemStack());
		setName(
		    CMILC.getIM(portals.class, "particleType", "[type]", portal.getCMIEffect().getParticle().getName()));
	    }
	});

	// Left adds 1, shift-left adds 10, right subtracts 1 and shift-right subtracts 10. For
	// example, 5 with shift-right becomes -5, since this code applies no bound. Any other click
	// type adds 0 but still redraws.
	gi.addButton(new CMIGuiButton(4, CMIMaterial.BLACK_WOOL, CMILC.getIM(this, "particleAmount", "[amount]", portal.getParticleAmount())) {

	    @Override
	    public void click(GUIClickType click) {

		int amount = 0;
		switch (click) {
		case Left:
		    amount = 1;
		    break;
		case LeftShift:
		    amount = 10;
		    break;
		case Right:
		    amount = -1;
		    break;
		case RightShift:
		    amount = -10;
		    break;
		default:
		    break;
		}

		portal.setParticleAmount(portal.getParticleAmount() + amount);
		updateLooks();
		update();
	    }

	    @Override
	    public void updateLooks() {
		setName(CMILC.getIM(portals.class, "particleAmount", "[amount]", portal.getParticleAmount()));
	    }
	});

	// Same click deltas as the particle amount button, applied to the hide percentage.
	gi.addButton(new CMIGuiButton(5, CMIMaterial.BROWN_WOOL, CMILC.getIM(this, "particlePercent", "[amount]", portal.getPercentToHide())) {

	    @Override
	    public void click(GUIClickType click) {

		int amount = 0;
		switch (click) {
		case Left:
		    amount = 1;
		    break;
		case LeftShift:
		    amount = 10;
		    break;
		case Right:
		    amount = -1;
		    break;
		case RightShift:
		    amount = -10;
		    break;
		default:
		    break;
		}

		portal.setPercentToHide(portal.getPercentToHide() + amount);
		updateLooks();
		update();
	    }

	    @Override
	    public void updateLooks() {
		setName(CMILC.getIM(portals.class, "particlePercent", "[amount]", portal.getPercentToHide()));
	    }
	});

	// Each click moves the particle origin to the next value from getNext.
	gi.addButton(new CMIGuiButton(14, CMIMaterial.PINK_WOOL, CMILC.getIM(this, "particleOrigin", "[value]", portal.getParticleOrigin())) {

	    @Override
	    public void click(GUIClickType click) {

		portal.setParticleOrigin(portal.getParticleOrigin().getNext());
		updateLooks();
		update();
	    }

	    @Override
	    public void updateLooks() {
		setName(CMILC.getIM(portals.class, "particleOrigin", "[value]", portal.getParticleOrigin()));
	    }
	});

	// Same click deltas, applied to the activation range. Chunks for all portals are recalculated
	// on every click, before the redraw.
	gi.addButton(new CMIGuiButton(6, CMIMaterial.COMPASS, CMILC.getIM(this, "activationRange", "[amount]", portal.getActivationRange())) {

	    @Override
	    public void click(GUIClickType click) {

		int amount = 0;
		switch (click) {
		case Left:
		    amount = 1;
		    break;
		case LeftShift:
		    amount = 10;
		    break;
		case Right:
		    amount = -1;
		    break;
		case RightShift:
		    amount = -10;
		    break;
		default:
		    break;
		}

		portal.setActivationRange(portal.getActivationRange() + amount);
		plugin.getPortalManager().recalculateChunks();
		updateLooks();
		update();
	    }

	    @Override
	    public void updateLooks() {
		setName(CMILC.getIM(portals.class, "activationRange", "[amount]", portal.getActivationRange()));
	    }
	});

	// Flips whether particles depend on permission. It then clears each online player's
	// near-portal and last-in-range tracking so the visualizers recompute. Green wool means
	// particles show without permission.
	gi.addButton(new CMIGuiButton(7) {

	    @Override
	    public void click(GUIClickType click) {
		portal.setParticlesByPermission(
		    !portal.isParticlesByPermission());

		for (Player one : Bukkit.getOnlinePlayers()) {
		    plugin.getPortalManager().removeNearPortal(one.getUniqueId(), portal);
		    plugin.getPortalManager().removeLastPortalInRange(one.getUniqueId());
		    plugin.getPortalManager().handlePortalVisualizerUpdates();
		}

		updateLooks();
		update();
	    }

	    @Override
	    public void updateLooks() {
		setItem(!portal.isParticlesByPermission() ? CMIMaterial.GREEN_WOOL.newItemStack() : CMIMaterial.PINK_WOOL.newItemStack());
		setName(CMILC.getIM(portals.class.getSimpleName(), "particlePermission", "[state]", !portal.isParticlesByPermission()));
		addLore("{gcs}" + PermissionsManager.CMIPerm.command_portal_$1.getPermission(portal.getName()));
	    }
	});

	// Shown only once a bungee server is recorded. Its click flips exact-location teleporting
	// without saving, so the change persists when the menu closes.
	if (portal.getBungeeServer() != null) {
	    CMIGuiButton b = new CMIGuiButton(38, portal.isToExactBungeeLocation() ? CMIMaterial.GREEN_WOOL : CMIMaterial.RED_WOOL,
		CMILC.getIM(this, "bungeeTeleport", "[state]", portal.isToExactBungeeLocation())) {

		@Override
		public void click(GUIClickType click) {
		    portal.setToExactBungeeLocation(!portal.isToExactBungeeLocation());
		}

	    };

	    b.addCommand("cmi portals edit " + portal.getName());
	    gi.addButton(b);
	}

	gi.addButton(new CMIGuiButton(27, portal.getPerformCommandsWithoutTp() ? CMIMaterial.GREEN_WOOL : CMIMaterial.RED_WOOL,
	    CMILC.getIM(this, "performCommandsWithoutTp")) {

	    @Override
	    public void click(GUIClickType click) {
		portal.setPerformCommandsWithoutTp(!portal.getPerformCommandsWithoutTp());
		updateLooks();
		update();
	    }

	    @Override
	    public void updateLooks() {
		setItem(portal.getPerformCommandsWithoutTp() ? CMIMaterial.GREEN_WOOL.newItemStack() : CMIMaterial.RED_WOOL.newItemStack());
		setName(CMILC.getIM(portals.class, "performCommandsWithoutTp"));
	    }
	});

	// Closes the menu and runs "commands <name>", which reaches the command-list editor at the end
	// of perform.
	CMIGuiButton b = new CMIGuiButton(36, CMIMaterial.ENCHANTED_BOOK, CMILC.getIM(this, "editCommands"));
	b.addCommand("cmi portals commands " + portal.getName());
	b.setCloseInv(true);
	gi.addButton(b);

	// Slots 45, 39, 40 and 41 each flip one flag, redraw through update(gi) and save immediately.
	gi.addButton(new CMIGuiButton(45, CMIMaterial.ACACIA_DOOR, CMILC.getIM(this, "cancelWarmup", "[state]", portal.isCancelCmdWarmup())) {

	    @Override
	    public void click(GUIClickType click) {
		portal.setCancelCmdWarmup(
		    !portal.isCancelCmdWarmup());
		updateLooks();
		update(gi);
		plugin.getPortalManager().savePortals();
	    }

	    @Override
	    public void updateLooks() {
		setName(CMILC.getIM("portals", "cancelWarmup", "[state]", portal.isCancelCmdWarmup()));
	    }

	});

	gi.addButton(new CMIGuiButton(39) {

	    @Override
	    public void click(GUIClickType click) {
		portal.setRequiresPermission(
		    !portal.isRequiresPermission());
		updateLooks();
		update(gi);
		plugin.getPortalManager().savePortals();
	    }

	    @Override
	    public void updateLooks() {
		setItem(portal.isRequiresPermission() ? CMIMaterial.GREEN_WOOL.newItemStack() : CMIMaterial.RED_WOOL.newItemStack());
		setName(CMILC.getIM("portals", "requiresPermission", "[state]", portal.isRequiresPermission(), "[perm]",
		    PermissionsManager.CMIPerm.command_portal_$1.getPermission(portal.getName().toLowerCase())));
	    }

	});

	gi.addButton(new CMIGuiButton(40) {

	    @Override
	    public void click(GUIClickType click) {
		portal.setInformOnMissingPerm(
		    !portal.isInformOnMissingPerm());
		updateLooks();
		update(gi);
		plugin.getPortalManager().savePortals();
	    }

	    @Override
	    public void updateLooks() {
		setItem(portal.isInformOnMissingPerm() ? CMIMaterial.GREEN_STAINED_GLASS.newItemStack() : CMIMaterial.PINK_STAINED_GLASS.newItemStack());
		setName(CMILC.getIM("portals", "informPermission", "[state]", portal.isInformOnMissingPerm()));
	    }

	});

	gi.addButton(new CMIGuiButton(41) {

	    @Override
	    public void click(GUIClickType click) {
		portal.setKickBack(
		    !portal.isKickBack());
		updateLooks();
		update(gi);
		plugin.getPortalManager().savePortals();
	    }

	    @Override
	    public void updateLooks() {
		setItem(portal.isKickBack() ? CMIMaterial.GREEN_STAINED_GLASS.newItemStack() : CMIMaterial.PINK_STAINED_GLASS.newItemStack());
		setName(CMILC.getIM("portals", "kickBack", "[state]", portal.isKickBack()));
		addLore("{gcs}" + PermissionsManager.CMIPerm.command_portal_$1.getPermission(portal.getName()));
	    }

	});

	// Left or shift-left stores the player's current position as the safe location. Right or
	// shift-right clears it.
	gi.addButton(new CMIGuiButton(47) {

	    @Override
	    public void click(GUIClickType click) {
		switch (click) {
		case Left:
		case LeftShift:
		    portal.setSafeLoc(player.getLocation());
		    break;
		case Right:
		case RightShift:
		    portal.setSafeLoc(null);
		    break;
		default:
		    break;
		}
		updateLooks();
		update(gi);
	    }

	    @Override
	    public void updateLooks() {
		setItem(portal.getSafeLoc() != null ? CMIMaterial.GREEN_WOOL.newItemStack() : CMIMaterial.RED_WOOL.newItemStack());
		setName(CMILC.getIM(portals.class, "setSafeLocation"));
		if (portal.getSafeLoc() != null)
		    addLore("{gcs}" + LC.Location_Full.getLocale(portal.getSafeLoc()));
	    }
	});

	// Red only when there is no local target and either bungee mode is off or no bungee location
	// is set. For example, in bungee mode with a bungee location but a null local target, the
	// button is green.
	CMIGuiButton b5 = new CMIGuiButton(48, portal.getTpLoc() == null && (!plugin.getBungeeCordManager().isBungeeCord() || portal.getBungeeLocation() == null) ?
	    CMIMaterial.RED_WOOL : CMIMaterial.GREEN_WOOL,
	    CMILC.getIM(this, "setTeleportLocation"));

	// In bungee mode, left click shows the bungee prompt, right click clears through "location
	// false", and the menu closes so the player can use chat. Outside bungee mode, left click sets
	// the target to the player's position, right click clears it, and an extra "edit <name>"
	// command is attached.
	if (plugin.getBungeeCordManager().isBungeeCord()) {
	    b5.addLore(LC.info_bungee_server.getLocale("[name]", portal.getBungeeServer() == null ? "notSet" : portal.getBungeeServer()));
	    b5.addLore(LC.Location_OneLiner.getLocale("[location]", portal.getBungeeLocation() == null ? "notSet" : portal.getBungeeLocation()));
	    b5.addCommand(GUIClickType.Left, "cmi portals showbungeemsg " + portal.getName());
	    b5.addCommand(GUIClickType.Right, "cmi portals edit " + portal.getName() + " location false");
	    b5.setCloseInv(true);
	} else {
	    b5.addLore(LC.Location_OneLiner.getLocale("[location]", plugin.getPlayerManager().convertLocToStringShort(portal.getTpLoc())));
	    b5.addCommand(GUIClickType.Left, "cmi portals edit " + portal.getName() + " location true");
	    b5.addCommand(GUIClickType.Right, "cmi portals edit " + portal.getName() + " location false");
	    b5.addCommand("cmi portals edit " + portal.getName());
	}

	gi.addButton(b5);

	// Slots 49, 50, 51 and 53 each dispatch one keyword of the edit switch in perform: teleport,
	// teleportoutside, redefine and remove.
	CMIGuiButton b2 = new CMIGuiButton(49, CMIMaterial.FILLED_MAP, CMILC.getIM(this, "teleportToTarget"));
	b2.addCommand("cmi portals edit " + portal.getName() + " teleport");
	gi.addButton(b2);

	CMIGuiButton b4 = new CMIGuiButton(50, CMIMaterial.MAP, CMILC.getIM(this, "teleportToLocation"));
	b4.addCommand("cmi portals edit " + portal.getName() + " teleportoutside");
	gi.addButton(b4);

	CMIGuiButton b3 = new CMIGuiButton(51, CMIMaterial.OAK_FENCE.getMaterial(), CMILC.getIM(this, "redefine"));
	b3.addCommand("cmi portals edit " + portal.getName() + " redefine");
	gi.addButton(b3);

	CMIGuiButton b6 = new CMIGuiButton(53, CMIMaterial.RED_WOOL, CMILC.getIM(this, "removePortal"));
	b6.addCommand("cmi portals edit " + portal.getName() + " remove");
	gi.addButton(b6);

	// Empty slots are filled only after every button is placed, then the menu opens.
	gi.fillEmptyButtons();

	gi.open();
	return true;
    }

}
