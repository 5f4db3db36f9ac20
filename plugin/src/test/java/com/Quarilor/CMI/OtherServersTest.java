/*
 * Runs the CMI plug-in on a StandInServer with BungeeCord support switched on and two extra
 * plug-in jars, then checks the proxy, dynmap, DiscordSRV and death-message features through
 * printed lines and plug-in channel traffic. The network method runs once before all tests: it
 * records the refusals given while support is still off, restarts the server with the extra jars,
 * joins Pa and Pb, and feeds proxy replies through Pa, so all tests share one server list, one
 * address and one remote player list. Outgoing traffic is read with sent, incoming forwarded
 * messages are built by arrive, and Discord messages are injected by fromDiscord.
 */
package com.Quarilor.CMI;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.dynmap.bukkit.DynmapPlugin;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.api.events.DiscordGuildMessagePreProcessEvent;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;

import standin.StandInServer;

/**
 * The proxy network (server, serverlist, sendall, bbroadcast and the proxy channel),
 * DiscordSRV, dynmap and death messages.
 */
class OtherServersTest extends ServerTest {

    /**
     * Console replies to cmi serverlist and cmi sendall captured while network support is off;
     * filled only by network and read only by offNetworkCommandsRefuse.
     */
    private static List<String> offNetwork = new ArrayList<>();

    /** Turns network support on, then the proxy answers through Pa: servers, an address, players. */
    @BeforeAll
    static void network() throws IOException {
	// Asked before the settings file is edited, so the reply is the one given while the feature is
	// disabled.
	offNetwork.addAll(run("cmi serverlist"));
	File settings = new File(dir, "plugins/CMI/Settings/BungeeCord.yml");
	// String.replace rewrites every occurrence of "Enabled: false" in BungeeCord.yml; the server
	// is stopped and started again below so it reads the new file together with the extra jars.
	Files.writeString(settings.toPath(), Files.readString(settings.toPath()).replace("Enabled: false", "Enabled: true"));
	// dynmap and DiscordSRV stand beside the program: jars holding only a plugin.yml naming the stand-ins
	File dynmap = pluginJar("dynmap", "org.dynmap.bukkit.DynmapPlugin");
	File discord = pluginJar("DiscordSRV", "github.scarsz.discordsrv.DiscordSRV");
	// The new server replaces the static field that sent, arrive and fromDiscord read, and the
	// plug-in jar path comes from the plugin.jar system property.
	server.stop();
	server = StandInServer.start(dir, new File(System.getProperty("plugin.jar")), dynmap, discord);
	// Sent after the restart but before any proxy reply, so the refusal is the one for a server
	// not yet known to be in a network.
	offNetwork.addAll(run("cmi sendall survival"));
	run("join Pa");
	run("join Pb");
	// The replies go through Pa as the connection, in this order; serverlistShowsServersFromProxy
	// expects lobby, survival and creative as numbered here, with only survival given an address
	// and a player list.
	run("proxy Pa GetServer|lobby");
	run("proxy Pa GetServers|lobby, survival, creative");
	run("proxy Pa ServerIP|survival|10.0.0.2|#25566");
	run("proxy Pa PlayerList|survival|Bob, Carl");
    }

