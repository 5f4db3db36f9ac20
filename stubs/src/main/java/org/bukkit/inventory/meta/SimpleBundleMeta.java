// Stand-in for the game server API (org.bukkit.inventory.meta): the in-memory data of bundles.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.ItemStack;

public class SimpleBundleMeta extends SimpleItemMeta implements BundleMeta {
    private List<ItemStack> items = new ArrayList<>();

    @Override
    public boolean hasItems() {
        return !items.isEmpty();
    }

    @Override
    public List<ItemStack> getItems() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack i : items)
            copy.add(i.clone());
        return copy;
    }

    @Override
    public void setItems(List<ItemStack> items) {
        this.items = new ArrayList<>();
        if (items != null)
            for (ItemStack i : items)
                addItem(i);
    }

    @Override
    public void addItem(ItemStack item) {
        // Null or air items are dropped silently here, where the server's bundle meta throws
        // IllegalArgumentException for them.
        if (item != null && !item.getType().isAir() && item.getAmount() > 0)
            items.add(item.clone());
    }

    @Override
    protected String metaType() {
        return "BUNDLE";
    }

    @Override
    protected void serializeInto(Map<String, Object> map) {
        super.serializeInto(map);
        if (!items.isEmpty())
            map.put("items", getItems());
    }

    @Override
    protected void deserializeFrom(Map<String, Object> map) {
        super.deserializeFrom(map);
        items = new ArrayList<>();
        if (map.get("items") instanceof List)
            for (Object o : (List<?>) map.get("items"))
                if (o instanceof ItemStack)
                    addItem((ItemStack) o);
                else if (o instanceof Map)
                    addItem(ItemStack.deserialize(castMap(o)));
    }

    /** Reads saved data (of any kind, picked by "meta-type"). */
    public static SimpleItemMeta deserialize(Map<String, Object> map) {
        return SimpleItemMeta.deserialize(map);
    }

    @Override
    protected void appendParts(List<String> parts) {
        super.appendParts(parts);
        if (!items.isEmpty())
            parts.add("bundle_contents=" + items);
    }

    @Override
    public SimpleBundleMeta clone() {
        SimpleBundleMeta c = (SimpleBundleMeta) super.clone();
        c.items = getItems();
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && items.equals(((SimpleBundleMeta) o).items);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + items.hashCode();
    }
}
