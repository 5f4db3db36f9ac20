/*
 * Renders a hologram to single players with text and item display entities. updateBillboard is the
 * entry point for each player: it turns the player's current page into output rows from text, icon
 * and image lines, and keeps that player's batch of displays in step with them. Displays the batch
 * lacks are created on the location scheduler through futures. Placeholders are stored first so
 * that a repeated call does not create them twice. When new displays appear, a fade-in animation
 * calls updateBatch on each running tick, and a Hide update runs a fade-out that drops the player
 * from the cache when it finishes.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Components.CMIComponentBase;
import com.Quarilor.CMI.Components.CMIComponentText;
import com.Quarilor.CMI.Modules.Display.CMIBillboard;
import com.Quarilor.CMI.Modules.Display.CMIDisplay;
import com.Quarilor.CMI.Modules.Display.CMIItemDisplay;
import com.Quarilor.CMI.Modules.Display.CMITextDisplay;
import com.Quarilor.CMI.Modules.Holograms.Animations.CMIHologramAnimation;
import com.Quarilor.CMI.Modules.Holograms.Animations.CMIHologramAnimationType;
import com.Quarilor.CMI.Modules.Portals.CMIPlaneIntersection;
import com.Quarilor.CMI.Modules.Portals.CMIVector3D;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.Items.CMIAsyncHead;
import net.Quarilor.CMILib.Logs.CMIDebug;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Constructors only set the inherited location and optional name; everything drawn for a player is
 * kept in that player's CMIHologramUserData_v2 batch.
 */
public class CMIHologramDisplay extends CMIHologramBase_v2 {

    public CMIHologramDisplay(Location loc) {
        this(new CMILocation(loc));
    }

    public CMIHologramDisplay(CMILocation loc) {
        this.loc = loc;
    }

    public CMIHologramDisplay(String name, Location loc) {
        this(name, new CMILocation(loc));
    }

    public CMIHologramDisplay(String name, CMILocation loc) {
        this.loc = loc;
        this.name = name;
    }

    @Override
    protected void updateBillboard(UUID uuid, Set<CMIHologramUpdateType> updateTypes) {
        if (updateTypes.contains(CMIHologramUpdateType.Hide)) {
            CMIHologramUserData_v2 data = getData(uuid);
            if (data != null) {
                // The fade-out starts from the configured height scale and from the alphas scaled
                // to 0..1, so a background alpha of 255 becomes 1.0.
                data.initializeFadeOutAnimation(getTextSettings().getScaleH(), getTextSettings().getBackgroundAlpha() / 255D, getTextSettings().getTextAlpha() / 255D);
                data.startFadeAnimation(this, uuid, cycle -> {
                    switch (cycle) {
                    case Finished:
                        removeFromCache(uuid);
                        break;
                    case Running:
                        // Running has no break and falls into default, which only breaks. Each
                        // running tick resends the animated values to the player's displays.
                        updateBatch(data, Bukkit.getPlayer(uuid));
                    default:
                        break;
                    }
                });
            }
            // A hovered line of -1 never equals a text row index, which starts at 1, so no hover
            // text is rendered after hiding.
            if (data != null)
                data.getHoveringData().setHoveringLine(-1);
            return;
        }

        if (getLocation().getWorld() == null)
            return;
        Player player = Bukkit.getPlayer(uuid);

        // A player who is gone has their data removed instead of being rendered.
        if (player == null || !player.isOnline()) {
            removeData(uuid);
            return;
        }

        CMIHologramUserData_v2 data = getData(uuid);

        List<CMIHologramLine_v2> lines = getLinesByPlayerPage(uuid);
        if (lines.isEmpty())
            return;

        int page = data.getPage();

        List<CMIHologramLine_v2> orderLines = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            // Null lines become empty text lines so each slot keeps its position. The bounds test
            // always holds inside this loop.
            orderLines.add(lines.size() - 1 >= i && i >= 0 ? lines.get(i) == null ? new CMIHologramLine_v2(getTextSettings(), "") : lines.get(i) : new CMIHologramLine_v2(getTextSettings(), ""));
        }
        // The auto page line is appended last, so it counts toward the line count and takes the
        // last slot number.
        if (isAutoPagination())
            orderLines.add(getAutoPageLine());

        if (getPlayersFromVisibilityRange().isEmpty() && getPlayersFromUpdateRange().isEmpty())
            return;

