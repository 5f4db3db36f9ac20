// Replacement of the maker's library: a window of item types to pick one from, paged.
package net.Quarilor.CMILib.Container;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager.GUIClickType;
import net.Quarilor.CMILib.Items.CMIMaterial;

/**
 * Shows the player every item type the server has, 45 a page with page buttons in the last row;
 * clicking one calls pickedMaterial with it.
 */
public abstract class MaterialPicker {

    private static final int PER_PAGE = 45;

    private final Player player;

    public MaterialPicker(Player player) {
        this.player = player;
    }

    /** Called with the type the player clicked. */
    public abstract void pickedMaterial(GUIClickType clickType, CMIMaterial pickedMaterial);

    /** Opens that page (from 1) of the picker with the title. */
    public void openPicker(int page, String title) {
        List<CMIMaterial> items = new ArrayList<CMIMaterial>();
        for (CMIMaterial one : CMIMaterial.values()) {
            if (one.isValidItem())
                items.add(one);
        }
        int pages = Math.max(1, (items.size() + PER_PAGE - 1) / PER_PAGE);
        int current = Math.max(1, Math.min(page, pages));

        CMIGui gui = new CMIGui(player);
        gui.setTitle(title);
        int slot = 0;
        for (int i = (current - 1) * PER_PAGE; i < items.size() && slot < PER_PAGE; i++, slot++) {
            CMIMaterial material = items.get(i);
            gui.addButton(new CMIGuiButton(slot, material) {
                @Override
                public void click(GUIClickType type) {
                    pickedMaterial(type, material);
                }
            });
        }
        if (current > 1) {
            gui.addButton(new CMIGuiButton(PER_PAGE, CMIMaterial.ARROW) {
                @Override
                public void click(GUIClickType type) {
                    openPicker(current - 1, title);
                }
            }.setName("&e<<"));
        }
        if (current < pages) {
            gui.addButton(new CMIGuiButton(PER_PAGE + 8, CMIMaterial.ARROW) {
                @Override
                public void click(GUIClickType type) {
                    openPicker(current + 1, title);
                }
            }.setName("&e>>"));
        }
        gui.open();
    }
}
