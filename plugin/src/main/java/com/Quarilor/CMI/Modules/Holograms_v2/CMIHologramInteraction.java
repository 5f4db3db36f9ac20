/*
 * Holds the interaction and particle settings of one hologram and converts them to and from a flat
 * map with short keys. serialize writes only values that differ from the field defaults.
 * deserialize starts from a new default instance and applies just the keys present, so an omitted
 * key reads back as its default. Vectors travel as strings through their toString and fromString
 * methods, booleans and numbers as boxed values, and the hover effect as its particle name. The
 * particle position field is not part of the map, so it returns to 0 after a save and load.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import java.util.HashMap;
import java.util.Map;

import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.Container.CMIVector2D;
import net.Quarilor.CMILib.Container.CMIVector3D;
import net.Quarilor.CMILib.Effects.CMIEffect;
import net.Quarilor.CMILib.Effects.CMIEffectManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interaction and particle settings for a hologram, stored as a flat map with short keys.
 */
public class CMIHologramInteraction {

    /**
     * Written as "Enabled" only when true, so false is the default in both directions.
     */
    private boolean interactable = false;

    /**
     * Saved under "NewMethod" only when switched off, since true is the default.
     */
    @Deprecated
    private boolean newIneractionMethod = true;

    /**
     * Zero on both axes means unset. A value such as (0, 1.5) is saved because one axis is
     * nonzero.
     */
    private CMIVector2D extraDimensions = new CMIVector2D(0D, 0D);
    private CMIVector2D particleDimensions = new CMIVector2D(0D, 0D);

    private CMIVector3D particleOffset = new CMIVector3D(0D, 0D, 0D);

    private short particlePosition = 0;
    private double particleSpacing = 0D;
    private int particleCount = 1;

    /**
     * serialize compares only this effect's particle with SMALL_SMOKE, so a SMALL_SMOKE effect
     * with a changed amount or speed is still left out of the map.
     */
    private CMIEffect effect = new CMIEffect(CMIEffectManager.CMIParticle.SMALL_SMOKE);

    private boolean showParticle = true;
    private boolean showHoverParticle = true;

    public boolean isInteractable() {
	return interactable;
    }

    public void setInteractable(boolean interactable) {
	this.interactable = interactable;
    }

    public boolean isNewIneractionMethod() {
	return newIneractionMethod;
    }

    public void setNewIneractionMethod(boolean newIneractionMethod) {
	this.newIneractionMethod = newIneractionMethod;
    }

    public CMIVector2D getExtraDimensions() {
	return extraDimensions;
    }

    public void setExtraDimensions(CMIVector2D extraDimensions) {
	this.extraDimensions = extraDimensions;
    }

    public CMIVector2D getParticleDimensions() {
	return particleDimensions;
    }

    public void setParticleDimensions(CMIVector2D particleDimensions) {
	this.particleDimensions = particleDimensions;
    }

    public short getParticlePosition() {
	return particlePosition;
    }

    public void setParticlePosition(short particlePosition) {
	this.particlePosition = particlePosition;
    }

    public double getParticleSpacing() {
	return particleSpacing;
    }

    public void setParticleSpacing(double particleSpacing) {
	this.particleSpacing = particleSpacing;
    }

    public int getParticleCount() {
	return particleCount;
    }

    /**
     * Clamped to 0..2000, so 5000 becomes 2000 and -3 becomes 0.
     */
    public void setParticleCount(int count) {
	this.particleCount = CMINumber.clamp(count, 0, 2000);
    }

    /**
     * Returns the stored effect object itself, so changes made through it alter this instance's
     * settings.
     */
    public CMIEffect getHoverEffect() {
	return effect;
    }

    public void setHoverEffect(CMIEffect effect) {
	this.effect = effect;
    }

    /**
     * Replaces the whole effect with a new one for this particle, with amount 0 and speed 1. Any
     * earlier effect settings are dropped.
     */
    public void setHoverEffect(CMIEffectManager.CMIParticle particle) {
	this.effect = new CMIEffect(particle);
	this.effect.setAmount(0);
	this.effect.setSpeed(1);
    }

    public boolean isShowHoverParticle() {
	return showHoverParticle;
    }

