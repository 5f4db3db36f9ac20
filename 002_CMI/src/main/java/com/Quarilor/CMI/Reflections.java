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
	    org.bukkit.NamespacedKey nk = key.contains(":") ? org.bukkit.NamespacedKey.fromString(key) : org.bukkit.NamespacedKey.minecraft(key);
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
	    tag.put("Fixed", (short) (((org.bukkit.entity.ItemFrame) entity).isFixed() ? 1 : 0));
	}
	return tag;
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
