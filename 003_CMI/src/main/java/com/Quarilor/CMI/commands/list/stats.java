/*
 * Shows a player's game statistics to the command sender as chat lines, each with hover text,
 * printed between two splitter messages. getExtra registers default locale templates, and perform
 * walks every CMIStatistic, maps it to a Bukkit Statistic and builds one grouped line per handled
 * case. getTotal sums a statistic across materials or entity types and fills the shared map most
 * with a per-name breakdown. getList sorts, renders and clears that map, so each getList call must
 * come right after the getTotal whose breakdown it shows. convertDistance formats centimetre
 * counts as cm, m or km.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Statistics.StatsManager.CMIStatistic;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.DateFormat;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Entities.CMIEntityType;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Time.CMITimeManager;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class stats implements Cmd {
    /**
     * Per-name counts from the latest getTotal call, kept on the instance between calls; getTotal
     * clears and refills it, and getList reads it and then clears it.
     */
    HashMap<String, Long> most = new HashMap<String, Long>();
    /**
     * Shared by every formatting call, always with two decimals, e.g. 25.5 becomes "25.50" and 0.5
     * becomes "0.50".
     */
    static NumberFormat formatter = new DecimalFormat("#0.00");

    @Override
    public void getExtra(ConfigReader c) {
	c.get("distanceCM", "&e[value]&6cm");
	c.get("distanceM", "&e[value]&6m");
	c.get("distanceKm", "&e[value]&6km");

	c.get("list", "&e[name]:&6[amount]");
	c.get("listCover", "&e([list]&e)");

	c.get("Quit", "&eGames Quit: &6[value]");
	c.get("PlayTime", "&eTime Played: &6[value]");
	c.get("SneakTime", "&eSneak time: &6[value]");
	c.get("Sleep", "&eSleep in bed: &6[value]");
	c.get("Joined", "&eJoined on: &6[time]");
	c.get("Jumps", "&eJumps: &6[value]");

	c.get("SinceDeath", "&eSince Last Death: &6[value]");
	c.get("Deaths", "&eNumber of Deaths: &6[value]");
	c.get("DeathsByMonsters", "&eKilled by monsters: &6[value]");

	c.get("TotalDistance", "&eTotal distance traveled: &6[value]");
	c.get("Walk", "&eWalked: &6[value]");
	c.get("Crouch", "&eCrouched: &6[value]");
	c.get("Sprint", "&eSprinted: &6[value]");
	c.get("Swim", "&eSwum: &6[value]");
	c.get("Fall", "&eFallen: &6[value]");
	c.get("Climb", "&eClimbed: &6[value]");
	c.get("Fly", "&eFlown: &6[value]");
	c.get("Dive", "&eDove: &6[value]");
	c.get("Minecart", "&eMinecart: &6[value]");
	c.get("Boat", "&eBoat: &6[value]");
	c.get("Pig", "&ePig: &6[value]");
	c.get("Horse", "&eHorse: &6[value]");
	c.get("Elytra", "&eElytra: &6[value]");

	c.get("Damage", "&eDamage &6[dealt] [taken]");
	c.get("DamageDealt", "&eDealt: &6[value]");
	c.get("DamageTaken", "&eTaken: &6[value]");
	c.get("JUMP", "&eJumps: &6[value]");

	c.get("Kills", "&eKills &6");
	c.get("KillsMob", "&eMob: &6[value]");
	c.get("KillsPlayer", " &ePlayer: &6[value]");

	c.get("Blocks", "&eBlocks &6");
	c.get("BlocksMined", "&eMined: &6[value]");
	c.get("BlocksPlaced", " &ePlaced: &6[value]");

	c.get("Items", "&eItems &6");
	c.get("ItemsUsed", "&eUse:&6[value]");
	c.get("ItemsDrop", "&eDrop:&6[value]");
	c.get("ItemsPicked", "&ePick:&6[value]");
	c.get("ItemsBroken", "&eBroke:&6[value]");
	c.get("ItemsCrafted", " &eCraft:&6[value]");
	c.get("ItemsEnchanted", " &eEnchant:&6[value]");

	c.get("Opened", "&eOpened &6[list]");
	c.get("OpenChest", "&eChest:&6[value]");
	c.get("OpenEnder", "&eEnderChest:&6[value]");
	c.get("OpenShulker", "&eShulkerBox:&6[value]");

	c.get("Interacted", "&eInteracted &6[list]");
	c.get("InteractBeacon", "&eBeacon:&6[value]");
	c.get("InteractBrewingStand", "&eBrewStand:&6[value]");
	c.get("InteractCraftTable", "&eCraftTable:&6[value]");
	c.get("InteractFurnace", "&eFurnace:&6[value]");

	c.get("Inspected", "&eInspected &6[list]");
	c.get("InspectDispenser", "&eDispenser:&6[value]");
	c.get("InspectDropper", "&eDropper:&6[value]");
	c.get("InspectHopper", "&eHopper:&6[value]");

	// Adds one "Statistics."-prefixed entry per CMIStatistic, with the statistic's own getName as
	// the default text.
	for (CMIStatistic stat : CMIStatistic.values()) {
	    c.get("Statistics." + stat.name(), stat.getName());
	}

    }

    @Override
    @CAnnotation(info = "&eCheck players stats", args = "(playerName)", tab = "playername", regVar = { 0,
									1 }, consoleVar = 1, alias = true, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	// playername stays null when no argument is given and is passed to getUser as is.
	String playername = null;
	if (args.length > 0) {
	    playername = args[0];
	}

	CMIUser user = plugin.getUser(sender, playername, this);
	// An unknown or offline target returns null before anything is sent, including the splitter
	// lines.
	if (user == null || user.getPlayer() == null)
	    return null;

	Player p = user.getPlayer();
	LC.info_Spliter.sendMessage(sender);

	for (CMIStatistic s : CMIStatistic.values()) {
	    // CMIStatistic values that the stats manager cannot map to a Bukkit Statistic are skipped.
	    // Mapped ones that match no case below fall through to default and print nothing.
	    Statistic stat = plugin.getStatsManager().getStatistic(s);
	    if (stat == null)
		continue;

	    RawMessage rm = new RawMessage();
	    String results = "";
	    String details = "";

	    // Play time statistic is matched by name
	    switch (stat.name()) {
	    // Comparing name strings lets either play-time constant, whichever the running server has,
	    // reach this branch without the code naming it as an enum constant.
	    case "PLAY_ONE_TICK":
	    case "PLAY_ONE_MINUTE":
		String time = CMITimeManager.to24hourShort(user.getTotalPlayTime(false));
		String playTime = CMILC.getIM(this, "PlayTime", "[value]", time);
		long lg = p.getStatistic(Statistic.LEAVE_GAME);
		String quit = CMILC.getIM(this, "Quit", "[value]", lg);
		String joined = CMILC.getIM(this, "Joined", "[time]", DateFormat.MiliToDate(p.getFirstPlayed()));

		// Hover lines are joined with " \n", so each extra counter appears on its own line under
		// the play time.
		details = quit + " \n" + joined;

		try {
		    // SNEAK_TIME counts ticks, and times 50 turns it into milliseconds, e.g. 1200 ticks
		    // become 60000 ms, one minute. A NoSuchFieldError means the constant is absent on this
		    // server version, and only this line is dropped.
		    long sneak = p.getStatistic(Statistic.SNEAK_TIME) * 50l;
		    String sneakTime = CMITimeManager.to24hourShort(sneak);
		    String sneakLine = CMILC.getIM(this, "SneakTime", "[value]", sneakTime);
		    details += " \n" + sneakLine;
		} catch (NoSuchFieldError ex) {
		}

		try {
		    long sleep = p.getStatistic(Statistic.SLEEP_IN_BED);
		    // A zero count is left out of the hover text rather than shown as 0.
		    if (sleep != 0) {
			String sleepLine = CMILC.getIM(this, "Sleep", "[value]", sleep);
			details += " \n" + sleepLine;
		    }
		} catch (NoSuchFieldError ex) {
		}
		long jump = p.getStatistic(Statistic.JUMP);
		if (jump != 0) {
		    String jumpLine = CMILC.getIM(this, "Jumps", "[value]", jump);
		    details += " \n" + jumpLine;
		}
		// The play time is the visible text with the details as hover; continue skips the second
		// switch, so this statistic is never printed twice.
		rm.add(playTime, details);
		rm.show(sender);
		continue;
	    }

	    switch (stat) {
	    case DAMAGE_DEALT:
		// Damage counters are divided by 10 for display, e.g. a stored 255 prints as "25.50".
		String dealt = CMILC.getIM(this, "DamageDealt", "[value]", formatter.format(p.getStatistic(Statistic.DAMAGE_DEALT) / 10D));
		String taken = CMILC.getIM(this, "DamageTaken", "[value]", formatter.format(p.getStatistic(Statistic.DAMAGE_TAKEN) / 10D));
		String damage = CMILC.getIM(this, "Damage", "[dealt]", dealt, "[taken]", taken);
		rm.addText(damage);
		rm.show(sender);
		break;

	    case TIME_SINCE_DEATH:
		// Ticks times 50 gives milliseconds for to24hourShort.
		String timeSinceDeath = CMITimeManager.to24hourShort(p.getStatistic(Statistic.TIME_SINCE_DEATH) * 50L);
		String timeSinceDeathLine = CMILC.getIM(this, "SinceDeath", "[value]", timeSinceDeath);
		long deaths = p.getStatistic(Statistic.DEATHS);
		if (deaths != 0)
		    details = CMILC.getIM(this, "Deaths", "[value]", deaths);

		// getTotal fills most with per-entity counts, and the getList() below renders them as one
		// row of at most five entries before the map is cleared.
		long killedYMobs = getTotal(Statistic.ENTITY_KILLED_BY, p);
		if (killedYMobs != 0) {
		    details += " \n";
		    details += CMILC.getIM(this, "DeathsByMonsters", "[value]", killedYMobs);
		    details += " \n";
		    details += getList();
		}

		rm.add(timeSinceDeathLine, details);
		rm.show(sender);
		break;

	    case WALK_ONE_CM:
		// The total starts from the user's TRAVEL statistic. Walk-on-water distance is added only
		// on 1.13 and newer, looked up by name so older enums never need that constant.
		long aviate = user.getStatistic(CMIStatistic.TRAVEL);
		try {
		    if (Version.isCurrentEqualOrHigher(Version.v1_13_R1)) {
			aviate += p.getStatistic(Statistic.valueOf("WALK_ON_WATER_ONE_CM"));
		    }
		} catch (NoSuchFieldError ex) {
		}
		// Each counter below adds " \n" and its line only when nonzero. Its own try block means a
		// constant missing on this server version drops just that one line.
		details = "";
		String total = CMILC.getIM(this, "TotalDistance", "[value]", convertDistance(aviate));
		try {
		    long walk_one_cm = p.getStatistic(Statistic.WALK_ONE_CM);
		    if (walk_one_cm != 0)
			details = CMILC.getIM(this, "Walk", "[value]", convertDistance(walk_one_cm));
		} catch (NoSuchFieldError ex) {
		}

		try {
		    long value = p.getStatistic(Statistic.SPRINT_ONE_CM);
		    if (value != 0) {
			details += " \n";
			details += CMILC.getIM(this, "Sprint", "[value]", convertDistance(value));
		    }
		} catch (NoSuchFieldError ex) {
		}

		try {
		    long value = p.getStatistic(Statistic.SWIM_ONE_CM);
		    if (value != 0) {
			details += " \n";
			details += CMILC.getIM(this, "Swim", "[value]", convertDistance(value));
		    }
		} catch (NoSuchFieldError ex) {
		}

		try {
		    long value = p.getStatistic(Statistic.FALL_ONE_CM);
		    if (value != 0) {
			details += " \n";
			details += CMILC.getIM(this, "Fall", "[value]", convertDistance(value));
		    }
		} catch (NoSuchFieldError ex) {
		}

		try {
		    long value = p.getStatistic(Statistic.CROUCH_ONE_CM);
		    if (value != 0) {
			details += " \n";
			details += CMILC.getIM(this, "Crouch", "[value]", convertDistance(value));
		    }
		} catch (NoSuchFieldError ex) {
		}

		try {
		    long value = p.getStatistic(Statistic.CLIMB_ONE_CM);
		    if (value != 0) {
			details += " \n";
			details += CMILC.getIM(this, "Climb", "[value]", convertDistance(value));
		    }
		} catch (NoSuchFieldError ex) {
		}

		try {
		    long value;
		    // The same kind of distance is read from WALK_UNDER_WATER_ONE_CM on 1.13 and newer,
		    // and from DIVE_ONE_CM before that, both looked up by name.
		    if (Version.isCurrentEqualOrHigher(Version.v1_13_R1)) {
			// should work only on >= 1.13
			value = p.getStatistic(Statistic.valueOf("WALK_UNDER_WATER_ONE_CM"));
		    } else {
			value = p.getStatistic(Statistic.valueOf("DIVE_ONE_CM"));
		    }

		    if (value != 0) {
			details += " \n";
			details += CMILC.getIM(this, "Dive", "[value]", convertDistance(value));
		    }
		} catch (NoSuchFieldError ex) {
		}

		try {
		    long value = p.getStatistic(Statistic.BOAT_ONE_CM);
		    if (value != 0) {
			details += " \n";
			details += CMILC.getIM(this, "Boat", "[value]", convertDistance(value));
		    }
		} catch (NoSuchFieldError ex) {
		}

		try {
		    long value = p.getStatistic(Statistic.FLY_ONE_CM);
		    if (value != 0) {
			details += " \n";
			details += CMILC.getIM(this, "Fly", "[value]", convertDistance(value));
		    }
		} catch (NoSuchFieldError ex) {
		}

		try {
		    long value = p.getStatistic(Statistic.HORSE_ONE_CM);
		    if (value != 0) {
			details += " \n";
			details += CMILC.getIM(this, "Horse", "[value]", convertDistance(value));
		    }
		} catch (NoSuchFieldError ex) {
		}

		try {
		    long value = p.getStatistic(Statistic.MINECART_ONE_CM);
		    if (value != 0) {
			details += " \n";
			details += CMILC.getIM(this, "Minecart", "[value]", convertDistance(value));
		    }
		} catch (NoSuchFieldError ex) {
		}

		try {
		    long value = p.getStatistic(Statistic.PIG_ONE_CM);
		    if (value != 0) {
			details += " \n";
			details += CMILC.getIM(this, "Pig", "[value]", convertDistance(value));
		    }
		} catch (NoSuchFieldError ex) {
		}

		try {
		    long value = p.getStatistic(Statistic.AVIATE_ONE_CM);
		    if (value != 0) {
			details += " \n";
			details += CMILC.getIM(this, "Elytra", "[value]", convertDistance(value));
		    }
		} catch (NoSuchFieldError ex) {
		}

		// Total distance is the visible text, and the per-mode breakdown is its hover.
		rm.add(total, details);
		rm.show(sender);
		break;

	    case DROP:
		rm.add(CMILC.getIM(this, "Items"));
		// Forcing the ITEM type makes USE_ITEM iterate materials as items. The getList(3) right
		// after each getTotal shows up to three rows of five entries before the next getTotal
		// overwrites the map.
		long use_item = getTotal(Statistic.USE_ITEM, p, Statistic.Type.ITEM);
		// The trailing space separates this part from the next one added to the same message.
		String used = CMILC.getIM(this, "ItemsUsed", "[value]", use_item) + " ";
		if (use_item != 0)
		    rm.add(used, getList(3));

		long dropped = getTotal(Statistic.DROP, p);
		String drop = CMILC.getIM(this, "ItemsDrop", "[value]", dropped) + " ";
		if (dropped != 0)
		    rm.add(drop, getList(3));
		try {
		    long pickup = getTotal(Statistic.PICKUP, p);
		    String picked = CMILC.getIM(this, "ItemsPicked", "[value]", pickup) + " ";
		    if (pickup != 0)
			rm.add(picked, getList(3));
		} catch (NoSuchFieldError ex) {
		}

		long broken = getTotal(Statistic.BREAK_ITEM, p);
		String breaked = CMILC.getIM(this, "ItemsBroken", "[value]", broken) + " ";
		if (broken != 0)
		    rm.add(breaked, getList(3));

		long crafted = getTotal(Statistic.CRAFT_ITEM, p);
		String craft = CMILC.getIM(this, "ItemsCrafted", "[value]", crafted) + " ";
		if (crafted != 0)
		    rm.add(craft, getList(3));

		long enchat = getTotal(Statistic.ITEM_ENCHANTED, p);
		String ench = CMILC.getIM(this, "ItemsEnchanted", "[value]", enchat) + " ";
		if (enchat != 0)
		    rm.add(ench, getList(3));

		rm.show(sender);
		break;

	    case MOB_KILLS:
		rm.addText(CMILC.getIM(this, "Kills"));
		// MOB_KILLS is read as a single total for the visible count. The hover list comes from the
		// KILL_ENTITY breakdown, so that getTotal must run between this line and getList(5).
		long killM = getTotal(Statistic.MOB_KILLS, p);
		String killsMob = CMILC.getIM(this, "KillsMob", "[value]", killM);
		// fills the list shown on hover
		long killE = getTotal(Statistic.KILL_ENTITY, p);
		rm.add(killsMob, getList(5));
		long killP = getTotal(Statistic.PLAYER_KILLS, p);
		String killsP = CMILC.getIM(this, "KillsPlayer", "[value]", killP);
		// Player kills are plain text with no hover list.
		rm.addText(killsP);
		rm.show(sender);
		break;

	    case MINE_BLOCK:
		rm.addText(CMILC.getIM(this, "Blocks"));
		// The BLOCK type keeps only materials that are blocks, and USE_ITEM with BLOCK below
		// counts placed blocks. Each hover is built from the map just filled, with five and six
		// rows.
		long mine_block = getTotal(Statistic.MINE_BLOCK, p, Statistic.Type.BLOCK);
		String mined = CMILC.getIM(this, "BlocksMined", "[value]", mine_block);
		rm.addText(mined).addHover(getList(5));
		long blocks = getTotal(Statistic.USE_ITEM, p, Statistic.Type.BLOCK);
		String placed = CMILC.getIM(this, "BlocksPlaced", "[value]", blocks);
		rm.addText(placed).addHover(getList(6));
		rm.show(sender);
		break;

	    case BEACON_INTERACTION:
		// The first counter is read directly. The others go through getTotal, which for untyped
		// statistics returns the plain value and leaves the map empty.
		long ia = p.getStatistic(Statistic.BEACON_INTERACTION);
		if (ia != 0)
		    results += CMILC.getIM(this, "InteractBeacon", "[value]", ia) + " ";
		long ib = getTotal(Statistic.BREWINGSTAND_INTERACTION, p);
		if (ib != 0)
		    results += CMILC.getIM(this, "InteractBrewingStand", "[value]", ib) + " ";
		long ic = getTotal(Statistic.CRAFTING_TABLE_INTERACTION, p);
		if (ic != 0)
		    results += CMILC.getIM(this, "InteractCraftTable", "[value]", ic) + " ";
		long id = getTotal(Statistic.FURNACE_INTERACTION, p);
		if (id != 0)
		    results += CMILC.getIM(this, "InteractFurnace", "[value]", id) + " ";
		// Non-zero counters are joined with spaces and sent as one plain message with no hover,
		// and nothing is sent when all are zero.
		if (!results.isEmpty())
		    CMILC.sendMessage(sender, CMILC.getIM(this, "Interacted", "[list]", results));
		break;

	    case CHEST_OPENED:
		long co = p.getStatistic(Statistic.CHEST_OPENED);
		if (co != 0)
		    results += CMILC.getIM(this, "OpenChest", "[value]", co) + " ";
		long cc = getTotal(Statistic.ENDERCHEST_OPENED, p);
		if (cc != 0)
		    results += CMILC.getIM(this, "OpenEnder", "[value]", cc) + " ";
		try {
		    long cs = getTotal(Statistic.SHULKER_BOX_OPENED, p);
		    if (cs != 0)
			results += CMILC.getIM(this, "OpenShulker", "[value]", cs) + " ";
		} catch (NoSuchFieldError ex) {
		}
		if (!results.isEmpty())
		    CMILC.sendMessage(sender, CMILC.getIM(this, "Opened", "[list]", results));
		break;

	    case DISPENSER_INSPECTED:
		long di = p.getStatistic(Statistic.DISPENSER_INSPECTED);
		if (di != 0)
		    results += CMILC.getIM(this, "InspectDispenser", "[value]", di) + " ";
		long ha = getTotal(Statistic.DROPPER_INSPECTED, p);
		if (ha != 0)
		    results += CMILC.getIM(this, "InspectDropper", "[value]", ha) + " ";
		long hi = getTotal(Statistic.HOPPER_INSPECTED, p);
		if (hi != 0)
		    results += CMILC.getIM(this, "InspectHopper", "[value]", hi) + " ";
		if (!results.isEmpty())
		    CMILC.sendMessage(sender, CMILC.getIM(this, "Inspected", "[list]", results));
		break;

	    default:
		break;
	    }

	}
	LC.info_Spliter.sendMessage(sender);
	return true;
    }

    public static String convertDistance(long l) {
	// Picks the unit from the raw centimetres: under 100 stays cm ("99.00"); under 100000 becomes
	// metres (250 gives "2.50", and 99999 gives 999 by integer division, so "999.99"); anything
	// larger becomes km (150000 gives "1.50"). Negative input falls into the cm branch.
	String line = "";
	if (l < 100) {
	    line = CMILC.getIM(stats.class, "distanceCM", "[value]", formatter.format(l));
	} else if (l / 100 < 1000) {
	    line = CMILC.getIM(stats.class, "distanceM", "[value]", formatter.format((l / 100D)));
	} else {
	    line = CMILC.getIM(stats.class, "distanceKm", "[value]", formatter.format((l / 100000D)));
	}
	return line;
    }

    private String getList() {
	// A single row, so at most five entries.
	return getList(1);
    }

    private String getList(int cols) {
	String list = "";
	// most is replaced by the sorted map that the sorting manager returns.
	most = CMI.getInstance().getSortingManager().sortByValueLong(most);
	int count = 0;
	int lines = 1;
	for (Map.Entry<String, Long> one : most.entrySet()) {
	    // The loop stops at the first zero count, so zero entries after the sort are never listed.
	    if (one.getValue() == 0)
		break;
	    count++;
	    // Every sixth entry starts a new row. With cols 1 and six entries, the sixth raises lines
	    // to 2, adds no newline because 1 < 2, and then breaks, leaving five shown. So cols rows
	    // hold at most 5 × cols entries.
	    if (count > 5) {
		lines++;
		count = 1;
		if (cols >= lines)
		    list += " \n";
	    }
	    if (lines > cols)
		break;
	    if (!list.isEmpty())
		list += " ";
	    list += CMILC.getIM(this, "list", "[name]", one.getKey(), "[amount]", one.getValue());
	}
	// Clearing the map keeps this breakdown from appearing in a later list.
	most.clear();
	// An empty result stays "" rather than an empty listCover wrapper.
	list = list.isEmpty() ? "" : CMILC.getIM(this, "listCover", "[list]", list);
	return list;
    }

    private int getTotal(Statistic s, Player p) {
	// Uses the statistic's own type to choose how it is broken down.
	return getTotal(s, p, null);
    }

    private int getTotal(Statistic s, Player p, Statistic.Type t) {
	int value = 0;
	// Cleared first so the map holds only this statistic's breakdown.
	most.clear();
	if (t == null) {
	    t = s.getType();
	}
	switch (t) {
	case BLOCK:
	    for (Material m : Material.values()) {
		// LEGACY_ materials are skipped here and in the ITEM branch.
		if (m.toString().startsWith("LEGACY_"))
		    continue;
		// Exceptions from getStatistic, for example for a material that does not fit the
		// statistic, are swallowed, and that material is skipped.
		try {
		    long v = p.getStatistic(s, m);
		    if (v != 0) {
			CMIMaterial cm = CMIMaterial.get(m);
			if (cm != null) {
			    // Known non-block materials are left out of both the map and the sum. On 1.12 and
			    // older, GRASS_BLOCK and FARMLAND are left out as well.
			    if (!cm.isBlock())
				continue;
			    if (Version.isCurrentEqualOrLower(Version.v1_12_R1) && (cm.equals(CMIMaterial.GRASS_BLOCK)
				|| cm.equals(CMIMaterial.FARMLAND)))
				continue;
			    most.put(cm.getName(), v);
			} else {
			    most.put(m.name(), v);
			}
			// Only nonzero counts reach the map and the sum in the BLOCK branch.
			value += v;
		    }
		} catch (Exception ex) {
		}
	    }
	    return value;
	case ENTITY:
	    for (EntityType e : EntityType.values()) {
		try {
		    long v = p.getStatistic(s, e);
		    value += v;
		    String name = null;
		    CMIEntityType ct = CMIEntityType.getByType(e);
		    if (ct != null) {
			name = ct.getTranslatedName();
		    } else {
			// Without a CMIEntityType the enum name is lower-cased with spaces, e.g. CAVE_SPIDER
			// becomes "cave spider". Every type is stored, zero counts included, and the sorted
			// list stops at zeros.
			name = e.name().toLowerCase().replace("_", " ");
		    }

		    // When two types share a name, the map keeps the later count while the sum includes
		    // both.
		    most.put(name, v);
		} catch (Exception ex) {
		}
	    }
	    return value;
	case ITEM:
	    for (Material m : Material.values()) {
		if (m.toString().startsWith("LEGACY_"))
		    continue;
		try {
		    long v = p.getStatistic(s, m);
		    value += v;
		    // Item names come from the item manager, or the lower-cased material name when it has
		    // no entry. There is no block filter here, and zero counts are stored too.
		    CMIItemStack name = CMILib.getInstance().getItemManager().getItem(m);
		    if (name != null)
			most.put(name.getRealName(), v);
		    else
			most.put(m.name().toLowerCase(), v);
		} catch (Exception ex) {
		}
	    }
	    return value;
	case UNTYPED:
	default:
	    // UNTYPED and any other type read the plain statistic, and most stays empty, so a getList
	    // after this returns "".
	    value = p.getStatistic(s);
	    break;
	}
	return value;
    }

}
