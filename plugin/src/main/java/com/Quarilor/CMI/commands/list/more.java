/*
 * Tops up the item in a target player's main hand. Arguments are scanned into a clone flag, an
 * amount and a player name, and the target is resolved through the plugin. The held stack is then
 * copied into the inventory, grown by the amount, or set to a full stack. An online target's
 * inventory is then refreshed, while an offline one is saved. Feedback uses the template
 * registered in getExtra.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class more implements Cmd {

    @Override
    @CAnnotation(
            priority = 65,
            info = "Fills item stack to maximum amount",
            args = "(playerName) (-clone/[amount])",
            tab = "playername",
            explanation = {
                    "Permissions:",
                    " cmi.command.more.oversize - to get oversized stacks"
            },
            regVar = {
                    0,
                    1,
                    2
            },
            consoleVar = {
                    1,
                    2
            }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        String playername = null;
        boolean clone = false;
        int amount = 0;
        // Any integer argument overwrites amount, so the last number wins. Only the first
        // non-numeric, non-flag argument becomes the player name. For example, "Steve 5 7" gives
        // name Steve and amount 7.
        for (String arg : args) {
            if (arg.equalsIgnoreCase("-clone") || arg.equalsIgnoreCase("-c")) {
                clone = true;
                continue;
            }
            try {
                amount = Integer.parseInt(arg);
            } catch (Exception e) {
                if (playername == null) {
                    playername = arg;
                }
            }
        }

        Player target = plugin.getTarget(sender, playername, this);

        if (target == null)
            return null;

        ItemStack item = CMIItemStack.getItemInMainHand(target);

        if (item == null || CMIMaterial.isAir(item.getType())) {
            LC.info_nothingInHand.sendMessage(sender);
            return null;
        }

        if (clone) {
            target.getInventory().addItem(item.clone());
        } else {

            if (amount > 0) {
                int stackSize = item.getMaxStackSize();

                // This permission lifts the limit to 64 even for materials whose own maximum is
                // lower, such as 16.
                if (PermissionsManager.CMIPerm.command_more_oversize.hasPermission(sender))
                    stackSize = 64;

                // When the sum would pass the limit, a separate stack of exactly amount is added
                // instead. For example, with limit 64, holding 60 and amount 10, 70 exceeds 64, so
                // a new stack of 10 is added and the held stack stays at 60.
                if (stackSize < item.getAmount() + amount) {
                    ItemStack newItem = item.clone();
                    newItem.setAmount(amount);
                    target.getInventory().addItem(newItem);
                } else
                    item.setAmount(item.getAmount() + amount);

            } else {

                int stackSize = item.getMaxStackSize();

                if (PermissionsManager.CMIPerm.command_more_oversize.hasPermission(sender))
                    stackSize = 64;

                // Without a positive amount the held stack is set to the limit, which can also
                // lower a stack that was larger.
                item.setAmount(stackSize);
            }

        }

        if (target.isOnline()) {
            target.updateInventory();
        } else
            plugin.save(target);

        Snd send = new Snd().setSender(sender).setTarget(target);
        // This reports the held stack's count, so after a clone or an overflow it shows the
        // unchanged held amount.
        CMILC.info(this, sender, "feedback", "[amount]", item.getAmount(), send);

        return true;
    }

    @Override
    public void getExtra(ConfigReader config) {
        config.get("feedback", "{gcp}Filled stack to {gcs}[amount]{gcp} for {gcs}[playerDisplayName]{gcp}.");
    }
}