        CMIHologramPage_v2 p = getPages().get(page);
        if (p == null)
            return;

        List<String> output = new ArrayList<>();
        CMIHologramBatch_v2 batch = data.getHologramBatch();

        // This count is used below for icon offsets, for pruning icons past the end and for the
        // page height.
        p.setLineCount(orderLines.size());

        // Players outside the visibility range are hidden before any display is created for them.
        if (!getPlayersFromVisibilityRange().contains(uuid)) {
            hide(uuid);
            return;
        }

        List<CompletableFuture<?>> futures = new ArrayList<>();

        // i numbers lines from 1 and keys the batch icons. textIndex counts output rows, so an
        // image of three rows moves textIndex by three but i by one.
        int textIndex = 0;
        int i = 0;
        for (CMIHologramLine_v2 line : orderLines) {
            ++i;
            switch (line.getType()) {
            case icon:
                CMIHologramLineIcon_v2 iconData = ((CMIHologramLineIcon_v2) line.getLinePortions().get(0).getBaseLineData());
                if (batch.getIcon(i) != null) {
                    CMIVector3D off = getIconPositionOffset(i, p.getLineCount());
                    CMIHologramBatchGroup og = batch.getIcon(i);
                    CMIVector3D oldOff = og.getOffset();

                    // An icon whose slot offset changed adds Item to updateTypes, so
                    // updateItemDisplay reapplies offset and scale even when the item itself is
                    // the same.
                    if (off.getX() != oldOff.getX() || off.getY() != oldOff.getY() || off.getZ() != oldOff.getZ()) {
                        og.setOffset(off);
                        updateTypes.add(CMIHologramUpdateType.Item);
                    }

                    updateItemDisplay(og, player, updateTypes);
                    // An icon group that was disabled while its slot held text is shown again once
                    // it has a display.
                    if (!batch.getIcon(i).isEnabled() && og.getDisplay() != null) {
                        batch.getIcon(i).getDisplay().show(player);
                        batch.getIcon(i).setEnabled(true);
                    }
                } else {
                    iconData.setOffset(getIconPositionOffset(i, p.getLineCount()));

                    CompletableFuture<CMIItemDisplay> future = createIcon(player);
                    futures.add(future);

                    int finalIconIndex = i;
                    if (batch.getIcon(finalIconIndex) == null) {
                        // A group with no display is stored at once so the next update sees the
                        // slot as filled and does not start a second creation. The finished future
                        // then replaces it with the real display.
                        batch.addIcon(finalIconIndex, new CMIHologramBatchGroup(null, iconData));
                        future.thenAccept(itemDisplay -> {
                            CMIHologramBatchGroup iconGroup = new CMIHologramBatchGroup(itemDisplay, iconData);
                            batch.addIcon(finalIconIndex, iconGroup);
                            updateItemDisplay(iconGroup, player, updateTypes);
                        });
                    }
                }
                // Each icon takes one output row so that the text below stays aligned. The row is
                // a space when no row came before it, and empty otherwise.
                output.add(textIndex == 0 ? " " : "");
                textIndex++;
                break;
            case text:
                textIndex++;

                // This is compared with textIndex after the increment, so the hovered line means
                // the 1-based output row.
                int hoverII = data.getHoveringData().getHoveringLine();
                StringBuilder b = new StringBuilder();

                for (CMIHologramLinePortion portion : line.getLinePortions()) {
                    // Only static text portions are rendered; any other portion is logged and
                    // skipped.
                    if (!(portion.getBaseLineData() instanceof CMIHologramLineStaticText_v2)) {
                        CMIDebug.c("Fail to recognize line portion: ", portion.getBaseLineData().getOriginalText());
                        continue;
                    }
                    CMIHologramLineStaticText_v2 ls = (CMIHologramLineStaticText_v2) portion.getBaseLineData();

                    if (hoverII == textIndex && portion.getHoverLineData() != null) {
                        if (hoverII == textIndex)
                            b.append(portion.getHoverLineData().getLineOutput(player));
                    } else
                        b.append(ls.getLineOutput(player));
                }

                // Placeholders are resolved for this player, and an empty row becomes a single
                // space.
                output.add(CMI.getInstance().getPlaceholderAPIManager().updatePlaceHolders(player, b.toString().isEmpty() ? " " : b.toString()));

                // If this slot held an icon before, its item display is destroyed and the group is
                // disabled. The group is kept, so a later switch back to an icon re-enables it.
                CMIHologramBatchGroup group = batch.getIcon(i);

                if (group != null) {
                    if (group.getDisplay() != null)
                        group.getDisplay().destroy(player);
                    group.setEnabled(false);
                }
                break;

            case image:
                CMIHologramLineImage_v2 image = (CMIHologramLineImage_v2) line.getLinePortions().get(0).getBaseLineData();
                List<String> ii = image.getImage();
                if (ii != null) {
                    output.addAll(ii);
                    textIndex += ii.size();
                }
                break;
            default:
                break;
            }
        }

