/*
 * Shows or changes view and simulation distance at three scopes: globally, for one world, or for
 * one player. It works only on the Paper branch at v1_20_5 or higher; otherwise it reports that
 * the version is unsupported and returns null. Arguments may come in any order and are sorted into
 * a reset flag, the first integer, the first type word and the first remaining word as a target
 * name. Without a range it prints the current values, and with one it applies the value through
 * the CMIViewDistance setters.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.CMIViewDistance;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Container.CMIWorld;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class viewdistance implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
        cfg.get("output", "{gcp}View: {gcs}[view] {gcp}Simulation: {gcs}[simulation] {gcn}[type]");
    }

    @Override
    @CAnnotation(info = "Change view distance", args = "[range] (playerName/worldName/reset) (view/simulation)", multiTab = "[ViewRange],reset [playername],[worlds] view,simulation", regVar = {
            0, 1, 2, 3 }, consoleVar = {
                    0, 1, 2, 3 }, alias = true, others = true)

    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {

        if (!Version.isCurrentEqualOrHigher(Version.v1_20_5) || !Version.isPaperBranch()) {
            LC.info_versionNotSupported.sendMessage(sender);
            return null;
        }

        // -2 is the sentinel for "no range given", and reset uses -1.
        int ammount = -2;
        String playername = null;
        Type type = null;
        boolean reset = false;

        for (String one : args) {
            if (one.equalsIgnoreCase("reset")) {
                reset = true;
                continue;
            }
            // Only the first integer is taken as the range. For "8 10", the 10 fails the type
            // lookup and becomes the target name.
            if (ammount <= -2) {
                try {
                    ammount = Integer.parseInt(one);
                    continue;
                } catch (Exception e) {
                }
            }

            if (type == null) {
                type = Type.getType(one);
                if (type != null)
                    continue;
            }

            if (playername == null)
                playername = one;
        }

        // reset overrides any parsed number, so "reset 8" still sends -1 to the setters.
        if (reset)
            ammount = -1;

        // No range given, only show current values
        if (ammount <= -2) {

            // The global row is printed first, then a player row, then one row per loaded world.
            LC.info_Spliter.sendMessage(sender);

            CMILC.info(this, sender, "output", "[view]", CMIViewDistance.getView(), "[simulation]", CMIViewDistance.getSimulation(), "[type]", "");

            // If no named player is online, the sender is used when it is a player. From the
            // console without a name, only the global and world rows appear.
            Player player = CMIUser.getOnlinePlayer(playername);
            if (player == null && sender instanceof Player)
                player = (Player) sender;

            if (player != null)
                CMILC.info(this, sender, "output", "[view]", CMIViewDistance.getView(player), "[simulation]", CMIViewDistance.getSimulation(player), "[type]", player.getName());

            for (World one : Bukkit.getWorlds())
                CMILC.info(this, sender, "output", "[view]", CMIViewDistance.getView(one), "[simulation]", CMIViewDistance.getSimulation(one), "[type]", one.getName());
            return true;
        }

        // A range with no type word changes view distance.
        if (type == null)
            type = Type.view;

        // With no name the change applies globally; for example, "6 simulation" sets global
        // simulation distance to 6.
        if (playername == null) {
            switch (type) {
            case view:
                CMIViewDistance.setView(ammount);
                break;
            case simulation:
                CMIViewDistance.setSimulation(ammount);
                break;
            }
        } else {
            // World names are checked before player names, so a world and a player sharing a name
            // resolves to the world.
            World world = CMIWorld.getWorld(playername);
            if (world != null) {
                switch (type) {
                case view:
                    CMIViewDistance.setView(world, ammount);
                    break;
                case simulation:
                    CMIViewDistance.setSimulation(world, ammount);
                    break;
                }
                return true;
            }
            // If the name matches neither a world nor an online player, nothing changes and true
            // is still returned without a message.
            Player p = CMIUser.getOnlinePlayer(playername);
            if (p != null) {
                switch (type) {
                case view:
                    CMIViewDistance.setView(p, ammount);
                    break;
                case simulation:
                    CMIViewDistance.setSimulation(p, ammount);
                    break;
                }
            }
        }

        return true;
    }

    /**
     * Type words are matched case-insensitively against the constant names, and getType returns
     * null when there is no match.
     */
    private enum Type {
        view,
        simulation;

        public static Type getType(String name) {
            for (Type one : Type.values()) {
                if (one.name().equalsIgnoreCase(name))
                    return one;

            }
            return null;
        }
    }
}
