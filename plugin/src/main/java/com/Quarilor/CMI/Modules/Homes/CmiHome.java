package com.Quarilor.CMI.Modules.Homes;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.Modules.Teleportations.TeleportManager;

import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.Items.CMIMaterial;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * One home of a user: a named location, private when only its owner may use it.
 */
public class CmiHome {

    private String name;
    private CMILocation loc;
    private boolean privateHome = false;
    /** Icon in the homes window; null for the default bed. */
    private CMIMaterial material;
    /** Place in the homes window, from 1; null for the next free place. */
    private Integer slot;

    public CmiHome(String name, CMILocation loc) {
	this(name, loc, false);
    }

    public CmiHome(String name, CMILocation loc, boolean privateHome) {
	this.name = name;
	this.loc = loc;
	this.privateHome = privateHome;
    }

    public String getName() {
	return name;
    }

    public CMILocation getLoc() {
	return loc;
    }

    public boolean isPrivate() {
	return privateHome;
    }

    public CMIMaterial getMaterial() {
	return material;
    }

    public void setMaterial(CMIMaterial material) {
	this.material = material;
    }

    public Integer getSlot() {
	return slot;
    }

    public void setSlot(Integer slot) {
	this.slot = slot;
    }

    /**
     * Teleports the player to this home of owner. Someone else's private home needs the
     * bypass permission, the home's world has to exist, and the player may carry no items
     * blacklisted for home teleports.
     */
    public void teleportPlayerTo(CommandSender sender, Player player, CMIUser owner) {
	if (player == null)
	    return;
	CMI plugin = CMI.getInstance();

	boolean own = owner == null || owner.getUniqueId().equals(player.getUniqueId());
	if (!own && privateHome && !PermissionsManager.CMIPerm.command_home_bypassprivate.hasPermission(sender)) {
	    CMILC.info("home", sender, "private");
	    return;
	}

	if (loc == null || loc.getWorld() == null) {
	    CMILC.info("home", sender, "notAccessible", "[worldName]", loc == null ? "?" : loc.getWorldName());
	    return;
	}

	if (plugin.getUtilManager().haveBlackListedItems(player, TeleportManager.TpAction.home))
	    return;

	Snd snd = new Snd().setSender(sender).setTarget(player);
	plugin.getTeleportHandler().teleportPlayer(player, loc, CMITeleportType.Home).thenAccept(feedback -> {
	    if (!feedback.isSuccess()) {
		feedback.showFeedbackMessage(sender, player);
		return;
	    }
	    CMILC.info("home", player, "teleported", snd, "[home]", name);
	});
    }
}
