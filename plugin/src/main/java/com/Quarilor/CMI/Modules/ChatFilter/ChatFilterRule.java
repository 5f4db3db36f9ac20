package com.Quarilor.CMI.Modules.ChatFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.Quarilor.CMILib.Chat.ChatFilterBlockType;

/**
 * One chat filter rule: the patterns it looks for, what replaces a match, how far the message is
 * blocked, and the commands run for the writer.
 */
public class ChatFilterRule {

    private final String name;
    private final List<Pattern> patterns = new ArrayList<Pattern>();
    private String replaceWith = null;
    private ChatFilterBlockType blockType = ChatFilterBlockType.None;
    private List<String> commands = new ArrayList<String>();
    private boolean informStaff = true;
    private boolean privateMessages = true;

    public ChatFilterRule(String name) {
	this.name = name;
    }

    public String getName() {
	return name;
    }

    public List<Pattern> getPatterns() {
	return patterns;
    }

    public void addPattern(Pattern pattern) {
	patterns.add(pattern);
    }

    /**
     * Text put in place of each match; null leaves the text as it is.
     */
    public String getReplaceWith() {
	return replaceWith;
    }

    public void setReplaceWith(String replaceWith) {
	this.replaceWith = replaceWith;
    }

    public ChatFilterBlockType getBlockType() {
	return blockType;
    }

    public void setBlockType(ChatFilterBlockType blockType) {
	this.blockType = blockType;
    }

    public List<String> getCommands() {
	return commands;
    }

    public void setCommands(List<String> commands) {
	this.commands = commands;
    }

    public boolean isInformStaff() {
	return informStaff;
    }

    public void setInformStaff(boolean informStaff) {
	this.informStaff = informStaff;
    }

    public boolean isPrivateMessages() {
	return privateMessages;
    }

    public void setPrivateMessages(boolean privateMessages) {
	this.privateMessages = privateMessages;
    }

    public boolean matches(String message) {
	for (Pattern one : patterns) {
	    if (one.matcher(message).find())
		return true;
	}
	return false;
    }

    /**
     * The message with every match replaced (when the rule replaces).
     */
    public String apply(String message) {
	if (replaceWith == null)
	    return message;
	for (Pattern one : patterns)
	    message = one.matcher(message).replaceAll(java.util.regex.Matcher.quoteReplacement(replaceWith));
	return message;
    }
}
