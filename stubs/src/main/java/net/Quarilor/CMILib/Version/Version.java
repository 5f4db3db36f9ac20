// Replacement of the maker's library: the game versions and the kind of server the program runs on.
package net.Quarilor.CMILib.Version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * Game versions. Each "vX_Y_Rn" constant is a server revision and starts at the game release given with it; the
 * "vX_Y_Z" constants name one release. Comparisons go by game release, so v1_20_5 equals v1_20_R4.
 */
public enum Version {
    v1_7_R4(7, 10),
    v1_8_R1(8, 0),
    v1_8_R2(8, 3),
    v1_8_R3(8, 4),
    v1_9_R1(9, 0),
    v1_9_R2(9, 4),
    v1_10_R1(10, 0),
    v1_11_R1(11, 0),
    v1_12_R1(12, 0),
    v1_13_R1(13, 0),
    v1_13_R2(13, 1),
    v1_14_R1(14, 0),
    v1_15_R1(15, 0),
    v1_16_R1(16, 0),
    v1_16_R2(16, 2),
    v1_16_R3(16, 4),
    v1_17_R1(17, 0),
    v1_18_R1(18, 0),
    v1_18_R2(18, 2),
    v1_19_R1(19, 0),
    v1_19_R2(19, 3),
    v1_19_R3(19, 4),
    v1_20_R1(20, 0),
    v1_20_R2(20, 2),
    v1_20_R3(20, 3),
    v1_20_R4(20, 5),
    v1_20_5(20, 5),
    v1_21_R1(21, 0),
    v1_21_R2(21, 2),
    v1_21_R3(21, 4),
    v1_21_R4(21, 5),
    v1_21_R5(21, 6),
    v1_21_R6(21, 9),
    v1_21_R7(21, 11),
    v1_21_11(21, 11);

    private final int minor;
    private final int patch;

    private static Version current = null;
    private static int currentMinor = 0;
    private static int currentPatch = 0;

    Version(int minor, int patch) {
	this.minor = minor;
	this.patch = patch;
    }

    /** The game release this constant starts at, e.g. "1.20.5", or "1.13" for a .0 release. */
    public String getShortFormated() {
	return "1." + minor + (patch > 0 ? "." + patch : "");
    }

    private boolean isRevision() {
	return name().contains("_R");
    }

    private int key() {
	return minor * 1000 + patch;
    }

    private static int currentKey() {
	getCurrent();
	return currentMinor * 1000 + currentPatch;
    }

    /** The server revision this server runs, worked out from its reported game version ("1.21.4-R0.1-SNAPSHOT"). */
    public static synchronized Version getCurrent() {
	if (current != null)
	    return current;
	String version = Bukkit.getServer() == null ? "" : Bukkit.getBukkitVersion();
	Matcher m = Pattern.compile("^1\\.(\\d+)(?:\\.(\\d+))?").matcher(version);
	if (m.find()) {
	    currentMinor = Integer.parseInt(m.group(1));
	    currentPatch = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
	} else {
	    currentMinor = v1_21_R1.minor;
	    currentPatch = 0;
	}
	Version found = v1_7_R4;
	for (Version one : values()) {
	    if (one.isRevision() && one.key() <= currentMinor * 1000 + currentPatch && one.key() >= found.key())
		found = one;
	}
	current = found;
	return current;
    }

    public static boolean isCurrentEqualOrHigher(Version v) {
	return currentKey() >= v.key();
    }

    public static boolean isCurrentHigher(Version v) {
	return currentKey() > lastKeyOf(v);
    }

    public static boolean isCurrentLower(Version v) {
	return currentKey() < v.key();
    }

    public static boolean isCurrentEqualOrLower(Version v) {
	return currentKey() <= lastKeyOf(v);
    }

    /** The last game release a constant covers: up to the start of the next revision. */
    private static int lastKeyOf(Version v) {
	if (!v.isRevision())
	    return v.key();
	int next = Integer.MAX_VALUE;
	for (Version one : values()) {
	    if (one.isRevision() && one.key() > v.key() && one.key() < next)
		next = one.key();
	}
	return next == Integer.MAX_VALUE ? Integer.MAX_VALUE : next - 1;
    }

    private static boolean hasClass(String name) {
	try {
	    Class.forName(name, false, Version.class.getClassLoader());
	    return true;
	} catch (Throwable e) {
	    return false;
	}
    }

    /** A Paper server (or one built on Paper). */
    public static boolean isPaper() {
	return hasClass("io.papermc.paper.ServerBuildInfo") || hasClass("com.destroystokyo.paper.PaperConfig") || hasClass("io.papermc.paper.configuration.Configuration");
    }

    /** Paper or a fork of it (Purpur, Folia ...). */
    public static boolean isPaperBranch() {
	return isPaper() || isFolia() || hasClass("org.purpurmc.purpur.PurpurConfig");
    }

    /** A server with the Spigot additions: Spigot itself and everything built on it, Paper included. */
    public static boolean isSpigot() {
	return isPaper() || hasClass("org.spigotmc.SpigotConfig");
    }

    /** Folia: a Paper fork with regionised threading. */
    public static boolean isFolia() {
	return hasClass("io.papermc.paper.threadedregions.RegionizedServer");
    }

    /** Paper from 1.20.5 on runs with the game's own (Mojang) names. */
    public static boolean isMojangMappings() {
	return isPaper() && isCurrentEqualOrHigher(v1_20_R4);
    }

    /** The maker's own test server; set by starting the server with -Dcmilib.testserver=true. */
    public static boolean isTestServer() {
	return Boolean.getBoolean("cmilib.testserver");
    }

    public static MinecraftPlatform getPlatform() {
	if (isFolia())
	    return MinecraftPlatform.folia;
	if (hasClass("org.purpurmc.purpur.PurpurConfig"))
	    return MinecraftPlatform.purpur;
	if (hasClass("com.mohistmc.MohistMC"))
	    return MinecraftPlatform.mohist;
	if (isPaper())
	    return MinecraftPlatform.paper;
	if (isSpigot())
	    return MinecraftPlatform.spigot;
	return MinecraftPlatform.bukkit;
    }
}
