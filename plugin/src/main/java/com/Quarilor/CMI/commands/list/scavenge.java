/*
 * Opens the scavenge extractor for the sender or for a named online player, and registers the
 * default texts used by the scavenge screen. perform finds the target user, rejects targets who
 * are offline, and passes their Player to the scavenge manager.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Arrays;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;

public class scavenge implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        // These are the default locale texts for this command. The bracketed placeholders are
        // filled by the code that shows each message.
        c.get("enchantWorth", "{gcp}Enchantment worth: {gcs}[price]");
        c.get("enchantFailChance", "{gcw}Fail chance: {gcs}[chance]%");
        c.get("enchantFailed", "{gcw}Failed. {gcs}[enchant]{gcw} level {gcs}[level] {gcw}With {gcs}[chance]% {gcw}fail chance");

        c.get("enchantLevelChance", "{gcw}Level lower chance: {gcs}[chance]%");
        c.get("gotIngredients", "{gcp}You got [itemList]");
        c.get("gotIngredientsFormat", "{gcs}[material]{gcp}-{gcs}[amount]");
        c.get("itemBroke", "{gcw}Item broke with [chance]% break chance");
        c.get("confirm", "{gcu}Confirm scavenge. Cost: {gcs}[price]");
        c.get("itemBreakChance", "{gcw}Item break chance: {gcs}[chance]%");
        c.get("itemBreakChanceExtra", "{gcw}[durability]% durability adds {gcs}[chance]% {gcw}break chance");
        c.get("itemBreak", "{gcw}Item will break on click!");
        c.get("ingredientReturnChance", "{gcp}Ingredient return chance: {gcs}[chance]%");
        c.get("cantScavenge", "{gcw}Can't scavenge");
        c.get("insertItem", "{gcu}Insert item in a slot above");
        c.get("scavengeCost", "{gcp}Scavenge cost: {gcs}[cost]");
        c.get("moreTitle", "{gcp}Incorrect amount: {gcs}[input]{gcp}/{gcs}[required]");
        c.get("moreLore", Arrays.asList("{gcp}You need more of this item.",
            "{gcp}Requires atleast {gcs}[amount]"));
        c.get("title", "{gcp}Scavenger");
    }

    @Override
    @CAnnotation(
        alias = true,
        info = "Recycle item and its enchantments",
        args = "(playerName)",
        tab = "playername",
        explanation = {},
        regVar = { 0, 1, 2 },
        consoleVar = 1,
        others = true,
        customAlias = {
                "salvage",
                "recycle"
        })
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        String username = null;
        // The last argument is taken as the player name. With no arguments username stays null,
        // and getUser picks the target.
        for (String one : args) {
            username = one;
        }

        CMIUser user = plugin.getUser(sender, username, this);
        if (user == null)
            return false;

        // For an offline target the sender is told, and the command returns null.
        if (!user.isOnline()) {
            LC.info_NotOnline.sendMessage(sender);
            return null;
        }

        // The extractor opens for the target player, which may not be the sender.
        plugin.getScavengeManager().openExtractor(user.getPlayer());

        return true;
    }
}
