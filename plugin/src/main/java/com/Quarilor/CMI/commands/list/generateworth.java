/*
 * Derives sell prices for items that have none from the prices of their recipe ingredients, then
 * backs up the worth file, rewrites it and reports the additions on the console. perform starts
 * the passes off the calling thread and returns true at once; the report is built later in the
 * completion callback. Each pass prices and registers every material whose ingredients are all
 * priced, so an item priced in one pass can serve as an ingredient in the next. newItems is the
 * shared result that the passes fill and the callback reads.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Modules.Worth.WorthItem;
import com.Quarilor.CMI.Modules.Worth.WorthManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Messages.CMIMessages;
import net.Quarilor.CMILib.Recipes.CMIRecipe;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

public class generateworth implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {

    }

    @Override
    @CAnnotation(info = "Auto generate possible item worth values", regVar = 666, consoleVar = 0)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        Set<WorthItem> newItems = new HashSet<WorthItem>();
        // The callback runs once the passes finish, even if they throw; backup and rewrite happen
        // only when at least one price was added.
        checkAsync(5, null, newItems).whenComplete((t, ex) -> {
            boolean backedUp = false;
            if (!newItems.isEmpty()) {
                try {
                    new ConfigReader(plugin, "Saves" + File.separator + WorthManager.fileName).saveToBackup(false);
                    backedUp = true;
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            }
            if (backedUp) {
                // The rewrite is skipped when the backup threw, so the old file is not replaced
                // without a copy.
                plugin.getWorthManager().updatePriceInFile(null, null);
            }

            StringBuilder sb = new StringBuilder();
            sb.append("\n");
            if (backedUp) {
                sb.append("Old Worth.yml file got placed into backup folder" + '\n');
            }
            sb.append("Added new " + newItems.size() + " worth values:" + '\n');

            int i = 0;
            for (WorthItem one : newItems) {
                i++;
                sb.append(i + ". " + CMIMaterial.get(one.getItem()) + " -> " + one.getSellPrice() + '\n');
            }
            CMIMessages.consoleMessage(sb.toString());
        });
        return true;
    }

    private CompletableFuture<Void> checkAsync(int pass, Set<CMIMaterial> materials, Set<WorthItem> newItems) {
        CMIMessages.consoleMessage("Checking!");
        return CompletableFuture.runAsync(() -> check(pass, materials, newItems));
    }

    private void check(int pass, Set<CMIMaterial> materials, Set<WorthItem> newItems) {
        if (pass <= 0) {
            return;
        }
        // pass counts down from 5, so the first call prints Pass 1 and the fifth prints Pass 5.
        CMIMessages.consoleMessage("Pass " + (6 - pass));

        // A null or empty set starts over from every non-legacy material that has a real Material.
        if (materials == null || materials.isEmpty()) {
            materials = new HashSet<CMIMaterial>();
            for (CMIMaterial one : CMIMaterial.values()) {
                if (one.getMaterial() == null) {
                    continue;
                }
                if (one.isLegacy()) {
                    continue;
                }
                materials.add(one);
            }
        }
        int in = newItems.size();
        double increase = 1D + (CMI.getInstance().getWorthManager().getAutoGeneratePriceIncrease() / 100D);
        // Iterates a copy because materials are removed from the set inside the loop; only those
        // still unpriced but with recipes stay for the next pass.
        for (CMIMaterial one : new HashSet<CMIMaterial>(materials)) {
            CMIItemStack it = one.newCMIItemStack();

            WorthItem worthItem = CMI.getInstance().getWorthManager().getWorth(it.getItemStack());

            if (worthItem != null && worthItem.getSellPrice() != null) {
                materials.remove(one);
                continue;
            }

            List<Recipe> recipes = it.getRecipesFor();

            Double itemPrice = null;

            if (recipes == null || recipes.isEmpty()) {
                materials.remove(one);
                continue;
            }

            // Keeps the cheapest recipe whose ingredients are all priced; a recipe with any
            // unpriced ingredient yields null and never replaces a found price. Each ingredient
            // adds sell price times its count divided by the result count, e.g. four ingredients
            // at 2.0 each making 4 items give 2.0.
            for (Recipe r : recipes) {
                List<ItemStack> ingredients = CMIRecipe.getIngredientsList(r);
                Double recipePrice = null;
                for (ItemStack itm : ingredients) {
                    WorthItem worthi = CMI.getInstance().getWorthManager().getWorth(itm);
                    if (worthi == null || worthi.getSellPrice() == null) {
                        recipePrice = null;
                        break;
                    } else {
                        if (recipePrice == null) {
                            recipePrice = 0D;
                        }
                        recipePrice += (worthi.getSellPrice() * itm.getAmount()) / (double) r.getResult().getAmount();
                    }
                }
                if (itemPrice == null || (recipePrice != null && itemPrice > recipePrice)) {
                    itemPrice = recipePrice;
                }
            }

            // With no configured increase, a price of 3.456 becomes 345 hundredths and is stored
            // as 3.45.
            if (itemPrice == null) {
                continue;
            }

            // Price rounded down to two decimals
            WorthItem worthItm = new WorthItem(it.getItemStack(), ((int) (itemPrice * increase * 100)) / (double) 100);

            // Registering at once lets materials checked later, in this or the next pass, use this
            // price as an ingredient.
            CMI.getInstance().getWorthManager().addWorth(worthItm);

            newItems.add(worthItm);

            materials.remove(one);
        }
        pass--;

        // Run another pass only while new prices keep being found
        if (in < newItems.size()) {
            // Stops after the fifth pass, since check returns when pass reaches zero.
            check(pass, materials, newItems);
        }
    }
}
