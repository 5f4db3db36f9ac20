package com.Quarilor.CMI.Containers;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.NBT.NMS;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

/**
 * The collision box of a block (in block-local 0 to 1 units) or of an entity (in world units), as
 * the game adapter reports it. A min above max marks an empty box.
 */
public class CMIHitBox {

    private Block block;
    private Entity entity;
    private Vector min = new Vector(1, 1, 1);
    private Vector max = new Vector(0, 0, 0);

    public CMIHitBox(Block block) {
        this.block = block;
        NMS nms = CMI.getInstance().getNMS();
        if (nms != null)
            nms.getBlockHitBox(this);
    }

    public CMIHitBox(Entity entity) {
        this.entity = entity;
        NMS nms = CMI.getInstance().getNMS();
        if (nms != null)
            nms.getEntityHitBox(this);
    }

    public Block getBlock() {
        return block;
    }

    public Entity getEntity() {
        return entity;
    }

    public Vector getMin() {
        return min;
    }

    public void setMin(Vector min) {
        this.min = min;
    }

    public Vector getMax() {
        return max;
    }

    public void setMax(Vector max) {
        this.max = max;
    }
}
