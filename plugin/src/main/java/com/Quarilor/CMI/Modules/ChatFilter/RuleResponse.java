package com.Quarilor.CMI.Modules.ChatFilter;

import com.Quarilor.CMI.CMI;

import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.Chat.ChatFilterBlockType;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * What the chat filter made of one message: the rules it broke and the message after their
 * replacements.
 */
public class RuleResponse {

    private final String originalMessage;
    private String updatedMessage;
    private final List<ChatFilterRule> rules = new ArrayList<ChatFilterRule>();

    public RuleResponse(String message) {
	this.originalMessage = message;
	this.updatedMessage = message;
    }

    public List<ChatFilterRule> getRules() {
	return rules;
    }

    public void addRule(ChatFilterRule rule) {
	rules.add(rule);
    }

    public String getOriginalMessage() {
	return originalMessage;
    }

    public String getUpdatedMessage() {
	return updatedMessage;
    }

    public void setUpdatedMessage(String updatedMessage) {
	this.updatedMessage = updatedMessage;
    }

    /**
     * The strongest block among the broken rules: All over Others over None.
     */
    public ChatFilterBlockType getMaxFilterBlockType() {
	ChatFilterBlockType max = ChatFilterBlockType.None;
	for (ChatFilterRule one : rules) {
	    if (one.getBlockType() == ChatFilterBlockType.All)
		return ChatFilterBlockType.All;
	    if (one.getBlockType() == ChatFilterBlockType.Others)
		max = ChatFilterBlockType.Others;
	}
	return max;
    }

    /**
     * Tells the staff (holders of the inform permission) and the console which rules the player
     * broke with what text.
     */
    public void informStaff(Player player) {
	List<String> names = new ArrayList<String>();
	for (ChatFilterRule one : rules) {
	    if (one.isInformStaff())
		names.add(one.getName());
	}
	if (names.isEmpty())
	    return;
	String msg = CMIChatColor.translate(CMI.getInstance().getChatFilterManager().getInformMessage().replace("[playerName]", player.getName()).replace("[rule]", String.join(", ", names))
	    .replace("[message]", originalMessage));
	for (Player one : Bukkit.getOnlinePlayers()) {
	    if (one.hasPermission(ChatFilterManager.informPermission))
		one.sendMessage(msg);
	}
	Bukkit.getConsoleSender().sendMessage(msg);
    }

    /**
     * Runs the broken rules' commands from the console, with [playerName] filled in.
     */
    public void performCommands(Player player) {
	List<String> cmds = new ArrayList<String>();
	for (ChatFilterRule one : rules) {
	    for (String cmd : one.getCommands())
		cmds.add(cmd.replace("[playerName]", player.getName()));
	}
	if (cmds.isEmpty())
	    return;
	CMIScheduler.runTask(CMI.getInstance(), () -> {
	    for (String cmd : cmds)
		Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.startsWith("/") ? cmd.substring(1) : cmd);
	});
    }
}
