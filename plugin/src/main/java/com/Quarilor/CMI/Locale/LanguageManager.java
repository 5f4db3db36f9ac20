package com.Quarilor.CMI.Locale;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.CMICommand;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

/**
 * The plug-in's texts, from Translations/Locale_[language].yml. Loading a language writes every
 * missing text with its English default: the help texts of each command from its annotation, and
 * its own texts from its getExtra, under command.[name].info.
 */
public class LanguageManager {

    private CMI plugin;
    private ConfigReader config;
    private HashMap<String, Object> messages = new HashMap<String, Object>();
    private HashMap<String, ConfigReader> customs = new HashMap<String, ConfigReader>();
    private String lang = "EN";

    public LanguageManager(CMI plugin) {
	this.plugin = plugin;
    }

    public ConfigReader getConfig() {
	return config;
    }

    /**
     * The texts a user changed (editlocale) for the language loaded last, kept in
     * Translations/Locale_[language]_custom.yml; each load puts them over the language file.
     */
    public ConfigReader getCustom() {
	return customs.computeIfAbsent(lang, l -> new ConfigReader(new File(plugin.getDataFolder(), "Translations" + File.separator + "Locale_" + l + "_custom.yml")));
    }

    public void reload() {
	plugin.getConfigManager().reloadLanguage();
    }

    /**
     * Reads Locale_[lang].yml, adding what it lacks, over the texts loaded before.
     */
    public void load(String lang) {
	File file = new File(plugin.getDataFolder(), "Translations" + File.separator + "Locale_" + lang + ".yml");
	ConfigReader c = new ConfigReader(file);

	c.get("command.help.output.usage", "{gcp}Usage: {gcs}%usage%");
	c.get("command.help.output.cmdInfoFormat", "[command] {gcn}- {gcp}[description]");
	c.get("command.help.output.cmdFormat", "{gcs}/[command]{gcp}[arguments]");
	c.get("command.help.output.helpPageDescription", "{gcn}* [description]");
	c.get("command.help.output.explanation", "{gcn}* [explanation]");
	c.get("command.help.output.title", "{gcn}------ {gcs}Help {gcn}------");
	c.get("info.variables.Online", "{gcu}Online");
	c.get("info.variables.Offline", "{gcd}Offline");
	for (CMILC one : CMILC.values())
	    c.get(one.getPath(), one.getDefault());

	for (Entry<String, CMICommand> one : plugin.getCommandManager().getCommands().entrySet()) {
	    String name = one.getKey();
	    CAnnotation ca = one.getValue().getAnottation();
	    c.setPath("command." + name + ".help.");
	    c.get("info", ca.info());
	    c.get("args", ca.args());
	    if (ca.explanation().length > 0)
		c.get("explanation", new ArrayList<String>(Arrays.asList(ca.explanation())));
	    c.setPath("command." + name + ".info.");
	    try {
		one.getValue().getCmdClass().getExtra(c);
	    } catch (Throwable e) {
		e.printStackTrace();
	    }
	}
	c.setPath("");
	this.lang = lang;
	ConfigReader custom = getCustom();
	for (String key : custom.getC().getKeys(true)) {
	    if (!custom.getC().isConfigurationSection(key))
		c.set(key, custom.getC().get(key));
	}
	if (!custom.getC().getKeys(false).isEmpty())
	    custom.save();
	c.save();

	for (String key : c.getC().getKeys(true)) {
	    if (c.getC().isConfigurationSection(key))
		continue;
	    messages.put(key, c.getC().isList(key) ? c.getC().getStringList(key) : c.getC().getString(key));
	}
	config = c;
    }

    private Object getRaw(String key) {
	Object msg = messages.get(key);
	if (msg != null)
	    return msg;
	for (LC one : LC.values()) {
	    if (one.getPath().equals(key))
		return one.getLocale();
	}
	return null;
    }

    public boolean containsKey(String key) {
	return getRaw(key) != null;
    }

    public boolean isString(String key) {
	return getRaw(key) instanceof String;
    }

