/*
 * Wraps an item display entity created by the parent CMIDisplay and exposes setters for its item,
 * render transform, facing rotation and scale. Each public setter here checks Version.isFolia():
 * on Folia it queues the work with CMIScheduler.runAtLocation at the display's location, otherwise
 * it changes the entity at once on the calling thread. Rotation and scale changes share one
 * pattern: read the entity's Transformation, mutate its rotation or scale in place, then pass it
 * back through setTransformation. td is set once in the constructor; getItemStack and setItemStack
 * return early when it is null, while the other members expect it to be set.
 */
package com.Quarilor.CMI.Modules.Display;

import com.Quarilor.CMI.CMI;

import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.Container.CMIVector3D;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class CMIItemDisplay extends CMIDisplay {

    private ItemDisplay td;

    public CMIItemDisplay(Location loc) {
        super(CMIDisplayType.Item, loc);
        // With a null location the constructor stops here, so td stays null and no defaults are
        // applied.
        if (loc == null)
            return;

        try {
            // Reuses the entity the parent constructor stored in display; if the cast throws, the
            // trace is printed and td stays null.
            td = (ItemDisplay) this.display;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        this.setBillboard(Display.Billboard.VERTICAL);
        this.setRange(32);
        this.setWidth(1D);
        this.setHeight(1D);

        this.loc = loc;
    }

    public ItemStack getItemStack() {
        if (td == null)
            return null;
        return td.getItemStack();
    }

    public void setItemStack(CMIItemStack is) {
        // Clones the stack so later edits to the CMIItemStack do not reach the displayed item.
        this.setItemStack(is.getItemStack().clone());
    }

    public void setItemStack(ItemStack is) {
        if (td == null)
            return;

        if (Version.isFolia()) {
            // On Folia the change runs later on the region thread, so a getItemStack right after
            // this call can still return the previous item.
            CMIScheduler.runAtLocation(CMI.getInstance(), getLocation(), () -> {
                td.setItemStack(is);
            });
        } else {
            td.setItemStack(is);
        }
    }

    public void setItemDisplayTransform(ItemDisplay.ItemDisplayTransform transform) {
        if (Version.isFolia()) {
            CMIScheduler.runAtLocation(CMI.getInstance(), getLocation(), () -> {
                td.setItemDisplayTransform(transform);

            });
        } else {
            td.setItemDisplayTransform(transform);
        }
    }

    public ItemDisplay.ItemDisplayTransform getItemDisplayTransform() {
        return td.getItemDisplayTransform();
    }

    public void setFacing(CMIVector3D cmiv3d) {
        if (Version.isFolia()) {
            CMIScheduler.runAtLocation(CMI.getInstance(), getLocation(), () -> {
                facing(cmiv3d);
            });
        } else {
            facing(cmiv3d);
        }
    }

    private void facing(CMIVector3D cmiv3d) {
        Transformation t = td.getTransformation();

        // The quaternion taken from t is changed in place and reaches the entity only when t is
        // written back below.
        Quaternionf rot = t.getLeftRotation();

        // The vector's X feeds the Y-axis rotation and its Y feeds the X-axis rotation; the tiny
        // offset keeps each angle from being exactly zero.
        float yRotation = (float) Math.toRadians(cmiv3d.getX()) + 0.0000000001f;
        float xRotation = (float) Math.toRadians(cmiv3d.getY()) + 0.0000000001f;
        float zRotation = (float) Math.toRadians(cmiv3d.getZ()) + 0.0000000001f;

        // Rotations are applied in Y, X, Z order starting from identity
        rot.identity().rotateY(yRotation).rotateX(xRotation).rotateZ(zRotation);

        td.setTransformation(t);
    }

    public void setFacing(double x, double y) {

        if (Version.isFolia()) {
            CMIScheduler.runAtLocation(CMI.getInstance(), getLocation(), () -> {
                facing(x, y);
            });
        } else {
            facing(x, y);
        }
    }

    private void facing(double x, double y) {
        Transformation t = td.getTransformation();
        Quaternionf rot = t.getLeftRotation();

        // With a FIXED billboard, y sets the entity's yaw and x becomes a rotation about X;
        // otherwise x sets the pitch and y a rotation about Y. For example, setFacing(90, 45) on a
        // VERTICAL display gives pitch 90 and a 45-degree Y rotation. rotationX and rotationY
        // replace the whole quaternion, so this discards a rotation set by the vector overload.
        if (this.getBillboard().equals(Display.Billboard.FIXED)) {
            Location loc = this.getLocation();
            loc.setYaw((float) y);
            setLocation(loc);
            rot.rotationX((float) Math.toRadians(x));
        } else {
            Location loc = this.getLocation();
            loc.setPitch((float) x);
            setLocation(loc);
            rot.rotationY((float) Math.toRadians(y));
        }

        td.setTransformation(t);
    }

    public void setDepth(double depth) {

        if (Version.isFolia()) {
            CMIScheduler.runAtLocation(CMI.getInstance(), getLocation(), () -> {
                Transformation t = td.getTransformation();
                // Only the z scale changes; depth is clamped to 0.01..1000, so 0 becomes 0.01.
                t.getScale().z = (float) CMINumber.clamp(depth, 0.01D, 1000);
                td.setTransformation(t);
            });
        } else {
            Transformation t = td.getTransformation();
            t.getScale().z = (float) CMINumber.clamp(depth, 0.01D, 1000);
            td.setTransformation(t);
        }

    }

    public void setScale(double scale) {
        if (Version.isFolia()) {
            CMIScheduler.runAtLocation(CMI.getInstance(), getLocation(), () -> {
                modifyScale(scale);
            });
        } else {
            modifyScale(scale);
        }
    }

    public void setScale(CMIVector3D scale) {
        if (Version.isFolia()) {
            CMIScheduler.runAtLocation(CMI.getInstance(), getLocation(), () -> {
                modifyScale(scale);
            });
        } else {
            modifyScale(scale);
        }
    }

    private void modifyScale(CMIVector3D scale) {
        Transformation t = td.getTransformation();
        Vector3f vector3f = t.getScale();
        // Each axis is clamped separately and then nudged by 0.000001, so 0 becomes 0.010001 and
        // 5000 becomes 1000.000001.
        vector3f.x = (float) CMINumber.clamp(scale.getX(), 0.01D, 1000) + 0.000001F;
        vector3f.y = (float) CMINumber.clamp(scale.getY(), 0.01D, 1000) + 0.000001F;
        vector3f.z = (float) CMINumber.clamp(scale.getZ(), 0.01D, 1000) + 0.000001F;
        td.setTransformation(t);
    }

    private void modifyScale(double scale) {
        Transformation t = td.getTransformation();
        Vector3f vector3f = t.getScale();
        // Same clamp and nudge as the vector version, with one value applied to all three axes.
        vector3f.x = (float) CMINumber.clamp(scale, 0.01D, 1000) + 0.000001F;
        vector3f.y = (float) CMINumber.clamp(scale, 0.01D, 1000) + 0.000001F;
        vector3f.z = (float) CMINumber.clamp(scale, 0.01D, 1000) + 0.000001F;
        td.setTransformation(t);
    }

    public float getDisplayHeight() {
        return td.getDisplayHeight();
    }

}
