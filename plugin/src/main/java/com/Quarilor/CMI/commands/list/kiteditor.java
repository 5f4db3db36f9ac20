/*
 * Runs the kit editor command for a player. It scans the arguments for an action word, a "-p:"
 * page number and a kit name. It then hands off to the kits manager to do one of three things:
 * list kits for editing on a page, start a chat prompt that adds a kit, or open the main editor
 * GUI for one kit. getExtra registers the default texts that the editor screens and prompts read
 * back by key. The command needs a player as sender, because perform casts the sender without a
 * check.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Kits.Kit;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Arrays;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class kiteditor implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("kits", "{gcp}Kits: ");
        c.get("iconSet", "{gcp}New icon set for {gcs}[kitname] {gcp}kit");
        c.get("kitExists", "{gcp}Kit with this name already exist!");
        c.get("deleteConfirm", "{gcp}Click me if you really want to remove ({gcs}[kitname]{gcp}) kit!");
        c.get("deleteConfirmFinal", "{gcw}This action is not reversible!");

        c.get("kitRemoved", "{gcp}Kit ({gcs}[kitname]{gcp}) removed");
        c.get("kitNotRemoved", "{gcw}Kit ({gcs}[kitname]{gcw}) could not be removed");

        c.get("addNewInfo",
              "{gcp}Type kit name into chat and press enter. Type '{gcs}cancel{gcp}' to cancel this action.");
        c.get("renameCommandInfo",
              "{gcp}Type new kit {gcs}command {gcp}name into chat and press enter. Type '{gcs}cancel{gcp}' to cancel this action.");
        c.get("renameConfigInfo",
              "{gcp}Type new kit {gcs}config {gcp}name into chat and press enter. Type '{gcs}cancel{gcp}' to cancel this action.");
        c.get("groupInfo",
              "{gcp}Type new group name into chat and press enter. Type '{gcs}none{gcp}' to remove group. Type '{gcs}cancel{gcp}' to cancel this action.");
        c.get("commandInfo",
              "{gcp}Type new command into chat and press enter. Type '{gcs}cancel{gcp}' to cancel this action. Possible placeholders: {gcs}{USERNAME} {DISPLAYNAME} {WORLDNAME} {KITNAME} {RANDOMPLAYER}");
        c.get("conditionsInfo",
              "{gcp}Type new required permission node into chat and press enter. Type '{gcs}cancel{gcp}' to cancel this action");
        c.get("descInfo",
              "{gcp}Type new description into chat and press enter. Type '{gcs}cancel{gcp}' to cancel this action");

        c.get("renamed", "{gcp}Renamed {gcs}[kitname] {gcp}to {gcs}[newkitname]{gcp}.");
        c.get("groupSet", "{gcp}New group ({gcs}[groupname]{gcp}) set for {gcs}[kitname]");

        c.get("commandsListTitle", "{gcp}✎{gcs}Commands:");
        c.get("conditionsListTitle", "{gcp}✎{gcs}Conditions:");
        c.get("descListTitle", "{gcp}✎{gcs}Description:");
        c.get("ListTitleHover", "{gcp}Click to open GUI");
        c.get("ListEditKitHover", "&cEdit {gcs}[kitname]");
        c.get("ListAdd", " {gcu}+");
        c.get("ListAddHover", "{gcu}Add new");

        // A list default holds several lines under one key rather than a single string.
        c.get("guiClickery", Arrays.asList(
                                           "{gcp}Left mouse click to increase and right click to decrease",
                                           "{gcp}Hold {gcs}Shift {gcp}to speed process by 10 times",
                                           "{gcp}Repeating fast clicks will speed amount change",
                                           "{gcp}Stop clicking for 1 sec to go back to default amount"));

        c.get("OffHand", "{gcp}Place offHand item over here");
        c.get("Helmet", "{gcp}Place helmet item over here");
        c.get("Chest", "{gcp}Place chest item over here");
        c.get("Legs", "{gcp}Place leggings over here");
        c.get("Boots", "{gcp}Place boots over here");

        c.get("Weight", "{gcp}Weight: {gcs}[Weight]");
        c.get("WeightExtra", Arrays.asList("{gcp}Higher value have bigger priority",
                                           "{gcp}Kits should be in same group"));

        c.get("despiteWeight", "{gcp}Show despite weight: {gcs}[Weight]");
        c.get("despiteWeightExtra", Arrays.asList("{gcp}PLayer is not getting access to kit, but can preview it"));

        c.get("Slot", "{gcp}Slot: {gcs}[slot]");
        c.get("Page", "{gcp}Page: {gcs}[page]");
        c.get("SlotAuto", "{gcs}Auto");
        c.get("Clone", "{gcp}Clone items from inventory");
        c.get("CloneExtra", Arrays.asList("{gcp}Use right mouse button to include armors", "{gcp}Click again to revert changes"));
        c.get("timeDelay", "{gcp}Delay: {gcs}[time]");
        c.get("usages", "{gcp}Can be used for {gcs}[times] {gcp}times");
        c.get("withoutUsage", "{gcp}Show without usages left: {gcs}[state]");
        c.get("usagesUnlimited", "{gcs}Unlimited");

        c.get("ignoreWeight", "{gcp}Show despite weight: {gcs}[state]");
        c.get("timeDelaySeconds", "{gcp}In seconds: {gcs}[time]");

        c.get("moneyCost", "{gcp}Money cost: [cost]");
        c.get("expCost", "{gcp}Exp cost: [cost]");
        c.get("enabled", "{gcp}Enabled");
        c.get("disabled", "{gcs}Disabled");
        c.get("delete", "{gcs}Delete kit");
        c.get("clickToSwitch", "{gcp}Click to switch state");

        c.get("clickToEdit", "{gcp}Click to start editing");
        c.get("editConfigName", Arrays.asList("{gcp}Click to rename config name", "{gcp}This only determines permission node"));
        c.get("editCommandName", Arrays.asList("{gcp}Click to rename command name", "{gcp}This sets command you need to use to get this kit"));

        c.get("displayName", "{gcp}DisplayName: &r{gcs}[name]");
        c.get("editDisplayName", Arrays.asList("{gcp}Click to change display name", "{gcp}This only used for visual purposes"));

        c.get("fileName", "{gcp}FileName: &r{gcs}[name]");
        c.get("editFileName", Arrays.asList("{gcp}Click to change file name", "{gcp}Will define where kit should be saved at"));

        c.get("clickToEdit", "{gcp}Click to start editing");

        c.get("kitGroup", "{gcp}Kit group: {gcs}[group]");
        c.get("dropItems", "{gcp}Drop item if full: {gcs}[state]");

        c.get("commands", "{gcp}Commands:");
        c.get("conditions", "{gcp}Conditions:");
        c.get("desc", "{gcp}Description:");

        c.get("mainMenu", "{gcp}MainMenu");
        c.get("settings", "{gcp}Settings");

        c.get("icon", "{gcp}Icon used when kit is {gcu}available");
        c.get("iconCd", "{gcp}Icon used when kit is {gcn}unavailable");
    }

    @Override
    @CAnnotation(info = "Kit editor", tab = {"seticon%%kitnames", "kitnames"}, explanation = { "Permissions:", "cmi.kit.[kitName] - allows to use particular kit", "cmi.kit.bypass.money - bypass money requirement",
                                                                                               "cmi.kit.bypass.exp - bypass exp requirement", "/cmi kiteditor - shows kit list" }, regVar = -666, consoleVar = 666, others = false, modules = "kits")
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        // Any sender that is not a player makes this cast throw.
        Player player = (Player) sender;

        Integer page = null;

        Kit kitname = null;

        Action action = null;

        // Every argument is tried in turn as an action, a page and a kit. For the action and the
        // kit, the first match is kept and later matches are ignored.
        for (String arg : args) {

            // getByName ignores case and underscores, so "new", "NEW" and "add" are all
            // recognised. The same argument still goes on to the kit lookup below.
            if (action == null) {
                action = Action.getByName(arg);
            }

            // "-p:3" gives page 3. If the number does not parse, the stack trace is printed and
            // the argument falls through to be tried as a kit name instead of being skipped.
            if (arg.startsWith("-p:")) {
                try {
                    page = Integer.parseInt(arg.substring("-p:".length()));
                    continue;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Might be kit
            if (kitname == null) {
                // An argument already taken as the action word is also looked up here as a kit. A
                // kit named like an action would therefore fill both.
                kitname = plugin.getKitsManager().getKit(arg, true);
            }
        }

        // Without a valid "-p:" argument, the first page is listed.
        if (page == null)
            page = 1;

        // A kit name with no action word means edit, so "kiteditor starter" opens that kit. With
        // neither an action nor a kit, as in a bare "kiteditor", the kit list is shown.
        if (action == null && kitname != null) {
            action = Action.edit;
        }
        if (action == null) {
            action = Action.list;
        }

        switch (action) {
        case list:
            plugin.getKitsManager().listPlayersKitsForEditing(player, page);
            return true;
        case new_:
        case add:
            // The proposed kit name comes from the arguments. With "add Starter", the first
            // argument is the action, so "Starter" is used. With "Starter add", "Starter" is used
            // too. With only "add", null is passed and the player types the name in chat.
            plugin.getKitsManager().startChatKitAdd(player, args.length > 1 ? (Action.getByName(args[0]) == action ? args[1] : args[0]) : null);
            return true;
        case edit:
            // This happens only when "edit" was typed but no argument matched a kit. The message
            // quotes the second argument, or nothing when there is just one.
            if (kitname == null) {
                CMILC.info(kit.class, sender, "kitDoesntExist", "[kitName]", args.length > 1 ? args[1] : "");
                return null;
            }
            plugin.getKitsManager().openGuiEditorMain(kitname, player, true);
            return true;
        }

        return true;
    }

    /**
     * The trailing underscore in new_ exists because new is a Java keyword. getByName strips it,
     * so users type "new".
     */
    private enum Action {
        list, add, new_, edit;

        /**
         * Compares each constant name, with underscores removed, to the input ignoring case. It
         * returns null when nothing matches, including for a null input.
         */
        public static Action getByName(String name) {
            for (Action a : Action.values()) {
                if (a.name().replace("_", "").equalsIgnoreCase(name))
                    return a;
            }
            return null;
        }
    }

}
