package com.Quarilor.CMI.Modules.Placeholders;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The plug-in's own placeholders (%cmi_user_…% about a player, %cmi_server_…% about the server).
 * updatePlaceHolders fills in the ones it knows and leaves any other placeholder as written.
 */
public class Placeholder {

    /** Shown by %cmi_user_afk_symbol% in front of players who are away. */
    private static final String AFK_SYMBOL = "&7[AFK]&r ";
    /** How often a player's typed arguments may have placeholders filled in. */
    private static final long ARGUMENT_COOLDOWN = 1000L;

    private static final Pattern PATTERN = Pattern.compile("%([^%\\s]+)%");
    private static final Pattern MVDW_PATTERN = Pattern.compile("\\{([^{}\\s]+)\\}");

    /**
     * Where a placeholder's value comes from.
     */
    public enum CMIPlaceholderType {
        CMI, PlaceholderAPI, MVdWPlaceholderAPI;
    }

    /**
     * The placeholders of this plug-in, with what each shows.
     */
    public enum CMIPlaceHolders {
        cmi_user_name("Player's name", (p, u) -> u != null ? u.getName() : p != null ? p.getName() : null),
        cmi_user_displayname("Player's display name (nickname when set)", (p, u) -> u != null ? u.getDisplayName() : p != null ? p.getDisplayName() : null),
        cmi_user_nickname("Player's nickname, empty without one", (p, u) -> u == null ? null : u.getNickName() == null ? "" : u.getNickName()),
        cmi_user_uuid("Player's UUID", (p, u) -> u != null ? u.getUniqueId().toString() : p != null ? p.getUniqueId().toString() : null),
        cmi_user_world("World the player is in", (p, u) -> p == null || p.getWorld() == null ? null : p.getWorld().getName()),
        cmi_user_x("Player's block X", (p, u) -> p == null ? null : String.valueOf(p.getLocation().getBlockX())),
        cmi_user_y("Player's block Y", (p, u) -> p == null ? null : String.valueOf(p.getLocation().getBlockY())),
        cmi_user_z("Player's block Z", (p, u) -> p == null ? null : String.valueOf(p.getLocation().getBlockZ())),
        cmi_user_gamemode("Player's game mode", (p, u) -> p == null ? null : p.getGameMode().name().toLowerCase()),
        cmi_user_health("Player's health", (p, u) -> p == null ? null : String.valueOf((int) Math.ceil(p.getHealth()))),
        cmi_user_food("Player's food level", (p, u) -> p == null ? null : String.valueOf(p.getFoodLevel())),
        cmi_user_level("Player's experience level", (p, u) -> p == null ? null : String.valueOf(p.getLevel())),
        cmi_user_ping("Player's ping in ms", (p, u) -> p == null ? null : String.valueOf(CMI.getInstance().getReflectionManager().getPing(p))),
        cmi_user_afk("Whether the player is away", (p, u) -> u == null ? null : String.valueOf(u.isAfk())),
        cmi_user_afk_symbol("Away mark, empty while the player is active", (p, u) -> u == null ? null : u.isAfk() ? AFK_SYMBOL : ""),
        cmi_user_vanished("Whether the player is vanished", (p, u) -> u == null ? null : String.valueOf(u.isVanished())),
        cmi_user_god("Whether the player is in god mode", (p, u) -> u == null ? null : String.valueOf(u.isGod())),
        cmi_user_muted("Whether the player is muted", (p, u) -> u == null ? null : String.valueOf(u.isMuted())),
        cmi_user_jailed("Whether the player is jailed", (p, u) -> u == null ? null : String.valueOf(u.isJailed())),
        cmi_user_group("Player's permission group", (p, u) -> u == null ? null : u.getGroupName()),
        cmi_user_playtime("Player's total play time", (p, u) -> u == null ? null : CMITimeManager.to24hourShort(u.getTotalPlayTime(true))),
        cmi_user_warning_points("Points of the player's warnings in force", (p, u) -> u == null ? null : String.valueOf(u.getWarningPoints())),
        cmi_server_online("Players online", (p, u) -> String.valueOf(Bukkit.getOnlinePlayers().size())),
        cmi_server_max("Player slots", (p, u) -> String.valueOf(Bukkit.getMaxPlayers())),
        cmi_server_tps("Ticks per second", (p, u) -> String.valueOf(((int) (CMI.getInstance().getLagMeter().getTPS() * 100)) / 100D));

