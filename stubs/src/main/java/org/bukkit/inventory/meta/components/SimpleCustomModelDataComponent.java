// Stand-in for the game server API (org.bukkit.inventory.meta.components): custom model data lists kept in memory.
package org.bukkit.inventory.meta.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Color;

/**
 * Holds four lists, each copied on the way in and out and replaced by an empty list when set to
 * null, so components with equal contents are equal.
 */
public class SimpleCustomModelDataComponent implements CustomModelDataComponent {
    private List<Float> floats = new ArrayList<>();
    private List<Boolean> flags = new ArrayList<>();
    private List<String> strings = new ArrayList<>();
    private List<Color> colors = new ArrayList<>();

    public SimpleCustomModelDataComponent() {
    }

    public SimpleCustomModelDataComponent(CustomModelDataComponent other) {
        if (other != null) {
            setFloats(other.getFloats());
            setFlags(other.getFlags());
            setStrings(other.getStrings());
            setColors(other.getColors());
        }
    }

    public boolean isEmpty() {
        return floats.isEmpty() && flags.isEmpty() && strings.isEmpty() && colors.isEmpty();
    }

    @Override
    public List<Float> getFloats() {
        return new ArrayList<>(floats);
    }

    @Override
    public void setFloats(List<Float> floats) {
        this.floats = floats == null ? new ArrayList<>() : new ArrayList<>(floats);
    }

    @Override
    public List<Boolean> getFlags() {
        return new ArrayList<>(flags);
    }

    @Override
    public void setFlags(List<Boolean> flags) {
        this.flags = flags == null ? new ArrayList<>() : new ArrayList<>(flags);
    }

    @Override
    public List<String> getStrings() {
        return new ArrayList<>(strings);
    }

    @Override
    public void setStrings(List<String> strings) {
        this.strings = strings == null ? new ArrayList<>() : new ArrayList<>(strings);
    }

    @Override
    public List<Color> getColors() {
        return new ArrayList<>(colors);
    }

    @Override
    public void setColors(List<Color> colors) {
        this.colors = colors == null ? new ArrayList<>() : new ArrayList<>(colors);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SimpleCustomModelDataComponent))
            return false;
        SimpleCustomModelDataComponent c = (SimpleCustomModelDataComponent) o;
        return floats.equals(c.floats) && flags.equals(c.flags) && strings.equals(c.strings) && colors.equals(c.colors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(floats, flags, strings, colors);
    }

    @Override
    public String toString() {
        return "{floats=" + floats + ", flags=" + flags + ", strings=" + strings + ", colors=" + colors + "}";
    }
}
