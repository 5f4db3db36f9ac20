/*
 * Builds a static lookup of server enchantments and resolves typed names through the alias lists
 * held by the enchant manager. saveEnchants must run first, since byName starts empty and
 * getByName and values read only from it. getByName turns a matching alias into its key and then
 * looks for an enchantment with that name; getName goes the other way and returns the first alias.
 */
package com.Quarilor.CMI.Modules.Enchants;

import com.Quarilor.CMI.CMI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.bukkit.enchantments.Enchantment;

public class CMIEnchantment {

    private static final Map<String, Enchantment> byName = new HashMap<String, Enchantment>();

    
    public static void saveEnchants() {
	for (Enchantment one : Enchantment.values()) {
	    if (one == null)
		continue;
	    String name = one.getName();
	    if (name == null)
		continue;

	    // Keys drop underscores, so an enchantment named FIRE_ASPECT is stored under FIREASPECT.
	    byName.put(name.replace("_", ""), one);
	}
    }

    public static Enchantment get(String name) {
	return getByName(name);
    }

    public static Enchantment getByName(String name) {
	// resolve an alias to its enchantment key
	String search = name.replace("_", "");
	
	// The labelled break stops at the first alias match: "feather_falling" becomes
	// "featherfalling", which matches "FeatherFalling" under key "protection_fall", so the search
	// continues with "protectionfall".
	outer: for (Entry<String, List<String>> en: CMI.getInstance().getEnchantManager().getEnchantList().entrySet()){
	    for (String one: en.getValue()){
		if (one.replace("_", "").equalsIgnoreCase(search)){
		    search = en.getKey();
		    break outer;
		}
	    }
	}
	
	search = search.replace("_", "");
	
	// The scan compares each enchantment's own name rather than the map key, and returns null when
	// nothing matches.
	for (Entry<String, Enchantment> one : byName.entrySet()){
	    if (one == null || one.getValue().getName() == null)
		continue;
	    if (!one.getValue().getName().replace("_", "").equalsIgnoreCase(search))
		continue;
	    return one.getValue();
	}
	return null;
    }

    public static boolean isEnabled(Enchantment enchantment) {
	if (enchantment == null || enchantment.getName() == null)
	    return false;
	// The check runs against the server's live Enchantment.values(), not byName.
	for (Enchantment one : Enchantment.values()) {
	    if (one == null || one.getName() == null)
		continue;
	    if (one.getName().equalsIgnoreCase(enchantment.getName()))
		return true;
	}
	return false;
    }

    public static Enchantment[] values() {
	return byName.values().toArray(new Enchantment[byName.size()]);
    }
    
    public static String getName(Enchantment one){
	
	if (one == null || one.getName() == null)
	    return null;
	
	for (Entry<String, List<String>> en: CMI.getInstance().getEnchantManager().getEnchantList().entrySet()){
	if (en.getKey().replace("_", "").equalsIgnoreCase(one.getName().replace("_", ""))){
	    // An empty alias list falls through to the raw enchantment name.
	    if (!en.getValue().isEmpty())
		return en.getValue().get(0);
		}
	}
	
	return one.getName();
    }

}
