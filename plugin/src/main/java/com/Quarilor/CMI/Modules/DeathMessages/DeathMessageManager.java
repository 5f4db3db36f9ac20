/*
 * Announces player deaths with configurable texts. load reads the on/off setting, then fills a map
 * of lower-cased keys to texts from the language file, with built-in defaults for a few causes. It
 * registers this listener and a DeathMessageListener, once. onDeath picks a text in order: the
 * kill-by-player text, then the one named after the last damage cause, then the default. It fills
 * the names and sets the result as the event's message. Until load has run with the feature on,
 * the map is empty and onDeath changes nothing.
 */
package com.Quarilor.CMI.Modules.DeathMessages;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * Custom death messages. Settings/DeathMessages.yml turns them on; the texts come from
 * Translations/DeathMessages/DeathMessages_[language].yml (written with defaults when missing):
 * one text per damage cause, PlayerKill for a kill by a player and Default for the rest.
 */
public class DeathMessageManager implements Listener {

    private static final String folderName = "DeathMessages";

    private CMI plugin;
    private boolean enabled = true;
    /**
     * Guards the registration in load, so that reloading does not register the listeners twice.
     */
    private boolean registered = false;
    /**
     * Keys are lower-cased, so lookups ignore case; the map is empty while the feature is off.
     */
    private final Map<String, String> messages = new HashMap<String, String>();

    public DeathMessageManager(CMI plugin) {
	this.plugin = plugin;
    }

    private File getFolder() {
	return new File(plugin.getDataFolder(), "Translations" + File.separator + folderName);
    }

    /**
     * Moves death message files kept directly in the Translations folder into its DeathMessages
     * folder.
     */
    public void relocateDeathMessageLocaleFiles() {
	File translations = new File(plugin.getDataFolder(), "Translations");
	File[] files = translations.listFiles();
	if (files == null)
	    return;
	File folder = getFolder();
	for (File one : files) {
	    // Only files named DeathMessages_*.yml are moved; other translation files stay where they
	    // are.
	    if (!one.isFile() || !one.getName().startsWith("DeathMessages_") || !one.getName().endsWith(".yml"))
		continue;
	    folder.mkdirs();
	    File target = new File(folder, one.getName());
	    // A file already present in the target folder wins, and the old copy is left in
	    // Translations.
	    if (target.exists())
		continue;
	    if (!one.renameTo(target))
		plugin.consoleMessage("&cCould not move " + one.getName() + " into " + folder.getPath());
	}
    }

    public void load() {
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "DeathMessages.yml"));
	c.addComment("Enabled", "Player deaths are announced with the texts from Translations/DeathMessages");
	enabled = c.get("Enabled", true);
	c.save();

	// Cleared before the enabled check, so turning the feature off and reloading leaves the map
	// empty and onDeath returns at once.
	messages.clear();
	if (!enabled)
	    return;

	String lang = plugin.getConfigManager().Lang;
	getFolder().mkdirs();
	File file = new File(getFolder(), "DeathMessages_" + lang + ".yml");
	// Falls back to the EN file when the file for the chosen language is missing.
	if (!file.isFile() && !lang.equalsIgnoreCase("EN"))
	    file = new File(getFolder(), "DeathMessages_EN.yml");
	ConfigReader m = new ConfigReader(file);
	m.addComment("Default", "[playerDisplayName] is who died, [killerDisplayName] the player who killed");
	messages.put("default", m.get("Default", "&7[playerDisplayName] &fdied"));
	messages.put("playerkill", m.get("PlayerKill", "&7[playerDisplayName] &fwas slain by &7[killerDisplayName]"));
	messages.put("fall", m.get("FALL", "&7[playerDisplayName] &ffell from a high place"));
	messages.put("drowning", m.get("DROWNING", "&7[playerDisplayName] &fdrowned"));
	messages.put("lava", m.get("LAVA", "&7[playerDisplayName] &ftried to swim in lava"));
	messages.put("fire", m.get("FIRE", "&7[playerDisplayName] &fwent up in flames"));
	messages.put("fire_tick", m.get("FIRE_TICK", "&7[playerDisplayName] &fburned to death"));
	messages.put("starvation", m.get("STARVATION", "&7[playerDisplayName] &fstarved to death"));
	messages.put("void", m.get("VOID", "&7[playerDisplayName] &ffell out of the world"));
	messages.put("suicide", m.get("SUICIDE", "&7[playerDisplayName] &fdied"));
	// getKeys(true) walks nested keys too, so Mob.Zombie.General is stored as mob.zombie.general.
	// Keys such as FALL replace the entries above with the file's text under the same lower-cased
	// key.
	for (String key : m.getC().getKeys(true)) {
	    if (m.getC().isString(key))
		messages.put(key.toLowerCase(), m.getC().getString(key));
	}
	m.save();

	// Registration happens only on an enabled load; while the feature is off, no events reach this
	// class.
	if (!registered) {
	    registered = true;
	    Bukkit.getPluginManager().registerEvents(this, plugin);
	    Bukkit.getPluginManager().registerEvents(new DeathMessageListener(plugin), plugin);
	}
    }

    /** The text at that path of the death messages file (any case, e.g. Mob.Zombie.General); null when none. */
    public String getDeathMessage(String path) {
	// path must not be null, since it is lower-cased before the lookup.
	return messages.get(path.toLowerCase());
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDeath(PlayerDeathEvent event) {
	// A death message already set to an empty text is left as it is.
	if (!enabled || messages.isEmpty() || "".equals(event.getDeathMessage()))
	    return;
	Player player = event.getEntity();
	Player killer = player.getKiller();
	String msg = null;
	if (killer != null)
	    msg = messages.get("playerkill");
	EntityDamageEvent last = player.getLastDamageCause();
	// The cause name is lower-cased to match the keys, e.g. LAVA looks up lava.
	if (msg == null && last != null && last.getCause() != null)
	    msg = messages.get(last.getCause().name().toLowerCase());
	if (msg == null)
	    msg = messages.get("default");
	// An empty text hides the death message entirely.
	if (msg == null || msg.isEmpty()) {
	    event.setDeathMessage(null);
	    return;
	}
	msg = plugin.getLM().updateSnd(new Snd().setSender(player).setTarget(player), msg);
	// The killer placeholders are filled only when a player did the killing; otherwise they stay
	// in the text as written.
	if (killer != null)
	    msg = msg.replace("[killerName]", killer.getName()).replace("[killerDisplayName]", killer.getDisplayName());
	event.setDeathMessage(CMIChatColor.translate(msg));
    }
}
