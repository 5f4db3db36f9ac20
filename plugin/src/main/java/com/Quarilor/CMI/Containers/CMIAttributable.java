/*
 * Reads and writes an entity's attribute through Bukkit's Attributable interface. On server
 * versions up to v1_9_R1, on non-attributable entities or on missing attribute instances, reads
 * return 0 and writes do nothing.
 */
package com.Quarilor.CMI.Containers;

import net.Quarilor.CMILib.Container.CMIAttribute;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.attribute.Attributable;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;

public class CMIAttributable {
    public static double getValue(Entity entity, CMIAttribute attribute) {
        // Version gate comes first, before any attribute API call.
        if (Version.isCurrentEqualOrLower(Version.v1_9_R1))
            return 0;
        if (!(entity instanceof Attributable))
            return 0;
        AttributeInstance att = ((Attributable) entity).getAttribute(attribute.getAttribute());
        return att == null ? 0 : att.getValue();
    }

    public static void setValue(Entity entity, CMIAttribute attribute, double max) {
        if (Version.isCurrentEqualOrLower(Version.v1_9_R1))
            return;
        if (!(entity instanceof Attributable))
            return;
        AttributeInstance att = ((Attributable) entity).getAttribute(attribute.getAttribute());
        if (att == null)
            return;
        // This sets the base value, while getValue reports the value after modifiers, so a later
        // read may differ from max.
        att.setBaseValue(max);
    }
}
