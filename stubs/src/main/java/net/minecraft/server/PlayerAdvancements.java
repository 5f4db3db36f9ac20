// Stand-in for the game's server classes (net.minecraft.server): a player's advancement tracking.
package net.minecraft.server;

public class PlayerAdvancements {
    private boolean listening = true;

    /** Stops reacting to game events (done when the player object is thrown away). */
    public void stopListening() {
        listening = false;
    }

    public boolean isListening() {
        return listening;
    }
}
