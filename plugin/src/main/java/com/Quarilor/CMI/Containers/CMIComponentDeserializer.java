/*
 * Turns an Adventure Component into a legacy string with section-sign color codes, using the
 * library's legacySection serializer.
 */
package com.Quarilor.CMI.Containers;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.jetbrains.annotations.NotNull;

public class CMIComponentDeserializer {

    public static String serialize(@NotNull final Component component) {
        return LegacyComponentSerializer.legacySection().serialize(component);
    }

}
