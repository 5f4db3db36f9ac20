package com.Quarilor.CMI.Modules.Portals;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.Quarilor.CMILib.Effects.CMIEffect;
import net.Quarilor.CMILib.Effects.CMIEffectManager.CMIParticle;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * A portal: an area that moves a player who walks in to its teleport location (or, on a proxy
 * network, to a location on another server) and runs its commands for the player. It can show
 * its area with particles to players within its activation range, and can be kept to players
 * with its own permission.
 */
public class CMIPortal {

    /** Where the shown particles are: on the edges of the area or spread inside it. */
    public enum ParticleOrigin {
	Edges, Inside;

	public ParticleOrigin getNext() {
	    return values()[(ordinal() + 1) % values().length];
	}
    }

    private String name;
    private CuboidArea area;
    private World world;
    private boolean enabled = true;
    private Location tpLoc = null;
    private Location safeLoc = null;
    private String bungeeServer = null;
    private String bungeeLocation = null;
    private boolean toExactBungeeLocation = true;
    private List<String> commands = new ArrayList<>();
    private boolean performCommandsWithoutTp = false;
    private boolean requiresPermission = false;
    private boolean kickBack = false;
    private boolean informOnMissingPerm = true;
    private boolean cancelCmdWarmup = true;

    private boolean showParticles = true;
    private CMIEffect effect = new CMIEffect(CMIParticle.PORTAL);
    private int particleAmount = 5;
    private int percentToHide = 0;
    private ParticleOrigin particleOrigin = ParticleOrigin.Edges;
    private boolean particlesByPermission = false;
    private int activationRange = 10;

    /** Chunks within the activation range of the area, by coordinates. */
    private final Set<CuboidArea.ChunkRef> chunks = new LinkedHashSet<>();

    public CMIPortal() {
    }

