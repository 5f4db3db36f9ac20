/*
 * Shows, adds, removes or replaces the custom model data on the item held by the sender or a named
 * player. Arguments are sorted by content rather than position: "-s", an action word, a model data
 * value, or else a player name. Each change writes the item back into the user's hand. Messages
 * are suppressed in silent mode.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMICustomModelDataComponent;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

public class itemcmdata implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
        config.get("nothing", "{gcp}Doesn't contain any model data");
        config.get("set", "{gcp}Set new model data to: {gcs}[value]");
        config.get("current", "{gcp}Current model data: {gcs}[value]");
        config.get("deleted", "{gcp}Removed model data: {gcs}[value]");
    }

    @Override
    @CAnnotation(info = "Check or modify items custom model data", args = "[set/delete/list/add] (playerName) (float,true,false,string) (-s)", multiTab = "set,delete,list,add [playerName] -s", regVar = -66, consoleVar = -100, alias = true, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        CMICustomModelDataComponent cmdc = CMICustomModelDataComponent.empty();

        String playerName = null;
        Action action = null;
        boolean silent = false;
        // Only the first word matching an action becomes the action; later words are tried as
        // model data first. Words that fail to parse become the player name, with the last one
        // winning.
        for (String one : args) {
            if (one.equalsIgnoreCase("-s")) {
                silent = true;
                continue;
            }
            if (action == null) {
                action = Action.getByName(one);
                if (action != null) {
                    continue;
                }
            }
            try {
                cmdc = CMICustomModelDataComponent.fromString(one);
                continue;
            } catch (Exception e) {
            }

            playerName = one;
        }

        CMIUser user = plugin.getUser(sender, playerName, this);
        if (user == null)
            return null;

        if (action == null) {
            // With no action word, the command only reports the current data, so "itemcmdata
            // Steve" shows Steve's held item.
            action = Action.list;
        }

        ItemStack item = user.getItemInHand();
        // A missing item or one without metadata ends every action here, including set, with the
        // "nothing" message.
        if (item == null || item.getItemMeta() == null) {
            if (!silent)
                CMILC.info(this, sender, "nothing");
            return null;
        }

        switch (action) {
            case list:
                CMICustomModelDataComponent current = CMICustomModelDataComponent.fromItem(item);
                if (current.isEmpty()) {
                    if (!silent)
                        CMILC.info(this, sender, "nothing");
                    return null;
                }
                if (silent)
                    return null;
                CMILC.info(this, sender, "current", "[value]", current.toString());
                break;
            case add:
                current = CMICustomModelDataComponent.fromItem(item);
                // The parsed value is merged into the existing data rather than replacing it, and
                // the merged result is what gets reported.
                current.combine(cmdc);
                current.apply(item);
                user.setItemInHand(item);
                if (!silent)
                    CMILC.info(this, sender, "current", "[value]", current.toString());
                break;

            case delete:
            case remove:

                current = CMICustomModelDataComponent.fromItem(item);
                if (current.isEmpty()) {
                    if (!silent)
                        CMILC.info(this, sender, "nothing");
                    return null;
                }
                // The reported text is the item's whole data when no value was given, otherwise
                // just the requested value.
                String removed = cmdc.isEmpty() ? current.toString() : cmdc.toString();
                current.removeAll(cmdc);

                current.apply(item);

                user.setItemInHand(item);
                if (!silent)
                    CMILC.info(this, sender, "deleted", "[value]", removed);
                break;

            case set:
                // Set is the only action that requires a parsed value; without one it sends the
                // integer-usage hint and returns false.
                if (cmdc.isEmpty()) {
                    LC.info_UseInteger.sendMessage(sender);
                    return false;
                }
                item = cmdc.apply(item);
                user.setItemInHand(item);
                if (!silent)
                    CMILC.info(this, sender, "set", "[value]", CMICustomModelDataComponent.fromItem(item).toString());
                break;
            default:
                break;

        }

        return true;
    }

    private enum Action {

        list,
        delete,
        remove,
        set,
        add;

        /**
         * Matching ignores case, so "SET" and "set" both select set; unknown words return null so
         * the caller can try them as other argument kinds.
         */
        public static Action getByName(String name) {
            for (Action one : Action.values()) {
                if (one.name().equalsIgnoreCase(name))
                    return one;
            }
            return null;
        }
    }
}
