/*
 * Drives a running test server through text commands and checks what each recipient saw: private
 * messages, chat filters and rooms, screen messages, nicknames, mail, placeholders, custom texts
 * and join, quit and tag handling. Output lines come back tagged with their receiver, "[Name] ..."
 * for a player and "[console] ..." for the console, so one list can be checked for who got a line
 * and who did not. Each test joins players under names of its own through users, which must run
 * before any "as NAME /cmi ..." command so the permissions are in place. Tests that call restart()
 * join their players again afterwards, then check that toggles and stored data come back from
 * disk.
 */
package com.Quarilor.CMI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Private messages, chat and its rules, screen messages (titles, action bars, boss bars),
 * nick names, mail and the join, quit and tag listeners.
 */
class MessagesTest extends ServerTest {

    /** Joins the players; each may use every cmi command but holds no bypass permission. */
    private static void users(String... names) {
	// Each name first joins through the run command, and only then is the player looked up.
	// Bukkit.getPlayerExact would return null for a name that has not finished joining, and the
	// attachment call would then fail.
	for (String name : names) {
	    run("join " + name);
	    // server.sync runs the lambda on the server's own thread, where Bukkit player and
	    // permission calls are made.
	    server.sync(() -> {
		Player p = Bukkit.getPlayerExact(name);
		// The attachments belong to the plugin and set both the base node and the wildcard node to
		// true. No other node is granted, so the filters that bypass holders skip, such as mute,
		// silence and ignore, still apply to these players.
		p.addAttachment(Bukkit.getPluginManager().getPlugin("CMI"), "cmi.command", true);
		p.addAttachment(Bukkit.getPluginManager().getPlugin("CMI"), "cmi.command.*", true);
	    });
	}
    }

    @Test
    void msgReachesTargetAndReplyGoesBack() {
	users("Msa", "Msb");
	// The sender's copy reads "[me -> Msb]" and the receiver's reads "[Msa -> me]". Both copies
	// are in the same output list, so the test checks both directions of one send.
	List<String> out = run("as Msa /cmi msg Msb hello there");
	assertTrue(out.contains("[Msa] [me -> Msb] hello there"), all(out));
	assertTrue(out.contains("[Msb] [Msa -> me] hello there"));
	// reply has no target name. It answers the last player who messaged Msb, which is Msa from the
	// line above.
	out = run("as Msb /cmi reply hi back");
	assertTrue(out.contains("[Msa] [Msb -> me] hi back"), all(out));
	// lines(...) collects the output lines that contain the given text. A non-empty result means
	// at least one such line was produced.
	assertTrue(lines(run("as Msa /cmi msg Nobody hi"), "[Msa] Can't find player").length() > 0);
	// The console has never received a private message, so reply has no one to answer.
	assertTrue(lines(run("cmi reply hi"), "There is no one to reply").length() > 0);
    }

    @Test
    void msgtoggleRefusesMessagesAndSurvivesRestart() {
	users("Mta", "Mtb");
	assertTrue(lines(run("as Mta /cmi msgtoggle"), "No longer accepting private messages").length() > 0);
	// Once Mta refuses messages, Mtb gets the refusal and no line at all is tagged [Mta].
	List<String> out = run("as Mtb /cmi msg Mta hi");
	assertTrue(out.contains("[Mtb] Player is not accepting private messages now"), all(out));
	assertTrue(lines(out, "[Mta]").isEmpty());
	assertTrue(lines(run("as Mta /cmi msgtoggle Nobody"), "Can't find player Nobody").length() > 0);
	// restart() drops every player, so users has to join them again before the toggle is checked a
	// second time.
	restart();
	users("Mta", "Mtb");
	assertTrue(run("as Mtb /cmi msg Mta hi").contains("[Mtb] Player is not accepting private messages now"));
	// A second msgtoggle turns acceptance back on, which shows the command flips a stored flag and
	// does not only set it.
	assertTrue(lines(run("as Mta /cmi msgtoggle"), "Accepting private messages").length() > 0);
    }