    public CMIPortal(String name, CuboidArea area) {
	this.name = name;
	setArea(area, true);
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    public CuboidArea getArea() {
	return area;
    }

    /**
     * Sets the area (and its world); with recalculate the chunks near it are worked out at once,
     * otherwise when the portal manager recalculates.
     */
    public void setArea(CuboidArea area, boolean recalculate) {
	this.area = area;
	if (area != null && area.getWorld() != null)
	    world = area.getWorld();
	if (recalculate)
	    recalculateChunks();
    }

    public World getWorld() {
	return world;
    }

    public void setWorld(World world) {
	this.world = world;
    }

    public String getWorldName() {
	return world == null ? area == null ? "" : area.getWorldName() : world.getName();
    }

    public boolean isEnabled() {
	return enabled;
    }

    public void setEnabled(Boolean enabled) {
	this.enabled = enabled == null || enabled;
    }

    public Location getTpLoc() {
	return tpLoc;
    }

    public void setTpLoc(Location tpLoc) {
	this.tpLoc = tpLoc == null ? null : tpLoc.clone();
    }

    /** Where a player without permission is put back when kick back is on; null for next to the area. */
    public Location getSafeLoc() {
	return safeLoc;
    }

    public void setSafeLoc(Location safeLoc) {
	this.safeLoc = safeLoc == null ? null : safeLoc.clone();
    }

    public String getBungeeServer() {
	return bungeeServer;
    }

    public void setBungeeServer(String bungeeServer) {
	this.bungeeServer = bungeeServer;
    }

    public String getBungeeLocation() {
	return bungeeLocation;
    }

    public void setBungeeLocation(String bungeeLocation) {
	this.bungeeLocation = bungeeLocation;
    }

    public boolean isToExactBungeeLocation() {
	return toExactBungeeLocation;
    }

    public void setToExactBungeeLocation(boolean toExactBungeeLocation) {
	this.toExactBungeeLocation = toExactBungeeLocation;
    }

    public List<String> getCommands() {
	return commands;
    }

    public void setCommands(List<String> commands) {
	this.commands = commands == null ? new ArrayList<>() : commands;
    }

    /** Whether the commands run for a player entering even when there is nowhere to teleport. */
    public boolean getPerformCommandsWithoutTp() {
	return performCommandsWithoutTp;
    }

    public void setPerformCommandsWithoutTp(boolean performCommandsWithoutTp) {
	this.performCommandsWithoutTp = performCommandsWithoutTp;
    }

    public boolean isRequiresPermission() {
	return requiresPermission;
    }

    public void setRequiresPermission(boolean requiresPermission) {
	this.requiresPermission = requiresPermission;
    }

    public boolean isKickBack() {
	return kickBack;
    }

    public void setKickBack(boolean kickBack) {
	this.kickBack = kickBack;
    }

    public boolean isInformOnMissingPerm() {
	return informOnMissingPerm;
    }

    public void setInformOnMissingPerm(boolean informOnMissingPerm) {
	this.informOnMissingPerm = informOnMissingPerm;
    }

    public boolean isCancelCmdWarmup() {
	return cancelCmdWarmup;
    }

    public void setCancelCmdWarmup(boolean cancelCmdWarmup) {
	this.cancelCmdWarmup = cancelCmdWarmup;
    }

    public boolean isShowParticles() {
	return showParticles;
    }

    public void setShowParticles(boolean showParticles) {
	this.showParticles = showParticles;
    }

    public CMIEffect getCMIEffect() {
	return effect;
    }

    public void setCMIEffect(CMIEffect effect) {
	if (effect != null && effect.getParticle() != null)
	    this.effect = effect;
    }

    public void setEffect(CMIParticle particle) {
	if (particle != null)
	    this.effect = new CMIEffect(particle);
    }

    public Integer getParticleAmount() {
	return particleAmount;
    }

    public void setParticleAmount(Integer particleAmount) {
	this.particleAmount = particleAmount == null ? 0 : Math.max(0, particleAmount);
    }

    /** How much (in percent) the shown particle box is shrunk on each side. */
    public Integer getPercentToHide() {
	return percentToHide;
    }

    public void setPercentToHide(Integer percentToHide) {
	this.percentToHide = percentToHide == null ? 0 : Math.max(0, Math.min(100, percentToHide));
    }

    public ParticleOrigin getParticleOrigin() {
	return particleOrigin;
    }

    public void setParticleOrigin(ParticleOrigin particleOrigin) {
	this.particleOrigin = particleOrigin == null ? ParticleOrigin.Edges : particleOrigin;
    }

    /** Whether only players with the portal's permission see its particles. */
    public boolean isParticlesByPermission() {
	return particlesByPermission;
    }

    public void setParticlesByPermission(boolean particlesByPermission) {
	this.particlesByPermission = particlesByPermission;
    }

    /** How near (in blocks) a player has to be to see the particles. */
    public Integer getActivationRange() {
	return activationRange;
    }

    public void setActivationRange(Integer activationRange) {
	this.activationRange = activationRange == null ? 0 : Math.max(0, activationRange);
    }

    public Set<CuboidArea.ChunkRef> getChunks() {
	return chunks;
    }

    /** Works out the chunks within the activation range of the area. */
    public void recalculateChunks() {
	chunks.clear();
	if (area == null)
	    return;
	Location low = area.getLowPoint().subtract(activationRange, 0, activationRange);
	Location high = area.getHighPoint().add(activationRange, 0, activationRange);
	for (int x = low.getBlockX() >> 4; x <= high.getBlockX() >> 4; x++)
	    for (int z = low.getBlockZ() >> 4; z <= high.getBlockZ() >> 4; z++)
		chunks.add(new CuboidArea.ChunkRef(new Location(area.getWorld(), x << 4, 0, z << 4)));
    }

    /** Whether the location is within the activation range of the area. */
    public boolean isInRange(Location loc) {
	if (area == null || loc == null || loc.getWorld() == null || !loc.getWorld().getName().equals(getWorldName()))
	    return false;
	Location low = area.getLowPoint();
	Location high = area.getHighPoint();
	double dx = Math.max(0, Math.max(low.getBlockX() - loc.getX(), loc.getX() - high.getBlockX() - 1));
	double dy = Math.max(0, Math.max(low.getBlockY() - loc.getY(), loc.getY() - high.getBlockY() - 1));
	double dz = Math.max(0, Math.max(low.getBlockZ() - loc.getZ(), loc.getZ() - high.getBlockZ() - 1));
	return Math.sqrt(dx * dx + dy * dy + dz * dz) <= activationRange;
    }
}
