// Stand-in game server: a block type with its state values ("minecraft:oak_stairs[facing=north]").
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class StandInBlockData implements BlockData {
    private final Material material;
    private final Map<String, String> states = new TreeMap<>();

    public StandInBlockData(Material material) {
        this.material = material;
    }

    /** Reads "minecraft:name[key=value,...]" (the state part is optional). */
    public static StandInBlockData parse(Material material, String data) {
        StandInBlockData result = new StandInBlockData(material);
        if (data != null) {
            int open = data.indexOf('[');
            int close = data.lastIndexOf(']');
            if (open >= 0 && close > open) {
                for (String kv : data.substring(open + 1, close).split(",")) {
                    int eq = kv.indexOf('=');
                    // Parts without '=' are dropped, and any key or value is kept. The server's
                    // block data parser throws IllegalArgumentException for a state the block does
                    // not have.
                    if (eq > 0)
                        result.states.put(kv.substring(0, eq).trim().toLowerCase(Locale.ROOT), kv.substring(eq + 1).trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        return result;
    }

    public Material getMaterial() {
        return material;
    }

    public String getAsString() {
        StringBuilder b = new StringBuilder("minecraft:").append(material.name().toLowerCase(Locale.ROOT));
        // Only the states that were set are written. The server's string form lists every state of
        // the block, defaults included.
        if (!states.isEmpty()) {
            b.append('[');
            boolean first = true;
            for (Map.Entry<String, String> e : states.entrySet()) {
                if (!first)
                    b.append(',');
                b.append(e.getKey()).append('=').append(e.getValue());
                first = false;
            }
            b.append(']');
        }
        return b.toString();
    }

    public String getState(String key) {
        return states.get(key);
    }

    public void setState(String key, String value) {
        if (value == null)
            states.remove(key);
        else
            states.put(key, value);
    }

    @Override
    public BlockData clone() {
        StandInBlockData c = new StandInBlockData(material);
        c.states.putAll(states);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlockData && ((StandInBlockData) o).material == material && ((StandInBlockData) o).states.equals(states);
    }

    @Override
    public int hashCode() {
        return material.hashCode() * 31 + states.hashCode();
    }

    @Override
    public String toString() {
        return "StandInBlockData{" + getAsString() + "}";
    }
}
