// Stand-in for the game server API (org.bukkit.profile): a player profile kept in memory (no profile service is asked).
package org.bukkit.profile;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Serves both the server API and Paper's profile type. */
public class SimplePlayerProfile implements com.destroystokyo.paper.profile.PlayerProfile {
    private final UUID uniqueId;
    private String name;
    private SimplePlayerTextures textures = new SimplePlayerTextures();

    /** Either the id or the name may be null, not both. */
    public SimplePlayerProfile(UUID uniqueId, String name) {
        if (uniqueId == null && (name == null || name.isEmpty()))
            throw new IllegalArgumentException("Name and ID cannot both be blank");
        this.uniqueId = uniqueId;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public UUID getId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String setName(String name) {
        String old = this.name;
        this.name = name;
        return old;
    }

    /** A copy; changes count once set back. */
    @Override
    public PlayerTextures getTextures() {
        return new SimplePlayerTextures(textures);
    }

    @Override
    public void setTextures(PlayerTextures textures) {
        this.textures = new SimplePlayerTextures(textures);
    }

    @Override
    public boolean isComplete() {
        return uniqueId != null && name != null && !name.isEmpty();
    }

    /** Nothing to look up here: completes at once with a copy of this profile. */
    @Override
    public CompletableFuture<com.destroystokyo.paper.profile.PlayerProfile> update() {
        return CompletableFuture.completedFuture(clone());
    }

    @Override
    public SimplePlayerProfile clone() {
        SimplePlayerProfile copy = new SimplePlayerProfile(uniqueId, name);
        copy.textures = new SimplePlayerTextures(textures);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SimplePlayerProfile))
            return false;
        SimplePlayerProfile p = (SimplePlayerProfile) o;
        return Objects.equals(uniqueId, p.uniqueId) && Objects.equals(name, p.name) && textures.equals(p.textures);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uniqueId, name, textures);
    }

    @Override
    public String toString() {
        return "PlayerProfile{uniqueId=" + uniqueId + ", name=" + name + "}";
    }
}
