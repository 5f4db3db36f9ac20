/*
 * Builds and opens a two-row window right in the constructor, with one button per text colour.
 * Clicking a button passes that colour to the selector; the class keeps nothing after the window
 * opens.
 */
package com.Quarilor.CMI.Modules.Holograms;

import java.util.List;

import net.Quarilor.CMILib.Colors.CMITextColor;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager.GUIClickType;
import net.Quarilor.CMILib.GUI.ValueSelector;
import net.Quarilor.CMILib.Items.CMIMaterial;

import org.bukkit.entity.Player;

/**
 * A window to pick a hologram colour: one wool block per text colour, the current one glowing. A
 * click hands the colour to the selector.
 */
public class CMIHoloColorGui {

    private static final CMIMaterial[] WOOL = { CMIMaterial.BLACK_WOOL, CMIMaterial.BLUE_WOOL, CMIMaterial.GREEN_WOOL, CMIMaterial.CYAN_WOOL,
	CMIMaterial.RED_WOOL, CMIMaterial.PURPLE_WOOL, CMIMaterial.ORANGE_WOOL, CMIMaterial.LIGHT_GRAY_WOOL, CMIMaterial.GRAY_WOOL,
	CMIMaterial.LIGHT_BLUE_WOOL, CMIMaterial.LIME_WOOL, CMIMaterial.LIGHT_BLUE_WOOL, CMIMaterial.PINK_WOOL, CMIMaterial.MAGENTA_WOOL,
	CMIMaterial.YELLOW_WOOL, CMIMaterial.WHITE_WOOL };

    public CMIHoloColorGui(Player player, CMITextColor current, ValueSelector<CMITextColor> selector) {
	CMIGui gui = new CMIGui(player);
	gui.setTitle("Color");
	gui.setInvSize(2);
	List<CMITextColor> colors = CMITextColor.values();
	for (int i = 0; i < colors.size(); i++) {
	    CMITextColor color = colors.get(i);
	    // Slot i holds colour i. The modulo makes the wool list repeat when there are more colours
	    // than wool entries, so with 16 entries colour 17 gets entry 1.
	    CMIGuiButton button = new CMIGuiButton(i, WOOL[i % WOOL.length]) {
		@Override
		public void click(GUIClickType type) {
		    // color is a new local on each loop pass, so each button's click hands on its own
		    // colour.
		    selector.select(color);
		}
	    };
	    // The name starts with the colour's own code, so the label is shown in that colour.
	    button.setName(color.getColorCode() + color.getName());
	    button.addLore("&7" + color.getHex());
	    // This uses ==, so only the very object that values() returned for the current colour is
	    // marked.
	    if (color == current)
		button.setGlowing();
	    gui.addButton(button);
	}
	gui.open();
    }
}