    @Test
    void ignoreHidesChatAndMessagesAndSurvivesRestart() {
	users("Iga", "Igb", "Igc");
	assertTrue(lines(run("as Iga /cmi ignore Igb"), "You're now ignoring Igb").length() > 0);
	// A line without a leading slash is public chat. Igc sees it, while Iga, who is ignoring Igb,
	// does not.
	List<String> out = run("as Igb hello all");
	assertTrue(out.contains("[Igc] Igb: hello all"), all(out));
	assertFalse(out.contains("[Iga] Igb: hello all"));
	// To the sender, a player who is ignoring them is reported as not online, the same reply an
	// absent target gives.
	assertTrue(run("as Igb /cmi msg Iga psst").contains("[Igb] This player is not online!"));
	assertTrue(lines(run("as Iga /cmi ignore Iga"), "you can't ignore yourself").length() > 0);
	restart();
	users("Iga", "Igb");
	// ignore with no name lists the ignored players, numbered from 1. After the restart Igb is
	// still entry 1.
	assertTrue(lines(run("as Iga /cmi ignore"), "1. Igb").length() > 0);
	assertFalse(run("as Igb again").contains("[Iga] Igb: again"));
	// Running ignore again on a name that is already ignored removes it, after which Iga receives
	// Igb's chat once more.
	assertTrue(lines(run("as Iga /cmi ignore Igb"), "no longer ignoring Igb").length() > 0);
	assertTrue(run("as Igb now").contains("[Iga] Igb: now"));
    }

    @Test
    void socialspyShowsOthersMessages() {
	users("Ssa", "Ssb", "Ssc");
	assertTrue(lines(run("as Ssc /cmi socialspy"), "Social spy toggled to true").length() > 0);
	List<String> out = run("as Ssa /cmi msg Ssb secret");
	// A spy sees messages between two other players in the form "Spy[sender -> target] text".
	assertTrue(out.contains("[Ssc] Spy[Ssa -> Ssb] secret"), all(out));
	assertTrue(lines(run("cmi socialspy Nobody"), "Can't find player Nobody").length() > 0);
	assertTrue(lines(run("as Ssc /cmi socialspy"), "toggled to false").length() > 0);
	// With spy toggled back to false, nothing tagged [Ssc] appears for a new message.
	assertTrue(lines(run("as Ssa /cmi msg Ssb more"), "[Ssc]").isEmpty());
    }

    @Test
    void commandspyShowsCommandsOfOthers() {
	users("Csa", "Csb");
	// The console turns command spy on for Csa. The options query on the next line reads the same
	// flag under the name cmdSpy.
	assertTrue(lines(run("cmi commandspy Csa"), "Command spy toggled to true").length() > 0);
	assertTrue(run("cmi options Csa cmdSpy").contains("[console] See commands of others: true"), "the cmdSpy option");
	assertTrue(run("as Csb /cmi msg Csa x").contains("[Csa] CSpy[Csb]: /cmi msg Csa x"));
	assertTrue(lines(run("cmi commandspy Nobody"), "Can't find player Nobody").length() > 0);
	restart();
	users("Csa", "Csb");
	// After the restart, any command Csb runs, here msgtoggle, is still echoed to Csa, so the spy
	// flag is stored.
	assertTrue(lines(run("as Csb /cmi msgtoggle"), "[Csa] CSpy[Csb]").length() > 0, "kept over a restart");
    }

    @Test
    void signspyShowsSignsOthersWrite() {
	users("Sga", "Sgb");
	assertTrue(lines(run("cmi signspy Sga"), "Sign spy toggled to true").length() > 0);
	// A sign block has to be placed at those coordinates first, so the sign command has a sign to
	// write to.
	run("place Sgb 3 64 3 OAK_SIGN");
	// The '|' separates sign lines. The spy report joins them with a space, so "Hello|there"
	// becomes "Hello there".
	List<String> out = run("sign Sgb 3 64 3 Hello|there");
	assertTrue(out.contains("[Sga] SignSpy[Sgb]: Hello there"), all(out));
	assertTrue(lines(run("cmi signspy Sga"), "Sign spy toggled to false").length() > 0);
	assertTrue(lines(run("sign Sgb 3 64 3 again"), "[Sga]").isEmpty());
	assertTrue(lines(run("cmi signspy Nobody"), "Can't find player Nobody").length() > 0);
    }

