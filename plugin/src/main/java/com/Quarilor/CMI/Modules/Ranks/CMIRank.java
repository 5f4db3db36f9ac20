package com.Quarilor.CMI.Modules.Ranks;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIExperience;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Ranks.RankManager.rankupFailType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.Quarilor.CMILib.Colors.CMIChatColor;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * One rank: where players can go from it, what it takes to get there (money, experience, votes,
 * play time in minutes, permissions, items), whether that is taken on rank up, and the commands
 * run when a player reaches it or ranks down from it.
 */
public class CMIRank {

    private final String name;
    private String displayName;
    private boolean defaultRank = false;
    private boolean autoRankup = false;
    private boolean rankUpConfirmation = false;
    private double money = 0D;
    private long exp = 0L;
    private int votes = 0;
    private long playTimeMinutes = 0L;
    private List<String> permissions = new ArrayList<>();
    private Map<Material, Integer> items = new LinkedHashMap<>();
    private boolean takeMoney = true;
    private boolean takeExp = true;
    private boolean takeItems = true;
    private List<String> nextRanks = new ArrayList<>();
    private List<String> commands = new ArrayList<>();
    private List<String> rankDownCommands = new ArrayList<>();

    public CMIRank(String name) {
	this.name = name;
    }

    private static RankManager manager() {
	return CMI.getInstance().getRankManager();
    }

    public String getName() {
	return name;
    }

    /**
     * The shown name with colours; the rank's name when none is set.
     */
    public String getDisplayName() {
	return CMIChatColor.translate(displayName == null || displayName.isEmpty() ? name : displayName);
    }

    void setDisplayName(String displayName) {
	this.displayName = displayName;
    }

    public boolean isDefaultRank() {
	return defaultRank;
    }

    void setDefaultRank(boolean defaultRank) {
	this.defaultRank = defaultRank;
    }

    public boolean isAutoRankup() {
	return autoRankup;
    }

    void setAutoRankup(boolean autoRankup) {
	this.autoRankup = autoRankup;
    }

    /** Whether ranking up to this rank has to be confirmed. */
    public boolean isRankUpConfirmation() {
	return rankUpConfirmation;
    }

    void setRankUpConfirmation(boolean rankUpConfirmation) {
	this.rankUpConfirmation = rankUpConfirmation;
    }

    public double getMoney() {
	return money;
    }

    void setMoney(double money) {
	this.money = money;
    }

    public long getExp() {
	return exp;
    }

    void setExp(long exp) {
	this.exp = exp;
    }

    public int getVotes() {
	return votes;
    }

    void setVotes(int votes) {
	this.votes = votes;
    }

    public long getPlayTimeMinutes() {
	return playTimeMinutes;
    }

    void setPlayTimeMinutes(long playTimeMinutes) {
	this.playTimeMinutes = playTimeMinutes;
    }

    public List<String> getPermissions() {
	return permissions;
    }

    void setPermissions(List<String> permissions) {
	this.permissions = permissions;
    }

    public Map<Material, Integer> getItems() {
	return items;
    }

    void setItems(Map<Material, Integer> items) {
	this.items = items;
    }

    void setTake(boolean money, boolean exp, boolean items) {
	takeMoney = money;
	takeExp = exp;
	takeItems = items;
    }

    void setNextRankNames(List<String> nextRanks) {
	this.nextRanks = nextRanks;
    }

    void setCommands(List<String> commands) {
	this.commands = commands;
    }

    void setRankDownCommands(List<String> rankDownCommands) {
	this.rankDownCommands = rankDownCommands;
    }

    /**
     * The ranks a player can go to from this one (names that name no rank are left out).
     */
    public List<CMIRank> getNextRanks() {
	List<CMIRank> list = new ArrayList<>();
	for (String one : nextRanks) {
	    CMIRank rank = manager().getRank(one);
	    if (rank != null && !list.contains(rank))
		list.add(rank);
	}
	return list;
    }

    /**
     * The next ranks whose requirements the user meets now.
     */
    public List<CMIRank> getNextValidRankUps(CMIUser user) {
	List<CMIRank> list = new ArrayList<>();
	for (CMIRank one : getNextRanks()) {
	    if (one.canRankup(user) == rankupFailType.None)
		list.add(one);
	}
	return list;
    }

    /**
     * The ranks that lead to this one.
     */
    public List<CMIRank> getPreviousRanks() {
	List<CMIRank> list = new ArrayList<>();
	for (CMIRank one : manager().getRanks().values()) {
	    if (one.getNextRanks().contains(this))
		list.add(one);
	}
	return list;
    }

