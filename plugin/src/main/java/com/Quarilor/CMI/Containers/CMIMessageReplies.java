package com.Quarilor.CMI.Containers;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Whom each player (or the console) answers with the reply command: the one who last wrote to
 * them privately. Names are matched without regard to case.
 */
public class CMIMessageReplies {

    private static final ConcurrentHashMap<String, String> replies = new ConcurrentHashMap<String, String>();

    /**
     * The name the one of this name replies to, or null.
     */
    public static String getMessageReplyTo(String name) {
	return name == null ? null : replies.get(name.toLowerCase());
    }

    /**
     * Makes replyTo the one that name answers next.
     */
    public static void setMessageReplyTo(String name, String replyTo) {
	if (name == null)
	    return;
	if (replyTo == null)
	    replies.remove(name.toLowerCase());
	else
	    replies.put(name.toLowerCase(), replyTo);
    }

    public static void removeMessageReplyTo(String name) {
	if (name != null)
	    replies.remove(name.toLowerCase());
    }
}
