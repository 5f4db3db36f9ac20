package com.Quarilor.CMI.NBT;

import com.Quarilor.CMI.Containers.CMIHitBox;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Holograms.CMIDataWatcher;
import com.Quarilor.CMI.Modules.Packets.FakeInfo;

import java.io.File;
import java.util.List;
import java.util.UUID;

import net.Quarilor.CMILib.NBT.CMINBT;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.Vector;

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

    /**
     * The name of the world an offline player's saved data places them in; null when unknown.
     */
    String getWorldName(File playerDataFile);

    /**
     * Moves the position in a saved player data file.
     */
    void setMiscLocation(File playerDataFile, Location location);

    /**
     * Moves an offline player's saved position; online players are left alone.
     */
    void setMiscLocation(Player player, Location location);

    void relightChunk(Chunk chunk);

    void resendChunk(Chunk chunk, Player player);

    void unloadChunk(Chunk chunk, Player player);

    void updateCollisions(Player player, boolean disableCollision, boolean removeRemove);

    /**
     * Ticks lived, read from the player's saved data; 0 when unknown.
     */
    int getTickLived(UUID uuid);

    /**
     * Plays the totem of undying revive on the player, with the totem settings' effects.
     */
    void showResurection(Player player);

    void setEntityTag(Entity entity, String tag, Object value);

    /**
     * Removes the enchantment; null when the item did not have it.
     */
    ItemStack removeEnchantNbt(ItemStack item, Enchantment enchantment);

    void updateExpBar(Player player);

    /**
     * The command registered on the server under that name or alias, or null.
     */
    Command getCommand(String command);

    /**
     * Shows a hologram line (text, or an item when item is not null) to one player only.
     */
    CMIDataWatcher spawnHologram(Player player, Location location, String line, ItemStack item);

    /**
     * Shows one player an invisible entity whose clicks are traced back to obj.
     */
    FakeInfo spawnClickable(Player player, Location location, Object obj, boolean above);

    void removeHologram(Player player, Integer id);

    void updateHologram(Player player, CMIDataWatcher watcher, String line, ItemStack item);

    CMIDataWatcher makeFloatingIcon(Player player, Location location, ItemStack item);

    CMIDataWatcher makeFloatingIcon(Player player, Location location, ItemStack item, boolean glow);

    /**
     * Drops the player's skin; false where the server cannot.
     */
    boolean clearSkin(Player player);

    void updatePlayerViaPackets(Player player);

    /**
     * Moves the player even where a plain teleport would be refused; false when it could not.
     */
    boolean forceTeleport(Player player, Location location);

    /**
     * Fills the box of its block with the block's collision bounds (local 0 to 1).
     */
    CMIHitBox getBlockHitBox(CMIHitBox box);

    /**
     * Fills the box of its entity with the entity's bounds in the world.
     */
    CMIHitBox getEntityHitBox(CMIHitBox box);

    Block getBlockLookingAt(Player player, int maxDistance, boolean includeWaterAndAir);

    /**
     * The first block on the line from eyeLocation to vector; null when none.
     */
    Block getBlockLookingAt(World world, Vector eyeLocation, Vector vector, boolean includeWaterAndAir);

    default ItemStack getItemInMainHand(Player player) {
        return player.getInventory().getItemInMainHand();
    }

    default void setItemInMainHand(Player player, ItemStack item) {
        player.getInventory().setItemInMainHand(item);
    }

    /**
     * The text list stored under the name; empty when the item has none (null for no item).
     */
    default List<String> getNBTList(ItemStack item, String listName) {
        if (item == null)
            return null;
        List<String> list = new CMINBT(item).getList(listName);
        return list == null ? new java.util.ArrayList<String>() : list;
    }

    /**
     * The whole number stored under the name; null when the item has none (or no number there).
     */
    default Long getNBTLong(ItemStack item, String name) {
        if (item == null)
            return null;
        String value = new CMINBT(item).getString(name);
        try {
            return value == null ? null : Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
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
