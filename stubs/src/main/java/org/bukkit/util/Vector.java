// Stand-in for the game server API (org.bukkit.util): a mutable 3D vector.
package org.bukkit.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.serialization.ConfigurationSerializable;

/**
 * Bukkit's Vector also has rotateAroundAxis, copy, isNormalized, checkFinite, toBlockVector and
 * the static getMinimum, getMaximum and getRandom, which this stub does not offer.
 */
public class Vector implements Cloneable, ConfigurationSerializable {
    private static final double EPSILON = 0.000001;

    protected double x;
    protected double y;
    protected double z;

    public Vector() {
    }

    public Vector(int x, int y, int z) {
        this((double) x, (double) y, (double) z);
    }

    public Vector(float x, float y, float z) {
        this((double) x, (double) y, (double) z);
    }

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector add(Vector vec) {
        x += vec.x;
        y += vec.y;
        z += vec.z;
        return this;
    }

    public Vector subtract(Vector vec) {
        x -= vec.x;
        y -= vec.y;
        z -= vec.z;
        return this;
    }

    public Vector multiply(Vector vec) {
        x *= vec.x;
        y *= vec.y;
        z *= vec.z;
        return this;
    }

    public Vector divide(Vector vec) {
        x /= vec.x;
        y /= vec.y;
        z /= vec.z;
        return this;
    }

    public Vector multiply(int m) {
        return multiply((double) m);
    }

    public Vector multiply(float m) {
        return multiply((double) m);
    }

    public Vector multiply(double m) {
        x *= m;
        y *= m;
        z *= m;
        return this;
    }

    public double length() {
        return Math.sqrt(lengthSquared());
    }

    public double lengthSquared() {
        return x * x + y * y + z * z;
    }

    public double distance(Vector o) {
        return Math.sqrt(distanceSquared(o));
    }

    public double distanceSquared(Vector o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float angle(Vector other) {
        double dot = Math.min(Math.max(dot(other) / (length() * other.length()), -1.0), 1.0);
        return (float) Math.acos(dot);
    }

    public double dot(Vector other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public Vector crossProduct(Vector o) {
        double newX = y * o.z - o.y * z;
        double newY = z * o.x - o.z * x;
        double newZ = x * o.y - o.x * y;
        x = newX;
        y = newY;
        z = newZ;
        return this;
    }

    public Vector midpoint(Vector other) {
        x = (x + other.x) / 2;
        y = (y + other.y) / 2;
        z = (z + other.z) / 2;
        return this;
    }

    public Vector normalize() {
        double length = length();
        x /= length;
        y /= length;
        z /= length;
        return this;
    }

    public Vector zero() {
        x = 0;
        y = 0;
        z = 0;
        return this;
    }

    public boolean isZero() {
        return x == 0 && y == 0 && z == 0;
    }

    /** Turns the vector around the Y axis by the angle in radians. */
    public Vector rotateAroundY(double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double nx = cos * x + sin * z;
        double nz = -sin * x + cos * z;
        x = nx;
        z = nz;
        return this;
    }

    public Vector rotateAroundX(double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double ny = cos * y - sin * z;
        double nz = sin * y + cos * z;
        y = ny;
        z = nz;
        return this;
    }

    public Vector rotateAroundZ(double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double nx = cos * x - sin * y;
        double ny = sin * x + cos * y;
        x = nx;
        y = ny;
        return this;
    }

    public boolean isInAABB(Vector min, Vector max) {
        return x >= min.x && x <= max.x && y >= min.y && y <= max.y && z >= min.z && z <= max.z;
    }

    public boolean isInSphere(Vector origin, double radius) {
        return distanceSquared(origin) <= radius * radius;
    }

    public double getX() {
        return x;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public double getY() {
        return y;
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public double getZ() {
        return z;
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Vector setX(int x) {
        this.x = x;
        return this;
    }

    public Vector setX(double x) {
        this.x = x;
        return this;
    }

    public Vector setX(float x) {
        this.x = x;
        return this;
    }

    public Vector setY(int y) {
        this.y = y;
        return this;
    }

    public Vector setY(double y) {
        this.y = y;
        return this;
    }

    public Vector setY(float y) {
        this.y = y;
        return this;
    }

    public Vector setZ(int z) {
        this.z = z;
        return this;
    }

    public Vector setZ(double z) {
        this.z = z;
        return this;
    }

    public Vector setZ(float z) {
        this.z = z;
        return this;
    }

    public Location toLocation(World world) {
        return new Location(world, x, y, z);
    }

    public Location toLocation(World world, float yaw, float pitch) {
        return new Location(world, x, y, z, yaw, pitch);
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("x", getX());
        result.put("y", getY());
        result.put("z", getZ());
        return result;
    }

    /**
     * Any Number is accepted here, and a key that is missing or holds a non-number gives 0. Bukkit
     * casts a present value to Double, so an Integer such as 3, or a string, throws
     * ClassCastException there.
     */
    public static Vector deserialize(Map<String, Object> args) {
        double x = args.get("x") instanceof Number ? ((Number) args.get("x")).doubleValue() : 0;
        double y = args.get("y") instanceof Number ? ((Number) args.get("y")).doubleValue() : 0;
        double z = args.get("z") instanceof Number ? ((Number) args.get("z")).doubleValue() : 0;
        return new Vector(x, y, z);
    }

    @Override
    public boolean equals(Object obj) {
        // Bukkit also requires both objects to be of the same class. This stub does not, so a
        // Vector can equal a subclass instance whose coordinates are within EPSILON.
        if (!(obj instanceof Vector))
            return false;
        Vector other = (Vector) obj;
        return Math.abs(x - other.x) < EPSILON && Math.abs(y - other.y) < EPSILON && Math.abs(z - other.z) < EPSILON;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + Long.hashCode(Double.doubleToLongBits(x));
        hash = 79 * hash + Long.hashCode(Double.doubleToLongBits(y));
        hash = 79 * hash + Long.hashCode(Double.doubleToLongBits(z));
        return hash;
    }

    @Override
    public Vector clone() {
        try {
            return (Vector) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
