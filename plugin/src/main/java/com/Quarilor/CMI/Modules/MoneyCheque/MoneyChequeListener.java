/*
 * Redeems paper cheques when a player interacts with one held in the main hand, and blocks
 * renaming cheque paper in an anvil. Both handlers find the amount the same way: first a long
 * stored under the MoneyCheque NBT key, then, if that is absent, the encoded CMICheque string read
 * by getChequeAmount. Redeeming deposits the amount to the player's CMIUser, reports the new
 * balance, then takes one paper off the held stack.
 */
package com.Quarilor.CMI.Modules.MoneyCheque;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.CustomNBT.CustomNBTManager;
import com.Quarilor.CMI.events.CMIAnvilItemRenameEvent;
import com.Quarilor.CMI.utils.CMIEncoder;
import com.Quarilor.CMI.utils.VersionChecker;

import net.Quarilor.CMILib.NBT.CMINBT;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class MoneyChequeListener implements Listener {
    private CMI plugin;

    public MoneyChequeListener(CMI plugin) {
        this.plugin = plugin;
    }

    @SuppressWarnings("deprecation")
    @EventHandler(priority = EventPriority.MONITOR)
    public void playerInteractOneTime(PlayerInteractEvent event) {

        // Only react to the main hand on versions that report an off hand
        try {
            // On versions above 1.8 R3 an interact event fires for each hand, so off-hand events
            // are dropped to avoid paying twice; any exception from this check is ignored and the
            // event goes on.
            if (plugin.getVersionCheckManager().getVersion().isHigher(VersionChecker.Version.v1_8_R3) && event.getHand() != EquipmentSlot.HAND)
                return;
        } catch (Exception e) {
        }

        ItemStack hItem = plugin.getNMS().getItemInMainHand(event.getPlayer());

        if (hItem == null || !hItem.getType().equals(Material.PAPER))
            return;

        Player p = event.getPlayer();

        Long num = plugin.getNMS().getNBTLong(plugin.getNMS().getItemInMainHand(p), CustomNBTManager.CustomNBTType.MoneyCheque.name());
        if (num == null)
            num = getChequeAmount(hItem);
        // Zero passes this check, so a zero cheque still uses up one paper, while a negative
        // amount leaves the item untouched.
        if (num == null || num.longValue() < 0L)
            return;

        CMIUser user = plugin.getPlayerManager().getUser(p);
        user.deposit(Double.valueOf(num.doubleValue()));

        plugin.info("cheque", p, "transferred", "[amount]", plugin.getEconomyManager().format(Double.valueOf(num.doubleValue())), "[balance]", user.getFormatedBalance());

        // A stack of 3 cheques becomes 2, and a single cheque empties the hand; the next write
        // stores either result.
        if (hItem.getAmount() > 1)
            hItem.setAmount(hItem.getAmount() - 1);
        else
            hItem = null;

        plugin.getNMS().setItemInMainHand(p, hItem);

        // Cancelling stops the paper's normal interaction once it has been redeemed.
        event.setCancelled(true);
        return;

    }

    @SuppressWarnings("deprecation")
    @EventHandler(priority = EventPriority.MONITOR)
    public void playerInteractOneTime(CMIAnvilItemRenameEvent event) {
        ItemStack hItem = event.getItemTo();
        if (hItem == null || !hItem.getType().equals(Material.PAPER))
            return;

        Long num = plugin.getNMS().getNBTLong(event.getItemTo(), CustomNBTManager.CustomNBTType.MoneyCheque.name());
        if (num == null)
            num = getChequeAmount(hItem);
        if (num == null)
            return;

        // Any paper that carries an amount, negative ones included, cannot be renamed.
        event.setCancelled(true);
        return;
    }

    /** The cheque command writes the amount encoded under CMICheque; null when it is not there. */
    private static Long getChequeAmount(ItemStack item) {
        String encoded = new CMINBT(item).getString(CustomNBTManager.CustomNBTType.CMICheque.name());
        try {
            // A decoded value that is not a whole number, such as "12.5", gives null rather than
            // throwing.
            return encoded == null ? null : Long.valueOf(CMIEncoder.decode(encoded));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
