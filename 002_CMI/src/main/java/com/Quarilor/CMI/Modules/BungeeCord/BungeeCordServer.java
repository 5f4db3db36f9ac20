package com.Quarilor.CMI.Modules.BungeeCord;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One server of the network, with the names of the players on it as the proxy last told.
 */
public class BungeeCordServer {

    private final String name;
    private final Set<String> players = new LinkedHashSet<String>();

    public BungeeCordServer(String name) {
	this.name = name;
    }

    public String getName() {
	return name;
    }

    public Set<String> getPlayers() {
	return players;
    }

    public void setPlayers(Iterable<String> names) {
	players.clear();
	for (String one : names) {
	    if (one != null && !one.isEmpty())
		players.add(one);
	}
    }
}
