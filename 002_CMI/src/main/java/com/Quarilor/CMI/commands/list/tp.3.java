/*
 * Teleports one player, online or offline, to another player's position. perform orders the
 * arguments by the switch-places config option, resolves both players, and refuses self-to-self
 * moves, teleport-toggled destinations without the bypass permission, and movers holding
 * blacklisted items; getExtra supplies the default message texts.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.FileHandler.ConfigReader;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.tp.TpManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class tp implements Cmd {

    @Override
    public void getExtra(ConfigReader cFile) {
        cFile.get("feedback", "&eYou have been teleported to &3[sourceDisplayName] &elocation (&3[offon]&e).");
        cFile.get("bad.msg", "&cTeleport location is unsafe. [reason]");
        cFile.get("bad.extraMsg", "&eUse &6/tpbypass &eto bypass this. You have [time]");
        cFile.get("bad.lava", "&cLava");
        cFile.get("bad.void", "&cVoid");
        cFile.get("bad.suffocation", "&cSuffocation");

        cFile.get("notAllowed", "&cCan't teleport to this player");
        cFile.get("prevented", "&cTeleportation have been prevented by another plugin");
    }

    @Override
    @CAnnotation(priority = 40, info = "&eTeleports to player's location", args = "[playerName] (playerName)", tab = { "playername", "playername" }, explanation = {}, regVar = { 1, 2 }, consoleVar = 2)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        String one = null;
        String two = null;
        // In normal order the first argument names the destination and any later one the player to
        // move; with a lone argument, two stays null.
        if (!plugin.getConfigManager().isTeleportSwitchPlaces()) {
            for (String oneTwo : args) {
                if (one == null)
                    one = oneTwo;
                else
                    two = oneTwo;
            }
        } else {
            // In switched order the first argument names the player to move and later ones the
            // destination, so "a b" moves a to b.
            for (String oneTwo : args) {
                if (two == null)
                    two = oneTwo;
                else
                    one = oneTwo;
            }
            // A single argument leaves one null, so it becomes the destination, the same as in
            // normal order.
            if (one == null) {
                one = two;
                two = null;
            }
        }

        Player t1 = plugin.getTarget(sender, one, this, false);
        Player t2 = plugin.getTarget(sender, two, this);

        if (t1 == null || t2 == null)
            return true;

        if (t1.getName().equalsIgnoreCase(sender.getName()) && t2.getName().equalsIgnoreCase(sender.getName())) {
            plugin.info(this, sender, "notAllowed");
            return true;
        }

        CMIUser stu = plugin.getPlayerManager().getUser(t1);
        if (stu != null && stu.isTeleportToggled() && !PermissionsManager.CMIPerm.command_tptoggle_bypass.hasPermission(sender)) {
            plugin.info(this, sender, "notAllowed");
            return true;
        }

        if (plugin.getUtilManager().haveBlackListedItems(t2, TpManager.TpAction.tp))
            return true;

        Location loc = t1.getLocation();

        // When the destination player is sitting, the target point is raised one block.
        if (plugin.getAnimationManager().isSitting(t1))
            loc = loc.clone().add(0, 1, 0);

        if (t2.isOnline()) {
            // A false result means the teleport was refused, so no feedback is sent.
            if (!plugin.getTeleportations().teleport(sender, t2, loc, true))
                return true;
        } else
            plugin.getNMS().setMiscLocation(t2, loc);
        Snd snd = new Snd().setSender(sender).setTarget(t2).setSource(t1);
        // Feedback goes to the moved player after both a live teleport and an offline update.
        plugin.info(this, t2, "feedback", snd, loc);
        return true;
    }
}
