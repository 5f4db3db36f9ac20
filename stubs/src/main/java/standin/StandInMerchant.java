// Stand-in game server: a trading window's offers (made by createMerchant).
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;

public class StandInMerchant implements Merchant {
    private final String title;
    private final List<MerchantRecipe> recipes = new ArrayList<>();
    private volatile HumanEntity trader;

    public StandInMerchant(String title) {
        this.title = title == null ? "Villager" : title;
    }

    public String getTitle() {
        return title;
    }

    public synchronized List<MerchantRecipe> getRecipes() {
        return new ArrayList<>(recipes);
    }

    public synchronized void setRecipes(List<MerchantRecipe> list) {
        recipes.clear();
        recipes.addAll(list);
    }

    public synchronized MerchantRecipe getRecipe(int i) {
        return recipes.get(i);
    }

    public synchronized void setRecipe(int i, MerchantRecipe recipe) {
        recipes.set(i, recipe);
    }

    public synchronized int getRecipeCount() {
        return recipes.size();
    }

    public boolean isTrading() {
        return trader != null;
    }

    public HumanEntity getTrader() {
        return trader;
    }

    void setTrader(HumanEntity trader) {
        this.trader = trader;
    }
}
