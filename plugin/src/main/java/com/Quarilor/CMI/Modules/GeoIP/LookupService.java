/*
 * Loads a CSV table of IPv4 ranges once, when the service is built, into a list sorted by range
 * start. Lookups then search that list by binary search. toNumber turns dotted addresses into one
 * number for both the table rows and the queries, so both compare on the same scale. Rows that are
 * blank, start with #, have fewer than four fields or hold an unreadable address are skipped. A
 * read error logs a console line and keeps the rows already read.
 */
package com.Quarilor.CMI.Modules.GeoIP;

import com.Quarilor.CMI.CMI;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds where an IPv4 address is, from a local table: GeoIP/IPLocations.csv in the plug-in's
 * folder, one range per line as firstIp,lastIp,countryCode,countryName,city. Nothing is fetched
 * from the network; without the table no location is known.
 */
public class LookupService {

    private static class Range {
	private final long from;
	private final long to;
	private final IPLocation location;

	private Range(long from, long to, IPLocation location) {
	    this.from = from;
	    this.to = to;
	    this.location = location;
	}
    }

    private CMI plugin;
    private final List<Range> ranges = new ArrayList<Range>();

    public LookupService(CMI plugin) {
	this.plugin = plugin;
	load();
    }

    private void load() {
	File folder = new File(plugin.getDataFolder(), "GeoIP");
	File file = new File(folder, "IPLocations.csv");
	if (!file.isFile())
	    return;
	try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
	    String line;
	    while ((line = in.readLine()) != null) {
		if (line.trim().isEmpty() || line.startsWith("#"))
		    continue;
		// The -1 limit keeps trailing empty fields, so a row ending in a comma still counts its
		// empty last field.
		String[] split = line.split(",", -1);
		if (split.length < 4)
		    continue;
		Long from = toNumber(split[0].trim());
		Long to = toNumber(split[1].trim());
		if (from == null || to == null)
		    continue;
		// A fifth field is the city; rows with only four fields get an empty city.
		ranges.add(new Range(from, to, new IPLocation(split[2].trim(), split[3].trim(), split.length > 4 ? split[4].trim() : "")));
	    }
	} catch (IOException e) {
	    plugin.consoleMessage("&cCould not read " + file.getPath());
	}
	// getLocation's binary search relies on this sort by start. It runs after a failed read too,
	// so a partly read table is still searchable.
	ranges.sort((a, b) -> Long.compare(a.from, b.from));
    }

    private static Long toNumber(String ip) {
	String[] parts = ip.split("\\.");
	if (parts.length != 4)
	    return null;
	long value = 0;
	try {
	    for (String one : parts) {
		int p = Integer.parseInt(one);
		if (p < 0 || p > 255)
		    return null;
		value = value * 256 + p;
	    }
	} catch (NumberFormatException e) {
	    return null;
	}
	return value;
    }

    /**
     * The location of the address, or null when it is unknown (or no address).
     */
    public IPLocation getLocation(String ip) {
	if (ip == null || ranges.isEmpty())
	    return null;
	Long value = toNumber(ip);
	if (value == null)
	    return null;
	int low = 0;
	int high = ranges.size() - 1;
	while (low <= high) {
	    // The unsigned shift halves the sum without turning negative, even if low+high passes the
	    // int limit.
	    int mid = (low + high) >>> 1;
	    Range r = ranges.get(mid);
	    // Below this range's start, the search looks left; past its end, it looks right; otherwise
	    // the address lies inside and this range's location is returned.
	    if (value < r.from)
		high = mid - 1;
	    else if (value > r.to)
		low = mid + 1;
	    else
		return r.location;
	}
	return null;
    }
}
