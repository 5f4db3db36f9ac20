package com.Quarilor.CMI.Modules.Holograms_v2;

import java.util.concurrent.CompletableFuture;

import net.Quarilor.CMILib.Container.CMIPlane;
import net.Quarilor.CMILib.Container.CMIVector3D;

import org.bukkit.util.Vector;

/**
 * Where a view ray meets a hologram's plane: the point in the world and the point in the plane's
 * own coordinates (x across, y up, measured from the plane's center).
 */
public class CMIPlaneIntersection_v2 {

    private final CMIVector3D globalLoc;
    private final CMIVector3D localLoc;

    private CMIPlaneIntersection_v2(CMIVector3D globalLoc, CMIVector3D localLoc) {
        this.globalLoc = globalLoc;
        this.localLoc = localLoc;
    }

    public CMIVector3D getGlobalLoc() {
        return globalLoc;
    }

    public CMIVector3D getLocalLoc() {
        return localLoc;
    }

    /**
     * The point turned around the plane's center: first tilted by pitch (around the across axis),
     * then turned by yaw (around the up axis), both in degrees.
     */
    public static CMIVector3D rotateAroundCenter(CMIVector3D point, double yaw, double pitch) {
        Vector v = point.toVector();
        v.rotateAroundX(Math.toRadians(pitch));
        v.rotateAroundY(-Math.toRadians(yaw));
        return new CMIVector3D(v);
    }

    /**
     * Casts the ray from origin along direction onto the plane through the plane's center with
     * the given normal. Completes with null when the ray runs parallel to the plane, points away
     * from it, or meets it outside the plane's extent.
     */
    public static CompletableFuture<CMIPlaneIntersection_v2> get(Vector direction, Vector origin, Vector normal, CMIPlane plane) {
        return CompletableFuture.completedFuture(calculate(direction, origin, normal, plane));
    }

    private static CMIPlaneIntersection_v2 calculate(Vector direction, Vector origin, Vector normal, CMIPlane plane) {
        if (direction.lengthSquared() == 0 || normal.lengthSquared() == 0)
            return null;
        Vector n = normal.clone().normalize();
        double denom = direction.dot(n);
        if (Math.abs(denom) < 1.0E-6)
            return null;
        double t = plane.getCenter().clone().subtract(origin).dot(n) / denom;
        if (t < 0)
            return null;
        Vector hit = origin.clone().add(direction.clone().multiply(t));

        // The plane's axes: across is horizontal and square to the normal, up is square to both.
        Vector across = new Vector(-n.getZ(), 0, n.getX());
        if (across.lengthSquared() < 1.0E-9)
            across = new Vector(1, 0, 0);
        across.normalize();
        Vector up = n.clone().crossProduct(across).normalize();
        if (up.getY() < 0)
            up.multiply(-1);

        Vector rel = hit.clone().subtract(plane.getCenter());
        double x = rel.dot(across);
        double y = rel.dot(up);

        if (x < Math.min(plane.getSizeMin().getX(), plane.getSizeMax().getX()) || x > Math.max(plane.getSizeMin().getX(), plane.getSizeMax().getX()))
            return null;
        if (y < Math.min(plane.getSizeMin().getY(), plane.getSizeMax().getY()) || y > Math.max(plane.getSizeMin().getY(), plane.getSizeMax().getY()))
            return null;

        return new CMIPlaneIntersection_v2(new CMIVector3D(hit), new CMIVector3D(x, y, 0));
    }
}
