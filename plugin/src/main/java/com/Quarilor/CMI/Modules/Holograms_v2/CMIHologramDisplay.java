/*
 * Renders a hologram for each viewer as display entities: one text display for all rows, item
 * displays for icon lines, and an optional block display behind them as a board. updateBillboard
 * is the entry point. It handles hiding, builds the rows for the player's page into that player's
 * batch, and then takes one of two paths. If nothing new had to be created, it updates the
 * existing displays in place. Otherwise it waits for the scheduled creations, starts a fade-in and
 * shows everything. While a fade runs, its current Scale value is read by every size, offset and
 * alpha helper, so text, icons and board shrink and grow together.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Components.CMIComponentBase;
import com.Quarilor.CMI.Components.CMIComponentText;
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
import net.Quarilor.CMILib.Logs.CMIDebug;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;

/**
 * Settings, pages, per-player data and the visibility and update range sets all come from the
 * inherited v2 base methods used throughout.
 */
public class CMIHologramDisplay extends CMIHologramBase_v2 {

    public CMIHologramDisplay(String name, Location location) {
        // The Bukkit location is wrapped in a CMILocation before it is handed to the base
        // constructor.
        super(name, new CMILocation(location));
    }

    @Override
    protected void updateBillboard(UUID uuid, Set<CMIHologramUpdateType> updateTypes) {
        // Hide requests are handled first and always return early, so nothing is rendered for
        // them. If both flags are present, InstantHide wins.
        if (updateTypes.contains(CMIHologramUpdateType.Hide) || updateTypes.contains(CMIHologramUpdateType.InstantHide)) {
            CMIHologramUserData_v2 data = getData(uuid);
            if (data != null) {
                if (updateTypes.contains(CMIHologramUpdateType.InstantHide)) {
                    removeFromCache(uuid);
                } else {
                    // The fade-out starts from the configured text height scale and from alphas
                    // normalised to 0..1 by dividing by 255. For example, a background alpha of
                    // 128 gives about 0.502.
                    data.initializeFadeOutAnimation(getTextSettings().getScale().getY(), getTextSettings().getBackgroundAlpha() / 255D, getTextSettings().getTextAlpha() / 255D);
                    // While the fade is running, each tick re-applies the shrinking sizes through
                    // updateBatch without rebuilding any text. When it finishes, the cached
                    // displays are removed.
                    data.startFadeAnimation(this, uuid, z -> {
                        switch (z) {
                        case Finished:
                            removeFromCache(uuid);
                            break;
                        case Running:
                            updateBatch(data, Bukkit.getPlayer(uuid));
                            break;
                        }

                    });
                }
                // The hovered line is reset to -1 so that hover highlighting from before the hide
                // is not carried over.
                CMIHologramHoverData.getData(uuid).setHoveringLine(-1);
            }
            return;
        }
        if (getLocation().getWorld() == null)
            return;

        Player player = Bukkit.getPlayer(uuid);
        // A player who is missing or offline has their per-player data dropped instead of being
        // rendered.
        if (player == null || !player.isOnline()) {
            removeData(uuid);
            return;
        }

        CMIHologramUserData_v2 data = getData(uuid);
        // An empty page renders nothing and leaves any existing displays as they are.
        List<CMIHologramLine_v2> lines = getLinesByPlayerPage(uuid);
        if (lines.isEmpty())
            return;
        int page = data.getPage();

        List<CMIHologramLine_v2> usedLines = new ArrayList<>();
        // A null entry is replaced by an empty text line, so the switch below never sees null and
        // later lines keep their positions.
        for (int i = 0; i < lines.size(); i++) {
            if (i > lines.size() - 1 || i < 0) {
                usedLines.add(new CMIHologramLine_v2(getTextSettings(), ""));
                continue;
            }
            CMIHologramLine_v2 line = lines.get(i);
            usedLines.add(line == null ? new CMIHologramLine_v2(getTextSettings(), "") : line);
        }

        // The line from getAutoPageLine is appended after the page lines. It therefore counts
        // toward the line count, the icon positions and the board height.
        if (getPageSettings().isAutoPagination()) {
            usedLines.add(getAutoPageLine());
        }

        if (getPlayersFromVisibilityRange().isEmpty() && getPlayersFromUpdateRange().isEmpty())
            return;

        CMIHologramPage_v2 pageData = getPages().get(page);
        if (pageData == null)
            return;

        List<String> text = new ArrayList<>();
        CMIHologramBatch_v2 batch = data.getHologramBatch();

        int totalLines = 0;
        // The line count includes the auto page line. It is read by getIconPositionOffset, by the
        // stale-icon cleanup and by the page height calculation further down.
        pageData.setLineCount(usedLines.size());

        // Outside the visibility range, the hologram is hidden unless a fade-out is already
        // active. In that case the fade's Finished callback does the removal.
        if (!getPlayersFromVisibilityRange().contains(uuid)) {
            if (data.getFadeOutAnimation() == null) // once fading out (it asks for updates itself), the fade ends the hiding
                hide(uuid);
            return;
        }

        // lineId is 1-based and is the key into the batch's icon map, so the first line is icon 1.
        int lineId = 0;
        List<CompletableFuture<?>> futures = new ArrayList<>();

        for (CMIHologramLine_v2 line : usedLines) {
            lineId++;
            switch (line.getType()) {
            // An image line expands into several text rows, and totalLines counts those rows
            // rather than the lines.
            case image:
                CMIHologramLineImage_v2 image = ((CMIHologramLineImage_v2) line.getLinePortions().get(0).getBaseLineData());
                List<String> imageLines = image.getImage();
                if (imageLines != null) {
                    text.addAll(imageLines);
                    totalLines += imageLines.size();
                }
                break;
            case icon:
                CMIHologramLineIcon_v2 icon = (CMIHologramLineIcon_v2) line.getLinePortions().get(0).getBaseLineData();
                // For an existing icon, the offset is recomputed. If it moved, Icon is added to
                // the caller's updateTypes set, which makes updateItemDisplay re-apply the
                // transform.
                if (batch.getIcon(lineId) != null) {
                    CMIVector3D newVector = getIconPositionOffset(lineId, pageData.getLineCount());
                    CMIHologramBatchGroup element = batch.getIcon(lineId);
                    CMIVector3D finalPos = element.getOffset();
                    if (newVector.getX() != finalPos.getX() || newVector.getY() != finalPos.getY() || newVector.getZ() != finalPos.getZ()) {
                        element.setOffset(newVector);
                        updateTypes.add(CMIHologramUpdateType.Icon);
                    }

                    updateItemDisplay(element, player, updateTypes);
                    // This re-shows an icon that was destroyed and disabled while the same line
                    // number held text.
                    if (!batch.getIcon(lineId).isEnabled() && element.getDisplay() != null) {
                        batch.getIcon(lineId).getDisplay().show(player);
                        batch.getIcon(lineId).setEnabled(true);
                    }
                } else {
                    // For a new icon, the offset is stored on the line data, and the item display
                    // is created on the location scheduler. Its future makes this call take the
                    // show path below.
                    icon.setOffset(getIconPositionOffset(lineId, pageData.getLineCount()));

                    int feLineId = lineId;
                    CompletableFuture<CMIItemDisplay> futureDisplay = createIcon(player);
                    futures.add(futureDisplay);
                    if (batch.getIcon(feLineId) == null) {
                        // A group with no display reserves the slot right away, so the next update
                        // takes the existing-icon branch. There, updateItemDisplay returns early
                        // until the completed future replaces the group with the real display.
                        batch.addIcon(feLineId, new CMIHologramBatchGroup(null, icon));
                        futureDisplay.thenAccept(e -> {
                            CMIHologramBatchGroup created = new CMIHologramBatchGroup(e, icon);
                            batch.addIcon(feLineId, created);

                            updateItemDisplay(created, player, updateTypes);
                        });
                    }

                }

                // The icon occupies one row of the text display. The row is a single space when it
                // is the first row and an empty string otherwise.
                text.add(totalLines == 0 ? " " : "");
                totalLines++;
                break;
            case text:
                totalLines++;

                // A portion that equals the player's hovered portion and has hover data is
                // rendered with its hover output instead of its base output.
                CMIHologramLinePortion portion = CMIHologramHoverData.getData(uuid).getHoveringLinePortion();
                StringBuilder sb = new StringBuilder();

                for (CMIHologramLinePortion linePortion : line.getLinePortions()) {
                    // Only static text portions are rendered. Any other portion is logged and
                    // skipped, so the rest of the line still appears.
                    if (!(linePortion.getBaseLineData() instanceof CMIHologramLineStaticText_v2)) {
                        CMIDebug.c("Fail to recognize line portion: ", linePortion.getBaseLineData().getOriginalText());
                        continue;
                    }
                    CMIHologramLineStaticText_v2 baseData = (CMIHologramLineStaticText_v2) linePortion.getBaseLineData();

                    if (linePortion.equals(portion) && linePortion.getHoverLineData() != null) {
                        sb.append(linePortion.getHoverLineData().getLineOutput(player));
                    } else {
                        sb.append(baseData.getLineOutput(player));
                    }
                }

                // Placeholders are resolved for this player on the joined line. An empty result
                // becomes a single space so the row still takes up height.
                text.add(CMI.getInstance().getPlaceholderAPIManager().updatePlaceHolders(player, sb.toString().isEmpty() ? " " : sb.toString()));
                // If this line number held an icon on an earlier page or update, that icon is
                // destroyed for the player and marked disabled, so the icon branch can show it
                // again later.
                CMIHologramBatchGroup currentIcon = batch.getIcon(lineId);
                if (currentIcon != null && currentIcon.getDisplay() != null) {
                    currentIcon.getDisplay().destroy(player);
                    currentIcon.setEnabled(false);
                }
                break;
            }
        }

        // Icons keyed above the line count are destroyed, for example after a switch to a shorter
        // page. With a count of 3, icons 4 and 5 go and icon 3 stays, because the keys are
        // 1-based.
        for (Map.Entry<Integer, CMIHologramBatchGroup> entry : batch.getIcons().entrySet()) {
            if (entry.getKey() > pageData.getLineCount() && entry.getValue().getDisplay() != null) {
                entry.getValue().getDisplay().destroy(player);
                entry.getValue().setEnabled(false);
            }
        }

        if (text.isEmpty() || (!getPlayersFromVisibilityRange().contains(player.getUniqueId())
                && !getPlayersFromUpdateRange().contains(player.getUniqueId())))
            return;

        // In down order the text display is lowered by rows × line height. For example, 4 rows at
        // 0.25 gives 1.0, so the display is created at -1.0.
        double h = 0;
        if (getTextSettings().isDownOrder())
            h = text.size() * getTextSettings().getLineHeight();

        double finalPos = h;

        // Placeholder text displays are stored synchronously so that a repeated call does not
        // schedule a second creation. The real displays replace them on the location scheduler,
        // with a back display only when double-sided text is on and the billboard allows a back
        // side.
        if (batch.getFrontDisplay() == null) {
            batch.addFrontDisplay(new CMITextDisplay(null));
            if (getTextSettings().isDoubleSided() && getSettings().getBillboard().isCanHaveBackSide())
                batch.addBackDisplay(new CMITextDisplay(null));

            // Adding a future here sends this call down the creation-and-show path instead of the
            // in-place update path.
            futures.add(CMIScheduler.runAtLocation(CMI.getInstance(), this.getLocation(), () -> {
                try {
                    batch.addFrontDisplay(createDisplay(data, text, -finalPos, true));
                    if (getTextSettings().isDoubleSided() && getSettings().getBillboard().isCanHaveBackSide())
                        batch.addBackDisplay(createDisplay(data, text, -finalPos, false));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }));
        }

        // The board follows the same pattern: a placeholder first, then the real block display
        // built on the location scheduler.
        if (getBoardSettings().isEnabled() && batch.getBoard() == null) {
            batch.setBoard(new CMIBlockDisplay(null));
            futures.add(
                    CMIScheduler.runAtLocation(CMI.getInstance(), this.getLocation(), () -> batch.setBoard(createBoard(data, -finalPos, pageData))));
        }

        // On a Location update, every text display, created icon and the board is moved to the
        // current location, each receiving its own clone.
        if (updateTypes.contains(CMIHologramUpdateType.Location)) {
            for (CMIDisplay d : batch.getDisplays().values()) {
                d.setLocation(getLocationWithPitchYaw().clone());
            }
            for (CMIHologramBatchGroup icon : batch.getIcons().values()) {
                if (icon.getDisplay() == null)
                    continue;
                icon.getDisplay().setLocation(getLocationWithPitchYaw().clone());
            }
            if (batch.getBoard() != null)
                batch.getBoard().setLocation(getLocationWithPitchYaw().clone());
        }
        // The page height is line count × line height, and getBoardHeight reads it. For example, 5
        // lines × 0.3 gives 1.5.
        pageData.setHeight(pageData.getLineCount() * getTextSettings().getLineHeight());

        // When nothing new was created, the text is always refreshed. Settings, icon scale and the
        // board are re-applied only when the Billboard update type is present.
        if (futures.isEmpty()) {
            int t = 0;
            for (CMIDisplay display : batch.getDisplays().values()) {
                if (display instanceof CMITextDisplay) {
                    t++;
                    // Component text is used when the server version supports it; otherwise the
                    // display gets the plain string list.
                    if (CMIComponentBase.isValidVersion()) {
                        ((CMITextDisplay) display).setText(createComponent(text));
                    } else {
                        ((CMITextDisplay) display).setText(text);
                    }
                    // The second text display is the back side. It is destroyed for this player
                    // when the current billboard cannot have a back side.
                    if (t == 2 && !getSettings().getBillboard().isCanHaveBackSide()) {
                        display.destroy(player);
                    } else {
                        if (updateTypes.contains(CMIHologramUpdateType.Billboard))
                            updateDisplaySettings(data, (CMITextDisplay) display, t == 1);
                        display.update(player);
                    }
                }
            }
            for (CMIHologramBatchGroup icon : batch.getIcons().values()) {
                if (updateTypes.contains(CMIHologramUpdateType.Billboard)) {
                    updateIconScale(data, icon);
                    if (icon.getDisplay() != null)
                        icon.getDisplay().update(player);
                }
            }

            if (batch.getBoard() != null) {
                if (updateTypes.contains(CMIHologramUpdateType.Billboard)) {
                    updateDisplayBoard(data, batch.getBoard(), pageData);
                    batch.getBoard().update(player);
                }
            }
            return;
        }

        // allOf completes when every scheduled creation has completed. If any of them completes
        // exceptionally, the thenRun block below does not run.
        CompletableFuture<Void> finalFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));

