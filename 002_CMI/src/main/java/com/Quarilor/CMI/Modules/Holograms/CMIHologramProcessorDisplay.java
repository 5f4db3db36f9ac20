/*
 * Renders a hologram for each viewing player with display entities: text displays carry the text
 * and image rows, item displays carry icon lines, and a block display acts as an optional backing
 * board. updateBillboard is the entry point. When hiding, it fades the player's batch out or
 * clears it at once. When showing or refreshing, it builds the player's page lines and syncs one
 * icon group per line. It creates any missing text displays and board on the location scheduler,
 * then applies settings and shows them once those futures finish. Otherwise updateCycle pushes
 * fresh text and transforms. Per-player state lives in CMIHologramUserData (batch, page, fade
 * animation), and the size and offset helpers scale their results by the fade value while a fade
 * is active.
 */
package com.Quarilor.CMI.Modules.Holograms;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Components.CMIComponentBase;
import com.Quarilor.CMI.Components.CMIComponentText;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Display.CMIBillboard;
import com.Quarilor.CMI.Modules.Display.CMIBlockDisplay;
import com.Quarilor.CMI.Modules.Display.CMIDisplay;
import com.Quarilor.CMI.Modules.Display.CMIItemDisplay;
import com.Quarilor.CMI.Modules.Display.CMITextDisplay;
import com.Quarilor.CMI.Modules.Holograms.Animations.CMIHologramAnimationType;
import com.Quarilor.CMI.Modules.Holograms.Settings.CMIHologramBoardSettings;
import com.Quarilor.CMI.Modules.Holograms.Settings.CMIHologramSettings;
import com.Quarilor.CMI.Modules.Holograms.Settings.CMIHologramTextSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.Container.CMIVector3D;
import net.Quarilor.CMILib.Items.CMIAsyncHead;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Holds no fields of its own, so every method reads its configuration from the hologram base and
 * its per-player state from the user data passed in or looked up by UUID.
 */
public class CMIHologramProcessorDisplay extends CMIHologramProcessor {

    public CMIHologramProcessorDisplay(CMIHologram base) {
        super(base);
    }

