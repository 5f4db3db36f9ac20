package com.Quarilor.CMI.Modules.Economy;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Hooks.CMIHookType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The program's own economy. Balances live in each user's CMIEconomyAccount; this manager holds
 * the settings from Settings/Economy.yml (written with its defaults when missing): the money
 * format, payment rules and the world groups with their limits and taxes.
 */
public class EconomyManager {

    public enum CMIMoneyLogType {
	Transfer;
    }

    private CMI plugin;
    private boolean enabled = true;
    private boolean confirmation = false;
    private boolean offlinePayments = true;
    private boolean log = true;
    private String format = "$[money]";
    private DecimalFormat decimalFormat = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
    private final Map<String, CMIEconomyWorldGroup> groups = new LinkedHashMap<String, CMIEconomyWorldGroup>();
    private CMIEconomyWorldGroup defaultGroup = new CMIEconomyWorldGroup("default");
    private VaultManager vaultManager;
    private boolean balTopDisplayWithShorts = false;
    private int balTopRefreshInterval = 0;
    private double maxChequeValue = 0D;
    private boolean chequePaperRequired = true;
    private com.Quarilor.CMI.Containers.CMILeaderboard<Double> leaderboard;
    private long leaderboardBuilt = 0L;

    public EconomyManager(CMI plugin) {
	this.plugin = plugin;
	loadConfig();
    }

