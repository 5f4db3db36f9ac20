package com.Quarilor.CMI.Modules.TabList;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The player list (tab list): header and footer from Settings/TabList.yml and each player's
 * display name as list name.
 */
public class TabListManager {

    private static final String fileName = "TabList.yml";

    private final CMI plugin;
    private boolean enabled = true;
    private boolean updatesOnNickChange = true;
    private List<String> header = new ArrayList<>();
    private List<String> footer = new ArrayList<>();

    public TabListManager(CMI plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    /**
     * Reads the settings and shows the list anew.
     */
    public void loadConfig() {
        ConfigReader c = new ConfigReader(plugin, "Settings" + File.separator + fileName);
        c.addComment("Enabled", "When enabled the header and footer below are shown and players are listed by display name");
        enabled = c.get("Enabled", true);
        c.addComment("UpdatesOnNickChange", "Update the list when a player changes nickname");
        updatesOnNickChange = c.get("UpdatesOnNickChange", true);
        c.addComment("Header", "Lines above the player list, placeholders can be used");
        header = c.get("Header", Arrays.asList("&7Welcome &e%cmi_user_displayname%"));
        footer = c.get("Footer", Arrays.asList("&7Online: &e%cmi_server_online%&7/&e%cmi_server_max%"));
        c.save();
        updateTabList(1);
    }

    public boolean isUpdatesOnNickChange() {
        return updatesOnNickChange;
    }

    private String lines(List<String> lines, Player player) {
        List<String> filled = plugin.getPlaceholderAPIManager().updatePlaceHolders(player, lines);
        return CMIChatColor.translate(String.join("\n", filled));
    }

    /**
     * Updates every online player's list name, header and footer after the given ticks.
     */
    public void updateTabList(int delay) {
        if (!enabled)
            return;
        CMIScheduler.runTaskLater(plugin, this::updateTabList, Math.max(1, delay));
    }

    /**
     * Updates every online player's list name, header and footer now.
     */
    public void updateTabList() {
        for (Player one : Bukkit.getOnlinePlayers())
            updateTabList(one);
    }

    /**
     * Updates the player's list name, header and footer now.
     */
    public void updateTabList(Player player) {
        if (!enabled || player == null)
            return;
        CMIUser user = plugin.getPlayerManager().getUser(player);
        if (user != null)
            player.setPlayerListName(CMIChatColor.translate(user.getDisplayName()));
        player.setPlayerListHeaderFooter(lines(header, player), lines(footer, player));
    }
}