        // The fade-in starts before the displays are shown, and its callback ignores both Running
        // and Finished.
        data.initializeFadeInAnimation(getTextSettings().getScale().getY(), getTextSettings().getBackgroundAlpha() / 255D, getTextSettings().getTextAlpha() / 255D);
        data.startFadeAnimation(this, uuid, z -> {});
        // Once creation is done, settings are applied with the first display as the front. Then
        // the text, icons and board are shown, which spawns them for the player rather than
        // updating them.
        finalFuture.thenRun(() -> {
            int t = 0;
            for (CMIDisplay display : batch.getDisplays().values()) {
                t++;
                updateDisplaySettings(data, (CMITextDisplay) display, t == 1);
                display.show(player);
            }
            for (CMIHologramBatchGroup icon : batch.getIcons().values()) {
                updateIconScale(data, icon);
                if (icon.getDisplay() != null)
                    icon.getDisplay().show(player);
            }

            if (batch.getBoard() != null) {
                updateDisplayBoard(data, batch.getBoard(), pageData);
                batch.getBoard().show(player);
            }
        });
    }

    /**
     * This is the per-tick fade work. It re-applies the fade-dependent sizes, offsets and alpha to
     * the existing displays without touching their text. The board uses the player's current page
     * from getPlayerPage.
     */
    private void updateBatch(CMIHologramUserData_v2 data, Player player) {
        int t = 0;
        CMIHologramBatch_v2 batch = data.getHologramBatch();
        for (CMIDisplay display : batch.getDisplays().values()) {
            if (display instanceof CMITextDisplay) {
                t++;
                updateDisplaySettings(data, (CMITextDisplay) display, t == 1);
                display.update(player);
            }
        }
        for (CMIHologramBatchGroup icon : batch.getIcons().values()) {
            updateIconScale(data, icon);
            if (icon.getDisplay() != null)
                icon.getDisplay().update(player);
        }

        if (batch.getBoard() != null) {
            updateDisplayBoard(data, batch.getBoard(), getPlayerPage(player));
            batch.getBoard().update(player);
        }
    }

    /**
     * Creates the item display on the scheduler for the hologram's location.
     */
    private CompletableFuture<CMIItemDisplay> createIcon(Player player) {
        // The future is completed inside the scheduled task. Any exception thrown while building
        // the display completes it exceptionally instead.
        CompletableFuture<CMIItemDisplay> itemFuture = new CompletableFuture<>();

        CMIScheduler.runAtLocation(CMI.getInstance(), this.getLocation(), () -> {
            try {
                CMILocation location = getLocationWithPitchYaw().clone();
                CMIItemDisplay itemDisplay = new CMIItemDisplay(location);
                itemFuture.complete(itemDisplay);
            } catch (Exception ex) {
                itemFuture.completeExceptionally(ex);
            }
        });
        return itemFuture;
    }

    private CMIVector3D getIconPositionOffset(int lineId, int lineCount) {
        double x = 0;
        double y = 0;

        double siz = getTextSettings().getLineHeight() / 1.8D;

        int add = getTextSettings().isDownOrder() ? lineId : (lineCount - lineId);
        if (getTextSettings().isDownOrder())
            y = -1 * add * getTextSettings().getLineHeight() + siz;
        else
            y = add * getTextSettings().getLineHeight() + siz;

        return new CMIVector3D(x, y, 0D);
    }

    /**
     * The item comes from getIcon. If a head resolves asynchronously later, the callback stores
     * the new item on the line and the display and pushes an update.
     */
    private void updateItemDisplay(CMIHologramBatchGroup batch, Player player, Set<CMIHologramUpdateType> updateTypes) {
        CMIHologramLineIcon_v2 icon = (CMIHologramLineIcon_v2) batch.getLine();
        CMIItemDisplay display = (CMIItemDisplay) batch.getDisplay();
        if (display == null)
            return;

        CMIAsyncHead asyncHead = new CMIAsyncHead() {
            @Override
            public void afterAsyncUpdate(ItemStack item) {
                icon.setIcon(item);
                display.setItemStack(item);
                display.update(player);
            }
        };
        asyncHead.setForce(true);
        ItemStack is = icon.getIcon(player, asyncHead);

        // When there is no item, the display is cleared and still shown, but only if the player is
        // in the visibility range when the scheduled task runs.
        if (is == null) {
            display.setItemStack((ItemStack) null);
            CMIScheduler.runAtLocation(CMI.getInstance(), display.getLocation(), () -> {
                if (!getPlayersFromVisibilityRange().contains(player.getUniqueId()))
                    return;
                display.show(player);
            });
            return;
        }

        // The old item is captured before it is replaced, so the scheduled task can compare
        // against what the player currently sees.
        ItemStack content = display.getItemStack();
        if (display.getItemStack() == null || !content.equals(is)) {
            display.setItemStack(is);

            modifyIcon(batch, getData(player));

            CMIScheduler.runAtLocation(CMI.getInstance(), display.getLocation(), () -> {
                if (content == null || content.getType().isAir() || !content.equals(is)) {
                    if (!getPlayersFromVisibilityRange().contains(player.getUniqueId()))
                        return;
                    display.show(player);
                } else {
                    display.update(player);
                }
            });
        } else {
            // When the item is unchanged, the transform is re-applied only if the offset moved and
            // updateBillboard added the Icon type.
            if (updateTypes.contains(CMIHologramUpdateType.Icon)) {
                modifyIcon(batch, getData(player));
                display.update(player);
            }
        }
    }

    /**
     * The icon billboard falls back to the hologram billboard when none is set, and the item is
     * always rendered with the FIXED transform.
     */
    private void modifyIcon(CMIHologramBatchGroup batch, CMIHologramUserData_v2 data) {
        CMIItemDisplay display = (CMIItemDisplay) batch.getDisplay();
        display.setScale(getIconScale(data));

        CMIBillboard billboard = getIconSettings().getBillboard();
        if (billboard == null) {
            billboard = getSettings().getBillboard();
        }

        display.setBillboard(billboard.getBillboard());
        display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);

        // Handling pitching and yawing icons
        float pitch = 0;
        float yaw = 0;
        if (getSettings().getBillboard().isCanPitch() || billboard.isCanYaw()) {
            pitch = getIconSettings().getPitch() + getSettings().getPitch();

            // The summed pitch is folded into -90..90. For example, 120 becomes 60 and -100
            // becomes -80. Yaw stays 0.
            if (pitch > 90) {
                pitch = 180 - pitch;
            } else if (pitch < -90) {
                pitch = -180 - pitch;
            }

            // When the icon billboard can pitch on its own, the pitch is reset to 0 before facing
            // is set.
            if (billboard.isCanPitch()) {
                pitch = 0;
            }
            display.setFacing(pitch, yaw);
        }

        display.setRange(getSettings().getVisibilityRange());
        // This offset has no fade scaling, unlike the one set by updateIconScale.
        display.setOffset(getFinalIconOffset(batch.getOffset()));
    }

    /**
     * The display is placed at the hologram location shifted vertically by pos, which is negative
     * in down order.
     */
    private CMITextDisplay createDisplay(CMIHologramUserData_v2 userData, List<String> linePortions, double pos, boolean front) {
        CMILocation location = getLocationWithPitchYaw().clone().add(0D, pos, 0D);
        CMITextDisplay display = new CMITextDisplay(location);

        if (CMIComponentBase.isValidVersion()) {
            display.setText(createComponent(linePortions));
        } else {
            display.setText(linePortions);
        }

        updateDisplaySettings(userData, display, front);

        return display;
    }

    /**
     * Nothing is applied when the display or its entity is missing.
     */
    private void updateDisplaySettings(CMIHologramUserData_v2 userData, CMITextDisplay display, boolean front) {
        if (display == null || display.getDisplay() == null)
            return;

        display.setShadowed(getTextSettings().isShadowed());
        display.setLineWidth(getTextSettings().getLineWidth());
        display.setBillboard(getSettings().getBillboard().getBillboard());
        display.setAligment(getTextSettings().getTextAlignment().getTextAlignment());
        display.setRange(getSettings().getVisibilityRange());

        // Brightness is set only if at least one level is above -1.
        if (getSettings().getSkyLevel() > -1 || getSettings().getBlockLevel() > -1) {
            display.setBrightness(getSettings().getSkyLevel(), getSettings().getBlockLevel());
        }

        if (getTextSettings().isSeeThrough()) {
            display.setSeeThrough(true);
        }

        display.setFacing(getSettings().getPitch(), getSettings().getYaw());

        CMIVector3D offset = getSettings().getCenterOffset();
        Transformation trans = display.getTransformation();
        // The back side is rotated 180° around Y, moved 0.02 on X and pushed behind the board by
        // half its extra Z plus 0.001. The front is pushed forward by the same amount, so each
        // text sits just past a board face. For example, an extra Z of 0.1 gives ±0.051.
        if (getSettings().getBillboard().isCanHaveBackSide() && !front) {
            trans.getLeftRotation().set(new AxisAngle4f((float) Math.toRadians(180), 0, 1, 0));
            offset = offset.plus(0.02F, 0D, -(float) (getBoardSettings().getExtraDimensions().getZ() / 2D + 0.001F));
        } else {
            offset = offset.plus(0D, 0D, (float) (getBoardSettings().getExtraDimensions().getZ() / 2D + 0.001F));
        }

        // During a fade the whole offset is scaled, so the text contracts toward the centre offset
        // together with its size.
        if (userData.isFadeAnimationActive()) {
            offset = offset.multiply((float) userData.getAnimationCurrentValue(CMIHologramAnimationType.Scale));
        }

        trans.getTranslation().set((float) offset.getX(), (float) offset.getY(), (float) offset.getZ());
        display.setTransformation(trans);

        updateTextAnimation(userData, display);
    }

    private CMIBlockDisplay createBoard(CMIHologramUserData_v2 userData, double pos, CMIHologramPage_v2 pageData) {
        CMILocation location = getLocationWithPitchYaw().clone().add(0D, pos, 0D);
        CMIBlockDisplay display = new CMIBlockDisplay(location);
        // The board's block comes from the configured material's block data.
        display.setBlockData(getBoardSettings().getMaterial().getMaterial().createBlockData());
        updateDisplayBoard(userData, display, pageData);
        return display;
    }

    private void updateDisplayBoard(CMIHologramUserData_v2 userData, CMIBlockDisplay display, CMIHologramPage_v2 pageData) {
        if (display == null || display.getDisplay() == null || pageData == null)
            return;

        display.setBillboard(getSettings().getBillboard().getBillboard());
        display.setRange(getSettings().getVisibilityRange());
        display.setBrightness(getSettings().getSkyLevel(), getSettings().getBlockLevel());
        // Facing is set only for the FIXED billboard.
        if (getSettings().getBillboard().equals(CMIBillboard.FIXED)) {
            display.setFacing(getSettings().getPitch(), getSettings().getYaw());
        }
        display.setDepth(getBoardSettings().getDepth());

        display.setWidth(getBoardWidth(userData, pageData));
        display.setHeight(getBoardHeight(userData, pageData));

        setBoardCenter(userData, display, pageData);
    }

    private double getBoardWidth(CMIHologramUserData_v2 userData, CMIHologramPage_v2 pageData) {
        // The width is page width / 74 × 2, plus the extra width, times the text X scale. For
        // example, a width of 148, an extra width of 0.2 and a scale of 1 give 4.2.
        double w = (pageData.getWidth() / 74D * 2D + getBoardSettings().getExtraWidth()) * getTextSettings().getScale().getX();
        if (userData.isFadeAnimationActive()) {
            w *= (float) userData.getAnimationCurrentValue(CMIHologramAnimationType.Scale);
        }
        return w;
    }

    /**
     * Currently does nothing.
     * @param display
     * @param pitch
     * @param yaw
     * @param roll
     */
    private void rotateBlockDisplay(CMIBlockDisplay display, float pitch, float yaw, float roll) {
    }

    private double getBoardHeight(CMIHologramUserData_v2 userData, CMIHologramPage_v2 pageData) {
        // The page height set in updateBillboard plus the extra height gives the board height,
        // which is scaled during a fade.
        double h = pageData.getHeight() + getBoardSettings().getExtraHeight();
        if (userData.isFadeAnimationActive()) {
            h *= (float) userData.getAnimationCurrentValue(CMIHologramAnimationType.Scale);
        }
        return h;
    }

    private void setBoardCenter(CMIHologramUserData_v2 userData, CMIBlockDisplay display, CMIHologramPage_v2 pageData) {
        Transformation trans = display.getTransformation();
        // Because the board is rotated 180° around Y, its X translation is moved by half its
        // width. Y is lowered by half the extra height, and Z is set to half the depth. For
        // example, width 4.2, extra height 0.4 and depth 0.1 give (2.11, -0.2, 0.05) before the
        // other offsets and the Y text scale are applied.
        trans.getLeftRotation().set(new AxisAngle4f((float) Math.toRadians(180), 0, 1, 0));

        CMIVector3D center = getSettings().getCenterOffset().plus(0.01f + (float) (getBoardWidth(userData, pageData) / 2D),
                -(getBoardSettings().getExtraHeight() / 2D), (float) (getBoardSettings().getDepth() / 2D)).plus(getBoardSettings().getOffset());
        center = center.multiply(new CMIVector3D(1, getTextSettings().getScale().getY(), 1));

        if (userData.isFadeAnimationActive()) {
            center = center.multiply((float) userData.getAnimationCurrentValue(CMIHologramAnimationType.Scale));
        }

        trans.getTranslation().set((float) center.getX(), (float) center.getY(), (float) center.getZ());
        display.setTransformation(trans);
    }

    /**
     * Background, width, height and opacity all come from the fade-aware getters below.
     */
    private void updateTextAnimation(CMIHologramUserData_v2 userData, CMITextDisplay display) {
        display.setBackgroundColor(getTextBackground(userData));
        display.setWidth(getTextWidth(userData));
        display.setHeight(getTextHeight(userData));
        display.setTextOpacity(getTextAlpha(userData));
    }

    private Color getTextBackground(CMIHologramUserData_v2 userData) {
        if (userData.isFadeAnimationActive()) {
            // During a fade, the background alpha is the Scale value times the configured alpha,
            // truncated. For example, 0.5 × 128 gives 64.
            return CMIHologramAnimation.applyAlpha(getTextSettings().getBackgroundColor().getRGBColor(),
                    (int) (((float) userData.getAnimationCurrentValue(CMIHologramAnimationType.Scale)) * getTextSettings().getBackgroundAlpha()));
        } else {
            return getTextSettings().getBackgroundColor().getRGBColor().setAlpha(getTextSettings().getBackgroundAlpha());
        }
    }

    private byte getTextAlpha(CMIHologramUserData_v2 userData) {
        double x = getTextSettings().getTextAlpha();

        if (userData.isFadeAnimationActive()) {
            x *= (float) userData.getAnimationCurrentValue(CMIHologramAnimationType.Scale);
        }
        // The cast keeps the low 8 bits of the truncated value, so an alpha of 200 is stored as
        // the signed byte -56.
        return (byte) x;
    }

    private double getTextWidth(CMIHologramUserData_v2 userData) {
        double x = getTextSettings().getScale().getX();

        if (userData.isFadeAnimationActive()) {
            x *= (float) userData.getAnimationCurrentValue(CMIHologramAnimationType.Scale);
        }
        return x;
    }

    private double getTextHeight(CMIHologramUserData_v2 userData) {
        double y = getTextSettings().getScale().getY();

        if (userData.isFadeAnimationActive()) {
            y *= (float) userData.getAnimationCurrentValue(CMIHologramAnimationType.Scale);
        }
        return y;
    }

    private void updateIconScale(CMIHologramUserData_v2 userData, CMIHologramBatchGroup batch) {
        CMIHologramLineIcon_v2 icon = (CMIHologramLineIcon_v2) batch.getLine();
        CMIItemDisplay display = (CMIItemDisplay) batch.getDisplay();
        if (display == null || display.getDisplay() == null)
            return;

        display.setScale(getIconScale(userData));
        display.setOffset(getIconOffset(batch.getOffset(), userData));
        display.setFacing(getIconSettings().getDirection());
    }

    /**
     * The icon scale is half the configured icon scale, with X and Y also multiplied by the text
     * scale. For example, an icon scale of 1 and a text scale of (2, 1) give (1, 0.5, 0.5).
     */
    private CMIVector3D getIconScale(CMIHologramUserData_v2 userData) {
        CMIVector3D scale = getIconSettings().getScale().multiply(0.5D);
        scale.setX(scale.getX() * getTextSettings().getScale().getX());
        scale.setY(scale.getY() * getTextSettings().getScale().getY());

        if (userData.isFadeAnimationActive()) {
            scale = scale.multiply((float) userData.getAnimationCurrentValue(CMIHologramAnimationType.Scale));
        }
        return scale;
    }

    /**
     * This is the fade-scaled form of getFinalIconOffset, used by updateIconScale on every frame.
     */
    private CMIVector3D getIconOffset(CMIVector3D offset, CMIHologramUserData_v2 userData) {

        CMIVector3D finalPos = getFinalIconOffset(offset);

        if (userData.isFadeAnimationActive()) {
            finalPos = finalPos.multiply((float) userData.getAnimationCurrentValue(CMIHologramAnimationType.Scale));
        }
        return finalPos;
    }

    /**
     * The line's offset is added to the centre offset, the icon offset and half the board depth on
     * Z. It is then nudged +0.01 on X and -0.025 on Y.
     */
    private CMIVector3D getFinalIconOffset(CMIVector3D offset) {
        CMIVector3D base = getIconSettings().getOffset();

        CMIVector3D loc = getSettings().getCenterOffset().plus(base).plus(0D, 0D, getBoardSettings().getDepth() / 2D);
        return offset.plus(loc.getX() + 0.01F, loc.getY() - 0.025F, loc.getZ());
    }

    /**
     * Each string becomes one text component at an increasing index, so the row order is
     * preserved.
     */
    private static CMIComponentBase createComponent(List<String> lines) {

        CMIComponentBase builder = CMIComponentBase.builder();
        int i = 0;
        for (String line : lines) {

            builder.add(i++, new CMIComponentText(line));

        }
        return builder;
    }
}
