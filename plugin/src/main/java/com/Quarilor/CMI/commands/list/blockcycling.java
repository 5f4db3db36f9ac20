/*
 * Cycles the legacy data value of the block the player looks at, up to 50 blocks away, one step
 * forward or, with backward, one step back. A BlockBreakEvent is fired first so other listeners
 * can cancel the change. Going below 0 wraps to the highest value from 15 down that the block
 * accepts. On versions higher than v1_13_R1 the command only prints a notice.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.VersionChecker;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;

public class blockcycling implements Cmd {

    @Override
    @CAnnotation(
	    priority = 47,
	    info = "&eCycle block states",
	    args = "",
	    tab = {
		"(forward/backward)"
	    },
	    explanation = {},
	    regVar = {
		0, 1
	    },
	    consoleVar = 666)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	if (plugin.getVersionCheckManager().getVersion().isHigher(VersionChecker.Version.v1_13_R1)) {
	    plugin.sendMessage(sender, "&cThis command temporary will not work in this MC version until further notice");
	    return null;
	}

	int direction = 1;

	if (args.length > 0 && args[0].equalsIgnoreCase("backward"))
	    direction = -1;

	Player p = (Player) sender;

	Block block = plugin.getUtilManager().getTargetBlock(p, 50);

	BlockBreakEvent breakEvent = new BlockBreakEvent(block, p);
	Bukkit.getServer().getPluginManager().callEvent(breakEvent);

	if (breakEvent.isCancelled()) {
	    return true;
	}

	BlockState state = block.getState();

	try {
	    // E.g. data 0 going backward gives -1, so values 15, 14 and lower are tried instead.
	    if (state.getData().getData() + direction < 0)
		lowerToMinimal(state, (short) 15);
	    else
		state.getData().setData((byte) (state.getData().getData() + direction));
	    state.update();
	} catch (Exception e) {
	    e.printStackTrace();
	    // If applying the new value throws, forward wraps to 0 and backward retries from 15
	    // downward, followed by one more update.
	    if (direction == 1)
		state.getData().setData((byte) 0);
	    else
		lowerToMinimal(state, (short) 15);
	    try {
		state.update();
	    } catch (Exception e1) {
		e1.printStackTrace();
	    }
	}
	return true;
    }

    // Tries data values from count downwards until one can be applied
    private void lowerToMinimal(BlockState state, short count) {
	// Stops at 1, so value 0 is never tried here; each failing value is logged and the next lower
	// one tried by recursion.
	if (count <= 0)
	    return;
	try {
	    state.getData().setData((byte) count);
	    state.update();
	} catch (Exception e) {
	    e.printStackTrace();
	    lowerToMinimal(state, (short) (count - 1));
	}
    }

    @Override
    public void getExtra(ConfigReader config) {

    }

}
