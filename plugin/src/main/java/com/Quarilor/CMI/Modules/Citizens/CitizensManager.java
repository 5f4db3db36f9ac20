package com.Quarilor.CMI.Modules.Citizens;

import java.util.UUID;

import org.bukkit.entity.Entity;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Modules.Hooks.CMIHookType;

/**
 * Asks the Citizens plug-in (looked up by name, reached through its registry by reflection) for the
 * NPC behind an entity. Without that plug-in, or for an entity that is no NPC, answers null.
 */
public class CitizensManager {

    private final CMI plugin;

    public CitizensManager(CMI plugin) {
	this.plugin = plugin;
    }

    /** The NPC's id, or null. */
    public Integer getEntityId(Entity entity) {
	Object id = callOnNPC(entity, "getId");
	return id instanceof Integer ? (Integer) id : null;
    }

    /** The NPC's own UUID (it stays when the NPC respawns as a new entity), or null. */
    public UUID getEntityUUID(Entity entity) {
	Object id = callOnNPC(entity, "getUniqueId");
	return id instanceof UUID ? (UUID) id : null;
    }

    private Object callOnNPC(Entity entity, String method) {
	if (entity == null || !CMIHookType.Citizens.isEnabled())
	    return null;
	try {
	    ClassLoader loader = plugin.getServer().getPluginManager().getPlugin("Citizens").getClass().getClassLoader();
	    Object registry = Class.forName("net.citizensnpcs.api.CitizensAPI", true, loader).getMethod("getNPCRegistry").invoke(null);
	    Object npc = registry.getClass().getMethod("getNPC", Entity.class).invoke(registry, entity);
	    return npc == null ? null : npc.getClass().getMethod(method).invoke(npc);
	} catch (Throwable e) {
	    return null;
	}
    }
}
