package com.Quarilor.CMI.Containers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * A top list of users by one value (money, play time ...), highest first. It is a snapshot:
 * rebuild() reads the values again from its source.
 */
public class CMILeaderboard<V extends Comparable<V>> {

    private final Supplier<Map<UUID, V>> source;
    private volatile List<Map.Entry<UUID, V>> sorted = Collections.emptyList();
    private volatile Map<UUID, Integer> ranks = Collections.emptyMap();
    private volatile boolean built = false;
    private volatile boolean building = false;

    /**
     * @param source gives every user's current value
     */
    public CMILeaderboard(Supplier<Map<UUID, V>> source) {
	this.source = source;
    }

    /**
     * Reads the values again and sorts them, highest first (equal values keep the order of their
     * ids, so the list is stable).
     */
    public synchronized void rebuild() {
	building = true;
	try {
	    List<Map.Entry<UUID, V>> list = new ArrayList<>(source.get().entrySet());
	    list.removeIf(one -> one.getKey() == null || one.getValue() == null);
	    list.sort((a, b) -> {
		int c = b.getValue().compareTo(a.getValue());
		return c != 0 ? c : a.getKey().compareTo(b.getKey());
	    });
	    Map<UUID, Integer> r = new HashMap<>();
	    for (int i = 0; i < list.size(); i++)
		r.put(list.get(i).getKey(), i + 1);
	    sorted = Collections.unmodifiableList(list);
	    ranks = r;
	    built = true;
	} finally {
	    building = false;
	}
    }

    /** Whether the list was built at least once. */
    public boolean isBuilt() {
	return built;
    }

    /** Whether a rebuild is running right now. */
    public boolean isBuilding() {
	return building;
    }

    public int getRecordCount() {
	return sorted.size();
    }

    /**
     * The entries from place start to place end (both counted from 0, both included).
     */
    public List<Map.Entry<UUID, V>> getRange(int start, int end) {
	List<Map.Entry<UUID, V>> list = sorted;
	int from = Math.max(0, start);
	int to = Math.min(list.size(), end + 1);
	if (from >= to)
	    return new ArrayList<>();
	return new ArrayList<>(list.subList(from, to));
    }

    /**
     * The user's place counted from 1; 0 when the user is not on the list.
     */
    public int getRank(UUID uuid) {
	Integer r = uuid == null ? null : ranks.get(uuid);
	return r == null ? 0 : r;
    }
}
