/*
 * Gives a mob head to a player, or shows a paged inventory GUI of all configured mob heads.
 * perform either parses a head request and adds the head to the target user's inventory, or reads
 * a page number from a -p: argument and calls openGui. openGui reads the head drop table from the
 * player combat manager and sorts entity types by name. It adds one button per head with its drop
 * chances in the lore, and clicking a button gives that head to the viewer. Changing pages
 * rebuilds the whole GUI through openGui.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.PlayerCombat.EntityHeadDrop;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.Quarilor.CMILib.Container.CMIText;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.Entities.CMIEntitySubType;
import net.Quarilor.CMILib.Entities.CMIEntityType;
import net.Quarilor.CMILib.Entities.MobHeadInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class mobhead implements Cmd {

    @Override
    @CAnnotation(priority = 250, info = "Get mob head", args = "[mobType] (entryNumber) (playerName) (-s)", tab = {
        "mobtype", "playername"
    }, explanation = {

    }, regVar = {
        0, 1, 2, 3, 4, 5
    }, consoleVar = {
        2, 3, 4
    }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        // Arguments are read in any order. The first integer is the head entry number, and the
        // first token matching an entity type is the type. -s sets silent only for senders with
        // the silent permission and is skipped otherwise. Any other token becomes the player name,
        // with the last one winning. For example, "3 <type> Alex" sets num to 3, the type, and
        // pname to Alex.
        if (args.length != 0 && !args[0].startsWith("-p:")) {
            CMIEntityType type = null;
            String pname = null;
            boolean silent = false;
            Integer num = null;
            for (String s : args) {

                if (num == null) {
                    try {
                        num = Integer.parseInt(s);
                        continue;
                    } catch (Exception e) {

                    }
                }

                if (type == null) {
                    type = CMIEntityType.get(s);
                    if (type != null) {
                        continue;
                    }
                }
                switch (s.toLowerCase()) {
                case "-s":
                    if (!PermissionsManager.CMIPerm.command_silent.hasPermission(sender)) {
                        continue;
                    }
                    silent = true;
                    continue;
                default:
                    break;
                }

                pname = s;
            }

            CMIUser user = plugin.getUser(sender, pname, this);
            if (user == null) {
                return null;
            }

            if (type == null) {
                // The error quotes args[0], which is simply the first token, whichever one the
                // type was expected in.
                LC.info_cantDetermineMobType.sendMessage(sender, "[type]", args[0]);
                return null;
            }

            // num stays null when no number was given and is passed on as is; a null head ends the
            // command with false.
            ItemStack head = type.getHead(num);
            if (head == null) {
                return false;
            }

            if (!silent) {
                CMILC.info(this, user, "got", "[type]", type.getName());
            }

            user.getInventory().addItem(head);

            return true;
        }

        // This is reached with no arguments (page 1) or with a first argument starting with -p:.
        // For example, "-p:3" opens page 3, while a non-numeric rest such as "-p:x" returns false.
        Integer page = 1;

        if (args.length > 0) {
            try {
                page = Integer.parseInt(args[0].substring("-p:".length()));
            } catch (Exception e) {
                return false;
            }
        }

        openGui((Player) sender, page);
        return true;

    }

    private void openGui(Player player, int page) {

        // Each page change builds a fresh GUI by calling openGui again with the new page.
        CMIGui gui = new CMIGui(player) {
            @Override
            public void pageChange(int page) {
                openGui(player, page);
            }
        };

        HashMap<EntityType, EntityHeadDrop> list = CMI.getInstance().getPlayerCombatManager().getEntityHeadDropChance();

        TreeMap<String, EntityType> typeList = new TreeMap<>();

        for (EntityType one : list.keySet()) {
            typeList.put(one.toString(), one);
        }

        int total = 0;

        for (Map.Entry<EntityType, EntityHeadDrop> one : list.entrySet()) {
            total += one.getValue().getHeads().size();
        }

        CMIUser user = CMI.getInstance().getPlayerManager().getUser(player);

        // All heads fit one 54-slot page when there are at most 54. Otherwise pages hold 45 slots,
        // so 60 heads give two pages.
        PageInfo pi = new PageInfo(total > 54 ? 45 : 54, total, page);

        main:
        for (Map.Entry<String, EntityType> one : typeList.entrySet()) {
            EntityHeadDrop drop = list.get(one.getValue());
            if (drop == null) {
                continue;
            }

            // Heads before the current page are skipped, and once the page is full the labelled
            // break leaves both loops.
            for (Map.Entry<String, Double> list2 : drop.getHeads().entrySet()) {
                if (pi.isContinue()) {
                    continue;
                }
                if (pi.isBreak()) {
                    break main;
                }

                ItemStack head = drop.getType().getHead(list2.getKey());

                CMIItemStack item = new CMIItemStack(head.clone());

                item.addLore(CMILC.getIM(this, "base", "[chance]", CMI.getInstance().getPlayerCombatManager()
                    .getEntityDropHeadPercentage(one.getValue())));

                item.addLore(CMILC.getIM(this, "personal", "[chance]", user.getEntityHeadDropChance(one.getValue(), true)));

                item.addLore(CMILC.getIM(this, "headSpecific", "[chance]", list2.getValue()));

                MobHeadInfo headInfo = drop.getType().getHeadTexturesMap().get(list2.getKey());

                // Subtype criteria are joined with ", ", each with its first letter upper-cased,
                // so two criteria become "A, B".
                if (!headInfo.getCriterias().isEmpty()) {
                    String criterias = "";
                    for (CMIEntitySubType ct : headInfo.getCriterias()) {
                        if (!criterias.isEmpty()) {
                            criterias += ", ";
                        }
                        criterias += CMIText.firstToUpperCase(ct.toString());
                    }

                    item.addLore(CMILC.getIM(this, "criteria", "[criteria]", criterias));
                }

                gui.addButton(new CMIGuiButton(item.getItemStack().clone()) {
                    @Override
                    public void click(GUIManager.GUIClickType type) {
                        // A fresh clone of the head is given on every click, so repeated clicks
                        // give separate items.
                        user.getInventory().addItem(head.clone());
                    }
                });
            }

        }

        // The title shows the current and total page counts from the same PageInfo used to place
        // the buttons.
        gui.setTitle(CMILC.getIM(this.getClass().getSimpleName(), "title", "[current]", pi.getCurrentPage(), "[total]", pi.getTotalPages()));
        gui.addPagination(pi);
        gui.fillEmptyButtons();
        gui.open();
        user.getPlayer().updateInventory();

    }

    @Override
    public void getExtra(ConfigReader c) {
        // Default locale texts; [type], [chance], [criteria], [current] and [total] are filled in
        // by perform and openGui.
        c.get("got", "{gcp}Got {gcs}[type] {gcp}mob head");
        c.get("base", "{gcp}Base drop chance: {gcs}[chance]%");
        c.get("personal", "{gcp}Drop chance for you: {gcs}[chance]%");
        c.get("headSpecific", "{gcp}Head specific drop chance: {gcs}[chance]%");
        c.get("criteria", "{gcp}Criteria: {gcs}[criteria]");
        c.get("title", "{gcs}[current]{gcp}/{gcs}[total]");
    }
}
