/*
 * Holds the board's on/off flag, material, extra size and offset, each with a default. The setters
 * turn null back into that default. serialize writes only the values that differ from their
 * defaults, and deserialize starts from the defaults and overrides only the keys it finds.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import java.util.HashMap;
import java.util.Map;

import net.Quarilor.CMILib.Container.CMIVector3D;
import net.Quarilor.CMILib.Items.CMIMaterial;

/**
 * The board behind a display hologram: a block display sized to the text plus extra dimensions
 * (x: width, y: height, z: depth).
 */
public class CMIHologramBoardSettings {

    private boolean enabled = false;
    private CMIMaterial material = CMIMaterial.BLACK_CONCRETE;
    /**
     * This default is repeated in setExtraDimensions and serialize, so changing it means changing
     * all three.
     */
    private CMIVector3D extraDimensions = new CMIVector3D(0.1D, 0.1D, 0.05D);
    private CMIVector3D offset = new CMIVector3D();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public CMIMaterial getMaterial() {
        return material;
    }

    public void setMaterial(CMIMaterial material) {
        this.material = material == null ? CMIMaterial.BLACK_CONCRETE : material;
    }

    public CMIVector3D getExtraDimensions() {
        return extraDimensions;
    }

    public double getExtraWidth() {
        return extraDimensions.getX();
    }

    public double getExtraHeight() {
        return extraDimensions.getY();
    }

    public double getDepth() {
        return extraDimensions.getZ();
    }

    public void setExtraDimensions(CMIVector3D extraDimensions) {
        this.extraDimensions = extraDimensions == null ? new CMIVector3D(0.1D, 0.1D, 0.05D) : extraDimensions;
    }

    public void setOffset(CMIVector3D offset) {
        this.offset = offset == null ? new CMIVector3D() : offset;
    }

    public CMIVector3D getOffset() {
        return offset;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> root = new HashMap<>();
        // Written only when true, because a missing key reads back as the default false.
        if (enabled)
            root.put("Enabled", true);
        if (material != CMIMaterial.BLACK_CONCRETE)
            root.put("Material", material.toString());
        // Compared by equals against a fresh default vector, so only a real change is stored.
        if (!extraDimensions.equals(new CMIVector3D(0.1D, 0.1D, 0.05D)))
            root.put("Extra", extraDimensions.toString());
        if (!offset.equals(new CMIVector3D()))
            root.put("Offset", offset.toString());
        // Null when every value is default. For example, a board that is only enabled gives
        // {Enabled: true}.
        return root.isEmpty() ? null : root;
    }

    /**
     * Root must not be null, because containsKey is called on it directly.
     */
    public static CMIHologramBoardSettings deserialize(Map<String, Object> root) {
        CMIHologramBoardSettings s = new CMIHologramBoardSettings();
        // Only a Boolean true enables the board, so the string "true" reads as false.
        if (root.containsKey("Enabled"))
            s.setEnabled(Boolean.TRUE.equals(root.get("Enabled")));
        // Goes through setMaterial, so a null from CMIMaterial.get falls back to BLACK_CONCRETE.
        if (root.containsKey("Material"))
            s.setMaterial(CMIMaterial.get(String.valueOf(root.get("Material"))));
        // Assigned directly rather than through the setter, so the setter's null fallback is not
        // applied here.
        if (root.containsKey("Extra"))
            s.extraDimensions = CMIVector3D.fromString(String.valueOf(root.get("Extra")));
        if (root.containsKey("Offset"))
            s.offset = CMIVector3D.fromString(String.valueOf(root.get("Offset")));
        return s;
    }
}
