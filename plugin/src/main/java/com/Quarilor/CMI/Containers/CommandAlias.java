package com.Quarilor.CMI.Containers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One command alias: the text players type (it may hold spaces) and the commands run in its place.
 * The commands may use $1, $2 … for the words typed after the alias and $1- for all of them from
 * there on.
 */
public class CommandAlias {

    private static final Pattern DYNAMIC = Pattern.compile("\\$\\d");

    private String alias;
    private List<String> commands;
    private boolean state;
    private CommandAliasType type = CommandAliasType.custom;
    private String cmiCommandName;
    private boolean requiresPerm = true;
    private boolean tabComplete = true;
    private boolean addTabs = false;
    private boolean exact = false;
    private boolean disableBase = false;
    private String fileName = "Custom";
    private List<String> customTab;
    private List<String> tabCompletes = new ArrayList<String>();
    private boolean dynamicVariables = false;
    private boolean overrideTab = false;

    /**
     * @param state whether the alias is in use
     */
    public CommandAlias(String alias, List<String> commands, boolean state) {
	this.alias = alias;
	this.commands = commands == null ? new ArrayList<String>() : new ArrayList<String>(commands);
	this.state = state;
	recalculateDynamicVariables();
    }

    public CommandAlias(String alias, List<String> commands, boolean state, CommandAliasType type) {
	this(alias, commands, state);
	this.type = type;
    }

    public String getAlias() {
	return alias;
    }

    public void setAlias(String alias) {
	this.alias = alias;
    }

    /**
     * The alias with its spaces written as "__", for use as one command argument.
     */
    public String getAliasAsOneWord() {
	return alias == null ? null : alias.replace(" ", "__");
    }

    /**
     * The alias without spaces and without the trailing "?" mark, as used in permission nodes.
     */
    public String getAliasAsOneWordNS() {
	if (alias == null)
	    return null;
	String name = alias.replace(" ", "");
	if (name.endsWith("?"))
	    name = name.substring(0, name.length() - 1);
	return name;
    }

    /**
     * The commands run for the alias; edits to this list change the alias.
     */
    public List<String> getCommands() {
	return commands;
    }

    public void setCommands(List<String> commands) {
	this.commands = commands == null ? new ArrayList<String>() : commands;
	recalculateDynamicVariables();
    }

    /**
     * The commands as hover lines, each starting with a slash.
     */
    public List<String> getCommandsForLore() {
	List<String> lore = new ArrayList<String>();
	for (String one : commands)
	    lore.add(one.startsWith("/") ? one : "/" + one);
	return lore;
    }

    /**
     * The first command without its leading slash and without the $1, $2 … places for typed
     * words: "cmi gm creative" for "cmi gm creative $1-".
     */
    public String getCleanCommand() {
	String cmd = commands.isEmpty() || commands.get(0) == null ? "" : commands.get(0);
	if (cmd.startsWith("/"))
	    cmd = cmd.substring(1);
	return cmd.replaceAll("\\s*\\$\\d-?", "").trim();
    }

    /**
     * Whether the alias is in use.
     */
    public boolean getState() {
	return state;
    }

    public void setState(boolean state) {
	this.state = state;
    }

    public CommandAliasType getType() {
	return type;
    }

    public void setType(CommandAliasType type) {
	this.type = type;
    }

    /**
     * For base and sub-base aliases, the plug-in command they run; else null.
     */
    public String getCmiCommandName() {
	return cmiCommandName;
    }

    public void setCmiCommandName(String cmiCommandName) {
	this.cmiCommandName = cmiCommandName;
    }

    public boolean isRequiresPerm() {
	return requiresPerm;
    }

    public void setRequiresPerm(boolean requiresPerm) {
	this.requiresPerm = requiresPerm;
    }

    public boolean isTabComplete() {
	return tabComplete;
    }

    public void setTabComplete(boolean tabComplete) {
	this.tabComplete = tabComplete;
    }

    /**
     * Set when the alias takes the name of a command registered before it.
     */
    public void setOverrideTab(boolean overrideTab) {
	this.overrideTab = overrideTab;
    }

    /**
     * Whether the tab completions of the command it runs are offered after the alias.
     */
    public boolean isAddTabs() {
	return addTabs;
    }

    public void setAddTabs(boolean addTabs) {
	this.addTabs = addTabs;
    }

    /**
     * Whether only the alias text alone (no words after it) is taken as the alias.
     */
    public boolean isExact() {
	return exact;
    }

    public void setExact(boolean exact) {
	this.exact = exact;
    }

    /**
     * Whether the plug-in's own label form of the command is disabled in favour of the alias.
     */
    public boolean isDisableBase() {
	return disableBase;
    }

    public void setDisableBase(boolean disableBase) {
	this.disableBase = disableBase;
    }

    /**
     * The alias file (without extension) the alias is kept in.
     */
    public String getFileName() {
	return fileName;
    }

    public void setFileName(String fileName) {
	this.fileName = fileName;
    }

    /**
     * The tab completions as the owner wrote them, one line per argument position, choices split
     * by "%%"; null when none were set.
     */
    public List<String> getCustomTabRawList() {
	return customTab;
    }

    public void setCustomTab(List<String> customTab) {
	this.customTab = customTab;
	recheckTabCompletes();
    }

    /**
     * The tab completions in use, one entry per argument position.
     */
    public List<String> getTabCompletes() {
	return tabCompletes;
    }

    /**
     * Rebuilds the tab completions from the owner's lines, leaving out empty ones.
     */
    public void recheckTabCompletes() {
	tabCompletes = new ArrayList<String>();
	if (customTab == null)
	    return;
	for (String one : customTab) {
	    if (one == null || one.trim().isEmpty())
		continue;
	    tabCompletes.add(one.trim());
	}
    }

    /**
     * Whether any command takes words typed after the alias ($1, $2 …).
     */
    public boolean containsDynamicVariables() {
	return dynamicVariables;
    }

    /**
     * Checks the commands again for $1, $2 … after they were edited.
     */
    public void recalculateDynamicVariables() {
	dynamicVariables = false;
	for (String one : commands) {
	    if (one != null && DYNAMIC.matcher(one).find()) {
		dynamicVariables = true;
		return;
	    }
	}
    }
}
