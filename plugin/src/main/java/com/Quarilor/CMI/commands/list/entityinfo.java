/*
 * Reports on the entity a player is looking at. It resolves the target player from the first
 * argument, asks the util manager for the entity in that player's view, then sends a series of
 * localized lines to the sender. A clickable header carries the type, offers the UUID as a
 * suggestion, and shows the entity ID and UUID on hover. Later sections appear only when the
 * entity implements the matching Bukkit interface: Damageable, Tameable, Horse, Ageable or
 * Villager. getExtra registers the default text for each key that perform later looks up through
 * CMILC.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.CMIVillagerProfession;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.Quarilor.CMILib.Container.CMIAttribute;
import net.Quarilor.CMILib.Container.CMIText;
import net.Quarilor.CMILib.Entities.CMIEntitySubType;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Time.CMITimeManager;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Damageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Villager;

public class entityinfo implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
        config.get("type", "{gcp}Entity Type: {gcs}[type]");
        config.get("customName", "{gcp}Custom name: {gcs}[name]");
        config.get("health", "{gcp}Health: {gcs}[current]{gcp}/{gcs}[max]");
        config.get("lastDamage", "{gcp}Last damage cause: {gcs}[cause]");
        config.get("tamed", "{gcp}Tamed: {gcs}[state]");
        config.get("id", "{gcp}ID: {gcs}[id]");
        config.get("uuid", "{gcs}[uuid]");

        config.get("owner", "{gcp}Owner: {gcs}[playerDisplayName]");
        config.get("grows", "{gcp}Grows up in: {gcs}[time]");
        config.get("horse", "{gcp}Horse: jump {gcs}[jump] {gcp}blocks, speed {gcs}[speed] {gcp}blocks/sec");
        config.get("villager", "{gcp}Profession: {gcs}[profession] {gcp}Lvl: {gcs}[lvl] {gcp}Type: {gcs}[type]");
        config.get("subTypes", "{gcp}Sub Types: {gcs}[list]");
    }

    @Override
    @CAnnotation(info = "Check entity information", others = true, args = "(playername)", multiTab = {"[playername]"}, regVar = {
	0, 1 }, consoleVar = 1)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	String targetArg = null;
	// Only the first argument is kept as the target name; any later arguments are skipped.
	for (String arg : args) {
	    if (targetArg == null) {
		targetArg = arg;
		continue;
	    }
	}

	Player target = plugin.getTarget(sender, targetArg, this);
	if (target == null)
	    return null;

	// An entity is required; without one the sender gets the look-at-entity hint and nothing else
	// is printed.
	Entity targetEntity = plugin.getUtilManager().getTargetEntity(target);
	if (targetEntity == null) {
	    LC.info_lookAtEntity.sendMessage(sender);
	    return null;
	}
	LC.info_Spliter.sendMessage(sender);

	RawMessage rm = new RawMessage();
	rm.addText(CMILC.getIM(this, "type", "[type]", targetEntity.getType().name()));
	rm.addInsertion(targetEntity.getType().name());
	rm.addSuggestion(targetEntity.getUniqueId().toString());

	// Stays 0 if reading the entity ID throws for any reason, so the hover still renders.
	int EntityId = 0;
	try {
	    EntityId = targetEntity.getEntityId();
	} catch (Throwable e) {
	}

	rm.addHover(Arrays.asList(CMILC.getIM(this, "id", "[id]", EntityId), CMILC.getIM(this, "uuid", "[uuid]", targetEntity.getUniqueId())));
	rm.show(sender);

	if (targetEntity instanceof Damageable) {
	    Damageable livingTarget = (Damageable) targetEntity;
	    // Current and maximum health are passed as raw doubles, with no rounding.
	    CMILC.info(this, sender, "health", "[current]", livingTarget.getHealth(), "[max]", livingTarget.getMaxHealth());
	}

	if (targetEntity instanceof Tameable) {
	    Tameable livingTarget = (Tameable) targetEntity;
	    CMILC.info(this, sender, "tamed", "[state]", livingTarget.isTamed());

	    // The owner line is printed only when a user record with a name is found. The lookup goes
	    // by UUID first; if that path throws, it retries by the owner's name.
	    if (livingTarget.getOwner() != null) {
		try {
		    UUID uuid = livingTarget.getOwner().getUniqueId();
		    CMIUser user = plugin.getPlayerManager().getUser(uuid);
		    if (user != null && user.getName() != null)
			CMILC.info(this, sender, "owner", user);
		} catch (Exception e) {
		    CMIUser user = plugin.getPlayerManager().getUser(livingTarget.getOwner().getName());
		    if (user != null && user.getName() != null)
			CMILC.info(this, sender, "owner", user);
		}
	    }
	}

	// Any failure while reading horse values is swallowed, so the remaining sections still print.
	try {
	    if (targetEntity instanceof Horse) {
		Horse horse = (Horse) targetEntity;

		double horseJump = horse.getJumpStrength();
		double horseJumpDisplay = 0d;
		double horseSpeed = 0d;
		// Convert attribute values into blocks and blocks/sec
		if (Version.isCurrentEqualOrHigher(Version.v1_18_R1)) {

		    // The formula differs by server version. Speed is truncated, not rounded, to two
		    // decimals by multiplying by 100, casting to int and dividing by 100; for example,
		    // 2.3789 becomes 237 and then 2.37.
		    horseSpeed = ((int) (43.17 * CMIAttribute.MOVEMENT_SPEED.getValue(horse) * 100D)) / 100D;
		    horseJumpDisplay = 5.293 * Math.pow(horseJump, 1.7);
		} else {
		    horseSpeed = ((int) (42.157787584 * CMIAttribute.MOVEMENT_SPEED.getValue(horse) * 100D)) / 100D;
		    horseJumpDisplay = -0.1817584952 * horseJump * horseJump * horseJump + 3.689713992 * horseJump * horseJump + 2.128599134 * horseJump - 0.343930367;
		}
		// The jump value gets the same two-decimal truncation here, after the formula has been
		// applied.
		CMILC.info(this, sender, "horse", "[jump]", ((int) (horseJumpDisplay * 100D)) / 100D, "[speed]", horseSpeed);
	    }
	} catch (Throwable e) {
	}

	if (targetEntity instanceof Ageable) {
	    Ageable ag = (Ageable) targetEntity;
	    // Only non-adults get this line. getAge is negative for them, so the result is negated.
	    // Dividing by 20 turns ticks into whole seconds before scaling by 1000, so an age of
	    // -24000 gives -1200, then -1200000, then 1200000 after negation. Integer division drops
	    // leftover ticks, so -30 counts as only -1.
	    if (!ag.isAdult())
		CMILC.info(this, sender, "grows", "[time]", CMITimeManager.to24hourShort(-(ag.getAge() / 20 * 1000L)));
	}

	// The villager details are wrapped so that an error from the profession, level or type getters
	// drops only this line.
	try {
	    if (targetEntity instanceof Villager) {
		Villager vil = (Villager) targetEntity;
		CMILC.info(this, sender, "villager", "[profession]", CMIText.firstToUpperCase(CMIVillagerProfession.getName(vil.getProfession())), "[lvl]", vil.getVillagerLevel(), "[type]", CMIText
		    .firstToUpperCase(vil.getVillagerType().toString()));
	    }
	} catch (Throwable e) {
	}

	// The cause enum name is shown in lower case, for example ENTITY_ATTACK as entity_attack.
	if (targetEntity.getLastDamageCause() != null && targetEntity.getLastDamageCause().getCause() != null)
	    CMILC.info(this, sender, "lastDamage", "[cause]", targetEntity.getLastDamageCause().getCause().name().toLowerCase());

	List<CMIEntitySubType> subTypes = CMIEntitySubType.getSubTypes(targetEntity);

	if (subTypes != null) {
	    StringBuilder sb = new StringBuilder();
	    // The locale separator is appended only once the builder already holds text, so it falls
	    // between entries and never before the first.
	    for (CMIEntitySubType one : subTypes) {
		if (!sb.toString().isEmpty())
		    sb.append(LC.info_ListSpliter.getLocale());
		sb.append(CMIText.firstToUpperCase(one.toString()).replace(" ", "_"));
	    }
	    // A null or empty subtype list prints no line.
	    if (!sb.toString().isEmpty())
		CMILC.info(this, sender, "subTypes", "[list]", sb.toString());
	}
	// Reaching this point returns true, while the early exits above return null.
	return true;
    }
}
