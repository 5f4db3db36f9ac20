/*
 * Runs one player data search across all known users, spread over ticks. search() snapshots the
 * user list and schedules a repeating main-thread task. That task calls check() for up to twenty
 * users per run, updates the counters and speed, then calls onCycle and, at the end, onFinish.
 * check() loads offline players, asks each player search type for a value and counts item matches
 * in the inventory and ender chest through SearchItems. Results are stored per player UUID and
 * place. A static field holds the single active search, so starting a new one cancels the old.
 */
package com.Quarilor.CMI.Modules.Search;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Goes through every known player's data (inventory, ender chest and the boxes and bundles in
 * them, game states) for what was asked, a few players each tick on the main thread. One search
 * is active at a time; after it ends its results stay for listing. With purge, found items are
 * taken away.
 */
public class CMIPlayerDataSearch {

    private static final int PLAYERS_PER_TICK = 20;

    /**
     * Shared by every instance; search() sets it and cancels the previous holder, which keeps the
     * results it gathered so far.
     */
    private static CMIPlayerDataSearch activeSearch = null;

    private final CommandSender initiator;
    private final List<SearchTypeItem> itemTypes = new ArrayList<>();
    private final List<SearchTypePlayer> playerTypes = new ArrayList<>();
    /**
     * Keyed by player UUID, then by place; each place holds one result, so a second player state
     * value for the same place replaces the first.
     */
    private final ConcurrentMap<UUID, ConcurrentHashMap<CMIPlayerSearchPlaceType, CMIDataResultPlayerBase>> results = new ConcurrentHashMap<>();
    private boolean purge = false;
    /**
     * Set true by search() and false by cancel(); the tick task returns at once when it is false.
     */
    private volatile boolean running = false;
    private CMITask task = null;
    /**
     * Counts distinct player and place entries, not items: one player with matches in the
     * inventory and in an ender chest shulker adds 2.
     */
    private int totalFound = 0;
    private int totalChecked = 0;
    private int totalToCheck = 0;

    /** Players checked per second, for progress messages. */
    protected double searchSpeed = 0D;
    /** When progress was last reported, for callers that limit how often. */
    protected long lastInformed = 0L;

    public CMIPlayerDataSearch(CommandSender initiator) {
        this.initiator = initiator;
    }

    public static CMIPlayerDataSearch getActiveSearch() {
        return activeSearch;
    }

    public CommandSender getInitiator() {
        return initiator;
    }

    public void addSearchingFor(SearchType type) {
        if (type instanceof SearchTypeItem)
            itemTypes.add((SearchTypeItem) type);
        else if (type instanceof SearchTypePlayer)
            playerTypes.add((SearchTypePlayer) type);
    }

    public void setPurge(boolean purge) {
        this.purge = purge;
    }

    public boolean isRunning() {
        return running;
    }

    public int getTotalFound() {
        return totalFound;
    }

    public int getTotalChecked() {
        return totalChecked;
    }

    public int getTotalToCheck() {
        return totalToCheck;
    }

    public ConcurrentMap<UUID, ConcurrentHashMap<CMIPlayerSearchPlaceType, CMIDataResultPlayerBase>> getSearchResults() {
        return results;
    }

    /**
     * Called once when the search has gone through every player.
     */
    public void onFinish() {
    }

    /**
     * Called after each tick's share of players.
     */
    public void onCycle(int cycle) {
    }

    /**
     * Stops the search; what was found so far stays.
     */
    public void cancel() {
        // Cleared first, so any tick that still runs returns without checking anyone.
        running = false;
        if (task != null)
            task.cancel();
        task = null;
    }

