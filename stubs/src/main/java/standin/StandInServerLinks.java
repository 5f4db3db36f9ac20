// Stand-in game server: the links players see in their pause menu.
package standin;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ServerLinks;

public class StandInServerLinks implements ServerLinks {
    private final List<ServerLink> links = new ArrayList<>();

    public synchronized ServerLink getLink(Type type) {
        for (ServerLink l : links)
            if (l.getType() == type)
                return l;
        return null;
    }

    public synchronized List<ServerLink> getLinks() {
        return new ArrayList<>(links);
    }

    public synchronized ServerLink setLink(Type type, URI url) {
        ServerLink old = getLink(type);
        if (old != null)
            links.remove(old);
        return addLink(type, url);
    }

    public synchronized ServerLink addLink(Type type, URI url) {
        ServerLink l = new Link(type, type.name().toLowerCase(java.util.Locale.ROOT).replace('_', ' '), url);
        links.add(l);
        return l;
    }

    public synchronized ServerLink addLink(String displayName, URI url) {
        ServerLink l = new Link(null, displayName, url);
        links.add(l);
        return l;
    }

    public synchronized boolean removeLink(ServerLink link) {
        return links.remove(link);
    }

    private static final class Link implements ServerLink {
        private final Type type;
        private final String displayName;
        private final URI url;

        Link(Type type, String displayName, URI url) {
            this.type = type;
            this.displayName = displayName;
            this.url = url;
        }

        public Type getType() {
            return type;
        }

        public String getDisplayName() {
            return displayName;
        }

        public URI getUrl() {
            return url;
        }
    }
}
