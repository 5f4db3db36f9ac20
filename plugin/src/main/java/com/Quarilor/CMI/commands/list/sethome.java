/*
 * Handles a command that stores a named home location for a player. perform first sorts free-form
 * arguments into flags, a home name, an icon material, a target player and a GUI slot, then
 * resolves the target user and the location. It then runs checks in order: home count, overwrite
 * permission, an area check done by firing a block-break event, the name pattern, an optional
 * click-to-confirm and per-world limits. A failing check returns null. Only after every check
 * passes is an existing home with that name removed and the new one added. The confirm click calls
 * perform again with "-overwrite" appended.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Homes.CmiHome;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Set;

import net.Quarilor.CMILib.Container.CMIArray;
import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.Container.MaterialPicker;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.RawMessages.RawMessageCommand;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;

public class sethome implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
	// Each call supplies a key with its default text. perform later sends these keys through CMILC
	// with this command, and bracketed tokens such as [homeName] are replaced at that point.
	config.get("set", "{gcp}You correctly created the home with name of {gcs}[homeName]{gcp}!");
	config.get("setBed", "{gcp}Created bed respawn location");
	config.get("private", " {gcu}(private)");
	config.get("maxFavorites", "{gcw}You can only have {gcp}[amount] {gcw}favorite homes at one time");
	config.get("noMore", "{gcw}You have reached max sethome limit");

	config.get("exist", "{gcw}Home location with this name ({gcs}[name]{gcw}) already exists! \n{gcp}Click to confirm overwrite.");
	config.get("noOverwrite", "{gcw}You don't have permission to overwrite existing home location. Remove old one or pick different home name.");

	config.get("slotTaken", "!actionbar!{gcw}Home slot is already been used by &7[homeName]{gcw}, consider another one");

	config.get("setIcon", "!actionbar:3!&7Set home icon as {gcs}[material] &7material");
	config.get("tooManyInWorld", "{gcw}You cant have any more homes in this world. Max {gcs}[max]{gcw} allowed, you have {gcs}[current]");

    }

    @Override
    @CAnnotation(priority = 115, info = "Sets home location", args = "(homeName) (playerName) (-p) (-l:worldName;x;y;z) (block/Material) (slotNumber) (-overwrite)", tab = { "", "-p" }, explanation = { "cmi.command.sethome.unlimited", "-l will define custom location for new home location, this requires cmi.command.sethome.customloc permission node" }, regVar = { 0, 1, 2, 3, 4, 5, 6 }, consoleVar = { 2, 3, 4, 5, 6 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	// Holds the location parsed from a -l: token; while null, the home is placed at the position
	// chosen below from the sender or the target user.
	Location Custom = null;
	String homeName = null;

	boolean privateHome = false;
	boolean block = false;
	CMIMaterial material = null;
	String pName = null;

	boolean confirm = false;
	Integer slot = null;

	// Each token is tried as each kind in turn, and the first match wins. Example "base stone 3":
	// base becomes homeName, stone is kept as the material if CMIMaterial.get returns a real one,
	// and 3 becomes the slot unless it is also a known user name.
	for (String one : args) {
	    if (one.equalsIgnoreCase("-p")) {
		privateHome = true;
		continue;
	    }

	    // If the text after -l: does not convert to a location, the token falls through and may be
	    // taken as the home name.
	    if (one.startsWith("-l:")) {
		Custom = plugin.getPlayerManager().convertStringToLocation(one.substring("-l:".length()));
		if (Custom != null)
		    continue;
	    }

	    if (one.equalsIgnoreCase("-overwrite")) {
		confirm = true;
		continue;
	    }

	    if (homeName == null) {
		homeName = one;
		continue;
	    }

	    // Material is only looked up once, even when the lookup gives no valid material
	    if (material == null) {
		material = CMIMaterial.get(one);
		if (material != null && !material.isNone()) {
		    continue;
		}
	    }

	    // Any token that names a known user selects that player as the target; a later match
	    // replaces an earlier one.
	    CMIUser c = plugin.getPlayerManager().getUser(one);
	    if (c != null) {
		pName = one;
		continue;
	    }

	    if (one.equalsIgnoreCase("block")) {
		block = true;
		continue;
	    }

	    // Tokens that are not numbers are dropped without notice, and a later number replaces an
	    // earlier slot.
	    try {
		slot = Integer.parseInt(one);
	    } catch (Throwable e) {
		continue;
	    }
	}

	if (slot != null) {

	    int max = CMI.getInstance().getHomeManager().getHomesMaxGuiSlots();

	    // Only the upper bound is checked here; slots below 1 are raised to 1 just before the home
	    // is built.
	    if (slot > max) {
		LC.info_NoMoreThan.sendMessage(sender, "[amount]", CMI.getInstance().getHomeManager().getHomesMaxGuiSlots());
		return null;
	    }
	}

	if (homeName == null)
	    homeName = CMI.getInstance().getHomeManager().getDefaultHomeName();

	// Resolves the target from pName, or from the sender when pName is null; a null result ends
	// the command.
	CMIUser user = plugin.getUser(sender, pName, this);
	if (user == null)
	    return null;

	// When the sender is the target, the home goes at the target's location. When a player sets a
	// home for someone else, it goes at the sender's own position. From the console it goes at the
	// target's location.
	Location loc = sender.getName().equalsIgnoreCase(user.getName()) ? user.getLocation() : (sender instanceof Player ? ((Player) sender).getLocation() : user.getLocation());

	if (Custom != null) {
	    if (!CMIPerm.command_sethome_customloc.hasPermission(sender, true))
		return null;
	    loc = Custom;
	}

	if (block) {
	    // With "block", the material comes from the block at the location, or from the block one
	    // below if that gives none or air. Example: standing on grass gives air at the feet, so
	    // the grass below is used.
	    material = CMIMaterial.get(loc.clone().add(0, 0, 0).getBlock());
	    if (material == null || material.equals(CMIMaterial.NONE) || material.isAir())
		material = CMIMaterial.get(loc.clone().add(0, -1, 0).getBlock());
	}

	int maxHomes = plugin.getHomeManager().getMaxHomes(sender);

	// "$-" is removed before any lookup, so "$-base" and "base" refer to the same home.
	String hName = homeName.replace("$-", "");

	CmiHome home = user.getHome(hName);

	int count = user.getValidHomeCount();

	// A new name needs count below the maximum; replacing an existing home also allows count equal
	// to it. Example with a maximum of 3 and count 3: a new name is refused, an existing name is
	// allowed.
	if (count >= maxHomes && home == null || count > maxHomes && home != null) {
	    CMILC.info(this, sender, "noMore");
	    return null;
	}

	if (home != null) {
	    if (!CMIPerm.command_sethome_overwrite.hasPermission(sender)) {
		CMILC.info(this, sender, "noOverwrite");
		return null;
	    }
	}

	// This only warns; the command goes on and the slot ends up shared.
	if (slot != null && user.getHomesBySlot(slot) != null) {
	    for (CmiHome eHome : user.getHomesBySlot(slot)) {
		if (!eHome.getName().equalsIgnoreCase(hName)) {
		    CMILC.info(this, sender, "slotTaken", "[homeName]", eHome.getName());
		}
	    }
	}

	// Starting one block above the home's block Y, the check moves up at most two more blocks
	// while the type is neither air nor a block. If it still isn't, the area is refused. Otherwise
	// a BlockBreakEvent is fired for that block as the sender, and a cancelled event is treated as
	// a refused area.
	if (plugin.getHomeManager().isCheckBlockbreak() && !CMIPerm.command_sethome_bypass.hasPermission(sender)) {

	    Location l1 = loc.clone();
	    l1.setY(loc.getBlockY() + 1);

	    Material m1 = l1.getBlock().getType();
	    if (!CMIMaterial.isAir(m1) && !m1.isBlock()) {
		m1 = l1.add(0, 1, 0).getBlock().getType();
	    }

	    if (!CMIMaterial.isAir(m1) && !m1.isBlock()) {
		m1 = l1.add(0, 1, 0).getBlock().getType();
	    }

	    if (!CMIMaterial.isAir(m1) && !m1.isBlock()) {
		CMILC.Information_BadArea.sendMessage(sender);
		return null;
	    }

	    BlockBreakEvent event = new BlockBreakEvent(l1.clone().add(0, 0, 0).getBlock(), (Player) sender);
	    Bukkit.getServer().getPluginManager().callEvent(event);

	    if (event.isCancelled()) {
		CMILC.Information_BadArea.sendMessage(sender);
		return null;
	    }
	}

	if (!plugin.getUtilManager().validName(plugin.getHomeManager().getHomeNameRegex(), hName)) {
	    LC.info_invalidName.sendMessage(sender);
	    return null;
	}

	// Only player senders get the clickable prompt. Clicking runs perform again with "-overwrite"
	// added, so confirm is true and this branch is skipped; console senders overwrite without a
	// prompt.
	if (plugin.getHomeManager().isConfirmation() && home != null && !confirm && sender instanceof Player) {
	    String[] confirmArgs = CMIArray.addLast(args, "-overwrite");
	    RawMessage rm = new RawMessage();
	    rm.addText(CMILC.getIM(this, "exist", "[name]", home.getName()));
	    rm.addHover(LC.info_Click.getLocale());
	    rm.addCommand(new RawMessageCommand() {
		@Override
		public void run(CommandSender sender) {
		    sethome.this.perform(plugin, sender, confirmArgs);
		}
	    });
	    rm.show(sender);
	    return null;
	}

	// Counts the target's homes in the destination world, leaving out the home being replaced.
	// Example: limit 2 and two homes there, one of them being replaced, gives newCount 1, which is
	// allowed. A negative limit turns the check off.
	if (plugin.getHomeManager().isHomesWorldLimits() && sender instanceof Player && !CMIPerm.command_sethome_bypasslimit.hasSetPermission(sender)) {
	    String world = loc.getWorld().getName();
	    int homesLimit = plugin.getHomeManager().getWorldLimit(world);
	    if (homesLimit >= 0) {
		Set<CmiHome> homesFromWorld = user.getHomesFromWorld(loc.getWorld().getName());
		int newCount = homesFromWorld.size() - (home != null && homesFromWorld.contains(home) ? 1 : 0);
		if (newCount >= homesLimit) {
		    CMILC.info(this, sender, "tooManyInWorld", "[max]", homesLimit, "[current]", homesFromWorld.size());
		    return null;
		}
	    }
	}

	// The old home is removed only after every check has passed, so a refused command leaves it in
	// place.
	if (home != null)
	    user.removeHome(home);

	// Slots are clamped to the range 1 to 900.
	if (slot != null && slot < 1)
	    slot = 1;

	if (slot != null && slot > 900)
	    slot = 900;

	home = new CmiHome(hName, new CMILocation(loc), privateHome);

	// A material is applied only if it is a valid item; otherwise the home keeps its default icon.
	if (material != null && material.isValidItem())
	    home.setMaterial(material);

	if (slot != null) {
	    home.setSlot(slot);
	}
	user.addHome(home, true);

	CMILC.sendMessage(sender, CMILC.getIM(this, "set", "[homeName]", home.getName()) + (privateHome ? CMILC.getIM(this, "private") : ""));

	// The icon picker opens only when no material was set and the sender holds the permission. The
	// chosen material is set on the home object that was already added, and then the inventory is
	// closed.
	if (sender instanceof Player && ((Player) sender).isOnline() && (material == null || material.equals(CMIMaterial.NONE)) && CMIPerm.command_sethome_iconpickeroncreation.hasSetPermission(sender)) {
	    CmiHome finalHome = home;
	    new MaterialPicker((Player) sender) {
		@Override
		public void pickedMaterial(GUIManager.GUIClickType clickType, CMIMaterial pickedMaterial) {
		    finalHome.setMaterial(pickedMaterial);
		    CMILC.info(sethome.class.getSimpleName(), sender, "setIcon", "[material]", pickedMaterial.getName());
		    CMIUser.closeInventory(user.getPlayer());
		};
	    }.openPicker(1, LC.info_pickIcon.getLocale());
	}
	return true;
    }
}
