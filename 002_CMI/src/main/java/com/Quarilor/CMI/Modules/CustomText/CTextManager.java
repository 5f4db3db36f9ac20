package com.Quarilor.CMI.Modules.CustomText;

import com.Quarilor.CMI.CMI;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

/**
 * Custom texts: the .txt files in the CustomText folder, one text per file, named after the
 * file. A line may hold parts marked up as &lt;T&gt;text&lt;/T&gt; with &lt;H&gt;hover&lt;/H&gt;,
 * &lt;C&gt;command&lt;/C&gt;, &lt;SC&gt;suggestion&lt;/SC&gt; or &lt;URL&gt;link&lt;/URL&gt;
 * after it. Also keeps the chat editors: a player with one has the next chat line turned into a
 * command.
 */
public class CTextManager {

    private static final Pattern extraTags = Pattern.compile("(?is)<(H|C|SC|URL)>.*?</\\1>");
    private static final Pattern textTags = Pattern.compile("(?i)</?T>");

    private CMI plugin;
    private final Map<String, List<String>> texts = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
    private final Map<UUID, String> chatEditors = new ConcurrentHashMap<UUID, String>();

    public CTextManager(CMI plugin) {
	this.plugin = plugin;
    }

    /**
     * The text with the markup taken away: hover, command, suggestion and link parts are dropped
     * and the text parts kept, so "&lt;T&gt;Rules&lt;/T&gt;&lt;H&gt;Click&lt;/H&gt;" gives "Rules".
     */
    public static String clean(String text) {
	if (text == null)
	    return null;
	return textTags.matcher(extraTags.matcher(text).replaceAll("")).replaceAll("");
    }

    /**
     * Reads every .txt file of the CustomText folder.
     */
    public void load() {
	texts.clear();
	File folder = new File(plugin.getDataFolder(), "CustomText");
	if (!folder.isDirectory())
	    folder.mkdirs();
	File[] files = folder.listFiles();
	if (files == null)
	    return;
	for (File one : files) {
	    if (!one.isFile() || !one.getName().toLowerCase().endsWith(".txt"))
		continue;
	    try {
		List<String> lines = new ArrayList<String>(Files.readAllLines(one.toPath(), StandardCharsets.UTF_8));
		texts.put(one.getName().substring(0, one.getName().length() - 4), lines);
	    } catch (IOException e) {
		plugin.consoleMessage("&cCould not read " + one.getName());
	    }
	}
    }

    /**
     * The next line the player writes in chat becomes the command prefix + that line ("cancel"
     * drops it).
     */
    public void addChatEditor(Player player, String commandPrefix) {
	chatEditors.put(player.getUniqueId(), commandPrefix);
    }

    public void removeChatEditor(Player player) {
	chatEditors.remove(player.getUniqueId());
    }

    /**
     * The player's pending command prefix, removed on reading; null when the player has none.
     */
    public String takeChatEditor(Player player) {
	return chatEditors.remove(player.getUniqueId());
    }
}
