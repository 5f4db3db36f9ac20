/*
 * Runs the timed-flight command, which either reports a player's temporary flight state or changes
 * it. One pass over the arguments picks out the silent flag, the target and a time with an
 * optional + or - prefix. The stored value is then rewritten, flight is toggled to match and the
 * user is registered with the timed command manager. The result is capped by the target's maxtime
 * permission before messages are sent. The stored value means off at 0 and until relog at -1, and
 * a positive value is an expiry timestamp in milliseconds.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionInfo;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Time.CMITimeManager;
import net.Quarilor.CMILib.Time.timeModifier;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class tfly implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("setTimedFly", "{gcp}You have set {gcs}[playerDisplayName]{gcp} temporary fly for the next [time]");
        c.get("addTimedFly", "{gcp}You have added an additional [addTime] ([time]) for {gcs}[playerDisplayName]{gcp}");
        c.get("takeTimedFly", "{gcp}You have taken [addTime] ([time]) for {gcs}[playerDisplayName]{gcp}");
        c.get("setUntilRelogFly", "{gcp}You have set {gcs}[playerDisplayName]{gcp} temporary fly until relog.");
        c.get("targetTimedEnabled", "{gcp}Your flight was enabled by {gcs}[senderDisplayName]{gcp} for the next [time].");
        c.get("targetTimedEnabledAdd", "{gcp}Your flight time was increased by [addTime] ([time]).");
        c.get("targetTimedEnabledTake", "{gcp}Your flight time was decreased by [addTime] ([time]).");
        c.get("targetUntilRelogEnabled", "{gcp}Your flight was enabled by {gcs}[senderDisplayName]{gcp} until you relog.");
        c.get("setFor", "{gcp}Temporary fly mode enabled for the next [time]");
        c.get("setForRelog", "{gcp}Temporary fly mode enabled until relog");
        c.get("notSet", "{gcp}Temporary fly mode is not enabled for player");
        c.get("willBeDisabled", "{gcp}Fly mode will be disabled in [time]");
        c.get("disabled", "{gcp}Temporary fly mode is disabled!");
    }

    @Override
    @CAnnotation(priority = 75, info = "Set temporary players fly mode until relog or until time ends", args = "(playerName) (timeInSec) (-s)", multiTab = "[playerName] +10m -s", explanation = {
	"Examples:",
	"tfly ExamplePlayer 30 - fly mode for the next 30 sec",
	"tfly ExamplePlayer +30m - adds fly mode for an additional 30 sec",
	"tfly ExamplePlayer 0 - fly mode until relog",
	"tfly ExamplePlayer - check if player have tfly mode enabled and until when"
    }, regVar = {
	0, 1, 2, 3
    }, consoleVar = {
	1,
	2,
	3
    }, alias = true, modules = "timedcommands", others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        // Becomes 1 only when -s is given and the sender holds the silent permission; it
        // suppresses only the target's message, not the sender's.
        int silent = 0;

        String targetName = null;
        Long time = null;
        // Defaults to Set; a + or - prefix on a token switches it to Add or Take, and a parsed
        // time of 0 later turns it into UntilRelog.
        Action action = Action.Set;
        for (String one : args) {
            if (one.equalsIgnoreCase("-s") && CMIPerm.command_silent.hasPermission(sender)) {
                silent = 1;
            } else if (targetName == null && plugin.getPlayerManager().getUser(one) != null) {
                targetName = plugin.getPlayerManager().getUser(one).getName();
            } else {
                // The prefix sets the action before parsing, so +10m parses as 10m with Add; a
                // token that fails or parses to null becomes the target name, replacing any
                // earlier one.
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

        // Without a time, or without the admin permission, the command only reports status and
        // changes nothing, even if a time was given.
        if (time == null || !CMIPerm.command_tfly_admin.hasPermission(sender)) {
            if (user.getTfly() != 0L) {
                if (user.getTfly() > 0) {
                    // The 1500 ms margin means an expiry 1 s past gives 500 and still shows as
                    // active, while one 2 s past gives -500 and is cleared to 0.
                    long timeLeft = user.getTfly() - System.currentTimeMillis() + 1500;
                    if (timeLeft < 0) {
                        user.setTfly(0L);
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
        Long oldTfly = user.getTfly();

        switch (action) {
        case Set:
            // Time is in seconds, so 30 stores an expiry 30000 ms from now, replacing whatever was
            // there.
            user.setTfly(System.currentTimeMillis() + time * 1000L);
            break;
        case Add:
            // Clamping up to now makes an expired, off or -1 value count from now; with 10 s left,
            // +30 gives an expiry 40 s away.
            user.setTfly(CMINumber.clamp(user.getTfly(), System.currentTimeMillis(), Long.MAX_VALUE) + time * 1000L);
            break;
        case Take:
            // With 50 s left, -20 leaves 30 s; a result under 1 ms, including any Take from 0 or
            // -1, turns flight off.
            long remaining = user.getTfly() - System.currentTimeMillis() - time * 1000L;
            if (remaining < 1) {
                user.setTfly(0L);
            } else
                user.setTfly(System.currentTimeMillis() + remaining);
            break;
        case UntilRelog:
            user.setTfly(-1L);
            break;
        default:
            break;
        }
        plugin.getTimedCommandManager().addTimed(user);

        // Flight stays allowed for both a positive expiry and -1; it is removed only when the
        // stored value is 0.
        if (user.getTfly() == 0) {
            player.setAllowFlight(false);
        } else
            player.setAllowFlight(true);

        // Cap the fly duration to the target's maxtime permission
        if (user.getTfly() > 0) {
            PermissionInfo perm = CMI.getInstance().getPermissionsManager().getPermissionInfo(player, CMIPerm.command_tfly_maxtime_$1, 5000L);
            // The cap applies when the permission maximum in seconds is below the time now left.
            // If the old value ends before the cap, the expiry becomes the cap. If the old value
            // ends after it, the old value is restored. For example, with a maximum of 600 and Set
            // 3600 from off, the expiry becomes now plus 600 s and the reported time is 600.
            if (perm != null && perm.getMaxValue() != null && (perm.getMaxValue() * 1000D) < (user.getTfly() - System.currentTimeMillis())) {
                long permTime = System.currentTimeMillis() + perm.getMaxValue().longValue() * 1000L;
                if ((oldTfly != null && oldTfly < permTime) || oldTfly == null) {
                    user.setTfly(System.currentTimeMillis() + perm.getMaxValue().longValue() * 1000L);
                    time = perm.getMaxValue().longValue();
                } else if (oldTfly > permTime) {
                    user.setTfly(oldTfly);
                    time = (oldTfly - System.currentTimeMillis()) / 1000;
                }
            }
        }

        Snd snd = new Snd().setSender(sender).setTarget(player);
        // timeNew is the argument amount or the capped value and fills [time] for Set and
        // [addTime] for Add and Take; timeOld is what remains after the change.
        String timeNew = CMITimeManager.to24hourShort(time * 1000L);
        String timeOld = CMITimeManager.to24hourShort(user.getTfly() - System.currentTimeMillis());

        switch (action) {
        case Set:
            CMILC.info(this, sender, "setTimedFly", snd, "[time]", timeNew);
            break;
        case Add:
            CMILC.info(this, sender, "addTimedFly", snd, "[addTime]", timeNew, "[time]", timeOld);
            break;
        case Take:
            // A Take that reached 0 reports disabled instead of the amount taken.
            if (user.getTfly() <= 0L) {
                CMILC.info(this, sender, "disabled", snd);
            } else
                CMILC.info(this, sender, "takeTimedFly", snd, "[addTime]", timeNew, "[time]", timeOld);
            break;
        case UntilRelog:
            CMILC.info(this, sender, "setUntilRelogFly", snd);
            break;
        default:
            break;
        }

        // The target is told only when it is not the sender, compared by name ignoring case, and
        // -s was not used.
        if (!player.getName().equalsIgnoreCase(sender.getName()) && silent == 0) {
            switch (action) {
            case Set:
                CMILC.info(this, player, "targetTimedEnabled", snd, "[time]", timeNew);
                break;
            case Add:
                CMILC.info(this, player, "targetTimedEnabledAdd", snd, "[addTime]", timeNew, "[time]", timeOld);
                break;
            case Take:
                CMILC.info(this, player, "targetTimedEnabledTake", snd, "[addTime]", timeNew, "[time]", timeOld);
                break;
            case UntilRelog:
                CMILC.info(this, player, "targetUntilRelogEnabled", snd);
                break;
            default:
                break;
            }
        }

        return true;
    }

    enum Action {
        Set, Add, Take, UntilRelog;
        /**
         * Matches a constant name ignoring case and returns null when none matches; it is an
         * instance method, so it is called on an existing constant.
         */
        public Action get(String one) {
            for (Action a : Action.values()) {
                if (a.toString().equalsIgnoreCase(one))
                    return a;
            }
            return null;
        }
    }
}
