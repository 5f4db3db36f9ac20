// Stand-in game server: a player's profile (id, name, skin textures); offline, so update() only completes.
package standin;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.profile.PlayerTextures;

/**
 * Keeps id, name and a copied texture set in plain fields; equals and hashCode use only id and
 * name.
 */
public class StandInPlayerProfile implements PlayerProfile {
    private UUID id;
    private String name;
    private StandInPlayerTextures textures = new StandInPlayerTextures();

    public StandInPlayerProfile(UUID id, String name) {
        if (id == null && (name == null || name.isEmpty()))
            throw new IllegalArgumentException("Name and ID cannot both be blank");
        this.id = id;
        this.name = name;
    }

    public UUID getUniqueId() {
        return id;
    }

    public UUID getId() {
        return id;
    }

    public UUID setId(UUID id) {
        UUID old = this.id;
        this.id = id;
        return old;
    }

    public String getName() {
        return name;
    }

    public String setName(String name) {
        String old = this.name;
        this.name = name;
        return old;
    }

    public PlayerTextures getTextures() {
        return textures;
    }

    public void setTextures(PlayerTextures textures) {
        StandInPlayerTextures copy = new StandInPlayerTextures();
        if (textures != null) {
            copy.setSkin(textures.getSkin(), textures.getSkinModel());
            copy.setCape(textures.getCape());
        }
        this.textures = copy;
    }

    /** Complete when both id and name are known. */
    public boolean isComplete() {
        return id != null && name != null && !name.isEmpty();
    }

    /** There is no profile service to ask on this server: completes with this profile as it is. */
    public CompletableFuture<PlayerProfile> update() {
        return CompletableFuture.completedFuture(clone());
    }

    public boolean complete() {
        return isComplete();
    }

    /**
     * Paper would try to fill in missing data here. In this stub both complete overloads only
     * report isComplete, change nothing and ignore the textures flag.
     */
    public boolean complete(boolean textures) {
        return isComplete();
    }

    @Override
    public PlayerProfile clone() {
        StandInPlayerProfile c = new StandInPlayerProfile(id, name);
        c.setTextures(textures);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandInPlayerProfile))
            return false;
        StandInPlayerProfile p = (StandInPlayerProfile) o;
        return java.util.Objects.equals(id, p.id) && java.util.Objects.equals(name, p.name);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return "StandInPlayerProfile{id=" + id + ", name=" + name + "}";
    }
}