        // Icons keyed past the line count belong to lines that no longer exist. With 3 lines, an
        // icon at key 4 is destroyed for the player and disabled.
        for (Map.Entry<Integer, CMIHologramBatchGroup> a : batch.getIcons().entrySet()) {
            if (a.getKey() > p.getLineCount() && a.getValue().getDisplay() != null) {
                a.getValue().getDisplay().destroy(player);
                a.getValue().setEnabled(false);
            }
        }

        if (output.isEmpty() || (!getPlayersFromVisibilityRange().contains(player.getUniqueId()) && !getPlayersFromUpdateRange().contains(player.getUniqueId())))
            return;

        double yOffset = 0;
        // In down order the text display is lowered by the full text height. For example, 4 rows
        // at line height 0.25 place it 1.0 below the location.
        if (getTextSettings().isDownOrder())
            yOffset = output.size() * getTextSettings().getLineHeight();

        double finalYOffset = yOffset;

        // Slot 1 holds the front text display. Slot 2 holds the back one, used only for
        // double-sided FIXED billboards. Location-less placeholders fill the slots until the
        // scheduled task stores the real displays.
        if (batch.getDisplay(1) == null) {
            batch.addDisplay(1, new CMITextDisplay(null));

            if (getTextSettings().isDoubleSided() && getTextSettings().getBillboard().equals(CMIBillboard.FIXED))
                batch.addDisplay(2, new CMITextDisplay(null));

            CompletableFuture<Void> future = CMIScheduler.runAtLocation(CMI.getInstance(), getLocation(), () -> {
                batch.addDisplay(1, createDisplay(data, output, -finalYOffset, true));
                if (getTextSettings().isDoubleSided() && getTextSettings().getBillboard().equals(CMIBillboard.FIXED))
                    batch.addDisplay(2, createDisplay(data, output, -finalYOffset, false));
            });
            futures.add(future);
        }

        // A location update moves every text and icon display to a copy of the hologram location.
        if (updateTypes.contains(CMIHologramUpdateType.Location)) {
            for (CMIDisplay display : batch.getDisplays().values())
                display.setLocation(getLocation().clone());
            for (CMIHologramBatchGroup g : batch.getIcons().values())
                if (g.getDisplay() != null)
                    g.getDisplay().setLocation(getLocation().clone());
        }

        p.setHeight(p.getLineCount() * getTextSettings().getLineHeight());

