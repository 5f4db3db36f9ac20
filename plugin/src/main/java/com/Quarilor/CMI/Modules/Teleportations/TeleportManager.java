/*
 * Keeps pending teleport requests and deny blocks in memory, keyed by the receiver's UUID, and
 * holds the teleport settings read from the settings file. Sending goes through addTpRequest,
 * which replaces any earlier request from the same sender. Accepting takes one request out with
 * getTeleportInfo. Denying goes through addTpBlock, which also starts the block that getBlockTime
 * and isBlockedRequest report. Expired requests are dropped whenever a receiver's list is fetched,
 * and expired blocks when they are looked up. Each receiver's list is a plain ArrayList shared
 * between calls, so every read or change of it is made while holding that list's lock.
 */
package com.Quarilor.CMI.Modules.Teleportations;

import com.Quarilor.CMI.CMI;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Teleport requests between players (tpa, tpahere, tpaall) and the teleport settings in
 * Settings/Teleportations.yml. A request lives for the request time; a denied requester is kept
 * from asking the same player again for the deny block time.
 */
public class TeleportManager {

    /**
     * The kinds of teleport a request or a blacklist can be about.
     */
    public enum TpAction {
        /**
         * Constant names are matched in any case by get and also serve as the keys under
         * BlackListedItems in the settings file.
         */
        tp, tpa, tpahere, tpaall, home, spawn, warp;

        /**
         * The action of that name (any case), or null.
         */
        public static TpAction get(String name) {
            if (name == null)
                return null;
            // This is a linear search over all constants; both null and an unknown name give null,
            // so callers must check the result.
            for (TpAction one : values()) {
                if (one.name().equalsIgnoreCase(name))
                    return one;
            }
            return null;
        }
    }

    /**
     * Used both to build the settings path and in the unknown-material console message.
     */
    private static final String fileName = "Teleportations.yml";

    private final CMI plugin;

    /** Receiver -> its pending requests, oldest first. */
    private final Map<UUID, List<TpInfo>> requests = new ConcurrentHashMap<>();
    /** Receiver -> (requester -> time the block ends). */
    private final Map<UUID, Map<UUID, Long>> blocks = new ConcurrentHashMap<>();

    /**
     * These defaults hold until loadConfig runs, and each one equals the default passed to the
     * reader, so a missing key reads back the same value.
     */
    private boolean safeTeleport = true;
    private int teleportInvulnerability = 0;
    /**
     * Seconds; getRequests turns it into milliseconds when pruning.
     */
    private int tpaTime = 120;
    /**
     * Seconds; with 0, addTpBlock stores no block at all.
     */
    private int denyBlockTime = 30;
    private boolean denyConfirm = true;
    private boolean tpaCurrentLoc = false;
    private boolean tpahereCurrentLoc = false;
    private int tpaMaxDistance = 0;
    private int tpaHereMaxDistance = 0;
    private boolean switchTeleportPlaces = false;
    /**
     * Both world lists hold lower-cased names, so a lookup must lower-case the world name too.
     */
    private List<String> backBlackList = new ArrayList<>();
    private List<String> dBackBlackList = new ArrayList<>();
    private boolean teleportParticles = true;
    private int unsafeBypassTime = 60;
    private int jumpDefaultDistance = 100;
    /**
     * loadConfig refills this with a set, possibly empty, for every action.
     */
    private final Map<TpAction, Set<Material>> blackListedItems = new HashMap<>();

    public TeleportManager(CMI plugin) {
        this.plugin = plugin;
        // Settings are loaded at construction, so the getters and the request timing have config
        // values before first use.
        loadConfig();
    }

