/*
 * Works out, per player, where their line of sight meets a hologram, and turns that into a hovered
 * line number and a horizontal hover fraction. checkHoverPosition filters by enabled state, update
 * range and rough view direction. It then builds a plane sized from the page's width and line
 * count and hands it to an async plane intersection. The continuation updates the shared
 * per-player hover data and the global aim record, fires start and stop hover events, and moves a
 * per-player fake interaction entity to the aim point. getLocation supplies rotating border
 * positions for the hover particle effect.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Display.CMIInteractionEntity;
import com.Quarilor.CMI.Modules.Packets.FakeInfo;
import com.Quarilor.CMI.Modules.Packets.PacketHandler;
import com.Quarilor.CMI.commands.list.util;
import com.Quarilor.CMI.utils.CMIThread;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.Quarilor.CMILib.ActionBar.CMIActionBar;
import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.Container.CMIPlane;
import net.Quarilor.CMILib.Container.CMIVector2D;
import net.Quarilor.CMILib.Container.CMIVector3D;
import net.Quarilor.CMILib.Effects.CMIEffect;
import net.Quarilor.CMILib.Effects.CMIEffectManager;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Keeps only the hologram reference; all per-player state is read from and written to
 * CMIHologramHoverData and CMIAiming_v2, keyed by the player.
 */
public class CMIHologramHoverModule {

    /**
     * The hologram whose pages, settings and location define the hover plane; it is also the
     * identity compared against the player's current aim.
     */
    private final CMIHologramBase_v2 hologram;

    public CMIHologramHoverModule(CMIHologramBase_v2 hologram) {
        this.hologram = hologram;
    }

    /**
     * Checks if a player is hovering over parts of the hologram.
     * Calculates the hover position and determines which line the player is pointing at.
     */
    public CompletableFuture<Void> checkHoverPosition(UUID uuid) {
        // Delegates with forceHideReposition false, so the range check, update requests and hover
        // events all apply.
        return checkHoverPosition(uuid, false);
    }

