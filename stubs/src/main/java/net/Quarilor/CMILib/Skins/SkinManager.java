// Replacement of the maker's library: skins known by player name and id, remembered from the profiles of players seen on this server.
package net.Quarilor.CMILib.Skins;

import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Skin images by player name and id. A skin is learnt from the profile of an online player of
 * that name; there is no lookup at the account service, so a player never seen here has none.
 */
public class SkinManager {

    private final Map<String, URL> byName = new ConcurrentHashMap<>();
    private final Map<UUID, URL> byId = new ConcurrentHashMap<>();

    /** The skin image of the player of that name; null when unknown. */
    public URL getSkin(String name) {
        if (name == null)
            return null;
        URL url = byName.get(name.toLowerCase(Locale.ROOT));
        if (url != null)
            return url;
        Player player = Bukkit.getPlayerExact(name);
        if (player == null || player.getPlayerProfile().getTextures().getSkin() == null)
            return null;
        url = player.getPlayerProfile().getTextures().getSkin();
        byName.put(name.toLowerCase(Locale.ROOT), url);
        byId.put(player.getUniqueId(), url);
        return url;
    }

    public void removeSkinFromCache(String name) {
        if (name != null)
            byName.remove(name.toLowerCase(Locale.ROOT));
    }

    public void removeSkinFromCache(UUID uuid) {
        if (uuid != null)
            byId.remove(uuid);
    }
}
