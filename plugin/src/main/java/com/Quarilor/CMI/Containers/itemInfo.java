/*
 * Holds a Bukkit Material with an integer chance that starts at 100. The deprecated members take
 * or return the library's CMIMaterial wrapper, converting to and from the plain Material that is
 * actually stored.
 */
package com.Quarilor.CMI.Containers;

import net.Quarilor.CMILib.Items.CMIMaterial;

import org.bukkit.Material;

public class itemInfo {
    private Material mat = null;
    /**
     * No range is enforced, and setChance accepts any int.
     */
    private int chance = 100;

    @Deprecated
    public itemInfo(CMIMaterial mat) {
        this.mat = mat.getMaterial();
    }

    public itemInfo(Material mat) {
        this.mat = mat;
    }

    @Deprecated
    public CMIMaterial getMat() {
        // Converts from the stored Material anew on every call.
        return CMIMaterial.get(mat);
    }

    public Material getMaterial() {
        return mat;
    }

    @Deprecated
    public void setId(CMIMaterial id) {
        mat = id.getMaterial();
    }

    public void setMaterial(Material mat) {
        this.mat = mat;
    }

    public int getChance() {
        return chance;
    }

    public void setChance(int chance) {
        this.chance = chance;
    }

    
}
