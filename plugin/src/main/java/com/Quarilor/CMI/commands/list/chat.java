/*
 * Runs a player command that manages chat rooms: creating, joining, leaving, listing members,
 * inviting, kicking, forcing a player into a room, observing rooms, and showing every room across
 * pages. perform reads the raw words into flags, a page number, an action, a target player and a
 * room name. It then settles which user the action applies to and dispatches on the action. see,
 * unsee and listRooms are separate methods so the clickable symbols in the room list can call them
 * again. Results are true after a completed action, null after a refusal or failed permission
 * check, and false in cases such as a missing action or room name.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.ChatFormat.CMIChatRoom;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.RawMessages.RawMessageCommand;
import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class chat implements Cmd {

    /**
     * Supplies the default text for each message key this command sends; bracketed placeholders
     * such as [chatRoomName] are replaced by the name/value pairs passed to CMILC.info and
     * CMILC.getIM.
     */
    @Override
    public void getExtra(ConfigReader reader) {
	reader.get("joined", "{gcp}Joined chat room: {gcs}[chatRoomName]");
	reader.get("joinedWatcher", "{gcp}Observing chat room: {gcs}[chatRoomName]");
	reader.get("stopeedWatching", "{gcp}Stopped observing chat room: {gcs}[chatRoomName]");
	// Printed after the active or inactive colour prefix to form the clickable observe marker in
	// listRooms.
	reader.get("watcherSymbol", "◕‿◕");
	reader.get("watcherSymbolActive", "{gcu}");
	reader.get("watcherSymbolInactive", "{gcn}");
	reader.get("joinedInfo", "{gcs}[playerDisplayName] {gcp}joined chat room");
	reader.get("alreadyIn", "{gcp}You are already in {gcs}[chatRoomName] {gcp}chat room");
	reader.get("left", "{gcp}Left {gcs}[chatRoomName] {gcp}chat room");
	reader.get("leftInfo", "{gcs}[playerDisplayName] {gcp}left chat room");
	reader.get("invite", "{gcs}[playerDisplayName] {gcp}invites you to join chat room: {gcs}[chatRoomName]");
	reader.get("sentInvite", "{gcp}Invited {gcs}[playerDisplayName] {gcp}to join chat room: {gcs}[chatRoomName]");
	reader.get("format", "{gcn}|{gcs}[chatRoomName]{gcn}| {gcs}[playerDisplayName]: &r[message]");
	reader.get("nobody", "{gcw}Nobody is in chat room");
	reader.get("notOwner", "{gcw}Only chat owner can do this");
	reader.get("wrongName", "{gcw}Wrong chat room name");
	reader.get("takenName", "{gcw}Chat room name is taken, use different one");
	reader.get("notIn", "{gcw}User is not in chat room");
	reader.get("cantJoin", "{gcw}Chat room is private and you don't have invitation");
	reader.get("cantSee", "{gcw}Chat room is private, you don't have permission to see messages in it");
	reader.get("kicked", "{gcs}[playerDisplayName] {gcp}kicked from chat room");
	reader.get("cantleave", "{gcp}Can't leave locked room");
	reader.get("gotKicked", "{gcw}You got kicked from {gcs}[chatRoomName] {gcw}chat room");
	reader.get("list", "{gcp}[chatRoomName]{gcp}: {gcs}[list]");
	// All six placeholders are filled in listRooms; [number] is zero-padded there and [expires]
	// becomes the whole globalListHover.Ends text or nothing.
	reader.get("globalList", "{gcs}[number]. [joined]{gcp}[chatRoomName][private]{gcp}: {gcs}[count][expires]");
	reader.get("globalListPrivate", "{gcn}(P)");
	reader.get("globalListJoined", "{gcu}+");
	reader.get("globalListHover.Owner", "{gcp}Owner: {gcs}[playerDisplayName]");
	reader.get("globalListHover.Ends", " {gcp}Expires in: {gcs}[time]");
	reader.get("globalListHover.Names", "{gcs}[playerDisplayName]");
    }

    /**
     * Each branch reads the room and lock state of user, which is the sender's own user except for
     * invite, kick and force.
     */
    @Override
    @CAnnotation(priority = 48, info = "Create and join chat rooms", args = "[create/join/leave/list/invite/kick/listrooms] (chatName/playerName) (-private) (-locked) (-persistent)", multiTab = { "create [playername] -private,-locked,-persistent -private,-locked,-persistent -private,-locked,-persistent",
	"join,see,unsee [chatroom]", "leave [chatroom]", "list", "invite [playername]", "kick [playername]", "listrooms" }, regVar = { 1, 2, 3, 4, 5 }, consoleVar = 2, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	Actions action = null;

	String chatName = null;

	boolean cprivate = false;
	boolean clocked = false;
	boolean cpersistent = false;
	int page = 1;

	Player player = null;

	// Flags first, then the first matching action, then the first online player; anything else is the chat name
	for (String arg : args) {
	    if (arg.equalsIgnoreCase("-private")) {
		cprivate = true;
		continue;
	    }
	    if (arg.equalsIgnoreCase("-locked")) {
		clocked = true;
		continue;
	    }
	    if (arg.equalsIgnoreCase("-persistent")) {
		cpersistent = true;
		continue;
	    }
	    // A word like "-p:3" sets page 3; if the rest is not a number, the exception is swallowed
	    // and the word falls through to the action, player and name checks, so it can end up as
	    // the room name.
	    if (arg.startsWith("-p:")) {
		try {
		    page = Integer.parseInt(arg.replace("-p:", ""));
		    continue;
		} catch (Exception e) {
		}
	    }
	    // Only the first word naming an action is used; a later action word is tried as a player
	    // and otherwise becomes the room name.
	    if (action == null) {
		action = Actions.getByName(arg);
		if (action != null)
		    continue;
	    }
	    // A word that resolves to an online player is taken as the player, so a room named like an
	    // online player cannot be given as the name while that player is online.
	    if (player == null) {
		Player pl = CMIUser.getOnlinePlayer(arg, true);
		if (pl != null) {
		    player = pl;
		    continue;
		}
	    }
	    // The last unmatched word wins, so "join foo bar" gives the room name "bar".
	    chatName = arg;
	}

	if (action == null)
	    return false;

	if (player == null && sender instanceof Player)
	    player = (Player) sender;

	// Only invite, kick and force act on another player when run by a player
	if (sender instanceof Player && action != Actions.invite && action != Actions.kick && action != Actions.force)
	    player = (Player) sender;

	// For invite, kick and force run by a player, this is the named target; in every other player
	// case it is the sender.
	CMIUser user = plugin.getPlayerManager().getUser(player);

	switch (action) {
	case create:
	    if (chatName == null)
		return false;
	    // Each refusal returns null and so ends the command before any room state changes.
	    if (!CMIPerm.command_chat_create.hasPermission(sender, true) || (cprivate && !CMIPerm.command_chat_create_private.hasPermission(sender, true)))
		return null;
	    if (clocked && !CMIPerm.command_chat_create_locked.hasPermission(sender, true))
		return null;

	    if (cpersistent && !CMIPerm.command_chat_create_persistent.hasPermission(sender, true))
		return null;

	    // The name is checked before the user leaves their current room, so a taken name leaves
	    // them where they are.
	    if (plugin.getChatFormatManager().getChatRoom(chatName) != null) {
		CMILC.info(this, sender, "takenName");
		return null;
	    }

	    if (user == null)
		return true;

	    // A locked room can only be left by its owner or by a holder of the leave-locked
	    // permission; join and leave apply the same rule.
	    if (user.getChatRoom() != null) {
		if (user.getChatRoom().isLocked() && !user.getChatRoom().isOwner(user.getUniqueId()) && !CMIPerm.command_chat_leave_locked.hasPermission(user.getPlayer(false))) {
		    CMILC.info(this, sender, "cantleave");
		    return null;
		}
		Snd snd = new Snd();
		snd.setSender(player);
		snd.setTarget(player);
		// informLeave and the "left" message both run while the user still holds the old room,
		// which is why leaveChatRoom comes after them.
		user.getChatRoom().informLeave(user);
		CMILC.info(this, sender, "left", "[chatRoomName]", user.getChatRoom().getChatName(), snd);
	    }
	    // Called even when the user had no room, before the new room is made.
	    user.leaveChatRoom();
	    plugin.getChatFormatManager().createChatRoom(user, chatName, cprivate, clocked, cpersistent);
	    // The new room is read back from the user, so this depends on createChatRoom having placed
	    // the user in it.
	    user.getChatRoom().informJoin(user);
	    Snd snd = new Snd();
	    snd.setSender(player);
	    snd.setTarget(player);
	    CMILC.info(this, sender, "joined", "[chatRoomName]", user.getChatRoom().getChatName(), snd);
	    break;

	case join:

	    if (chatName == null)
		return false;

	    CMIChatRoom chatRoom = plugin.getChatFormatManager().getChatRoom(chatName);

	    if (chatRoom == null) {
		CMILC.info(this, sender, "wrongName");
		return null;
	    }

	    // Joining is allowed with the bypass permission, or when the room is public, or when the
	    // user owns it or holds an invitation.
	    if (!CMIPerm.command_chat_joinbypass.hasPermission(sender) && chatRoom.isPrivate() && !chatRoom.isOwner(user.getUniqueId()) && !chatRoom.isInvited(user.getUniqueId())) {
		CMILC.info(this, sender, "cantJoin");
		return null;
	    }

	    if (user.getChatRoom() != null) {

		// Rejoining the current room is refused before the lock check, so no leave or join
		// messages are sent.
		if (user.getChatRoom().equals(chatRoom)) {
		    CMILC.info(this, sender, "alreadyIn", "[chatRoomName]", user.getChatRoom().getChatName());
		    return null;
		}

		if (user.getChatRoom().isLocked() && !user.getChatRoom().isOwner(user.getUniqueId()) && !CMIPerm.command_chat_leave_locked.hasPermission(user.getPlayer(false))) {
		    CMILC.info(this, sender, "cantleave");
		    return null;
		}
		Snd snd1 = new Snd();
		snd1.setSender(player);
		snd1.setTarget(player);
		user.getChatRoom().informLeave(user);
		CMILC.info(this, sender, "left", "[chatRoomName]", user.getChatRoom().getChatName(), snd1);
	    }
	    user.leaveChatRoom();
	    plugin.getChatFormatManager().joinChatRoom(user, chatName);
	    user.getChatRoom().informJoin(user);
	    Snd snd1 = new Snd();
	    snd1.setSender(player);
	    snd1.setTarget(player);
	    CMILC.info(this, sender, "joined", "[chatRoomName]", user.getChatRoom().getChatName(), snd1);
	    break;

	case leave:
	    Snd snd2 = new Snd();
	    snd2.setSender(player);
	    snd2.setTarget(player);
	    // With no current room nothing is announced, leaveChatRoom still runs and the command
	    // returns true.
	    if (user.getChatRoom() != null) {
		if (user.getChatRoom().isLocked() && !user.getChatRoom().isOwner(user.getUniqueId()) && !CMIPerm.command_chat_leave_locked.hasPermission(user.getPlayer(false))) {
		    CMILC.info(this, sender, "cantleave", "[chatRoomName]", user.getChatRoom().getChatName(), snd2);
		    return null;
		}
		user.getChatRoom().informLeave(user);
		CMILC.info(this, sender, "left", "[chatRoomName]", user.getChatRoom().getChatName(), snd2);
	    }
	    user.leaveChatRoom();
	    break;

	case list:

	    // A user without a room gets false rather than a message.
	    if (user.getChatRoom() == null)
		return false;

	    if (!CMIPerm.command_chat_list.hasPermission(sender, true))
		return null;

	    String list = "";
	    // The room's members are pruned with cleanOldUsers before they are listed.
	    user.getChatRoom().cleanOldUsers();
	    for (CMIUser oneUser : user.getChatRoom().getUsers()) {
		if (!list.isEmpty())
		    list += LC.info_ListSpliter.getLocale();
		// Names of online members the player can see get &7 and all others get &8; when player is
		// null every name gets &8.
		list += (oneUser.isOnline() && player != null && player.canSee(oneUser.getPlayer()) ? "&7" : "&8") + oneUser.getName();
	    }
	    CMILC.info(this, sender, "list", "[list]", list, "[chatRoomName]", user.getChatRoom().getChatName());
	    break;

	case invite:
	    if (user == null)
		return false;
	    if (!CMIPerm.command_chat_invite.hasPermission(sender, true))
		return null;

	    // && binds tighter than ||, so this refuses either an offline target while BungeeCord is
	    // on and the name is not online elsewhere, or an online target hidden from a player
	    // sender. The name checked on other servers is chatName.
	    if (!user.isOnline() && plugin.getBungeeCordManager().isBungeeCord() && !plugin.getBungeeCordManager().isPlayerOnAnotherServer(chatName)
		|| user.isOnline() && sender instanceof Player && !((Player) sender).canSee(user.getPlayer())) {
		LC.info_NotOnline.sendMessage(sender);
		return null;
	    }

	    CMIUser su = null;
	    if (sender instanceof Player)
		su = plugin.getPlayerManager().getUser((Player) sender);

	    // The invite goes out only for the room of a player sender; a console sender or one
	    // without a room gets false.
	    if (su != null && su.getChatRoom() != null) {
		// The invite is skipped when the target is offline or already in a room of the same name;
		// the case then still breaks and returns true.
		if (user.isOnline() && (user.getChatRoom() == null || !user.getChatRoom().getChatName().equals(su.getChatRoom().getChatName()))) {
		    // Only the owner records an invitation, so an invite from another member of a private
		    // room still meets the cantJoin check when clicked.
		    if (su.getChatRoom() != null && su.getChatRoom().isOwner(su.getUniqueId()))
			su.getChatRoom().addInvitation(user.getUniqueId());

		    Snd inviteSender = new Snd();
		    inviteSender.setTarget(sender);
		    inviteSender.setSender(sender);

		    RawMessage rm = new RawMessage();
		    // Clicking runs the command label followed by " chat join <room>", since the class's
		    // simple name is "chat".
		    rm.addText(CMILC.getIM(this, "invite", "[chatRoomName]", su.getChatRoom().getChatName(), inviteSender)).addHover(LC.info_Click.getLocale()).addCommand(CommandsHandler.getLabel() + " " + this.getClass()
		        .getSimpleName() + " join " + su.getChatRoom().getChatName());
		    rm.show(user.getPlayer());

		    Snd inviteTarget = new Snd(user.getPlayer(), user.getPlayer());
		    CMILC.info(this, sender, "sentInvite", "[chatRoomName]", su.getChatRoom().getChatName(), inviteTarget);
		}
		break;
	    }
	    return false;
	case kick:
	    if (user == null)
		return false;
	    if (user.getChatRoom() == null) {
		CMILC.info(this, sender, "notIn");
		return null;
	    }
	    // Player senders must own the target's room; console senders skip this check.
	    if (sender instanceof Player && !user.getChatRoom().isOwner(((Player) sender).getUniqueId())) {
		CMILC.info(this, sender, "notOwner");
		return null;
	    }
	    if (!CMIPerm.command_chat_kick.hasPermission(sender, true))
		return null;

	    CMIChatRoom cr = user.getChatRoom();
	    // When kick reports false, the sender gets notIn and nothing goes to the target.
	    boolean success = cr.kick(user);

	    Snd ksnd = new Snd();
	    ksnd.setSender(sender);
	    ksnd.setTarget(user);

	    if (success) {
		CMILC.info(this, sender, "kicked", ksnd);
		// This message goes to the kicked user, with the room name captured in cr beforehand.
		CMILC.info(this, user, "gotKicked", "[chatRoomName]", cr.getChatName(), ksnd);
	    } else {
		CMILC.info(this, sender, "notIn");
	    }

	    break;

	case listrooms:
	    return listRooms(sender, user, page);
	case force:

	    // Without a name, a player sender's own room is used, so "force Steve" moves Steve into
	    // the sender's room.
	    if (chatName == null && sender instanceof Player) {
		CMIChatRoom crf = plugin.getPlayerManager().getUser((Player) sender).getChatRoom();
		if (crf != null)
		    chatName = crf.getChatName();
	    }

	    if (chatName == null)
		return false;

	    CMIChatRoom chatRoom1 = plugin.getChatFormatManager().getChatRoom(chatName);

	    if (chatRoom1 == null) {
		CMILC.info(this, sender, "wrongName");
		return null;
	    }

	    // Permission is checked after the room lookup, so an unknown name gives wrongName even
	    // without the force permission.
	    if (!CMIPerm.command_chat_force.hasPermission(sender, true))
		return null;

	    // Unlike join, no private-room or locked-room check is made here.
	    if (user.getChatRoom() != null) {
		if (user.getChatRoom().equals(chatRoom1)) {
		    CMILC.info(this, sender, "alreadyIn", "[chatRoomName]", user.getChatRoom().getChatName());
		    return null;
		}

		Snd snd1f = new Snd();
		snd1f.setSender(player);
		snd1f.setTarget(player);
		user.getChatRoom().informLeave(user);

		// Leave and join messages go to the moved player, not to the sender.
		CMILC.info(this, player, "left", "[chatRoomName]", user.getChatRoom().getChatName(), snd1f);
	    }
	    user.leaveChatRoom();
	    plugin.getChatFormatManager().joinChatRoom(user, chatName);
	    user.getChatRoom().informJoin(user);
	    Snd snd1f = new Snd();
	    snd1f.setSender(player);
	    snd1f.setTarget(player);
	    CMILC.info(this, player, "joined", "[chatRoomName]", user.getChatRoom().getChatName(), snd1f);
	    break;

	case see:
	    return see(sender, user, chatName);
	case unsee:
	    return unsee(sender, user, chatName);
	default:
	    break;
	}

	return true;
    }

    private enum Actions {
	create, join, leave, list, invite, kick, listrooms, force, see, unsee;

	/**
	 * Matching ignores case, so "JOIN" gives join; an unknown word gives null.
	 */
	public static Actions getByName(String name) {
	    for (Actions b : Actions.values()) {
		if (b.name().equalsIgnoreCase(name))
		    return b;
	    }
	    return null;
	}

    }

    /**
     * Watching is separate from membership: the user keeps their current room and is added as a
     * watcher of another.
     */
    private Boolean see(CommandSender sender, CMIUser user, String chatName) {
	if (chatName == null)
	    return false;
	CMIChatRoom chatRoom1 = CMI.getInstance().getChatFormatManager().getChatRoom(chatName);

	if (chatRoom1 == null) {
	    CMILC.info(this, sender, "wrongName");
	    return null;
	}

	if (!CMIPerm.command_chat_see.hasPermission(sender, true))
	    return null;

	// Only the owner or a holder of the see-bypass permission may watch a private room;
	// invitations do not count here.
	if (!CMIPerm.command_chat_seebypass.hasPermission(sender) && chatRoom1.isPrivate() && !chatRoom1.isOwner(user.getUniqueId())) {
	    CMILC.info(this, sender, "cantSee");
	    return null;
	}

	// Watching the room the user is already in is refused with alreadyIn.
	if (user.getChatRoom() != null) {
	    if (user.getChatRoom().equals(chatRoom1)) {
		CMILC.info(this, sender, "alreadyIn", "[chatRoomName]", user.getChatRoom().getChatName());
		return null;
	    }
	}

	chatRoom1.addWatcher(user);

	Snd snd1f = new Snd();
	snd1f.setSender(user);
	snd1f.setTarget(user);

	CMILC.info(this, sender, "joinedWatcher", "[chatRoomName]", chatRoom1.getChatName(), snd1f);

	return true;
    }

    private Boolean unsee(CommandSender sender, CMIUser user, String chatName) {
	if (chatName == null)
	    return false;
	CMIChatRoom chatRoom1 = CMI.getInstance().getChatFormatManager().getChatRoom(chatName);

	if (chatRoom1 == null) {
	    CMILC.info(this, sender, "wrongName");
	    return null;
	}

	if (!CMIPerm.command_chat_see.hasPermission(sender, true))
	    return null;

	// When the room is the user's own, false is returned and the watcher list is not touched.
	if (user.getChatRoom() != null) {
	    if (user.getChatRoom().equals(chatRoom1)) {
		return false;
	    }
	}

	chatRoom1.removeWatcher(user);

	Snd snd1f = new Snd();
	snd1f.setSender(user);
	snd1f.setTarget(user);

	CMILC.info(this, sender, "stopeedWatching", "[chatRoomName]", chatRoom1.getChatName(), snd1f);
	return true;
    }

    private Boolean listRooms(CommandSender sender, CMIUser user, int page) {
	if (!CMIPerm.command_chat_listrooms.hasPermission(sender, true))
	    return null;

	LC.info_Spliter.sendMessage(sender);

	// Ten rooms per page over the whole room map; the loop below relies on isContinue and isBreak
	// to keep only the requested page.
	PageInfo pi = new PageInfo(10, CMI.getInstance().getChatFormatManager().getChatRooms().size(), page);

	CMIChatRoom cr = null;
	if (sender instanceof Player)
	    cr = CMI.getInstance().getPlayerManager().getUser((Player) sender).getChatRoom();

	// Decides whether the observe marker is offered on each line.
	boolean watcher = CMIPerm.command_chat_see.hasPermission(sender, false);
	for (Map.Entry<String, CMIChatRoom> one : CMI.getInstance().getChatFormatManager().getChatRooms().entrySet()) {
	    if (pi.isBreak()) {
		break;
	    }
	    if (pi.isContinue())
		continue;

	    CMIChatRoom oneChatRoom = one.getValue();

	    String tips = "";

	    oneChatRoom.cleanOldUsers();
	    // ln starts at 1 and rises before each name, so it passes 5 on the fifth name: the hover
	    // wraps after every five visible names.
	    int ln = 1;
	    int vanished = 0;
	    for (CMIUser oneUser : oneChatRoom.getUsers()) {
		// Vanished members who are offline or hidden from a player sender are left out of the
		// hover and subtracted from the count.
		if (oneUser.isVanished() && (!oneUser.isOnline() || (sender instanceof Player && !((Player) sender).canSee(oneUser.getPlayer())))) {
		    vanished++;
		    continue;
		}

		if (!tips.isEmpty()) {
		    tips += LC.info_ListSpliter.getLocale();
		}

		ln++;
		Snd snd = new Snd();
		snd.setSender(sender);
		snd.setTarget(oneUser);
		tips += CMILC.getIM(this, "globalListHover.Names", snd);
		if (ln > 5) {
		    ln = 1;
		    tips += " \n";
		}
	    }

	    String ekspires = "";

	    // Expiry is shown only for rooms that are not persistent and have a positive keep-alive
	    // time, as the time left from now.
	    if (!oneChatRoom.isPersistent())
		if (oneChatRoom.getKeepAliveUntil() > 0)
		    ekspires = CMITimeManager.to24hourShort(oneChatRoom.getKeepAliveUntil() - System.currentTimeMillis());

	    String priv = "";
	    if (oneChatRoom.isPrivate())
		priv = CMILC.getIM(this, "globalListPrivate");

	    RawMessage rm = new RawMessage();
	    List<String> hover = new ArrayList<>();
	    hover.add(CMILC.getIM(this, "globalListHover.Owner", CMI.getInstance().getPlayerManager().getUser(oneChatRoom.getOwner())));
	    if (!tips.isEmpty())
		hover.add(tips);

	    // Positions below 10 get a leading zero (7 becomes "07"); the count is "-" for an empty
	    // room, otherwise members minus hidden vanished ones, so an all-hidden room shows 0.
	    rm.addText(CMILC.getIM(this, "globalList", "[number]", pi.getPositionForOutput() < 10 ? "0" + pi.getPositionForOutput() : pi.getPositionForOutput(), "[chatRoomName]", oneChatRoom.getChatName(), "[private]", priv,
		"[joined]", cr == one.getValue() ? CMILC.getIM(this, "globalListJoined") : "", "[count]", (oneChatRoom.getUsers().isEmpty() ? "-" : (oneChatRoom.getUsers().size() - vanished)), "[expires]",
		ekspires.isEmpty() ? "" : CMILC.getIM(this, "globalListHover.Ends", "[time]", ekspires)));
	    rm.addHover(hover);
	    // Clicking the line joins by the map key, not by the displayed room name.
	    rm.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " join " + one.getKey());

	    // Clickable symbol to start or stop observing a room the sender is not in
	    if (cr != one.getValue() && watcher) {
		if (oneChatRoom.getWatchers().contains(user)) {

		    // The anonymous command keeps user and page, so one click toggles watching and redraws
		    // the same page.
		    RawMessageCommand command = new RawMessageCommand() {
			@Override
			public void run(CommandSender sender) {
			    unsee(sender, user, oneChatRoom.getChatName());
			    listRooms(sender, user, page);
			}
		    };

		    rm.addText(" " + CMILC.getIM(this, "watcherSymbolActive") + CMILC.getIM(this, "watcherSymbol"));
		    rm.addHover(LC.info_Click.getLocale());
		    rm.addCommand(command);
		} else {
		    RawMessageCommand command = new RawMessageCommand() {
			@Override
			public void run(CommandSender sender) {
			    see(sender, user, oneChatRoom.getChatName());
			    listRooms(sender, user, page);
			}
		    };

		    rm.addText(" " + CMILC.getIM(this, "watcherSymbolInactive") + CMILC.getIM(this, "watcherSymbol"));
		    rm.addHover(LC.info_Click.getLocale());
		    rm.addCommand(command);

		}

	    }

	    rm.show(sender);
	}

	// The page links resend "listrooms -p:N", which the -p: check in perform reads back as the
	// page.
	pi.autoPagination(sender, CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " listrooms", "-p:");

	return true;
    }

}
