/*
 * Board material button: click opens a HologramGUIEditor_v2$32$1 picker for the player, and
 * updateLooks shows the board's current material in the button name.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

class HologramGUIEditor_v2$32
        extends CMIGuiButton {
    private final Player player;
    private final CMIHologramBoardSettings boardSettings;
    private final CMIHologram_v2 holo;

    HologramGUIEditor_v2$32(Integer slot, ItemStack item, Player player, CMIHologramBoardSettings boardSettings, CMIHologram_v2 holo) {
        super(slot, item);
        this.player = player;
        this.boardSettings = boardSettings;
        this.holo = holo;
    }

    @Override
    public void click(GUIManager.GUIClickType clickType) {
        // The same player is passed both as the picker's viewer and as the player the picker
        // reopens the editor for once it closes.
        new HologramGUIEditor_v2$32$1(this, this.player, this.boardSettings, this.holo, this.player).openPicker(1, LC.info_pickIcon.getLocale(new Object[0]));
    }

    @Override
    public void updateLooks() {
        // getMaterial() is dereferenced here, so the board settings must hold a material whenever
        // the button is drawn.
        this.setName(HologramGUIEditor_v2.formatName("board", "", "material", "[material]", this.boardSettings.getMaterial().toString()));
    }
}
