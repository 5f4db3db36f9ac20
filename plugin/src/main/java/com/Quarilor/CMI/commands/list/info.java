/*
 * Builds a report about one player and sends it in one of two forms: clickable chat lines for a
 * player sender, or a single text block for any other sender. getExtra supplies the default
 * message templates under the same keys that perform later reads through CMILC.getIM and
 * CMILC.getIML. perform resolves the target, then does the UUID and IP lookups inside
 * CMIScheduler.runTaskAsynchronously and hands over to a CMIScheduler.runTask body that reads
 * player state and walks the "List" template line by line. A switch expands each bracketed token
 * into a RawMessage part, with hover, click and suggestion where the sender may use them, and also
 * into plain text in one shared StringBuilder. The two toTppos helpers build the teleport
 * suggestion attached to the location tokens.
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
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm;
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
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Holds one shared compiled pattern and no other per-call state, so everything that depends on the
 * sender or the target lives in locals inside perform and its lambdas.
 */
public class info implements Cmd {

    /**
     * Supplies the key and default text for every message perform reads. Keys must match the
     * lookups exactly, including AfkInHover, which lacks the new prefix, and the two feedback
     * keys. List-valued entries become multi-line hovers, and bracketed placeholders are filled by
     * perform through CMILC.getIM replacements or String.replace.
     */
    @Override
    public void getExtra(ConfigReader cr) {
        cr.get("feedback.uuid", "{gcp}Left click to paste uuid into chat box");
        cr.get("feedback.ouuid", "{gcp}Shift + left click to paste online uuid into chat box");
        cr.get("newName", "{gcs}[playerName]");
        cr.get("newBalance", "{gcp}({gcs}[balance]{gcp}) ");
        cr.get("newDisplayName", "{gcp}Display name: &r[playerDisplayName]");
        // Each element is one hover line. perform replaces each placeholder with a filled
        // sub-message or with an empty string, and skips lines that end up empty, so a hidden
        // field leaves no blank line.
        cr.get("newNameHover", Arrays.asList("[playerDisplayName]", "[nick]", "[group]", "[title]", "[onlineoffline]", "[playtime]"));
        cr.get("newIp", "{gcp}IP ");
        cr.get("newIpHover", Arrays.asList("[ip][country]", "[ping]", "[firstLogin]"));
        cr.get("newNameHoverNick", "{gcp}Nick: {gcs}[nick]");
        cr.get("newNameHoverGroup", "{gcp}Group: {gcs}[group]");
        cr.get("newNameHoverTitle", "{gcp}Prefix: {gcs}[prefix] {gcp}Suffix: {gcs}[suffix]");
        cr.get("newNameHoverIp", "{gcp}Ip: {gcs}[ip]");
        cr.get("newNameHoverPing", "{gcp}Ping: {gcs}[ping]");
        cr.get("newNameHoverCountry", " {gcs}[country] {gcp}({gcs}[countryCode]{gcp}) {gcs}[city]");
        cr.get("newFirstLogin", "{gcp}First login: {gcs}[firstLogin]");
        cr.get("newPlaytime", "{gcp}PlayTime: {gcs}[time]");
        cr.get("newOnline", "[state] for: {gcs}[logoff]");
        cr.get("newOnlineStateOn", "{gcu}Online");
        cr.get("newOnlineStateOff", "{gcn}Offline");

        cr.get("newUUID", "{gcp}UUID ");
        cr.get("newUUIDHover", "{gcp}UUID: {gcs}[UUID]");
        cr.get("newOUUIDHover", "{gcp}OnlineUUID: {gcs}[OUUID]");

        cr.get("newTurnedOnColor", "{gcu}");
        cr.get("newTurnedOffColor", "{gcn}");

        cr.get("newOp", "OP ");
        cr.get("newGod", "God ");
        cr.get("newFly", "CanFly{gcs}([flying]{gcs}) ");
        cr.get("newFlying", "Flying");

        cr.get("newFlyHover", "{gcp}Fly speed: {gcs}[flyspeed]");
        cr.get("newFlyTemp", "{gcp}Temporary fly: {gcs}[time]");
        cr.get("newFlyCharge", "{gcp}Flight charge: {gcs}[charge]");
        cr.get("newElytraFlyHover", "{gcp}Flying with elytra");
        cr.get("newGodHover", "{gcp}TempGod for: {gcs}[time]");
        cr.get("newNoDamageHover", "{gcp}No Damage Ticks for: {gcs}[time]");

        cr.get("newSneaking", "Sneaking");
        cr.get("newSprint", "Sprinting");
        cr.get("newWalkSpeed", "{gcp}Walk speed: {gcs}[walkspeed]");
        cr.get("newGameMode", "{gcp}Mode: {gcs}[gameMode] ");
        // In perform each of these lines is matched whole after its spaces are removed, so a line
        // must hold exactly one placeholder to be expanded. The [sprint] and [sneaking] lines
        // reach only the hover, never the console text.
        cr.get("newGameModeHover", Arrays.asList("[sprint]", "[sneaking]", "[walkspeed]", "[hp]", "[air]", "[hunger]", "[saturation]", "[exp]"));

        cr.get("newHp", "{gcp}HP: {gcs}[hp]{gcp}/{gcs}[maxhp]");
        cr.get("newAir", "{gcp}Air: {gcs}[leftAir]{gcp}/{gcs}[totalAir]");
        cr.get("newHunger", "{gcp}Hunger: {gcs}[food]{gcp}/{gcs}20");
        cr.get("newSaturation", "{gcp}Saturation +{gcs}[saturation]");
        cr.get("newExp", "{gcp}Exp: {gcs}[totalexp]{gcp}exp -> {gcs}[currentexp]{gcp}/{gcs}[needexp] {gcp}({gcs}[level]{gcp}lvl{gcp})");

        cr.get("newPos", "{gcp}Pos ");
        cr.get("newPosHover", "{gcs}[world] {gcp}({gcs}[x]{gcp}:{gcs}[y]{gcp}:{gcs}[z]{gcp})");

        cr.get("newAfk", "AFK ");
        cr.get("newAfkHover", "{gcp}Afk for last: {gcs}[time]");
        cr.get("AfkInHover", "{gcp}Afk in: {gcs}[time]");
        cr.get("newBed", "{gcp}Bed ");
        cr.get("newBedHover", "{gcs}[world] {gcp}({gcs}[x]{gcp}:{gcs}[y]{gcp}:{gcs}[z]{gcp})");

        cr.get("newDeath", "{gcp}Death ");
        cr.get("newDeathHover", "{gcs}[world] {gcp}({gcs}[x]{gcp}:{gcs}[y]{gcp}:{gcs}[z]{gcp})");

        cr.get("newBack", "{gcp}Back ");
        cr.get("newBackHover", "{gcs}[world] {gcp}({gcs}[x]{gcp}:{gcs}[y]{gcp}:{gcs}[z]{gcp})");

        cr.get("newRespawn", "{gcp}Respawn ");
        cr.get("newRespawnHover", "{gcs}[world] {gcp}({gcs}[x]{gcp}:{gcs}[y]{gcp}:{gcs}[z]{gcp})");

        cr.get("inv", "{gcp}Inv ");
        cr.get("ender", "{gcp}Ender ");
        cr.get("newSee", "◕‿◕ ");
        cr.get("newSeeHover", "{gcp}Can see you");
        cr.get("newSeeHoverNot", "{gcu}Can't see you");

        cr.get("vanished", "(V) ");
        cr.get("vanishedHover", "{gcp}Vanished");

        cr.get("newBanned", "Banned ");
        cr.get("newBannedHover", Arrays.asList("{gcp}Banned by: {gcs}[name]", "{gcp}Left: {gcs}[left]", "{gcp}For: {gcs}[reason]"));
        cr.get("newMuted", "Muted ");
        cr.get("newMutedHover", Arrays.asList("{gcp}Left: {gcs}[left]", "{gcp}For: {gcs}[reason]"));
        cr.get("newShadowMutedHover", "{gcd}Shadow mute");
        cr.get("newCuffed", "Cuffed ");
        cr.get("newJailed", "Jailed ");
        cr.get("newJailedHover", Arrays.asList("{gcp}Jail: {gcs}[jail]", "{gcp}Cell: {gcs}[id]", "{gcp}Left: {gcs}[time]", "{gcp}Reason: {gcs}[reason]"));

        cr.get("newHomes", "{gcp}Homes: {gcs}[count] ");
        cr.get("newMail", "{gcp}Mail: {gcs}[count] ");
        cr.get("newWarnings", "{gcp}Warnings: {gcs}[count] ");
        cr.get("newAlert", "Alert ");
        cr.get("newAlertHover", Arrays.asList("{gcp}Left: {gcs}[left]", "{gcp}For: {gcs}[reason]"));

        cr.get("newChatRoom", "ChatRoom ");
        cr.get("newChatRoomHover", Arrays.asList("{gcp}ChatRoom: {gcs}[name]", "{gcp}Users in: {gcs}[count]"));

        // The report layout. Each element is one output line, and each bracketed word in it is a
        // token that the switch in perform expands. [enableColor] and [disableColor] only insert
        // the two state colors, and text before each token is kept as written.
        cr.get("List", Arrays.asList("{gcp}------------- [enableColor]Enabled [disableColor]Disabled{gcp} -------------",
            "{gcp}| [name][balance][UUID][ip]",
            "{gcp}| [OP][god][fly][gameMode][afk][see]",
            "{gcp}| [banned][muted][cuffed][jailed][alert][chatroom]",
            "{gcp}| [pos][bed][respawn][death][back][ender][inv]",
            "{gcp}| [homes][mail][warnings]",
            "{gcp}-----------------------------------------"));
    }

