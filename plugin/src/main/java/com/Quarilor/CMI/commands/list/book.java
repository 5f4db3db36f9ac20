/*
 * Implements a command that edits the written book in the target player's main hand: setting its
 * author, setting its title, or unlocking it back into a writable book. perform first parses the
 * arguments into an action and a text, then checks the held item and applies the change. On
 * servers up to the v1_20_R3 check the edited meta is written back once at the end, while from
 * v1_20_R4 each branch writes its own meta onto the item.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;
import com.Quarilor.CMI.utils.DateFormat;

import java.util.List;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.NBT.CMINBT;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

public class book implements Cmd {

    /**
     * None marks that no action keyword has been seen yet.
     */
    private enum Action {
        Author, Title, Unlock, None;
    }

    @Override
    public void getExtra(ConfigReader c) {
        c.get("noitem", "{gcw}Not holding any item in hand.");
        c.get("notBook", "{gcw}Item is not written book.");
        c.get("wrongValue", "{gcw}Item is not closed written book.");
        c.get("inccorectAction", "{gcp}Incorrect action name.");
        c.get("authorChanged", "{gcp}Author changed to: {gcs}[author]");
        c.get("titleChanged", "{gcp}Title changed to: {gcs}[title]");
        c.get("unlocked", "{gcp}Book was unlocked");
    }

    @Override
    @CAnnotation(info = "Book editing", args = "[Author/Title/Unlock] [value]", tab = "Author%%Title%%Unlock", consoleVar = 666, others = false, regVar = -100)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        Action action = Action.None;
        String text = "";
        // Only the first argument matching an action keyword, case-insensitively, picks the
        // action; the other arguments are joined into text with spaces, so "Title My Book" gives
        // action Title and text "My Book".
        for (String one : args) {
            if (!text.isEmpty())
                text += " ";

            if (action == Action.None) {
                if (one.equalsIgnoreCase("Author")) {
                    action = Action.Author;
                    continue;
                } else if (one.equalsIgnoreCase("Title")) {
                    action = Action.Title;
                    continue;
                } else if (one.equalsIgnoreCase("Unlock")) {
                    action = Action.Unlock;
                    continue;
                }
            }
            text += one;
        }

        // The target is resolved before the action check, so a missing target ends the command
        // first.
        Player player = plugin.getTarget(sender, null, this);
        if (player == null)
            return null;

        ItemStack mainInHand = CMIItemStack.getItemInMainHand(player);

        if (action == Action.None) {
            CMILC.info(this, sender, "inccorectAction");
            return null;
        }

        if (mainInHand == null || mainInHand.getType() == Material.AIR) {
            CMILC.info(this, sender, "noitem");
            return null;
        }

        if (mainInHand.getType() != Material.WRITTEN_BOOK) {
            CMILC.info(this, sender, "notBook");
            return null;
        }

        BookMeta meta = (BookMeta) mainInHand.getItemMeta();

        switch (action) {
        case Author:
            meta.setAuthor(CMIChatColor.translate(text));

            if (Version.isCurrentEqualOrHigher(Version.v1_20_R4)) {
                mainInHand.setItemMeta(meta);
            }

            CMILC.info(this, sender, "authorChanged", "[author]", meta.getAuthor());
            break;
        case Title:
            // Titles longer than 32 characters are cut to their first 31 plus a tilde, giving 32
            // characters.
            if (text.length() > 32) {
                text = text.substring(0, 31) + "~";
            }
            meta.setTitle(CMIChatColor.translate(text));
            if (Version.isCurrentEqualOrHigher(Version.v1_20_R4)) {
                mainInHand.setItemMeta(meta);
            }
            CMILC.info(this, sender, "titleChanged", "[title]", meta.getTitle());
            break;
        case Unlock:
            CMILC.info(this, sender, "unlocked");
            // On older servers the resolved NBT tag is set to 0, and the stack returned by setInt
            // becomes the hand item.
            if (Version.isCurrentEqualOrLower(Version.v1_20_R3))
                mainInHand = (ItemStack) new CMINBT(mainInHand).setInt("resolved", 0);
            List<String> lore = meta.getLore();
            if (lore != null) {
                // Iterates backwards so removing a line does not shift lines not yet checked; a
                // line is removed when its distance to today's localized book date line is at most
                // 5.
                for (int i = lore.size() - 1; i >= 0; i--) {

                    String line = lore.get(i);

                    if (CommandsHandler.distance(CMILC.info_bookDate.getLocale("[date]", DateFormat.MiliToDate(System.currentTimeMillis())), line) <= 5) {
                        lore.remove(i);
                    }

                }
                meta.setLore(lore);
            }
            // Changing the type to a writable book is what turns the closed book back into an
            // editable one.
            mainInHand.setType(CMIMaterial.WRITABLE_BOOK.getMaterial());

            // From v1_20_R4 the meta is read again for the new item type, and the pages are copied
            // into it from the old meta.
            if (Version.isCurrentEqualOrHigher(Version.v1_20_R4)) {
                BookMeta newMeta = (BookMeta) mainInHand.getItemMeta();
                newMeta.setPages(meta.getPages());
                mainInHand.setItemMeta(newMeta);
            }
            break;
        case None:
            CMILC.info(this, sender, "inccorectId");
        }
        // On older servers the edited meta is applied here for every action.
        if (Version.isCurrentEqualOrLower(Version.v1_20_R3)) {
            mainInHand.setItemMeta(meta);
        }
        // The hand item is replaced and the inventory resent so the client sees the change.
        CMIItemStack.setItemInMainHand(player, mainInHand);
        player.updateInventory();
        return true;
    }

}
