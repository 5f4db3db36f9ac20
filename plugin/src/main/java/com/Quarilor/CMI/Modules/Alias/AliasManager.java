package com.Quarilor.CMI.Modules.Alias;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CommandAlias;
import com.Quarilor.CMI.Containers.CommandAliasType;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.CMICommand;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Command aliases. Base aliases let a plug-in command run without the label (/heal for /cmi heal,
 * and the extra names a command declares); which of them are on is set in Settings/Alias.yml.
 * Custom aliases are made in the alias editor and kept in Saves/Alias/[file].yml.
 */
public class AliasManager {

    /**
     * An alias ending in this takes any last word, e.g. "help ?" runs for "help 2".
     */
    public static final String nonExactAliasSuffix = " ?";

    private CMI plugin;
    /** Every alias by its lower case text. */
    private final LinkedHashMap<String, CommandAlias> all = new LinkedHashMap<String, CommandAlias>();
    /** Aliases in use by the command they run ("cmi heal"). */
    private final LinkedHashMap<String, CommandAlias> from = new LinkedHashMap<String, CommandAlias>();
    /** Custom aliases by their lower case text. */
    private final LinkedHashMap<String, CommandAlias> custom = new LinkedHashMap<String, CommandAlias>();

    public AliasManager(CMI plugin) {
	this.plugin = plugin;
    }

    private File getFolder() {
	return new File(plugin.getDataFolder(), "Saves" + File.separator + "Alias");
    }

