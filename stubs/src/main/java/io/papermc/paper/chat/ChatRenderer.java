// Stand-in for Paper's API (io.papermc.paper.chat): lays out one chat line for one viewer.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

@FunctionalInterface
public interface ChatRenderer {
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    /** The game's default "<name> message" layout. */
    static ChatRenderer defaultRenderer() {
        return (source, sourceDisplayName, message, viewer) -> Component.translatable("chat.type.text", sourceDisplayName, message);
    }
}
