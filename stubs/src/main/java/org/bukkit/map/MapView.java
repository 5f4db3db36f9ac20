// Stand-in for the game server API (org.bukkit.map): a map (what a filled map item shows).
package org.bukkit.map;

import java.util.List;

import org.bukkit.World;

public interface MapView {
    int getId();

    boolean isVirtual();

    Scale getScale();

    void setScale(Scale scale);

    int getCenterX();

    int getCenterZ();

    void setCenterX(int x);

    void setCenterZ(int z);

    World getWorld();

    void setWorld(World world);

    List<MapRenderer> getRenderers();

    void addRenderer(MapRenderer renderer);

    boolean removeRenderer(MapRenderer renderer);

    boolean isTrackingPosition();

    void setTrackingPosition(boolean trackingPosition);

    boolean isUnlimitedTracking();

    void setUnlimitedTracking(boolean unlimited);

    boolean isLocked();

    void setLocked(boolean locked);

    enum Scale {
        CLOSEST(0),
        CLOSE(1),
        NORMAL(2),
        FAR(3),
        FARTHEST(4);

        private final byte value;

        Scale(int value) {
            this.value = (byte) value;
        }

        @Deprecated
        public byte getValue() {
            return value;
        }

        @Deprecated
        public static Scale valueOf(byte value) {
            for (Scale s : values())
                if (s.value == value)
                    return s;
            return null;
        }
    }
}
