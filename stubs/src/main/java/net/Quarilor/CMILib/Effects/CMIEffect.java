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
}
