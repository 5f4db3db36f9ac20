// Stand-in for the game server API (org.bukkit.map): the markers a map canvas shows.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;

public final class MapCursorCollection {
    private final List<MapCursor> cursors = new ArrayList<>();

    public int size() {
        return cursors.size();
    }

    public MapCursor getCursor(int index) {
        return cursors.get(index);
    }

    public boolean removeCursor(MapCursor cursor) {
        return cursors.remove(cursor);
    }

    public MapCursor addCursor(MapCursor cursor) {
        cursors.add(cursor);
        return cursor;
    }

    public MapCursor addCursor(int x, int y, byte direction) {
        return addCursor(x, y, direction, MapCursor.Type.PLAYER);
    }

    public MapCursor addCursor(int x, int y, byte direction, MapCursor.Type type) {
        return addCursor(x, y, direction, type, true);
    }

    public MapCursor addCursor(int x, int y, byte direction, MapCursor.Type type, boolean visible) {
        return addCursor(new MapCursor((byte) x, (byte) y, direction, type, visible));
    }
}
