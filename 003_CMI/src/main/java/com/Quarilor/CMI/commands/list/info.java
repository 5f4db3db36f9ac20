/*
 * Builds a multi-line status card about one target player, covering identity, connection,
 * abilities, punishments, saved locations and counts of homes, mail and warnings. getExtra seeds
 * the default locale text. perform resolves the target and runs the UUID and IP lookups in an
 * asynchronous task. That task then schedules a second one via runTask, which reads player state
 * and walks the List template line by line. Each bracketed token is expanded twice: into a
 * clickable RawMessage shown to player senders, and into a plain StringBuilder sent once to
 * non-player senders.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;
import com.Quarilor.CMI.Containers.CMIBanEntry;
import com.Quarilor.CMI.Containers.CMIExperience;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.CommandAlias;
import com.Quarilor.CMI.Containers.CommandAliasType;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.ChatFormat.CMIChatRoom;
import com.Quarilor.CMI.Modules.GeoIP.IPLocation;
import com.Quarilor.CMI.Modules.Jail.CMIJailCell;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;
import com.Quarilor.CMI.utils.DateFormat;
import com.Quarilor.CMI.utils.UUIDFetcher;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.RawMessages.RawMessageCommand;
import net.Quarilor.CMILib.Time.CMITimeManager;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Holds one compiled placeholder pattern as its only field; all other state is local to a perform
 * call and the two tasks it schedules.
 */
public class info implements Cmd {

    /**
     * Registers each locale key with its default text through cfg.get, so perform can read them by
     * the same name through CMILC.getIM (single line) or getIML (list). The keys given lists here
     * are newNameHover, newIpHover, newGameModeHover, newBannedHover, newMutedHover,
     * newJailedHover, newAlertHover, newChatRoomHover and List. They must stay lists, because
     * perform iterates them entry by entry. Bracketed tokens in these defaults are the ones
     * perform substitutes; renaming one here without changing perform leaves it as literal text.
     */
    @Override
    public void getExtra(ConfigReader cfg) {
        cfg.get("feedback.uuid", "&eLeft click to paste uuid into chat box");
        cfg.get("feedback.ouuid", "&eShift + left click to paste online uuid into chat box");
        cfg.get("newName", "&6[playerName]");
        cfg.get("newBalance", "&7(&e[balance]&7) ");
        cfg.get("newDisplayName", "&7Display name: &r[playerDisplayName]");
        // Each entry is one hover line. perform blanks an entry whose data adds nothing and then
        // skips empty entries, so an absent nick or group removes its whole line.
        cfg.get("newNameHover", Arrays.asList("[playerDisplayName]", "[nick]", "[group]", "[title]", "[onlineoffline]", "[playtime]"));

        cfg.get("newIp", "&fIP ");
        // The [ip] and [country] tokens share one entry, so the country text, which starts with a
        // space, follows the address on the same hover line.
        cfg.get("newIpHover", Arrays.asList(
            "[ip][country]",
            "[ping]",
            "[firstLogin]"
            ));
        cfg.get("newNameHoverNick", "&7Nick: &f[nick]");
        cfg.get("newNameHoverGroup", "&7Group: &f[group]");
        cfg.get("newNameHoverTitle", "&7Prefix: &f[prefix] &7Suffix: &f[suffix]");
        cfg.get("newNameHoverIp", "&7Ip: &f[ip]");
        cfg.get("newNameHoverPing", "&7Ping: &f[ping]");
        cfg.get("newNameHoverCountry", " &7[country] &f(&2[countryCode]&f) [city]");

        cfg.get("newFirstLogin", "&7First login: &6[firstLogin]");
        cfg.get("newPlaytime", "&7PlayTime: &6[time]");
        cfg.get("newOnline", "[state] for: &6[logoff]");

        cfg.get("newOnlineStateOn", "&2Online");
        cfg.get("newOnlineStateOff", "&7Offline");
        cfg.get("newUUID", "&fUUID ");
        cfg.get("newUUIDHover", "&7UUID: &6[UUID]");
        cfg.get("newOUUIDHover", "&7OnlineUUID: &6[OUUID]");

        cfg.get("newTurnedOnColor", "&a");
        cfg.get("newTurnedOffColor", "&7");

        cfg.get("newOp", "OP ");
        cfg.get("newGod", "God ");

        cfg.get("newFly", "CanFly&6([flying]&6) ");
        cfg.get("newFlying", "Flying");
        cfg.get("newFlyHover", "&7Fly speed: &6[flyspeed]");
        cfg.get("newFlyTemp", "&7Temporary fly: &6[time]");
        cfg.get("newFlyCharge", "&7Flight charge: &6[charge]");
        cfg.get("newElytraFlyHover", "&7Flying with elytra");

        cfg.get("newGodHover", "&7TempGod for: &e[time]");
        cfg.get("newNoDamageHover", "&7No Damage Ticks for: &e[time]");
        cfg.get("newSneaking", "Sneaking");
        cfg.get("newSprint", "Sprinting");
        cfg.get("newWalkSpeed", "&7Walk speed: &6[walkspeed]");

        cfg.get("newGameMode", "&fMode: &6[gameMode] ");
        // perform recognises these entries only after stripping their spaces, so each entry must
        // consist of exactly one token; an entry with any other text matches no case and is kept
        // verbatim in the hover.
        cfg.get("newGameModeHover", Arrays.asList(
            "[sprint]",
            "[sneaking]",
            "[walkspeed]",
            "[hp]",
            "[air]",
            "[hunger]",
            "[saturation]",
            "[exp]"));
        cfg.get("newHp", "&7HP: &6[hp]&e/&6[maxhp]");
        cfg.get("newAir", "&7Air: &6[leftAir]&e/&6[totalAir]");
        // The maximum food value is a literal 20 in the text, not a token, so only [food] is
        // substituted.
        cfg.get("newHunger", "&7Hunger: &6[food]&e/&620");
        cfg.get("newSaturation", "&7Saturation +&6[saturation]&e");
        cfg.get("newExp", "&7Exp: &6[totalexp]&7exp -> &6[currentexp]&e/&6[needexp] &e(&6[level]&7lvl&e)");

        cfg.get("newPos", "&fPos ");
        cfg.get("newPosHover", "&6[world] (&e[x]&6:&e[y]&6:&e[z]&6)");
        cfg.get("newAfk", "AFK ");
        cfg.get("newAfkHover", "&6Afk for last: [time]");
        cfg.get("AfkInHover", "&6Afk in: [time]");
        cfg.get("newBed", "&fBed ");
        cfg.get("newBedHover", "&6[world] (&e[x]&6:&e[y]&6:&e[z]&6)");
        cfg.get("newDeath", "&fDeath ");
        cfg.get("newDeathHover", "&6[world] (&e[x]&6:&e[y]&6:&e[z]&6)");
        cfg.get("newBack", "&fBack ");
        cfg.get("newBackHover", "&6[world] (&e[x]&6:&e[y]&6:&e[z]&6)");
        cfg.get("newRespawn", "&fRespawn ");
        cfg.get("newRespawnHover", "&6[world] (&e[x]&6:&e[y]&6:&e[z]&6)");
        cfg.get("inv", "&fInv ");
        cfg.get("ender", "&fEnder ");
        // perform prefixes this with the on or off colour depending on whether the target can see
        // the sender.
        cfg.get("newSee", "◕‿◕ ");
        cfg.get("newSeeHover", "&6Can see you");
        cfg.get("newSeeHoverNot", "&2Can't see you");
        cfg.get("vanished", "(V) ");
        cfg.get("vanishedHover", "&6Vanished");
        cfg.get("newBanned", "Banned ");
        cfg.get("newBannedHover", Arrays.asList("&7Banned by: &e[name]", "&7Left: &e[left]", "&7For: &e[reason]"));
        cfg.get("newMuted", "Muted ");
        cfg.get("newMutedHover", Arrays.asList("&7Left: &e[left]", "&7For: &e[reason]"));
        cfg.get("newShadowMutedHover", "&4Shadow mute");
        cfg.get("newCuffed", "Cuffed ");
        cfg.get("newJailed", "Jailed ");

        cfg.get("newJailedHover", Arrays.asList("&7Jail: &e[jail]", "&7Cell: &e[id]", "&7Left: &e[time]", "&7Reason: &e[reason]"));
        cfg.get("newHomes", "&fHomes: &e[count] ");
        cfg.get("newMail", "&fMail: &e[count] ");
        cfg.get("newWarnings", "&fWarnings: &e[count] ");
        cfg.get("newAlert", "Alert ");
        cfg.get("newAlertHover", Arrays.asList("&7Left: &e[left]", "&7For: &e[reason]"));

        cfg.get("newChatRoom", "ChatRoom ");
        cfg.get("newChatRoomHover", Arrays.asList("&7ChatRoom: &e[name]", "&7Users in: &e[count]"));
        // Card layout, where each entry becomes one chat line. [enableColor] and [disableColor]
        // only insert the two state colours, acting as a legend, while every other token expands
        // into a section. Text before and between tokens is kept. Text after the last token of a
        // line is emitted only when that line had no section token, as in the header line.
        cfg.get("List", Arrays.asList(
            "&e------------- [enableColor]Enabled [disableColor]Disabled&e -------------",
            "&e| [name][balance][UUID][ip]",
            "&e| [OP][god][fly][gameMode][afk][see]",
            "&e| [banned][muted][cuffed][jailed][alert][chatroom]",
            "&e| [pos][bed][respawn][death][back][ender][inv]",
            "&e| [homes][mail][warnings]",
            "&e-----------------------------------------"));
    }

