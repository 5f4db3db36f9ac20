// Stand-in game server: makes entities of any API type; kinds without a class of their own get a facade.
package standin;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

/**
 * An entity of a kind the server has no class for (armour stand, zombie, dropped item ...) is a
 * proxy of its API interface over a plain entity: what the plain entity implements runs there;
 * the kind's own getters and setters keep their values (getX / isX / hasX read what setX wrote).
 */
public final class StandInEntities {
    /** Starting values of kind-specific properties, by "Interface#Property". */
    private static final Map<String, Object> DEFAULTS = new HashMap<>();
    static {
        // Builds each entity as a StandInMob or a StandInGenericEntity. Where that class does not
        // implement the kind's API interface, it is wrapped in a dynamic proxy whose Facade
        // handler routes each call. A call runs on the backing entity when that entity has a
        // concrete method with the same name and parameters, otherwise on an interface default or
        // one of a few special cases. Anything left is read or written as a named property in a
        // per-entity map, with a few properties mirrored into the game entity.
        DEFAULTS.put("ArmorStand#Visible", true);
        DEFAULTS.put("ArmorStand#BasePlate", true);
        DEFAULTS.put("Item#PickupDelay", 10);
        DEFAULTS.put("ItemFrame#Visible", true);
        DEFAULTS.put("Sheep#Sheared", false);
    }

    private StandInEntities() {
    }

    private static final Map<String, String> API_NAMES = new HashMap<>();
    static {
        API_NAMES.put("ITEM", "Item");
        API_NAMES.put("LIGHTNING_BOLT", "LightningStrike");
        API_NAMES.put("TNT", "TNTPrimed");
        API_NAMES.put("FIREWORK_ROCKET", "Firework");
        API_NAMES.put("POTION", "ThrownPotion");
        API_NAMES.put("EXPERIENCE_BOTTLE", "ThrownExpBottle");
        API_NAMES.put("EYE_OF_ENDER", "EnderSignal");
        API_NAMES.put("FISHING_BOBBER", "FishHook");
        API_NAMES.put("LEASH_KNOT", "LeashHitch");
        API_NAMES.put("END_CRYSTAL", "EnderCrystal");
        API_NAMES.put("MOOSHROOM", "MushroomCow");
        API_NAMES.put("SNOW_GOLEM", "Snowman");
        API_NAMES.put("EVOKER_FANGS", "EvokerFangs");
        API_NAMES.put("ZOMBIFIED_PIGLIN", "PigZombie");
        API_NAMES.put("PUFFERFISH", "PufferFish");
    }

    static Class<? extends Entity> apiClass(EntityType type) {
        return type.getEntityClass();
    }

    /** The API interface of a type: the one it is declared with unless that is a general one, else by its name (ARMOR_STAND: ArmorStand). */
    @SuppressWarnings("unchecked")
    public static Class<? extends Entity> apiClass(EntityType type, Class<? extends Entity> api) {
        if (api != null && api != Entity.class && api != LivingEntity.class)
            return api;
        String simple = API_NAMES.get(type.name());
        if (simple == null) {
            StringBuilder b = new StringBuilder();
            for (String part : type.name().split("_"))
                if (!part.isEmpty())
                    b.append(part.charAt(0)).append(part.substring(1).toLowerCase(java.util.Locale.ROOT));
            simple = b.toString();
        }
        try {
            Class<?> c = Class.forName("org.bukkit.entity." + simple);
            if (Entity.class.isAssignableFrom(c) && c.isInterface())
                return (Class<? extends Entity>) c;
        } catch (ClassNotFoundException e) {
            // no such interface in the API
        }
        return api == null ? Entity.class : api;
    }

    /** A new entity of the type at the location, not yet in the world. */
    static StandInEntity create(StandInServer server, StandInWorld world, EntityType type, Location location) {
        Class<? extends Entity> api = apiClass(type);
        StandInEntity backing;
        if (LivingEntity.class.isAssignableFrom(api) || type.isAlive())
            backing = new StandInMob(server, world, type, location);
        else
            backing = new StandInGenericEntity(server, world, type, location);
        addFacade(backing, api);
        return backing;
    }

    /** Gives the entity a facade of its type's API interface (and the server's view of it) when it needs one. */
    static void addFacade(StandInEntity backing) {
        addFacade(backing, apiClass(backing.getType()));
    }

    private static void addFacade(StandInEntity backing, Class<? extends Entity> api) {
        if (!api.isInterface() || api.isInstance(backing))
            return;
        Class<?> craft = null;
        try {
            Class<?> c = Class.forName("org.bukkit.craftbukkit.entity.Craft" + api.getSimpleName());
            if (c.isInterface() && api.isAssignableFrom(c))
                craft = c;
        } catch (ClassNotFoundException e) {
            // no server view of that kind
        }
        Class<?>[] interfaces = craft != null ? new Class<?>[] { craft } : new Class<?>[] { api, org.bukkit.craftbukkit.entity.CraftEntity.class };
        Facade facade = new Facade(backing, api);
        backing.setFacade((Entity) Proxy.newProxyInstance(StandInEntities.class.getClassLoader(), interfaces, facade));
        facade.pushAll();
    }

