// Replacement of the maker's library: the library's own settings (plugins/CMILib/config.yml).
package net.Quarilor.CMILib;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import net.Quarilor.CMILib.Items.CMIMaterial;

/**
 * Settings shared by every window the library shows; read once from config.yml in the library's
 * folder, defaults where a setting is missing.
 */
public class ConfigManager {

    private CMIMaterial emptyField = CMIMaterial.GRAY_STAINED_GLASS_PANE;

    ConfigManager(File folder) {
	File file = new File(folder, "config.yml");
	if (!file.isFile())
	    return;
	String name = YamlConfiguration.loadConfiguration(file).getString("GUI.EmptyField");
	CMIMaterial material = CMIMaterial.get(name);
	if (material != CMIMaterial.NONE)
	    emptyField = material;
    }

    /** The item of a window's back / previous page button: an arrow. */
    public ItemStack getGUIPreviousPage() {
	return new ItemStack(org.bukkit.Material.ARROW);
    }

    /** The item filling the unused slots of a window: an unnamed pane. */
    public ItemStack getGUIEmptyField() {
	ItemStack item = emptyField.newItemStack();
	ItemMeta meta = item.getItemMeta();
	if (meta != null) {
	    meta.setDisplayName(" ");
	    item.setItemMeta(meta);
	}
	return item;
    }
}
