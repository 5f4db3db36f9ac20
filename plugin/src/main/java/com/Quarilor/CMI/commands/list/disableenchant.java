/*
 * Toggles enchantments on or off, either from a wool-button menu when no arguments are given or
 * from an enchantment name plus an enable or disable keyword. Each menu button re-runs this
 * command with the opposite state and then with no arguments, so the menu reopens with updated
 * colours. The argument path applies the change through the reflection manager and records it in
 * the enchant manager's disabled set. It then reports the state, read back from the live
 * enchantment list, and saves the config. Server versions at or above v1_20_R3 are refused before
 * either path runs.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Container.CMIText;
import net.Quarilor.CMILib.Enchants.CMIEnchantment;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;

public class disableenchant implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
        config.get("title", "Enchant disabler");
        config.get("feedback", "{gcs}[enchantName] {gcp}has been {gcs}[state]");
    }

    @Override
    @CAnnotation(info = "Disable enchantment", args = "(enchant/id) (disable/enable)", tab = { "enchant", "disable%%enable" }, regVar = { 0, 1, 2 }, consoleVar = { 1, 2 }, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        // Checked first, so neither the menu nor the toggle runs on these versions; null is
        // returned rather than true.
        if (Version.isCurrentEqualOrHigher(Version.v1_20_R3)) {
            LC.info_versionNotSupported.sendMessage(sender);
            return null;
        }

        if (args.length == 0) {
            Player p = (Player) sender;

            CMIGui gui = new CMIGui(p);

            gui.addLock(GUIManager.InvType.Gui);
            gui.addLock(GUIManager.InvType.Main);

            gui.setTitle(CMILC.getIM(this, "title"));

            // ID is the slot index and only grows for enchantments that pass the null checks, so
            // buttons fill slots without gaps.
            int ID = 0;
            for (Enchantment ec : CMIEnchantment.values()) {
                if (ec == null || ec.getName() == null)
                    continue;

                boolean enabled = CMIEnchantment.isEnabled(ec);
                CMIGuiButton but = new CMIGuiButton(ID, (enabled ? CMIMaterial.GREEN_WOOL : CMIMaterial.RED_WOOL), "&r&7" + CMIText.everyFirstToUpperCase(CMIEnchantment.getName(ec)).replace("_", " "));
                // The first command flips the state (a green, enabled button sends "disable"); the
                // second reopens this menu so the wool colour shows the new state.
                gui.addButton(but.addCommand("cmi disableenchant " + ec.getName() + " " + (enabled ? "disable" : "enable")).addCommand("cmi disableenchant"));
                ID++;
            }

            gui.autoResize();
            gui.open();
            return true;
        }

        boolean mathching = false;

        Enchantment enchant = null;

        boolean state = true;

        // Word order does not matter: the last enable/disable keyword wins, the first other word
        // is resolved as the enchantment, and later words are ignored. state true means disable,
        // so "sharpness" alone disables it.
        for (String one : args) {
            if (one.equalsIgnoreCase("enable"))
                state = false;
            else if (one.equalsIgnoreCase("disable"))
                state = true;
            else if (enchant == null)
                enchant = CMIEnchantment.get(one);
        }

        if (enchant == null) {
            CMILC.info("enchant", sender, "inccorectId");
            return true;
        }

        // state true adds the enchantment to the disabled set and false removes it, keeping the
        // manager in step with the reflection change.
        plugin.getReflectionManager().manageEnchantment(enchant, state);

        if (state)
            plugin.getEnchantManager().addDisabled(enchant);
        else
            plugin.getEnchantManager().removeDisabled(enchant);

        // The reported state comes from the registered enchantments, not the requested one:
        // Disabled only if no entry in Enchantment.values() equals the chosen enchantment.
        mathching = true;
        for (Enchantment ec : Enchantment.values()) {
            if (ec.getName() == null || enchant.getName() == null)
                continue;
            if (!ec.equals(enchant))
                continue;

            mathching = false;
        }

        CMILC.info(this, sender, "feedback",
            "[enchantName]",
            CMIEnchantment.getName(enchant),
            "[state]",
            (mathching ? LC.info_variables_Disabled : LC.info_variables_Enabled));

        // Saved after the feedback, so the new disabled set persists.
        plugin.getEnchantManager().updateConfig();

        return true;
    }
}
