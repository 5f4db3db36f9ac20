/*
 * Registers the default locale texts for a playtime command and builds inventory menus showing a
 * target user's tracked playtime. With no range argument, the command opens a main menu with one
 * button per PlaytimeRange showing that range's total. Detailed ranges get a click command that
 * re-runs this command with the range name and target name. The today and yesterday views show 24
 * hour buttons, and the week and month views show one button per day; each day button re-runs the
 * command as "today" with that day's number. Every submenu gets a back button at slot 49 that
 * re-runs the command with only the target name.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.PlayTime.CMIPlayDay;
import com.Quarilor.CMI.Modules.PlayTime.PlayTimeManager.PlaytimeRange;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import net.Quarilor.CMILib.Container.CommandType;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager.GUIRows;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class cplaytime implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
	config.get("moreDetails", "&7Click for more details");
	config.get("title", "&8[playerDisplayName] &7playtime");
	config.get("date", "&8[date]");
	config.get("time", "&7[hour]:00&f-&7[nextHour]:00");

	// Each range's label key is the enum constant's name, which the main menu passes to
	// CMILC.getIM for its button names; a constant without a case gets no default text.
	for (PlaytimeRange one : PlaytimeRange.values()) {
	    switch (one) {
	    case thishour:
		config.get(one.name(), "&7Current hour");
		break;
	    case hourback:
		config.get(one.name(), "&7Previous hour");
		break;
	    case today:
		config.get(one.name(), "&7Today");
		break;
	    case yesterday:
		config.get(one.name(), "&7Yesterday");
		break;
	    case thisweek:
		config.get(one.name(), "&7Current week");
		break;
	    case week:
		config.get(one.name(), "&77 day range");
		break;
	    case thismonth:
		config.get(one.name(), "&7Current month");
		break;
	    case month:
		config.get(one.name(), "&730 day range");
		break;
	    case thisyear:
		config.get(one.name(), "&7Current year");
		break;
	    case year:
		config.get(one.name(), "&7365 day range");
		break;
	    case total:
		config.get(one.name(), "&7Total");
		break;
	    default:
		break;
	    }
	}
    }

    @Override
    @CAnnotation(info = "&eDetailed playtime", args = "(playerName)", tab = "playername", regVar = { 0, 1, 2, 3 }, consoleVar = 666, modules = "cmiplaytime", others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	if (!plugin.getConfigManager().isCMIPlayTimeTracking()) {
	    LC.info_FeatureNotEnabled.sendMessage(sender);
	    return null;
	}

	Player player = (Player) sender;

	String targetName = null;
	PlaytimeRange type = null;
	Integer day = null;

	// Arguments are read in any order. The first token that names a range becomes type, and the
	// first token that parses as an integer becomes day. Any other token becomes targetName, and
	// the last such token wins. For example, "Steve today 12345" gives type today, day 12345 and
	// target Steve.
	for (String one : args) {

	    // If getByName returns null, type stays null, so a later token can still be taken as the
	    // range.
	    if (type == null && (type = PlaytimeRange.getByName(one)) != null) {
		continue;
	    }

	    if (day == null) {
		try {
		    day = Integer.parseInt(one);
		    continue;
		} catch (Exception e) {
		}
	    }

	    targetName = one;
	}

	CMIUser target = plugin.getUser(sender, targetName, this);
	if (target == null) {
	    return null;
	}

	// Refreshes the target's tracked playtime before any of the totals below are read.
	target.getCMIPlayTime().updatePlayTime();

	Snd context = new Snd();
	context.setSender(sender);
	context.setTarget(target);

	// Main menu
	if (type == null) {
	    CMIGui inv = new CMIGui(player);

	    inv.setTitle(CMILC.getIM(this, "title", context));

	    inv.setInvSize(GUIRows.r6);
	    for (PlaytimeRange one : PlaytimeRange.values()) {

		CMIGuiButton MainButton = new CMIGuiButton(one.getColor().newItemStack());
		MainButton.setName(CMILC.getIM(this, one.name()));
		MainButton.setSlot(one.getSlot());

		MainButton.addLore(CMITimeManager.to24hourShort(target.getCMIPlayTime().getPlayTime(one)));

		if (one.isDetailed()) {
		    // Clicking the button re-runs this command with the range and target, which lands in
		    // the switch below because type is then set.
		    MainButton.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + one.name() + " " + target.getName(), CommandType.silent);
		    MainButton.addLore(CMILC.getIM(this, "moreDetails"));
		}
		inv.addButton(MainButton);
	    }

	    inv.fillEmptyButtons();
	    inv.open();
	    return true;
	}

	switch (type) {
	case today:
	case yesterday:

	    CMIGui inv = new CMIGui(player);
	    inv.setTitle(CMILC.getIM(this, "title", context));

	    CMIPlayDay pd = target.getCMIPlayTime().getPlayDayOfToday();

	    // Yesterday always uses the range's start day and ignores any day argument; today uses the
	    // given day, or today's play day when none is given.
	    if (type.equals(PlaytimeRange.yesterday)) {
		pd = target.getCMIPlayTime().getPlayDay(PlaytimeRange.yesterday.getStartTime());
	    } else if (day != null) {
		pd = target.getCMIPlayTime().getPlayDay(day);
	    }

	    // Lays out the 24 hours as groups of three with one skipped slot after each group and a
	    // further skip after every second group. The slots run 10-12, 14-16, 19-21, 23-25, 28-30,
	    // 32-34, 37-39 and 41-43, so the back button at 49 never collides with them.
	    int slot = 10;
	    int j = 0;
	    int k = 0;
	    for (int i = 0; i < 24; i++) {
		Long hourPlaytime = pd.getHourPlaytime(i);

		CMIMaterial one = CMIMaterial.BLACK_WOOL;

		// Thresholds are in milliseconds of that hour. For example, 20 minutes is 1,200,000 ms,
		// which is at least the 15-minute mark of 900,000 and below 30 minutes, so it gives
		// LIGHT_GRAY_WOOL.
		if (hourPlaytime == 0L)
		    one = CMIMaterial.BLACK_WOOL;
		else if (hourPlaytime < 1000 * 60 * 15)
		    one = CMIMaterial.GRAY_WOOL;
		else if (hourPlaytime < 1000 * 60 * 30)
		    one = CMIMaterial.LIGHT_GRAY_WOOL;
		else if (hourPlaytime < 1000 * 60 * 45)
		    one = CMIMaterial.WHITE_WOOL;
		else if (hourPlaytime < 1000 * 60 * 50)
		    one = CMIMaterial.YELLOW_WOOL;
		else if (hourPlaytime < 1000 * 60 * 60)
		    one = CMIMaterial.LIME_WOOL;
		else
		    one = CMIMaterial.GREEN_WOOL;

		CMIGuiButton a = new CMIGuiButton(one.newItemStack());
		// The label spans i to i+1, so the last button reads 23:00-24:00.
		a.setName(CMILC.getIM(this, "time", "[hour]", i, "[nextHour]", i + 1));
		a.addLore(CMITimeManager.to24hourShort(hourPlaytime));
		a.setSlot(slot);
		inv.addButton(a);

		j++;
		slot++;

		if (j > 2) {
		    k++;
		    j = 0;
		    slot++;
		    if (k > 1) {
			k = 0;
			slot++;
		    }

		}
	    }

	    CMIGuiButton MainButton = new CMIGuiButton(CMIMaterial.BROWN_WOOL.newItemStack());
	    MainButton.setName(LC.info_Back.getLocale());
	    MainButton.setSlot(49);
	    MainButton.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + target.getName(), CommandType.silent);

	    inv.addButton(MainButton);

	    inv.fillEmptyButtons();
	    inv.open();
	    break;
	case thisweek:
	case week:

	    inv = new CMIGui(player);
	    inv.setTitle(CMILC.getIM(this, "title", context));

	    Integer start = type.getStartTime();
	    slot = 10;
	    j = 0;
	    // Steps i from 7 down to -6 and skips days before the range start; the week range also
	    // skips the start day itself. The loop stops once seven buttons are placed.
	    for (int i = 7; i > -7; i--) {
		Integer one = plugin.getPlayTimeManager().getDaysBackDate(i);
		if (type.equals(PlaytimeRange.week) && one <= start)
		    continue;
		if (type.equals(PlaytimeRange.thisweek) && one < start)
		    continue;

		pd = target.getCMIPlayTime().getPlayDay(one);
		Long hourPlaytime = pd.getTotalTime();

		CMIMaterial one1 = CMIMaterial.BLACK_WOOL;

		// Daily thresholds are three times the hourly ones. For example, 100 minutes is at least
		// 90 and below 135, so it gives WHITE_WOOL.
		if (hourPlaytime == 0L)
		    one1 = CMIMaterial.BLACK_WOOL;
		else if (hourPlaytime < (1000 * 60 * 45))
		    one1 = CMIMaterial.GRAY_WOOL;
		else if (hourPlaytime < (1000 * 60 * 90))
		    one1 = CMIMaterial.LIGHT_GRAY_WOOL;
		else if (hourPlaytime < (1000 * 60 * 135))
		    one1 = CMIMaterial.WHITE_WOOL;
		else if (hourPlaytime < (1000 * 60 * 150))
		    one1 = CMIMaterial.YELLOW_WOOL;
		else if (hourPlaytime < (1000 * 60 * 180))
		    one1 = CMIMaterial.LIME_WOOL;
		else
		    one1 = CMIMaterial.GREEN_WOOL;

		CMIGuiButton a = new CMIGuiButton(one1.newItemStack());
		a.setName(CMILC.getIM(this, "date", "[date]", plugin.getPlayTimeManager().formatDate(one)));
		a.addLore(CMITimeManager.to24hourShort(hourPlaytime));
		a.addLore(CMILC.getIM(this, "moreDetails"));
		// The drill-down command puts the target before "today" and the day number, which the
		// order-free argument parsing accepts.
		a.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + target.getName() + " " + PlaytimeRange.today.name() + " " + one, CommandType.silent);

		a.setSlot(slot);
		inv.addButton(a);

		j++;
		slot++;

		if (j > 6)
		    break;

	    }

	    MainButton = new CMIGuiButton(CMIMaterial.BROWN_WOOL.newItemStack());
	    MainButton.setName(LC.info_Back.getLocale());
	    MainButton.setSlot(49);
	    MainButton.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + target.getName(), CommandType.silent);

	    inv.addButton(MainButton);

	    inv.fillEmptyButtons();
	    inv.open();
	    break;
	case thismonth:
	case month:

	    inv = new CMIGui(player);
	    inv.setTitle(CMILC.getIM(this, "title", context));

	    start = type.getStartTime();
	    // Day buttons fill slots from 0, and at most 31 are placed (j>30), so slots 0-30 stay
	    // clear of the back button at 49.
	    slot = 0;
	    j = 0;
	    for (int i = 30; i > -31; i--) {
		Integer one = plugin.getPlayTimeManager().getDaysBackDate(i);

		if (type.equals(PlaytimeRange.month) && one <= start)
		    continue;
		if (type.equals(PlaytimeRange.thismonth) && one < start)
		    continue;
		// The current month view stops once a day number is more than 32 past the range start.
		if (type.equals(PlaytimeRange.thismonth) && one - start > 32)
		    break;

		pd = target.getCMIPlayTime().getPlayDay(one);
		Long hourPlaytime = pd.getTotalTime();

		CMIMaterial one1 = CMIMaterial.BLACK_WOOL;

		if (hourPlaytime == 0L)
		    one1 = CMIMaterial.BLACK_WOOL;
		else if (hourPlaytime < (1000 * 60 * 45))
		    one1 = CMIMaterial.GRAY_WOOL;
		else if (hourPlaytime < (1000 * 60 * 90))
		    one1 = CMIMaterial.LIGHT_GRAY_WOOL;
		else if (hourPlaytime < (1000 * 60 * 135))
		    one1 = CMIMaterial.WHITE_WOOL;
		else if (hourPlaytime < (1000 * 60 * 150))
		    one1 = CMIMaterial.YELLOW_WOOL;
		else if (hourPlaytime < (1000 * 60 * 180))
		    one1 = CMIMaterial.LIME_WOOL;
		else
		    one1 = CMIMaterial.GREEN_WOOL;

		CMIGuiButton a = new CMIGuiButton(one1.newItemStack());
		a.setName(CMILC.getIM(this, "date", "[date]", plugin.getPlayTimeManager().formatDate(one)));
		a.addLore(CMITimeManager.to24hourShort(hourPlaytime));
		a.addLore(CMILC.getIM(this, "moreDetails"));
		a.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + target.getName() + " " + PlaytimeRange.today.name() + " " + one, CommandType.silent);

		a.setSlot(slot);
		inv.addButton(a);

		j++;
		slot++;

		if (j > 30)
		    break;

	    }

	    MainButton = new CMIGuiButton(CMIMaterial.BROWN_WOOL.newItemStack());
	    MainButton.setName(LC.info_Back.getLocale());
	    MainButton.setSlot(49);
	    MainButton.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + target.getName(), CommandType.silent);

	    inv.addButton(MainButton);

	    inv.fillEmptyButtons();
	    inv.open();
	    break;
	default:
	    break;
	}
	return true;
    }

    static int c = 0;
}
