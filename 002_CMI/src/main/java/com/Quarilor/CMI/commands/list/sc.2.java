/*
 * Implements a command that copies the text lines of the sign the sender is looking at and stores
 * them in PlayerListeners.scMap under the target player's UUID, then sends that player the punch
 * prompt. getExtra supplies default locale texts for the punch, canceled and updated keys, which
 * perform and other code look up by key.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.AllListeners.PlayerListeners;
import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class sc implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("punch", "&ePunch sign to paste text into it, or punch any non-sign block to cancel process");
        c.get("canceled", "&eSign copy process cancelled");
        c.get("updated", "&eSign updated");
    }

    @Override
    @CAnnotation(
                 priority = 65,
                 info = "&eStarts sign copy process",
                 args = "(playerName)",
                 tab = "playername",
                 regVar = {
                     0,
                     1 },
                 consoleVar = 666,
                 customAlias = "!scopy",
                 others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        String target = null;

        Player player = (Player) sender;

        // Only the last argument survives the loop, so with several names the final one is the
        // target, and with no arguments target stays null.
        for (String one : args) {
            target = one;
        }

        Player p = plugin.getTarget(sender, target, this);
        if (p == null)
            return null;

        // The sign is taken from the sender's view, up to 20 blocks away, even when its lines are
        // stored for a different target player.
        Block block = plugin.getUtilManager().getTargetBlock(player, 20);

        if (block == null || !(block.getState() instanceof Sign)) {
            plugin.sendMessage(sender, LC.info_lookAtSign);
            return null;
        }

        Sign s = (Sign) block.getState();

        String[] list = s.getLines();

        PlayerListeners.scMap.put(p.getUniqueId(), list);
        plugin.info(this, p, "punch");
        return true;
    }
}
