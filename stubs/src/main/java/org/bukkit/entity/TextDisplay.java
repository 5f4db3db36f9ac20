// Stand-in for the game server API (org.bukkit.entity): a display entity that shows text.
package org.bukkit.entity;

import org.bukkit.Color;

public interface TextDisplay extends Display {
    String getText();

    void setText(String text);

    int getLineWidth();

    void setLineWidth(int width);

    Color getBackgroundColor();

    void setBackgroundColor(Color color);

    byte getTextOpacity();

    void setTextOpacity(byte opacity);

    boolean isShadowed();

    void setShadowed(boolean shadow);

    boolean isSeeThrough();

    void setSeeThrough(boolean seeThrough);

    TextAlignment getAlignment();

    void setAlignment(TextAlignment alignment);

    /** How lines of the text line up. */
    enum TextAlignment {
        CENTER,
        LEFT,
        RIGHT
    }
}
