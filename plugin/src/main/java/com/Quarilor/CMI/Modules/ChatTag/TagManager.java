package com.Quarilor.CMI.Modules.ChatTag;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Tagging players in chat with @name: the tagged name is coloured and the tagged player hears a
 * sound. Settings come from Settings/ChatTag.yml (written with its defaults when missing).
 */
public class TagManager {

    private CMI plugin;
    private boolean chatTagEnabled = true;
    private boolean hardCoreMode = false;
    private boolean chatTagRemoveEta = false;
    private String chatTagColor = "&e";
    private Sound sound = Sound.BLOCK_NOTE_BLOCK_PLING;
    private float volume = 1F;
    private float pitch = 1F;

    public TagManager(CMI plugin) {
	this.plugin = plugin;
    }

    public void load() {
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "ChatTag.yml"));
	c.addComment("Enabled", "Players can tag others in chat by writing @name");
	chatTagEnabled = c.get("Enabled", true);
	c.addComment("HardCoreMode", "Every word that is an online player's name tags that player, with or without @");
	hardCoreMode = c.get("HardCoreMode", false);
	c.addComment("RemoveEta", "The @ is left out of the tagged name in the message");
	chatTagRemoveEta = c.get("RemoveEta", false);
	c.addComment("Color", "Colour of a tagged name (needs cmi.tag.color)");
	chatTagColor = c.get("Color", "&e");
	c.addComment("Sound.Name", "Sound the tagged player hears (a sound name of the server), empty for none");
	String soundName = c.get("Sound.Name", Sound.BLOCK_NOTE_BLOCK_PLING.name());
	sound = null;
	try {
	    if (!soundName.isEmpty())
		sound = Sound.valueOf(soundName.toUpperCase());
	} catch (IllegalArgumentException e) {
	    plugin.consoleMessage("&cUnknown chat tag sound " + soundName);
	}
	volume = (float) c.get("Sound.Volume", 1D);
	pitch = (float) c.get("Sound.Pitch", 1D);
	c.save();
    }

    public boolean isChatTagEnabled() {
	return chatTagEnabled;
    }

    public boolean isHardCoreMode() {
	return hardCoreMode;
    }

    public boolean isChatTagRemoveEta() {
	return chatTagRemoveEta;
    }

    /**
     * The colour of a tagged name, codes translated.
     */
    public String getChatTagColor() {
	return CMIChatColor.translate(chatTagColor);
    }

    public Sound getSound() {
	return sound;
    }

    public float getVolume() {
	return volume;
    }

    public float getPitch() {
	return pitch;
    }

    /**
     * The message with each tag of an online player (@name; every name in hardcore mode) marked as
     * chat tagging does: in the tag colour (with cmi.tag.color), followed by the colour in effect
     * before it, else the format's last colour; the tagged player hears the tag sound. Tagging
     * oneself does nothing. player may be null (a writer not on this server).
     */
    public String tag(Player player, String message, String format) {
	if (!chatTagEnabled || message == null)
	    return message;
	String result = message;
	Set<Player> sounded = new HashSet<>();
	int pos = 0;
	for (String one : message.split(" ")) {
	    int at = result.indexOf(one, pos);
	    pos = at + one.length();
	    if (!one.startsWith("@") && !hardCoreMode)
		continue;
	    String name = one.startsWith("@") ? one.substring(1) : one;
	    Player target = name.isEmpty() ? null : Bukkit.getPlayerExact(name);
	    if (target == null || player != null && target.getName().equals(player.getName()))
		continue;
	    CMIUser targetU = plugin.getPlayerManager().getUser(target);
	    if (targetU == null || targetU.getName() == null)
		continue;
	    String lastColor = ChatColor.getLastColors(CMIChatColor.translate(result.substring(0, Math.max(0, at))));
	    if (lastColor.isEmpty())
		lastColor = ChatColor.getLastColors(CMIChatColor.translate(format == null ? "" : format));
	    if (lastColor.isEmpty())
		lastColor = ChatColor.RESET.toString();
	    String tagColor = player != null && PermissionsManager.CMIPerm.tag_color.hasPermission(player) ? getChatTagColor() : "";
	    String replacement = tagColor + (chatTagRemoveEta ? one.replace("@", "") : one) + lastColor;
	    result = result.substring(0, at) + replacement + result.substring(at + one.length());
	    pos = at + replacement.length();
	    if (targetU.isTagSoundEnabled() && sound != null && sounded.add(target))
		target.playSound(target.getLocation(), sound, volume, pitch);
	}
	return result;
    }
}
