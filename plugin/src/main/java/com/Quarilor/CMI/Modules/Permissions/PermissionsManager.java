package com.Quarilor.CMI.Modules.Permissions;

import com.Quarilor.CMI.CMI;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Checks the plug-in's permission nodes. Each CMIPerm constant names one node: "cmi." plus the
 * constant's name with "_" turned into ".", where $1, $2 … are filled from the extra arguments, so
 * command_$1_others with "feed" is cmi.command.feed.others. Results can be kept per player for a
 * given number of milliseconds, as busy callers (command lists, tab completion) ask for them.
 */
public class PermissionsManager {

    private final CMI plugin;

    /** Per player: node -> [result, time of the check, operator status then]. */
    private final Map<UUID, Map<String, long[]>> cache = new ConcurrentHashMap<>();
    /** Per player: prefix -> value range found under it. */
    private final Map<UUID, Map<String, PermissionInfo>> infoCache = new ConcurrentHashMap<>();

    public PermissionsManager(CMI plugin) {
        this.plugin = plugin;
    }

    public enum CMIPerm {
	actionbar_colors,
	anvil_colors,
	armorstand_hands,
	armorstand_offhand,
	bedhome,
	bossbar_colors,
	bossbar_hpbar,
	command,
	command_$1,
	command_$1_others,
	command_$1_others_$2,
	command_afkcheck_admin,
	command_armorstand_$1,
	command_armorstand_admin,
	command_armorstand_movebypass,
	command_armorstand_scalemax_$1,
	command_armorstand_scalemin_$1,
	command_attachcommand_cc,
	command_attachcommand_silent,
	command_ban_bypass,
	command_banip_bypass,
	command_bossbarmsg_admin,
	command_broadcast_clean,
	command_broadcast_colors,
	command_charges_edit,
	command_chat_create,
	command_chat_create_locked,
	command_chat_create_persistent,
	command_chat_create_private,
	command_chat_force,
	command_chat_invite,
	command_chat_joinbypass,
	command_chat_kick,
	command_chat_leave_locked,
	command_chat_list,
	command_chat_listrooms,
	command_chat_see,
	command_chat_seebypass,
	command_checkaccount_showip,
	command_checkban_modify,
	command_checkban_seereason,
	command_cheque_admin,
	command_clearchat_bypass,
	command_ctext_$1,
	command_cuff_bypass,
	command_dialog_disabled,
	command_donate_accept,
	command_donate_bypass,
	command_donate_send,
	command_enchant_bypassinvalid,
	command_enchant_bypasslimit,
	command_feed_all,
	command_fixchunk_speed,
	command_flightcharge_admin,
	command_flyspeed_$1,
	command_giftpet_bypass,
	command_give_max_$1,
	command_glow_color_$1,
	command_gm_$1,
	command_head_othersource,
	command_heal_all,
	command_helpop_inform,
	command_home_bypassprivate,
	command_homes_range,
	command_ignore_bypass,
	command_info_back,
	command_info_bed,
	command_info_deathlocation,
	command_info_ip,
	command_info_pos,
	command_invcheck_edit,
	command_itemlore_modification,
	command_jail_bypass,
	command_jail_maxtime_$1,
	command_jump_$1,
	command_kick_bypass,
	command_kill_byforce,
	command_lfix_admin,
	command_list_admin,
	command_list_group_$1,
	command_list_hidden,
	command_list_staff,
	command_maintenance_bypass,
	command_money_admin,
	command_money_betweenworldgroups,
	command_more_oversize,
	command_msg_$1_send,
	command_msg_togglebypass,
	command_msg_vanish,
	command_mute_bypass,
	command_mute_max_$1,
	command_near_hide,
	command_near_max_$1,
	command_nick_bypass_length,
	command_nick_bypassblacklist,
	command_nick_bypassinuse,
	command_nick_bypassrealname,
	command_nick_different,
	command_note_add,
	command_note_remove,
	command_options_$1,
	command_point_$1,
	command_portal_$1,
	command_pweather_$1,
	command_recipe_custom,
	command_releasepet_bypass,
	command_removewarp_bypass,
	command_repair_$1,
	command_repair_bypass,
	command_repair_repairshare_bypass,
	command_ride_$1,
	command_scan_speed,
	command_sell_$1,
	command_sendall_bypass,
	command_sethome_bypass,
	command_sethome_bypasslimit,
	command_sethome_customloc,
	command_sethome_iconpickeroncreation,
	command_sethome_overwrite,
	command_shoot_$1,
	command_silence_bypass,
	command_silent,
	command_sit_location,
	command_sit_persistent,
	command_sit_stairs,
	command_skin_perm_$1,
	command_spawner_$1,
	command_sudo_bypass,
	command_tempban_bypass,
	command_tempban_max_$1,
	command_tempban_max_unlimited,
	command_tfly_admin,
	command_tfly_maxtime_$1,
	command_time_edit,
	command_tpa_max_$1,
	command_tpahere_max_$1,
	command_tptoggle_bypass,
	command_walkspeed_$1,
	command_warp_redefine,
	command_warp_showlist,
	command_weather_$1,
	command_weather_$1_$2,
	command_world_$1,
	customalias_$1,
	dynmap_hidden,
	enchantments_$1,
	enchantments_$1_$2,
	hologram_$1,
	interactivesign_$1,
	inventoryhat_bypass,
	kit_$1,
	kit_bypass_exp,
	kit_bypass_money,
	kit_bypass_onetimeuse,
	kit_bypass_time,
	kit_bypass_usetime,
	messages_disablelogin,
	messages_disablequit,
	minecart_change_$1,
	permisiononerror,
	randomteleport_$1,
	randomteleport_cooldownbypass,
	seevanished,
	spawners_charge_bypass,
	tag_color,
	teleport_currentlocation,
	title_colors,
	vanishlevel_$1;

