package com.Quarilor.CMI.Containers;

import java.util.Date;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;

/**
 * The server's ban lists (by player name and by address), which refuse banned players at login.
 */
public class CMIBanRecords {

    @SuppressWarnings("rawtypes")
    public static BanList getBanEntries() {
	return Bukkit.getBanList(BanList.Type.NAME);
    }

    @SuppressWarnings("rawtypes")
    public static BanList getBanEntriesByIP() {
	return Bukkit.getBanList(BanList.Type.IP);
    }

    /**
     * The server's ban of this player, or null.
     */
    @SuppressWarnings("rawtypes")
    public static BanEntry getBanEntry(CMIUser user) {
	if (user == null || user.getName() == null)
	    return null;
	return getBanEntries().getBanEntry(user.getName());
    }

    /**
     * Puts the user's ban into the server's name ban list.
     */
    @SuppressWarnings("unchecked")
    public static void addBan(CMIUser user, CMIBanEntry entry) {
	if (user == null || user.getName() == null || entry == null)
	    return;
	getBanEntries().addBan(user.getName(), entry.getReason(), entry.getExpiration() == null ? null : new Date(entry.getExpiration()), entry.getSource());
    }

    /**
     * Takes the user out of the server's name ban list.
     */
    @SuppressWarnings("unchecked")
    public static void removeBan(CMIUser user) {
	if (user == null || user.getName() == null)
	    return;
	getBanEntries().pardon(user.getName());
    }

    /**
     * Lifts the user's ban (the user's record and the server's list).
     */
    public static void unBan(CMIUser user) {
	if (user != null)
	    user.unBan();
    }

    /**
     * Takes a changed entry of the server's list (reason, source, times) into the user's ban record
     * and saves the user.
     */
    @SuppressWarnings("rawtypes")
    public static void updateBanEntry(CMIUser user, BanEntry entry) {
	if (user == null || entry == null)
	    return;
	CMIBanEntry ban = user.getBanEntry();
	ban.setReason(entry.getReason());
	ban.setSource(entry.getSource());
	ban.setCreated(entry.getCreated() == null ? null : entry.getCreated().getTime());
	ban.setExpiration(entry.getExpiration() == null ? null : entry.getExpiration().getTime());
	user.addForDelayedSave();
    }

    /**
     * Bans an address.
     *
     * @param until the end, or null for a ban without end
     */
    @SuppressWarnings("unchecked")
    public static void addBanByIP(String ip, String reason, Date until, String source) {
	if (ip == null)
	    return;
	getBanEntriesByIP().addBan(ip, reason, until, source);
    }

    /**
     * The ban of this address, or null.
     */
    @SuppressWarnings("rawtypes")
    public static CMIBanEntry getBanEntryByIP(String ip) {
	if (ip == null)
	    return null;
	BanEntry entry = getBanEntriesByIP().getBanEntry(ip);
	if (entry == null)
	    return null;
	return new CMIBanEntry(ip, entry.getReason(), entry.getSource(), entry.getCreated() == null ? null : entry.getCreated().getTime(),
	    entry.getExpiration() == null ? null : entry.getExpiration().getTime());
    }

    @SuppressWarnings("unchecked")
    public static void pardonByIP(String ip) {
	if (ip != null)
	    getBanEntriesByIP().pardon(ip);
    }
}