    /**
     * Reads Settings/Teleportations.yml, writing the defaults of missing settings.
     */
    public void loadConfig() {
        ConfigReader c = new ConfigReader(plugin, "Settings" + File.separator + fileName);

        c.addComment("Teleport.SafeTeleport", "When enabled players in survival or adventure mode are not teleported into blocks, lava or over the void",
            "The nearest safe spot in the same column is used instead; without one the teleport is refused and can be forced with /cmi tpbypass");
        safeTeleport = c.get("Teleport.SafeTeleport", true);
        c.addComment("Teleport.Invulnerability", "For how many seconds a player can't take damage after a teleport, 0 to turn off");
        teleportInvulnerability = c.get("Teleport.Invulnerability", 0);
        c.addComment("Teleport.SwitchPlaces", "When enabled /cmi tp [playerName] [playerName] moves the second player to the first one");
        switchTeleportPlaces = c.get("Teleport.SwitchPlaces", false);

        c.addComment("Teleport.UnsafeBypassTime", "For how many seconds /cmi tpbypass can still take a player to a destination refused as unsafe");
        unsafeBypassTime = c.get("Teleport.UnsafeBypassTime", 60);
        c.addComment("Teleport.Particles", "Show portal particles where a player leaves and arrives on a forced position teleport");
        teleportParticles = c.get("Teleport.Particles", true);

        c.addComment("Jump.DefaultDistance", "How far (blocks) /cmi jump reaches for players without a command.jump.[amount] permission");
        jumpDefaultDistance = c.get("Jump.DefaultDistance", 100);

        c.addComment("Tpa.RequestTime", "For how many seconds a teleport request can be accepted");
        tpaTime = c.get("Tpa.RequestTime", 120);
        c.addComment("Tpa.DenyBlockTime", "For how many seconds a denied player can't send a new request to the same player, 0 to turn off");
        denyBlockTime = c.get("Tpa.DenyBlockTime", 30);
        c.addComment("Tpa.DenyConfirm", "Show accept and deny buttons with the request");
        denyConfirm = c.get("Tpa.DenyConfirm", true);
        c.addComment("Tpa.CurrentLocation", "When enabled tpa teleports to where the player was when the request was sent, not where the player is on accept",
            "Players with the teleport.currentlocation permission can switch this with -c");
        tpaCurrentLoc = c.get("Tpa.CurrentLocation", false);
        tpahereCurrentLoc = c.get("TpaHere.CurrentLocation", false);
        c.addComment("Tpa.MaxDistance", "Max distance between players for a tpa request, 0 for no limit", "Players can have their own with the command.tpa.max.[amount] permission");
        tpaMaxDistance = c.get("Tpa.MaxDistance", 0);
        c.addComment("TpaHere.MaxDistance", "Max distance between players for a tpahere request, 0 for no limit");
        tpaHereMaxDistance = c.get("TpaHere.MaxDistance", 0);

        c.addComment("Back.BlackListedWorlds", "Worlds players can't return to with /cmi back");
        // A new list is built rather than clearing the old one, so a list handed out earlier by
        // getBackBlackList is not changed by a reload.
        backBlackList = new ArrayList<>();
        for (String one : c.get("Back.BlackListedWorlds", new ArrayList<String>()))
            backBlackList.add(one.toLowerCase());

        c.addComment("DBack.BlackListedWorlds", "Worlds players can't return to with /cmi dback");
        dBackBlackList = new ArrayList<>();
        for (String one : c.get("DBack.BlackListedWorlds", new ArrayList<String>()))
            dBackBlackList.add(one.toLowerCase());

        c.addComment("BlackListedItems", "Items players can't carry for each kind of teleport (" + Arrays.toString(TpAction.values()) + ")");
        // Cleared first so a reload does not keep sets from the previous config.
        blackListedItems.clear();
        for (TpAction action : TpAction.values()) {
            Set<Material> set = new HashSet<>();
            for (String one : c.get("BlackListedItems." + action.name(), new ArrayList<String>())) {
                // matchMaterial returns null for names it does not know; those are reported to the
                // console and skipped, and the rest still load.
                Material material = Material.matchMaterial(one);
                if (material == null)
                    plugin.consoleMessage("&cUnknown material (" + one + ") in " + fileName);
                else
                    set.add(material);
            }
            // Every action gets an entry even with no list configured, so getBlackListedItems
            // returns a set, not null, for any non-null action.
            blackListedItems.put(action, set);
        }

        c.save();
    }

    private List<TpInfo> getRequests(Player receiver) {
        // The list is created on first use for a receiver and never taken out of the map, so the
        // same object comes back for that receiver each time and can serve as its lock.
        List<TpInfo> list = requests.computeIfAbsent(receiver.getUniqueId(), k -> new ArrayList<>());
        long now = System.currentTimeMillis();
        synchronized (list) {
            // Drops requests older than tpaTime seconds; the 1000L keeps the product in long
            // arithmetic so it cannot overflow int. Example: with 120, a request made at 1,000,000
            // ms is removed once now passes 1,120,000.
            list.removeIf(one -> one.getTime() + tpaTime * 1000L < now);
        }
        return list;
    }

    public boolean addTpRequest(Player whoOffers, Player receiver, TpAction action) {
        return addTpRequest(whoOffers, receiver, action, false);
    }

    /**
     * Stores a request from whoOffers to receiver, replacing an earlier one between them. With
     * currentLoc the destination is fixed now: the receiver's place for tpa, the requester's
     * otherwise.
     */
    public boolean addTpRequest(Player whoOffers, Player receiver, TpAction action, boolean currentLoc) {
        // Any null argument stores nothing and reports false.
        if (whoOffers == null || receiver == null || action == null)
            return false;
        Location loc = null;
        if (currentLoc)
            loc = (action == TpAction.tpa ? receiver : whoOffers).getLocation().clone();
        List<TpInfo> list = getRequests(receiver);
        synchronized (list) {
            // Any request from the same sender is removed first, whatever its action, so a
            // receiver's list holds at most one request per sender. add appends, so the list stays
            // oldest first.
            list.removeIf(one -> one.getWhoOffers().getUniqueId().equals(whoOffers.getUniqueId()));
            list.add(new TpInfo(whoOffers, receiver, action, loc));
        }
        return true;
    }

    /**
     * Takes back the request whoOffers sent to receiver; true when there was one.
     */
    public boolean removeTpRequest(Player whoOffers, Player receiver) {
        if (whoOffers == null || receiver == null)
            return false;
        List<TpInfo> list = getRequests(receiver);
        synchronized (list) {
            // removeIf reports whether anything was removed, which becomes the result.
            return list.removeIf(one -> one.getWhoOffers().getUniqueId().equals(whoOffers.getUniqueId()));
        }
    }

