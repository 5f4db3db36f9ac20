/*
 * Applies a background color typed in chat to a hologram's text settings, as the chat editor
 * opened by the HologramGUIEditor_v2$16 button. run parses the message into a color, stores it and
 * calls finalizeClick, while onDisable reopens the editor GUI through openGui instead.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.Locale.CMILC;

import net.Quarilor.CMILib.Chat.ChatMessageEdit;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMIText;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

class HologramGUIEditor_v2$16$1 extends ChatMessageEdit {
    final HologramGUIEditor_v2$16 button;
    private final Player player;
    private final CMIHologramTextSettings textSettings;
    private final CMIHologram_v2 holo;

    HologramGUIEditor_v2$16$1(HologramGUIEditor_v2$16 button, CommandSender sender, String text, Player player, CMIHologramTextSettings textSettings, CMIHologram_v2 holo) {
        super(sender, text);
        this.button = button;
        this.player = player;
        this.textSettings = textSettings;
        this.holo = holo;
    }

    @Override
    public void run(String msg) {
        // Input that fails isValidString is dropped without feedback and without finalizing, so
        // the stored color stays as it was.
        if (!CMIText.isValidString(msg)) {
            return;
        }

        CMIChatColor color = CMIChatColor.getColor(msg);

        // A null result or a code whose isColor is false is reported to the player through
        // info_IncorrectColor, and nothing is saved.
        if (color == null || !color.isColor()) {
            CMILC.info_IncorrectColor.sendMessage(player);
            return;
        }

        this.textSettings.setBackgroundColor(color);
        HologramGUIEditor_v2.finalizeClick(player, holo);
    }

    @Override
    public void onDisable() {
        HologramGUIEditor_v2.openGui(this.player, this.holo);
    }
}
