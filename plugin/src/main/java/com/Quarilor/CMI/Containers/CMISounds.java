/*
 * Once, at class load, maps each Bukkit Sound constant to a normalized name and keeps a lowercase
 * name list, which callers receive as copies.
 */
package com.Quarilor.CMI.Containers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

import net.Quarilor.CMILib.Messages.CMIMessages;

import org.bukkit.Sound;

public class CMISounds {

    /**
     * Keys are lowercase with underscores stripped, so BLOCK_STONE_BREAK is stored as
     * blockstonebreak.
     */
    private static HashMap<String, Sound> soundsByname = new HashMap<String, Sound>();
    private static List<String> soundNames = new ArrayList<String>();

    @Nonnull
    public static List<String> getSoundNames() {
        // Returns a copy so callers cannot change the shared list.
        return new ArrayList<String>(soundNames);
    }

    static {
        // A reflection failure is printed and can leave both collections empty or partly filled.
        try {
            Class<?> materialClass = Class.forName("org.bukkit.Sound");
            for (Object biome : (Object[]) materialClass.getMethod("values").invoke(materialClass)) {
                if (biome == null)
                    continue;
                String id = biome.toString();
                try {
                    soundsByname.put(id.toLowerCase().replace("_", ""), (Sound) biome);
                    // Keeps underscores, e.g. block_stone_break.
                    soundNames.add(id.toLowerCase());
                } catch (Exception x) {
                    CMIMessages.consoleMessage("&4Failed to recognize biome by (" + id + ") name. Skipping.");
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    
}
