// Stand-in game server: a snapshot of a block's type, written back by update().
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

/**
 * Reads and setters change only this copy until update(); getBlockData and setBlockData clone, so
 * the stored data is never shared with the caller.
 */
public class StandInBlockState implements BlockState {
    private final StandInBlock block;
    private Material type;
    private org.bukkit.block.data.BlockData data;

    StandInBlockState(StandInBlock block) {
        this.block = block;
        this.type = block.getType();
        this.data = block.getBlockData();
    }

    public Block getBlock() {
        return block;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        if (type != this.type) {
            this.type = type;
            this.data = new StandInBlockData(type);
        }
    }

    public org.bukkit.block.data.BlockData getBlockData() {
        return data.clone();
    }

    public void setBlockData(org.bukkit.block.data.BlockData data) {
        this.data = data.clone();
        this.type = data.getMaterial();
    }

    @Deprecated
    public org.bukkit.material.MaterialData getData() {
        return new org.bukkit.material.MaterialData(type);
    }

    @Deprecated
    public void setData(org.bukkit.material.MaterialData data) {
        setType(data.getItemType());
    }

    public World getWorld() {
        return block.getWorld();
    }

    public Location getLocation() {
        return block.getLocation();
    }

    public int getX() {
        return block.getX();
    }

    public int getY() {
        return block.getY();
    }

    public int getZ() {
        return block.getZ();
    }

    public boolean update() {
        return update(false);
    }

    /** Writes the type back; without force only when the block already has that type (as the real server). */
    public boolean update(boolean force) {
        return update(force, true);
    }

    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != type)
            return false;
        block.setBlockData(data, applyPhysics);
        return true;
    }

    public boolean isPlaced() {
        return true;
    }
}
