/*
 * Reports the Votifier vote count of the sender or of a named player. It returns null with a
 * notice when the Votifier hook is disabled, and null again when no target can be resolved. The
 * self case uses its own wording.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Hooks.CMIHookType;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class votes implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
        cfg.get("currentVoteSelf", "{gcp}You made {gcs}[votes] {gcp}votes");
        cfg.get("currentVotes", "{gcp}[playerDisplayName] {gcp}has {gcs}[votes] {gcp}votes");
        cfg.get("voteCooldown", "{gcp}You will need to wait {gcs}[time]{gcp}to vote again");
        cfg.get("voteLimit",
            "{gcp}You have reached vote count limit for today. You will need to wait {gcs}[time]{gcp}to vote again");
    }

    @Override
    @CAnnotation(info = "Check players vote count", args = "(playerName)", tab = "playername", regVar = { 0,
            1 }, consoleVar = {
                    1 }, alias = true, others = true)
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {
        if (!CMIHookType.Votifier.isEnabled()) {
            LC.info_FeatureNotEnabled.sendMessage(sender);
            return null;
        }
        String playername = null;
        // Only the last argument is kept as the target name, so extra words before it are ignored.
        for (String one : args)
            playername = one;
        // With no name given, the target comes from the sender as resolved by getTarget.
        Player player = plugin.getTarget(sender, playername, this);
        if (player == null)
            return null;

        Snd snd = new Snd().setSender(sender).setTarget(player);
        CMIUser user = plugin.getPlayerManager().getUser(player);
        // The "You made" wording is used when the target is the sender; otherwise the target's
        // display name is shown.
        if (user.isSame(sender))
            CMILC.info(this, sender, "currentVoteSelf", snd, "[votes]", user.getVotifierVotes());
        else
            CMILC.info(this, sender, "currentVotes", snd, "[votes]", user.getVotifierVotes());
        return true;
    }
}
