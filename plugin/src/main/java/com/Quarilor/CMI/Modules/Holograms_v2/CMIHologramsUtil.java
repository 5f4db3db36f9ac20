package com.Quarilor.CMI.Modules.Holograms_v2;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.entity.Player;

/** Checks shared by hologram commands and editors. */
public class CMIHologramsUtil {

    /**
     * A name is valid when, colours removed, it is not empty and holds only letters, digits, '_'
     * and '-'. The player is told when it is not. The hologram's own name is always accepted.
     */
    public static boolean validHologramName(Player player, String name, String ownName) {
        String plain = name == null ? "" : CMIChatColor.stripColor(CMIChatColor.translate(name));
        if (ownName != null && plain.equals(ownName))
            return true;
        if (plain.isEmpty() || !plain.matches("[\\p{L}0-9_\\-]+")) {
            if (player != null)
                LC.info_wrongName.sendMessage(player);
            return false;
        }
        return true;
    }
}
