package com.Quarilor.CMI.Modules.Recipes;

/**
 * The experience and cooking time of a furnace recipe while it is being made or edited.
 */
public class FurnaceTempData {

    private float exp;
    private int cookingTime;

    public FurnaceTempData(float exp, int cookingTime) {
	this.exp = exp;
	this.cookingTime = cookingTime;
    }

    public float getExp() {
	return exp;
    }

    public void setExp(float exp) {
	this.exp = exp;
    }

    /** In ticks. */
    public int getCookingTime() {
	return cookingTime;
    }

    public void setCookingTime(int cookingTime) {
	this.cookingTime = cookingTime;
    }
}
