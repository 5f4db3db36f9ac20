// Replacement of the maker's library: one particle effect (its kind and how it is shown).
package net.Quarilor.CMILib.Effects;

import net.Quarilor.CMILib.Effects.CMIEffectManager.CMIParticle;

public class CMIEffect {

    private CMIParticle particle;

    public CMIEffect(CMIParticle particle) {
        this.particle = particle;
    }

    public CMIParticle getParticle() {
        return particle;
    }

    /** The text form of the effect: its particle kind's name. */
    public String serialize() {
        return particle == null ? "" : particle.name();
    }

    /** The effect a text made by serialize() (or a particle name) stands for; null when the particle is unknown. */
    public static CMIEffect deserialize(String text) {
        if (text == null)
            return null;
        String name = text.split(";", 2)[0].trim();
        return CMIParticle.getCMIEffect(name);
    }
}