    /**
     * Returns a future that completes when the requested change has taken effect: at fade end for
     * an animated hide, after entity creation when new entities were needed, or at once otherwise.
     * The caller's updateTypes set is modified here (Icon and AutoRotate may be added), so it must
     * be mutable.
     */
    @Override
    public CompletableFuture<Void> updateBillboard(UUID playerUUID, Set<CMIHologramUpdateType> updateTypes) {
        if (isHiding(updateTypes)) {
            CompletableFuture<Void> future = new CompletableFuture<Void>();

            // A player with no user data has nothing shown, so the hide is complete at once.
            CMIHologramUserData data = getHologramBase().getData(playerUUID);
            if (data == null) {
                future.complete(null);
                return future;
            }

            // A fade-out is used only when the caller did not ask for InstantHide and fade-out is
            // enabled in the animation settings; otherwise the else branch hides in one step.
            if (!updateTypes.contains(CMIHologramUpdateType.InstantHide) && getHologramBase().getAnimationSettings().isFadeOutAnimation()) {

                // The fade state is set up before the animation starts, so the first Running
                // callback already reads the fade-out values through updateBatch.
                data.initializeFadeOutAnimation(1D);

                // Each animation cycle reports its state. On Running, updateBatch reapplies all
                // transforms so sizes and offsets shrink with the current animation value. On
                // Finished, the player is marked hidden and the batch cleared, but the cache entry
                // is dropped only for TextDisplay holograms. On Canceled, the future completes and
                // the cache entry is dropped without clearing the batch.
                data.startFadeAnimation(getHologramBase(), playerUUID, cycle -> {
                    switch (cycle) {
                    case Canceled:
                        future.complete(null);
                        getHologramBase().removeFromCache(playerUUID, false);
                        break;
                    case Running:
                        updateBatch(data, Bukkit.getPlayer(playerUUID));
                        break;
                    case Finished:
                        if (getHologramBase().getType().equals(CMIHologramType.TextDisplay)) {
                            getHologramBase().removeFromCache(playerUUID, false);
                        }
                        future.complete(null);
                        data.setHidden(true);
                        CMIHologramBatch batch = data.getHologramBatch();
                        if (batch != null) {
                            batch.clear();
                        }
                        break;
                    default:
                        break;
                    }
                }).setSteps(getHologramBase().getAnimationSettings().getFadeOutAnimationSpeed());
            } else {
                // Instant hide: drop the cache entry, mark the player hidden and clear any batch
                // in one step.
                getHologramBase().removeFromCache(playerUUID, false);
                future.complete(null);
                data.setHidden(true);
                CMIHologramBatch batch = data.getHologramBatch();
                if (batch != null) {
                    batch.clear();
                }
            }
            // The hover line is reset to -1 as soon as the hide starts, even when a fade-out is
            // still running.
            CMIHologramHoverData.getData(playerUUID).setHoveringLine(-1);
            return future;
        }

        // Without a world there is nowhere to place entities, so nothing is done.
        if (getHologramBase().getLocation().getWorld() == null)
            return CompletableFuture.completedFuture(null);

        // A player who is gone or offline has their user data removed rather than updated.
        Player player = Bukkit.getPlayer(playerUUID);
        if (player == null || !player.isOnline()) {
            getHologramBase().removeData(playerUUID);
            return CompletableFuture.completedFuture(null);
        }

        CMIHologramUserData data = getHologramBase().getData(playerUUID);

        // The page number is read from the user data; the lines come from the page the hologram
        // assigns to this player.
        List<CMIHologramLine> baseLines = getHologramBase().getLinesByPlayerPage(playerUUID);
        int playerPageNumber = data.getPage();

        List<CMIHologramLine> lines = new ArrayList<>();

        // Copies the page lines, replacing null entries with empty text lines built from the
        // hologram text settings, so the switch below never sees a null line.
        int lineCounter = 0;
        while (true) {
            if (lineCounter >= baseLines.size()) {
                break;
            }
            lines.add(baseLines.size() - 1 >= lineCounter && lineCounter >= 0 ? baseLines.get(lineCounter) == null ? new CMIHologramLine(getHologramBase().getTextSettings(), "") : baseLines.get(lineCounter) : new CMIHologramLine(getHologramBase().getTextSettings(), ""));
            lineCounter++;
        }

        // The auto-page line is appended last, so it counts toward the page line count used for
        // icon positions and board height.
        if (getHologramBase().getPageSettings().isAutoPagination())
            lines.add(getHologramBase().getAutoPageLine());

        // With nobody in either the visibility or the update range, there is no one to render for.
        if (getHologramBase().getPlayersFromVisibilityRange().isEmpty() && getHologramBase().getPlayersFromUpdateRange().isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        CMIHologramPage fetchedPage = getHologramBase().getPages().getPage(playerPageNumber);
        if (fetchedPage == null) {
            return CompletableFuture.completedFuture(null);
        }

        List<String> texts = new ArrayList<>();

        // A batch of another kind is destroyed for this player and replaced with a display batch,
        // so the cast below always holds.
        CMIHologramBatch batch = data.getHologramBatch();

        if (!(batch instanceof CMIHologramBatchDisplay)) {
            if (batch != null)
                batch.destroy(player);
            batch = new CMIHologramBatchDisplay();
            data.setHologramBatch(batch);
        }
        CMIHologramBatchDisplay display = (CMIHologramBatchDisplay) batch;

        // The line count includes the auto-page line; getIconPositionOffset, the stale-icon
        // cleanup and the page height all read it.
        fetchedPage.setLineCount(lines.size());

        // A player in the update range but outside the visibility range gets hide instead of an
        // update.
        if (!getHologramBase().getPlayersFromVisibilityRange().contains(playerUUID)) {
            getHologramBase().hide(playerUUID);
            return CompletableFuture.completedFuture(null);
        }

        // lineRealCount counts rendered text rows (an image adds one per row), while lineNumber is
        // the 1-based position in lines and serves as the icon key.
        int lineRealCount = 0;
        int lineNumber = 0;

        List<CompletableFuture<?>> futures = new ArrayList<>();

        Set<CMIHologramUpdateType> captured = new HashSet<>();

        boolean showed = false;

        for (CMIHologramLine line : lines) {
            lineNumber++;
            switch (line.getType()) {
            // A text line at a position that previously held an icon (for example after a page
            // change) destroys and disables that icon group.
            case plainText:
                lineRealCount++;
                texts.add(processTextLine(player, line));
                CMIHologramBatchGroup group = display.getIcon(lineNumber);
                if (group != null) {
                    group.destroy(player);
                    group.setEnabled(false);
                }
                break;
            case icon:
            case staticIcon:
                // An icon line adds a blank text row so later rows keep their height. The first
                // row is a single space instead of an empty string, so a page holding only one
                // icon gives texts [" "], which isEmptyLines treats as empty, and no text display
                // is created.
                texts.add(lineRealCount == 0 ? " " : "");
                lineRealCount++;
                // The first portion of an icon or staticIcon line is expected to carry a
                // CMIHologramLineIcon.
                CMIHologramLineIcon iconData = (CMIHologramLineIcon) line.getLinePortions().get(0).getBaseLineData();

                // For an existing icon group, the position is recomputed from the current line
                // count. A moved icon adds the Icon update type, which makes updateItemDisplay
                // reapply its settings. Dynamic lines refresh their item, and a group disabled
                // earlier is shown again.
                if (display.getIcon(lineNumber) instanceof CMIHologramBatchGroupDisplay) {
                    CMIVector3D offset = getIconPositionOffset(lineNumber, fetchedPage.getLineCount());
                    CMIHologramBatchGroupDisplay icon = (CMIHologramBatchGroupDisplay) display.getIcon(lineNumber);
                    CMIVector3D cur = icon.getOffset();

                    if (offset.getX() != cur.getX() || offset.getY() != cur.getY() || offset.getZ() != cur.getZ()) {
                        icon.setOffset(offset.clone());
                        updateTypes.add(CMIHologramUpdateType.Icon);
                    }
                    if (icon.getLine().isDynamic())
                        updateItemDisplay(icon, player, updateTypes);
                    if (!icon.isEnabled()) {
                        icon.show(player);
                        icon.setEnabled(true);
                    }
                } else {
                    // A new group is registered under its line number immediately, so the
                    // stale-icon loop and the final show loop see it. Its entity is created
                    // asynchronously; the future joins the wait list, and the Icon flag in
                    // captured makes the completion step call show rather than update.
                    CMIHologramBatchGroupDisplay group2 = new CMIHologramBatchGroupDisplay(null, iconData);
                    display.addIcon(lineNumber, group2);

                    group2.setOffset(getIconPositionOffset(lineNumber, fetchedPage.getLineCount()).clone());

                    CompletableFuture<CMIItemDisplay> future = createIcon(player, group2);
                    futures.add(future);
                    captured.add(CMIHologramUpdateType.Icon);

                    // Copies the loop counter into an effectively final local for use in the
                    // lambda.
                    int i = lineNumber;

                    // Once the entity exists, it is attached to the group, the group is stored
                    // again under the same line, and the item is pushed to it.
                    future.thenAccept(iconDisplay -> {
                        group2.setDisplay(iconDisplay);
                        display.addIcon(i, group2);
                        updateItemDisplay(group2, player, updateTypes);
                    });
                }
                break;
            case image:
                // An image line adds each of its rows as a separate text row; a null image adds
                // nothing.
                CMIHologramLineImage img = (CMIHologramLineImage) line.getLinePortions().get(0).getBaseLineData();

                List<String> s = img.getImage();
                if (s != null) {
                    texts.addAll(s);
                    lineRealCount += s.size();
                }

                break;
            default:
                break;
            }
        }

        // Icons keyed above the current line count are destroyed and disabled but stay in the map.
        // For example, moving from a 5-line page to a 3-line page hides the icons at keys 4 and 5.
        for (Map.Entry<Integer, CMIHologramBatchGroup> one : display.getIcons().entrySet()) {
            if (one.getKey() > fetchedPage.getLineCount()) {
                one.getValue().destroy(player);
                one.getValue().setEnabled(false);
            }
        }

        if (texts.isEmpty())
            return CompletableFuture.completedFuture(null);

        if (!getHologramBase().getPlayersFromVisibilityRange().contains(player.getUniqueId()) && !getHologramBase().getPlayersFromUpdateRange().contains(player.getUniqueId()))
            return CompletableFuture.completedFuture(null);

        // Text displays are created only when the page has real text, the update is a showing one,
        // and no front entity exists yet. Location-less placeholders are stored first, so the
        // front and back slots exist before the scheduled task replaces them with real entities.
        if (!isEmptyLines(texts) && isShowing(updateTypes) && (display.getFrontDisplay() == null || display.getFrontDisplay().getDisplay() == null)) {

            data.setHidden(false);

            showed = true;

            display.addFrontDisplay(new CMITextDisplay(null));
            // A back display is added only for double-sided text on a billboard mode that allows a
            // back side.
            if (getHologramBase().getTextSettings().isDoubleSided() && getHologramBase().getSettings().getBillboard().isCanHaveBackSide())
                display.addBackDisplay(new CMITextDisplay(null));

            captured.add(CMIHologramUpdateType.Text);

            // The task exits if this player's hologram type is no longer TextDisplay by the time
            // it runs. Errors are caught and printed so they do not escape the task.
            futures.add(CMIScheduler.runAtLocation(CMI.getInstance(), getHologramBase().getLocation(), () -> {
                try {
                    if (!getHologramBase().getHologramType(playerUUID).equals(CMIHologramType.TextDisplay)) {
                        return;
                    }

                    display.addFrontDisplay(createDisplay(data, texts, true));
                    if (getHologramBase().getTextSettings().isDoubleSided() && getHologramBase().getSettings().getBillboard().isCanHaveBackSide())
                        display.addBackDisplay(createDisplay(data, texts, false));
                } catch (Throwable err) {
                    err.printStackTrace();

                }
            }));

        }

        // A board is built when boards are enabled and either none exists or its block material no
        // longer matches the settings. In the mismatch case the old entity is destroyed first.
        if (getHologramBase().getBoardSettings().isEnabled() && (display.getBoard() == null ||

            (display.getBoard().getBlockData() != null &&

                !getHologramBase().getBoardSettings().getMaterial().equals(display.getBoard().getBlockData().getMaterial())))) {

            if (display.getBoard() != null && display.getBoard().getBlockData() != null && !getHologramBase().getBoardSettings().getMaterial().equals(display.getBoard().getBlockData().getMaterial()))
                display.getBoard().destroy(player);

            // Stores a placeholder board at once so a repeated call does not schedule a second
            // creation before the real board replaces it.
            display.setBoard(new CMIBlockDisplay(null));
            captured.add(CMIHologramUpdateType.Billboard);

            futures.add(CMIScheduler.runAtLocation(CMI.getInstance(), getHologramBase().getLocation(), () -> {
                display.setBoard(createBoard(data, fetchedPage));
            }));
        }

        // Page height is line count times line height; for example, 4 lines at 0.25 give 1.0.
        // getBoardHeight reads this value.
        fetchedPage.setHeight(fetchedPage.getLineCount() * getHologramBase().getLineHeight());

        if (!futures.isEmpty()) {

            CompletableFuture<?> all = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));

            // A fade-in starts only when text displays were created in this call, the caller did
            // not ask for InstantShow, and fade-in is enabled; otherwise any fade-in state is
            // reset.
            if (showed && !updateTypes.contains(CMIHologramUpdateType.InstantShow) && getHologramBase().getAnimationSettings().isFadeInAnimation()) {

                data.initializeFadeInAnimation(1D);
                data.startFadeAnimation(getHologramBase(), playerUUID, cycle -> {
                }).setSteps(getHologramBase().getAnimationSettings().getFadeInAnimationSpeed());
            } else {
                data.resetFadeInAnimation();
            }

            // This return skips the location and updateCycle steps below for this call. After all
            // creations finish, settings are applied to each text display, with the first in
            // iteration order treated as the front. Entities created in this call are shown and
            // existing ones are updated.
            return all.thenRun(() -> {
                int count = 0;
                for (CMIDisplay one : display.getDisplays().values()) {
                    count++;
                    try {
                        updateDisplaySettings(data, (CMITextDisplay) one, count == 1);
                        if (captured.contains(CMIHologramUpdateType.Text))
                            one.show(player);
                        else
                            one.update(player);
                    } catch (Throwable err) {
                        err.printStackTrace();
                    }
                }

                for (CMIHologramBatchGroup iconDisplay : display.getIcons().values()) {
                    updateIconScaleDirectionOffset(data, (CMIHologramBatchGroupDisplay) iconDisplay);
                    if (captured.contains(CMIHologramUpdateType.Icon))
                        iconDisplay.show(player);
                    else
                        iconDisplay.update(player);
                }

                if (display.getBoard() != null) {
                    setBoardCenter(data, display.getBoard(), fetchedPage);
                    if (captured.contains(CMIHologramUpdateType.Billboard))
                        display.getBoard().show(player);
                    else
                        display.getBoard().update(player);
                }
            });

        }

