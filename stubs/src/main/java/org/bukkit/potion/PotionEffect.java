// Stand-in for the game server API (org.bukkit.potion): one potion effect with duration and strength.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.entity.LivingEntity;

public class PotionEffect implements ConfigurationSerializable {
    /** Duration meaning "never ends". */
    public static final int INFINITE_DURATION = -1;

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        // A null type throws NullPointerException here; Bukkit throws IllegalArgumentException.
        this.type = Objects.requireNonNull(type, "effect type cannot be null");
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this(type, duration, amplifier, ambient, particles, particles);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient) {
        this(type, duration, amplifier, ambient, true);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        // Defaults ambient to true; Bukkit's three-argument constructor makes the effect
        // non-ambient.
        this(type, duration, amplifier, true);
    }

    public PotionEffect withDuration(int duration) {
        return new PotionEffect(type, duration, amplifier, ambient, particles, icon);
    }

    public PotionEffect withAmplifier(int amplifier) {
        return new PotionEffect(type, duration, amplifier, ambient, particles, icon);
    }

    public boolean apply(LivingEntity entity) {
        return entity.addPotionEffect(this);
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isInfinite() {
        return duration == INFINITE_DURATION;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean hasParticles() {
        return particles;
    }

    public boolean hasIcon() {
        return icon;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("effect", type.getKey().toString());
        result.put("duration", duration);
        result.put("amplifier", amplifier);
        result.put("ambient", ambient);
        result.put("has-particles", particles);
        result.put("has-icon", icon);
        return result;
    }

    /** Reads what {@link #serialize()} wrote (the effect by key, or by old number). */
    public static PotionEffect deserialize(Map<String, Object> map) {
        Object e = map.get("effect");
        PotionEffectType type = e instanceof Number ? PotionEffectType.getById(((Number) e).intValue()) : PotionEffectType.getByKey(NamespacedKey.fromString(String.valueOf(e)));
        if (type == null)
            throw new IllegalArgumentException("Invalid potion effect type " + e);
        // A missing or non-numeric duration or amplifier reads as 0 here; Bukkit throws
        // NoSuchElementException.
        int duration = map.get("duration") instanceof Number ? ((Number) map.get("duration")).intValue() : 0;
        int amplifier = map.get("amplifier") instanceof Number ? ((Number) map.get("amplifier")).intValue() : 0;
        // A missing ambient entry reads as true here; Bukkit reads it as false.
        boolean ambient = !Boolean.FALSE.equals(map.get("ambient"));
        boolean particles = !Boolean.FALSE.equals(map.get("has-particles"));
        boolean icon = map.containsKey("has-icon") ? !Boolean.FALSE.equals(map.get("has-icon")) : particles;
        return new PotionEffect(type, duration, amplifier, ambient, particles, icon);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PotionEffect))
            return false;
        PotionEffect that = (PotionEffect) obj;
        return type.equals(that.type) && ambient == that.ambient && amplifier == that.amplifier && duration == that.duration
            && particles == that.particles && icon == that.icon;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, duration, amplifier, ambient, particles, icon);
    }

    @Override
    public String toString() {
        return type.getName() + (ambient ? ":(" : ":") + duration + "t-x" + amplifier + (ambient ? ")" : "");
    }
}
