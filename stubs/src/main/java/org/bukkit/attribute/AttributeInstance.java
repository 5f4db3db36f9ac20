// Stand-in for the game server API (org.bukkit.attribute): one attribute of one holder.
package org.bukkit.attribute;

import java.util.Collection;

public interface AttributeInstance {
    Attribute getAttribute();

    double getBaseValue();

    void setBaseValue(double value);

    Collection<AttributeModifier> getModifiers();

    void addModifier(AttributeModifier modifier);

    void removeModifier(AttributeModifier modifier);

    /** Base value with all modifiers applied. */
    double getValue();

    double getDefaultValue();
}