    /**
     * Writes dir/<name>.jar holding only a UTF-8 plugin.yml with name, main class and version 1.0;
     * FileOutputStream overwrites an existing file, and try-with-resources closes the zip so its
     * directory is written before the jar is returned.
     */
    private static File pluginJar(String name, String main) throws IOException {
	File jar = new File(dir, name + ".jar");
	try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
	    zip.putNextEntry(new ZipEntry("plugin.yml"));
	    zip.write(("name: " + name + "\nmain: " + main + "\nversion: 1.0\n").getBytes(StandardCharsets.UTF_8));
	    zip.closeEntry();
	}
	return jar;
    }

    /** The text fields of the plug-in channel messages sent while the line ran. */
    private static List<String> sent(String line) {
	// Size of the server's message log before the line runs; only entries appended after it are
	// kept, so traffic from earlier tests is not counted.
	int before = server.getPluginMessages().size();
	run(line);
	List<String[]> now = server.getPluginMessages();
	List<String> out = new ArrayList<>();
	// The first array element names the player and the fourth holds the Base64 payload; runs of
	// bytes outside printable ASCII, such as length prefixes, collapse into one |, so a payload of
	// writeUTF("Connect") and writeUTF("survival") reads "|Connect|survival".
	for (String[] one : now.subList(before, now.size()))
	    out.add(one[0] + " " + new String(Base64.getDecoder().decode(one[3])).replaceAll("[^\\x20-\\x7e]+", "|"));
	// Not the asks for the server list and player lists the plug-in sends on its own timer
	out.removeIf(l -> l.matches("\\S+ \\|(GetServers|PlayerList\\|.*)"));
	return out;
    }

    @Test
    void offNetworkCommandsRefuse() {
	// Both refusals must appear in the combined list, one from each command; the joined list is
	// the failure message.
	assertTrue(offNetwork.contains("[console] This feature is not enabled!"), all(offNetwork));
	assertTrue(offNetwork.contains("[console] This server is not part of a BungeeCord network!"));
    }

    @Test
    void serverlistShowsServersFromProxy() throws IOException {
	List<String> out = run("cmi serverlist");
	// lobby and creative show null:null because only survival got a ServerIP reply, and survival's
	// count 2 matches the two names Bob and Carl from its PlayerList reply.
	assertTrue(out.contains("[console] 1. lobby 0/0 (null:null)"), all(out));
	assertTrue(out.contains("[console] 2. survival 2/0 (10.0.0.2:25566)"));
	assertTrue(out.contains("[console] 3. creative 0/0 (null:null)"));
	// A player vanished on its server stays hidden when the proxy sends the player list again
	String vee = "creative;:Vee::00000000-0000-0000-0000-00000000000a";
	run("proxy Pa cmib PlayerListFeedback|proxy|" + vee);
	// Vee's vanish report from creative, with a sent time of 0, falls between two copies of the
	// same player list, so the second copy must not undo it.
	arrive("CMIPlayerFeedback", 0, "creative", "Vee::Vee::::00000000-0000-0000-0000-00000000000a::1");
	run("proxy Pa cmib PlayerListFeedback|proxy|" + vee);
	allow("Pb", "cmi.command", "cmi.command.serverlist");
	out = run("as Pb /cmi serverlist");
	// Empties creative's player list again before the assertion so that later tests do not see
	// Vee.
	run("proxy Pa cmib PlayerListFeedback|proxy|creative;:");
	assertTrue(out.contains("[Pb] 3. creative 0/0"), all(out));
    }

    @Test
    void serverConnectsPlayerAndChecksNames() {
	// sent keeps only the channel traffic this line caused; Pb's entry must carry Connect followed
	// by survival.
	List<String> out = sent("cmi server survival Pb");
	assertTrue(out.stream().anyMatch(l -> l.startsWith("Pb ") && l.contains("Connect|survival")), all(out));
	assertTrue(run("cmi server nowhere Pb").contains("[console] Can't find a server by this name!"));
	assertTrue(run("cmi server survival Nobody").contains("[console] Can't find player Nobody"));
	// With -f the name check is skipped, so an unknown server still produces a Connect message.
	out = sent("cmi server nowhere Pb -f");
	assertTrue(out.stream().anyMatch(l -> l.contains("Connect|nowhere")), "-f passes an unknown name on");
    }

    @Test
    void sendallMovesEveryoneButSender() {
	run("op Pa");
	// As an op Pa sends everyone else: Pb gets a Connect, Pa none.
	List<String> out = sent("as Pa /cmi sendall survival");
	assertTrue(out.stream().anyMatch(l -> l.startsWith("Pb ") && l.contains("Connect|survival")), all(out));
	assertFalse(out.stream().anyMatch(l -> l.startsWith("Pa ") && l.contains("Connect")));
	assertTrue(run("cmi sendall nowhere").contains("[console] Can't find a server by this name!"));
    }

    @Test
    void bbroadcastGoesToServersWithPlayers() {
	List<String> out = sent("cmi bbroadcast hello network");
	// Only survival has players according to the PlayerList reply, so exactly one Forward, to
	// survival on CMIBroadcastSubChannel, is expected.
	assertTrue(out.size() == 1 && out.get(0).contains("Forward|survival|CMIBroadcastSubChannel") && out.get(0).contains("hello network"), all(out));
	// -s names the target servers: nowhere is unknown and lobby has no players.
	out = sent("cmi bbroadcast -s:nowhere,lobby only lobby");
	assertTrue(out.isEmpty(), "a listed server without players gets nothing: " + all(out));
    }

    /** A message another server forwarded through the proxy arrives (text fields, then the time sent); the printed lines. */
    private static List<String> arrive(String sub, long sentAt, String... fields) throws IOException {
	// Builds the Forward payload: the subchannel as UTF, then a short length, then the inner bytes
	// made of UTF fields and a long time stamp; for example one field "a" gives 2+1 bytes plus 8
	// for the long, so the length written is 11.
	ByteArrayOutputStream inner = new ByteArrayOutputStream();
	DataOutputStream d = new DataOutputStream(inner);
	for (String one : fields)
	    d.writeUTF(one);
	d.writeLong(sentAt);
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	DataOutputStream out = new DataOutputStream(bytes);
	out.writeUTF(sub);
	out.writeShort(inner.size());
	out.write(inner.toByteArray());
	// Drained first so that the returned lines are only those printed while this message is
	// handled.
	server.drainOutput();
	// Dispatched on the server thread as if Pa's connection had delivered it on the BungeeCord
	// channel.
	server.sync(() -> Bukkit.getMessenger().dispatchIncomingMessage(Bukkit.getPlayerExact("Pa"), "BungeeCord", bytes.toByteArray()));
	return server.drainOutput();
    }

    @Test
    void broadcastFromAnotherServerIsShown() throws IOException {
	List<String> lines = arrive("CMIBroadcastSubChannel", System.currentTimeMillis(), "Console", "from afar");
	assertTrue(lines.stream().anyMatch(l -> l.startsWith("[Pb]") && l.contains("from afar")), all(lines));
    }

    @Test
    void staffAndChatFromAnotherServerAreShown() throws IOException {
	run("op Pa");
	List<String> out = arrive("CMIStaffSubChannel", System.currentTimeMillis(), "Remote", "staff only");
	// The staff message reaches op Pa with its prefix and prints nothing for Pb.
	assertTrue(out.contains("[Pa] [Staff][Remote] staff only") && lines(out, "[Pb]").isEmpty(), all(out));
	out = arrive("CMIChatSubChannel", System.currentTimeMillis(), "Remote", "Remote: hi all");
	assertTrue(out.contains("[Pa] Remote: hi all") && out.contains("[Pb] Remote: hi all"), all(out));
	// Stamped 5000 ms in the past, the chat message must produce no line containing late.
	assertTrue(lines(arrive("CMIChatSubChannel", System.currentTimeMillis() - 5000, "Remote", "late"), "late").isEmpty(), "a late delivery is dropped");
    }

    @Test
    void dynmapHidesVanishedPlayerAndGetsChat() throws InterruptedException {
	run("join Dv");
	run("op Dv");
	assertTrue(lines(run("as Dv hello map"), "[dynmap] Web chat Dv: hello map").length() > 0);
	List<String> out = run("cmi vanish Dv");
	assertTrue(lines(out, "[dynmap] Map hides Dv (CMIVanish)").length() > 0, all(out));
	run("quit Dv");
	run("join Dv");
	// Waits up to 2000 ms for 3 ticks so that work scheduled after the join has run before the
	// hidden state is read.
	server.getStandInScheduler().awaitTicks(3, 2_000);
	// The plug-in is looked up on the server thread and cast to DynmapPlugin, whose isHidden is
	// then read directly.
	DynmapPlugin map = (DynmapPlugin) server.sync(() -> Bukkit.getPluginManager().getPlugin("dynmap"));
	assertTrue(map.isHidden("Dv"));
	assertFalse(map.isHidden("Pa"), "visible players stay on the map");
	// A second vanish toggles it off again.
	run("cmi vanish Dv");
	assertFalse(map.isHidden("Dv"), "shown again once visible");
    }

    @Test
    void deathMessageFromSettings() {
	run("join Dk");
	List<String> out = run("cmi kill Dk");
	assertTrue(out.contains("[Pa] Dk died") && out.contains("[console] Dk died"), all(out));
	assertTrue(run("cmi kill Nobody").contains("[console] Can't find player Nobody"));
    }

    @Test
    void deathMessageHiddenFromManyPlayers() throws IOException {
	run("join Dh");
	File config = new File(dir, "plugins/CMI/config.yml");
	String before = Files.readString(config.toPath());
	// The pattern spans the Death: key, its comment line and AutoHideFrom: 0; $1 keeps that prefix
	// and the 1 replaces the 0, and replaceFirst changes only the first match.
	Files.writeString(config.toPath(), before.replaceFirst("(Death:\\s+#[^\\n]*\\s+AutoHideFrom: )0", "$11"));
	run("cmi reload");
	List<String> out = run("cmi kill Dh");
	// The original text is written back and reloaded before asserting, so a failed assertion does
	// not leave the changed config to later tests.
	Files.writeString(config.toPath(), before);
	run("cmi reload");
	assertTrue(out.contains("[console] Killed Dh") && lines(out, "died").isEmpty(), all(out));
    }

    @Test
    void cmibChannelTellsTheNetwork() {
	List<String> out = run("proxy Pa cmib CMINetworkInfo|BungeeCord");
	assertTrue(lines(out, "[CMI] CMI detected BungeeCord network").length() > 0, all(out));
	assertTrue(lines(out, "cmib:fromserver: ServerInformation").length() > 0, "the server then tells the proxy about itself");
	// A command typed on the network ends the afk of the player who typed it, whichever connection carries it
	run("join Pk");
	run("cmi afk -p:Pk");
	// The command arrives as a CMIBungeeCommandEvent carrying Pk's UUID while Pa carries it;
	// runUntil is given the text to wait for.
	out = runUntil("proxy Pa cmib CMIBungeeCommandEvent|" + player("Pk").getUniqueId() + "|/spawn|spawn", "Pk is no longer afk");
	assertTrue(out.contains("[Pa] Pk is no longer afk"), all(out));
    }

    @Test
    void discordSrvGetsPublicChat() {
	run("join Ds");
	List<String> out = run("as Ds hi discord");
	assertTrue(lines(out, "[DiscordSRV] Discord [global] Ds: hi discord").length() > 0, all(out));
    }

    /** A message written in a Discord channel goes through DiscordSRV's event bus; the lines printed a tick later. */
    private static List<String> fromDiscord(String channel, String author, String text) throws InterruptedException {
	// Drains first, fires the DiscordSRV event on the server thread, then waits up to 2000 ms for
	// two ticks before draining what was printed.
	server.drainOutput();
	DiscordGuildMessagePreProcessEvent event = new DiscordGuildMessagePreProcessEvent(new TextChannel(channel), new User(author), new Message(text));
	server.sync(() -> DiscordSRV.api.callEvent(event));
	server.getStandInScheduler().awaitTicks(2, 2_000);
	return server.drainOutput();
    }

    @Test
    void discordMessageReachesPlayersInChatFormat() throws InterruptedException {
	run("join Dw");
	List<String> out = fromDiscord("global", "Dw", "hello from discord");
	assertTrue(out.contains("[Pa] Dw: hello from discord") && out.contains("[Pb] Dw: hello from discord"), all(out));
	// A writer with no matching game account prints nothing in game.
	assertTrue(lines(fromDiscord("global", "Stranger", "who am I"), "who am I").isEmpty(), "a writer without a game account is left to DiscordSRV");
	assertTrue(lines(fromDiscord("staff", "Dw", "elsewhere"), "elsewhere").isEmpty(), "only the global channel comes to game chat");
    }
}
