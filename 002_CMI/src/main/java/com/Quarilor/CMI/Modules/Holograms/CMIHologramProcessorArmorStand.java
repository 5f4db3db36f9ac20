/*
 * Renders one hologram per player as fake armor stands sent through the plugin's NMS layer, with
 * one stand per text row and separate stands for icon lines. updateBillboard is the entry point.
 * It handles hide requests, drops data for players who left or changed world, flattens the
 * player's current page into text rows, and reuses or replaces the per-player
 * CMIHologramBatchArmorStand held in CMIHologramUserData. It then trims, spawns, retexts or
 * teleports stands. New stands are spawned in a task scheduled at the hologram location, and icons
 * are shown only after that task completes; rows stack 0.25 blocks apart upward from the base
 * location.
 */
package com.Quarilor.CMI.Modules.Holograms;

import com.Quarilor.CMI.CMI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
 * Armor-stand processor holding no fields of its own; all per-player state lives in the user data
 * and batch kept by the hologram base.
 */
public class CMIHologramProcessorArmorStand extends CMIHologramProcessor {

    public CMIHologramProcessorArmorStand(CMIHologram holographicBase) {
        super(holographicBase);
    }

    @Override
    void onPageChange(UUID uuid) {

        CMIHologramUserData data = getHologramBase().getData(uuid);

        if (data == null || data.getHologramBatch() == null)
            return;

        for (CMIHologramBatchGroup grouped : data.getHologramBatch().getIcons().values()) {
            grouped.destroy(Bukkit.getPlayer(uuid));
        }
        data.getHologramBatch().getIcons().clear();
    }

