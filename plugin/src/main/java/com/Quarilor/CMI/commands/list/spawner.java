/*
 * Changes the mob type of the spawner block the sending player is looking at. The first argument
 * is matched against entity type names, and a per-type permission is checked. A synthetic
 * block-place event is then fired so that other listeners can veto the change. Only after that is
 * the spawner charges manager asked to apply the new type. Replies use the message keys whose
 * default texts getExtra registers.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.Modules.CmiItems.ItemManager;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;

public class spawner implements Cmd {
    @Override
    public void getExtra(ConfigReader cfg) {

	cfg.get("feedback", "&eSpawner is set to &6[type] &etype");
	cfg.get("wrongEntityIdName", "&cWrong entity id or name");
	cfg.get("cantSet", "&cCan't set this type spawner");
	cfg.get("cantDetect", "&cCan't detect spawner block");
	cfg.get("pickOne", "&8Pick spawner type");
    }

    @Override
    @CAnnotation(info = "&eSets spawner", args = "[EntityType]", priority = 100, tab = "EntityType", explanation = {}, regVar = 1, consoleVar = 666)
    public Boolean perform(final CMI plugin, final CommandSender sender, final String[] args) {

	// The code relies on the sender being a Player, because the cast has no instanceof check.
	Player p = (Player) sender;
	EntityType type = null;

	// Matching ignores case, so "zombie" and "ZOMBIE" both resolve to ZOMBIE; with no argument or
	// an unknown name, type stays null and false is returned.
	if (args.length > 0)
	    for (EntityType one : EntityType.values()) {
		if (one.name().equalsIgnoreCase(args[0])) {
		    type = one;
		    break;
		}
	    }

	if (type == null)
	    return false;

	// The permission variable is the lowercased type name, for example "zombie" for ZOMBIE.
	if (!PermissionsManager.CMIPerm.command_spawner_$1.hasPermission(sender, true, new String[] { type.name().toLowerCase() }))
	    return true;

	// The target search is limited to 10 blocks; anything other than a spawner there gives the
	// cantDetect reply.
	Block targetblock = plugin.getUtilManager().getTargetBlock(p, ItemManager.CMIMaterial.SPAWNER.getMaterial(), 10);
	if (!ItemManager.CMIMaterial.SPAWNER.equals(targetblock.getState().getType())) {
	    plugin.info(this, sender, "cantDetect");
	    return true;
	}

	BlockPlaceEvent event = plugin.getNMS().placeBlockEvent(targetblock, p);
	Bukkit.getServer().getPluginManager().callEvent(event);
	if (event.isCancelled())
	    return true;

	// The event only serves as a veto check, so it is marked cancelled after dispatch and the type
	// change is done directly below.
	event.setCancelled(true);

	// Every path past the type lookup returns true, and only this result decides between the
	// feedback and cantSet replies.
	if (plugin.getSpawnerChargesManager().changeSpawnerType(targetblock, type))
	    plugin.info(this, sender, "feedback", "[type]", type.name().toLowerCase());
	else
	    plugin.info(this, sender, "cantSet");
	return true;

    }
}
