// Replacement of the maker's library: who runs a shadow command once it is used.
package net.Quarilor.CMILib.Shadow;

/** Who runs a shadow command: the player it was made for, or the console. */
public enum ShadowCommandType {
    Player, Console;
}
