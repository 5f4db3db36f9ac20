package com.Quarilor.CMI.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sorts maps for top lists.
 */
public class SortingManager {

    /** The same entries ordered by value, lowest first; the result keeps that order when iterated. */
    public <K> HashMap<K, Integer> sortByValueObject(Map<K, Integer> map) {
        List<Map.Entry<K, Integer>> entries = new ArrayList<>(map.entrySet());
        entries.sort((a, b) -> Integer.compare(a.getValue() == null ? 0 : a.getValue(), b.getValue() == null ? 0 : b.getValue()));
        LinkedHashMap<K, Integer> sorted = new LinkedHashMap<>();
        for (Map.Entry<K, Integer> one : entries)
            sorted.put(one.getKey(), one.getValue());
        return sorted;
    }

    /**
     * The same entries ordered by value, highest first (zeros end up last). The result keeps that
     * order when iterated.
     */
    public HashMap<String, Long> sortByValueLong(Map<String, Long> map) {
        List<Map.Entry<String, Long>> entries = new ArrayList<>(map.entrySet());
        entries.sort((a, b) -> Long.compare(b.getValue() == null ? 0L : b.getValue(), a.getValue() == null ? 0L : a.getValue()));
        LinkedHashMap<String, Long> sorted = new LinkedHashMap<>();
        for (Map.Entry<String, Long> one : entries)
            sorted.put(one.getKey(), one.getValue());
        return sorted;
    }
}
