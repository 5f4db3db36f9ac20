package com.Quarilor.CMI.utils;

import java.util.EnumMap;
import java.util.Map;

import com.Quarilor.CMI.utils.EssentialsConverter.importType;

/**
 * Which kinds of data an import takes (importfrom): each kind set to true is imported.
 */
public class importSettings {

    private final Map<importType, Boolean> map = new EnumMap<importType, Boolean>(importType.class);

    public void set(importType type, boolean state) {
	map.put(type, state);
    }

    public boolean is(importType type) {
	Boolean state = map.get(type);
	return state != null && state;
    }

    /** The kinds set so far (true or false). */
    public Map<importType, Boolean> getMap() {
	return map;
    }
}
