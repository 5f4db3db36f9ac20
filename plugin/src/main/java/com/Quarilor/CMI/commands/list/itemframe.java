/*
 * Toggles the Visible, Fixed or Invulnerable flag on the item frame the player is looking at. It
 * reads the flag's NBT short value and writes the opposite back as a byte. A missing value counts
 * as 0, so the first use sets the flag to 1 and reports it as enabled.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class itemframe implements Cmd {

    private enum Action {
	Visible, Fixed, Invulnerable;

	/**
	 * Matches the constant names case-insensitively, so "fixed" finds Fixed. An unknown name gives
	 * null, and the command then returns false.
	 */
	public static Action getByName(String name) {
	    for (Action one : values()) {
		if (one.name().equalsIgnoreCase(name))
		    return one;
	    }
	    return null;
	}
    }

    @Override
    public void getExtra(ConfigReader c) {
	c.get("enabled", "Enabled");
	c.get("disabled", "Disabled");
    }

    @Override
    @CAnnotation(paccess = false, priority = 47, info = "&eManage item frames", args = "(visible/fixed/invulnerable)", tab = "visible%%fixed%%invulnerable", explanation = {}, consoleVar = 666, regVar = { 1, 2 }, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	Player p = (Player) sender;
	Entity one = CMI.getInstance().getUtilManager().getTargetEntity(p, 0);
	if (one == null || one.getType() != EntityType.ITEM_FRAME)
	    return false;

	Action action = Action.getByName(args[0]);
	if (action == null)
	    return false;

	Object tag = plugin.getReflectionManager().getNbt(one);
	Object v = plugin.getReflectionManager().getNbtValueShort(tag, action.toString());
	v = v == null ? (short) 0 : v;

	// A stored 1 becomes 0 and any other value becomes 1. The message names the new state.
	plugin.getNMS().setEntityTag(one, action.toString(), ((short) v) == 1 ? (byte) 0 : (byte) 1);

	plugin.info(this, p, ((short) v) == 1 ? "disabled" : "enabled");

	return true;
    }

}
