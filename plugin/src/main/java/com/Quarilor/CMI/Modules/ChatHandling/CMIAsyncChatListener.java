package com.Quarilor.CMI.Modules.ChatHandling;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Chat through Paper's own chat event (used on test servers): chat room members write into their
 * room, everybody else is shown with the configured public chat format.
 */
public class CMIAsyncChatListener implements Listener {

    private ChatRenderer renderer;

    /**
     * Makes the renderer that lays out public chat lines with the configured format.
     */
    public void init() {
	LegacyComponentSerializer legacy = LegacyComponentSerializer.legacySection();
	renderer = (source, sourceDisplayName, message, viewer) -> {
	    String format = CMI.getInstance().getChatFormatManager().getBukkitFormat(source);
	    return legacy.deserialize(String.format(format, legacy.serialize(sourceDisplayName), legacy.serialize(message)));
	};
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
	CMI plugin = CMI.getInstance();
	CMIUser user = plugin.getPlayerManager().getUser(event.getPlayer());
	if (user != null && user.getChatRoom() != null) {
	    event.setCancelled(true);
	    Component message = event.message();
	    user.getChatRoom().sendMessage(user, LegacyComponentSerializer.legacySection().serialize(message));
	    return;
	}
	if (renderer != null && plugin.getChatManager().isModifyChatFormat())
	    event.renderer(renderer);
    }
}