    /**
     * The ranks the user can go down to from this one: those that lead to it.
     */
    public List<CMIRank> getValidPreviousRanks(CMIUser user) {
	return getPreviousRanks();
    }

    /**
     * The shown names of the ranks leading to this one, split by commas.
     */
    public String getValidPreviousRanksAsString() {
	StringBuilder sb = new StringBuilder();
	for (CMIRank one : getPreviousRanks()) {
	    if (sb.length() > 0)
		sb.append(", ");
	    sb.append(one.getDisplayName());
	}
	return sb.toString();
    }

    /**
     * Whether one of the two ranks can be reached from the other by ranking up.
     */
    public boolean isOnSamePathWith(CMIRank other) {
	return other != null && (leadsTo(other, new ArrayList<>()) || other.leadsTo(this, new ArrayList<>()));
    }

    private boolean leadsTo(CMIRank target, List<CMIRank> seen) {
	if (this.equals(target))
	    return true;
	if (seen.contains(this))
	    return false;
	seen.add(this);
	for (CMIRank one : getNextRanks()) {
	    if (one.leadsTo(target, seen))
		return true;
	}
	return false;
    }

    /**
     * The first requirement of this rank the user does not meet; None when all are met.
     */
    public rankupFailType canRankup(CMIUser user) {
	if (money > 0 && !user.hasMoney(money))
	    return rankupFailType.Money;
	if (exp > 0 && user.getTotalExp() < exp)
	    return rankupFailType.Exp;
	if (votes > 0 && user.getVotifierVotes() < votes)
	    return rankupFailType.Votes;
	if (playTimeMinutes > 0 && user.getTotalPlayTime(true) < playTimeMinutes * 60000L)
	    return rankupFailType.Stats;
	Player player = user.getPlayer(false);
	for (String one : permissions) {
	    if (player == null || !player.hasPermission(one))
		return rankupFailType.Perm;
	}
	for (Map.Entry<Material, Integer> one : items.entrySet()) {
	    if (countItems(player, one.getKey()) < one.getValue())
		return rankupFailType.Items;
	}
	return rankupFailType.None;
    }

    static int countItems(Player player, Material material) {
	if (player == null)
	    return 0;
	int count = 0;
	for (ItemStack one : player.getInventory().getStorageContents()) {
	    if (one != null && one.getType() == material)
		count += one.getAmount();
	}
	return count;
    }

    /**
     * Finishes a rank up to this rank: takes the costs and runs the rank's commands.
     */
    public void finalizeRankup(CMIUser user) {
	finalizeRankup(user, true, true);
    }

    /**
     * Finishes a change to this rank.
     *
     * @param cmd whether the rank's commands run
     * @param cost whether the money, experience and items the rank asks for are taken (as much of
     *            them as the user has)
     */
    public void finalizeRankup(CMIUser user, Boolean cmd, Boolean cost) {
	Player player = user.getPlayer(false);
	if (cost != null && cost) {
	    if (takeMoney && money > 0) {
		user.withdraw(Math.min(money, user.getBalance()));
		user.addForDelayedSave();
	    }
	    if (takeExp && exp > 0 && player != null)
		setTotalExp(player, Math.max(0L, user.getTotalExp() - exp));
	    if (takeItems && player != null) {
		for (Map.Entry<Material, Integer> one : items.entrySet())
		    player.getInventory().removeItem(new ItemStack(one.getKey(), one.getValue()));
	    }
	}
	if (cmd != null && cmd)
	    runCommands(user, commands);
    }

    /**
     * Gives the player exactly that much experience in total (level and progress).
     */
    private static void setTotalExp(Player player, long total) {
	int level = 0;
	while (CMIExperience.getTotalExpToLevel(level + 1) <= total)
	    level++;
	long rest = total - CMIExperience.getTotalExpToLevel(level);
	player.setLevel(level);
	player.setExp(Math.min(0.999F, rest / (float) CMIExperience.getExpToNextLevel(level)));
    }

    /**
     * Runs the commands meant for a player leaving this rank downwards.
     */
    public void performCommandsOnRankDown(CMIUser user) {
	runCommands(user, rankDownCommands);
    }

    private void runCommands(CMIUser user, List<String> list) {
	if (list.isEmpty())
	    return;
	List<String> cmds = new ArrayList<>();
	for (String one : list)
	    cmds.add(one.replace("[playerName]", user.getName()).replace("[rankName]", getDisplayName()));
	Player player = user.getPlayer(false);
	if (player != null)
	    CMI.getInstance().getSpecializedCommandManager().processCmds(cmds, player);
	else
	    CMI.getInstance().getSpecializedCommandManager().processCmds(cmds);
    }

    @Override
    public String toString() {
	return name;
    }
}
