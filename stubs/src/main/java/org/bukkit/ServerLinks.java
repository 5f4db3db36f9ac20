// Stand-in for the game server API (org.bukkit): the links players see in their pause menu.
package org.bukkit;

import java.net.URI;
import java.util.List;

public interface ServerLinks {
    ServerLink getLink(Type type);

    List<ServerLink> getLinks();

    ServerLink setLink(Type type, URI url);

    ServerLink addLink(Type type, URI url);

    ServerLink addLink(String displayName, URI url);

    boolean removeLink(ServerLink link);

    interface ServerLink {
        /** The kind for a known link; null for a custom one. */
        Type getType();

        String getDisplayName();

        URI getUrl();
    }

    enum Type {
        REPORT_BUG,
        COMMUNITY_GUIDELINES,
        SUPPORT,
        STATUS,
        FEEDBACK,
        COMMUNITY,
        WEBSITE,
        FORUMS,
        NEWS,
        ANNOUNCEMENTS
    }
}
