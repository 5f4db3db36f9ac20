package com.Quarilor.CMI.Modules.ChatFormat;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.bukkit.Bukkit;

/**
 * A chat room players join with the chat command. Messages written by a member go to the
 * members and the watchers only. An empty room that is not persistent is kept for a while (see
 * ChatFormatManager) and then removed.
 */
public class CMIChatRoom {

    private final String chatName;
    private final UUID owner;
    private final boolean privateRoom;
    private final boolean locked;
    private final boolean persistent;
    private final Set<CMIUser> users = new CopyOnWriteArraySet<CMIUser>();
    private final Set<CMIUser> watchers = new CopyOnWriteArraySet<CMIUser>();
    private final Set<UUID> invitations = new HashSet<UUID>();
    private long keepAliveUntil = 0L;

    public CMIChatRoom(String chatName, UUID owner, boolean privateRoom, boolean locked, boolean persistent) {
	this.chatName = chatName;
	this.owner = owner;
	this.privateRoom = privateRoom;
	this.locked = locked;
	this.persistent = persistent;
    }

    public String getChatName() {
	return chatName;
    }

    public UUID getOwner() {
	return owner;
    }

    public boolean isOwner(UUID uuid) {
	return owner != null && owner.equals(uuid);
    }

    public boolean isPrivate() {
	return privateRoom;
    }

    /**
     * Members of a locked room can leave it only with the owner's say or a permission.
     */
    public boolean isLocked() {
	return locked;
    }

    public boolean isPersistent() {
	return persistent;
    }

    /**
     * When an empty room is removed (milliseconds), 0 while it has members.
     */
    public long getKeepAliveUntil() {
	return keepAliveUntil;
    }

    public Set<CMIUser> getUsers() {
	return users;
    }

    public Set<CMIUser> getWatchers() {
	return watchers;
    }

    public void addInvitation(UUID uuid) {
	invitations.add(uuid);
    }

    public boolean isInvited(UUID uuid) {
	return invitations.contains(uuid);
    }

    public void addUser(CMIUser user) {
	users.add(user);
	watchers.remove(user);
	keepAliveUntil = 0L;
    }

    /**
     * Takes the user out of the room (nothing else). An emptied room starts its keep-alive time.
     */
    public void removeUser(CMIUser user) {
	if (!users.remove(user))
	    return;
	if (users.isEmpty() && !persistent)
	    keepAliveUntil = System.currentTimeMillis() + CMI.getInstance().getChatFormatManager().getChatRoomKeepAlive() * 1000L;
    }

    public void addWatcher(CMIUser user) {
	watchers.add(user);
    }

    public void removeWatcher(CMIUser user) {
	watchers.remove(user);
    }

    /**
     * Removes the user from the room; false when the user was no member.
     */
    public boolean kick(CMIUser user) {
	if (!users.contains(user))
	    return false;
	informLeave(user);
	removeUser(user);
	user.leaveChatRoom();
	return true;
    }

    /**
     * Members who went offline leave the room.
     */
    public void cleanOldUsers() {
	for (CMIUser one : new ArrayList<CMIUser>(users)) {
	    if (one.isOnline())
		continue;
	    removeUser(one);
	    one.leaveChatRoom();
	}
    }

    /**
     * Tells the other members that the user joined.
     */
    public void informJoin(CMIUser user) {
	Snd snd = new Snd().setSender(user).setTarget(user);
	String msg = CMILC.getIM("chat", "joinedInfo", snd, "[chatRoomName]", chatName);
	for (CMIUser one : users) {
	    if (!one.equals(user) && one.isOnline())
		CMILC.sendMessage(one, msg);
	}
    }

    /**
     * Tells the other members that the user left.
     */
    public void informLeave(CMIUser user) {
	Snd snd = new Snd().setSender(user).setTarget(user);
	String msg = CMILC.getIM("chat", "leftInfo", snd, "[chatRoomName]", chatName);
	for (CMIUser one : users) {
	    if (!one.equals(user) && one.isOnline())
		CMILC.sendMessage(one, msg);
	}
    }

    /**
     * Sends what the user wrote to the members and watchers who are online.
     */
    public void sendMessage(CMIUser user, String message) {
	Snd snd = new Snd().setSender(user).setTarget(user);
	// The text goes in after the colours are translated, so it keeps its own codes as written.
	String msg = CMILC.getIM("chat", "format", "[chatRoomName]", chatName, snd).replace("[message]", message);
	Set<CMIUser> to = new LinkedHashSet<CMIUser>(users);
	to.addAll(watchers);
	for (CMIUser one : to) {
	    if (one.isOnline())
		CMILC.sendMessage(one, msg, false, false, true, false);
	}
	CMILC.sendMessage(Bukkit.getConsoleSender(), msg, false, false, true, false);
    }
}
