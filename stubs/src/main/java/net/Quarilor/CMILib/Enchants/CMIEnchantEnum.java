// Replacement of the maker's library: enchantments by their current names.
package net.Quarilor.CMILib.Enchants;

import org.bukkit.enchantments.Enchantment;

public enum CMIEnchantEnum {
    POWER(Enchantment.POWER);

    private final Enchantment enchantment;

    CMIEnchantEnum(Enchantment enchantment) {
        this.enchantment = enchantment;
    }

    public Enchantment getEnchantment() {
        return enchantment;
    }
}
