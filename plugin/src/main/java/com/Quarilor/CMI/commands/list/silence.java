/*
 * Sets or toggles the sending player's silence mode on their CMIUser and reports the resulting
 * state with a localized enabled or disabled word.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class silence implements Cmd {

    @Override
    @CAnnotation(info = "Blocks public messages", args = "", tab = "on%%off", explanation = "cmi.command.silence.bypass - to bypass silence", regVar = -66, consoleVar = 666)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        Player player = (Player) sender;

        Boolean state = null;

        // The last on/true or off/false argument wins and other arguments are ignored; with no
        // such argument, the mode is flipped below.
        for (String one : args) {
            switch (one.toLowerCase()) {
            case "on":
            case "true":
                state = true;
                continue;
            case "off":
            case "false":
                state = false;
                continue;
            }
        }

        CMIUser user = plugin.getPlayerManager().getUser(player);

        if (state != null)
            user.setSilenceMode(state);
        else
            user.setSilenceMode(!user.isSilenceMode());

        // The message reads the state back from the user, so it shows what setSilenceMode stored.
        CMILC.info(this, player, "change", "[state]", user.isSilenceMode() ? LC.info_variables_Enabled.getLocale() : LC.info_variables_Disabled.getLocale());
        return true;
    }

    @Override
    public void getExtra(ConfigReader cf) {
        // Registers default texts; 'inMode' is not sent by this method.
        cf.get("change", "{gcp}Silence mode {gcs}[state]");
        cf.get("inMode", "{gcp}Player is in silence mode");
    }

}
