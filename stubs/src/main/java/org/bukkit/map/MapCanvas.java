// Stand-in for the game server API (org.bukkit.map): the 128x128 pixels a renderer draws on.
package org.bukkit.map;

import java.awt.Image;

public interface MapCanvas {
    MapView getMapView();

    MapCursorCollection getCursors();

    void setCursors(MapCursorCollection cursors);

    void setPixel(int x, int y, byte color);

    byte getPixel(int x, int y);

    byte getBasePixel(int x, int y);

    void drawImage(int x, int y, Image image);
}
