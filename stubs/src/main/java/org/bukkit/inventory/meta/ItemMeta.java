// Stand-in for the game server API (org.bukkit.inventory.meta): the extra data of an item stack.
package org.bukkit.inventory.meta;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Multimap;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, PersistentDataHolder {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasItemName();

    String getItemName();

    void setItemName(String name);

    boolean hasLocalizedName();

    String getLocalizedName();

    void setLocalizedName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    boolean hasCustomModelData();

    int getCustomModelData();

    void setCustomModelData(Integer data);

    boolean hasEnchants();

    boolean hasEnchant(Enchantment ench);

    int getEnchantLevel(Enchantment ench);

    Map<Enchantment, Integer> getEnchants();

    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);

    boolean removeEnchant(Enchantment ench);

    void removeEnchantments();

    boolean hasConflictingEnchant(Enchantment ench);

    void addItemFlags(ItemFlag... itemFlags);

    void removeItemFlags(ItemFlag... itemFlags);

    Set<ItemFlag> getItemFlags();

    boolean hasItemFlag(ItemFlag flag);

    boolean isHideTooltip();

    void setHideTooltip(boolean hideTooltip);

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);

    boolean hasEnchantmentGlintOverride();

    Boolean getEnchantmentGlintOverride();

    void setEnchantmentGlintOverride(Boolean override);

    boolean hasMaxStackSize();

    int getMaxStackSize();

    void setMaxStackSize(Integer max);

    /** The data as text, as the game's item command shows it. */
    String getAsString();

    ItemMeta clone();
    boolean hasCustomModelDataComponent();

    CustomModelDataComponent getCustomModelDataComponent();

    void setCustomModelDataComponent(CustomModelDataComponent component);

    boolean hasAttributeModifiers();

    Multimap<Attribute, AttributeModifier> getAttributeModifiers();

    Collection<AttributeModifier> getAttributeModifiers(Attribute attribute);

    boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier);

    void setAttributeModifiers(Multimap<Attribute, AttributeModifier> attributeModifiers);

    boolean removeAttributeModifier(Attribute attribute);

    boolean removeAttributeModifier(Attribute attribute, AttributeModifier modifier);

}
