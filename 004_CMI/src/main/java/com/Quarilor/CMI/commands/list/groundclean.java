/*
 * Implements a ground-clean command that removes loose entities from one world or from every world
 * and reports what it removed. perform reads flag arguments into 0/1 switches and picks the worlds
 * to scan. It then walks each world's entities and sorts each one into a counted category,
 * removing it only when a category matches and no keep rule applies. isUsefull decides which
 * dropped items count as valuable enough to keep. The message keys registered in getExtra are then
 * filled with the nonzero counts to build the report.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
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

    /**
     * Returns true for tools, weapons, armor and whitelisted materials, and for shulker boxes only
     * when the flag is set; null gives false. perform passes shulkers == 0 as the flag, so shulker
     * boxes are kept unless +sh was given.
     */
    public final static boolean isUsefull(ItemStack item, boolean shulkerbox) {

	if (item == null)
	    return false;

	CMIMaterial mat = CMIMaterial.get(item);

	if (mat.isTool())
	    return true;
	if (mat.isWeapon())
	    return true;
	if (mat.isArmor())
	    return true;
	if (mat.isShulkerBox() && shulkerbox)
	    return true;

	if (CMI.getInstance().getConfigManager().getGroundCleanWhiteList().contains(item.getType()))
	    return true;

	return false;
    }

    @Override
    public void getExtra(ConfigReader c) {

	c.get("removed", "&eRemoved -[list]");
	c.get("items", " &eItems: &6[items]");
	c.get("arrows", " &eArrows: &6[arrows]");
	c.get("exporbs", " &eExpOrbs: &6[exporbs]");
	c.get("blocks", " &eFallingBlocks: &6[blocks]");
	c.get("projectiles", " &eProjectiles: &6[projectiles]");
	c.get("tnt", " &ePrimedTnt: &6[tnt]");
	c.get("boat", " &eBoats: &6[boat]");
	c.get("minecart", " &eMinecarts: &6[minecart]");

	c.get("nothing", "&eNothing to remove.");
    }

    @Override
    @CAnnotation(info = "&eClears server from unnecessary items", args = "(+cb) (+cm) (+ci) (+b) (+sh) (+tnt) (+all) (+fl) (+named) (-w:[worldName]) (-s)", multiTab = "+cb +cm +ci +b +sh +tnt +fl +named -w:", explanation = {"+cm will include minecarts into cleaning", "+cb will include boats into cleaning",
	"+sh will include shulker box into cleaning", "+ci defines if you want to include weapons and armors", "+tnt defines if you want to include primed tnt", "+named removes items with custom name or lore",
	"+b broadcasts clear message to everyone" }, regVar = -66, consoleVar = -66, alias = true, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	// Removal counts per category, used only to build the report.
	int itemsCount = 0;
	int arrowsCount = 0;
	int expOrbCount = 0;
	int fallingBlocksCount = 0;
	int projectileCount = 0;
	int primedTntCount = 0;
	int boatCount = 0;
	int minecartCount = 0;

	// Switches from the arguments: 0 means off, 1 means on.
	int boats = 0;
	int minecarts = 0;
	int items = 0;
	int tnt = 0;
	int shulkers = 0;
	int broadcast = 0;
	int all = 0;
	int includeNamed = 0;
	int fl = 0;
	int nSilent = 0;

	World w = null;

	// Unknown arguments are ignored; if several -w: arguments appear, the last one wins.
	for (String arg : args) {
	    if (arg.equalsIgnoreCase("-s"))
		nSilent = 1;
	    else if (arg.equalsIgnoreCase("+all"))
		all = 1;
	    else if (arg.equalsIgnoreCase("+cb"))
		boats = 1;
	    else if (arg.equalsIgnoreCase("+cm"))
		minecarts = 1;
	    else if (arg.equalsIgnoreCase("+ci"))
		items = 1;
	    else if (arg.equalsIgnoreCase("+tnt"))
		tnt = 1;
	    else if (arg.equalsIgnoreCase("+sh"))
		shulkers = 1;
	    else if (arg.equalsIgnoreCase("+b"))
		broadcast = 1;
	    else if (arg.equalsIgnoreCase("+fl"))
		fl = 1;
	    else if (arg.equalsIgnoreCase("+named") || arg.equalsIgnoreCase("+nm"))
		includeNamed = 1;
	    else if (arg.startsWith("-w:"))
		w = plugin.getUtilManager().getWorld(arg.substring("-w:".length(), arg.length()));
	}

	// +all turns on boats, minecarts, items, tnt and shulkers, but leaves fl, named and broadcast
	// unchanged.
	if (all != 0) {
	    boats = 1;
	    minecarts = 1;
	    items = 1;
	    tnt = 1;
	    shulkers = 1;
	}

	List<World> worlds = new ArrayList<World>();

	// A null w means either no -w: argument was given or the lookup returned null; in both cases
	// every loaded world is scanned.
	if (w == null)
	    worlds.addAll(Bukkit.getWorlds());
	else
	    worlds.add(w);

	for (World iw : worlds) {
	    for (Entity entity : iw.getEntities()) {
		// Entity types on the configured whitelist are skipped before any category check.
		if (plugin.getConfigManager().getGroundCleanEntityWhiteList().contains(entity.getType()))
		    continue;

		if (entity instanceof Item) {

		    // Dropped items whose custom name is ShopItem are never removed.
		    if (entity.getCustomName() != null && entity.getCustomName().equalsIgnoreCase("ShopItem"))
			continue;

		    ItemStack itemS = ((Item) entity).getItemStack();
		    // Without +named, an item with a non-empty display name or lore is kept.
		    if (includeNamed == 0 && itemS.getItemMeta() != null && (itemS.getItemMeta().getDisplayName() != null && !itemS.getItemMeta().getDisplayName().isEmpty() || itemS.getItemMeta().getLore() != null && !itemS
			.getItemMeta().getLore().isEmpty()))
			continue;

		    // Without +ci, a diamond sword on the ground is kept; with +ci, it is counted and
		    // removed.
		    if (items == 0 && isUsefull(((Item) entity).getItemStack(), shulkers == 0))
			continue;

		    itemsCount++;
		} else if (entity instanceof Arrow) {
		    // On 1.13 or newer, tridents are kept unless +ci is given. Arrows are tested before
		    // the general Projectile branch, so they are counted separately.
		    if (Version.isCurrentEqualOrHigher(Version.v1_13_R1) && items == 0 && entity instanceof Trident)
			continue;
		    arrowsCount++;
		} else if (entity instanceof ExperienceOrb)
		    expOrbCount++;
		else if (entity instanceof FallingBlock) {
		    if (fl == 0)
			continue;
		    fallingBlocksCount++;
		} else if (entity instanceof Projectile) {
		    // Fish hooks are never removed.
		    if (entity instanceof FishHook)
			continue;
		    if (Version.isCurrentEqualOrHigher(Version.v1_13_R1) && items == 0 && entity instanceof Trident)
			continue;
		    projectileCount++;
		} else if (entity instanceof TNTPrimed) {
		    if (tnt == 0)
			continue;
		    primedTntCount++;
		} else if (boats != 0 && entity instanceof Boat)
		    boatCount++;
		else if (minecarts != 0 && entity instanceof Minecart)
		    minecartCount++;
		else
		    continue;
		// Only entities that passed every keep rule reach this removal.
		entity.remove();

	    }
	}

	// The report joins only the nonzero counts, in this fixed order. An empty result selects the
	// "nothing" message instead.
	String msg = "";
	if (itemsCount != 0)
	    msg += CMILC.getIM(this, "items", "[items]", itemsCount);
	if (arrowsCount != 0)
	    msg += CMILC.getIM(this, "arrows", "[arrows]", arrowsCount);
	if (expOrbCount != 0)
	    msg += CMILC.getIM(this, "exporbs", "[exporbs]", expOrbCount);
	if (fallingBlocksCount != 0)
	    msg += CMILC.getIM(this, "blocks", "[blocks]", fallingBlocksCount);
	if (projectileCount != 0)
	    msg += CMILC.getIM(this, "projectiles", "[projectiles]", projectileCount);
	if (primedTntCount != 0)
	    msg += CMILC.getIM(this, "tnt", "[tnt]", primedTntCount);
	if (boatCount != 0)
	    msg += CMILC.getIM(this, "boat", "[boat]", boatCount);
	if (minecartCount != 0)
	    msg += CMILC.getIM(this, "minecart", "[minecart]", minecartCount);

	// With -s, nothing is sent, neither to the sender nor as a broadcast, although entities are
	// still removed.
	if (nSilent == 0) {
	    if (!msg.isEmpty()) {
		CMILC.info(this, sender, "removed", "[list]", msg);
		if (broadcast != 0)
		    CMILC.broadcastMessage(sender, CMILC.getIM(this, "removed", "[list]", msg), false);
	    } else
		CMILC.info(this, sender, "nothing");
	}
	// Returns true in every case, including when nothing was removed.
	return true;
    }

}
