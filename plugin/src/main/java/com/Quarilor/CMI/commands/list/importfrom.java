/*
 * Handles the import command. Every argument is matched, ignoring case, against six data-type
 * keywords, and each match is switched on in one importSettings. The first argument then picks the
 * source. For "essentials" the settings go to EssentialsConverter.convert, and the command is
 * refused with the noInfo message when no keyword matched. For "hd" HDConverter.convert runs and
 * the keywords are ignored. getExtra registers the message keys and default texts that this
 * command and the converters report with.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.EssentialsConverter;
import com.Quarilor.CMI.utils.HDConverter;
import com.Quarilor.CMI.utils.importSettings;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;

public class importfrom implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("converted", "{gcp}Converted: {gcs}[done]{gcp}/{gcs}[total] {gcp}users");
        c.get("convertedWarps", "{gcp}Converted {gcs}[amount] {gcp}warps");
        c.get("noInfo", "{gcd}You forgot to provide information what you want to import exactly");
        c.get("savingInProgress",
            "{gcp}Data will be saved into data base in next couple minutes depending on how many entries we need to save");
        c.get("HDfile", "{gcd}Could not find HolographicDisplays plugin database file. Aborting.");
        c.get("HDexist", "{gcd}Hologram by {gcs}[name] {gcd}name already exists. Skipping.");
        c.get("HDfailed", "{gcd}Could not load hologram ({gcs}[name]{gcd})");
        c.get("HDimported", "{gcp}Imported {gcs}[amount] {gcp}holograms");
    }

    @Override
    @CAnnotation(
        info = "Import data from other plugins",
        args = "[essentials/hd] [home/warp/nick/logoutlocation/money/mail]",
        tab = {"essentials%%hd", "home%%warp%%nick%%logoutlocation%%money%%mail%%", "home%%", "warp%%", "nick%%", "logoutlocation%%",
            "money%%", "mail%%"},
        explanation = {},
        regVar = {1, 2, 3, 4, 5, 6, 7},
        consoleVar = {1, 2, 3, 4, 5, 6, 7})
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        importSettings s = new importSettings();

        // The whole args array is scanned, including args[0], so the source word itself never
        // matches a keyword. Order and duplicates do not matter, because a match only sets its
        // type to true.
        for (String one : args) {
            if (one.equalsIgnoreCase("home"))
                s.set(EssentialsConverter.importType.homes, true);
            if (one.equalsIgnoreCase("warp"))
                s.set(EssentialsConverter.importType.warps, true);
            if (one.equalsIgnoreCase("nick"))
                s.set(EssentialsConverter.importType.nickname, true);
            if (one.equalsIgnoreCase("logoutlocation"))
                s.set(EssentialsConverter.importType.logoutlocation, true);
            if (one.equalsIgnoreCase("money"))
                s.set(EssentialsConverter.importType.money, true);
            if (one.equalsIgnoreCase("mail"))
                s.set(EssentialsConverter.importType.mail, true);
        }

        // Any other first argument falls through the switch and still returns true, so no usage
        // message is shown.
        switch (args[0].toLowerCase()) {
        case "essentials":
            if (s.getMap().isEmpty()) {
                CMILC.info(this, sender, "noInfo");
                return true;
            }
            EssentialsConverter.convert(sender, s);

            break;
        case "hd":
            HDConverter.convert(sender);
            break;
        }

        return true;
    }
}
