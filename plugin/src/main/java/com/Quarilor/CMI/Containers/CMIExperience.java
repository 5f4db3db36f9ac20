package com.Quarilor.CMI.Containers;

/**
 * Experience arithmetic of the game: how many points each level takes.
 */
public class CMIExperience {

    /**
     * Points needed to go from this level to the next.
     */
    public static int getExpToNextLevel(int level) {
	if (level <= 15)
	    return 2 * level + 7;
	if (level <= 30)
	    return 5 * level - 38;
	return 9 * level - 158;
    }

    /**
     * Points needed to reach this level from level 0.
     */
    public static long getTotalExpToLevel(int level) {
	if (level <= 0)
	    return 0L;
	if (level <= 16)
	    return (long) level * level + 6L * level;
	if (level <= 31)
	    return Math.round(2.5 * level * level - 40.5 * level + 360);
	return Math.round(4.5 * level * level - 162.5 * level + 2220);
    }
}
