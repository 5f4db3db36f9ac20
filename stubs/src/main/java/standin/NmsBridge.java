// Stand-in game server: makes the game entity (net.minecraft) that stands behind each API entity.
package standin;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.level.Level;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.inventory.CraftItemStack;

final class NmsBridge {
    private static final Map<org.bukkit.entity.EntityType, EntityType<?>> TYPES = new ConcurrentHashMap<>();

    private NmsBridge() {
    }

    /** The game's kind of entity for an API type; kinds the game classes here lack are made with a plain size. */
    static EntityType<?> type(org.bukkit.entity.EntityType type) {
        switch (type) {
        case ARMOR_STAND:
            return EntityType.ARMOR_STAND;
        case ITEM:
            return EntityType.ITEM;
        case SLIME:
            return EntityType.SLIME;
        case PLAYER:
            return EntityType.PLAYER;
        default:
            return TYPES.computeIfAbsent(type, t -> {
                try {
                    Constructor<?> c = EntityType.class.getDeclaredConstructor(String.class, float.class, float.class);
                    c.setAccessible(true);
                    boolean living = t.isAlive();
                    return (EntityType<?>) c.newInstance(t.getKey() == null ? t.name().toLowerCase(java.util.Locale.ROOT) : t.getKey().getKey(),
                        living ? 0.6F : 0.5F, living ? 1.8F : 0.5F);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot make a game entity kind for " + t, e);
                }
            });
        }
    }

    /** A new game entity of the type at the location. */
    @SuppressWarnings("unchecked")
    static Entity create(StandInWorld world, org.bukkit.entity.EntityType type, Location at, boolean living) {
        Level level = world.getHandle();
        Entity e;
        switch (type) {
        case ARMOR_STAND:
            e = new ArmorStand(level, at.getX(), at.getY(), at.getZ());
            break;
        case ITEM:
            e = new ItemEntity(level, at.getX(), at.getY(), at.getZ(), CraftItemStack.asNMSCopy(new org.bukkit.inventory.ItemStack(Material.STONE)));
            e.setDeltaMovement(0, 0, 0);
            break;
        case SLIME:
            e = new Slime(EntityType.SLIME, level);
            break;
        default:
            e = living ? new Living((EntityType<? extends LivingEntity>) type(type), level) : new Plain(type(type), level);
            break;
        }
        e.absSnapTo(at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch());
        return e;
    }

    /** A game entity of a kind without a class of its own here. */
    static final class Plain extends Entity {
        Plain(EntityType<?> type, Level level) {
            super(type, level);
        }
    }

    /** A living game entity of a kind without a class of its own here. */
    static final class Living extends LivingEntity {
        Living(EntityType<? extends LivingEntity> type, Level level) {
            super(type, level);
        }
    }
}
