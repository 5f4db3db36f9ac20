// Stand-in for the game's server classes (net.minecraft.network.syncher): an entity's values that clients are told about.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

/** Values by slot number, each with the value it started with. */
public class SynchedEntityData {
    private final TreeMap<Integer, Object[]> items = new TreeMap<>();

    /** Adds a slot with its starting value (done by the entity classes). */
    public void define(int id, Object initialValue) {
        items.put(id, new Object[] { initialValue, initialValue });
    }

    public void set(int id, Object value) {
        Object[] item = items.get(id);
        if (item == null)
            throw new IllegalArgumentException("Data slot " + id + " is not defined");
        item[0] = value;
    }

    public Object get(int id) {
        Object[] item = items.get(id);
        return item == null ? null : item[0];
    }

    /** Every slot with its current value. */
    public List<DataValue<?>> packAll() {
        List<DataValue<?>> result = new ArrayList<>();
        for (java.util.Map.Entry<Integer, Object[]> e : items.entrySet())
            result.add(new DataValue<>(e.getKey(), e.getValue()[0]));
        return result;
    }

    /** The slots whose value differs from the starting one; null when there are none (as the game does). */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> result = null;
        for (java.util.Map.Entry<Integer, Object[]> e : items.entrySet())
            if (!Objects.equals(e.getValue()[0], e.getValue()[1])) {
                if (result == null)
                    result = new ArrayList<>();
                result.add(new DataValue<>(e.getKey(), e.getValue()[0]));
            }
        return result;
    }

    /** One slot and its value as sent to clients. */
    public record DataValue<T>(int id, T value) {
    }
}
