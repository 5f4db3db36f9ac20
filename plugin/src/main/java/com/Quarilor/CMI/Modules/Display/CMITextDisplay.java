package com.Quarilor.CMI.Modules.Display;

import com.Quarilor.CMI.Components.CMIComponentBase;

import java.util.List;

import net.Quarilor.CMILib.Colors.CMIChatColor;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.TextDisplay;

/** A text display entity: lines of text with background, opacity, shadow and alignment. */
public class CMITextDisplay extends CMIDisplay {

    public CMITextDisplay(Location loc) {
        super(CMIDisplayType.Text, loc);
    }

    private TextDisplay td() {
        return display instanceof TextDisplay ? (TextDisplay) display : null;
    }

    /** Lines joined by line breaks, colour codes translated. */
    public void setText(List<String> lines) {
        if (td() != null)
            td().setText(CMIChatColor.translate(String.join("\n", lines)));
    }

    public void setText(CMIComponentBase component) {
        if (td() != null)
            td().setText(CMIChatColor.translate(String.join("\n", component.getTexts())));
    }

    public void setShadowed(boolean shadowed) {
        if (td() != null)
            td().setShadowed(shadowed);
    }

    public void setLineWidth(int width) {
        if (td() != null)
            td().setLineWidth(width);
    }

    public void setAligment(TextDisplay.TextAlignment alignment) {
        if (td() != null)
            td().setAlignment(alignment);
    }

    public void setSeeThrough(boolean seeThrough) {
        if (td() != null)
            td().setSeeThrough(seeThrough);
    }

    public void setBackgroundColor(Color color) {
        if (td() != null)
            td().setBackgroundColor(color);
    }

    public void setTextOpacity(byte opacity) {
        if (td() != null)
            td().setTextOpacity(opacity);
    }
}
