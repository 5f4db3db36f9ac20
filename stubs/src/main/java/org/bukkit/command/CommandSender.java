// Stand-in for the game server API (org.bukkit): whoever runs a command (player, console, block ...).
package org.bukkit.command;

import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

/** Paper: every sender is also a text audience (adventure). */
public interface CommandSender extends net.kyori.adventure.audience.Audience, Permissible {
    void sendMessage(String message);

    default void sendMessage(String... messages) {
        for (String m : messages)
            sendMessage(m);
    }

    default void sendMessage(UUID sender, String message) {
        sendMessage(message);
    }

    default void sendMessage(UUID sender, String... messages) {
        sendMessage(messages);
    }

    Server getServer();

    String getName();

    /** The name as a text component (Paper). */
    default net.kyori.adventure.text.Component name() {
        return net.kyori.adventure.text.Component.text(getName());
    }

    Spigot spigot();

    /** Chat component messages (bungeecord-chat); shown as their plain text. */
    class Spigot {
        private final CommandSender sender;

        public Spigot() {
            this(null);
        }

        public Spigot(CommandSender sender) {
            this.sender = sender;
        }

        public void sendMessage(BaseComponent component) {
            sendMessage(new BaseComponent[] { component });
        }

        public void sendMessage(BaseComponent... components) {
            if (sender != null)
                sender.sendMessage(TextComponent.toLegacyText(components));
        }

        public void sendMessage(UUID sender, BaseComponent component) {
            sendMessage(component);
        }

        public void sendMessage(UUID sender, BaseComponent... components) {
            sendMessage(components);
        }
    }
}
