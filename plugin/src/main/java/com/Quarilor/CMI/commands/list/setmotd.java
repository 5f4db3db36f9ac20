/*
 * Changes the server MOTD. perform joins all non-flag arguments with single spaces; "-s"
 * suppresses feedback, but only for senders with the silent permission. With no text on v1_21_R5
 * or later, it opens a dialog instead, and the dialog's input goes through the same setMotd path.
 * setMotd turns a typed "\n" into a line break and underscores into spaces, translates colours,
 * and applies the result both to the running server and to the server properties.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Dialogs.CMIDialog;
import com.Quarilor.CMI.Modules.Dialogs.CMIDialogInputText;
import com.Quarilor.CMI.Modules.Dialogs.CMIDialogInputValue;
import com.Quarilor.CMI.Modules.Dialogs.CMIDialogText;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMIServerProperties;
import net.Quarilor.CMILib.Container.CMIText;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class setmotd implements Cmd {
    @Override
    public void getExtra(ConfigReader config) {
	config.get("changed", "{gcp}Changed motd to:");
    }

    @Override
    @CAnnotation(priority = 125, info = "Set server motd", args = "[newMotd] (-s)", tab = "motd", explanation = { "use \\n to make second line", "use _ to create space, if you need more than one use _ followed with space" }, regVar = {}, consoleVar = -100, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        String newMotd = "";

        boolean silent = false;
        for (String one : args) {
            // "-s" is always consumed, so without the permission it is dropped rather than added
            // to the text.
            switch (one.toLowerCase()) {
            case "-s":
                if (CMIPerm.command_silent.hasPermission(sender))
                    silent = true;
                continue;
            }
            if (!newMotd.isEmpty())
                newMotd += " ";
            newMotd += one;
        }

        // On older versions, empty text falls through and sets an empty MOTD.
        if (newMotd.isEmpty() && Version.isCurrentEqualOrHigher(Version.v1_21_R5)) {
            createDialog(sender, silent);
            return true;
        }

        setMotd(sender, silent, newMotd);

        return true;
    }

    private void setMotd(CommandSender sender, boolean silent, String newMotd) {
        // Turns the two typed characters backslash and n into a real newline; for example
        // "Hi\nThere" becomes two lines.
        if (newMotd.contains("\\n"))
            newMotd = newMotd.replace("\\n", "\n");
        String motd = CMIChatColor.translate(CMIText.replaceUnderScoreSpace(newMotd));
        CMI.getInstance().getReflectionManager().setMotd(motd);
        CMILib.getInstance().getReflectionManager().setServerProperties(CMIServerProperties.motd, motd, true);

        if (!silent) {
            CMILC.info(this, sender, "changed");
            CMILC.sendMessage(sender, motd);
        }
    }

    private void createDialog(CommandSender sender, boolean silent) {
        CMIDialog dialog = new CMIDialog(sender);
        dialog.addText(new CMIDialogText(Bukkit.getMotd()).setWidth(350));

        // The input is prefilled with the current MOTD after deColorize, while the text above it
        // shows the MOTD as it is.
        CMIDialogInputText cdi = new CMIDialogInputText()
                .setInitialText(new CMIDialogInputValue(CMIChatColor.deColorize(Bukkit.getMotd())))
                .setMaxLength(new CMIDialogInputValue(1028)).setMaxLines(new CMIDialogInputValue(24))
                .setHeight(new CMIDialogInputValue(64));
        cdi.setWidth(250);
        dialog.addTextInput(cdi, s -> setMotd(sender, silent, s));
        // The save callback calls createDialog again, so the dialog is shown anew with the MOTD as
        // it then stands.
        dialog.addSaveButton(x -> createDialog(sender, silent));
        dialog.addExitButton();
        dialog.show(sender);
    }

}
