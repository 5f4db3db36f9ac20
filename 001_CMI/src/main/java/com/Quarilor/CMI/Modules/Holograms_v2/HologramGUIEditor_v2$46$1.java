/*
 * Chat editor for the hover prefix of a hologram interaction: run takes the first token of the
 * message, stores it as the hover prefix or clears it on "remove", and calls finalizeInteractions.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import net.Quarilor.CMILib.Chat.ChatMessageEdit;
import net.Quarilor.CMILib.Container.CMIText;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

class HologramGUIEditor_v2$46$1 extends ChatMessageEdit {
    final HologramGUIEditor_v2$46 button;
    private final CMIHologramInteraction interaction;
    private final Player player;
    private final CMIHologram_v2 holo;

    HologramGUIEditor_v2$46$1(HologramGUIEditor_v2$46 button, CommandSender sender, String text, CMIHologramInteraction interaction, Player player, CMIHologram_v2 holo) {
        super(sender, text);
        this.button = button;
        this.interaction = interaction;
        this.player = player;
        this.holo = holo;
    }

    @Override
    public void run(String msg) {
        String prefix = CMIText.getFirstVariable(msg);
        // Invalid input returns early with the hover prefix untouched and no finalize call,
        // whereas onDisable finalizes regardless.
        if (!CMIText.isValidString(prefix)) {
            return;
        }

        // A case-insensitive "remove" sets the hover prefix to an empty string, not null, and any
        // other token is stored as given.
        if (prefix.equalsIgnoreCase("remove")) {
            this.interaction.setHoverPrefix("");
        } else {
            this.interaction.setHoverPrefix(prefix);
        }
        HologramGUIEditor_v2.finalizeInteractions(player, holo);
    }

    @Override
    public void onDisable() {
        HologramGUIEditor_v2.finalizeInteractions(this.player, this.holo);
    }
}
