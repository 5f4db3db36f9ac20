package com.Quarilor.CMI.Locale;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;

import java.util.List;
import java.util.Set;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Messages.CMIMultiMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The plug-in's own shared texts, and the way all its texts are sent. A command's own texts live
 * under command.[name].info.[key]; the command is given as its instance, its class or its name.
 */
public enum CMILC {

    info_CommandFormat("{gcw}Commands start with / followed by the command, without a space"),
    info_CantTeleportDistance("{gcw}You can't teleport further than {gcs}[amount] {gcw}blocks"),
    info_outsideWorldBorder("{gcw}The location is outside of the world border"),
    info_NoGameMode("{gcw}Unknown game mode"),
    info_PurgeNotEnabled("{gcw}Purge is not enabled in the config file"),
    info_IncorrectFile("{gcw}Can't find that file"),
    info_Same("{gcw}You can't open your own inventory this way"),
    info_bookDate("{gcn}Written on [date]"),
    info_mapLimit("{gcw}You can't go past the map limit"),
    info_noWorldAccess("{gcw}You have no access to that world"),
    info_InventorySave_saved("{gcp}Inventory saved under id {gcs}[id] {gcp}([time])"),
    info_InventorySave_IdDontExist("{gcw}There is no saved inventory with this id"),
    info_InventorySave_Deleted("{gcp}Saved inventory removed"),
    info_InventorySave_CantFind("{gcw}Can't find that saved inventory"),
    info_InventorySave_NoSavedInv("{gcw}[playerName] has no saved inventories"),
    info_InventorySave_list("{gcp}Saved inventories of {gcs}[playerName]{gcp}:"),
    info_InventorySave_listLine("{gcs}[id]. {gcp}[time]{gcs}[reason]{gcp} ([items] items)"),
    info_InventorySave_listHover("{gcp}Click to preview"),
    info_InventorySave_loaded("{gcp}Saved inventory {gcs}[id]{gcp} of {gcs}[owner]{gcp} loaded for {gcs}[playerName]"),
    info_InventorySave_title("[owner] inventory [id]"),
    info_InventorySave_editTitle("[owner] inventory [id] (edit)"),
    info_InventorySave_edited("{gcp}Saved inventory {gcs}[id]{gcp} of {gcs}[owner]{gcp} changed"),
    info_repairConfirm("{gcp}Repairing {gcs}[items] {gcp}items costs {gcs}[cost]{gcp}. Click to confirm"),
    info_TeamManagementDisabled("{gcw}Team management is disabled in the config file"),
    info_Any("{gcs}Any"),
    Chat_helpopHover("{gcn}Help request. Click to answer"),
    warp_list("{gcs}[pos]. {gcp}[warpName] {gcs}[worldName] {gcp}[x]:[y]:[z]"),
    Information_BadArea("{gcw}You can't do that in this area"),
    econ_commandCost("{gcp}This command costs {gcs}[cost]{gcp}. Click to confirm"),
    econ_disabled("{gcw}The economy is turned off"),
    Information_BadGameMode("{gcw}You can't do this in this game mode"),
    info_maintenance("{gcw}Server is in maintenance mode"),
    info_noSchedule("{gcw}There is no schedule of that name"),
    info_ChunksLoading("{gcw}Chunks are still loading, try again in a moment"),
    Elytra_Speed("{gcp}Speed: {gcs}[speed]{gcp}km/h"),
    afk_off("{gcu}Active"),
    EditSign_GroupNameText("{gcp}Write the group name on the sign and finish editing it"),
    Game_Divider("{gcs}----------");

    private final String text;

    CMILC(String text) {
	this.text = text;
    }

    /**
     * Where the text stands in the locale file: the name with its parts split at "_", as
     * info.CommandFormat.
     */
    public String getPath() {
	return name().replace("_", ".");
    }

    public String getDefault() {
	return text;
    }

    public String getLocale(Object... variables) {
	return CMI.getInstance().getLM().getMessage(getPath(), variables);
    }

