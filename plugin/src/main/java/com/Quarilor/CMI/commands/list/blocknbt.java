/*
 * Implements a command that prints the NBT data of the block a player looks at within 20 blocks.
 * It refuses on 1.8 and older, returns false without a message when no block or only air is
 * targeted, reports when the block has no NBT, and otherwise hands the data to the reflection
 * manager to print between two splitter lines.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.NBT.CMINBT;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class blocknbt implements Cmd {
    @Override
    public void getExtra(ConfigReader c) {
        c.get("noNbt", "{gcp}Block does not contain any NBT data");
    }

    @Override
    @CAnnotation(info = "Show block NBT information", regVar = 0, consoleVar = 666, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        if (Version.isCurrentEqualOrLower(Version.v1_8_R3)) {
            LC.info_versionNotSupported.sendMessage(sender);
            return null;
        }

        Player player = (Player) sender;

        Block block = plugin.getUtilManager().getTargetBlock(player, 20);

        if (block == null || block.getType().equals(Material.AIR))
            return false;

        // A null result is treated as a block without NBT and triggers the noNbt line.
        Object nbt = CMINBT.getNbt(block);

        if (nbt == null) {
            CMILC.info(this, sender, "noNbt");
            return null;
        }

        LC.info_Spliter.sendMessage(sender);

        plugin.getReflectionManager().printNBT(nbt, 0, sender, null);

        LC.info_Spliter.sendMessage(sender);

        return true;
    }

}
