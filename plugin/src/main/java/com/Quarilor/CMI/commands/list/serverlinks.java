/*
 * Lets a command sender view and rewrite the server links that clients show, on servers at version
 * 1.21 R1 or newer. The first argument naming an action picks it, defaulting to list. The list
 * action turns each link into a "name;url" string and opens an editable chat list over those
 * strings. On each update, the links are cleared, rebuilt from the strings, pushed to online
 * players and saved through ServerLinksManager.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.ServerLinksManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.Chat.ChatMessageListEdit;
import net.Quarilor.CMILib.Chat.ChatMessageListEdit.ChatEditType;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.ServerLinks.ServerLink;
import org.bukkit.command.CommandSender;

public class serverlinks implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
    }

    @Override
    @CAnnotation(info = "Set server links", explanation = "Separate display name and link with ;", regVar = 0, consoleVar = 0)
    public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {

        // Older versions get a notice and a null result rather than true.
        if (Version.isCurrentLower(Version.v1_21_R1)) {
            LC.info_versionNotSupported.sendMessage(sender);
            return null;
        }

        Action action = null;

        // Only the first argument that names an action counts, since action is no longer null
        // after a match.
        for (String one : args) {
            if (action == null)
                action = Action.getByName(one);
        }

        if (action == null)
            action = Action.list;

        switch (action) {
        case list:
            // Each entry is edited as "display name;url"
            List<String> copy = new ArrayList<>();
            for (ServerLink one : Bukkit.getServerLinks().getLinks()) {
                copy.add(one.getDisplayName() + ";" + one.getUrl().toString());
            }

            LC.info_Spliter.sendMessage(sender);

            new ChatMessageListEdit(sender, copy, ChatEditType.String) {

                @Override
                public void onUpdate() {
                    // Removal walks a snapshot of the links, so the collection being changed is
                    // not the one being iterated.
                    List<ServerLink> existing = new ArrayList<>(Bukkit.getServerLinks().getLinks());
                    existing.forEach(f -> {
                        Bukkit.getServerLinks().removeLink(f);
                    });

                    // The rebuild reads back the same copy list handed to the editor. The split
                    // limit of 2 keeps any later ";" inside the URL, and entries with no ";" are
                    // dropped.
                    copy.forEach(f -> {
                        String[] vls = f.split(";", 2);
                        if (vls.length < 2)
                            return;

                        try {
                            String uri = vls[1];

                            if (!uri.startsWith("http://") && !uri.startsWith("https://"))
                                uri = "http://" + uri;

                            Bukkit.getServerLinks().addLink(CMIChatColor.translate(vls[0]), new URI(uri));

                        } catch (URISyntaxException e) {
                            // A malformed URI drops only that entry; the remaining entries are
                            // still added.
                            sender.sendMessage(CMIChatColor.translate("&cInvalid link, entry skipped: &f" + f));
                            e.printStackTrace();
                        }
                    });

                    Bukkit.getOnlinePlayers().forEach(f -> {
                        f.sendLinks(Bukkit.getServerLinks());
                    });

                    ServerLinksManager.save();
                }

            }.print();
            break;
        default:
            break;
        }

        return true;
    }

    private enum Action {
        add, list, remove;

        /**
         * Matches case-insensitively, so "LIST" gives list; returns null when nothing matches.
         */
        public static Action getByName(String name) {
            for (Action one : Action.values()) {
                if (one.name().equalsIgnoreCase(name))
                    return one;
            }
            return null;
        }
    }

}