        private final String description;
        private final BiFunction<Player, CMIUser, String> value;

        CMIPlaceHolders(String description, BiFunction<Player, CMIUser, String> value) {
            this.description = description;
            this.value = value;
        }

        /**
         * The placeholder as typed, e.g. %cmi_user_name%.
         */
        public String getFull() {
            return "%" + name() + "%";
        }

        public String getDescription() {
            return description;
        }

        /**
         * Hidden placeholders work but are not listed.
         */
        public boolean isHidden() {
            return false;
        }

        /**
         * Complex placeholders take extra values inside the name, so they can't be shown filled.
         */
        public boolean isComplex() {
            return false;
        }

        /**
         * The value for the player (or user when offline); null when it can't be known.
         */
        public String getValue(Player player, CMIUser user) {
            try {
                return value.apply(player, user);
            } catch (Throwable e) {
                return null;
            }
        }

        /**
         * The number of listed placeholders.
         */
        public static int getCount() {
            int count = 0;
            for (CMIPlaceHolders one : values()) {
                if (!one.isHidden())
                    count++;
            }
            return count;
        }

        public static CMIPlaceHolders getByName(String name) {
            for (CMIPlaceHolders one : values()) {
                if (one.name().equalsIgnoreCase(name))
                    return one;
            }
            return null;
        }
    }

    private final CMI plugin;
    private final Map<UUID, Long> lastArgumentUpdate = new ConcurrentHashMap<>();

    public Placeholder(CMI plugin) {
        this.plugin = plugin;
    }

    /**
     * Whether the text holds something written like a placeholder (%name% or {name}).
     */
    public boolean containsPlaceHolder(String text) {
        if (text == null)
            return false;
        return PATTERN.matcher(text).find() || MVDW_PATTERN.matcher(text).find();
    }

    /**
     * Fills in placeholders a player typed into command arguments, at most once a second per
     * player; within that time the text stays as typed.
     */
    public String coolDownPlaceHolders(String text, Player player) {
        if (player == null)
            return text;
        long now = System.currentTimeMillis();
        Long last = lastArgumentUpdate.get(player.getUniqueId());
        if (last != null && last + ARGUMENT_COOLDOWN > now)
            return text;
        lastArgumentUpdate.put(player.getUniqueId(), now);
        return updatePlaceHolders(player, text);
    }

    /**
     * The text with this plug-in's placeholders filled in for the player; unknown ones stay.
     */
    public String updatePlaceHolders(Player player, String text) {
        if (text == null || !text.contains("%"))
            return text;
        CMIUser user = player == null ? null : plugin.getPlayerManager().getUser(player);
        return replace(player, user, text);
    }

    public List<String> updatePlaceHolders(Player player, List<String> lines) {
        if (lines == null)
            return null;
        List<String> result = new ArrayList<>();
        for (String one : lines)
            result.add(updatePlaceHolders(player, one));
        return result;
    }

    private static String replace(Player player, CMIUser user, String text) {
        Matcher matcher = PATTERN.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            CMIPlaceHolders ph = CMIPlaceHolders.getByName(matcher.group(1));
            String value = ph == null ? null : ph.getValue(player, user);
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Which source fills the placeholder: CMI for this plug-in's own, null when unknown.
     */
    public CMIPlaceholderType getPlaceHolderType(Player player, String placeholder) {
        if (placeholder == null)
            return null;
        Matcher matcher = PATTERN.matcher(placeholder);
        if (matcher.find() && CMIPlaceHolders.getByName(matcher.group(1)) != null)
            return CMIPlaceholderType.CMI;
        return null;
    }

    /**
     * Fills in this plug-in's placeholders for the user with that UUID, online or not.
     */
    public String translateOwnPlaceHolder(UUID uuid, String text) {
        if (text == null)
            return null;
        CMIUser user = uuid == null ? null : plugin.getPlayerManager().getUser(uuid);
        Player player = user == null ? null : user.getPlayer(false);
        return replace(player, user, text);
    }
}
