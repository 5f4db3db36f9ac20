/*
 * Relays messages from the configured global DiscordSRV channel into server chat, formatted with
 * the sender's CMI group chat format. The pre-process handler finds the CMI user by the Discord
 * author's name and fills the format placeholders. It then builds either a clickable hover
 * RawMessage or a plain string, delivers it to online players through main-thread scheduler tasks,
 * echoes it to the console, and cancels the event.
 */
package com.Quarilor.CMI.Modules.DiscordSRV;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;
import com.Quarilor.CMI.Containers.CMIColorTypes;
import com.Quarilor.CMI.Containers.CMITextCleaner;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.ChatFormat.ChatFormatManager;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.api.ListenerPriority;
import github.scarsz.discordsrv.api.Subscribe;
import github.scarsz.discordsrv.api.events.DiscordGuildMessagePreProcessEvent;
import github.scarsz.discordsrv.api.events.DiscordGuildMessageReceivedEvent;
import github.scarsz.discordsrv.api.events.DiscordGuildMessageSentEvent;
import github.scarsz.discordsrv.api.events.GameChatMessagePreProcessEvent;

import java.util.HashSet;
import java.util.Set;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public class DiscordSRVListener implements Listener {

	@Subscribe(priority = ListenerPriority.MONITOR)
	public void discordMessageReceived(DiscordGuildMessageReceivedEvent event) {
	}

	@Subscribe(priority = ListenerPriority.NORMAL)
	public void discordMessageReceived(DiscordGuildMessagePreProcessEvent event) {

		// These guards run in order, and any failing one returns before the event is cancelled, so
		// the message is left untouched.
		if (!CMI.getInstance().getChatManager().isModifyChatFormat()) {
			return;
		}

		if (event.isCancelled()) {
			return;
		}

		if (!Config.ChatDiscordSRV) {
			return;
		}

		// Channel names compare case-insensitively, so a channel named "Global" matches a
		// configured "global".
		if (!Config.ChatDiscordSRVGlobalChannel.equalsIgnoreCase(event.getChannel().getName())) {
			return;
		}

		// The lookup is by the Discord author's name, so a message is relayed only when that name
		// resolves to a CMI user.
		CMIUser user = CMI.getInstance().getPlayerManager().getUser(event.getAuthor().getName());
		if (user == null)
			return;
		// The player may be null, which is why the world and discord-label steps below check for
		// it.
		Player player = user.getPlayer();

		String groupFormat = CMI.getInstance().getChatFormatManager().getGroupFormat(player);

		// Placeholder expansion runs only when the format still contains a percent sign.
		if (groupFormat.contains("%")) {
			groupFormat = CMI.getInstance().getPlaceholderAPIManager().updatePlaceHolders(player, groupFormat);
		}

		// %1$s marks the display name, %2$s the message text
		String chatFormat = groupFormat.replace("%", "").replace("{displayName}", "%1$s");
		// Every literal % was stripped just above, so the only markers left are the inserted ones;
		// for example "{displayName} 50%: {message}" ends as "%1$s 50: %2$s". A failing group
		// lookup leaves {group} empty.
		try {
			chatFormat = chatFormat.replace("{group}", user.getGroupName());
		} catch (Exception e) {
			chatFormat = chatFormat.replace("{group}", "");
		}

		chatFormat = chatFormat.replace("{world}", player != null ? player.getWorld().getName() : "");

		// The linked label is used only when the player is present and DiscordSRV returns a
		// Discord id for their UUID.
		chatFormat = chatFormat.replace("{prefix}", user.getPrefix() == null ? "" : user.getPrefix()).replace("{suffix}", user.getSuffix() == null ? "" : user.getSuffix())
		       .replace("{discord}", player != null && DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(player.getUniqueId()) != null ? Config.DiscordSRVLabel : Config.DiscordSRVUnlinkedLabel)
		       .replace("{message}", "%2$s");

		// With click/hover enabled the header and body are sent as one RawMessage; otherwise they
		// are joined into a plain string.
		if (CMI.getInstance().getConfigManager().isChatClickHoverMessages()) {

			RawMessage rm = new RawMessage();
			rm.setDontBreakLine(true);

			String msg = CMI.getInstance().getMsg(LC.Chat_publicHover);

			String hoverText = CMI.getInstance().getPlaceholderAPIManager().updatePlaceHolders(player, msg);
			// The header is the format with the display name filled in and the message slot
			// emptied, carrying the hover text and reply suggestion.
			rm.addText(chatFormat.replace("%1$s", user.getDisplayName()).replace("%2$s", "")).addHover(hoverText).addSuggestion(ChatFormatManager.chatReplySuggestion.discord.getSuggestion(user));

			String message = CMITextCleaner.cleanFromColorCodes(player, event.getMessage().getContentRaw(), CMIColorTypes.publicmessage, false);

			message = CMI.getInstance().getTagManager().tag(player, message, chatFormat);

			// The console line appends the message only when the format had a {message} slot, and
			// it takes the text before URL handling and decolouring.
			String consoleMessage = chatFormat.replace("%1$s", user.getDisplayName()).replace("%2$s", "") + (chatFormat.contains("%2$s") ? message : "");
			message = CMI.getInstance().getChatFormatManager().updateUrl(CMIChatColor.deColorize(message));

			CMI.getInstance().getChatFormatManager().convertHoverOver(rm, message, player);

			// Recipients are captured here, but delivery happens later in a main-thread task.
			final Set<Player> players = new HashSet<>();

			for (Player np : Bukkit.getOnlinePlayers()) {
				players.add(np);
			}

			Bukkit.getScheduler().runTask(CMI.getInstance(), new Runnable() {
				@Override
				public void run() {
					rm.show(players);
				}
			});

			CMI.getInstance().sendMessage(Bukkit.getConsoleSender(), consoleMessage);
			// The event is cancelled only after the relay has been queued and echoed.
			event.setCancelled(true);

			if (player != null && player.isOnline() && CMI.getInstance().getConfigManager().isChatDynMapChat()) {
				CMI.getInstance().getDynMapManager().sentMessage(player, message);
			}

			return;
		}

		String header = "";

		String msg = CMI.getInstance().getMsg(LC.Chat_publicHover);

		CMI.getInstance().getPlaceholderAPIManager().updatePlaceHolders(player, msg);

		header = header + chatFormat.replace("%1$s", user.getDisplayName()).replace("%2$s", "");

		String message = CMITextCleaner.cleanFromColorCodes(player, event.getMessage().getContentRaw(), CMIColorTypes.publicmessage, false);
		message = CMI.getInstance().getTagManager().tag(player, message, chatFormat);

		String consoleMessage = chatFormat.replace("%1$s", user.getDisplayName()).replace("%2$s", "") + (chatFormat.contains("%2$s") ? message : "");
		message = CMI.getInstance().getChatFormatManager().updateUrl(CMIChatColor.deColorize(message));

		final String fmsg = header + message;

		// Each online player gets a separate scheduled task carrying the same finished string.
		for (final Player one : Bukkit.getOnlinePlayers()) {
			Bukkit.getScheduler().runTask(CMI.getInstance(), new Runnable() {
				@Override
				public void run() {
					CMI.getInstance().sendMessage(one, fmsg);
				}
			});
		}

		// The console echo and cancel mirror the hover branch.
		CMI.getInstance().sendMessage(Bukkit.getConsoleSender(), consoleMessage);
		event.setCancelled(true);
	}

	@Subscribe(priority = ListenerPriority.MONITOR)
	public void aMessageWasSentInADiscordGuildByTheBot(DiscordGuildMessageSentEvent event) {
	}

	@Subscribe(priority = ListenerPriority.LOWEST)
	public void aMessageWasSentInADiscordGuildByTheBot(GameChatMessagePreProcessEvent event) {
	}
}
