package com.Quarilor.CMI.Modules.GeoIP;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * IP addresses of users.
 */
public class IpManager {

    private static final Pattern ipv4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    private CMI plugin;

    public IpManager(CMI plugin) {
	this.plugin = plugin;
    }

    /**
     * Whether the text is an IPv4 address, like 192.168.0.15.
     */
    public boolean ipIsOk(String ip) {
	return ip != null && ipv4.matcher(ip).matches();
    }

    /**
     * Drops what is kept about addresses: nothing is, as getUsers looks the users up each time, so
     * a wipe of the users' addresses shows at once.
     */
    public void clearCache() {
    }

    /**
     * Every known user who has joined from that address.
     */
    public Set<CMIUser> getUsers(String ip) {
	Set<CMIUser> users = new HashSet<CMIUser>();
	if (ip == null)
	    return users;
	for (CMIUser one : plugin.getPlayerManager().getAllUsers().values()) {
	    if (one.getIps().containsKey(ip))
		users.add(one);
	}
	return users;
    }
}
