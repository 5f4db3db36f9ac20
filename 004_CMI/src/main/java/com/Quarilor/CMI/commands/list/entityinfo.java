/*
 * Prints details about the entity the player is looking at. First comes a type line: clicking
 * inserts the type name, the entity's UUID is offered as a suggestion, and hovering shows the
 * entity id and UUID. Then, depending on the entity's kind, it adds lines for health, tamed state
 * and owner, horse jump and speed, time left to grow up, villager data, last damage cause and
 * subtypes. The id, horse and villager sections catch Throwable and skip their output on failure.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.Quarilor.CMILib.Container.CMIText;
import net.Quarilor.CMILib.Entities.CMIEntitySubType;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Time.CMITimeManager;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.attribute.Attribute;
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
	config.get("type", "&eEntity Type: &6[type]");
	config.get("customName", "&eCustom name: &6[name]");
	config.get("health", "&eHealth: &6[current]&e/&6[max]");
	config.get("lastDamage", "&eLast damage cause: &6[cause]");
	config.get("tamed", "&eTamed: &6[state]");
	config.get("id", "&eID: &7[id]");
	config.get("uuid", "&7[uuid]");
	config.get("owner", "&eOwner: &6[playerDisplayName]");
	config.get("grows", "&eGrows up in: &6[time]");
	config.get("horse", "&eHorse: jump &6[jump] &eblocks, speed &6[speed] &eblocks/sec");
	config.get("villager", "&eProfession: &7[profession] &eLvl: &7[lvl] &eType: &7[type]");
	config.get("subTypes", "&eSub Types: &6[list]");
    }

    @Override
    @CAnnotation(info = "&eCheck entity information", regVar = 0, consoleVar = 666, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	Player player = (Player) sender;
	Entity entity = plugin.getUtilManager().getTargetEntity(player);

	if (entity == null) {
	    LC.info_lookAtEntity.sendMessage(sender);
	    return null;
	}

	LC.info_Spliter.sendMessage(sender);

	RawMessage rm = new RawMessage();
	rm.addText(CMILC.getIM(this, "type", "[type]", entity.getType().name()));
	rm.addInsertion(entity.getType().name());
	rm.addSuggestion(entity.getUniqueId().toString());

	// Stays 0 if getEntityId throws.
	int id = 0;

	try {
	    id = entity.getEntityId();
	} catch (Throwable e) {
	}
	rm.addHover(Arrays.asList(CMILC.getIM(this, "id", "[id]", id), CMILC.getIM(this, "uuid", "[uuid]", entity.getUniqueId())));
	rm.show(sender);

	if (entity instanceof Damageable) {
	    Damageable tar = (Damageable) entity;
	    CMILC.info(this, sender, "health", "[current]", tar.getHealth(), "[max]", tar.getMaxHealth());
	}

	if (entity instanceof Tameable) {
	    Tameable pet = (Tameable) entity;
	    CMILC.info(this, sender, "tamed", "[state]", pet.isTamed());

	    if (pet.getOwner() != null) {
		// Looks the owner up by UUID first; if that throws, it falls back to a lookup by the
		// owner's name.
		try {
		    UUID uuid = pet.getOwner().getUniqueId();
		    CMIUser user = plugin.getPlayerManager().getUser(uuid);
		    if (user != null && user.getName() != null) {
			CMILC.info(this, sender, "owner", user);
		    }
		} catch (Exception e) {
		    CMIUser user = plugin.getPlayerManager().getUser(pet.getOwner().getName());
		    if (user != null && user.getName() != null) {
			CMILC.info(this, sender, "owner", user);
		    }
		}
	    }

	}

	try {

	    if (entity instanceof Horse) {
		Horse horse = (Horse) entity;

		double jumpVelocity = horse.getJumpStrength();
		double b = 0;
		double jumpHeight = 0;

		// Speed is the attribute value times a version-specific factor, cut to two decimals by an
		// int cast. For example, 0.25 * 43.17 = 10.7925, which times 100 and truncated is 1079,
		// giving 10.79. On these versions the jump uses a power curve, so a strength of 0.7 gives
		// about 2.886, shown as 2.88.
		if (Version.isCurrentEqualOrHigher(Version.v1_18_R1)) {
		    double movSpeed = horse.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).getValue();
		    b = (int) (movSpeed * 43.17 * 100) / 100D;
		    jumpHeight = Math.pow(jumpVelocity, 1.7) * 5.293;
		} else {
		    double movSpeed = horse.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).getValue();
		    b = (int) (movSpeed * 42.157787584 * 100) / 100D;

		    jumpHeight = -0.1817584952 * jumpVelocity * jumpVelocity * jumpVelocity + 3.689713992 * jumpVelocity * jumpVelocity + 2.128599134 * jumpVelocity - 0.343930367;
		}

		// The jump height is cut to two decimals in the same way as the speed.
		CMILC.info(this, sender, "horse", "[jump]", (int) (jumpHeight * 100) / 100D, "[speed]", b);
	    }

	} catch (Throwable e) {
	}

	if (entity instanceof Ageable) {
	    Ageable a = (Ageable) entity;
	    // A non-adult has a negative age in ticks. Dividing by 20 gives seconds, truncated, and
	    // negating and multiplying by 1000 gives milliseconds. For example, an age of -24000
	    // becomes 1200 s, which is 1,200,000 ms, or 20 minutes.
	    if (!a.isAdult())
		CMILC.info(this, sender, "grows", "[time]", CMITimeManager.to24hourShort(-((a.getAge() / 20) * 1000L)));
	}

	try {
	    if (entity instanceof Villager) {
		Villager villager = (Villager) entity;
		CMILC.info(this, sender, "villager", "[profession]", CMIText.firstToUpperCase(villager.getProfession().toString()), "[lvl]", villager.getVillagerLevel(), "[type]", CMIText
		    .firstToUpperCase(villager.getVillagerType().toString()));
	    }
	} catch (Throwable e) {

	}

	// The cause's enum name is printed in lower case.
	if (entity.getLastDamageCause() != null && entity.getLastDamageCause().getCause() != null)
	    CMILC.info(this, sender, "lastDamage", "[cause]", entity.getLastDamageCause().getCause().name().toLowerCase());

	List<CMIEntitySubType> subTypes = CMIEntitySubType.getSubTypes(entity);

	// The subtypes are joined with the locale list separator. Each one is capitalised and has its
	// spaces turned into underscores, and nothing is printed when the list is null or yields no
	// text.
	if (subTypes != null) {
	    StringBuilder subType = new StringBuilder();
	    for (CMIEntitySubType one : subTypes) {
		if (!subType.toString().isEmpty())
		    subType.append(LC.info_ListSpliter.getLocale(new Object[0]));
		subType.append(CMIText.firstToUpperCase(one.toString()).replace(" ", "_"));
	    }
	    if (!subType.toString().isEmpty())
		CMILC.info(this, sender, "subTypes", "[list]", subType.toString());
	}

	return true;
    }
}