        // A nonzero auto-rotate speed forces an AutoRotate refresh on every call.
        if (getHologramBase().getAnimationSettings().getAutoRotate() != 0) {
            updateTypes.add(CMIHologramUpdateType.AutoRotate);
        }

        // All entities are moved to the hologram location, with the yaw advanced by the
        // accumulated auto-rotate angle and wrapped by % 360; for example, yaw 350 plus an extra
        // 20 gives 10.
        if (updateTypes.contains(CMIHologramUpdateType.Location) || updateTypes.contains(CMIHologramUpdateType.AutoRotate)) {

            CMILocation loc = getHologramBase().getLocationWithPitchYaw().clone();

            if (updateTypes.contains(CMIHologramUpdateType.AutoRotate)) {
                loc.setYaw(((float) (loc.getYaw() + data.getCurrentAutoRotateExtraAngle(getHologramBase().getAnimationSettings().getAutoRotate()))) % 360f);
            }

            for (CMIDisplay one : display.getDisplays().values()) {
                one.setLocation(loc);
            }

            for (CMIHologramBatchGroup iconDisplay : display.getIcons().values()) {
                iconDisplay.setLocation(loc);
            }

            if (display.getBoard() != null)
                display.getBoard().setLocation(loc);
        }

        // Refresh work is started here and not awaited, so the returned future is already
        // complete.
        updateCycle(player, display, texts, data, fetchedPage, updateTypes);

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Sets the current text on every text display, as components where the server version supports
     * them and as plain lines otherwise. A second text display is destroyed when the billboard
     * mode allows no back side. Display settings are reapplied only for Billboard updates, and
     * icons and board are repositioned for Billboard or AutoRotate updates.
     */
    private void updateCycle(Player player, CMIHologramBatchDisplay display, List<String> texts, CMIHologramUserData data, CMIHologramPage fetchedPage, Set<CMIHologramUpdateType> updateTypes) {

        int count = 0;
        for (CMIDisplay one : display.getDisplays().values()) {
            if (one instanceof CMITextDisplay) {
                count++;
                if (CMIComponentBase.isValidVersion()) {
                    ((CMITextDisplay) one).setText(createComponent(texts));
                } else {
                    ((CMITextDisplay) one).setText(texts);
                }

                if (count == 2 && !getHologramBase().getSettings().getBillboard().isCanHaveBackSide()) {
                    one.destroy(player);
                } else {
                    if (updateTypes.contains(CMIHologramUpdateType.Billboard))
                        updateDisplaySettings(data, (CMITextDisplay) one, count == 1);
                    one.update(player);
                }
            }
        }

        if (updateTypes.contains(CMIHologramUpdateType.Billboard) || updateTypes.contains(CMIHologramUpdateType.AutoRotate))
            for (CMIHologramBatchGroup iconDisplay : display.getIcons().values()) {
                updateIconScaleDirectionOffset(data, (CMIHologramBatchGroupDisplay) iconDisplay);
                iconDisplay.update(player);
            }

        if (display.getBoard() != null && (updateTypes.contains(CMIHologramUpdateType.Billboard) || updateTypes.contains(CMIHologramUpdateType.AutoRotate))) {
            setBoardCenter(data, display.getBoard(), fetchedPage);
            display.getBoard().update(player);
        }

    }

