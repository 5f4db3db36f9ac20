/*
 * Holds one world's random teleport setup and picks random destination columns from it. The center
 * and the nearest and farthest distances feed getRandomLocation. That method returns a block
 * column either in a ring or in a square frame around the center, at the center's height. The
 * other flags, material and biome sets, height range, tries and cooldown are only stored here and
 * read back, and every setter returns this so calls can be chained. getMaxTries and
 * getCooldownWithDefault fall back to the random teleport manager's general values when no number
 * above zero is set for this world.
 */
package com.Quarilor.CMI.Containers;

import com.Quarilor.CMI.CMI;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.Container.CMIVectorInt3D;
import net.Quarilor.CMILib.Items.CMIMaterial;

import org.bukkit.Location;
import org.bukkit.World;

public class RandomTeleport {
    /**
     * Farthest distance from the center; getMaxCord and getMaxDistance both read this one field,
     * and setMaxDistance writes it.
     */
    int MaxCord;
    /**
     * Nearest distance from the center; getMinCord, getMinDistance and setMinDistance share it in
     * the same way.
     */
    int MinCord; 
    /**
     * Center of the area; getRandomLocation takes its X and Z as the origin and its block Y as the
     * returned height.
     */
    Location loc;
    
    
    /**
     * Centers the area on the given X and Z at half the world's maximum height; every other
     * setting keeps its field default, such as minY -64 and maxY 320.
     */
    public RandomTeleport(World world, int MaxCord, int MinCord, int centerX, int centerZ){
        this.loc = new Location(world, centerX, world.getMaxHeight() / 2, centerZ); 
        this.MaxCord = MaxCord;
        this.MinCord = MinCord;
    }

    public Location getCenter() {
	return loc;
    }
    
    public int getMaxCord() {
    	return MaxCord;
        }
       
    public int getMinCord() {
    	return MinCord;
        }


    // Settings of one world's random teleport, as the random teleport manager reads them

    private static final Random random = new Random();

    private boolean enabled = true;
    private boolean circle = false;
    private boolean ignoreLava = true;
    private boolean ignoreWater = true;
    private boolean ignoreLeaves = true;
    private boolean ignorePowderedSnow = false;
    private boolean ignoreCrawl = false;
    private Set<CMIMaterial> ignoredMaterials = new HashSet<CMIMaterial>();
    private Set<String> ignoredBiomes = new HashSet<String>();
    private Set<String> preferredBiomes = new HashSet<String>();
    /**
     * These defaults stay for the constructors that take distances; RandomTeleport(World) replaces
     * both with the world's own minimum and maximum height.
     */
    private int minY = -64;
    private int maxY = 320;
    private boolean allowFromAnotherWorld = true;
    private boolean requireWorldPermission = false;
    private boolean surfaceOnly = false;
    /**
     * Zero here and in cooldown means unset: getMaxTries and getCooldownWithDefault then return
     * the manager's general values.
     */
    private int maxTries = 0;
    private int cooldown = 0;

    /**
     * @param maxCord the farthest distance from the center
     * @param minCord the nearest distance from the center
     */
    public RandomTeleport(boolean enabled, int maxCord, int minCord, CMILocation center) {
        // The center is stored as given, so a null center makes getRandomLocation work around 0:0
        // at height 63.
        this.enabled = enabled;
        this.MaxCord = maxCord;
        this.MinCord = minCord;
        this.loc = center;
    }

    /**
     * The default setup of a world: 500 to 1000 blocks around its 0:0, over the world's whole
     * height.
     */
    public RandomTeleport(World world) {
        // Delegates with distances 1000 and 500, so a destination is at least 500 blocks from 0:0,
        // in radius for a ring or along one axis for a square.
        this(true, 1000, 500, new CMILocation(world, 0, world.getMaxHeight() / 2, 0));
        setMinY(world.getMinHeight());
        setMaxY(world.getMaxHeight());
    }

