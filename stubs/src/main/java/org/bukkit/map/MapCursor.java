// Stand-in for the game server API (org.bukkit.map): a marker on a map.
package org.bukkit.map;

public class MapCursor {
    private byte x;
    private byte y;
    private byte direction;
    private Type type;
    private boolean visible;
    private String caption;

    public MapCursor(byte x, byte y, byte direction, Type type, boolean visible) {
        this(x, y, direction, type, visible, null);
    }

    public MapCursor(byte x, byte y, byte direction, Type type, boolean visible, String caption) {
        this.x = x;
        this.y = y;
        setDirection(direction);
        this.type = type;
        this.visible = visible;
        this.caption = caption;
    }

    public byte getX() {
        return x;
    }

    public byte getY() {
        return y;
    }

    /** 0 to 15, in steps of 22.5 degrees. */
    public byte getDirection() {
        return direction;
    }

    public Type getType() {
        return type;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setX(byte x) {
        this.x = x;
    }

    public void setY(byte y) {
        this.y = y;
    }

    public void setDirection(byte direction) {
        if (direction < 0 || direction > 15)
            throw new IllegalArgumentException("Direction must be in the range 0-15");
        this.direction = direction;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * This enum lists fewer types than Bukkit's, which has, among others, a banner type for each
     * of the sixteen dye colours.
     */
    public enum Type {
        PLAYER,
        FRAME,
        RED_MARKER,
        BLUE_MARKER,
        TARGET_X,
        TARGET_POINT,
        PLAYER_OFF_MAP,
        PLAYER_OFF_LIMITS,
        MANSION,
        MONUMENT,
        BANNER_WHITE,
        RED_X
    }
}
