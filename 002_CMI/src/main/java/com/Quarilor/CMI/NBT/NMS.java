package com.Quarilor.CMI.NBT;

import com.Quarilor.CMI.Containers.CMIUser;

import java.util.List;

import net.Quarilor.CMILib.NBT.CMINBT;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * The game adapter: what the plug-in needs from the server beyond its plain API, one
 * implementation per game version (CMI.getNMS() picks it). Members every version does the same way
 * through the plain API are default methods here.
 */
public interface NMS {

    /**
     * A Player object for an offline user, read from the saved player data; null when there is
     * none. Give it back with unloadData.
     */
    Player getPlayer(CMIUser user);

    /**
     * A player object, never in any world, used to run commands with operator rights.
     */
    Player createFakeOperator();

    /**
     * Drops an offline player's entity loaded only to read or change its data.
     */
    void unloadData(Player player);

    boolean changeGodMode(Player player, boolean godMode);

    boolean getGodMode(Player player);

    void clearPotionEffects(Player player);

    /**
     * Adds the effect to an offline player's saved data.
     */
    void setPotionEffects(Player player, PotionEffect effect);

    /**
     * Sets a string list tag on the item; null removes it. Returns the changed item.
     */
    ItemStack setNBTList(ItemStack item, String listName, List<String> list);

    default ItemStack getItemInMainHand(Player player) {
        return player.getInventory().getItemInMainHand();
    }

    default void setItemInMainHand(Player player, ItemStack item) {
        player.getInventory().setItemInMainHand(item);
    }

    default List<String> getNBTList(ItemStack item, String listName) {
        if (item == null)
            return null;
        return new CMINBT(item).getList(listName);
    }

    /**
     * Sets an integer tag on the item; null removes it. Returns the changed item.
     */
    default ItemStack setNBTInt(ItemStack item, String name, Integer value) {
        if (item == null)
            return null;
        return (ItemStack) new CMINBT(item).setInt(name, value);
    }

    /**
     * Shows the item's tags to the sender, one "key: value" line each.
     */
    default void printNBT(ItemStack item, CommandSender sender) {
        if (item == null || sender == null)
            return;
        CMINBT nbt = new CMINBT(item);
        if (!nbt.hasNBT())
            return;
        for (String key : nbt.getKeys()) {
            Object value = nbt.getString(key);
            if (value == null)
                value = nbt.getList(key);
            sender.sendMessage(key + ": " + value);
        }
    }

    /**
     * The event a player placing the block would fire, for the caller to fire so protection
     * plug-ins can refuse a change made on the player's behalf.
     */
    default BlockPlaceEvent placeBlockEvent(Block block, Player player) {
        return new BlockPlaceEvent(block, block.getState(), block, player.getInventory().getItemInMainHand(), player, true, EquipmentSlot.HAND);
    }
}
