// Stand-in for the game server API (org.bukkit.metadata): turns a held value into numbers, text and flags.
package org.bukkit.metadata;

import java.lang.ref.WeakReference;

import org.bukkit.plugin.Plugin;

public abstract class MetadataValueAdapter implements MetadataValue {
    protected final WeakReference<Plugin> owningPlugin;

    protected MetadataValueAdapter(Plugin owningPlugin) {
        if (owningPlugin == null)
            throw new IllegalArgumentException("owningPlugin cannot be null");
        this.owningPlugin = new WeakReference<>(owningPlugin);
    }

    @Override
    public Plugin getOwningPlugin() {
        return owningPlugin.get();
    }

    /**
     * Here a Boolean becomes 1 or 0 and text such as "2.7" gives 2 from asInt, unlike Bukkit,
     * whose number conversions give 0 for both; Bukkit also parses the text of any other object,
     * which this stub turns into 0.
     */
    private double number() {
        Object value = value();
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public int asInt() {
        return (int) number();
    }

    @Override
    public float asFloat() {
        return (float) number();
    }

    @Override
    public double asDouble() {
        return number();
    }

    @Override
    public long asLong() {
        Object value = value();
        return value instanceof Number ? ((Number) value).longValue() : (long) number();
    }

    @Override
    public short asShort() {
        return (short) number();
    }

    @Override
    public byte asByte() {
        return (byte) number();
    }

    @Override
    public boolean asBoolean() {
        Object value = value();
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).intValue() != 0;
        if (value instanceof String)
            return Boolean.parseBoolean((String) value);
        return value != null;
    }

    @Override
    public String asString() {
        Object value = value();
        return value == null ? "" : value.toString();
    }
}