        // Futures exist only when this call started creating a display, so this branch is the
        // first show. A fade-in starts, and all displays are configured and shown once every
        // creation has finished.
        if (!futures.isEmpty()) {

            CompletableFuture<Void> combinedFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0]));

            data.initializeFadeInAnimation(getTextSettings().getScaleH(), getTextSettings().getBackgroundAlpha() / 255D, getTextSettings().getTextAlpha() / 255D);
            data.startFadeAnimation(this, uuid, c -> {
                switch (c) {
                case Running:
                    updateBatch(data, player);
                default:
                    break;
                }
            });

            combinedFuture.thenRun(() -> {
                // Only text displays are counted, so the first of them gets the front facing.
                int displayIndex = 0;
                for (CMIDisplay display : batch.getDisplays().values())
                    if (display instanceof CMITextDisplay) {
                        displayIndex++;
                        updateDisplaySettings(data, (CMITextDisplay) display, displayIndex == 1);
                        display.show(player);
                    }
                for (CMIHologramBatchGroup g : batch.getIcons().values()) {
                    if (g.getDisplay() == null)
                        continue;
                    updateIconScale(data, g);
                    g.getDisplay().show(player);
                }
            });
        } else {
            // Existing text displays receive the new text on every call. Their other settings are
            // reapplied only on a Billboard update.
            int displayIndex = 0;
            for (CMIDisplay display : batch.getDisplays().values()) {
                if (!(display instanceof CMITextDisplay))
                    continue;
                displayIndex++;
                if (CMIComponentBase.isValidVersion())
                    ((CMITextDisplay) display).setText(createComponent(output));
                else
                    ((CMITextDisplay) display).setText(output);

                // A second display that remains after the billboard stopped being FIXED is
                // destroyed for this player and not updated.
                if (displayIndex > 1 && !getTextSettings().getBillboard().equals(CMIBillboard.FIXED)) {
                    display.destroy(player);
                    continue;
                }
                if (updateTypes.contains(CMIHologramUpdateType.Billboard))
                    updateDisplaySettings(data, (CMITextDisplay) display, displayIndex == 1);

                display.update(player);
            }

            for (CMIHologramBatchGroup g : batch.getIcons().values()) {
                if (!updateTypes.contains(CMIHologramUpdateType.Billboard) || g.getDisplay() == null)
                    continue;
                updateIconScale(data, g);
                g.getDisplay().update(player);
            }
        }
        data.setHologramBatch(batch);
    }

    /**
     * Reapplies display settings and icon scale to every existing display and sends the updates to
     * the player. The fade animations call this on each running tick, so the animated scale and
     * opacity reach the client.
     */
    private void updateBatch(CMIHologramUserData_v2 data, Player player) {
        int displayIndex = 0;
        CMIHologramBatch_v2 batch = data.getHologramBatch();

        for (CMIDisplay display : batch.getDisplays().values()) {
            if (!(display instanceof CMITextDisplay))
                continue;
            displayIndex++;
            updateDisplaySettings(data, (CMITextDisplay) display, displayIndex == 1);

            display.update(player);
        }
        for (CMIHologramBatchGroup g : batch.getIcons().values()) {
            if (g.getDisplay() == null)
                continue;
            updateIconScale(data, g);
            g.getDisplay().update(player);
        }

    }

    /**
     * Builds an item display at the hologram location with pitch and yaw set to zero, on the
     * location's scheduler. The future completes with it only if the player is still in visibility
     * range, and completes exceptionally if construction throws.
     */
    private CompletableFuture<CMIItemDisplay> createIcon(Player player) {
        CompletableFuture<CMIItemDisplay> future = new CompletableFuture<>();

        CMIScheduler.runAtLocation(CMI.getInstance(), getLocation(), () -> {
            try {
                Location centralLoc = getLocation().clone();
                centralLoc.setPitch(0);
                centralLoc.setYaw(0);

                CMIItemDisplay item = new CMIItemDisplay(centralLoc);

                if (!getPlayersFromVisibilityRange().contains(player.getUniqueId()))
                    return;

                future.complete(item);
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });

        return future;
    }

    private CMIVector3D getIconPositionOffset(int line, int lineCount) {
        double down = getTextSettings().isDownOrder() ? -(line * getTextSettings().getLineHeight()) + (getTextSettings().getLineHeight() / 1.8)
            : ((lineCount - line) * getTextSettings().getLineHeight()) + (getTextSettings().getLineHeight() / 1.8);

        CMIVector3D off = new CMIVector3D(0, down, 0);

        // A pitched FIXED billboard tilts the text plane, so the vertical offset is rotated by yaw
        // and pitch to keep the icon on that plane.
        if (getTextSettings().getPitch() != 0 && getTextSettings().getBillboard().equals(CMIBillboard.FIXED)) {
            if (getTextSettings().isDownOrder()) {
                off = CMIPlaneIntersection.rotateAroundCenter(0, down + (getTextSettings().getLineHeight() / 1.2), Math.toRadians(getTextSettings().getYaw()), Math.toRadians(getTextSettings().getPitch()));

                double yLift = 0;
                if (getTextSettings().isDownOrder())
                    yLift = lineCount * getTextSettings().getLineHeight();

                // In down order the rotated point is dropped by the full text height, lineCount ×
                // line height, to match the lowered text display.
                off.setY(off.getY() - yLift);
            } else {
                // Up order rotates with the pitch negated and then flips Y.
                off = CMIPlaneIntersection.rotateAroundCenter(0, down, Math.toRadians(getTextSettings().getYaw()), Math.toRadians(-getTextSettings().getPitch()));
                off.setY(-off.getY());
            }
        }
        return off;
    }

    /**
     * Sets or refreshes the item shown by an icon group. A group that still has a placeholder
     * without a display is skipped.
     */
    private void updateItemDisplay(CMIHologramBatchGroup group, Player player, Set<CMIHologramUpdateType> updateTypes) {
        final CMIHologramLineIcon_v2 iconData = (CMIHologramLineIcon_v2) group.getLine();
        final CMIItemDisplay display = (CMIItemDisplay) group.getDisplay();

        if (display == null)
            return;

        // Head items can resolve later. When they do, the callback stores the final item on both
        // the line and the display and resends it.
        CMIAsyncHead head = new CMIAsyncHead() {
            @Override
            public void afterAsyncUpdate(ItemStack outputIcon) {
                iconData.setIcon(outputIcon);
                display.setItemStack(outputIcon);
                display.update(player);
            }
        };

        head.setForce(true);

        ItemStack icon = iconData.getIcon(player, head);

        if (icon != null) {
            ItemStack oldIcon = display.getItemStack();
            // The same item already shown needs no new spawn. Its transform is reapplied only when
            // the offset changed this call.
            if (display.getItemStack() != null && oldIcon.equals(icon)) {
                if (updateTypes.contains(CMIHologramUpdateType.Item)) {
                    modifyIcon(group);
                    display.update(player);
                }
                return;
            }

            display.setItemStack(icon);
            modifyIcon(group);
            // On Folia the choice between update and show runs on the location's scheduler.
            // Elsewhere only the show is scheduled.
            if (Version.isFolia())
                CMIScheduler.runAtLocation(CMI.getInstance(), display.getLocation(), () -> {
                    if (oldIcon != null && !oldIcon.getType().isAir() && oldIcon.equals(icon))
                        display.update(player);
                    else {
                        if (!getPlayersFromVisibilityRange().contains(player.getUniqueId()))
                            return;
                        display.show(player);
                    }
                });
            else {
                if (oldIcon != null && !oldIcon.getType().isAir() && oldIcon.equals(icon))
                    display.update(player);
                else
                    CMIScheduler.runAtLocation(CMI.getInstance(), display.getLocation(), () -> {
                        if (!getPlayersFromVisibilityRange().contains(player.getUniqueId()))
                            return;
                        display.show(player);
                    });
            }
        } else {
            // No icon for this player clears the item but still shows the display, if the player
            // is in range.
            display.setItemStack((ItemStack) null);
            CMIScheduler.runAtLocation(CMI.getInstance(), display.getLocation(), () -> {
                if (!getPlayersFromVisibilityRange().contains(player.getUniqueId()))
                    return;
                display.show(player);
            });
        }
    }

    /**
     * Sizes the icon at 0.45 × icon scale × height scale, so icon scale 2 and height 1 give 0.9,
     * and fixes its transform, billboard and offset.
     */
    private void modifyIcon(CMIHologramBatchGroup group) {
        CMIItemDisplay display = (CMIItemDisplay) group.getDisplay();
        display.setScale(0.45 * getTextSettings().getIconScale() * getTextSettings().getScaleH());
        display.setBillboard(getTextSettings().getIconBillboard().getBillboard());

        CMIDebug.d("Set icon billboard", getTextSettings().getIconBillboard().getBillboard());
        CMIDebug.d("Set icon direction", getTextSettings().getIconPitch() + getTextSettings().getPitch(), getTextSettings().getIconYaw() + getTextSettings().getYaw());

        display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
        // Under a FIXED text billboard, the icon's facing adds its own pitch and yaw to the
        // text's, so icon pitch 10 on text pitch 20 faces 30.
        if (getTextSettings().getBillboard().equals(CMIBillboard.FIXED))
            display.setFacing(getTextSettings().getIconPitch() + getTextSettings().getPitch(), getTextSettings().getIconYaw() + getTextSettings().getYaw());

        display.setRange(getShowRange());
        display.setOffset(getFinalIconOffset(group.getOffset()));

    }

    /**
     * Creates a text display shifted vertically by offsetY. It uses a component when the version
     * supports one and the plain row list otherwise.
     */
    private CMITextDisplay createDisplay(CMIHologramUserData_v2 data, List<String> output, double offsetY, boolean front) {
        CMITextDisplay display = new CMITextDisplay(getLocation().clone().add(0, offsetY, 0));
        if (CMIComponentBase.isValidVersion())
            display.setText(createComponent(output));
        else
            display.setText(output);
        updateDisplaySettings(data, display, front);
        return display;
    }

    /**
     * Copies the shared text settings onto one display. front selects which of the two facings it
     * gets.
     */
    private void updateDisplaySettings(CMIHologramUserData_v2 data, CMITextDisplay display, boolean front) {
        display.setShadowed(getTextSettings().isShadowed());
        display.setLineWidth(getTextSettings().getLineWidth());
        display.setBillboard(getTextSettings().getBillboard().getBillboard());
        display.setAligment(getTextSettings().getTextAlignment().getTextAlignment());
        display.setRange(getShowRange());

        // Brightness is applied only when the sky level or the block level is above -1.
        if (getTextSettings().getSkyLevel() > -1 || getTextSettings().getBlockLevel() > -1)
            display.setBrightness(getTextSettings().getSkyLevel(), getTextSettings().getBlockLevel());
        if (getTextSettings().isSeeThrough())
            display.setSeeThrough(true);
        // The back display faces the other way: pitch negated and yaw turned by 180 modulo 360, so
        // yaw 270 gives 90.
        if (getTextSettings().getBillboard().equals(CMIBillboard.FIXED)) {
            if (front)
                display.setFacing(getTextSettings().getPitch(), getTextSettings().getYaw());
            else
                display.setFacing(-getTextSettings().getPitch(), (getTextSettings().getYaw() + 180) % 360);
        }

        updateAnimation(data, display);
    }

    /**
     * During a fade, the size and both alphas follow the animation values. Otherwise they are set
     * to the configured values.
     */
    private void updateAnimation(CMIHologramUserData_v2 data, CMITextDisplay display) {
        if (data.isFadeAnimationActive()) {
            float scale = (float) data.getAnimationCurrentValue(CMIHologramAnimationType.Scale);
            // The background alpha is scaled by the animated scale, so alpha 200 at scale 0.5
            // becomes 100.
            display.setBackgroundColor(CMIHologramAnimation.applyAlpha(getTextSettings().getBackgroundColor().getRGBColor(), (int) (scale * getTextSettings().getBackgroundAlpha())));
            display.setTextOpacity((byte) (data.getAnimationCurrentValue(CMIHologramAnimationType.TextOpacity) * 255));
            display.setWidth(scale * getTextSettings().getScaleW());
            display.setHeight(scale * getTextSettings().getScaleH());
            return;
        }
        display.setBackgroundColor(getTextSettings().getBackgroundColor().getRGBColor().setAlpha(getTextSettings().getBackgroundAlpha()));
        display.setWidth(getTextSettings().getScaleW());
        display.setHeight(getTextSettings().getScaleH());

        display.setTextOpacity((byte) getTextSettings().getTextAlpha());
    }

    /**
     * Resizes an icon at 0.5 × icon scale × height scale, further multiplied by the animated scale
     * during a fade.
     */
    private void updateIconScale(CMIHologramUserData_v2 data, CMIHologramBatchGroup group) {
        CMIHologramLineIcon_v2 iconData = (CMIHologramLineIcon_v2) group.getLine();
        CMIItemDisplay display = (CMIItemDisplay) group.getDisplay();

        if (data.isFadeAnimationActive()) {
            float scale = (float) data.getAnimationCurrentValue(CMIHologramAnimationType.Scale);
            display.setScale(0.5 * getTextSettings().getIconScale() * getTextSettings().getScaleH() * scale);
            // The offset is multiplied by the same scale so the icon draws in toward the display
            // location as it shrinks.
            display.setOffset(getFinalIconOffset(iconData.getOffset()).times(scale));
            return;
        }
        display.setScale(0.5 * getTextSettings().getIconScale() * getTextSettings().getScaleH());
        display.setOffset(getFinalIconOffset(iconData.getOffset()));
    }

    /**
     * Adds the configured X shift and 0.03 on Z to a slot offset.
     */
    private CMIVector3D getFinalIconOffset(CMIVector3D offset) {
        return offset.plus(getTextSettings().getIconOffsetX(), 0, 0.03F);
    }

    /**
     * Builds one component holding a text part per output row, added at positions 0, 1, 2 and so
     * on in row order.
     */
    private static CMIComponentBase createComponent(List<String> texts) {
        CMIComponentBase holder = CMIComponentBase.builder(true);
        int index = 0;
        for (String text : texts) {
            holder.add(index, new CMIComponentText(text));
            index++;
        }
        return holder;
    }

}
