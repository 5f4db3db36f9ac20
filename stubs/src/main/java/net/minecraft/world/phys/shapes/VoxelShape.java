// Stand-in for the game's server classes (net.minecraft.world.phys.shapes): a block's collision shape (here: one box or nothing).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final AABB box;

    VoxelShape(AABB box) {
        this.box = box;
    }

    public boolean isEmpty() {
        return box == null;
    }

    /** The box around the shape, in block-local 0..1 units; fails for an empty shape. */
    public AABB bounds() {
        if (box == null)
            throw new UnsupportedOperationException("No bounds for empty shape.");
        return box;
    }
}
