// Stand-in for the game server API (org.bukkit.attribute): something with attributes.
package org.bukkit.attribute;

public interface Attributable {
    /** The instance, or null when this holder does not have the attribute. */
    AttributeInstance getAttribute(Attribute attribute);
}
