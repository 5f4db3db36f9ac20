// Stand-in for the game server API (org.bukkit.block.data): a block type with no further state, kept in memory.
package org.bukkit.block.data;

import java.util.Objects;

import org.bukkit.Material;

public class SimpleBlockData implements BlockData {
    private final Material material;

    public SimpleBlockData(Material material) {
        this.material = Objects.requireNonNull(material, "material");
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public String getAsString() {
        // Only the key, e.g. "minecraft:stone"; the server adds bracketed state values for block
        // types that have them.
        return material.getKey().toString();
    }

    @Override
    public SimpleBlockData clone() {
        try {
            return (SimpleBlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SimpleBlockData && ((SimpleBlockData) o).material == material;
    }

    @Override
    public int hashCode() {
        return material.hashCode();
    }

    @Override
    public String toString() {
        return "BlockData{" + getAsString() + "}";
    }
}
