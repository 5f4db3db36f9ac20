/*
 * Decides whether one placeholder condition holds for a player. isPlaceholderValid first replaces
 * keys from the optional updateValues map literally in the placeholder text. It then resolves the
 * text through the plugin's PlaceholderAPI manager. With no action type, the result must be a
 * yes-style word. Otherwise it is compared to the stored valid state, either as case-insensitive
 * text or as numbers. A null player, an empty result or any parse or cast error yields false,
 * while a null placeholder yields true.
 */
package com.Quarilor.CMI.Modules.Dialogs;

import com.Quarilor.CMI.CMI;

import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.Nullable;

import org.bukkit.entity.Player;

public class CMICustomDialogPlaceholder {

    private String placeholder = null;
    /**
     * Holds either a String or a Double, as set by the deserializer; a String here is itself
     * resolved as a placeholder before numeric comparison.
     */
    private Object validPlaceholderState = null;
    private CMIDialogConditionActionType actionType = null;

    public String getPlaceholder() {
        return placeholder;
    }

    public CMICustomDialogPlaceholder setPlaceholder(@Nullable String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public Object getValidPlaceholderState() {
        return validPlaceholderState;
    }

    public CMICustomDialogPlaceholder setValidPlaceholderState(@Nullable Object validPlaceholderState) {
        this.validPlaceholderState = validPlaceholderState;
        return this;
    }

    public CMIDialogConditionActionType getActionType() {
        return actionType;
    }

    public CMICustomDialogPlaceholder setActionType(CMIDialogConditionActionType actionType) {
        this.actionType = actionType;
        return this;
    }

    /**
     * Checks if placeholder criteria was right
     * @param player that is used to resolve placeholders
     * @return if placeholder return valid response
     */
    public boolean isPlaceholderValid(Player player) {
	return isPlaceholderValid(player, null);
    }

    /**
     * Checks if placeholder criteria was right
     * @param player that is used to resolve placeholders
     * @return if placeholder return valid response
     */
    public boolean isPlaceholderValid(Player player, @Nullable Map<String, String> updateValues) {

	if (player == null)
	    return false;

	if (this.getPlaceholder() == null)
	    return true;

	String origin = this.getPlaceholder();
	
	if (updateValues != null) {
	    for (Entry<String, String> vars : updateValues.entrySet()) {
		// String.replace is literal, not regex, and entries apply in map iteration order, so a
		// later key can match text inserted by an earlier one.
		origin = origin.replace(vars.getKey(), vars.getValue());
	    }
	}
	
	String value = CMI.getInstance().getPlaceholderAPIManager().updatePlaceHolders(player, origin);

	if (value.isEmpty())
	    return false;

	if (this.getActionType() == null) {
	    // Only these words count as true, in any case, so "Yes" passes while "0", "no" or any
	    // number other than 1 fails.
	    switch (value.toLowerCase()) {
	    case "yes":
	    case "1":
	    case "true":
	    case "on":
	    case "enabled":
	    case "enable":
		return true;
	    default:
		return false;
	    }
	}

	switch (this.getActionType()) {
	case Equal:
	    // The state goes through String.valueOf, so a Double state of 5.0 matches only the text
	    // "5.0" and not "5".
	    return value.equalsIgnoreCase(String.valueOf(getValidPlaceholderState()));
	case LessEqual:
	case Less:
	case MoreEqual:
	case More:
	    try {
		// A non-numeric resolved value throws here and ends in the catch block, giving false.
		double val = Double.parseDouble(value);

		double valueToCompare = 0;
		if (getValidPlaceholderState() instanceof String) {
		    String p = (String) getValidPlaceholderState();
		    if (p == null || p.isEmpty())
			return false;
		    // The threshold text gets the same key substitution as the main placeholder, so both
		    // sides can depend on the same update values.
		    if (updateValues != null) {
			for (Entry<String, String> vars : updateValues.entrySet()) {
			    p = p.replace(vars.getKey(), vars.getValue());
			}
		    }
		    
		    String tmp = CMI.getInstance().getPlaceholderAPIManager().updatePlaceHolders(player, p);
		    if (tmp == null || tmp.isEmpty())
			return false;

		    valueToCompare = Double.parseDouble(CMI.getInstance().getPlaceholderAPIManager().updatePlaceHolders(player, p));
		} else if (getValidPlaceholderState() == null)
		    return false;
		else
		    valueToCompare = (double) getValidPlaceholderState();

		if (getValidPlaceholderState() == null)
		    return false;

		// For example, with a resolved value of 7 and a threshold of 5.0, More and MoreEqual
		// return true while Less and LessEqual fall through to false.
		switch (this.getActionType()) {
		case MoreEqual:
		    if (val >= valueToCompare)
			return true;
		    break;
		case More:
		    if (val > valueToCompare)
			return true;
		    break;
		case LessEqual:
		    if (val <= valueToCompare)
			return true;
		    break;
		case Less:
		    if (val < valueToCompare)
			return true;
		    break;
		default:
		    break;
		}

	    } catch (Exception e) {
		// Any failure in parsing, resolving or casting is printed and then treated as the
		// condition not being met.
		e.printStackTrace();
	    }
	    return false;
	default:
	    break;
	}
	
	return false;
    }
}
