// Replacement of the maker's library: one head a kind of creature can have.
package net.Quarilor.CMILib.Entities;

import java.util.ArrayList;
import java.util.List;

/**
 * One head of a kind of creature, with the variants it stands for (none: every variant).
 */
public class MobHeadInfo {

    private final List<CMIEntitySubType> criterias = new ArrayList<CMIEntitySubType>();

    /** The variants the head stands for; empty for every variant. */
    public List<CMIEntitySubType> getCriterias() {
        return criterias;
    }
}
