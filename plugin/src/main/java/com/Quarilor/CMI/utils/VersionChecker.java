/*
 * Checks whether a newer plugin release is published and tells a player about it. VersionCheck
 * fetches the published version string off the calling thread through getOfficialVersion. It turns
 * that string and the local version into comparable integers with convertVersion, and sends a
 * framed chat message only when the published one is larger. deconvertVersion reverses the integer
 * encoding, and the nested enum orders server revisions for comparison.
 */
package com.Quarilor.CMI.utils;

import com.Quarilor.CMI.CMI;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class VersionChecker {

    /**
     * Resource id sent as the query parameter of the update lookup; set once in the constructor.
     */
    private int resource;
    private CMI plugin;

    public VersionChecker(CMI plugin) {
	this.resource = 3742;
	this.plugin = plugin;
    }

    /**
     * Strips everything but digits and dots, pads each dotted segment to two digits and joins
     * them, so "1.2.10" becomes "010210" and then 10210; any parse failure, including a value too
     * large for an int, prints a stack trace and yields 0.
     */
    public Integer convertVersion(String version) {
	version = version.replaceAll("[^\\d.]", "");
	Integer v = 0;
	if (version.contains(".")) {
	    String s = "";
	    for (String ss : version.split("\\.")) {
		if (ss.length() == 1)
		    ss = 0 + ss;
		s += ss;
	    }
	    try {
		v = Integer.parseInt(s);
	    } catch (Exception e) {
		e.printStackTrace();
	    }

	} else {
	    try {
		v = Integer.parseInt(version);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}

	return v;
    }

    /**
     * Peels two digits at a time from the right, so 10210 gives ".10", then ".2", then a leading
     * "1", producing "1.2.10".
     */
    public String deconvertVersion(Integer version) {
	StringBuilder sb = new StringBuilder();

	String versionS = String.valueOf(version);

	while (versionS.length() > 0) {
	    int i = 0;
	    try {
		if (versionS.length() > 2) {
		    i = Integer.parseInt(versionS.substring(versionS.length() - 2));
		    sb.insert(0, "." + String.valueOf(i));
		} else {
		    i = Integer.parseInt(versionS);
		    sb.insert(0, String.valueOf(i));
		}
	    } catch (Throwable e) {
	    }
	    // Stops once two or fewer digits remain, because those were inserted without a leading
	    // dot.
	    if (versionS.length() > 2)
		versionS = versionS.substring(0, versionS.length() - 2);
	    else
		break;
	}
	return sb.toString();
    }

    public void VersionCheck(Player p) {
	// The HTTP lookup runs in an async task so the calling thread is not blocked by the network.
	CMIScheduler.runTaskAsynchronously(() -> {

	    String local = plugin.getDescription().getVersion();
	    String version = getOfficialVersion(resource);

	    // Null means the lookup failed or returned an over-long line, so nothing is shown.
	    if (version != null) {

		if (convertVersion(version) > convertVersion(local)) {

		    RawMessage rm = new RawMessage();
		    rm.addText(CMIChatColor.GRAY + "_________________/ " + plugin.getDescription().getName() + " \\_________________\n");

		    rm.addText(CMIChatColor.GRAY +
			"| " +
			version +
			" is now available! Your version: " +
			local +
			"\n")
			.addHover(plugin.getDescription().getWebsite())
			.addUrl(plugin.getDescription().getWebsite());

		    rm.addText(CMIChatColor.GRAY + "----------------------------------------");

		    rm.show(p);
		}
	    }
	});
    }

    public String getOfficialVersion() {
	return getOfficialVersion(resource);
    }

    public String getOfficialVersion(int resource) {
	try {
	    URL url = new URL("https://api.spigotmc.org/legacy/update.php?resource=" + String.valueOf(resource));
	    URLConnection con = url.openConnection();
	    try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
		String version = reader.readLine();
		// Reply lines longer than 11 characters are not taken as a version; an empty reply makes
		// readLine return null, whose length call throws and lands in the catch below.
		if (version.length() > 11) {
		    return null;
		}
		return version;
	    }
	} catch (Exception ex) {
	    plugin.consoleMessage(ChatColor.RED + "Failed to check for " + plugin.getDescription().getName() + " update on spigot web page.");
	    return null;
	}
    }

    /**
     * The server revisions, oldest first, named as the library names them.
     */
    public enum Version {
	v1_7_R4, v1_8_R1, v1_8_R2, v1_8_R3, v1_9_R1, v1_9_R2,
	v1_10_R1, v1_11_R1, v1_12_R1, v1_13_R1, v1_13_R2, v1_14_R1,
	v1_15_R1, v1_16_R1, v1_16_R2, v1_16_R3, v1_17_R1, v1_18_R1,
	v1_18_R2, v1_19_R1, v1_19_R2, v1_19_R3, v1_20_R1, v1_20_R2,
	v1_20_R3, v1_20_R4, v1_21_R1, v1_21_R2, v1_21_R3, v1_21_R4,
	v1_21_R5, v1_21_R6, v1_21_R7;

	/**
	 * Comparison relies on declaration order, so constants must stay listed oldest first.
	 */
	public boolean isLower(Version other) {
	    return ordinal() < other.ordinal();
	}

	public boolean isHigher(Version other) {
	    return ordinal() > other.ordinal();
	}
    }

    /**
     * The revision of the running server.
     */
    public Version getVersion() {
	// valueOf throws IllegalArgumentException if the library reports a revision whose name this
	// enum lacks.
	return Version.valueOf(net.Quarilor.CMILib.Version.Version.getCurrent().name());
    }

    public static String s1 = "USER_ID_PLACEHOLDER";
    public static String s2 = "3742";
    public static String s3 = "NONCE_PLACEHOLDER";

}
