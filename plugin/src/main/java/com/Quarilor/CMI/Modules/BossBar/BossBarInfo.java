package com.Quarilor.CMI.Modules.BossBar;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/**
 * One boss bar message of a user: its text, colour, style and fill, for how long it stays
 * (keepFor, ticks), how it fills on its own (adjustPerc every auto ticks) and the commands run when
 * an auto fill reaches its end. The shown bar itself is made by the BossBarManager.
 */
public class BossBarInfo {

    private final CMIUser user;
    private final String nameOfBar;
    private BossBar bar;
    private String titleOfBar = "";
    private BarColor color;
    private BarStyle style;
    private Double percentage;
    private Double adjustPerc;
    private Integer auto;
    private int keepFor = 0;
    private List<String> cmds = new ArrayList<String>();
    private Integer id;
    private Integer autoId;

    /**
     * @param name the bar's name, by which a later message updates it; null gives a name of its own
     */
    public BossBarInfo(CMIUser user, String name) {
	this.user = user;
	this.nameOfBar = name == null ? "CMIBossBar" + System.nanoTime() : name;
    }

    /** A bar of the online player's user. */
    public BossBarInfo(Player player, String name) {
	this(CMIUser.getUser(player), name);
    }

    public CMIUser getUser() {
	return user;
    }

    public String getNameOfBar() {
	return nameOfBar;
    }

    public BossBar getBar() {
	return bar;
    }

    public void setBar(BossBar bar) {
	this.bar = bar;
    }

    public String getTitleOfBar() {
	return titleOfBar;
    }

    /** Sets the bar's text, '&' colour codes translated. */
    public void setTitleOfBar(String titleOfBar) {
	this.titleOfBar = titleOfBar == null ? "" : net.Quarilor.CMILib.Colors.CMIChatColor.translate(titleOfBar);
    }

    public BarColor getColor() {
	return color;
    }

    public void setColor(BarColor color) {
	this.color = color;
    }

    public BarStyle getStyle() {
	return style;
    }

    public void setStyle(BarStyle style) {
	this.style = style;
    }

    /**
     * How full the bar is, 0 to 1; null when not given.
     */
    public Double getPercentage() {
	return percentage;
    }

    /** Sets how full the bar is from a current and a highest value, e.g. 5 of 20 fills a quarter. */
    public void setPercentage(double max, double current) {
	setPercentage(max <= 0 ? 0D : current / max);
    }

    public void setPercentage(Double percentage) {
	if (percentage != null)
	    percentage = Math.max(0D, Math.min(1D, percentage));
	this.percentage = percentage;
    }

    /**
     * What each auto step adds to the fill (negative empties it); null for a fixed fill.
     */
    public Double getAdjustPerc() {
	return adjustPerc;
    }

    public void setAdjustPerc(Double adjustPerc) {
	this.adjustPerc = adjustPerc;
    }

    /**
     * Ticks between two auto updates; null or 0 for none.
     */
    public Integer getAuto() {
	return auto;
    }

    public void setAuto(Integer auto) {
	this.auto = auto;
    }

    /**
     * Ticks the bar stays shown; 0 keeps it until removed.
     */
    public int getKeepFor() {
	return keepFor;
    }

    public void setKeepForTicks(Integer ticks) {
	keepFor = ticks == null || ticks < 0 ? 0 : ticks;
    }

    public List<String> getCommands() {
	return cmds;
    }

    /**
     * The commands with the player's placeholders filled in.
     */
    public List<String> getCommands(Player player) {
	if (cmds == null || cmds.isEmpty())
	    return null;
	Snd snd = new Snd().setSender(player).setTarget(player);
	List<String> list = new ArrayList<String>();
	for (String one : cmds)
	    list.add(CMI.getInstance().getPlaceholderAPIManager().updatePlaceHolders(player, CMI.getInstance().getLM().updateSnd(snd, one)));
	return list;
    }

    public void setCmds(List<String> cmds) {
	this.cmds = cmds == null ? new ArrayList<String>() : cmds;
    }

    public void setId(Integer id) {
	this.id = id;
    }

    public void setAutoId(Integer autoId) {
	this.autoId = autoId;
    }

    /**
     * Stops the pending hide.
     */
    public void cancelHideScheduler() {
	if (id != null)
	    Bukkit.getScheduler().cancelTask(id);
	id = null;
    }

    /**
     * Stops the pending auto update.
     */
    public void cancelAutoScheduler() {
	if (autoId != null)
	    Bukkit.getScheduler().cancelTask(autoId);
	autoId = null;
    }

    /**
     * Takes the bar off the player's screen and out of the user's bars.
     */
    public void remove() {
	cancelHideScheduler();
	cancelAutoScheduler();
	if (bar != null) {
	    bar.setVisible(false);
	    bar.removeAll();
	}
	bar = null;
	if (user != null)
	    user.removeBossBar(this);
    }
}