    @Test
    void broadcastAndMeReachEveryone() {
	users("Bca", "Bcb");
	List<String> out = run("cmi broadcast Hello all");
	assertTrue(out.contains("[Bca] [Broadcast] Hello all") && out.contains("[Bcb] [Broadcast] Hello all"), all(out));
	assertTrue(lines(run("cmi broadcast"), "Usage:").length() > 0);
	// me_2 shows the action as "* Bca waves" to the sender as well as to the others.
	out = run("as Bca /cmi me_2 waves");
	assertTrue(out.contains("[Bcb] * Bca waves") && out.contains("[Bca] * Bca waves"), all(out));
	assertTrue(lines(run("cmi me_2"), "Usage:").length() > 0);
    }

    @Test
    void actionBarTitleAndTmbShowOnScreen() {
	users("Aba", "Abb");
	assertTrue(run("cmi actionbarmsg Aba Hello bar").contains("[Aba] [actionbar] Hello bar"));
	// The target "all" sends to every online player, so one command yields a line for Aba and one
	// for Abb.
	List<String> out = run("cmi actionbarmsg all Hi all");
	assertTrue(out.contains("[Aba] [actionbar] Hi all") && out.contains("[Abb] [actionbar] Hi all"), all(out));
	assertTrue(lines(run("cmi actionbarmsg Nobody x"), "Can't find player").length() > 0);

	// The Java literal "\\n" passes a backslash followed by n to the command, not a line break.
	// The command splits the text there into a title and a subtitle.
	out = run("cmi titlemsg Abb Big\\nSmall");
	assertTrue(out.contains("[Abb] [title] Big") && out.contains("[Abb] [subtitle] Small"), all(out));
	// Players joined by earlier tests of this class are never made to leave, so "all" may reach
	// more than these two. The check is therefore a lower bound: at least two title lines.
	assertTrue(lines(run("cmi titlemsg all Everyone"), "[title] Everyone").split("\n").length >= 2);
	assertTrue(lines(run("cmi titlemsg Nobody x"), "Can't find player").length() > 0);

	// tmb takes no target and reaches everyone. %subtitle% splits the text, so Aba gets the title
	// "Top" and Abb gets the subtitle "Bottom".
	out = run("cmi tmb Top%subtitle%Bottom");
	assertTrue(out.contains("[Aba] [title] Top") && out.contains("[Abb] [subtitle] Bottom"), all(out));
	assertTrue(lines(run("cmi tmb"), "Usage:").length() > 0);
    }

    @Test
    void bossbarShowsUpdatesAndHides() throws InterruptedException {
	users("Bba", "Bbb");
	// -n names the bar so that later commands can address it. -p:100/50 is shown as 50%.
	List<String> out = run("cmi bossbarmsg Bba -n:quest -p:100/50 Quest");
	assertTrue(out.contains("[Bba] [bossbar] Quest (50%)"), all(out));
	// Reusing the name quest updates the same bar. -p:+10 adds ten points, so 50% becomes 60%.
	assertTrue(run("cmi bossbarmsg Bba -n:quest -p:+10").contains("[Bba] [bossbar] Quest (60%)"), "same name updates the bar");
	assertTrue(run("cmi bossbarmsg Bba -cancel:quest").contains("[Bba] [bossbar removed] Quest"));
	// -t:1s limits the bar to one second. With no -p it shows 100%.
	out = run("cmi bossbarmsg all -t:1s Short");
	assertTrue(out.contains("[Bba] [bossbar] Short (100%)") && out.contains("[Bbb] [bossbar] Short (100%)"), all(out));
	// At 20 ticks a second, 30 ticks are 1.5 seconds, which is past the one-second limit. The
	// removal line is produced during the wait, not by a run call, so it is read with drainOutput.
	server.waitTicks(30);
	assertTrue(server.drainOutput().contains("[Bbb] [bossbar removed] Short"), "hidden after its time");
	assertTrue(lines(run("cmi bossbarmsg Nobody x"), "Can't find player").length() > 0);
    }

