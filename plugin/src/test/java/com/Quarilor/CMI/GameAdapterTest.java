package com.Quarilor.CMI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

/**
 * The game adapter. The server is a Paper server on Mojang mappings, so the adapter is
 * NBT/MojangMappings; god mode goes through it.
 */
class GameAdapterTest extends ServerTest {

    /** The plug-in's game adapter (CMI.getNMS()), read through the loaded plug-in. */
    private static Object nms() throws Exception {
	Plugin plugin = server.sync(() -> Bukkit.getPluginManager().getPlugin("CMI"));
	return plugin.getClass().getMethod("getNMS").invoke(plugin);
    }

    /** God mode as the adapter's getGodMode reads it. */
    private static boolean godMode(String name) throws Exception {
	Object nms = nms();
	Player player = server.sync(() -> Bukkit.getPlayerExact(name));
	return (Boolean) nms.getClass().getMethod("getGodMode", Player.class).invoke(nms, player);
    }

    @Test
    void adapterIsMojangMappings() throws Exception {
	assertEquals("com.Quarilor.CMI.NBT.MojangMappings", nms().getClass().getName());
    }

    @Test
    void godTogglesThroughTheAdapter() throws Exception {
	run("join Steve");
	run("join Alex");
	run("op Alex");
	assertFalse(godMode("Steve"));

	List<String> out = run("as Alex /cmi god Steve");
	assertTrue(out.contains("[Alex] You have set god to true for Steve."), String.join("\n", out));
	assertTrue(out.contains("[Steve] Your god mode was set to true by Alex."));
	assertTrue(godMode("Steve"));

	out = run("as Alex /cmi god Steve");
	assertTrue(out.contains("[Alex] You have set god to false for Steve."), String.join("\n", out));
	assertFalse(godMode("Steve"));
    }

    @Test
    void godFromTheConsoleNamesTheStateAndSurvivesARestart() throws Exception {
	run("join Nia");
	// the console has to say true or false (two words at least)
	assertTrue(lines(run("cmi god Nia"), "Usage: /cmi god").length() > 0);
	List<String> out = run("cmi god Nia true");
	assertTrue(out.contains("[console] You have set god to true for Nia."), String.join("\n", out));
	restart();
	run("join Nia");
	assertTrue(godMode("Nia"), "the player's saved data keeps god mode");
    }

    @Test
    void godOnUnknownName() {
	List<String> out = run("cmi god Nobody true");
	assertTrue(out.contains("[console] Can't find player Nobody"), String.join("\n", out));
    }
}
