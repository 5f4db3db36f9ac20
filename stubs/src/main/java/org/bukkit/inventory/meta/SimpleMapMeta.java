// Stand-in for the game server API (org.bukkit.inventory.meta): the in-memory data of filled maps.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

import org.bukkit.map.MapView;

/**
 * Holds an optional map view but saves only its numeric id under "map-id"; reading looks the view
 * up again through the server by that id, and equality compares ids, not view objects.
 */
public class SimpleMapMeta extends SimpleItemMeta implements MapMeta {
    private MapView map;

    @Override
    public boolean hasMapView() {
        return map != null;
    }

    @Override
    public MapView getMapView() {
        return map;
    }

    @Override
    public void setMapView(MapView map) {
        this.map = map;
    }

    @Override
    protected String metaType() {
        return "MAP";
    }

    @Override
    protected void serializeInto(Map<String, Object> map) {
        super.serializeInto(map);
        if (this.map != null)
            map.put("map-id", this.map.getId());
    }

    @Override
    protected void deserializeFrom(Map<String, Object> map) {
        super.deserializeFrom(map);
        Object id = map.get("map-id");
        this.map = id instanceof Number ? org.bukkit.Bukkit.getServer().getMap(((Number) id).intValue()) : null;
    }

    /** Reads saved data (of any kind, picked by "meta-type"). */
    public static SimpleItemMeta deserialize(Map<String, Object> map) {
        return SimpleItemMeta.deserialize(map);
    }

    @Override
    protected void appendParts(List<String> parts) {
        super.appendParts(parts);
        if (map != null)
            parts.add("map_id=" + map.getId());
    }

    @Override
    public SimpleMapMeta clone() {
        return (SimpleMapMeta) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o))
            return false;
        MapView other = ((SimpleMapMeta) o).map;
        return map == null ? other == null : other != null && map.getId() == other.getId();
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (map == null ? 0 : map.getId());
    }
}
