// Replacement of the maker's library: one button (an item at a slot) of a window.
package net.Quarilor.CMILib.GUI;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.GUI.GUIManager.GUIClickType;
import net.Quarilor.CMILib.Items.CMIMaterial;

/**
 * A button: an item at a slot. Callers override {@link #click} for what a click does and
 * {@link #updateLooks} to set the item, name and lore before the window shows it.
 */
public class CMIGuiButton {

    private Integer slot;
    private ItemStack item;

    public CMIGuiButton(Integer slot, CMIMaterial material) {
        this.slot = slot;
        this.item = material == null ? CMIMaterial.STONE.newItemStack() : material.newItemStack();
    }

    /** A button of the material with the given shown name. */
    public CMIGuiButton(Integer slot, CMIMaterial material, String name) {
        this(slot, material);
        setName(name);
    }

    /** Commands the player runs (as if typed, without the slash) when clicking this button. */
    private final List<String> commands = new ArrayList<String>();

    /** Adds a command the clicking player runs, in the order added. */
    public CMIGuiButton addCommand(String command) {
        if (command != null)
            commands.add(command);
        return this;
    }

    public List<String> getCommands() {
        return commands;
    }

    public Integer getSlot() {
        return slot;
    }

    public CMIGuiButton setSlot(Integer slot) {
        this.slot = slot;
        return this;
    }

    public ItemStack getItem() {
        return item;
    }

    public CMIGuiButton setItem(ItemStack item) {
        this.item = item;
        return this;
    }

    /** Sets the shown name, '&' colour codes translated. */
    public CMIGuiButton setName(String name) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        if (meta == null)
            return this;
        meta.setDisplayName(name == null ? null : CMIChatColor.translate(name));
        item.setItemMeta(meta);
        return this;
    }

    public CMIGuiButton clearLore() {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        if (meta == null)
            return this;
        meta.setLore(null);
        item.setItemMeta(meta);
        return this;
    }

    /** Adds a line under the name, '&' colour codes translated. */
    public CMIGuiButton addLore(String line) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        if (meta == null)
            return this;
        List<String> lore = meta.hasLore() && meta.getLore() != null ? new ArrayList<String>(meta.getLore()) : new ArrayList<String>();
        lore.add(line == null ? "" : CMIChatColor.translate(line));
        meta.setLore(lore);
        item.setItemMeta(meta);
        return this;
    }

    /** Runs when the player clicks the button. Does nothing unless overridden. */
    public void click(GUIClickType type) {
    }

    /** Sets the item's looks from the current state. Called before the window shows the button. */
    public void updateLooks() {
    }

    /** Shows the button's current item in the open window. */
    public void update(CMIGui gui) {
        if (gui != null)
            CMILib.getInstance().getGUIManager().updateButton(gui, this);
    }
}