    public boolean isEnabled() {
        return enabled;
    }

    public RandomTeleport setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public RandomTeleport setCenter(Location center) {
        this.loc = center;
        return this;
    }

    public int getMaxDistance() {
        return MaxCord;
    }

    public RandomTeleport setMaxDistance(int maxDistance) {
        this.MaxCord = maxDistance;
        return this;
    }

    public int getMinDistance() {
        return MinCord;
    }

    public RandomTeleport setMinDistance(int minDistance) {
        this.MinCord = minDistance;
        return this;
    }

    /**
     * Whether the area is a ring around the center (else a square frame).
     */
    public boolean isCircle() {
        return circle;
    }

    public RandomTeleport setCircle(boolean circle) {
        this.circle = circle;
        return this;
    }

    public boolean isIgnoreLava() {
        return ignoreLava;
    }

    public RandomTeleport setIgnoreLava(boolean ignoreLava) {
        this.ignoreLava = ignoreLava;
        return this;
    }

    public boolean isIgnoreWater() {
        return ignoreWater;
    }

    public RandomTeleport setIgnoreWater(boolean ignoreWater) {
        this.ignoreWater = ignoreWater;
        return this;
    }

    public boolean isIgnoreLeaves() {
        return ignoreLeaves;
    }

    public RandomTeleport setIgnoreLeaves(boolean ignoreLeaves) {
        this.ignoreLeaves = ignoreLeaves;
        return this;
    }

    public boolean isIgnorePowderedSnow() {
        return ignorePowderedSnow;
    }

    public RandomTeleport setIgnorePowderSnow(boolean ignorePowderSnow) {
        this.ignorePowderedSnow = ignorePowderSnow;
        return this;
    }

    /**
     * Whether one block high spaces, which make a player crawl, are passed over.
     */
    public boolean isIgnoreCrawl() {
        return ignoreCrawl;
    }

    public RandomTeleport setIgnoreCrawl(boolean ignoreCrawl) {
        this.ignoreCrawl = ignoreCrawl;
        return this;
    }

    public boolean isIgnoreMaterials() {
        // True once at least one material is to be passed over; setIgnoredMaterials turns null
        // into an empty set, so this never meets null.
        return !ignoredMaterials.isEmpty();
    }

    public boolean isIgnoredMaterial(CMIMaterial material) {
        return material != null && ignoredMaterials.contains(material);
    }

    public RandomTeleport setIgnoredMaterials(Set<CMIMaterial> ignoredMaterials) {
        // A null set becomes an empty one so the contains checks never meet null; a non-null set
        // is stored as the same object, so later changes to it show here.
        this.ignoredMaterials = ignoredMaterials == null ? new HashSet<CMIMaterial>() : ignoredMaterials;
        return this;
    }

    /**
     * Biome names are kept in lower case.
     */
    public boolean isIgnoredBiome(String biome) {
        // Only the query is lowered, so a stored name with capitals never matches any input.
        return biome != null && ignoredBiomes.contains(biome.toLowerCase());
    }

    public RandomTeleport setIgnoredBiomes(Set<String> ignoredBiomes) {
        this.ignoredBiomes = ignoredBiomes == null ? new HashSet<String>() : ignoredBiomes;
        return this;
    }

    public Set<String> getPreferredBiomes() {
        return preferredBiomes;
    }

    public boolean isPreferredBiome(String biome) {
        // Matches the same way as isIgnoredBiome: the query is lowered and the stored names are
        // compared as stored.
        return biome != null && preferredBiomes.contains(biome.toLowerCase());
    }

    public RandomTeleport setPreferredBiomes(Set<String> preferredBiomes) {
        this.preferredBiomes = preferredBiomes == null ? new HashSet<String>() : preferredBiomes;
        return this;
    }

    public int getMinY() {
        return minY;
    }

    public RandomTeleport setMinY(int minY) {
        this.minY = minY;
        return this;
    }

