/*
 * Pairs a class reference with an optional lower and upper version; the shorter constructors chain
 * to the full one, leaving any bound that is not passed as null.
 */
package com.Quarilor.CMI.Modules.ModuleHandling;

import com.Quarilor.CMI.utils.VersionChecker;

public class CMIModuleClass {
    private Class<?> listener;

    /**
     * Getters return these bounds unchanged, so callers must handle null.
     */
    private VersionChecker.Version from = null;
    private VersionChecker.Version to = null;

    public CMIModuleClass(Class<?> listener) {
	this(listener, null, null);
    }

    public CMIModuleClass(Class<?> listener, VersionChecker.Version from) {
	this(listener, from, null);
    }

    public CMIModuleClass(Class<?> listener, VersionChecker.Version from, VersionChecker.Version to) {
	this.listener = listener;
	this.from = from;
	this.to = to;
    }

    public Class<?> getListener() {
	return listener;
    }

    public VersionChecker.Version getFrom() {
	return from;
    }

    public VersionChecker.Version getTo() {
	return to;
    }
}
