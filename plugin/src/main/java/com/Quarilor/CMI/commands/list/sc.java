/*
 * Starts copying sign text: reads the sign within 20 blocks of the sender's line of sight and
 * stores its lines under the target player's UUID in `PlayerListeners.scMap`. It then tells the
 * target to punch a sign to paste. On versions above 1.19_R3 it keeps four lines per side and
 * orders the side facing the target first. The `oneside` argument keeps just that side.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.AllListeners.PlayerListeners;
import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIColorTypes;
import com.Quarilor.CMI.Containers.CMITextCleaner;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class sc implements Cmd {

    @Override
    @CAnnotation(info = "Starts sign copy process", regVar = {0, 1, 2}, consoleVar = 666, customAlias = "!scopy",
        multiTab = "[playername],!oneside !oneside", args = "(playerName) (oneside)")
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        String settings = null;
        // The sender is cast to Player without a check, because the block being looked at is found
        // from the sender's view.
        Player player = (Player) sender;

        boolean oneSide = false;

        // `oneside` may appear anywhere among the arguments; the first other argument is taken as
        // the target name, and later ones are ignored.
        for (String one : args) {
            if (one.equals("oneside")) {
                oneSide = true;
                continue;
            }
            if (settings == null)
                settings = one;
        }

        Player target = plugin.getTarget(sender, settings, this);
        if (target == null)
            return null;

        Block b = plugin.getUtilManager().getTargetBlock(player, 20);

        if (b != null && b.getState() instanceof Sign) {

            Sign sign = (Sign) b.getState();
            // Above 1.19_R3 signs have a front and a back, each with four lines, so the stored
            // array holds 4 lines for one side or 8 for both.
            if (!Version.isCurrentEqualOrLower(Version.v1_19_R3)) {
                String[] stored = null;
                if (oneSide)
                    stored = new String[4];
                else
                    stored = new String[8];

                List<String> lines = new ArrayList<>();
                // The side facing the target's location is copied first, so when the text is
                // pasted it lands on the matching side.
                if (Util.getSignSide(b, target.getLocation()).equals(Util.SignSide.FRONT)) {
                    SignSide frontSide = sign.getSide(Side.FRONT);
                    SignSide backSide = sign.getSide(Side.BACK);

                    lines.addAll(Arrays.asList(frontSide.getLines()));

                    if (!oneSide)
                        lines.addAll(Arrays.asList(backSide.getLines()));
                } else {
                    SignSide frontSide = sign.getSide(Side.BACK);
                    SignSide backSide = sign.getSide(Side.FRONT);

                    lines.addAll(Arrays.asList(frontSide.getLines()));
                    if (!oneSide)
                        lines.addAll(Arrays.asList(backSide.getLines()));
                }

                // Null lines are left as they are; every other line is passed through
                // `cleanFromColorCodes` with the sender and the `signs` colour type before being
                // stored.
                for (int i = 0; i < lines.size(); i++) {
                    if (lines.get(i) == null)
                        continue;
                    lines.set(i, CMITextCleaner.cleanFromColorCodes(sender, lines.get(i), CMIColorTypes.signs, true));
                }

                // The list holds exactly 4 or 8 entries, matching the array size, so `toArray`
                // fills `stored` in place.
                lines.toArray(stored);

                PlayerListeners.scMap.put(target.getUniqueId(), stored);
            } else {
                // Older versions store the sign's single set of lines unchanged, without colour
                // cleaning.
                PlayerListeners.scMap.put(target.getUniqueId(), sign.getLines());
            }
            // The punch instruction goes to the target, who completes the paste, not to the
            // sender.
            CMILC.info(this, target, "punch");
            return true;
        }
        LC.info_lookAtSign.sendMessage(sender);
        return null;
    }

    @Override
    public void getExtra(ConfigReader c) {
        // `getExtra` registers the `canceled` and `updated` messages as well, but this command
        // sends only `punch`.
        c.get("punch", "{gcp}Punch sign to paste text into it, or punch any non-sign block to cancel process");
        c.get("canceled", "{gcp}Sign copy process cancelled");
        c.get("updated", "{gcp}Sign updated");
    }

}
