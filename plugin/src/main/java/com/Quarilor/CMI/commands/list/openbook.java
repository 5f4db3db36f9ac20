/*
 * Opens a written-book view for a target player. The book comes from one of three sources, checked
 * in this order: a .txt file under the plugin's CustomText folder, a named custom text, or a
 * written book held in the target's main or off hand. Both custom-text paths are
 * permission-checked against the target rather than the sender. isWithin keeps file lookups
 * confined to the CustomText folder.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.CustomText.CText;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.io.File;
import java.nio.file.Path;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class openbook implements Cmd {

    @Override
    public void getExtra(ConfigReader l) {
    }

    @Override
    @CAnnotation(others = true, paccess = true, tab = { "ctext", "playerName" }, info = "Open book gui", args = "(cText) (playerName) (fileName.txt)", regVar = -66, consoleVar = { 2, 3, 4 })
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {

        String cText = null;
        String playerName = null;
        String file = null;

        // Any argument ending in ".txt" is the file; of the others, the first is the custom text
        // name and the second the player name.
        for (String arg : args) {
            if (arg.endsWith(".txt"))
                file = arg;
            else if (cText == null)
                cText = arg;
            else if (playerName == null)
                playerName = arg;
        }

        ItemStack book = null;

        Player player = plugin.getTarget(sender, playerName, this);
        if (player == null)
            return null;

        // The file path returns early, so a cText name given alongside a file is ignored.
        if (file != null) {

            File base = new File(plugin.getDataFolder(), "CustomText");
            File f = new File(plugin.getDataFolder(), "CustomText" + File.separator + file);
            // A name such as "../config.txt" normalizes to a path outside CustomText, so isWithin
            // rejects it before any read.
            if (!isWithin(base, f) || !f.exists())
                return false;
            CText ht = plugin.getCTextManager().getCTextFromFile(f);
            if (ht == null) {
                CMILC.info("editctext", sender, "noText", "[name]", file);
                return null;
            }

            if (ht.isRequirePermission() && !PermissionsManager.CMIPerm.command_ctext_$1.hasPermission(player, ht.getName())) {
                LC.info_NoPermission.sendMessage(sender);
                return null;
            }

            book = ht.convertToBook(player);
            plugin.getReflectionManager().openBook(book, player);
            return true;
        }

        if (cText == null) {
            // The main hand is tried first; the off hand is used only when the main hand holds no
            // written book.
            book = CMIItemStack.getItemInMainHand(player);
            if (book == null || !book.getType().equals(Material.WRITTEN_BOOK))
                book = CMIItemStack.getItemInOffHand(player);

            if (book == null || !book.getType().equals(Material.WRITTEN_BOOK))
                return false;
        } else {

            CText ht = plugin.getCTextManager().getCText(cText);
            if (ht == null) {
                CMILC.info("editctext", sender, "noText", "[name]", cText);
                return null;
            }
            // The permission is checked on the target player with the text's name as the variable,
            // not on the sender.
            if (ht.isRequirePermission() && !PermissionsManager.CMIPerm.command_ctext_$1.hasPermission(player, ht.getName())) {
                LC.info_NoPermission.sendMessage(sender);
                return null;
            }
            book = ht.convertToBook(player);
        }

        plugin.getReflectionManager().openBook(book, player);

        return true;
    }

    /**
     * Both paths are made absolute and normalized so ".." segments are resolved before comparing.
     * Path.startsWith compares whole name elements, so "CustomTextX" does not count as inside
     * "CustomText". Requiring inequality rejects the base folder itself.
     */
    private static boolean isWithin(File base, File f) {
        Path basePath = base.toPath().toAbsolutePath().normalize();
        Path filePath = f.toPath().toAbsolutePath().normalize();
        return filePath.startsWith(basePath) && !filePath.equals(basePath);
    }

}
