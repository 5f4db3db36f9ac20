package com.Quarilor.CMI.Modules.Search;

import net.Quarilor.CMILib.Container.CMIVectorInt3D;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Items found at one place in a world: the block position, their total count, and whether the
 * searcher already went to look.
 */
public class CMIDataResultLocationBase {

    private final CMIVectorInt3D vector;
    private int amount = 0;
    private boolean checked = false;

    public CMIDataResultLocationBase(CMIVectorInt3D vector) {
        this.vector = vector;
    }

    public CMIVectorInt3D getVector() {
        return vector;
    }

    public int getAmount() {
        return amount;
    }

    public void add(int amount) {
        this.amount += amount;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Location getLocation(World world) {
        return new Location(world, vector.getX(), vector.getY(), vector.getZ());
    }
}
