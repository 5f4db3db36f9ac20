/*
 * Turns glowing on, off or toggles it for a player, optionally with a team colour, or opens a
 * colour-picker GUI. Arguments are scanned once: the first token naming a colour becomes the
 * colour, -s silences if permitted, true/false fix the state, gui asks for the picker, and the
 * first other token is the target. Each picker button runs this same command with the target and
 * colour name, so a click comes back through the colour path.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;
import net.Quarilor.CMILib.Colors.CMIChatColor;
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
    }

    @Override
    @CAnnotation(
	info = "&eSet players glow mode", args = "(playerName) [true/false/color/gui]",
	tab = {
	    "playername", "colors%%true%%false%%gui"
	},
	explanation = {
	    "Example: /glow PlayerOne red",
	    "Permissions: cmi.command.glow.[color] - allows to set particular glow color"
	},
	regVar = {
	    0, 1, 2, 3, 4
        },
	consoleVar = {
	    1, 2, 3, 4
        }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	// Servers below 1.9 get a red message and false.
	if (VersionChecker.Version.isCurrentLower(VersionChecker.Version.v1_9_R1)) {
	    sender.sendMessage(ChatColor.RED + "Only for 1.9+ servers");
	    return false;
	}

	String target = null;
	Boolean state = null;
	int silent = 0;
	int showGui = 0;
	CMIChatColor color = null;
	for (String arg : args) {
	    // Colour matching runs before every other check, so a target name that is also a colour
	    // name is taken as the colour. Only the first colour token counts.
	    if (color == null && (color = CMIChatColor.getColor(arg)) != null)
		continue;
	    if (arg.equalsIgnoreCase("-s")) {
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = 1;
	    } else if (arg.equalsIgnoreCase("false"))
		state = false;
	    else if (arg.equalsIgnoreCase("true"))
		state = true;
	    else if (arg.equalsIgnoreCase("gui"))
		showGui = 1;
	    else if (target == null)
		target = arg;
	}

	// Each colour needs its own permission, keyed by its lowercased clean name.
	if (color != null && !PermissionsManager.CMIPerm.command_glow_color_$1.hasPermission(sender, true, color.getCleanName().toLowerCase()))
	    return null;

	Player targ = plugin.getTarget(sender, target, this);

	if (targ == null)
	    return null;

	// The picker opens only for "gui" with no colour or state given, team management enabled, and
	// an online target.
	if (!Config.DisableTeamManagement && color == null && state == null && targ.isOnline() && showGui != 0) {
	    CMIGui gui = new CMIGui(targ);
	    gui.setTitle(plugin.getIM(this, "title"));
	    for (Map.Entry<String, CMIChatColor> one : CMIChatColor.getByName().entrySet()) {
		// Non-colour entries of the name map are left out of the picker.
		if (!one.getValue().isColor())
		    continue;

		ItemStack stack = CMIMaterial.LEATHER_CHESTPLATE.newItemStack();
		LeatherArmorMeta meta = (LeatherArmorMeta) stack.getItemMeta();

		meta.setColor(one.getValue().getRGBColor());

		stack.setItemMeta(meta);

		CMIGuiButton b = new CMIGuiButton(stack);
		b.setName(one.getValue().getBukkitColorCode() + plugin.getUtilManager().firstToUpperCase(one.getKey().toString().replace("_", " ")));
		// The command is built from the command label, the class name "glow", the target and the
		// colour key, which re-enters perform with that colour.
		b.addCommand(plugin.getCommandManager().getLabel() + " " + this.getClass().getSimpleName() + " " + targ.getName() + " " + one.getKey().toString());
		gui.addButton(b);

	    }

	    gui.open();
	    return true;
	}

	// With team management disabled, a colour is dropped with a notice, but the glow state is
	// still applied.
	if (color != null && Config.DisableTeamManagement) {
	    plugin.sendMessage(sender, LC.info_TeamManagementDisabled);
	    color = null;
	}

	// Choosing a colour always turns glowing on, even alongside "false".
	if (color != null) {
	    state = true;
	}

	// With neither a state nor a colour, the target's current glowing is flipped.
	if (state == null)
	    state = !targ.isGlowing();

	CMIUser user = plugin.getPlayerManager().getUser(targ);

	user.setGlow(color == null ? null : color.getColor(), false);

	targ.setGlowing(state);

	user.addForDelayedSave();

	Snd sn = new Snd().setSender(sender).setTarget(targ);
	plugin.save(targ);
	if (silent == 0)
	    plugin.info(this, sender, "feedback", sn, "[color]", color == null ? "" : color.getColorCode(), "[boolean]", state);
	// The target is notified only when it is not the sender, and never when silent.
	if (!targ.getName().equalsIgnoreCase(sender.getName()) && silent == 0)
	    plugin.info(this, targ, "targetfeedback", "[boolean]", state, "[color]", color == null ? "" : color.getColorCode(), sn);

	return true;
    }

}
