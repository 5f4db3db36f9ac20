/*
 * Configure a search with addSearchingFor and the setters, then call search. It turns the range
 * into a list of chunk coordinates and makes this object the one active search held in a static
 * field. It then schedules a repeating task that works through that list a few entries per run.
 * Each generated chunk goes through check, which counts matching items in block and entity
 * inventories and adds them into the results map keyed by position, so repeated finds at one spot
 * add up. The hooks onDataLoadStart, onCycle, onPauseChange and onFinish are called at those
 * points and do nothing here, so a subclass can override them.
 */
package com.Quarilor.CMI.Modules.Scan;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Search.CMIDataResultLocationBase;
import com.Quarilor.CMI.Modules.Search.CMIDataResultLocationBlock;
import com.Quarilor.CMI.Modules.Search.CMIDataResultLocationEntity;
import com.Quarilor.CMI.Modules.Search.SearchItems;
import com.Quarilor.CMI.Modules.Search.SearchType;
import com.Quarilor.CMI.Modules.Search.SearchTypeItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.Quarilor.CMILib.Container.CMIVectorInt3D;
import net.Quarilor.CMILib.Entities.CMIEntityType;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Looks through the chunks of a world for the searched items: in containers (and the boxes and
 * bundles in them), item frames, dropped items and entities with an inventory. A range of N
 * checks the chunks up to N away from the center chunk, 0 every loaded chunk of the world, and -1
 * (unset) the default of 8. A few chunks are checked each tick on the main thread; not yet
 * generated chunks are skipped. With purge, found items are taken away.
 */
public class CMIWorldDataSearch {

    /**
     * Half-width in chunks used when range is negative: 8 gives a square of 17 by 17, which is 289
     * chunk entries.
     */
    private static final int DEFAULT_RANGE = 8;
    /**
     * Chunk entries taken from the list per run of the task; ungenerated chunks count toward it
     * too, so a run can search fewer than four chunks.
     */
    private static final int CHUNKS_PER_TICK = 4;

    /**
     * Shared by all instances: search cancels the one held here if it is a different object.
     * Nothing clears it on finish or cancel, so getActiveSearch still returns the last search and
     * its results afterwards.
     */
    private static CMIWorldDataSearch activeSearch = null;

    private final CommandSender initiator;
    /**
     * Only item search types are kept; addSearchingFor silently drops any other SearchType.
     */
    private final List<SearchTypeItem> itemTypes = new ArrayList<>();
    /**
     * Keys are "x:y:z" for blocks and "e" plus that for entities, so a container and an entity in
     * the same block stay separate entries; insertion order gives the result numbering that
     * ScanManager counts through.
     */
    private final Map<String, CMIDataResultLocationBase> results = new LinkedHashMap<>();
    private World world = null;
    /**
     * Any negative value, not just -1, falls back to DEFAULT_RANGE.
     */
    private int range = -1;
    /**
     * Null centers a ranged search on chunk 0,0; only x and z are used, y is always 0.
     */
    private CMIVectorInt3D center = null;
    private boolean purge = false;
    /**
     * Read by the scheduled task on every run; paused makes a run return early without taking any
     * chunk entries.
     */
    private volatile boolean running = false;
    private volatile boolean paused = false;
    private CMITask task = null;
    /**
     * These counters and the results are not reset by search, so calling search again on the same
     * object keeps adding to them; only totalToCheck is replaced.
     */
    private int totalChecked = 0;
    private int totalToCheck = 0;
    private int skippedChunks = 0;

    /** Chunks checked per second, for progress messages. */
    protected double searchSpeed = 0D;
    /** When progress was last reported, for callers that limit how often. */
    protected long lastInformed = 0L;

    public CMIWorldDataSearch(CommandSender initiator) {
        this.initiator = initiator;
    }

    public static CMIWorldDataSearch getActiveSearch() {
        return activeSearch;
    }

    public CommandSender getInitiator() {
        return initiator;
    }

    public void addSearchingFor(SearchType type) {
        if (type instanceof SearchTypeItem)
            itemTypes.add((SearchTypeItem) type);
    }

