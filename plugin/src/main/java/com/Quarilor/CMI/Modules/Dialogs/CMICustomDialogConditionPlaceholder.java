/*
 * Holds a group of placeholder checks read from a dialog config map, and passes only when every
 * check in the group passes. deserialize reads the "Placeholder" key as either one string or a
 * list of strings. It turns each entry into a CMICustomDialogPlaceholder through get(), which
 * splits the text into placeholder, comparison type and expected value. isPlaceholderValid then
 * asks each check in turn and stops at the first failure, so an empty set passes.
 */
package com.Quarilor.CMI.Modules.Dialogs;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bukkit.entity.Player;

public class CMICustomDialogConditionPlaceholder {

    private Set<CMICustomDialogPlaceholder> placeholders = new HashSet<>();

    public Set<CMICustomDialogPlaceholder> getPlaceholders() {
        return placeholders;
    }

    public void setPlaceholders(Set<CMICustomDialogPlaceholder> placeholders) {
        this.placeholders = placeholders;
    }

    public void addPlaceholder(CMICustomDialogPlaceholder placeholder) {
        placeholders.add(placeholder);
    }

    /**
     * Checks if placeholder criteria was right
     * 
     * @param player that is used to resolve placeholders
     * @return if placeholder return valid response
     */
    public boolean isPlaceholderValid(Player player) {
        return isPlaceholderValid(player, null);
    }

    /**
     * Checks if placeholder criteria was right
     * 
     * @param player that is used to resolve placeholders
     * @return if placeholder return valid response
     */
    public boolean isPlaceholderValid(Player player, @Nullable Map<String, String> updateValues) {
        // Iteration order of the HashSet is unspecified, so which failing check stops the loop can
        // vary.
        for (CMICustomDialogPlaceholder ph : placeholders) {
            if (!ph.isPlaceholderValid(player, updateValues))
                return false;
        }
        return true;
    }

    @Nonnull
    public static CMICustomDialogConditionPlaceholder deserialize(Map<String, Object> map) {
	Set<CMICustomDialogPlaceholder> phcs = new HashSet<>();
	// A missing key, or a value that is neither a String nor a List, leaves the set empty, so the
	// condition always passes.
	if (map.containsKey("Placeholder")) {
	    if (map.get("Placeholder") instanceof String)
		phcs.add(get((String) map.get("Placeholder")));
	    else if (map.get("Placeholder") instanceof List) {
		for (String one : (List<String>) map.get("Placeholder"))
		    phcs.add(get(one));
	    }
	}
	CMICustomDialogConditionPlaceholder cond = new CMICustomDialogConditionPlaceholder();
	cond.setPlaceholders(phcs);
	return cond;
    }

    private static CMICustomDialogPlaceholder get(String s) {
	// When the type lookup finds nothing, the whole string is kept as a bare placeholder, later
	// read as a yes/no value.
	CMIDialogConditionActionType type = CMIDialogConditionActionType.get(s);

	CMICustomDialogPlaceholder phc = new CMICustomDialogPlaceholder();
	if (type != null) {
	    // String.split treats getAction() as a regular expression, and limit 2 splits only at the
	    // first match, so later matches stay in the expected value.
	    String[] split = s.split(type.getAction(), 2);
	    phc.setPlaceholder(split[0]);
	    if (split.length > 1) {
		switch (type) {
		case Equal:
		    phc.setValidPlaceholderState(split[1]);
		    break;
		case MoreEqual:
		case LessEqual:
		case More:
		case Less:
		    // For numeric comparisons a right side such as "5" is stored as the Double 5.0. Text
		    // that does not parse is kept as a String, which the check later resolves as a
		    // placeholder.
		    try {
			phc.setValidPlaceholderState(Double.parseDouble(split[1]));
		    } catch (Exception e) {
			phc.setValidPlaceholderState(split[1]);
		    }
		    break;
		default:
		    break;
		}
	    }
	    phc.setActionType(type);
	} else {
	    phc.setPlaceholder(s);
	}
	return phc;
    }
}