    @Test
    void clearchatClearsOthers() {
	users("Cca");
	// Ccop is joined without users and made an operator. The clear reaches Cca as blank lines,
	// while the operator gets only a notice of who cleared the chat.
	run("join Ccop");
	run("op Ccop");
	List<String> out = run("cmi clearchat all");
	// Splitting Cca's joined lines on newlines counts them: at least 100 blank lines are sent to a
	// player who is cleared.
	assertTrue(lines(out, "[Cca]").split("\n").length >= 100, "a hundred blank lines");
	assertTrue(out.contains("[Ccop] Chat was cleared by CONSOLE"), "bypass holders are told instead");
	assertTrue(lines(run("cmi clearchat"), "Usage:").length() > 0);
	// Ccop goes offline but stays an operator.
	run("quit Ccop");
    }

    @Test
    void mutechatBlocksPublicChatUntilUnmuted() {
	users("Mca", "Mcb");
	// Everyone online is told the mute time and the reason, so Mcb gets both lines.
	List<String> out = run("cmi mutechat 10m spam");
	assertTrue(lines(out, "[Mcb] Public chat muted for 10m").length() > 0 && out.contains("[Mcb] Mute reason: spam"), all(out));
	out = run("as Mca hello");
	// Chat from a non-bypass player is refused with an action bar note to the sender, and the line
	// does not reach Mcb.
	assertTrue(lines(out, "[Mca] [actionbar] Public chat is muted for").length() > 0, all(out));
	assertFalse(out.contains("[Mcb] Mca: hello"));
	assertTrue(run("cmi unmutechat").contains("[Mcb] Unmuted public chat"));
	assertTrue(run("as Mca hello").contains("[Mcb] Mca: hello"));
	// Mcx joins without users, so it holds none of the command nodes and is refused.
	run("join Mcx");
	assertTrue(lines(run("as Mcx /cmi mutechat"), "[Mcx] You don't have permission").length() > 0);
    }

    @Test
    void silenceHidesPublicChatAndSurvivesRestart() {
	users("Sla", "Slb");
	// Silence mode hides other players' public chat from Sla only. Slb's line still goes out, just
	// not to Sla.
	assertTrue(lines(run("as Sla /cmi silence"), "Silence mode Enabled").length() > 0);
	List<String> out = run("as Slb quiet please");
	assertFalse(out.contains("[Sla] Slb: quiet please"), all(out));
	// The console has no chat to silence, so the command is refused there.
	assertTrue(lines(run("cmi silence"), "only use this in game").length() > 0);
	restart();
	users("Sla", "Slb");
	assertFalse(run("as Slb still quiet").contains("[Sla] Slb: still quiet"));
	// The argument off sets the mode directly instead of toggling it.
	assertTrue(lines(run("as Sla /cmi silence off"), "Silence mode Disabled").length() > 0);
	assertTrue(run("as Slb loud").contains("[Sla] Slb: loud"));
    }

    @Test
    void staffmsgAndStaffChatReachStaffOnly() {
	users("Sta", "Stb");
	// A false node set on the player's own attachment overrides the wildcard from users. Stb
	// therefore loses staff chat while Sta keeps it.
	server.sync(() -> player("Stb").addAttachment(Bukkit.getPluginManager().getPlugin("CMI"), "cmi.command.staffmsg", false));
	List<String> out = run("as Sta /cmi staffmsg hello staff");
	assertTrue(out.contains("[Sta] [Staff][Sta] hello staff"), all(out));
	assertTrue(lines(out, "[Stb]").isEmpty(), "no staff permission, no staff chat");
	// The toggle makes Sta's plain chat go to staff chat instead of public chat until it is turned
	// off.
	assertTrue(lines(run("as Sta /cmi staffmsg toggle"), "Persistent staff chat have been started").length() > 0);
	out = run("as Sta staff only");
	assertTrue(out.contains("[Sta] [Staff][Sta] staff only"), all(out));
	assertFalse(out.contains("[Stb] Sta: staff only"));
	// Turns persistent staff chat off again so Sta's plain chat is public once more.
	run("as Sta /cmi staffmsg off");
	assertTrue(lines(run("cmi staffmsg"), "Usage:").length() > 0);
    }

