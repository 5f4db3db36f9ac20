/*
 * Handles the saved-items command: it saves the target's held item under a name and optional
 * category, gives copies to a target, removes entries, or opens a paged inventory GUI for browsing
 * them. The argument parser fills the action, item name, target, amount, category, page and silent
 * flag. It also looks up the named item before dispatching on the action, which defaults to list.
 * The GUI built by `list` calls `list` again for page changes and after a removal, so each refresh
 * builds a fresh view. Message texts come from the keys registered in `getExtra`.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.SavedItems.SavedItem;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Arrays;
import java.util.Set;

import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

public class saveditems implements Cmd {

    /**
     * `get` and `give` behave alike and differ only in which message key confirms the result.
     */
    private enum Action {
        save, get, remove, list, give
    }

    @Override
    @CAnnotation(info = "Save or manage saved items", regVar = {0, 1, 2, 3, 4, 5, 6}, consoleVar = {2, 3, 4, 5, 6}, others = true,
        priority = 110,
        multiTab = {
            "save,list",
            "get,remove [savedItems]"
        },
        explanation = {},
        args = "[save/get/remove/list] (savedItemName) (-t:playerName) (-a:amount) (-c:category/all) (-s)")
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        Action action = null;

        boolean silent = false;

        String settings = null;
        String category = null;
        String itemName = null;
        Integer amount = null;
        int page = 1;

        // Arguments are taken in any order; a later action keyword overrides an earlier one, and
        // any unrecognised token becomes the item name, so the last such token wins.
        for (String one : args) {
            switch (one) {
            case "save":
                action = Action.save;
                continue;
            case "get":
                action = Action.get;
                continue;
            case "remove":
                action = Action.remove;
                continue;
            case "list":
                action = Action.list;
                continue;
            case "give":
                action = Action.give;
                continue;
            case "-s":
                // `-s` only takes effect if the sender holds the silent-command permission;
                // otherwise it is consumed and ignored.
                if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
                    silent = true;
                continue;
            }

            if (one.startsWith("-t:")) {
                settings = one.substring("-t:".length());
            } else if (one.startsWith("-a:")) {
                try {
                    // An `-a:` value that is not an integer is ignored, leaving the amount unset,
                    // and the item keeps its stored stack size.
                    amount = Integer.parseInt(one.substring("-a:".length()));
                } catch (Exception e) {
                }
            } else if (one.startsWith("-c:")) {
                category = one.substring("-c:".length());
            } else if (one.startsWith("-p:")) {
                try {
                    // An unparsable `-p:` value leaves the page at 1.
                    page = Integer.parseInt(one.substring("-p:".length()));
                } catch (Exception e) {
                }
            } else {
                itemName = one;
            }
        }

        // Amounts below 1 are raised to 1: `-a:0` and `-a:-5` both give 1, while `-a:20` stays 20;
        // null means the stored amount is used.
        Integer saveditemsAmount = amount != null ? (amount < 1 ? 1 : amount) : null;

        // Looked up once before the switch for `get` and `give`; the category is null when no
        // `-c:` argument was given.
        SavedItem item = plugin.getSavedItemManager().getSavedItem(category, itemName);

        // `-t:` picks another player as the target; with no `-t:` the value is null and is passed
        // to `getUser` as is.
        CMIUser target = plugin.getUser(sender, settings, this);
        if (target == null)
            return null;

        if (action == null)
            action = Action.list;

        switch (action) {
        case save:
            // Requires an argument beyond the action word, such as a name; a bare `save` returns
            // false.
            if (args.length < 2)
                return false;

            String name = itemName;
            ItemStack is = target.getItemInHand();

            // An empty hand or air cannot be saved, and this check runs before the name check, so
            // an empty hand is reported even when no name was given.
            if (is == null || is.getType().equals(Material.AIR)) {
                LC.info_nothingInHand.sendMessage(sender);
                return null;
            }

            if (name == null) {
                LC.info_wrongName.sendMessage(sender);
                return null;
            }

            if (plugin.getSavedItemManager().getSavedItem(category, name) != null) {
                LC.info_alreadyexist.sendMessage(sender);
                return null;
            }
            // Stores a clone so that later changes to the stack in the target's hand do not alter
            // the saved item; the list is written to storage straight away.
            SavedItem saveditem = new SavedItem(name, is.clone());
            saveditem.setCategory(category);
            plugin.getSavedItemManager().addSavedItem(saveditem);
            plugin.getSavedItemManager().save();

            CMILC.info(this, sender, "saved", "[name]", saveditem.getName());
            return true;
        case get:

            if (args.length < 2)
                return false;

            if (item == null) {
                LC.info_dontexist.sendMessage(sender);
                return null;
            }

            // `getUpatedItemClone` can return null, in which case nothing is added, yet the
            // confirmation message is still sent.
            ItemStack upatedItemClone = plugin.getSavedItemManager().getUpatedItemClone(target.getPlayer(), item);

            if (saveditemsAmount != null && upatedItemClone != null)
                upatedItemClone.setAmount(saveditemsAmount);

            if (upatedItemClone != null)
                target.getInventory().addItem(upatedItemClone);

            if (!silent)
                CMILC.info(this, sender, "got", "[name]", item.getName());

            // Saves the target player after the item is added to their inventory.
            plugin.save(target.getPlayer());

            return true;
        case remove:
            if (args.length < 2)
                return false;

            name = itemName;

            // Looked up again with the current category and name so that a missing entry is
            // reported before `removeSavedItem` is called.
            SavedItem saveditemRemove = plugin.getSavedItemManager().getSavedItem(category, name);
            if (saveditemRemove == null) {
                LC.info_dontexist.sendMessage(sender);
                return null;
            }
            plugin.getSavedItemManager().removeSavedItem(category, name);
            CMILC.info(this, sender, "removed", "[name]", saveditemRemove.getName());
            return true;
        case list:
            // The GUI opens for the target, so an offline target returns false.
            if (!target.isOnline())
                return false;

            list(target, category, page);
            return true;
        case give:
            if (args.length < 2)
                return false;

            if (item == null) {
                LC.info_dontexist.sendMessage(sender);
                return null;
            }

            ItemStack upatedItemClone2 = plugin.getSavedItemManager().getUpatedItemClone(target.getPlayer(), item);

            if (saveditemsAmount != null && upatedItemClone2 != null)
                upatedItemClone2.setAmount(saveditemsAmount);

            if (upatedItemClone2 != null)
                target.getInventory().addItem(upatedItemClone2);

            plugin.save(target.getPlayer());

            if (!silent)
                CMILC.info(this, sender, "give", "[name]", item.getName());

            return true;
        default:
            break;
        }

        return false;
    }

    @Override
    public void getExtra(ConfigReader c) {
        c.get("info", Arrays.asList("{gcn}Left click to get item", "{gcn}Middle mouse click to detele"));
        c.get("got", "{gcp}Got {gcs}[name] {gcp}item");
        c.get("give", "{gcp}Give {gcs}[name] {gcp}item");
        c.get("removed", "{gcp}Removed {gcs}[name] {gcp}item");
        c.get("saved", "{gcp}Saved {gcs}[name] {gcp}item");
        c.get("uiTitle", "Category: [category] {gcs}[current]{gcp}/{gcs}[total]");
        c.get("name", "{gcp}Name: {gcs}[name]");
        c.get("category", "{gcp}Category: {gcs}[category]");
    }

    private void list(CMIUser user, String category, int page) {

        // `pageChange` rebuilds the whole GUI for the requested page, keeping the same user and
        // category.
        CMIGui gui = new CMIGui(user.getPlayer()) {
            @Override
            public void pageChange(int page) {
                list(user, category, page);
            }
        };
        gui.addLock(GUIManager.InvType.Gui);
        gui.setInvSize(GUIManager.GUIRows.r6.getFields());
        Set<SavedItem> is = CMI.getInstance().getSavedItemManager().getSavedItems(category);
        // Up to 54 items fill all six rows; above that, pages hold 45 so that a row is left for
        // the pagination added at the end. For example, 60 items give two pages of 45 and 15.
        PageInfo pi = new PageInfo(is.size() > 54 ? 45 : 54, is.size(), page);
        // A null category is shown as "dc"; a real category gets a trailing space before the page
        // counter.
        gui.setTitle(CMILC.getIM(this, "uiTitle", "[category]", category == null ? "dc" : category + " ", "[current]", pi.getCurrentPage(), "[total]", pi.getTotalPages()));
        for (SavedItem one : is) {
            // `PageInfo` walks the entries in order: ones before the current page are skipped, and
            // the loop stops once the page is full.
            if (pi.isBreak())
                break;
            if (!pi.isEntryOk())
                continue;

            CMIGuiButton button = new CMIGuiButton(one.getItem()) {
                @Override
                public void click(GUIManager.GUIClickType click) {
                    switch (click) {
                    case Left:
                    case LeftShift:
                        ItemStack upatedItemClone = CMI.getInstance().getSavedItemManager().getUpatedItemClone(user.getPlayer(), one);
                        if (upatedItemClone != null) {
                            // A shift-left click gives a stack of 10 and a plain left click gives
                            // 1, whatever amount the item was saved with.
                            if (click.equals(GUIManager.GUIClickType.LeftShift)) {
                                upatedItemClone.setAmount(10);
                            } else {
                                upatedItemClone.setAmount(1);
                            }
                            user.getInventory().addItem(upatedItemClone);
                        }
                        CMILC.info(saveditems.class, user.getPlayer(), "got", "[name]", one.getName());
                        break;
                    case MiddleMouse:
                    case Q:
                        // Removal happens right away with no confirmation, and the GUI is rebuilt
                        // on the same page so that the removed button disappears.
                        CMI.getInstance().getSavedItemManager().removeSavedItem(one);
                        CMILC.info(saveditems.class, user.getPlayer(), "removed", "[name]", one.getName());
                        list(user, category, page);
                        break;
                    default:
                        break;
                    }
                }
            };
            // Two blank lore lines separate the item's own lore from the name, category and
            // click-hint lines that follow.
            button.addLore("");
            button.addLore("");
            button.addLore(CMILC.getIM(saveditems.class, "name", "[name]", one.getName()));
            button.addLore(CMILC.getIM(saveditems.class, "category", "[category]", one.getCategory() == null ? "dc" : one.getCategory()));
            button.addLore(CMILC.getIML(saveditems.class, "info"));
            gui.addButton(button);
        }
        gui.addPagination(pi);
        gui.fillEmptyButtons();
        gui.open();
    }
}
