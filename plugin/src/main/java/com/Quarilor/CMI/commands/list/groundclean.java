/*
 * Removes dropped items and other loose entities from one world or from every world, and flags
 * choose which optional kinds of entity are swept too. perform parses the flags into a set of
 * inclusion types and schedules one task per world through CMIScheduler. Each task removes
 * matching entities and counts them per removed type in one shared map. When every world's future
 * has completed, the counts become localized lines under the keys registered in getExtra, which go
 * to the sender and can also be broadcast. isUsefull decides which items stay unless +ci is given.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Item;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Trident;
import org.bukkit.inventory.ItemStack;

public class groundclean implements Cmd {

    private enum inclusionType {
	Boat, Minecart, Armor, Shulker, Tnt, Named, Falling, All
    }

    /**
     * Keys of the per-run removal counter; a type missing from the map means nothing of that kind
     * was removed, and its report line is left out.
     */
    private enum removedTypes {
	Items, Arrows, Orbs, Falling, Projectile, Tnt, Boat, Minecart
    }

    /**
     * Returns true for items the sweep keeps unless +ci is given: tools, weapons, armor, shulker
     * boxes when inclShulker is true, and any material in the configured ground-clean whitelist; a
     * null item gives false.
     */
    public static final boolean isUsefull(ItemStack item, boolean inclShulker) {

	if (item == null)
	    return false;

	CMIMaterial mat = CMIMaterial.get(item);

	if (mat.isTool())
	    return true;
	if (mat.isWeapon())
	    return true;
	if (mat.isArmor())
	    return true;
	// perform passes the negation of +sh here, so shulker boxes count as useful, and stay on the
	// ground, only when +sh is absent.
	if (mat.isShulkerBox() && inclShulker)
	    return true;
	if (CMI.getInstance().getConfigManager().getGroundCleanWhiteList().contains(item.getType()))
	    return true;
	return false;
    }

    @Override
    public void getExtra(ConfigReader c) {
	c.get("removed", "{gcp}Removed -[list]");
	c.get("items", " {gcp}Items: {gcs}[items]");
	c.get("arrows", " {gcp}Arrows: {gcs}[arrows]");
	c.get("exporbs", " {gcp}ExpOrbs: {gcs}[exporbs]");
	c.get("blocks", " {gcp}FallingBlocks: {gcs}[blocks]");
	c.get("projectiles", " {gcp}Projectiles: {gcs}[projectiles]");
	c.get("tnt", " {gcp}PrimedTnt: {gcs}[tnt]");
	c.get("boat", " {gcp}Boats: {gcs}[boat]");
	c.get("minecart", " {gcp}Minecarts: {gcs}[minecart]");

	c.get("nothing", "{gcp}Nothing to remove.");
    }

    @Override
    @CAnnotation(info = "Clears server from unnecessary items", args = "(+cb) (+cm) (+ci) (+b) (+sh) (+tnt) (+all) (+fl) (+named) (-w:[worldName]) (-s)", multiTab = "+cb +cm +ci +b +sh +tnt +fl +named -w:", explanation = {
	    "+cm will include minecarts into cleaning", "+cb will include boats into cleaning", "+sh will include shulker box into cleaning",
	    "+ci defines if you want to include weapons and armors", "+tnt defines if you want to include primed tnt",
	    "+named removes items with custom name or lore", "+b broadcasts clear message to everyone" }, regVar = -66, consoleVar = -66, alias = true, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	// Counts per removed type; the per-world tasks fill it, and it is read only after all of them
	// complete.
	HashMap<removedTypes, Integer> removed = new HashMap<>();

	Set<inclusionType> inclusions = new HashSet<>();

	inclusionType t;

	boolean broadCast = false;
	boolean silent = false;
	// Stays null unless -w: names a world that the util manager resolves; null means every world
	// from Bukkit.getWorlds() is swept.
	World world = null;

	for (String one : args) {

	    // -s suppresses every message, the broadcast included, but not the removal itself.
	    if (one.equalsIgnoreCase("-s")) {
		silent = true;
		continue;
	    }

	    if (one.equalsIgnoreCase("+all")) {
		t = inclusionType.All;
		inclusions.add(t);
	    } else if (one.equalsIgnoreCase("+cb")) {
		t = inclusionType.Boat;
		inclusions.add(t);
	    } else if (one.equalsIgnoreCase("+cm")) {
		t = inclusionType.Minecart;
		inclusions.add(t);
	    } else if (one.equalsIgnoreCase("+ci")) {
		t = inclusionType.Armor;
		inclusions.add(t);
	    } else if (one.equalsIgnoreCase("+tnt")) {
		t = inclusionType.Tnt;
		inclusions.add(t);
	    } else if (one.equalsIgnoreCase("+sh")) {
		t = inclusionType.Shulker;
		inclusions.add(t);
	    } else if (one.equalsIgnoreCase("+b")) {
		broadCast = true;
	    } else if (one.equalsIgnoreCase("+fl")) {
		t = inclusionType.Falling;
		inclusions.add(t);
	    } else if (one.equalsIgnoreCase("+named") || one.equalsIgnoreCase("+nm")) {
		t = inclusionType.Named;
		inclusions.add(t);
	    } else if (one.startsWith("-w:")) {
		world = plugin.getUtilManager().getWorld(one.substring("-w:".length(), one.length()));
	    }
	}

	// broadCast and silent are reassigned in the loop, so they aren't effectively final and the
	// lambda below can't capture them; these copies can be captured.
	boolean bc = broadCast;
	boolean sl = silent;

	// +all adds every inclusion type, so it acts like +cb +cm +ci +sh +tnt +fl +named given
	// together.
	if (inclusions.contains(inclusionType.All)) {
	    inclusions.addAll(Arrays.asList(inclusionType.values()));
	}

	List<World> worldsList = new ArrayList<>();

	if (world == null)
	    worldsList.addAll(Bukkit.getWorlds());
	else
	    worldsList.add(world);

	Set<CompletableFuture<Void>> futures = new HashSet<>();

	for (World cw : worldsList) {
	    // The task is scheduled at the world's origin so the scheduler has a location, but it
	    // still walks every entity of the whole world.
	    futures.add(CMIScheduler.runAtLocation(plugin, new Location(cw, 0, 0, 0), () -> {
		for (Entity one : cw.getEntities()) {

		    // Entity types in the configured entity whitelist are never touched, whatever flags
		    // are given.
		    if (plugin.getConfigManager().getGroundCleanEntityWhiteList().contains(one.getType()))
			continue;

		    if (one instanceof Item) {

			// Items whose entity custom name is ShopItem, compared case-insensitively, are always
			// left in place.
			if (one.getCustomName() != null && one.getCustomName().equalsIgnoreCase("ShopItem"))
			    continue;

			ItemStack item = ((Item) one).getItemStack();

			// Without +named, an item whose meta has a non-empty display name or a non-empty lore
			// is kept.
			if (!inclusions.contains(inclusionType.Named)
			    && (item.getItemMeta() != null && ((item.getItemMeta().getDisplayName() != null && !item.getItemMeta().getDisplayName().isEmpty())
				|| ((item.getItemMeta().getLore() != null && !item.getItemMeta().getLore().isEmpty()))))) {
			    continue;
			}

			// Without +ci, items that isUsefull accepts are kept; with +ci isUsefull isn't
			// consulted, so the shulker and whitelist exemptions don't apply either.
			if (!inclusions.contains(inclusionType.Armor) && isUsefull(((Item) one).getItemStack(), !inclusions.contains(inclusionType.Shulker))) {
			    continue;
			}

			// compute starts a missing count at 1 and increments it otherwise, so three removed
			// items leave Items mapped to 3.
			removed.compute(removedTypes.Items, (k, v) -> v == null ? 1 : v + 1);
		    } else if (one instanceof Arrow) {
			// From 1.13 on, tridents are kept unless +ci is given.
			if (Version.isCurrentEqualOrHigher(Version.v1_13_R1) && (!inclusions.contains(inclusionType.Armor) && one instanceof Trident))
			    continue;
			removed.compute(removedTypes.Arrows, (k, v) -> v == null ? 1 : v + 1);
		    } else if (one instanceof ExperienceOrb) {
			removed.compute(removedTypes.Orbs, (k, v) -> v == null ? 1 : v + 1);
		    } else if (one instanceof FallingBlock) {
			if (!inclusions.contains(inclusionType.Falling))
			    continue;
			removed.compute(removedTypes.Falling, (k, v) -> v == null ? 1 : v + 1);
		    } else if (one instanceof Projectile) {
			// Fishing hooks are never removed, and tridents follow the same +ci rule as in the
			// arrow branch.
			if (one instanceof FishHook || (Version.isCurrentEqualOrHigher(Version.v1_13_R1) && (!inclusions.contains(inclusionType.Armor) && one instanceof Trident)))
			    continue;
			removed.compute(removedTypes.Projectile, (k, v) -> v == null ? 1 : v + 1);
		    } else if (one instanceof TNTPrimed) {
			if (!inclusions.contains(inclusionType.Tnt))
			    continue;
			removed.compute(removedTypes.Tnt, (k, v) -> v == null ? 1 : v + 1);
		    } else if (inclusions.contains(inclusionType.Boat) && (one instanceof Boat)) {
			removed.compute(removedTypes.Boat, (k, v) -> v == null ? 1 : v + 1);
		    } else if (inclusions.contains(inclusionType.Minecart) && (one instanceof Minecart)) {
			removed.compute(removedTypes.Minecart, (k, v) -> v == null ? 1 : v + 1);
		    } else
			continue;

		    // Only branches that counted the entity reach this line, so the totals match what was
		    // removed.
		    one.remove();
		}
	    }));

	}

	// The report is built only after every world task finishes; perform has already returned true
	// by then, so the messages arrive after the command returns.
	CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenApply(x -> {
	    // Lines are appended in a fixed order, items, arrows, orbs, falling blocks, projectiles,
	    // tnt, boats, minecarts, and only for types with a count.
	    String list = "";
	    if (removed.get(removedTypes.Items) != null)
		list += CMILC.getIM(this, "items", "[items]", removed.get(removedTypes.Items));

	    if (removed.get(removedTypes.Arrows) != null) {
		list += CMILC.getIM(this, "arrows", "[arrows]", removed.get(removedTypes.Arrows));
	    }

	    if (removed.get(removedTypes.Orbs) != null) {
		list += CMILC.getIM(this, "exporbs", "[exporbs]", removed.get(removedTypes.Orbs));
	    }

	    if (removed.get(removedTypes.Falling) != null) {
		list += CMILC.getIM(this, "blocks", "[blocks]", removed.get(removedTypes.Falling));
	    }

	    if (removed.get(removedTypes.Projectile) != null) {
		list += CMILC.getIM(this, "projectiles", "[projectiles]", removed.get(removedTypes.Projectile));
	    }

	    if (removed.get(removedTypes.Tnt) != null) {
		list += CMILC.getIM(this, "tnt", "[tnt]", removed.get(removedTypes.Tnt));
	    }

	    if (removed.get(removedTypes.Boat) != null) {
		list += CMILC.getIM(this, "boat", "[boat]", removed.get(removedTypes.Boat));
	    }

	    if (removed.get(removedTypes.Minecart) != null) {
		list += CMILC.getIM(this, "minecart", "[minecart]", removed.get(removedTypes.Minecart));
	    }

	    if (!sl) {
		// An empty list means nothing was removed in any world, so the nothing message is sent
		// instead.
		if (!list.isEmpty()) {
		    CMILC.info(this, sender, "removed", "[list]", list);
		    // The broadcast reuses the removed message with the same list, and happens only when
		    // something was removed.
		    if (bc)
			CMILC.broadcastMessage(sender, CMILC.getIM(this, "removed", "[list]", list), false);
		} else {
		    CMILC.info(this, sender, "nothing");
		}
	    }

	    return null;
	});

	return true;
    }


}
