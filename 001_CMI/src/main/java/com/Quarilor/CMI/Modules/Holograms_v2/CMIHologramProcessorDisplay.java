/*
 * Draws one hologram for each player out of display entities: a text display for the rows (plus a
 * rotated back copy when double sided), an item display for each icon line and a block display as
 * a board. updateBillboard is the entry point. A hide request ends in an optional fade-out.
 * Otherwise it turns the player's page into text rows and icons, reuses or replaces the player's
 * batch, and creates missing entities on the location's region thread through CMIScheduler. Once
 * those creations finish it applies settings and shows them; if nothing was created it updates the
 * existing entities. The per-player CMIHologramUserData_v2 holds the batch, page, tick and fade
 * state. Every size, offset and alpha calculation below scales by the current fade value.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Components.CMIComponentBase;
import com.Quarilor.CMI.Components.CMIComponentText;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Display.CMIBillboard;
import com.Quarilor.CMI.Modules.Display.CMIBlockDisplay;
import com.Quarilor.CMI.Modules.Display.CMIDisplay;
import com.Quarilor.CMI.Modules.Display.CMIItemDisplay;
import com.Quarilor.CMI.Modules.Display.CMITextDisplay;
import com.Quarilor.CMI.Modules.Holograms.Animations.CMIHologramAnimation;
import com.Quarilor.CMI.Modules.Holograms.Animations.CMIHologramAnimationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.Container.CMIVector3D;
import net.Quarilor.CMILib.Items.CMIAsyncHead;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.World;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Holds no fields of its own; every setting is read through getHologramBase() and every piece of
 * per-player state lives in the user data.
 */
public class CMIHologramProcessorDisplay extends CMIHologramProcessor {

    public CMIHologramProcessorDisplay(CMIHologram_v2 holoDisplay) {
        super(holoDisplay);
    }

