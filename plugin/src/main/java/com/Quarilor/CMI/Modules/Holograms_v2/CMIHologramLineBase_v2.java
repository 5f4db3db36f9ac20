package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.CMI;

import net.Quarilor.CMILib.Colors.CMIChatColor;

import org.bukkit.entity.Player;

/**
 * One piece of a hologram line as written: its original text, its kind and whether its output
 * changes (placeholders, the held item) and has to be rebuilt on each update.
 */
public class CMIHologramLineBase_v2 {

    private final String originalText;
    private CMIHoloLineType_v2 type = CMIHoloLineType_v2.text;
    private boolean dynamic = false;

    public CMIHologramLineBase_v2(String line) {
        this.originalText = line == null ? "" : line;
        this.dynamic = originalText.contains("%") || originalText.contains("{");
    }

    public String getOriginalText() {
        return originalText;
    }

    public CMIHoloLineType_v2 getType() {
        return type;
    }

    public void setType(CMIHoloLineType_v2 type) {
        this.type = type;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    /** The text shown to the player: colours translated, placeholders filled in, "_" as an empty line. */
    public String getLineOutput(Player player) {
        String text = originalText.equals("_") ? "" : originalText;
        if (dynamic)
            text = CMI.getInstance().getPlaceholderAPIManager().updatePlaceHolders(player, text);
        return CMIChatColor.translate(text);
    }
}
