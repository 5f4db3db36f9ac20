/*
 * Group button: click closes the inventory and opens a HologramGUIEditor_v2$58$1 chat editor for
 * the hologram's group.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import net.Quarilor.CMILib.Chat.ChatMessageEdit;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

class HologramGUIEditor_v2$58
        extends CMIGuiButton {
    private final Player player;
    private final CMIHologramSettings settings;
    private final CMIHologram_v2 holo;

    HologramGUIEditor_v2$58(Integer slot, ItemStack item, Player player, CMIHologramSettings settings, CMIHologram_v2 holo) {
        super(slot, item);
        this.player = player;
        this.settings = settings;
        this.holo = holo;
    }

    @Override
    public void click(GUIManager.GUIClickType clickType) {

        this.player.closeInventory();

        // A null group is seeded as empty starting text, and the editor maps "remove" back to null
        // when it runs.
        ChatMessageEdit editor = new HologramGUIEditor_v2$58$1(this, this.player, this.settings.getGroup() == null ? "" : this.settings.getGroup(), this.settings, this.holo, this.player);

        editor.setCheckForCancel(true);
        editor.printMessage();

    }

}