    @Test
    void helpopReachesStaff() {
	users("Hpa");
	// helpop with no question gives usage.
	assertTrue(lines(run("as Hpa /cmi helpop"), "Usage:").length() > 0);
	run("join Hpop");
	// The operator Hpop is the staff that receives the question, and Hpa is told that the question
	// was submitted.
	run("op Hpop");
	List<String> out = run("as Hpa /cmi helpop help me");
	assertTrue(out.contains("[Hpop] [Help][Hpa] help me"), all(out));
	assertTrue(out.contains("[Hpa] [Help]Your question was submitted to online staff"));
	// Hpop is de-opped and goes offline again, undoing the two steps above.
	run("deop Hpop");
	run("quit Hpop");
    }

    @Test
    void chatRoomsCarryRoomTalkAndPersistentRoomsSurvive() {
	users("Cra", "Crb", "Crc");
	// Cra is made an operator for the room creation. -persistent stores the room so it outlives a
	// restart.
	run("op Cra");
	assertTrue(lines(run("as Cra /cmi chat create guild -persistent"), "Joined chat room: guild").length() > 0);
	run("as Crb /cmi chat join guild");
	List<String> out = run("as Crb in the room");
	assertTrue(out.contains("[Cra] |guild| Crb: in the room"), all(out));
	// Room talk reaches only the members, marked with |guild|. Crc never joined, so it does not
	// get the line.
	assertFalse(out.contains("[Crc] |guild| Crb: in the room"), "outsiders don't read the room");
	assertTrue(lines(run("as Crc /cmi chat join nosuch"), "Wrong chat room name").length() > 0);
	// Cra is de-opped before the restart, so the later listing is checked without an operator
	// online.
	run("deop Cra");
	restart();
	users("Crb");
	// listrooms needs its own node, added here next to the wildcard from users.
	server.sync(() -> player("Crb").addAttachment(Bukkit.getPluginManager().getPlugin("CMI"), "cmi.command.chat.listrooms", true));
	assertTrue(lines(run("as Crb /cmi chat listrooms"), "guild").length() > 0, "a persistent room is kept");
    }

    @Test
    void nickChangesDisplayNameAndSurvivesRestart() {
	users("Nka");
	// Grants cmi.command.nick.different on top of the wildcard from users.
	server.sync(() -> player("Nka").addAttachment(Bukkit.getPluginManager().getPlugin("CMI"), "cmi.command.nick.different", true));
	List<String> out = run("as Nka /cmi nick Nicky");
	assertTrue(out.contains("[Nka] NickName changed to Nicky from Nka"), all(out));
	// The chat line the console receives uses the nickname instead of the real name.
	assertTrue(run("as Nka hi").contains("[console] Nicky: hi"));
	// The nickname ab!cd is refused.
	assertTrue(lines(run("as Nka /cmi nick ab!cd"), "You can't use this nick name").length() > 0);
	// realname maps a nickname back to the player's real name.
	assertTrue(lines(run("cmi realname Nicky"), "Nicky real name Nka").length() > 0);
	assertTrue(lines(run("cmi realname Nobody"), "Can't find player Nobody").length() > 0);
	restart();
	users("Nka");
	assertTrue(run("as Nka again").contains("[console] Nicky: again"));
	// With off and a name, the console resets that player's nickname, and chat shows the real name
	// again.
	assertTrue(lines(run("cmi nick off Nka"), "Nick name set to default one").length() > 0);
	assertTrue(run("as Nka plain").contains("[console] Nka: plain"));
    }

    @Test
    void whowasListsEarlierNames() {
	users("Wwa");
	run("quit Wwa");
	// The whowas output then lists Wwa as the original name, so this join carries on Wwa's account
	// under the name Wwb.
	run("join Wwb Wwa");
	List<String> out = run("cmi whowas Wwb");
	assertTrue(lines(out, "1. Wwa - Original name").length() > 0, all(out));
	assertTrue(lines(out, "2. Wwb - ").length() > 0);
	// Back to the original name: it comes last, as the newest
	run("quit Wwb");
	run("join Wwa");
	out = run("cmi whowas Wwa");
	// Both names now sit in the history in the order they were used.
	assertTrue(lines(out, "1. Wwb - ").length() > 0 && lines(out, "2. Wwa - ").length() > 0, all(out));
	assertTrue(lines(run("cmi whowas Nobody"), "Can't find player").length() > 0);
    }

