// Replacement of the maker's library: how far a chat filter rule blocks a message.
package net.Quarilor.CMILib.Chat;

/** None: the message goes on; Others: only the writer sees it; All: nobody does. */
public enum ChatFilterBlockType {
    None, Others, All
}
