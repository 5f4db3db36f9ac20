// Replacement of the maker's library: teleports an entity on the thread that owns it, telling the outcome later.
package net.Quarilor.CMILib.Version.Teleporters;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

/**
 * Teleports entities on the main thread (at once when already on it); the future tells whether
 * the teleport went through.
 */
public class CMITeleporter {

    public static CompletableFuture<Boolean> teleportAsync(Entity entity, Location loc) {
	CompletableFuture<Boolean> result = new CompletableFuture<>();
	if (entity == null || loc == null) {
	    result.complete(false);
	    return result;
	}
	if (Bukkit.isPrimaryThread())
	    result.complete(entity.teleport(loc));
	else
	    CMIScheduler.runTask(CMILib.getInstance().getPlugin(), () -> result.complete(entity.teleport(loc)));
	return result;
    }
}
