/*
 * Shows a player's tracked playtime in inventory menus. perform reads an optional range name, an
 * optional number and a target name from the arguments, then opens either a summary menu with one
 * button per PlaytimeRange or, for the day, week and month ranges, a grid of hours or days.
 * Clickable buttons carry silent commands that run this same command again with new arguments, so
 * moving between menus always goes back through perform. getExtra registers the default texts that
 * perform later fetches with CMILC.getIM by the same keys.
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
import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class cplaytime implements Cmd {
    static int c = 0;

    @Override
    public void getExtra(ConfigReader c) {

	c.get("moreDetails", "{gcp}Click for more details");
	c.get("title", "&8[playerDisplayName] {gcp}playtime");
	c.get("date", "&8[date]");

	c.get("time", "{gcs}[hour]:00{gcn}-{gcs}[nextHour]:00");

	// Range labels are keyed by the enum constant name, so the summary menu can fetch each one
	// with one.name(); a constant not listed below gets no default text.
	for (PlaytimeRange one : PlaytimeRange.values()) {
	    switch (one) {
	    case thishour:
		c.get(one.name(), "{gcp}Current hour");
		break;
	    case hourback:
		c.get(one.name(), "{gcp}Previous hour");
		break;
	    case today:
		c.get(one.name(), "{gcp}Today");
		break;
	    case yesterday:
		c.get(one.name(), "{gcp}Yesterday");
		break;
	    case thisweek:
		c.get(one.name(), "{gcp}Current week");
		break;
	    case week:
		c.get(one.name(), "{gcp}7 day range");
		break;
	    case thismonth:
		c.get(one.name(), "{gcp}Current month");
		break;
	    case month:
		c.get(one.name(), "{gcp}30 day range");
		break;
	    case thisyear:
		c.get(one.name(), "{gcp}Current year");
		break;
	    case year:
		c.get(one.name(), "{gcp}365 day range");
		break;
	    case total:
		c.get(one.name(), "{gcp}Total");
		break;
	    default:
		break;
	    }
	}

    }

    @Override
    @CAnnotation(
	info = "Detailed playtime",
	args = "(playerName)",
	tab = "playername",
	regVar = { 0, 1, 2, 3 },
	consoleVar = 666,
	modules = "cmiplaytime",
	others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	// When playtime tracking is off, the command stops before any user lookup.
	if (!plugin.getConfigManager().isCMIPlayTimeTracking()) {
	    LC.info_FeatureNotEnabled.sendMessage(sender);
	    return null;
	}

	Player p = (Player) sender;

	String trg = null;
	PlaytimeRange range = null;
	Integer time = null;

	// Each argument is tried as a range name until one range is found, then as an integer until
	// one number is parsed, and otherwise becomes the target, with a later leftover argument
	// replacing an earlier one; for example "steve today 19000" gives trg steve, range today and
	// time 19000, and a player name that matches a range or parses as a number is taken as that
	// instead.
	for (String one : args) {

	    if (range == null) {
		PlaytimeRange t = PlaytimeRange.getByName(one);
		if (t != null) {
		    range = t;
		    continue;
		}
	    }

	    if (time == null) {
		try {
		    time = Integer.parseInt(one);
		    continue;
		} catch (Exception e) {
		}
	    }

	    trg = one;
	}

	CMIUser trgU = plugin.getUser(sender, trg, this);
	if (trgU == null)
	    return null;
	// Playtime is refreshed before any of the values below are read.
	trgU.getCMIPlayTime().updatePlayTime();

	// Sender and target go into Snd so the menu titles can fill in the target's display name.
	Snd snd = new Snd();

	snd.setSender(sender);
	snd.setTarget(trgU);

	// With no range given, the summary menu opens, and each range sits at the slot its enum value
	// gives; detailed ranges also get a click command that runs this command again with that range
	// name and the target name.
	if (range == null) {
	    CMIGui display = new CMIGui(p);
	    display.setTitle(CMILC.getIM(this, "title", snd));
	    display.setInvSize(GUIManager.GUIRows.r6);

	    for (PlaytimeRange one : PlaytimeRange.values()) {

		CMIGuiButton button = new CMIGuiButton(one.getColor().newItemStack());
		button.setName(CMILC.getIM(this, one.name()));
		button.setSlot(one.getSlot());
		button.addLore(CMITimeManager.to24hourShort(trgU.getCMIPlayTime().getPlayTime(one)));
		if (one.isDetailed()) {
		    // The subcommand word is the class's simple name, so the command text matches this
		    // class's name.
		    button.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + one.name() + " " + trgU.getName(), CommandType.silent);
		    button.addLore(CMILC.getIM(this, "moreDetails"));
		}
		display.addButton(button);
	    }
	    display.fillEmptyButtons();
	    display.open();
	    return true;
	}

	switch (range) {
	case today:
	case yesterday:

	    CMIGui gui = new CMIGui(p);
	    gui.setTitle(CMILC.getIM(this, "title", snd));

	    // Today is the default day; yesterday uses that range's start time, and for today a number
	    // from the arguments picks that day instead, which is how the day buttons in the week and
	    // month views open one date.
	    CMIPlayDay day = trgU.getCMIPlayTime().getPlayDayOfToday();

	    if (range.equals(PlaytimeRange.yesterday))
		day = trgU.getCMIPlayTime().getPlayDay(PlaytimeRange.yesterday.getStartTime());
	    else if (time != null) {
		day = trgU.getCMIPlayTime().getPlayDay(time);
	    }

	    // Groups of three hours, with a gap slot after each group and an extra one after every second group
	    int j = 0;
	    // Tracing the slots: hours 0 to 2 land in 10 to 12, slot 13 is skipped, hours 3 to 5 land
	    // in 14 to 16, then 17 and 18 are skipped, so each 9-slot row holds six hours and hours 21
	    // to 23 end at 41 to 43, clear of the back button at 49.
	    int slot = 10;
	    int r = 0;
	    for (int i = 0; i < 24; i++) {

		CMIMaterial color = CMIMaterial.BLACK_WOOL;
		Long t = day.getHourPlaytime(i);

		// The limits are in milliseconds: 15, 30, 45, 50 and 60 minutes; for example 40 minutes is
		// 2,400,000 ms, which is below 2,700,000 but not below 1,800,000, so it gets WHITE_WOOL.
		if (t == 0L)
		    color = CMIMaterial.BLACK_WOOL;
		else if (t < 900000)
		    color = CMIMaterial.GRAY_WOOL;
		else if (t < 1800000)
		    color = CMIMaterial.LIGHT_GRAY_WOOL;
		else if (t < 2700000)
		    color = CMIMaterial.WHITE_WOOL;
		else if (t < 3000000)
		    color = CMIMaterial.YELLOW_WOOL;
		else if (t < 3600000)
		    color = CMIMaterial.LIME_WOOL;
		else
		    color = CMIMaterial.GREEN_WOOL;

		CMIGuiButton button = new CMIGuiButton(color.newItemStack());
		// The label shows i and i + 1, so the last button reads 23:00 to 24:00.
		button.setName(CMILC.getIM(this, "time", "[hour]", i, "[nextHour]", (i + 1)));
		button.addLore(CMITimeManager.to24hourShort(t));

		button.setSlot(slot);
		gui.addButton(button);
		j++;
		slot++;
		if (j > 2) {
		    r++;
		    j = 0;
		    slot += 1;
		    if (r > 1) {
			r = 0;
			slot += 1;
		    }
		}
	    }

	    CMIGuiButton button = new CMIGuiButton(CMIMaterial.BROWN_WOOL.newItemStack());
	    button.setName(LC.info_Back.getLocale());
	    button.setSlot(49);
	    // The back command passes only the target name, so range stays null and the summary menu
	    // opens.
	    button.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + trgU.getName(), CommandType.silent);
	    gui.addButton(button);

	    gui.fillEmptyButtons();
	    gui.open();
	    break;
	case thisweek:
	case week:

	    gui = new CMIGui(p);
	    gui.setTitle(CMILC.getIM(this, "title", snd));

	    Integer start = range.getStartTime();

	    int c2 = 0;
	    slot = 10;
	    // Days from 7 back to 6 ahead are checked; week skips the start date itself while thisweek
	    // keeps it, and at most seven buttons are placed, in slots 10 to 16.
	    for (int i = 7; i > -7; i--) {
		Integer dt = plugin.getPlayTimeManager().getDaysBackDate(i);

		if (range.equals(PlaytimeRange.week) && dt <= start)
		    continue;
		else if (range.equals(PlaytimeRange.thisweek) && dt < start)
		    continue;

		day = trgU.getCMIPlayTime().getPlayDay(dt);
		Long t = day.getTotalTime();

		CMIMaterial color = CMIMaterial.BLACK_WOOL;

		// Daily limits are 45, 90, 135, 150 and 180 minutes; for example 100 minutes is not below
		// 90 but is below 135, so it gets WHITE_WOOL.
		if (t == 0L)
		    color = CMIMaterial.BLACK_WOOL;
		else if (t < 45 * 60 * 1000)
		    color = CMIMaterial.GRAY_WOOL;
		else if (t < 90 * 60 * 1000)
		    color = CMIMaterial.LIGHT_GRAY_WOOL;
		else if (t < 135 * 60 * 1000)
		    color = CMIMaterial.WHITE_WOOL;
		else if (t < 150 * 60 * 1000)
		    color = CMIMaterial.YELLOW_WOOL;
		else if (t < 180 * 60 * 1000)
		    color = CMIMaterial.LIME_WOOL;
		else
		    color = CMIMaterial.GREEN_WOOL;

		button = new CMIGuiButton(color.newItemStack());
		button.setName(CMILC.getIM(this, "date", "[date]", plugin.getPlayTimeManager().formatDate(dt)));
		button.addLore(CMITimeManager.to24hourShort(t));
		button.addLore(CMILC.getIM(this, "moreDetails"));
		// The click passes "today" plus this date, which the argument loop reads as the range and
		// the time, opening the hour grid for that day.
		button.addCommand(
		    CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + trgU.getName() + " " + PlaytimeRange.today.name() + " " + dt, CommandType.silent);

		button.setSlot(slot);
		gui.addButton(button);
		c2++;
		slot++;
		if (c2 > 6)
		    break;
	    }

	    button = new CMIGuiButton(CMIMaterial.BROWN_WOOL.newItemStack());
	    button.setName(LC.info_Back.getLocale());
	    button.setSlot(49);
	    button.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + trgU.getName(), CommandType.silent);
	    gui.addButton(button);

	    gui.fillEmptyButtons();
	    gui.open();
	    break;
	case thismonth:
	case month:
	    gui = new CMIGui(p);
	    gui.setTitle(CMILC.getIM(this, "title", snd));

	    start = range.getStartTime();
	    c2 = 0;
	    slot = 0;
	    // Days from 30 back to 30 ahead are checked from slot 0 upward; thismonth stops once a
	    // date is more than 32 past its start, and at most 31 buttons are placed, so they end by
	    // slot 30.
	    for (int i = 30; i > -31; i--) {
		Integer dt = plugin.getPlayTimeManager().getDaysBackDate(i);

		if (range.equals(PlaytimeRange.month) && dt <= start)
		    continue;
		else if (range.equals(PlaytimeRange.thismonth) && dt < start)
		    continue;
		if (range.equals(PlaytimeRange.thismonth) && dt - start > 32)
		    break;

		day = trgU.getCMIPlayTime().getPlayDay(dt);
		Long t = day.getTotalTime();

		CMIMaterial color = CMIMaterial.BLACK_WOOL;

		if (t == 0L)
		    color = CMIMaterial.BLACK_WOOL;
		else if (t < 45 * 60 * 1000)
		    color = CMIMaterial.GRAY_WOOL;
		else if (t < 90 * 60 * 1000)
		    color = CMIMaterial.LIGHT_GRAY_WOOL;
		else if (t < 135 * 60 * 1000)
		    color = CMIMaterial.WHITE_WOOL;
		else if (t < 150 * 60 * 1000)
		    color = CMIMaterial.YELLOW_WOOL;
		else if (t < 180 * 60 * 1000)
		    color = CMIMaterial.LIME_WOOL;
		else
		    color = CMIMaterial.GREEN_WOOL;

		button = new CMIGuiButton(color.newItemStack());
		button.setName(CMILC.getIM(this, "date", "[date]", plugin.getPlayTimeManager().formatDate(dt)));
		button.addLore(CMITimeManager.to24hourShort(t));
		button.addLore(CMILC.getIM(this, "moreDetails"));
		button.addCommand(
		    CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + trgU.getName() + " " + PlaytimeRange.today.name() + " " + dt, CommandType.silent);

		button.setSlot(slot);
		gui.addButton(button);
		c2++;
		slot++;
		if (c2 > 30)
		    break;
	    }

	    button = new CMIGuiButton(CMIMaterial.BROWN_WOOL.newItemStack());
	    button.setName(LC.info_Back.getLocale());
	    button.setSlot(49);
	    button.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + trgU.getName(), CommandType.silent);
	    gui.addButton(button);

	    gui.fillEmptyButtons();
	    gui.open();
	    break;
	// Any other range opens no menu, and the method still returns true.
	default:
	    break;
	}

	return true;
    }

}
