// Stand-in for Paper's API (io.papermc.paper.event.player): what Paper's chat events share.
package io.papermc.paper.event.player;

import java.util.Set;

import io.papermc.paper.chat.ChatRenderer;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/**
 * Unlike Paper's class, this stub carries no signed message: its constructor takes none and there
 * is no signedMessage() getter.
 */
public abstract class AbstractChatEvent extends PlayerEvent implements Cancellable {
    private final Set<Audience> viewers;
    private final Component originalMessage;
    private ChatRenderer renderer;
    private Component message;
    private boolean cancelled = false;

    protected AbstractChatEvent(boolean async, Player player, Set<Audience> viewers, ChatRenderer renderer, Component message,
        Component originalMessage) {
        super(player, async);
        this.viewers = viewers;
        this.renderer = renderer;
        this.message = message;
        this.originalMessage = originalMessage;
    }

    /** Who will see the line (players and the console). */
    public final Set<Audience> viewers() {
        return viewers;
    }

    public final void renderer(ChatRenderer renderer) {
        if (renderer == null)
            throw new NullPointerException("renderer");
        this.renderer = renderer;
    }

    public final ChatRenderer renderer() {
        return renderer;
    }

    public final Component message() {
        return message;
    }

    public final void message(Component message) {
        if (message == null)
            throw new NullPointerException("message");
        this.message = message;
    }

    public final Component originalMessage() {
        return originalMessage;
    }

    @Override
    public final boolean isCancelled() {
        return cancelled;
    }

    @Override
    public final void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