    /** The text split into its lines. */
    public java.util.List<String> getLocLines() {
	return java.util.Arrays.asList(getLocale().split("\n"));
    }

    public void sendMessage(Object sender, Object... variables) {
	sendMessage(sender, getLocale(variables));
    }

    private static String commandName(Object cmd) {
	if (cmd instanceof String)
	    return ((String) cmd).toLowerCase();
	if (cmd instanceof Class)
	    return ((Class<?>) cmd).getSimpleName().toLowerCase();
	return cmd.getClass().getSimpleName().toLowerCase();
    }

    public static String getIM(Object cmd, String key, Object... variables) {
	return CMI.getInstance().getLM().getMessage("command." + commandName(cmd) + ".info." + key, variables);
    }

    public static List<String> getIML(Object cmd, String key, Object... variables) {
	return CMI.getInstance().getLM().getMessageList("command." + commandName(cmd) + ".info." + key, variables);
    }

    public static void info(Object cmd, Object sender, String key, Object... variables) {
	sendMessage(sender, getIM(cmd, key, variables));
    }

    public static String getOffOn(boolean online) {
	return CMI.getInstance().getLM().getMessage("info.variables." + (online ? "Online" : "Offline"));
    }

    public static String getOffOn(Player player) {
	return getOffOn(player != null && player.isOnline());
    }

    public static List<String> updateSnd(List<String> lines, Snd snd) {
	return CMI.getInstance().getLM().updateSnd(snd, lines);
    }

    public static void sendMessage(Object sender, String message) {
	sendMessage(sender, message, true);
    }

    /**
     * @param placeholders whether the receiving player's placeholders are filled in
     */
    public static void sendMessage(Object sender, String message, boolean placeholders) {
	sendMessage(sender, message, placeholders, true, true, true);
    }

    /**
     * Sends a text to a sender or to a user who is online. A leading "<T>" marks a line that
     * keeps its own format; parts after !actionbar!, !title!, !subtitle! or !broadcast! go there.
     *
     * @param placeholders whether the receiving player's placeholders are filled in
     * @param colors whether colour codes are translated
     * @param skipEmpty whether an empty text is left unsent
     * @param lines whether the text is split into lines at "\n"
     */
    public static void sendMessage(Object sender, String message, boolean placeholders, boolean colors, boolean skipEmpty, boolean lines) {
	CommandSender target = null;
	if (sender instanceof CommandSender)
	    target = (CommandSender) sender;
	else if (sender instanceof CMIUser)
	    target = ((CMIUser) sender).getPlayer(false);
	if (target == null || message == null || skipEmpty && message.isEmpty())
	    return;
	if (message.startsWith("<T>"))
	    message = message.substring(3);
	if (placeholders && target instanceof Player)
	    message = CMI.getInstance().getPlaceholderAPIManager().updatePlaceHolders((Player) target, message);
	if (colors)
	    message = CMIChatColor.translate(message);
	if (lines) {
	    for (String one : message.split("\n"))
		new CMIMultiMessage(one).show(target);
	} else
	    new CMIMultiMessage(message).show(target);
    }

    public static void broadcastMessage(String message) {
	broadcastMessage(null, message, true, null);
    }

    /**
     * Sends a text to every online player except those ignored, and to the console.
     *
     * @param toSender whether the sender gets it too
     */
    public static void broadcastMessage(CommandSender sender, String message, boolean toSender, Set<Player> ignore) {
	for (Player one : Bukkit.getOnlinePlayers()) {
	    if (ignore != null && ignore.contains(one))
		continue;
	    if (!toSender && one.equals(sender))
		continue;
	    sendMessage(one, message);
	}
	if (toSender || !(sender instanceof org.bukkit.command.ConsoleCommandSender))
	    sendMessage(Bukkit.getConsoleSender(), message);
    }

    public static void broadcastMessage(CommandSender sender, String message, boolean toSender) {
	broadcastMessage(sender, message, toSender, null);
    }
}
