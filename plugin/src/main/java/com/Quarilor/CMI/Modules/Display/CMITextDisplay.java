/*
 * Wraps a text display entity and passes text, shadow, line width, alignment, see-through,
 * background colour and text opacity on to it. Every setter first checks that the entity is a text
 * display. When it is not one, or when no entity was made, each call does nothing. Text is given
 * as lines or as a component's texts, and both are joined and colour-translated the same way.
 */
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

    /**
     * Null when there is no entity or it is another kind, which is how each setter below turns
     * into a no-op.
     */
    private TextDisplay asTextDisplay() {
        return display instanceof TextDisplay ? (TextDisplay) display : null;
    }

    /** Lines joined by line breaks, colour codes translated. */
    public void setText(List<String> lines) {
        // The lines ["&aA", "B"] become "&aA\nB", then colour codes are translated, so each list
        // entry shows as its own line.
        if (asTextDisplay() != null)
            asTextDisplay().setText(CMIChatColor.translate(String.join("\n", lines)));
    }

    public void setText(CMIComponentBase component) {
        // The component's texts are joined and translated like a list of lines.
        if (asTextDisplay() != null)
            asTextDisplay().setText(CMIChatColor.translate(String.join("\n", component.getTexts())));
    }

    public void setShadowed(boolean shadowed) {
        if (asTextDisplay() != null)
            asTextDisplay().setShadowed(shadowed);
    }

    public void setLineWidth(int width) {
        if (asTextDisplay() != null)
            asTextDisplay().setLineWidth(width);
    }

    public void setAligment(TextDisplay.TextAlignment alignment) {
        if (asTextDisplay() != null)
            asTextDisplay().setAlignment(alignment);
    }

    public void setSeeThrough(boolean seeThrough) {
        if (asTextDisplay() != null)
            asTextDisplay().setSeeThrough(seeThrough);
    }

    public void setBackgroundColor(Color color) {
        if (asTextDisplay() != null)
            asTextDisplay().setBackgroundColor(color);
    }

    public void setTextOpacity(byte opacity) {
        if (asTextDisplay() != null)
            asTextDisplay().setTextOpacity(opacity);
    }
}
