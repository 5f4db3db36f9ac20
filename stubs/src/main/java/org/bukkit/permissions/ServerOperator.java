// Stand-in for the game server API (org.bukkit): something that can be made a server operator.
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();

    void setOp(boolean value);
}
