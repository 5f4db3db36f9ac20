// Stand-in for the game server API (org.bukkit.block.sign): the text on one face of a sign.
package org.bukkit.block.sign;

public interface SignSide {
    String[] getLines();

    String getLine(int index) throws IndexOutOfBoundsException;

    void setLine(int index, String line) throws IndexOutOfBoundsException;

    boolean isGlowingText();

    void setGlowingText(boolean glowing);
}