    /**
     * forceHideReposition skips the update-range check. It also suppresses update requests, hover
     * events, interaction-entity creation and fake-entity moves, while still recording the hovered
     * line and the aim. The returned future completes once the async intersection chain finishes,
     * or at once on an early exit.
     */
    public CompletableFuture<Void> checkHoverPosition(UUID uuid, boolean forceHideReposition) {

        // On every early exit below this is completed directly; otherwise whenComplete on the
        // intersection chain completes it.
        CompletableFuture<Void> completableFuture = new CompletableFuture<>();

        try {
            Player player = CMIUser.getOnlinePlayer(uuid);
            // A disabled hologram or a player who is unknown or offline ends the check at once,
            // with no state touched.
            if (!hologram.isEnabled() || player == null || !player.isOnline()) {
                completableFuture.complete(null);
                return completableFuture;
            }

            CMIHologramUserData_v2 hologramData = hologram.getData(player);

            // Uses the player's own page number, falling back to page 1 when that page does not
            // exist; if page 1 is missing too, the check ends.
            CMIHologramPage_v2 hPage = hologram.getPage(hologramData.getPage());

            if (hPage == null) {
                hPage = hologram.getPage(1);
            }

            CMIHologramPage_v2 loop = hPage;

            CMIHologramHoverData hologramHoverData = CMIHologramHoverData.getData(player);

            if (loop == null) {
                completableFuture.complete(null);
                return completableFuture;
            }

            hologram.getSettings();
            CMIHologramTextSettings textSettings = hologram.getTextSettings();
            CMIHologramInteraction interactionSettings = hologram.getInteractionSettings();

            boolean displayMode = this.hologram instanceof CMIHologramDisplay;

            // Display holograms use the exact page height; others trim half a line spacing and add
            // the extra height. E.g. height 2.0, spacing 0.3, extra Y 0.1 gives 2.0 - 0.15 + 0.1 =
            // 1.95.
            double hologramSize = displayMode ? loop.getHeight() : loop.getHeight() - (textSettings.getSpacing() / 2D) + interactionSettings.getExtraDimensions().getY();

            Location clone = hologram.getLocation().clone();

            // Outside the update range, a highlighted line triggers an update so the highlight
            // clears. The aim is dropped only when it points at this hologram, so another
            // hologram's aim stays intact.
            if (!forceHideReposition && CMI.getInstance().getUtilManager().getDistance(player.getEyeLocation(), clone) > hologram.getSettings().getUpdateRange()) {
                if (hologramHoverData.getHoveringLine() > 0) {
                    hologram.requestUpdate(uuid);
                }
                CMIAiming_v2 aiming = CMIAiming_v2.getAimAt(player.getUniqueId());
                if (aiming != null && aiming.getAimAt().equals(this.hologram))
                    CMIAiming_v2.removeAimAt(player.getUniqueId());
                completableFuture.complete(null);
                return completableFuture;
            }

            Vector vector = hologram.getCenterVector();

            // A coarse 90 by 90 view test toward the center vector rejects players facing away
            // before the plane math; unlike the range exit, this one leaves the aim record alone.
            if (!CMI.getInstance().getUtilManager().lookingAt(player, vector, 90, 90)) {
                if (hologramHoverData.getHoveringLine() > 0) {
                    hologram.requestUpdate(uuid);
                }
                completableFuture.complete(null);
                return completableFuture;
            }

            boolean downOrder = textSettings.isDownOrder();

            //When placed on negative Y values we are flipping hologram text orientation and should invert status for hover position
            if (clone.getY() < 0) {
                downOrder = !downOrder;
            }

            int lineCount = loop.getLineCount();

            Location toAdd = clone.clone();
            // The non-display anchor sits half a spacing minus 0.05 above the location in down
            // order, or one spacing minus 0.05 below it otherwise; this reads the setting before
            // the negative-Y flip.
            toAdd.add(0D, textSettings.isDownOrder() ? (textSettings.getSpacing() / 2D) - 0.05D : -textSettings.getSpacing() + 0.05D, 0D);

            Vector plPoint = toAdd.toVector();

            // Debug particles show only to the player stored as the hologram test UUID, or to
            // everyone on a test server; the same guard recurs below.
            if (util.hologramTestUuid != null && util.hologramTestUuid.equals(player.getUniqueId()) || Version.isTestServer())
                new CMIEffect(CMIEffectManager.CMIParticle.CRIT).show(player, plPoint.toLocation(player.getWorld()));

            CMIVector3D cOffset = hologram.getSettings().getCenterOffset();

            double heightOffset = interactionSettings.getExtraDimensions().getY();

            double widthOffset = interactionSettings.getExtraDimensions().getX();

            // Display bounds have a half-width of page width / 74 times the X scale, shifted by
            // the extra width and the negated center offset. Vertically they span lineCount line
            // heights plus the extra height, below the origin in down order and above it
            // otherwise. E.g. width 148, scale 1, 3 lines of 0.25, no offsets, normal order: X
            // runs from -2 to 2 and Y from 0 to 0.75.
            CMIVector2D sizeMin = new CMIVector2D(-(loop.getWidth() / 74D) * textSettings.getScale().getX() + widthOffset - cOffset.getX(), (downOrder ? (-((double) lineCount * textSettings.getLineHeight()) + heightOffset) : 0D) - cOffset.getY());

            CMIVector2D sizeMax = new CMIVector2D((loop.getWidth() / 74D) * textSettings.getScale().getX() + widthOffset - cOffset.getX(), (downOrder ? 0D : ((double) lineCount * textSettings.getLineHeight()) + heightOffset) - cOffset.getY());

            // Non-display planes are anchored at plPoint and use hologramSize with the unscaled
            // width, without the center offset.
            CMIPlane plane = displayMode ? new CMIPlane(clone.clone().toVector(), sizeMin, sizeMax)
                    : new CMIPlane(plPoint, new CMIVector2D(-(loop.getWidth() / 74D) + widthOffset, downOrder ? -hologramSize : 0D), new CMIVector2D((loop.getWidth() / 74D) + widthOffset, downOrder ? 0D : hologramSize));

            // The ray starts at the eye position and points along the player's look direction.
            Vector direction = player.getLocation().getDirection().clone();

            Vector player$ = player.getEyeLocation().toVector().clone();

            // The normal starts as the view direction. Display holograms replace it with the
            // billboard plane direction and push the plane center back by half the board depth
            // along it. Other holograms flatten it to horizontal, so their plane stays upright
            // facing the player.
            Vector normal = direction.clone();

            if (displayMode) {
                Vector newNormal = hologram.getSettings().getBillboard().getPlaneDirection(player, hologram.getSettings());
                normal.setX(newNormal.getX());
                normal.setY(newNormal.getY());
                normal.setZ(newNormal.getZ());
                double deptf = hologram.getBoardSettings().getDepth() / 2D;
                plane.setCenter(plane.getCenter().add(normal.clone().normalize().multiply(-deptf)));

                if (util.hologramTestUuid != null && util.hologramTestUuid.equals(player.getUniqueId()) || Version.isTestServer())
                    new CMIEffect(CMIEffectManager.CMIParticle.FLAME).show(player, plane.getCenter().toLocation(player.getWorld()));
            } else
                normal.setY(0);

            // This is the full plane width, used later to scale the horizontal hit into a 0 to 1
            // fraction.
            double width = Math.abs(plane.getSizeMax().getX() - plane.getSizeMin().getX());

            // The continuation runs when this future completes and works only on the values
            // captured here and on the shared hover and aim records.
            CompletableFuture<CMIPlaneIntersection_v2> future = CMIPlaneIntersection_v2.get(direction, player$, normal, plane);

            double full = loop.getHeight();

            // This list is indexed by the hovered line number minus one when the hovered line
            // changes.
            List<CMIHologramLine_v2> cLines = hologram.getAllLines(loop);

            // The outer future completes through whenComplete whether this continuation returns
            // normally or throws.
            future.thenApply((planeIntersection) -> {
                // With no hit, the stop routine runs only if this hologram holds the aim, and a
                // highlighted line is refreshed so it clears.
                if (planeIntersection == null) {
                    int lineIndex = hologramHoverData.getHoveringLine();
                    CMIAiming_v2 aim = CMIAiming_v2.getAimAt(player);
                    if (aim != null && aim.getAimAt().equals(this.hologram)) {
                        callStopHoverEvent(player);
                        CMIAiming_v2.removeAimAt(player);
                    }
                    if (lineIndex > 0) {
                        hologram.requestUpdate(uuid);
                    }
                    return null;
                }

                if (util.hologramTestUuid != null && util.hologramTestUuid.equals(player.getUniqueId()) || Version.isTestServer())
                    new CMIEffect(CMIEffectManager.CMIParticle.DUST).show(player, planeIntersection.getGlobalLoc().toLocation(player.getWorld()));

                // Border particles show only while this hologram is the one recorded as hovered;
                // each getLocation call also advances the shared particle rotation counter.
                if (interactionSettings.isShowHoverParticle() && this.hologram.equals(hologramHoverData.getHoveringHologram())) {
                    List<CMIVector3D> locs = getLocation(player, interactionSettings.getParticleCount(), plane);
                    if (locs != null && !locs.isEmpty()) {
                        if (displayMode) {
                            double offset = textSettings.isDownOrder() ? 0D : full;

                            for (CMIVector3D loca : locs) {
                                // Display particle offsets are negated and lowered by half a line
                                // height relative to the hologram location.
                                Location zero = clone.clone().add(-loca.getX(), -loca.getY() - (textSettings.getLineHeight() / 2D), -loca.getZ());
                                interactionSettings.getHoverEffect().show(player, zero);
                            }
                        } else {
                            for (CMIVector3D loca : locs) {
                                double y = loca.getY();

                                // Non-display particles are raised by half a spacing in down
                                // order, or by the full page height minus one spacing otherwise.
                                double offset = textSettings.isDownOrder() ? (textSettings.getSpacing() / 2D) : full - textSettings.getSpacing();

                                Location zero = clone.clone().add(loca.getX(), y + offset, loca.getZ());

                                interactionSettings.getHoverEffect().show(player, zero);
                            }
                        }
                    }
                }

                // Each line gets an equal slice of hologramSize, or exactly one line height on
                // display holograms.
                double heightStep = hologramSize / lineCount;

                if (displayMode) {
                    heightStep = textSettings.getLineHeight();
                }

                double pProc = Math.abs((int) (Math.abs(planeIntersection.getLocalLoc().getY() + -plane.getSizeMin().getY()) / heightStep)) + 1D;

                pProc = pProc > lineCount ? lineCount : pProc;

                // Display holograms in normal order count from the top, so with 3 lines a computed
                // 3 becomes 1.
                if (displayMode && !textSettings.isDownOrder()) {
                    pProc = lineCount - pProc + 1D;
                }

                Vector playerLooking = player.getLocation().getDirection();
                playerLooking.normalize();

                normal.normalize();

                // A positive dot product between the look direction and the normal marks the front
                // side; this decides whether the horizontal fraction is mirrored.
                boolean front = playerLooking.dot(normal) > 0;

                double wProc = 0.5D;
                if (true) {
                    // The local X offset from the left edge is taken with its sign flipped on the
                    // front side, then subtracted in absolute value from the width and divided by
                    // it. E.g. width 4, sizeMin X -2, local X 1, front: -1 + 2 = 1, then 4 - |-1|
                    // = 3, and 3 / 4 = 0.75.
                    wProc = -planeIntersection.getLocalLoc().getX() + -plane.getSizeMin().getX();
                    wProc = width - Math.abs(front ? -wProc : wProc);
                    wProc = wProc / width;
                }

                CMIAiming_v2 aim = CMIAiming_v2.getAimAt(player);
                if (aim != null) {
                    aim.setFrontSide(front);
                }

                boolean sameAsAim = false;

                // The hit lands on a different line than the one recorded, so the hover switches,
                // possibly taking over from another hologram's aim.
                if (hologramHoverData.getHoveringLine() != (int) pProc) {

                    try {

                        if (util.hologramTestUuid != null && util.hologramTestUuid.equals(player.getUniqueId()) || Version.isTestServer())
                            CMIActionBar.send(player,
                                    "Hover line change: " + hologramHoverData.getHoveringLine() + " -> " + (int) pProc + "  Total lines: " + lineCount);

                        // The line object is stored first; when not forcing, the numeric line is
                        // stored again after the interaction check.
                        hologramHoverData.setHoveringLine(cLines.get((int) pProc - 1));

                        //Hover part changes so we forcefully send hologram update further
                        hologramHoverData.setHoveringPart(-1D);

                        // When another hologram holds the aim, the one closer to the player's
                        // location wins. If the other is closer, this hologram backs off with line
                        // -1. Otherwise the other is refreshed, this module's stop routine runs,
                        // and start hover records the new aim.
                        if (aim != null) {
                            CMIHologramBase_v2 current = aim.getAimAt();
                            if (current != null && !current.equals(this.hologram)) {
                                double curDist = CMI.getInstance().getUtilManager().getDistance(player.getLocation(), current.getLocation());
                                double newDist = CMI.getInstance().getUtilManager().getDistance(player.getLocation(), this.hologram.getLocation());
                                if (curDist < newDist) {
                                    hologramHoverData.setHoveringLine(-1);
                                    return null;
                                }
                                hologramHoverData.setHoveringLine(-1);
                                if (!forceHideReposition) {
                                    current.requestUpdate(player.getUniqueId());
                                    callStopHoverEvent(player);
                                    callStartHoverEvent(player, planeIntersection);
                                }
                            }
                        } else if (!forceHideReposition) {
                            // With no aim recorded at all, hovering starts directly.
                            callStartHoverEvent(player, planeIntersection);
                        } else {
                            // The aim is still recorded, as the aim lookup reads it.
                            CMIAiming_v2.addAimAt(player.getUniqueId(), hologram, planeIntersection.getGlobalLoc(), planeIntersection.getLocalLoc());
                        }

                        // Removing invalid fake entity
                        if (hologramHoverData.getFakeInfo() != null && !player.getWorld().equals(hologramHoverData.getFakeInfo().getWorld())) {
                            // Clearing the entity lets addInteractionCheck spawn a fresh one,
                            // since it returns early only while an entity is held.
                            hologramHoverData.getFakeInfo().setEntity(null);
                        }

                        if (!forceHideReposition) {

                            // The interaction entity is ensured and the line number stored before
                            // wProc is passed to the portion check and an update is requested, so
                            // the update sees the new line.
                            addInteractionCheck(uuid);
                            hologramHoverData.setHoveringLine((int) pProc);
                            hologramHoverData.isHoveringOverNewLinePortion(wProc, loop);
                            hologram.requestUpdate(uuid);
                        }
                    } catch (Exception e) {
                        // Any exception while switching lines is printed, and the continuation
                        // carries on to the fake-entity move below.
                        e.printStackTrace();
                    }
                } else {
                    // On the same line, the aim counts as unchanged only if it already targets
                    // this hologram at the same global position, compared by the positions' string
                    // forms.
                    if (aim != null && aim.getAimAt().equals(this.hologram) && aim.getGlobalPos().toString().equals(planeIntersection.getGlobalLoc().toString())) {
                        sameAsAim = true;
                    }
                    // Horizontal movement within the line requests an update only when it enters a
                    // new portion; the fraction is then stored.
                    if (!forceHideReposition && hologramHoverData.isChangeInHoverPart(wProc)) {
                        if (hologramHoverData.isHoveringOverNewLinePortion(wProc, loop)) {
                            this.hologram.requestUpdate(uuid);
                        }
                        hologramHoverData.setHoveringPart(wProc);
                    }

                    // An unchanged aim skips re-recording it and also skips the fake-entity move.
                    if (sameAsAim) {
                        return null;
                    }
                    // If another hologram held the aim, this one refreshes and runs the stop
                    // routine before taking the aim over.
                    if (!forceHideReposition && aim != null && !aim.getAimAt().equals(this.hologram)) {
                        hologram.requestUpdate(player.getUniqueId());
                        callStopHoverEvent(player);
                    }
                    // This overload records only the global position, unlike the start-hover path,
                    // which also stores the local one.
                    CMIAiming_v2.addAimAt(player.getUniqueId(), hologram, planeIntersection.getGlobalLoc());
                    hologramHoverData.setHoveringLine((int) pProc);
                }

                // The fake entity is kept just under the aim point, lowered 0.5 on v1_20_R1 and
                // later and 0.25 on older servers.
                if (!forceHideReposition) {
                    FakeEntityInfo fInfo = hologramHoverData.getFakeInfo();
                    if (fInfo != null && fInfo.getEntity() != null) {
                        if (Version.isCurrentEqualOrHigher(Version.v1_20_R1)) {
                            CMILib.getInstance().getReflectionManager().superficialEntityTeleport(player, fInfo.getEntity(), planeIntersection.getGlobalLoc().toLocation(player.getWorld()).add(0D, -0.5D, 0D));
                        } else {
                            CMILib.getInstance().getReflectionManager().superficialEntityTeleport(player, fInfo.getEntity(), planeIntersection.getGlobalLoc().toLocation(player.getWorld()).add(0D, -0.25D, 0D));
                        }
                    }
                }
                return null;
            }).whenComplete((v, t) -> completableFuture.complete(null));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return completableFuture;
    }

    /**
     * Records the aim with global and local positions and marks this hologram as hovered before
     * the start event is queued on the CMI executor, so listeners see that state. On v1_20_R1 and
     * later, an existing interaction entity is re-shown on the location's scheduler and the
     * interaction check is skipped. Otherwise an existing entity is rebound to this hologram, and
     * addInteractionCheck spawns one if none is held.
     */
    private void callStartHoverEvent(Player player, CMIPlaneIntersection_v2 planeIntersection) {
        CMIAiming_v2.addAimAt(player.getUniqueId(), hologram, planeIntersection.getGlobalLoc(), planeIntersection.getLocalLoc());

        CMIHologramHoverData.getData(player).setHoveringHologram(this.hologram);

        CMIHologramStartHoverEvent_v2 hoverEvent = new CMIHologramStartHoverEvent_v2(player, this.hologram, planeIntersection);

        CompletableFuture.runAsync(() -> {
            Bukkit.getPluginManager().callEvent(hoverEvent);
        }, CMIThread.getExecutor());

        FakeEntityInfo fInfo = CMIHologramHoverData.getData(player).getFakeInfo();
        if (fInfo != null && fInfo.getEntity() != null) {

            if (Version.isCurrentEqualOrHigher(Version.v1_20_R1) && fInfo.getEntity() instanceof CMIInteractionEntity) {
                CMIInteractionEntity cInteraction = (CMIInteractionEntity) fInfo.getEntity();
                CMIScheduler.runAtLocation(CMI.getInstance(), cInteraction.getLocation(), () -> {
                    cInteraction.show(player);
                });
                return;
            }
            fInfo.setObject(this.hologram);
        }

        addInteractionCheck(player.getUniqueId());
    }

    /**
     * Queues the stop event on the CMI executor, then clears the player's hover position and
     * refreshes this hologram for that player.
     */
    private void callStopHoverEvent(Player player) {
        CMIHologramStopHoverEvent_v2 stopEvent = new CMIHologramStopHoverEvent_v2(player, this.hologram);

        CompletableFuture.runAsync(() -> {
            Bukkit.getPluginManager().callEvent(stopEvent);
        }, CMIThread.getExecutor());
        CMIHologramHoverData.getData(player).resetHoverPosition();
        hologram.requestUpdate(player.getUniqueId());
    }

    /**
     * Spawns one fake clickable entity per player at the hologram center, only for interactable
     * holograms and only while none is held. On v1_20_R1 and later it creates an interaction
     * entity and shows it on the location's scheduler. Older servers use the NMS spawnClickable
     * result. Both paths register the entity with PacketHandler.
     */
    private void addInteractionCheck(UUID uuid) {

        if (!this.hologram.getInteractionSettings().isInteractable())
            return;

        CMIHologramHoverData hologramHoverData = CMIHologramHoverData.getData(uuid);

        FakeEntityInfo fInfo = hologramHoverData.getFakeInfo();

        if (fInfo != null && fInfo.getEntity() != null)
            return;

        if (Version.isCurrentEqualOrHigher(Version.v1_20_R1)) {
            CMIInteractionEntity interaction = new CMIInteractionEntity(this.hologram.getCenterLocation());
            // The FakeEntityInfo ties the entity id to its player and world; the hover check
            // compares this world with the player's to drop stale entities.
            FakeEntityInfo cInfo = new FakeEntityInfo(interaction.getId(), uuid, this.hologram.getWorld());
            cInfo.setEntity(interaction.getDisplay());
            hologramHoverData.setFakeInfo(cInfo);
            cInfo.setObject(this.hologram);

            PacketHandler.addFakeEntity(cInfo);

            CMIScheduler.runAtLocation(CMI.getInstance(), interaction.getLocation(), () -> {
                interaction.show(CMIUser.getOnlinePlayer(uuid));
            });
            return;
        }

        FakeInfo cInfo = CMI.getInstance().getNMS().spawnClickable(CMIUser.getOnlinePlayer(uuid), this.hologram.getCenterLocation(),
                this.hologram, true);

        FakeEntityInfo entityInfo = new FakeEntityInfo(cInfo.getId(), cInfo.getPlayer().getUniqueId(), this.hologram.getWorld());

        entityInfo.setEntity(cInfo.getEntity());
        entityInfo.setObject(this.hologram);

        hologramHoverData.setFakeInfo(entityInfo);

        PacketHandler.addFakeEntity(entityInfo);
    }

    /**
     * Returns up to amount border positions spaced evenly around the plane's rectangle and rotated
     * by the billboard yaw and pitch. A counter kept in the interaction settings advances by one
     * per call, so successive calls walk the points around the border. Returns null when neither
     * the player's page nor page 1 exists.
     */
    protected List<CMIVector3D> getLocation(Player player, int amount, CMIPlane plane) {

        CMIHologramPage_v2 page = this.hologram.getPlayerPage(player.getUniqueId());

        if (page == null) {
            page = this.hologram.getPage(1);
        }

        if (page == null) {
            return null;
        }

        double aHeight = CMINumber.abs(plane.getSizeMax().getY() - plane.getSizeMin().getY());
        double aWidth = CMINumber.abs(plane.getSizeMax().getX() - plane.getSizeMin().getX());

        if (this.hologram instanceof CMIHologramDisplay) {
            // Display holograms get each dimension enlarged by 0.2 for the particle border.
            aHeight += 0.2D;
            aWidth += 0.2D;
        }

        // width is the half-width, so horizontal positions run from -width to width.
        double width = aWidth / 2D;
        double height = aHeight;

        double particleSpacing = 0.1D;
        double particleLineSpacing = 0.1D;

        CMIHologramSettings settings = hologram.getSettings();
        hologram.getTextSettings();

        CMIHologramInteraction interactionSettings = hologram.getInteractionSettings();

        // With no configured spacing, the larger of the half-width and the height is split into 10
        // and clamped to 0.05..0.3. E.g. half-width 2, height 0.75: 2 / 10 = 0.2.
        if (interactionSettings.getParticleSpacing() > 0) {
            particleSpacing = interactionSettings.getParticleSpacing();
            particleLineSpacing = particleSpacing;
        } else {

            particleSpacing = 10;

            particleSpacing = width > height ? width / particleSpacing : height / particleSpacing;

            if (particleSpacing < 0.05D)
                particleSpacing = 0.05D;

            if (particleSpacing > 0.3D)
                particleSpacing = 0.3D;

            particleLineSpacing = particleSpacing;
        }

        double pitch = hologram.getSettings().getBillboard().getPlanePitch(player, hologram.getSettings());
        double yaw = hologram.getSettings().getBillboard().getPlaneYaw(player, hologram.getSettings());

        // Total number of particle positions around the plane border
        double posSum = ((width * 2D) / particleSpacing * 2D) + (height + (particleLineSpacing * 2D)) / particleLineSpacing * 2D
                - 3;

        // The positions are cut into amount strides of coreVal each, and mod is the offset into a
        // stride taken from the counter before it advances. E.g. half-width 2, height 0.75,
        // spacing 0.2: posSum = 40 + 11.5 - 3 = 48.5; with amount 5, coreVal = 10; counter 23
        // gives mod 4, so indexes 4, 14, 24, 34 and 44.
        int coreVal = (int) Math.ceil(posSum / amount);
        int mod = interactionSettings.getParticlePosition() % coreVal;

        // The counter wraps at posSum and is stored as a short.
        interactionSettings.setParticlePosition((short) ((interactionSettings.getParticlePosition() + 1) % posSum));

        mod = mod + 1;

        List<CMIVector3D> locs = new ArrayList<CMIVector3D>();

        List<Integer> vals = new ArrayList<Integer>();
        for (int one = 1; one <= amount; one++) {
            int cur = 0;

            // Each index is found by walking the sides in order, with cur counting the positions
            // consumed. The walk goes along the bottom edge left to right, up the right edge,
            // along the top edge right to left, then down the left edge. X and Y add the particle
            // and center offsets, and Z uses only the particle offset.
            int val = mod + (one - 1) * coreVal;

            // Right Side : to Right
            if ((width * 2D) / particleSpacing >= val) {
                for (double pos = -width + particleSpacing; pos <= width; pos += particleSpacing) {
                    cur++;
                    if (val == cur) {

                        locs.add(CMIPlaneIntersection_v2.rotateAroundCenter(
                                new CMIVector3D(pos + interactionSettings.getParticleOffset().getX() + settings.getCenterOffset().getX(),
                                        plane.getSizeMin().getY() + interactionSettings.getParticleOffset().getY() + settings.getCenterOffset().getY(),
                                        interactionSettings.getParticleOffset().getZ()), yaw, pitch));

                        break;
                    }
                }
                // Once a side's range test passes, the index is not carried to the next side, even
                // if no step matched.
                continue;
            }
            // When the bottom edge cannot hold val, cur jumps past its rounded-up count, so val -
            // cur indexes the right edge.
            cur = (int) (cur + Math.ceil((width * 2D) / particleSpacing));
            //Top : to Top
            if (height / particleLineSpacing >= val - cur) {
                // Vertical positions start half a line spacing in from the corner.
                for (double pos = particleLineSpacing / 2D; pos <= height; pos += particleLineSpacing) {
                    cur++;
                    if (val == cur) {

                        locs.add(CMIPlaneIntersection_v2.rotateAroundCenter(
                                new CMIVector3D(width + interactionSettings.getParticleOffset().getX() + settings.getCenterOffset().getX(),
                                        plane.getSizeMin().getY() + pos + interactionSettings.getParticleOffset().getY() + settings.getCenterOffset().getY(),
                                        interactionSettings.getParticleOffset().getZ()), yaw, pitch));

                        break;
                    }
                }
                continue;
            }
            cur = (int) (cur + Math.ceil(height / particleLineSpacing));
            // Left Side : to Left
            if ((width * 2D) / particleSpacing >= val - cur) {
                for (double pos = width - particleSpacing; pos >= -width; pos -= particleSpacing) {
                    cur++;
                    if (val == cur) {

                        locs.add(CMIPlaneIntersection_v2.rotateAroundCenter(
                                new CMIVector3D(pos + interactionSettings.getParticleOffset().getX() + settings.getCenterOffset().getX(),
                                        plane.getSizeMin().getY() + height + interactionSettings.getParticleOffset().getY() + settings.getCenterOffset().getY(),
                                        interactionSettings.getParticleOffset().getZ()), yaw, pitch));

                        break;
                    }
                }
                continue;
            }
            cur = (int) (cur + Math.ceil((width * 2D) / particleSpacing));

            // Bottom : to Bottom
            if (height / particleLineSpacing >= val - cur) {
                for (double pos = height - particleLineSpacing / 2D; pos >= 0; pos -= particleLineSpacing) {
                    cur++;
                    if (val == cur) {

                        locs.add(CMIPlaneIntersection_v2.rotateAroundCenter(
                                new CMIVector3D(-width + interactionSettings.getParticleOffset().getX() + settings.getCenterOffset().getX(),
                                        (plane.getSizeMin().getY() + pos) + interactionSettings.getParticleOffset().getY() + settings.getCenterOffset().getY(),
                                        interactionSettings.getParticleOffset().getZ()), yaw, pitch));

                        break;
                    }
                }
                continue;
            }
            // Indexes past all four sides add no position.
            cur = (int) (cur + Math.ceil(height / particleLineSpacing));

        }

        // The list may hold fewer than amount entries when an index falls past the last side or
        // between loop steps.
        return locs;
    }
}
