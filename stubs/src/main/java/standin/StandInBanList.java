// Stand-in game server: a ban list (player names or addresses), kept in a YAML file of the server folder.
package standin;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class StandInBanList implements BanList {
    private final StandInServer server;
    private final File file;
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    StandInBanList(StandInServer server, File file) {
        this.server = server;
        this.file = file;
        load();
    }

    private static String norm(String target) {
        return target.toLowerCase(Locale.ROOT);
    }

    /** Drops bans whose time is over. */
    private synchronized void expire() {
        long now = System.currentTimeMillis();
        entries.values().removeIf(e -> e.expires != null && e.expires.getTime() <= now);
    }

    public synchronized BanEntry getBanEntry(String target) {
        expire();
        return entries.get(norm(target));
    }

    public synchronized BanEntry addBan(String target, String reason, Date expires, String source) {
        Entry e = new Entry(target, reason, expires, source);
        entries.put(norm(target), e);
        save();
        return e;
    }

    public synchronized Set<BanEntry> getBanEntries() {
        expire();
        return new LinkedHashSet<BanEntry>(entries.values());
    }

    public synchronized boolean isBanned(String target) {
        expire();
        return entries.containsKey(norm(target));
    }

    public synchronized void pardon(String target) {
        entries.remove(norm(target));
        save();
    }

    private synchronized void load() {
        if (!file.exists())
            return;
        YamlConfiguration c = YamlConfiguration.loadConfiguration(file);
        for (String key : c.getKeys(false)) {
            ConfigurationSection s = c.getConfigurationSection(key);
            if (s == null)
                continue;
            Entry e = new Entry(s.getString("target", key), s.getString("reason"), s.contains("expires") ? new Date(s.getLong("expires")) : null,
                s.getString("source"));
            e.created = new Date(s.getLong("created", System.currentTimeMillis()));
            entries.put(norm(e.target), e);
        }
    }

    synchronized void save() {
        // Entries go to a YAML file keyed by their position (0, 1, 2, …). The real server keeps
        // its bans in its JSON ban files.
        YamlConfiguration c = new YamlConfiguration();
        int i = 0;
        for (Entry e : entries.values()) {
            String k = String.valueOf(i++);
            c.set(k + ".target", e.target);
            c.set(k + ".reason", e.reason);
            c.set(k + ".source", e.source);
            c.set(k + ".created", e.created.getTime());
            if (e.expires != null)
                c.set(k + ".expires", e.expires.getTime());
        }
        try {
            c.save(file);
        } catch (IOException ex) {
            server.getLogger().warning("Could not save " + file + ": " + ex);
        }
    }

    private class Entry implements BanEntry {
        private final String target;
        private String reason;
        private Date expires;
        private String source;
        private Date created = new Date();

        Entry(String target, String reason, Date expires, String source) {
            this.target = target;
            this.reason = reason;
            this.expires = expires;
            this.source = source == null ? "Server" : source;
        }

        public String getTarget() {
            return target;
        }

        public Date getCreated() {
            return created;
        }

        public void setCreated(Date created) {
            this.created = created;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public Date getExpiration() {
            return expires;
        }

        public void setExpiration(Date expiration) {
            this.expires = expiration;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public void save() {
            synchronized (StandInBanList.this) {
                entries.put(norm(target), this);
                StandInBanList.this.save();
            }
        }

        public void remove() {
            pardon(target);
        }
    }
}
