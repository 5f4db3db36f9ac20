// Stand-in game server: the class loader of one plug-in jar, the jar's own classes first.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads the classes found in the plug-in's jar from the jar even when the same class is also on
 * the server's class path (as in tests); everything else comes from the server, then from the
 * other plug-ins. The server's own packages always come from the server.
 */
public class PluginClassLoader extends URLClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    private static final String[] SERVER_PACKAGES = { "java.", "javax.", "jdk.", "sun.", "org.bukkit.", "standin.", "net.minecraft.",
        "com.mojang.", "io.papermc.", "com.destroystokyo.", "org.spigotmc.", "net.md_5.bungee.", "org.yaml.snakeyaml.",
        "com.google.gson.", "com.google.common.", "net.kyori." };

    private final StandInPluginManager manager;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final File file;
    private JavaPlugin plugin;
    private JavaPlugin pluginInit;

    PluginClassLoader(StandInPluginManager manager, ClassLoader parent, PluginDescriptionFile description, File dataFolder, File file)
        throws MalformedURLException {
        super(new URL[] { file.toURI().toURL() }, parent);
        this.manager = manager;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
    }

    /** Makes the plug-in's main class, which hands itself to {@link #initialize}. */
    JavaPlugin createPlugin() throws InvalidPluginException {
        Class<?> jarClass;
        try {
            jarClass = Class.forName(description.getMain(), true, this);
        } catch (ClassNotFoundException ex) {
            throw new InvalidPluginException("Cannot find main class `" + description.getMain() + "'", ex);
        }
        if (!JavaPlugin.class.isAssignableFrom(jarClass))
            throw new InvalidPluginException("main class `" + description.getMain() + "' does not extend JavaPlugin");
        try {
            plugin = (JavaPlugin) jarClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new InvalidPluginException("Abnormal plugin type", ex);
        }
        if (pluginInit == null)
            initialize(plugin);
        return plugin;
    }

    /** Called from the JavaPlugin constructor. */
    public synchronized void initialize(JavaPlugin javaPlugin) {
        if (pluginInit != null)
            throw new IllegalArgumentException("Plugin already initialized!");
        pluginInit = javaPlugin;
        javaPlugin.init(manager.getServer(), description, dataFolder, file, this);
    }

    public JavaPlugin getPlugin() {
        return plugin != null ? plugin : pluginInit;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    private static boolean isServerClass(String name) {
        for (String p : SERVER_PACKAGES)
            if (name.startsWith(p))
                return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        return loadClass0(name, resolve, true);
    }

    /** @param global also ask the other plug-ins' loaders */
    Class<?> loadClass0(String name, boolean resolve, boolean global) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            // Classes outside the server packages are looked up in this jar before the server.
            // Bukkit's loader asks the server's loader first.
            if (c == null && !isServerClass(name)) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException ex) {
                    // not in this jar
                }
            }
            if (c == null && !global)
                throw new ClassNotFoundException(name);
            if (c == null) {
                try {
                    c = getParent().loadClass(name);
                } catch (ClassNotFoundException ex) {
                    c = manager.findClassInOtherPlugins(name, this);
                    if (c == null)
                        throw ex;
                }
            }
            if (resolve)
                resolveClass(c);
            return c;
        }
    }

    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        // A resource missing from the jar is looked up on the server's class path here. Bukkit's
        // loader searches only the plug-in's own jar, so the missing resource gives null there.
        return url != null ? url : super.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        List<URL> urls = new ArrayList<>(Collections.list(findResources(name)));
        Enumeration<URL> parent = getParent() == null ? Collections.emptyEnumeration() : getParent().getResources(name);
        while (parent.hasMoreElements()) {
            URL u = parent.nextElement();
            if (!urls.contains(u))
                urls.add(u);
        }
        return Collections.enumeration(urls);
    }

    @Override
    public String toString() {
        return "PluginClassLoader{" + description.getFullName() + "}";
    }
}
