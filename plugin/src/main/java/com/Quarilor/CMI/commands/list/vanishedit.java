/*
 * Lets a player edit the individual vanish options of themselves or another user. With no option
 * named, it opens a locked inventory GUI with one wool button per VanishAction, and each click
 * toggles or cycles that option. With an option named, it sets or toggles that option directly and
 * reapplies vanish. getExtra replaces each option's description with the text read from its locale
 * key.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.Vanish.VanishAction;
import com.Quarilor.CMI.Modules.Vanish.VanishActionState;
import com.Quarilor.CMI.Modules.Vanish.VanishActionStateBoolean;
import com.Quarilor.CMI.Modules.Vanish.VanishActionStateInt;
import com.Quarilor.CMI.Modules.Vanish.VanishManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class vanishedit implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	for (VanishAction Vanisher : VanishAction.values()) {
	    Vanisher.setDesc(c.get(Vanisher.toString(), Vanisher.getDesc()));
	}

	c.get("bossbarTitle", "{gcp}Vanished");

	c.get("modified", "{gcp}Set {gcs}[type] {gcp}to {gcs}[state]");
    }

    @Override
    @CAnnotation(info = "Edit vanish mode for player", 
	    args = "(playerName) (action) (true/false)", 
	    tab = { "playername", "vanishAction", "true%%false" }, 
	    explanation = {}, regVar = { 0, 1, 2, 3 }, consoleVar = 666, modules = "vanish", others = true)
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {
	String name = null;
	// The sender is used as a Player: it views the GUI, and its vanish-level permission limits the
	// integer options.
	Player player = (Player) sender;
	VanishAction vanishAction = null;
	Boolean onoff = null;
	for (String s : args) {
	    // Only the first argument that resolves to a VanishAction is taken as the action. After
	    // that, true/false set the state and any other word becomes the target name.
	    if (vanishAction == null) {
		vanishAction = VanishAction.get(s);
		if (vanishAction != null)
		    continue;
	    }
	    switch (s.toLowerCase()) {
	    case "true":
		onoff = true;
		break;
	    case "false":
		onoff = false;
		break;
	    default:
		name = s;
		break;
	    }
	}
	CMIUser u = plugin.getUser(sender, name, this);
	if (u == null)
	    return null;

	if (vanishAction == null) {
	    CMIGui gui = new CMIGui(player);
	    gui.addLock(GUIManager.InvType.Gui);
	    gui.setTitle(u.getName());
	    CMIGuiButton b = null;

	    for (final VanishAction type : VanishAction.values()) {
		// The slot comes from the option itself. Green wool marks an enabled option and red wool a
		// disabled one.
		b = new CMIGuiButton(type.getSlot(), VanishManager.is(u.getUniqueId(), type) ? CMIMaterial.GREEN_WOOL : CMIMaterial.RED_WOOL) {
		    @Override
		    public void click(GUIManager.GUIClickType click) {

			VanishActionState state = u.getVanish().getState(type);
			if (state instanceof VanishActionStateBoolean)
			    u.getVanish().set(type, !u.getVanish().is(type));
			else if (state instanceof VanishActionStateInt) {
			    int value = ((VanishActionStateInt) state).getValue();
			    // Integer options count upward and wrap back to 1 once they pass the limit. The
			    // limit is the sender's vanish-level permission value clamped between 1 and the
			    // option's maximum, so with a limit of 3 the values run 1, 2, 3, 1.
			    value = value == 0 ? 1 : value + 1;
			    value = value > CMINumber.clamp(PermissionsManager.CMIPerm.vanishlevel_$1.getPermissionInfo(player, "").getMaxValue(1), 1, type.getMaxValue()) ? 1 : value;
			    u.getVanish().set(type, value);
			}

			// isVanished and level go through setVanished, and PrivateMessages clears reply
			// targets for the user's name. Every other option refreshes the vanish mode.
			if (type.equals(VanishAction.isVanished) || type.equals(VanishAction.level))
			    u.setVanished(u.getVanish().is(type));
			else if (type.equals(VanishAction.PrivateMessages))
			    CMI.getInstance().getUtilManager().removeMessageReplyTo(u.getName());
			else
			    u.updateVanishMode();

			// After any change the mob-spawning check runs again, the button and GUI are redrawn
			// and the user is queued for saving.
			plugin.getVanishManager().recheckMobSpawningCheck();
			updateLooks();
			update(gui);
			u.addForDelayedSave();
		    }

		    @Override
		    public void updateLooks() {

			setItem(VanishManager.is(u.getUniqueId(), type) ? CMIMaterial.GREEN_WOOL.newItemStack() : CMIMaterial.RED_WOOL.newItemStack());

			setName(CMILC.getIM(vanishedit.class, type.name()));
			clearLore();

			// The lore shows True or False for boolean options and the number in gray for integer
			// ones.
			VanishActionState state = VanishManager.getState(u.getUniqueId(), type);
			if (state instanceof VanishActionStateBoolean)
			    addLore(VanishManager.is(u.getUniqueId(), type) ? LC.info_variables_True.getLocale() : LC.info_variables_False.getLocale());
			else if (state instanceof VanishActionStateInt) {
			    int value = ((VanishActionStateInt) state).getValue();
			    addLore(CMIChatColor.GRAY + String.valueOf(value));
			}

		    }
		};
		gui.addButton(b);
	    }

	    gui.fillEmptyButtons();
	    gui.open();
	    return true;
	}

	// isVanished goes through setVanished, while other options are written to the vanish state.
	// When no true/false is given, the current value is toggled.
	if (vanishAction.equals(VanishAction.isVanished))
	    u.setVanished(onoff == null ? !u.getVanish().is(vanishAction) : onoff);
	else
	    u.getVanish().set(vanishAction, onoff == null ? !u.getVanish().is(vanishAction) : onoff);

	// Reapplies vanish so the changed option takes effect before the result is reported.
	plugin.getVanishManager().applyVanish(u);

	CMILC.info(this, sender, "modified", "[type]", vanishAction.toString(), "[state]", u.getVanish().is(vanishAction));
	return true;
    }
}
