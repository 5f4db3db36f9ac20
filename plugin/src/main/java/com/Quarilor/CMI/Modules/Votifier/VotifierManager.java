package com.Quarilor.CMI.Modules.Votifier;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.entity.Player;

/**
 * Players' votes: each user keeps its vote count; a vote adds one and runs the reward commands of
 * Settings/Votifier.yml. The top list orders users by votes, most first.
 */
public class VotifierManager {

    private final CMI plugin;
    private List<String> rewardCommands = new ArrayList<>();
    private volatile ConcurrentSkipListMap<Integer, CMIUser> top = null;

    public VotifierManager(CMI plugin) {
	this.plugin = plugin;
	loadConfig();
    }

    public void loadConfig() {
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "Votifier.yml"));
	c.addComment("Commands", "Run from the console for a player who voted ([playerName] is filled in)");
	List<String> def = new ArrayList<>();
	def.add("cmi money give [playerName] 10");
	def.add("cmi actionbarmsg [playerName] &eThank you for voting, &6[playerName]&e!");
	rewardCommands = c.get("Commands", def);
	c.save();
    }

    /**
     * Users by place (from 1), most votes first; users without votes are left out.
     */
    public ConcurrentSkipListMap<Integer, CMIUser> getTop() {
	if (top == null)
	    updateTopList();
	return top;
    }

    /**
     * Builds the top list again from every user's votes.
     */
    public void updateTopList() {
	List<CMIUser> users = new ArrayList<>();
	for (CMIUser one : plugin.getPlayerManager().getAllUsers().values()) {
	    if (one.getVotifierVotes() > 0)
		users.add(one);
	}
	users.sort((a, b) -> a.getVotifierVotes() != b.getVotifierVotes() ? Integer.compare(b.getVotifierVotes(), a.getVotifierVotes())
	    : a.getUniqueId().compareTo(b.getUniqueId()));
	ConcurrentSkipListMap<Integer, CMIUser> map = new ConcurrentSkipListMap<>();
	int place = 0;
	for (CMIUser one : users)
	    map.put(++place, one);
	top = map;
    }

    /**
     * Takes the user's changed vote count into the top list.
     */
    public void updateVoteCountList(CMIUser user) {
	updateTopList();
    }

    /**
     * A vote of the user: one more vote, saved, and the reward commands run for the online player.
     *
     * @param service the site voted on, null when unknown
     */
    public void processVote(CMIUser user, String service) {
	if (user == null)
	    return;
	user.setVotifierVotes(user.getVotifierVotes() + 1);
	user.addForDelayedSave();
	updateVoteCountList(user);
	List<String> cmds = new ArrayList<>();
	for (String one : rewardCommands)
	    cmds.add(one.replace("[playerName]", user.getName()));
	Player player = user.getPlayer(false);
	if (player != null)
	    plugin.getSpecializedCommandManager().processCmds(cmds, player);
	else
	    plugin.getSpecializedCommandManager().processCmds(cmds);
    }
}
