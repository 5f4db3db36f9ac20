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

    private org.bukkit.Color color = org.bukkit.Color.RED;

    /** The colour dust particles are shown in. */
    public void setColorFrom(org.bukkit.Color color) {
        if (color != null)
            this.color = color;
    }

    /** Shows one particle of the effect at the location to the player of the connection only. */
    public void show(net.minecraft.server.network.ServerGamePacketListenerImpl connection, org.bukkit.Location location) {
        if (connection == null || connection.player == null || location == null || particle == null || particle.getParticle() == null)
            return;
        org.bukkit.entity.Player player = connection.player.getBukkitEntity();
        if (particle.getParticle() == org.bukkit.Particle.DUST)
            player.spawnParticle(particle.getParticle(), location, 1, 0D, 0D, 0D, 0D, new org.bukkit.Particle.DustOptions(color, 1F));
        else
            player.spawnParticle(particle.getParticle(), location, 1, 0D, 0D, 0D, 0D);
    }

    private int amount = 1;
    private double speed = 0D;

    /** How many particles one show spawns (0 counts as 1). */
    public void setAmount(int amount) {
        this.amount = Math.max(0, amount);
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /** Shows the effect at the location to the player only. */
    public void show(org.bukkit.entity.Player player, org.bukkit.Location location) {
        if (player == null || location == null || particle == null || particle.getParticle() == null)
            return;
        int count = Math.max(1, amount);
        if (particle.getParticle() == org.bukkit.Particle.DUST)
            player.spawnParticle(particle.getParticle(), location, count, 0D, 0D, 0D, speed, new org.bukkit.Particle.DustOptions(color, 1F));
        else
            player.spawnParticle(particle.getParticle(), location, count, 0D, 0D, 0D, speed);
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
