// Stand-in for the game server API (org.bukkit.block): a command block.
package org.bukkit.block;

public interface CommandBlock extends TileState {
    String getCommand();

    void setCommand(String command);

    String getName();

    void setName(String name);
}
