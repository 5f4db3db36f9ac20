// Stand-in for the game server API (org.bukkit.inventory): one trade offer.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class MerchantRecipe implements Recipe {
    private final ItemStack result;
    private final List<ItemStack> ingredients = new ArrayList<>();
    private int uses;
    private int maxUses;
    private boolean experienceReward;
    private int villagerExperience;
    private float priceMultiplier;

    public MerchantRecipe(ItemStack result, int maxUses) {
        this(result, 0, maxUses, false);
    }

    public MerchantRecipe(ItemStack result, int uses, int maxUses, boolean experienceReward) {
        this(result, uses, maxUses, experienceReward, 0, 0.0F);
    }

    public MerchantRecipe(ItemStack result, int uses, int maxUses, boolean experienceReward, int villagerExperience, float priceMultiplier) {
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.experienceReward = experienceReward;
        this.villagerExperience = villagerExperience;
        this.priceMultiplier = priceMultiplier;
    }

    @Override
    public ItemStack getResult() {
        return result;
    }

    public void addIngredient(ItemStack item) {
        // Adding a third ingredient throws IllegalArgumentException in this stub, while the server
        // API's check throws IllegalStateException with the same message. The size check in
        // setIngredients below differs from the API in the same way.
        if (ingredients.size() >= 2)
            throw new IllegalArgumentException("MerchantRecipe can only have maximum 2 ingredients!");
        ingredients.add(item.clone());
    }

    public void removeIngredient(int index) {
        ingredients.remove(index);
    }

    public void setIngredients(List<ItemStack> ingredients) {
        if (ingredients.size() > 2)
            throw new IllegalArgumentException("MerchantRecipe can only have maximum 2 ingredients!");
        this.ingredients.clear();
        for (ItemStack item : ingredients)
            this.ingredients.add(item.clone());
    }

    public List<ItemStack> getIngredients() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack item : ingredients)
            copy.add(item.clone());
        return copy;
    }

    public int getUses() {
        return uses;
    }

    public void setUses(int uses) {
        this.uses = uses;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public void setMaxUses(int maxUses) {
        this.maxUses = maxUses;
    }

    public boolean hasExperienceReward() {
        return experienceReward;
    }

    public void setExperienceReward(boolean flag) {
        this.experienceReward = flag;
    }

    public int getVillagerExperience() {
        return villagerExperience;
    }

    public void setVillagerExperience(int villagerExperience) {
        this.villagerExperience = villagerExperience;
    }

    public float getPriceMultiplier() {
        return priceMultiplier;
    }

    public void setPriceMultiplier(float priceMultiplier) {
        this.priceMultiplier = priceMultiplier;
    }
}
