/*
 * Shows a named custom text to one player or to every online player, or lists the available texts
 * when called without arguments. Arguments are parsed by position into a text name, a page, a
 * target and a source player. The text is then looked up through the custom text manager and
 * checked against its per-text permission. It is handed back to the manager with the recipients,
 * the page and the source player's user record.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.CustomText.CText;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ctext implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
        cfg.get("list", "{gcp}Custom Text's: {gcs}");
        cfg.get("check", "{gcp}Check: {gcs}[text]");
    }

    @Override
    @CAnnotation(info = "Shows custom text", args = "[cText] (playerName/all) (sourcePlayer) (pageNumber)", tab = { "ctext", "playerName", "sourcePlayer" }, regVar = -66, consoleVar = { 2, 3, 4 }, paccess = true, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        String cTextName = null;
        Integer page = 1;
        String target = null;
        String sourcePlayer = null;

        // The first argument is always the text name. Any later argument that parses as an integer
        // becomes the page. Otherwise the first such argument becomes the target and any further
        // one becomes the source player, with the last one winning. For example, rules Steve Alex
        // 3 yields name rules, target Steve, source Alex and page 3.
        for (String one : args) {
            if (cTextName == null) {
                cTextName = one;
                continue;
            }
            try {
                page = Integer.parseInt(one);
                continue;
            } catch (Exception e) {
            }
            if (target == null) {
                target = one;
            } else {
                sourcePlayer = one;
            }
        }

        // With no arguments, builds one clickable message naming each text that is not hidden and
        // that the sender may read. Texts that need a per-text permission the sender lacks are
        // left out.
        if (cTextName == null) {
            RawMessage rm = new RawMessage();

            rm.addText(CMILC.getIM(this, "list"));
            for (Map.Entry<String, CText> one : plugin.getCTextManager().getAll().entrySet()) {
                if (one.getValue().isHidden()) {
                    continue;
                }
                if (one.getValue().isRequirePermission() && !PermissionsManager.CMIPerm.command_ctext_$1.hasPermission(sender, one.getValue().getName())) {
                    continue;
                }

                if (rm.getFinalLenght() > 0)
                    rm.addText(LC.info_ListSpliter.getLocale());
                // Hovering shows the check line, and clicking runs the command again with this
                // text's name.
                rm.addText(one.getValue().getName()).addHover(CMILC.getIM(this, "check", "[text]", one.getValue().getName())).addCommand("cmi ctext " + one.getValue().getName());
            }
            rm.show(sender);
            return true;
        }

        CText ct = plugin.getCTextManager().getCText(cTextName);
        if (ct == null) {
            CMILC.info("editctext", sender, "noText", "[name]", cTextName);
            return null;
        }
        if (ct.isRequirePermission() && !PermissionsManager.CMIPerm.command_ctext_$1.hasPermission(sender, ct.getName())) {
            LC.info_NoPermission.sendMessage(sender);
            return null;
        }

        CMIUser u = plugin.getPlayerManager().getUser(sourcePlayer);

        // The all keyword needs the others permission and sends the text, at the parsed page, to
        // each player online at that moment.
        if (target != null && target.equalsIgnoreCase("all")) {
            if (!PermissionsManager.CMIPerm.command_$1_others.hasPermission(sender, true, this.getClass().getSimpleName()))
                return null;
            Set<Player> players = new HashSet<>();
            for (Player one : Bukkit.getOnlinePlayers()) {
                players.add(one);
            }

            plugin.getCTextManager().showCText(players, u, ct, page);
            return true;
        }

        Player player = plugin.getTarget(sender, target, this);

        if (player == null) {
            return null;
        }
        if (!player.isOnline()) {
            LC.info_NotOnline.sendMessage(sender);
            return null;
        }

        // A lone text name shows page one to the target resolved from the sender.
        if (args.length == 1) {
            plugin.getCTextManager().showCText(player, u, ct, 1);
            return true;
        }

        if (args.length < 2) {
            return false;
        }

        plugin.getCTextManager().showCText(player, u, ct, page);
        return true;
    }

}