    public void setPurge(boolean purge) {
        this.purge = purge;
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public CMIVectorInt3D getCenter() {
        return center;
    }

    /**
     * The center chunk by chunk coordinates.
     */
    public void setCenter(int chunkX, int chunkZ) {
        this.center = new CMIVectorInt3D(chunkX, 0, chunkZ);
    }

    public void setCenter(Chunk chunk) {
        setCenter(chunk.getX(), chunk.getZ());
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        // Returning early on an unchanged value means onPauseChange fires only on a real change.
        if (this.paused == paused)
            return;
        this.paused = paused;
        onPauseChange();
    }

    public int getTotalFound() {
        return results.size();
    }

    public int getTotalChecked() {
        return totalChecked;
    }

    public int getTotalToCheck() {
        return totalToCheck;
    }

    public int getSkippedChunks() {
        return skippedChunks;
    }

    /**
     * The places found, by position, in the order found.
     */
    public Map<String, CMIDataResultLocationBase> getSearchResults() {
        return results;
    }

    /**
     * Called only when the task finishes the whole list, right after it cancels itself, so
     * isRunning is already false here; an outside cancel does not call it.
     */
    public void onFinish() {
    }

    /**
     * Called before the chunks to check are gathered.
     */
    public void onDataLoadStart() {
    }

    /**
     * Called after each run that was not skipped by a pause, with a count starting at 1.
     */
    public void onCycle(int cycle) {
    }

    public void onPauseChange() {
    }

    /**
     * Stops the search; what was found so far stays.
     */
    public void cancel() {
        // Clearing running makes any later run of the task return without work, even before the
        // task itself is cancelled.
        running = false;
        if (task != null)
            task.cancel();
        task = null;
    }

    /**
     * Starts the search, replacing the earlier one. Without items to look for or a world the
     * initiator is told so and nothing starts.
     */
    public void search() {
        // These checks come before activeSearch is replaced, so a rejected call leaves the current
        // search running.
        if (itemTypes.isEmpty() || world == null) {
            CMILC.info("scan", initiator, "nothing");
            return;
        }
        if (activeSearch != null && activeSearch != this)
            activeSearch.cancel();
        activeSearch = this;
        running = true;

        onDataLoadStart();
        List<int[]> chunks = new ArrayList<>();
        // Range 0 takes only the chunks loaded at this moment, wherever they are; center is
        // ignored.
        if (range == 0) {
            for (Chunk one : world.getLoadedChunks())
                chunks.add(new int[] { one.getX(), one.getZ() });
        } else {
            // Example: range 2 around chunk (10, -3) lists x 8 to 12 and z -5 to -1, 25 entries,
            // generated or not.
            int r = range < 0 ? DEFAULT_RANGE : range;
            int cx = center == null ? 0 : center.getX();
            int cz = center == null ? 0 : center.getZ();
            for (int x = cx - r; x <= cx + r; x++)
                for (int z = cz - r; z <= cz + r; z++)
                    chunks.add(new int[] { x, z });
        }
        // Skipped chunks still raise totalChecked, so on a fresh object totalChecked reaches
        // totalToCheck at the end.
        totalToCheck = chunks.size();

        long start = System.currentTimeMillis();
        // One-element arrays let the lambda change these counters, since captured locals must be
        // effectively final.
        int[] index = { 0 };
        int[] cycle = { 0 };
        task = CMIScheduler.scheduleSyncRepeatingTask(CMI.getInstance(), () -> {
            // A paused run returns before the speed update, but start is not moved, so time spent
            // paused lowers searchSpeed.
            if (!running || paused)
                return;
            for (int i = 0; i < CHUNKS_PER_TICK && index[0] < chunks.size(); i++) {
                int[] one = chunks.get(index[0]++);
                totalChecked++;
                // Tested before getChunkAt so a chunk that was never generated is not created just
                // to be searched.
                if (!world.isChunkGenerated(one[0], one[1])) {
                    skippedChunks++;
                    continue;
                }
                check(world.getChunkAt(one[0], one[1]));
            }
            // At least 1 ms avoids dividing by zero; example: 40 chunks in 500 ms gives 40 * 1000
            // / 500 = 80 chunks per second.
            long took = Math.max(1L, System.currentTimeMillis() - start);
            searchSpeed = totalChecked * 1000D / took;
            onCycle(++cycle[0]);
            if (index[0] >= chunks.size()) {
                cancel();
                onFinish();
            }
        }, 1L, 1L);
    }

    private static String key(CMIVectorInt3D v) {
        return v.getX() + ":" + v.getY() + ":" + v.getZ();
    }

    /**
     * Amounts of 0 or less add no entry, so the results only hold places where something matched.
     */
    private void addBlock(BlockState state, int amount) {
        if (amount <= 0)
            return;
        CMIVectorInt3D v = new CMIVectorInt3D(state.getX(), state.getY(), state.getZ());
        // The first find at a position creates the entry with the block's material; later finds
        // only add to its amount.
        CMIDataResultLocationBase result = results.computeIfAbsent(key(v), k -> new CMIDataResultLocationBlock(v, CMIMaterial.get(state.getType())));
        result.add(amount);
    }

    private void addEntity(Entity entity, int amount) {
        if (amount <= 0)
            return;
        // The entity position is floored to block coordinates, so two entities in one block share
        // an entry.
        CMIVectorInt3D v = new CMIVectorInt3D(entity.getLocation().getBlockX(), entity.getLocation().getBlockY(), entity.getLocation().getBlockZ());
        CMIDataResultLocationBase result = results.computeIfAbsent("e" + key(v), k -> new CMIDataResultLocationEntity(v, CMIEntityType.get(entity)));
        result.add(amount);
    }

    private void check(Chunk chunk) {
        // Only tile entities that hold an inventory count; the three parts of the count (direct,
        // in boxes, in bundles) are summed into one amount.
        for (BlockState state : chunk.getTileEntities()) {
            if (!(state instanceof InventoryHolder))
                continue;
            SearchItems.Count count = SearchItems.count(itemTypes, ((InventoryHolder) state).getInventory(), purge);
            addBlock(state, count.direct + count.shulker + count.bundle);
        }
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof ItemFrame) {
                ItemStack item = ((ItemFrame) entity).getItem();
                int amount = SearchItems.count(itemTypes, item);
                // The frame is emptied only when something matched and purge is on; the amount is
                // recorded either way.
                if (amount > 0 && purge)
                    ((ItemFrame) entity).setItem(null);
                addEntity(entity, amount);
            } else if (entity instanceof Item) {
                int amount = SearchItems.count(itemTypes, ((Item) entity).getItemStack());
                // With purge, the whole dropped item entity is removed, not just the matching
                // amount.
                if (amount > 0 && purge)
                    entity.remove();
                addEntity(entity, amount);
            } else if (entity instanceof InventoryHolder) {
                SearchItems.Count count = SearchItems.count(itemTypes, ((InventoryHolder) entity).getInventory(), purge);
                addEntity(entity, count.direct + count.shulker + count.bundle);
            }
        }
    }
}