    /** The server's entity behind an API entity (itself when it is one). */
    static StandInEntity unwrap(Object entity) {
        if (entity instanceof StandInEntity)
            return (StandInEntity) entity;
        if (entity != null && Proxy.isProxyClass(entity.getClass()) && Proxy.getInvocationHandler(entity) instanceof Facade)
            return ((Facade) Proxy.getInvocationHandler(entity)).backing;
        return null;
    }

    /** Sets a kind-specific property of a facade entity (e.g. "ItemStack" of a dropped item). */
    static void setProperty(StandInEntity entity, String property, Object value) {
        Object f = entity.self();
        if (Proxy.isProxyClass(f.getClass()) && Proxy.getInvocationHandler(f) instanceof Facade) {
            Facade facade = (Facade) Proxy.getInvocationHandler(f);
            facade.props.put(property, value == null ? Facade.NULL : value);
            facade.toHandle(property, value);
        }
    }

    private static final class Facade implements InvocationHandler {
        static final Object NULL = new Object();
        final StandInEntity backing;
        final Class<?> api;
        final Map<String, Object> props = new ConcurrentHashMap<>();
        final Map<Method, Method> direct = new ConcurrentHashMap<>();

        Facade(StandInEntity backing, Class<?> api) {
            this.backing = backing;
            this.api = api;
        }

        /** Writes the kind's properties the game entity keeps (for packets) into it. */
        void pushAll() {
            for (Map.Entry<String, Object> e : props.entrySet())
                toHandle(e.getKey(), e.getValue() == NULL ? null : e.getValue());
        }

        /** The property as the game entity has it, or null when it keeps no such thing. */
        private Object fromHandle(String prop) {
            net.minecraft.world.entity.Entity h = backing.getHandle();
            if (h instanceof net.minecraft.world.entity.decoration.ArmorStand) {
                net.minecraft.world.entity.decoration.ArmorStand a = (net.minecraft.world.entity.decoration.ArmorStand) h;
                switch (prop) {
                case "Small":
                    return a.isSmall();
                case "Arms":
                    return a.showArms();
                case "BasePlate":
                    return a.showBasePlate();
                case "Marker":
                    return a.isMarker();
                case "Visible":
                    return !a.isInvisible();
                default:
                    return null;
                }
            }
            if (h instanceof net.minecraft.world.entity.monster.Slime && prop.equals("Size"))
                return ((net.minecraft.world.entity.monster.Slime) h).getSize();
            return null;
        }

