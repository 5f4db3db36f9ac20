/*
 * Turns a player's glowing effect on or off and records a glow color for them, set either from
 * arguments or from a chest GUI of color buttons. getExtra registers the message defaults that
 * perform sends. perform parses the arguments into a color, an on/off value, a gui flag, silence
 * and a target. It opens the GUI for no arguments, or for gui without a color or state; otherwise
 * it applies the glow, stores the color on the CMIUser and reports. Each GUI button reruns this
 * command with its choice and then gui, so a click reopens the updated menu.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMIText;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;
import com.Quarilor.CMI.utils.VersionChecker;

import java.util.Map;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;

public class glow implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
        cfg.get("feedback", "&eYou have set [color]glow &eto &3[boolean]&e for &3[playerDisplayName]&e (&3[offon]&e).");
        cfg.get("targetfeedback", "&eYour [color]glow &emode set to &3[boolean]&e by &3[senderDisplayName]&e.");
        cfg.get("title", "Pick glow color");
        cfg.get("incorrect", "&4Incorrect color name");
        cfg.get("lore", "&2Click to select color");
        cfg.get("noPerm", "&4No permission yet");
    }

    @CAnnotation(info = "&eSet players glow mode",
		args = "(playerName) [true/false/color/gui]",
		tab = {
				"colors%%playername",
				"colors%%true%%false%%gui"		},
		    explanation = {
			"Example: /glow Steve red",
			"Permissions: cmi.command.glow.[color] - allows to set particular glow color"
		    },
		regVar = {
			0,
			1,
			2, 3, 4},
		consoleVar = {
			1,
			2, 3, 4},
		others = true)
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	// Servers older than 1.9 are turned away before any parsing.
	if (VersionChecker.Version.isCurrentLower(VersionChecker.Version.v1_9_R1)) {
	    sender.sendMessage(ChatColor.RED + "Only for 1.9+ servers");
	    return false;
	}
	boolean silent = false;
	String target = null;
	Boolean enable = null;
	boolean gui = false;
	CMIChatColor color = null;

	// The first argument that resolves to a color is taken as the color, the rest are parsed as options
	for (String one : args) {
	    // After a color is found, getColor is no longer called, so a second color word falls to
	    // the option checks; only the first unmatched word becomes the target.
	    if (color != null || (color = CMIChatColor.getColor(one)) == null)
		if (one.equalsIgnoreCase("-s")) {
		    if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
			silent = true;
		} else if (one.equalsIgnoreCase("false"))
		    enable = false;
		else if (one.equalsIgnoreCase("true"))
		    enable = true;
		else if (one.equalsIgnoreCase("gui"))
		    gui = true;
		else if (target == null)
		    target = one;
	}

	// Hex colors can't be used as glow colors
	if (color != null && color.getHex() != null) {
	    plugin.info(this, sender, "incorrect");
	    return null;
	}

	// The color permission is checked against the lower-cased color name; failing it ends the
	// command.
	if (color != null && !PermissionsManager.CMIPerm.command_glow_color_$1.hasPermission(sender, true, color.getName().toLowerCase()))
	    return null;

	Player player = plugin.getTarget(sender, target, this);
	if (player == null)
	    return null;

	// The GUI needs team management enabled, and either no arguments, or gui with no color or
	// state for an online target.
	if (!Config.DisableTeamManagement && (args.length == 0 || ((color == null && enable == null) && player.isOnline() && gui))) {
	    CMIGui gui1 = new CMIGui(player);
	    gui1.setTitle(plugin.getIM(this, "title"));

	    org.bukkit.ChatColor current = plugin.getPlayerManager().getUser(player).getGlow();
	    // Slot 9 is skipped, so colors fill slots 0 to 8 and continue from 10; slot 22 is kept for
	    // the clear button.
	    int pos = 0;
	    for (Map.Entry<String, CMIChatColor> one : CMIChatColor.getByName().entrySet()) {
		if (!one.getValue().isColor())
		    continue;
		if (pos == 9)
		    pos = 10;

		// Colors the sender may use show as dyed leather; the rest show as chainmail, which the
		// LeatherArmorMeta check leaves undyed.
		ItemStack it = CMIMaterial.LEATHER_CHESTPLATE.newItemStack();
		boolean perm = PermissionsManager.CMIPerm.command_glow_color_$1.hasPermission(sender, one.getValue().getName().toLowerCase());
		if (!perm)
		    it = CMIMaterial.CHAINMAIL_CHESTPLATE.newItemStack();
		if (it.getItemMeta() instanceof LeatherArmorMeta) {
		    LeatherArmorMeta me = (LeatherArmorMeta) it.getItemMeta();
		    me.setColor(one.getValue().getRGBColor());
		    it.setItemMeta(me);
		}

		CMIGuiButton button = new CMIGuiButton(pos, it);
		button.setName(one.getValue().getBukkitColorCode() + CMIText.firstToUpperCase(one.getKey().toString().replace("_", " ")));

		if (perm) {

		    // Clicking the color already in use sends false to switch the glow off; any other
		    // color is set by name.
		    if (current != null && current.equals(one.getValue().getColor()))
			button.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + player.getName() + " false");
		    else
			button.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + player.getName() + " " + one.getKey().toString());
		    button.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + player.getName() + " gui");

		}
		button.hideItemFlags();
		if (current != null && current.equals(one.getValue().getColor()))
		    button.setGlowing();

		button.addLore(perm ? plugin.getIM(this, "lore") : plugin.getIM(this, "noPerm"));

		gui1.addButton(button);

		++pos;
	    }

	    // The clear button switches the glow off, then reopens the menu.
	    CMIGuiButton button = new CMIGuiButton(22, CMIMaterial.PAPER);
	    button.setName(plugin.getMsg(LC.info_clear));
	    button.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + player.getName() + " false");
	    button.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + player.getName() + " gui");
	    gui1.addButton(button);

	    gui1.fillEmptyButtons();
	    gui1.open();

	    return true;
	}

	// With team management disabled, a given color is dropped after a notice, and only the on or
	// off state is applied.
	if (color != null && Config.DisableTeamManagement) {
	    plugin.sendMessage(sender, LC.info_TeamManagementDisabled);
	    color = null;
	}

	// Naming a color always turns the glow on; with neither a color nor true or false, the current
	// state is flipped.
	if (color != null)
	    enable = true;

	if (enable == null)
	    enable = !player.isGlowing();

	CMIUser user = plugin.getPlayerManager().getUser(player);

	player.setGlowing(enable);
	// A null color is stored when none is given, so turning the glow on without a color also
	// clears the saved color.
	user.setGlow(color == null ? null : color.getColor(), false);
	user.addForDelayedSave();

	Snd send = new Snd().setSender(sender).setTarget(player);

	plugin.save(player);

	// -s ends the command here, after the change is saved but before either message is sent.
	if (silent)
	    return true;
	plugin.info(this, sender, "feedback", send, "[color]", color == null ? "" : color.getColorCode(), "[boolean]", enable);
	// The target is told only when its name differs from the sender's, compared
	// case-insensitively.
	if (!player.getName().equalsIgnoreCase(sender.getName()) && !silent)
	    plugin.info(this, player, "targetfeedback", "[boolean]", enable, "[color]", color == null ? "" : color.getColorCode(), send);
	return true;
    }

}
