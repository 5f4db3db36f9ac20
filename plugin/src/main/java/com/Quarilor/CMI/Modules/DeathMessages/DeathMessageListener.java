/*
 * Keeps a per-player history of damage and uses it at death to pick a configurable death message.
 * A MONITOR-priority damage handler turns each uncancelled damage event with positive final damage
 * to a player into a damageInformation record and adds it to that player's CMIUser. The record
 * holds the cause, time, amount, the block or entity damager, and the attacker's held item. On
 * death, the handler records the last damage cause, reads the latest and preceding records, and
 * classifies the death into CMIDeathType values. From these it builds a dotted lookup path for
 * getDeathMessageManager, and the composed text plus an escape line goes to CMIDebug before the
 * records are reset.
 */
package com.Quarilor.CMI.Modules.DeathMessages;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;

import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMIText;
import net.Quarilor.CMILib.Entities.CMIEntity;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Logs.CMIDebug;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.BlockProjectileSource;

public class DeathMessageListener implements Listener {
    private CMI plugin;
    /**
     * Static, so one switch covers every instance; it starts false, and each handler returns at
     * once while it is false.
     */
    static boolean enabled = false;

    public DeathMessageListener(CMI plugin) {
	this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void playerDamageEvent(EntityDamageEvent e) {
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void PlayerCombatEvent(EntityDamageEvent e) {
	if (!enabled)
	    return;
	if (e.isCancelled())
	    return;

	processEvent(e);
    }

    private void processEvent(EntityDamageEvent e) {
	
	if (!enabled)
	    return;
	
	// At death this receives getLastDamageCause, which Bukkit may return as null.
	if (e == null)
	    return;

	if (!(e.getEntity() instanceof Player))
	    return;

	Player player = (Player) e.getEntity();
	CMIUser cmiPlayer = plugin.getPlayerManager().getUser(player);
	if (cmiPlayer == null)
	    return;

	// Hits whose final damage is zero or less, for example fully absorbed ones, leave no record.
	if (e.getFinalDamage() <= 0)
	    return;

	damageInformation i = new damageInformation();
	i.setCause(e.getCause());
	i.setTime();
	i.setDamage(e.getFinalDamage());
	
	// For non-entity damage, only the cause and, for block damage, the block are recorded before
	// returning.
	if (!(e instanceof EntityDamageByEntityEvent)) {
	    i.setEnt(null);
	    i.setItem(null);
	    if (e instanceof EntityDamageByBlockEvent) {
		i.setBlock(((EntityDamageByBlockEvent) e).getDamager());
	    }
	    cmiPlayer.addLastDamage(i);
	    return;
	}
	i.setBlock(null);

	EntityDamageByEntityEvent entityEvent = (EntityDamageByEntityEvent) e;

	Entity damager = entityEvent.getDamager();
	CMIDebug.d("Damager: ", damager.getType());

	// The stored entity is the direct damager, so for an arrow the record holds the arrow itself,
	// while the item below comes from whoever shot it.
	i.setEnt(damager);

	if (!(damager instanceof LivingEntity)) {
	    if (damager instanceof Projectile) {
		Projectile proj = (Projectile) damager;
		if (proj.getShooter() instanceof Entity) {
		    damager = (Entity) proj.getShooter();
		}
	    }
	    // A projectile with a non-entity shooter, or a non-living damager, is stored without an
	    // item.
	    if (!(damager instanceof LivingEntity)) {
		cmiPlayer.addLastDamage(i);
		return;
	    }
	}
	i.setItem(((LivingEntity) damager).getEquipment().getItemInHand());
	cmiPlayer.addLastDamage(i);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerDeath(org.bukkit.event.entity.PlayerDeathEvent e) {
	if (!enabled)
		    return;
	
	CMIUser cmiPlayer = plugin.getPlayerManager().getUser(e.getEntity());
	if (cmiPlayer == null)
	    return;

	Player pl = null;
	Block block = null;
	Entity mob = null;
	Entity killer = null;

	EntityDamageEvent cause = e.getEntity().getLastDamageCause();

	// Feeds the final blow through the same recorder so it becomes part of the history read next.
	processEvent(cause);

	StringBuilder msg = new StringBuilder();

	// The null argument yields what the code treats as the latest record; passing that record back
	// yields the one before it, used for the escape line.
	damageInformation last = cmiPlayer.getLastDamage(null);

	damageInformation prevous = null;
	if (last != null) {
	    prevous = cmiPlayer.getLastDamage(last);
	}

	// Ordered list of death kinds; its first entry picks the path root, and for Custom the second
	// entry becomes a suffix.
	List<CMIDeathType> type = new ArrayList<CMIDeathType>();

	boolean fromBlock = false;

	// Example: an arrow shot by a skeleton resolves ent to the skeleton, so type becomes [Mob] and
	// mob is the skeleton; an arrow from a dispenser gives [Block, Projectile] and sets fromBlock.
	if (last != null) {
	    Entity ent = last.getEnt();
	    if (ent != null) {
		if (ent instanceof Projectile) {
		    Projectile proj = (Projectile) ent;
		    if (proj.getShooter() instanceof Entity) {
			ent = (Entity) proj.getShooter();
		    } else if (proj.getShooter() instanceof BlockProjectileSource) {
			BlockProjectileSource shooterBlock = (BlockProjectileSource) proj.getShooter();
			msg.append("&2Block: " + shooterBlock.getBlock().getType());
			type.add(CMIDeathType.Block);
			if (ent.getType().toString().contains("SPLASH"))
			    type.add(CMIDeathType.SplashPotion);
			else
			    type.add(CMIDeathType.Projectile);
			fromBlock = true;
		    }
		}
		// Lightning counts as Custom, and because type is then non-empty the entity checks below
		// add nothing.
		if (ent instanceof LightningStrike)
		    type.add(CMIDeathType.Custom);
		if (ent != null) {
		    msg.append(" &2Entity: " + ent.getType());
		    // Only the first match is taken, so a projectile already classed through a block
		    // shooter is not classified again.
		    if (type.isEmpty()) {
			if (ent instanceof Player) {
			    pl = (Player) ent;
			    type.add(CMIDeathType.Player);
			} else if (ent instanceof org.bukkit.entity.FallingBlock) {
			    type.add(CMIDeathType.FallingBlocks);
			} else if (ent instanceof Projectile) {
			    if (ent.getType().toString().contains("FIREBALL"))
				type.add(CMIDeathType.FireBall);
			    else
				type.add(CMIDeathType.Projectile);
			} else {
			    mob = ent;
			    type.add(CMIDeathType.Mob);
			}
		    }
		}
	    }

	    Block lastBlock = last.getBlock();
	    if (lastBlock != null) {
		msg.append("&2Block: " + lastBlock.getType());
		type.add(CMIDeathType.Block);
		fromBlock = true;
	    }

	    ItemStack item = last.getItem();
	    if (item != null && item.getType() != Material.AIR)
		msg.append(" &6Item: " + item.getType());

	    EntityDamageEvent.DamageCause reson = last.getCause();
	    // Block-sourced deaths skip the cause; any other record with no kind yet falls back to
	    // Custom, so fall damage gives [Custom].
	    if (reson != null && !fromBlock) {
		msg.append(" &eCause: " + reson);
		if (type.isEmpty()) {
		    type.add(CMIDeathType.Custom);
		}
	    }
	    CMIDebug.d("------Last------");
	    CMIDebug.d(CMIChatColor.translate(msg.toString()));
	}

	// The preceding record feeds debug text and killer, the resolved attacker used for the escape
	// message; a projectile whose shooter is a block leaves killer null.
	if (prevous != null) {
	    StringBuilder previousMsg = new StringBuilder();
	    Entity ent = prevous.getEnt();
	    if (ent != null) {
		if (ent instanceof Projectile) {
		    Projectile proj = (Projectile) ent;
		    if (proj.getShooter() instanceof Entity) {
			ent = (Entity) proj.getShooter();
			killer = ent;
		    } else if (proj.getShooter() instanceof BlockProjectileSource) {
			BlockProjectileSource shooterBlock = (BlockProjectileSource) proj.getShooter();
			previousMsg.append("&2Block: " + shooterBlock.getBlock().getType());
		    }
		} else {
		    killer = ent;
		}
		if (ent != null)
		    previousMsg.append(" &2Entity: " + ent.getType());
	    }

	    Block previousBlock = prevous.getBlock();
	    if (previousBlock != null) {
		previousMsg.append("&2Block: " + previousBlock.getType());
	    }

	    ItemStack item = prevous.getItem();
	    if (item != null)
		previousMsg.append(" &6Item: " + item.getType());

	    EntityDamageEvent.DamageCause reson = prevous.getCause();
	    if (reson != null)
		previousMsg.append(" &eCause: " + reson);

	    CMIDebug.d("---------Previous----------");
	    CMIDebug.d(CMIChatColor.translate(previousMsg.toString()));
	}

	String deathMessage = e.getDeathMessage();

	// With no record at all, the path root is Custom.
	CMIDeathType t = type.isEmpty() ? CMIDeathType.Custom : type.get(0);

	String path = t.toString();

	// Extends the path by the kind's details; Player, Projectile, FireBall and SplashPotion keep
	// the bare root.
	switch (t) {
	case FallingBlocks:
	    if (last != null) {
		Entity ent = last.getEnt();
		if (ent instanceof FallingBlock) {
		    FallingBlock fb = (FallingBlock) ent;
		    path += "." + CMIText.firstToUpperCase(fb.getBlockData().getMaterial().toString());
		}
	    }
	    break;
	case Block:
	    if (last != null) {
		Entity ent = last.getEnt();
		if (ent instanceof Projectile) {
		    Projectile proj = (Projectile) ent;
		    if (proj.getShooter() instanceof BlockProjectileSource) {
			BlockProjectileSource shooterBlock = (BlockProjectileSource) proj.getShooter();
			// For a dispenser-fired arrow the path becomes Block plus the dispenser's material
			// name, with spaces turned into underscores.
			path += "." + CMIText.firstToUpperCase(shooterBlock.getBlock().getType().toString()).replace(" ", "_");
		    }
		}
		block = last.getBlock();
		if (block != null) {
		    path += "." + CMIText.firstToUpperCase(block.getType().toString()).replace(" ", "_");
		}
	    }
	    CMIDebug.d("block path: ", path);
	    break;
	case Mob:
	    if (last != null) {
		Entity ent = last.getEnt();
		if (ent == null)
		    break;
		if (ent instanceof Projectile) {
		    Projectile proj = (Projectile) ent;
		    if (proj.getShooter() instanceof Entity) {
			ent = (Entity) proj.getShooter();
		    }
		}
		if (ent != null) {
		    path += "." + CMIText.firstToUpperCase(ent.getType().toString()).replace(" ", "_");
		} else
		    path += ".General";
	    }
	    break;
	case Custom:
	    // A second kind wins over the cause: lightning plus a damaging block gives Custom.Block,
	    // otherwise the damage cause name is appended.
	    if (type.size() > 1) {
		path += "." + type.get(1).toString();
	    } else {
		if (last != null)
		    path += "." + CMIText.firstToUpperCase(last.getCause().toString()).replace(" ", "_");
	    }
	    CMIDebug.d("Custom->>>>>>>>>", path);
	    break;
	default:
	    break;
	}

	Entity previousDamager = null;

	if (prevous != null) {
	    previousDamager = prevous.getEnt();
	    if (previousDamager instanceof Projectile) {
		Projectile proj = (Projectile) previousDamager;
		if (proj.getShooter() instanceof Entity) {
		    previousDamager = (Entity) proj.getShooter();
		}
	    }
	}

	String mobHurtMsg = null;
	String mobEscapeMsg = null;

	// Picks the message leaf: the projectile's type when the last hit came from a projectile, Item
	// when a held item exists, else General; the skeleton example looks up Mob, the skeleton type
	// and the arrow type, and fills [item] with the bow's name if it holds one.
	if (last != null) {
	    if (last.getEnt() instanceof Projectile) {
		CMIDebug.d(last.getEnt().getType().toString());
		mobHurtMsg = plugin.getDeathMessageManager().getDeathMessage(path + "." + CMIText.firstToUpperCase(last.getEnt().getType().toString()).replace(" ", "_"))
		    .replace("[type]", new CMIEntity(last.getEnt()).getName());
		if (last.getItem() != null && !last.getItem().getType().equals(Material.AIR))
		    mobHurtMsg = mobHurtMsg.replace("[item]", new CMIItemStack(last.getItem()).getRealName());
	    } else if (last.getItem() != null && !last.getItem().getType().equals(Material.AIR)) {
		mobHurtMsg = plugin.getDeathMessageManager().getDeathMessage(path + ".Item");
		mobHurtMsg = mobHurtMsg.replace("[item]", new CMIItemStack(last.getItem()).getRealName());
	    } else {
		CMIDebug.d("Final path: ", path + ".General");
		mobHurtMsg = plugin.getDeathMessageManager().getDeathMessage(path + ".General");
	    }
	}

	// Falls back to the server's own death message when no record existed or the General lookup
	// gave null.
	if (mobHurtMsg == null)
	    mobHurtMsg = deathMessage;

	// The dead player is both target and source by default; a player killer replaces the source
	// before updateSnd processes the message.
	Snd sound = new Snd(e.getEntity(), e.getEntity());
	if (pl != null)
	    sound.setSource(pl);
	mobHurtMsg = plugin.getLM().updateSnd(sound, mobHurtMsg);

	if (mob != null)
	    mobHurtMsg = mobHurtMsg.replace("[mobName]", new CMIEntity(mob).getName());
	else
	    mobHurtMsg = mobHurtMsg.replace("[mobName]", "-");

	String mobRunawayMsg = plugin.getDeathMessageManager().getDeathMessage(path);

	// No escape line is built unless the preceding record has a damager; a player gets Escaping
	// with the killer as source, anything else RunningAway with the killer's name.
	if (previousDamager != null)
	    if (previousDamager instanceof Player) {
		mobEscapeMsg = plugin.getDeathMessageManager().getDeathMessage("Escaping");
		if (mobEscapeMsg != null && killer != null) {
		    Snd escapeSound = new Snd();
		    escapeSound.setTarget(cmiPlayer);
		    escapeSound.setSource(killer);
		    mobEscapeMsg = plugin.getLM().updateSnd(escapeSound, mobEscapeMsg);
		}
	    } else {
		mobEscapeMsg = plugin.getDeathMessageManager().getDeathMessage("RunningAway");
		if (mobEscapeMsg != null) {
		    if (killer != null)
			mobEscapeMsg = mobEscapeMsg.replace("[mobName]", new CMIEntity(killer).getName());
		    else
			mobEscapeMsg = mobEscapeMsg.replace("[mobName]", "-");
		}
	    }

	CMIDebug.d(CMIChatColor.translate(mobHurtMsg + (mobEscapeMsg == null ? "" : mobEscapeMsg)));
	CMIDebug.d(type.toString());

	// Runs after both records have been read, so the history is cleared only once the message is
	// composed.
	cmiPlayer.resetLastDamage();
    }

}
