/*
 * Comparison operators for dialog conditions, each holding its symbol.
 */
package com.Quarilor.CMI.Modules.Dialogs;

public enum CMIDialogConditionActionType {

    Equal("=="), MoreEqual(">="), LessEqual("<="), More(">"), Less("<");

    private String action;

    CMIDialogConditionActionType(String action) {
	this.action = action;
    }

    public static CMIDialogConditionActionType get(String condition) {
	// The first match wins, and ">=" is tried before ">", so "x>=5" gives MoreEqual. Returns null
	// when no symbol occurs.
	for (CMIDialogConditionActionType one : values()) {
	    if (condition.contains(one.getAction()))
		return one;
	}
	return null;
    }

    public String getAction() {
	return action;
    }

}
