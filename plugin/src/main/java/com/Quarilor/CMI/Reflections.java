package com.Quarilor.CMI;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;

/**
 * Access to server internals the plain plug-in interface lacks, done through the server
 * interface where it offers the value and through plain reflection otherwise.
 */
public class Reflections {

    /**
     * Enchantments taken out of the server's lists: for each, the list fields and the keys it had
     * there, to put it back.
     */
    private final Map<Enchantment, Map<Field, Object>> removedEnchantments = new HashMap<Enchantment, Map<Field, Object>>();

    public Reflections() {
    }

    /**
     * Sets how many players may be online at once, for the running server.
     */
    public void changePlayerLimit(int limit) {
	org.bukkit.Bukkit.getServer().setMaxPlayers(limit);
    }

    /**
     * Sets the message of the day the running server shows in the server list.
     */
    public void setMotd(String motd) {
	org.bukkit.Bukkit.getServer().setMotd(motd);
    }

    /**
     * The player's latency in milliseconds; 0 when offline.
     */
    public int getPing(Player player) {
	if (player == null || !player.isOnline())
	    return 0;
	return player.getPing();
    }

    /**
     * Opens a loom window for the player where they stand, with no loom block needed.
     */
    public void openLoom(Player player) {
	if (player != null)
	    player.openLoom(null, true);
    }

    /**
     * Opens a grindstone window for the player, with no grindstone block needed.
     */
    public void openGrindstone(Player player) {
	if (player != null)
	    player.openGrindstone(null, true);
    }

    /**
     * Opens a cartography table window for the player, with no table block needed.
     */
    public void openCartographyTable(Player player) {
	if (player != null)
	    player.openCartographyTable(null, true);
    }

    /**
     * Opens a smithing table window for the player, with no table block needed.
     */
    public void openSmithingTable(Player player) {
	if (player != null)
	    player.openSmithingTable(null, true);
    }

    /**
     * Puts the player into the game mode.
     */
    public void setGameMode(Player player, GameMode mode) {
	if (player == null || mode == null)
	    return;
	player.setGameMode(mode);
    }

