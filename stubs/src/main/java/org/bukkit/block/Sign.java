// Stand-in for the game server API (org.bukkit.block): a sign block's text.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public interface Sign extends TileState {
    /** The front lines. */
    @Deprecated
    String[] getLines();

    @Deprecated
    String getLine(int index) throws IndexOutOfBoundsException;

    @Deprecated
    void setLine(int index, String line) throws IndexOutOfBoundsException;

    boolean isEditable();

    void setEditable(boolean editable);

    boolean isWaxed();

    void setWaxed(boolean waxed);

    SignSide getSide(Side side);
}
