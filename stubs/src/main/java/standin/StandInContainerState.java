// Stand-in game server: the state of a block with an inventory (chest, barrel, hopper ...); the inventory lives with the block.
package standin;

import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataContainer;

public class StandInContainerState extends StandInBlockState implements Container {
    private final StandInBlock block;

    StandInContainerState(StandInBlock block) {
        super(block);
        this.block = block;
    }

    /** The kind of inventory a block of the material keeps; null for a block without one. */
    static InventoryType containerType(Material type) {
        if (type == null)
            return null;
        String n = type.name();
        if (n.endsWith("SHULKER_BOX"))
            return InventoryType.SHULKER_BOX;
        switch (n) {
        case "CHEST":
        case "TRAPPED_CHEST":
            return InventoryType.CHEST;
        case "BARREL":
            return InventoryType.BARREL;
        case "HOPPER":
            return InventoryType.HOPPER;
        case "DISPENSER":
            return InventoryType.DISPENSER;
        case "DROPPER":
            return InventoryType.DROPPER;
        case "FURNACE":
            return InventoryType.FURNACE;
        case "BLAST_FURNACE":
            return InventoryType.BLAST_FURNACE;
        case "SMOKER":
            return InventoryType.SMOKER;
        case "BREWING_STAND":
            return InventoryType.BREWING;
        default:
            return null;
        }
    }

    /** The inventory in the world, shared by every state of the block. */
    public Inventory getInventory() {
        return ((StandInWorld) block.getWorld()).containerInventory(block.getX(), block.getY(), block.getZ(), this);
    }

    /** A copy of the inventory as it is now. */
    public Inventory getSnapshotInventory() {
        Inventory live = getInventory();
        StandInInventory copy = new StandInInventory(this, live.getType(), live.getSize(), live.getType().getDefaultTitle());
        for (int i = 0; i < live.getSize(); i++)
            copy.setItem(i, live.getItem(i) == null ? null : live.getItem(i).clone());
        return copy;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return ((StandInWorld) block.getWorld()).tileData(block.getX(), block.getY(), block.getZ());
    }
}
