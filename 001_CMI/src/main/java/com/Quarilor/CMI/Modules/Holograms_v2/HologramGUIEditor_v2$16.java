/*
 * Button that edits a hologram's text background color through chat: click starts a
 * HologramGUIEditor_v2$16$1 editor and then closes the open GUI so the player can type.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import net.Quarilor.CMILib.Chat.ChatMessageEdit;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

class HologramGUIEditor_v2$16
        extends CMIGuiButton {
    private final Player player;
    private final CMIHologramTextSettings textSettings;
    private final CMIHologram_v2 holo;

    HologramGUIEditor_v2$16(Integer slot, ItemStack item, Player player, CMIHologramTextSettings textSettings, CMIHologram_v2 holo) {
        super(slot, item);
        this.player = player;
        this.textSettings = textSettings;
        this.holo = holo;
    }

    @Override
    public void click(GUIManager.GUIClickType clickType) {

        // The current background color code becomes the editor's starting text, and this.player is
        // both the sender and the player the editor reports to and reopens the GUI for.
        ChatMessageEdit editor = new HologramGUIEditor_v2$16$1(this, this.player, this.textSettings.getBackgroundColor().getColorCode(), this.player, this.textSettings, this.holo);

        editor.setCheckForCancel(true);
        editor.printMessage();

        // The inventory is closed only after the prompt is printed, and through the GUI's own
        // player rather than the stored field.
        this.getGui().getPlayer().closeInventory();
    }

}
