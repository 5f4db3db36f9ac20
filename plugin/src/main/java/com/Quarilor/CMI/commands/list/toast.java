/*
 * Builds a toast-only advancement and shows it to one named online player or to everyone online,
 * so the message appears as an advancement popup. Arguments after the target are split into -icon:
 * and -t: options and message words. A missing or unusable icon falls back to paper, and a missing
 * frame falls back to task. The text is coloured and placeholder-filled, then put into the
 * configured title template. If showing with the item stack throws, the icon is set again by its
 * name string and showing is retried.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.Util;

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
    @CAnnotation(info = "Sends toast message to player", args = "[playerName/all] (-t:[advType]) (-icon:[material]) [message]", tab = {
	"playername", "-t:goal%%-t:challenge%%-t:task", "%%-icon:stone" }, regVar = { -100, -1 },
		consoleVar = { -100, -1 }, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	// Older servers get an error and null, so none of the advancement calls below run.
	if (Version.isCurrentLower(Version.v1_12_R1)) {
	    CMILC.sendMessage(sender, "&cCant use this command on your server version! Only 1.12 and above");
	    return null;
	}

	String playerName = args[0];

	List<Player> players = new ArrayList<Player>();

	Object type = null;

	// The word all, in any case, targets everyone online right now; any other word must resolve to
	// one online player or the command stops.
	if (playerName.equalsIgnoreCase("all")) {
	    for (Player one : Bukkit.getOnlinePlayers()) {
		players.add(one);
	    }
	} else {
	    Player player = CMIUser.getOnlinePlayer(playerName, true);
	    if (player == null) {
		LC.info_NoPlayer.sendMessage(sender);
		return null;
	    }
	    players.add(player);
	}

	List<String> list = Arrays.asList(Arrays.copyOfRange(args, 1, args.length));

	String message = "";

	CMIItemStack item = CMIMaterial.PAPER.newCMIItemStack();

	AdvancementFrameType frameType = null;

	// Option tokens may appear anywhere, and a later one of the same kind overwrites an earlier
	// one; other words are joined by single spaces, e.g. hello -t:goal world gives the message
	// hello world with the goal frame.
	for (String one : list) {
	    if (one.startsWith("-icon:")) {
		item = CMIItemStack.deserialize(one.substring("-icon:".length()));
		continue;
	    }

	    if (one.startsWith("-t:")) {
		frameType = AdvancementFrameType.getFromString(one.substring("-t:".length()));
		continue;
	    }

	    if (!message.isEmpty()) {
		message += " ";
	    }
	    message += one;
	}

	// A failed deserialize, an unknown material, or an air or none type would leave no visible
	// icon, so paper is used instead.
	if (item == null || item.getType() == null || item.getCMIType().equals(CMIMaterial.NONE) || item.getCMIType().equals(CMIMaterial.AIR)) {
	    item = CMIMaterial.PAPER.newCMIItemStack();
	}

	if (frameType == null) {
	    frameType = AdvancementFrameType.TASK;
	}

	if (PermissionsManager.CMIPerm.actionbar_colors.hasPermission(sender)) {
	    message = CMIChatColor.translate(message);
	}

	// Placeholders need a single player for context, so with all they stay as typed.
	if (players.size() == 1)
	    message = plugin.getPlaceholderAPIManager().updatePlaceHolders(players.get(0), message);

	// Every use shares this one key in the plugin's namespace, so each toast is the same
	// advancement carrying a new title and icon.
	String id = "cmi/commandToast";
	CMIAdvancement advancement =
	    new CMIAdvancement().setId(new NamespacedKey(plugin, id)).setDescription("_").setItem(item.getItemStack())
		.setAnnounce(false).setHidden(false).setToast(true).setBackground(AdvancementBackground.ADVENTURE).setFrame(frameType)
		.setTitle(CMILC.getIM(this, "message", "[messsage]", message, "[message]", message));

	try {
	    advancement.setItem(item.getItemStack());
	} catch (Throwable e) {
	}

	Integer modelId = Util.getCustomModelData(item.getItemStack());

	if (modelId != null) {
	    advancement.setCustomModelData(modelId);
	}

	// If any exception or error occurs, the icon becomes the lowercase, underscore-joined material
	// name (stone if there is none) and showing is tried once more, uncaught.
	try {
	    advancement.show(players.toArray(new Player[players.size()]));
	} catch (Exception | Error e) {
	    advancement.setIcon(item.getBukkitName() == null ? "stone" : item.getBukkitName().toLowerCase().replace(" ", "_"));
	    advancement.show(players.toArray(new Player[players.size()]));
	}
	return true;
    }
}