    /**
     * Called on each Running cycle of the fade-out. It reapplies text, icon and board transforms
     * so every step picks up the current animation value. The board is sized from the page the
     * hologram reports for this player.
     */
    private void updateBatch(CMIHologramUserData data, Player player) {

        int count = 0;

        if (!(data.getHologramBatch() instanceof CMIHologramBatchDisplay))
            return;

        CMIHologramBatchDisplay batch = (CMIHologramBatchDisplay) data.getHologramBatch();

        for (CMIDisplay one : batch.getDisplays().values()) {
            if (one instanceof CMITextDisplay) {
                count++;
                updateDisplaySettings(data, (CMITextDisplay) one, count == 1);
                one.update(player);
            }
        }

        for (CMIHologramBatchGroup iconDisplay : batch.getIcons().values()) {
            updateIconScaleDirectionOffset(data, (CMIHologramBatchGroupDisplay) iconDisplay);
            iconDisplay.update(player);
        }

        CMIBlockDisplay board = batch.getBoard();
        if (board == null)
            return;
        setBoardCenter(data, board, getHologramBase().getPlayerPage(player));
        board.update(player);
    }

    /**
     * Builds an item display at the hologram location with the group's offset on the location's
     * scheduler. An exception during creation completes the future exceptionally.
     */
    private CompletableFuture<CMIItemDisplay> createIcon(Player player, CMIHologramBatchGroupDisplay group) {
        CompletableFuture<CMIItemDisplay> future = new CompletableFuture<>();
        CMIScheduler.runAtLocation(CMI.getInstance(), getHologramBase().getLocation(), () -> {
            try {
                CMILocation loc = getHologramBase().getLocationWithPitchYaw().clone();

                CMIItemDisplay iconDisplay = new CMIItemDisplay(loc);

                iconDisplay.setOffset(group.getOffset());

                if (!getHologramBase().getPlayersFromVisibilityRange().contains(player.getUniqueId())) {
                    return;
                }

                future.complete(iconDisplay);
            } catch (Exception err) {
                future.completeExceptionally(err);
            }
        });
        return future;
    }

