// Stand-in for the game server API (org.bukkit.inventory.meta): the in-memory data of player heads.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.SimplePlayerProfile;

/**
 * Keeps the owner as one private profile, built from a name, a player or a copied profile, and
 * hands out only clones of it; saving writes the name and id under separate keys.
 */
public class SimpleSkullMeta extends SimpleItemMeta implements SkullMeta {
    private SimplePlayerProfile profile;

    @Override
    public String getOwner() {
        return profile == null ? null : profile.getName();
    }

    @Override
    public boolean hasOwner() {
        return profile != null;
    }

    /** By name; null or empty clears the owner. */
    @Override
    public boolean setOwner(String owner) {
        // This stub accepts a name of any length and always returns true, whereas the server API
        // refuses names longer than 16 characters and returns false.
        profile = owner == null || owner.isEmpty() ? null : new SimplePlayerProfile(null, owner);
        return true;
    }

    @Override
    public OfflinePlayer getOwningPlayer() {
        if (profile == null)
            return null;
        if (profile.getUniqueId() != null)
            return Bukkit.getOfflinePlayer(profile.getUniqueId());
        return Bukkit.getOfflinePlayer(profile.getName());
    }

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        profile = owner == null ? null : new SimplePlayerProfile(owner.getUniqueId(), owner.getName());
        return true;
    }

    @Override
    public PlayerProfile getOwnerProfile() {
        return profile == null ? null : profile.clone();
    }

    @Override
    public void setOwnerProfile(PlayerProfile profile) {
        if (profile == null) {
            this.profile = null;
            return;
        }
        SimplePlayerProfile p = new SimplePlayerProfile(profile.getUniqueId(), profile.getName());
        p.setTextures(profile.getTextures());
        this.profile = p;
    }

    @Override
    protected String metaType() {
        return "SKULL";
    }

    @Override
    protected void serializeInto(Map<String, Object> map) {
        super.serializeInto(map);
        if (profile != null) {
            if (profile.getName() != null)
                map.put("skull-owner", profile.getName());
            if (profile.getUniqueId() != null)
                map.put("skull-owner-id", profile.getUniqueId().toString());
        }
    }

    @Override
    protected void deserializeFrom(Map<String, Object> map) {
        super.deserializeFrom(map);
        Object name = map.get("skull-owner");
        Object id = map.get("skull-owner-id");
        profile = name == null && id == null ? null
            : new SimplePlayerProfile(id == null ? null : java.util.UUID.fromString(String.valueOf(id)), name == null ? null : String.valueOf(name));
    }

    /** Reads saved data (of any kind, picked by "meta-type"). */
    public static SimpleItemMeta deserialize(Map<String, Object> map) {
        return SimpleItemMeta.deserialize(map);
    }

    @Override
    protected void appendParts(List<String> parts) {
        super.appendParts(parts);
        if (profile != null)
            parts.add("profile={" + (profile.getName() == null ? "" : "name:'" + profile.getName() + "'") + (profile.getUniqueId() == null ? "" : ",id:'" + profile.getUniqueId() + "'") + "}");
    }

    @Override
    public SimpleSkullMeta clone() {
        SimpleSkullMeta c = (SimpleSkullMeta) super.clone();
        c.profile = profile == null ? null : profile.clone();
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(profile, ((SimpleSkullMeta) o).profile);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(profile);
    }
}
