// Stand-in for the game's server classes (net.minecraft.world.phys.shapes): the common collision shapes.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

/**
 * Unlike the game's, box here reorders reversed bounds instead of throwing.
 */
public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));
    private static final VoxelShape EMPTY = new VoxelShape(null);

    private Shapes() {
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new VoxelShape(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }
}
