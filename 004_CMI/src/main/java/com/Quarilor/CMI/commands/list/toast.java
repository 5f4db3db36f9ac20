/*
 * Shows a one-off advancement toast with a message to one online player or to all of them. Words
 * after the target are joined into the text, except -icon:, which picks the icon item, and -t:,
 * which picks the frame type. Missing values fall back to paper and TASK. The advancement is built
 * under a fixed key, titled through the message template and shown to every collected player. If
 * showing fails, it retries once with the icon given as a lowercase material name.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.Quarilor.CMILib.Advancements.AdvancementBackground;
import net.Quarilor.CMILib.Advancements.AdvancementFrameType;
import net.Quarilor.CMILib.Advancements.CMIAdvancement;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class toast implements Cmd {
    @Override
    public void getExtra(ConfigReader c) {
        c.get("message", "&f[message]");
    }

    @Override
    @CAnnotation(priority = 48, info = "&eSends toast message to player", args = "[playerName/all] (-t:[advType]) (-icon:[material]) [message]",

	tab = {"playername", "-t:goal%%-t:challenge%%-t:task", "%%-icon:stone" },

	regVar = {-100, -1 }, consoleVar = {-100, -1 }, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        // Toasts are limited to 1.12 and above.
        if (Version.isCurrentLower(Version.v1_12_R1)) {
            CMILC.sendMessage(sender, "&cCant use this command on your server version! Only 1.12 and above");
            return null;
        }
        String target = args[0];

	// Every recipient goes into this list, so a single show call serves both the single-player and
	// "all" cases.
	List<Player> players = new ArrayList<>();
	Player singlePlayer = null;

        if (target.equalsIgnoreCase("all")) {
            for (Player one : Bukkit.getOnlinePlayers())
                players.add(one);
        } else {
	    singlePlayer = CMIUser.getOnlinePlayer(target, true);
	    if (singlePlayer == null) {
                LC.info_NoPlayer.sendMessage(sender);
                return null;
            }
	    players.add(singlePlayer);
        }

        List<String> list = Arrays.asList(Arrays.copyOfRange(args, 1, args.length));

        String message = "";
	CMIItemStack icon = CMIMaterial.PAPER.newCMIItemStack();
        AdvancementFrameType type = null;
        for (String line : list) {
            if (line.startsWith("-icon:")) {
                // A later -icon: overrides an earlier one. A failed deserialize is caught by the
                // null checks below.
                icon = CMIItemStack.deserialize(line.substring("-icon:".length()));
                continue;
            }
            if (line.startsWith("-t:")) {
                type = AdvancementFrameType.getFromString(line.substring("-t:".length()));
                continue;
            }
            if (!message.isEmpty())
                message += " ";
            message += line;
        }

        // A null, typeless or NONE icon reverts to paper.
        if (icon == null || icon.getType() == null || icon.getCMIType().equals(CMIMaterial.NONE)) {
            icon = CMIMaterial.PAPER.newCMIItemStack();
        }

        if (type == null) {
            type = AdvancementFrameType.TASK;
        }

        // Color codes are translated only for senders with the action bar color permission.
        if (PermissionsManager.CMIPerm.actionbar_colors.hasPermission(sender)) {
            message = CMIChatColor.translate(message);
        }

        // Placeholders are resolved only when there is exactly one recipient, because all
        // recipients share one title. "all" with a single player online also resolves against that
        // player.
        if (players.size() == 1)
	    message = plugin.getPlaceholderAPIManager().updatePlaceHolders(players.get(0), message);

        // The key is the same on every call.
        CMIAdvancement adv = new CMIAdvancement().setId(new NamespacedKey(plugin, "cmi/commandToast")).setDescription("_").setIcon(icon
	    .getCMIType()).setData(icon.getData()).setAnnounce(false).setHidden(false).setToast(true).setBackground(AdvancementBackground.ADVENTURE)
		.setFrame(type);
	adv.setTitle(CMILC.getIM(this, "message", "[messsage]", message, "[message]",
	    message));
        // Any failure to attach the full item is ignored, and the icon type and data set above
        // remain.
        try {
	    adv.setItem(icon.getItemStack());
        } catch (Throwable e) {
        }

	// Custom model data is copied only when the icon item carries that NBT value.
	Integer customModelData = icon.getNbtInt("CustomModelData");
        if (customModelData != null) {
	    adv.setCustomModelData(customModelData);
        }

        try {
	    adv.show(players.toArray(new Player[players.size()]));
        } catch (Exception | Error e) {
	    // The retry uses the Bukkit name, lowercased with spaces turned to underscores, so
	    // "Diamond Sword" becomes "diamond_sword". "stone" is used when there is no name.
	    adv.setIcon(icon.getBukkitName() == null ? "stone" : icon.getBukkitName().toLowerCase().replace(" ", "_"));
	    adv.show(players.toArray(new Player[players.size()]));
        }

        return true;
    }
}
