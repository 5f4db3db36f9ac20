// Stand-in for the game's server classes (net.minecraft.world.level.block.state): a block type with its state.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.bukkit.Material;

public class BlockState {
    private final Material material;

    public BlockState(Material material) {
        this.material = material == null ? Material.AIR : material;
    }

    /** The block type in the server API's terms. */
    public Material getBukkitMaterial() {
        return material;
    }

    public boolean isAir() {
        return material.isAir();
    }

    /**
     * What entities collide with: slabs the lower half, carpets and snow a thin layer, other solid blocks the whole
     * block, everything else nothing.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        if (!material.isSolid())
            return Shapes.empty();
        String n = material.name();
        if (n.endsWith("_SLAB"))
            return Shapes.box(0, 0, 0, 1, 0.5, 1);
        if (n.endsWith("_CARPET"))
            return Shapes.box(0, 0, 0, 1, 0.0625, 1);
        if (material == Material.FARMLAND || material == Material.DIRT_PATH)
            return Shapes.box(0, 0, 0, 1, 0.9375, 1);
        return Shapes.block();
    }
}
