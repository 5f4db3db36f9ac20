// Stand-in game server: a living entity (health, attributes, potion effects, air, damage and death).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public abstract class StandInLivingEntity extends StandInEntity implements LivingEntity {
    private final Map<Attribute, StandInAttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    protected double health = 20.0;
    private double absorption;
    private int remainingAir = 300;
    private int maximumAir = 300;
    private int noDamageTicks;
    private int maximumNoDamageTicks = 20;
    private double lastDamage;
    private boolean gliding;
    private boolean swimming;
    private boolean collidable = true;
    private boolean ai = true;
    private int arrowsInBody;
    private org.bukkit.entity.Player killer;

    protected StandInLivingEntity(StandInServer server, StandInWorld world, net.minecraft.world.entity.Entity handle, UUID uuid, EntityType type, Location location) {
        super(server, world, handle, uuid, type, location);
        if (handle instanceof net.minecraft.world.entity.LivingEntity && ((net.minecraft.world.entity.LivingEntity) handle).getHealth() > 1.0F)
            health = Math.min(((net.minecraft.world.entity.LivingEntity) handle).getHealth(), getMaxHealth());
        else
            health = getMaxHealth();
        syncHealth();
    }

    /** Keeps the game entity's health (sent to clients) in step. */
    protected void syncHealth() {
        if (handle instanceof net.minecraft.world.entity.LivingEntity)
            ((net.minecraft.world.entity.LivingEntity) handle).setHealth((float) health);
    }

    @Override
    void tick() {
        super.tick();
        if (noDamageTicks > 0)
            noDamageTicks--;
        synchronized (effects) {
            for (PotionEffect e : new ArrayList<>(effects.values())) {
                if (e.isInfinite())
                    continue;
                if (e.getDuration() <= 1)
                    effects.remove(e.getType());
                else
                    effects.put(e.getType(), e.withDuration(e.getDuration() - 1));
            }
        }
    }

    // Attributes

    /** The value an attribute starts at for this kind of entity. */
    protected double defaultAttributeValue(Attribute attribute) {
        return attribute.getDefaultValue();
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        synchronized (attributes) {
            return attributes.computeIfAbsent(attribute, a -> new StandInAttributeInstance(a, defaultAttributeValue(a)));
        }
    }

    // Health

    public double getHealth() {
        return health;
    }

    public void setHealth(double value) {
        double max = getMaxHealth();
        if (value < 0 || value > max)
            throw new IllegalArgumentException("Health value (" + value + ") must be between 0 and " + max);
        health = value;
        syncHealth();
        if (value == 0 && !dead)
            die();
    }

    public double getMaxHealth() {
        return getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
    }

    public void setMaxHealth(double value) {
        if (value <= 0)
            throw new IllegalArgumentException("Max health amount (" + value + ") must be greater than 0");
        getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(value);
        if (health > value) {
            health = value;
            syncHealth();
        }
    }

    public void resetMaxHealth() {
        setMaxHealth(getAttribute(Attribute.GENERIC_MAX_HEALTH).getDefaultValue());
    }

    public double getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(double amount) {
        if (amount < 0)
            throw new IllegalArgumentException("Absorption amount (" + amount + ") cannot be less than 0");
        absorption = amount;
    }

    public void damage(double amount) {
        damage(amount, null);
    }

    /**
     * Fires EntityDamageEvent (EntityDamageByEntityEvent when a source is given) and takes the
     * damage from absorption, then health; at zero health the entity dies.
     */
    public void damage(double amount, Entity source) {
        if (dead || amount <= 0)
            return;
        if (isInvulnerable() && !(this instanceof StandInPlayer && ((StandInPlayer) this).getGameMode() == org.bukkit.GameMode.CREATIVE))
            return;
        if (!canTakeDamage())
            return;
        EntityDamageEvent event = null;
        if (source != null) {
            Event e = server.fireEvent("org.bukkit.event.entity.EntityDamageByEntityEvent", source, self(),
                DamageCause.ENTITY_ATTACK, amount);
            if (e instanceof EntityDamageEvent)
                event = (EntityDamageEvent) e;
        }
        if (event == null) {
            event = new EntityDamageEvent(self(), source == null ? DamageCause.CUSTOM : DamageCause.ENTITY_ATTACK, amount);
            server.getPluginManager().callEvent(event);
        }
        if (((Cancellable) event).isCancelled())
            return;
        setLastDamageCause(event);
        double left = event.getFinalDamage();
        double fromAbsorption = Math.min(absorption, left);
        absorption -= fromAbsorption;
        left -= fromAbsorption;
        lastDamage = event.getFinalDamage();
        noDamageTicks = maximumNoDamageTicks;
        if (StandInEntities.unwrap(source) instanceof StandInPlayer)
            killer = (StandInPlayer) StandInEntities.unwrap(source);
        health = Math.max(0, health - left);
        syncHealth();
        if (health <= 0)
            die();
    }

    /** False for players who cannot be hurt (creative or spectator). */
    protected boolean canTakeDamage() {
        return true;
    }

    /** Death: fires EntityDeathEvent and leaves the world. */
    protected void die() {
        health = 0;
        dead = true;
        // The drops list passed is always empty and no experience is given, where the server fills
        // the event with the mob's loot.
        server.fireEvent("org.bukkit.event.entity.EntityDeathEvent", self(), org.bukkit.damage.DamageSource.builder(org.bukkit.damage.DamageType.GENERIC).build(),
            new ArrayList<org.bukkit.inventory.ItemStack>());
        world.removeEntity(this);
    }

    /** The player who dealt the last hit, or null. */
    public org.bukkit.entity.Player getKiller() {
        return killer;
    }

    void setKiller(org.bukkit.entity.Player killer) {
        this.killer = killer;
    }

    public double getLastDamage() {
        return lastDamage;
    }

    public void setLastDamage(double damage) {
        lastDamage = damage;
    }

    public int getNoDamageTicks() {
        return noDamageTicks;
    }

    public void setNoDamageTicks(int ticks) {
        noDamageTicks = ticks;
    }

    public int getMaximumNoDamageTicks() {
        return maximumNoDamageTicks;
    }

    public void setMaximumNoDamageTicks(int ticks) {
        maximumNoDamageTicks = ticks;
    }

    // Air

    public int getRemainingAir() {
        return remainingAir;
    }

    public void setRemainingAir(int ticks) {
        remainingAir = Math.min(ticks, maximumAir);
    }

    public int getMaximumAir() {
        return maximumAir;
    }

    public void setMaximumAir(int ticks) {
        maximumAir = ticks;
    }

    // Potion effects

    /** Adds the effect; an effect of the same type is replaced. */
    public boolean addPotionEffect(PotionEffect effect) {
        return addPotionEffect(effect, true);
    }

    public boolean addPotionEffect(PotionEffect effect, boolean force) {
        if (effect == null)
            return false;
        synchronized (effects) {
            effects.put(effect.getType(), effect);
        }
        return true;
    }

    public boolean addPotionEffects(Collection<PotionEffect> list) {
        boolean all = true;
        for (PotionEffect e : list)
            all &= addPotionEffect(e);
        return all;
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        synchronized (effects) {
            return effects.containsKey(type);
        }
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        synchronized (effects) {
            return effects.get(type);
        }
    }

    public void removePotionEffect(PotionEffectType type) {
        synchronized (effects) {
            effects.remove(type);
        }
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        synchronized (effects) {
            return new ArrayList<>(effects.values());
        }
    }

    public boolean clearActivePotionEffects() {
        synchronized (effects) {
            boolean any = !effects.isEmpty();
            effects.clear();
            return any;
        }
    }

    // Body

    public double getEyeHeight() {
        // Every living entity gets 1.62 here, a player's standing eye height; the server gives
        // each kind of entity its own eye height.
        return 1.62;
    }

    public double getEyeHeight(boolean ignorePose) {
        // The flag is ignored and the same fixed height comes back, where the server can give a
        // height that depends on the pose.
        return getEyeHeight();
    }

    public Location getEyeLocation() {
        Location l = getLocation();
        l.setY(l.getY() + getEyeHeight());
        return l;
    }

    public boolean isGliding() {
        return gliding;
    }

    public void setGliding(boolean gliding) {
        this.gliding = gliding;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean isCollidable() {
        return collidable;
    }

    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    public boolean hasAI() {
        return ai;
    }

    public void setAI(boolean ai) {
        this.ai = ai;
    }

    public int getArrowsInBody() {
        return arrowsInBody;
    }

    public void setArrowsInBody(int count) {
        // A negative count becomes 0 here; the server rejects a negative count with
        // IllegalArgumentException.
        arrowsInBody = Math.max(0, count);
    }

    public org.bukkit.util.RayTraceResult rayTraceBlocks(double maxDistance) {
        return rayTraceBlocks(maxDistance, org.bukkit.FluidCollisionMode.NEVER);
    }

    /** The block the entity looks at within the distance, from its eyes. */
    public org.bukkit.util.RayTraceResult rayTraceBlocks(double maxDistance, org.bukkit.FluidCollisionMode mode) {
        Location eye = getEyeLocation();
        return world.rayTraceBlocks(eye, eye.getDirection(), maxDistance, mode);
    }

    /** The first block in view not of a transparent type (air only when the set is null), or the last one in range. */
    public org.bukkit.block.Block getTargetBlock(java.util.Set<org.bukkit.Material> transparent, int maxDistance) {
        Location eye = getEyeLocation();
        org.bukkit.util.Vector dir = eye.getDirection().normalize();
        int range = Math.min(Math.max(maxDistance, 1), 120);
        org.bukkit.block.Block last = null;
        for (double d = 0; d <= range; d += 0.05) {
            org.bukkit.block.Block b = world.getBlockAt((int) Math.floor(eye.getX() + dir.getX() * d), (int) Math.floor(eye.getY() + dir.getY() * d),
                (int) Math.floor(eye.getZ() + dir.getZ() * d));
            if (b.equals(last))
                continue;
            last = b;
            org.bukkit.Material m = b.getType();
            boolean see = transparent == null ? m.isAir() : transparent.contains(m);
            if (!see)
                return b;
        }
        return last;
    }

    private StandInEntityEquipment equipment;

    /** What the entity wears and holds. */
    public org.bukkit.inventory.EntityEquipment getEquipment() {
        if (equipment == null)
            equipment = new StandInEntityEquipment(this, this instanceof StandInHumanEntity ? ((StandInHumanEntity) this).getInventory() : null);
        return equipment;
    }

    private boolean removeWhenFarAway = true;

    public boolean isInvisible() {
        return handle.isInvisible();
    }

    public void setInvisible(boolean invisible) {
        handle.setInvisible(invisible);
    }

    public boolean getRemoveWhenFarAway() {
        return removeWhenFarAway;
    }

    public void setRemoveWhenFarAway(boolean remove) {
        removeWhenFarAway = remove;
    }

    public boolean hasLineOfSight(Entity other) {
        // Only checks that both are in the same world; the server also traces for blocks between
        // the two, so a wall hides nothing here.
        return other != null && other.getWorld() == getWorld();
    }

    public <T extends org.bukkit.entity.Projectile> T launchProjectile(Class<? extends T> projectile) {
        return launchProjectile(projectile, null);
    }

    /** Spawns the projectile at the eyes, flying where the entity looks (or with the velocity given). */
    public <T extends org.bukkit.entity.Projectile> T launchProjectile(Class<? extends T> projectile, org.bukkit.util.Vector velocity) {
        Location eye = getEyeLocation();
        T p = world.spawn(eye, projectile);
        StandInEntity e = StandInEntities.unwrap(p);
        if (e != null)
            StandInEntities.setProperty(e, "Shooter", self());
        p.setVelocity(velocity != null ? velocity : eye.getDirection().multiply(1.5));
        Event launch = server.fireEvent("org.bukkit.event.entity.ProjectileLaunchEvent", p);
        if (launch instanceof Cancellable && ((Cancellable) launch).isCancelled())
            p.remove();
        return p;
    }
}
