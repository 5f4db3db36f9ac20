// Stand-in for the game server API (org.bukkit): a root configuration held in memory.
package org.bukkit.configuration;

import java.util.Map;

public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;
    protected MemoryConfigurationOptions options;

    public MemoryConfiguration() {
    }

    public MemoryConfiguration(Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public void addDefault(String path, Object value) {
        if (path == null)
            throw new IllegalArgumentException("Path may not be null");
        if (defaults == null)
            defaults = new MemoryConfiguration();
        defaults.set(path, value);
    }

    @Override
    public void addDefaults(Map<String, Object> defaults) {
        // In this stub a null map or configuration fails here with a NullPointerException, where
        // Bukkit rejects it with an IllegalArgumentException.
        for (Map.Entry<String, Object> entry : defaults.entrySet())
            addDefault(entry.getKey(), entry.getValue());
    }

    @Override
    public void addDefaults(Configuration defaults) {
        for (String key : defaults.getKeys(true)) {
            if (!defaults.isConfigurationSection(key))
                addDefault(key, defaults.get(key));
        }
    }

    @Override
    public void setDefaults(Configuration defaults) {
        if (defaults == null)
            throw new IllegalArgumentException("Defaults may not be null");
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    @Override
    public ConfigurationSection getParent() {
        return null;
    }

    @Override
    public MemoryConfigurationOptions options() {
        if (options == null)
            options = new MemoryConfigurationOptions(this);
        return options;
    }
}
