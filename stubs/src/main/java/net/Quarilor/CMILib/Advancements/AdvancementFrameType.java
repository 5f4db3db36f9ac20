// Replacement of the maker's library: the frame an advancement (and its toast) is drawn with.
package net.Quarilor.CMILib.Advancements;

public enum AdvancementFrameType {
    TASK("task"), GOAL("goal"), CHALLENGE("challenge");

    private final String name;

    AdvancementFrameType(String name) {
	this.name = name;
    }

    /** The frame's name in the game's advancement files. */
    public String getName() {
	return name;
    }

    /** The frame of that name (any case), or null. */
    public static AdvancementFrameType getFromString(String text) {
	if (text == null)
	    return null;
	for (AdvancementFrameType one : values())
	    if (one.name.equalsIgnoreCase(text))
		return one;
	return null;
    }
}
