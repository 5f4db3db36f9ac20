/*
 * Resolves a player from a real name or nickname and shows the sender a message with the player's
 * display name and real name. The real name is attached to the message as a suggestion and the
 * display name as an insertion.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.command.CommandSender;

public class realname implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
        cfg.get("feedback", "{gcs}[playerDisplayName] {gcp}real name {gcs}[playerName]");
    }

    @Override
    @CAnnotation(info = "Check players real name", args = "(playerName/nickName)", tab = "nickNames", explanation = {}, regVar = { 0, 1 }, consoleVar = { 1 }, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	String playerName = null;

	// Each argument overwrites the previous one, so only the last argument is used as the name.
	for (String s : args) {
	    playerName = s;
	}

	CMIUser user = plugin.getUser(sender, playerName, this, false);
	if (user == null)
	    return null;

	Snd snd = new Snd();

	snd.setTarget(user);

	RawMessage rm = new RawMessage();
	// The Snd target supplies the [playerDisplayName] and [playerName] placeholders in the
	// feedback text.
	rm.addText(CMILC.getIM(this, "feedback", snd));
	rm.addSuggestion(user.getName());
	rm.addInsertion(user.getDisplayName());
	
	rm.show(sender);
	return true;
    }
}
