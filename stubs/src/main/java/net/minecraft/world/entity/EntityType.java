// Stand-in for the game's server classes (net.minecraft.world.entity): kinds of game entities with their size.
package net.minecraft.world.entity;

/**
 * Only four entity kinds with fixed sizes exist in this stub, unlike the game, which registers
 * every kind of entity.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> ARMOR_STAND = new EntityType<>("armor_stand", 0.5F, 1.975F);
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = new EntityType<>("item", 0.25F, 0.25F);
    public static final EntityType<net.minecraft.world.entity.monster.Slime> SLIME = new EntityType<>("slime", 0.52F, 0.52F);
    public static final EntityType<net.minecraft.server.level.ServerPlayer> PLAYER = new EntityType<>("player", 0.6F, 1.8F);

    private final String id;
    private final float width;
    private final float height;

    private EntityType(String id, float width, float height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }

    /** The game id, e.g. "armor_stand". */
    public String getId() {
        return id;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** The matching server API type. */
    public org.bukkit.entity.EntityType toBukkit() {
        org.bukkit.entity.EntityType t = org.bukkit.entity.EntityType.fromName(id);
        return t == null ? org.bukkit.entity.EntityType.UNKNOWN : t;
    }

    @Override
    public String toString() {
        return "entity.minecraft." + id;
    }
}