    public void setShowHoverParticle(boolean showHoverParticle) {
	this.showHoverParticle = showHoverParticle;
    }

    public CMIVector3D getParticleOffset() {
	return particleOffset;
    }

    /**
     * Unlike the other setters it returns this, so calls can be chained.
     */
    public CMIHologramInteraction setParticleOffset(CMIVector3D particleOffset) {
	this.particleOffset = particleOffset;
	return this;
    }

    public boolean isShowParticle() {
	return showParticle;
    }

    public void setShowParticle(boolean showParticle) {
	this.showParticle = showParticle;
    }

    /**
     * Only values that differ from their defaults are written. Returns null if nothing was written.
     */
    @Nullable
    public Map<String, Object> serialize() {
	// HashMap keeps no key order, so the iteration order of the returned map is unspecified.
	Map<String, Object> root = new HashMap<String, Object>();

	if (isInteractable())
	    root.put("Enabled", true);

	if (!isNewIneractionMethod())
	    root.put("NewMethod", false);

	if (getExtraDimensions().getX() != 0 || getExtraDimensions().getY() != 0)
	    root.put("ExtraDimension", getExtraDimensions().toString());

	if (getParticleSpacing() != 0d)
	    root.put("Spacing", getParticleSpacing());

	// The default count of 1 is not written.
	if (getParticleCount() != 1)
	    root.put("Count", getParticleCount());

	// Only the particle type is stored. Loading rebuilds the effect through
	// setHoverEffect(particle), so amount and speed are not kept.
	if (getHoverEffect().getParticle() != CMIEffectManager.CMIParticle.SMALL_SMOKE)
	    root.put("Effect", getHoverEffect().getParticle().toString());

	if (!isShowParticle())
	    root.put("Show", false);

	if (!isShowHoverParticle())
	    root.put("Hover", false);

	if (getParticleDimensions().getX() != 0 || getParticleDimensions().getY() != 0)
	    root.put("ParticleDimension", getParticleDimensions().toString());

	// An offset is saved if any of its three components is nonzero, for example (0, 0, -0.5).
	if (getParticleOffset().getX() != 0 || getParticleOffset().getY() != 0 || getParticleOffset().getZ() != 0)
	    root.put("Offset", getParticleOffset().toString());

	return root.isEmpty() ? null : root;
    }

    @NotNull
    public static CMIHologramInteraction deserialize(Map<String, Object> root) {
	CMIHologramInteraction interaction = new CMIHologramInteraction();

	// Each value is cast straight to the type that serialize wrote, so "Enabled" must hold a
	// Boolean. Any other type throws ClassCastException.
	if (root.containsKey("Enabled"))
	    interaction.setInteractable((boolean) root.get("Enabled"));

	if (root.containsKey("NewMethod"))
	    interaction.setNewIneractionMethod((boolean) root.get("NewMethod"));

	// Assigns the field directly, which has the same effect as setExtraDimensions.
	if (root.containsKey("ExtraDimension"))
	    interaction.extraDimensions = CMIVector2D.fromString((String) root.get("ExtraDimension"));

	// The cast needs a Double. A whole number stored as an Integer, such as 2, fails with
	// ClassCastException instead of widening.
	if (root.containsKey("Spacing"))
	    interaction.setParticleSpacing((double) root.get("Spacing"));

	// Goes through setParticleCount, so a stored count outside 0..2000 is clamped on load.
	if (root.containsKey("Count"))
	    interaction.setParticleCount((int) root.get("Count"));

	// The stored name is looked up through CMIParticle.get and passed to the particle overload of
	// setHoverEffect.
	if (root.containsKey("Effect"))
	    interaction.setHoverEffect(CMIEffectManager.CMIParticle.get((String) root.get("Effect")));

	if (root.containsKey("Show"))
	    interaction.setShowParticle((boolean) root.get("Show"));

	if (root.containsKey("Hover"))
	    interaction.setShowHoverParticle((boolean) root.get("Hover"));

	if (root.containsKey("ParticleDimension"))
	    interaction.particleDimensions = CMIVector2D.fromString((String) root.get("ParticleDimension"));

	if (root.containsKey("Offset"))
	    interaction.setParticleOffset(CMIVector3D.fromString((String) root.get("Offset")));

	return interaction;
    }
}
