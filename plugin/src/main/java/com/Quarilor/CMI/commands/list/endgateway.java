/*
 * Toggles the beam of the end gateway the player is looking at, on servers from 1.9 up. It picks
 * the looked-at block within 50 blocks and checks that it is an end gateway. It then flips the
 * gateway's age between a large negative and a large positive value and writes the block state
 * back.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.block.Block;
import org.bukkit.block.EndGateway;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class endgateway implements Cmd
{

    @Override
    public void getExtra(ConfigReader c)
    {
	c.get("off", "{gcp}Beam was toggled {gcd}Off");
	c.get("on", "{gcp}Beam was toggled {gcu}On");

    }

    @Override
    @CAnnotation(info = "Toggle end gateway beam", regVar = 0, consoleVar = 666, others = false)
    public Boolean perform(CMI plugin, final CommandSender sender, String[] args)
    {

	if (Version.isCurrentLower(Version.v1_9_R1))
	{
	    LC.info_versionNotSupported.sendMessage(sender);
	    return null;
	}

	Player pl = (Player) sender;
	Block target = null;
	ArrayList<Block> bs = plugin.getUtilManager().getLastTwoTargetBlock(pl, 50);

	// The last entry of the list is taken as the looked-at block; an empty list leaves target
	// null, which the check below reports.
	if (!bs.isEmpty())
	    target = bs.get(bs.size() - 1);

	CMIMaterial cm = CMIMaterial.get(target);
	if (target == null || cm != CMIMaterial.END_GATEWAY)
	{
	    LC.info_lookAtBlock.sendMessage(sender);
	    return null;
	}

	// If the state is not an EndGateway, nothing changes and the command still returns true.
	if (target.getState() instanceof EndGateway)
	{
	    // getState gives a snapshot of the block, so the age change takes effect only through
	    // update() below.
	    EndGateway egw = (EndGateway) target.getState();

	    // A positive age counts as beam off. Setting a large negative age keeps it on, and
	    // setting a large positive age turns it back off.
	    if (egw.getAge() > 0)
	    {
		egw.setAge(-4611686018427387903L);
		CMILC.info(this, sender, "on");
	    }
	    else
	    {
		egw.setAge(4611686018427387903L);
		CMILC.info(this, sender, "off");
	    }

	    egw.update();
	}

	return true;
    }
}
