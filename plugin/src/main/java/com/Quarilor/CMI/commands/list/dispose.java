/*
 * Opens a disposal inventory for the sender or a named player, sized from the configured number of
 * rows. Its click handler refuses items that the configuration protects and tells the sender why.
 * Those are items with custom model data, items carrying attached NBT commands, and items whose
 * material is on the dispose list.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.CustomNBT.CustomNBTManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.Util;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.NBT.CMINBT;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class dispose implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
        config.get("title", "{gcw}Place all items you don't need");
        config.get("cant", "{gcw}You can't dispose this item");
    }

    @Override
    @CAnnotation(info = "Dispose of unneeded items", args = "(playerName)", tab = { "playerName" }, regVar = { 0, 1 }, consoleVar = 1, customAlias = "trash", alias = true, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        String playerName = null;

        // The last argument becomes the player name; with none it stays null and the choice of
        // target is left to getTarget.
        for (String one : args) {
            playerName = one;
        }

        Player player = plugin.getTarget(sender, playerName, this);
        if (player == null || !player.isOnline())
            return null;

        String title = CMILC.getIM(this, "title");

        // Titles over 32 characters are cut to their first 31 plus "~", so a 40-character title
        // ends up exactly 32 long.
        if (title.length() > 32) {
            title = title.substring(0, 31) + "~";
        }

        CMIGui gui = new CMIGui(player) {

            @Override
            public boolean click(int slot, GUIManager.GUIClickType type, ItemStack iStack) {
                // Clicks on an empty slot are allowed.
                if (iStack == null)
                    return true;
                // Each of the three checks applies only when its config option forbids disposal.
                // Returning false blocks the click and the sender gets the "cant" message.
                if ((!plugin.getConfigManager().DisposeCustomModelData && Util.getCustomModelData(iStack) != null) ||
                    (!plugin.getConfigManager().DisposeAttachedCommands && new CMINBT(iStack).getList(CustomNBTManager.CustomNBTType.NBTCommands.name()) != null) ||
                    (!plugin.getConfigManager().DisposeMaterials.isEmpty() && plugin.getConfigManager().DisposeMaterials.contains(CMIMaterial.get(iStack)))) {
                    CMILC.info(dispose.class.getSimpleName(), sender, "cant");
                    return false;
                }
                return true;
            }
        };
        // Rows times nine slots, so DisposeUILines = 3 gives a 27-slot inventory.
        gui.setInvSize(plugin.getConfigManager().DisposeUILines * 9);
        gui.setTitle(title);
        gui.setAllowShift(true);
        // Any Throwable from these two setters is swallowed so the menu still opens, with
        // shift-clicking already allowed.
        try {
            gui.setAllowMoveAll(true);
            gui.setAllowPickUpAll(true);
        } catch (Throwable e) {
        }
        gui.open();

        return true;
    }
}
