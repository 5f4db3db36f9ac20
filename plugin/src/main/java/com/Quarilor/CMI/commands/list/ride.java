/*
 * Lets a player mount the living entity they are looking at, or, with "list", shows which entity
 * types their permissions allow them to ride. perform runs its checks in a fixed order: permission
 * for the entity type or "*", two clear blocks above the entity, a teleport event that listeners
 * can cancel, and any existing passenger (a leftover helper slime is removed first). For player
 * targets it also checks their rideMe option. On 1.13 and later, riding a player stacks an
 * invisible slime between the two; otherwise the rider is added directly. The pairing is then
 * registered with the animation manager, and both sides get a message.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.PlayerOptions.PlayerOption;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Entities.CMIEntityType;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class ride implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	// Registers the default locale text for each key that perform later sends through CMILC.info,
	// so the keys here must match the ones used there.
	cfg.get("riding", "{gcp}You are riding {gcs}[entityName]");
	cfg.get("cantRide", "{gcw}You cant ride ({gcs}[entityName]{gcq}) entity");
	cfg.get("someOneElse", "&cSome one is already riding this entity");
	cfg.get("ridingYou", "{gcs}[playerDisplayName] {gcp}is riding you, do {gcs}/shakeitoff {gcp}to get them off");
	cfg.get("canRide", "{gcp}Can ride: {gcs}[list]");
    }

    @Override
    @CAnnotation(priority = 47, info = "Ride target entity", args = "list", multiTab = "list", explanation = " cmi.command.ride.[entityType] - to have access in riding entity", regVar = {
	0, 1 }, consoleVar = 666, others = false)
    public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {
	Player p = (Player) sender;

	Entity entity = plugin.getUtilManager().getTargetEntity(p, false, false);

	if (args.length > 0 && args[0].equalsIgnoreCase("list")) {
	    StringBuilder sb = new StringBuilder();

	    int i = 0;
	    // Holding the "*" variant skips the per-type loop and shows the localized "any" text
	    // instead of listing every type.
	    if (PermissionsManager.CMIPerm.command_ride_$1.hasPermission(sender, new String[] { "*" }))
		sb.append(CMILC.info_Any.getLocale());
	    else
		for (EntityType ent : EntityType.values()) {
		    if (!PermissionsManager.CMIPerm.command_ride_$1.hasPermission(sender, new String[] { ent.name() }))
			continue;
		    // The first name gets a "&7" prefix and later names a separator. The colour code
		    // appended after each name colours the separator and the next name, so names
		    // alternate: i=0 appends "&f" (second name white), i=1 appends "&7" (third grey).
		    if (!sb.toString().isEmpty())
			sb.append(LC.info_ListSpliter.getLocale());
		    else
			sb.append("&7");
		    sb.append(CMIEntityType.get(ent).getTranslatedName());
		    if (i % 2 == 0)
			sb.append("&f");
		    else
			sb.append("&7");
		    i++;
		}
	    CMILC.info(this, sender, "canRide", "[list]", sb.toString());
	    return true;
	}

	if (entity instanceof LivingEntity) {
	    // Either the exact type permission or the wildcard allows riding; the refusal shows the
	    // lowercased enum name.
	    if (!PermissionsManager.CMIPerm.command_ride_$1.hasPermission(sender, new String[] { entity.getType().name() }) && !PermissionsManager.CMIPerm.command_ride_$1.hasPermission(sender, new String[] { "*" })) {
		CMILC.info(this, sender, "cantRide", "[entityName]", entity.getType().name().toLowerCase());
		return null;
	    }
	} else {
	    // Reached when nothing is targeted or the target is not a LivingEntity.
	    LC.info_lookAtEntity.sendMessage(sender);
	    return null;
	}

	// The blocks two and three above the entity's feet must both count as empty to the teleport
	// handler, leaving room for the rider's body.
	if (!plugin.getTeleportHandler().isEmpty(CMIMaterial.get(entity.getLocation().clone().add(0, 2, 0).getBlock()), true) || !plugin.getTeleportHandler().isEmpty(CMIMaterial.get(entity.getLocation().clone().add(0, 3, 0).getBlock()), true)) {
	    LC.info_noSpace.sendMessage(sender);
	    return null;
	}

	// Mounting is announced as a COMMAND teleport from the rider to the entity so other plugins
	// can veto it; a cancel returns false rather than null.
	PlayerTeleportEvent event = new PlayerTeleportEvent(p, p.getLocation(), entity.getLocation(), PlayerTeleportEvent.TeleportCause.COMMAND);
	Bukkit.getServer().getPluginManager().callEvent(event);
	if (event.isCancelled())
	    return false;

	// A Slime passenger is treated as the helper from an earlier ride when the ridden entity has
	// the CMIFakeSlime metadata or the slime carries that custom name. It is detached and deleted
	// so the entity counts as free below.
	if (entity.getPassenger() instanceof Slime && (entity.hasMetadata("CMIFakeSlime") || (entity.getPassenger().getCustomName() != null && entity.getPassenger().getCustomName().equalsIgnoreCase("CMIFakeSlime")))) {
	    Entity passenger = entity.getPassenger();
	    entity.removePassenger(passenger);
	    passenger.remove();
	}

	// Any other passenger blocks the ride.
	if (entity.getPassenger() != null) {
	    CMILC.info(this, sender, "someOneElse", "[entityName]", entity.getType().name().toLowerCase());
	    return null;
	}

	// From 1.13 a ridden player must have the rideMe option on, and a missing user record refuses.
	// Below 1.13 player targets skip this and are mounted directly.
	if (entity instanceof Player && Version.isCurrentEqualOrHigher(Version.v1_13_R1)) {
	    CMIUser u = CMIUser.getUser((Player) entity);
	    if (u == null || !u.getOptionState(PlayerOption.rideMe)) {
		CMILC.info(this, sender, "cantRide", "[entityName]", entity.getType().name().toLowerCase());
		return null;
	    }
	    // The helper slime is spawned 20 blocks under the entity and moved only by being mounted.
	    // Its name and metadata let the passenger check above recognise and delete it next time.
	    // 1728000 no-damage ticks is 86400 seconds, or 24 hours at 20 ticks per second.
	    try {
		// Invisible helper slime placed between the ridden player and the rider
		Slime slime = entity.getWorld().spawn(entity.getLocation().clone().add(0, -20, 0), Slime.class);

		slime.setAI(false);
		slime.setSize(1);
		slime.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 10000, 1));
		if (Version.isCurrentEqualOrHigher(Version.v1_16_R1))
		    slime.setInvisible(true);
		slime.setCustomName("CMIFakeSlime");
		slime.setInvulnerable(true);
		slime.setRemoveWhenFarAway(true);
		// A metadata failure is ignored because the custom name alone still marks the slime.
		try {
		    slime.setMetadata("CMIFakeSlime", new FixedMetadataValue(plugin, true));
		} catch (Throwable t) {
		}
		slime.setNoDamageTicks(1728000);
		// A slime that died on spawn is bypassed and the rider mounts the entity directly. Before
		// 1.11 the single-passenger setPassenger is used; later versions use addPassenger and also
		// put the rider in the swimming state.
		if (!slime.isDead())
		    if (Version.isCurrentLower(Version.v1_11_R1)) {
			entity.setPassenger(slime);
			slime.setPassenger(p);
		    } else {
			entity.addPassenger(slime);
			slime.addPassenger(p);
			p.setSwimming(true);
		    }
		else
		    if (Version.isCurrentLower(Version.v1_11_R1)) {
			entity.setPassenger(p);
		    } else {
			entity.addPassenger(p);
		    }
	    } catch (Throwable t1) {
		// Any failure while building the helper falls back to a direct mount, so the ride still
		// happens.
		t1.printStackTrace();
		if (Version.isCurrentLower(Version.v1_11_R1)) {
		    entity.setPassenger(p);
		} else {
		    entity.addPassenger(p);
		}
	    }
	} else {
	    if (Version.isCurrentLower(Version.v1_11_R1)) {
		entity.setPassenger(p);
	    } else {
		entity.addPassenger(p);
	    }
	}

	plugin.getAnimationManager().addRiding(p, entity);

	// The custom name is preferred. Non-player names get their first letter capitalised, and
	// underscores become spaces, e.g. "zombie_villager" becomes "Zombie villager".
	String targetName = entity.getCustomName();

	if (targetName == null)
	    targetName = entity.getName();
	if (!(entity instanceof Player))
	    targetName = targetName.substring(0, 1).toUpperCase() + targetName.substring(1, targetName.length());

	targetName = targetName.replace("_", " ");

	CMILC.info(this, sender, "riding", "[entityName]", targetName);

	// The ridden player is told who is on them and how to remove them; the Snd holds the rider as
	// sender and target and the ridden player as source for placeholder filling.
	if (entity instanceof Player) {
	    Snd playerSnd = new Snd();
	    playerSnd.setTarget(sender);
	    playerSnd.setSender(sender);
	    playerSnd.setSource((Player) entity);
	    CMILC.info(this, (Player) entity, "ridingYou", playerSnd);
	}

	return true;
    }

}
