/*
 * Stores per-hologram display options and converts them to and from a flat map keyed by short
 * names. Field initialisers supply the defaults, and serialize() compares against those same
 * values, so a value equal to its default is left out. On load, a missing key leaves the value a
 * fresh object has. deserialize() sends most values through the setters, which clamp ranges and
 * intervals and replace null or empty input with defaults.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.Modules.Display.CMIBillboard;

import java.util.HashMap;
import java.util.Map;

import net.Quarilor.CMILib.Container.CMIVector3D;

/**
 * General settings of a hologram: ranges, update intervals, facing, light levels, group and
 * whether it is saved. serialize() writes only values that differ from the defaults and returns
 * null when nothing differs.
 */
public class CMIHologramSettings {

    /**
     * The range and interval defaults come from the manager at construction, and serialize() reads
     * the manager's defaults again when comparing, so a value is written only when it differs from
     * the default current at save time.
     */
    private int visibilityRange = HologramManager_v2.getDefaultViewRange();
    private int updateRange = HologramManager_v2.getDefaultUpdateRange();
    private int updateIntervalTicks = HologramManager_v2.getDefaultUpdateInterval();
    /**
     * 0 means line of sight is not checked (see isCheckLineOfSight), and 0 is also the value that
     * serialize() leaves out.
     */
    private int updateIntervalLOSTicks = 0;
    private boolean requiresPermission = false;
    private boolean saveToFile = false;
    private String group = null;
    private CMIBillboard billboard = CMIBillboard.CENTER;
    /**
     * -1 is the default for both light levels, and serialize() writes neither while it stays at
     * -1.
     */
    private int skyLevel = -1;
    private int blockLevel = -1;
    private int pitch = 0;
    private int yaw = 0;
    private CMIVector3D centerOffset = new CMIVector3D();
    private CMIVector3D direction = new CMIVector3D();

    public int getVisibilityRange() {
        return visibilityRange;
    }

    /** The range (blocks) within which players see the hologram, at least 1. */
    public void setShowRange(int range) {
        this.visibilityRange = Math.max(1, range);
    }

    public int getUpdateRange() {
        return updateRange;
    }

    public void setUpdateRange(int updateRange) {
        // Clamped at 0. Unlike the visibility range, a value of 0 is kept as it is.
        this.updateRange = Math.max(0, updateRange);
    }

    public int getUpdateIntervalTicks() {
        return updateIntervalTicks;
    }

    public void setUpdateIntervalTicks(int ticks) {
        this.updateIntervalTicks = Math.max(0, ticks);
    }

    public int getUpdateIntervalLOSTicks() {
        return updateIntervalLOSTicks;
    }

    public void setUpdateIntervalLOSTicks(int ticks) {
        this.updateIntervalLOSTicks = Math.max(0, ticks);
    }

    /** Line of sight is checked when it has an interval. */
    public boolean isCheckLineOfSight() {
        return updateIntervalLOSTicks > 0;
    }

    public boolean isRequiresPermission() {
        return requiresPermission;
    }

    public void setPermissionRequirement(boolean requiresPermission) {
        this.requiresPermission = requiresPermission;
    }

    public boolean isSaveToFile() {
        return saveToFile;
    }

    public void setSaveToFile(boolean saveToFile) {
        this.saveToFile = saveToFile;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        // An empty name is stored as null, so "" and null both mean no group and neither is
        // serialized.
        this.group = group == null || group.isEmpty() ? null : group;
    }

    public CMIBillboard getBillboard() {
        return billboard;
    }

    public void setBillboard(CMIBillboard billboard) {
        // A null billboard falls back to CENTER, so serialize() never calls toString() on null.
        this.billboard = billboard == null ? CMIBillboard.CENTER : billboard;
    }

    public int getSkyLevel() {
        return skyLevel;
    }

    public void setSkyLevel(int skyLevel) {
        this.skyLevel = skyLevel;
    }

    public int getBlockLevel() {
        return blockLevel;
    }

    public void setBlockLevel(int blockLevel) {
        this.blockLevel = blockLevel;
    }

    public int getPitch() {
        return pitch;
    }

    public void setPitch(int pitch) {
        this.pitch = pitch;
    }

    public int getYaw() {
        return yaw;
    }

    public void setYaw(int yaw) {
        this.yaw = yaw;
    }

