/*
 * Loads enchantment aliases from the locale config and enchanting settings from the main config,
 * and tracks disabled enchantments saved in DisabledEnchants.yml. loadLocale fills enchantList,
 * which CMIEnchantment reads both to resolve typed names and to pick display names. loadConfig
 * reads the limits and flags, then calls loadDisabledEnchants. That method resolves each file
 * entry through CMIEnchantment.get, so CMIEnchantment.saveEnchants must already have run for any
 * entry to resolve. addDisabled and removeDisabled change the disabled map, updateConfig writes it
 * back, and the two manage methods pass each disabled entry to the plugin's manageEnchantment.
 */
package com.Quarilor.CMI.Modules.Enchants;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;

public class EnchantManager {
    /**
     * Keyed by lowercase enchantment name; the first alias in each list serves as the display name
     * in CMIEnchantment.getName.
     */
    private HashMap<String, List<String>> enchantList = new HashMap<String, List<String>>();
    /**
     * Holds the MaxLevel config section as a flat map. It is replaced only when limits are enabled
     * and that section exists; getMaxLevel casts its values to Integer.
     */
    private Map<String, Object> maxValues = new HashMap<String, Object>();
    /**
     * Keyed by Enchantment.getName, so adding the same enchantment twice keeps a single entry.
     */
    private HashMap<String, Enchantment> disabled = new HashMap<String, Enchantment>();
    private CMI plugin;
    private boolean enchantLimitEnabled = true;
    private boolean enforceValidEnchants = false;
    private boolean requireSpecificPermission = false;
    private boolean permissionLevelLimit = false;

    public EnchantManager(CMI plugin) {
	this.plugin = plugin;
    }

    public void loadLocale() {

	ConfigReader localeConfig = plugin.getConfigManager().getLocaleConfig();
	Enchantment[] enchants = Enchantment.values();

	// Built-in defaults for enchantments whose names differ from their common names. Keys are
	// lowercase so they match name.toLowerCase().
	HashMap<String, List<String>> Aliases = new HashMap<String, List<String>>();
	Aliases.put("protection_environmental", Arrays.asList(new String[] { "Protection" }));
	Aliases.put("protection_fire", Arrays.asList(new String[] { "FireProtection" }));
	Aliases.put("protection_fall", Arrays.asList(new String[] { "FallProtection", "FeatherFalling" }));
	Aliases.put("protection_explosions", Arrays.asList(new String[] { "BlastProtection" }));
	Aliases.put("protection_projectile", Arrays.asList(new String[] { "ProjectileProtection" }));

	Aliases.put("oxygen", Arrays.asList(new String[] { "Respiration" }));
	Aliases.put("water_worker", Arrays.asList(new String[] { "AquaAffinity" }));
	Aliases.put("thorns", Arrays.asList(new String[] { "Thorns" }));

	Aliases.put("vanishing_curse", Arrays.asList(new String[] { "VanishingCurse" }));
	Aliases.put("depth_strider", Arrays.asList(new String[] { "DepthStrider" }));
	
	Aliases.put("damage_all", Arrays.asList(new String[] { "Sharpness" }));
	Aliases.put("damage_undead", Arrays.asList(new String[] { "Smite" }));
	Aliases.put("damage_arthropods", Arrays.asList(new String[] { "BaneOfArthropods" }));
	Aliases.put("knockback", Arrays.asList(new String[] { "Knockback" }));
	Aliases.put("fire_aspect", Arrays.asList(new String[] { "FireAspect" }));
	Aliases.put("frost_walker", Arrays.asList(new String[] { "FrostWalker" }));
	Aliases.put("loot_bonus_mobs", Arrays.asList(new String[] { "Looting" }));

	Aliases.put("dig_speed", Arrays.asList(new String[] { "Efficiency" }));
	Aliases.put("silk_touch", Arrays.asList(new String[] { "SilkTouch" }));
	Aliases.put("durability", Arrays.asList(new String[] { "Unbreaking" }));
	Aliases.put("loot_bonus_blocks", Arrays.asList(new String[] { "Fortune" }));

	Aliases.put("arrow_damage", Arrays.asList(new String[] { "Power" }));
	Aliases.put("arrow_knockback", Arrays.asList(new String[] { "Punch" }));
	Aliases.put("arrow_fire", Arrays.asList(new String[] { "Flame" }));
	Aliases.put("arrow_infinite", Arrays.asList(new String[] { "Infinity" }));

	Aliases.put("luck", Arrays.asList(new String[] { "Luck" }));
	Aliases.put("lure", Arrays.asList(new String[] { "Lure" }));

	Aliases.put("mending", Arrays.asList(new String[] { "Mending" }));
	Aliases.put("sweeping_edge", Arrays.asList(new String[] { "SweepingEdge" }));
	Aliases.put("binding_curse", Arrays.asList(new String[] { "BindingCurse" }));

	for (Enchantment one : enchants) {

	    if (one == null)
		continue;

	    String name = one.getName();
	    if (name == null)
		continue;

	    // default enchant alias
	    if (!Aliases.containsKey(name.toLowerCase())) {
		String camelCase = name.substring(0, 1).toUpperCase() + name.substring(1, name.length());;
		String alias = "";
		for (String split : name.split("_"))
		    alias += split.substring(0, 1).toUpperCase() + split.substring(1, split.length());
		if (!alias.isEmpty())
		    camelCase = alias;

		// A list under info.EnchantAliases.<lowercase name> in the locale replaces the generated
		// alias, which is passed only as the default.
		enchantList.put(one.getName().toLowerCase(), localeConfig.get("info.EnchantAliases." + name.toLowerCase(), Arrays.asList(new String[] { camelCase })));
		continue;
	    }
	    // The same locale lookup applies here, but it falls back to the built-in alias list
	    // instead of a generated one.
	    enchantList.put(one.getName().toLowerCase(), localeConfig.get("info.EnchantAliases." + one.getName().toLowerCase(), Aliases.get(one.getName().toLowerCase())));
	}

    }

