/*
 * Implements a command that reports or changes an entity's scale attribute. perform rejects server
 * versions below a set level, then sorts each argument into a flag, an action keyword, a target, a
 * number or a placeholder string. It picks the entity from the named target, or else from what the
 * sending player is looking at. It then either reports the current scale or sets a new base value
 * clamped to 0.0625–100, or 1 for clear. getExtra supplies the message templates that perform
 * sends by key.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Container.CMIAttribute;
import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.Entities.CMIEntityType;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.attribute.Attributable;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class scale implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("feedback", "{gcp}You have set {gcs}[scale] {gcp}scale for {gcs}[entityName]{gcp}.");
        c.get("scale", "{gcp}Scale: {gcs}[scale]");
        c.get("targetfeedback", "{gcp}Your scale was set to {gcs}[scale] {gcp}by {gcs}[senderDisplayName]{gcp}.");
    }

    /**
     * Info stays the action when no keyword argument appears, so a call without one only reports
     * the scale.
     */
    private enum Action {
        Set,
        Add,
        Take,
        Clear,
        Info;
    }

    @Override
    @CAnnotation(info = "Set entities scale", args = "[set/add/take/clear] (playerName) [amount] (-s)", tab = { "set%%add%%take%%clear", "playername" }, explanation = {}, regVar = {
            0, 1, 2, 3, 4 }, consoleVar = { 2, 3, 4 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        if (Version.isCurrentLower(Version.v1_20_R4)) {
            LC.info_versionNotSupported.sendMessage(sender);
            return null;
        }

        int silent = 0;
        Action action = Action.Info;
        double amount = 0;
        String messageString = null;
        String target = null;
        // Arguments may come in any order, and a later keyword replaces an earlier one. A
        // non-keyword naming an online player becomes the target if none is set yet. Otherwise it
        // is parsed as the amount (the last number wins), kept as a placeholder string, or taken
        // as the target name, replacing any earlier target.
        for (String a : args) {
            switch (a.toLowerCase()) {
            case "-s":
                // Without the permission, -s is ignored and all messages are still sent.
                if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
                    silent = 1;
                continue;
            case "set":
                action = Action.Set;
                continue;
            case "add":
                action = Action.Add;
                continue;
            case "take":
                action = Action.Take;
                continue;
            case "clear":
                action = Action.Clear;
                continue;
            default:
                break;
            }

            boolean isTarget = false;
            if (target == null) {
                if (CMIUser.getOnlinePlayer(sender, a, true) != null) {
                    target = a;
                    isTarget = true;
                }
            }

            if (!isTarget) {
                try {
                    amount = Double.parseDouble(a);
                } catch (NumberFormatException nfe) {

                    if (plugin.getPlaceholderAPIManager().containsPlaceHolder(a)) {
                        messageString = a;
                    } else {
                        target = a;
                    }
                }
            }
        }

        Entity entity = null;
        if (target != null) {
            entity = plugin.getTarget(sender, target, this);
        }

        // Used when no target was named or the lookup returned null; from the console this leaves
        // entity null, which fails the Attributable check below.
        if (entity == null && sender instanceof Player)
            entity = plugin.getUtilManager().getTargetEntity((Player) sender);

        if (!(entity instanceof Attributable)) {
            return false;
        }

        if (action == Action.Info) {
            CMILC.info(this, sender, "scale", "[scale]", CMIAttribute.SCALE.getValue(entity));
            return true;
        }

        // The placeholder is used only when no numeric amount was given and the entity is a
        // player. The resolved text is truncated to int, so "1.5" gives 1. Text that won't parse
        // leaves amount at 0, which the next check rejects.
        if (amount == 0 && messageString != null && entity instanceof Player) {
            String res = plugin.getPlaceholderAPIManager().updatePlaceHolders((Player) entity, messageString);
            try {
                amount = (int) Double.parseDouble(res);
            } catch (NumberFormatException nfe) {
            }
        }

        // Clear needs no amount, but set, add and take need a positive one.
        if (amount <= 0 && action != Action.Clear) {
            LC.info_NoLessThan.sendMessage(sender, "[amount]", 0);
            return null;
        }

        // The initial 20 is always overwritten, because Info returned earlier and every remaining
        // action assigns result.
        double result = 20;
        int maxAmount = 100;
        double oldValue = CMIAttribute.SCALE.getValue(entity);
        switch (action) {
        case Set:
            result = CMINumber.clamp(amount, 0.0625, maxAmount);
            break;
        case Add:
            result = CMINumber.clamp(oldValue + amount, 0.0625, maxAmount);
            break;
        case Take:
            // Example: with an old scale of 1.0, take 2 gives -1, which is clamped up to 0.0625;
            // set 150 becomes 100 the same way.
            result = CMINumber.clamp(oldValue - amount, 0.0625, maxAmount);
            break;
        case Clear:
            result = 1;
            break;
        default:
            break;
        }

        CMIAttribute.SCALE.setBaseValue(entity, result);

        Snd snd = new Snd().setSender(sender);

        if (entity instanceof Player) {
            plugin.save((Player) entity);
            snd = snd.setTarget((Player) entity);
            // The target is told only when the sender's name differs from the target's and -s was
            // not honored.
            if (!entity.getName().equalsIgnoreCase(sender.getName())
                && silent == 0) {
                CMILC.info(this, entity, "targetfeedback", snd, "[scale]", result);
            }
        }

        // Uses the player's display name, else the entity's custom name, else its translated type
        // name.
        String displayName = entity instanceof Player ? ((Player) entity).getDisplayName() : entity.getCustomName() == null ? CMIEntityType.get(entity).getTranslatedName() : entity.getCustomName();

        if (silent == 0) {
            CMILC.info(this, sender, "feedback", snd, "[scale]", result, "[entityName]", displayName);
        }
        return true;
    }
}
