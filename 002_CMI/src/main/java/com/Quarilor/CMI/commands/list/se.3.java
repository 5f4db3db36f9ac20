/*
 * Writes text onto the sign the player is looking at, starting from a chosen line. perform parses
 * an optional line number and joins the remaining arguments into text. It splits that text into
 * sign lines and trims each one to 50 visible characters. It then fires a BlockPlaceEvent and a
 * SignChangeEvent, and writes the sign only if neither event is cancelled.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import com.Quarilor.CMI.Containers.CMIEvent;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;

public class se implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
    }

    @Override
    @CAnnotation(priority = 65, info = "&eChanges sign text line.", args = "(SignLine) [Text]", tab = {"1%%2%%3%%4%%signLine", "signLine"}, explanation = "Use \\n for additional line", regVar = -100, consoleVar = 666, alias = true, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] vars) {
        Player player = (Player) sender;

        Integer signLine = null;
        try {
            signLine = Integer.parseInt(vars[0]);
        } catch (NumberFormatException e1) {
        }

        String text = "";

        for (int i = signLine == null ? 0 : 1; i < vars.length; i++) {
            text += vars[i];
            if (i + 1 < vars.length) {
                text += " ";
            }
        }

        if (signLine == null) {
            signLine = 1;
        }

        // Lines outside 1 to 4 return false.
        if (signLine < 1 || signLine > 4) {
            return false;
        }

        Integer actSign = signLine - 1;

        List<String> lines = new ArrayList<String>();

        // Only the first matching separator form applies, in this order: "/n" (repeats collapse
        // into one split), a real newline, then a literal backslash-n.
        if (text.contains("/n")) {
            lines.addAll(Arrays.asList(text.split("/n+")));
        } else if (text.contains("\n"))
            lines.addAll(Arrays.asList(text.split("\\n")));
        else if (text.contains("\\n"))
            lines.addAll(Arrays.asList(text.split("\\\\n")));
        else
            lines.add(text);

        // Limit visible text to 50 characters, keeping color codes
        for (int i = 0; i < lines.size(); i++) {
            String b = CMIChatColor.translate(lines.get(i));
            String bT = CMIChatColor.stripColor(b);

            // clLength counts the color-code characters. The cut keeps 50 visible characters plus
            // that many, so 60 visible and 4 code characters give substring(0, 54).
            int clLength = b.length() - bT.length();
            if (bT.length() > 50) {
                b = b.substring(0, 50 + clLength);
            }

            lines.set(i, b);
        }

        Block block = plugin.getUtilManager().getTargetBlock(player, 20);

        if (block == null || !(block.getState() instanceof Sign)) {
            plugin.sendMessage(sender, LC.info_lookAtSign);
            return null;
        } else {
            Sign sign = (Sign) block.getState();

            String[] oldLines = sign.getLines();

            // New lines overwrite the current ones from actSign onward. Anything past row 4 is
            // dropped: with actSign 2 and three lines, only two are used.
            for (int i = 0; i < 4 - actSign; i++) {
                if (i < lines.size()) {
                    oldLines[actSign + i] = CMIChatColor.translate(lines.get(i));
                }
            }

            BlockPlaceEvent placeEvent = CMIEvent.createSignEvent(block, sign, player);
            Bukkit.getServer().getPluginManager().callEvent(placeEvent);
            // A cancelled event stops the command without any change, yet it still returns true.
            if (placeEvent.isCancelled()) {
                return true;
            }

            SignChangeEvent event = new SignChangeEvent(block, player, Arrays.copyOf(oldLines, 4));
            Bukkit.getServer().getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return true;
            }

            int line = 0;
            for (int i = actSign; i < 4; i++) {
                // line indexes into lines while i walks the sign rows. Rows after the last
                // supplied line keep their text.
                if (i < lines.size() + actSign) {
                    sign.setLine(i, CMIChatColor.translate(lines.get(line)));
                    ++line;
                }
            }
            // The edits only take effect in the world after update.
            sign.update();
        }

        return true;
    }
}
