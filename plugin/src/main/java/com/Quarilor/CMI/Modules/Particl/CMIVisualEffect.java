package com.Quarilor.CMI.Modules.Particl;

import org.bukkit.entity.Player;

/**
 * A particle animation started by a player: it is played for the target player (the source when
 * none is set) while it has not expired.
 */
public class CMIVisualEffect {

    private final Player source;
    private final CMIPEAnimationInterface animation;
    private Player target = null;
    private long until = 0L;

    public CMIVisualEffect(Player source, CMIPEAnimationInterface animation) {
        this.source = source;
        this.animation = animation;
    }

    public void setTargetPlayer(Player target) {
        this.target = target;
    }

    /** The time (ms) after which the effect shows no more; 0 for no end. */
    public void setUntil(long until) {
        this.until = until;
    }

    public void show(Player viewer) {
        if (animation == null || (until > 0 && System.currentTimeMillis() > until))
            return;
        Player p = target != null ? target : viewer != null ? viewer : source;
        if (p != null)
            animation.show(p);
    }
}