    @Override
    public CompletableFuture<Void> updateBillboard(UUID uuid, Set<CMIHologramUpdateType> types) {

        // Hide requests return before any world or player check. The hidden flag and cache removal
        // apply only when the player's hologram type is ArmorStand, but the hovered line is reset
        // whenever data exists.
        if (isHiding(types)) {
            CMIHologramUserData data = getHologramBase().getData(uuid);
            if (data != null) {
                if (getHologramBase().getHologramType(uuid).equals(CMIHologramType.ArmorStand)) {
                    data.setHidden(true);
                    getHologramBase().removeFromCache(uuid, false);
                }
                CMIHologramHoverData.getData(uuid).setHoveringLine(-1);
            }
            return CompletableFuture.completedFuture(null);
        }

        if (getHologramBase().getLocation().getWorld() == null)
            return CompletableFuture.completedFuture(null);

        Player player = Bukkit.getPlayer(uuid);
        // A missing, offline or other-world player loses its per-player data entirely instead of
        // just being hidden.
        if (player == null || !player.isOnline() || !player.getWorld().equals(getLocation().getWorld())) {
            getHologramBase().removeData(uuid);
            return CompletableFuture.completedFuture(null);
        }

        CMIHologramUserData data = getHologramBase().getData(uuid);

        List<CMIHologramLine> lines = getHologramBase().getLinesByPlayerPage(uuid);
        if (lines.isEmpty()) {
            getHologramBase().removeFromCache(uuid);
            return CompletableFuture.completedFuture(null);
        }

        int currentPageNumb = data.getPage();
        List<CMIHologramLine> displayLines = new ArrayList<>();

        // Null page entries become empty text lines, so the type switch below never sees null; the
        // list keeps the page's length.
        for (int i = 0; i < lines.size(); i++) {
            displayLines.add(lines.size() - 1 < i || i < 0 ?
                    new CMIHologramLine(getHologramBase().getTextSettings(), "") :
                    lines.get(i) == null ? new CMIHologramLine(getHologramBase().getTextSettings(), "") : lines.get(i));
        }

        // The auto-pagination line is appended last, so it becomes the bottom row.
        if (getHologramBase().getPageSettings().isAutoPagination()) {
            displayLines.add(getHologramBase().getAutoPageLine());
        }

        // With no player in either range there is nothing to send, and this player's cache entry
        // is cleared.
        if (getHologramBase().getPlayersFromVisibilityRange().isEmpty() && getHologramBase().getPlayersFromUpdateRange().isEmpty()) {
            getHologramBase().removeFromCache(uuid);
            return CompletableFuture.completedFuture(null);
        }

        CMIHologramPage hologramPage = getHologramBase().getPages().getPage(currentPageNumb);
        if (hologramPage == null)
            return CompletableFuture.completedFuture(null);

        List<String> texts = new ArrayList<>();

        CMIHologramBatch hologramBatch = data.getHologramBatch();

        // Any batch that is not an armor-stand batch is destroyed for the player and replaced,
        // which keeps the cast below valid.
        if (!(hologramBatch instanceof CMIHologramBatchArmorStand)) {
            if (hologramBatch != null)
                hologramBatch.destroy(player);
            hologramBatch = new CMIHologramBatchArmorStand();
            data.setHologramBatch(hologramBatch);
        }

        CMIHologramBatchArmorStand holo = (CMIHologramBatchArmorStand) hologramBatch;

        // Icon offsets, the stale-icon cleanup and the page height later in this call all read
        // this line count.
        hologramPage.setLineCount(displayLines.size());

        // Show types clear the hidden flag; any other update for a hidden player stops here, so
        // text or location updates never bring a hidden hologram back.
        if (types.contains(CMIHologramUpdateType.Show) || types.contains(CMIHologramUpdateType.InstantShow)) {
            data.setHidden(false);
        } else {
            if (data.isHidden()) {
                return CompletableFuture.completedFuture(null);
            }
        }

        // acctualLine counts text rows produced so far; currentLine is the 1-based index of the
        // display line and keys the icon map, so an image adds several rows but only one to
        // currentLine.
        int acctualLine = 0;
        int currentLine = 0;
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (CMIHologramLine one : displayLines) {
            currentLine++;

            switch (one.getType()) {
            case plainText:
                acctualLine++;
                // A text line disables and destroys any icon previously stored at its index; the
                // group itself stays in the map.
                texts.add(processTextLine(player, one));

                CMIHologramBatchGroup grouped = holo.getIcon(currentLine);
                if (grouped != null) {
                    grouped.destroy(player);
                    grouped.setEnabled(false);
                }
                break;
            case staticIcon:
            // An existing group at this index is reused. A new group only gets a stand and a map
            // entry on Show or InstantShow; otherwise it has no display and updateItemDisplay
            // returns at once.
            case icon:
                CMIHologramLineIcon icon = (CMIHologramLineIcon) one.getLinePortions().get(0).getBaseLineData();
                CMIHologramBatchGroup currentIconObject = holo.getIcon(currentLine);
                CMIHologramBatchGroupArmorStand iconObject = null;
                if (currentIconObject != null) {
                    iconObject = (CMIHologramBatchGroupArmorStand) currentIconObject;
                } else {
                    CMIVector3D offset = getIconPositionOffset(currentLine, hologramPage.getLineCount());
                    iconObject = new CMIHologramBatchGroupArmorStand(null, icon);
                    iconObject.setOffset(offset);
                    if (types.contains(CMIHologramUpdateType.Show) || types.contains(CMIHologramUpdateType.InstantShow)) {
                        FakeEntityInfo iconData = createIcon(player, iconObject, hologramPage.getLineCount() - currentLine);
                        // The new group is stored only if no group has been registered at this
                        // index in the meantime.
                        if (holo.getIcon(currentLine) == null) {
                            iconObject.setDisplay(iconData);
                            holo.addIcon(currentLine, iconObject);
                        }
                    }
                }
                updateItemDisplay(iconObject, player, types);
                // Each icon reserves one text row: a single space when it is the first row,
                // otherwise an empty string.
                texts.add(acctualLine == 0 ? " " : "");
                acctualLine++;

                break;
            case image:
                // An image contributes all its rows as text; a null image adds nothing and
                // advances no row.
                CMIHologramLineImage line = (CMIHologramLineImage) one.getLinePortions().get(0).getBaseLineData();

                if (line.getImage() != null) {
                    texts.addAll(line.getImage());
                    acctualLine += line.getImage().size();
                }
                break;
            default:
                break;
            }
        }

        // Icons keyed beyond the page's line count are destroyed and disabled but remain in the
        // map.
        for (Entry<Integer, CMIHologramBatchGroup> grouped : holo.getIcons().entrySet()) {
            if (grouped.getKey() > hologramPage.getLineCount()) {
                grouped.getValue().destroy(player);
                grouped.getValue().setEnabled(false);
            }
        }

        // When no line produced a text row, the call ends before any stand is touched.
        if (texts.isEmpty())
            return CompletableFuture.completedFuture(null);

        double offSet = 0D;

        // Surplus stands are removed from the front of the list: 5 stands for 3 rows removes the
        // first 2 and despawns them for this player.
        if (holo.getDisplays().size() > texts.size()) {

            List<FakeEntityInfo> entities = holo.getDisplays();
            int removeAmount = entities.size() - texts.size();

            for (int i = 0; i < removeAmount; i++) {
                if (entities.isEmpty())
                    break;
                FakeEntityInfo nid = entities.remove(0);
                CMI.getInstance().getNMS().removeHologram(player, nid.getId());
            }
        }

        // Stands are built when none exist yet and a show was requested, or when some exist but
        // there are fewer than rows.
        if (holo.getDisplays().isEmpty() && (types.contains(CMIHologramUpdateType.Show) || types.contains(CMIHologramUpdateType.InstantShow)) ||
                !holo.getDisplays().isEmpty() && holo.getDisplays().size() < texts.size()) {
            List<FakeEntityInfo> existing = new ArrayList<>(holo.getDisplays());

            // Empty placeholders are inserted at the front, so existing stands shift to the end: 2
            // stands for 4 rows inserts 2, leaving the old stands at indexes 2 and 3.
            if (!existing.isEmpty()) {
                for (int i = 0; i < texts.size() - existing.size(); i++) {
                    holo.getDisplays().add(0, new FakeEntityInfo());
                }
            }

            if (holo.getDisplays().size() < texts.size()) {
                holo.addDisplay(texts.size() - 1, new FakeEntityInfo());
            }

            // Spawning runs as a task at the hologram location through CMIScheduler. Results
            // replace batch entries by row index, and an exception is only printed, so the
            // returned future still completes normally.
            futures.add(CMIScheduler.runAtLocation(CMI.getInstance(), getHologramBase().getLocation(), () -> {
                try {

                    Map<Integer, FakeEntityInfo> display = createDisplay(player, data, texts, -offSet);
                    for (Entry<Integer, FakeEntityInfo> one : display.entrySet()) {
                        holo.addDisplay(one.getKey(), one.getValue());
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }));
        }

        // Recomputes stored positions: with 3 entities the first gets row 3, then 2, then 1, each
        // lowered by 0.05.
        if (types.contains(CMIHologramUpdateType.Location)) {
            int count = holo.getDisplays().size();
            for (FakeEntityInfo homo : holo.getDisplays()) {
                count--;
                homo.setLocation(this.positionAdjustedByLine(count + 1).clone().add(0, -0.05, 0));
            }

            for (Entry<Integer, CMIHologramBatchGroup> one : holo.getIcons().entrySet()) {
                // Icon stands are positioned by their row counted from the bottom, so static icons
                // sit 0.85 lower, and every icon gets the configured icon offset.
                Location real = getIconRealPosition(one.getValue().getLine().getType(), hologramPage.getLineCount() - one.getKey());
                ((CMIHologramBatchGroupArmorStand) one.getValue()).getDisplay().setLocation(real);
            }
        }

        // Page height is line count times line height; for example, 4 lines at 0.25 gives 1.0.
        hologramPage.setHeight(hologramPage.getLineCount() * getHologramBase().getLineHeight());

        // When stands were spawned, the method returns a future that shows the icons once the
        // spawn task finishes, and the retext and teleport steps below are skipped.
        if (!futures.isEmpty()) {
            return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0])).thenRun(() -> {

                int count = 0;
                updateDisplaySettings(data, holo);

                for (CMIHologramBatchGroup grouped : holo.getIcons().values()) {
                    grouped.show(player);
                }

            });
        }

