package com.Quarilor.CMI.Modules.Holograms_v2;

import java.util.HashMap;
import java.util.Map;

/**
 * Animation settings of a display hologram. Nothing here changes how it is shown yet: the values
 * read from the file are kept and written back as they were.
 */
public class CMIHologramAnimationSettings {

    private final Map<String, Object> values = new HashMap<>();

    public Map<String, Object> serialize() {
        return values.isEmpty() ? null : new HashMap<>(values);
    }

    public static CMIHologramAnimationSettings deserialize(Map<String, Object> root) {
        CMIHologramAnimationSettings s = new CMIHologramAnimationSettings();
        if (root != null)
            s.values.putAll(root);
        return s;
    }
}
