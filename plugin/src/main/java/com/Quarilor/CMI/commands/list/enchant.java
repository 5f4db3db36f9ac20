/*
 * Adds, replaces or strips enchantments on the item a target player holds. With no arguments it
 * instead lists the enchantments that fit the caller's main-hand item as clickable suggestions.
 * perform scans every argument for flags and words, then resolves the target, runs the shared
 * limit checks in canEnchant, checks the held item, and only then edits the item and saves the
 * target. Plain books become enchanted books, so their enchantments go into stored-enchant meta
 * rather than onto the item. containsInvalidEnchants reuses canEnchant to test every enchantment
 * an item already carries.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map.Entry;
import java.util.Set;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Container.CMIText;
import net.Quarilor.CMILib.Enchants.CMIEnchantment;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;

public class enchant implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        // Supplies default text for each message key used by perform and canEnchant; bracketed
        // tokens such as [enchant], [level] and [amount] are filled from the values passed next to
        // the key when a message is sent.
        c.get("enchanted", "{gcp}Enchanted with {gcs}[enchant] {gcp}lvl {gcs}[level]{gcp} for {gcs}[playerDisplayName]");
        c.get("removed", "{gcp}You have removed {gcs}[enchant] {gcp}enchanted from item for {gcs}[playerDisplayName]");
        c.get("clear", "{gcp}Cleared enchantments from item for {gcs}[playerDisplayName]");
        c.get("clearOne", "{gcp}Removed {gcs}[enchant] {gcp}enchantment from item for {gcs}[playerDisplayName]");
        c.get("noitem", "{gcw}Not holding any item in hand.");
        c.get("invalidEnchant", "{gcw}You don't have permission to enchant item with invalid enchantment");
        c.get("clearedInvalid", "{gcp}Removed {gcs}[amount] {gcp}invalid enchantments from item");
        // This key must keep exactly the same spelling as the lookup in perform, which uses the
        // same string.
        c.get("inccorectId", "{gcp}Incorrect enchant name or id.");
        c.get("wrongItem", "{gcp}Wrong item in your hand");
        c.get("enchantlimit", "{gcw}You don't have access to this enchantment");
        c.get("levellimit", "{gcw}Level is too high, max allowed is {gcp}[level].");
        c.get("conflict", "{gcw}Conflicting enchantment {gcs}[enchant1] {gcw}-> {gcs}[enchant2]");
        c.get("possible", "{gcp}Possible enchants: ");
        c.get("possibleList", "{gcs}[enchant]");
    }

    @Override
    @CAnnotation(info = "Enchant items", args = "(playerName) [enchant] [level] (-o) (-onlyvalid) (-keeponlyvalid) (-inform) (-s) (-i:[itemName(:data)]) (clear)",
	tab = {"playername%%limitedEnchant%%clear", "limitedEnchant%%maxenchantlevel", "maxenchantlevel"}, explanation = "-o will take item from offhand", regVar = { 0, 1, 2, 3, 4, 5, 6, 7 },
	consoleVar = { 2, 3, 4, 5, 6, 7 }, others = true)
    public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {
        // Holds the word taken as the target player's name; it stays null when no such word is
        // given, and a later leftover word overwrites an earlier one.
        String p = null;

        boolean clear = false;
        Enchantment en = null;
        // -1 means no level parsed yet, so only the first numeric word becomes the level and any
        // later number is treated as the player name.
        int lvL = -1;

        // These three are used as 0/1 switches; any nonzero value means the matching flag was
        // given.
        int offHand = 0;
        int onlyValid = 0;
        int keepOnlyValid = 0;

        boolean inform = false;
        boolean s = false;

        CMIItemStack ci = null;

        // With no arguments nothing is edited: it only lists enchantments that are enabled and can
        // apply to the caller's main-hand item, and returns false when that hand is empty.
        if (args.length == 0) {
            Player pp = (Player) sender;
            ItemStack hand = CMIItemStack.getItemInMainHand(pp);
            if (hand != null && hand.getType() != Material.AIR) {

                // A HashSet drops duplicates, so the listed order follows hashing rather than the
                // enchantment registry order.
                Set<Enchantment> possible = new HashSet<Enchantment>();
                for (Enchantment one : CMIEnchantment.values()) {
                    if (!CMIEnchantment.isEnabled(one))
                        continue;

                    if (one.canEnchantItem(hand))
                        possible.add(one);
                }

                RawMessage rm = new RawMessage();
                rm.addText(CMILC.getIM(this, "possible"));

                // Only whether splitter is empty matters: it is empty until the first entry is
                // printed, so for entries A, B, C a separator goes before B and before C but never
                // before A.
                String splitter = "";
                for (Enchantment one : possible) {
                    CMIEnchantment a = CMIEnchantment.get(one);
                    // Skipped entries leave splitter untouched, so an unnamed enchantment adds no
                    // stray separator.
                    if (CMIEnchantment.getName(one) == null || a == null)
                        continue;

                    if (!splitter.isEmpty())
                        rm.addText(LC.info_ListSpliter.getLocale());
                    String enchantName = CMIText.everyFirstToUpperCase(a.getKeyName(), false);
                    // Each entry shows the same text as label and hover, and clicking it suggests
                    // a ready command filled with that enchantment's configured maximum level.
                    rm.addText(CMILC.getIM(this, "possibleList", "[enchant]", enchantName)).addHover(CMILC.getIM(this, "possibleList", "[enchant]", enchantName))
		    .addSuggestion("/cmi enchant " + enchantName + " " + plugin.getEnchantManager().getMaxLevel(one));

                    splitter = "s";
                }

                rm.show(pp);
                return true;
            }
            return false;
        }

        // Flags match anywhere in the list, case-insensitively, except the -i: prefix, which is
        // case-sensitive. Other words are sorted by order: the first enabled enchantment becomes
        // en, the first integer the level, and the rest the player name. Example: "Steve sharpness
        // 5" and "sharpness 5 Steve" both give p=Steve, en=sharpness, lvL=5.
        for (String one : args) {
            if (one.equalsIgnoreCase("-o")) {
                offHand = 1;
                continue;
            }
            if (one.equalsIgnoreCase("-onlyvalid")) {
                onlyValid = 1;
                continue;
            }
            if (one.equalsIgnoreCase("-keeponlyvalid")) {
                keepOnlyValid = 1;
                continue;
            }
            if (one.startsWith("-i:")) {
                String entry = one.substring("-i:".length());
                // Only the last -i: argument counts; it is later compared with the held item, and
                // a mismatch stops the command.
                ci = CMILib.getInstance().getItemManager().getItem(entry);
                continue;
            }
            if (one.equalsIgnoreCase("-inform")) {
                inform = true;
                continue;
            }
            if (one.equalsIgnoreCase("-s")) {
                // Without the silent permission, -s is consumed but ignored, so messages are still
                // sent.
                if (CMIPerm.command_silent.hasPermission(sender))
                    s = true;
                continue;
            }
            if (one.equalsIgnoreCase("clear")) {
                clear = true;
                continue;
            }

            // Once en is set, further enchantment names fall through to level and name parsing. A
            // disabled enchantment counts as unknown, so its word falls through and usually ends
            // up as p.
            if (en == null) {
                en = CMIEnchantment.get(one);

                if (en != null && !CMIEnchantment.isEnabled(en))
                    en = null;

                if (en != null) {
                    continue;
                }
            }

            // Example: "sharpness 3 4" parses 3 as the level, then 4 reaches the else branch and
            // becomes p.
            if (lvL == -1) {
                try {
                    lvL = Integer.parseInt(one);
                } catch (NumberFormatException e) {
                    p = one;
                    continue;
                }
                continue;
            } else
                p = one;
        }

        // Raises the unparsed -1 as well as an explicit 0 or negative value, so "sharpness 0"
        // enchants at level 1.
        if (lvL < 1)
            lvL = 1;

        // An enchantment is required unless clear or -keeponlyvalid is given; clear without an
        // enchantment means remove them all.
        if (en == null && !clear && keepOnlyValid == 0) {
            CMILC.info(this, sender, "inccorectId");
            return null;
        }

        Player target = plugin.getTarget(sender, p, this);
        if (target == null) {
            return null;
        }

        // canEnchant sends its own messages, so a refusal here just ends the command.
        if (!canEnchant(sender, target, clear, en, lvL, s, inform))
            return null;

        // Uses the main hand unless -o was given; an empty hand returns false without a message.
        ItemStack hand = offHand != 0 ? CMIItemStack.getItemInOffHand(target) : CMIItemStack.getItemInMainHand(target);
        if (hand == null || hand.getType().equals(Material.AIR))
            return false;

        // cItem supplies the list of enchantments valid for this item, used by both the -onlyvalid
        // check and the -keeponlyvalid pass.
        CMIItemStack cItem = CMILib.getInstance().getItemManager().getItem(hand);

        // Like the other refusals below, this tells the sender unless silent, and tells the target
        // only with -inform when they are a different, online player.
        if (ci != null) {
            if (!ci.isSimilar(hand)) {
                if (!s)
                    CMILC.info(this, sender, "wrongItem");
                if (inform && !sender.getName().equals(target.getName()) && target.isOnline())
                    CMILC.info(this, target, "wrongItem");
                return null;
            }
        }

        // Rejected when the enchantment is not valid for the item and either -onlyvalid was given
        // or valid enchants are enforced. Since && binds tighter than ||, the bypassinvalid
        // permission only lifts the enforced rule, never an explicit -onlyvalid.
        if (en != null && !cItem.getValidEnchants().contains(en) && (onlyValid != 0
	|| plugin.getEnchantManager().isEnforceValidEnchants() && !CMIPerm.command_enchant_bypassinvalid.hasPermission(sender))) {
            if (!s) {
                CMILC.info(this, sender, "invalidEnchant");
            }

            if (inform && !sender.getName().equals(target.getName()) && target.isOnline())
                CMILC.info(this, target, "invalidEnchant");
            return null;
        }

        if (hand.getType() == Material.AIR) {
            if (!s) {
                CMILC.info(this, sender, "noitem");
            }
            if (inform && !sender.getName().equals(target.getName()) && target.isOnline())
                CMILC.info(this, target, "noitem");

            return false;
        }

        // Skipped for clear and for senders with bypassinvalid; the same enchantment already on
        // the item is not treated as a conflict, because it gets replaced below.
        if (!clear && en != null && !CMIPerm.command_enchant_bypassinvalid.hasPermission(sender)) {
            for (Enchantment one : hand.getEnchantments().keySet()) {
                if (!one.equals(en) && one.conflictsWith(en)) {
                    CMILC.info(this, sender, "conflict", "[enchant1]", CMIEnchantment.getTranslatedName(en), "[enchant2]", CMIEnchantment.getTranslatedName(one));
                    return null;
                }
            }
        }

        // Counts only removals made by -keeponlyvalid; it feeds the clearedInvalid message.
        int cleared = 0;

        // In this mode en, level and clear are ignored. The loop runs over a copy of the
        // enchantment map, so removing from the item does not change the map being iterated.
        if (keepOnlyValid != 0) {
            for (Entry<Enchantment, Integer> one : new HashMap<Enchantment, Integer>(hand.getEnchantments()).entrySet()) {
                if (!cItem.getValidEnchants().contains(one.getKey())) {
                    hand.removeEnchantment(one.getKey());
                    cleared++;
                }
            }
        } else {
            // The conversion comes first so that the meta fetched below is an
            // EnchantmentStorageMeta.
            if (hand.getType() == Material.BOOK)
                hand.setType(Material.ENCHANTED_BOOK);
            if (hand.getType() == Material.ENCHANTED_BOOK) {
                // Bukkit's getItemMeta returns a copy, so each branch must call setItemMeta for
                // the change to reach the item.
                EnchantmentStorageMeta meta = (EnchantmentStorageMeta) hand.getItemMeta();
                // With an enchantment named, only that stored enchantment is removed; without one,
                // every stored enchantment goes.
                if (clear) {
                    for (Entry<Enchantment, Integer> one : meta.getStoredEnchants().entrySet()) {
                        if (en != null && !en.equals(one.getKey()))
                            continue;
                        meta.removeStoredEnchant(one.getKey());
                    }
                    hand.setItemMeta(meta);
                } else {
                    // Removing first and then adding with the level restriction ignored replaces
                    // any existing level and allows levels above the normal maximum.
                    meta.removeStoredEnchant(en);
                    if (lvL != 0)
                        meta.addStoredEnchant(en, lvL, true);
                    hand.setItemMeta(meta);
                }
            } else {
                if (clear) {
                    for (Entry<Enchantment, Integer> one : hand.getEnchantments().entrySet()) {
                        if (en != null && !en.equals(one.getKey()))
                            continue;
                        hand.removeEnchantment(one.getKey());
                    }
                } else {
                    // addUnsafeEnchantment skips Bukkit's own level and item-type checks, so the
                    // checks above are the only limits applied.
                    hand.removeEnchantment(en);
                    if (lvL != 0)
                        hand.addUnsafeEnchantment(en, lvL);
                }
            }
        }

        // Saves the target's data, then refreshes an online player's inventory so the client shows
        // the edited item.
        plugin.save(target);
        if (target.isOnline())
	            target.updateInventory();

        String rmName = CMIEnchantment.getTranslatedName(en);
        if (rmName != null)
            rmName = CMIText.everyFirstToUpperCase(rmName);

        Snd snd = new Snd().setSender(sender).setTarget(target);
        // Feedback choice: -keeponlyvalid reports the count removed, otherwise the enchantment and
        // level; clear reports either a full clear or the single enchantment removed.
        if (!s) {
            if (!clear) {
                if (lvL > 0) {

                    if (keepOnlyValid != 0)
                        CMILC.info(this, sender, "clearedInvalid", "[amount]", cleared, snd);
                    else
                        CMILC.info(this, sender, "enchanted", "[enchant]", rmName, "[level]", lvL, snd);
                } else
                    CMILC.info(this, sender, "removed", "[enchant]", rmName, snd);
            } else {
                if (en == null)
                    CMILC.info(this, sender, "clear", snd);
                else
                    CMILC.info(this, sender, "clearOne", snd, "[enchant]", rmName);
            }
        }
        // Sends the same message to the target only with -inform when the target is a different,
        // online player; -s does not affect this.
        if (inform && !sender.getName().equals(target.getName()) && target.isOnline()) {
            if (!clear) {
                if (lvL > 0) {

                    if (keepOnlyValid != 0)
                        CMILC.info(this, target, "clearedInvalid", "[amount]", cleared, snd);
                    else
                        CMILC.info(this, target, "enchanted", "[enchant]", rmName, "[level]", lvL, snd);
                } else
                    CMILC.info(this, target, "removed", "[enchant]", rmName, snd);
            } else {
                if (en == null)
                    CMILC.info(this, target, "clear", snd);
                else
                    CMILC.info(this, target, "clearOne", snd, "[enchant]", rmName);
            }
        }
        return true;
    }

    /**
     * Returns false at the first failed check, and every check is skipped for clear or a null
     * enchantment. The checks cover the configured level limit unless bypasslimit is held, a
     * per-enchantment permission, and a permission-granted maximum level for player senders.
     * target is only used when inform is true.
     */
    public static boolean canEnchant(CommandSender sender, Player target, boolean clear, Enchantment en, int lvL, boolean s, boolean inform) {

        // Example: with the limit on and a configured maximum of 4, level 5 is refused with
        // [level] shown as 4.
        if (CMI.getInstance().getEnchantManager().isEnchantLimitEnabled() && !clear && en != null && CMI.getInstance().getEnchantManager().getMaxLevel(en) < lvL &&
            !CMIPerm.command_enchant_bypasslimit.hasPermission(sender)) {
            if (!s)
                CMILC.info(enchant.class, sender, "levellimit", "[level]", CMI.getInstance().getEnchantManager().getMaxLevel(en));
            if (inform && !sender.getName().equals(target.getName()) && target.isOnline())
                CMILC.info(enchant.class, target, "levellimit", "[level]", CMI.getInstance().getEnchantManager().getMaxLevel(en));
            return false;
        }

        // The permission node uses the enchantment name with underscores removed, so a name such
        // as A_B is checked as AB; this refusal messages only the sender, even with s set.
        if (CMI.getInstance().getEnchantManager().isRequireSpecificPermission() && !clear && en != null && !CMIPerm.enchantments_$1
	.hasPermission(sender, CMIEnchantment.getName(en).replace("_", ""))) {
            CMILC.info(enchant.class, sender, "enchantlimit");
            return false;
        }

        if (CMI.getInstance().getEnchantManager().isPermissionLevelLimit()) {
            if (sender instanceof Player) {
                if (!clear && en != null) {
                    // The maximum comes from a numeric permission value; when none is found it
                    // defaults to 1, so only level 1 is allowed. Example: a value of 3 refuses
                    // level 4 with [level] 3.
                    Double matrialData = CMI.getInstance().getPermissionsManager().getPermissionInfo((Player) sender,
		    CMIPerm.enchantments_$1_$2.getPermission(CMIEnchantment.getName(en).replace("_", ""), "")).getMaxValue();
                    if (matrialData == null)
                        matrialData = 1D;
                    if (matrialData < lvL) {
                        CMILC.info(enchant.class, sender, "levellimit", "[level]", matrialData.intValue());
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // this function will return true if item contains enchant which should be
    // removed
    public static boolean containsInvalidEnchants(ItemStack item, CommandSender sender) {
        // Each enchantment is checked with s true and inform false, so the level-limit message is
        // suppressed and the null target is never read. The permission checks still message the
        // sender, because they do not look at s.
        if (item.getType() == Material.ENCHANTED_BOOK) {
            EnchantmentStorageMeta meta = (EnchantmentStorageMeta) item.getItemMeta();
            for (Entry<Enchantment, Integer> one : meta.getStoredEnchants().entrySet()) {

                if (!canEnchant(sender, null, false, one.getKey(), one.getValue(), true, false))
                    return true;
            }
            // Reached only when every stored enchantment passed, since a failure returns early.
            item.setItemMeta(meta);
        } else {
            for (Entry<Enchantment, Integer> one : item.getEnchantments().entrySet()) {

                if (!canEnchant(sender, null, false, one.getKey(), one.getValue(), true, false))
                    return true;
            }
        }
        return false;
    }

}
