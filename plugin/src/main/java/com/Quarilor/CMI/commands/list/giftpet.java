/*
 * Hands ownership of the tamed entity the sending player is looking at to another player, with
 * optional silent mode. The entity must be tameable, tamed and owned by the sender, and the
 * receiver must allow receiving pets; the bypass permission lifts the last three checks. Snd
 * carries both users into the gifted and received messages, which are sent only when not silent.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.PlayerOptions.PlayerOption;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.UUID;

import net.Quarilor.CMILib.Entities.CMIEntityType;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;

public class giftpet implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
        cfg.get("notTameable", "{gcp}This entity isin't tameable");
        cfg.get("notTamed", "{gcp}This entity isin't tamed");
        cfg.get("notOwner", "{gcp}You are not owner of this entity");
        cfg.get("gifted", "{gcp}You gifted {gcs}[type] {gcp}entity {gcp}to {gcs}[playerDisplayName]");
        cfg.get("received", "{gcp}You received {gcs}[type] {gcp}entity {gcp}from {gcs}[sourceDisplayName]");
    }

    @Override
    @CAnnotation(
        info = "Gift your tamed pet to another player",
        args = "[playerName] (-s)",
        tab = { "playername",
            "-s" },
        regVar = { 1,
            2 },
        consoleVar = 666,
        others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        String target = null;

        boolean silent = false;

        // -s without the silent permission is ignored; any other argument becomes the target, the
        // last one winning.
        for (String one : args) {
            switch (one.toLowerCase()) {
                case "-s":
                    if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
                        silent = true;
                    break;
                default:
                    target = one;
                    break;
            }
        }

        // sender is cast to Player, so the entity is the one the sending player is looking at.
        Entity entity = plugin.getUtilManager().getTargetEntity((Player) sender);
        if (entity == null) {
            LC.info_lookAtEntity.sendMessage(sender);
            return null;
        }

        if (!(entity instanceof Tameable)) {
            CMILC.info(this, sender, "notTameable");
            return null;
        }

        CMIUser user = CMIUser.getUser((Player) sender);
        CMIUser targetUser = plugin.getUser(sender, target, this, false);
        if (targetUser == null)
            return null;

        Tameable tamEntity = (Tameable) entity;

        // Bypass skips the tamed, ownership and receivePets checks, so an untamed or foreign pet
        // can also be given away.
        boolean byPass = PermissionsManager.CMIPerm.command_giftpet_bypass.hasPermission(sender);

        if (!tamEntity.isTamed() && !byPass) {
            CMILC.info(this, sender, "notTamed");
            return null;
        }

        CMIUser entOwner = null;
        if (tamEntity.isTamed()) {
            // The owner is matched by UUID first; if that lookup throws, the owner's name is tried
            // instead.
            try {
                UUID uuid = tamEntity.getOwner().getUniqueId();
                entOwner = plugin.getPlayerManager().getUser(uuid);
            } catch (Exception e) {
                entOwner = plugin.getPlayerManager().getUser(tamEntity.getOwner().getName());
            }
        }

        // Without bypass, an owner that cannot be resolved to a user counts as not being the
        // sender.
        if (!byPass && (entOwner == null || !entOwner.equals(user))) {
            CMILC.info(this, sender, "notOwner");
            return null;
        }

        // Snd fills the player and source display-name placeholders in the messages below.
        Snd snd = new Snd();
        snd.setTarget(targetUser);
        snd.setSender(user);
        snd.setSource(user);

        if (!byPass && !targetUser.getOptionState(PlayerOption.receivePets)) {
            LC.info_cantDoForPlayer.sendMessage(sender, snd);
            return null;
        }

        // Ownership is set on the target's OfflinePlayer whether or not they are online; only the
        // received notice needs them online.
        tamEntity.setOwner(targetUser.getOfflinePlayer());

        if (!silent) {
            CMILC.info(this, sender, "gifted", snd, "[type]", CMIEntityType.getRealNameByType(tamEntity.getType()));

            if (targetUser.isOnline()) {
                CMILC.info(this, targetUser, "received", snd, "[type]", CMIEntityType.getRealNameByType(tamEntity.getType()));
            }
        }

        return true;
    }
}