    /**
     * Drops every request the player sent.
     */
    public void clearRequests(Player whoOffers) {
        // Requests are indexed by receiver, so every receiver's list is walked; expired entries
        // are not pruned here.
        for (List<TpInfo> list : requests.values()) {
            synchronized (list) {
                list.removeIf(one -> one.getWhoOffers().getUniqueId().equals(whoOffers.getUniqueId()));
            }
        }
    }

    public boolean isAlreadyInRequest(Player whoOffers, Player receiver, TpAction action) {
        // Sender and action must both match; a request from the same sender with another action
        // gives false.
        List<TpInfo> list = getRequests(receiver);
        synchronized (list) {
            for (TpInfo one : list) {
                if (one.getWhoOffers().getUniqueId().equals(whoOffers.getUniqueId()) && one.getAction() == action)
                    return true;
            }
        }
        return false;
    }

    /**
     * Whether the receiver denied whoOffers recently, so a new request is refused.
     */
    public boolean isBlockedRequest(Player whoOffers, Player receiver, TpAction action) {
        return getBlockTime(whoOffers, receiver, action) > 0;
    }

    /**
     * The milliseconds left until whoOffers may ask the receiver again; 0 when not blocked.
     */
    public long getBlockTime(Player whoOffers, Player receiver, TpAction action) {
        Map<UUID, Long> map = blocks.get(receiver.getUniqueId());
        if (map == null)
            return 0L;
        Long until = map.get(whoOffers.getUniqueId());
        if (until == null)
            return 0L;
        long left = until - System.currentTimeMillis();
        // Expired blocks are deleted on lookup. Example: a deny at 1,000,000 ms with a 30 second
        // block stores 1,030,000; at 1,010,000 this returns 20,000, and from 1,030,000 on it
        // returns 0 and deletes the entry.
        if (left <= 0) {
            map.remove(whoOffers.getUniqueId());
            return 0L;
        }
        return left;
    }

    /**
     * The denied request is dropped and its sender blocked from asking the receiver again for the
     * deny block time.
     */
    public void addTpBlock(Player receiver, TpInfo info) {
        if (receiver == null || info == null)
            return;
        List<TpInfo> list = getRequests(receiver);
        synchronized (list) {
            // Removes that exact object: TpInfo defines no equals of its own, so a different
            // TpInfo for the same pair would not match.
            list.remove(info);
        }
        // With a block time of 0 the request is still dropped but no block is stored; a repeated
        // deny overwrites the earlier end time.
        if (denyBlockTime > 0)
            blocks.computeIfAbsent(receiver.getUniqueId(), k -> new ConcurrentHashMap<>()).put(info.getWhoOffers().getUniqueId(), System.currentTimeMillis() + denyBlockTime * 1000L);
    }

    public TpInfo getTeleportInfo(Player receiver, Player offers) {
        return getTeleportInfo(receiver, offers, null);
    }

    /**
     * Takes the newest pending request of the receiver, from that player and of that kind when
     * given; null when there is none.
     */
    public TpInfo getTeleportInfo(Player receiver, Player offers, TpAction action) {
        if (receiver == null)
            return null;
        List<TpInfo> list = getRequests(receiver);
        synchronized (list) {
            // Scans from the end, where addTpRequest appends, to find the newest match; a null
            // offers or action matches anything. The match is removed, so a request can be taken
            // only once.
            for (int i = list.size() - 1; i >= 0; i--) {
                TpInfo one = list.get(i);
                if (offers != null && !one.getWhoOffers().getUniqueId().equals(offers.getUniqueId()))
                    continue;
                if (action != null && one.getAction() != action)
                    continue;
                list.remove(i);
                return one;
            }
        }
        return null;
    }

    public Set<Material> getBlackListedItems(TpAction action) {
        return blackListedItems.get(action);
    }

    public boolean isSafeTeleport() {
        return safeTeleport;
    }

    public int getTeleportInvulnerability() {
        return teleportInvulnerability;
    }

    public int getTpaTime() {
        return tpaTime;
    }

    public boolean isDenyConfirm() {
        return denyConfirm;
    }

    public boolean isTpaCurrentLoc() {
        return tpaCurrentLoc;
    }

    public boolean isTpahereCurrentLoc() {
        return tpahereCurrentLoc;
    }

    public int getTpaMaxDistance() {
        return tpaMaxDistance;
    }

    public int getTpaHereMaxDistance() {
        return tpaHereMaxDistance;
    }

    public boolean isSwitchTeleportPlaces() {
        return switchTeleportPlaces;
    }

    public List<String> getBackBlackList() {
        return backBlackList;
    }

    /**
     * Worlds (lower case) dback does not return to.
     */
    public List<String> getDBackBlackList() {
        return dBackBlackList;
    }

    public int getJumpDefaultDistance() {
        return jumpDefaultDistance;
    }

    public int getUnsafeBypassTime() {
        return unsafeBypassTime;
    }

    public boolean isTeleportParticles() {
        return teleportParticles;
    }
}
