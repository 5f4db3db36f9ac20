/*
 * Shows, sets or removes the custom model data of the item held by a user. Arguments are
 * order-free: "-s" silences messages, the first word naming an action selects it, a number becomes
 * the value, and any other word becomes the player name. On 1.20_R4 and newer the item meta API is
 * used. On older versions the CustomModelData NBT tag is read and written through CMINBT. In both
 * paths a changed item is put back into the user's hand.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.NBT.CMINBT;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class itemcmdata implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("nothing", "{gcp}Doesn't contain any model data");
        c.get("set", "{gcp}Set new model data to: {gcs}[value]");
        c.get("current", "{gcp}Current model data: {gcs}[value]");
        c.get("deleted", "{gcp}Removed model data: {gcs}[value]");
    }

    @Override
    @CAnnotation(info = "Check or modify items custom model data", args = "[set/delete/list] (playerName) (integerId) (-s)", multiTab = "set,delete,list [playerName] -s", regVar = -66, consoleVar = -100, alias = true, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        Integer customModelData = null;
        String playerName = null;
        Action action = null;
        boolean quiet = false;

        // For example "set Steve 12 -s" gives action set, player Steve, value 12 and quiet. Only
        // the first action word counts; a second one such as "list" fails the integer parse and
        // becomes the player name.
        for (String string : args) {
            if (string.equalsIgnoreCase("-s")) {
                quiet = true;
                continue;
            }

            if (action == null) {
                action = Action.getByName(string);
                if (action != null) {
                    continue;
                }
            }

            try {
                customModelData = Integer.parseInt(string);
            } catch (Exception e) {
                playerName = string;
            }
        }

        CMIUser user = plugin.getUser(sender, playerName, this);
        if (user == null)
            return null;

        // With no action word the command only reports the current value.
        if (action == null)
            action = Action.list;

        ItemStack item = user.getItemInHand();

        if (Version.isCurrentEqualOrHigher(Version.v1_20_R4)) {
            // A null meta, as for an empty hand, is reported as having no model data.
            ItemMeta meta = item.getItemMeta();
            if (meta == null) {
                if (!quiet)
                    CMILC.info(this, sender, "nothing");
                return null;
            }

            switch (action) {
                case list:
                    // A value of 0 is treated like no model data, so it is reported as "nothing"
                    // and cannot be deleted.
                    int val = meta.hasCustomModelData() ? meta.getCustomModelData() : 0;
                    if (val == 0) {
                        if (!quiet)
                            CMILC.info(this, sender, "nothing");
                        return null;
                    }
                    if (!quiet)
                        CMILC.info(this, sender, "current", "[value]", val);
                    break;
                case delete:
                    int val2 = meta.hasCustomModelData() ? meta.getCustomModelData() : 0;
                    if (val2 == 0) {
                        if (!quiet)
                            CMILC.info(this, sender, "nothing");
                        return null;
                    }
                    // getItemMeta returns a copy, so the meta must be set back on the item and the
                    // item returned to the hand for the change to apply.
                    meta.setCustomModelData(null);
                    item.setItemMeta(meta);
                    user.setItemInHand(item);
                    if (!quiet)
                        CMILC.info(this, sender, "deleted", "[value]", val2);
                    break;
                case set:
                    // A set without a number returns false, unlike the other refusals, which
                    // return null.
                    if (customModelData == null) {
                        LC.info_UseInteger.sendMessage(sender);
                        return false;
                    }
                    meta.setCustomModelData(customModelData);
                    item.setItemMeta(meta);
                    user.setItemInHand(item);
                    if (!quiet)
                        CMILC.info(this, sender, "set", "[value]", meta.getCustomModelData());
                    break;
            }

            return true;
        }

        // On this path absence is a null tag rather than 0, so an explicit 0 is reported as
        // current data.
        CMINBT nbt = new CMINBT(item);

        switch (action) {
            case list:
                if (nbt.getInt("CustomModelData") == null) {
                    if (!quiet)
                        CMILC.info(this, sender, "nothing");
                    return null;
                }
                if (!quiet)
                    CMILC.info(this, sender, "current", "[value]", nbt.getInt("CustomModelData"));
                break;
            case delete:
                Integer old = nbt.getInt("CustomModelData");
                if (old == null) {
                    if (!quiet)
                        CMILC.info(this, sender, "nothing");
                    return null;
                }
                // Null is written to the tag for removal, and the returned object, when not null,
                // is the updated item placed back into the hand.
                Object newItem = nbt.setInt("CustomModelData", null);

                if (newItem != null)
                    user.setItemInHand((ItemStack) newItem);
                if (!quiet)
                    CMILC.info(this, sender, "deleted", "[value]", old);
                break;
            case set:
                if (customModelData == null) {
                    LC.info_UseInteger.sendMessage(sender);
                    return false;
                }

                Object newItem2 = nbt.setInt("CustomModelData", customModelData);

                if (newItem2 != null)
                    user.setItemInHand((ItemStack) newItem2);

                if (!quiet)
                    CMILC.info(this, sender, "set", "[value]", nbt.getInt("CustomModelData"));

                break;
        }

        return true;
    }

    /**
     * getByName matches case-insensitively and returns null for any other word, so the caller can
     * then try that word as a number or a name.
     */
    private enum Action {
        list, delete, set;

        public static Action getByName(String name) {
            for (Action one : Action.values()) {
                if (one.name().equalsIgnoreCase(name))
                    return one;
            }
            return null;
        }
    }
}
