// Replacement of the maker's library: a mutable 3D vector of doubles (offsets, scales, directions), stored as "x:y:z".
package net.Quarilor.CMILib.Container;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public class CMIVector3D {

    private double x;
    private double y;
    private double z;

    public CMIVector3D() {
        this(0D, 0D, 0D);
    }

    public CMIVector3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public CMIVector3D(Vector v) {
        this(v.getX(), v.getY(), v.getZ());
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public CMIVector3D setX(double x) {
        this.x = x;
        return this;
    }

    public CMIVector3D setY(double y) {
        this.y = y;
        return this;
    }

    public CMIVector3D setZ(double z) {
        this.z = z;
        return this;
    }

    /** A new vector with every part multiplied by m. */
    public CMIVector3D multiply(double m) {
        return new CMIVector3D(x * m, y * m, z * m);
    }

    /** A new vector multiplied part by part. */
    public CMIVector3D multiply(CMIVector3D m) {
        return new CMIVector3D(x * m.x, y * m.y, z * m.z);
    }

    /** A new vector with the given amounts added. */
    public CMIVector3D plus(double x, double y, double z) {
        return new CMIVector3D(this.x + x, this.y + y, this.z + z);
    }

    public CMIVector3D plus(CMIVector3D o) {
        return plus(o.x, o.y, o.z);
    }

    public CMIVector3D clone() {
        return new CMIVector3D(x, y, z);
    }

    public Vector toVector() {
        return new Vector(x, y, z);
    }

    public Location toLocation(World world) {
        return new Location(world, x, y, z);
    }

    @Override
    public String toString() {
        return x + ":" + y + ":" + z;
    }

    /** Reads "x:y:z" (or with commas/semicolons); missing or bad parts become 0. */
    public static CMIVector3D fromString(String text) {
        CMIVector3D v = new CMIVector3D();
        if (text == null)
            return v;
        String[] split = text.split("[:;,]");
        try {
            if (split.length > 0)
                v.x = Double.parseDouble(split[0].trim());
            if (split.length > 1)
                v.y = Double.parseDouble(split[1].trim());
            if (split.length > 2)
                v.z = Double.parseDouble(split[2].trim());
        } catch (NumberFormatException e) {
        }
        return v;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CMIVector3D))
            return false;
        CMIVector3D v = (CMIVector3D) o;
        return v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(x, y, z);
    }
}
