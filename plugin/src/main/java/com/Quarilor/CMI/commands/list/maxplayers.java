/*
 * Changes the server's maximum player count. A numeric argument is applied directly after clamping
 * to 1..999. With no number, Paper 1.21.R5+ servers get a dialog with a slider, and other servers
 * get a false result. Both paths go through change, which applies the limit through the reflection
 * manager and reports the old limit, the new limit and the online count.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Dialogs.CMIDialog;
import com.Quarilor.CMI.Modules.Dialogs.CMIDialogInputSlider;
import com.Quarilor.CMI.Modules.Dialogs.CMIDialogInputValue;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class maxplayers implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("changed", "{gcp}Changed max allowed players from {gcs}[old] {gcp}to {gcs}[new]{gcp}. Online: {gcs}[current]");
        c.get("label", "{gcp}Max Players. Currently: {gcs}[online]{gcp}/{gcs}[max]");

    }

    @Override
    @CAnnotation(info = "Changes maximum amount of players who can connect to server", args = "[amount]", tab = "maxplayers", explanation = {
        "Permissions: ", "cmi.fullserver.bypass - join full server"
    }, regVar = {
        0, 1
    }, consoleVar = 1, alias = true, others = false)
    public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {

        Integer num = null;
        for (String arg : args) {
            // Only the first parsable integer counts, and later numbers are ignored.
            if (num == null) {
                try {
                    num = Integer.parseInt(arg);
                } catch (NumberFormatException ee) {
                }
            }

        }

        if (num == null && Version.isCurrentEqualOrHigher(Version.v1_21_R5) && Version.isPaperBranch()) {
            createDialog(sender);
            return true;
        }

        if (num == null) {
            return false;
        }

        change(sender, CMINumber.clamp(num, 1, 999));
        return true;
    }

    private void createDialog(CommandSender sender) {

        int max = Bukkit.getMaxPlayers();

        CMIDialog d = new CMIDialog(sender,
                CMILC.getIM(maxplayers.class, "label", "[max]", max, "[online]", CMI.getInstance().getUtilManager().getOnlinePlayerCount()));

        // The slider's top is double the current maximum when that is at least 175, otherwise 200,
        // and never above 999. So 100 gives 200, 300 gives 600 and 600 gives 999.
        int maxSliderLimit = CMINumber.clamp(max >= 175 ? max * 2 : 200, 0, 999);
        CMIDialogInputSlider slider = new CMIDialogInputSlider();
        slider.setLabel(max + "->").setWidth(350);
        // The slider starts at 0, but change clamps the chosen value up to 1.
        slider.setStart(new CMIDialogInputValue(0)).setEnd(new CMIDialogInputValue(maxSliderLimit)).setStep(new CMIDialogInputValue(1))
                .setInitialValue(new CMIDialogInputValue(max));

        d.addNumberRangeInput(slider, (i) -> {
            change(sender, CMINumber.clamp(i.intValue(), 1, 999));
        });

        // Saving rebuilds the dialog from fresh values, so its label and starting value show the
        // new maximum.
        d.addSaveButton((p) -> {
            createDialog(sender);
        });
        d.addExitButton();

        d.show(sender);
    }

    private void change(CommandSender sender, int modified) {

        // The old maximum is read before the change and the new one after it, so the message shows
        // both.
        int max = Bukkit.getMaxPlayers();
        CMI.getInstance().getReflectionManager().changePlayerLimit(modified);
        CMILC.info(this, sender, "changed", "[old]", max, "[new]", Bukkit.getMaxPlayers(), "[current]",
                CMI.getInstance().getUtilManager().getOnlinePlayerCount());

    }
}
