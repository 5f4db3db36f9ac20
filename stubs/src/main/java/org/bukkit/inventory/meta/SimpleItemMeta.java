// Stand-in for the game server API (org.bukkit.inventory.meta): the in-memory item data every item stack carries.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.inventory.meta.components.SimpleCustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.SimplePersistentDataContainer;

/**
 * Plain item data: names, lore, enchantments, flags, custom model data, damage, repair cost and the custom data
 * container. Kinds of items with more data use the subclasses {@link #forType(Material)} picks.
 */
public class SimpleItemMeta implements ItemMeta, Damageable, Repairable, ConfigurationSerializable {
    private String displayName;
    private String itemName;
    private String localizedName;
    private List<String> lore;
    private SimpleCustomModelDataComponent customModelData = new SimpleCustomModelDataComponent();
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private boolean hideTooltip;
    private Boolean glintOverride;
    private Integer maxStackSize;
    private int damage;
    private Integer maxDamage;
    private int repairCost;
    private SimplePersistentDataContainer data = new SimplePersistentDataContainer();
    private LinkedHashMultimap<Attribute, AttributeModifier> attributes = LinkedHashMultimap.create();

    public SimpleItemMeta() {
    }

    /** Fresh, empty data of the kind that fits the material; null for air. */
    public static ItemMeta forType(Material type) {
        if (type == null || type.isAir())
            return null;
        String n = type.name();
        switch (type) {
        case WRITTEN_BOOK:
        case WRITABLE_BOOK:
            return new SimpleBookMeta();
        case ENCHANTED_BOOK:
            return new SimpleEnchantmentStorageMeta();
        case PLAYER_HEAD:
        case PLAYER_WALL_HEAD:
            return new SimpleSkullMeta();
        case POTION:
        case SPLASH_POTION:
        case LINGERING_POTION:
        case TIPPED_ARROW:
            return new SimplePotionMeta();
        case FILLED_MAP:
            return new SimpleMapMeta();
        case BUNDLE:
            return new SimpleBundleMeta();
        // Every other material gets plain data here, so items the server gives their own meta,
        // such as fireworks, banners, shulker boxes or spawn eggs, get no FireworkMeta,
        // BannerMeta, BlockStateMeta or SpawnEggMeta, and casts to those fail.
        default:
            // LEATHER_HORSE_ARMOR ends in neither suffix and falls through to plain data, while
            // the server gives it LeatherArmorMeta.
            if (n.startsWith("LEATHER_") && (n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS")))
                return new SimpleLeatherArmorMeta();
            if (n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS"))
                return new SimpleArmorMeta();
            return new SimpleItemMeta();
        }
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null && !displayName.isEmpty();
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public boolean hasItemName() {
        return itemName != null && !itemName.isEmpty();
    }

    @Override
    public String getItemName() {
        return itemName == null ? "" : itemName;
    }

    @Override
    public void setItemName(String name) {
        this.itemName = name;
    }

    @Override
    public boolean hasLocalizedName() {
        return localizedName != null && !localizedName.isEmpty();
    }

    @Override
    public String getLocalizedName() {
        return localizedName == null ? "" : localizedName;
    }

    @Override
    public void setLocalizedName(String name) {
        this.localizedName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    /** A copy of the lore lines; null when there is none. */
    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    /** The single number form is the first float of the custom model data lists. */
    @Override
    public boolean hasCustomModelData() {
        return !customModelData.getFloats().isEmpty();
    }

    @Override
    public int getCustomModelData() {
        if (!hasCustomModelData())
            throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        return customModelData.getFloats().get(0).intValue();
    }

    /** Sets the lists to just this number; null clears them. */
    @Override
    public void setCustomModelData(Integer data) {
        customModelData = new SimpleCustomModelDataComponent();
        if (data != null)
            customModelData.setFloats(List.of(data.floatValue()));
    }

    @Override
    public boolean hasCustomModelDataComponent() {
        return !customModelData.isEmpty();
    }

    /** A copy; changes count once set back. */
    @Override
    public CustomModelDataComponent getCustomModelDataComponent() {
        return new SimpleCustomModelDataComponent(customModelData);
    }

    @Override
    public void setCustomModelDataComponent(CustomModelDataComponent component) {
        customModelData = new SimpleCustomModelDataComponent(component);
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public boolean hasEnchant(Enchantment ench) {
        return enchants.containsKey(ench);
    }

    @Override
    public int getEnchantLevel(Enchantment ench) {
        Integer level = enchants.get(ench);
        return level == null ? 0 : level;
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchants);
    }

    /** Adds or replaces; refused past the enchantment's limits unless told to ignore them. */
    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        // A null enchantment throws NullPointerException here, where the server's meta throws
        // IllegalArgumentException.
        Objects.requireNonNull(ench, "Enchantment cannot be null");
        if (!ignoreLevelRestriction && (level < ench.getStartLevel() || level > ench.getMaxLevel()))
            return false;
        Integer old = enchants.put(ench, level);
        return old == null || old != level;
    }

    @Override
    public boolean removeEnchant(Enchantment ench) {
        return enchants.remove(ench) != null;
    }

    @Override
    public void removeEnchantments() {
        enchants.clear();
    }

    @Override
    public boolean hasConflictingEnchant(Enchantment ench) {
        for (Enchantment e : enchants.keySet())
            if (e.conflictsWith(ench))
                return true;
        return false;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        for (ItemFlag f : itemFlags)
            flags.add(f);
    }

    @Override
    public void removeItemFlags(ItemFlag... itemFlags) {
        for (ItemFlag f : itemFlags)
            flags.remove(f);
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
    }

    @Override
    public boolean hasItemFlag(ItemFlag flag) {
        return flags.contains(flag);
    }

    @Override
    public boolean isHideTooltip() {
        return hideTooltip;
    }

    @Override
    public void setHideTooltip(boolean hideTooltip) {
        this.hideTooltip = hideTooltip;
    }

    @Override
    public boolean isUnbreakable() {
        return unbreakable;
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    @Override
    public boolean hasEnchantmentGlintOverride() {
        return glintOverride != null;
    }

    @Override
    public Boolean getEnchantmentGlintOverride() {
        // Gives null when unset, where the server's meta throws IllegalStateException and asks for
        // a hasEnchantmentGlintOverride check first.
        return glintOverride;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        this.glintOverride = override;
    }

    @Override
    public boolean hasMaxStackSize() {
        return maxStackSize != null;
    }

    @Override
    public int getMaxStackSize() {
        if (maxStackSize == null)
            throw new IllegalStateException("We don't have max_stack_size! Check hasMaxStackSize first!");
        return maxStackSize;
    }

    @Override
    public void setMaxStackSize(Integer max) {
        // No range check here, while the server's meta throws IllegalArgumentException unless the
        // size is null or from 1 to 99.
        this.maxStackSize = max;
    }

    @Override
    public boolean hasDamage() {
        return damage > 0;
    }

    @Override
    public int getDamage() {
        return damage;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = Math.max(0, damage);
    }

    @Override
    public boolean hasMaxDamage() {
        return maxDamage != null;
    }

    @Override
    public int getMaxDamage() {
        if (maxDamage == null)
            throw new IllegalStateException("We don't have max_damage! Check hasMaxDamage first!");
        return maxDamage;
    }

    @Override
    public void setMaxDamage(Integer maxDamage) {
        this.maxDamage = maxDamage;
    }

    @Override
    public boolean hasRepairCost() {
        return repairCost > 0;
    }

    @Override
    public int getRepairCost() {
        return repairCost;
    }

    @Override
    public void setRepairCost(int cost) {
        this.repairCost = cost;
    }

    @Override
    public boolean hasAttributeModifiers() {
        return !attributes.isEmpty();
    }

    /** A copy. */
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers() {
        // Gives an empty, changeable copy when there are no modifiers, while the server's meta
        // gives null then and an immutable copy otherwise.
        return LinkedHashMultimap.create(attributes);
    }

    @Override
    public Collection<AttributeModifier> getAttributeModifiers(Attribute attribute) {
        // Gives an empty list for an attribute with no modifiers, where the server's meta gives
        // null; the server's list is also immutable.
        return new ArrayList<>(attributes.get(attribute));
    }

    /** Refused (false) when a modifier with the same key is already on the attribute. */
    @Override
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        // No null checks here, so a null attribute, or a null modifier on an attribute with none
        // yet, gets stored, where the server's meta throws IllegalArgumentException.
        for (AttributeModifier m : attributes.get(attribute))
            if (m.getKey().equals(modifier.getKey()))
                throw new IllegalArgumentException("AttributeModifier already exists with key " + modifier.getKey());
        return attributes.put(attribute, modifier);
    }

    @Override
    public void setAttributeModifiers(Multimap<Attribute, AttributeModifier> attributeModifiers) {
        attributes = attributeModifiers == null ? LinkedHashMultimap.create() : LinkedHashMultimap.create(attributeModifiers);
    }

    @Override
    public boolean removeAttributeModifier(Attribute attribute) {
        return !attributes.removeAll(attribute).isEmpty();
    }

    @Override
    public boolean removeAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        return attributes.remove(attribute, modifier);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** True when nothing is set. */
    public boolean isEmpty() {
        // Any subclass counts as not empty here even with nothing set, since equals demands the
        // same class, while the server's meta has each kind check its own fields.
        return equals(new SimpleItemMeta()) && getClass() == SimpleItemMeta.class;
    }

    /** The kind of data, saved as "meta-type". */
    protected String metaType() {
        return "UNSPECIFIC";
    }

    /** The data as plain values for saving in a configuration. */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("meta-type", metaType());
        serializeInto(map);
        return map;
    }

    /** Adds this kind's values for {@link #serialize()}; subclasses add theirs after calling this. */
    protected void serializeInto(Map<String, Object> map) {
        if (displayName != null)
            map.put("display-name", displayName);
        if (itemName != null)
            map.put("item-name", itemName);
        if (localizedName != null)
            map.put("loc-name", localizedName);
        if (lore != null)
            map.put("lore", new ArrayList<>(lore));
        if (hasCustomModelData())
            map.put("custom-model-data", getCustomModelData());
        if (!enchants.isEmpty())
            map.put("enchants", enchantsToMap(enchants));
        if (!flags.isEmpty()) {
            List<String> f = new ArrayList<>();
            for (ItemFlag flag : flags)
                f.add(flag.name());
            map.put("ItemFlags", f);
        }
        if (unbreakable)
            map.put("Unbreakable", true);
        if (hideTooltip)
            map.put("hide-tool-tip", true);
        if (glintOverride != null)
            map.put("enchantment-glint-override", glintOverride);
        if (maxStackSize != null)
            map.put("max-stack-size", maxStackSize);
        if (damage > 0)
            map.put("Damage", damage);
        if (maxDamage != null)
            map.put("max-damage", maxDamage);
        if (repairCost > 0)
            map.put("repair-cost", repairCost);
        if (!data.isEmpty())
            map.put("PublicBukkitValues", data.toPlainMap());
        if (!attributes.isEmpty()) {
            Map<String, Object> attr = new LinkedHashMap<>();
            for (Attribute a : attributes.keySet()) {
                List<Map<String, Object>> mods = new ArrayList<>();
                for (AttributeModifier m : attributes.get(a)) {
                    Map<String, Object> one = new LinkedHashMap<>();
                    one.put("uuid", m.getUniqueId().toString());
                    one.put("key", m.getKey().toString());
                    one.put("name", m.getName());
                    one.put("amount", m.getAmount());
                    one.put("operation", m.getOperation().name());
                    if (m.getSlot() != null)
                        one.put("slot", m.getSlot().name());
                    mods.add(one);
                }
                attr.put(a.name(), mods);
            }
            map.put("attribute-modifiers", attr);
        }
    }

    /** Reads this kind's values from a saved map; subclasses read theirs after calling this. */
    protected void deserializeFrom(Map<String, Object> map) {
        displayName = map.get("display-name") == null ? null : String.valueOf(map.get("display-name"));
        itemName = map.get("item-name") == null ? null : String.valueOf(map.get("item-name"));
        localizedName = map.get("loc-name") == null ? null : String.valueOf(map.get("loc-name"));
        if (map.get("lore") instanceof List) {
            List<String> l = new ArrayList<>();
            for (Object o : (List<?>) map.get("lore"))
                l.add(String.valueOf(o));
            setLore(l);
        }
        if (map.get("custom-model-data") instanceof Number)
            setCustomModelData(((Number) map.get("custom-model-data")).intValue());
        enchants = enchantsFromMap(map.get("enchants"));
        if (map.get("ItemFlags") instanceof List)
            for (Object o : (List<?>) map.get("ItemFlags"))
                try {
                    flags.add(ItemFlag.valueOf(String.valueOf(o)));
                } catch (IllegalArgumentException e) {
                    // a flag this server does not know
                }
        unbreakable = Boolean.TRUE.equals(map.get("Unbreakable"));
        hideTooltip = Boolean.TRUE.equals(map.get("hide-tool-tip"));
        glintOverride = map.get("enchantment-glint-override") instanceof Boolean ? (Boolean) map.get("enchantment-glint-override") : null;
        maxStackSize = map.get("max-stack-size") instanceof Number ? ((Number) map.get("max-stack-size")).intValue() : null;
        damage = map.get("Damage") instanceof Number ? ((Number) map.get("Damage")).intValue() : 0;
        maxDamage = map.get("max-damage") instanceof Number ? ((Number) map.get("max-damage")).intValue() : null;
        repairCost = map.get("repair-cost") instanceof Number ? ((Number) map.get("repair-cost")).intValue() : 0;
        data = map.get("PublicBukkitValues") instanceof Map ? SimplePersistentDataContainer.fromPlainMap((Map<?, ?>) map.get("PublicBukkitValues"))
            : new SimplePersistentDataContainer();
        attributes = LinkedHashMultimap.create();
        if (map.get("attribute-modifiers") instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) map.get("attribute-modifiers")).entrySet()) {
                Attribute a;
                try {
                    a = Attribute.valueOf(String.valueOf(e.getKey()));
                } catch (IllegalArgumentException ex) {
                    continue;
                }
                if (!(e.getValue() instanceof List))
                    continue;
                for (Object o : (List<?>) e.getValue()) {
                    if (!(o instanceof Map))
                        continue;
                    Map<?, ?> one = (Map<?, ?>) o;
                    double amount = one.get("amount") instanceof Number ? ((Number) one.get("amount")).doubleValue() : 0;
                    AttributeModifier.Operation op = AttributeModifier.Operation.valueOf(String.valueOf(one.get("operation")));
                    AttributeModifier m;
                    if (one.get("uuid") != null) {
                        org.bukkit.inventory.EquipmentSlot slot = one.get("slot") == null ? null : org.bukkit.inventory.EquipmentSlot.valueOf(String.valueOf(one.get("slot")));
                        m = new AttributeModifier(java.util.UUID.fromString(String.valueOf(one.get("uuid"))), String.valueOf(one.get("name")), amount, op, slot);
                    } else
                        m = new AttributeModifier(NamespacedKey.fromString(String.valueOf(one.get("key"))), amount, op);
                    attributes.put(a, m);
                }
            }
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> castMap(Object map) {
        return (Map<String, Object>) map;
    }

    /** Enchantments as key name to level. */
    protected static Map<String, Object> enchantsToMap(Map<Enchantment, Integer> enchants) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<Enchantment, Integer> e : enchants.entrySet())
            result.put(e.getKey().getKey().getKey().toUpperCase(java.util.Locale.ROOT), e.getValue());
        return result;
    }

