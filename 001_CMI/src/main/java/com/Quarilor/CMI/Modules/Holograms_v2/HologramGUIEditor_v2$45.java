/*
 * Button for the interaction base prefix: click closes the inventory, then prompts in chat with a
 * HologramGUIEditor_v2$45$1 editor seeded with the current base prefix.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import net.Quarilor.CMILib.Chat.ChatMessageEdit;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

class HologramGUIEditor_v2$45
        extends CMIGuiButton {
    private final Player player;
    private final CMIHologramInteraction interaction;
    private final CMIHologram_v2 holo;

    HologramGUIEditor_v2$45(Integer slot, ItemStack item, Player player, CMIHologramInteraction interaction, CMIHologram_v2 holo) {
        super(slot, item);
        this.player = player;
        this.interaction = interaction;
        this.holo = holo;
    }

    @Override
    public void click(GUIManager.GUIClickType clickType) {

        // The inventory is closed before the editor prints its prompt, the reverse of the order
        // used by the background color button.
        this.player.closeInventory();

        ChatMessageEdit editor = new HologramGUIEditor_v2$45$1(this, this.player, this.interaction.getBasePrefix(), this.interaction, this.player, this.holo);

        editor.setCheckForCancel(true);
        editor.printMessage();
    }

}