    /**
     * Matches a bracketed run of ASCII letters such as [name]; group 2 holds the word inside the
     * brackets, which perform lowercases to choose a switch case. Tokens containing digits, spaces
     * or underscores do not match and remain ordinary text in the line.
     */
    Pattern patern = Pattern.compile("(\\[)([a-zA-Z^s]+)(\\])");

    /**
     * Returns the configured color prefix for an enabled (true) or disabled (false) state. Most
     * tokens put it before their label, so the legend on the first List line explains what each
     * color means.
     */
    private static String getColor(boolean turnedOn) {
        return turnedOn ? CMILC.getIM(info.class, "newTurnedOnColor") : CMILC.getIM(info.class, "newTurnedOffColor");
    }

    /**
     * Resolves the target on the calling thread, then schedules the rest and returns at once, so
     * the report arrives later. An unknown player is also reported from inside the async task
     * rather than through the return value.
     */
    @Override
    @CAnnotation(info = "Show players information", args = "[playerName/uuid]", tab = "playername", regVar = -66, consoleVar = -100, customAlias = "whois", others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        String playerName = null;

        if (args.length > 0)
            playerName = args[0];

        // getTarget decides whose report is shown from the sender and the optional name. When p is
        // null, the report is built from stored user data looked up by name.
        Player p = plugin.getTarget(sender, playerName, this);

        // An online target's exact name replaces the typed text; otherwise the typed text is kept
        // for the name-based lookups.
        playerName = p == null ? playerName : p.getName();

        // This copy is needed because playerName is reassigned and lambdas may only capture
        // effectively final locals; u, ipl2 and f_ip below exist for the same reason.
        String pname = playerName;

        // The UUID fetch and the geo-IP lookup run in an asynchronous task. Here the only read of
        // player state is the socket address of an online target.
        CMIScheduler.runTaskAsynchronously(plugin, () -> {

            UUID uuid = null;

            // An extra UUID is looked up from the name only in offline mode. In online mode uuid
            // stays null and every OUUID part of the report is left out.
            if (!Bukkit.getServer().getOnlineMode()) {

                uuid = UUIDFetcher.getUUID(pname);

                // A successful fetch refreshes the plugin's cached name-to-UUID map. A failed
                // fetch (null) falls back to whatever that map already holds, which may also be
                // null.
                if (uuid != null)
                    CMI.getInstance().preFetchUUIDS().put(pname, uuid);
                else
                    uuid = CMI.getInstance().preFetchUUIDS().get(pname);
            }

            UUID u = uuid;

            // An online target is looked up from its Player object, anyone else by name.
            CMIUser user = p != null ? CMIUser.getUser(p) : CMIUser.getUser(pname);

            // For an unknown name the no-player message is sent from this async task, and nothing
            // else runs.
            if (user == null) {
                LC.info_NoPlayer.sendMessage(sender);
                return;
            }

            String ip = null;
            IPLocation ipl = null;

            // Self is decided by a case-insensitive comparison with the sender's name. Self
            // bypasses the ip, pos, death, back, bed and ender permission checks below.
            boolean self = user.getName().equalsIgnoreCase(sender.getName());

            // The IP and its location are resolved only when they may be shown, so no lookup is
            // made for a sender without the ip permission. An online target's live socket address
            // takes precedence over the stored last IP.
            if (CMIPerm.command_info_ip.hasPermission(sender) || self) {
                if (p != null && p.isOnline())
                    ip = p.getAddress().getAddress().getHostAddress();
                else
                    ip = user.getLastIp();
                ipl = CMI.getInstance().getLookupService().getLocation(ip);
            }

            IPLocation ipl2 = ipl;

            // Null or empty becomes "-", so the hover and the click suggestion never show a blank
            // IP.
            String f_ip = ip == null || ip.isEmpty() ? "-" : ip;

            // Second stage, scheduled through CMIScheduler.runTask: it reads live player state and
            // builds the output. p is null here for users read by name, so every Player read below
            // supplies a default in that case.
            CMIScheduler.runTask(plugin, () -> {
                Location bedLoc = null;
                // Any Throwable from the bed lookup is swallowed and leaves bedLoc null, which
                // makes the [bed] token add nothing.
                try {
                    if (p != null)
                        bedLoc = p.getBedSpawnLocation();
                } catch (Throwable e) {
                }

                // The respawn location comes from the home manager and is passed p, which is null
                // for users read by name.
                Location reSpawnLoc = plugin.getHomeManager().getReSpawnLocation(p);

                String unid = user.getUniqueId().toString();

                // The mode name is read from the library locale under info.variables plus the
                // lowercased GameMode name; for example CREATIVE reads info.variables.creative.
                // Users without a Player always show the survival entry.
                String gm = p == null ? CMILib.getInstance().getLM().getMessage("info.variables.survival") : CMILib.getInstance().getLM().getMessage("info.variables." + (p.getGameMode() == null ? "Unknown" : p.getGameMode().name()).toLowerCase());

                double hp = (p == null ? 20 : p.getHealth());
                // Health is truncated, not rounded, to two decimals: 17.456 becomes 1745.6, then
                // 1745, then 17.45. Without a Player it shows 20 of 20.
                hp = (int) (hp * 100) / 100d;
                double maxhp = (p == null ? 20D : p.getMaxHealth());
                // Without a Player, food, saturation and level are 0, while total and current
                // experience still come from stored user data.
                int food = (p == null ? 0 : p.getFoodLevel());
                float satur = (p == null ? 0 : p.getSaturation());
                long exp = user.getTotalExp();
                int lvl = (p == null ? 0 : p.getLevel());
                // Current-level experience comes from stored user data even when lvl fell back to
                // 0.
                long currexp = user.getExpForCurrentLevel();
                // The "needed" figure is the experience the current level takes to complete.
                long needxp = CMIExperience.getExpToNextLevel(lvl);

                // Fly speed is scaled so that 0.1 shows as 1 and 1.0 as 10. For 0.1: 0.1 / 5 *
                // 10000 = 200, rounded to 200, divided by 200 gives 1.0, and the cast gives 1.
                String fly = (p == null ? "0" : String.valueOf((int) (Math.round(p.getFlySpeed() / 5 * 10000f) / 200d)));
                // Walk speed uses its own scale. 0.2 * 1000 = 200, and 200 / 200 = 1, while 1.0
                // gives 5. The cast drops any fraction, so 0.3 (300 / 200 = 1.5) shows as 1.
                String walk = (p == null ? "0" : String.valueOf((int) (Math.round((p.getWalkSpeed()) * 1000f) / 200d)));

                // Without a Player, 0 is formatted instead of a stored first-play time.
                String firstPlayed = DateFormat.MiliToDate(p != null ? p.getFirstPlayed() : 0);

                boolean isPlayerOnline = p == null ? false : p.isOnline();

                boolean isSenderHidden = false;

                // isSenderHidden is computed only for an online user viewed by a player sender,
                // and holds the sender's canSee(p). It later gates the AFK countdown and the
                // vanished marker on the player line.
                if (user.isOnline() && sender instanceof Player) {
                    isSenderHidden = p == null ? false : ((Player) sender).canSee(p);
                }

                // isSeeing is the other direction: whether the target can see the sender. The
                // [see] token displays it.
                boolean isSeeing = false;
                if (sender instanceof Player) {
                    isSeeing = p == null ? false : p.canSee((Player) sender);
                    // Players the sender cannot see are shown as offline
                    if (p != null && isPlayerOnline) {
                        if (!((Player) sender).canSee(p)) {
                            isPlayerOnline = false;
                        }
                    }
                }

                // An online target shows its live location. A target that is offline, or that the
                // sender cannot see, shows the stored logout location, and falls back to p's
                // current location when none is stored.
                Location loc = !isPlayerOnline ? user.getLogOutLocation() : (p == null ? null : p.getLocation());

                if (loc == null && p != null)
                    loc = p.getLocation();

                String world = "Unknown";
                double x = 0D, y = 0D, z = 0D;

                if (loc != null) {
                    if (loc.getWorld() != null)
                        world = loc.getWorld().getName();
                    // Coordinates are truncated toward zero to two decimals; for example -3.789
                    // gives -378.9, then -378, then -3.78.
                    x = (int) (loc.getX() * 100D) / 100D;
                    y = (int) (loc.getY() * 100D) / 100D;
                    z = (int) (loc.getZ() * 100D) / 100D;
                }

                // Measures time since the last login while the target counts as online, otherwise
                // since the last logoff. Targets the sender cannot see count as offline here as
                // well.
                String since = CMITimeManager.to24hourShort(System.currentTimeMillis() - (isPlayerOnline ? user.getLastLogin(true) : user.getLastLogoff(true)));

                String group = CMI.getInstance().getPermissionsManager().getMainGroup(p);

                // Layout lines come from the List entry, and each one is processed on its own into
                // its own RawMessage.
                List<String> info = CMILC.getIML(info.class.getSimpleName(), "List");

                // Checked once and passed to every toTppos call. Without it toTppos returns null,
                // so no teleport suggestion is attached.
                boolean teleportPerm = CMIPerm.command_$1.hasPermission(sender, tppos.class.getSimpleName());

                // Console text: every token also appends a plain version here. It is sent as one
                // message only when the sender is not a player.
                StringBuilder a = new StringBuilder();
                a.append("\n");
                a.append(LC.info_Spliter.getLocale());

                for (String one : info) {
                    Matcher m = patern.matcher(one);

                    // One clickable message per layout line, shown to a player sender as soon as
                    // that line's tokens are processed.
                    RawMessage rm = new RawMessage();

                    // Set by every token case except the two color tokens and unknown words. It
                    // decides whether the leftover text after the last token is added below.
                    boolean found = false;
                    // The matcher runs over the original line, while one is cut down after each
                    // token, so one always begins with the text that precedes the next match.
                    while (m.find()) {

                        // Splitting the remaining text on the current token yields the text before
                        // it. When the remainder is only the token, String.split returns an empty
                        // array and no prefix is added.
                        String[] splitedText = one.split("\\[" + m.group(2) + "\\]");

                        if (splitedText.length > 0) {
                            String text = splitedText[0];

                            if (!text.isEmpty()) {
                                rm.addText(text);
                            }

                            // Drops the prefix, both brackets and the word. When the token ends
                            // the remainder, one is left unchanged. For "| [name][balance]", one
                            // becomes "[balance]" after [name] and stays so after [balance]; this
                            // has no effect because [balance] sets found.
                            if (one.length() > text.length() + 2 + m.group(2).length())
                                one = one.substring(text.length() + 2 + m.group(2).length());
                        }

                        // Each token is expanded in its own try block, so an exception from one
                        // token is printed and the rest of the line still renders.
                        try {
                            // Matching ignores case because the word is lowercased. A bracketed
                            // word with no case here is dropped from the player line, since only
                            // its prefix text was added.
                            switch (m.group(2).toLowerCase()) {

                            // Shows the stored UUID and, in offline mode, also the fetched UUID. A
                            // click suggests the stored UUID and the insertion carries the fetched
                            // one, matching the two feedback lines in the hover.
                            case "uuid":

                                a.append("\n").append(CMILC.getIM(info.class, "newUUIDHover", "[UUID]", user.getUniqueId().toString())).append(" ");
                                if (u != null)
                                    a.append(CMILC.getIM(info.class, "newOUUIDHover", "[OUUID]", u.toString())).append(" ");

                                StringBuilder ab1 = new StringBuilder();
                                ab1.append(CMILC.getIM(info.class, "newUUIDHover", "[UUID]", user.getUniqueId().toString()));
                                ab1.append("\n").append(CMILC.getIM(info.class, "feedback.uuid"));
                                if (u != null) {
                                    ab1.append("\n").append(CMILC.getIM(info.class, "newOUUIDHover", "[OUUID]", u.toString()));
                                    ab1.append("\n").append(CMILC.getIM(info.class, "feedback.ouuid"));
                                }
                                rm.addText(CMILC.getIM(info.class, "newUUID")).addHover(ab1.toString().isEmpty() ? null : ab1.toString()).addSuggestion(unid.toString()).addInsertion(u == null ? null : u.toString());
                                found = true;
                                break;
                            // Builds the name hover from newNameHover. Each placeholder becomes
                            // either a filled message or an empty string, so a field that equals
                            // the plain name, is unset, or is not permitted disappears entirely.
                            case "name":

                                StringBuilder ab = new StringBuilder();

                                a.append("\n").append(CMILC.getIM(info.class, "newName", "[playerName]", user.getName())).append(" ");
                                for (String line : CMILC.getIML(info.class.getSimpleName(), "newNameHover")) {
                                    line = line.replace("[playerDisplayName]", user.getDisplayName().equals(user.getName()) ? "" : CMILC.getIM(info.class, "newDisplayName", "[playerDisplayName]", user.getDisplayName()));
                                    line = line.replace("[nick]", user.getNickName() == null || user.getNickName().equals(user.getName()) ? "" : CMILC.getIM(info.class, "newNameHoverNick", "[nick]", user.getNickName()));
                                    line = line.replace("[group]", group == null || group.isEmpty() ? "" : CMILC.getIM(info.class, "newNameHoverGroup", "[group]", group));
                                    line = line.replace("[title]", user.getPrefix() == null && user.getSuffix() == null ? "" : CMILC.getIM(info.class, "newNameHoverTitle", "[prefix]", user.getPrefix() == null ? "" : user.getPrefix(), "[suffix]", user.getSuffix() == null ? "" : user.getSuffix()));
                                    // [knownAs] is always blanked, so a template line holding only
                                    // that placeholder is skipped.
                                    line = line.replace("[knownAs]", "");
                                    line = line.replace("[onlineoffline]", CMILC.getIM(info.class, "newOnline", "[state]", isPlayerOnline ? CMILC.getIM(info.class, "newOnlineStateOn") : CMILC.getIM(info.class, "newOnlineStateOff"), "[logoff]", since));
                                    // Play time needs the playtime permission for oneself, or its
                                    // others variant for someone else. && binds tighter than ||,
                                    // so the test reads as (self and own permission) or (not self
                                    // and others permission).
                                    line = line.replace("[playtime]", self && CMIPerm.command_$1.hasPermission(sender, playtime.class.getSimpleName()) || !self && CMIPerm.command_$1_others.hasPermission(sender, playtime.class.getSimpleName()) ? CMILC.getIM(info.class, "newPlaytime", "[time]", CMITimeManager.to24hourShort(user.getTotalPlayTime(true))) : "");

                                    // Empty lines are skipped before the separating newline is
                                    // added, so the hover has no blank lines.
                                    if (line.isEmpty())
                                        continue;
                                    if (!ab.toString().isEmpty())
                                        ab.append("\n");
                                    ab.append(line);
                                    a.append(line).append(" ");
                                }
                                // Clicking the name runs the checkaccount command for this user,
                                // but only when the sender has that permission; otherwise the
                                // command is null.
                                rm.addText(CMILC.getIM(info.class, "newName", "[playerName]", user.getName())).addHover(ab.toString().isEmpty() ? null : ab.toString()).addCommand(CMIPerm.command_$1.hasPermission(sender, checkaccount.class.getSimpleName()) ? "cmi " + checkaccount.class.getSimpleName() + " " + user.getName() : null);
                                found = true;
                                break;
                            // Color tokens only insert a color code and leave found false. This is
                            // why the legend text after [disableColor] is kept by the leftover
                            // step.
                            case "enablecolor":
                                rm.addText(getColor(true));
                                a.append(getColor(true));
                                break;
                            case "disablecolor":
                                rm.addText(getColor(false));
                                a.append(getColor(false));
                                break;
                            case "balance":
                                a.append(CMILC.getIM(info.class, "newBalance", "[balance]", user.getFormatedBalance())).append(" ");
                                rm.addText(CMILC.getIM(info.class, "newBalance", "[balance]", user.getFormatedBalance()));
                                found = true;
                                break;
                            // Without the ip permission (and not self) nothing is added, yet found
                            // is still set, so the token disappears. With Config.IPRecord off, the
                            // address is shown and suggested as "-" even when it is known.
                            case "ip":
                                ab = new StringBuilder();
                                if (CMIPerm.command_info_ip.hasPermission(sender) || self) {
                                    a.append("\n");
                                    for (String line : CMILC.getIML(info.class.getSimpleName(), "newIpHover")) {
                                        line = line.replace("[ip]", CMILC.getIM(info.class, "newNameHoverIp", "[ip]", Config.IPRecord ? f_ip : "-"));
                                        line = line.replace("[country]",
                                            CMILC.getIM(info.class, "newNameHoverCountry", "[city]", ipl2 == null ? "-" : ipl2.getCity(), "[country]", ipl2 == null ? "-" : ipl2.getCountryName(), "[countryCode]", ipl2 == null ? "-" : ipl2.getCountryCode()));

                                        line = line.replace("[firstLogin]", CMILC.getIM(info.class, "newFirstLogin", "[firstLogin]", firstPlayed));
                                        // Ping is shown only for an online user, and it needs the
                                        // ping permission, either own or others, as with play
                                        // time.
                                        line = line.replace("[ping]", (user.isOnline() && ((self && CMIPerm.command_$1.hasPermission(sender, ping.class.getSimpleName())) || (!self && CMIPerm.command_$1_others.hasPermission(sender, ping.class.getSimpleName()))) ? CMILC.getIM(info.class, "newNameHoverPing", "[ping]", plugin.getReflectionManager().getPing(p)) : ""));
                                        if (line.isEmpty())
                                            continue;
                                        if (!ab.toString().isEmpty())
                                            ab.append("\n");
                                        ab.append(line);
                                        a.append(line).append(" ");
                                    }
                                    rm.addText(CMILC.getIM(info.class, "newIp")).addHover(ab.toString().isEmpty() ? null : ab.toString()).addSuggestion(Config.IPRecord ? f_ip : "-");
                                }
                                found = true;
                                break;
                            case "afk":

                                ab = new StringBuilder();
                                // An AFK user gets the elapsed AFK time, measured from
                                // getAfkInfo().getAfkFrom() to now.
                                if (user.isAfk()) {
                                    a.append("\n");
                                    a.append(getColor(user.isAfk())).append(CMILC.getIM(info.class, "newAfk")).append(" ");
                                    a.append(CMILC.getIM(info.class, "newAfkHover", "[time]", CMITimeManager.to24hourShort(System.currentTimeMillis() - user.getAfkInfo().getAfkFrom()))).append(" ");
                                    ab.append(CMILC.getIM(info.class, "newAfkHover", "[time]", CMITimeManager.to24hourShort(System.currentTimeMillis() - user.getAfkInfo().getAfkFrom())));
                                } else if (user.isOnline() && plugin.getAfkManager().getLastAction(user) != null && isSenderHidden) {
                                    // For a user who is not AFK, the hover instead counts down to
                                    // AFK: the trigger time minus the time since the last action.
                                    // For example, a trigger of 300000 with the last action 120000
                                    // ms ago leaves 180000.
                                    ab.append(CMILC.getIM(info.class, "AfkInHover", "[time]", CMITimeManager.to24hourShort(plugin.getAfkManager().getAwayTrigerTime() - (System.currentTimeMillis() - plugin.getAfkManager().getLastAction(user)))));
                                }
                                rm.addText(getColor(user.isAfk()) + CMILC.getIM(info.class, "newAfk")).addHover(ab.toString().isEmpty() ? null : ab.toString());
                                found = true;
                                break;
                            // Ban details come from the ban entry, and a null or empty reason
                            // shows as "-". The player line always gets the colored label, but the
                            // console text only gets it while the user is banned.
                            case "banned":
                                ab = new StringBuilder();
                                if (user.isBanned()) {
                                    CMIBanEntry pie = user.getBanEntry();
                                    a.append("\n");
                                    a.append(getColor(user.isBanned())).append(CMILC.getIM(info.class, "newBanned")).append(" ");
                                    for (String line : CMILC.getIML(info.class.getSimpleName(), "newBannedHover")) {
                                        line = line.replace("[name]", pie.getSource());
                                        line = line.replace("[left]", CMITimeManager.to24hourShort(pie.getLeftTime()));
                                        line = line.replace("[reason]", pie.getReason() == null || pie.getReason().isEmpty() ? "-" : pie.getReason());
                                        if (line.isEmpty())
                                            continue;
                                        if (!ab.toString().isEmpty())
                                            ab.append("\n");
                                        ab.append(line);
                                        a.append(line).append(" ");
                                    }
                                }
                                rm.addText(getColor(user.isBanned()) + CMILC.getIM(info.class, "newBanned")).addHover(ab.toString().isEmpty() ? null : ab.toString());
                                found = true;
                                break;
                            case "muted":
                                ab = new StringBuilder();
                                if (user.isMuted()) {
                                    // A shadow mute takes its expiry from getShadowMutedUntil, any
                                    // other mute from getMutedUntil. The left time is that expiry
                                    // minus now.
                                    long expire = user.isShadowMuted() ? user.getShadowMutedUntil() : user.getMutedUntil();
                                    a.append("\n");
                                    a.append(getColor(user.isMuted())).append(CMILC.getIM(info.class, "newMuted")).append(" ");
                                    for (String line : CMILC.getIML(info.class.getSimpleName(), "newMutedHover")) {
                                        line = line.replace("[left]", CMITimeManager.to24hourShort(expire - System.currentTimeMillis()));
                                        line = line.replace("[reason]", user.getMutedReason() == null ? "-" : user.getMutedReason());
                                        if (line.isEmpty())
                                            continue;
                                        if (!ab.toString().isEmpty())
                                            ab.append("\n");
                                        ab.append(line);
                                        a.append(line).append(" ");
                                    }

                                    // The shadow-mute note comes after the template lines and is
                                    // separated by a newline in the hover.
                                    if (user.isShadowMuted()) {
                                        ab.append("\n");
                                        ab.append(CMILC.getIM(info.class, "newShadowMutedHover"));
                                        a.append(CMILC.getIM(info.class, "newShadowMutedHover"));
                                    }

                                }
                                rm.addText(getColor(user.isMuted()) + CMILC.getIM(info.class, "newMuted")).addHover(ab.toString().isEmpty() ? null : ab.toString());
                                found = true;
                                break;

                            case "alert":
                                ab = new StringBuilder();
                                // An alert is active while its end time lies in the future; the
                                // same comparison colors the label below.
                                if (user.getAlertUntil() > System.currentTimeMillis()) {
                                    a.append("\n");
                                    a.append(getColor(true)).append(CMILC.getIM(info.class, "newAlert")).append(" ");
                                    for (String line : CMILC.getIML(info.class.getSimpleName(), "newAlertHover")) {
                                        line = line.replace("[left]", CMITimeManager.to24hourShort(user.getAlertUntil() - System.currentTimeMillis()));
                                        line = line.replace("[reason]", user.getAlertReason() == null || user.getAlertReason().isEmpty() ? "-" : user.getAlertReason());
                                        if (line.isEmpty())
                                            continue;
                                        if (!ab.toString().isEmpty())
                                            ab.append("\n");
                                        ab.append(line);
                                        a.append(line).append(" ");
                                    }
                                }
                                rm.addText(getColor(user.getAlertUntil() > System.currentTimeMillis()) + CMILC.getIM(info.class, "newAlert")).addHover(ab.toString().isEmpty() ? null : ab.toString());
                                found = true;
                                break;

                            case "chatroom":
                                ab = new StringBuilder();
                                if (user.getChatRoom() != null) {
                                    CMIChatRoom chatRoom = user.getChatRoom();
                                    a.append("\n");
                                    a.append(getColor(true)).append(CMILC.getIM(info.class, "newChatRoom")).append(" ");
                                    for (String line : CMILC.getIML(info.class.getSimpleName(), "newChatRoomHover")) {
                                        line = line.replace("[name]", chatRoom.getChatName());
                                        // The user count is the size of the room's user
                                        // collection.
                                        line = line.replace("[count]", String.valueOf(chatRoom.getUsers().size()));
                                        if (line.isEmpty())
                                            continue;
                                        if (!ab.toString().isEmpty())
                                            ab.append("\n");
                                        ab.append(line);
                                        a.append(line).append(" ");
                                    }
                                }
                                rm.addText(getColor(user.getChatRoom() != null) + CMILC.getIM(info.class, "newChatRoom")).addHover(ab.toString().isEmpty() ? null : ab.toString());
                                found = true;
                                break;

                            // Cuffed has no hover: players get a colored label, and the console
                            // text gets it only while the user is cuffed.
                            case "cuffed":
                                if (user.isCuffed()) {
                                    a.append(getColor(user.isCuffed())).append(CMILC.getIM(info.class, "newCuffed")).append(" ");
                                }
                                rm.addText(getColor(user.isCuffed()) + CMILC.getIM(info.class, "newCuffed"));
                                found = true;
                                break;
                            case "jailed":
                                ab = new StringBuilder();
                                if (user.isJailed()) {

                                    CMIJailCell cell = user.getCell();

                                    a.append("\n");
                                    a.append(getColor(user.isJailed())).append(CMILC.getIM(info.class, "newJailed")).append(" ");
                                    for (String line : CMILC.getIML(info.class.getSimpleName(), "newJailedHover")) {
                                        // Jail lines read the cell's jail name and id, the
                                        // remaining jailed time and the reason, with a null or
                                        // empty reason shown as "-".
                                        line = line.replace("[jail]", cell.getJail().getName());
                                        line = line.replace("[id]", String.valueOf(cell.getId()));
                                        line = line.replace("[time]", CMITimeManager.to24hourShort(user.getJailedForTime()));
                                        line = line.replace("[reason]", user.getJailedReason() == null || user.getJailedReason().isEmpty() ? "-" : user.getJailedReason());
                                        if (line.isEmpty())
                                            continue;
                                        if (!ab.toString().isEmpty())
                                            ab.append("\n");
                                        ab.append(line);
                                        a.append(line).append(" ");
                                    }
                                }
                                rm.addText(getColor(user.isJailed()) + CMILC.getIM(info.class, "newJailed")).addHover(ab.toString().isEmpty() ? null : ab.toString());
                                found = true;
                                break;
                            case "gamemode":
                                ab = new StringBuilder();

                                a.append("\n");
                                a.append(CMILC.getIM(info.class, "newGameMode", "[gameMode]", gm)).append(" ");

                                for (String line : CMILC.getIML(info.class.getSimpleName(), "newGameModeHover")) {
                                    boolean special = false;
                                    // Each hover line is matched whole after removing spaces. So "
                                    // [hp] " still matches, but "[hp] [air]" falls to default and
                                    // is kept unexpanded.
                                    switch (line.replace(" ", "")) {
                                    case "[hp]":
                                        line = line.replace("[hp]", CMILC.getIM(info.class, "newHp", "[hp]", hp, "[maxhp]", maxhp));
                                        break;
                                    case "[air]":
                                        line = line.replace("[air]", CMILC.getIM(info.class, "newAir", "[leftAir]", (p == null ? 0 : p.getRemainingAir()), "[totalAir]", (p == null ? 0 : p.getMaximumAir())));
                                        break;
                                    case "[hunger]":
                                        line = line.replace("[hunger]", CMILC.getIM(info.class, "newHunger", "[food]", food));
                                        break;
                                    case "[saturation]":
                                        line = line.replace("[saturation]", CMILC.getIM(info.class, "newSaturation", "[saturation]", satur));
                                        break;
                                    case "[exp]":
                                        line = line.replace("[exp]", CMILC.getIM(info.class, "newExp", "[totalexp]", exp, "[currentexp]", currexp, "[needexp]", needxp, "[level]", lvl));
                                        break;
                                    // Sneaking and sprinting are flagged special: they appear in
                                    // the hover but are kept out of the console text.
                                    case "[sneaking]":
                                        special = true;
                                        line = line.replace("[sneaking]", getColor((p == null ? false : p.isSneaking())) + CMILC.getIM(info.class, "newSneaking"));
                                        break;
                                    case "[sprint]":
                                        special = true;
                                        line = line.replace("[sprint]", getColor(p == null ? false : p.isSprinting()) + CMILC.getIM(info.class, "newSprint", "[sprint]"));
                                        break;
                                    case "[walkspeed]":
                                        line = line.replace("[walkspeed]", CMILC.getIM(info.class, "newWalkSpeed", "[walkspeed]", walk));
                                        break;
                                    default:
                                        break;
                                    }
                                    if (line.isEmpty())
                                        continue;
                                    if (!ab.toString().isEmpty())
                                        ab.append("\n");
                                    ab.append(line);

                                    if (!special)
                                        a.append(line).append(" ");
                                }

                                // Clicking the mode switches a survival player to creative, and
                                // any other mode (or a user without a Player) to survival, then
                                // reruns this command so the sender sees the updated report.
                                RawMessageCommand gmCommand = new RawMessageCommand() {
                                    public void run(CommandSender sender) {
                                        // gm.class here is a class literal, not the local String
                                        // gm, and its simple name forms the command.
                                        CMI.getInstance().performCommand(sender, "cmi " + gm.class.getSimpleName() + " " + user.getName() + " " + (p == null ? GameMode.SURVIVAL : (p.getGameMode() == GameMode.SURVIVAL ? GameMode.CREATIVE : GameMode.SURVIVAL)).toString());
                                        CMI.getInstance().performCommand(sender, "cmi " + info.class.getSimpleName() + " " + user.getName());
                                    };
                                };

                                rm.addText(CMILC.getIM(info.class, "newGameMode", "[gameMode]", gm)).addHover(ab.toString().isEmpty() ? null : ab.toString()).addCommand(gmCommand.getCommand());
                                found = true;
                                break;
                            // Op is read only from a Player. Users without one always show the
                            // label in the disabled color.
                            case "op":
                                if (p != null && p.isOp())
                                    a.append(getColor(p.isOp())).append(CMILC.getIM(info.class, "newOp")).append(" ");
                                rm.addText(getColor(p != null && p.isOp()) + CMILC.getIM(info.class, "newOp"));
                                found = true;
                                break;
                            case "god":

                                RawMessageCommand god = new RawMessageCommand() {
                                    public void run(CommandSender sender) {
                                        CMI.getInstance().performCommand(sender, "cmi " + god.class.getSimpleName() + " " + user.getName());
                                        CMI.getInstance().performCommand(sender, "cmi " + info.class.getSimpleName() + " " + user.getName());
                                    };
                                };
                                // God counts as active when the god flag is set, when the
                                // temporary god end lies in the future, or when that end equals
                                // -1.
                                if (user.isGod() || user.getTgod() > System.currentTimeMillis() || user.getTgod() == -1)
                                    a.append(getColor(user.isGod() || user.getTgod() > System.currentTimeMillis() || user.getTgod() == -1)).append(CMILC.getIM(info.class, "newGod")).append(" ");
                                rm.addText(getColor(user.isGod() || user.getTgod() > System.currentTimeMillis() || user.getTgod() == -1) + CMILC.getIM(info.class, "newGod"));
                                if (p != null && p.getNoDamageTicks() > 0) {
                                    // No-damage ticks are converted to milliseconds at 50 ms per
                                    // tick, so 40 ticks show as 2000 ms.
                                    rm.addHover(CMILC.getIM(info.class, "newNoDamageHover", "[time]", CMITimeManager.to24hourShort(p.getNoDamageTicks() * 50L)));
                                }
                                // The toggle click needs the god permission for oneself or its
                                // others variant; the command object also reruns the report
                                // afterwards.
                                rm.addCommand(self && CMIPerm.command_$1.hasPermission(sender, god.class.getSimpleName()) || !self && CMIPerm.command_$1_others.hasPermission(sender, god.class.getSimpleName()) ? god.getCommand() : null);
                                found = true;
                                break;
                            case "fly":

                                ab = new StringBuilder();

                                boolean flying = p == null ? false : p.isFlying();
                                // On 1.9 and later, gliding also counts as flying. The elytra note
                                // further down is added under the same version check.
                                if (Version.isCurrentEqualOrHigher(Version.v1_9_R1)) {
                                    if (p != null && p.isGliding())
                                        flying = true;
                                }

                                // The outer color follows allowFlight and the inner [flying] part
                                // follows the flying state. A player who is allowed to fly but is
                                // walking therefore shows CanFly as enabled and Flying as
                                // disabled.
                                String flyInfo = getColor(p != null && p.getAllowFlight()) + CMILC.getIM(info.class, "newFly", "[flying]", getColor(flying) + CMILC.getIM(info.class, "newFlying"));
                                a.append("\n");
                                a.append(flyInfo).append(" ");
                                a.append(CMILC.getIM(info.class, "newFlyHover", "[flyspeed]", fly)).append(" ");
                                ab.append(CMILC.getIM(info.class, "newFlyHover", "[flyspeed]", fly));

                                // Temporary fly is shown only while its end time lies in the
                                // future.
                                if (user.getTfly() > System.currentTimeMillis()) {
                                    a.append(CMILC.getIM(info.class, "newFlyTemp", "[time]", CMITimeManager.to24hourShort(user.getTfly() - System.currentTimeMillis()))).append(" ");
                                    ab.append("\n").append(CMILC.getIM(info.class, "newFlyTemp", "[time]", CMITimeManager.to24hourShort(user.getTfly() - System.currentTimeMillis())));
                                }

                                if (user.getFlightCharge().getCharge() > 0) {
                                    // Charge is truncated to two decimals through long: 12.3456
                                    // gives 1234, then 12.34.
                                    a.append(CMILC.getIM(info.class, "newFlyCharge", "[charge]", (long) (user.getFlightCharge().getCharge() * 100D) / 100D)).append(" ");
                                    ab.append("\n").append(CMILC.getIM(info.class, "newFlyCharge", "[charge]", (long) (user.getFlightCharge().getCharge() * 100D) / 100D));
                                }

                                if (Version.isCurrentEqualOrHigher(Version.v1_9_R1)) {
                                    if (p != null && p.isGliding()) {
                                        a.append(CMILC.getIM(info.class, "newElytraFlyHover")).append(" ");
                                        ab.append("\n").append(CMILC.getIM(info.class, "newElytraFlyHover"));
                                    }
                                }

                                RawMessageCommand flyCommand = new RawMessageCommand() {
                                    public void run(CommandSender sender) {
                                        CMI.getInstance().performCommand(sender, "cmi " + fly.class.getSimpleName() + " " + user.getName());
                                        CMI.getInstance().performCommand(sender, "cmi " + info.class.getSimpleName() + " " + user.getName());
                                    };
                                };

                                // Clicking toggles fly through the fly command and reruns the
                                // report, under the same self/others permission pattern.
                                rm.addText(flyInfo).addHover(ab.toString().isEmpty() ? null : ab.toString()).addCommand(self && CMIPerm.command_$1.hasPermission(sender, fly.class.getSimpleName()) || !self && CMIPerm.command_$1_others.hasPermission(sender, fly.class.getSimpleName()) ? flyCommand.getCommand() : null);
                                found = true;
                                break;
                            case "pos":
                                ab = new StringBuilder();
                                a.append("\n");
                                a.append(CMILC.getIM(info.class, "newPos")).append(" ");
                                a.append(CMILC.getIM(info.class, "newPosHover", "[world]", world, "[x]", x, "[y]", y, "[z]", z)).append(" ");
                                // The clickable Pos part and its tppos suggestion need the pos
                                // permission unless the sender is viewing themselves.
                                if (CMIPerm.command_info_pos.hasPermission(sender) || self) {
                                    ab.append(CMILC.getIM(info.class, "newPosHover", "[world]", world, "[x]", x, "[y]", y, "[z]", z));
                                    rm.addText(CMILC.getIM(info.class, "newPos")).addHover(ab.toString().isEmpty() ? null : ab.toString()).addSuggestion(toTppos(teleportPerm, world, x, y, z));
                                }
                                found = true;
                                break;
                            // The eye symbol is colored by whether the target can see the sender.
                            // The vanished marker reaches the player line only when the user is
                            // online and isSenderHidden is true, while the console text gets the
                            // vanished note for any vanished user.
                            case "see":
                                ab = new StringBuilder();
                                if (isSeeing)
                                    ab.append(CMILC.getIM(info.class, "newSeeHover"));
                                else
                                    ab.append(CMILC.getIM(info.class, "newSeeHoverNot"));
                                rm.addText(getColor(isSeeing) + CMILC.getIM(info.class, "newSee")).addHover(ab.toString().isEmpty() ? null : ab.toString());
                                if (user.isVanished()) {
                                    if (user.isOnline() && isSenderHidden)
                                        rm.addText(getColor(true) + CMILC.getIM(info.class, "vanished")).addHover(CMILC.getIM(info.class, "vanishedHover"));
                                    a.append("\n");
                                    a.append(getColor(true)).append(CMILC.getIM(info.class, "vanishedHover"));
                                }
                                found = true;
                                break;
                            case "death":
                                ab = new StringBuilder();
                                Location loc1 = user.getDeathLoc();
                                // Death, back and respawn each need a location with a non-null
                                // world and world name. Death and back also need their info
                                // permission unless self, and their tppos suggestion also needs
                                // teleportPerm.
                                if (loc1 != null && loc1.getWorld() != null && loc1.getWorld().getName() != null) {
                                    if ((CMIPerm.command_info_deathlocation.hasPermission(sender) || self)) {
                                        a.append("\n");
                                        a.append(CMILC.getIM(info.class, "newDeath")).append(" ");
                                        a.append(CMILC.getIM(info.class, "newDeathHover", "[world]", loc1)).append(" ");
                                        ab.append(CMILC.getIM(info.class, "newDeathHover", "[world]", loc1));
                                        rm.add(CMILC.getIM(info.class, "newDeath"), ab.toString().isEmpty() ? null : ab.toString(), null, toTppos(teleportPerm, loc1));
                                    }
                                }
                                found = true;
                                break;
                            case "back":
                                ab = new StringBuilder();
                                loc1 = user.getLastTeleportLocation();
                                if (loc1 != null && loc1.getWorld() != null && loc1.getWorld().getName() != null) {
                                    if ((CMIPerm.command_info_back.hasPermission(sender) || self)) {
                                        a.append("\n");
                                        a.append(CMILC.getIM(info.class, "newBack")).append(" ");
                                        a.append(CMILC.getIM(info.class, "newBackHover", "[world]", loc1)).append(" ");
                                        ab.append(CMILC.getIM(info.class, "newBackHover", "[world]", loc1));
                                        rm.add(CMILC.getIM(info.class, "newBack"), ab.toString().isEmpty() ? null : ab.toString(), null, toTppos(teleportPerm, loc1));
                                    }
                                }
                                found = true;
                                break;
                            case "bed":
                                ab = new StringBuilder();
                                // bedLoc was read before the loop and stays null for users without
                                // a Player or when the lookup threw.
                                if (bedLoc != null && bedLoc.getWorld().getName() != null) {
                                    if ((CMIPerm.command_info_bed.hasPermission(sender) || self)) {
                                        a.append("\n");
                                        a.append(CMILC.getIM(info.class, "newBed")).append(" ");
                                        a.append(CMILC.getIM(info.class, "newBedHover", "[world]", bedLoc)).append(" ");
                                        ab.append(CMILC.getIM(info.class, "newBedHover", "[world]", bedLoc));
                                        rm.addText(CMILC.getIM(info.class, "newBed")).addHover(ab.toString().isEmpty() ? null : ab.toString()).addSuggestion(toTppos(teleportPerm, bedLoc));
                                    }
                                }
                                found = true;
                                break;
                            case "respawn":
                                ab = new StringBuilder();
                                // Uses the respawn location that the home manager returned before
                                // the loop.
                                loc1 = reSpawnLoc;
                                if (loc1 != null && loc1.getWorld() != null && loc1.getWorld().getName() != null) {
                                    a.append("\n");
                                    a.append(CMILC.getIM(info.class, "newRespawn")).append(" ");
                                    a.append(CMILC.getIM(info.class, "newRespawnHover", "[world]", loc1)).append(" ");
                                    ab.append(CMILC.getIM(info.class, "newRespawnHover", "[world]", loc1));
                                    rm.add(CMILC.getIM(info.class, "newRespawn"), ab.toString().isEmpty() ? null : ab.toString(), null, toTppos(teleportPerm, loc1));
                                }
                                found = true;
                                break;
                            case "inv":
                                // The inventory button is only for other players; a sender viewing
                                // themselves never gets it.
                                if (CMIPerm.command_$1_others.hasPermission(sender, inv.class.getSimpleName()) && !self) {
                                    rm.addText(CMILC.getIM(info.class, "inv"));
                                    RawMessageCommand invCommand = new RawMessageCommand() {
                                        public void run(CommandSender sender) {
                                            CMI.getInstance().performCommand(sender, "cmi " + inv.class.getSimpleName() + " " + user.getName());
                                        };
                                    };
                                    invCommand.setKeep(true);
                                    rm.addCommand(invCommand);
                                }
                                found = true;
                                break;
                            case "ender":
                                // The ender chest button is offered to oneself, or to others with
                                // the others permission.
                                if (CMIPerm.command_$1_others.hasPermission(sender, ender.class.getSimpleName()) || self) {
                                    rm.addText(CMILC.getIM(info.class, "ender"));
                                    RawMessageCommand enderCommand = new RawMessageCommand() {
                                        public void run(CommandSender sender) {
                                            CMI.getInstance().performCommand(sender, "cmi " + ender.class.getSimpleName() + " " + user.getName());
                                        };
                                    };
                                    enderCommand.setKeep(true);
                                    rm.addCommand(enderCommand);
                                }
                                found = true;
                                break;
                            case "mail":
                                // Mail, homes and warnings add console text only when their count
                                // is non-zero. The clickable count appears whenever the permission
                                // allows, even at zero.
                                if (!user.getMails().isEmpty())
                                    a.append("\n").append(CMILC.getIM(info.class, "newMail", "[count]", user.getMails().size())).append(" ");
                                if (self && CMIPerm.command_$1.hasPermission(sender, mail.class.getSimpleName()) || !self && CMIPerm.command_$1_others.hasPermission(sender, mail.class.getSimpleName()))
                                    rm.addText(CMILC.getIM(info.class, "newMail", "[count]", user.getMails().size())).addHover(LC.info_Click).addCommand(CommandsHandler.getLabel() + " " + mail.class.getSimpleName() + " read " + user.getName());
                                found = true;
                                break;
                            case "homes":
                                if (!user.getHomes().isEmpty())
                                    a.append("\n").append(CMILC.getIM(info.class, "newHomes", "[count]", user.getHomes().size())).append(" ");
                                if (self && CMIPerm.command_$1.hasPermission(sender, homes.class.getSimpleName()) || !self && CMIPerm.command_$1_others.hasPermission(sender, homes.class.getSimpleName()))
                                    rm.addText(CMILC.getIM(info.class, "newHomes", "[count]", user.getHomes().size())).addHover(LC.info_Click).addCommand(CommandsHandler.getLabel() + " " + homes.class.getSimpleName() + " " + user.getName());
                                found = true;
                                break;
                            case "warnings":
                                if (user.getWarnings() != null && !user.getWarnings().isEmpty())
                                    a.append("\n").append(CMILC.getIM(info.class, "newWarnings", "[count]", user.getWarnings().size())).append(" ");
                                if (self && CMIPerm.command_$1.hasPermission(sender, warnings.class.getSimpleName()) || !self && CMIPerm.command_$1_others.hasPermission(sender, warnings.class.getSimpleName()))
                                    rm.addText(CMILC.getIM(info.class, "newWarnings", "[count]", user.getWarnings().size())).addHover(LC.info_Click).addCommand(CommandsHandler.getLabel() + " " + warnings.class.getSimpleName() + " " + user.getName());
                                found = true;
                                break;
                            default:
                                break;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    // Leftover text is added only when no token set found. Lines without tokens
                    // therefore arrive whole, and a line with only color tokens keeps its trailing
                    // legend.
                    if (!found)
                        rm.addText(one);
                    // Player senders get each line as soon as it is built; the console text is
                    // held until the end.
                    if (sender instanceof Player)
                        rm.show(sender);
                }
                // Non-player senders get the whole accumulated text, framed by the splitter, in
                // one message.
                if (!(sender instanceof Player)) {
                    a.append("\n");
                    a.append(LC.info_Spliter.getLocale());
                    CMILC.sendMessage(sender, a.toString());
                }

            });
        });

        // Returned before the scheduled tasks run, so success here does not mean the player was
        // found or the report was sent.
        return true;
    }

    /**
     * Returns null when there is no location or no teleport permission; otherwise it delegates
     * with the location's world name and raw coordinates.
     */
    private static String toTppos(boolean teleportPerm, Location loc) {
        if (loc != null && teleportPerm) {
            return toTppos(teleportPerm, loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ());
        }
        return null;
    }

    /**
     * Builds the suggested tppos command. The prefix is just "/" when the tppos alias is of type
     * base, otherwise "/" plus the command label and a space. x and z become their integer part
     * plus 0.5, and y is kept: for x 12.78, y 64.0, z -3.2 and world "world" the tail reads "tppos
     * 12.5 64.0 -2.5 world".
     */
    private static String toTppos(boolean teleportPerm, String world, double x, double y, double z) {
        if (!teleportPerm)
            return null;
        CommandAlias al = CMI.getInstance().getAliasManager().getAliasForCommand(tppos.class.getSimpleName());

        return "/" + (al != null && al.getType().equals(CommandAliasType.base) ? "" : CommandsHandler.getLabel() + " ") + tppos.class.getSimpleName() + " " + ((int) x + 0.5) + " " + y + " " + ((int) z + 0.5) + " " + world;
    }

    /**
     * Replaces every occurrence of oldName with String.valueOf(newValue), so a null value is
     * written as the text "null".
     */
    private static String replace(String oldString, String oldName, Object newValue) {
        return oldString.replace(oldName, String.valueOf(newValue));
    }
}
