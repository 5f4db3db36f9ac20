// Stand-in for the game's server classes (net.minecraft.world.item): the game's own item stack.
package net.minecraft.world.item;

/** Holds a copy of a server API item stack. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);

    private final org.bukkit.inventory.ItemStack stack;

    public ItemStack(org.bukkit.inventory.ItemStack stack) {
        this.stack = stack == null || stack.getType().isAir() || stack.getAmount() <= 0 ? null : stack.clone();
    }

    public boolean isEmpty() {
        return stack == null;
    }

    public int getCount() {
        return stack == null ? 0 : stack.getAmount();
    }

    /** A server API copy (air for the empty stack). */
    public org.bukkit.inventory.ItemStack asBukkitCopy() {
        return stack == null ? new org.bukkit.inventory.ItemStack(org.bukkit.Material.AIR, 0) : stack.clone();
    }

    public ItemStack copy() {
        return stack == null ? EMPTY : new ItemStack(stack);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack && java.util.Objects.equals(stack, ((ItemStack) o).stack);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(stack);
    }

    @Override
    public String toString() {
        return stack == null ? "0 air" : stack.getAmount() + " " + stack.getType().getKey().getKey();
    }
}
