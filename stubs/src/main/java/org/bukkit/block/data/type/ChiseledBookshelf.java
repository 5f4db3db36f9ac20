// Stand-in for the game server API (org.bukkit.block.data.type): which slots of a chiseled bookshelf hold books.
package org.bukkit.block.data.type;

import java.util.Set;

import org.bukkit.block.data.BlockData;

public interface ChiseledBookshelf extends BlockData {
    boolean isSlotOccupied(int slot);

    void setSlotOccupied(int slot, boolean occupied);

    Set<Integer> getOccupiedSlots();

    int getMaximumOccupiedSlots();
}