    /**
     * Makes a base alias for every plug-in command and its extra names. A command marked for
     * aliasing has its alias on by default, as have its extra names unless they start with "!".
     * An extra name written as "+args:name" is a sub-base alias: /gmc for /cmi gm creative from
     * "+creative:gmc" on the gm command.
     */
    public void loadRegularAlias() {
	for (CommandAlias one : new ArrayList<CommandAlias>(all.values())) {
	    if (one.getType() != CommandAliasType.custom)
		all.remove(one.getAlias().toLowerCase());
	}
	from.clear();

	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "Alias.yml"));
	c.header(Arrays.asList("Base aliases: true lets the command run without the cmi label, e.g. /heal for /cmi heal"));
	for (Map.Entry<String, CMICommand> one : plugin.getCommandManager().getCommands().entrySet()) {
	    CMICommand cc = one.getValue();
	    String name = cc.getName();
	    CAnnotation ca = cc.getAnottation();
	    addBase(c, name, name, null, ca != null && ca.alias());
	    if (ca == null)
		continue;
	    for (String extra : ca.customAlias()) {
		boolean on = !extra.startsWith("!");
		if (!on)
		    extra = extra.substring(1);
		String args = null;
		if (extra.startsWith("+") && extra.contains(":")) {
		    args = extra.substring(1, extra.indexOf(':'));
		    extra = extra.substring(extra.indexOf(':') + 1);
		}
		addBase(c, extra, name, args, on);
	    }
	}
	c.save();
    }

    /**
     * @param args set arguments of a sub-base alias, null for a base alias
     */
    private void addBase(ConfigReader c, String alias, String command, String args, boolean defaultState) {
	if (alias.isEmpty() || alias.contains("."))
	    return;
	boolean state = c.get(alias, defaultState);
	String run = "cmi " + command + (args == null ? "" : " " + args) + " $1-";
	CommandAlias ca = new CommandAlias(alias, new ArrayList<String>(Arrays.asList(run)), state, args == null ? CommandAliasType.base : CommandAliasType.subbase);
	ca.setCmiCommandName(command);
	// The command itself checks its permission when it runs.
	ca.setRequiresPerm(false);
	all.put(alias.toLowerCase(), ca);
	if (args == null && state && !from.containsKey("cmi " + command.toLowerCase()))
	    from.put("cmi " + command.toLowerCase(), ca);
    }

    /**
     * Loads the custom aliases from the files in Saves/Alias.
     */
    public void load() {
	for (CommandAlias one : custom.values())
	    all.remove(one.getAlias().toLowerCase());
	custom.clear();
	File folder = getFolder();
	folder.mkdirs();
	File[] files = folder.listFiles();
	if (files == null)
	    return;
	for (File file : files) {
	    if (!file.isFile() || !file.getName().endsWith(".yml"))
		continue;
	    String fileName = file.getName().substring(0, file.getName().length() - 4);
	    YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
	    for (Map<?, ?> map : cfg.getMapList("Aliases")) {
		Object alias = map.get("Alias");
		if (alias == null)
		    continue;
		CommandAlias ca = new CommandAlias(String.valueOf(alias), toList(map.get("Commands")), true);
		ca.setFileName(fileName);
		ca.setRequiresPerm(getBoolean(map, "RequiresPerm", true));
		ca.setTabComplete(getBoolean(map, "TabComplete", true));
		ca.setAddTabs(getBoolean(map, "AddTabs", false));
		ca.setExact(getBoolean(map, "Exact", false));
		if (map.get("CustomTab") != null)
		    ca.setCustomTab(toList(map.get("CustomTab")));
		addCustom(ca);
	    }
	}
    }

    private static boolean getBoolean(Map<?, ?> map, String key, boolean def) {
	Object o = map.get(key);
	return o instanceof Boolean ? (Boolean) o : def;
    }

    private static List<String> toList(Object o) {
	List<String> list = new ArrayList<String>();
	if (o instanceof List) {
	    for (Object one : (List<?>) o)
		list.add(String.valueOf(one));
	} else if (o != null)
	    list.add(String.valueOf(o));
	return list;
    }

    /**
     * Writes every custom alias file.
     */
    public void saveNew() {
	List<String> files = new ArrayList<String>();
	for (CommandAlias one : custom.values()) {
	    if (!files.contains(one.getFileName()))
		files.add(one.getFileName());
	}
	File[] existing = getFolder().listFiles();
	if (existing != null) {
	    for (File one : existing) {
		String name = one.getName();
		if (name.endsWith(".yml") && !files.contains(name.substring(0, name.length() - 4)))
		    files.add(name.substring(0, name.length() - 4));
	    }
	}
	for (String one : files)
	    saveNew(one);
    }

    /**
     * Writes the custom aliases kept in that file; a file left without aliases is removed.
     */
    public void saveNew(String fileName) {
	if (fileName == null)
	    return;
	File folder = getFolder();
	folder.mkdirs();
	File file = new File(folder, fileName + ".yml");
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	for (CommandAlias one : custom.values()) {
	    if (!fileName.equalsIgnoreCase(one.getFileName()))
		continue;
	    Map<String, Object> map = new LinkedHashMap<String, Object>();
	    map.put("Alias", one.getAlias());
	    map.put("Commands", new ArrayList<String>(one.getCommands()));
	    map.put("RequiresPerm", one.isRequiresPerm());
	    map.put("TabComplete", one.isTabComplete());
	    map.put("AddTabs", one.isAddTabs());
	    map.put("Exact", one.isExact());
	    if (one.getCustomTabRawList() != null)
		map.put("CustomTab", new ArrayList<String>(one.getCustomTabRawList()));
	    list.add(map);
	}
	if (list.isEmpty()) {
	    if (file.isFile())
		file.delete();
	    return;
	}
	YamlConfiguration cfg = new YamlConfiguration();
	cfg.set("Aliases", list);
	try {
	    cfg.save(file);
	} catch (IOException e) {
	    plugin.consoleMessage("&cCould not save " + file.getPath());
	}
    }

    public LinkedHashMap<String, CommandAlias> getCustom() {
	return custom;
    }

    public void addCustom(CommandAlias alias) {
	custom.put(alias.getAlias().toLowerCase(), alias);
	all.put(alias.getAlias().toLowerCase(), alias);
    }

    public void removeCustom(CommandAlias alias) {
	custom.remove(alias.getAlias().toLowerCase());
	CommandAlias a = all.get(alias.getAlias().toLowerCase());
	if (a == alias)
	    all.remove(alias.getAlias().toLowerCase());
    }

    /**
     * Every alias (base, sub-base and custom) by its lower case text, in use or not.
     */
    public Map<String, CommandAlias> getAll() {
	return all;
    }

    /**
     * The aliases the plug-in makes for its own commands (base and sub-base, in use or not), by
     * their lower case text.
     */
    public Map<String, CommandAlias> getDefaultAlias() {
	Map<String, CommandAlias> result = new LinkedHashMap<String, CommandAlias>();
	for (Map.Entry<String, CommandAlias> one : all.entrySet()) {
	    if (one.getValue().getType() != CommandAliasType.custom)
		result.put(one.getKey(), one.getValue());
	}
	return result;
    }

    /**
     * Aliases in use, by the plug-in command they run ("cmi heal").
     */
    public Map<String, CommandAlias> getFrom() {
	return from;
    }

    /**
     * The alias in use that the typed command text starts with (the longest one), or null. An
     * exact alias only matches on its own; an alias ending in " ?" matches with any last word.
     */
    public CommandAlias getAliasForCommand(String cmd) {
	if (cmd == null)
	    return null;
	String lower = cmd.toLowerCase();
	if (lower.startsWith("/"))
	    lower = lower.substring(1);
	CommandAlias best = null;
	int bestLength = -1;
	for (CommandAlias one : all.values()) {
	    if (!one.getState() || one.getAlias() == null)
		continue;
	    String a = one.getAlias().toLowerCase();
	    boolean match;
	    if (a.endsWith(nonExactAliasSuffix)) {
		String base = a.substring(0, a.length() - nonExactAliasSuffix.length());
		match = lower.equals(base) || lower.startsWith(base + " ");
	    } else
		match = lower.equals(a) || !one.isExact() && lower.startsWith(a + " ");
	    if (match && a.length() > bestLength) {
		best = one;
		bestLength = a.length();
	    }
	}
	return best;
    }

    /**
     * The alias's commands with the typed words put in: $1, $2 … take one word each, $1- takes
     * that word and all after it. Placeholders without a word are left out.
     */
    public List<String> updateCommands(CommandAlias alias, List<String> args, List<String> aliasCommand) {
	List<String> words = new ArrayList<String>();
	for (String one : args) {
	    if (one != null && !one.isEmpty())
		words.add(one);
	}
	List<String> result = new ArrayList<String>();
	for (String cmd : aliasCommand) {
	    String updated = cmd;
	    for (int i = 9; i >= 1; i--) {
		if (updated.contains("$" + i + "-")) {
		    String rest = i <= words.size() ? String.join(" ", words.subList(i - 1, words.size())) : "";
		    updated = updated.replace("$" + i + "-", rest);
		}
		if (updated.contains("$" + i))
		    updated = updated.replace("$" + i, i <= words.size() ? words.get(i - 1) : "");
	    }
	    result.add(updated.trim().replaceAll(" {2,}", " "));
	}
	return result;
    }
}