    /**
     * The returned future completes when hiding or entity creation has finished, or at once when
     * nothing is pending. The types set is changed in place (Icon and AutoRotate may be added), so
     * callers must pass a mutable set.
     */
    @Override
    public CompletableFuture<Void> updateBillboard(UUID playerId, Set<CMIHologramUpdateType> types) {

        // Hiding is handled before any range or world checks. InstantHide takes the same path as
        // Hide but never starts the fade-out.
        if (types.contains(CMIHologramUpdateType.Hide) || types.contains(CMIHologramUpdateType.InstantHide)) {

            CompletableFuture<Void> cfuture = new CompletableFuture<>();

            CMIHologramUserData_v2 data = getHologramBase().getData(playerId);
            if (data != null) {
                // The fade-out runs from 1D downward. On each Running cycle updateBatch reapplies
                // every setting, so the scaled sizes and alpha reach the player. Only TextDisplay
                // holograms are removed from the cache on Finished. Both Finished and Canceled
                // complete the future, so a caller waiting on it is released either way.
                if (!types.contains(CMIHologramUpdateType.InstantHide) && this.getHologramBase().getAnimationSettings().isFadeOutAnimation()) {
                    data.initializeFadeOutAnimation(1D);
                    data.startFadeAnimation(getHologramBase(), playerId, cycle -> {
                        switch (cycle) {
                        case Running:
                            updateBatch(data, Bukkit.getPlayer(playerId));
                            break;
                        case Finished:
                            if (getHologramBase().getType().equals(CMIHologramType.TextDisplay)) {
                                getHologramBase().removeFromCache(playerId);
                            }
                            cfuture.complete(null);
                            break;
                        case Canceled:
                            cfuture.complete(null);
                        default:
                            break;
                        }

                    });
                } else {
                    getHologramBase().removeFromCache(playerId);
                    cfuture.complete(null);
                }
                // The hover line is cleared right away, even while a fade-out is still running.
                CMIHologramHoverData.getData(playerId).setHoveringLine(-1);
            } else {
                cfuture.complete(null);
            }
            return cfuture;
        }
        // With no world the location cannot be drawn, so the future completes with nothing done.
        World world = getHologramBase().getLocation().getWorld();
        if (world == null)
            return CompletableFuture.completedFuture(null);

        // A player who is gone has their data dropped here, so no batch is kept for them.
        Player player = Bukkit.getPlayer(playerId);
        if (player == null || !player.isOnline()) {
            getHologramBase().removeData(playerId);
            return CompletableFuture.completedFuture(null);
        }

        CMIHologramUserData_v2 data = this.getHologramBase().getData(player.getUniqueId());

        List<CMIHologramLine_v2> lines = this.getHologramBase().getLinesByPlayerPage(player.getUniqueId());
        if (lines.isEmpty())
            return CompletableFuture.completedFuture(null);

        int page = data.getPage();

        List<CMIHologramLine_v2> handledLines = new ArrayList<>();

        // Copies the page's lines into handledLines and replaces any null entry with an empty text
        // line built from the text settings, so the switch below never sees null.
        int i = 0;
        for (CMIHologramLine_v2 line : lines) {
            if ((lines.size() - 1) >= i && i >= 0)
                line = lines.get(i) == null ? new CMIHologramLine_v2(this.getHologramBase().getTextSettings(), "") : lines.get(i);
            else
                line = new CMIHologramLine_v2(this.getHologramBase().getTextSettings(), "");
            handledLines.add(line);
            i++;
        }

        // The auto page indicator is appended as a last line and therefore counts toward the line
        // count, the icon offsets and the board height.
        if (getHologramBase().getPageSettings().isAutoPagination())
            handledLines.add(getHologramBase().getAutoPageLine());

        // If nobody is in either range, nothing is built or updated.
        if (this.getHologramBase().getPlayersFromVisibilityRange().isEmpty() && this.getHologramBase().getPlayersFromUpdateRange().isEmpty())
            return CompletableFuture.completedFuture(null);

        // The page index comes from the player's data; an unknown page stops the update.
        CMIHologramPage_v2 hologramPage = getHologramBase().getPages().get(page);
        if (hologramPage == null)
            return CompletableFuture.completedFuture(null);

        List<String> texts = new ArrayList<String>();

        CMIHologramBatch_v2 phase = data.getHologramBatch();

        // A batch of another kind left in the user data is destroyed for this player and replaced
        // by a fresh display batch, so the casts to CMIHologramBatchDisplay below always hold.
        if (!(phase instanceof CMIHologramBatchDisplay)) {
            if (phase != null)
                phase.destroy(player);
            phase = new CMIHologramBatchDisplay();
            data.setHologramBatch(phase);
        }

        CMIHologramBatchDisplay hologramPhaseDisplay = (CMIHologramBatchDisplay) phase;
        // The line count is stored on the page before icons are placed, because
        // getIconPositionOffset and the board height both read it.
        hologramPage.setLineCount(handledLines.size());
        double yshift = 0D;

        // The batch is already installed at this point, but a player outside visibility range gets
        // the hologram hidden instead of updated.
        if (!this.getHologramBase().getPlayersFromVisibilityRange().contains(playerId)) {
            getHologramBase().hide(playerId);
            return CompletableFuture.completedFuture(null);
        }

        // k counts text rows emitted so far. linex is the 1-based line position and serves as the
        // icon map key.
        int k = 0;
        int linex = 0;
        List<CompletableFuture<?>> futures = new ArrayList<>();
        boolean added = false;
        for (CMIHologramLine_v2 line : handledLines) {
            linex++;

            switch (line.getType()) {
            // A text line at a position that held an icon before destroys and disables that icon,
            // so a line that changed from icon to text does not leave an item floating.
            case text:
                k++;

                texts.add(processTextLine(player, line));

                CMIHologramBatchGroup biDisplay = hologramPhaseDisplay.getIcon(linex);
                if (biDisplay != null) {
                    biDisplay.destroy(player);
                    biDisplay.setEnabled(false);
                }
                break;
            case icon:
            case sicon:
                // An icon line still adds a text row so the text display reserves its height. When
                // it is the very first row, a single space is used instead of an empty string.
                texts.add(k == 0 ? " " : "");
                k++;

                CMIHologramLinePortion portion = line.getLinePortions().get(0);

                CMIHologramLineIcon_v2 iconData = (CMIHologramLineIcon_v2) portion.getBaseLineData();
                // For an existing icon the position is recomputed from the current line count. If
                // it moved, the new offset is stored and Icon is added to types, so
                // updateItemDisplay reapplies the transform even when the item is unchanged.
                if (hologramPhaseDisplay.getIcon(linex) instanceof CMIHologramBatchGroupDisplay) {

                    CMIVector3D offset = getIconPositionOffset(linex, hologramPage.getLineCount());

                    CMIHologramBatchGroupDisplay hbidisplay = (CMIHologramBatchGroupDisplay) hologramPhaseDisplay.getIcon(linex);
                    CMIVector3D current = hbidisplay.getOffset();
                    if (offset.getX() != current.getX() || offset.getY() != current.getY() || offset.getZ() != current.getZ()) {
                        hbidisplay.setOffset(offset.clone());
                        types.add(CMIHologramUpdateType.Icon);
                    }

                    this.updateItemDisplay(hbidisplay, player, types);
                    if (!hbidisplay.isEnabled()) {
                        hbidisplay.show(player);
                        hbidisplay.setEnabled(true);
                    }

                } else {
                    // A new icon is registered in the batch before its entity exists. createIcon
                    // completes on the region thread, and only then is the entity attached and the
                    // item applied; if creation fails, this callback does not run.
                    CMIHologramBatchGroupDisplay biddisplay = new CMIHologramBatchGroupDisplay(null, iconData);
                    hologramPhaseDisplay.addIcon(linex, biddisplay);
                    biddisplay.setOffset(getIconPositionOffset(linex, hologramPage.getLineCount()).clone());

                    CompletableFuture<CMIItemDisplay> fut = createIcon(player, biddisplay);
                    futures.add(fut);

                    final int id = linex;
                    fut.thenAccept((c) -> {
                        biddisplay.setDisplay(c);

                        hologramPhaseDisplay.addIcon(id, biddisplay);
                        updateItemDisplay(biddisplay, player, types);
                    });
                }

                break;
            // Image lines add one text row per image row, so k grows by the image height. No icon
            // entity is touched for them.
            case image:
                CMIHologramLineImage_v2 hologramLine = (CMIHologramLineImage_v2) line.getLinePortions().get(0).getBaseLineData();
                List<String> image = hologramLine.getImage();
                if (image != null) {
                    texts.addAll(image);
                    k += image.size();
                }

                break;
            default:
                break;
            }
        }

        // Icons keyed past the current line count belong to lines that no longer exist, for
        // example after switching to a shorter page. They are destroyed and disabled but stay in
        // the map.
        for (Map.Entry<Integer, CMIHologramBatchGroup> one : hologramPhaseDisplay.getIcons().entrySet()) {
            if (one.getKey() > hologramPage.getLineCount()) {
                one.getValue().destroy(player);
                one.getValue().setEnabled(false);
            }
        }

        // With no rows at all the update stops here, which also skips the location and rotation
        // updates further down.
        if (texts.isEmpty())
            return CompletableFuture.completedFuture(null);

        if (!(this.getHologramBase().getPlayersFromVisibilityRange().contains(player.getUniqueId()) || this.getHologramBase().getPlayersFromUpdateRange().contains(player.getUniqueId())))
            return CompletableFuture.completedFuture(null);

        // The text display is created only on a Text or Show update when none exists yet. An empty
        // CMITextDisplay is stored first, so a second update arriving before the region thread
        // runs finds a display and does not create another. The back copy is added only when the
        // text is double sided and the billboard allows a back side.
        if ((types.contains(CMIHologramUpdateType.Text) || types.contains(CMIHologramUpdateType.Show)) && hologramPhaseDisplay.getFrontDisplay() == null) {

            added = true;
            hologramPhaseDisplay.addFrontDisplay(new CMITextDisplay(null));
            if (getHologramBase().getTextSettings().isDoubleSided() && this.getHologramBase().getSettings().getBillboard().isCanHaveBackSide()) {
                hologramPhaseDisplay.addBackDisplay(new CMITextDisplay(null));
            }
            // The real entities replace the placeholders on the region thread. yshift is 0, so
            // both sit at the hologram location. Errors are printed and not rethrown.
            futures.add(CMIScheduler.runAtLocation(CMI.getInstance(), this.getHologramBase().getLocation(), () -> {
                try {
                    hologramPhaseDisplay.addFrontDisplay(createDisplay(data, texts, -yshift, true));
                    if (getHologramBase().getTextSettings().isDoubleSided() && this.getHologramBase().getSettings().getBillboard().isCanHaveBackSide()) {
                        hologramPhaseDisplay.addBackDisplay(createDisplay(data, texts, -yshift, false));
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }));
        }

        // The board follows the same placeholder-then-create pattern, and only while board
        // settings are enabled.
        if (getHologramBase().getBoardSettings().isEnabled() && hologramPhaseDisplay.getBoard() == null) {
            hologramPhaseDisplay.setBoard(new CMIBlockDisplay(null));
            futures.add(CMIScheduler.runAtLocation(CMI.getInstance(), this.getHologramBase().getLocation(), () -> {
                hologramPhaseDisplay.setBoard(createBoard(data, -yshift, hologramPage));
            }));
        }

        // Page height is line count times line height; for example 5 lines at 0.3 give 1.5, which
        // getBoardHeight and setBoardCenter then use.
        hologramPage.setHeight(hologramPage.getLineCount() * getHologramBase().getLineHeight());

        // When anything was created, this pass ends by returning the combined future, and the
        // location and updateCycle steps below are skipped. The fade-in starts only if a text
        // display was added now and InstantShow was not requested; otherwise any fade-in state is
        // reset.
        if (!futures.isEmpty()) {
            CompletableFuture<Void> future = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
            if (added && !types.contains(CMIHologramUpdateType.InstantShow) && this.getHologramBase().getAnimationSettings().isFadeInAnimation()) {
                data.initializeFadeInAnimation(1D);
                data.startFadeAnimation(this.getHologramBase(), player.getUniqueId(), type -> {
                });
            } else {
                data.resetFadeInAnimation();
            }
            // After every creation has finished, each entity gets its full settings and is shown.
            // The first display in the map is treated as the front and the rest as back. Every
            // entry in getDisplays is cast to CMITextDisplay here.
            return future.thenRun(() -> {

                int j = 0;
                for (CMIDisplay display : hologramPhaseDisplay.getDisplays().values()) {
                    j++;
                    updateDisplaySettings(data, (CMITextDisplay) display, j == 1);
                    display.show(player);
                }

                for (CMIHologramBatchGroup one : hologramPhaseDisplay.getIcons().values()) {
                    updateIconScaleDirectionOffset(data, (CMIHologramBatchGroupDisplay) one);
                    (one).show(player);
                }

                if (hologramPhaseDisplay.getBoard() != null) {
                    updateDisplayBoard(data, hologramPhaseDisplay.getBoard(), hologramPage);
                    hologramPhaseDisplay.getBoard().show(player);
                }
            });
        }

        // A non-zero auto-rotate forces the AutoRotate type on every update, so the rotation keeps
        // advancing without the caller asking for it.
        if (getHologramBase().getAnimationSettings().getAutoRotate() != 0)
            types.add(CMIHologramUpdateType.AutoRotate);

        // All entities are moved to the hologram location together. Under auto-rotate the yaw is
        // increased by the extra angle kept in the player's data.
        if (types.contains(CMIHologramUpdateType.Location) || types.contains(CMIHologramUpdateType.AutoRotate)) {
            CMILocation loc = this.getHologramBase().getLocationWithPitchYaw().clone();

            if (types.contains(CMIHologramUpdateType.AutoRotate))
                loc.setYaw((float) (loc.getYaw() + data.getCurrentAutoRotateExtraAngle(getHologramBase().getAnimationSettings().getAutoRotate())));

            for (CMIDisplay display : hologramPhaseDisplay.getDisplays().values()) {
                display.setLocation(loc);
            }
            for (CMIHologramBatchGroup one : hologramPhaseDisplay.getIcons().values()) {
                (one).setLocation(loc);
            }
            if (hologramPhaseDisplay.getBoard() != null) {
                hologramPhaseDisplay.getBoard().setLocation(loc);
            }
        }

        // This path runs only when nothing new was created; it pushes text and settings to the
        // entities that already exist.
        updateCycle(player, hologramPhaseDisplay, texts, data, hologramPage, types);
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Sends the new text to every text display on each call. Full display settings are reapplied
     * only for Billboard updates, and icons and the board are refreshed only for Billboard or
     * AutoRotate updates.
     */
    private void updateCycle(Player player, CMIHologramBatchDisplay hologramBatch, final List<String> text, CMIHologramUserData_v2 data, CMIHologramPage_v2 page,
            Set<CMIHologramUpdateType> types) {
        int p = 0;
        for (CMIDisplay display : hologramBatch.getDisplays().values()) {
            if (display instanceof CMITextDisplay) {
                p++;
                // Versions that support components get one component per row; older versions get
                // the plain string list.
                if (CMIComponentBase.isValidVersion())
                    ((CMITextDisplay) display).setText(createComponent(text));
                else
                    ((CMITextDisplay) display).setText(text);
                // The second text display is the back side. When the billboard no longer allows a
                // back side, it is destroyed for this player and skipped instead of updated.
                if (p == 2 && !this.getHologramBase().getSettings().getBillboard().isCanHaveBackSide()) {
                    display.destroy(player);
                    continue;
                }
                if (types.contains(CMIHologramUpdateType.Billboard))
                    updateDisplaySettings(data, (CMITextDisplay) display, p == 1);
                display.update(player);
            }
        }

        if (types.contains(CMIHologramUpdateType.Billboard) || types.contains(CMIHologramUpdateType.AutoRotate))
            for (CMIHologramBatchGroup one : hologramBatch.getIcons().values()) {
                updateIconScaleDirectionOffset(data, (CMIHologramBatchGroupDisplay) one);

                (one).update(player);
            }

        if (hologramBatch.getBoard() != null && (types.contains(CMIHologramUpdateType.Billboard) || types.contains(CMIHologramUpdateType.AutoRotate))) {
            updateDisplayBoard(data, hologramBatch.getBoard(), page);
            hologramBatch.getBoard().update(player);
        }

    }

    /**
     * Called on every fade-out frame. It reapplies all settings, which read the current fade
     * value, and pushes them to the player; it does nothing when the batch is not a display batch.
     */
    private void updateBatch(CMIHologramUserData_v2 data, Player player) {
        if (!(data.getHologramBatch() instanceof CMIHologramBatchDisplay))
            return;

        int p = 0;
        CMIHologramBatchDisplay hbd = (CMIHologramBatchDisplay) data.getHologramBatch();
        for (CMIDisplay display : hbd.getDisplays().values()) {
            if (display instanceof CMITextDisplay) {
                p++;
                updateDisplaySettings(data, (CMITextDisplay) display, p == 1);

                display.update(player);
            }
        }

        for (CMIHologramBatchGroup one : hbd.getIcons().values()) {
            updateIconScaleDirectionOffset(data, (CMIHologramBatchGroupDisplay) one);

            (one).update(player);
        }

        // The board uses the player's page from getPlayerPage here, rather than a page passed in
        // as in updateCycle.
        if (hbd.getBoard() != null) {
            updateDisplayBoard(data, hbd.getBoard(), getHologramBase().getPlayerPage(player));
            hbd.getBoard().update(player);
        }

    }

    /**
     * Builds the item display on the hologram location's region thread and copies the icon group's
     * offset onto it. The future completes with the entity, or exceptionally if construction
     * throws.
     */
    private CompletableFuture<CMIItemDisplay> createIcon(Player player, CMIHologramBatchGroupDisplay iconData) {

        CompletableFuture<CMIItemDisplay> future = new CompletableFuture<>();

        CMIScheduler.runAtLocation(CMI.getInstance(), this.getHologramBase().getLocation(), () -> {
            try {
                CMILocation loc = this.getHologramBase().getLocationWithPitchYaw().clone();

                CMIItemDisplay itemDisplay = new CMIItemDisplay(loc);
                itemDisplay.setOffset(iconData.getOffset());
                future.complete(itemDisplay);
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });

        return future;
    }

    /**
     * Resolves the icon item for this player. For items that load later, the CMIAsyncHead callback
     * stores the item on the line and refreshes the entity when it arrives. Nothing happens until
     * the group has an entity.
     */
    private void updateItemDisplay(CMIHologramBatchGroupDisplay iconData, Player player, Set<CMIHologramUpdateType> types) {
        CMIHologramLineIcon_v2 line = (CMIHologramLineIcon_v2) iconData.getLine();
        CMIItemDisplay display = ((CMIItemDisplay) iconData.getDisplay());
        if (display == null)
            return;

        CMIAsyncHead asyncLoader = new CMIAsyncHead() {
            @Override
            public void afterAsyncUpdate(ItemStack item) {
                line.setIcon(item);
                display.setItemStack(item);
                display.update(player);
            }
        };
        asyncLoader.setForce(true);
        ItemStack item = line.getIcon(player, asyncLoader);

        // If the resolved item equals the one already shown, only the transform is refreshed, and
        // only when an Icon update was requested. Otherwise the item and transform are set and the
        // entity is sent to the player.
        if (item != null) {
            ItemStack current = display.getItemStack();
            if (display.getItemStack()  != null && current.equals(item)) {
                if (types.contains(CMIHologramUpdateType.Icon)) {
                    modifyIcon(iconData, getHologramBase().getData(player));
                    display.update(player);
                }
                return;
            }
            display.setItemStack(item);
            modifyIcon(iconData, getHologramBase().getData(player));

            // Sending is deferred to the display's region thread. The show path is skipped when
            // the player has left visibility range in the meantime.
            CMIScheduler.runAtLocation(CMI.getInstance(), display.getLocation(), () -> {

                if (current != null && !current.getType().isAir() && (current == null || current.equals(item))) {
                    display.update(player);
                } else {
                    if (!this.getHologramBase().getPlayersFromVisibilityRange().contains(player.getUniqueId()))
                        return;
                    display.show(player);
                }
            });

        } else {
            // A null icon clears the item stack, and the emptied entity is still shown to a player
            // in range.
            display.setItemStack((ItemStack) null);

            CMIScheduler.runAtLocation(CMI.getInstance(), display.getLocation(), () -> {

                if (!this.getHologramBase().getPlayersFromVisibilityRange().contains(player.getUniqueId()))
                    return;
                display.show(player);
            });

        }

    }

    /**
     * The icon billboard falls back to the hologram's billboard when the icon settings have none.
     * The item is drawn with the FIXED transform, and the scale, facing and offset are then
     * applied through updateIconScaleDirectionOffset.
     */
    private void modifyIcon(CMIHologramBatchGroupDisplay iconData, CMIHologramUserData_v2 data) {
        CMIItemDisplay itemDisplay = ((CMIItemDisplay) iconData.getDisplay());
        CMIBillboard billboard = this.getHologramBase().getIconSettings().getBillboard();
        if (billboard == null)
            billboard = this.getHologramBase().getSettings().getBillboard();

        itemDisplay.setBillboard(billboard.getBillboard());

        itemDisplay.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);

        itemDisplay.setRange(this.getHologramBase().getSettings().getVisibilityRange());
        updateIconScaleDirectionOffset(data, iconData);
    }

    /**
     * Positions the text display yshift blocks above the hologram's location, sets its rows and
     * applies the full settings for the chosen side.
     */
    private CMITextDisplay createDisplay(CMIHologramUserData_v2 data, List<String> texts, double yshift, boolean front) {

        CMITextDisplay display = new CMITextDisplay(this.getHologramBase().getLocationWithPitchYaw().clone().add(0D, yshift, 0D));
        if (CMIComponentBase.isValidVersion())
            display.setText(createComponent(texts));
        else
            display.setText(texts);

        updateDisplaySettings(data, display, front);

        return display;
    }

    /**
     * Returns early while the wrapper has no entity yet, so placeholders are left untouched.
     */
    private void updateDisplaySettings(CMIHologramUserData_v2 data, CMITextDisplay display, boolean front) {
        if (display == null || display.getDisplay() == null)
            return;

        display.setShadowed(this.getHologramBase().getTextSettings().isShadowed());
        display.setLineWidth(this.getHologramBase().getTextSettings().getLineWidth());
        display.setBillboard(this.getHologramBase().getSettings().getBillboard().getBillboard());
        display.setAligment(this.getHologramBase().getTextSettings().getTextAlignment().getTextAlignment());
        display.setRange(this.getHologramBase().getSettings().getVisibilityRange());

        // A sky or block level of -1 means not set; brightness is applied only when at least one
        // level is above -1.
        if (this.getHologramBase().getSettings().getSkyLevel() > -1 || this.getHologramBase().getSettings().getBlockLevel() > -1)
            display.setBrightness(this.getHologramBase().getSettings().getSkyLevel(), this.getHologramBase().getSettings().getBlockLevel());
        if (this.getHologramBase().getTextSettings().isSeeThrough())
            display.setSeeThrough(true);
        // Auto-rotate adds autoRotate/100 degrees per tick. For example, yaw 0, autoRotate 50 and
        // tick 40 give 0 + 0.5 * 40 = 20 degrees.
        double yaw = this.getHologramBase().getSettings().getYaw();
        if (this.getHologramBase().getAnimationSettings().getAutoRotate() != 0)
            yaw = (float) (yaw + (this.getHologramBase().getAnimationSettings().getAutoRotate() / 100D) * data.getTick());

        display.setFacing(this.getHologramBase().getSettings().getPitch(), yaw);

        CMIVector3D translation = this.getHologramBase().getSettings().getOffset().clone();

        Transformation transformation = display.getTransformation();

        // The back side is turned around and pushed behind the board
        if (this.getHologramBase().getSettings().getBillboard().isCanHaveBackSide() && !front) {
            transformation.getLeftRotation().set(new AxisAngle4f((float) Math.toRadians(180), 0, 1, 0));
            // Both sides are moved off the board's centre by half its extra Z dimension plus
            // 0.005. With an extra Z of 0.1 the front ends up at z +0.055 and the back at z
            // -0.055, and the back is also nudged 0.02 along X.
            translation = translation.plus(0.02F, 0D, -(float) ((getHologramBase().getBoardSettings().getExtraDimensions().getZ() / 2D) + 0.005F));
        } else
            translation = translation.plus(0D, 0D, (float) ((getHologramBase().getBoardSettings().getExtraDimensions().getZ() / 2D) + 0.005F));

        // During a fade the whole translation is scaled by the fade value, so the text moves
        // toward the origin as it shrinks.
        if (data.isFadeAnimationActive())
            translation = translation.multiply((float) data.getAnimationCurrentValue(CMIHologramAnimationType.Base));

        transformation.getTranslation().set((float) translation.getX(), (float) translation.getY(), (float) translation.getZ());

        display.setTransformation(transformation);

        updateTextAnimation(data, display);
    }

    /**
     * The board is a block display of the configured material, placed yshift above the hologram
     * and sized by updateDisplayBoard.
     */
    private CMIBlockDisplay createBoard(CMIHologramUserData_v2 data, double yshift, CMIHologramPage_v2 page) {
        CMIBlockDisplay display = new CMIBlockDisplay(this.getHologramBase().getLocationWithPitchYaw().clone().add(0D, yshift, 0D));

        display.setBlockData(this.getHologramBase().getBoardSettings().getMaterial().getMaterial().createBlockData());
        updateDisplayBoard(data, display, page);
        return display;
    }

    /**
     * Unlike the text settings, brightness here is always applied, even when both levels are -1.
     */
    private void updateDisplayBoard(CMIHologramUserData_v2 data, CMIBlockDisplay display, CMIHologramPage_v2 page) {
        if (display == null || display.getDisplay() == null || page == null)
            return;
        display.setBillboard(this.getHologramBase().getSettings().getBillboard().getBillboard());
        display.setRange(this.getHologramBase().getSettings().getVisibilityRange());
        display.setBrightness(this.getHologramBase().getSettings().getSkyLevel(), this.getHologramBase().getSettings().getBlockLevel());
        setBoardCenter(data, display, page);
    }

    /**
     * Width is page width / 74 * 2, plus the extra width, times the hologram's X scale. For
     * example, page width 148, extra width 0.2 and scale 1 give 2 * 2 + 0.2 = 4.2; a fade value of
     * 0.5 would halve this to 2.1.
     */
    private double getBoardWidth(CMIHologramUserData_v2 data, CMIHologramPage_v2 page) {
        double left = page.getWidth() / 74D;
        double right = 2D;
        double sum = ((left * right) + this.getHologramBase().getBoardSettings().getExtraWidth()) * this.getHologramBase().getSettings().getScale().getX();

        if (data.isFadeAnimationActive())
            sum *= (float) data.getAnimationCurrentValue(CMIHologramAnimationType.Base);

        return sum;
    }

    /**
     * Height is the page height plus the extra height, for example 1.5 + 0.2 = 1.7, scaled by the
     * fade value while a fade runs.
     */
    private double getBoardHeight(CMIHologramUserData_v2 data, CMIHologramPage_v2 page) {
        double height = page.getHeight() + this.getHologramBase().getBoardSettings().getExtraHeight();
        if (data.isFadeAnimationActive())
            height *= (float) data.getAnimationCurrentValue(CMIHologramAnimationType.Base);

        return height;
    }

    /**
     * Depth comes only from the extra depth setting and does not depend on the page.
     */
    private double getBoardDepth(CMIHologramUserData_v2 data, CMIHologramPage_v2 page) {
        double depth = this.getHologramBase().getBoardSettings().getExtraDepth();
        if (data.isFadeAnimationActive())
            depth *= (float) data.getAnimationCurrentValue(CMIHologramAnimationType.Base);

        return depth;
    }

    /**
     * The board is rotated by the direction vector (degrees, applied in X, Y, Z order). Its extent
     * along each axis is the sum of width, height and depth weighted by the absolute components of
     * the rotated unit axes. The unit block is moved back by half of those extents so it sits
     * centred.
     */
    private void setBoardCenter(CMIHologramUserData_v2 data, CMIBlockDisplay display, CMIHologramPage_v2 page) {
        float width = (float) getBoardWidth(data, page);
        float height = (float) getBoardHeight(data, page);
        float depth = (float) getBoardDepth(data, page);

        CMIHologramBoardSettings settings = this.getHologramBase().getBoardSettings();
        CMIHologramSettings displaySettings = this.getHologramBase().getSettings();
        CMIHologramTextSettings textSettings = this.getHologramBase().getTextSettings();

        CMIVector3D rotation = settings.getDirection();

        double yaw = rotation.getX();
        double pitch = rotation.getY();
        double roll = rotation.getZ();

        Transformation transformation = display.getTransformation();

        Vector3f centerOffset = new Vector3f(0.5f, 0.5f, 0.5f);

        Quaternionf rotationQuat = new Quaternionf()
            .rotateXYZ((float) Math.toRadians(yaw), (float) Math.toRadians(pitch), (float) Math.toRadians(roll));

        Vector3f rotatedXAxis = new Vector3f(1, 0, 0).rotate(rotationQuat);
        Vector3f rotatedYAxis = new Vector3f(0, 1, 0).rotate(rotationQuat);
        Vector3f rotatedZAxis = new Vector3f(0, 0, 1).rotate(rotationQuat);

        // Size of the rotated board along each axis
        float scaledXAxis = Math.abs(rotatedXAxis.x) * width + Math.abs(rotatedXAxis.y) * height + Math.abs(rotatedXAxis.z) * depth;
        float scaledYAxis = Math.abs(rotatedYAxis.x) * width + Math.abs(rotatedYAxis.y) * height + Math.abs(rotatedYAxis.z) * depth;
        float scaledZAxis = Math.abs(rotatedZAxis.x) * width + Math.abs(rotatedZAxis.y) * height + Math.abs(rotatedZAxis.z) * depth;

        Vector3f adjustedOffset = new Vector3f(centerOffset).negate();
        adjustedOffset.mul(scaledXAxis, scaledYAxis, scaledZAxis);
        adjustedOffset.rotate(rotationQuat);

        // The Y shift adds half the height without its extra part. In the example, (1.7 - 0.2) / 2
        // = 0.75, so y becomes -0.85 + 0.75 = -0.1.
        float correctedYShift = (float) (adjustedOffset.y + ((height - getHologramBase().getBoardSettings().getExtraHeight()) / 2D));

        float correctedXAxisShift = (float) (adjustedOffset.x + settings.getOffset().getX());
        // X also gets 3/240 of the hologram's X scale, which is 0.0125 at scale 1.
        correctedXAxisShift = (float) (correctedXAxisShift + 3F / 240 * displaySettings.getScale().getX());

        correctedYShift = (float) (correctedYShift + settings.getOffset().getY());

        float correctedZ = (float) (adjustedOffset.z + settings.getOffset().getZ());

        // Both the board's own offset and the hologram's general offset are added on top of the
        // centring.
        correctedXAxisShift = (float) (correctedXAxisShift + displaySettings.getOffset().getX());
        correctedYShift = (float) (correctedYShift + displaySettings.getOffset().getY());
        correctedZ = (float) (correctedZ + displaySettings.getOffset().getZ());

        transformation.getTranslation().set(correctedXAxisShift, correctedYShift, correctedZ);

        transformation.getLeftRotation().set(rotationQuat);
        // The scale is set to the axis extents computed above rather than to the raw width, height
        // and depth.
        transformation.getScale().set(scaledXAxis, scaledYAxis, scaledZAxis);

        display.setTransformation(transformation);
    }

    /**
     * Background, size and opacity are recomputed on every call, so each fade frame is reflected
     * in them.
     */
    private void updateTextAnimation(CMIHologramUserData_v2 data, CMITextDisplay display) {

        display.setBackgroundColor(this.getTextBackground(data));
        display.setWidth(getTextWidth(data));
        display.setHeight(getTextHeight(data));

        display.setTextOpacity(getTextAlpha(data));
    }

    /**
     * During a fade the background alpha is multiplied by the fade value and truncated; for
     * example alpha 64 at value 0.5 gives 32.
     */
    private Color getTextBackground(CMIHologramUserData_v2 data) {
        if (data.isFadeAnimationActive())
            return CMIHologramAnimation.applyAlpha(this.getHologramBase().getTextSettings().getBackgroundColor().getRGBColor(), (int) (((float) data.getAnimationCurrentValue(CMIHologramAnimationType.Base))
                * (this.getHologramBase().getTextSettings().getBackgroundAlpha())));

        return this.getHologramBase().getTextSettings().getBackgroundColor().getRGBColor().setAlpha(this.getHologramBase().getTextSettings().getBackgroundAlpha());

    }

    /**
     * The byte cast wraps values above 127 to negative bytes; for example 255 becomes -1, which is
     * the signed form of the same 0-255 opacity.
     */
    private byte getTextAlpha(CMIHologramUserData_v2 data) {
        double value = this.getHologramBase().getTextSettings().getTextAlpha();

        if (data.isFadeAnimationActive())
            value *= (float) data.getAnimationCurrentValue(CMIHologramAnimationType.Base);

        return (byte) value;
    }

    private double getTextWidth(CMIHologramUserData_v2 data) {
        double value = this.getHologramBase().getSettings().getScale().getX();

        if (data.isFadeAnimationActive())
            value *= (float) data.getAnimationCurrentValue(CMIHologramAnimationType.Base);

        return value;
    }

    private double getTextHeight(CMIHologramUserData_v2 data) {
        double value = this.getHologramBase().getSettings().getScale().getY();

        if (data.isFadeAnimationActive())
            value *= (float) data.getAnimationCurrentValue(CMIHologramAnimationType.Base);

        return value;
    }

    /**
     * Skips icons whose entity does not exist yet, and otherwise applies scale, facing and offset.
     */
    private void updateIconScaleDirectionOffset(CMIHologramUserData_v2 data, CMIHologramBatchGroupDisplay iconData) {
        CMIItemDisplay itemDisplay = ((CMIItemDisplay) iconData.getDisplay());
        if (itemDisplay == null || itemDisplay.getDisplay() == null)
            return;
        CMIBillboard billboard = this.getHologramBase().getIconSettings().getBillboard();
        if (billboard == null)
            billboard = this.getHologramBase().getSettings().getBillboard();

        itemDisplay.setScale(getIconScale(data));

        // Keep the pitch within -90..90
        float pitch = this.getHologramBase().getIconSettings().getPitch();
        // Pitch is folded back into -90..90: 120 becomes 60, and -130 becomes -50.
        if (pitch > 90)
            pitch = 180 - pitch;
        else if (pitch < -90)
            pitch = -180 - pitch;

        itemDisplay.setFacing(pitch, (float) this.getHologramBase().getIconSettings().getYaw(), this.getHologramBase().getIconSettings().getRoll());

        itemDisplay.setOffset(getIconOffset(iconData.getOffset(), data));
    }

    /**
     * Icon scale is halved and then multiplied by the hologram's X and Y scale; Z is only halved.
     * An icon scale of 1 with a hologram scale of 2 gives (1, 1, 0.5).
     */
    private CMIVector3D getIconScale(CMIHologramUserData_v2 data) {
        CMIVector3D scale = this.getHologramBase().getIconSettings().getScale().clone().multiply(0.5D);
        scale.setX(scale.getX() * this.getHologramBase().getSettings().getScale().getX());
        scale.setY(scale.getY() * this.getHologramBase().getSettings().getScale().getY());

        if (data.isFadeAnimationActive())
            return scale.multiply((float) data.getAnimationCurrentValue(CMIHologramAnimationType.Base));

        return scale;
    }

    private CMIVector3D getIconPositionOffset(int i, int size) {
        double y = this.getHologramBase().getLineHeight() / 1.8D;
        y = y + (size - i) * this.getHologramBase().getLineHeight();

        return new CMIVector3D(0, y, 0);
    }

    /**
     * During a fade the whole final offset is scaled by the fade value, so icons slide toward the
     * origin together with the text.
     */
    private CMIVector3D getIconOffset(CMIVector3D offset, CMIHologramUserData_v2 data) {
        CMIVector3D result = getFinalIconOffset(offset).clone();
        if (data.isFadeAnimationActive())
            return result.multiply((float) data.getAnimationCurrentValue(CMIHologramAnimationType.Base));

        return result;
    }

    /**
     * The final icon offset is the line position plus the hologram offset, plus the icon offset,
     * plus half the board's extra depth on Z.
     */
    private CMIVector3D getFinalIconOffset(CMIVector3D offset) {
        CMIVector3D z = this.getHologramBase().getIconSettings().getOffset().clone();
        CMIVector3D finalOffset = this.getHologramBase().getSettings().getOffset().clone().plus(z)
            .plus(0D, 0D, this.getHologramBase().getBoardSettings().getExtraDepth() / 2D);
        return offset.clone().plus(finalOffset.getX(), finalOffset.getY(), finalOffset.getZ());
    }

    /**
     * Each row is added at its own index, so row order is kept in the component.
     */
    private static CMIComponentBase createComponent(List<String> texts) {
        CMIComponentBase component = CMIComponentBase.builder(true);
        int x = 0;
        for (String one : texts) {
            component.add(x, new CMIComponentText(one));
            x++;
        }

        return component;
    }

    /**
     * Synchronized on this processor. For every user whose batch is a display batch, destroyBoard
     * is called with that user's online player; other batch kinds are left alone.
     */
    public synchronized void resetBoardCache() {
        for (Map.Entry<UUID, CMIHologramUserData_v2> one : this.getHologramBase().userData.entrySet()) {

            if (one.getValue().getHologramBatch() instanceof CMIHologramBatchDisplay)
                ((CMIHologramBatchDisplay) one.getValue().getHologramBatch()).destroyBoard(CMIUser.getOnlinePlayer(one.getKey()));
        }
    }

}
