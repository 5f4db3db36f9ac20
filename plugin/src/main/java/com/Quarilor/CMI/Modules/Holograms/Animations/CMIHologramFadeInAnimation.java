/*
 * Holds one value changer for each of the three animation types and drives them together. update
 * steps every changer once, and finished turns true only when each of them has finished.
 */
package com.Quarilor.CMI.Modules.Holograms.Animations;

import java.util.EnumMap;
import java.util.Map;

/** A fade of a hologram: scale, background alpha and text alpha, each changing step by step. */
public class CMIHologramFadeInAnimation {

    /**
     * EnumMap walks its keys in enum order, so update always steps Scale, then Background, then
     * Text.
     */
    private final Map<CMIHologramAnimationType, CMIHologramValueChanger> values = new EnumMap<>(CMIHologramAnimationType.class);

    public CMIHologramFadeInAnimation(CMIHologramValueChanger scale, CMIHologramValueChanger background, CMIHologramValueChanger text) {
        values.put(CMIHologramAnimationType.Scale, scale);
        values.put(CMIHologramAnimationType.Background, background);
        values.put(CMIHologramAnimationType.Text, text);
    }

    public CMIHologramValueChanger get(CMIHologramAnimationType type) {
        return values.get(type);
    }

    public void update() {
        for (CMIHologramValueChanger one : values.values())
            one.update();
    }

    /**
     * An empty map would count as finished, but the constructor always puts all three keys.
     */
    public boolean finished() {
        for (CMIHologramValueChanger one : values.values())
            if (!one.finished())
                return false;
        return true;
    }
}
