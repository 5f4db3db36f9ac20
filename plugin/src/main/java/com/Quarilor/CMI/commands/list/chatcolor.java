/*
 * Builds a paged inventory menu that sets a target user's chat message colour. perform takes the
 * first argument as the player name, resolves the target and opens the picker for the sender at
 * page 1. colorPicker rebuilds the whole menu after every click and page change, so the reset
 * button's tint and the listed colours always reflect the user's current state. Closing the menu
 * queues the target for a delayed save. The viewer, not the target, decides which colours appear,
 * because getValidColors filters them for the viewing player.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIColorTypes;
import com.Quarilor.CMI.Containers.CMITextCleaner;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Chat.CMIPlayerMessageColor;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.LinkedHashSet;
import java.util.Set;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMIText;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Items.CMIMaterial;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;

public class chatcolor implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("reset", "{gcp}Reset");
    }

    @Override
    @CAnnotation(
	info = "Pick chat color",
	args = "(playerName)",
	tab = "playername",
	others = true,
	consoleVar = 666
    )
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	String name = null;

	// Only the first argument becomes the name. Any later arguments are ignored.
	for (String one : args) {
	    if (null == name)
		name = one;
	}

	Player target = plugin.getTarget(sender, name, this);

	// A missing or offline target makes the command return false without opening a menu.
	if (target != null && target.isOnline()) {
	    colorPicker((Player) sender, CMIUser.getUser(target), 1);
	} else {
	    return false;
	}
	return true;
    }

    /**
     * A colour is kept only if cleaning its code for this player under public-message rules still
     * leaves text. An empty result means the code was stripped. The LinkedHashSet keeps the chat
     * manager's order.
     */
    private Set<CMIPlayerMessageColor> getValidColors(Player p) {

	Set<CMIPlayerMessageColor> colors = new LinkedHashSet<>();
	for (CMIPlayerMessageColor one : CMI.getInstance().getChatManager().getChatColors()) {
	    String out = CMITextCleaner.cleanFromColorCodes(p, one.getColor() + "", CMIColorTypes.publicmessage, true, true);
	    if (out.isEmpty())
		continue;
	    colors.add(one);
	}
	return colors;
    }

    private void colorPicker(Player player, CMIUser target, int page) {
	CMIGui gui = new CMIGui(player) {
	    @Override
	    public void pageChange(int nextpage) {
		colorPicker(player, target, nextpage);
	    }

	    @Override
	    public void onClose() {
		target.addForDelayedSave();
	    }
	};

	gui.setTitle(target.getDisplayName());
	gui.addLock(GUIManager.InvType.Main);

	Set<CMIPlayerMessageColor> colors = getValidColors(player);
	// With more than 45 colours, only four rows hold colours per page. For example, 50 colours
	// give 36 entries per page across two pages, while 40 colours fit the 45 slots on one page.
	PageInfo pi = new PageInfo(colors.size() > 45 ? 9 * 4 : 9 * 5, colors.size(), page);

	CMIItemStack csi = CMIMaterial.LEATHER_CHESTPLATE.newCMIItemStack();
	csi.setDisplayName(CMILC.getIM(chatcolor.class, "reset"));
	ItemStack item = csi.getItemStack();
	LeatherArmorMeta fxm = (LeatherArmorMeta) item.getItemMeta();
	// The reset button is tinted with the current colour, or white when no format is set.
	fxm.setColor(target.getChatMessageFormat() == null ? CMIChatColor.WHITE.getRGBColor() : target.getChatMessageFormat().getColor().getRGBColor());
	item.setItemMeta(fxm);

	// Slot 4 sits in the middle of the top row. Clicking it clears the format and redraws the same
	// page.
	CMIGuiButton button = new CMIGuiButton(4, item) {
	    @Override
	    public void click(GUIManager.GUIClickType Ctype) {
		target.setChatMessageFormat(null);
		colorPicker(player, target, page);
	    }
	};
	button.hideItemFlags();

	gui.addButton(button);

	// The rest of the top row gets filler items, so the top row stays reserved for the reset
	// button.
	for (int i = 0; i < 9; i++) {
	    if (i != 4)
		gui.addButton(new CMIGuiButton(i, CMILib.getInstance().getConfigManager().getGUIEmptyField()));
	}

	for (CMIPlayerMessageColor one : colors) {
	    // Entries before the current page are skipped, and the loop stops after the page is full.
	    if (pi.isContinue())
		continue;
	    if (pi.isBreak())
		break;

	    CMIItemStack csi2 = CMIMaterial.LEATHER_CHESTPLATE.newCMIItemStack();

	    CMIChatColor color = one.getColor();
	    String f = one.formatsToString();
	    // The closest named colour is looked up from the hex value when there is one, otherwise
	    // from the legacy code. Failing that it is looked up by custom name. If still nothing is
	    // found, the colour's own name is shown.
	    CMIChatColor closest = CMIChatColor.getClosest(color.getHex() == null ? color.getBukkitColorCode() : color.getHex());

	    if (closest == null)
		closest = CMIChatColor.getByCustomName(color.getCleanName());

	    csi2.setDisplayName(one + f + (closest != null ? CMIText.firstToUpperCase(closest.getName().replace("_", " ")) : color.getName().replace("_", " ")));
	    ItemStack item2 = csi2.getItemStack();
	    LeatherArmorMeta fxm2 = (LeatherArmorMeta) item2.getItemMeta();
	    fxm2.setColor(color.getRGBColor());
	    item2.setItemMeta(fxm2);

	    CMIGuiButton nbt = new CMIGuiButton(item2) {
		@Override
		public void click(GUIManager.GUIClickType type) {
		    // Clicking stores the chosen colour and redraws the same page so the new state is
		    // visible.
		    target.setChatMessageFormat(one);
		    colorPicker(player, target, page);
		}
	    };

	    nbt.hideItemFlags();
	    gui.addButton(nbt);
	}

	gui.addPagination(pi);
	gui.fillEmptyButtons();
	gui.open();
    }

}
