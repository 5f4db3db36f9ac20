package com.Quarilor.CMI.Containers;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * What converting items gave: how many items went in, how many came out, and the stacks still to
 * hand to the player.
 */
public class CondenseResult {

    private int imputAmount = 0;
    private int resultAmount = 0;
    private final List<ItemStack> toAdd = new ArrayList<ItemStack>();

    public CondenseResult() {
    }

    public CondenseResult(int imputAmount, int resultAmount) {
	this.imputAmount = imputAmount;
	this.resultAmount = resultAmount;
    }

    public int getImputAmount() {
	return imputAmount;
    }

    public void addImputAmount(int amount) {
	imputAmount += amount;
    }

    public int getResultAmount() {
	return resultAmount;
    }

    public void addResultAmount(int amount) {
	resultAmount += amount;
    }

    public void addToAdd(ItemStack item) {
	if (item != null)
	    toAdd.add(item);
    }

    public List<ItemStack> getToAdd() {
	return toAdd;
    }
}
