/*
 * Handles the kit command: getExtra registers default texts for its message keys, and perform
 * parses flags and names, resolves the target player, then lists kits, opens a preview, or checks,
 * charges and grants a kit. When a player targets themselves, or -c is given for an online target,
 * use limits, money, exp, permission conditions and cooldown are checked (with bypass permissions)
 * before money and exp are taken. With -c for any other target the same checks run without
 * bypasses or conditions, and without -c a kit given to someone else is not checked or charged.
 * The use is then recorded, the user queued for delayed save and the kit given.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Kits.Kit;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Arrays;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager.GUIFieldType;
import net.Quarilor.CMILib.GUI.GUIManager.InvType;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class kit implements Cmd {

    /**
     * Each c.get call registers the default text for a message key that perform and openKit later
     * look up through CMILC.
     */
    @Override
    public void getExtra(ConfigReader c) {
	c.get("noMoney", "{gcp}Not enough money. Cost: {gcs}[cost] {gcp}you have {gcs}[balance]");
	c.get("noExp", "{gcp}Not enough exp. Cost: {gcs}[cost] {gcp}you have {gcs}[balance]");
	c.get("noCondition", "{gcp}You don't have special condition permission to use this kit: {gcs}[condition]");
	c.get("oneTime", "{gcd}This is a one time use kit and you have already used it!");
	c.get("cantUseNow", "{gcd}You can't use this kit for the next {gcs}[time]");
	c.get("limitedTimeUseError", "{gcp}Can't use more than {gcs}[times] {gcp}times");
	c.get("limitedTimeUse", "{gcp}Can use for {gcs}[times] {gcp}times");
	c.get("limitedTimeAllUsed", "{gcd}You can't get another one");
	c.get("canUseIn", "{gcp}Can use again in: \n[time]");
	c.get("cooldown", "{gcp}Cooldown: \n[time]");
	c.get("noKit", "{gcp}Can't find kit by this name");
	c.get("kitDoesntExist", "{gcp}Can't find kit ([kitName])");
	c.get("noKitAccess", "{gcw}You don't have access to this kit");
	c.get("noFoundKit", "{gcp}Can't find any kits");
	c.get("givenKit", "{gcp}You have given {gcs}[kit] {gcp}to {gcs}[playerDisplayName]");
	c.get("title", "{gcp}Kits");
	c.addComment("kitGuiTitle", "[kitName] or [kitDisplayName] can be used");
	c.get("kitGuiTitle", "{gcs}[kitDisplayName]");
	c.addComment("titlesByPage", "List of custom kit GUI titles based by page", "If title isint defined we will use default one");
	// The default page-title list holds one entry, the value just read for "title", so page titles
	// start out equal to the general title.
	c.get("titlesByPage", Arrays.asList(c.get("title", "{gcp}Kits")));
	c.get("nameCanUse", "{gcs}[kitName]");
	c.get("nameCantUse", "{gcn}[kitName]");
	c.get("group", "{gcp}Group: {gcs}[group]");
	c.get("left", "{gcs}Left {gcp}click to claim");
	c.get("right", "{gcs}Right {gcp}click to preview");
	c.get("take", "{gcs}Take this kit!");
	c.get("open", "{gcp}Items from {gcs}[kitName] {gcp}kit!");
	c.get("eye", " {gcp}☬");
	c.get("use", "{gcu}");
	c.get("cantuse", "{gcn}");
	c.get("list", "{gcs}[number]{gcp}. {gcs}[kitName] {gcp}- {gcs}[description]");

    }

    /**
     * Returns true when kits were listed, previewed or given, and null when the command stops
     * after a message or finds no target.
     */
    @Override
    @CAnnotation(
	priority = 170,
	regVar = { 0, 1, 2, 3 },
	consoleVar = { 0, 2, 3 },
	info = "Gives predefined kit.",
	args = "[kitName] (playerName) (-s) (-open) (-preview) (-c) (-skipusage)",
	tab = { "kitp", "playername", "-s%%" },
	explanation = { "Permissions:", "cmi.kit.[kitName] - allows to use particular kit", "cmi.kit.bypass.money - bypass money requirement",
			"cmi.kit.bypass.exp - bypass exp requirement", "cmi.kit.bypass.onetimeuse - bypass one time use", "/cmi kit [kitName] [playerName] - will give kit to another player" },
	paccess = true,
	others = true,
	modules = "kits",
	customAlias = { "kits", "!+-preview:kitpreview", "!+-open:kitopen" })
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	// The first argument that is not a flag becomes kitName and each later one overwrites user, so
	// with several names the last one is the target.
	String user = null;
	String kitName = null;
	int page = 1;
	int preview = 0;
	int open = 0;
	int flagC = 0;
	boolean skipUsage = false;

	int silent = 0;

	for (String arg : args) {
	    if (arg.equalsIgnoreCase("-s")) {
		// Without the silent permission, -s is ignored and the confirmation message is still sent.
		if (CMIPerm.command_silent.hasPermission(sender))
		    silent = 1;
	    } else if (arg.equalsIgnoreCase("-preview")) {
		preview = 1;
	    } else if (arg.equalsIgnoreCase("-c")) {
		flagC = 1;
	    } else if (arg.equalsIgnoreCase("-skipusage")) {
		// Without the bypass permission this sets skipUsage to false, so the use is recorded as
		// normal.
		skipUsage = CMIPerm.kit_bypass_usetime.hasPermission(sender);
	    } else if (arg.equalsIgnoreCase("-open")) {
		open = 1;
	    } else if (arg.startsWith("-p:")) {
		// A malformed page such as "-p:x" is ignored and page keeps its previous value, 1 by
		// default.
		try {
		    page = Integer.parseInt(arg.substring("-p:".length()));
		} catch (Throwable eg) {
		}
	    } else if (kitName == null)
		kitName = arg;
	    else
		user = arg;
	}

	Player target = plugin.getTarget(sender, user, this);
	if (target == null)
	    return null;

	// Names are compared exactly; the result tells getKit the kit is looked up for someone other
	// than the sender.
	boolean other = !target.getName().equals(sender.getName());

	if (kitName == null) {
	    if (plugin.getKitsManager().isKitsGUI())
		plugin.getKitsManager().listPlayersKitsInGUI(target, page);
	    else
		plugin.getKitsManager().listPlayersKits(sender, target, page);
	    return true;
	}

	Kit kit = plugin.getKitsManager().getKit(target, kitName, other, true);
	// A kit is rejected when not found, or when disabled and the sender is a player without the
	// wildcard kit permission, so the console can use disabled kits.
	if (kit == null || (!(kit.isEnabled() || sender instanceof Player == false || CMIPerm.kit_$1.hasPermission(sender, "*")))) {
	    // The second lookup, by name only, decides between the no-access and the does-not-exist
	    // message.
	    if (plugin.getKitsManager().getKit(kitName, false) != null)
		CMILC.info(this, sender, "noKitAccess", "[kitName]", kitName);
	    else
		CMILC.info(this, sender, "kitDoesntExist", "[kitName]", kitName);
	    return null;
	}

	// The permission is tested on the sender but the GUI opens for the target; nothing is charged
	// or recorded on this path.
	if (preview != 0 || !(CMIPerm.kit_$1.hasPermission(sender, kit.getConfigName()) || CMIPerm.kit_$1.hasPermission(sender, kit.getCommandName()))) {
	    if (target.isOnline())
		plugin.getKitsManager().openGuiEditorMain(kit, target, false);
	    return true;
	}

	CMIUser cu = plugin.getPlayerManager().getUser(target);

	// Read before anything changes; null means no use on record, which skips the cooldown check.
	Long usedTime = cu.getKitTime(kit);

	// The space check runs on every path, including console and offline targets; kits that drop
	// items skip it.
	if (!kit.isDropItems() && !kit.enoughFreeSpace(target)) {
	    LC.info_noSpace.sendMessage(target);
	    return null;
	}

	if ((sender instanceof Player && target.getName().equals(sender.getName())) || (flagC != 0 && target.isOnline())) {

	    // Remaining uses are bypassed by the sender's permission, while money, exp and cooldown
	    // bypasses are checked on the target.
	    if (cu.getLeftKitUseTimes(kit) == 0 && !CMIPerm.kit_bypass_onetimeuse.hasPermission(sender)) {
		CMILC.info(this, sender, "limitedTimeUseError", "[times]", kit.getMaxUsages());
		return null;
	    }

	    // All checks run before anything is taken, so a failing check leaves balance and exp
	    // untouched.
	    if (kit.getCost() > 0 && !CMIPerm.kit_bypass_money.hasPermission(target) && !cu.hasMoney(kit.getCost())) {
		CMILC.info(this, sender, "noMoney", "[cost]", kit.getCost(), "[balance]", cu.getFormatedBalance());
		return null;
	    }

	    if (kit.getExpCost() > 0 && !CMIPerm.kit_bypass_exp.hasPermission(target) && cu.getTotalExp() < kit.getExpCost()) {
		CMILC.info(this, sender, "noExp", "[cost]", kit.getExpCost(), "[balance]", cu.getTotalExp());
		return null;
	    }

	    // Each condition is a permission node the target must hold; the first missing one is
	    // reported.
	    for (String oneCon : kit.getConditions()) {
		if (!target.hasPermission(oneCon)) {
		    CMILC.info(this, sender, "noCondition", "[condition]", oneCon);
		    return null;
		}
	    }

	    if (usedTime != null) {
		// The delay is in seconds: last use at 1,000,000 ms with a 60 s delay gives 1,060,000, so
		// at 1,030,000 the message shows 30,000 ms left.
		long nextUse = usedTime + kit.getDelay() * 1000;
		if (nextUse > System.currentTimeMillis() && !CMIPerm.kit_bypass_time.hasPermission(target)) {
		    String timeLeft = CMITimeManager.to24hourShort(nextUse - System.currentTimeMillis());
		    CMILC.info(this, sender, "cantUseNow", "[time]", timeLeft);
		    return null;
		}
	    }

	    // Withdrawal repeats the exact test of the money check, so only users who passed it are
	    // charged.
	    if (kit.getCost() > 0 && !CMIPerm.kit_bypass_money.hasPermission(target))
		cu.withdraw(kit.getCost());

	    if (kit.getExpCost() > 0 && !CMIPerm.kit_bypass_exp.hasPermission(target))
		cu.takeExp(kit.getExpCost());

	} else if (flagC != 0) {

	    // Reached only with -c when the target is not the sender and not online; the checks match
	    // the branch above but ignore every bypass permission and skip conditions.
	    if (cu.getLeftKitUseTimes(kit) == 0) {
		CMILC.info(this, sender, "limitedTimeUseError", "[times]", kit.getMaxUsages());
		return null;
	    }

	    if (kit.getCost() > 0 && !cu.hasMoney(kit.getCost())) {
		CMILC.info(this, sender, "noMoney", "[cost]", kit.getCost(), "[balance]", cu.getFormatedBalance());
		return null;
	    }

	    if (kit.getExpCost() > 0 && cu.getTotalExp() < kit.getExpCost()) {
		CMILC.info(this, sender, "noExp", "[cost]", kit.getExpCost(), "[balance]", cu.getTotalExp());
		return null;
	    }

	    if (usedTime != null) {
		long nextUse = usedTime + kit.getDelay() * 1000;
		if (nextUse > System.currentTimeMillis()) {
		    String timeLeft = CMITimeManager.to24hourShort(nextUse - System.currentTimeMillis());
		    CMILC.info(this, sender, "cantUseNow", "[time]", timeLeft);
		    return null;
		}
	    }

	    if (kit.getCost() > 0)
		cu.withdraw(kit.getCost());

	    if (kit.getExpCost() > 0)
		cu.takeExp(kit.getExpCost());
	}

	// A negative delay stores -1 as the use time instead of the current time.
	Long time = System.currentTimeMillis();
	if (kit.getDelay() < 0) {
	    time = -1L;
	}

	// With skipUsage no use is recorded, but the user is still queued for saving.
	if (!skipUsage)
	    cu.addKit(kit, time, false);
	cu.addForDelayedSave();

	// The preview GUI opens before the kit is given, and giveKit then receives false as its last
	// argument.
	if (open != 0) {
	    openKit(target, kit);
	}

	plugin.getKitsManager().giveKit(target, kit, open == 0);

	Snd snd = new Snd().setSender(sender).setTarget(target);

	// The confirmation goes only to a sender who is not the target, and -s suppresses it.
	if (!sender.getName().equals(target.getName()) && silent == 0)
	    CMILC.info(this, sender, "givenKit", snd, "[kit]", kit.getDisplayName());
	return true;
    }

    /**
     * Items are shown as buttons that nothing can be placed on, one per non-null item, under a
     * title from this command's "open" message.
     */
    private void openKit(Player player, Kit kit) {
	CMIGui gui = new CMIGui(player);
	gui.setTitle(CMILC.getIM(kit.class, "open", "[kitName]", kit.getDisplayName()));

	for (ItemStack one : kit.getItems(player)) {
	    if (one == null) {
		continue;
	    }
	    CMIGuiButton b = new CMIGuiButton(one);
	    b.setFieldType(GUIFieldType.noPlacing);
	    gui.addButton(b);
	}

	// Stops the player placing items into the GUI's own inventory while still allowing
	// shift-clicks.
	gui.setNoItemPlacement(InvType.Gui);
	gui.setAllowShift(true);
	gui.open();
    }
}
