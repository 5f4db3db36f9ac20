package com.Quarilor.CMI.Modules.Dialogs;

import com.Quarilor.CMI.CMI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;

/**
 * When a dialog (or a part of it) may be shown: a permission the player needs and placeholder
 * checks such as "%cmi_user_balance%>=100" or "%cmi_user_name%==Steve" (operators ==, >=, <=,
 * >, <; a check without operator needs the placeholder to give "true"). Dialog variables in
 * brackets are filled in before the check.
 */
public class CMICustomDialogCondition {

    private String permission = null;
    private final List<String> placeholders = new ArrayList<String>();

    @SuppressWarnings("unchecked")
    public static CMICustomDialogCondition deserialize(Map<String, Object> map) {
	CMICustomDialogCondition cond = new CMICustomDialogCondition();
	if (map == null)
	    return cond;
	Object perm = map.get("Permission");
	if (perm instanceof String && !((String) perm).isEmpty())
	    cond.permission = (String) perm;
	Object ph = map.get("Placeholder");
	if (ph instanceof String)
	    cond.placeholders.add((String) ph);
	else if (ph instanceof List) {
	    for (Object one : (List<Object>) ph)
		cond.placeholders.add(String.valueOf(one));
	}
	return cond;
    }

    /**
     * Whether the player meets every check; with no player there is nothing to check.
     */
    public boolean isConditionValid(Player player, CMICustomDialog dialog) {
	if (player == null)
	    return true;
	if (permission != null && !player.hasPermission(permission))
	    return false;
	for (String one : placeholders) {
	    String check = dialog == null ? one : dialog.updateVariables(player, one);
	    if (!isValid(player, check))
		return false;
	}
	return true;
    }

    private static boolean isValid(Player player, String check) {
	String[] ops = { "==", ">=", "<=", ">", "<" };
	for (String op : ops) {
	    int index = check.indexOf(op);
	    if (index < 0)
		continue;
	    String left = CMI.getInstance().getPlaceholderAPIManager().updatePlaceHolders(player, check.substring(0, index)).trim();
	    String right = CMI.getInstance().getPlaceholderAPIManager().updatePlaceHolders(player, check.substring(index + op.length())).trim();
	    if (op.equals("=="))
		return left.equalsIgnoreCase(right);
	    try {
		double l = Double.parseDouble(left);
		double r = Double.parseDouble(right);
		switch (op) {
		case ">=":
		    return l >= r;
		case "<=":
		    return l <= r;
		case ">":
		    return l > r;
		default:
		    return l < r;
		}
	    } catch (NumberFormatException e) {
		return false;
	    }
	}
	return CMI.getInstance().getPlaceholderAPIManager().updatePlaceHolders(player, check).trim().equalsIgnoreCase("true");
    }
}
