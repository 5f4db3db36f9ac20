package com.Quarilor.CMI.Modules.CustomText;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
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
    /** A line of a text file that starts a new page. */
    private static final String PAGE_BREAK = "<NextPage>";

    private CMI plugin;
    private final Map<String, CText> texts = new TreeMap<String, CText>(String.CASE_INSENSITIVE_ORDER);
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
     * Reads every .txt file of the CustomText folder, a line "<NextPage>" starting a new page,
     * and each text's settings from Settings/CustomText.yml.
     */
    public void load() {
	texts.clear();
	File folder = getFolder();
	if (!folder.isDirectory())
	    folder.mkdirs();
	File[] files = folder.listFiles();
	if (files == null)
	    return;
	YamlConfiguration settings = YamlConfiguration.loadConfiguration(getSettingsFile());
	for (File one : files) {
	    if (!one.isFile() || !one.getName().toLowerCase().endsWith(".txt"))
		continue;
	    try {
		List<String> lines = new ArrayList<String>(Files.readAllLines(one.toPath(), StandardCharsets.UTF_8));
		CText ct = new CText(one.getName().substring(0, one.getName().length() - 4));
		int page = 1;
		ct.addPage(page, new ArrayList<String>());
		for (String line : lines) {
		    if (line.trim().equalsIgnoreCase(PAGE_BREAK))
			ct.addPage(++page, new ArrayList<String>());
		    else
			ct.addLine(page, line);
		}
		ConfigurationSection cs = settings.getConfigurationSection(ct.getName());
		if (cs != null) {
		    ct.setHidden(cs.getBoolean("Hidden", false));
		    ct.setRequirePermission(cs.getBoolean("RequirePermission", false));
		    ct.setAutoPage(cs.getBoolean("AutoPage", true));
		    ct.setAutoAlias(cs.getBoolean("AutoAlias", false), false);
		}
		texts.put(ct.getName(), ct);
	    } catch (IOException e) {
		plugin.consoleMessage("&cCould not read " + one.getName());
	    }
	}
    }

    private File getFolder() {
	return new File(plugin.getDataFolder(), "CustomText");
    }

    private File getSettingsFile() {
	return new File(plugin.getDataFolder(), "Settings" + File.separator + "CustomText.yml");
    }

    /**
     * Every text by name (case ignored).
     */
    public Map<String, CText> getAll() {
	return texts;
    }

    public CText getCText(String name) {
	return name == null ? null : texts.get(name);
    }

    /**
     * The text a .txt file holds, read as load() reads the CustomText folder (a line "<NextPage>"
     * starts a new page), with the settings of the loaded text of that name; null when unreadable.
     */
    public CText getCTextFromFile(File file) {
	if (file == null || !file.isFile())
	    return null;
	String name = file.getName().toLowerCase().endsWith(".txt") ? file.getName().substring(0, file.getName().length() - 4) : file.getName();
	List<String> lines;
	try {
	    lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	} catch (IOException e) {
	    return null;
	}
	CText ct = new CText(name);
	int page = 1;
	ct.addPage(page, new ArrayList<String>());
	for (String line : lines) {
	    if (line.trim().equalsIgnoreCase(PAGE_BREAK))
		ct.addPage(++page, new ArrayList<String>());
	    else
		ct.addLine(page, line);
	}
	CText known = texts.get(name);
	if (known != null) {
	    ct.setHidden(known.isHidden());
	    ct.setRequirePermission(known.isRequirePermission());
	    ct.setAutoPage(known.isAutoPage());
	    ct.setAutoAlias(known.isAutoAlias(), false);
	}
	return ct;
    }

    /**
     * A new empty text of that name (the one there is when the name is taken).
     */
    public CText addNewCText(String name) {
	CText ct = texts.get(name);
	if (ct != null)
	    return ct;
	ct = new CText(name);
	ct.addPage(1, new ArrayList<String>());
	texts.put(name, ct);
	return ct;
    }

    /**
     * Writes the text to CustomText/[name].txt and its settings to Settings/CustomText.yml.
     */
    public void save(CText ct) {
	List<String> lines = new ArrayList<String>();
	for (Map.Entry<Integer, List<String>> page : ct.getPages().entrySet()) {
	    if (page.getKey() > 1)
		lines.add(PAGE_BREAK);
	    lines.addAll(page.getValue());
	}
	try {
	    getFolder().mkdirs();
	    Files.write(new File(getFolder(), ct.getName() + ".txt").toPath(), lines, StandardCharsets.UTF_8);
	} catch (IOException e) {
	    plugin.consoleMessage("&cCould not save custom text " + ct.getName() + ": " + e.getMessage());
	}
	YamlConfiguration settings = YamlConfiguration.loadConfiguration(getSettingsFile());
	settings.set(ct.getName() + ".Hidden", ct.isHidden());
	settings.set(ct.getName() + ".RequirePermission", ct.isRequirePermission());
	settings.set(ct.getName() + ".AutoPage", ct.isAutoPage());
	settings.set(ct.getName() + ".AutoAlias", ct.isAutoAlias());
	saveSettings(settings);
    }

    private void saveSettings(YamlConfiguration settings) {
	try {
	    getSettingsFile().getParentFile().mkdirs();
	    settings.save(getSettingsFile());
	} catch (IOException e) {
	    plugin.consoleMessage("&cCould not save " + getSettingsFile().getName() + ": " + e.getMessage());
	}
    }

    /**
     * Forgets the text of that name and turns its alias off.
     */
    public void deleteCText(String name) {
	CText ct = texts.remove(name);
	if (ct != null && ct.isAutoAlias())
	    ct.setAutoAlias(false, true);
    }

    /**
     * Deletes the text's file and settings.
     */
    public void delete(CText ct) {
	new File(getFolder(), ct.getName() + ".txt").delete();
	YamlConfiguration settings = YamlConfiguration.loadConfiguration(getSettingsFile());
	settings.set(ct.getName(), null);
	saveSettings(settings);
    }

    public void removeCTextLine(CText ct, int page, int line) {
	ct.removeLine(page, line);
    }

    /**
     * Moves a line one place up (direction -1) or down (1).
     */
    public void move(List<String> lines, int line, int direction) {
	int to = line + direction;
	if (line < 0 || line >= lines.size() || to < 0 || to >= lines.size() || direction == 0)
	    return;
	Collections.swap(lines, line, to);
    }

    public void showCText(Player player, CMIUser source, CText ct, int page) {
	showCText(Collections.singleton(player), source, ct, page);
    }

    /**
     * Shows a page of the text to each player: the sender and target placeholders of each line
     * are the source user (the player when none) and the player; with auto page on, a text of
     * several pages ends with buttons to the others.
     */
    public void showCText(Set<Player> players, CMIUser source, CText ct, int page) {
	int total = ct.getTotalPages();
	if (total == 0)
	    return;
	page = Math.max(1, Math.min(total, page));
	for (Player player : players) {
	    Snd snd = new Snd().setTarget(player);
	    if (source != null)
		snd.setSender(source);
	    else
		snd.setSender(player);
	    for (String line : ct.getPage(page)) {
		String text = plugin.getPlaceholderAPIManager().updatePlaceHolders(player, plugin.getLM().updateSnd(snd, line));
		RawMessage.translateRawMessage(player, text).show(player);
	    }
	    if (!ct.isAutoPage() || total < 2)
		continue;
	    RawMessage rm = new RawMessage();
	    String command = "cmi ctext " + ct.getName() + " " + player.getName() + (source == null ? "" : " " + source.getName()) + " ";
	    if (page > 1)
		rm.addText(LC.info_PrevPage.getLocale() + " ").addHover(LC.info_PrevPageHover.getLocale()).addCommand(command + (page - 1));
	    rm.addText(LC.info_PageCount.getLocale("[current]", page, "[total]", total));
	    if (page < total)
		rm.addText(" " + LC.info_NextPage.getLocale()).addHover(LC.info_NextPageHover.getLocale()).addCommand(command + (page + 1));
	    rm.show(player);
	}
    }

    /**
     * The editor of one page of the text: each line with buttons to edit, remove or move it, a
     * button to add a line and the page buttons.
     */
    public void showCTextEditor(CommandSender sender, CText ct, int page) {
	int total = Math.max(1, ct.getTotalPages());
	page = Math.max(1, Math.min(total, page));
	String base = "cmi editctext " + ct.getName() + " " + page + " ";
	LC.info_SpliterValue.sendMessage(sender, "[value]", ct.getName());
	List<String> lines = ct.getPage(page);
	for (int i = 0; i < lines.size(); i++) {
	    RawMessage rm = new RawMessage();
	    rm.addText((i + 1) + ". ").addHover(LC.modify_editSymbolHover.getLocale()).addCommand(base + "edit " + i);
	    rm.addText(clean(lines.get(i))).addHover(lines.get(i)).addCommand(base + "edit " + i);
	    rm.addText(LC.modify_deleteSymbol.getLocale()).addHover(LC.modify_deleteSymbolHover.getLocale("[text]", clean(lines.get(i)))).addCommand(base + "remove " + i);
	    rm.addText(" \u25b2").addCommand(base + "move up " + i);
	    rm.addText(" \u25bc").addCommand(base + "move down " + i);
	    rm.show(sender);
	}
	RawMessage add = new RawMessage();
	add.addText(LC.modify_addSymbol.getLocale()).addCommand(base + "add " + lines.size());
	add.show(sender);
	RawMessage nav = new RawMessage();
	if (page > 1)
	    nav.addText(LC.info_PrevPage.getLocale() + " ").addCommand("cmi editctext " + ct.getName() + " " + (page - 1) + " list");
	nav.addText(LC.info_PageCount.getLocale("[current]", page, "[total]", total));
	if (page < total)
	    nav.addText(" " + LC.info_NextPage.getLocale()).addCommand("cmi editctext " + ct.getName() + " " + (page + 1) + " list");
	nav.show(sender);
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
