// Stand-in for the game server (craftbukkit): converts item stacks between the server API and the game.
package org.bukkit.craftbukkit.inventory;

import org.bukkit.inventory.ItemStack;

public final class CraftItemStack {
    private CraftItemStack() {
    }

    /** The game's copy of the item (the empty stack for null or air). */
    public static net.minecraft.world.item.ItemStack asNMSCopy(ItemStack original) {
        return original == null ? net.minecraft.world.item.ItemStack.EMPTY : new net.minecraft.world.item.ItemStack(original);
    }

    /** A server API copy of the game's item. */
    public static ItemStack asBukkitCopy(net.minecraft.world.item.ItemStack original) {
        return original == null ? new ItemStack(org.bukkit.Material.AIR, 0) : original.asBukkitCopy();
    }
}