    public void loadConfig() {
	ConfigReader config = plugin.getConfigManager().getConfig();
	config.addComment("Enchanting.enchantLimits.Enabled", "By disabling this, no limitation to enchanting will be applied");
	Boolean enabled = config.get("Enchanting.enchantLimits.Enabled", true);
	for (Enchantment one : Enchantment.values()) {
	    if (one == null)
		continue;
	    String name = one.getName();
	    if (name == null)
		continue;
	    // Each enchantment's MaxLevel entry is requested with its default max level, so the
	    // section below has a key for every named enchantment.
	    config.get("Enchanting.enchantLimits.MaxLevel." + name.toLowerCase(), one.getMaxLevel());
	}
	// When limits are disabled, maxValues is not reassigned here.
	if (enabled && config.getC().isConfigurationSection("Enchanting.enchantLimits.MaxLevel"))
	    maxValues = config.getC().getConfigurationSection("Enchanting.enchantLimits.MaxLevel").getValues(true);
	enchantLimitEnabled = enabled;

	config.addComment("Enchanting.EnforceValidEnchants", "When enabled, only enchantments valid for the item can be added, unless the player can bypass it");
	enforceValidEnchants = config.get("Enchanting.EnforceValidEnchants", false);
	config.addComment("Enchanting.RequireSpecificPermission", "When enabled, each enchantment needs its own cmi.enchantments.[enchantName] permission");
	requireSpecificPermission = config.get("Enchanting.RequireSpecificPermission", false);
	config.addComment("Enchanting.PermissionLevelLimit", "When enabled, the level is limited by cmi.enchantments.[enchantName].[level] permissions");
	permissionLevelLimit = config.get("Enchanting.PermissionLevelLimit", false);

	loadDisabledEnchants();
    }

    public boolean isEnchantLimitEnabled() {
	return enchantLimitEnabled;
    }

    public boolean isEnforceValidEnchants() {
	return enforceValidEnchants;
    }

    public boolean isRequireSpecificPermission() {
	return requireSpecificPermission;
    }

    public boolean isPermissionLevelLimit() {
	return permissionLevelLimit;
    }

    public HashMap<String, List<String>> getEnchantList() {
	return enchantList;
    }

    /**
     * Returns 0 for null. Otherwise it returns the first config entry whose key matches the name
     * with underscores removed, ignoring case. If no entry matches, it returns the enchantment's
     * own max level.
     */
    public Integer getMaxLevel(Enchantment enchant) {
	if (enchant == null)
	    return 0;
	for (Entry<String, Object> one : maxValues.entrySet()) {
	    if (one.getKey().replace("_", "").equalsIgnoreCase(enchant.getName().replace("_", ""))) {
		return (Integer) one.getValue();
	    }
	}
	return enchant.getMaxLevel();
    }

    public void reEnableEnchantsOnDisable() {
	for (Entry<String, Enchantment> ench : disabled.entrySet()) {
	    // Passing false, the reverse of disableEnchantsOnLoad, undoes the per-enchantment change
	    // made at load.
	    plugin.getRef().manageEnchantment(ench.getValue(), false);
	}
    }

    public void disableEnchantsOnLoad() {
	for (Entry<String, Enchantment> ench : disabled.entrySet()) {
	    plugin.getRef().manageEnchantment(ench.getValue(), true);
	}
    }

    public HashMap<String, Enchantment> getDisabled() {
	return disabled;
    }

    public void addDisabled(Enchantment ench) {
	disabled.put(ench.getName(), ench);
    }

    public void removeDisabled(Enchantment ench) {
	disabled.remove(ench.getName());
    }

    /**
     * Entries already in the disabled map are kept, so lines from the file are added to them. If
     * the reader cannot be built, the stack trace is printed and the method returns without
     * changing anything.
     */
    public void loadDisabledEnchants() {
	File f = new File(plugin.getDataFolder(), "DisabledEnchants.yml");
	ConfigReader en = null;
	try {
	    en = new ConfigReader(f);
	} catch (Exception e1) {
	    e1.printStackTrace();
	}
	if (en == null)
	    return;
	en.addComment("List", "List of enchants you want to disable ingame. Optionaly /cmi disableenchant command can be used");
	for (String line : en.get("List", new ArrayList<String>())) {
	    // Lines may be aliases or names with or without underscores; lines that resolve to nothing
	    // are skipped.
	    Enchantment newench = CMIEnchantment.get(line);
	    if (newench == null)
		continue;
	    disabled.put(newench.getName(), newench);
	}
	en.save();
    }

    /**
     * Overwrites the List key with the raw names of the disabled enchantments, which
     * CMIEnchantment.get resolves again on the next load. The order follows HashMap iteration. A
     * failed save prints the stack trace and leaves the file as it was.
     */
    public void updateConfig() {
	File f = new File(plugin.getDataFolder(), "DisabledEnchants.yml");
	YamlConfiguration en = YamlConfiguration.loadConfiguration(f);
	List<String> line = new ArrayList<String>();
	for (Entry<String, Enchantment> one : disabled.entrySet()) {
	    line.add(one.getValue().getName());
	}
	en.set("List", line);
	try {
	    en.save(f);
	} catch (IOException e) {
	    e.printStackTrace();
	}

    }

}