    public int getMaxY() {
        return maxY;
    }

    public RandomTeleport setMaxY(int maxY) {
        this.maxY = maxY;
        return this;
    }

    /**
     * Whether a player in another world may be sent here.
     */
    public boolean isAllowFromAnotherWorld() {
        return allowFromAnotherWorld;
    }

    public RandomTeleport setFromAnotherWorld(boolean allowFromAnotherWorld) {
        this.allowFromAnotherWorld = allowFromAnotherWorld;
        return this;
    }

    public boolean isRequireWorldPermission() {
        return requireWorldPermission;
    }

    public RandomTeleport setRequireWorldPermission(boolean requireWorldPermission) {
        this.requireWorldPermission = requireWorldPermission;
        return this;
    }

    /**
     * Whether only the highest ground is taken, never a cave below it.
     */
    public boolean isSurfaceOnly() {
        return surfaceOnly;
    }

    public RandomTeleport setSurfaceOnly(boolean surfaceOnly) {
        this.surfaceOnly = surfaceOnly;
        return this;
    }

    /**
     * How many places are tried; the manager's general number when none is set for this world.
     */
    public int getMaxTries() {
        // Any value below 1, negatives included, counts as unset.
        if (maxTries < 1)
            return CMI.getInstance().getRandomTeleportationManager().getRandomTeleportMaxTries();
        return maxTries;
    }

    public RandomTeleport setMaxTries(int maxTries) {
        this.maxTries = maxTries;
        return this;
    }

    /**
     * Seconds between two uses in this world; below 1 the manager's general cooldown counts.
     */
    public int getCooldown() {
        // Returns the raw value, which may be 0; getCooldownWithDefault gives the cooldown that
        // actually applies.
        return cooldown;
    }

    public int getCooldownWithDefault() {
        if (cooldown < 1)
            return CMI.getInstance().getRandomTeleportationManager().getRandomTeleportCooldown();
        return cooldown;
    }

    public RandomTeleport setCooldown(int cooldown) {
        this.cooldown = cooldown;
        return this;
    }

    /**
     * A random block column between the nearest and the farthest distance from the center: in a
     * ring when circle is set, else in the square frame between the two squares.
     */
    public CMIVectorInt3D getRandomLocation() {
        // Negative distances are clamped to 0 and the nearest distance is capped at the farthest,
        // so 0 <= min <= max holds for the rest of the method.
        int max = Math.max(MaxCord, 0);
        int min = Math.max(Math.min(MinCord, max), 0);
        double cx = loc == null ? 0 : loc.getX();
        double cz = loc == null ? 0 : loc.getZ();
        double x;
        double z;
        if (circle) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Uniform over the ring's area
            double r = Math.sqrt(min * (double) min + random.nextDouble() * (max * (double) max - min * (double) min));
            x = cx + Math.cos(angle) * r;
            z = cz + Math.sin(angle) * r;
        } else {
            // One offset spans the full width from -max to max; the other lies between min and max
            // on a randomly chosen side, so at least one axis is min or more from the center.
            double a = (random.nextDouble() * 2 - 1) * max;
            double b = min + random.nextDouble() * (max - min);
            if (random.nextBoolean())
                b = -b;
            // A coin flip picks which axis gets the bounded offset: with a = -300 and b = -700 the
            // column is either (cx-300, cz-700) or (cx-700, cz-300).
            if (random.nextBoolean()) {
                x = cx + a;
                z = cz + b;
            } else {
                x = cx + b;
                z = cz + a;
            }
        }
        // Height is not searched here: the column comes back at the center's block Y, or 63 when
        // there is no center.
        int y = loc == null ? 63 : loc.getBlockY();
        // Floor keeps negative coordinates on the right block, where a plain cast would round
        // toward zero: -0.5 becomes -1, not 0.
        return new CMIVectorInt3D((int) Math.floor(x), y, (int) Math.floor(z));
    }
}