        // Trimming above keeps this list no longer than texts here.
        List<FakeEntityInfo> hg = holo.getDisplays();

        int count = hg.size();

        for (FakeEntityInfo homo : hg) {
            count--;
            // The index runs 0, 1, 2 as count falls, so the first stand gets the top text row.
            String s = texts.get(hg.size() - count - 1);
            CMI.getInstance().getNMS().updateHologram(player, new CMIDataWatcher(homo.getId(), homo.getEntity(), null), CMIChatColor.translate(s), null);
            if (types.contains(CMIHologramUpdateType.Location)) {
                // Location updates teleport each stand to the position recomputed earlier in this
                // call.
                CMILib.getInstance().getReflectionManager().superficialEntityTeleport(player, homo.getEntity(), homo.getLocation());
            }
        }

        for (Entry<Integer, CMIHologramBatchGroup> one : holo.getIcons().entrySet()) {
            if (types.contains(CMIHologramUpdateType.Location)) {
                // Icon stands are teleported to a copy of the location stored on their display.
                FakeEntityInfo entityInfo = ((CMIHologramBatchGroupArmorStand) one.getValue()).getDisplay();
                Location real = entityInfo.getLocation().clone();

                CMILib.getInstance().getReflectionManager().superficialEntityTeleport(player, entityInfo.getEntity(), real);
            }
        }

