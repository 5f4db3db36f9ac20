/*
 * Evaluates an expression taken from the first argument with the library Parser and reports either
 * the result or an incorrect-input message.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Equations.Parser;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;

public class solve implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("result", "{gcp}Result: {gcs}[res]");
	c.get("incorrect", "{gcw}Incorrect input: {gcs}[input]");
    }

    @Override
    @CAnnotation(info = "Solve equation", args = "[equation]", explanation = {}, regVar = 1, consoleVar = 1)
    public Boolean perform(CMI plugin, CommandSender sender, final String[] args) {

	try {
	    // Only args[0] is read. A failure while building the Parser, or an empty args array,
	    // reaches the outer catch and returns false, while a failure inside getValue reports
	    // incorrect input and still returns true.
	    Parser p = new Parser(args[0]);

	    try {
		CMILC.info(this, sender, "result", "[res]", p.getValue());
	    } catch (Exception | Error e) {
		CMILC.info(this, sender, "incorrect", "[input]", args[0]);
	    }

	} catch (Throwable e) {
	    return false;
	}

	return true;

    }
}