        /**
         * The node with $1, $2 … replaced by the extras in order; a placeholder without an extra
         * becomes empty, so command_walkspeed_$1 with no extra gives "cmi.command.walkspeed.".
         */
        public String getPermission(String... extra) {
            String node = "cmi." + name().replace("_", ".");
            int i = 1;
            while (node.contains("$" + i)) {
                String value = extra != null && extra.length >= i && extra[i - 1] != null ? extra[i - 1] : "";
                node = node.replace("$" + i, value);
                i++;
            }
            return node;
        }

        /**
         * Whether checkperm lists the node; every node of the plug-in is listed.
         */
        public boolean getShow() {
            return true;
        }

        /**
         * The names checkperm shows for the $1, $2 … parts of the node: [amount] after a limit
         * word (max, maxtime, scalemax, scalemin, vanishlevel), else [name].
         */
        public String[] getWars() {
            String[] words = name().split("_");
            java.util.List<String> vars = new java.util.ArrayList<String>();
            for (int i = 0; i < words.length; i++) {
                if (!words[i].startsWith("$"))
                    continue;
                String before = i > 0 ? words[i - 1] : "";
                vars.add(before.startsWith("max") || before.startsWith("scale") || before.equals("vanishlevel") ? "[amount]" : "[name]");
            }
            return vars.toArray(new String[0]);
        }

        /**
         * The node as checkperm shows it: each $N part as its name from getWars in the checkperm
         * variable colour, the rest in the permission colour.
         */
        public String getPermissionForShow() {
            String[] vars = getWars();
            if (vars.length == 0)
                return getPermission();
            String permColor = com.Quarilor.CMI.Locale.CMILC.getIM("checkperm", "permissionColor");
            String varColor = com.Quarilor.CMI.Locale.CMILC.getIM("checkperm", "variableColor");
            String[] extra = new String[vars.length];
            for (int i = 0; i < vars.length; i++)
                extra[i] = varColor + vars[i] + permColor;
            return getPermission(extra);
        }

        /**
         * What the node is for, in words: the parts of the node, placeholders by their names.
         */
        public String getDesc() {
            StringBuilder sb = new StringBuilder();
            int var = 0;
            String[] vars = getWars();
            for (String word : name().split("_")) {
                if (sb.length() > 0)
                    sb.append(' ');
                sb.append(word.startsWith("$") ? vars[var++] : word);
            }
            return sb.toString();
        }

        public boolean hasPermission(CommandSender sender) {
            return hasPermission(sender, false, false, 0L);
        }

        public boolean hasPermission(CommandSender sender, boolean inform) {
            return hasPermission(sender, inform, false, 0L);
        }

        /**
         * As hasPermission(sender, inform), reusing a result younger than delay milliseconds.
         */
        public boolean hasPermission(CommandSender sender, boolean inform, long delay) {
            return hasPermission(sender, inform, false, delay);
        }

        public boolean hasPermission(CommandSender sender, String... extra) {
            return hasPermission(sender, false, false, 0L, extra);
        }

        /** As hasPermission(sender, extra), reusing a player's result younger than delay milliseconds. */
        public boolean hasPermission(CommandSender sender, long delay, String... extra) {
            return hasPermission(sender, false, false, delay, extra);
        }

        public boolean hasPermission(CommandSender sender, boolean inform, String... extra) {
            return hasPermission(sender, inform, false, 0L, extra);
        }

        /**
         * The full check. With opPass an operator passes without looking at the node. A delay above
         * 0 reuses a player's earlier result for that many milliseconds. With inform the sender is
         * told when the node is missing.
         */
        public boolean hasPermission(CommandSender sender, boolean inform, boolean opPass, Long delay, String... extra) {
            if (sender == null)
                return false;
            if (opPass && sender.isOp())
                return true;
            String node = getPermission(extra);
            if (!(sender instanceof Player))
                return sender.hasPermission(node);
            boolean has = CMI.getInstance().getPermissionsManager().check((Player) sender, node, delay == null ? 0L : delay);
            if (!has && inform)
                CMI.getInstance().getPermissionsManager().informNoPermission(sender, node);
            return has;
        }