    /**
     * The text at key with its variables filled in: Snd values fill the sender, target and source
     * placeholders, locations the place ones, other values come in pairs of placeholder and value.
     */
    public String getMessage(String key, Object... variables) {
	Object msg = getRaw(key);
	if (msg == null)
	    return "Missing locale for " + key;
	if (msg instanceof List)
	    msg = String.join("\n", getMessageList(key));
	return CMIChatColor.translate(fill(String.valueOf(msg), variables));
    }

    /**
     * The text at key with no variables filled in.
     */
    public String getDefaultMessage(String key) {
	return getMessage(key);
    }

    public List<String> getMessageList(String key, Object... variables) {
	Object msg = getRaw(key);
	List<String> result = new ArrayList<String>();
	if (msg == null) {
	    result.add("Missing locale for " + key);
	    return result;
	}
	List<?> lines = msg instanceof List ? (List<?>) msg : Arrays.asList(msg);
	for (Object one : lines)
	    result.add(CMIChatColor.translate(fill(String.valueOf(one), variables)));
	return result;
    }

    /**
     * The keys right below path.
     */
    public Set<String> getKeys(String path) {
	Set<String> keys = new LinkedHashSet<String>();
	for (String key : messages.keySet()) {
	    if (key.startsWith(path + "."))
		keys.add(key.substring(path.length() + 1).split("\\.")[0]);
	}
	return keys;
    }

    static String fill(String msg, Object... variables) {
	if (variables == null)
	    return msg;
	for (int i = 0; i < variables.length; i++) {
	    if (variables[i] instanceof Snd) {
		msg = CMI.getInstance().getLM().updateSnd((Snd) variables[i], msg);
		msg = ((Snd) variables[i]).updateLocale(msg);
		continue;
	    }
	    // A lone player fills the target placeholders ([playerName], [playerDisplayName] …).
	    if (variables[i] instanceof org.bukkit.entity.Player) {
		Snd snd = new Snd().setTarget((org.bukkit.entity.Player) variables[i]);
		msg = snd.updateLocale(CMI.getInstance().getLM().updateSnd(snd, msg));
		continue;
	    }
	    // A lone user fills the target placeholders as a player does.
	    if (variables[i] instanceof com.Quarilor.CMI.Containers.CMIUser) {
		Snd snd = new Snd().setTarget((com.Quarilor.CMI.Containers.CMIUser) variables[i]);
		msg = snd.updateLocale(CMI.getInstance().getLM().updateSnd(snd, msg));
		continue;
	    }
	    // A location fills [x], [y], [z], [yaw], [pitch], [world] and [worldName].
	    if (variables[i] instanceof org.bukkit.Location) {
		msg = com.Quarilor.CMI.Containers.SndUser.replaceLocation("", (org.bukkit.Location) variables[i], msg);
		continue;
	    }
	    if (i + 1 >= variables.length)
		break;
	    msg = msg.replace(String.valueOf(variables[i]), String.valueOf(variables[i + 1]));
	    i++;
	}
	return msg;
    }

    /**
     * Fills [senderName], [senderDisplayName], [playerName], [playerDisplayName] and [Name] (the
     * target's name, as switchplayerdata writes it).
     */
    public String updateSnd(Snd snd, String msg) {
	if (snd == null || msg == null)
	    return msg;
	// [offon] tells whether the target is online
	if (msg.contains("[offon]") && snd.getTargetUser() != null)
	    msg = msg.replace("[offon]", CMILC.getOffOn(snd.getTargetUser().getPlayer(false)));
	return msg.replace("[senderName]", String.valueOf(snd.getSenderName()))
	    .replace("[senderDisplayName]", String.valueOf(snd.getSenderDisplayName()))
	    .replace("[playerName]", String.valueOf(snd.getTargetName()))
	    .replace("[playerDisplayName]", String.valueOf(snd.getTargetDisplayName()))
	    .replace("[Name]", String.valueOf(snd.getTargetName()));
    }

    public List<String> updateSnd(Snd snd, List<String> lines) {
	for (int i = 0; i < lines.size(); i++)
	    lines.set(i, updateSnd(snd, lines.get(i)));
	return lines;
    }
}
