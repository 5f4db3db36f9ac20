// Replacement of the maker's library: where a command the program runs on someone's behalf comes from.
package net.Quarilor.CMILib.Container;

/**
 * Marks where a command run on someone's behalf comes from: a window button or a chat link that
 * runs it quietly (silent), or the rank commands (rank).
 */
public enum CommandType {
    silent, rank;
}
