package com.Quarilor.CMI.Modules.Economy;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;

/**
 * One user's money: a balance for each economy world group. The user keeps the account; the
 * group in use is the one holding the world the user is (or was last) in.
 */
public class CMIEconomyAccount {

    private final CMIUser user;
    /** Group name (lower case) -> balance. */
    private final Map<String, Double> balances = new HashMap<String, Double>();

    public CMIEconomyAccount(CMIUser user) {
	this.user = user;
    }

    private static EconomyManager getManager() {
	return CMI.getInstance().getEconomyManager();
    }

    /**
     * The world group of the world the user is in; the default group when it is not known.
     */
    public CMIEconomyWorldGroup getCurrentWorldGroup() {
	Location loc = null;
	try {
	    loc = user == null ? null : user.getLocation();
	} catch (Throwable e) {
	}
	return getManager().getWorldGroup(loc == null || loc.getWorld() == null ? null : loc.getWorld().getName());
    }

    public double getBalance() {
	return getBalance(getCurrentWorldGroup());
    }

    /**
     * The balance in that group; the group's starting balance while the user has none there yet.
     */
    public double getBalance(CMIEconomyWorldGroup group) {
	Double balance = balances.get(group.getName().toLowerCase());
	return balance == null ? group.getStartingBalance() : balance;
    }

    public void setBalance(double amount) {
	setBalance(getCurrentWorldGroup(), amount);
    }

    public void setBalance(CMIEconomyWorldGroup group, double amount) {
	balances.put(group.getName().toLowerCase(), amount);
    }

    public boolean has(double amount) {
	return getBalance() >= amount;
    }

    /**
     * Takes the amount from the current group's balance; false (and nothing taken) when it is
     * larger than the balance or not a positive number.
     */
    public boolean withdraw(double amount) {
	if (amount < 0 || Double.isNaN(amount) || amount > getBalance())
	    return false;
	setBalance(getBalance() - amount);
	return true;
    }

    /**
     * Adds the amount to the current group's balance; false for a negative amount.
     */
    public boolean deposit(double amount) {
	if (amount < 0 || Double.isNaN(amount) || Double.isInfinite(amount))
	    return false;
	setBalance(getBalance() + amount);
	return true;
    }

    /**
     * The balances as kept in the data base: group:balance pairs split by ';'.
     */
    public String serialize() {
	StringBuilder sb = new StringBuilder();
	for (Map.Entry<String, Double> one : balances.entrySet()) {
	    if (sb.length() > 0)
		sb.append(';');
	    sb.append(one.getKey()).append(':').append(one.getValue());
	}
	return sb.toString();
    }

    /**
     * Reads what serialize() wrote. A plain number is taken as the default group's balance.
     */
    public void deserialize(String text) {
	balances.clear();
	if (text == null || text.isEmpty())
	    return;
	for (String one : text.split(";")) {
	    try {
		if (!one.contains(":")) {
		    balances.put(getManager().getDefaultGroup().getName().toLowerCase(), Double.parseDouble(one));
		    continue;
		}
		String[] split = one.split(":", 2);
		balances.put(split[0].toLowerCase(), Double.parseDouble(split[1]));
	    } catch (NumberFormatException e) {
	    }
	}
    }
}
