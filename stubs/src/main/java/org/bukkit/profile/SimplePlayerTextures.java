// Stand-in for the game server API (org.bukkit.profile): skin and cape addresses kept in memory.
package org.bukkit.profile;

import java.net.URL;
import java.util.Objects;

public class SimplePlayerTextures implements PlayerTextures {
    private URL skin;
    private SkinModel skinModel = SkinModel.CLASSIC;
    private URL cape;
    private long timestamp;

    public SimplePlayerTextures() {
    }

    public SimplePlayerTextures(PlayerTextures other) {
        if (other != null) {
            this.skin = other.getSkin();
            this.skinModel = other.getSkinModel();
            this.cape = other.getCape();
            this.timestamp = other.getTimestamp();
        }
    }

    @Override
    public boolean isEmpty() {
        return skin == null && cape == null;
    }

    @Override
    public void clear() {
        skin = null;
        skinModel = SkinModel.CLASSIC;
        cape = null;
        timestamp = 0;
    }

    @Override
    public URL getSkin() {
        return skin;
    }

    @Override
    public void setSkin(URL skinUrl) {
        setSkin(skinUrl, SkinModel.CLASSIC);
    }

    @Override
    public SkinModel getSkinModel() {
        return skinModel;
    }

    @Override
    public void setSkin(URL skinUrl, SkinModel skinModel) {
        this.skin = skinUrl;
        this.skinModel = skinUrl == null || skinModel == null ? SkinModel.CLASSIC : skinModel;
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public URL getCape() {
        return cape;
    }

    @Override
    public void setCape(URL capeUrl) {
        this.cape = capeUrl;
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    /** Textures set here carry no signature from the game's profile service. */
    @Override
    public boolean isSigned() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SimplePlayerTextures))
            return false;
        SimplePlayerTextures t = (SimplePlayerTextures) o;
        return Objects.equals(String.valueOf(skin), String.valueOf(t.skin)) && skinModel == t.skinModel && Objects.equals(String.valueOf(cape), String.valueOf(t.cape));
    }

    @Override
    public int hashCode() {
        return Objects.hash(String.valueOf(skin), skinModel, String.valueOf(cape));
    }
}