        /**
         * True only when the node is set on the player explicitly (not just granted by operator
         * status or a default) and set to true.
         */
        public boolean hasSetPermission(CommandSender sender, String... extra) {
            if (sender == null)
                return false;
            String node = getPermission(extra);
            return sender.isPermissionSet(node) && sender.hasPermission(node);
        }

        /**
         * The numeric values the player holds under this node, for example cmi.command.tpa.max.50.
         */
        public PermissionInfo getPermissionInfo(Player player, String... extra) {
            return CMI.getInstance().getPermissionsManager().getPermissionInfo(player, getPermission(extra));
        }
    }

    boolean check(Player player, String node, long delay) {
        if (delay <= 0)
            return player.hasPermission(node);
        Map<String, long[]> playerCache = cache.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>());
        long[] old = playerCache.get(node);
        long now = System.currentTimeMillis();
        long op = player.isOp() ? 1L : 0L;
        // a change of operator status makes a kept result stale at once
        if (old != null && old[1] + delay > now && old[2] == op)
            return old[0] == 1L;
        boolean has = player.hasPermission(node);
        playerCache.put(node, new long[] { has ? 1L : 0L, now, op });
        return has;
    }

    void informNoPermission(CommandSender sender, String node) {
        boolean showPerm = plugin.getConfigManager().isPermisionOnError() || CMIPerm.permisiononerror.hasPermission(sender, false, 5000L);
        RawMessage rm = new RawMessage();
        rm.addText(LC.info_NoPermission.getLocale()).addHover(showPerm ? "&2" + node : null);
        rm.show(sender);
    }

    /**
     * Forgets the kept results of one player, as when the player leaves.
     */
    public void removeCache(UUID uuid) {
        cache.remove(uuid);
        infoCache.remove(uuid);
    }

    /**
     * Collects the numbers after the given prefix among the nodes the player holds: with
     * cmi.command.mute.max.60 and cmi.command.mute.max.600 the range is 60 to 600. A node ending in
     * -1 (min -1) stands for no limit. Never null; both values stay null when nothing matches.
     */
    public PermissionInfo getPermissionInfo(Player player, String permission) {
        PermissionInfo info = new PermissionInfo(permission);
        if (player == null || permission == null)
            return info;
        String prefix = permission.toLowerCase();
        if (!prefix.endsWith("."))
            prefix += ".";
        for (PermissionAttachmentInfo one : player.getEffectivePermissions()) {
            if (!one.getValue())
                continue;
            String node = one.getPermission().toLowerCase();
            if (!node.startsWith(prefix))
                continue;
            try {
                info.addValue(Double.parseDouble(node.substring(prefix.length())));
            } catch (NumberFormatException e) {
            }
        }
        return info;
    }

    /**
     * The player's entry of exactly this node (granted or taken away) when something sets it,
     * else null; a node only granted by operator status or a default is not set.
     */
    public PermissionAttachmentInfo getSetPermission(Player player, String permission) {
        if (player == null || permission == null)
            return null;
        for (PermissionAttachmentInfo one : player.getEffectivePermissions()) {
            if (one.getPermission().equalsIgnoreCase(permission))
                return one;
        }
        return null;
    }

    public PermissionInfo getPermissionInfo(Player player, CMIPerm perm) {
        return getPermissionInfo(player, perm, 0L);
    }

    /**
     * As getPermissionInfo(player, perm.getPermission()), reusing a look-up younger than delay
     * milliseconds.
     */
    public PermissionInfo getPermissionInfo(Player player, CMIPerm perm, long delay) {
        String prefix = perm.getPermission();
        if (player == null || delay <= 0)
            return getPermissionInfo(player, prefix);
        Map<String, PermissionInfo> playerCache = infoCache.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>());
        PermissionInfo old = playerCache.get(prefix);
        if (old != null && !old.isOutdated(delay))
            return old;
        PermissionInfo info = getPermissionInfo(player, prefix);
        playerCache.put(prefix, info);
        return info;
    }

    /**
     * The player's main permission group, read from the group.NAME nodes a permission plug-in
     * gives; "default" when such a node is the only one, an empty text when there is none.
     */
    public String getMainGroup(Player player) {
        if (player == null)
            return "";
        String found = "";
        for (PermissionAttachmentInfo one : player.getEffectivePermissions()) {
            if (!one.getValue())
                continue;
            String node = one.getPermission();
            if (!node.toLowerCase().startsWith("group.") || node.length() <= 6)
                continue;
            String group = node.substring(6);
            if (found.isEmpty() || found.equalsIgnoreCase("default"))
                found = group;
        }
        return found;
    }
}