        private void toHandle(String prop, Object value) {
            net.minecraft.world.entity.Entity h = backing.getHandle();
            if (h instanceof net.minecraft.world.entity.decoration.ArmorStand && value instanceof Boolean) {
                net.minecraft.world.entity.decoration.ArmorStand a = (net.minecraft.world.entity.decoration.ArmorStand) h;
                boolean v = (Boolean) value;
                switch (prop) {
                case "Small":
                    a.setSmall(v);
                    break;
                case "Arms":
                    a.setShowArms(v);
                    break;
                case "BasePlate":
                    a.setNoBasePlate(!v);
                    break;
                case "Marker":
                    a.setMarker(v);
                    break;
                case "Visible":
                    a.setInvisible(!v);
                    break;
                default:
                    break;
                }
            } else if (h instanceof net.minecraft.world.entity.monster.Slime && prop.equals("Size") && value instanceof Integer)
                ((net.minecraft.world.entity.monster.Slime) h).setSize((Integer) value, true);
            else if (h instanceof net.minecraft.world.entity.item.ItemEntity && prop.equals("ItemStack") && value instanceof ItemStack)
                ((net.minecraft.world.entity.item.ItemEntity) h).setItem(org.bukkit.craftbukkit.inventory.CraftItemStack.asNMSCopy((ItemStack) value));
            else if (h instanceof net.minecraft.world.entity.item.ItemEntity && prop.equals("PickupDelay") && value instanceof Integer)
                ((net.minecraft.world.entity.item.ItemEntity) h).setPickUpDelay((Integer) value);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            int n = args == null ? 0 : args.length;
            if (name.equals("equals") && n == 1)
                return args[0] == proxy || args[0] == backing || unwrap(args[0]) == backing;
            if (name.equals("hashCode") && n == 0)
                return backing.hashCode();
            if (name.equals("toString") && n == 0)
                return api.getSimpleName() + backing.toString().substring(backing.getClass().getSimpleName().length());
            Method target = direct.computeIfAbsent(method, this::find);
            if (target != NONE) {
                try {
                    return target.invoke(backing, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            // After default methods, a getInventory call on any item carrier gets one 27-slot
            // chest inventory kept with the entity, whatever its kind; on the real server a hopper
            // minecart's inventory has five slots.
            if (method.isDefault())
                return InvocationHandler.invokeDefault(proxy, method, args);
            // An entity carrying items (a chest minecart ...) keeps one inventory of its own
            if (name.equals("getInventory") && n == 0 && proxy instanceof org.bukkit.inventory.InventoryHolder
                && org.bukkit.inventory.Inventory.class.isAssignableFrom(method.getReturnType()))
                return props.computeIfAbsent("Inventory", k -> new StandInInventory((org.bukkit.inventory.InventoryHolder) proxy,
                    org.bukkit.event.inventory.InventoryType.CHEST, 27, org.bukkit.event.inventory.InventoryType.CHEST.getDefaultTitle()));
            // An armor stand's own item getters and setters are its equipment's, as on the real server
            if (proxy instanceof org.bukkit.entity.ArmorStand && name.matches("[gs]et(Helmet|Chestplate|Leggings|Boots|ItemInHand)"))
                return org.bukkit.inventory.EntityEquipment.class.getMethod(name, method.getParameterTypes()).invoke(((org.bukkit.entity.ArmorStand) proxy).getEquipment(), args);
            String prop = property(name);
            // A tameable animal given an owner is tamed; taking the owner away untames it
            if (name.equals("setOwner") && n == 1 && proxy instanceof org.bukkit.entity.Tameable)
                props.put("Tamed", args[0] != null);
            // A setter stores its argument, but only armour stand flags, slime size and a dropped
            // item's stack and pickup delay reach the game entity. Other kinds' setters change
            // nothing in the game, unlike the real server, and boolean setters always report
            // success.
            if (prop != null && name.startsWith("set") && n == 1) {
                props.put(prop, args[0] == null ? NULL : args[0]);
                toHandle(prop, args[0]);
                return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
            }
            if (prop != null && n == 0 && method.getReturnType() != void.class) {
                Object fromGame = fromHandle(prop);
                if (fromGame != null && (method.getReturnType() == boolean.class || method.getReturnType() == int.class))
                    return fromGame;
                Object v = props.get(prop);
                if (v == null) {
                    v = defaultValue(method, prop);
                    if (v != null && (v instanceof java.util.Collection || v instanceof Map))
                        props.put(prop, v);
                }
                // An item slot set to nothing holds air, as the real server's getters give
                return v != NULL ? v : method.getReturnType() == ItemStack.class ? new ItemStack(Material.AIR) : null;
            }
            if (method.getReturnType() == void.class)
                return null;
            return defaultValue(method, null);
        }

        private static final Method NONE;
        static {
            try {
                NONE = Object.class.getMethod("toString");
            } catch (NoSuchMethodException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        private Method find(Method m) {
            try {
                Method t = backing.getClass().getMethod(m.getName(), m.getParameterTypes());
                if (!Modifier.isAbstract(t.getModifiers()))
                    return t;
            } catch (NoSuchMethodException e) {
                // not on the plain entity
            }
            return NONE;
        }

        private static String property(String name) {
            for (String p : new String[] { "get", "set", "is", "has" })
                if (name.startsWith(p) && name.length() > p.length() && Character.isUpperCase(name.charAt(p.length())))
                    return name.substring(p.length());
            return null;
        }

        /**
         * An unset property reads from DEFAULTS, searched over the interface and its
         * superinterfaces. Failing that, it reads as zero, false, air, an empty collection, a
         * static ZERO constant or the type's first enum constant, which need not match a fresh
         * entity of that kind on the real server.
         */
        private Object defaultValue(Method method, String prop) {
            if (prop != null) {
                for (Class<?> c : allInterfaces(api)) {
                    Object v = DEFAULTS.get(c.getSimpleName() + "#" + prop);
                    if (v != null)
                        return v;
                }
            }
            Class<?> r = method.getReturnType();
            if (r == boolean.class)
                return false;
            if (r == int.class)
                return 0;
            if (r == double.class)
                return 0.0;
            if (r == float.class)
                return 0.0f;
            if (r == long.class)
                return 0L;
            if (r == short.class)
                return (short) 0;
            if (r == byte.class)
                return (byte) 0;
            if (r == char.class)
                return '\0';
            if (r == ItemStack.class)
                return new ItemStack(Material.AIR);
            if (r == List.class || r == java.util.Collection.class)
                return new ArrayList<>();
            if (r == Set.class)
                return new LinkedHashSet<>();
            if (r == Map.class)
                return new LinkedHashMap<>();
            try {
                Field zero = r.getField("ZERO");
                if (Modifier.isStatic(zero.getModifiers()) && r.isAssignableFrom(zero.getType()))
                    return zero.get(null);
            } catch (ReflectiveOperationException e) {
                // no zero value
            }
            if (r.isEnum() && r.getEnumConstants().length > 0)
                return r.getEnumConstants()[0];
            return null;
        }

        private static List<Class<?>> allInterfaces(Class<?> c) {
            List<Class<?>> out = new ArrayList<>();
            out.add(c);
            for (int i = 0; i < out.size(); i++)
                for (Class<?> s : out.get(i).getInterfaces())
                    if (!out.contains(s))
                        out.add(s);
            return out;
        }
    }
}
