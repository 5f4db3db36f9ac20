// Stand-in game server: the plug-in manager (loading jars, events by priority, permissions).
package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoadOrder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.UnknownDependencyException;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads plug-in jars through PluginClassLoader, tracks them under their names and provided names,
 * enables and disables them, hands events to each event class's HandlerList, and keeps registered
 * permissions with their op and non-op defaults. loadPlugins orders jars by their dependencies and
 * passes each to loadPlugin. enablePlugin registers a plug-in's permissions and commands before
 * calling setEnabled, and disablePlugin undoes its tasks, channels and listeners.
 */
public class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, Plugin> lookupNames = new HashMap<>();
    private final List<PluginClassLoader> loaders = new ArrayList<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private final Map<Boolean, Set<Permission>> defaultPerms = new LinkedHashMap<>();
    private final Map<String, Map<Permissible, Boolean>> permSubs = new HashMap<>();
    private final Map<Boolean, Map<Permissible, Boolean>> defSubs = new HashMap<>();

    public StandInPluginManager(StandInServer server) {
        this.server = server;
        defaultPerms.put(true, new LinkedHashSet<>());
        defaultPerms.put(false, new LinkedHashSet<>());
    }

    StandInServer getServer() {
        return server;
    }

    // Loading

    /** Reads plugin.yml of a jar. */
    public static PluginDescriptionFile readDescription(File file) throws InvalidDescriptionException {
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry("plugin.yml");
            if (entry == null)
                throw new InvalidDescriptionException("Jar does not contain plugin.yml");
            try (InputStream in = jar.getInputStream(entry)) {
                return new PluginDescriptionFile(in);
            }
        } catch (java.io.IOException ex) {
            throw new InvalidDescriptionException(ex, "Cannot read " + file);
        }
    }

    @Override
    public synchronized Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException, UnknownDependencyException {
        if (!file.exists())
            throw new InvalidPluginException(new java.io.FileNotFoundException(file.getPath() + " does not exist"));
        // Bukkit picks a loader by file-name pattern and returns null for a file that no loader
        // matches. This stub opens any file as a jar, so a file that is not a jar fails here with
        // InvalidDescriptionException.
        PluginDescriptionFile description = readDescription(file);
        if (lookupNames.containsKey(description.getName()))
            throw new InvalidPluginException("Ambiguous plugin name `" + description.getName() + "'");
        for (String dep : description.getDepend()) {
            if (getPlugin(dep) == null)
                throw new UnknownDependencyException("Unknown dependency " + dep + ". Please download and install " + dep + " to run this plugin.");
        }
        File dataFolder = new File(server.getPluginsFolder(), description.getName());
        PluginClassLoader loader;
        try {
            loader = new PluginClassLoader(this, getClass().getClassLoader(), description, dataFolder, file.getAbsoluteFile());
        } catch (java.net.MalformedURLException ex) {
            throw new InvalidPluginException(ex);
        }
        synchronized (loaders) {
            loaders.add(loader);
        }
        JavaPlugin plugin;
        try {
            plugin = loader.createPlugin();
        } catch (InvalidPluginException | RuntimeException | LinkageError ex) {
            synchronized (loaders) {
                loaders.remove(loader);
            }
            throw ex instanceof InvalidPluginException ? (InvalidPluginException) ex : new InvalidPluginException(ex);
        }
        plugins.add(plugin);
        lookupNames.put(description.getName(), plugin);
        for (String provided : description.getProvides())
            lookupNames.putIfAbsent(provided, plugin);
        return plugin;
    }

    /**
     * Loads the jars in dependency order (depend, softdepend, loadbefore) and calls onLoad of each.
     * A jar that cannot be loaded is reported and left out.
     */
    public synchronized List<Plugin> loadPlugins(List<File> files) {
        Map<String, File> byName = new LinkedHashMap<>();
        Map<String, PluginDescriptionFile> descriptions = new HashMap<>();
        for (File f : files) {
            try {
                PluginDescriptionFile d = readDescription(f);
                if (byName.containsKey(d.getName()) || lookupNames.containsKey(d.getName())) {
                    server.getLogger().severe("Ambiguous plugin name `" + d.getName() + "' for files `" + f + "' and `" + byName.get(d.getName()) + "'");
                    continue;
                }
                byName.put(d.getName(), f);
                descriptions.put(d.getName(), d);
            } catch (InvalidDescriptionException ex) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + f.getPath() + "' in folder '" + f.getParent() + "'", ex);
            }
        }
        Map<String, Set<String>> after = new HashMap<>();
        for (PluginDescriptionFile d : descriptions.values()) {
            Set<String> deps = after.computeIfAbsent(d.getName(), k -> new LinkedHashSet<>());
            deps.addAll(d.getDepend());
            for (String soft : d.getSoftDepend())
                if (descriptions.containsKey(soft))
                    deps.add(soft);
            for (String before : d.getLoadBefore())
                if (descriptions.containsKey(before))
                    after.computeIfAbsent(before, k -> new LinkedHashSet<>()).add(d.getName());
        }
        List<Plugin> result = new ArrayList<>();
        Set<String> done = new HashSet<>();
        boolean progress = true;
        // When no jar can make progress, Bukkit retries while ignoring soft dependencies. This
        // stub has no such fallback, so a softdepend or loadbefore cycle leaves every jar in the
        // cycle unloaded, and each is then reported as circular.
        while (progress && done.size() < byName.size()) {
            progress = false;
            for (String name : byName.keySet()) {
                if (done.contains(name))
                    continue;
                boolean ready = true;
                for (String dep : after.getOrDefault(name, Collections.emptySet())) {
                    if (!done.contains(dep) && descriptions.containsKey(dep)) {
                        ready = false;
                        break;
                    }
                }
                if (!ready)
                    continue;
                done.add(name);
                progress = true;
                try {
                    result.add(loadPlugin(byName.get(name)));
                } catch (Throwable ex) {
                    server.getLogger().log(Level.SEVERE, "Could not load '" + byName.get(name).getPath() + "': " + ex.getMessage(), ex);
                }
            }
        }
        for (String name : byName.keySet())
            if (!done.contains(name))
                server.getLogger().severe("Circular dependency detected for " + name + "; it was not loaded");
        // Bukkit's manager leaves onLoad to the server after loadPlugins returns. This stub calls
        // it here itself, so a caller that also calls onLoad runs it twice.
        for (Plugin plugin : result) {
            try {
                server.getLogger().info("[" + plugin.getName() + "] Loading " + plugin.getDescription().getFullName());
                plugin.onLoad();
            } catch (Throwable ex) {
                server.getLogger().log(Level.SEVERE, "Error initializing " + plugin.getDescription().getFullName(), ex);
            }
        }
        return result;
    }

    @Override
    public Plugin[] loadPlugins(File directory) {
        List<File> jars = new ArrayList<>();
        File[] files = directory.listFiles((d, n) -> n.endsWith(".jar"));
        if (files != null) {
            java.util.Arrays.sort(files);
            Collections.addAll(jars, files);
        }
        return loadPlugins(jars).toArray(new Plugin[0]);
    }

    /** A class from another plug-in's jar, for classes a plug-in uses from its dependencies. */
    Class<?> findClassInOtherPlugins(String name, PluginClassLoader requester) {
        List<PluginClassLoader> copy;
        synchronized (loaders) {
            copy = new ArrayList<>(loaders);
        }
        for (PluginClassLoader loader : copy) {
            if (loader == requester)
                continue;
            try {
                return loader.loadClass0(name, false, false);
            } catch (ClassNotFoundException ex) {
                // next
            }
        }
        return null;
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return lookupNames.get(name.replace(' ', '_'));
    }

    @Override
    public synchronized Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return isPluginEnabled(getPlugin(name));
    }

    @Override
    public synchronized boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugins.contains(plugin) && plugin.isEnabled();
    }

    /** Enables the loaded plug-ins of one load order. */
    void enablePlugins(PluginLoadOrder order) {
        for (Plugin plugin : getPlugins()) {
            if (!plugin.isEnabled() && plugin.getDescription().getLoad() == order)
                enablePlugin(plugin);
        }
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled())
            return;
        PluginDescriptionFile description = plugin.getDescription();
        for (Permission perm : description.getPermissions()) {
            try {
                addPermission(perm);
            } catch (IllegalArgumentException ex) {
                server.getLogger().log(Level.WARNING, "Plugin " + description.getFullName() + " tried to register permission '" + perm.getName() + "' but it's already registered");
            }
        }
        List<Command> commands = parseCommands(plugin);
        if (!commands.isEmpty())
            server.getCommandMap().registerAll(description.getName(), commands);
        server.getLogger().info("[" + plugin.getName() + "] Enabling " + description.getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + description.getFullName() + " (Is it up to date?)", ex);
            disablePlugin(plugin);
            return;
        }
        server.fireEvent("org.bukkit.event.server.PluginEnableEvent", plugin);
    }

    /** The commands of plugin.yml as PluginCommands. */
    private static List<Command> parseCommands(Plugin plugin) {
        List<Command> result = new ArrayList<>();
        Map<String, Map<String, Object>> map = plugin.getDescription().getCommands();
        if (map == null)
            return result;
        for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
            if (entry.getKey().contains(":"))
                continue;
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            Map<String, Object> data = entry.getValue();
            Object description = data.get("description");
            Object usage = data.get("usage");
            Object aliases = data.get("aliases");
            Object permission = data.get("permission");
            Object permissionMessage = data.get("permission-message");
            if (description != null)
                command.setDescription(description.toString());
            if (usage != null)
                command.setUsage(usage.toString());
            if (aliases != null) {
                List<String> list = new ArrayList<>();
                if (aliases instanceof List) {
                    for (Object o : (List<?>) aliases)
                        if (!o.toString().contains(":"))
                            list.add(o.toString());
                } else if (!aliases.toString().contains(":"))
                    list.add(aliases.toString());
                command.setAliases(list);
            }
            if (permission != null)
                command.setPermission(permission.toString());
            if (permissionMessage != null)
                command.setPermissionMessage(permissionMessage.toString());
            result.add(command);
        }
        return result;
    }

    /**
     * On disable, Bukkit also unregisters the plug-in's services, and its loader drops and closes
     * the plug-in's class loader. This stub does neither: the loader stays in loaders, where
     * findClassInOtherPlugins still searches it, until clearPlugins.
     */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled())
            return;
        String name = plugin.getDescription().getFullName();
        server.getLogger().info("[" + plugin.getName() + "] Disabling " + name);
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + name + " (Is it up to date?)", ex);
        }
        server.fireEvent("org.bukkit.event.server.PluginDisableEvent", plugin);
        try {
            server.getScheduler().cancelTasks(plugin);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while cancelling tasks for " + name, ex);
        }
        try {
            server.getMessenger().unregisterIncomingPluginChannel(plugin);
            server.getMessenger().unregisterOutgoingPluginChannel(plugin);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while unregistering plugin channels for " + name, ex);
        }
        try {
            HandlerList.unregisterAll(plugin);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while unregistering events for " + name, ex);
        }
    }

    @Override
    public void disablePlugins() {
        Plugin[] list = getPlugins();
        for (int i = list.length - 1; i >= 0; i--)
            disablePlugin(list[i]);
    }

    @Override
    public synchronized void clearPlugins() {
        disablePlugins();
        plugins.clear();
        lookupNames.clear();
        HandlerList.unregisterAll();
        permissions.clear();
        defaultPerms.get(true).clear();
        defaultPerms.get(false).clear();
        synchronized (loaders) {
            for (PluginClassLoader l : loaders) {
                try {
                    l.close();
                } catch (java.io.IOException ex) {
                    // ignore
                }
            }
            loaders.clear();
        }
    }

    // Events

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread())
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        if (!event.isAsynchronous() && !server.isPrimaryThread() && !server.isStopping())
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        HandlerList handlers = event.getHandlers();
        for (RegisteredListener registration : handlers.getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled())
                continue;
            try {
                registration.callEvent(event);
            } catch (Throwable ex) {
                Throwable cause = ex instanceof EventException && ex.getCause() != null ? ex.getCause() : ex;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + registration.getPlugin().getDescription().getFullName(), cause);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled())
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>();
        try {
            Collections.addAll(methods, listener.getClass().getMethods());
            Collections.addAll(methods, listener.getClass().getDeclaredMethods());
        } catch (NoClassDefFoundError e) {
            server.getLogger().severe("Plugin " + plugin.getDescription().getFullName() + " has failed to register events for " + listener.getClass() + " because " + e.getMessage() + " does not exist.");
            return;
        }
        for (Method method : methods) {
            EventHandler eh = method.getAnnotation(EventHandler.class);
            if (eh == null || method.isBridge() || method.isSynthetic())
                continue;
            Class<?> checkClass;
            if (method.getParameterTypes().length != 1 || !Event.class.isAssignableFrom(checkClass = method.getParameterTypes()[0])) {
                server.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = checkClass.asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (l, event) -> {
                if (!eventClass.isAssignableFrom(event.getClass()))
                    return;
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            try {
                getEventListeners(eventClass).register(new RegisteredListener(listener, executor, eh.priority(), plugin, eh.ignoreCancelled()));
            } catch (IllegalPluginAccessException ex) {
                server.getLogger().severe("Plugin " + plugin.getDescription().getFullName() + " could not register " + method.getName() + " of " + listener.getClass().getName() + ": " + ex.getMessage());
            }
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled())
            throw new IllegalPluginAccessException("Plugin attempted to register " + event + " while not enabled");
        getEventListeners(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    /** The handler list of the event class or of the nearest superclass that declares one. */
    private HandlerList getEventListeners(Class<? extends Event> type) {
        try {
            Method method = getRegistrationClass(type).getDeclaredMethod("getHandlerList");
            method.setAccessible(true);
            return (HandlerList) method.invoke(null);
        } catch (IllegalPluginAccessException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalPluginAccessException(ex.toString());
        }
    }

    private Class<? extends Event> getRegistrationClass(Class<? extends Event> clazz) {
        try {
            clazz.getDeclaredMethod("getHandlerList");
            return clazz;
        } catch (NoSuchMethodException e) {
            if (clazz.getSuperclass() != null && !clazz.getSuperclass().equals(Event.class) && Event.class.isAssignableFrom(clazz.getSuperclass()))
                return getRegistrationClass(clazz.getSuperclass().asSubclass(Event.class));
            throw new IllegalPluginAccessException("Unable to find handler list for event " + clazz.getName() + ". Static getHandlerList method required!");
        }
    }

    // Permissions

    @Override
    public synchronized Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void addPermission(Permission perm) {
        String name = perm.getName().toLowerCase(Locale.ROOT);
        synchronized (this) {
            if (permissions.containsKey(name))
                throw new IllegalArgumentException("The permission " + name + " is already defined!");
            permissions.put(name, perm);
        }
        calculatePermissionDefault(perm);
    }

    @Override
    public void removePermission(Permission perm) {
        removePermission(perm.getName());
    }

    @Override
    public synchronized void removePermission(String name) {
        Permission perm = permissions.remove(name.toLowerCase(Locale.ROOT));
        if (perm != null) {
            defaultPerms.get(true).remove(perm);
            defaultPerms.get(false).remove(perm);
        }
    }

    @Override
    public synchronized Set<Permission> getDefaultPermissions(boolean op) {
        return new LinkedHashSet<>(defaultPerms.get(op));
    }

    @Override
    public void recalculatePermissionDefaults(Permission perm) {
        if (perm != null && getPermission(perm.getName()) == perm) {
            synchronized (this) {
                defaultPerms.get(true).remove(perm);
                defaultPerms.get(false).remove(perm);
            }
            calculatePermissionDefault(perm);
        }
    }

    private void calculatePermissionDefault(Permission perm) {
        boolean changed = false;
        synchronized (this) {
            if (perm.getDefault() == PermissionDefault.OP || perm.getDefault() == PermissionDefault.TRUE) {
                defaultPerms.get(true).add(perm);
                changed = true;
            }
            if (perm.getDefault() == PermissionDefault.NOT_OP || perm.getDefault() == PermissionDefault.TRUE) {
                defaultPerms.get(false).add(perm);
                changed = true;
            }
        }
        if (changed) {
            for (Permissible p : getDefaultPermSubscriptions(true))
                p.recalculatePermissions();
            for (Permissible p : getDefaultPermSubscriptions(false))
                p.recalculatePermissions();
        }
    }

    @Override
    public synchronized void subscribeToPermission(String permission, Permissible permissible) {
        permSubs.computeIfAbsent(permission.toLowerCase(Locale.ROOT), k -> new WeakHashMap<>()).put(permissible, true);
    }

    @Override
    public synchronized void unsubscribeFromPermission(String permission, Permissible permissible) {
        Map<Permissible, Boolean> map = permSubs.get(permission.toLowerCase(Locale.ROOT));
        if (map != null) {
            map.remove(permissible);
            if (map.isEmpty())
                permSubs.remove(permission.toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public synchronized Set<Permissible> getPermissionSubscriptions(String permission) {
        Map<Permissible, Boolean> map = permSubs.get(permission.toLowerCase(Locale.ROOT));
        return map == null ? new HashSet<>() : new HashSet<>(map.keySet());
    }

    @Override
    public synchronized void subscribeToDefaultPerms(boolean op, Permissible permissible) {
        defSubs.computeIfAbsent(op, k -> new WeakHashMap<>()).put(permissible, true);
    }

    @Override
    public synchronized void unsubscribeFromDefaultPerms(boolean op, Permissible permissible) {
        Map<Permissible, Boolean> map = defSubs.get(op);
        if (map != null)
            map.remove(permissible);
    }

    @Override
    public synchronized Set<Permissible> getDefaultPermSubscriptions(boolean op) {
        Map<Permissible, Boolean> map = defSubs.get(op);
        return map == null ? new HashSet<>() : new HashSet<>(map.keySet());
    }

    @Override
    public synchronized Set<Permission> getPermissions() {
        return new HashSet<>(permissions.values());
    }

    /**
     * Fixed false in this stub; the real manager reports whether timings are switched on.
     */
    @Override
    public boolean useTimings() {
        return false;
    }
}
