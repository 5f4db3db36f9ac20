package com.Quarilor.CMI.Modules.PlayerMeta;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A user's meta data: text values by key (the keys keep the case they were given; a lookup
 * ignores case). Kept in the user's saved fields (UserMeta).
 */
public class PlayerMeta {

    /** One stored value. */
    public static class metaValues {
	private final String value;

	public metaValues(String value) {
	    this.value = value;
	}

	public String getValue() {
	    return value;
	}
    }

    private final LinkedHashMap<String, metaValues> map = new LinkedHashMap<String, metaValues>();

    public Map<String, metaValues> getMap() {
	return map;
    }

    private String findKey(String key) {
	if (key == null)
	    return null;
	for (String one : map.keySet())
	    if (one.equalsIgnoreCase(key))
		return one;
	return null;
    }

    /** Sets the value of the key, replacing the one it had. */
    public void add(String key, String value) {
	String old = findKey(key);
	if (old != null)
	    map.remove(old);
	map.put(key, new metaValues(value));
    }

    public void remove(String key) {
	String old = findKey(key);
	if (old != null)
	    map.remove(old);
    }

    /** The value of the key, or null when it has none. */
    public String getValue(String key) {
	String found = findKey(key);
	return found == null ? null : map.get(found).getValue();
    }
}
