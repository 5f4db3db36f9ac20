/*
 * Reads or changes an entity's scale attribute. perform refuses servers below 1.20 R4, then scans
 * every argument for an action word, a silent flag, a target and an amount. The entity comes from
 * the target name, or else from whatever the sending player is looking at. With no action word it
 * reports the current value. Otherwise it writes a clamped base value, saves a player target and
 * sends feedback unless silenced.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.attribute.Attributable;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class scale implements Cmd {

    /**
     * Info is the default when no action word appears, so a bare command only reports the current
     * scale.
     */
    private enum Action {
        Set, Add, Take, Clear, Info
    }

    @Override
    public void getExtra(ConfigReader c) {
        // Registers the three message keys that perform sends through CMILC.info, each with its
        // default text.
        c.get("feedback", "&eYou have set &3[scale] &e scale for &3[entityName]&e.");
        c.get("scale", "&eScale: &3[scale]");
        c.get("targetfeedback", "&eYour scale was set to &3[scale] &eby &3[senderDisplayName]&e.");
    }

    @Override
    @CAnnotation(priority = 60, info = "&eSet entities scale", args = "set/add/take/clear (playerName) [amount] (-s)", tab = {
	"set%%add%%take%%clear",
	"playername" }, explanation = {},

	regVar = { 0, 1, 2, 3, 4 }, consoleVar = { 2, 3, 4 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        if (Version.isCurrentLower(Version.v1_20_R4)) {
            LC.info_versionNotSupported.sendMessage(sender);
            return null;
        }

        // Becomes 1 only when the sender holds the silent permission, so -s without it is ignored
        // and feedback is still sent.
        int silent = 0;
        Action action = Action.Info;
        double amount = 0D;
        String amtPlace = null;
        String target = null;

        for (String one : args) {
            switch (one.toLowerCase()) {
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
            case "-s":
                if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
                    silent = 1;
                continue;
            }

            // Only the first word naming an online player is taken here. A later word that is
            // neither a number nor a placeholder still replaces target in the catch branch below.
            if (target == null && CMIUser.getOnlinePlayer(sender, one, true) != null) {
                target = one;
                continue;
            }

            // A later number overrides an earlier one. For example, "set Steve 2" gives action
            // Set, target Steve and amount 2.0.
            try {
                amount = Double.parseDouble(one);
            } catch (NumberFormatException e) {
                if (plugin.getPlaceholderAPIManager().containsPlaceHolder(one))
                    amtPlace = one;
                else
                    target = one;
            }
        }

        Entity ent = null;
        if (target != null) {
            ent = plugin.getTarget(sender, target, this);
        }

        // With no resolvable target, a player sender falls back to the entity they are looking at;
        // console has no fallback.
        if (ent == null && (sender instanceof Player)) {
            Player sen = (Player) sender;
            ent = plugin.getUtilManager().getTargetEntity(sen);
        }

        // A null entity also fails this check, so a missing target ends with false.
        if (!(ent instanceof Attributable))
            return false;

        if (action == Action.Info) {
            AttributeInstance scale = ((Attributable) ent).getAttribute(Attribute.GENERIC_SCALE);
            CMILC.info(this, sender, "scale", "[scale]",
		scale.getValue());
            return true;
        }

        // A placeholder amount is only resolved when no numeric amount was given and the target is
        // a player. The result is truncated to an int, so "1.5" becomes 1.0. An unparseable result
        // leaves 0, which the next check rejects.
        if (amount == 0 && amtPlace != null && ent instanceof Player) {
            String replaced = plugin.getPlaceholderAPIManager().updatePlaceHolders((Player) ent, amtPlace);
            try {
                amount = (int) Double.parseDouble(replaced);
            } catch (NumberFormatException e) {
            }
        }

        // Clear is the only action allowed without a positive amount.
        if (amount <= 0 && action != Action.Clear) {
            LC.info_NoLessThan.sendMessage(sender, "[amount]", 0);
            return null;
        }

        AttributeInstance scale = ((Attributable) ent).getAttribute(Attribute.GENERIC_SCALE);

	double max = 100;
	double min = 0.0625;
        // Starting from the default value makes Clear, which falls to the default branch, reset
        // the scale.
        double newAmount = scale.getDefaultValue();
        double currentScale = scale.getValue();

        switch (action) {
        case Set:
            newAmount = CMINumber.clamp(amount, min, max);
            break;
        case Add:
            // For example, a current scale of 1.0 plus 0.5 gives 1.5, while taking 2 from 1.0
            // gives -1.0, which is clamped up to 0.0625.
            newAmount = CMINumber.clamp((currentScale + amount), min, max);
            break;
        case Take:
            newAmount = CMINumber.clamp((currentScale - amount), min, max);
            break;
        default:
            break;
        }
        scale.setBaseValue(newAmount);

	Snd send = new Snd().setSender(sender);

	if (ent instanceof Player) {
            Player pl = (Player) ent;
            plugin.save(pl);

	    send = send.setTarget(pl);

            // A player who scales themselves gets only the sender feedback, not the target message
            // as well.
            if (!pl.getName().equalsIgnoreCase(sender.getName())) {
                if (silent == 0)
                    CMILC.info(this, pl, "targetfeedback", send, "[scale]",
			newAmount);
            }
        }

        if (silent == 0)
            CMILC.info(this, sender, "feedback", send, "[scale]", newAmount,
		"[entityName]", ent.getName());

        return true;
    }
}
