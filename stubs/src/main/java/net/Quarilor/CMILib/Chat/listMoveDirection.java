// Replacement of the maker's library: the way an entry moves in a chat list editor.
package net.Quarilor.CMILib.Chat;

public enum listMoveDirection {
    Up, Down
}
