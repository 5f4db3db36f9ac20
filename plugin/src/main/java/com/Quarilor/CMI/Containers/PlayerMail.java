package com.Quarilor.CMI.Containers;

/**
 * One mail a player got: who sent it, when (milliseconds) and the text.
 */
public class PlayerMail {

    private final String sender;
    private final long time;
    private final String message;

    public PlayerMail(String sender, long time, String message) {
	this.sender = sender;
	this.time = time;
	this.message = message;
    }

    /**
     * A mail written now by the sender.
     */
    public PlayerMail(org.bukkit.command.CommandSender sender, String message) {
	this(sender.getName(), System.currentTimeMillis(), message);
    }

    public String getSender() {
	return sender;
    }

    public long getTime() {
	return time;
    }

    public String getMessage() {
	return message;
    }
}
