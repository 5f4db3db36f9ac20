// Replacement of the maker's library: a one-off advancement, used to show a toast message.
package net.Quarilor.CMILib.Advancements;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

import com.google.gson.JsonObject;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Colors.CMIChatColor;

/**
 * An advancement built in code. {@link #show(Player...)} adds it to the server, grants it to the players (a toast
 * shows when it is a toast) and takes it away again shortly after.
 */
public class CMIAdvancement {

    private static final String CRITERION = "impossible";

    private NamespacedKey id;
    private String title = "";
    private String description = "";
    private String icon = "minecraft:paper";
    private Integer customModelData;
    private AdvancementFrameType frame = AdvancementFrameType.TASK;
    private AdvancementBackground background = AdvancementBackground.ADVENTURE;
    private boolean announce = false;
    private boolean hidden = false;
    private boolean toast = true;

    public CMIAdvancement setId(NamespacedKey id) {
	this.id = id;
	return this;
    }

    public CMIAdvancement setTitle(String title) {
	this.title = title == null ? "" : title;
	return this;
    }

    public CMIAdvancement setDescription(String description) {
	this.description = description == null ? "" : description;
	return this;
    }

    /** The icon is the item's type. */
    public CMIAdvancement setItem(ItemStack item) {
	if (item != null && item.getType() != null)
	    icon = item.getType().getKey().toString();
	return this;
    }

    /** The icon by item id, "stone" or "minecraft:stone". */
    public CMIAdvancement setIcon(String icon) {
	if (icon != null && !icon.isEmpty())
	    this.icon = icon.contains(":") ? icon : "minecraft:" + icon;
	return this;
    }

    public CMIAdvancement setCustomModelData(int customModelData) {
	this.customModelData = customModelData;
	return this;
    }

    public CMIAdvancement setFrame(AdvancementFrameType frame) {
	if (frame != null)
	    this.frame = frame;
	return this;
    }

    public CMIAdvancement setBackground(AdvancementBackground background) {
	if (background != null)
	    this.background = background;
	return this;
    }

    public CMIAdvancement setAnnounce(boolean announce) {
	this.announce = announce;
	return this;
    }

    public CMIAdvancement setHidden(boolean hidden) {
	this.hidden = hidden;
	return this;
    }

    public CMIAdvancement setToast(boolean toast) {
	this.toast = toast;
	return this;
    }

    /** The advancement in the game's JSON form. */
    private String toJson() {
	JsonObject root = new JsonObject();
	JsonObject criteria = new JsonObject();
	JsonObject trigger = new JsonObject();
	trigger.addProperty("trigger", "minecraft:impossible");
	criteria.add(CRITERION, trigger);
	root.add("criteria", criteria);
	JsonObject display = new JsonObject();
	JsonObject iconObject = new JsonObject();
	iconObject.addProperty("id", icon);
	if (customModelData != null) {
	    JsonObject components = new JsonObject();
	    components.addProperty("minecraft:custom_model_data", customModelData);
	    iconObject.add("components", components);
	}
	display.add("icon", iconObject);
	JsonObject titleObject = new JsonObject();
	titleObject.addProperty("text", CMIChatColor.translate(title));
	display.add("title", titleObject);
	JsonObject descriptionObject = new JsonObject();
	descriptionObject.addProperty("text", CMIChatColor.translate(description));
	display.add("description", descriptionObject);
	display.addProperty("frame", frame.getName());
	display.addProperty("background", background.getValue());
	display.addProperty("show_toast", toast);
	display.addProperty("announce_to_chat", announce);
	display.addProperty("hidden", hidden);
	root.add("display", display);
	return root.toString();
    }

    /**
     * Grants the advancement to the players, so each sees it (its toast); it is revoked and taken off the server
     * again after a second.
     */
    public void show(Player... players) {
	if (id == null || players == null || players.length == 0)
	    return;
	Bukkit.getUnsafe().removeAdvancement(id);
	Advancement advancement = Bukkit.getUnsafe().loadAdvancement(id, toJson());
	for (Player one : players)
	    one.getAdvancementProgress(advancement).awardCriteria(CRITERION);
	Plugin plugin = CMILib.getInstance().getPlugin();
	Runnable undo = () -> {
	    for (Player one : players)
		one.getAdvancementProgress(advancement).revokeCriteria(CRITERION);
	    Bukkit.getUnsafe().removeAdvancement(id);
	};
	if (plugin != null)
	    Bukkit.getScheduler().runTaskLater(plugin, undo, 20L);
	else
	    undo.run();
    }
}
