// Stand-in for the game server API (org.bukkit): told when an attachment is removed.
package org.bukkit.permissions;

public interface PermissionRemovedExecutor {
    void attachmentRemoved(PermissionAttachment attachment);
}
