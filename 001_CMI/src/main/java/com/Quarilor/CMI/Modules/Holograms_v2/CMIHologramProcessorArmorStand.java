/*
 * Renders a hologram for one player using client-side armor stand entities made through the
 * plugin's NMS layer. updateBillboard is the entry point. It flattens the player's current page
 * into a list of text rows. Image lines give one row per image row, and icon lines give a blank
 * placeholder row. It then keeps a per-player batch of text stands in step with that list. Icon
 * lines get separate icon groups, keyed by their 1-based line number, which are built through
 * createIcon and refreshed through updateItemDisplay. Missing text stands are spawned by
 * createDisplay on the location's scheduler, and the returned future completes once they exist and
 * the icons are shown.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Modules.Holograms.CMIDataWatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMIVector3D;
import net.Quarilor.CMILib.Items.CMIAsyncHead;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Keeps no state of its own; every per-player entity lives in the user data's batch, which is
 * fetched from the hologram base on each call.
 */
public class CMIHologramProcessorArmorStand extends CMIHologramProcessor {

    public CMIHologramProcessorArmorStand(CMIHologram_v2 base) {
        super(base);
    }

    @Override
    void onPageChange(UUID uuid) {
        CMIHologramUserData_v2 data = getHologramBase().getData(uuid);
        // Without user data or a batch nothing was spawned for this player, so there is nothing to
        // clear.
        if (data == null || data.getHologramBatch() == null)
            return;
        for (CMIHologramBatchGroup bGroup : data.getHologramBatch().getIcons().values()) {
            bGroup.destroy(Bukkit.getPlayer(uuid));
        }
        // Clearing the map after destroying makes the next update build fresh icon groups, because
        // updateBillboard only creates a group when getIcon returns null.
        data.getHologramBatch().getIcons().clear();
    }

