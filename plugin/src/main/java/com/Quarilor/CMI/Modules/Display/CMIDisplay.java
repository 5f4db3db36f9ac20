package com.Quarilor.CMI.Modules.Display;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import com.Quarilor.CMI.CMI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A display entity shown to chosen players only. It is placed in the world hidden from everyone
 * (not visible by default); show(player) makes it visible to that player and destroy(player)
 * hides it again. A display made with a null location has no entity.
 */
public class CMIDisplay {

    public enum CMIDisplayType {
        Text(TextDisplay.class), Item(ItemDisplay.class), Block(BlockDisplay.class), Interaction(Interaction.class);

        private final Class<? extends Entity> api;

        CMIDisplayType(Class<? extends Entity> api) {
            this.api = api;
        }
    }

    protected Entity display;
    protected Location loc;
    public CMIDisplay(CMIDisplayType type, Location loc) {
        this.loc = loc == null ? null : loc.clone();
        if (type == null || loc == null || loc.getWorld() == null)
            return;
        if (Bukkit.isPrimaryThread()) {
            display = spawnHidden(loc, type.api);
            return;
        }
        // A world takes new entities on the server thread only: from a worker (the v2 hologram
        // update cycle) the entity is added there, and the worker waits for it.
        Future<Entity> task = null;
        try {
            task = Bukkit.getScheduler().callSyncMethod(CMI.getInstance(), () -> spawnHidden(loc, type.api));
            display = task.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            display = null;
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
            CMI.getInstance().getLogger().log(Level.WARNING, "Display could not be created", e);
            final Future<Entity> late = task;
            if (late != null && !late.cancel(false))
                Bukkit.getScheduler().runTask(CMI.getInstance(), () -> {
                    try {
                        Entity spawned = late.get();
                        if (spawned != null)
                            spawned.remove();
                    } catch (Exception ignored) {
                    }
                });
        }
    }

    private static <T extends Entity> Entity spawnHidden(Location loc, Class<T> api) {
        T e = loc.getWorld().spawn(loc.clone(), api);
        e.setVisibleByDefault(false);
        e.setPersistent(false);
        if (e instanceof Display)
            ((Display) e).setTransformation(new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1F, 1F, 1F), new Quaternionf()));
        return e;
    }

    /** The entity, null when this display has none. */
    public Entity getDisplay() {
        return display;
    }

    public Location getLocation() {
        return loc == null ? null : loc.clone();
    }

    public void setLocation(Location loc) {
        if (loc == null)
            return;
        this.loc = loc.clone();
        if (display != null)
            display.teleport(loc);
    }

    private Display asDisplay() {
        return display instanceof Display ? (Display) display : null;
    }

    public Display.Billboard getBillboard() {
        return asDisplay() == null ? Display.Billboard.FIXED : asDisplay().getBillboard();
    }

    public void setBillboard(Display.Billboard billboard) {
        if (asDisplay() != null)
            asDisplay().setBillboard(billboard);
    }

    /** The view range in blocks (the entity keeps it as a factor of 64 blocks). */
    public void setRange(double blocks) {
        if (asDisplay() != null)
            asDisplay().setViewRange((float) (blocks / 64D));
    }

    public void setWidth(double width) {
        if (asDisplay() != null)
            asDisplay().setDisplayWidth((float) width);
    }

    public void setHeight(double height) {
        if (asDisplay() != null)
            asDisplay().setDisplayHeight((float) height);
    }

    public Transformation getTransformation() {
        return asDisplay() == null ? null : asDisplay().getTransformation();
    }

    public void setTransformation(Transformation t) {
        if (asDisplay() != null)
            asDisplay().setTransformation(t);
    }

    /** Light levels 0-15; a negative value leaves the display lit by its surroundings. */
    public void setBrightness(int sky, int block) {
        if (asDisplay() == null)
            return;
        if (sky < 0 && block < 0)
            asDisplay().setBrightness(null);
        else
            asDisplay().setBrightness(new Display.Brightness(Math.max(0, Math.min(15, block)), Math.max(0, Math.min(15, sky))));
    }

    /** Turns the display: pitch and yaw in degrees. */
    public void setFacing(double pitch, double yaw) {
        if (display == null || loc == null)
            return;
        loc.setPitch((float) pitch);
        loc.setYaw((float) yaw);
        display.teleport(loc.clone());
    }

    /** Moves what the display shows away from its location by the offset (blocks). */
    public void setOffset(net.Quarilor.CMILib.Container.CMIVector3D offset) {
        Transformation t = getTransformation();
        if (t == null || offset == null)
            return;
        t.getTranslation().set((float) offset.getX(), (float) offset.getY(), (float) offset.getZ());
        setTransformation(t);
    }

    /** Makes the entity visible to the player. */
    public void show(Player player) {
        if (display == null || player == null)
            return;
        player.showEntity(CMI.getInstance(), display);
    }

    /** Sends the current state to a player who sees it; the entity carries its state, so showing it again is enough. */
    public void update(Player player) {
        if (display == null || player == null || !player.canSee(display))
            return;
        player.showEntity(CMI.getInstance(), display);
    }

    /** Hides the entity from the player; once nobody sees it, it is removed. */
    public void destroy(Player player) {
        if (display == null)
            return;
        if (player != null)
            player.hideEntity(CMI.getInstance(), display);
        for (Player one : org.bukkit.Bukkit.getOnlinePlayers()) {
            if (one.canSee(display))
                return;
        }
        display.remove();
    }
}
