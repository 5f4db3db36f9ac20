/*
 * Implements a sell command. perform parses the arguments into a target player, a sell mode, an
 * optional material and a quantity limit. It then either opens a sell GUI or asks the worth
 * manager for the matching inventory items and passes them to sellingItems. sellingItems prices
 * each stack, caps the quantity at the limit, removes what was sold, and fires a
 * CMIPlayerItemsSellEvent. The event's total payment is what gets deposited and reported, and a
 * sell log is optionally written. sellingItems is public and static, and its removeItems flag lets
 * a caller pay without touching the inventory.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.Worth.WorthItem;
import com.Quarilor.CMI.Modules.Worth.WorthManager;
import com.Quarilor.CMI.Modules.Worth.WorthManager.worthType;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.events.CMIPlayerItemsSellEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class sell implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        // Registers the default locale texts; the [total], [amount] and [balance] placeholders are
        // filled by the final message in sellingItems.
        c.get("total", "{gcp}Earned {gcs}[total] {gcp}by selling {gcs}[amount] {gcp}items. New balance {gcs}[balance]");
        c.get("close", "{gcp}Place items you want to sell");
        c.get("sellInfo", "{gcp}Sell for: {gcs}[price]");
    }

    @Override
    @CAnnotation(priority = 125, info = "Sell items from inventory", args = "(all/blocks/hand/same/gui/material) (playerName) (-s)", tab = { "all%%blocks%%hand%%same%%gui%%playeritems%%playername", "playername", "-s" }, regVar = { 0, 1, 2, 3 }, consoleVar = { 1, 2, 3 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        String bypass = null;
        String typeName = "";
        CMIMaterial mat = null;
        int limit = 0;

        boolean silent = false;

        // Arguments may come in any order. Each one is tested in turn as the silent flag, then as
        // an online player name (first match only), then as a mode keyword, then as an integer
        // limit; anything else is taken as a type or material name.
        for (String one : args) {

            switch (one.toLowerCase()) {
            case "-s":
                // Without the silent permission, -s is still consumed here and never reaches the
                // name or type parsing below.
                if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
                    silent = true;
                continue;
            }

            // Player names are checked before mode keywords, so an online player whose name equals
            // a keyword such as hand is taken as the target rather than as the mode.
            if (bypass == null && CMIUser.getOnlinePlayer(sender, one, true) != null) {
                bypass = one;
                continue;
            }

            switch (one.toLowerCase()) {
            case "same":
            case "blocks":
            case "hand":
            case "material":
            case "all":
            case "gui":
                typeName = one.toLowerCase();
                continue;
            default:
                break;
            }
            // A numeric argument sets the quantity cap; zero or a negative value leaves the sale
            // unlimited, because every cap check requires limit > 0.
            try {
                limit = Integer.parseInt(one);
                continue;
            } catch (Throwable e) {
            }
            
            // Unknown words become typeName and are later tried as a worth type and then as a
            // material; a later word overwrites an earlier one.
            typeName = one.toLowerCase();
        }

        Player player = plugin.getTarget(sender, bypass, this);

        if (player == null) {
            if (!silent) {
                LC.info_NotOnline.sendMessage(sender);
            }
            return null;
        }

        if (player.getGameMode().equals(GameMode.CREATIVE)) {
            if (!silent) {
                CMILC.Information_BadGameMode.sendMessage(sender);
            }
            return null;
        }

        // The gui mode checks the gui sub-permission on the sender, then only opens a four-row
        // SellHand inventory titled with the close text; nothing is sold in this call.
        if (args.length > 0 && typeName.equalsIgnoreCase("gui")) {

            if (!PermissionsManager.CMIPerm.command_sell_$1.hasPermission(sender, true, "gui"))
                return null;

            CMIGui gui = new CMIGui(player);

            gui.setCmiInventoryType(GUIManager.CmiInventoryType.SellHand);
            gui.setInvSize(GUIManager.GUIRows.r4);
            gui.setAllowShift(true);
            gui.setAllowPickUpAll(true);
            gui.setAllowItemPickup(false);
            gui.setTitle(CMILC.getIM(this, "close"));
            gui.open();

            return true;
        }

        // Mode resolution: hand is the default, and with no arguments it is always used. A name
        // matching a worthType wins. Otherwise a name that resolves to a CMIMaterial selects
        // material mode with that material, and any other name leaves hand mode.
        WorthManager.worthType type = WorthManager.worthType.hand;
        
        if (args.length > 0 && WorthManager.worthType.getByName(typeName) != null)
            type = WorthManager.worthType.getByName(typeName);
        else {
            if (args.length > 0) {
                mat = CMIMaterial.get(typeName);
            }
            if (mat != null)
                type = WorthManager.worthType.material;
        }

        // Direct selling never runs in gui mode, so a gui type falls back to hand.
        if (type.equals(worthType.gui))
            type = worthType.hand;

        // Hand selling needs no extra sub-permission; every other mode checks the sub-permission
        // named after the mode against the target player, not the sender.
        if (!type.equals(worthType.hand) && !PermissionsManager.CMIPerm.command_sell_$1.hasPermission(player, true, type.name()))
            return null;

        // The limit is passed to getItems and is applied again inside sellingItems.
        List<ItemStack> itemList = plugin.getWorthManager().getItems(player, type, mat, limit);

        sellingItems(sender, player, type, itemList, limit, silent, true);

        return true;
    }

    /**
     * Sells the given stacks for player, pays the sum and returns true on every path. type decides
     * how items are removed: hand shrinks or clears the main hand, and other modes remove matching
     * stacks. In gui mode, items that cannot be sold are put back into the inventory.
     */
    public static boolean sellingItems(CommandSender sender, Player player, worthType type, List<ItemStack> itemList, int limit, boolean silent, boolean removeItems) {
        double total = 0;
        int amount = 0;

        List<ItemStack> toRemove = new ArrayList<>();

        HashMap<WorthItem, Integer> shopLog = new HashMap<>();

        // Per-material sold quantities and prices, handed to the sell event.
        HashMap<CMIMaterial, Integer> amountLimits = new HashMap<CMIMaterial, Integer>();
        HashMap<CMIMaterial, Double> priceLimits = new HashMap<CMIMaterial, Double>();

        int soldQty = 0;
        for (ItemStack one : itemList) {

            if (one == null)
                continue;

            // Shulker boxes with contents are never sold. In gui mode they, like unpriced items
            // below, are returned to the player's inventory; in other modes they stay where they
            // are.
            if (CMI.getInstance().getWorthManager().isShulkerWithItems(one)) {
                if (worthType.gui.equals(type)) {
                    player.getInventory().addItem(one);
                }
                continue;
            }

            WorthItem worth = CMI.getInstance().getWorthManager().getWorth(one);
            if (worth == null) {
                if (worthType.gui.equals(type)) {
                    player.getInventory().addItem(one);
                }
                continue;
            }

            int soldAmount = one.getAmount();
            
            // Example: with limit 10 and soldQty 6, a stack of 8 gives soldAmount 4 and a cloned
            // stack of 4, so the listed stack is not altered and only 4 are removed later.
            if (limit > 0 && soldQty + soldAmount > limit) {
                soldAmount = limit - soldQty;
                one = one.clone();
                one.setAmount(soldAmount);
            }
            
            soldQty += soldAmount;
            
            // The unit price is multiplied by the possibly capped quantity.
            double price = worth.getPlayerSellPrice(one, true, true) * soldAmount;

            total += price;
            amount += soldAmount;

            toRemove.add(one);

            // Accumulates the sold quantity per WorthItem for the optional sell log.
            Integer t = shopLog.get(worth);
            t = t == null ? 0 : t;
            shopLog.put(worth, t +=soldAmount);

            CMIMaterial m = CMIMaterial.get(one);
            amountLimits.put(m, amountLimits.getOrDefault(m, 0) + one.getAmount());
            priceLimits.put(m, priceLimits.getOrDefault(m, 0.00) + price);
            // Stops once the cap is reached, so later stacks are neither priced nor removed.
            if (limit > 0 && soldQty >= limit)
                break;
        }

        if (!silent)
            LC.info_Spliter.sendMessage(sender);

        // A zero total means no removal, no event and no deposit, only the worthless message.
        if (total == 0) {
            if (!silent)
                CMILC.info("worth", sender, "worthless");
            return true;
        }

        CMIUser user = CMI.getInstance().getPlayerManager().getUser(player);

        if (removeItems) {
            // Non-hand modes remove each sold stack by similarity. If removeItem reports a
            // leftover, the offhand stack, when similar, is reduced by the full sold amount
            // instead.
            if (!type.equals(worthType.hand)) {
                for (ItemStack k : toRemove) {
                    if (!player.getInventory().removeItem(k).isEmpty()) {
                        ItemStack off = CMIItemStack.getItemInOffHand(player);
                        if (off != null && off.isSimilar(k)) {
                            off.setAmount(off.getAmount() - k.getAmount());
                            player.getInventory().setItemInOffHand(off.getAmount() > 0 ? off : null);
                        }
                    }
                }
            } else {
                // Hand mode treats the sale as coming from the main-hand stack. With a limit
                // smaller than the stack, it subtracts the limit (64 in hand with limit 10 leaves
                // 54); otherwise it clears the hand.
                ItemStack hand = CMIItemStack.getItemInMainHand(player);

                if (limit > 0 && hand.getAmount() > limit) {
                    hand.setAmount(hand.getAmount() - limit);
                } else
                    CMILib.getInstance().getReflectionManager().setItemInMainHand(player, null);
            }
        }

        // Listeners can change the payment, so the deposit and the message use getTotalPayment
        // rather than total.
        CMIPlayerItemsSellEvent rEvent = new CMIPlayerItemsSellEvent(player, type, amount, total, amountLimits, priceLimits);

        Bukkit.getPluginManager().callEvent(rEvent);

        double pay = rEvent.getTotalPayment();

        user.deposit(pay);

        if (!silent)
            CMILC.info("sell", player, "total", new Object[] { "[total]", CMI.getInstance().getEconomyManager().format(pay), "[amount]", amount, "[balance]", user.getFormatedBalance() });

        // The sell log is written only when enabled in the config, from the per-WorthItem
        // quantities.
        if (CMI.getInstance().getConfigManager().isSellLog())
            CMI.getInstance().getWorthManager().sellLog(player, shopLog);

        return true;
    }

}
