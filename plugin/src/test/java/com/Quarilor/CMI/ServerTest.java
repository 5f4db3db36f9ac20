package com.Quarilor.CMI;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.StandInServer;

/**
 * Starts the stand-in server with the built plug-in jar once per test class, in a fresh folder,
 * as the README's start command does, and types console lines into it.
 */
public abstract class ServerTest {

    protected static File dir;
    protected static StandInServer server;

    @BeforeAll
    static void startServer() throws IOException {
	dir = Files.createTempDirectory("server").toFile();
	start();
    }

    @AfterAll
    static void stopServer() {
	if (server != null)
	    server.stop();
	server = null;
    }

    /** Starts the server again in the same folder. */
    protected static void start() {
	server = StandInServer.start(dir, new File(System.getProperty("plugin.jar")));
    }

    protected static void restart() {
	server.stop();
	start();
    }

    /** Types one console line and gives the lines printed while it ran. */
    protected static List<String> run(String line) {
	server.drainOutput();
	server.run(line);
	return server.drainOutput();
    }

    /** Every printed line that contains the text, as one string. */
    protected static String lines(List<String> out, String contains) {
	StringBuilder sb = new StringBuilder();
	for (String one : out)
	    if (one.contains(contains))
		sb.append(one).append('\n');
	return sb.toString();
    }

    protected static String all(List<String> out) {
	return String.join("\n", out);
    }

    protected static Player player(String name) {
	return server.sync(() -> Bukkit.getPlayerExact(name));
    }

    /** Runs the player's action on the main thread. */
    protected static void with(String name, Consumer<Player> what) {
	server.sync(() -> what.accept(Bukkit.getPlayerExact(name)));
    }

    /** Turns the player to look at the block or entity spot from where it stands. */
    protected static void lookAt(String name, Location at) {
	with(name, p -> {
	    Location loc = p.getLocation();
	    loc.setDirection(at.toVector().subtract(p.getEyeLocation().toVector()));
	    p.teleport(loc);
	});
    }

    protected static void waitTicks(int ticks) {
	try {
	    server.waitTicks(ticks);
	} catch (InterruptedException e) {
	    throw new RuntimeException(e);
	}
    }

    /**
     * Runs the line (none when empty: takes what was printed since) and gives its output once the
     * expected text came (work done later, or off the main thread, prints later).
     */
    protected static List<String> runUntil(String line, String expected) {
	List<String> out = new ArrayList<>(line.isEmpty() ? server.drainOutput() : run(line));
	if (lines(out, expected).isEmpty()) {
	    try {
		server.awaitOutput(expected, 20_000);
	    } catch (InterruptedException e) {
		throw new RuntimeException(e);
	    }
	    out.addAll(server.drainOutput());
	}
	return out;
    }

    /**
     * Writes the file under plugins/CMI and has the manager the plug-in's getter gives read it (through reflection:
     * the plug-in's classes are the jar's).
     */
    protected static void settings(String file, String text, String getter, String load) throws Exception {
	File to = new File(dir, "plugins/CMI/" + file);
	to.getParentFile().mkdirs();
	Files.writeString(to.toPath(), text);
	server.sync(() -> {
	    Object plugin = Bukkit.getPluginManager().getPlugin("CMI");
	    Object manager = plugin.getClass().getMethod(getter).invoke(plugin);
	    manager.getClass().getMethod(load).invoke(manager);
	    return null;
	});
    }

    /** Gives the joined player the permission nodes. */
    protected static void allow(String name, String... nodes) {
	server.sync(() -> {
	    for (String one : nodes)
		Bukkit.getPlayerExact(name).addAttachment(Bukkit.getPluginManager().getPlugin("CMI"), one, true);
	    return null;
	});
    }
}
