/*
 * Runs the timed god-mode command, which reports a player's temporary god state or sets, extends,
 * shortens or makes it last until relog. The stored value means off at 0 and until relog at -1,
 * and a positive value is an expiry in milliseconds. After the value changes, the player gets
 * damage-immunity ticks sized from the resulting time. The user is then registered with the timed
 * command manager, and the sender and target are told the outcome.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIGod;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Time.CMITimeManager;
import net.Quarilor.CMILib.Time.timeModifier;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class tgod implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("setTimedGod", "{gcp}You have set {gcs}[playerDisplayName]{gcp} temporary god for the next [time]");
        c.get("setUntilRelogGod", "{gcp}You have set {gcs}[playerDisplayName]{gcp} temporary god until relog.");
        c.get("targetTimedEnabled", "{gcp}You got temporary god mode enabled by {gcs}[senderDisplayName]{gcp} for the next [time].");
        c.get("targetUntilRelogEnabled", "{gcp}You got temporary god mode enabled by {gcs}[senderDisplayName]{gcp} until you relog");
        c.get("setFor", "{gcp}Temporary god mode enabled for the next [time]");
        c.get("setForRelog", "{gcp}Temporary god mode enabled until relog");
        c.get("notSet", "{gcp}Temporary god mode is not enabled for player");
        c.get("willBeDisabled", "{gcp}God mode will be disabled in [time]");
        c.get("disabled", "{gcp}Temporary god mode is disabled!");
    }

    @Override
    @CAnnotation(info = "Set players temporarily god mode until relog or time end", args = "[playerName] (timeInSec) (-s)", multiTab = "[playerName] 20 -s", explanation = {
	"Examples:",
	"tgod ExamplePlayer 30 - god mode for the next 30 sec",
	"tgod ExamplePlayer 0 - god mode until relog",
	"tgod ExamplePlayer - check how long a player has tgod for, if at all."
    }, regVar = {
	0, 1, 2, 3
    }, consoleVar = {
	1,
	2,
	3
    }, alias = true, modules = "timedcommands", others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        int silent = 0;

        String targetName = null;
        Long time = null;
        // A + or - prefix on the time token switches this to Add or Take, and a time of 0 later
        // makes it UntilRelog.
        Action action = Action.Set;
        for (String one : args) {
            if (one.equalsIgnoreCase("-s") && CMIPerm.command_silent.hasPermission(sender)) {
                silent = 1;
            } else if (targetName == null && plugin.getPlayerManager().getUser(one) != null) {
                targetName = plugin.getPlayerManager().getUser(one).getName();
            } else {
                // The prefix is stripped before parsing; a token that does not parse to a time is
                // taken as the target name, replacing any earlier one.
                try {
                    if (one.startsWith("+")) {
                        one = one.substring(1);
                        action = Action.Add;
                    } else if (one.startsWith("-")) {
                        one = one.substring(1);
                        action = Action.Take;
                    }

                    time = timeModifier.getTimeRangeFromString(one);
                    if (time != null)
                        continue;
                } catch (Exception e) {
                }
                targetName = one;
            }
        }

        CMIUser user = plugin.getUser(sender, targetName, this);
        if (user == null)
            return null;

        if (time != null && time == 0) {
            action = Action.UntilRelog;
        }

        // Any parsed time leads to a change regardless of extra permission; without a time only
        // the status is reported.
        if (time == null) {
            if (user.getTgod() != 0L) {
                if (user.getTgod() > 0) {
                    // With the 1500 ms margin, an expiry 1 s past still shows as active, while 2 s
                    // past clears the value.
                    long timeLeft = user.getTgod() - System.currentTimeMillis() + 1500;
                    if (timeLeft < 0) {
                        user.setTgod(0L);
                        CMILC.info(this, sender, "notSet");
                        return true;
                    }
                    CMILC.info(this, sender, "setFor", "[time]", CMITimeManager.to24hourShort(timeLeft));
                } else {
                    CMILC.info(this, sender, "setForRelog");
                }
            } else {
                CMILC.info(this, sender, "notSet");
            }
            return true;
        }

        Player player = user.getPlayer();

        switch (action) {
        case Set:
            user.setTgod(System.currentTimeMillis() + time * 1000L);
            break;
        case Add:
            // Clamping up to now makes an off, expired or -1 value count from now, so +30 with 10
            // s left gives 40 s.
            user.setTgod(CMINumber.clamp(user.getTgod(), System.currentTimeMillis(), Long.MAX_VALUE) + time * 1000L);
            break;
        case Take:
            long remaining = user.getTgod() - System.currentTimeMillis() - time * 1000L;
            // Time becomes the whole seconds left after subtracting, never negative; 50 s left
            // minus 20 gives 30, so the immunity ticks cover only what remains.
            time = Math.max(remaining, 0L) / 1000L;
            if (remaining < 1) {
                user.setTgod(0L);
            } else
                user.setTgod(System.currentTimeMillis() + remaining);
            break;
        case UntilRelog:
            user.setTgod(-1L);
            // Until relog: grant damage immunity ticks for a full day
            time = 86400L;
            break;
        default:
            break;
        }

        // Converts seconds to ticks at 20 per second, so 30 gives 600. For Add this uses
        // the argument amount, for Take the remaining time.
        CMIGod.forceApplyNoDamageTick(player, (int) (time * 20L));

        plugin.getTimedCommandManager().addTimed(user);

        Snd snd = new Snd().setSender(sender).setTarget(player);

        // Until relog passes through as -1; otherwise this is the remaining ms, so a stored 0
        // gives about minus the current epoch millis.
        Long timeCalc = user.getTgod() == -1L ? -1L : (user.getTgod() - System.currentTimeMillis());

        // Here -s silences the sender's message too. A positive value reports the timed form. A
        // value below -1, such as the result of a stored 0, reports disabled. Exactly -1 reports
        // until relog.
        if (silent == 0) {
            if (timeCalc > 0L) {
                CMILC.info(this, sender, "setTimedGod", snd, "[time]", CMITimeManager.to24hourShort(timeCalc));
            } else if (timeCalc < -1L) {
                CMILC.info(this, sender, "disabled", snd);
            } else {
                CMILC.info(this, sender, "setUntilRelogGod", snd);
            }
        }

        // The target is told only when it differs from the sender by name, ignoring case.
        if (!player.getName().equalsIgnoreCase(sender.getName()) && silent == 0) {
            if (timeCalc > 0L) {
                CMILC.info(this, player, "targetTimedEnabled", snd, "[time]", CMITimeManager.to24hourShort(timeCalc));
            } else if (timeCalc < -1L) {
                CMILC.info(this, player, "disabled", snd);
            } else {
                CMILC.info(this, player, "targetUntilRelogEnabled", snd);
            }
        }
        return true;
    }

    enum Action {
        Set, Add, Take, UntilRelog;
        public Action get(String one) {
            for (Action a : Action.values()) {
                if (a.toString().equalsIgnoreCase(one))
                    return a;
            }
            return null;
        }
    }
}
