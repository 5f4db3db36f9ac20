/*
 * Teleports a player to a warp, or lists warps when no warp name resolves. The arguments are
 * sorted into a warp name, a target player, a group filter, a page number and flags. A warp is
 * looked up as the target sees it, then by plain name for console, then as the sender sees it when
 * sender and target differ. The list is shown as clickable, paged chat lines, or as a GUI when
 * warp GUI mode is on. Before teleporting, the code checks blacklisted items and the warp's world,
 * and fires a cancellable CMIPlayerWarpEvent whose listeners may swap the warp.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMISoundPreset;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.Modules.Teleportations.TeleportManager;
import com.Quarilor.CMI.Modules.Warps.CmiWarp;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;
import com.Quarilor.CMI.events.CMIPlayerWarpEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class warp implements Cmd {

    /**
     * Gives each message key its default text. perform reads these keys through CMILC.info and
     * CMILC.getIM, where bracketed tokens such as [warp] and [creator] are filled in.
     */
    @Override
    public void getExtra(ConfigReader cfg) {
        cfg.get("list", "{gcp}Warps: {gcs}");
        cfg.get("click", "{gcp}Click to teleport to {gcs}[warp]");
        cfg.get("teleported", "{gcp}Teleported to warp: {gcs}[warp]");
        cfg.get("noWarps", "{gcw}There is no saved warps");
        cfg.get("autoLoreName", "{gcs}[warpName]");
        cfg.get("autoLoreFormat", Arrays.asList("{gcs}[worldName]", "{gcs}[x]:[y]:[z]", "{gcs}[creator]"));
        cfg.get("creator", "{gcp}Creator: {gcs}[creator]");
        cfg.get("noWarpByName", "{gcw}There is no warps by this name");
        cfg.get("noAccess", "{gcw}No access to this warp");
        cfg.get("guiTitle", "{gcp}Warps");
        cfg.get("pageTitles", Arrays.asList("&2Warps 1", "&8Warps 2", "&0Warps 3"));
    }

    @Override
    @CAnnotation(info = "Teleports to warp location", args = "(warpName) (playerName) (-s) (-g:[groupName]) (-p:[pageNumber])", regVar = {
        0, 1, 2, 3, 4}, tab = {"warps", "playername"}, consoleVar = {1, 2, 3, 4}, others = true, customAlias = "warps")
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        String warpName = null;
        String playername = null;
        String group = null;
        boolean silent = false;
        Integer page = null;
        boolean own = false;
        // Each argument is tested in a fixed order: flags, then an existing warp name, then an
        // online player whose name matches exactly, then leftovers. With "/warp bob spawn", where
        // bob is online and spawn is a warp, bob becomes the player and spawn the warp. A token
        // that is both a warp and a player name becomes the warp the first time it appears.
        for (String one : args) {
            if (one.equalsIgnoreCase("-own")) {
                own = true;
                continue;
            }
            if (one.startsWith("-g:")) {
                group = one.substring("-g:".length());
                continue;
            }
            if (one.equalsIgnoreCase("-s")) {
                // The -s token is used up even without the silent permission, so it never becomes
                // a warp or player name.
                if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender)) {
                    silent = true;
                }
                continue;
            }
            if (one.startsWith("-p:")) {
                // A -p: token with a non-numeric suffix skips the continue and falls through to
                // the warp and player checks below.
                try {
                    page = Integer.parseInt(one.substring("-p:".length()));
                    continue;
                } catch (Exception ex) {
                }
            }
            if (warpName == null && plugin.getWarpManager().getWarp(one) != null) {
                warpName = one;
                continue;
            }
            Player p;
            // The name comparison after the lookup means the token counts as a player only when
            // the found player's name equals it, ignoring case.
            if (playername == null && (p = CMIUser.getOnlinePlayer(sender, one, true)) != null && p.getName().equalsIgnoreCase(one)) {
                playername = one;
                continue;
            }

            // Unmatched tokens fill the warp name first and the player name after, so a later
            // leftover overwrites an earlier player name.
            if (warpName == null) {
                warpName = one;
            } else {
                playername = one;
            }
        }

        // A null target ends the command here, with no message from this method.
        Player target = plugin.getTarget(sender, playername, this);
        if (target == null) {
            return null;
        }

        CmiWarp warp = plugin.getWarpManager().getWarp(target, warpName);

        if (!(sender instanceof Player)) {
            warp = plugin.getWarpManager().getWarp(warpName);
        }

        // When a player targets someone else and the target's lookup finds nothing, the sender's
        // own view is tried, so a warp the sender can see still resolves.
        if (sender instanceof Player && warp == null && !sender.getName().equals(target.getName())) {
            warp = plugin.getWarpManager().getWarp((Player) sender, warpName);
        }

        // A name that was given but not found is an error. Having no name at all leads to the
        // listing below.
        if (warp == null && warpName != null) {
            CMILC.info(this, sender, "noWarpByName");
            return null;
        }

        if (warp == null) {

            if (!PermissionsManager.CMIPerm.command_warp_showlist.hasPermission(sender))
                return null;

            List<CmiWarp> warps = new ArrayList<>();

            if (page == null)
                page = 1;

            // GUI mode asks the manager for one page only. Chat mode passes a null page to get
            // every warp and pages them locally.
            if (sender instanceof Player && plugin.getWarpManager().isWarpGUI()) {
                warps = plugin.getWarpManager().getWarps(target, page, group, false, own);
            } else {
                warps = plugin.getWarpManager().getWarps(target, null, group, false, own);
            }

            // The TreeMap sorts the warps by name. Warps with equal names collapse into one entry,
            // and the last one added wins.
            Map<String, CmiWarp> warpList = new TreeMap<>();

            for (CmiWarp one : warps) {
                warpList.put(one.getName(), one);
            }
            warps.clear();
            warps.addAll(warpList.values());

            if (!warps.isEmpty()) {
                if (!plugin.getWarpManager().isWarpGUI()) {
                    // The list shows ten entries per page. Entries before the requested page are
                    // skipped and the loop stops after it, so page 2 shows sorted entries 11 to
                    // 20.
                    PageInfo pi = new PageInfo(10, warps.size(), page);
                    for (CmiWarp one : warps) {
                        if (pi.isContinue()) {
                            continue;
                        }
                        if (pi.isBreak()) {
                            break;
                        }
                        // A NullPointerException from a warp with incomplete data is caught per
                        // entry, so one broken warp is reported to the console instead of cutting
                        // the listing short.
                        try {
                            RawMessage rm = new RawMessage();
                            String c = "";

                            // The creator suffix is added to both the line text and the hover.
                            if (plugin.getWarpManager().isWarpShowCreator() && one.getCreator() != null) {
                                c = " " + CMILC.getIM("warp", "creator", "[creator]", one.getCreatorName());
                            }

                            // Clicking runs the warp command with the warp's internal name, not
                            // its shown name, plus the target's name, so the click teleports the
                            // listed target.
                            rm.addText(CMILC.warp_list.getLocale(
                                               "[pos]", pi.getPositionForOutput(),
                                               "[warpName]", one.getShownName(),
                                               "[worldName]", one.getLoc().getWorld().getName(),
                                               "[x]", one.getLoc().getBlockX(),
                                               "[y]", one.getLoc().getBlockY(),
                                               "[z]", one.getLoc().getBlockZ()) + c)
                              .addHover(CMILC.getIM(this, "click", "[warp]", one.getShownName()) + c)
                              .addCommand("cmi warp " + one.getName() + " " + target.getName());
                            rm.show(sender);
                        } catch (java.lang.NullPointerException ex) {
                            plugin.consoleMessage("Failed to show warp information (" + one.getName() + ") remove it or fix possible issues throw warps file");
                        }
                    }
                    // The page links use the "-p:" prefix so that they re-enter this parser with a
                    // page number.
                    pi.autoPagination(sender, CommandsHandler.getLabel() + " " + this.getClass().getSimpleName(), "-p:");
                    return true;
                }

                // The GUI is opened for the target, not the sender.
                plugin.getWarpManager().openComplexGUI(target, page, group);
                return null;

            } else {
                CMILC.info(this, sender, "noWarps");
            }

            return null;
        }

        if (plugin.getUtilManager().haveBlackListedItems(target, TeleportManager.TpAction.warp)) {
            return null;
        }

        if (warp.getLoc() == null || warp.getLoc().getWorld() == null) {
            LC.info_worldDontExist.sendMessage(sender);
            return null;
        }

        // Listeners may cancel the teleport or swap the warp. A swapped-in null stops the command.
        CMIPlayerWarpEvent event = new CMIPlayerWarpEvent(target, warp, sender);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }

        warp = event.getWarp();
        if (warp == null) {
            return null;
        }

        final boolean fsilent = silent;
        // The shown name is read after the event, so the message names the warp that was actually
        // used.
        final String fwarpName = warp.getShownName();

        // The teleport finishes later. perform returns true at once, and the callback shows
        // failure feedback to the sender even in silent mode. Silent mode only suppresses the
        // success sound and the message to the target.
        CMI.getInstance().getTeleportHandler().teleportPlayer(target, warp.getLocIncRand(), CMITeleportType.Warp).thenAccept(feedback -> {
            if (!feedback.isSuccess()) {
                feedback.showFeedbackMessage(sender, target);
                return;
            }
            if (fsilent) {
                return;
            }

            CMISoundPreset.TeleportWarp.play(target, feedback.getLocation());
            CMILC.info(this, target, "teleported", "[warp]", fwarpName);
        });

        return true;
    }
}
