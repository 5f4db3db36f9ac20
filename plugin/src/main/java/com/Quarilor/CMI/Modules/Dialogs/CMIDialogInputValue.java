/*
 * Wraps one raw dialog setting and converts it on demand to a boolean, int, float or string for a
 * given player. A string that contains a placeholder, as judged once in the constructor, is
 * resolved through CMIDialog.updateVariable on every read. Other values are returned as stored
 * unless a non-null override is passed. The static getValue factory normalizes config values so
 * that numbers are kept as floats and lists are joined into one string.
 */
package com.Quarilor.CMI.Modules.Dialogs;

import com.Quarilor.CMI.CMI;

import java.util.List;

import javax.annotation.Nullable;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMIList;

import org.bukkit.entity.Player;

public class CMIDialogInputValue {
    private Object value = null;
    private boolean placeholder = false;

    public CMIDialogInputValue(Object value) {
	this.value = value;
	// Placeholder detection happens only here, so the flag never changes after construction.
	this.placeholder = this.value instanceof String && CMI.getInstance().getPlaceholderAPIManager().containsPlaceHolder((String) this.value);
    }

    public Object getValue() {
	return getValue(null, null);
    }

    public Object getValue(@Nullable Player player) {
	return getValue(player, null);
    }

    public boolean getBoolValue(@Nullable Player player) {
	return getBoolValue(player, null);
    }

    /**
     * Integer and Float values count as true only when exactly 1. Strings count as true only when
     * they read "true" or "1" after colors are stripped and the text is lowercased, so "TRUE"
     * gives true. Anything else, including null, gives false.
     */
    public boolean getBoolValue(@Nullable Player player, @Nullable Object obj) {
	Object val = getValue(player, obj);
	if (val instanceof Boolean) {
	    return (boolean) val;
	} else if (val instanceof Integer) {
	    if ((int) val == 1)
		return true;
	    return false;
	} else if (val instanceof Float) {
	    if ((float) val == 1f)
		return true;
	    return false;
	} else if (val == null) {
	    return false;
	} else if (val instanceof String) {
	    String str = CMIChatColor.stripColor(val.toString()).toLowerCase();
	    if (str.equals("true") || str.equals("1")) {
		return true;
	    } else if (str.equals("false") || str.equals("0")) {
		return false;
	    }
	}
	return false;
    }

    public int getIntValue(@Nullable Player player) {
	return getIntValue(player, null);
    }

    /**
     * Floats are truncated toward zero, e.g. 2.9f gives 2. Other objects go through
     * Integer.parseInt on their string form, so "2.5" fails to parse and gives 0.
     */
    public int getIntValue(@Nullable Player player, @Nullable Object obj) {
	Object val = getValue(player, obj);
	if (val instanceof Integer) {
	    return (int) val;
	} else if (val instanceof Float) {
	    return (int) (float) val;
	} else if (val == null) {
	    return 0;
	} else {
	    try {
		return Integer.parseInt(val.toString());
	    } catch (NumberFormatException e) {
		return 0;
	    }
	}
    }

    public String getStringValue(@Nullable Player player) {
	return getStringValue(player, null);
    }

    public String getStringValue(@Nullable Player player, @Nullable Object obj) {
	Object val = getValue(player, obj);
	if (val == null)
	    return null;
	return String.valueOf(val);
    }

    public float getFloatValue(@Nullable Player player) {
	return getFloatValue(player, null);
    }

    public float getFloatValue(@Nullable Player player, @Nullable Object obj) {
	Float result = getFloatValueNullable(player, obj);
	return result != null ? result : 0f;
    }

    public Float getFloatValueNullable(@Nullable Player player) {
	return getFloatValueNullable(player, null);
    }

    /**
     * Gives 0f when the value is null, but null when the text does not parse as a float.
     * getFloatValue turns that null into 0f.
     */
    public Float getFloatValueNullable(@Nullable Player player, @Nullable Object obj) {
	Object val = getValue(player, obj);
	if (val instanceof Float) {
	    return (Float) val;
	} else if (val == null) {
	    return 0f;
	} else {
	    try {
		return Float.parseFloat(val.toString());
	    } catch (NumberFormatException e) {
		return null;
	    }
	}
    }

    /**
     * A placeholder value ignores the override and is resolved for the given player, which may be
     * null.
     */
    public Object getValue(@Nullable Player player, @Nullable Object override) {
	if (isPlaceholder()) {
	    return CMIDialog.updateVariable(player, (String) value);
	} else {
	    return override != null ? override : value;
	}
    }

    public boolean isPlaceholder() {
	return placeholder;
    }

    /**
     * Integer, Float and Double are all stored as Float, so 3 becomes 3.0f. Lists become one
     * string through CMIList.listToString. Any other type, including null and Boolean, becomes 0f.
     */
    public static CMIDialogInputValue getValue(Object obj) {

	if (obj instanceof Integer)
	    return new CMIDialogInputValue(((Integer) obj).floatValue());
	if (obj instanceof Float)
	    return new CMIDialogInputValue(((Float) obj).floatValue());
	if (obj instanceof Double)
	    return new CMIDialogInputValue(((Double) obj).floatValue());
	if (obj instanceof String)
	    return new CMIDialogInputValue((String) obj);
	if (obj instanceof List<?>)
	    return new CMIDialogInputValue(CMIList.listToString((List<?>) obj));

	return new CMIDialogInputValue(0f);
    }

}
