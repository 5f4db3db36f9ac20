package com.Quarilor.CMI.Modules.Teleportations;

import com.Quarilor.CMI.commands.CommandsHandler;

import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The outcome of a teleport: whether it happened, where to, and if not, why.
 */
public class CMITeleportFeedback {

    public enum FeedbackType {
        /** The player was moved. */
        success,
        /** The player is gone or the teleport was refused by a listener. */
        failed,
        /** The destination world is not loaded. */
        noWorld,
        /** The destination is outside the world border. */
        outsideBorder,
        /** No safe spot near the destination; it is kept for /cmi tpbypass. */
        unsafe;
    }

    private final FeedbackType type;
    private final Location location;

    public CMITeleportFeedback(FeedbackType type, Location location) {
        this.type = type;
        this.location = location;
    }

    public FeedbackType getType() {
        return type;
    }

    public boolean isSuccess() {
        return type == FeedbackType.success;
    }

    /**
     * Whether a place was found that is not refused as unsafe (its location may still be null
     * when it lies too far away).
     */
    public boolean isGood() {
        return type != FeedbackType.unsafe;
    }

    /**
     * Where the player ended up (or the refused destination).
     */
    public Location getLocation() {
        return location;
    }

    /**
     * Tells the sender why the target was not teleported; an unsafe destination comes with a
     * click to force it.
     */
    public void showFeedbackMessage(CommandSender sender, Player target) {
        if (sender == null)
            return;
        switch (type) {
        case success:
            return;
        case noWorld:
            LC.info_worldDontExist.sendMessage(sender);
            return;
        case outsideBorder:
            LC.info_outsideWorldBorder.sendMessage(sender);
            return;
        case unsafe:
            String command = CommandsHandler.getLabel() + " tpbypass" + (target == null ? "" : " " + target.getName());
            RawMessage rm = new RawMessage();
            rm.addText(LC.info_nolocation.getLocale()).addHover("/" + command).addCommand(command);
            rm.show(sender);
            return;
        default:
            LC.info_CantTeleportWorld.sendMessage(sender);
        }
    }
}