    /**
     * Starts the search, replacing the earlier one. Without anything to look for the initiator
     * is told so and nothing starts.
     */
    public void search() {
        if (itemTypes.isEmpty() && playerTypes.isEmpty()) {
            CMILC.info("search", initiator, "nothing");
            return;
        }
        if (activeSearch != null)
            activeSearch.cancel();
        activeSearch = this;

        // The users are copied into a list once, so users added after the start are not searched
        // and the shared index keeps pointing into a fixed list.
        List<CMIUser> users = new ArrayList<>(CMI.getInstance().getPlayerManager().getAllUsers().values());
        totalToCheck = users.size();
        running = true;
        CMILC.info("search", initiator, "searching");

        long start = System.currentTimeMillis();
        // Single-element arrays let the lambda advance the position and the cycle count across
        // ticks, because captured locals must be effectively final.
        int[] index = { 0 };
        int[] cycle = { 0 };
        task = CMIScheduler.scheduleSyncRepeatingTask(CMI.getInstance(), () -> {
            if (!running)
                return;
            // At most PLAYERS_PER_TICK users are checked per run: with 45 users the runs check 20,
            // 20 and 5, and the third run ends the search.
            for (int i = 0; i < PLAYERS_PER_TICK && index[0] < users.size(); i++) {
                check(users.get(index[0]++));
                totalChecked++;
            }
            // The elapsed time is at least 1 ms, so the speed never divides by zero; 40 players
            // checked in 2000 ms gives 20 per second.
            long took = Math.max(1L, System.currentTimeMillis() - start);
            searchSpeed = totalChecked * 1000D / took;
            onCycle(++cycle[0]);
            // cancel() runs before onFinish(), so the task is stopped and isRunning reads false
            // while the finish callback runs.
            if (index[0] >= users.size()) {
                cancel();
                onFinish();
            }
        }, 1L, 1L);
    }

    private void put(UUID uuid, CMIPlayerSearchPlaceType place, CMIDataResultPlayerBase result) {
        // totalFound grows only when this player had nothing at that place yet, so replacing a
        // value is not counted twice.
        if (results.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>()).put(place, result) == null)
            totalFound++;
    }

    private void addItems(UUID uuid, CMIPlayerSearchPlaceType place, int amount) {
        // Zero or negative counts leave no entry, so places without matches never show up in the
        // results.
        if (amount <= 0)
            return;
        ConcurrentHashMap<CMIPlayerSearchPlaceType, CMIDataResultPlayerBase> map = results.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());
        CMIDataResultPlayerBase result = map.get(place);
        // A place without an item result gets a fresh one, counted once in totalFound; later
        // amounts for that place are added to the same object.
        if (!(result instanceof CMIDataResultItem)) {
            result = new CMIDataResultItem("");
            map.put(place, result);
            totalFound++;
        }
        ((CMIDataResultItem) result).add(amount);
    }

    private void check(CMIUser user) {
        // When the user is not online, the player is fetched again with getPlayer(true), and that
        // player's data is unloaded in the finally block; a null player skips the user.
        Player player = user.getPlayer(false);
        boolean offline = player == null || !player.isOnline();
        if (offline)
            player = user.getPlayer(true);
        if (player == null)
            return;
        try {
            for (SearchTypePlayer one : playerTypes) {
                String value = one.check(player);
                if (value != null)
                    put(user.getUniqueId(), CMIPlayerSearchPlaceType.Player, new CMIDataResultPlayerBase(value));
            }
            if (!itemTypes.isEmpty()) {
                SearchItems.Count inv = SearchItems.count(itemTypes, player.getInventory(), purge);
                addItems(user.getUniqueId(), CMIPlayerSearchPlaceType.inv, inv.direct);
                addItems(user.getUniqueId(), CMIPlayerSearchPlaceType.invS, inv.shulker);
                addItems(user.getUniqueId(), CMIPlayerSearchPlaceType.invB, inv.bundle);
                SearchItems.Count ender = SearchItems.count(itemTypes, player.getEnderChest(), purge);
                addItems(user.getUniqueId(), CMIPlayerSearchPlaceType.ender, ender.direct);
                addItems(user.getUniqueId(), CMIPlayerSearchPlaceType.enderS, ender.shulker);
                addItems(user.getUniqueId(), CMIPlayerSearchPlaceType.enderB, ender.bundle);
                // With purge, an offline player's data is saved only when at least one matching
                // item was found, and so removed.
                if (purge && offline && (inv.direct + inv.shulker + inv.bundle + ender.direct + ender.shulker + ender.bundle) > 0)
                    player.saveData();
            }
        } finally {
            // Runs even when a search type throws, so player data loaded for an offline user is
            // unloaded whenever NMS support is present.
            if (offline && CMI.getInstance().getNMS() != null)
                CMI.getInstance().getNMS().unloadData(player);
        }
    }
}