    @Override
    public CompletableFuture<Void> updateBillboard(UUID uuid, Set<CMIHologramUpdateType> updateType) {

        // Hide requests only flag the data and reset the hover line to -1; they return before any
        // spawned entity is touched.
        if (updateType.contains(CMIHologramUpdateType.Hide) || updateType.contains(CMIHologramUpdateType.InstantHide)) {
            CMIHologramUserData_v2 data = getHologramBase().getData(uuid);
            if (data != null) {
                data.setHidden(true);
                if (getHologramBase().getType().equals(CMIHologramType.ArmorStand))
                    getHologramBase().removeFromCache(uuid);
                CMIHologramHoverData.getData(uuid).setHoveringLine(-1);
            }
            return CompletableFuture.completedFuture(null);
        }

        if (getHologramBase().getLocation().getWorld() == null)
            return CompletableFuture.completedFuture(null);

        Player player = Bukkit.getPlayer(uuid);
        // An unknown or offline player has its data for this hologram dropped.
        if (player == null || !player.isOnline()) {
            getHologramBase().removeData(uuid);
            return CompletableFuture.completedFuture(null);
        }

        CMIHologramUserData_v2 data = getHologramBase().getData(uuid);

        List<CMIHologramLine_v2> copy = getHologramBase().getLinesByPlayerPage(uuid);

        if (copy.isEmpty())
            return CompletableFuture.completedFuture(null);

        List<CMIHologramLine_v2> lines = new ArrayList<>();

        int currentPage = data.getPage();

        List<CompletableFuture<?>> futures = new ArrayList<>();

        int iterator2 = 0;
        int lineCount = 0;
        // Copies the page lines, swapping each null entry for an empty text line with the
        // hologram's text settings, so the switch below can always call getType.
        while (iterator2 < copy.size()) {

            if (copy.size() - 1 >= iterator2 && iterator2 >= 0) {
                if (copy.get(iterator2) == null) {
                    lines.add(new CMIHologramLine_v2(getHologramBase().getTextSettings(), ""));
                } else {
                    lines.add(copy.get(iterator2));
                }
            } else {
                lines.add(new CMIHologramLine_v2(getHologramBase().getTextSettings(), ""));
            }
            ++iterator2;
        }

        if (getHologramBase().getPageSettings().isAutoPagination()) {
            // The auto page line is appended last, so it becomes the bottom row.
            lines.add(getHologramBase().getAutoPageLine());
        }

        if (getHologramBase().getPlayersFromVisibilityRange().isEmpty()
            && getHologramBase().getPlayersFromUpdateRange().isEmpty())
            return CompletableFuture.completedFuture(null);

        List<String> currentSet = new ArrayList<>();

        CMIHologramPage_v2 page = getHologramBase().getPages().get(currentPage);

        if (page == null)
            return CompletableFuture.completedFuture(null);

        CMIHologramBatch_v2 newBatch = data.getHologramBatch();

        // A batch of any other kind is destroyed for this player before it is replaced, so the
        // cast below always holds.
        if (!(newBatch instanceof CMIHologramBatchArmorStand)) {
            if (newBatch != null) {
                newBatch.destroy(player);
            }

            newBatch = new CMIHologramBatchArmorStand();
            data.setHologramBatch(newBatch);
        }

        CMIHologramBatchArmorStand newBatch2 = (CMIHologramBatchArmorStand) newBatch;

        // The line count is stored before the range check, so the page keeps it even when the
        // player is then hidden.
        page.setLineCount(lines.size());

        if (!getHologramBase().getPlayersFromVisibilityRange().contains(uuid)) {
            getHologramBase().hide(uuid);
            return CompletableFuture.completedFuture(null);
        }

        // x counts the rows already in currentSet; lineCount is the 1-based index of the source
        // line and is the key in the icon map.
        int x = 0;
        for (CMIHologramLine_v2 line : lines) {
            ++lineCount;
            switch (line.getType()) {
            case text:
                ++x;
                currentSet.add(processTextLine(player, line));

                // A text line now sits where an icon may have been, so any icon group under this
                // line number is destroyed, disabled and dropped.
                CMIHologramBatchGroup si = newBatch2.getIcon(lineCount);
                if (si != null) {
                    si.destroy(player);
                    si.setEnabled(false);
                    newBatch2.getIcons().remove(lineCount);
                }
                break;
            case image:
                CMIHologramLinePortion portion = line.getLinePortions().get(0);
                List<String> data2 = ((CMIHologramLineImage_v2) portion.getBaseLineData()).getImage();
                // An image with no data adds no rows.
                if (data2 != null) {
                    currentSet.addAll(data2);
                    x += data2.size();
                }
                break;
            case sicon:
            case icon:
                CMIHologramLinePortion portion2 = line.getLinePortions().get(0);
                CMIHologramLineIcon_v2 icon = (CMIHologramLineIcon_v2) portion2.getBaseLineData();

                CMIHologramBatchGroup si2 = newBatch2.getIcon(lineCount);

                CMIHologramBatchGroupArmorStand hd = null;

                if (si2 != null) {
                    hd = (CMIHologramBatchGroupArmorStand) si2;
                } else {
                    CMIVector3D offset = getIconPositionOffset(lineCount,
                        page.getLineCount());
                    hd = new CMIHologramBatchGroupArmorStand(null, icon);
                    hd.setOffset(offset);

                    FakeEntityInfo stand = createIcon(player, hd,
                        page.getLineCount() - lineCount);

                    if (newBatch2.getIcon(lineCount) == null) {
                        hd.setDisplay(stand);

                        newBatch2.addIcon(lineCount, hd);
                    }
                }
                updateItemDisplay(hd, player, updateType);
                // A blank row keeps the icon's place in the text stack; only the first row uses a
                // space rather than an empty string.
                currentSet.add(x == 0 ? " " : "");
                ++x;
                break;

            default:
                break;
            }
        }

        // Icons keyed past the current line count are destroyed, disabled and removed from the map.
        for (Entry<Integer, CMIHologramBatchGroup> one : newBatch2.getIcons().entrySet()) {
            if (one.getKey() <= page.getLineCount())
                continue;
            one.getValue().destroy(player);
            one.getValue().setEnabled(false);
        }
        newBatch2.getIcons().keySet().removeIf(k -> k > page.getLineCount());

        if (!currentSet.isEmpty() && (getHologramBase().getPlayersFromVisibilityRange().contains(player.getUniqueId())
            || getHologramBase().getPlayersFromUpdateRange().contains(player.getUniqueId()))) {

            double two = 0D;

            // Surplus text stands are taken from the front of the list and removed on the client;
            // with 5 stands and 3 rows, the first 2 go.
            if (newBatch2.getDisplays().size() > currentSet.size()) {
                List<FakeEntityInfo> fin = newBatch2.getDisplays();

                int difference = fin.size() - currentSet.size();
                for (int i = 0; i < difference && !fin.isEmpty(); i++) {
                    FakeEntityInfo to = fin.remove(0);
                    CMI.getInstance().getNMS().removeHologram(player, to.getId());
                }
            }

            boolean find = false;
            if (newBatch2.getDisplays().isEmpty()) {
                find = true;
            }

            if (find || newBatch2.getDisplays().size() < currentSet.size()) {

                // When some stands exist, placeholders are put at the front so the existing stands
                // keep the bottom slots; with 2 stands and 4 rows, 2 placeholders fill indexes 0
                // and 1.
                List<FakeEntityInfo> fin = new ArrayList<>(newBatch2.getDisplays());

                if (!fin.isEmpty()) {
                    for (int i = 0; i < (currentSet.size() - fin.size()); i++) {
                        newBatch2.getDisplays().add(0, new FakeEntityInfo());
                    }
                }

                // An empty list gets one placeholder at the last row index through addDisplay.
                if (newBatch2.getDisplays().size() < currentSet.size())
                    newBatch2.addDisplay(currentSet.size() - 1, new FakeEntityInfo());

                // Spawning runs on the scheduler for the hologram's location. Any error is only
                // printed, so the future still completes and the icons are still shown afterwards.
                CompletableFuture<?> fhd = CMIScheduler.runAtLocation(CMI.getInstance(), getHologramBase().getLocation(), () -> {
                    try {
                        ConcurrentHashMap<Integer, FakeEntityInfo> created = createDisplay(player, data, currentSet, -two);
                        for (Entry<Integer, FakeEntityInfo> one : created.entrySet()) {
                            newBatch2.addDisplay(one.getKey(), one.getValue());
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
                futures.add(fhd);
            }

            if (updateType.contains(CMIHologramUpdateType.Location)) {
                // Stands are placed from the top down: with 3 stands the first goes to slot 1
                // (0.25 above the base) and the last to slot -1, each lowered a further 0.05.
                int p = newBatch2.getDisplays().size();
                for (FakeEntityInfo stand : newBatch2.getDisplays()) {
                    --p;
                    Location loc = positionAdjustedByLine(p - 1)
                        .clone().add(0, -0.05, 0);

                    stand.setLocation(loc);
                }

                for (Entry<Integer, CMIHologramBatchGroup> one : newBatch2.getIcons().entrySet()) {

                    CMIHoloLineType_v2 type = one.getValue().getLine().getType();
                    // Each icon is placed by its distance from the bottom: page line count minus
                    // its line number.
                    Location loc = getIconRealPosition(type, page.getLineCount()
                        - one.getKey());

                    CMIHologramBatchGroupArmorStand si = (CMIHologramBatchGroupArmorStand) one.getValue();
                    si.getDisplay().setLocation(loc);
                }
            }
            // The page height is its line count times the hologram's line height.
            page.setHeight(page.getLineCount() * getHologramBase().getLineHeight());

            // When spawning was scheduled, the text updates below are skipped this pass, and the
            // returned future shows every icon group once spawning is done.
            if (!futures.isEmpty()) {
                return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRun(() -> {
                    updateDisplaySettings(data, newBatch2);

                    for (CMIHologramBatchGroup si : newBatch2.getIcons().values()) {
                        si.show(player);
                    }
                });
            }

            int p = newBatch2.getDisplays().size();
            for (FakeEntityInfo stand : newBatch2.getDisplays()) {
                --p;
                // p runs from size-1 down to 0, so the index size-p-1 walks currentSet from 0
                // upward, in the same order as the stands.
                String dis = currentSet.get((newBatch2.getDisplays().size() - p) - 1);

                CMI.getInstance().getNMS().updateHologram(player, new CMIDataWatcher(stand.getId(), stand.getEntity(), null),
                    CMIChatColor.translate(dis), null);

                // On location updates, each stand's stored position is sent to this player.
                if (updateType.contains(CMIHologramUpdateType.Location))
                    CMILib.getInstance().getReflectionManager().superficialEntityTeleport(player, stand.getEntity(), stand.getLocation());
            }

            for (Entry<Integer, CMIHologramBatchGroup> one : newBatch2.getIcons().entrySet()) {
                if (updateType.contains(CMIHologramUpdateType.Location)) {
                    FakeEntityInfo stand = ((CMIHologramBatchGroupArmorStand) one.getValue()).getDisplay();

                    Location loc = stand.getLocation().clone();

                    CMILib.getInstance().getReflectionManager().superficialEntityTeleport(player, stand.getEntity(), loc);
                }
            }
        }

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Uses the same 0.25 step as the text rows, drops static icons by 0.85, then adds the
     * configured icon offset.
     */
    private Location getIconRealPosition(CMIHoloLineType_v2 type, int position) {
        Location base = positionAdjustedByLine(position);
        if (type.equals(CMIHoloLineType_v2.sicon)) {
            base.add(0, -0.85, 0);
        }
        base.add(getFinalIconOffset());
        return base;
    }

    /**
     * Returns a new location count * 0.25 above the hologram location; a negative count goes below
     * it, so -1 gives 0.25 lower.
     */
    private Location positionAdjustedByLine(int count) {
        Location loc = getHologramBase().getLocation().clone();
        loc.add(0, count * 0.25, 0);
        return loc;
    }

    /**
     * The icon type gets a floating icon; any other type gets a static one.
     */
    private FakeEntityInfo createIcon(Player player, CMIHologramBatchGroupArmorStand l, int position) {
        if (l.getLine().getType() == CMIHoloLineType_v2.icon) {
            return createFloatingIcon(player, l, position);
        }
        return createStaticIcon(player, l, position);
    }

    private FakeEntityInfo createIcon(Player player, CMIHologramBatchGroupArmorStand l, Location location) {
        if (l.getLine().getType() == CMIHoloLineType_v2.icon) {
            return createFloatingIcon(player, l, location);
        }
        return createStaticIcon(player, l, location);
    }

    private FakeEntityInfo createFloatingIcon(Player player, CMIHologramBatchGroupArmorStand l, int position) {
        // Returns null for a player outside the visibility range, so callers must allow for a
        // missing display.
        if (!getHologramBase().getPlayersFromVisibilityRange().contains(player.getUniqueId()))
            return null;

        Location loc = positionAdjustedByLine(position);
        return createFloatingIcon(player, l, loc);
    }

    private FakeEntityInfo createFloatingIcon(Player player, CMIHologramBatchGroupArmorStand l, Location location) {
        CMIHologramLineIcon_v2 icon = (CMIHologramLineIcon_v2) l.getLine();

        // The item is resolved through getIcon twice: once to spawn it, and once to remember it as
        // the shown item that updateItemDisplay compares against.
        CMIDataWatcher stand = CMI.getInstance().getNMS().makeFloatingIcon(player, location.clone(), icon.getIcon(player));

        FakeEntityInfo one = new FakeEntityInfo(stand.getId(), player.getUniqueId(), location);
        one.setObjectSecond(icon.getIcon(player));
        one.setEntity(stand.getStand());

        if (stand != null)
            stand.setLoc(location);

        return one;
    }

    private FakeEntityInfo createStaticIcon(Player player, CMIHologramBatchGroupArmorStand l, int position) {
        if (!getHologramBase().getPlayersFromVisibilityRange().contains(player.getUniqueId()))
            return null;
        Location base = getIconRealPosition(l.getLine().getType(), position);
        return createStaticIcon(player, l, base);
    }

    private FakeEntityInfo createStaticIcon(Player player, CMIHologramBatchGroupArmorStand l, Location location) {
        Location base = location.clone();

        // The entity is spawned at a point shifted by (-0.05, 0.3, 0.2), then teleported for this
        // player to the unshifted location, which is also the position stored in the returned
        // info.
        base.add(-0.05, 0.3, 0.2);

        CMIHologramLineIcon_v2 icon = (CMIHologramLineIcon_v2) l.getLine();

        CMIDataWatcher stand = CMI.getInstance().getNMS().spawnHologram(player, base, null, icon.getIcon(player));
        FakeEntityInfo fei = new FakeEntityInfo(stand.getId(), player.getUniqueId(), location);
        CMILib.getInstance().getReflectionManager().superficialEntityTeleport(player, stand.getStand(), location.clone());
        fei.setObjectSecond(icon.getIcon(player));
        fei.setEntity(stand.getStand());
        return fei;
    }

    /**
     * The offset is (max - i) line heights plus a further line height / 1.8; with line height 0.3,
     * max 4 and i 2 this gives 0.6 + 0.1667 = 0.7667.
     */
    private CMIVector3D getIconPositionOffset(int i, int max) {
        double second = getHologramBase().getLineHeight();
        double ex = second / 1.8;

        double y = (max - i) * second + ex;

        return new CMIVector3D(0D, y, 0D);
    }

    private void updateItemDisplay(CMIHologramBatchGroupArmorStand batch, Player player, Set<CMIHologramUpdateType> updateType) {
        CMIHologramLineIcon_v2 l = (CMIHologramLineIcon_v2) batch.getLine();
        FakeEntityInfo cache = batch.getDisplay();

        if (cache == null)
            return;

        // When a head loads asynchronously, the callback stores the new item on the line and in
        // the cache, then updates the group for this player.
        CMIAsyncHead head = new CMIAsyncHead() {
            @Override
            public void afterAsyncUpdate(ItemStack loadedObject) {
                l.setIcon(loadedObject);
                cache.setObjectSecond(loadedObject);
                batch.update(player);
            }
        };
        head.setForce(true);

        ItemStack iso = l.getIcon(player, head);
        // A null item clears the remembered item; the group is destroyed only when the player is
        // in visibility range.
        if (iso == null) {
            cache.setObjectSecond(null);

            if (!getHologramBase().getPlayersFromVisibilityRange().contains(player.getUniqueId()))
                return;

            batch.destroy(player);
            return;
        }

        ItemStack sec = cache.getObjectSecond() instanceof ItemStack ? (ItemStack) cache.getObjectSecond() : null;
        // An unchanged item sends nothing.
        if (sec != null && sec.equals(iso))
            return;

        cache.setObjectSecond(iso);

        // A player out of range only has the entity removed, though the new item is still
        // remembered.
        if (!getHologramBase().getPlayersFromVisibilityRange().contains(player.getUniqueId())) {
            CMI.getInstance().getNMS().removeHologram(player, cache.getId());
            return;
        }

        // Static icons get the new item in place through updateHologram, without respawning.
        if (l.getType() == CMIHoloLineType_v2.sicon) {
            CMI.getInstance().getNMS().updateHologram(player, new CMIDataWatcher(cache.getId(), cache.getEntity(), null), null, iso);
            return;
        }

        // Floating icons are respawned at the stored location. The new entity and id are copied
        // into the existing info, so the group and batch keep the same object.
        if (sec == null || sec.getType().isAir()) {
            CMI.getInstance().getNMS().removeHologram(player, cache.getId());
            FakeEntityInfo acache = createIcon(player, batch, cache.getLocation().clone());
            cache.setEntity(acache.getEntity());
            cache.setId(acache.getId());
        } else if (sec != null && !sec.equals(iso)) {
            CMI.getInstance().getNMS().removeHologram(player, cache.getId());
            FakeEntityInfo acache = createIcon(player, batch, cache.getLocation().clone());
            cache.setEntity(acache.getEntity());
            cache.setId(acache.getId());
        }
    }

    /**
     * Builds a map from row index to stand info for every row in currentSet; callers merge it into
     * the batch through addDisplay.
     */
    private ConcurrentHashMap<Integer, FakeEntityInfo> createDisplay(Player player, CMIHologramUserData_v2 data,
        List<String> currentSet, double two) {
        ConcurrentHashMap<Integer, FakeEntityInfo> set = new ConcurrentHashMap<>();
        CMIHologramBatchArmorStand batch = (CMIHologramBatchArmorStand) data.getHologramBatch();

        for (int k = 0; k <= currentSet.size() - 1; k++) {
            // A stand is reused only when the list has one at this index with a positive id;
            // placeholders and missing entries are spawned anew.
            FakeEntityInfo stand = batch.getDisplays().size() > k ? batch.getDisplays().get(k) : null;

            if (stand == null || stand.getId() <= 0) {
                // Row k is placed at slot size - k, lowered by 0.1; with 3 rows, row 0 sits 0.65
                // above the base and row 2 sits 0.15 above it.
                Location loc = positionAdjustedByLine(currentSet.size() - k)
                    .add(0, -0.1, 0);

                CMIDataWatcher holdIG = CMI.getInstance().getNMS().spawnHologram(player, loc, currentSet.get(k), null);

                FakeEntityInfo one = new FakeEntityInfo(holdIG.getId(), player.getUniqueId(), loc);
                one.setEntity(holdIG.getStand());
                set.put(k, one);
                continue;
            }

            // Reused stands get the row text after colour codes are translated.
            CMI.getInstance().getNMS().updateHologram(player, new CMIDataWatcher(stand.getId(), stand.getEntity(), null),
                CMIChatColor.translate(currentSet.get(k)), null);
            set.put(k, stand);
        }
        return set;
    }

    private void updateDisplaySettings(CMIHologramUserData_v2 data, CMIHologramBatchArmorStand batch) {
    }

    /**
     * Converts the configured icon offset into a Bukkit vector so it can be added to a location.
     */
    private Vector getFinalIconOffset() {
        CMIVector3D vec = getHologramBase().getIconSettings().getOffset();
        return new Vector(vec.getX(), vec.getY(), vec.getZ());
    }

}
