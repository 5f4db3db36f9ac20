package com.Quarilor.CMI.Containers;

/**
 * One note staff left about a player: who wrote it, when (milliseconds) and the text.
 */
public class PlayerNote {

    private final String sender;
    private final long time;
    private final String note;

    public PlayerNote(String sender, long time, String note) {
	this.sender = sender;
	this.time = time;
	this.note = note;
    }

    public String getSender() {
	return sender;
    }

    public long getTime() {
	return time;
    }

    public String getNote() {
	return note;
    }
}
