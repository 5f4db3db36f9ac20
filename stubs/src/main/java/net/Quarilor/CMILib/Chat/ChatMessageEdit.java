// Replacement of the maker's library: asks a player for one new text in chat.
package net.Quarilor.CMILib.Chat;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import net.Quarilor.CMILib.Colors.CMIChatColor;

/**
 * {@link #printMessage} shows the current text and waits for the player's next chat line, which is
 * passed to {@link #run}. With cancel checking on, typing "cancel" calls {@link #onCancel} and {@link #onDisable} instead.
 */
public abstract class ChatMessageEdit {

    private final CommandSender sender;
    private final String current;
    private boolean checkForCancel = false;

    public ChatMessageEdit(CommandSender sender, String current) {
        this.sender = sender;
        this.current = current;
    }

    /** Gets the typed text. */
    public abstract void run(String newText);

    /** Runs when the player cancels. Does nothing unless overridden. */
    public void onDisable() {
    }

    /** Runs when the player cancels, before {@link #onDisable}. Does nothing unless overridden. */
    public void onCancel() {
    }

    public void setCheckForCancel(boolean checkForCancel) {
        this.checkForCancel = checkForCancel;
    }

    /** Tells the player what to type and waits for the next chat line. */
    public void printMessage() {
        if (current != null && !current.isEmpty())
            sender.sendMessage(CMIChatColor.translate("&7Current: &f" + current));
        sender.sendMessage(CMIChatColor.translate("&eType the new value in chat."));
        if (checkForCancel)
            sender.sendMessage(CMIChatColor.translate("&7Type &fcancel &7to stop editing."));
        if (sender instanceof Player)
            ChatInputListener.waitFor((Player) sender, this);
    }

    void input(String text) {
        if (checkForCancel && text.trim().equalsIgnoreCase("cancel")) {
            onCancel();
            onDisable();
            return;
        }
        run(text);
    }
}
