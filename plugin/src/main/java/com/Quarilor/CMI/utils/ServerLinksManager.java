package com.Quarilor.CMI.utils;

import com.Quarilor.CMI.CMI;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.Colors.CMIChatColor;

import org.bukkit.Bukkit;
import org.bukkit.ServerLinks.ServerLink;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Keeps the server links players see in their pause menu (1.21 and newer) in
 * Saves/ServerLinks.yml as "display name;url" lines, and puts them back on start.
 */
public class ServerLinksManager {

    private static final String PATH = "Links";

    private static File getFile() {
        return new File(CMI.getInstance().getDataFolder(), "Saves" + File.separator + "ServerLinks.yml");
    }

    /**
     * Replaces the server's custom links with the saved ones. Without a saved file nothing
     * changes; on servers without links support this does nothing.
     */
    public static void load() {
        File file = getFile();
        if (!file.isFile())
            return;
        try {
            List<String> lines = YamlConfiguration.loadConfiguration(file).getStringList(PATH);
            for (ServerLink one : new ArrayList<>(Bukkit.getServerLinks().getLinks())) {
                Bukkit.getServerLinks().removeLink(one);
            }
            for (String one : lines) {
                String[] split = one.split(";", 2);
                if (split.length < 2)
                    continue;
                String uri = split[1];
                if (!uri.startsWith("http://") && !uri.startsWith("https://"))
                    uri = "http://" + uri;
                try {
                    Bukkit.getServerLinks().addLink(CMIChatColor.translate(split[0]), new URI(uri));
                } catch (Exception e) {
                    CMI.getInstance().consoleMessage("&cInvalid server link (" + one + ")");
                }
            }
        } catch (Throwable e) {
            // Servers before 1.21 have no links
        }
    }

    /**
     * Writes the server's current custom links to the file.
     */
    public static void save() {
        try {
            List<String> lines = new ArrayList<>();
            for (ServerLink one : Bukkit.getServerLinks().getLinks()) {
                lines.add(CMIChatColor.deColorize(one.getDisplayName()) + ";" + one.getUrl().toString());
            }
            File file = getFile();
            file.getParentFile().mkdirs();
            YamlConfiguration config = new YamlConfiguration();
            config.set(PATH, lines);
            config.save(file);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