    /**
     * Finds bracketed placeholders; group 2 is the name between the brackets, which perform
     * lower-cases to pick a switch case. Names containing digits, spaces or underscores do not
     * match and stay literal text.
     */
    Pattern patern = Pattern.compile("(\\[)([a-zA-Z^s]+)(\\])");

    /**
     * Returns the configured colour prefix for an enabled state (newTurnedOnColor) or a disabled
     * state (newTurnedOffColor). Labels such as OP, God or Muted are always shown, and only this
     * colour tells whether they are active.
     */
    private static String getColor(boolean value) {
        return value ? CMILC.getIM(info.class, "newTurnedOnColor") : CMILC.getIM(info.class, "newTurnedOffColor");
    }

    /**
     * Command entry, registered under the whois alias with a single player name or UUID argument.
     * It returns false only when no target resolves. Otherwise it returns true at once, before any
     * output, because all the work runs in scheduled tasks. The first task is asynchronous and
     * does the UUID fetch, cache update and GeoIP lookup. It then schedules the second task, which
     * reads player state and builds both outputs.
     */
    @Override
    @CAnnotation(info = "&eShow players information", args = "[playerName/uuid]", tab = "playername", regVar = -66, consoleVar = -100, customAlias = "whois", others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        String arg = null;

        // The first argument, when given, is the name or UUID handed to getTarget; extra arguments
        // are ignored.
        if (args.length > 0) {
            arg = args[0];
        }

        Player player = plugin.getTarget(sender, arg, this);
        // A null target stops here, before anything is scheduled, so no partial card is ever sent.
        if (player == null)
            return false;

        CMIScheduler.runTaskAsynchronously(plugin, () -> {
            UUID ouuid = null;
            // In offline mode the server's UUIDs are not the account UUIDs, so the name is looked
            // up remotely. A successful fetch is stored in preFetchUUIDS under the player name. A
            // failed fetch falls back to that cache, and if neither has it, ouuid stays null and
            // the uuid section omits the online UUID. In online mode ouuid is always null.
            if (!Bukkit.getServer().getOnlineMode()) {
                ouuid = UUIDFetcher.getUUID(player.getName());
                if (ouuid == null) {
                    ouuid = CMI.getInstance().preFetchUUIDS().get(player.getName());
                } else {
                    CMI.getInstance().preFetchUUIDS().put(player.getName(), ouuid);
                }
            }
            // ouuid is reassigned above, so this effectively final copy is what the nested lambdas
            // capture; ifl and iplt below exist for the same reason.
            UUID ouuidToChange = ouuid;
            CMIUser user = CMIUser.getUser(player);

            // me is true when the sender inspects themselves, compared by name ignoring case. Many
            // sections accept me as an alternative to the permission for looking at other players.
            boolean me = user.getName().equalsIgnoreCase(sender.getName());
            String ip = null;
            IPLocation location = null;

            // The IP and its location are resolved only when they may be shown, that is with the
            // info.ip permission or for oneself. An online player's current socket address is
            // used; for an offline one the last recorded IP is used instead.
            if (PermissionsManager.CMIPerm.command_info_ip.hasPermission(sender) || me) {
                if (player.isOnline()) {
                    ip = player.getAddress().getAddress().getHostAddress();
                } else {
                    ip = user.getLastIp();
                }

                location = CMI.getInstance().getLookupService().getLocation(ip);
            }
            IPLocation ifl = location;
            // A null or empty IP is shown as '-' in the hover and in the click suggestion.
            String iplt = (ip != null && !ip.isEmpty()) ? ip : "-";

            // Second stage, scheduled with runTask rather than the asynchronous variant. It reads
            // the player's state and builds the card, using user, player, me and the first stage's
            // lookups.
            CMIScheduler.runTask(plugin, () -> {

                Location bedLoc = null;
                // Any Throwable while reading the bed spawn leaves bedLoc null, which makes the
                // bed section add nothing.
                try {
                    bedLoc = player.getBedSpawnLocation();
                } catch (Throwable ex) {
                }
                // May be null; the respawn section checks it together with its world before adding
                // anything.
                Location reSpawnLoc = plugin.getHomeManager().getReSpawnLocation(player);

                String uuid = player.getUniqueId().toString();
                // Reads the localized mode name from info.variables.<mode> in lower case, for
                // example SURVIVAL becomes info.variables.survival; a null game mode reads
                // info.variables.unknown.
                String gameMode = CMILib.getInstance().getLM().getMessage("info.variables." + (player.getGameMode() == null ? "Unknown" : player.getGameMode().name()).toLowerCase());

                // Truncates rather than rounds to two decimals: 17.456 times 100 is 1745.6, cast
                // to 1745, then divided to 17.45.
                double hp = (double) ((int) (player.getHealth() * 100.0)) / 100.0;
                double maxhp = player.getMaxHealth();
                float saturation = player.getSaturation();
                long totalExp = user.getTotalExp();
                int level = player.getLevel();
                // Experience still needed for the next level, shown as [needexp] in the exp hover
                // line.
                long nextExo = player.getExpToLevel();

                // Rescales fly speed so the default 0.1 reads as 1: 0.1 / 5 = 0.02, times 10000 =
                // 200, rounded and divided by 200 = 1.0, cast to 1. A speed of 1.0 gives 10, and
                // values between whole steps are truncated by the int cast.
                String flySpeed = String.valueOf((int) (Math.round((player.getFlySpeed() / 5f) * 10000.0F) / 200.0));

                // Same kind of rescale for walk speed: the default 0.2 times 1000 is 200, and 200
                // / 200 gives 1, while 1.0 gives 1000 / 200 = 5.
                String walkSpeed = String.valueOf((int) (Math.round(player.getWalkSpeed() * 1000.0F) / 200.0));

                // First-played time of the underlying player record, formatted as a date for the
                // IP hover's first-login line.
                String firstLogin = DateFormat.MiliToDate(user.getPlayer().getFirstPlayed());

                // Starts as "is online" and is narrowed below to "online and visible to a player
                // sender". It chooses between the live and the logout location, between Online and
                // Offline in the name hover, and which timestamp the online/offline duration is
                // measured from.
                boolean showLocation = player.isOnline();

                boolean senderSeesTarget = false;

                // Stays false for console senders and offline targets; it gates the chat vanished
                // tag and the time-until-AFK hover.
                if (user.isOnline() && sender instanceof Player)
                    senderSeesTarget = ((Player) sender).canSee(player);

                boolean targetSeesSender = false;

                // targetSeesSender only drives the see indicator. A player sender who cannot see
                // an online target gets the logout location and the Offline state, so a hidden
                // player is presented as offline.
                if (sender instanceof Player) {
                    targetSeesSender = player.canSee(((Player) sender));
                    if (showLocation)
                        showLocation = ((Player) sender).canSee(player);
                }

                // When the logout location is missing, the player's own getLocation is used; the
                // null check below still guards a null result.
                Location loc = showLocation ? player.getLocation() : user.getLogOutLocation();

                if (loc == null)
                    loc = player.getLocation();

                // Values used when no location is available at all: world Unknown at 0, 0, 0.
                String world = "Unknown";

                double x = 0.0D;
                double y = 0.0D;
                double z = 0.0D;

                if (loc != null) {
                    if (loc.getWorld() != null)
                        world = loc.getWorld().getName();
                    // Truncated toward zero to two decimals like health, for example -12.347
                    // becomes -1234 and then -12.34.
                    x = (double) ((int) (loc.getX() * 100.0)) / 100.0;
                    y = (double) ((int) (loc.getY() * 100.0)) / 100.0;
                    z = (double) ((int) (loc.getZ() * 100.0)) / 100.0;
                }

                // Duration after Online or Offline: time since the last login for a visible online
                // player, otherwise time since the last logoff, formatted by to24hourShort.
                String logoff = CMITimeManager.to24hourShort(System.currentTimeMillis() - (showLocation ? user.getLastLogin(true) : user.getLastLogoff(true)));

                // Main permission group; the name hover includes it only when it is neither null
                // nor empty.
                String group = CMI.getInstance().getPermissionsManager().getMainGroup(player);

                // Template lines come from the List key registered in getExtra, one RawMessage per
                // entry.
                List<String> list = CMILC.getIML(info.class.getSimpleName(), "List");

                // With tppos permission, location sections suggest a tppos command on click;
                // without it toTppos returns null and no suggestion is attached.
                boolean showTppos = PermissionsManager.CMIPerm.command_$1.hasPermission(sender, tppos.class.getSimpleName());

                // msg collects the plain-text version for non-player senders. It opens with a
                // newline and the splitter, sections start new lines with their own newlines, and
                // the closing splitter is added after the loop.
                StringBuilder msg = new StringBuilder();
                msg.append("\n");
                msg.append(LC.info_Spliter.getLocale());

                for (String one : list) {
                    // The matcher scans the untrimmed line while one is trimmed below; the two
                    // stay in step because tokens are consumed strictly left to right.
                    Matcher m = patern.matcher(one);
                    RawMessage rm = new RawMessage();

                    // Lines without any recognized placeholder are shown as plain text
                    boolean handled = false;
                    while (m.find()) {

                        // Text in front of the placeholder is added, then the processed part is cut off
                        String[] split = one.split("\\[" + m.group(2) + "\\]");
                        if (split.length > 0) {
                            String addMaterial = split[0];

                            if (!addMaterial.isEmpty())
                                rm.addText(addMaterial);
                            // The cut happens only when more text follows the token; the 2
                            // accounts for the two brackets around the name.
                            if (one.length() > (addMaterial.length() + 2 + m.group(2).length()))
                                one = one.substring(addMaterial.length() + 2 + m.group(2).length());
                        }

                        // A Throwable inside one token's expansion is printed, and the loop
                        // continues with the next token, so one failing section does not stop the
                        // rest of the card.
                        try {
                            switch (m.group(2).toLowerCase()) {
                            // The console text gets the name followed by every non-empty hover
                            // line on one line. The chat part shows the name with those lines as
                            // hover and, with checkaccount permission, a click command running
                            // checkaccount for this user.
                            case "name":

                                StringBuilder hovername = new StringBuilder();

                                msg.append("\n");
                                msg.append(CMILC.getIM(info.class, "newName", "[playerName]", user.getName()) + " ");

                                for (String el : CMILC.getIML(info.class.getSimpleName(), "newNameHover")) {
                                    // Each entry blanks itself when its data adds nothing: a
                                    // display name equal to the real name, a nick that is null or
                                    // equal to the name, a null or empty group, or both prefix and
                                    // suffix null. [knownAs] is always removed. Playtime needs the
                                    // playtime permission for oneself or its others variant for
                                    // someone else.
                                    String add = el.replace("[playerDisplayName]", user.getDisplayName().equals(user.getName()) ? "" : CMILC.getIM(info.class, "newDisplayName", "[playerDisplayName]", user.getDisplayName()))
                                        .replace("[nick]", user.getNickName() == null || user.getNickName().equals(user.getName()) ? "" : CMILC.getIM(info.class, "newNameHoverNick", "[nick]", user.getNickName()))
                                        .replace("[group]", group == null || group.isEmpty() ? "" : CMILC.getIM(info.class, "newNameHoverGroup", "[group]", group))
                                        .replace("[title]", user.getPrefix() == null && user.getSuffix() == null ? "" : CMILC.getIM(info.class, "newNameHoverTitle", "[prefix]", (user.getPrefix() == null ? "" : user.getPrefix()), "[suffix]", (user.getSuffix() == null ? "" : user.getSuffix())))
                                        .replace("[knownAs]", "")
                                        .replace("[onlineoffline]", CMILC.getIM(info.class, "newOnline", "[state]", (showLocation ? CMILC.getIM(info.class, "newOnlineStateOn") : CMILC.getIM(info.class, "newOnlineStateOff")), "[logoff]", logoff))
                                        .replace("[playtime]", (me && PermissionsManager.CMIPerm.command_$1.hasPermission(sender, playtime.class.getSimpleName()) || !me && PermissionsManager.CMIPerm.command_$1_others.hasPermission(sender, playtime.class.getSimpleName()))
                                            ? CMILC.getIM(info.class, "newPlaytime", "[time]", CMITimeManager.to24hourShort(user.getTotalPlayTime(true)))
                                            : "");

                                    // Entries reduced to empty text are skipped so the hover has
                                    // no blank lines; this works only while each entry holds
                                    // nothing but its token.
                                    if (add.isEmpty())
                                        continue;

                                    if (!hovername.toString().isEmpty())
                                        hovername.append("\n");
                                    hovername.append(add);
                                    msg.append(add + " ");
                                }
                                // null is passed instead of an empty hover when every entry was
                                // blank, and likewise for every hover below.
                                rm.addText(CMILC.getIM(info.class, "newName", "[playerName]", user.getName())).addHover(hovername.toString().isEmpty() ? null : hovername.toString())
                                    .addCommand(PermissionsManager.CMIPerm.command_$1.hasPermission(sender, checkaccount.class.getSimpleName()) ? "cmi " + checkaccount.class.getSimpleName() + " " + user.getName() : null);

                                handled = true;
                                break;
                            case "balance":
                                // The formatted balance is shown in both outputs without any
                                // condition.
                                msg.append(CMILC.getIM(info.class, "newBalance", "[balance]", user.getFormatedBalance()) + " ");
                                rm.addText(CMILC.getIM(info.class, "newBalance", "[balance]", user.getFormatedBalance()));
                                handled = true;
                                break;
                            // Shown only with the info.ip permission or for oneself; otherwise the
                            // token is marked handled and adds nothing. When Config.IPRecord is
                            // off, '-' replaces the address in both the hover and the click
                            // suggestion.
                            case "ip":
                                StringBuilder hoverip = new StringBuilder();
                                if (PermissionsManager.CMIPerm.command_info_ip.hasPermission(sender) || me) {
                                    msg.append("\n");
                                    for (String el : CMILC.getIML(info.class.getSimpleName(), "newIpHover")) {

                                        // City, country and country code each fall back to '-'
                                        // when the GeoIP lookup was skipped or returned null. Ping
                                        // is included only for an online target, with the ping
                                        // permission for oneself or its others variant for someone
                                        // else.
                                        String add = el.replace("[ip]",
                                            CMILC.getIM(info.class, "newNameHoverIp", "[ip]", (Config.IPRecord ? iplt : "-")))
                                            .replace("[country]", CMILC.getIM(info.class, "newNameHoverCountry", "[city]", (ifl == null ? "-" : ifl.getCity()), "[country]", (ifl == null ? "-" : ifl.getCountryName()),
                                                "[countryCode]",
                                                (ifl == null ? "-" : ifl.getCountryCode())))
                                            .replace("[firstLogin]", CMILC.getIM(info.class, "newFirstLogin", "[firstLogin]", firstLogin))
                                            .replace("[ping]", (user.isOnline()) && ((me && PermissionsManager.CMIPerm.command_$1.hasPermission(sender, ping.class.getSimpleName())) || (!me && PermissionsManager.CMIPerm.command_$1_others.hasPermission(sender, ping.class.getSimpleName())))
                                                ? CMILC.getIM(info.class, "newNameHoverPing", "[ping]", plugin.getReflectionManager().getPing(player))
                                                : "");

                                        if (add.isEmpty())
                                            continue;

                                        if (!hoverip.toString().isEmpty())
                                            hoverip.append("\n");
                                        hoverip.append(add);
                                        msg.append(add + " ");
                                    }
                                    // Clicking the IP label puts the address, or '-', into the
                                    // sender's chat box.
                                    rm.addText(CMILC.getIM(info.class, "newIp")).addHover(hoverip.toString().isEmpty() ? null : hoverip.toString()).addSuggestion((Config.IPRecord ? iplt : "-"));
                                }
                                handled = true;
                                break;
                            // The online UUID is added after the local UUID in both outputs only
                            // when the offline-mode lookup found one.
                            case "uuid":
                                msg.append("\n");
                                msg.append(CMILC.getIM(info.class, "newUUIDHover", "[UUID]", user.getUniqueId().toString()) + " ");
                                if (ouuidToChange != null)
                                    msg.append(CMILC.getIM(info.class, "newOUUIDHover", "[OUUID]", ouuidToChange.toString()) + " ");

                                StringBuilder uuidHover = new StringBuilder();

                                uuidHover.append(CMILC.getIM(info.class, "newUUIDHover", "[UUID]", user.getUniqueId().toString()));
                                uuidHover.append("\n");
                                uuidHover.append(CMILC.getIM(info.class, "feedback.uuid"));

                                if (ouuidToChange != null) {
                                    uuidHover.append("\n");
                                    uuidHover.append(CMILC.getIM(info.class, "newOUUIDHover", "[OUUID]", ouuidToChange.toString()));
                                    uuidHover.append("\n");
                                    uuidHover.append(CMILC.getIM(info.class, "feedback.ouuid"));
                                }

                                // Matching the feedback texts, a left click suggests the local
                                // UUID and the insertion (shift-click) pastes the online UUID.
                                // Without an online UUID no insertion is set.
                                rm.addText(CMILC.getIM(info.class, "newUUID")).addHover(uuidHover.toString().isEmpty() ? null : uuidHover.toString()).addSuggestion(uuid.toString())
                                    .addInsertion(ouuidToChange == null ? null : ouuidToChange.toString());
                                handled = true;
                                break;
                            case "op":

                                // The console lists OP only when the target is an operator, while
                                // the chat label is always present and coloured by state.
                                if (player.isOp()) {
                                    msg.append(getColor(player.isOp()) + CMILC.getIM(info.class, "newOp") + " ");
                                }
                                rm.addText(getColor(player.isOp()) + CMILC.getIM(info.class, "newOp"));
                                handled = true;
                                break;
                            case "god":
                                // Click handler that dispatches the god command for this user as
                                // whoever clicks. It is attached only when the sender may use god
                                // on themselves or on others.
                                RawMessageCommand godCommand = new RawMessageCommand() {
                                    @Override
                                    public void run(CommandSender commandSender) {
                                        Bukkit.dispatchCommand(commandSender, CommandsHandler.getLabel() + " " + god.class.getSimpleName() + " " + user.getName());
                                    }
                                };

                                // God counts as active for permanent god, for a temporary god
                                // expiry still ahead of the current time in milliseconds, or for a
                                // getTgod value of -1.
                                if (user.isGod() || user.getTgod() > System.currentTimeMillis() || user.getTgod() == -1)
                                    msg.append(getColor(user.isGod() || user.getTgod() > System.currentTimeMillis() || user.getTgod() == -1) + CMILC.getIM(info.class, "newGod") + " ");

                                rm.addText(getColor(user.isGod() || user.getTgod() > System.currentTimeMillis() || user.getTgod() == -1) + CMILC.getIM(info.class, "newGod"));

                                // Remaining no-damage ticks are converted at 50 ms per tick (20
                                // ticks per second), so 40 ticks become 2000 ms in the hover.
                                if (player.getNoDamageTicks() > 0)
                                    rm.addHover(CMILC.getIM(info.class, "newNoDamageHover", "[time]", CMITimeManager.to24hourShort(player.getNoDamageTicks() * 50L)));

                                rm.addCommand((me && PermissionsManager.CMIPerm.command_$1.hasPermission(sender, god.class.getSimpleName())) || (!me && PermissionsManager.CMIPerm.command_$1_others.hasPermission(sender, god.class.getSimpleName()))
                                    ? godCommand.getCommand()
                                    : null);
                                handled = true;
                                break;
                            case "fly":
                                StringBuilder flyhover = new StringBuilder();

                                boolean flying = player.isFlying();
                                // On 1.9 and newer, elytra gliding also counts as flying for the
                                // colour of the Flying word; older versions lack isGliding, so
                                // only isFlying is used there.
                                boolean glide = Version.isCurrentEqualOrHigher(Version.v1_9_R1) ? (player.isGliding() ? true : flying) : flying;

                                // The outer colour shows whether flight is allowed and the inner
                                // one whether the player is in flight. They can differ, for
                                // example when flight is allowed but the player stands on the
                                // ground.
                                String modified = getColor(player.getAllowFlight()) + CMILC.getIM(info.class, "newFly", "[flying]", getColor(glide) + CMILC.getIM(info.class, "newFlying"));

                                msg.append("\n");
                                msg.append(modified + " ");

                                msg.append(CMILC.getIM(info.class, "newFlyHover", "[flyspeed]", flySpeed) + " ");
                                flyhover.append(CMILC.getIM(info.class, "newFlyHover", "[flyspeed]", flySpeed));

                                // Remaining temporary flight is listed only while its expiry lies
                                // in the future, computed as expiry minus now.
                                if (user.getTfly() > System.currentTimeMillis()) {
                                    msg.append(CMILC.getIM(info.class, "newFlyTemp", "[time]", CMITimeManager.to24hourShort(user.getTfly() - System.currentTimeMillis())) + " ");

                                    flyhover.append("\n");
                                    flyhover.append(CMILC.getIM(info.class, "newFlyTemp", "[time]", CMITimeManager.to24hourShort(user.getTfly() - System.currentTimeMillis())));
                                }

                                if (user.getFlightCharge().getSafeCharge() > 0) {
                                    // Flight charge is truncated to two decimals, for example
                                    // 12.349 becomes 1234 and then 12.34.
                                    msg.append(CMILC.getIM(info.class, "newFlyCharge", "[charge]", ((double) ((long) (user.getFlightCharge().getSafeCharge() * 100.0)) / 100.0)) + " ");

                                    flyhover.append("\n");
                                    flyhover.append(CMILC.getIM(info.class, "newFlyCharge", "[charge]", ((double) ((long) (user.getFlightCharge().getSafeCharge() * 100.0)) / 100.0)));
                                }

                                if (Version.isCurrentEqualOrHigher(Version.v1_9_R1) && player.isGliding()) {
                                    msg.append(CMILC.getIM(info.class, "newElytraFlyHover") + " ");
                                    flyhover.append("\n");
                                    flyhover.append(CMILC.getIM(info.class, "newElytraFlyHover"));
                                }

                                RawMessageCommand flyCommand = new RawMessageCommand() {
                                    @Override
                                    public void run(CommandSender commandSender) {
                                        Bukkit.dispatchCommand(commandSender, CommandsHandler.getLabel() + " " + fly.class.getSimpleName() + " " + user.getName());
                                    }
                                };

                                // The click toggles fly by dispatching the fly command for this
                                // user, attached only with fly permission for oneself or its
                                // others variant.
                                rm.addText(modified).addHover(flyhover.toString().isEmpty() ? null : flyhover.toString())
                                    .addCommand((me && PermissionsManager.CMIPerm.command_$1.hasPermission(sender, fly.class.getSimpleName())) || (!me && PermissionsManager.CMIPerm.command_$1_others.hasPermission(sender, fly.class.getSimpleName()))
                                        ? flyCommand.getCommand()
                                        : null);
                                handled = true;
                                break;
                            case "ender":
                                // The ender link appears for oneself or with the ender
                                // others-permission. The inv link below is the reverse case: it
                                // appears only for another player, with the inv others-permission.
                                if ((PermissionsManager.CMIPerm.command_$1_others.hasPermission(sender, ender.class.getSimpleName())) || me) {
                                    rm.addText(CMILC.getIM(info.class, "ender"));

                                    RawMessageCommand enderCommand = new RawMessageCommand() {
                                        @Override
                                        public void run(CommandSender commandSender) {
                                            Bukkit.dispatchCommand(commandSender, CommandsHandler.getLabel() + " " + ender.class.getSimpleName() + " " + user.getName());
                                        }
                                    };
                                    enderCommand.setKeep(true);
                                    rm.addCommand(enderCommand);
                                }
                                handled = true;
                                break;
                            case "inv":
                                // Never shown when looking at oneself, even with permission,
                                // because of the !me condition.
                                if ((PermissionsManager.CMIPerm.command_$1_others.hasPermission(sender, inv.class.getSimpleName())) && !me) {
                                    rm.addText(CMILC.getIM(info.class, "inv"));

                                    RawMessageCommand invCommand = new RawMessageCommand() {
                                        @Override
                                        public void run(CommandSender commandSender) {
                                            Bukkit.dispatchCommand(commandSender, CommandsHandler.getLabel() + " " + inv.class.getSimpleName() + " " + user.getName());
                                        }
                                    };
                                    invCommand.setKeep(true);
                                    rm.addCommand(invCommand);
                                }
                                handled = true;
                                break;
                            case "see":
                                // Coloured on when the target can see the sender, with the
                                // matching hover text.
                                StringBuilder seehover = new StringBuilder();
                                if (targetSeesSender)
                                    seehover.append(CMILC.getIM(info.class, "newSeeHover"));
                                else
                                    seehover.append(CMILC.getIM(info.class, "newSeeHoverNot"));

                                rm.addText(getColor(targetSeesSender) + CMILC.getIM(info.class, "newSee")).addHover(seehover.toString().isEmpty() ? null : seehover.toString());

                                // The chat vanished tag needs an online target the sender can see.
                                // The console text mentions vanish whenever the user is vanished.
                                if (user.isVanished()) {
                                    if (user.isOnline() && senderSeesTarget)
                                        rm.addText(getColor(true) + CMILC.getIM(info.class, "vanished")).addHover(CMILC.getIM(info.class, "vanishedHover"));

                                    msg.append("\n");
                                    msg.append(getColor(true) + CMILC.getIM(info.class, "vanishedHover"));
                                }
                                handled = true;
                                break;
                            // Uses the live or logout position chosen earlier. The clickable label
                            // needs the info.pos permission or oneself, and its suggestion is a
                            // tppos command only with tppos permission.
                            case "pos":
                                StringBuilder poshover = new StringBuilder();
                                msg.append("\n");
                                msg.append(CMILC.getIM(info.class, "newPos") + " ");
                                msg.append(CMILC.getIM(info.class, "newPosHover", "[world]", world, "[x]", x, "[y]", y, "[z]", z) + " ");
                                if (PermissionsManager.CMIPerm.command_info_pos.hasPermission(sender) || me) {
                                    poshover.append(CMILC.getIM(info.class, "newPosHover", "[world]", world, "[x]", x, "[y]", y, "[z]", z));
                                    rm.addText(CMILC.getIM(info.class, "newPos")).addHover(poshover.toString().isEmpty() ? null : poshover.toString()).addSuggestion(toTppos(showTppos, world, x, y, z));
                                }
                                handled = true;
                                break;
                            case "afk":
                                StringBuilder afkhover = new StringBuilder();

                                // While AFK, the duration is measured from the AFK start.
                                // Otherwise, for an online target the sender can see that has a
                                // recorded last action, the hover shows the time until AFK: a
                                // 300000 ms trigger with the last action 60000 ms ago gives 240000
                                // ms.
                                if (user.isAfk()) {
                                    msg.append("\n");
                                    msg.append(getColor(user.isAfk()) + CMILC.getIM(info.class, "newAfk") + " ");
                                    msg.append(CMILC.getIM(info.class, "newAfkHover", "[time]", CMITimeManager.to24hourShort(System.currentTimeMillis() - user.getAfkInfo().getAfkFrom())) + " ");
                                    afkhover.append(CMILC.getIM(info.class, "newAfkHover", "[time]", CMITimeManager.to24hourShort(System.currentTimeMillis() - user.getAfkInfo().getAfkFrom())));
                                } else if (user.isOnline() && plugin.getAfkManager().getLastAction(user) != null && senderSeesTarget) {
                                    afkhover.append(CMILC.getIM(info.class, "AfkInHover", "[time]", CMITimeManager.to24hourShort(plugin.getAfkManager().getAwayTrigerTime() - (System.currentTimeMillis() - plugin.getAfkManager().getLastAction(user)))));
                                }
                                rm.addText(getColor(user.isAfk()) + CMILC.getIM(info.class, "newAfk")).addHover(afkhover.toString().isEmpty() ? null : afkhover.toString());
                                handled = true;
                                break;
                            case "bed":
                                StringBuilder bedhover = new StringBuilder();
                                // Needs a bed spawn and the info.bed permission or oneself. The
                                // Location object itself is the single replacement value handed to
                                // getIM for the hover text.
                                if (bedLoc != null && (bedLoc.getWorld().getName() != null)) {
                                    if (PermissionsManager.CMIPerm.command_info_bed.hasPermission(sender) || me) {
                                        msg.append("\n");
                                        msg.append(CMILC.getIM(info.class, "newBed") + " ");
                                        msg.append(CMILC.getIM(info.class, "newBedHover", "[world]", (bedLoc)) + " ");
                                        bedhover.append(CMILC.getIM(info.class, "newBedHover", "[world]", bedLoc));

                                        rm.addText(CMILC.getIM(info.class, "newBed")).addHover(bedhover.toString().isEmpty() ? null : bedhover.toString()).addSuggestion(toTppos(showTppos, bedLoc));

                                    }

                                }
                                handled = true;
                                break;
                            case "death":
                                StringBuilder deathhover = new StringBuilder();
                                // Needs a stored death location with a world, plus the
                                // info.deathlocation permission or oneself; rm.add is given the
                                // label, the hover and the tppos suggestion.
                                Location deathLoc = user.getDeathLoc();
                                if (deathLoc != null && (deathLoc.getWorld() != null && deathLoc.getWorld().getName() != null)) {
                                    if (PermissionsManager.CMIPerm.command_info_deathlocation.hasPermission(sender) || me) {
                                        msg.append("\n");
                                        msg.append(CMILC.getIM(info.class, "newDeath") + " ");
                                        msg.append(CMILC.getIM(info.class, "newDeathHover", "[world]", (deathLoc)) + " ");
                                        deathhover.append(CMILC.getIM(info.class, "newDeathHover", "[world]", deathLoc));
                                        rm.add(CMILC.getIM(info.class, "newDeath"), deathhover.toString().isEmpty() ? null : deathhover.toString(), null, toTppos(showTppos, deathLoc));
                                    }
                                }
                                handled = true;
                                break;
                            case "back":
                                StringBuilder impl = new StringBuilder();
                                // Uses the last teleport location and requires the info.back
                                // permission or oneself, built the same way as the death section.
                                Location backLoc = user.getLastTeleportLocation();
                                if (backLoc != null && (backLoc.getWorld() != null && backLoc.getWorld().getName() != null)) {
                                    if (PermissionsManager.CMIPerm.command_info_back.hasPermission(sender) || me) {
                                        msg.append("\n");
                                        msg.append(CMILC.getIM(info.class, "newBack") + " ");
                                        msg.append(CMILC.getIM(info.class, "newBackHover", "[world]", (backLoc)) + " ");
                                        impl.append(CMILC.getIM(info.class, "newBackHover", "[world]", backLoc));
                                        rm.add(CMILC.getIM(info.class, "newBack"), impl.toString().isEmpty() ? null : impl.toString(), null, toTppos(showTppos, backLoc));
                                    }
                                }
                                handled = true;
                                break;
                            case "respawn":
                                StringBuilder reSpawnhover = new StringBuilder();
                                // Shown whenever the respawn location and its world are present.
                                if (reSpawnLoc != null && reSpawnLoc.getWorld() != null && reSpawnLoc.getWorld().getName() != null) {
                                    msg.append("\n");
                                    msg.append(CMILC.getIM(info.class, "newRespawn") + " ");
                                    msg.append(CMILC.getIM(info.class, "newRespawnHover", "[world]", (reSpawnLoc)) + " ");
                                    reSpawnhover.append(CMILC.getIM(info.class, "newRespawnHover", "[world]", (reSpawnLoc)));

                                    rm.add(CMILC.getIM(info.class, "newRespawn"), reSpawnhover.toString().isEmpty() ? null : reSpawnhover.toString(), null, toTppos(showTppos, reSpawnLoc));
                                }
                                handled = true;
                                break;
                            case "gamemode":
                                // The console text gets the mode followed by the expanded entries
                                // on one line, and the chat part shows the mode with every entry
                                // as hover.
                                StringBuilder gameModehover = new StringBuilder();

                                msg.append("\n");
                                msg.append(CMILC.getIM(info.class, "newGameMode", "[gameMode]", gameMode) + " ");
                                for (String el : CMILC.getIML(info.class.getSimpleName(), "newGameModeHover")) {
                                    boolean addText = false;
                                    // Spaces are stripped only to recognise the entry; the
                                    // replacement works on the original el, so any surrounding
                                    // spaces survive. Entries that match no case stay unchanged.
                                    String add = el.replace(" ", "");

                                    switch (add) {
                                    case "[sprint]":
                                        // Sprint and sneaking set addText, which keeps them in the
                                        // hover but out of the console text; every other entry
                                        // goes to both.
                                        el = el.replace("[sprint]", getColor(player.isSprinting()) + CMILC.getIM(info.class, "newSprint", "[sprint]"));
                                        addText = true;
                                        break;
                                    case "[sneaking]":
                                        el = el.replace("[sneaking]", getColor(player.isSneaking()) + CMILC.getIM(info.class, "newSneaking"));
                                        addText = true;
                                        break;
                                    case "[walkspeed]":
                                        el = el.replace("[walkspeed]", CMILC.getIM(info.class, "newWalkSpeed", "[walkspeed]", walkSpeed));
                                        break;
                                    case "[hp]":
                                        // HP uses the two-decimal truncated value, while max HP is
                                        // shown as returned.
                                        String e = CMILC.getIM(info.class, "newHp", "[hp]", hp, "[maxhp]", maxhp);
                                        el = el.replace("[hp]", e);
                                        break;
                                    case "[air]":
                                        e = CMILC.getIM(info.class, "newAir", "[leftAir]", player.getRemainingAir(), "[totalAir]", player.getMaximumAir());
                                        el = el.replace("[air]", e);
                                        break;
                                    case "[hunger]":
                                        e = CMILC.getIM(info.class, "newHunger", "[food]", player.getFoodLevel());
                                        el = el.replace("[hunger]", e);
                                        break;
                                    case "[saturation]":
                                        e = CMILC.getIM(info.class, "newSaturation", "[saturation]", saturation);
                                        el = el.replace("[saturation]", e);
                                        break;
                                    case "[exp]":
                                        // Total experience comes from the user record, and level
                                        // and needed experience from the player.
                                        e = CMILC.getIM(info.class, "newExp", "[totalexp]", totalExp, "[currentexp]", user.getExpForCurrentLevel(), "[needexp]", nextExo, "[level]", level);
                                        el = el.replace("[exp]", e);
                                        break;
                                    }

                                    if (el.isEmpty())
                                        continue;

                                    if (!gameModehover.toString().isEmpty())
                                        gameModehover.append("\n");
                                    gameModehover.append(el);

                                    if (!addText)
                                        msg.append(el + " ");
                                }

                                new RawMessageCommand() {
                                    @Override
                                    public void run(CommandSender commandSender) {
                                        Bukkit.dispatchCommand(commandSender, CommandsHandler.getLabel() + " gm " + player.getGameMode().name().toLowerCase() + " " + user.getName());
                                    }
                                };

                                rm.addText(CMILC.getIM(info.class, "newGameMode", "[gameMode]", gameMode)).addHover(
                                    gameModehover.toString().isEmpty() ? null : gameModehover.toString());
                                handled = true;
                                break;
                            case "banned":
                                // Details come from the ban entry: the source, time left and
                                // reason, with '-' for a null or empty reason. The coloured label
                                // is always in chat; details appear only while banned.
                                StringBuilder bannedhover = new StringBuilder();
                                if (user.isBanned()) {
                                    CMIBanEntry banEntry = user.getBanEntry();
                                    msg.append("\n");
                                    msg.append(getColor(user.isBanned()) + CMILC.getIM(info.class, "newBanned") + " ");

                                    for (String el : CMILC.getIML(info.class.getSimpleName(), "newBannedHover")) {

                                        String add = el.replace("[name]", banEntry.getSource())
                                            .replace("[left]", CMITimeManager.to24hourShort(banEntry.getLeftTime()))
                                            .replace("[reason]", banEntry.getReason() == null || banEntry.getReason().isEmpty() ? "-" : banEntry.getReason());

                                        if (add.isEmpty())
                                            continue;

                                        if (!bannedhover.toString().isEmpty())
                                            bannedhover.append("\n");
                                        bannedhover.append(add);
                                        msg.append(add + " ");
                                    }
                                }

                                rm.addText(getColor(user.isBanned()) + CMILC.getIM(info.class, "newBanned")).addHover(bannedhover.toString().isEmpty() ? null : bannedhover.toString());
                                handled = true;
                                break;
                            case "muted":
                                boolean isMuted = user.isMuted();

                                StringBuilder mutedhover = new StringBuilder();

                                if (isMuted) {

                                    // A shadow mute uses its own expiry for the time left instead
                                    // of the normal mute expiry.
                                    long muteTime = user.isShadowMuted() ? user.getShadowMutedUntil() : user.getMutedUntil();
                                    msg.append("\n");
                                    msg.append(getColor(isMuted) + CMILC.getIM(info.class, "newMuted") + " ");

                                    for (String el : CMILC.getIML(info.class.getSimpleName(), "newMutedHover")) {

                                        // Time left is expiry minus now, so an expiry 90000 ms
                                        // ahead is shown as to24hourShort(90000); a null reason
                                        // becomes '-'.
                                        el = el.replace("[left]", CMITimeManager.to24hourShort(muteTime - System.currentTimeMillis())).replace("[reason]", user.getMutedReason() == null ? "-" : user.getMutedReason());

                                        if (el.isEmpty())
                                            continue;

                                        if (!mutedhover.toString().isEmpty())
                                            mutedhover.append("\n");
                                        mutedhover.append(el);
                                        msg.append(el + " ");
                                    }

                                    // A shadow-mute line is appended after the configured entries,
                                    // in both the hover and the console text.
                                    if (user.isShadowMuted()) {
                                        mutedhover.append("\n");
                                        mutedhover.append(CMILC.getIM(info.class, "newShadowMutedHover"));
                                        msg.append(CMILC.getIM(info.class, "newShadowMutedHover"));
                                    }
                                }

                                rm.addText(getColor(isMuted) + CMILC.getIM(info.class, "newMuted")).addHover(mutedhover.toString().isEmpty() ? null : mutedhover.toString());
                                handled = true;
                                break;
                            case "cuffed":
                                if (user.isCuffed()) {
                                    msg.append(getColor(user.isCuffed()) + CMILC.getIM(info.class, "newCuffed") + " ");
                                }
                                rm.addText(getColor(user.isCuffed()) + CMILC.getIM(info.class, "newCuffed"));
                                handled = true;
                                break;
                            case "jailed":
                                StringBuilder jailedhover = new StringBuilder();
                                if (user.isJailed()) {
                                    CMIJailCell cell = user.getCell();
                                    msg.append("\n");
                                    msg.append(getColor(user.isJailed()) + CMILC.getIM(info.class, "newJailed") + " ");

                                    for (String el : CMILC.getIML(info.class.getSimpleName(), "newJailedHover")) {
                                        // Jail name and cell id come from the user's cell. The
                                        // time comes straight from getJailedForTime, while mute
                                        // and alert subtract the current time themselves.
                                        el = el.replace("[jail]", cell.getJail().getName())
                                            .replace("[id]", String.valueOf(cell.getId()))
                                            .replace("[time]", CMITimeManager.to24hourShort(user.getJailedForTime()))
                                            .replace("[reason]", user.getJailedReason() == null || user.getJailedReason().isEmpty() ? "-" : user.getJailedReason());

                                        if (el.isEmpty())
                                            continue;

                                        if (!jailedhover.toString().isEmpty())
                                            jailedhover.append("\n");
                                        jailedhover.append(el);
                                        msg.append(el + " ");
                                    }
                                }

                                rm.addText(getColor(user.isJailed()) + CMILC.getIM(info.class, "newJailed")).addHover(jailedhover.toString().isEmpty() ? null : jailedhover.toString());
                                handled = true;
                                break;

                            case "alert":
                                StringBuilder alerthover = new StringBuilder();
                                // An alert is active only while getAlertUntil lies in the future;
                                // the same check colours the chat label.
                                if (user.getAlertUntil() > System.currentTimeMillis()) {
                                    msg.append("\n");
                                    msg.append(getColor(true) + CMILC.getIM(info.class, "newAlert") + " ");

                                    for (String el : CMILC.getIML(info.class.getSimpleName(), "newAlertHover")) {

                                        String add = el.replace("[left]", CMITimeManager.to24hourShort(user.getAlertUntil() - System.currentTimeMillis()))
                                            .replace("[reason]", user.getAlertReason() == null || user.getAlertReason().isEmpty() ? "-" : user.getAlertReason());

                                        if (add.isEmpty())
                                            continue;

                                        if (!alerthover.toString().isEmpty())
                                            alerthover.append("\n");
                                        alerthover.append(add);
                                        msg.append(add + " ");
                                    }
                                }
                                rm.addText(getColor(user.getAlertUntil() > System.currentTimeMillis()) + CMILC.getIM(info.class, "newAlert")).addHover(alerthover.toString().isEmpty() ? null : alerthover.toString());
                                handled = true;
                                break;
                            case "chatroom":
                                StringBuilder chatroomhover = new StringBuilder();
                                if (user.getChatRoom() != null) {
                                    CMIChatRoom room = user.getChatRoom();
                                    msg.append("\n");
                                    msg.append(getColor(true) + CMILC.getIM(info.class, "newChatRoom") + " ");

                                    for (String el : CMILC.getIML(info.class.getSimpleName(), "newChatRoomHover")) {

                                        // Shows the room's chat name and the current size of its
                                        // user collection.
                                        String add = el.replace("[name]", room.getChatName()).replace("[count]", String.valueOf(room.getUsers().size()));

                                        if (add.isEmpty())
                                            continue;

                                        if (!chatroomhover.toString().isEmpty())
                                            chatroomhover.append("\n");
                                        chatroomhover.append(add);
                                        msg.append(add + " ");
                                    }
                                }
                                rm.addText(getColor(user.getChatRoom() != null) + CMILC.getIM(info.class, "newChatRoom")).addHover(chatroomhover.toString().isEmpty() ? null : chatroomhover.toString());
                                handled = true;
                                break;
                            case "warnings":
                                // The count goes to the console only when the list is non-empty.
                                // The clickable counter appears, even at zero, whenever the sender
                                // may run warnings for themselves or others; clicking runs
                                // warnings for this user. Mail and homes follow the same pattern.
                                if (user.getWarnings() != null && !user.getWarnings().isEmpty()) {
                                    msg.append("\n");
                                    msg.append(CMILC.getIM(info.class, "newWarnings", "[count]", user.getWarnings().size()) + " ");
                                }

                                if ((me && PermissionsManager.CMIPerm.command_$1.hasPermission(sender, warnings.class.getSimpleName())) || (!me && PermissionsManager.CMIPerm.command_$1_others.hasPermission(sender, warnings.class.getSimpleName()))) {
                                    rm.addText(CMILC.getIM(info.class, "newWarnings", "[count]", user.getWarnings().size())).addHover(LC.info_Click)
                                        .addCommand(CommandsHandler.getLabel() + " " + warnings.class.getSimpleName() + " " + user.getName());
                                }
                                handled = true;
                                break;
                            case "mail":
                                if (!user.getMails().isEmpty()) {
                                    msg.append("\n");
                                    msg.append(CMILC.getIM(info.class, "newMail", "[count]", user.getMails().size()) + " ");
                                }

                                if ((me && PermissionsManager.CMIPerm.command_$1.hasPermission(sender, mail.class.getSimpleName())) || (!me && PermissionsManager.CMIPerm.command_$1_others.hasPermission(sender, mail.class.getSimpleName()))) {
                                    // Clicking runs the read subcommand of mail for this user.
                                    rm.addText(CMILC.getIM(info.class, "newMail", "[count]", user.getMails().size())).addHover(LC.info_Click)
                                        .addCommand(CommandsHandler.getLabel() + " " + mail.class.getSimpleName() + " read " + user.getName());
                                }
                                handled = true;
                                break;
                            case "homes":
                                if (!user.getHomes().isEmpty()) {
                                    msg.append("\n");
                                    msg.append(CMILC.getIM(info.class, "newHomes", "[count]", user.getHomes().size()) + " ");
                                }

                                if ((me && PermissionsManager.CMIPerm.command_$1.hasPermission(sender, homes.class.getSimpleName())) || (!me && PermissionsManager.CMIPerm.command_$1_others.hasPermission(sender, homes.class.getSimpleName()))) {
                                    // Clicking runs homes for this user.
                                    rm.addText(CMILC.getIM(info.class, "newHomes", "[count]", user.getHomes().size())).addHover(LC.info_Click)
                                        .addCommand(CommandsHandler.getLabel() + " " + homes.class.getSimpleName() + " " + user.getName());
                                }
                                handled = true;
                                break;
                            // Colour tokens insert only a colour code and leave handled false, so
                            // after the loop the rest of the line following them is appended as
                            // plain text.
                            case "enablecolor":
                                msg.append(getColor(true));
                                rm.addText(getColor(true));
                                break;
                            case "disablecolor":
                                msg.append(getColor(false));
                                rm.addText(getColor(false));
                                break;
                            // Unknown tokens add nothing to either output and leave handled as it
                            // was.
                            default:
                                break;
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (!handled)
                        rm.addText(one);

                    // Player senders get one chat message per template line, while console senders
                    // get nothing here and receive msg once after the loop.
                    if (sender instanceof Player)
                        rm.show(sender);
                }

                // Non-player senders get all the plain text in one message, closed by a second
                // splitter.
                if (!(sender instanceof Player)) {
                    msg.append("\n");
                    msg.append(LC.info_Spliter.getLocale());
                    CMILC.sendMessage(sender, msg.toString());
                }
            });
        });

        // Returns as soon as the first task is scheduled; the card arrives later from the
        // scheduled tasks.
        return true;
    }

    /**
     * Returns null when suggestions are not allowed or there is no location; otherwise passes the
     * world name and raw coordinates to the overload below.
     */
    private static String toTppos(boolean show, Location location) {
        if (location != null && show)
            return toTppos(show, location.getWorld().getName(), location.getX(), location.getY(), location.getZ());
        return null;
    }

    /**
     * Builds a '/...tppos x y z world' suggestion. If the tppos alias is of base type, the main
     * label is left out; otherwise the label and a space come first. X and Z are truncated toward
     * zero and then offset by 0.5, so 12.73 gives 12.5 and -3.4 gives -2.5, while y is kept as
     * given.
     */
    private static String toTppos(boolean show, String world, double x, double y, double z) {
        if (!show)
            return null;
        CommandAlias alias = CMI.getInstance().getAliasManager().getAliasForCommand(tppos.class.getSimpleName());

        return "/" + (alias != null && alias.getType().equals(CommandAliasType.base) ? "" : CommandsHandler.getLabel() + " ") + tppos.class.getSimpleName() + " " + ((int) x + 0.5) + " " + y + " " + ((int) z + 0.5) + " " + world;
    }

    /**
     * Replaces every occurrence of the token with String.valueOf of the value, so a null value
     * becomes the text "null".
     */
    private static String replace(String in, String toReplate, Object toReplace) {
        return in.replace(toReplate, String.valueOf(toReplace));
    }
}