    /**
     * Requests the icon item through an async head callback. An item that resolves later is stored
     * on the line and pushed to the entity. A null item clears the entity's stack and shows it. A
     * changed item is applied with full icon settings, then shown or updated on the location
     * scheduler. An unchanged item is touched only when the Icon update type is present.
     */
    private void updateItemDisplay(CMIHologramBatchGroupDisplay group, Player player, Set<CMIHologramUpdateType> updateTypes) {

        CMIHologramLineIcon data = (CMIHologramLineIcon) group.getLine();

        CMIItemDisplay iconDisplay = (CMIItemDisplay) group.getDisplay();

        if (iconDisplay == null)
            return;

        CMIAsyncHead asyncHead = new CMIAsyncHead() {

            @Override
            public void afterAsyncUpdate(ItemStack item) {
                data.setIcon(item);
                iconDisplay.setItemStack(item);
                iconDisplay.update(player);
            }
        };
        asyncHead.setForce(true);

        ItemStack item = data.getIcon(player, asyncHead);

        if (item == null) {
            iconDisplay.setItemStack((ItemStack) null);

            CMIScheduler.runAtLocation(CMI.getInstance(), iconDisplay.getLocation(), () -> {
                if (!getHologramBase().getPlayersFromVisibilityRange().contains(player.getUniqueId()))
                    return;
                iconDisplay.show(player);
            });
            return;
        }

        // The previous stack is captured before it is replaced, so the scheduled task can compare
        // old and new items.
        ItemStack org = iconDisplay.getItemStack();

        if (iconDisplay.getItemStack() == null || !org.equals(item)) {
            iconDisplay.setItemStack(item);
            modifyIcon(group, getHologramBase().getData(player));

            CMIScheduler.runAtLocation(CMI.getInstance(), iconDisplay.getLocation(), () -> {
                if (org == null || org.getType().isAir() || org != null && !org.equals(item)) {
                    if (!getHologramBase().getPlayersFromVisibilityRange().contains(player.getUniqueId()))
                        return;
                    iconDisplay.show(player);
                } else {
                    iconDisplay.update(player);
                }
            });
        } else {
            if (updateTypes.contains(CMIHologramUpdateType.Icon)) {
                modifyIcon(group, getHologramBase().getData(player));
                iconDisplay.update(player);
            }
        }
    }

    /**
     * The icon billboard falls back to the hologram billboard when the icon settings leave it
     * null. The FIXED item transform and the hologram visibility range are applied before scale,
     * facing and offset.
     */
    private void modifyIcon(CMIHologramBatchGroupDisplay iconData, CMIHologramUserData data) {
        CMIItemDisplay display2 = (CMIItemDisplay) iconData.getDisplay();

        CMIBillboard billboard = getHologramBase().getIconSettings().getBillboard();
        if (billboard == null)
            billboard = getHologramBase().getSettings().getBillboard();
        display2.setBillboard(billboard.getBillboard());
        display2.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);

        display2.setRange(getHologramBase().getSettings().getVisibilityRange());