    @Test
    void placeholdersListAndParse() {
	users("Pha");
	assertTrue(lines(run("cmi placeholders"), "%cmi_user_name%").length() > 0);
	// parse fills the placeholder for the named player. The result is printed between bars, so
	// |Pha| shows no padding around the value.
	assertTrue(lines(run("cmi placeholders parse %cmi_user_name% Pha"), "result |Pha|").length() > 0);
	assertTrue(lines(run("cmi placeholders parse"), "Usage:").length() > 0);
    }

    @Test
    void mailIsSentReadRemovedAndKept() {
	users("Mla", "Mlb");
	List<String> out = run("as Mla /cmi mail send Mlb first note");
	assertTrue(out.contains("[Mla] Sent email to Mlb") && out.contains("[Mlb] [actionbar] You received mail from Mla"), all(out));
	// The console can send mail too. It appears as CONSOLE in the list.
	run("cmi mail send Mlb second note");
	assertTrue(lines(run("cmi mail send Nobody x"), "Can't find player Nobody").length() > 0);
	// Only Mlb joins after the restart. Its mail is still there, numbered in the order it was
	// sent.
	restart();
	users("Mlb");
	out = run("as Mlb /cmi mail");
	assertTrue(lines(out, "1. Mla - first note").length() > 0 && lines(out, "2. CONSOLE - second note").length() > 0, all(out));
	assertTrue(run("as Mlb /cmi mail remove 1").contains("[Mlb] Removed mail"));
	// After entry 1 is removed, the remaining mail is renumbered and the console's note becomes
	// entry 1.
	assertTrue(lines(run("as Mlb /cmi mail"), "1. CONSOLE - second note").length() > 0);
	assertTrue(run("as Mlb /cmi mail clear").contains("[Mlb] All mails have been removed"));
	assertTrue(run("as Mlb /cmi mail").contains("[Mlb] There are no mails"));
    }

    @Test
    void mailallSendsToEveryoneAndTakesBack() {
	users("Maa", "Mab");
	// mailall send delivers to every player, and each online receiver gets an action bar notice.
	List<String> out = run("as Maa /cmi mailall send meeting at noon");
	assertTrue(lines(out, "[Maa] Sent ").length() > 0 && out.contains("[Mab] [actionbar] You received mail from Maa"), all(out));
	assertTrue(lines(run("as Mab /cmi mail"), "Maa - meeting at noon").length() > 0);
	// mailall remove takes the mail back by its text, leaving Mab with none.
	assertTrue(lines(run("cmi mailall remove meeting at noon"), "Removed").length() > 0);
	assertTrue(run("as Mab /cmi mail").contains("[Mab] There are no mails"));
	assertTrue(lines(run("cmi mailall"), "Usage:").length() > 0);
    }

    @Test
    void customJoinQuitAndFirstJoinMessages() {
	// Cma is joined directly, without users. A first join shows the numbered welcome line instead
	// of the normal join line.
	List<String> out = run("join Cma");
	assertTrue(lines(out, "[console] Welcome Cma to the server! (player number").length() > 0, all(out));
	assertTrue(lines(out, "Cma joined the game").isEmpty(), "a first join has the welcome instead");
	assertTrue(lines(run("quit Cma"), "[console] Cma left the game").length() > 0);
	// The second join is no longer a first one, so it has the normal join line and no welcome.
	out = run("join Cma");
	assertTrue(out.contains("[console] Cma joined the game"), all(out));
	assertTrue(lines(out, "Welcome").isEmpty());
    }

    @Test
    void tagInChatSoundsForTheTagged() {
	users("Tga", "Tgb");
	List<String> out = run("as Tga hi @Tgb");
	assertTrue(out.contains("[Tgb] Tga: hi @Tgb"), all(out));
	// An @name in chat plays the tag sound for that player. The cast reads the list of sounds the
	// player object has recorded, here exactly one.
	assertEquals(List.of("BLOCK_NOTE_BLOCK_PLING"), server.sync(() -> ((StandInPlayer) player("Tgb")).getSoundsHeard()));
	// Tgb tags an unknown name and then itself. Afterwards Tga has heard nothing and Tgb still has
	// only the one sound from the earlier tag, so neither tag played.
	run("as Tgb hi @Nobody @Tgb");
	assertEquals(0, server.sync(() -> ((StandInPlayer) player("Tga")).getSoundsHeard()).size(), "tagging nobody or yourself sounds for no one");
	assertEquals(1, server.sync(() -> ((StandInPlayer) player("Tgb")).getSoundsHeard()).size());
    }

