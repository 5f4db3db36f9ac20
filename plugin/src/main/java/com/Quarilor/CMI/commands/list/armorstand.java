/*
 * Runs the armor stand editor command: with no arguments it opens the editor for the armor stand
 * the player is looking at, and the "last", "near", "list" and "file" subcommands pick a stand or
 * template another way. getExtra registers the locale keys and default texts that the messages
 * here read, with bracketed placeholders filled in by CMILC.getIM. Every route that opens the
 * editor checks isTooFar first, and all but the UUID route also refuse a stand someone is already
 * editing. The near list and the template list put clickable commands or callbacks in chat that
 * call perform or processList again.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.AStand.ArmorStandManager;
import com.Quarilor.CMI.Modules.AStand.ArmorStandSave;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Chat.ChatEditorObject;
import net.Quarilor.CMILib.Chat.ChatMessageObjectEdit;
import net.Quarilor.CMILib.Container.CMIText;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class armorstand implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	// Each call pairs a key in this command's locale section with its default text.
	c.get("cantClick", "{gcw}Cant do this. Someone is already editing this armor stand");
	c.get("tooFar", "{gcw}Armor stand is too far");
	c.get("title", "Editor");
	c.get("coordX", "{gcw}X");
	c.get("coordY", "{gcu}Y");
	c.get("coordZ", "{gcp}Z");
	c.get("body", "{gcp}Body rotation: {gcs}[amount]");
	c.get("head", "{gcp}Head [coord]{gcp}: {gcs}[amount]");
	c.get("torso", "{gcp}Torso [coord]{gcp}: {gcs}[amount]");
	c.get("leftArm", "{gcp}Left arm [coord]{gcp}: {gcs}[amount]");
	c.get("rightArm", "{gcp}Right arm [coord]{gcp}: {gcs}[amount]");
	c.get("leftLeg", "{gcp}Left leg [coord]{gcp}: {gcs}[amount]");
	c.get("rightLeg", "{gcp}Right leg [coord]{gcp}: {gcs}[amount]");
	c.get("pos", "{gcp}Position [coord]{gcp}: {gcs}[amount]");
	c.get("list", "{gcp}[place]. {gcs}[distance] [items]");
	c.get("items", "{gcs}[displayName]{gcp}[type]");
	c.get("plate", "{gcp}Plate");
	c.get("size", "{gcp}Small");
	c.get("visible", "{gcp}Visible");
	c.get("arms", "{gcp}Visible arms");
	c.get("gravity", "{gcp}Gravity");
	c.get("glow", "{gcp}Glowing");
	c.get("invulnerable", "{gcp}Invulnerable");
	c.get("name", "{gcp}Visible name");
	c.get("nameEdit", "{gcp}Q click to edit name");
	c.get("interactable", "{gcp}Interactable");

	c.get("scale", "{gcp}Scale: {gcs}[amount]");
	c.get("scaleLimits", "{gcs}[min] {gcp}- {gcs}[max]");

	c.get("explanation", "{gcp}Left or right mouse button adjusts value");
	c.get("explanation2", "{gcp}Hold shift to make it 10x faster");
	c.get("disableGravity", "{gcp}Disable gravity if you want to change this value");
	c.get("copyLabel", "{gcp}Open clone picker");
	c.get("copyTitle", "{gcp}Pick what you want to clone");

	c.get("click", "{gcp}Click armor stand to duplicate it, or punch any block to cancel process");
	c.get("canceled", "{gcp}ArmorStand copy process cancelled");
	c.get("updated", "{gcp}ArmorStand updated");

	c.get("positionLabel", "{gcp}Open position options");

	c.get("saveLabel", "{gcp}Open template saver");
	c.get("saveButton", "{gcp}Save");
	c.get("saveTitle", "{gcp}Pick what you want to save");
	
	c.get("receivedItem", "{gcp}Received special armor stand into your inventory");
	c.get("armorStandItem", "{gcp}ArmorStand Template: {gcs}[name]");
	
	// Adds one "action.<option>" key per save option, whose default is the option name with its
	// first letter uppercased.
	for (ArmorStandManager.armorStandSaveOptions one : ArmorStandManager.armorStandSaveOptions.values()) {
	    c.get("action." + one.toString(), "{gcp}" + CMIText.firstToUpperCase(one.toString()));
	}

    }

    @CAnnotation(
	    priority = 47,
	    info = "Open armor stand editor",
	    args = "(last/near)",
	    tab = "last%%near%%list",
	    explanation = {},
	    regVar = {
		0,
		1,
		2
	    },
	    consoleVar = 666,
	    modules = "armorstand",
	    paccess = false,
	    others = false)
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	// The cast requires a Player sender; any other CommandSender would throw ClassCastException
	// here.
	Player player = (Player) sender;
	if (args.length > 0) {
	    switch (args[0].toLowerCase()) {
	    case "last":
		return processLast(player);
	    case "list":
		if (!PermissionsManager.CMIPerm.command_armorstand_admin.hasPermission(sender, true)) {
		    return false;
		}

		// The page is the first argument that parses as an integer; "list" itself fails, so "list
		// 3" gives 3, "list x 2 5" gives 2, and plain "list" falls back to 1.
		Integer page = null;
		for (String arg : args) {
		    if (page == null) {
			try {
			    page = Integer.parseInt(arg);
			} catch (Throwable e) {
			}
		    }
		}

		if (page == null) {
		    page = 1;
		}

		return processList(player, page);
	    case "near":
		return processNear(args, player);
	    case "file":
		// The save window's File button: what it picked becomes a template
		if (!PermissionsManager.CMIPerm.command_armorstand_admin.hasPermission(sender, true))
		    return false;
		return plugin.getArmorStandManager().saveTemplate(player);
	    }

	    // Any other first argument is only acted on while the player has a GUI open, and an
	    // unmatched argument ends at the final return true.
	    if (!CMILib.getInstance().getGUIManager().isOpenedGui(player))
		return false;
	    CMIGui gui = CMILib.getInstance().getGUIManager().getGui(player);

	    // 36 is the length of a UUID in string form; the search covers entities in a box reaching
	    // 20 blocks each way from the player.
	    if (args[0].length() == 36) {
		for (Entity one : player.getWorld().getNearbyEntities(player.getLocation(), 20, 20, 20)) {
		    if (!one.getUniqueId().toString().equals(args[0]))
			continue;

		    if (plugin.getArmorStandManager().isTooFar(player, one)) {
			CMILC.info(this, sender, "tooFar");
			return null;
		    }

		    // A matched stand is reopened only when the open GUI is the armor stand editor;
		    // otherwise the call just returns true.
		    if (gui != null && gui.getType().equals(GUIManager.CmiInventoryType.ArmorStandEditor)) {
			if (!plugin.getArmorStandManager().openEditor(player, one, false))
			    return false;
		    }

		    return true;
		}
	    }

	} else {
	    // Without arguments the target is whatever entity the player's view hits; seats and stands
	    // under edit are turned away below.
	    Entity entity = plugin.getUtilManager().getTargetEntity(player, 0.94);
	    if (entity == null) {
		LC.info_lookAtEntity.sendMessage(sender);
		return null;
	    }

	    if (!entity.getType().equals(EntityType.ARMOR_STAND)) {
		return false;
	    }

	    // Armor stands used as seats are not editable
	    if (entity.hasMetadata("CMIArmorStandForSit")) {
		return false;
	    }

	    if (plugin.getArmorStandManager().isBeingEdited(entity.getUniqueId())) {
		CMILC.info(this, sender, "cantClick");
		return null;
	    }

	    if (plugin.getArmorStandManager().isTooFar(player, entity)) {
		CMILC.info(this, sender, "tooFar");
		return null;
	    }

	    if (!plugin.getArmorStandManager().openEditor(player, entity, true))
		return false;
	}

	return true;
    }

    private Boolean processLast(Player player) {
	// Reopens the stand the manager remembers as this player's last one, with the same type, busy
	// and distance checks as the direct route.
	Entity one = CMI.getInstance().getArmorStandManager().getLast(player);

	if (one == null) {
	    return false;
	}

	if (!one.getType().equals(EntityType.ARMOR_STAND)) {
	    return false;
	}

	if (CMI.getInstance().getArmorStandManager().isBeingEdited(one.getUniqueId())) {
	    CMILC.info(this, player, "cantClick");
	    return null;
	}

	if (CMI.getInstance().getArmorStandManager().isTooFar(player, one)) {
	    CMILC.info(this, player, "tooFar");
	    return null;
	}

	// openEditor's result is ignored, so this route returns true once the checks pass.
	CMI.getInstance().getArmorStandManager().openEditor(player, one, false);
	return true;

    }

    private Boolean processList(Player player, int page) {
	HashMap<String, ArmorStandSave> list = CMI.getInstance().getArmorStandManager().getSavedArmorStands();

	// Ten templates per page; overriding pageChange makes the pagination controls redraw this list
	// for the chosen page.
	PageInfo pi = new PageInfo(10, list.size(), page) {
	    @Override
	    public Boolean pageChange(int newPage) {
		processList(player, newPage);
		return true;
	    }
	};
	LC.info_Spliter.sendMessage(player);

	// The keys are copied into a list so they can be read by index; the loop runs from the last
	// index down, so the order follows the HashMap's reversed iteration order, and isEntryOk picks
	// which visited entries belong on the requested page.
	List<String> keys = new ArrayList<>(list.keySet());

	ChatMessageObjectEdit cmo = new ChatMessageObjectEdit(player, pi);
	for (int i = list.size() - 1; i >= 0; i--) {
	    if (pi.isEntryOk()) {

		final ArmorStandSave one = list.get(keys.get(i));

		ChatEditorObject ceo = new ChatEditorObject(one.getName()) {
		    @Override
		    public void onDelete() {
			// Deleting drops the template, writes the change out through save, and redraws the
			// same page so the list stays current.
			CMI.getInstance().getArmorStandManager().removeSavedArmorStand(one.getName());
			CMI.getInstance().getArmorStandManager().save();
			processList(player, page);
		    };

		    @Override
		    public void onClick() {
			// Clicking a line builds the template's item and adds it to the player's inventory.
			ItemStack item = one.createItem();
			player.getInventory().addItem(item);
		    }
		};

		ceo.setHover(LC.info_Click.getLocale(one.getName()));

		cmo.addline(ceo);
	    }
	}

	cmo.setAddNew(false);
	cmo.print();
	// The pagination controls run "<label> armorstand list" with a page number, which comes back
	// through perform.
	pi.autoPagination(player, CommandsHandler.getLabel() + " " + armorstand.class.getSimpleName() + " list");

	return true;
    }

    private Boolean processNear(String[] args, Player player) {
	Entity target = null;
	// A second argument of UUID length names a specific stand, as sent by the clickable lines
	// built below; a malformed UUID returns false.
	if (args.length != 1 && args[1].length() == 36) {
	    UUID id;
	    try {
		id = UUID.fromString(args[1]);
	    } catch (IllegalArgumentException e) {
		return false;
	    }

	    for (Entity one : player.getWorld().getNearbyEntities(player.getLocation(), 20, 20, 20)) {
		if (!one.getUniqueId().equals(id))
		    continue;
		target = one;
		break;
	    }
	} else {
	    // The TreeMap is keyed by distance, so iterating it goes from the nearest stand outward.
	    TreeMap<Double, Entity> entityList = CMI.getInstance().getUtilManager().getClosestEntities(player.getLocation(), 10, 2D, EntityType.ARMOR_STAND);

	    if (entityList == null || entityList.isEmpty()) {
		return false;
	    }

	    // With several stands in range the player gets a clickable list instead of an editor, and
	    // each line runs "near <uuid>", which returns here through the first branch.
	    if (entityList.size() > 1) {
		int i = 0;
		RawMessage rm = new RawMessage();
		for (Map.Entry<Double, Entity> one : entityList.entrySet()) {
		    i++;
		    if (rm.getFinalLength() > 0)
			rm.addText("\n");

		    ArmorStand a = (ArmorStand) one.getValue();

		    // Collects the armor slots and the main hand, adding the off hand only on 1.9 and
		    // newer, to describe each stand by what it holds.
		    List<ItemStack> arr = new ArrayList<>(Arrays.asList(a.getEquipment().getArmorContents()));
		    arr.add(a.getItemInHand());
		    if (Version.isCurrentEqualOrHigher(Version.v1_9_R1))
			arr.add(a.getEquipment().getItemInOffHand());

		    StringBuilder sb = new StringBuilder();

		    for (ItemStack i2 : arr) {
			// Empty and air slots are skipped, and a display name is used only when the item meta
			// has a non-empty one.
			if (i2 == null || CMIMaterial.isAir(i2.getType()))
			    continue;
			if (!sb.toString().isEmpty()) {
			    sb.append(LC.info_ListSpliter.getLocale());
			}
			String it = "";
			ItemMeta im = i2.getItemMeta();
			if (im != null) {
			    String name = im.getDisplayName();
			    if (name != null && !name.isEmpty()) {
				it = name;
			    }
			}
			sb.append(CMILC.getIM(this, "items", "[displayName]", it, "[type]", CMIMaterial.get(i2).getName()));
		    }

		    // Places count from 1, and the distance is cut to two decimals: 3.4567 times 100 is
		    // 345.67, the cast gives 345, and dividing by 100 gives 3.45.
		    rm.addText(CMILC.getIM(this, "list", "[place]", i, "[distance]", (double) ((int) (one.getKey() * 100)) / 100, "[items]", sb.toString()));
		    rm.addHover(LC.info_Click.getLocale());
		    rm.addCommand(CommandsHandler.getLabel() + " " + armorstand.class.getSimpleName() + " near " + one.getValue().getUniqueId().toString());
		}

		rm.show(player);
		return null;
	    }

	    // With exactly one stand in range it is opened directly.
	    target = entityList.values().iterator().next();
	}

	// target stays null when no nearby entity has the given UUID, and the type check is needed
	// because that search matches any entity type.
	if (target != null && target.getType().equals(EntityType.ARMOR_STAND)) {
	    if (CMI.getInstance().getArmorStandManager().isBeingEdited(target.getUniqueId())) {
		CMILC.info(this, player, "cantClick");
		return null;
	    }

	    if (CMI.getInstance().getArmorStandManager().isTooFar(player, target)) {
		CMILC.info(this, player, "tooFar");
		return null;
	    }

	    CMI.getInstance().getArmorStandManager().openEditor(player, target, true);
	    return true;
	}

	return false;
    }

}
