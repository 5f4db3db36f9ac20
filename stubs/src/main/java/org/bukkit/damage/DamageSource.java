// Stand-in for the game server API (org.bukkit.damage): where a piece of damage came from.
package org.bukkit.damage;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * Has fewer methods than Bukkit's DamageSource: getSourceLocation, getFoodExhaustion and
 * scalesWithDifficulty are absent here.
 */
public interface DamageSource {
    DamageType getDamageType();

    /** The entity that caused the damage (e.g. who shot the arrow); null when none. */
    Entity getCausingEntity();

    /** The entity that hit (e.g. the arrow); null when none. */
    Entity getDirectEntity();

    Location getDamageLocation();

    boolean isIndirect();

    static Builder builder(DamageType damageType) {
        return new Builder(damageType);
    }

    /** Builds an immutable damage source. */
    final class Builder {
        private final DamageType type;
        private Entity causing;
        private Entity direct;
        private Location location;

        Builder(DamageType type) {
            if (type == null)
                throw new IllegalArgumentException("DamageType cannot be null");
            this.type = type;
        }

        public Builder withCausingEntity(Entity entity) {
            this.causing = entity;
            return this;
        }

        public Builder withDirectEntity(Entity entity) {
            this.direct = entity;
            return this;
        }

        public Builder withDamageLocation(Location location) {
            this.location = location == null ? null : location.clone();
            return this;
        }

        public DamageSource build() {
            final DamageType t = type;
            final Entity c = causing;
            final Entity d = direct;
            final Location l = location;
            return new DamageSource() {
                @Override
                public DamageType getDamageType() {
                    return t;
                }

                @Override
                public Entity getCausingEntity() {
                    return c;
                }

                @Override
                public Entity getDirectEntity() {
                    return d;
                }

                @Override
                public Location getDamageLocation() {
                    // Falls back to the direct entity's location when none was set, whereas
                    // Bukkit's getDamageLocation gives only a set location and null otherwise.
                    return l != null ? l.clone() : d != null ? d.getLocation() : null;
                }

                @Override
                public boolean isIndirect() {
                    return c != d;
                }

                @Override
                public String toString() {
                    return "DamageSource{type=" + t + ", causing=" + c + ", direct=" + d + "}";
                }
            };
        }
    }
}
