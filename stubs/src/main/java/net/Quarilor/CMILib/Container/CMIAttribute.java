// Replacement of the maker's library: entity attributes by the library's own names.
package net.Quarilor.CMILib.Container;

import org.bukkit.attribute.Attributable;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;

public enum CMIAttribute {
    SCALE(Attribute.GENERIC_SCALE),
    MAX_HEALTH(Attribute.GENERIC_MAX_HEALTH),
    MOVEMENT_SPEED(Attribute.GENERIC_MOVEMENT_SPEED);

    private final Attribute attribute;

    CMIAttribute(Attribute attribute) {
	this.attribute = attribute;
    }

    public Attribute getAttribute() {
	return attribute;
    }

    private AttributeInstance instance(Entity entity) {
	if (!(entity instanceof Attributable))
	    return null;
	return ((Attributable) entity).getAttribute(attribute);
    }

    /** The entity's current value (modifiers included); 0 when it has no such attribute. */
    public double getValue(Entity entity) {
	AttributeInstance a = instance(entity);
	return a == null ? 0D : a.getValue();
    }

    /** The entity's base value (modifiers left out); 0 when it has no such attribute. */
    public double getBaseValue(Entity entity) {
	AttributeInstance a = instance(entity);
	return a == null ? 0D : a.getBaseValue();
    }

    /** Sets the base value; does nothing when the entity has no such attribute. */
    public void setBaseValue(Entity entity, double value) {
	AttributeInstance a = instance(entity);
	if (a != null)
	    a.setBaseValue(value);
    }
}
