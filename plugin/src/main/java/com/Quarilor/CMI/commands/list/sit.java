/*
 * Seats a player, either on a valid chair block through the animation manager or in place at their
 * position or at a given location; it can also stand them up. perform parses flags, a location and
 * a player name, resolves the target player, then takes the chair path or the in-place path. The
 * chair path first fires teleport and move events so listeners can cancel it. Unless -s is given
 * and permitted, the sit message is sent two ticks later.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.Util;

import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class sit implements Cmd {

    @Override
    @CAnnotation(info = "Sit in your position", args = "(playerName) (-persistent) (-s) (location) (on/off)", regVar = { 0, 1, 2, 3, 4, 5 }, consoleVar = { 1, 2, 3, 4, 5 }, multiTab = "[playerName],!-persistent,-s !-persistent,!-s !-s", alias = true, modules = "sitanimation", others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        // Servers older than 1.8 are refused with a version notice.
        if (Version.isCurrentLower(Version.v1_8_R1)) {
            LC.info_versionNotSupported.sendMessage(sender);
            return null;
        }

        String playerName = null;
        boolean silent = false;
        boolean persistent = false;
        Location location = null;
        Boolean onOff = null;
        // Permission-gated flags are consumed even when denied and then have no effect; any other
        // argument that is not taken as a location becomes playerName, and the last one wins.
        for (String arg : args) {

            switch (arg.toLowerCase()) {
            case "-persistent":
                if (PermissionsManager.CMIPerm.command_sit_persistent.hasPermission(sender, true))
                    persistent = true;
                continue;
            case "on":
                onOff = true;
                continue;
            case "off":
                onOff = false;
                continue;
            case "-s":
                if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender, true))
                    silent = true;
                continue;
            }

            // Arguments are parsed as a location only until one is accepted; if the sender lacks
            // the location permission it is dropped, so a later argument is tried as a location
            // again.
            if (location == null && (location = CMILocation.fromString(arg)) != null) {
                if (!PermissionsManager.CMIPerm.command_sit_location.hasPermission(sender, true)) {
                    location = null;
                }
                continue;
            }

            playerName = arg;
        }

        Player player = plugin.getTarget(sender, playerName, this);
        if (player == null || !player.isOnline())
            return null;

        // 'off' stands the player up and skips everything else.
        if (onOff != null && !onOff) {
            plugin.getAnimationManager().removePlayerFromChair(player);
            return true;
        }

        // The chair candidate is the block the player looks at within the chair range, replaced by
        // the given location's block when one is present.
        Block block = plugin.getUtilManager().getTargetBlock(player, plugin.getAnimationManager().getChairRange());

        if (location != null) {
            block = location.getBlock();
        }

        // Without a valid chair block or the stairs permission, the in-place path runs.
        if (!plugin.getAnimationManager().isValidChairBlock(block) || !PermissionsManager.CMIPerm.command_sit_stairs.hasPermission(sender)) {

            // A player who is already sitting is stood up, which makes the command a toggle,
            // unless 'on' was given, which keeps them seated.
            if (plugin.getAnimationManager().isSitting(player)) {

                if (onOff != null && onOff) {
                    return true;
                }

                plugin.getAnimationManager().removePlayerFromChair(player);
                return true;
            }

            // Groups as (no location and not on ground) or riding or (no location and flying): a
            // given location skips the ground and flight checks, but riding still blocks.
            if (location == null && !Util.isOnGround(player) || plugin.getAnimationManager().isRiding(player.getUniqueId()) || location == null && player.isFlying()) {
                LC.info_notOnGround.sendMessage(sender);
                return null;
            }

            plugin.getAnimationManager().sit(player, location == null ? player.getLocation() : location, persistent);
        } else {

            // Teleport and move events are fired first so listeners can cancel the move to the
            // chair, which makes the command return false.
            PlayerTeleportEvent teleportEvent = new PlayerTeleportEvent(player, player.getLocation(), block.getLocation());

            Bukkit.getServer().getPluginManager().callEvent(teleportEvent);

            if (teleportEvent.isCancelled())
                return false;

            PlayerMoveEvent movevent = new PlayerMoveEvent(player, player.getLocation(), block.getLocation());
            Bukkit.getServer().getPluginManager().callEvent(movevent);

            if (movevent.isCancelled())
                return false;

            // A chair above the player's block level, for example the player at Y 64 and the chair
            // at Y 65, is refused with null and no message.
            if (player.getLocation().getBlockY() < block.getLocation().getBlockY()) {
                return null;
            }

            // An occupied chair is refused with the 'accupied' message.
            if (plugin.getAnimationManager().isSomeOneSittingHere(block)) {
                CMILC.info(this, sender, "accupied");
                return null;
            }

            plugin.getAnimationManager().sit(player, block, persistent);
        }

        final sit cmd = this;

        if (!silent) {
            // The sit message is delayed by two ticks; the silent flag suppresses it entirely.
            CMIScheduler.runTaskLater(plugin, () -> CMILC.info(cmd, sender, "onSit"), 2L);
        }

        return true;
    }

    @Override
    public void getExtra(ConfigReader cf) {
        // Default texts; onStandUp is not sent by this method.
        cf.get("onSit", "!actionbar!{gcp}You are sitting now");
        cf.get("onStandUp", "!actionbar!{gcp}You are no longer sitting");
        cf.get("accupied", "!actionbar!{gcw}Someone is sitting here already!");
    }

}
