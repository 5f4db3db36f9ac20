/*
 * Lists online players within a radius of the sending player, nearest first, as clickable chat
 * lines. The radius comes from the arguments or the config, is raised to at least 1 and is capped
 * by a permission-based maximum. Candidates are filtered by world, visibility, spectator mode and
 * a hide permission, then collected in a TreeMap keyed by distance. The print loop may drop or
 * mask invisible players, can round distances, and stops after a configured count.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;
import com.Quarilor.CMI.Containers.CMIDirection;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionInfo;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.Map;
import java.util.TreeMap;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public class near implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
        cfg.get("nope", "{gcp}Nobody is near you");
        cfg.get("list", "{gcp}[place]. {gcs}[playerDisplayName] {gcp}- {gcs}[distance]m");
        cfg.get("aproxList", "{gcp}[place]. {gcs}[playerDisplayName] {gcp}- {gcs}[dir] {gcn}~[distance]m");
    }

    @CAnnotation(
            priority = 48,
            info = "Check who is near you",
            args = "(distance)",
            tab = "100%%",
            explanation = {},
            regVar = {0, 1},
            consoleVar = 666,
            others = false
    )
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        int radius = Config.NearDefaultDistance;

        // Every argument that parses as an integer overwrites the radius, so the last number wins;
        // other words are ignored.
        for (String one : args) {
            try {
                radius = Integer.parseInt(one);
            } catch (Exception e) {
            }
        }

        Player user = (Player) sender;
        if (radius < 1) {
            radius = 1;
        }
        PermissionInfo max = plugin.getPermissionsManager().getPermissionInfo(user, PermissionsManager.CMIPerm.command_near_max_$1, 5000L);

        // The permission maximum only lowers the radius: e.g. a request of 500 with a maximum of
        // 200 becomes 200.
        if (max != null && max.getMaxValue() != null && radius > max.getMaxValue()) {
            radius = max.getMaxValue().intValue();
        }

        // The TreeMap iterates by ascending distance; players at an identical distance share a
        // key, so the one put last replaces the earlier one.
        Map<Double, Player> List = new TreeMap<Double, Player>();
        Location loc = user.getLocation();
        for (Player EnderPearl : Bukkit.getOnlinePlayers()) {
            if (!loc.getWorld().equals(EnderPearl.getLocation().getWorld())) {
                continue;
            }
            if (EnderPearl.getUniqueId().equals(user.getUniqueId())) {
                continue;
            }

            double dist = loc.distance(EnderPearl.getLocation());

            if (radius < dist) {
                continue;
            }

            if (!user.canSee(EnderPearl))
                continue;

            // Spectators are listed only to senders who are spectators themselves.
            if (!user.getGameMode().name().equals("SPECTATOR") && EnderPearl.getGameMode().name().equals("SPECTATOR"))
                continue;

            if (PermissionsManager.CMIPerm.command_near_hide.hasSetPermission(EnderPearl)) {
                continue;
            }

            List.put(dist, EnderPearl);
        }

        if (!List.isEmpty()) {
            int i = 0;
            Snd tpData = new Snd();
            tpData.setSender(user);

            boolean access = PermissionsManager.CMIPerm.command_$1.hasPermission(sender, point.class.getSimpleName());

            for (Map.Entry<Double, Player> one : List.entrySet()) {
                boolean obfuscate = false;
                if (Config.NearHideInvisible && one.getValue().getPotionEffect(PotionEffectType.INVISIBILITY) != null) {
                    if (!Config.NearHideObfuscate)
                        continue;
                    obfuscate = true;
                }
                // i counts only printed lines, so skipped players use no place number and do not
                // count toward NearCommandCount.
                i++;
                if (i == 1) {
                    LC.info_Spliter.sendMessage(sender);
                }

                if (!obfuscate) {
                    tpData.resetTarget();
                    tpData.setTarget(one.getValue());
                } else {
                    tpData.resetTarget();
                    tpData.setTargetName("&k" + "********");
                }
                RawMessage rm = new RawMessage();

                // NearCommand selects the approximate line with a direction and a rounded
                // distance; otherwise the exact line shows the distance cut to two decimals, e.g.
                // 12.3456 becomes 12.34.
                if (Config.NearCommand) {
                    int blocks = one.getKey().intValue();

                    // Rounds down to one significant digit from 10 up: 7.8 gives 7, 47.2 gives 40,
                    // 347.6 gives 300 and 2510 gives 2000.
                    if (one.getKey() < 10)
                        blocks = one.getKey().intValue();
                    else if (one.getKey() < 100)
                        blocks = ((int) (one.getKey() / 10) * 10);
                    else if (one.getKey() < 1000)
                        blocks = ((int) (one.getKey() / 100) * 100);
                    else
                        blocks = ((int) (one.getKey() / 1000) * 1000);

                    rm.addText(CMILC.getIM(this, "aproxList",
                            "[place]", i,
                            tpData,
                            "[distance]", blocks,
                            "[dir]", CMIDirection.getFromLocations(one.getValue().getLocation(), user.getLocation()).getTranslatedName()));
                } else
                    rm.addText(CMILC.getIM(this, "list",
                            "[place]", i,
                            tpData,
                            "[distance]", ((int) (100.0 * one.getKey()) / 100.0),
                            "[dir]", CMIDirection.getFromLocations(one.getValue().getLocation(), user.getLocation()).getTranslatedName()));
                // Hover text and the click command are added only when the sender may use the
                // point command; with NearDirection off, both are given null.
                if (access) {
                    rm.addHover(Config.NearDirection ? LC.info_Show.getLocale() : null);
                    rm.addCommand(Config.NearDirection ? CommandsHandler.getLabel() + " " + point.class.getSimpleName() + " " + plugin.getPlayerManager().convertLocToString(one.getValue().getLocation()) : null);
                }

                rm.show(sender);
                if (i >= Config.NearCommandCount) {
                    break;
                }
            }
            // The map can hold players yet print nothing when every entry was an invisible player
            // that got skipped, so "nope" is sent here too.
            if (i == 0)
                CMILC.info(this, sender, "nope");

        } else
            CMILC.info(this, sender, "nope");
        return true;
    }
}
