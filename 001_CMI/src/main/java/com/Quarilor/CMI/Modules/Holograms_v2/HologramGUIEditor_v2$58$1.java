/*
 * Chat editor that assigns a hologram to a named group: run strips colors from the first token,
 * stores it in the settings, registers the change with the hologram manager and calls
 * finalizeRanges. onDisable goes to editLocation instead.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.CMI;

import net.Quarilor.CMILib.Chat.ChatMessageEdit;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMIText;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

class HologramGUIEditor_v2$58$1 extends ChatMessageEdit {
    final HologramGUIEditor_v2$58 button;
    private final CMIHologramSettings settings;
    private final CMIHologram_v2 holo;
    private final Player player;

    HologramGUIEditor_v2$58$1(HologramGUIEditor_v2$58 button, CommandSender sender, String text, CMIHologramSettings settings, CMIHologram_v2 holo, Player player) {
        super(sender, text);
        this.button = button;
        this.settings = settings;
        this.holo = holo;
        this.player = player;
    }

    @Override
    public void run(String msg) {
        // Colors are stripped before validation, so a token made only of color codes can fail
        // isValidString and be ignored.
        String sub = CMIChatColor.stripColor(CMIText.getFirstVariable(msg));
        if (!CMIText.isValidString(sub)) {
            return;
        }

        // A case-insensitive "remove" sets the group to null; otherwise spaces become underscores,
        // so "a b" is stored as "a_b".
        if (sub.equalsIgnoreCase("remove"))
            this.settings.setGroup(null);
        else
            this.settings.setGroup(sub.replace(" ", "_"));

        // The manager is given the new group, which may be null, before the range view is
        // finalized.
        CMI.getInstance().getHologramManager_v2().updateHologramGroup(this.holo, settings.getGroup());
        HologramGUIEditor_v2.finalizeRanges(player, holo);
    }

    @Override
    public void onDisable() {
        HologramGUIEditor_v2.editLocation(player, this.holo);
    }
}
