/*
 * Holds the nickname rules read from Settings/NickNames.yml when the manager is made, with getters
 * for them. It also looks up nicknames among known users: who already uses a name, and completions
 * among the online players a player can see.
 */
package com.Quarilor.CMI.Modules.NickName;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

/**
 * Rules for nicknames, from Settings/NickNames.yml: forbidden names, length limits, the pattern
 * a nickname must match and whether real player names may be taken.
 */
public class NickNameManager {

    private static final String fileName = "NickNames.yml";

    private final CMI plugin;
    private List<String> blackList = new ArrayList<>();
    private int lengthMax = 16;
    private int lengthMin = 3;
    private boolean preventRealNames = true;
    /**
     * Stays empty only until loadConfig, which puts in the file's pattern or the [a-z0-9_]+
     * default.
     */
    private String validRegex = "";

    public NickNameManager(CMI plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    /**
     * Each value falls back to the default given beside its key; save then writes the file back
     * with the comments.
     */
    private void loadConfig() {
        ConfigReader c = new ConfigReader(plugin, "Settings" + File.separator + fileName);
        c.addComment("BlackList", "Nicknames nobody can take (checked without colours, in lower case)");
        // Rebuilt on each load and stored in lower case, so a name must be lower-cased before it
        // is matched against the list.
        blackList = new ArrayList<>();
        for (String one : c.get("BlackList", Arrays.asList("admin", "owner", "console", "server")))
            blackList.add(one.toLowerCase());
        c.addComment("Length.Max", "Longest and shortest nickname, colours not counted");
        lengthMax = c.get("Length.Max", 16);
        lengthMin = c.get("Length.Min", 3);
        c.addComment("PreventRealNames", "When enabled nobody can take the real name of another known player");
        preventRealNames = c.get("PreventRealNames", true);
        c.addComment("ValidRegex", "Pattern a nickname (without colours, in lower case) has to match, empty for any");
        validRegex = c.get("ValidRegex", "[a-z0-9_]+");
        c.save();
    }

    public List<String> getNickNameBlackList() {
        return blackList;
    }

    public int getNickNameLengthMax() {
        return lengthMax;
    }

    public int getNickNameLengthMin() {
        return lengthMin;
    }

    public boolean getPreventRealNames() {
        return preventRealNames;
    }

    public String getValidNickNameRegex() {
        return validRegex;
    }

    /**
     * The player whose nickname (without colours) is this name, any case; null when none.
     */
    public UUID whoUsesName(String name) {
        if (name == null)
            return null;
        String clean = CMIChatColor.stripColor(name);
        // Scans every user the player manager holds and returns the first match, so when two users
        // share a nickname the answer follows that map's order.
        for (CMIUser one : plugin.getPlayerManager().getAllUsers().values()) {
            String nick = one.getNickName();
            // Colours are stripped from both sides and case is ignored, so Bob matches bOB.
            if (nick != null && CMIChatColor.stripColor(nick).equalsIgnoreCase(clean))
                return one.getUniqueId();
        }
        return null;
    }

    /**
     * The nick names (colours stripped) of the online players the player can see that start with
     * the text, case ignored.
     */
    public List<String> getNickNamesStartingWith(Player player, String start) {
        List<String> list = new java.util.ArrayList<String>();
        // A null start matches every nickname.
        String lower = start == null ? "" : start.toLowerCase();
        for (Player one : org.bukkit.Bukkit.getOnlinePlayers()) {
            // With no player, every online player counts; otherwise players hidden from that
            // player are skipped.
            if (player != null && !player.canSee(one))
                continue;
            CMIUser user = plugin.getPlayerManager().getUser(one);
            if (user == null || user.getNickName() == null)
                continue;
            // The nickname is translated and then stripped, so the listed names carry no colour
            // codes.
            String nick = CMIChatColor.stripColor(CMIChatColor.translate(user.getNickName()));
            if (nick.toLowerCase().startsWith(lower))
                list.add(nick);
        }
        return list;
    }
}