        return CompletableFuture.completedFuture(null);
    }

    /**
     * A static icon on row 2 starts 0.5 − 0.85 = −0.35 blocks from the base before the configured
     * icon offset is added.
     */
    private Location getIconRealPosition(CMIHoloLineType type, int line) {
        Location real = positionAdjustedByLine(line);
        if (type.equals(CMIHoloLineType.staticIcon)) {
            real.add(0, -0.85, 0);
        }
        real.add(getFinalIconOffset());
        return real;
    }

    private Location positionAdjustedByLine(int line) {
        // The base location is cloned, so it is never modified; the copy is raised 0.25 blocks per
        // row.
        Location adjustedLocation = getHologramBase().getLocation().clone();
        adjustedLocation.add(0, line * 0.25, 0);
        return adjustedLocation;
    }

    /**
     * line is a row counted from the bottom; the line type chooses a floating or a static icon.
     */
    private FakeEntityInfo createIcon(Player player, CMIHologramBatchGroupArmorStand iconObject, int line) {
        if (iconObject.getLine().getType() == CMIHoloLineType.icon) {
            return createFloatingIcon(player, iconObject, line);
        } else {
            return createStaticIcon(player, iconObject, line);
        }
    }

    /**
     * The location overload is used by updateItemDisplay to respawn an icon at its stored
     * position.
     */
    private FakeEntityInfo createIcon(Player player, CMIHologramBatchGroupArmorStand iconObject, Location location) {
        if (iconObject.getLine().getType() == CMIHoloLineType.icon) {
            return createFloatingIcon(player, iconObject, location);
        } else {
            return createStaticIcon(player, iconObject, location);
        }
    }

    private FakeEntityInfo createFloatingIcon(Player player, CMIHologramBatchGroupArmorStand iconObject, int line) {
        // Returns null for players outside visibility range, so callers may store a null display.
        if (!getHologramBase().getPlayersFromVisibilityRange().contains(player.getUniqueId()))
            return null;

        return createFloatingIcon(player, iconObject, positionAdjustedByLine(line));
    }

    private FakeEntityInfo createFloatingIcon(Player player, CMIHologramBatchGroupArmorStand iconObject, Location location) {
        if (!player.getWorld().equals(getLocation().getWorld()))
            return null;

        CMIHologramLineIcon icon = (CMIHologramLineIcon) iconObject.getLine();

        // The stand is spawned at a copy of the location and records its id, its entity and the
        // item rendered for this player.
        CMIDataWatcher dataWatcher = CMI.getInstance().getNMS().makeFloatingIcon(player, location.clone(), icon.getIcon(player));

        FakeEntityInfo iconData = new FakeEntityInfo(dataWatcher.getId(), player.getUniqueId(), location);

        iconData.setObjectSecond(icon.getIcon(player));
        iconData.setEntity(dataWatcher.getStand());

        if (dataWatcher != null) {
            dataWatcher.setLoc(location);
        }

        return iconData;
    }

    private FakeEntityInfo createStaticIcon(Player player, CMIHologramBatchGroupArmorStand iconObject, int line) {
        if (!getHologramBase().getPlayersFromVisibilityRange().contains(player.getUniqueId()))
            return null;

        // Static icons are placed by getIconRealPosition, including the 0.85 drop and the
        // configured icon offset.
        return createStaticIcon(player, iconObject, getIconRealPosition(iconObject.getLine().getType(), line));
    }

    private FakeEntityInfo createStaticIcon(Player player, CMIHologramBatchGroupArmorStand iconObject, Location location) {
        if (!player.getWorld().equals(getLocation().getWorld()))
            return null;

        // The entity is spawned slightly shifted, then moved to the real location
        Location spawnLocation = location.clone();

        spawnLocation.add(-0.05, 0.3, 0.2);

        CMIHologramLineIcon icon = (CMIHologramLineIcon) iconObject.getLine();

        CMIDataWatcher dataWatcher = CMI.getInstance().getNMS().spawnHologram(player, spawnLocation, null, icon.getIcon(player));

        // The recorded location is the unshifted one, and later Location updates teleport the
        // stand back to it.
        FakeEntityInfo iconData = new FakeEntityInfo(dataWatcher.getId(), player.getUniqueId(), location);

        CMILib.getInstance().getReflectionManager().superficialEntityTeleport(player, dataWatcher.getStand(), location.clone());

        iconData.setObjectSecond(icon.getIcon(player));
        iconData.setEntity(dataWatcher.getStand());

        return iconData;
    }

    private CMIVector3D getIconPositionOffset(int currentLine, int totalLines) {
        double first = (double) getHologramBase().getLineHeight() / 1.8D;
        double third = (double) (totalLines - currentLine) * (double) getHologramBase().getLineHeight();
        double total = first + third;

        return new CMIVector3D(0, total, 0);
    }

    /**
     * Respawns an icon stand only when the item this player should see differs from the one
     * recorded on the display; an equal item returns early. A null display returns at once.
     */
    private void updateItemDisplay(CMIHologramBatchGroupArmorStand batch, Player player, Set<CMIHologramUpdateType> types) {

        CMIHologramLineIcon line = (CMIHologramLineIcon) batch.getLine();
        FakeEntityInfo icon = batch.getDisplay();

        if (icon == null)
            return;

        // When a head texture finishes loading, the callback stores the loaded item on the line
        // and on the display, then updates the group for this player.
        CMIAsyncHead head = new CMIAsyncHead() {

            @Override
            public void afterAsyncUpdate(ItemStack loadedItem) {
                line.setIcon(loadedItem);
                icon.setObjectSecond(loadedItem);

                batch.update(player);
            }
        };

        head.setForce(true);

        ItemStack item = line.getIcon(player, head);
        if (item != null) {
            Object sec = icon.getObjectSecond();

            ItemStack me = sec instanceof ItemStack ? (ItemStack) sec : null;
            if (me != null && me.equals(item)) {
                return;
            }

            icon.setObjectSecond(item);

            // Outside visibility range, the new item is still recorded but the stand is removed
            // for the player.
            if (!getHologramBase().getPlayersFromVisibilityRange().contains(player.getUniqueId())) {
                CMI.getInstance().getNMS().removeHologram(player, icon.getId());
                return;
            }

            // An empty or air previous item means no visible stand existed, so one is created
            // without a removal. Otherwise the old stand is removed first. Either way the same
            // FakeEntityInfo keeps its location and takes the new id and entity.
            if (me == null || me.getType().isAir()) {
                FakeEntityInfo created = createIcon(player, batch, icon.getLocation().clone());
                if (created != null) {
                    icon.setEntity(created.getEntity());
                    icon.setId(created.getId());
                }
            } else if (me != null && !me.equals(item)) {

                CMI.getInstance().getNMS().removeHologram(player, icon.getId());

                FakeEntityInfo created = createIcon(player, batch, icon.getLocation().clone());
                if (created != null) {
                    icon.setEntity(created.getEntity());
                    icon.setId(created.getId());
                }
            }
            return;
        }

        // A null item clears the recorded item and, for players in visibility range, destroys the
        // whole group.
        icon.setObjectSecond(null);

        if (!getHologramBase().getPlayersFromVisibilityRange().contains(player.getUniqueId())) {
            return;
        }
        batch.destroy(player);
    }

    /**
     * Maps each row index to a stand: a row whose stand already has a positive id is retexted and
     * reused, and any other row gets a new stand. Index 0 of 3 rows goes to row 3, 0.75 blocks up,
     * then 0.1 lower.
     */
    private ConcurrentHashMap<Integer, FakeEntityInfo> createDisplay(Player player, CMIHologramUserData data, List<String> text, double offset) {

        ConcurrentHashMap<Integer, FakeEntityInfo> result = new ConcurrentHashMap<>();

        // A player in another world gets an empty map, so nothing is added to the batch.
        if (!player.getWorld().equals(this.getLocation().getWorld()))
            return result;

        CMIHologramBatchArmorStand holo = (CMIHologramBatchArmorStand) data.getHologramBatch();

        for (int i = 0; i <= text.size() - 1; i++) {

            FakeEntityInfo armorStand = holo.getDisplays().size() > i ? holo.getDisplays().get(i) : null;

            if (armorStand != null && armorStand.getId() > 0) {
                CMI.getInstance().getNMS().updateHologram(player, new CMIDataWatcher(armorStand.getId(), armorStand.getEntity(), null), CMIChatColor.translate(text.get(i)), null);

                result.put(i, armorStand);

                continue;
            }

            Location loc = positionAdjustedByLine(text.size() - i).add(0, -0.1, 0);

            String line = text.get(i);

            CMIDataWatcher dataWatcher = CMI.getInstance().getNMS().spawnHologram(player, loc, line, null);

            FakeEntityInfo iconData = new FakeEntityInfo(dataWatcher.getId(), player.getUniqueId(), loc);

            iconData.setEntity(dataWatcher.getStand());

            result.put(i, iconData);
        }
        return result;
    }

    private void updateDisplaySettings(CMIHologramUserData data, CMIHologramBatchArmorStand holo) {
    }

    /**
     * Converts the configured icon offset into a Bukkit Vector for Location.add.
     */
    private Vector getFinalIconOffset() {
        CMIVector3D cmiOffset = getHologramBase().getIconSettings().getOffset();

        return new Vector(cmiOffset.getX(), cmiOffset.getY(), cmiOffset.getZ());
    }
}
