// Stand-in game server: a map (id, world, centre, scale, renderers).
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public class StandInMapView implements MapView {
    private final int id;
    private World world;
    private Scale scale = Scale.FAR;
    private int centerX;
    private int centerZ;
    private final List<MapRenderer> renderers = new ArrayList<>();
    private boolean trackingPosition = true;
    private boolean unlimitedTracking;
    private boolean locked;

    StandInMapView(int id, World world) {
        this.id = id;
        this.world = world;
    }

    public int getId() {
        return id;
    }

    /**
     * Always false here; the server reports a map as virtual when its first renderer is a plugin's
     * rather than the world's own.
     */
    public boolean isVirtual() {
        return false;
    }

    public Scale getScale() {
        return scale;
    }

    public void setScale(Scale scale) {
        this.scale = scale;
    }

    public int getCenterX() {
        return centerX;
    }

    public int getCenterZ() {
        return centerZ;
    }

    public void setCenterX(int x) {
        centerX = x;
    }

    public void setCenterZ(int z) {
        centerZ = z;
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    public synchronized List<MapRenderer> getRenderers() {
        return new ArrayList<>(renderers);
    }

    public synchronized void addRenderer(MapRenderer renderer) {
        if (!renderers.contains(renderer)) {
            renderers.add(renderer);
            renderer.initialize(this);
        }
    }

    public synchronized boolean removeRenderer(MapRenderer renderer) {
        return renderers.remove(renderer);
    }

    public boolean isTrackingPosition() {
        return trackingPosition;
    }

    public void setTrackingPosition(boolean trackingPosition) {
        this.trackingPosition = trackingPosition;
    }

    public boolean isUnlimitedTracking() {
        return unlimitedTracking;
    }

    public void setUnlimitedTracking(boolean unlimited) {
        unlimitedTracking = unlimited;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