    /** Reads key names (or old names) to levels; unknown ones are skipped. */
    protected static Map<Enchantment, Integer> enchantsFromMap(Object raw) {
        Map<Enchantment, Integer> result = new LinkedHashMap<>();
        if (raw instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) raw).entrySet()) {
                String name = String.valueOf(e.getKey());
                Enchantment ench = Enchantment.getByKey(NamespacedKey.fromString(name.toLowerCase(java.util.Locale.ROOT)));
                if (ench == null)
                    ench = Enchantment.getByName(name);
                if (ench != null && e.getValue() instanceof Number)
                    result.put(ench, ((Number) e.getValue()).intValue());
            }
        return result;
    }

    /** Reads saved data of any kind (picked by "meta-type"). */
    public static SimpleItemMeta deserialize(Map<String, Object> map) {
        SimpleItemMeta meta;
        switch (String.valueOf(map.get("meta-type"))) {
        case "BOOK":
        case "BOOK_SIGNED":
            meta = new SimpleBookMeta();
            break;
        case "ENCHANTED":
            meta = new SimpleEnchantmentStorageMeta();
            break;
        case "SKULL":
            meta = new SimpleSkullMeta();
            break;
        case "ARMOR":
            meta = new SimpleArmorMeta();
            break;
        case "LEATHER_ARMOR":
            meta = new SimpleLeatherArmorMeta();
            break;
        case "POTION":
            meta = new SimplePotionMeta();
            break;
        case "MAP":
            meta = new SimpleMapMeta();
            break;
        case "BUNDLE":
            meta = new SimpleBundleMeta();
            break;
        // An unknown or missing meta-type falls back to plain data here, where the server's
        // deserializer throws IllegalArgumentException; kinds with no case here, such as banner or
        // firework data, also come back plain with their own fields unread.
        default:
            meta = new SimpleItemMeta();
        }
        meta.deserializeFrom(map);
        return meta;
    }

    @Override
    public String getAsString() {
        // Only the fields appendParts picks show up, so hide tooltip, glint override and max stack
        // size never appear, and the text can differ from the server's, which writes the item's
        // components in the game's own format.
        List<String> parts = new ArrayList<>();
        appendParts(parts);
        return "[" + String.join(",", parts) + "]";
    }

    /** Adds "name=value" texts for {@link #getAsString()}; subclasses add theirs. */
    protected void appendParts(List<String> parts) {
        if (hasDisplayName())
            parts.add("custom_name='" + displayName + "'");
        if (hasItemName())
            parts.add("item_name='" + itemName + "'");
        if (hasLore())
            parts.add("lore=" + lore);
        if (!customModelData.isEmpty())
            parts.add("custom_model_data=" + customModelData);
        if (!enchants.isEmpty()) {
            List<String> e = new ArrayList<>();
            for (Map.Entry<Enchantment, Integer> en : enchants.entrySet())
                e.add("'" + en.getKey().getKey() + "':" + en.getValue());
            parts.add("enchantments={levels:{" + String.join(",", e) + "}}");
        }
        if (unbreakable)
            parts.add("unbreakable={}");
        if (damage > 0)
            parts.add("damage=" + damage);
        if (maxDamage != null)
            parts.add("max_damage=" + maxDamage);
        if (repairCost > 0)
            parts.add("repair_cost=" + repairCost);
        if (!flags.isEmpty())
            parts.add("hidden=" + flags);
        if (!data.isEmpty()) {
            List<String> d = new ArrayList<>();
            for (Map.Entry<?, Object> en : data.getRaw().entrySet())
                d.add("'" + en.getKey() + "':" + en.getValue());
            parts.add("custom_data={PublicBukkitValues:{" + String.join(",", d) + "}}");
        }
    }

    @Override
    public SimpleItemMeta clone() {
        try {
            SimpleItemMeta c = (SimpleItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.enchants = new LinkedHashMap<>(enchants);
            c.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            c.data = data.copy();
            c.attributes = LinkedHashMultimap.create(attributes);
            c.customModelData = new SimpleCustomModelDataComponent(customModelData);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass())
            return false;
        SimpleItemMeta m = (SimpleItemMeta) o;
        return Objects.equals(displayName, m.displayName) && Objects.equals(itemName, m.itemName) && Objects.equals(localizedName, m.localizedName)
            && Objects.equals(lore, m.lore) && Objects.equals(customModelData, m.customModelData) && enchants.equals(m.enchants)
            && flags.equals(m.flags) && unbreakable == m.unbreakable && hideTooltip == m.hideTooltip && Objects.equals(glintOverride, m.glintOverride)
            && Objects.equals(maxStackSize, m.maxStackSize) && damage == m.damage && Objects.equals(maxDamage, m.maxDamage)
            && repairCost == m.repairCost && data.equals(m.data) && attributes.equals(m.attributes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, itemName, localizedName, lore, customModelData, enchants, flags, unbreakable, hideTooltip, glintOverride,
            maxStackSize, damage, maxDamage, repairCost, data, attributes);
    }

    @Override
    public String toString() {
        return "ITEM_META:" + getAsString();
    }
}