    public void loadConfig() {
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "Economy.yml"));
	c.addComment("Enabled", "Turns this plug-in's own economy on or off");
	enabled = c.get("Enabled", true);
	c.addComment("Format", "How money is shown. [money] is the amount");
	format = c.get("Format", "$[money]");
	c.addComment("Confirmation", "Payments between players have to be confirmed by a click");
	confirmation = c.get("Confirmation", false);
	c.addComment("OfflinePayments", "Players can pay players who are offline");
	offlinePayments = c.get("OfflinePayments", true);
	c.addComment("Log", "Payments are written to Logs/MoneyLog.txt");
	log = c.get("Log", true);

	c.addComment("BalTop.DisplayWithShorts", "The top list shows large balances cut down, as 1.5k or 2.3m");
	balTopDisplayWithShorts = c.get("BalTop.DisplayWithShorts", false);
	c.addComment("BalTop.RefreshInterval", "Seconds the top list is kept before balances are read again (0: at every use)");
	balTopRefreshInterval = Math.max(0, c.get("BalTop.RefreshInterval", 0));
	c.addComment("Cheque.MaxValue", "Largest amount one cheque can hold (0: no limit)");
	maxChequeValue = c.get("Cheque.MaxValue", 0D);
	c.addComment("Cheque.PaperRequired", "A player has to hold paper to write a cheque on it");
	chequePaperRequired = c.get("Cheque.PaperRequired", true);

	c.addComment("WorldGroups", "Worlds sharing one balance. A group with no worlds covers every world no other group names");
	if (!c.getC().isConfigurationSection("WorldGroups"))
	    c.get("WorldGroups.default.Worlds", new ArrayList<String>());

	groups.clear();
	defaultGroup = null;
	ConfigurationSection section = c.getC().getConfigurationSection("WorldGroups");
	for (String name : section.getKeys(false)) {
	    String p = "WorldGroups." + name + ".";
	    CMIEconomyWorldGroup group = new CMIEconomyWorldGroup(name);
	    group.setWorlds(c.get(p + "Worlds", new ArrayList<String>()));
	    group.setStartingBalance(c.get(p + "StartingBalance", 0D));
	    group.setFractions(c.get(p + "Fractions", true));
	    group.setMinimalPay(c.get(p + "MinimalPay", 0D));
	    group.setMaximumAmount(c.get(p + "MaximumAmount", 1000000000000D));
	    group.setTax(new CMIEconomyTax(CMIEconomyTaxType.getByName(c.get(p + "Tax.Type", "None")), c.get(p + "Tax.Amount", 0D), c.get(p + "Tax.DeductOnTop", false)));
	    groups.put(name.toLowerCase(), group);
	    if (defaultGroup == null && group.getWorlds().isEmpty())
		defaultGroup = group;
	}
	if (defaultGroup == null)
	    defaultGroup = groups.isEmpty() ? new CMIEconomyWorldGroup("default") : groups.values().iterator().next();

	c.save();
    }

    public boolean isEnabled() {
	return enabled;
    }

    public boolean isConfirmation() {
	return confirmation;
    }

    public boolean isOfflinePayments() {
	return offlinePayments;
    }

    public boolean isVaultEnabled() {
	return CMIHookType.Vault.isEnabled();
    }

    public VaultManager getVaultManager() {
	if (vaultManager == null)
	    vaultManager = new VaultManager();
	return vaultManager;
    }

    public CMIEconomyWorldGroup getDefaultGroup() {
	return defaultGroup;
    }

    /**
     * The group naming that world, else the default group.
     */
    public CMIEconomyWorldGroup getWorldGroup(String world) {
	if (world != null) {
	    for (CMIEconomyWorldGroup one : groups.values()) {
		if (one.containsWorld(world))
		    return one;
	    }
	}
	return defaultGroup;
    }

    /**
     * The amount as players see it, e.g. 1234.5 as "$1,234.50".
     */
    public synchronized String format(double amount) {
	return CMIChatColor.translate(format.replace("[money]", decimalFormat.format(amount)));
    }

    /**
     * The amount as players see it; with shorts, from a thousand up it is cut down to k, m or b
     * with one decimal, e.g. 1500 as "$1.5k".
     */
    public String format(double amount, boolean shorts) {
	if (!shorts || Math.abs(amount) < 1000D)
	    return format(amount);
	String[] units = { "k", "m", "b" };
	double value = amount;
	int unit = -1;
	while (Math.abs(value) >= 1000D && unit < units.length - 1) {
	    value /= 1000D;
	    unit++;
	}
	String text = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(value) + units[unit];
	return CMIChatColor.translate(format.replace("[money]", text));
    }

    public boolean isBalTopDisplayWithShorts() {
	return balTopDisplayWithShorts;
    }

    /**
     * The money top list over every known user, read again when it is older than the refresh
     * interval.
     */
    public synchronized com.Quarilor.CMI.Containers.CMILeaderboard<Double> getLeaderboard() {
	if (leaderboard == null)
	    leaderboard = new com.Quarilor.CMI.Containers.CMILeaderboard<Double>(() -> {
		Map<java.util.UUID, Double> values = new LinkedHashMap<java.util.UUID, Double>();
		for (CMIUser one : plugin.getPlayerManager().getAllUsers().values())
		    values.put(one.getUniqueId(), one.getBalance());
		return values;
	    });
	if (!leaderboard.isBuilding() && System.currentTimeMillis() - leaderboardBuilt >= balTopRefreshInterval * 1000L) {
	    leaderboard.rebuild();
	    leaderboardBuilt = System.currentTimeMillis();
	}
	return leaderboard;
    }

    /**
     * Whether the top list is being built right now; null when it was never built.
     */
    public Boolean isRecalculatingTop() {
	com.Quarilor.CMI.Containers.CMILeaderboard<Double> lb = leaderboard;
	if (lb == null || !lb.isBuilt())
	    return null;
	return lb.isBuilding();
    }

    /**
     * All known users' balances added up.
     */
    public double getTotalServerMoney() {
	double total = 0D;
	for (CMIUser one : plugin.getPlayerManager().getAllUsers().values())
	    total += one.getBalance();
	return total;
    }

    /**
     * Largest amount one cheque can hold; 0 for no limit.
     */
    public Double getMaxChequeValue() {
	return maxChequeValue;
    }

    public boolean isChequePaperRequired() {
	return chequePaperRequired;
    }

    /**
     * Reads an amount as typed: "150", "1,500.5", "2k" (thousands), "1.5m" (millions), "3b"
     * (billions), with or without the currency sign. Null when it is no amount.
     */
    public Double translateMoney(String text) {
	if (text == null)
	    return null;
	String t = text.trim().toLowerCase().replace(",", "").replace("$", "");
	if (t.isEmpty())
	    return null;
	double multiplier = 1;
	char last = t.charAt(t.length() - 1);
	if (last == 'k' || last == 'm' || last == 'b') {
	    multiplier = last == 'k' ? 1000D : last == 'm' ? 1000000D : 1000000000D;
	    t = t.substring(0, t.length() - 1);
	}
	if (!t.matches("-?\\d+(\\.\\d+)?|-?\\.\\d+"))
	    return null;
	try {
	    return Double.parseDouble(t) * multiplier;
	} catch (NumberFormatException e) {
	    return null;
	}
    }

    /**
     * Writes one payment to Logs/MoneyLog.txt (when logging is on).
     *
     * @param target the user getting the money
     * @param source the user paying, or null for the console
     * @param comment extra text for the line, or null
     */
    public void moneyLog(CMIUser target, CMIUser source, double amount, CMIMoneyLogType type, String comment) {
	if (!log)
	    return;
	File folder = new File(plugin.getDataFolder(), "Logs");
	folder.mkdirs();
	String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + type.name() + " " + (source == null ? "Console" : source.getName()) + " -> "
	    + (target == null ? "?" : target.getName()) + " " + amount + (comment == null ? "" : " " + comment);
	try (PrintWriter out = new PrintWriter(new FileWriter(new File(folder, "MoneyLog.txt"), true))) {
	    out.println(line);
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }
}
