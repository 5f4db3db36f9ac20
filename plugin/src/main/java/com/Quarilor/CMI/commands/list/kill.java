/*
 * Carries out a kill command. It reads flags, an optional damage cause and a player name from the
 * arguments, then finds the target player. Next it fires a damage event with the chosen cause, so
 * that other plugins can cancel it, and sets the target's health to zero. A cancelled event stops
 * the kill unless -forced is given and the sender holds the force permission. getExtra supplies
 * the three message keys that perform later sends.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIDamageCause;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;

public class kill implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("cantKill", "&6Can't kill, protected by another plugin, game/god mode. Use -forced variable");
        c.get("lackOfAccess", "&6Can't use force kill without permission.");
        c.get("killed", "&6Killed [playerDisplayName]");
    }

    @Override
    @CAnnotation(priority = 48, info = "&eKill player", args = "[playerName] (-forced) (damageCause) (-s) (-lightning)", multiTab = "[playerName] -forced,[damageCause],-s,-lightning -forced,-s,-lightning -forced,-s,-lightning", explanation = {}, regVar = -666, consoleVar = -666, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        boolean lightning = false;
        boolean silent = false;
        boolean forced = false;

        String pname = null;
        CMIDamageCause suicide = null;

        for (String string : args) {
            // Without the silent permission, -s is not treated as a flag and falls through to the
            // cause and name checks below.
            if (string.equalsIgnoreCase("-s") && CMIPerm.command_silent.hasPermission(sender)) {
                silent = true;
                continue;
            }

            else if (string.equalsIgnoreCase("-lightning")) {
                lightning = true;
                continue;
            }

            else if (string.equalsIgnoreCase("-forced") || string.equalsIgnoreCase("-force")) {
                forced = true;
                continue;
            }
            // Only the first argument that matches a damage cause is used as the cause. Every
            // other non-flag argument overwrites pname, so the last one wins: "Steve Alex" targets
            // Alex.
            if (suicide == null) {
                suicide = CMIDamageCause.getByName(string);
                if (suicide != null)
                    continue;
            }
            pname = string;
        }

        Player target = plugin.getTarget(sender, pname, this);
        if (target == null || !target.isOnline()) {
            LC.info_NotOnline.sendMessage(sender);
            return null;
        }

        // With no cause given, the cause is SUICIDE when the sender's name exactly matches the
        // target's name, and CUSTOM otherwise.
        if (suicide == null)
            suicide = sender.getName().equals(target.getName()) ? CMIDamageCause.SUICIDE : CMIDamageCause.CUSTOM;

        if (suicide.getCause() == null)
            return false;

        EntityDamageEvent event = null;
        // On 1.20_R3 or newer, the constructor that takes a damage source is tried first, and any
        // Throwable falls back to the constructor without one.
        if (Version.isCurrentEqualOrHigher(Version.v1_20_R3)) {
            try {
                event = new EntityDamageEvent(target, suicide.getCause(), DamageSource.builder(DamageType.GENERIC).build(), 32767D);
            } catch (Throwable e) {
                event = new EntityDamageEvent(target, suicide.getCause(), 32767D);
            }
        } else {
            event = new EntityDamageEvent(target, suicide.getCause(), 32767D);
        }
        Bukkit.getPluginManager().callEvent(event);

        // Reduces to: the event was cancelled, and either -forced is absent or the sender lacks
        // the force permission.
        if (event.isCancelled() &&
            (!forced || (forced && !CMIPerm.command_kill_byforce.hasPermission(sender)))) {
            if (forced && !CMIPerm.command_kill_byforce.hasPermission(sender, true)) {
                CMILC.info(this, sender, "lackOfAccess");
            } else {
                CMILC.info(this, sender, "cantKill");
            }
            return null;
        }

        // The event is stored as the last damage cause before health reaches zero, so it is
        // already set when the player dies.
        target.setLastDamageCause(event);

        target.setHealth(0);

        if (lightning)
            target.getWorld().strikeLightningEffect(target.getLocation());

        // No confirmation is sent for silent kills or self-kills; this name comparison ignores
        // case.
        if (!silent && !sender.getName().equalsIgnoreCase(target.getName())) {
            CMILC.info(this, sender, "killed", target);
        }

        return true;
    }
}
