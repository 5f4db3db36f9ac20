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
public class CMIGuiButton implements Cloneable {

    private Integer slot;
    private ItemStack item;

    public CMIGuiButton(Integer slot, CMIMaterial material) {
        this.slot = slot;
        this.item = material == null ? CMIMaterial.STONE.newItemStack() : material.newItemStack();
    }

    /** A button showing a copy of the item. */
    public CMIGuiButton(Integer slot, ItemStack item) {
        this.slot = slot;
        this.item = item == null ? new ItemStack(org.bukkit.Material.STONE) : item.clone();
    }

    /** A button showing a copy of the item, at the first free slot of the window. */
    public CMIGuiButton(ItemStack item) {
        this(null, item);
    }

    /** An empty button at the slot (an empty place once {@link #unlockField()} frees it). */
    public CMIGuiButton(Integer slot) {
        this.slot = slot;
        this.item = null;
    }

    /** Keeps the slot from the player: a click only runs the button. */
    public CMIGuiButton lockField() {
        locked = true;
        return this;
    }

    /** Frees the slot: the player may put an item there and take it out; the window reads it back. */
    public CMIGuiButton unlockField() {
        locked = false;
        return this;
    }

    private GUIManager.GUIFieldType fieldType = null;

    /** Locked keeps the item in place; Free and noPlacing let it be taken (noPlacing: nothing put in). */
    public CMIGuiButton setFieldType(GUIManager.GUIFieldType type) {
        fieldType = type;
        locked = type == GUIManager.GUIFieldType.Locked;
        return this;
    }

    public GUIManager.GUIFieldType getFieldType() {
        return fieldType;
    }

    public boolean isLocked() {
        return locked;
    }

    /** A copy with its own item and commands. */
    @Override
    public CMIGuiButton clone() {
        try {
            CMIGuiButton copy = (CMIGuiButton) super.clone();
            copy.item = item == null ? null : item.clone();
            copy.commands = new ArrayList<String>(commands);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** A button showing a stack of one of the server material. */
    public CMIGuiButton(Integer slot, org.bukkit.Material material) {
        this.slot = slot;
        this.item = new ItemStack(material == null || material.isAir() ? org.bukkit.Material.STONE : material);
    }

    /** Makes the item shine as enchanted items do (its enchantments are not listed). */
    public CMIGuiButton setGlowing() {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        if (meta == null)
            return this;
        meta.setEnchantmentGlintOverride(true);
        item.setItemMeta(meta);
        return this;
    }

    /** Takes away the shine {@link #setGlowing()} gave. */
    public CMIGuiButton removeGlowing() {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        if (meta == null)
            return this;
        meta.setEnchantmentGlintOverride(null);
        item.setItemMeta(meta);
        return this;
    }

    /** Hides the item's own details (enchantments, attributes, trims ...) from its tooltip. */
    public CMIGuiButton hideItemFlags() {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        if (meta == null)
            return this;
        meta.addItemFlags(org.bukkit.inventory.ItemFlag.values());
        item.setItemMeta(meta);
        return this;
    }

    /** A button showing a copy of the item, with the given shown name. */
    public CMIGuiButton(Integer slot, ItemStack item, String name) {
        this(slot, item);
        setName(name);
    }

    /** A button of the server material with the given shown name. */
    public CMIGuiButton(Integer slot, org.bukkit.Material material, String name) {
        this(slot, material);
        setName(name);
    }

    /** A button of the material with the given shown name. */
    public CMIGuiButton(Integer slot, CMIMaterial material, String name) {
        this(slot, material);
        setName(name);
    }

    /** Commands the player runs (as if typed, without the slash) when clicking this button. */
    private List<String> commands = new ArrayList<String>();
    /** Whether the slot is kept from the player (true) or free to put items in and take them out. */
    private boolean locked = true;

    /** Adds a command the clicking player runs, in the order added; the type says where it comes from. */
    public CMIGuiButton addCommand(String command, net.Quarilor.CMILib.Container.CommandType type) {
        return addCommand(command);
    }

    /** Adds a command the clicking player runs, in the order added. */
    public CMIGuiButton addCommand(String command) {
        if (command != null)
            commands.add(command);
        return this;
    }

    public List<String> getCommands() {
        return commands;
    }

    /** Commands run only on a click of that kind, after those of every click. */
    private final java.util.Map<GUIClickType, List<String>> clickCommands = new java.util.EnumMap<GUIClickType, List<String>>(GUIClickType.class);

    /** Adds a command the player runs when clicking the button with that kind of click. */
    public CMIGuiButton addCommand(GUIClickType click, String command) {
        if (click != null && command != null)
            clickCommands.computeIfAbsent(click, k -> new ArrayList<String>()).add(command);
        return this;
    }

    /** The commands a click of that kind runs: those of every click, then those of that kind. */
    public List<String> getCommands(GUIClickType click) {
        List<String> list = new ArrayList<String>(commands);
        if (click != null && clickCommands.containsKey(click))
            list.addAll(clickCommands.get(click));
        return list;
    }

    private boolean closeInv = false;

    /** Whether a click closes the window before the button's commands run. */
    public CMIGuiButton setCloseInv(boolean closeInv) {
        this.closeInv = closeInv;
        return this;
    }

    public boolean isCloseInv() {
        return closeInv;
    }

    /** A button showing a copy of the item stack. */
    public CMIGuiButton(Integer slot, net.Quarilor.CMILib.Items.CMIItemStack item) {
        this(slot, item == null ? null : item.getItemStack());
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

    /** Shows a new item of that material (no name or lore until set again). */
    public CMIGuiButton setItem(CMIMaterial material) {
        return setItem(material.newItemStack());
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

    /** Adds the lines under the name, '&' colour codes translated. */
    public CMIGuiButton addLore(List<String> lines) {
        if (lines != null)
            for (String one : lines)
                addLore(one);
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

    /** The window the button was last added to. */
    CMIGui gui;

    /** Shows the button's current item in the window it was added to. */
    public void update() {
        update(gui);
    }

    /**
     * Rebuilds the button's looks and shows them every period ticks while the window is the one its
     * player has open; stops once the player has another window or none.
     */
    public void startAutoUpdate(CMIGui gui, int period) {
        net.Quarilor.CMILib.Version.Schedulers.CMITask[] task = new net.Quarilor.CMILib.Version.Schedulers.CMITask[1];
        task[0] = net.Quarilor.CMILib.Version.Schedulers.CMIScheduler.scheduleSyncRepeatingTask(CMILib.getInstance().getPlugin(), () -> {
            if (gui == null || gui.getPlayer() == null || CMILib.getInstance().getGUIManager().getGui(gui.getPlayer()) != gui) {
                if (task[0] != null)
                    task[0].cancel();
                return;
            }
            updateLooks();
            update(gui);
        }, period, period);
    }

    /** Shows the button's current item in the open window. */
    public void update(CMIGui gui) {
        if (gui != null)
            CMILib.getInstance().getGUIManager().updateButton(gui, this);
    }
}
