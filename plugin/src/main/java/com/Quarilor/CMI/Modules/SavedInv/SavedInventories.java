package com.Quarilor.CMI.Modules.SavedInv;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import com.Quarilor.CMI.Containers.CMIUser;

/**
 * All saved inventories of one user, by id (1, 2, ... in the order they were saved).
 */
public class SavedInventories {

    private final CMIUser owner;
    private final ConcurrentSkipListMap<Integer, CMIInventory> inventories = new ConcurrentSkipListMap<Integer, CMIInventory>();

    public SavedInventories(CMIUser owner) {
	this.owner = owner;
    }

    public CMIUser getOwner() {
	return owner;
    }

    /** The saves by id, lowest first. */
    public Map<Integer, CMIInventory> getInventories() {
	return inventories;
    }

    /** The save with the highest id, or null. */
    public CMIInventory getLast() {
	Map.Entry<Integer, CMIInventory> last = inventories.lastEntry();
	return last == null ? null : last.getValue();
    }

    /** The id the next save gets: one above the highest. */
    public int getNextId() {
	return inventories.isEmpty() ? 1 : inventories.lastKey() + 1;
    }
}
