// Replacement of the maker's library: an entity with the names the program shows for it.
package net.Quarilor.CMILib.Entities;

import org.bukkit.entity.Entity;

/**
 * Wraps one entity of the world.
 */
public class CMIEntity {

    private final Entity entity;

    public CMIEntity(Entity entity) {
        this.entity = entity;
    }

    /** The inventory the entity carries (a chest minecart, a donkey ...); null when it has none. */
    public org.bukkit.inventory.Inventory getInventory() {
        if (entity instanceof org.bukkit.inventory.InventoryHolder && !(entity instanceof org.bukkit.entity.HumanEntity))
            return ((org.bukkit.inventory.InventoryHolder) entity).getInventory();
        return null;
    }

    /** The readable name of its kind ("Cave Spider"), whatever it is called. */
    public String getName() {
        CMIEntityType type = CMIEntityType.get(entity);
        return type == null ? entity.getName() : type.getName();
    }

    /**
     * The name it is shown by: its custom name when it has one, a player's name, else the readable name of its kind
     * ("Cave Spider").
     */
    public String getCustomName() {
        if (entity == null)
            return "";
        if (entity.getCustomName() != null)
            return entity.getCustomName();
        if (entity instanceof org.bukkit.entity.Player)
            return entity.getName();
        CMIEntityType type = CMIEntityType.get(entity);
        return type == null ? entity.getName() : type.getTranslatedName();
    }
}
