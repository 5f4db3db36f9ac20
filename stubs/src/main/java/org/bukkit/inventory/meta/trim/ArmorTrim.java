// Stand-in for the game server API (org.bukkit.inventory.meta.trim): a trim on armour (material and pattern).
package org.bukkit.inventory.meta.trim;

import java.util.Objects;

public class ArmorTrim {
    private final TrimMaterial material;
    private final TrimPattern pattern;

    public ArmorTrim(TrimMaterial material, TrimPattern pattern) {
        // A null argument throws NullPointerException in this stub, unlike Bukkit, which throws
        // IllegalArgumentException.
        this.material = Objects.requireNonNull(material, "material");
        this.pattern = Objects.requireNonNull(pattern, "pattern");
    }

    public TrimMaterial getMaterial() {
        return material;
    }

    public TrimPattern getPattern() {
        return pattern;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArmorTrim && material.equals(((ArmorTrim) o).material) && pattern.equals(((ArmorTrim) o).pattern);
    }

    @Override
    public int hashCode() {
        return Objects.hash(material, pattern);
    }
}