    public CMIVector3D getCenterOffset() {
        return centerOffset;
    }

    public void setCenterOffset(CMIVector3D centerOffset) {
        // Null resets the offset to a zero vector, which keeps the centerOffset.equals() call in
        // serialize() from running on null.
        this.centerOffset = centerOffset == null ? new CMIVector3D() : centerOffset;
    }

    public CMIVector3D getDirection() {
        return direction;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> root = new HashMap<>();
        if (visibilityRange != HologramManager_v2.getDefaultViewRange())
            root.put("Range", visibilityRange);
        if (updateRange != HologramManager_v2.getDefaultUpdateRange())
            root.put("UpdateRange", updateRange);
        if (updateIntervalTicks != HologramManager_v2.getDefaultUpdateInterval())
            root.put("Interval", updateIntervalTicks);
        if (updateIntervalLOSTicks != 0)
            root.put("LOSInterval", updateIntervalLOSTicks);
        if (requiresPermission)
            root.put("Permission", true);
        if (saveToFile)
            root.put("Save", true);
        if (group != null)
            root.put("Group", group);
        if (billboard != CMIBillboard.CENTER)
            root.put("Bill", billboard.toString());
        if (skyLevel != -1)
            root.put("SL", skyLevel);
        if (blockLevel != -1)
            root.put("BL", blockLevel);
        if (pitch != 0)
            root.put("Pitch", pitch);
        if (yaw != 0)
            root.put("Yaw", yaw);
        // Offset and direction are written with toString() and read back with
        // CMIVector3D.fromString(), so the two formats must stay compatible.
        if (!centerOffset.equals(new CMIVector3D()))
            root.put("Offset", centerOffset.toString());
        if (!direction.equals(new CMIVector3D()))
            root.put("Dir", direction.toString());
        return root.isEmpty() ? null : root;
    }

    public static CMIHologramSettings deserialize(Map<String, Object> root) {
        CMIHologramSettings s = new CMIHologramSettings();
        // Any Number type is accepted and truncated by intValue(), so 32.7 loads as 32. A
        // non-numeric value leaves the default in place.
        if (root.get("Range") instanceof Number)
            s.setShowRange(((Number) root.get("Range")).intValue());
        if (root.get("UpdateRange") instanceof Number)
            s.setUpdateRange(((Number) root.get("UpdateRange")).intValue());
        if (root.get("Interval") instanceof Number)
            s.setUpdateIntervalTicks(((Number) root.get("Interval")).intValue());
        if (root.get("LOSInterval") instanceof Number)
            s.setUpdateIntervalLOSTicks(((Number) root.get("LOSInterval")).intValue());
        // A present key counts as true only when it holds Boolean TRUE. A string "true" or any
        // other value gives false.
        if (root.containsKey("Permission"))
            s.setPermissionRequirement(Boolean.TRUE.equals(root.get("Permission")));
        if (root.containsKey("Save"))
            s.setSaveToFile(Boolean.TRUE.equals(root.get("Save")));
        // The value is turned into text with String.valueOf, so a numeric group such as 5 becomes
        // "5".
        if (root.containsKey("Group"))
            s.setGroup(String.valueOf(root.get("Group")));
        // The name is resolved with CMIBillboard.getByName. If that lookup returns null,
        // setBillboard falls back to CENTER.
        if (root.containsKey("Bill"))
            s.setBillboard(CMIBillboard.getByName(String.valueOf(root.get("Bill"))));
        if (root.get("SL") instanceof Number)
            s.setSkyLevel(((Number) root.get("SL")).intValue());
        if (root.get("BL") instanceof Number)
            s.setBlockLevel(((Number) root.get("BL")).intValue());
        if (root.get("Pitch") instanceof Number)
            s.setPitch(((Number) root.get("Pitch")).intValue());
        if (root.get("Yaw") instanceof Number)
            s.setYaw(((Number) root.get("Yaw")).intValue());
        if (root.containsKey("Offset"))
            s.setCenterOffset(CMIVector3D.fromString(String.valueOf(root.get("Offset"))));
        // Direction has no setter, so the parsed vector is assigned to the field directly.
        if (root.containsKey("Dir"))
            s.direction = CMIVector3D.fromString(String.valueOf(root.get("Dir")));
        return s;
    }
}
