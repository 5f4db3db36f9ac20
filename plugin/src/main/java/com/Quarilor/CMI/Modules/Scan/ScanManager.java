package com.Quarilor.CMI.Modules.Scan;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Modules.Search.CMIDataResultLocationBase;

import org.bukkit.entity.Player;

/**
 * Marks the places of the scan results that were looked at (their chest or entity inventory opened
 * from the results).
 */
public class ScanManager {

    public ScanManager(CMI plugin) {
    }

    /**
     * Marks the place (its number in the results of the active scan) as checked, as clicking it in
     * the results does.
     */
    public void setCheckedPlace(Player player, int place) {
	CMIWorldDataSearch search = CMIWorldDataSearch.getActiveSearch();
	if (search == null)
	    return;
	int number = 0;
	for (CMIDataResultLocationBase one : search.getSearchResults().values()) {
	    if (++number == place) {
		one.setChecked(true);
		return;
	    }
	}
    }
}
