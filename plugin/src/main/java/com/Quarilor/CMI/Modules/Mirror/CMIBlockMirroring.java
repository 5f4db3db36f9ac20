/*
 * Tracks one player's block-mirroring session and computes where mirrored copies of a targeted
 * block go. State is a center point (block coordinates plus an edge offset), a map from mirror
 * type to mode, and a repeating async task. On each run, the task ray-traces the player's target
 * and expands that block through every enabled reflection, rotation and sectioned copy until the
 * point set stops growing. It then attaches flip directions to each copy and shows particles and
 * an action-bar count. The public async getters run the same calculations, which are synchronized
 * because they share the cycles counter.
 */
package com.Quarilor.CMI.Modules.Mirror;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIPlayerConnection;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.list.mirror;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.Quarilor.CMILib.ActionBar.CMIActionBar;
import net.Quarilor.CMILib.Container.CMIBlock;
import net.Quarilor.CMILib.Effects.CMIEffect;
import net.Quarilor.CMILib.Effects.CMIEffectManager;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class CMIBlockMirroring {

    /**
     * Unit vector per axis; getPoints uses it to choose the rotation plane and to keep the point's
     * coordinate along the axis.
     */
    public enum Axis {
        X(1, 0, 0),
        Y(0, 1, 0),
        Z(0, 0, 1);

        Vector vector;

        Axis(int x, int y, int z) {
            this.vector = new Vector(x, y, z);
        }

        public Vector getVector() {
            return vector;
        }
    }

    /**
     * One mode per mirror type; is() only returns true for types present here and enabled.
     */
    private HashMap<CMIMirrorType, CMIMirrorMode> map = new HashMap<>();
    /**
     * Center of the mirror; after updateEdge it always holds block coordinates plus the edge
     * offset.
     */
    private Location blockPosition = null;
    private boolean paused = false;
    /**
     * Offset of the center inside its block; getNextEdge and edgeToNumber treat each component as
     * either 0 or 0.5.
     */
    private Vector edge = new Vector();
    private long lastAction = 0L;
    /**
     * Handle of the repeating preview task; set back to null by cancel().
     */
    private CMITask timer = null;
    private Player player;
    private CMIMIrrorFlipType flipType = CMIMIrrorFlipType.Axis;
    /**
     * Dust particle marking the center; the constructor colors it with Color.fromBGR(0, 255, 0).
     */
    CMIEffect centerEffect = new CMIEffect(CMIEffectManager.CMIParticle.DUST);

    /**
     * The location is cloned and snapped by setCenter before the task is scheduled. Every mirror
     * type then gets a fresh CMIMirrorMode, and that class decides whether it starts enabled.
     */
    public CMIBlockMirroring(Player player, Location location) {
        centerEffect.setColorFrom(Color.fromBGR(0, 255, 0));
        setCenter(location);
        this.player = player;
        runTimer();
        Arrays.asList(CMIMirrorType.values()).forEach(one -> map.put(one, new CMIMirrorMode(one)));
    }

    /**
     * After clearing, is() is false for every type until set() or get() adds a mode back.
     */
    public CMIBlockMirroring reset() {
        map.clear();
        return this;
    }

    /**
     * A missing mode counts as disabled, so is() never adds entries to the map.
     */
    public boolean is(CMIMirrorType type) {
        if (map.get(type) != null && map.get(type).isEnabled())
            return true;
        return false;
    }

    public CMIBlockMirroring set(CMIMirrorType type, CMIMirrorMode mode) {
        this.map.put(type, mode);
        return this;
    }

    /**
     * Unlike is(), this stores a new mode when none exists, so a lookup grows the map.
     */
    public CMIMirrorMode get(CMIMirrorType type) {
        return map.computeIfAbsent(type, one -> new CMIMirrorMode(type));
    }

    public Location getCenter() {
        return blockPosition;
    }

    /**
     * Cloning keeps updateEdge from snapping the caller's Location in place.
     */
    public CMIBlockMirroring setCenter(Location location) {
        this.blockPosition = location.clone();
        updateEdge();
        return this;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * runTimer either cancels the current task (paused) or schedules a new one (unpaused).
     */
    public CMIBlockMirroring setPaused(boolean paused) {
        this.paused = paused;
        runTimer();
        return this;
    }

    /**
     * The new instance starts its own preview task through the constructor. The mode map is
     * assigned by reference, so enabling a type on the clone also enables it on the source. If
     * paused is true, the clone's task cancels itself on its first run, because it checks
     * isPaused.
     */
    @Override
    public CMIBlockMirroring clone() {
        CMIBlockMirroring one = new CMIBlockMirroring(this.player, this.blockPosition.clone());
        one.map = this.map;
        one.paused = this.paused;
        one.setEdge(this.edge);
        one.lastAction = this.lastAction;
        one.flipType = this.flipType;
        return one;
    }

    public long getLastAction() {
        return lastAction;
    }

    public void setLastAction(long lastAction) {
        this.lastAction = lastAction;
    }

    public Vector getEdge() {
        return edge;
    }

    /**
     * Reads the edge as three bits and counts z fastest, then y, then x, wrapping from (1,1,1)
     * back to (0,0,0). Adding 0.6 before the int cast turns 0 into 0 and 0.5 into 1. Example: (0,
     * 0.5, 0.5) reads as 0,1,1; z overflows to 0 and carries into y, y overflows and carries into
     * x, giving (0.5, 0, 0). Only returns the vector and does not apply it.
     */
    public Vector getNextEdge() {
        double cur = 0.5;
        int one = 1;
        int x = (int) (getEdge().getX() + 0.6);
        int y = (int) (getEdge().getY() + 0.6);
        int z = (int) (getEdge().getZ() + 0.6);

        ++z;
        if (z > one) {
            z = 0;
            ++y;

            if (y > one) {
                y = 0;
                ++x;

                if (x > one) {
                    x = 0;

                }
            }
        }

        return new Vector(x * cur, y * cur, z * cur);
    }

    /**
     * Packs the edge as x<<2 | y<<1 | z, with exact 0.5 comparisons; for example, (0.5, 0, 0.5)
     * gives 5, matching getNextEdge's counting order.
     */
    public int edgeToNumber() {
        return ((getEdge().getX() == 0.5 ? 1 : 0) << 2) | ((getEdge().getY() == 0.5 ? 1 : 0) << 1) | ((getEdge().getZ() == 0.5 ? 1 : 0));
    }

    public CMIBlockMirroring setEdge(Vector edge) {
        this.edge = edge;
        updateEdge();
        return this;
    }

    /**
     * Flooring first removes the previous edge offset, because components of at most 0.5 never
     * leave the block. Example: x 10.5 with a new edge x of 0 floors to 10 and stays 10.
     */
    private void updateEdge() {
        blockPosition.setX(blockPosition.getBlockX());
        blockPosition.setY(blockPosition.getBlockY());
        blockPosition.setZ(blockPosition.getBlockZ());
        blockPosition.add(getEdge());
    }

    /**
     * Pass counter for getPointsRecursive; shared instance state, reset to 0 before each
     * calculation.
     */
    int cycles = 0;

    /**
     * Brings an angle into (-π, π]; for example, 3π/2 becomes -π/2, so a difference of two atan2
     * results compares correctly against ±45 and ±135 degrees.
     */
    private double normalizeAngle(double angle) {
        while (angle <= -Math.PI)
            angle += Math.PI * 2.0;
        while (angle > Math.PI)
            angle -= Math.PI * 2.0;
        return angle;
    }

    /**
     * The center argument is the source block and c is the mirror center. Each point's offset from
     * c is compared with the source's offset to decide which flips the copy needs. The result is a
     * LinkedHashMap, so entries follow the set's iteration order. The source point is processed
     * too, and the caller removes it.
     */
    private HashMap<Vector, CMIMirrorFlipInformation> calculateFlipAngles(Set<Vector> points, Vector center) {
        HashMap<Vector, CMIMirrorFlipInformation> top = new LinkedHashMap<>();
        Vector c = getCenter().toVector();
        CMIMIrrorFlipType flipType = getFlipType();
        double cdx = center.getX() - c.getX();
        double cdy = center.getY() - c.getY();
        double cdz = center.getZ() - c.getZ();
        // Reference angles of the source around the mirror center; only the non-Axis branch uses
        // them.
        double referenceXY = Math.atan2(cdy, cdx);
        double referenceXZ = Math.atan2(cdz, cdx);

        for (Vector point : points) {
            double dx = point.getX() - c.getX();
            double dy = point.getY() - c.getY();
            double dz = point.getZ() - c.getZ();

            double angleXY = Math.atan2(dy, dx);
            double angleXZ = Math.atan2(dz, dx);

            double rotationXY = normalizeAngle(referenceXY - angleXY);
            double rotationXZ = normalizeAngle(referenceXZ - angleXZ);

            double degreesXY = Math.toDegrees(rotationXY);
            double degreesXZ = Math.toDegrees(rotationXZ);
            int yFlip = 0;
            int xFlip = 0;
            int zFlip = 0;

            int NE_SW_Flip = 0;
            int NW_SE_Flip = 0;

            // Uses <= while y and z use <, so xFlip is also set whenever either x offset is zero,
            // because the product is then 0.
            if (dx * cdx <= 0) {
                xFlip = 1;
            }

            if (dy * cdy < 0) {
                yFlip = 1;
            }

            if (dz * cdz < 0) {
                zFlip = 1;
            }

            {
                // The sign of dx - dz tells which side of the x = z diagonal through the center a
                // point lies on; the flag is set when the copy and the source lie on opposite
                // sides.
                double dzx = 0;
                double cdzx = 0;

                dzx = dx - dz;
                cdzx = cdx - cdz;

                if (dzx * cdzx < 0) {
                    NE_SW_Flip = 1;
                }
            }

            {
                double dzx = 0;
                double cdzx = 0;

                // Same test for the other diagonal, x = -z, using dx + dz.
                dzx = dx + dz;
                cdzx = cdx + cdz;
                if (dzx * cdzx < 0) {
                    NW_SE_Flip = 1;
                }
            }

            // Points come from a set, so each one gets its own new CMIMirrorFlipInformation.
            CMIMirrorFlipInformation rotations = top.computeIfAbsent(point, (cmi) -> new CMIMirrorFlipInformation());

            if (flipType == CMIMIrrorFlipType.Axis) {

                if (yFlip != 0) {
                    rotations.add(CMIBlock.FlipDirection.UP_DOWN);
                }

                // A copy sharing the source's block X or Z column only needs straight north/south
                // or west/east flips. Any other copy is classified by the diagonal flags together
                // with the axis flags.
                if (point.getBlockX() == center.getBlockX() || point.getBlockZ() == center.getBlockZ()) {
                    if (xFlip != 0 && zFlip == 0) {
                        rotations.add(CMIBlock.FlipDirection.WEST_EAST);
                    }

                    if (zFlip != 0 && xFlip == 0) {
                        rotations.add(CMIBlock.FlipDirection.NORTH_SOUTH);
                    }

                    if (zFlip != 0 && xFlip != 0) {
                        rotations.add(CMIBlock.FlipDirection.NORTH_SOUTH);
                        rotations.add(CMIBlock.FlipDirection.WEST_EAST);
                    }
                } else {
                    // The sign pattern of dx and dz (same or opposite) picks clockwise versus
                    // counter-clockwise for copies that crossed the z axis but not x.
                    if (NW_SE_Flip == 0 && NE_SW_Flip != 0 && xFlip == 0 && zFlip != 0) {
                        if ((dx < 0 && dz < 0) || dx > 0 && dz > 0)
                            rotations.add(CMIBlock.FlipDirection.ROTATE_90_CW);
                        else if ((dx < 0 && dz > 0) || dx > 0 && dz < 0) {
                            rotations.add(CMIBlock.FlipDirection.ROTATE_90_CCW);
                        }
                    }

                    if (NW_SE_Flip == 0 && NE_SW_Flip == 0 && xFlip == 0 && zFlip != 0) {
                        if ((dx < 0 && dz < 0) || dx > 0 && dz > 0) {
                            rotations.add(CMIBlock.FlipDirection.ROTATE_90_CW);
                        }
                        else if ((dx < 0 && dz > 0) || dx > 0 && dz < 0) {
                            rotations.add(CMIBlock.FlipDirection.ROTATE_90_CCW);
                        }
                    }

                    if (NW_SE_Flip != 0 && NE_SW_Flip == 0 && xFlip == 0 && zFlip != 0) {
                        if ((dx < 0 && dz < 0) || dx > 0 && dz > 0) {
                            rotations.add(CMIBlock.FlipDirection.ROTATE_90_CW);
                        } else if ((dx < 0 && dz > 0) || dx > 0 && dz < 0) {
                            rotations.add(CMIBlock.FlipDirection.ROTATE_90_CCW);
                        }
                    }

                    // When the copy crossed the x axis instead, the sign tests use <= and >=, so
                    // offsets of zero still pick a direction.
                    if (NW_SE_Flip != 0 && NE_SW_Flip == 0 && xFlip != 0 && zFlip == 0) {
                        if ((dx <= 0 && dz > 0) || (dx >= 0 && dz < 0)) {
                            rotations.add(CMIBlock.FlipDirection.ROTATE_90_CW);
                        } else if ((dx < 0 && dz <= 0) || (dx > 0 && dz >= 0)) {
                            rotations.add(CMIBlock.FlipDirection.ROTATE_90_CCW);
                        }
                    }

                    if (NW_SE_Flip == 0 && NE_SW_Flip == 0 && xFlip != 0 && zFlip == 0) {
                        if ((dx <= 0 && dz > 0) || (dx >= 0 && dz < 0)) {
                            rotations.add(CMIBlock.FlipDirection.ROTATE_90_CW);
                        } else if ((dx < 0 && dz <= 0) || (dx > 0 && dz >= 0)) {
                            rotations.add(CMIBlock.FlipDirection.ROTATE_90_CCW);
                        }
                    }

                    if (NW_SE_Flip == 0 && NE_SW_Flip != 0 && xFlip != 0 && zFlip == 0) {
                        if ((dx < 0 && dz >= 0) || (dx > 0 && dz <= 0)) {
                            rotations.add(CMIBlock.FlipDirection.ROTATE_90_CW);
                        } else if ((dx <= 0 && dz <= 0) || (dx >= 0 && dz >= 0)) {
                            rotations.add(CMIBlock.FlipDirection.ROTATE_90_CCW);
                        }
                    }

                    // Example: source offset (2, 0, 1) and copy (-2, 0, -1) set all four flags
                    // (xFlip: -4 < 0, zFlip: -1 < 0, dx - dz: -1 vs 1, dx + dz: -3 vs 3), so the
                    // copy is turned 180 degrees.
                    if (NW_SE_Flip != 0 && NE_SW_Flip != 0 && xFlip != 0 && zFlip != 0) {
                        rotations.add(CMIBlock.FlipDirection.ROTATE_180);
                    }

                    if (NW_SE_Flip != 0 && NE_SW_Flip != 0 && xFlip != 0 && zFlip == 0) {
                        rotations.add(CMIBlock.FlipDirection.ROTATE_180);
                    }

                    if (NW_SE_Flip != 0 && NE_SW_Flip == 0 && xFlip != 0 && zFlip != 0) {
                        // A copy exactly on a diagonal (|dx| = |dz|) gets a single half turn
                        // instead of a quarter turn plus a flip.
                        if (Math.abs(dx) == Math.abs(dz)) {
                            rotations.add(CMIBlock.FlipDirection.ROTATE_180);
                        } else {
                            rotations.add(CMIBlock.FlipDirection.ROTATE_90_CCW);
                            rotations.add(CMIBlock.FlipDirection.NORTH_SOUTH);
                        }
                    }

                    if (NW_SE_Flip == 0 && NE_SW_Flip != 0 && xFlip != 0 && zFlip != 0) {
                        if (Math.abs(dx) == Math.abs(dz)) {
                            rotations.add(CMIBlock.FlipDirection.ROTATE_180);
                        } else {
                            rotations.add(CMIBlock.FlipDirection.ROTATE_90_CW);
                            rotations.add(CMIBlock.FlipDirection.NORTH_SOUTH);
                        }
                    }

                    if (NW_SE_Flip != 0 && NE_SW_Flip == 0 && xFlip == 0 && zFlip == 0) {
                        rotations.add(CMIBlock.FlipDirection.ROTATE_90_CW);
                        rotations.add(CMIBlock.FlipDirection.WEST_EAST);
                    }

                    // Example: source offset (2, 0, 1) and copy (1, 0, 2) leave xFlip and zFlip at
                    // 0 (both products positive). dx - dz is -1 against 1, so NE_SW_Flip is set,
                    // while dx + dz is 3 against 3. The copy therefore gets ROTATE_90_CW then
                    // NORTH_SOUTH.
                    if (NW_SE_Flip == 0 && NE_SW_Flip != 0 && xFlip == 0 && zFlip == 0) {
                        rotations.add(CMIBlock.FlipDirection.ROTATE_90_CW);
                        rotations.add(CMIBlock.FlipDirection.NORTH_SOUTH);
                    }
                }
            } else {

                // Non-Axis mode uses angles instead of sign tests; UP_DOWN is added only when the
                // copy sits at a different block Y from the source.
                if (degreesXY != 0 && point.getBlockY() != center.getBlockY()) {
                    rotations.add(CMIBlock.FlipDirection.UP_DOWN);
                }

                // Example: source offset (1, 0, 0) gives a reference of 0; a copy at (0, 0, -1)
                // has angle -90°, so the rotation is +90° and the copy gets ROTATE_90_CCW.
                if (degreesXZ >= 45 && (degreesXZ <= 135)) {
                    rotations.add(CMIBlock.FlipDirection.ROTATE_90_CCW);
                }

                if (degreesXZ <= -45 && (degreesXZ >= -135)) {
                    rotations.add(CMIBlock.FlipDirection.ROTATE_90_CW);
                }

                // Taken together, this condition is |degreesXZ| > 135.
                if (degreesXZ > 135 || degreesXZ < -135) {
                    rotations.add(CMIBlock.FlipDirection.ROTATE_180);
                }
            }
        }
        return top;
    }

    /**
     * Each pass applies every enabled transform to every point and merges the results. It recurses
     * while the set keeps growing, so reflections of earlier copies also get reflected. It stops
     * once the set is larger than twice getMaxBlocks, or once a sixth call is reached, so at most
     * five passes run.
     */
    private Set<Vector> getPointsRecursive(Set<Vector> points) {
        int base = points.size();

        // Only the cycle-limit exit resets the counter; callers reset it themselves before
        // starting.
        ++cycles;
        if (cycles > 5) {
            cycles = 0;
            return points;
        }

        // Checked before expanding, so one pass can push the final set past the cap.
        if (points.size() > (CMI.getInstance().getMirrorManager().getMaxBlocks() * 2)) {
            return points;
        }

        Vector c = getCenter().toVector();

        Set<Vector> toAppend = new HashSet<>();

        for (Vector point : points) {

            // Types that reflect through the center point use getFlippedPosition, while the M
            // types further down reflect across a plane through getFlippedMirrorPosition.
            if (is(CMIMirrorType.XR)) {
                toAppend.add(getFlippedPosition(c, point, CMIMirrorType.XR));
            }

            if (is(CMIMirrorType.YR)) {
                toAppend.add(getFlippedPosition(c, point, CMIMirrorType.YR));
            }

            if (is(CMIMirrorType.ZR)) {
                toAppend.add(getFlippedPosition(c, point, CMIMirrorType.ZR));
            }

            if (is(CMIMirrorType.ZX180)) {
                toAppend.add(getFlippedPosition(c, point, CMIMirrorType.ZX180));
            }

            if (is(CMIMirrorType.XY180)) {
                toAppend.add(getFlippedPosition(c, point, CMIMirrorType.XY180));
            }

            if (is(CMIMirrorType.YZ180)) {
                toAppend.add(getFlippedPosition(c, point, CMIMirrorType.YZ180));
            }

            if (is(CMIMirrorType.XYZ180)) {
                toAppend.add(getFlippedPosition(c, point, CMIMirrorType.XYZ180));
            }

            if (is(CMIMirrorType.XYM)) {
                toAppend.add(getFlippedMirrorPosition(c, point, CMIMirrorType.XYM));
            }

            if (is(CMIMirrorType.XYMR)) {
                toAppend.add(getFlippedMirrorPosition(c, point, CMIMirrorType.XYMR));
            }

            if (is(CMIMirrorType.YZM)) {
                toAppend.add(getFlippedMirrorPosition(c, point, CMIMirrorType.YZM));
            }

            if (is(CMIMirrorType.YZMR)) {
                toAppend.add(getFlippedMirrorPosition(c, point, CMIMirrorType.YZMR));
            }

            if (is(CMIMirrorType.ZXM)) {
                toAppend.add(getFlippedMirrorPosition(c, point, CMIMirrorType.ZXM));
            }

            if (is(CMIMirrorType.ZXMR)) {
                toAppend.add(getFlippedMirrorPosition(c, point, CMIMirrorType.ZXMR));
            }

            // Quarter turns and sectioned copies are applied only on the first pass, where the set
            // holds just the source, so they are never applied again to their own results.
            if (cycles == 1) {
                if (is(CMIMirrorType.X90)) {
                    toAppend.add(rotate90(c, point, CMIMirrorType.X90));
                }

                if (is(CMIMirrorType.Y90)) {
                    toAppend.add(rotate90(c, point, CMIMirrorType.Y90));
                }

                if (is(CMIMirrorType.Z90)) {
                    toAppend.add(rotate90(c, point, CMIMirrorType.Z90));
                }

                if (is(CMIMirrorType.X90R)) {
                    toAppend.add(rotate90(c, point, CMIMirrorType.X90R));
                }

                if (is(CMIMirrorType.Y90R)) {
                    toAppend.add(rotate90(c, point, CMIMirrorType.Y90R));
                }

                if (is(CMIMirrorType.Z90R)) {
                    toAppend.add(rotate90(c, point, CMIMirrorType.Z90R));
                }

                if (is(CMIMirrorType.XS)) {
                    toAppend.addAll(getPoints(c, point, get(CMIMirrorType.XS).getSections(), Axis.X));
                }

                if (is(CMIMirrorType.ZS)) {
                    toAppend.addAll(getPoints(c, point, get(CMIMirrorType.ZS).getSections(), Axis.Z));
                }

                if (is(CMIMirrorType.YS)) {
                    toAppend.addAll(getPoints(c, point, get(CMIMirrorType.YS).getSections(), Axis.Y));
                }
            }
        }

        // New points are gathered in a separate set because adding to points while iterating it
        // would throw ConcurrentModificationException.
        points.addAll(toAppend);

        // Growth is judged by size; once every transform only reproduces existing points, the
        // recursion ends.
        if (points.size() != base)
            points = getPointsRecursive(points);

        return points;
    }

    /**
     * Worlds are matched by name, ignoring case, and the distance must be strictly below
     * getMaxRange.
     */
    public boolean inRange(Location target) {
        if (!getCenter().getWorld().getName().equalsIgnoreCase(target.getWorld().getName())) {
            return false;
        }
        if (getCenter().distance(target) < CMI.getInstance().getMirrorManager().getMaxRange()) {
            return true;
        }
        return false;
    }

    private void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * A paused session cancels its task and schedules nothing. Otherwise a repeating async task
     * previews the copies for the block the player is aiming at.
     */
    private void runTimer() {
        if (isPaused()) {
            cancel();
            return;
        }
        timer = CMIScheduler.runTimerAsync(CMI.getInstance(), () -> {
            if (isPaused()) {
                cancel();
                return;
            }

            // setPaused(true) re-enters runTimer, which cancels the task, so the following
            // cancel() is a no-op.
            if (player == null || !player.isOnline()) {
                setPaused(true);
                cancel();
                return;
            }

            // Ray-traces up to 5 blocks; a miss or a result without a hit face skips this run.
            RayTraceResult result = player.rayTraceBlocks(5);

            if (result == null || result.getHitBlockFace() == null) {
                return;
            }

            Location location = result.getHitBlock().getLocation().clone();

            // Moves from the hit block's corner to its middle, then one block along the face
            // normal, where a placed block would go. Example: a hit on the top face of (10, 64,
            // 10) gives (10.5, 65.5, 10.5).
            location.add(0.5, 0.5, 0.5).add(result.getHitBlockFace().getDirection());

            Vector vector = location.toVector();
            boolean inRange = inRange(location);

            HashMap<Vector, CMIMirrorFlipInformation> vect = calculatePointsWithFlip(vector);

            // CRIT particles mark a target within range and DUST marks one out of range.
            CMIEffect effect = new CMIEffect(inRange ? CMIEffectManager.CMIParticle.CRIT : CMIEffectManager.CMIParticle.DUST);

            int l = 0;
            for (Map.Entry<Vector, CMIMirrorFlipInformation> one : vect.entrySet()) {

                l++;
                if (CMIPlayerConnection.getConnection(player) != null)
                    effect.show(CMIPlayerConnection.getConnection(player), one.getKey().toLocation(player.getWorld()));

                // Example: with getMaxBlocks of 10, the loop breaks after showing 9 copies, and
                // with the source that makes 10 blocks.
                if (l + 1 >= CMI.getInstance().getMirrorManager().getMaxBlocks()) {
                    break;
                }
            }

            if (CMIPlayerConnection.getConnection(player) != null)
                effect.show(CMIPlayerConnection.getConnection(player), vector.toLocation(player.getWorld()));

            // Both counts add 1 for the source block, which calculatePointsWithFlip removes from
            // the map.
            if (inRange)
                CMIActionBar.send(player, CMILC.getIM(mirror.class, "blocksToPlace", "[blocks]", l + 1, "[total]", vect.size() + 1));

            if (CMIPlayerConnection.getConnection(player) != null)
                centerEffect.show(CMIPlayerConnection.getConnection(player), getCenter());

        }, 1L, 1L);
    }

    /**
     * Snapping to the block middle puts the source on the same .5 grid as the reflected copies, so
     * duplicates collapse in the set. Flips are computed against this snapped source, which is
     * then removed so only copies remain.
     */
    private synchronized HashMap<Vector, CMIMirrorFlipInformation> calculatePointsWithFlip(Vector vector) {
        Vector v = vector.clone();
        v.setX(v.getBlockX() + 0.5);
        v.setY(v.getBlockY() + 0.5);
        v.setZ(v.getBlockZ() + 0.5);

        Set<Vector> points = new HashSet<>();
        points.add(v);
        cycles = 0;
        points = getPointsRecursive(points);
        HashMap<Vector, CMIMirrorFlipInformation> vect = calculateFlipAngles(points, v);
        vect.remove(v);
        return vect;
    }

    /**
     * Same expansion as calculatePointsWithFlip without flip data; synchronized because both
     * methods reset and advance the shared cycles counter.
     */
    private synchronized Set<Vector> calculatePoints(Vector vector) {
        Vector v = vector.clone();
        v.setX(v.getBlockX() + 0.5);
        v.setY(v.getBlockY() + 0.5);
        v.setZ(v.getBlockZ() + 0.5);

        Set<Vector> points = new HashSet<>();
        points.add(v);
        cycles = 0;
        points = getPointsRecursive(points);
        points.remove(v);
        return points;
    }

    /**
     * supplyAsync without an executor runs in the common ForkJoinPool; the calculation clones the
     * vector before changing it.
     */
    public CompletableFuture<HashMap<Vector, CMIMirrorFlipInformation>> getPointsWithFlipAsync(Vector vector) {
        return CompletableFuture.supplyAsync(() -> {
            return calculatePointsWithFlip(vector);
        });
    }

    public CompletableFuture<Set<Vector>> getPointsAsync(Vector vector) {
        return CompletableFuture.supplyAsync(() -> {
            return calculatePoints(vector);
        });
    }

    /**
     * Reflects the point across the plane through the center whose normal is the type vector: r -
     * 2(r·n)n with n normalized. Example: n = (1, 0, 0) and r = (3, 1, 2) gives a dot product of 3
     * and a reflection of (-3, 1, 2). The result is snapped to a block middle.
     */
    private static Vector getFlippedMirrorPosition(Vector center, Vector point, CMIMirrorType type) {
        Vector mirrorVector = type.getVector();
        Vector toPoint = point.clone().subtract(center);
        Vector mirrorUnit = mirrorVector.clone().normalize();

        double dot = toPoint.dot(mirrorUnit);
        Vector projection = mirrorUnit.clone().multiply(dot);
        Vector reflection = toPoint.subtract(projection).subtract(projection);
        Vector flipped = center.clone().add(reflection);
        flipped.setX(flipped.getBlockX() + 0.5);
        flipped.setY(flipped.getBlockY() + 0.5);
        flipped.setZ(flipped.getBlockZ() + 0.5);
        return flipped;
    }

    /**
     * Multiplying (center - point) component-wise by the type vector and doubling it reflects only
     * the components where that vector is 1. Example: center x 10, point x 12.5 gives -2.5,
     * doubled to -5, and the result is 7.5.
     */
    private static Vector getFlippedPosition(Vector center, Vector point, CMIMirrorType type) {
        Vector distanceVector = new Vector(center.getX() - point.getX(), center.getY() - point.getY(), center.getZ() - point.getZ());

        Vector flippedVector = distanceVector.multiply(type.getVector()).multiply(2);
        Vector newLocation = point.clone();
        newLocation.setX(newLocation.getBlockX() + 0.5);
        newLocation.setY(newLocation.getBlockY() + 0.5);
        newLocation.setZ(newLocation.getBlockZ() + 0.5);

        return newLocation.clone().add(flippedVector);
    }

    /**
     * Rotates by -π/2 around the type vector through the center. Example: axis (0, 1, 0) and r =
     * (1, 0, 0) give axis × r = (0, 0, -1), and times sin(-π/2) that is (0, 0, 1). Since cos is
     * about 6e-17 and axis·r is 0, the result is (0, 0, 1). The output is not snapped here.
     */
    private static Vector rotate90(Vector center, Vector point, CMIMirrorType type) {
        Vector axis = type.getVector().clone().normalize();
        Vector r = point.clone().subtract(center);

        double radians = -Math.PI / 2;

        double cosTheta = Math.cos(radians);

        // Rodrigues' rotation of r around the axis
        Vector rR = r.clone().multiply(cosTheta)
            .add(axis.clone().crossProduct(r).multiply(Math.sin(radians)))
            .add(axis.clone().multiply(axis.dot(r) * (1 - cosTheta)));

        return rR.add(center);
    }

    /**
     * Places `sections` copies evenly on a circle in the plane perpendicular to the axis. The
     * radius is the point's in-plane distance from the center, and the start angle is the point's
     * own angle, so i = 0 lands on the point. Each copy keeps the point's coordinate along the
     * axis.
     */
    private static Set<Vector> getPoints(Vector center, Vector point, int sections, Axis axis) {
        Set<Vector> points = new HashSet<Vector>();

        Vector fixedCenter = point.clone();

        Vector mask = new Vector(1, 1, 1).subtract(axis.getVector());

        // The radius is truncated to one decimal; for example, 2.236 becomes 22 after scaling,
        // then 2.2.
        double radius = (int) (center.clone().multiply(mask).distance(fixedCenter.clone().multiply(mask)) * 10) / 10D;
        double angle = 0;
        if (axis == Axis.X) {
            angle = Math.atan2(fixedCenter.getZ() - center.getZ(), fixedCenter.getY() - center.getY());
        } else if (axis == Axis.Y) {
            angle = Math.atan2(fixedCenter.getZ() - center.getZ(), fixedCenter.getX() - center.getX());
        } else {
            angle = Math.atan2(fixedCenter.getY() - center.getY(), fixedCenter.getX() - center.getX());
        }

        // With 4 sections the step is π/2; with 0 sections the loop never runs and the set stays
        // empty.
        double angleStep = 2 * Math.PI / sections;
        double x, y, z;

        for (int i = 0; i < sections; i++) {
            double theta = angle + i * angleStep;
            x = center.getX();
            y = center.getY();
            z = center.getZ();

            if (axis == Axis.X) {
                y = center.getY() + radius * Math.cos(theta);
                z = center.getZ() + radius * Math.sin(theta);
            } else if (axis == Axis.Y) {
                x = center.getX() + radius * Math.cos(theta);
                z = center.getZ() + radius * Math.sin(theta);
            } else if (axis == Axis.Z) {
                x = center.getX() + radius * Math.cos(theta);
                y = center.getY() + radius * Math.sin(theta);

            }

            Vector v = new Vector(x, y, z);

            // multiply changes fixedCenter in place, leaving only its axis component; later
            // iterations read only that component, and radius and angle were computed earlier. An
            // axis coordinate of exactly 0 is not copied, so the center's value stays.
            Vector fAxis = fixedCenter.multiply(axis.getVector());

            if (fAxis.getX() != 0)
                v.setX(fAxis.getX());

            if (fAxis.getY() != 0)
                v.setY(fAxis.getY());

            if (fAxis.getZ() != 0)
                v.setZ(fAxis.getZ());

            double dim = 0.1D;

            // Nudge slightly toward the center before snapping to a block
            Vector offsetVector = center.clone().subtract(v).normalize();
            // Flooring always rounds down, so the 0.1 shift toward the center in the circle's
            // plane biases rounding inward.
            if (axis == Axis.X) {
                v.setY(v.getY() + offsetVector.getY() * dim);
                v.setZ(v.getZ() + offsetVector.getZ() * dim);
            } else if (axis == Axis.Y) {
                v.setX(v.getX() + offsetVector.getX() * dim);
                v.setZ(v.getZ() + offsetVector.getZ() * dim);
            } else if (axis == Axis.Z) {
                v.setX(v.getX() + offsetVector.getX() * dim);
                v.setY(v.getY() + offsetVector.getY() * dim);
            }

            // Floors and then adds 0.5, putting the copies on the same grid as the other
            // transforms so they merge in the set.
            v = new Vector(v.getBlockX(), v.getBlockY(), v.getBlockZ());
            v.setX(v.getBlockX() + 0.5);
            v.setY(v.getBlockY() + 0.5);
            v.setZ(v.getBlockZ() + 0.5);

            points.add(v);
        }

        return points;
    }

    public CMIMIrrorFlipType getFlipType() {
        return flipType;
    }

    /**
     * Chooses the branch in calculateFlipAngles; takes effect from the next calculation.
     */
    public void setFlipType(CMIMIrrorFlipType flipType) {
        this.flipType = flipType;
    }
}
