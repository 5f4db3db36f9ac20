/*
 * Sends a chat color picker to the sender on servers at 1.16 or newer. With no non-numeric
 * argument it asynchronously prints a grid of clickable blocks, hue across each row and brightness
 * down the rows, at a saturation chosen by a numeric page argument, then page navigation. With a
 * color argument it strips brace and hash wrapping, resolves the closest named color or a custom
 * name, and shows one swatch whose hover compares the input with that match. Hovers are built from
 * the "hovers" template set up in getExtra.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.awt.Color;
import java.util.Arrays;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.command.CommandSender;

public class colorpicker implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("hovers", Arrays.asList(
	    "[color]" + "\u2b1b".repeat(14),
	    "{gcn}[hex]",
	    "{gcp}Closest named match: ",
	    "[colorHex] - [colorName]",
	    "[closeColor]" + "\u2b1b".repeat(14),
	    "{gcs}Shift+Click"));
    }

    @Override
    @CAnnotation(info = "Pick hex color", args = "(hex/colorname)", consoleVar = 666, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	if (Version.isCurrentLower(Version.v1_16_R1)) {
	    LC.info_versionNotSupported.sendMessage(sender);
	    return null;
	}

	// Default page 11 gives saturation (11 - 1) / 10 = 1.0. Each numeric argument overwrites i and
	// each other argument overwrites color, so the last of each kind wins.
	int i = 11;
	String color = null;

	for (String one : args) {
	    try {
		i = Integer.parseInt(one);
	    } catch (Exception e) {
		color = one;
	    }
	}

	if (color == null) {
	    // Page 1 gives saturation 0, a grey grid; values outside 1..11 are pulled to the nearest
	    // end.
	    int index = CMINumber.clamp(i, 1, 11);

	    CMIScheduler.runTaskAsynchronously(plugin, () -> {
		// Eleven rows with brightness 0.0 to 1.0 in steps of 0.1, so the first row is all black.
		for (int row = 0; row <= 100; row += 10) {

		    RawMessage rm = new RawMessage();
		    // Columns 1, 4, ... 100 give 34 blocks per row, with hue running from 0.01 to 1.0.
		    for (float column = 1; column <= 100; column += 3) {

			Color c = Color.getHSBColor(column / 100, (index - 1) / 10F, row / 100F);

			// The mask applies to the whole sum, since + binds tighter than &. toHexString drops
			// leading zeros, so pure blue gives "ff", padded below to "0000ff".
			String hex = Integer.toHexString((c.getRed() << 16) + (c.getGreen() << 8) + c.getBlue() & 0xffffff);

			while (hex.length() < 6) {
			    hex = "0" + hex;
			}

			CMIChatColor named = CMIChatColor.getClosest(hex);

			rm.addText("{#" + hex + "}" + "\u2588");
			if (named != null && named.getName() != null) {
			    rm.addHover(CMILC.getIML(this, "hovers", "[color]", "{#" + hex + "}", "[hex]", hex, "[colorName]", named.getName(), "[colorHex]", named.getHex().toUpperCase(), "[closeColor]", "{#" + named.getHex() + "}"));
			} else {
			    rm.addHover("{#" + hex + "}");
			}
			rm.addSuggestion("{#" + hex + "}");
			// Shift-click inserts the nearest named color's hex when one exists, while the click
			// suggestion keeps the exact grid hex.
			rm.addInsertion("{#" + (named != null ? named.getHex() : hex) + "}");
		    }
		    rm.show(sender);
		}

		// Eleven pages match the clamped saturation range, so page navigation reruns this command
		// with another page number.
		PageInfo pi = new PageInfo(1, 11, index);
		pi.autoPagination(sender, CommandsHandler.getLabel() + " " + this.getClass().getSimpleName());
	    });

	    return true;
	}

	// "{#ff0000}", "#ff0000" and "ff0000" all reduce to "ff0000"; a plain name such as "red"
	// passes through unchanged.
	if (color.startsWith("{#"))
	    color = color.substring("{#".length());

	if (color.startsWith("#"))
	    color = color.substring(1);

	if (color.endsWith("}"))
	    color = color.substring(0, color.length() - "}".length());

	CMIChatColor named = CMIChatColor.getClosest(color);

	// When no hex match is found, the input is tried as a custom color name, and false is returned
	// if that fails too.
	if (named == null)
	    named = CMIChatColor.getByCustomName(color);

	if (named == null) {
	    return false;
	}

	RawMessage rm = new RawMessage();
	rm.addText("{#" + color + "}" + "\u2b1b".repeat(14));
	rm.addHover(CMILC.getIML(this, "hovers", "[color]", "{#" + color + "}", "[hex]", color, "[colorName]", named.getName(), "[colorHex]", "#" + named.getHex().toUpperCase(), "[closeColor]", "{#" + named.getHex() + "}"));
	rm.addSuggestion("{#" + named.getHex() + "}");
	rm.addInsertion("{#" + named.getHex() + "}");
	rm.show(sender);

	return true;
    }

}
