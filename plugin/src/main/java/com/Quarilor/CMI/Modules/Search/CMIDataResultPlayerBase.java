package com.Quarilor.CMI.Modules.Search;

/**
 * What a player data search found for one player in one place: here a state, shown by its
 * value (empty when there is nothing to show).
 */
public class CMIDataResultPlayerBase {

    private final String value;

    public CMIDataResultPlayerBase(String value) {
        this.value = value == null ? "" : value;
    }

    public String getValueOutput() {
        return value;
    }
}
