/*
 * Changes a target player's maximum health by set, add, take, or clear, which restores 20. perform
 * parses the arguments in any order and reads Spigot's attribute cap when available. It resolves
 * the target, optionally resolves a PlaceholderAPI amount, and validates the amount against 1 and
 * a combined maximum. It then computes and applies the new maximum, adjusts current health, saves
 * the player and sends feedback, which the -s flag hides from the target.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.Container.CMIPlayer;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class maxhp implements Cmd {

    private enum Action {
        Set, Add, Take, Clear;
    }

    @Override
    public void getExtra(ConfigReader c) {
        c.get("feedback", "{gcp}You have set {gcs}[maxHp] {gcp}max hp for {gcs}[playerDisplayName]{gcp}.");
        c.get("targetfeedback", "{gcp}Your max HP was set to {gcs}[maxHp] {gcp}by {gcs}[senderDisplayName]{gcp}.");
    }

    @Override
    @CAnnotation(info = "Set a player's max hp", args = "[set/add/take/clear] [playerName] [amount] (-s)", tab = {
        "set%%add%%take%%clear", "playername"
    }, explanation = {

    }, regVar = {
        1, 2, 3, 4
    }, consoleVar = {
        2, 3, 4
    }, others = true)
    public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {

        int silent = 0;

        Action action = Action.Set;
        double amount = 0;
        String amountPlaceholder = null;
        String playerName = null;

        // Double.MAX_VALUE means no cap. A Spigot setting of zero or below, or an exception while
        // reading it, keeps that value.
        double maxAllowed = Double.MAX_VALUE;

        if (Version.isSpigot()) {
            try {
                maxAllowed = Bukkit.spigot().getConfig().getDouble("settings.attribute.maxHealth.max");
                if (maxAllowed <= 0)
                    maxAllowed = Double.MAX_VALUE;
            } catch (Throwable e) {
            }

        }

        // Action words can appear anywhere, and -s only takes effect with the silent permission.
        // The first argument naming an online player becomes the target. A number replaces any
        // earlier amount unless it exceeds the Spigot cap, in which case it is silently dropped.
        // Any other text is kept as a placeholder if it contains one, or else overwrites the
        // player name. Example: "add Steve 4" gives Add, Steve and 4.
        for (String arg : args) {
            switch (arg.toLowerCase()) {
            case "set":
                action = Action.Set;
                continue;
            case "add":
                action = Action.Add;
                continue;
            case "take":
                action = Action.Take;
                continue;
            case "clear":
                action = Action.Clear;
                continue;
            case "-s":
                if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender)) {
                    silent = 1;
                }
                continue;
            }

            if (playerName == null && CMIUser.getOnlinePlayer(sender, arg, true) != null) {
                playerName = arg;
                continue;
            }
            try {
                double temp = Double.parseDouble(arg);
                if (temp <= maxAllowed)
                    amount = temp;
            } catch (NumberFormatException ee) {
                if (plugin.getPlaceholderAPIManager().containsPlaceHolder(arg))
                    amountPlaceholder = arg;
                else
                    playerName = arg;
            }
        }

        Player target = plugin.getTarget(sender, playerName, this);

        if (target == null) {
            return null;
        }

        // A placeholder is only used when no literal number was set. It is resolved for the target
        // and truncated, so "7.9" becomes 7.
        if (amount == 0 && amountPlaceholder != null) {
            String temp = plugin.getPlaceholderAPIManager().updatePlaceHolders(target, amountPlaceholder);
            try {
                int d = (int) Double.parseDouble(temp);
                if (d <= maxAllowed)
                    amount = d;
            } catch (NumberFormatException ee) {
            }
        }

        // Clear is exempt from the minimum because it ignores the amount.
        if (amount < 1 && action != Action.Clear) {
            LC.info_NoLessThan.sendMessage(sender, "[amount]", 1);
            return null;
        }

        // The maximum is the smaller of the plugin's limit and the Spigot cap, cut to an integer.
        // A config value of 1024 and a cap of 30.5 give 30.
        double max = (int) Math.min(plugin.getConfigManager().getMaxHp(), maxAllowed);
        if (amount > max) {
            LC.info_NoMoreThan.sendMessage(sender, "[amount]", max);
            return null;
        }

        double oldMaxHP = CMIPlayer.getMaxHealth(target);
        double newHP = 20D;
        double hp = target.getHealth();

        // Results are clamped to 1..max. For example, with an old maximum of 20, Add 10 gives 30
        // and Take 25 gives 1.
        switch (action) {
        case Add:
            newHP = CMINumber.clamp(oldMaxHP + amount, 1, max);
            break;
        case Clear:
            newHP = 20D;
            break;
        case Set:
            newHP = CMINumber.clamp(amount, 1, max);
            break;
        case Take:
            newHP = CMINumber.clamp(oldMaxHP - amount, 1, max);
            break;
        }

        CMIPlayer.setMaxHealth(target, newHP);

        // The value is read back after setting, and that applied value drives the health step and
        // the messages.
        double newMaxHP = CMIPlayer.getMaxHealth(target);

        // When the maximum drops, health is only lowered if it exceeds the new maximum. Otherwise
        // health rises by the amount, capped at the new maximum and at least 1. From 20 with
        // health 15, Set 40 gives min(40, 55) = 40, which is full health.
        if (newMaxHP < oldMaxHP) {
            if (hp > newMaxHP) {
                target.setHealth(newMaxHP);
            }
        } else {
            double r = newMaxHP < hp + amount ? newMaxHP : hp + amount;
            target.setHealth(CMINumber.clamp(r, 1, newMaxHP));
        }
        // The plugin saves the target after the change.
        plugin.save(target);

        Snd info = new Snd().setSender(sender).setTarget(target);
        CMILC.info(this, sender, "feedback", info, "[maxHp]", newMaxHP);
        if (!target.getName().equalsIgnoreCase(sender.getName()) && silent == 0) {
            CMILC.info(this, target, "targetfeedback", info, "[maxHp]", newMaxHP);
        }

        return true;
    }
}
