package com.Quarilor.CMI.Containers;

import org.bukkit.inventory.ItemStack;

/**
 * One conversion between two stacks: the input used up and the result made, each with its amount
 * per conversion. Uncondensing turns a recipe around: what the recipe makes is the input, its
 * ingredients are the result.
 */
public class BasicRecipe {

    private final ItemStack result;
    private final ItemStack input;

    /**
     * The result comes first: new BasicRecipe(nine ingots, one block) turns a block into nine
     * ingots.
     */
    public BasicRecipe(ItemStack result, ItemStack input) {
	this.result = result;
	this.input = input;
    }

    /** A copy of the input stack. */
    public ItemStack getInput() {
	return input == null ? null : input.clone();
    }

    /** A copy of the result stack. */
    public ItemStack getResult() {
	return result == null ? null : result.clone();
    }
}
