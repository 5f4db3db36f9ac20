// Stand-in for the game server API (org.bukkit.profile): a profile's skin and cape addresses.
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    boolean isEmpty();

    void clear();

    URL getSkin();

    void setSkin(URL skinUrl);

    SkinModel getSkinModel();

    void setSkin(URL skinUrl, SkinModel skinModel);

    URL getCape();

    void setCape(URL capeUrl);

    long getTimestamp();

    boolean isSigned();

    enum SkinModel {
        CLASSIC,
        SLIM
    }
}
