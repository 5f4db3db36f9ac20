// Stand-in game server: a profile's skin and cape addresses.
package standin;

import java.net.URL;

import org.bukkit.profile.PlayerTextures;

/**
 * Stores skin, model and cape in fields; each setSkin or setCape call renews the timestamp, and a
 * null skin forces the CLASSIC model.
 */
public class StandInPlayerTextures implements PlayerTextures {
    private URL skin;
    private SkinModel model = SkinModel.CLASSIC;
    private URL cape;
    private long timestamp = System.currentTimeMillis();

    public boolean isEmpty() {
        return skin == null && cape == null;
    }

    public void clear() {
        skin = null;
        cape = null;
        model = SkinModel.CLASSIC;
    }

    public URL getSkin() {
        return skin;
    }

    public void setSkin(URL skinUrl) {
        setSkin(skinUrl, SkinModel.CLASSIC);
    }

    public SkinModel getSkinModel() {
        return model;
    }

    public void setSkin(URL skinUrl, SkinModel skinModel) {
        skin = skinUrl;
        model = skinUrl == null || skinModel == null ? SkinModel.CLASSIC : skinModel;
        timestamp = System.currentTimeMillis();
    }

    public URL getCape() {
        return cape;
    }

    public void setCape(URL capeUrl) {
        cape = capeUrl;
        timestamp = System.currentTimeMillis();
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** Textures set here carry no signature of the game's profile service. */
    public boolean isSigned() {
        return false;
    }
}
