package com.Quarilor.CMI.Modules.PlayTimeRewards;

import com.Quarilor.CMI.CMI;

import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.Colors.CMIChatColor;

import org.bukkit.entity.Player;

/**
 * What one-time and repeating play time rewards share: a name, how it is shown, whether it is
 * given by itself (auto claim) or claimed with prewards, and the commands that give it. Rewards
 * are equal when their names are.
 */
public abstract class PTRReward {

    private final String name;
    private String displayName;
    private List<String> description = new ArrayList<>();
    private boolean autoClaim = false;
    private List<String> commands = new ArrayList<>();

    protected PTRReward(String name) {
	this.name = name;
    }

    public String getName() {
	return name;
    }

    public String getDisplayName() {
	return CMIChatColor.translate(displayName == null || displayName.isEmpty() ? name : displayName);
    }

    void setDisplayName(String displayName) {
	this.displayName = displayName;
    }

    /** The lines shown when pointing at the reward. */
    public List<String> getDescription() {
	List<String> list = new ArrayList<>();
	for (String one : description)
	    list.add(CMIChatColor.translate(one));
	return list;
    }

    void setDescription(List<String> description) {
	this.description = description;
    }

    /** Whether the reward is given by itself once due, rather than claimed. */
    public boolean isAutoClaim() {
	return autoClaim;
    }

    void setAutoClaim(boolean autoClaim) {
	this.autoClaim = autoClaim;
    }

    void setCommands(List<String> commands) {
	this.commands = commands;
    }

    /**
     * Gives the reward: runs its commands for the player ([playerName] filled in).
     */
    public void performCommands(Player player) {
	if (player == null)
	    return;
	List<String> cmds = new ArrayList<>();
	for (String one : commands)
	    cmds.add(one.replace("[playerName]", player.getName()));
	CMI.getInstance().getSpecializedCommandManager().processCmds(cmds, player);
    }

    @Override
    public boolean equals(Object o) {
	return o != null && o.getClass() == getClass() && ((PTRReward) o).name.equalsIgnoreCase(name);
    }

    @Override
    public int hashCode() {
	return name.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
	return name;
    }
}
