// Replacement of the maker's library: asks a player to type one value in chat.
package net.Quarilor.CMILib.Chat;

import org.bukkit.entity.Player;

/**
 * Prints what to type and hands the player's next chat line to {@link #acceptInput}. An accepted
 * value ends the input ({@link #onClose}); a refused one asks again. Typing "cancel" calls
 * {@link #onCancel}.
 */
public abstract class ChatInput {

    private final Player player;
    private final String hint;

    /** hint says what is asked for, e.g. "value~text". */
    public ChatInput(Player player, String hint) {
	this.player = player;
	this.hint = hint;
	ask();
    }

    private void ask() {
	ChatMessageEdit edit = new ChatMessageEdit(player, null) {
	    @Override
	    public void run(String newText) {
		if (acceptInput(newText))
		    onClose();
		else
		    ask();
	    }

	    @Override
	    public void onCancel() {
		ChatInput.this.onCancel();
	    }
	};
	edit.setCheckForCancel(true);
	if (hint != null && !hint.isEmpty())
	    player.sendMessage("Enter " + hint.replace("~", ": "));
	edit.printMessage();
    }

    /** Gets the typed text; true when it is taken. */
    public abstract boolean acceptInput(String msg);

    /** Runs when the player cancels. Does nothing unless overridden. */
    public void onCancel() {
    }

    /** Runs after a value was taken. Does nothing unless overridden. */
    public void onClose() {
    }
}