        updateIconScaleDirectionOffset(data, iconData);
    }

    /**
     * True only for a list with exactly one entry equal to a single space, which is what a page
     * holding only one icon line produces. [" "] gives true; [""] and [" ", ""] give false.
     */
    private boolean isEmptyLines(List<String> lines) {
        if (lines.size() == 1) {
            String first = lines.get(0);
            if (first.equals(" ")) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty page returns a location-less placeholder. Otherwise a text display is built at the
     * hologram location, filled with text and given front or back settings.
     */
    private CMITextDisplay createDisplay(CMIHologramUserData data, List<String> texts, boolean frontSide) {

        if (isEmptyLines(texts))
            return new CMITextDisplay(null);

        CMITextDisplay display2 = new CMITextDisplay(getHologramBase().getLocationWithPitchYaw().clone());

        if (CMIComponentBase.isValidVersion()) {
            display2.setText(createComponent(texts));
        } else {
            display2.setText(texts);
        }
        updateDisplaySettings(data, display2, frontSide);
        return display2;
    }

    /**
     * Does nothing until the wrapper has an entity. Copies the text and hologram settings onto it,
     * then computes facing, a depth offset that separates the front and back sides, the fade
     * scaling, and the text animation values.
     */
    private void updateDisplaySettings(CMIHologramUserData data, CMITextDisplay display2, boolean front) {

        if (display2 == null || display2.getDisplay() == null)
            return;

        CMIHologram base = getHologramBase();
        CMIHologramTextSettings sett = base.getTextSettings();
        CMIHologramSettings hologramSettings = base.getSettings();

        display2.setShadowed(sett.isShadowed());
        display2.setLineWidth(sett.getLineWidth());
        display2.setBillboard(hologramSettings.getBillboard().getBillboard());
        display2.setAligment(sett.getTextAlignment().getTextAlignment());
        display2.setRange(hologramSettings.getVisibilityRange());

        // Brightness is set only when the sky or block level is above -1, so -1 for both leaves
        // the entity's default lighting.
        if (hologramSettings.getSkyLevel() > -1 || hologramSettings.getBlockLevel() > -1)
            display2.setBrightness(hologramSettings.getSkyLevel(), hologramSettings.getBlockLevel());

        display2.setSeeThrough(sett.isSeeThrough());

        float yaw = ((float) (hologramSettings.getYaw()));

        // Auto-rotate adds speed/100 degrees per tick; for example, a speed of 50 at tick 40 adds
        // 20 degrees of yaw.
        if (getHologramBase().getAnimationSettings().getAutoRotate() != 0) {
            yaw = ((float) (yaw + (getHologramBase().getAnimationSettings().getAutoRotate() / 100D) * data.getTick()));
        }

        display2.setFacing((float) hologramSettings.getPitch(), yaw);

        CMIVector3D shift = hologramSettings.getOffset().clone();

        Transformation tr = display2.getTransformation();

        // The text sits slightly off the centre plane. With a board enabled it sits at half the
        // board's extra Z dimension plus 0.001; for example, Z 0.1 gives 0.051, so the text lands
        // just outside the board face. Positive auto-rotate adds another 0.01.
        float rotOffset = 0.001f;

        if (getHologramBase().getBoardSettings().isEnabled())
            rotOffset = (float) (getHologramBase().getBoardSettings().getExtraDimensions().getZ() / 2D + 0.001f);

        if (getHologramBase().getAnimationSettings().getAutoRotate() > 0)
            rotOffset += 0.01f;

        CMIVector3D lclShift = shift;

        // The front display, or the only display when no back side is allowed, is pushed toward
        // +Z. The back display's left rotation is set in place to 180 degrees around Y and pushed
        // toward -Z, so it reads correctly from behind.
        if (!hologramSettings.getBillboard().isCanHaveBackSide() || front)
            lclShift = shift.plus(0D, 0D, rotOffset);
        else {
            Quaternionf rot = tr.getLeftRotation();
            rot.set(new AxisAngle4f((float) Math.toRadians(180), 0, 1, 0));
            lclShift = shift.plus(0D, 0D, -rotOffset);
        }

        // During a fade, the whole translation is scaled by the animation value, so the text
        // slides toward the anchor as it shrinks or grows.
        if (data.isFadeAnimationActive())
            lclShift = lclShift.multiply((float) data.getAnimationCurrentValue(CMIHologramAnimationType.Base));

        tr.getTranslation().set((float) lclShift.getX(), (float) lclShift.getY(), (float) lclShift.getZ());

        display2.setTransformation(tr);

        updateTextAnimation(data, display2);
    }

    /**
     * Places the board at the hologram location, raised by a random amount below 0.001 blocks. It
     * applies the configured block material, billboard, range and brightness, then sizes and
     * centres it through setBoardCenter.
     */
    private CMIBlockDisplay createBoard(CMIHologramUserData data, CMIHologramPage fetchedPage) {

        if (fetchedPage == null)
            return null;

        CMILocation loc = getHologramBase().getLocationWithPitchYaw().clone();
        loc.add(0D, new Random().nextFloat() / 1000f, 0D);

        CMIBlockDisplay display2 = new CMIBlockDisplay(loc);

        display2.setBlockData(getHologramBase().getBoardSettings().getMaterial().getMaterial().createBlockData());
        display2.setBillboard(getHologramBase().getSettings().getBillboard().getBillboard());
        display2.setRange(getHologramBase().getSettings().getVisibilityRange());
        display2.setBrightness(getHologramBase().getSettings().getSkyLevel(), getHologramBase().getSettings().getBlockLevel());

        setBoardCenter(data, display2, fetchedPage);

        return display2;
    }

    /**
     * Page width divided by 74, doubled, plus the extra width, all times the hologram X scale. For
     * example, width 148, extra 0.5 and scale 1 give 148/74*2 + 0.5 = 4.5.
     */
    private double getBoardWidth(CMIHologramUserData data, CMIHologramPage fetchedPage) {
        return (((fetchedPage.getWidth() / (double) 74 * 2) + getHologramBase().getBoardSettings().getExtraWidth()) * (double) getHologramBase().getSettings().getScale().getX());
    }

    /**
     * Page height plus extra height; for example, 1.0 + 0.2 gives 1.2.
     */
    private double getBoardHeight(CMIHologramUserData data, CMIHologramPage fetchedPage) {
        return fetchedPage.getHeight() + getHologramBase().getBoardSettings().getExtraHeight();
    }

    /**
     * Depth comes only from the board settings and does not depend on the page.
     */
    private double getBoardDepth(CMIHologramUserData data, CMIHologramPage fetchedPage) {
        return getHologramBase().getBoardSettings().getExtraDepth();
    }

    /**
     * Rotates the board by its direction angles and scales the unit block to the rotated box's
     * axis extents. It offsets the block so it is centred on the anchor, lifts it by half the page
     * height and adds the board and hologram offsets. Scale and translation both shrink with the
     * fade value.
     */
    private void setBoardCenter(CMIHologramUserData data, CMIBlockDisplay display, CMIHologramPage fetchedPage) {
        if (fetchedPage == null || display == null || display.getDisplayEntity() == null)
            return;

        float baseWidth = (float) getBoardWidth(data, fetchedPage);
        float baseHeight = (float) getBoardHeight(data, fetchedPage);
        float baseDepth = (float) getBoardDepth(data, fetchedPage);

        CMIHologramBoardSettings boardSettings = getHologramBase().getBoardSettings();

        CMIHologramSettings settings = getHologramBase().getSettings();

        CMIVector3D direction = boardSettings.getDirection();

        float pitch = (float) direction.getX();
        float yaw = (float) direction.getY();
        float roll = (float) direction.getZ();

        Transformation transformation = display.getTransformation();

        Quaternionf rotation = new Quaternionf().rotateXYZ(
            (float) Math.toRadians(pitch),
            (float) Math.toRadians(yaw),
            (float) Math.toRadians(roll)
        );

        Vector3f x = new Vector3f(1, 0, 0).rotate(rotation);
        Vector3f y = new Vector3f(0, 1, 0).rotate(rotation);
        Vector3f z = new Vector3f(0, 0, 1).rotate(rotation);

        // Each rotated axis length takes the absolute projections of width, height and depth. For
        // a 90 degree yaw, the X axis maps to (0,0,-1) and the Z axis to (1,0,0), so width and
        // depth swap.
        float newWidth = Math.abs(x.x) * baseWidth + Math.abs(x.y) * baseHeight + Math.abs(x.z) * baseDepth;
        float newHeight = Math.abs(y.x) * baseWidth + Math.abs(y.y) * baseHeight + Math.abs(y.z) * baseDepth;
        float newDepth = Math.abs(z.x) * baseWidth + Math.abs(z.y) * baseHeight + Math.abs(z.z) * baseDepth;

        // A block display spans 0..1 from its origin, so shifting by minus half the rotated size
        // centres it on the hologram anchor.
        Vector3f localCenter = new Vector3f(0.5f, 0.5f, 0.5f).negate();
        localCenter.mul(newWidth, newHeight, newDepth);
        localCenter.rotate(rotation);

        float scaleX = newWidth;
        float scaleY = newHeight;
        float scaleZ = newDepth;

        if (data.isFadeAnimationActive()) {
            double ani = data.getAnimationCurrentValue(CMIHologramAnimationType.Base);
            scaleX *= (float) ani;
            scaleY *= (float) ani;
            scaleZ *= (float) ani;
        }

        // baseHeight minus extraHeight is the page height, so this lifts the board by half the
        // text block's height.
        localCenter.y += (float) (baseHeight - boardSettings.getExtraHeight()) / 2F;
        localCenter.x += boardSettings.getOffset().getX();
        localCenter.y += boardSettings.getOffset().getY();
        localCenter.z += boardSettings.getOffset().getZ();
        localCenter.x += settings.getOffset().getX();
        localCenter.y += settings.getOffset().getY();
        localCenter.z += settings.getOffset().getZ();

        if (data.isFadeAnimationActive()) {
            double ani = data.getAnimationCurrentValue(CMIHologramAnimationType.Base);
            localCenter.x *= (float) ani;
            localCenter.y *= (float) ani;
            localCenter.z *= (float) ani;
        }

        transformation.getTranslation().set(localCenter.x, localCenter.y, localCenter.z);
        transformation.getLeftRotation().set(rotation);
        transformation.getScale().set(scaleX, scaleY, scaleZ);
        display.setTransformation(transformation);
    }

    /**
     * Applies background colour, width, height and text opacity. Width and height follow the fade
     * value, while colour and opacity come straight from the text settings.
     */
    private void updateTextAnimation(CMIHologramUserData data, CMITextDisplay display) {
        display.setBackgroundColor(getTextBackground(data));
        display.setWidth(getTextWidth(data));
        display.setHeight(getTextHeight(data));
        display.setTextOpacity(getTextAlpha(data));
    }

    private Color getTextBackground(CMIHologramUserData data) {
        return getHologramBase().getTextSettings().getBackgroundColor().getRGBColor().setAlpha(getHologramBase().getTextSettings().getBackgroundAlpha());
    }

    /**
     * The narrowing cast keeps the low 8 bits, so an alpha of 255 becomes the byte -1.
     */
    private byte getTextAlpha(CMIHologramUserData data) {
        return (byte) (double) getHologramBase().getTextSettings().getTextAlpha();
    }

    /**
     * The hologram X scale, multiplied by the fade value while a fade runs; for example, 1.0 at
     * half fade gives 0.5.
     */
    private double getTextWidth(CMIHologramUserData data) {
        double currentHeight = getHologramBase().getSettings().getScale().getX();
        if (data.isFadeAnimationActive()) {
            float ani = (float) data.getAnimationCurrentValue(CMIHologramAnimationType.Base);
            currentHeight *= (double) ani;
        }
        return currentHeight;
    }

    /**
     * The Y counterpart of getTextWidth: the Y scale times the fade value during a fade.
     */
    private double getTextHeight(CMIHologramUserData data) {
        double currentHeight = getHologramBase().getSettings().getScale().getY();
        if (data.isFadeAnimationActive()) {
            float ani = (float) data.getAnimationCurrentValue(CMIHologramAnimationType.Base);
            currentHeight *= (double) ani;
        }
        return currentHeight;
    }

    /**
     * Returns until the icon entity exists. Sets the scale, folds the icon pitch into -90..90
     * before applying pitch, yaw and roll, then sets the fade-scaled offset.
     */
    private void updateIconScaleDirectionOffset(CMIHologramUserData data, CMIHologramBatchGroupDisplay iconData) {

        CMIItemDisplay iconDisplay = (CMIItemDisplay) iconData.getDisplay();

        if (iconDisplay == null || iconDisplay.getDisplay() == null)
            return;

        CMIBillboard billboard = getHologramBase().getIconSettings().getBillboard();
        if (billboard == null) {
            billboard = getHologramBase().getSettings().getBillboard();
        }

        iconDisplay.setScale(getIconScale(data));

        float pitch = getHologramBase().getIconSettings().getPitch();

        // For example, a pitch of 120 becomes 60, and -135 becomes -45.
        if (pitch > 90F) {
            pitch = 180F - pitch;
        } else if (pitch < -90F) {
            pitch = -180F - pitch;
        }

        iconDisplay.setFacing(pitch, (float) getHologramBase().getIconSettings().getYaw(), getHologramBase().getIconSettings().getRoll());
        iconDisplay.setOffset(getIconOffset(iconData.getOffset(), data));
    }

    /**
     * Halves the configured icon scale, then multiplies only X and Y by the hologram scale. Icon
     * scale (1,1,1) with hologram scale (2,2,2) gives (1,1,0.5), further scaled by the fade value.
     */
    private CMIVector3D getIconScale(CMIHologramUserData data) {
        CMIVector3D vs = getHologramBase().getIconSettings().getScale().clone().multiply(0.5D);

        vs.setX(vs.getX() * getHologramBase().getSettings().getScale().getX());
        vs.setY(vs.getY() * getHologramBase().getSettings().getScale().getY());

        if (data.isFadeAnimationActive())
            vs = vs.multiply((float) data.getAnimationCurrentValue(CMIHologramAnimationType.Base));

        return vs;
    }

    private CMIVector3D getIconPositionOffset(int lineNumber, int lineCount) {

        double height = (double) getHologramBase().getLineHeight() / 1.8D;

        double offset = (lineCount - lineNumber) * getHologramBase().getLineHeight() + height;

        return new CMIVector3D(0D, offset, 0D);
    }

    /**
     * Scales the full icon offset by the fade value so icons move toward the anchor during a fade.
     */
    private CMIVector3D getIconOffset(CMIVector3D iconOffset, CMIHologramUserData data) {

        CMIVector3D vs = getFinalIconOffset(iconOffset).clone();

        if (data.isFadeAnimationActive())
            vs = vs.multiply((float) data.getAnimationCurrentValue(CMIHologramAnimationType.Base));

        return vs;
    }

    /**
     * Sums the per-line position, the hologram offset, the icon offset and half the board's extra
     * depth on Z; the Z term moves icons out to the board face.
     */
    private CMIVector3D getFinalIconOffset(CMIVector3D iconOffset) {

        CMIVector3D off = getHologramBase().getIconSettings().getOffset().clone();
        CMIVector3D off2 = getHologramBase().getSettings().getOffset().clone().plus(off);

        off2 = off2.plus(0D, 0D, getHologramBase().getBoardSettings().getExtraDepth() / 2D);

        return iconOffset.clone().plus(off2.getX(), off2.getY(), off2.getZ());
    }

    /**
     * Builds one text component per line, added at indexes 0, 1, 2 in list order.
     */
    private static CMIComponentBase createComponent(List<String> lines) {
        CMIComponentBase comp = CMIComponentBase.builder(true);
        int counter2 = 0;
        for (String line : lines) {
            comp.add(counter2, new CMIComponentText(line));
            counter2++;
        }
        return comp;
    }

    /**
     * Synchronized on this processor. For every user whose batch is a display batch, destroys that
     * batch's board for the player's online instance.
     */
    public synchronized void resetBoardCache() {
        for (Map.Entry<UUID, CMIHologramUserData> one : getHologramBase().userData.entrySet()) {
            if (!(one.getValue().getHologramBatch() instanceof CMIHologramBatchDisplay))
                continue;
            CMIHologramBatchDisplay batch = (CMIHologramBatchDisplay) one.getValue().getHologramBatch();
            batch.destroyBoard(CMIUser.getOnlinePlayer(one.getKey()));
        }
    }

}
