/*
 * Implements a command that rewrites one or more lines of the sign the player is looking at.
 * perform parses an optional starting line number, joins the remaining arguments into text and
 * splits it into lines on newline markers. It trims each line to 50 visible characters, finds the
 * targeted sign and checks the edit block against its first line. It then fires a place event and
 * a sign change event, writing only if neither is cancelled. getClosestFace maps a yaw rotation to
 * one of eight block faces; perform does not call it.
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
    public void getExtra(ConfigReader c) {
    }

    @Override
    @CAnnotation(info = "&eChanges sign text line.", priority = 65, args = "(SignLine) [Text]", tab = { "1%%2%%3%%4%%signLine", "signLine" }, regVar = -100, consoleVar = 666, alias = true, others = false, explanation = "Use \\n for additional line")
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        // perform expects a player sender; the cast fails for any other sender.
        Player p = (Player) sender;

        Integer lineNr = null;

        try {
            lineNr = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {

        }

        String s = "";
        for (int i = lineNr == null ? 0 : 1; i < args.length; i++) {
            s += args[i];
            if (i + 1 < args.length)
                s += " ";
        }

        if (lineNr == null)
            lineNr = 1;

        // Returning false signals a line number outside 1 to 4.
        if (lineNr < 1 || lineNr > 4)
            return false;

        Integer ii = lineNr - 1;

        List<String> line = new ArrayList<>();

        // Only the first marker found is used to split: "/n" (a slash and one or more n), then a
        // real newline, then a literal backslash-n, so "a/nb" yields "a" and "b".
        if (s.contains("/n")) {
            line.addAll(Arrays.asList(s.split("/n+")));
        } else if (s.contains("\n")) {
            line.addAll(Arrays.asList(s.split("\\n")));
        } else if (s.contains("\\n")) {
            line.addAll(Arrays.asList(s.split("\\\\n")));
        } else {
            line.add(s);
        }

        // Limit visible text to 50 characters while keeping color codes
        for (int i = 0; i < line.size(); i++) {
            String res = line.get(i);
            String clear = CMIChatColor.translate(res);
            String clr = CMIChatColor.stripColor(clear);
            // difference is the length the color codes add, so the cut keeps 50 visible characters
            // plus that many code characters.
            int difference = clear.length() - clr.length();
            if (clr.length() > 50)
                clear = clear.substring(0, 50 + difference);
            line.set(i, clear);
        }

        Block b = plugin.getUtilManager().getTargetBlock(p, 20);
        if (b == null || !(b.getState() instanceof Sign)) {
            LC.info_lookAtSign.sendMessage(sender);
            return null;
        }

        Sign sign = (Sign) b.getState();

        // The edit block is judged by the sign's current first line, before any new text is
        // applied.
        if (plugin.getConfigManager().isSignEditBlocked(sign.getLine(0))) {
            LC.info_cantEdit.sendMessage(sender);
            return null;
        }

        String[] signLines = sign.getLines();

        String[] lines = new String[signLines.length];

        // The copy lets the events see the proposed lines without changing the sign's own array.
        System.arraycopy(signLines, 0, lines, 0, signLines.length);

        for (int i = 0; i < 4 - ii; i++) {
            if (i < line.size())
                lines[ii + i] = CMIChatColor.translate(line.get(i));
        }

        BlockPlaceEvent event = CMIEvent.createSignEvent(b, sign, p);
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled())
            return null;

        if (Version.isCurrentEqualOrHigher(Version.v1_20_R1)) {
            Util.SignSide side = Util.getSignSide(b, p.getLocation());
            // The side edited is the one facing the player's location.
            SignChangeEvent e = new SignChangeEvent(b, p, Arrays.copyOf(lines, 4), side.equals(Util.SignSide.FRONT) ? Side.FRONT : Side.BACK);
            Bukkit.getServer().getPluginManager().callEvent(e);
            if (!e.isCancelled()) {
                int t = 0;
                // t walks the new lines while i walks sign rows from ii, stopping at row 4 or when
                // the new lines run out.
                for (int i = ii; i < 4; i++) {
                    if (i < line.size() + ii) {
                        if (side.equals(Util.SignSide.FRONT))
                            sign.getSide(Side.FRONT).setLine(i, CMIChatColor.translate(line.get(t)));
                        else
                            sign.getSide(Side.BACK).setLine(i, CMIChatColor.translate(line.get(t)));
                        t++;
                    }
                }
                // Changes reach the world only after update.
                sign.update();
            }
        } else {
            SignChangeEvent e = new SignChangeEvent(b, p, Arrays.copyOf(lines, 4));
            Bukkit.getServer().getPluginManager().callEvent(e);
            if (!e.isCancelled()) {
                int t = 0;
                for (int i = ii; i < 4; i++) {
                    if (i < line.size() + ii) {
                        sign.setLine(i, CMIChatColor.translate(line.get(t)));
                        t++;
                    }
                }
                sign.update();
            }
        }

        return true;

    }

    public BlockFace getClosestFace(float rotation) {

        // The remainder keeps the sign of the input, so negatives are shifted: -90 becomes 270,
        // giving SOUTH.
        float mod = rotation % 360;

        if (mod < 0)
            mod += 360;

        float snap = 45;

        // Snap rotation to the nearest 45 degree step
        switch ((int) (Math.round((mod) / snap) * snap)) {
        case 0:
            return BlockFace.WEST;
        case 45:
            return BlockFace.NORTH_WEST;
        case 90:
            return BlockFace.NORTH;
        case 135:
            return BlockFace.NORTH_EAST;
        case 180:
            return BlockFace.EAST;
        case 225:
            return BlockFace.SOUTH_EAST;
        case 270:
            return BlockFace.SOUTH;
        case 315:
            return BlockFace.SOUTH_WEST;
        }
        // Rotations from 337.5 up round to 360, which has no case, so they land here as WEST like
        // 0.
        return BlockFace.WEST;
    }

}
