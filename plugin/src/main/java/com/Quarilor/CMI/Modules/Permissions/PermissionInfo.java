package com.Quarilor.CMI.Modules.Permissions;

/**
 * The numeric values a player holds under one permission prefix, such as 5 and 20 for
 * cmi.command.near.max.5 and cmi.command.near.max.20. Both values are null when no such node is
 * held. The time of the look-up lets callers reuse it for a while.
 */
public class PermissionInfo {

    private final String permission;
    private Double minValue = null;
    private Double maxValue = null;
    private long checkedAt = System.currentTimeMillis();

    public PermissionInfo(String permission) {
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }

    /**
     * Takes one more value found under the prefix into the range.
     */
    public void addValue(double value) {
        if (minValue == null || value < minValue)
            minValue = value;
        if (maxValue == null || value > maxValue)
            maxValue = value;
    }

    public Double getMinValue() {
        return minValue;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    /**
     * The highest value, or the given default when none was found.
     */
    public double getMaxValue(double defaultValue) {
        return maxValue == null ? defaultValue : maxValue;
    }

    public int getMaxValue(int defaultValue) {
        return maxValue == null ? defaultValue : maxValue.intValue();
    }

    public double getMinValue(double defaultValue) {
        return minValue == null ? defaultValue : minValue;
    }

    public long getCheckedAt() {
        return checkedAt;
    }

    public void setCheckedAt(long checkedAt) {
        this.checkedAt = checkedAt;
    }

    /**
     * True when the look-up is older than the given number of milliseconds.
     */
    public boolean isOutdated(long delay) {
        return checkedAt + delay < System.currentTimeMillis();
    }
}
