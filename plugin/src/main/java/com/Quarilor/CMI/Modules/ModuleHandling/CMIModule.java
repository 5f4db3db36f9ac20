/*
 * Lists the modules that can be switched, each with a description, the server version range it
 * applies to and the listener classes it owns. The enabled flag starts true and changes only
 * through setEnabled. registerListener builds and registers a module's listeners at most once, and
 * isEnabled(String) lets callers ask about a module by name.
 */
package com.Quarilor.CMI.Modules.ModuleHandling;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Modules.Portals.PortalListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.event.Listener;

/**
 * The parts of the plug-in a server owner can switch off in Modules.yml (read by
 * CMIModuleManager). A switched-off module keeps its listeners unregistered and its commands
 * (those naming the module in their annotation) disabled.
 */
public enum CMIModule {
    afk("Afk detection and related commands", com.Quarilor.CMI.Modules.Afk.AfkListener.class, com.Quarilor.CMI.Modules.Afk.AfkListener1_9.class),
    armorEffects("Potion effects given by armor pieces, armoreffect command"),
    armorstand("Armor stand editor and armorstand command", com.Quarilor.CMI.Modules.AStand.ArmorStandListener.class,
	com.Quarilor.CMI.Modules.AStand.ArmorStandCopyListener.class),
    bossbarcompass("Compass shown in the boss bar, bossbarcompass command", com.Quarilor.CMI.AllListeners.BossBarCompassListener.class),
    cmiplaytime("Play time tracking done by this plug-in, cplaytime command"),
    cuffed("Cuffing players, cuff command"),
    flightcharge("Flight charges, flightcharge command", com.Quarilor.CMI.Modules.FlightCharge.FlightChargeListener.class),
    holograms("Holograms and hologram commands"),
    interactivecommands("Interactive commands bound to blocks and entities, ic command"),
    jail("Jails and jail commands"),
    kits("Kits and kit commands"),
    mirror("Mirrored block placing, mirror command"),
    portals("Portals and portal command", PortalListener.class, com.Quarilor.CMI.Modules.Selection.SelectionManager.class),
    ranks("Ranks and rankup, rankdown, ranklist commands"),
    schedule("Scheduled commands, schedule command"),
    silentChest("Opening chests silently, silentChest command", com.Quarilor.CMI.Modules.SilentChest.silentChestListener.class),
    sitanimation("Sitting on blocks, sit command"),
    skin("Skin changing, skin command"),
    spawnercharge("Spawner charges, charges command"),
    timedcommands("Timed commands such as tfly and tgod"),
    /**
     * Uses the (desc, from) constructor with no listeners, so the range starts at v1_8_R1 and has
     * no upper end.
     */
    totemBehavior("Totem of undying cool downs and warm ups", Version.v1_8_R1),
    vanish("Vanish and vanish commands");

    private final String desc;
    private final Version fromVersion;
    private final Version toVersion;
    private final List<Class<? extends Listener>> listeners = new ArrayList<>();
    /**
     * Enum constants are single instances, so this flag is shared across the whole server.
     */
    private boolean enabled = true;

    @SafeVarargs
    CMIModule(String desc, Class<? extends Listener>... listeners) {
        // Modules given no range apply from v1_8_R1 with no upper bound (null).
        this(desc, Version.v1_8_R1, null, listeners);
    }

    @SafeVarargs
    CMIModule(String desc, Version from, Class<? extends Listener>... listeners) {
        this(desc, from, null, listeners);
    }

    @SafeVarargs
    CMIModule(String desc, Version from, Version to, Class<? extends Listener>... listeners) {
        this.desc = desc;
        this.fromVersion = from;
        this.toVersion = to;
        this.listeners.addAll(Arrays.asList(listeners));
    }

    public String getDesc() {
        return desc;
    }

    public Version getFromVersion() {
        return fromVersion;
    }

    public Version getToVersion() {
        return toVersion;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * True when this server's version lies in the module's range.
     */
    private boolean isForThisVersion() {
        // Both ends count as in range: the current version must be at least fromVersion and not
        // above toVersion, and a null end is open.
        if (fromVersion != null && !Version.isCurrentEqualOrHigher(fromVersion))
            return false;
        return toVersion == null || !Version.isCurrentHigher(toVersion);
    }

    /**
     * Keeps a second call to registerListener from registering the same listeners again.
     */
    private boolean listenersRegistered = false;

    /**
     * Registers the module's own listeners, once, when the server's version is in range. Each
     * listener is made with its (CMI) constructor, or with a no-argument one.
     */
    public void registerListener() throws Exception {
        // The enabled flag is not checked here; the caller decides whether to call. An
        // out-of-range module returns before the flag is set, so a later call checks the version
        // again.
        if (listenersRegistered || !isForThisVersion())
            return;
        // The flag is set before the loop, so if a constructor throws part way, the remaining
        // listeners stay unregistered and later calls do nothing.
        listenersRegistered = true;
        CMI plugin = CMI.getInstance();
        for (Class<? extends Listener> one : listeners) {
            Listener listener;
            try {
                // The (CMI) constructor is tried first. Only a NoSuchMethodException falls back to
                // the no-argument one, and if that is missing too, its exception leaves the
                // method.
                listener = one.getConstructor(CMI.class).newInstance(plugin);
            } catch (NoSuchMethodException e) {
                listener = one.getConstructor().newInstance();
            }
            Bukkit.getPluginManager().registerEvents(listener, plugin);
        }
    }

    /**
     * Whether the module of that name (any case) is on. A name no module has counts as on.
     */
    public static boolean isEnabled(String name) {
        CMIModule module = getByName(name);
        // Unknown and null names give true. For example, isEnabled("MIRROR") reads mirror's flag,
        // while isEnabled("foo") returns true.
        return module == null || module.isEnabled();
    }

    private static CMIModule getByName(String name) {
        if (name == null)
            return null;
        // Compares name() without regard to case and returns the first match.
        for (CMIModule one : values()) {
            if (one.name().equalsIgnoreCase(name))
                return one;
        }
        return null;
    }
}