    @Test
    void toastShowsOnScreen() {
	users("Toa", "Tob");
	// -t and -icon shape the toast, but only its text appears in the output line.
	assertTrue(run("cmi toast Toa -t:goal -icon:diamond Well done").contains("[Toa] [toast] Well done"));
	List<String> out = run("cmi toast all Hello all");
	assertTrue(out.contains("[Toa] [toast] Hello all") && out.contains("[Tob] [toast] Hello all"), all(out));
	assertTrue(lines(run("cmi toast Nobody x"), "Can't find player").length() > 0);
    }

    @Test
    void ctellrawSendsMarkedUpText() {
	users("Tra", "Trb");
	// Text in <T> is what is shown, <H> holds the hover text and <C> the command run on a click.
	// Only the shown text and the rest of the line appear, with [playerName] filled in separately
	// for each receiver.
	List<String> out = run("cmi ctellraw all <T>Click</T><H>a hover</H><C>cmi msg Tra hi</C> to [playerName]");
	assertTrue(out.contains("[Tra] Click to Tra") && out.contains("[Trb] Click to Trb"), all(out));
	assertTrue(lines(run("cmi ctellraw Nobody x"), "Can't find player Nobody").length() > 0);
    }

    @Test
    void ctextShowsPagesAndEditctextBuildsThem() {
	users("Cta");
	// Without a name, ctext lists the custom texts that are available.
	assertTrue(run("as Cta /cmi ctext").contains("[Cta] Custom Text's: rules"));
	List<String> out = run("cmi ctext rules Cta");
	assertTrue(out.contains("[Cta] Server rules") && out.contains("[Cta] 1. Be kind to other players"), all(out));
	assertTrue(lines(run("cmi ctext nosuch Cta"), "Cant find custom text by this name").length() > 0);
	assertTrue(lines(run("as Cta /cmi editctext new guide"), "Custom text (guide) was created").length() > 0);
	// add 0 puts a line at the first position of page 1, and newpage adds page 2 after page 1.
	run("as Cta /cmi editctext guide 1 add 0 First line");
	run("as Cta /cmi editctext guide 1 newpage");
	out = run("as Cta /cmi editctext guide 2 add 0 Second page");
	// The editor answers with the page's lines, each followed by its delete and move controls.
	assertTrue(out.contains("[Cta] 1. Second page [X] \u25b2 \u25bc"), all(out));
	assertTrue(lines(run("as Cta /cmi editctext nosuch"), "Cant find custom text").length() > 0);
	restart();
	users("Cta");
	out = run("cmi ctext guide Cta");
	// After the restart, the guide still has two pages, and page 2 can be opened by number.
	assertTrue(out.contains("[Cta] First line") && lines(out, "Page 1 of 2").length() > 0, all(out));
	assertTrue(run("cmi ctext guide Cta 2").contains("[Cta] Second page"));
    }

    @Test
    void nameplateSetsPrefixSuffixAndColour() {
	users("Npa");
	// Underscores in -pref and -suf become spaces, and the &b colour code is added to the end of
	// the prefix. So "[VIP]_" with &b gives "[VIP] §b", and "_*" gives " *".
	List<String> out = run("cmi nameplate Npa -pref:[VIP]_ -suf:_* -c:&b");
	assertTrue(out.contains("[console] You have updated nameplate for Npa.") && out.contains("[Npa] Your nameplate got updated"), all(out));
	assertEquals("[VIP] \u00a7b", server.sync(() -> Bukkit.getScoreboardManager().getMainScoreboard().getEntryTeam("Npa").getPrefix()));
	assertTrue(lines(run("cmi nameplate Nobody"), "Can't find player Nobody").length() > 0);
	restart();
	users("Npa");
	// With only a name, nameplate shows the stored plate, which after the restart is still the
	// prefix, name and suffix set above.
	assertTrue(run("cmi nameplate Npa").contains("[console] Npa name plate: [VIP] Npa *"));
	assertEquals(" *", server.sync(() -> Bukkit.getScoreboardManager().getMainScoreboard().getEntryTeam("Npa").getSuffix()));
    }
}
