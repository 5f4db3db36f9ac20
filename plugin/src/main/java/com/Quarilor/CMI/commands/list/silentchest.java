/*
 * Toggles silent chest mode for the sending player through silentChestListener's shared
 * toggledSilentChest map. It writes the previous state into the user's noisyChest vanish setting
 * and reports the new state.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.SilentChest.silentChestListener;
import com.Quarilor.CMI.Modules.Vanish.VanishAction;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class silentchest implements Cmd {

    @Override
    @CAnnotation(priority = 10, info = "Toggles silent chest", args = "", tab = {}, explanation = { "Players arround you wont see chest opening animation when you opening chest", "Protocollib required for this feature to work." }, regVar = 0, consoleVar = 666, modules = "silentChest", others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        Player p = (Player) sender;
        // A missing key and a stored false both count as off.
        boolean enabled = silentChestListener.toggledSilentChest.containsKey(p.getUniqueId()) && silentChestListener.toggledSilentChest.get(p.getUniqueId());

        // Turning the mode on stores true; turning it off removes the entry, so this command never
        // leaves a false value in the map.
        if (!enabled) {
            silentChestListener.toggledSilentChest.put(p.getUniqueId(), !enabled);
        } else {
            silentChestListener.toggledSilentChest.remove(p.getUniqueId());
        }
        // noisyChest receives the old state: turning silent mode on sets it to false, and turning
        // it off sets it to true.
        CMIUser.getUser(p).getVanish().set(VanishAction.noisyChest, enabled);
        CMILC.info(this, sender, "feedback", "[offon]", (!enabled));
        return true;
    }

    @Override
    public void getExtra(ConfigReader cf) {
        // Default texts; onOpen and cantOpen are not sent by this method.
        cf.get("feedback", "{gcp}You toggled silent chest mode to {gcs}[offon].");
        cf.get("onOpen", "{gcp}Opening chest, silently.");
        cf.get("cantOpen", "{gcw}Unable to open. Loot not generated yet.");
    }
}
