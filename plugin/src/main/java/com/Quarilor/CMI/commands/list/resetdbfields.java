/*
 * Resets one user database column to its default, either for every user the player manager holds
 * or for one player named with -p:, and reports how many users were counted. perform first matches
 * args[0] against the DBDAO.UserTablesFields constants and reads the -w: and -p: flags. It then
 * runs a per-column switch over the chosen users and queues each counted user for a delayed save.
 * Clearing Ips for all users also clears the IP manager cache, and the database manager is then
 * started so the queued saves are written. getExtra registers the two locale messages that perform
 * sends.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.DataBase.DBDAO;
import com.Quarilor.CMI.Modules.Homes.CmiHome;
import com.Quarilor.CMI.Modules.Kits.KitsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;

public class resetdbfields implements Cmd {

    @Override
    public void getExtra(ConfigReader rd) {
	// The [amount] placeholder is replaced at the end of perform with the number of users counted.
	rd.get("feedback", "&eUpdated &7[amount] &eplayers");
	rd.get("nofield", "&cCant find field by this name");
    }

    @Override
    @CAnnotation(
	priority = 48,
	info = "&eResets particular database columns to default value",
	args = "[columnName] (-w:[worldName]) (-p:[playerName])",
	tab = {"dbusercollumsshort", "%%-w:", "%%-p:"},
	explanation = {},
	regVar = 666,
	consoleVar = {1, 2, 3},
	others = false	    
    )
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	DBDAO.UserTablesFields field = null;

	// The match ignores case, so "homes" selects Homes; if nothing matches, field stays null and
	// the nofield message is sent.
	for (DBDAO.UserTablesFields one : DBDAO.UserTablesFields.values()) {
	    // Identity columns can't be reset
	    switch (one){
	    // These two constants are skipped before the name test, so even an exact name like
	    // "username" leaves field null and gets the nofield reply.
	    case player_uuid:
		continue;
	    case username:
		continue;
	    default:
		break;
	    }
	    
	    if (!one.name().equalsIgnoreCase(args[0])) 
		continue;
	    
	    field = one;
	    break;
	}
	
	String world = null;
	String playerName = null;
	// Flags are read from every argument position, and a later flag of the same kind overrides an
	// earlier one; "-w:world_nether" sets world to "world_nether".
	for (String one : args){
	    if (one.startsWith("-w:"))
		world = one.substring("-w:".length());
	    
	    if (one.startsWith("-p:"))
		playerName = one.substring("-p:".length());
	}

	if (field == null){
	    CMILC.info(this, sender, "nofield");
	    return false;
	}
	
	Set<CMIUser> users = new HashSet<CMIUser>();
	
	// Without -p:, every user the player manager returns is processed; the HashSet holds each user
	// object only once.
	if (playerName == null){
	    for (Map.Entry<?, CMIUser> one : plugin.getPlayerManager().getAllUsers().entrySet()){
		users.add(one.getValue());
	    }
	} else {
	    CMIUser user = plugin.getPlayerManager().getUser(playerName);
	    // An unknown player name ends the command with false and sends no message.
	    if (user == null)
		return false;
	    
	    users.add(user);
	}
	
	int success = 0;
	
	for (CMIUser u : users){
	    // s marks a user as counted and saved; most cases set it only when the value differs from
	    // its default, so users already at the default are not counted.
	    boolean s = false;
	    switch (field){
	    // A column reaching one of these returns false at the first user, before any save or
	    // feedback; with no users at all, the loop never runs and the feedback reports 0.
	    case player_uuid:
		return false;
	    case AFRecharge:
		return false;
	    case AlertReason:
		if (u.getAlertReason() == null)
		    break;
		u.setAlertReason(null);
		s = true;
		break;
	    case AlertUntil:
		if (u.getAlertUntil() == 0)
		    break;
		u.setAlertUntil(0);
		s = true;
		break;
	    case BanReason:
		if (u.getBanEntry().getReason() == null)
		    break;
		u.getBanEntry().setReason(null);
		s = true;
		break;
	    case BannedAt:
		if (u.getBanEntry().getCreated() == null)
		    break;
		u.getBanEntry().setCreated(null);
		s = true;
		break;
	    case BannedBy:
		if (u.getBanEntry().getSource() == null)
		    break;
		u.getBanEntry().setSource(null);
		s = true;
		break;
	    case BannedUntil:
		if (u.getBanEntry().getExpiration() == null)
		    break;
		u.getBanEntry().setExpiration(null);
		s = true;
		break;
	    case Balance:
		return false;
	    case Charges:
		// Charges is reset and counted for every user without checking the current state.
		u.getPCharge(false).reset(false);
		s = true;
		break;
	    case ChatColor:
		if (u.getChatMessageFormat() == null)
		    break;
		u.setChatMessageFormat(null);
		s = true;
		break;
	    case Collision:
		// Users who are already collidable are at the default and are left uncounted.
		if (u.isCollidable())
		    break;
		u.setCollision(true);
		s = true;
		break;
	    case Cooldowns:
		if (u.getCommandCooldowns().getList().isEmpty())
		    break;
		u.getCommandCooldowns().getList().clear();
		s = true;
		break;
	    case Cuffed:
		    if (!u.isCuffed())
			break;
		    u.setCuffed(false, false);
		    s = true;
		    break;
	    case DeathLocation:
		if (u.getDeathLoc() == null)
		    break;
		
		// With -w:, a death location in another world is kept but the user is still counted and
		// saved. For example, with -w:world_nether and a death in "world", nothing is cleared, yet
		// success rises by one. A location whose world is null is cleared.
		if (world != null && u.getDeathLoc().getWorld() != null && !u.getDeathLoc().getWorld().getName().equalsIgnoreCase(world)) {
		    s = true;
		    break;
		}
		
		u.setDeathLoc(null);
		s = true;
		break;
	    case DisplayName:
		return false;
	    case Economy: 
		// Sets the balance to the default group's starting amount and counts every user, even one
		// already holding that amount.
		u.getEconomyAccount().setBalance(plugin.getEconomyManager().getDefaultGroup(), plugin.getEconomyManager().getDefaultGroup().getStartingAmount().doubleValue());
		s = true;
		break;
	    case Flying:
		if (!u.isFlying())
		    break;
		u.setFlying(false);
		s = true;
		break;
	    case FakeAccount:
		if (!u.isFakeAccount())
		    break;
		u.setFakeAccount(false);
		s = true;
		break;
	    case flightChargeEnabled:
		if (!u.getFlightCharge().isEnabled())
		    break;
		u.getFlightCharge().setEnabled(false);  
		s = true;
		break;
	    case FlightCharge:
		if (u.getFlightCharge().getCharge() == null)
		    break;
		u.getFlightCharge().setCharge(null);  
		s = true;
		break;		
	    case Glow:
		if (u.getGlow() == null)
		    break;
		u.setGlow(null, false);
		s = true;
		break;
	    case Homes:
		if (u.getHomes().isEmpty())
		    break;
		if (world != null){
		    // Iterating over a copy lets removeHome change the user's own map without breaking
		    // this loop. Homes in the named world are removed, and so are homes with a null
		    // location or world.
		    for (Map.Entry<?, CmiHome> entry : new LinkedHashMap<>(u.getHomes()).entrySet()){
			CmiHome h = entry.getValue();
			if (h.getLoc() != null && h.getLoc().getWorld() !=null && !h.getLoc().getWorld().getName().equalsIgnoreCase(world))
			    continue;
			u.removeHome(h);
		    }
		    
		}else
		    u.getHomes().clear();
		// With -w:, the user is counted even if no home matched the world.
		s = true;
		break;
	    case Ignores:
		if (u.getIgnores().isEmpty())
		    break;
		u.getIgnores().clear();
		s = true;
		break;
	    case Ips:
		if (u.getIps().isEmpty())
		    break;
		u.getIps().clear();
		s = true;
		break;
	    case nickname:
		if (u.getNickName() == null)
		    break;
		u.setNickName(null, false);
		s = true;
		break;
	    case Jail:
		if (!u.isJailed())
		    break;
		u.unjail();
		s = true;
		break;
	    case JailedUntil:
		// JailedUntil releases the user entirely, just like Jail, while JailReason below clears
		// only the reason.
		if (!u.isJailed())
		    break;
		u.unjail();
		s = true;
		break;		
	    case JailReason:
		if (!u.isJailed())
		    break;
		u.setJailedReason(null);
		s = true;
		break;
	    case JoinedCounter:
		if (!u.isJoinedCounter())
		    break;
		u.setJoinedCounter(false);
		s = true;
		break;
	    case Kits:
		if (KitsManager.getUserKits(u.getUniqueId()).isEmpty())
		    break;
		KitsManager.getUserKits(u.getUniqueId()).clear();
		s = true;
		break;
	    case LastLoginTime:
		if (u.getLastLogin(false) == 0)
		    break;
		u.setLastLogin(0);
		s = true;
		break;
	    case LastLogoffTime:   
		if (u.getLastLogoff(false) == 0)
		    break;
		u.setLastLogoff(0);
		s = true;
		break;
	    case LockedIps:
		if (u.getLockedIps().isEmpty())
		    break;
		u.getLockedIps().clear();
		s = true;
		break;
	    case LogOutLocation:
		if (u.getLogOutLocation() == null)
		    break;
		if (world != null && u.getLogOutLocation().getWorld() !=null && !u.getLogOutLocation().getWorld().getName().equalsIgnoreCase(world)) {
		    s = true;
		    break;
		}
		u.setLogOutLocation(null);
		s = true;
		break;
	    case Mail:
		if (u.getMails().isEmpty())
		    break;
		u.getMails().clear();
		s = true;
		break;
	    case Muted:
		if (!u.isMuted())
		    break;
		// Unmuting is done by setting the mute end time to 0.
		u.setMutedUntil(0);
		s = true;
		break;
	    case NameColor:
		if (u.getNamePlateNameColor() == null)
		    break;
		u.setNamePlateNameColor(null);
		s = true;
		break;
	    case NamePrefix:
		if (u.getNamePlatePrefix() == null)
		    break;
		u.setNamePlatePrefix(null);
		s = true;
		break;
	    case NameSuffix:
		if (u.getNamePlateSuffix() == null)
		    break;
		u.setNamePlateSuffix(null);
		s = true;
		break;
	    case Notes:
		if (u.getNotes().isEmpty())
		    break;
		u.getNotes().clear();
		s = true;
		break;
	    case Options:
		// Options is always replaced with an empty map and counted.
		u.setOptions(new HashMap<>());
		s = true;
		break;
	    case pTime:
		// A negative player time counts as the default, so only users with time 0 or above are set
		// to -1.
		if (u.getPlayerTime() < 0)
		    break;
		u.setPlayerTime(-1);
		s = true;
		break;
	    case PlaytimeOptimized:
		// s stays false here, so this column never counts or saves any user.
		break;
	    case Rank:    
		if (u.getNullRank() == null)
		    break;
		u.setRank(null);
		s = true;
		break; 
	    case Skin:
		if (u.getSkin() == null)
		    break;
		u.setSkin(null);
		s = true;
		break;
	    case TeleportLocation:	    
		if (u.getLastTeleportLocation() == null)
		    break;
		if (world != null && u.getLastTeleportLocation().getWorld() !=null && !u.getLastTeleportLocation().getWorld().getName().equalsIgnoreCase(world)) {
		    s = true;
		    break;
		}
		u.setLastTeleportLocation(null);
		s = true;
		break;
	    case TotalPlayTime:
		if (u.getTotalPlayTime(false) < 1)
		    break;
		u.setTotalPlayTime(0);
		s = true;
		break;
	    case tFly:
		if (u.getTfly() == 0)
		    break;
		u.setTfly(0);
		s = true;
		break;
	    case username:
		return false;
	    case UserMeta:
		if (u.getMeta().getMap().isEmpty())
		    break;
		u.getMeta().getMap().clear();
		s = true;
		break;
	    case Vanish:
		if (!u.isVanished())
		    break;
		u.setVanished(false);
		s = true;
		break;
	    case Votifier:
		if (u.getVotifierVotes() == 0)
		    break;
		u.setVotifierVotes(0);
		s = true;
		break;
	    case Warnings:
		// Only a null list is skipped; an empty list is still cleared and counted.
		if (u.getWarnings() == null)
		    break;
		u.getWarnings().clear();
		s = true;
		break;
	    case tGod:
		if (u.getTgod() == 0)
		    break;
		u.setTgod(0);
		s = true;
		break;
	    default:
		// Fields without a reset action are still counted and saved
		s = true;
		break;
	    }
	    
	    if (s){
		success++;
		// The user is only queued here; the writes happen after the database manager is started
		// below.
		u.addForDelayedSave();
	    }	
	}

	
	switch (field){
	case Ips:
	    // The cache is cleared only when every user's IPs were cleared, not for a single -p:
	    // player.
	    if (playerName == null){
		// Cleaning IpManager cache 
		plugin.getIpManager().clearCache();
	    }
	    break;
	default:
	    break;
	}
	
	
	// The save mode is set before start so that the users queued in the loop are written out.
	plugin.getDbManager().startRapidSave();
	plugin.getDbManager().start();
	
	// success counts users with s set, including those kept by a -w: world mismatch, so it can
	// exceed the number actually changed.
	CMILC.info(this, sender, "feedback", "[amount]", success);
	return true;
    }

}
