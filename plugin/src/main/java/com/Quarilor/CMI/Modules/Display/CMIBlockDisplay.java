/*
 * Wraps a block display whose width and height are also written into the scale of its
 * transformation, so the block is stretched to that size. Depth changes only the scale. Every
 * setter does nothing when the entity is not a block display.
 */
package com.Quarilor.CMI.Modules.Display;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.util.Transformation;

/** A block display entity, used as a board behind hologram text; its size is its scale. */
public class CMIBlockDisplay extends CMIDisplay {

    public CMIBlockDisplay(Location loc) {
        super(CMIDisplayType.Block, loc);
    }

    public void setBlockData(BlockData data) {
        if (display instanceof BlockDisplay)
            ((BlockDisplay) display).setBlock(data);
    }

    /**
     * Axis 0 is x, 1 is y, and any other number is z; without a transformation nothing is changed.
     */
    private void scale(int axis, double value) {
        Transformation t = getTransformation();
        if (t == null)
            return;
        // Clamps to 0.01–1000, so 0 becomes 0.01 and 2000 becomes 1000, and a zero or huge size
        // cannot be written.
        float v = (float) Math.max(0.01D, Math.min(1000D, value));
        if (axis == 0)
            t.getScale().x = v;
        else if (axis == 1)
            t.getScale().y = v;
        else
            t.getScale().z = v;
        // The changed scale takes effect only once the transformation is set back on the entity.
        setTransformation(t);
    }

    @Override
    public void setWidth(double width) {
        // super stores the display's own width, and the scale makes the block itself as wide.
        super.setWidth(width);
        scale(0, width);
    }

    @Override
    public void setHeight(double height) {
        super.setHeight(height);
        scale(1, height);
    }

    public void setDepth(double depth) {
        scale(2, depth);
    }
}
