// Stand-in for the game server API (org.bukkit.entity): a display entity (shows text, an item or a block).
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    Transformation getTransformation();

    void setTransformation(Transformation transformation);

    float getViewRange();

    void setViewRange(float range);

    float getDisplayWidth();

    void setDisplayWidth(float width);

    float getDisplayHeight();

    void setDisplayHeight(float height);

    /** The fixed light levels it is drawn with; null: lit by its surroundings. */
    Brightness getBrightness();

    void setBrightness(Brightness brightness);

    /** Fixed light levels (0-15) of a display. */
    class Brightness {
        private final int blockLight;
        private final int skyLight;

        public Brightness(int blockLight, int skyLight) {
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        public int getBlockLight() {
            return blockLight;
        }

        public int getSkyLight() {
            return skyLight;
        }
    }

    Billboard getBillboard();

    void setBillboard(Billboard billboard);

    /** Which axes the display turns on to face the viewer. */
    enum Billboard {
        FIXED,
        VERTICAL,
        HORIZONTAL,
        CENTER
    }
}
