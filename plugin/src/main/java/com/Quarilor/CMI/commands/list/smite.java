/*
 * Strikes lightning at a named player, at a location given as an argument, or at the block the
 * sender is looking at. perform reads the flags and arguments, resolves a target player, and picks
 * the strike location in that order of precedence. It then strikes either real or effect-only
 * lightning. The messages sent depend on whether a spot or a player was hit.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class smite implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("gotSmited", "{gcp}You got smited!");
        c.get("targetSmited", "{gcp}Smiting target!");
    }

    @Override
    @CAnnotation(info = "Strike ground or player with lightning", args = "(playerName/location) (-safe) (-s)", tab = { "playername", "-safe", "-s" }, regVar = {
            0, 1, 2, 3 }, consoleVar = { 1, 2, 3 }, customAlias = {
            "lightning", "thor" }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        String playerName = null;
        boolean silent = false;
        Location loc = null;
        boolean safe = false;
        // The flags -s and -safe are consumed by continue, and the first token that parses as a
        // location becomes loc. Every other token, including later location strings once loc is
        // set, becomes playerName, with the last one winning.
        for (String arg : args) {
            switch (arg.toLowerCase()) {
            case "-s":
                if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
                    silent = true;
                continue;
            case "-safe":
                safe = true;
                continue;
            default:
                break;
            }
            if (loc == null) {
                loc = CMILocation.fromString(arg);
                if (loc != null)
                    continue;
            }
            playerName = arg;
        }
        // A console sender with neither a player nor a location has no line of sight to aim with,
        // so false is returned.
        if (!(sender instanceof Player) && playerName == null && loc == null) {
            return false;
        }

        Player target = plugin.getTarget(sender, playerName, this, true, false);

        // A resolved named player's position replaces any location that was parsed.
        if (playerName != null && target != null)
            loc = target.getLocation();

        boolean spot = false;

        // spot marks a strike on a place rather than on a named player, which selects the single
        // targetSmited message.
        if (playerName == null && loc != null) {
            spot = true;
        }

        if (playerName == null && loc == null) {
            // The cast holds because the earlier check already returned for non-player senders
            // that gave neither a name nor a location; blocks up to 200 away are searched.
            Block l = plugin.getUtilManager().getTargetBlock((Player) sender, 200);
            if (l != null) {
                spot = true;
                loc = l.getLocation();
            }
        }

        if (loc == null) {
            return null;
        }

        if (safe) {
            // In Bukkit, strikeLightningEffect is only visual and deals no damage, while
            // strikeLightning is a real strike.
            loc.getWorld().strikeLightningEffect(loc);
        } else {
            loc.getWorld().strikeLightning(loc);
        }

        Snd snd = new Snd().setSender(sender).setTarget(target);

        if (!silent) {
            if (spot) {
                CMILC.info(this, sender, "targetSmited", snd);
            } else {
                if (target != null)
                    CMILC.info(this, target, "gotSmited", snd);
                // A player who smites themselves gets only gotSmited, not targetSmited as well.
                if (target == null || !target.equals(sender))
                    CMILC.info(this, sender, "targetSmited", snd);
            }
        }
        return true;
    }
}