    /**
     * Disables (true) or enables again (false) an enchantment on the server: it is taken out of, or
     * put back into, the enchantment class's own lookup maps, so it is no longer listed or found by
     * name.
     */
    @SuppressWarnings("unchecked")
    public synchronized void manageEnchantment(Enchantment enchant, boolean disable) {
	if (enchant == null)
	    return;
	if (disable) {
	    if (removedEnchantments.containsKey(enchant))
		return;
	    Map<Field, Object> removed = new HashMap<Field, Object>();
	    for (Field field : getStaticMapFields()) {
		try {
		    Map<Object, Object> map = (Map<Object, Object>) field.get(null);
		    Iterator<Map.Entry<Object, Object>> it = map.entrySet().iterator();
		    while (it.hasNext()) {
			Map.Entry<Object, Object> entry = it.next();
			if (enchant.equals(entry.getValue())) {
			    removed.put(field, entry.getKey());
			    it.remove();
			}
		    }
		} catch (Throwable e) {
		    // A map that cannot be changed keeps the enchantment
		}
	    }
	    removedEnchantments.put(enchant, removed);
	    return;
	}
	Map<Field, Object> removed = removedEnchantments.remove(enchant);
	if (removed == null)
	    return;
	for (Map.Entry<Field, Object> one : removed.entrySet()) {
	    try {
		((Map<Object, Object>) one.getKey().get(null)).put(one.getValue(), enchant);
	    } catch (Throwable e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * Sends the item's data tags to the sender, one line a tag as the itemnbt command's locale
     * lines lay them out: "key (type): value", a list tag as its key followed by one line a value.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void printItemNBT(org.bukkit.inventory.ItemStack item, org.bukkit.command.CommandSender sender) {
	if (item == null || !item.hasItemMeta())
	    return;
	net.Quarilor.CMILib.NBT.CMINBT nbt = new net.Quarilor.CMILib.NBT.CMINBT(item);
	org.bukkit.persistence.PersistentDataContainer data = item.getItemMeta().getPersistentDataContainer();
	org.bukkit.persistence.PersistentDataType[] types = { org.bukkit.persistence.PersistentDataType.STRING, org.bukkit.persistence.PersistentDataType.INTEGER,
	    org.bukkit.persistence.PersistentDataType.BYTE, org.bukkit.persistence.PersistentDataType.SHORT, org.bukkit.persistence.PersistentDataType.LONG,
	    org.bukkit.persistence.PersistentDataType.FLOAT, org.bukkit.persistence.PersistentDataType.DOUBLE };
	for (String key : nbt.getKeys()) {
	    org.bukkit.NamespacedKey nk = org.bukkit.NamespacedKey.fromString(key);
	    java.util.List<String> list = nbt.getList(key);
	    String type = "";
	    if (list != null)
		type = "List";
	    else
		for (org.bukkit.persistence.PersistentDataType one : types) {
		    if (nk != null && data.has(nk, one)) {
			type = one.getComplexType().getSimpleName();
			break;
		    }
		}
	    String head = com.Quarilor.CMI.Locale.CMILC.getIM("itemnbt", "jump", "[key]", key, "[type]", type.isEmpty() ? "" : com.Quarilor.CMI.Locale.CMILC.getIM("itemnbt", "type", "[type]", type));
	    if (list != null) {
		com.Quarilor.CMI.Locale.CMILC.sendMessage(sender, head);
		for (String one : list)
		    com.Quarilor.CMI.Locale.CMILC.info("itemnbt", sender, "list", "[value]", one);
		continue;
	    }
	    com.Quarilor.CMI.Locale.CMILC.sendMessage(sender, head + com.Quarilor.CMI.Locale.CMILC.getIM("itemnbt", "value", "[value]", nbt.getString(key)));
	}
    }

    /** The text stored on the item under the tag name; null when there is none. */
    public Object getNbt(org.bukkit.inventory.ItemStack item, String name) {
	return item == null ? null : new net.Quarilor.CMILib.NBT.CMINBT(item).getString(name);
    }

    /** A copy of the item with the text stored under the tag name. */
    public org.bukkit.inventory.ItemStack setNbt(org.bukkit.inventory.ItemStack item, String name, String value) {
	org.bukkit.inventory.ItemStack copy = item.clone();
	new net.Quarilor.CMILib.NBT.CMINBT(copy).setString(name, value);
	return copy;
    }

    /**
     * The entity's flags as the game keeps them in its data, read through the server: Invisible,
     * Invulnerable, Silent, Glowing, NoGravity and, for item frames, Fixed; each 1 or 0.
     */
    public Object getNbt(org.bukkit.entity.Entity entity) {
	Map<String, Short> tag = new HashMap<String, Short>();
	if (entity == null)
	    return tag;
	tag.put("Invulnerable", (short) (entity.isInvulnerable() ? 1 : 0));
	tag.put("Silent", (short) (entity.isSilent() ? 1 : 0));
	tag.put("Glowing", (short) (entity.isGlowing() ? 1 : 0));
	tag.put("NoGravity", (short) (entity.hasGravity() ? 0 : 1));
	if (entity instanceof org.bukkit.entity.ItemFrame) {
	    tag.put("Invisible", (short) (((org.bukkit.entity.ItemFrame) entity).isVisible() ? 0 : 1));
	    tag.put("Visible", (short) (((org.bukkit.entity.ItemFrame) entity).isVisible() ? 1 : 0));
	    tag.put("Fixed", (short) (((org.bukkit.entity.ItemFrame) entity).isFixed() ? 1 : 0));
	}
	return tag;
    }

    /**
     * Sends the game data tag to the sender, one line a value ("key: value"), nested compounds and
     * lists indented two spaces a depth under their key; with a name, the tag's own name first.
     */
    public void printNBT(Object nbt, int depth, org.bukkit.command.CommandSender sender, String name) {
	if (nbt == null || sender == null)
	    return;
	String indent = "  ".repeat(Math.max(0, depth));
	if (name != null) {
	    sender.sendMessage(net.Quarilor.CMILib.Colors.CMIChatColor.translate(indent + "&e" + name + ":"));
	    indent += "  ";
	    depth++;
	}
	if (nbt instanceof net.minecraft.nbt.CompoundTag) {
	    net.minecraft.nbt.CompoundTag tag = (net.minecraft.nbt.CompoundTag) nbt;
	    for (String key : new java.util.TreeSet<>(tag.keySet())) {
		net.minecraft.nbt.Tag value = tag.get(key);
		if (value instanceof net.minecraft.nbt.CompoundTag || value instanceof net.minecraft.nbt.ListTag)
		    printNBT(value, depth, sender, key);
		else
		    sender.sendMessage(net.Quarilor.CMILib.Colors.CMIChatColor.translate(indent + "&e" + key + ": &f" + value));
	    }
	} else if (nbt instanceof net.minecraft.nbt.ListTag) {
	    for (net.minecraft.nbt.Tag value : (net.minecraft.nbt.ListTag) nbt) {
		if (value instanceof net.minecraft.nbt.CompoundTag || value instanceof net.minecraft.nbt.ListTag)
		    printNBT(value, depth, sender, "-");
		else
		    sender.sendMessage(net.Quarilor.CMILib.Colors.CMIChatColor.translate(indent + "&7- &f" + value));
	    }
	} else
	    sender.sendMessage(net.Quarilor.CMILib.Colors.CMIChatColor.translate(indent + "&f" + nbt));
    }

    /**
     * Sends the entity's data as the game keeps it: id, UUID, position, rotation, motion, health,
     * custom name, flags and tagged data.
     */
    public void printEntityNBT(org.bukkit.entity.Entity entity, org.bukkit.command.CommandSender sender) {
	if (entity == null)
	    return;
	net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
	tag.putString("id", entity.getType().getKey().toString());
	tag.putString("UUID", entity.getUniqueId().toString());
	org.bukkit.Location l = entity.getLocation();
	net.minecraft.nbt.ListTag pos = new net.minecraft.nbt.ListTag();
	pos.add(net.minecraft.nbt.DoubleTag.valueOf(l.getX()));
	pos.add(net.minecraft.nbt.DoubleTag.valueOf(l.getY()));
	pos.add(net.minecraft.nbt.DoubleTag.valueOf(l.getZ()));
	tag.put("Pos", pos);
	net.minecraft.nbt.ListTag rotation = new net.minecraft.nbt.ListTag();
	rotation.add(net.minecraft.nbt.FloatTag.valueOf(l.getYaw()));
	rotation.add(net.minecraft.nbt.FloatTag.valueOf(l.getPitch()));
	tag.put("Rotation", rotation);
	org.bukkit.util.Vector v = entity.getVelocity();
	net.minecraft.nbt.ListTag motion = new net.minecraft.nbt.ListTag();
	motion.add(net.minecraft.nbt.DoubleTag.valueOf(v.getX()));
	motion.add(net.minecraft.nbt.DoubleTag.valueOf(v.getY()));
	motion.add(net.minecraft.nbt.DoubleTag.valueOf(v.getZ()));
	tag.put("Motion", motion);
	if (entity instanceof org.bukkit.entity.LivingEntity)
	    tag.putFloat("Health", (float) ((org.bukkit.entity.LivingEntity) entity).getHealth());
	if (entity.getCustomName() != null)
	    tag.putString("CustomName", entity.getCustomName());
	tag.putShort("Fire", (short) entity.getFireTicks());
	tag.putBoolean("Invulnerable", entity.isInvulnerable());
	tag.putBoolean("Silent", entity.isSilent());
	tag.putBoolean("Glowing", entity.isGlowing());
	tag.putBoolean("NoGravity", !entity.hasGravity());
	org.bukkit.persistence.PersistentDataContainer data = entity.getPersistentDataContainer();
	if (data != null && !data.getKeys().isEmpty()) {
	    net.minecraft.nbt.CompoundTag values = new net.minecraft.nbt.CompoundTag();
	    for (org.bukkit.NamespacedKey key : data.getKeys()) {
		String text = data.has(key, org.bukkit.persistence.PersistentDataType.STRING) ? data.get(key, org.bukkit.persistence.PersistentDataType.STRING) : null;
		values.putString(key.toString(), text == null ? "" : text);
	    }
	    tag.put("BukkitValues", values);
	}
	printNBT(tag, 0, sender, null);
    }

    /**
     * The value of the named flag in what getNbt gave; null when there is no such flag.
     */
    public Object getNbtValueShort(Object tag, String name) {
	if (!(tag instanceof Map) || name == null)
	    return null;
	return ((Map<?, ?>) tag).get(name);
    }

    /**
     * Opens the written book for the player to read.
     */
    public void openBook(org.bukkit.inventory.ItemStack book, Player player) {
	if (book == null || player == null || !player.isOnline())
	    return;
	player.openBook(book);
    }

    private static java.util.List<Field> getStaticMapFields() {
	java.util.List<Field> fields = new java.util.ArrayList<Field>();
	Class<?> c = Enchantment.class;
	while (c != null && c != Object.class) {
	    for (Field field : c.getDeclaredFields()) {
		if (!Modifier.isStatic(field.getModifiers()) || !Map.class.isAssignableFrom(field.getType()))
		    continue;
		try {
		    field.setAccessible(true);
		    fields.add(field);
		} catch (Throwable e) {
		}
	    }
	    c = c.getSuperclass();
	}
	return fields;
    }
}
