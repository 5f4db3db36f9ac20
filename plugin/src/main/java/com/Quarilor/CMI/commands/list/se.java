/*
 * Rewrites one or more lines of the sign the player is looking at, starting from an optional
 * 1-based line number that defaults to 1. The text is split on line separators, and each piece is
 * capped at 50 visible characters before being staged in a copy of the sign's lines. A
 * BlockPlaceEvent and then a SignChangeEvent are fired so listeners can cancel the edit, and only
 * the rows covered by the text are written back from the event. On 1.20 and newer, the side chosen
 * from the player's location is edited. getClosestFace maps a yaw to one of eight compass faces.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIEvent;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;

public class se implements Cmd {

	@Override
	public void getExtra(ConfigReader config) {
	}

	@Override
	@CAnnotation(info = "Changes sign text line.", args = "(SignLine) [Text]", tab = { "1%%2%%3%%4%%signLine",
			"signLine" }, explanation = "Use \\n for additional line", regVar = -100, consoleVar = 666)
	public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
		Player player = (Player) sender;

		Integer Signline = null;
		try {
			Signline = Integer.parseInt(args[0]);
		} catch (NumberFormatException ignored1) {
		}

		String SignText = "";

		for (int i = Signline == null ? 0 : 1; i < args.length; i++) {
			SignText += args[i];
			if (i + 1 < args.length)
				SignText += " ";
		}

		if (Signline == null)
			Signline = 1;

		// A number outside 1 to 4, such as 0 or 5, returns false.
		if (Signline >= 1 && Signline <= 4) {

			Integer line = Signline - 1;

			List<String> text = new ArrayList<>();
			// Separators are tried in order: "/n" (the regex also swallows repeated n's), then a
			// real newline, then a literal backslash-n. For example, "a/nb" gives ["a", "b"].
			if (SignText.contains("/n")) {
				text.addAll(Arrays.asList(SignText.split("/n+")));
			} else if (SignText.contains("\n")) {
				text.addAll(Arrays.asList(SignText.split("\\n")));
			} else if (SignText.contains("\\n")) {
				text.addAll(Arrays.asList(SignText.split("\\\\n")));
			} else {
				text.add(SignText);
			}

			for (int i = 0; i < text.size(); i++) {
				String og = CMIChatColor.translate(text.get(i));
				String nc = CMIChatColor.stripColor(og);
				// The colour-code length is the difference between the translated and stripped
				// text. The cut index therefore adds every code character in the line to 50; with
				// 60 visible characters and 4 code characters, the cut falls at 54.
				int colors = og.length() - nc.length();
				if (nc.length() > 50) {
					og = og.substring(0, 50 + colors);
				}
				text.set(i, og);
			}

			// getting the block here
			Block targetBlock = plugin.getUtilManager().getTargetBlock(player, 20);
			if (targetBlock != null && (targetBlock.getState() instanceof Sign)) {
				Sign sign = (Sign) targetBlock.getState();
				if (plugin.getConfigManager().isSignEditBlocked(sign.getLine(0))) {
					LC.info_cantEdit.sendMessage(sender);
					return null;
				}
				// The copy lets the new text be staged for the events without changing the sign
				// state before listeners approve it.
				String[] linesCopy = sign.getLines();
				String[] lines = new String[linesCopy.length];
				System.arraycopy(linesCopy, 0, lines, 0, linesCopy.length);

				for (int i = 0; i < 4 - line; i++) {
					if (i >= text.size())
						continue;
					lines[line + i] = CMIChatColor.translate(text.get(i));
				}

				// checking permission to edit
				BlockPlaceEvent e = CMIEvent.createSignEvent(targetBlock, sign, player);

				// A cancelled place event means the player may not edit here, so nothing is
				// written.
				Bukkit.getServer().getPluginManager().callEvent(e);
				if (e.isCancelled()) {
					return null;
				}

				if (Version.isCurrentEqualOrHigher(Version.v1_20_R1)) {
					Util.SignSide side = Util.getSignSide(targetBlock, player.getLocation());

					SignChangeEvent signEvent = new SignChangeEvent(targetBlock, player, Arrays.copyOf(lines, 4),
							side.equals(Util.SignSide.FRONT) ? Side.FRONT : Side.BACK);

					Bukkit.getServer().getPluginManager().callEvent(signEvent);
					if (!signEvent.isCancelled()) {
						int k = 0;
						// Only rows from line to line plus the text count are written, and each
						// takes its value from the event, which listeners may have altered.
						for (int i = line; i < 4; i++) {
							if (i >= text.size() + line)
								continue;

							if (side.equals(Util.SignSide.FRONT))
								sign.getSide(Side.FRONT).setLine(i, signEvent.getLine(i));
							else
								sign.getSide(Side.BACK).setLine(i, signEvent.getLine(i));

							k++;
						}

						// update pushes the changed lines to the block; without it the edits stay
						// in the snapshot only.
						sign.update();
					}
				} else {
					SignChangeEvent signEvent = new SignChangeEvent(targetBlock, player, Arrays.copyOf(lines, 4));
					Bukkit.getServer().getPluginManager().callEvent(signEvent);
					if (!signEvent.isCancelled()) {
						int k = 0;
						for (int i = line; i < 4; i++) {
							if (i >= text.size() + line)
								continue;

							sign.setLine(i, signEvent.getLine(i));
							k++;
						}
						
						sign.update();
					}
				}
				return true;
			} else {
				LC.info_lookAtSign.sendMessage(sender);
			}
		} else {
			return false;

		}
		return null;
	}

	/**
	 * The yaw is normalised into 0 to 360 and then rounded to the nearest 45-degree sector. Yaw
	 * -100 becomes 260; 260/45 ≈ 5.78 rounds to 6, giving SOUTH. A yaw near 360 rounds to 8 and
	 * falls through to WEST, like 0.
	 */
	public BlockFace getClosestFace(float yaw) {
		float fDirection = yaw % 360;
		if (fDirection < 0) {
			fDirection += 360;
		}
		float i = (float) Math.round(fDirection / 45);
		switch ((int) i) {
		case 0:
			return BlockFace.WEST;
		case 1:
			return BlockFace.NORTH_WEST;
		case 2:
			return BlockFace.NORTH;
		case 3:
			return BlockFace.NORTH_EAST;
		case 4:
			return BlockFace.EAST;
		case 5:
			return BlockFace.SOUTH_EAST;
		case 6:
			return BlockFace.SOUTH;
		case 7:
			return BlockFace.SOUTH_WEST;
		}
		return BlockFace.WEST;
	}

}
