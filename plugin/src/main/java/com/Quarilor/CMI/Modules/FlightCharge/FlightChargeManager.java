package com.Quarilor.CMI.Modules.FlightCharge;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIFlightCharge;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.BossBar.BossBarInfo;
import com.Quarilor.CMI.Modules.ModuleHandling.CMIModule;
import com.Quarilor.CMI.commands.list.flightcharge;
import com.Quarilor.CMI.commands.list.flyc;

import java.io.File;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.boss.BarColor;
import org.bukkit.entity.Player;

/**
 * Flight charges, set up in Settings/FlightCharge.yml: a player whose flight charge mode is on
 * uses charge each second of flight and loses flight when none is left; charge is bought with
 * money or experience (flightcharge command), or bought again by itself when it runs low and the
 * player turned auto recharge on.
 */
public class FlightChargeManager {

    private final CMI plugin;
    private boolean enabled = true;
    private int maxChargeLevel = 1000;
    private double chargeUsage = 1D;
    private double moneyRechargeCost = 1D;
    private double expRechargeCost = 1D;
    private boolean enabledByDefault = false;
    private int autoRechargeBelow = 10;
    private int autoRechargeAmount = 100;
    private CMITask task = null;

    public FlightChargeManager(CMI plugin) {
	this.plugin = plugin;
	load();
    }

    public void load() {
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "FlightCharge.yml"));
	c.addComment("Enabled", "Whether flight charges are in use");
	enabled = c.get("Enabled", true);
	c.addComment("MaxChargeLevel", "Highest charge level a player can have");
	maxChargeLevel = c.get("MaxChargeLevel", 1000);
	c.addComment("ChargeUsage", "Charge used for each second of flight");
	chargeUsage = c.get("ChargeUsage", 1D);
	c.addComment("Recharge.Money", "Money one charge costs; 0 turns money recharge off");
	moneyRechargeCost = c.get("Recharge.Money", 1D);
	c.addComment("Recharge.Exp", "Experience one charge costs; 0 turns experience recharge off");
	expRechargeCost = c.get("Recharge.Exp", 1D);
	c.addComment("EnableFlightOnCharge", "Whether a player who gets charge is allowed to fly at once");
	enabledByDefault = c.get("EnableFlightOnCharge", false);
	c.addComment("AutoRecharge.Below", "Auto recharge buys charge when the charge falls to this level");
	autoRechargeBelow = c.get("AutoRecharge.Below", 10);
	c.addComment("AutoRecharge.Amount", "Charge auto recharge buys at a time");
	autoRechargeAmount = c.get("AutoRecharge.Amount", 100);
	c.save();

	if (task != null)
	    task.cancel();
	task = null;
	if (enabled)
	    task = CMIScheduler.scheduleSyncRepeatingTask(plugin, this::tick, 20L, 20L);
    }

    public boolean isEnabled() {
	return enabled && CMIModule.flightcharge.isEnabled();
    }

    public int getMaxChargeLevel() {
	return maxChargeLevel;
    }

    public double getMoneyRechargeCost() {
	return moneyRechargeCost;
    }

    public double getExpRechargeCost() {
	return expRechargeCost;
    }

    public boolean isFlightChargeEnabledByDefault() {
	return enabledByDefault;
    }

    /**
     * Uses charge of every flying player in flight charge mode; one left without charge stops
     * flying.
     */
    private void tick() {
	if (!isEnabled())
	    return;
	for (Player player : Bukkit.getOnlinePlayers()) {
	    if (!player.isFlying() || player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR)
		continue;
	    CMIUser user = plugin.getPlayerManager().getUser(player);
	    if (user == null || !user.getFlightCharge().isEnabled())
		continue;
	    user.getFlightCharge().takeCharge(chargeUsage);
	    autorecharge(user);
	    updateBossBar(user);
	    if (user.getFlightCharge().getSafeCharge() <= 0) {
		player.setFlying(false);
		player.setAllowFlight(false);
		CMILC.info(flyc.class, player, "noCharge");
	    }
	    user.addForDelayedSave();
	}
    }

    /**
     * Buys charge for the user when auto recharge is on and the charge fell to the set level:
     * with money first, then with experience, as far as the user can pay and up to the highest
     * level.
     */
    public void autorecharge(CMIUser user) {
	CMIFlightCharge charge = user.getFlightCharge();
	if (!charge.isAutoRecharge() || charge.getSafeCharge() > autoRechargeBelow)
	    return;
	int amount = (int) Math.min(autoRechargeAmount, charge.getMax() - charge.getSafeCharge());
	if (amount <= 0)
	    return;
	if (charge.isMoneyAutoRecharge() && moneyRechargeCost > 0) {
	    int canPay = (int) Math.min(amount, user.getBalance() / moneyRechargeCost);
	    if (canPay > 0 && user.withdraw(canPay * moneyRechargeCost)) {
		charge.addCharge(canPay);
		amount -= canPay;
	    }
	}
	if (amount > 0 && charge.isExpAutoRecharge() && expRechargeCost > 0 && user.isOnline()) {
	    int canPay = (int) Math.min(amount, user.getExp() / expRechargeCost);
	    if (canPay > 0) {
		user.takeExp((int) Math.ceil(canPay * expRechargeCost));
		charge.addCharge(canPay);
	    }
	}
	user.addForDelayedSave();
    }

    /** Shows the user's charge in a boss bar for a few seconds. */
    public void updateBossBar(CMIUser user) {
	if (!user.isOnline())
	    return;
	CMIFlightCharge charge = user.getFlightCharge();
	BossBarInfo bar = new BossBarInfo(user, "CMIFlightCharge");
	bar.setKeepForTicks(60);
	bar.setColor(BarColor.GREEN);
	bar.setPercentage(charge.getMax() <= 0 ? 0D : charge.getSafeCharge() / charge.getMax());
	bar.setTitleOfBar(CMILC.getIM(flightcharge.class, "bossbar", "[charge]", charge.getSafeCharge().intValue(), "[changeAmount]", "", "[max]", (int) charge.getMax()
	    .doubleValue()));
	user.addBossBar(bar);
    }
}
