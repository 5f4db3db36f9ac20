/*
 * Handles item donations as offers that the receiver must accept. With a player name, a copy of
 * the sender's held stack, optionally reduced to a given amount, is stored on the receiver as a
 * pending donation. The receiver gets a clickable message that runs "accept" with the donor's
 * name. On accept, the pending entry is taken out, the donor's inventory is checked and the items
 * move from donor to accepter. With no name, the sender's pending donations are listed as
 * click-to-accept lines.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIItemDonations;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class donate implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
        config.get("donated", "{gcp}Donated {gcs}[type]{gcp}X{gcs}[amount] {gcp}items to {gcs}[playerDisplayName]");
        config.get("got", "{gcp}Got {gcs}[type]{gcp}X{gcs}[amount] {gcp}donation from {gcs}[playerDisplayName]");
        config.get("sentOffer", "{gcp}Sent donation to {gcs}[playerDisplayName]{gcp}. Waiting until player accepts it");
        config.get("gotOffer", "{gcp}Got {gcs}[type]{gcp}X{gcs}[amount] {gcp}donation from {gcs}[sourceDisplayName]{gcp}. Click to accept it.");
        config.get("doesnthave", "{gcp}Player doesn't have this item anymore");
        config.get("no", "{gcp}No pending donations");
        config.get("list", "&7[number]. {gcp}[playerDisplayName] {gcp}- &7[material] {gcs}x {gcp}[amount]");
    }

    /**
     * Maps a donor's UUID to the time in milliseconds of their last accepted donation; written
     * only in the accept path below.
     */
    public static HashMap<UUID, Long> donateLock = new HashMap<UUID, Long>();

    @Override
    @CAnnotation(info = "Donate item you are holding", args = "[playerName] (amount)", tab = { "playername" }, regVar = { 0, 1, 2 }, consoleVar = 666, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        String playerName = null;
        Integer amount = null;
        boolean c = false;
        // The first word naming an online player is the target, and other words except "accept"
        // are tried as the amount. Any leftover word overwrites the name, so "Steve 5" gives Steve
        // and 5, while an unknown word later yields the no-player message.
        for (String one : args) {
            if (playerName == null && CMIUser.getOnlinePlayer(sender, one, true) != null) {
                playerName = one;
                continue;
            }
            if (!one.equalsIgnoreCase("accept")) {
                try {
                    amount = Integer.parseInt(one);
                    continue;
                } catch (Exception e) {
                }
            }

            if (one.equalsIgnoreCase("accept"))
                c = true;
            else
                playerName = one;
        }

        Player playerSender = (Player) sender;

        if (playerName == null) {

            int i = 0;

            CMIUser us = plugin.getPlayerManager().getUser((Player) sender);

            // Lines are numbered from 1, and clicking one runs accept with that donor's name.
            for (Map.Entry<UUID, CMIItemDonations> one : us.getPendingDonations().entrySet()) {
                i++;
                Snd source = new Snd();
                source.setSender(sender);
                CMIUser u2 = plugin.getPlayerManager().getUser(one.getValue().getDonor());
                source.setTarget(u2);

                new RawMessage().addText(CMILC.getIM(this, "list", "[number]", i, "[material]", CMIMaterial.get(one.getValue().getItem()).getName(), "[amount]", one.getValue().getItem().getAmount(), source))
                    .addHover(LC.modify_acceptSymbolHover.getLocale()).addCommand("cmi " + this.getClass().getSimpleName() + " accept " + u2.getName()).show(sender);
            }

            if (us.getPendingDonations().isEmpty())
                CMILC.info(this, sender, "no");

            return null;
        }

        Player player = CMIUser.getOnlinePlayer(sender, playerName, true);

        if (player == null) {
            LC.info_NoPlayer.sendMessage(sender);
            return null;
        }

        // Self-donation is refused by a case-insensitive name compare.
        if (player.getName().equalsIgnoreCase(sender.getName())) {
            LC.info_cantDoForYourSelf.sendMessage(sender);
            return null;
        }

        // Only for offers: refused when the receiver has the bypass permission set or lacks the
        // accept permission. In the accept path player is the donor, so this check does not apply
        // there.
        if (!c && (PermissionsManager.CMIPerm.command_donate_bypass.hasSetPermission(player) || !PermissionsManager.CMIPerm.command_donate_accept.hasSetPermission(player))) {
            Snd source = new Snd();
            source.setSource(player);
            source.setTarget(player);
            LC.info_cantDoForPlayer.sendMessage(sender, source);
            return null;
        }

        CMIUser target = plugin.getPlayerManager().getUser(player);

        if (target == null)
            return false;

        CMIUser user = plugin.getPlayerManager().getUser(playerSender);

        if (user == null)
            return false;

        // In the accept path the roles swap: player and target are the donor named in the click
        // command, while sender and user are the receiver holding the pending offer.
        if (c) {
            if (!PermissionsManager.CMIPerm.command_donate_accept.hasPermission(sender, true))
                return null;

            // The offer is removed before the checks below, so a failed accept drops it and the
            // donor must offer again.
            CMIItemDonations donation = user.getPendingDonations().remove(player.getUniqueId());

            if (donation == null) {
                CMILC.info(this, sender, "no");
                return null;
            }

            // Confirms the donor still holds at least the offered amount, since nothing was taken
            // when the offer was made.
            if (!player.getInventory().containsAtLeast(donation.getItem(), donation.getItem().getAmount())) {
                CMILC.info(this, user, "doesnthave");
                return null;
            }

            donateLock.put(player.getUniqueId(), System.currentTimeMillis());

            Snd x = new Snd();
            x.setSource(target);
            x.setTarget(user);

            ItemStack anw = donation.getItem();

            // removeItem returns what it could not remove, so an empty result means the whole
            // stack left the donor before it is added to the receiver.
            if (target.getInventory().removeItem(anw).size() == 0) {
                if (target.isOnline())
                    target.getPlayer().updateInventory();
                user.getInventory().addItem(anw);
            } else {
                CMILC.info(this, user, "doesnthave");
                return null;
            }

            CMILC.info(this, target, "donated", x, "[type]", CMIMaterial.get(anw).getName(), "[amount]", anw.getAmount());

            Snd x2 = new Snd();
            x2.setTarget(target);
            x2.setSource(user);
            CMILC.info(this, user, "got", x2, "[type]", CMIMaterial.get(anw).getName(), "[amount]", anw.getAmount());
            return true;
        }

        // Offers need the receiver online, because the notice is shown to their live player.
        if (!target.isOnline()) {
            LC.info_NotOnline.sendMessage(sender);
            return null;
        }

        if (!PermissionsManager.CMIPerm.command_donate_send.hasPermission(sender, true))
            return null;

        ItemStack item = user.getItemInHand();

        if (item == null || CMIMaterial.isAir(item.getType())) {
            LC.info_nothingInHand.sendMessage(sender);
            return null;
        }

        // Cloned so the stored offer does not share the held stack; the donor keeps the items
        // until acceptance.
        item = item.clone();

        // The amount is raised to at least 1 and can only shrink the stack: holding 16 with amount
        // 40 keeps 16, while amount 0 offers 1.
        if (amount != null) {
            if (amount < 1)
                amount = 1;
            if (amount < item.getAmount())
                item.setAmount(amount);
        }

        CMIItemDonations offer = new CMIItemDonations();
        offer.setDonor(user.getPlayer().getUniqueId());
        offer.setReceiver(target.getPlayer().getUniqueId());
        offer.setItem(item);
        offer.setTime(System.currentTimeMillis());

        Snd x = new Snd();
        x.setSource(user);
        x.setTarget(target);
        CMILC.info(this, sender, "sentOffer", x);

        // The clickable notice is sent only when this donor has no pending offer for the target,
        // or that offer names another receiver.
        if (!target.getPendingDonations().containsKey(user.getUniqueId()) || target.getPendingDonations().get(user.getUniqueId()).getReceiver() != target.getUniqueId()) {
            RawMessage rm = new RawMessage();
            rm.addText(CMILC.getIM(this, "gotOffer", x, "[type]", CMIMaterial.get(item).getName(), "[amount]", item.getAmount()));
            rm.addHover(LC.info_Click.getLocale());
            // The click runs accept with the donor's name, which the accept path uses to find this
            // offer.
            rm.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " accept " + sender.getName());
            rm.build();
            rm.show(target.getPlayer());
        }

        // Stored after the check above, so that check saw only the earlier offer, if any.
        target.addItemDonationFrom(offer);

        return true;
    }
}
