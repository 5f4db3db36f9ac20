package com.Quarilor.CMI.Modules.Mirror;

/**
 * One symmetry's setting: whether it is on and, for the ring types, in how many sections.
 */
public class CMIMirrorMode {
    private final CMIMirrorType type;
    private boolean enabled = false;
    private int sections = 4;

    public CMIMirrorMode(CMIMirrorType type) {
	this.type = type;
    }

    public boolean isEnabled() {
	return enabled;
    }

    public CMIMirrorMode setEnabled(boolean enabled) {
	this.enabled = enabled;
	return this;
    }

    public int getSections() {
	return sections;
    }

    /** 2 to 32 sections. */
    public CMIMirrorMode setSections(int sections) {
	this.sections = Math.max(2, Math.min(32, sections));
	return this;
    }
}
