// Stand-in for the game server API (org.bukkit.inventory.meta): a filled map and which map it shows.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {
    boolean hasMapView();

    MapView getMapView();

    void setMapView(MapView map);

    @Override
    MapMeta clone();
}
