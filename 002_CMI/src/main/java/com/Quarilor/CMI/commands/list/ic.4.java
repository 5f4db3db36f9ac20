/*
 * Implements a chat command that creates and edits interactive commands, which are named entries
 * binding a list of commands to blocks and entities. perform reads an optional "-p:" page flag,
 * then picks a branch by its first argument: new, addblock/addentity, listcb, commands, the
 * toggles, signlines, or an entry's name followed by an action. Most branches look the entry up
 * through the interactive command manager, change it, save, and then re-run this command with
 * another subcommand to redraw a view. The clickable chat views and the edits therefore form one
 * loop of command calls. generateHeader builds the title bar that the editor views share, and
 * getExtra declares the message keys they use.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Hooks.CMIHookType;
import com.Quarilor.CMI.Modules.InteractiveCommand.CMIInteractiveCommand;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;
import com.Quarilor.CMI.utils.ListEditor;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.Quarilor.CMILib.Chat.ChatEditorObject;
import net.Quarilor.CMILib.Chat.ChatMessageListEdit;
import net.Quarilor.CMILib.Chat.ChatMessageObjectEdit;
import net.Quarilor.CMILib.Chat.listMoveDirection;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.Entities.CMIEntity;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class ic implements Cmd {

    /**
     * Declares every message key this command uses, each with its default text. Bracketed tokens
     * such as [name], [type] or [permission] are filled at display time by the key/value pairs
     * passed to CMILC.info or CMILC.getIM.
     */
    @Override
    public void getExtra(ConfigReader c) {
        c.get("public", " &2[Public]");
        c.get("notPublic", " &7[NotPublic]");
        c.get("reqPerm", " &2[ReqPerm]");
        c.get("noPerm", " &7[ReqPerm]");
        c.get("cancelEvent", " &2[cancelEvent]");
        c.get("passEvent", " &7[passEvent]");
        c.get("permHover", " &eRequires &7[permission] &epermission to place this sign");
        c.get("editSign", " &e[EditSignLines]");
        c.get("publicHover", "&eChange public status. \nSigns top line &7[ic:[name]]");
        c.get("createdPublic", "&eCreated new interactive sign");
        c.get("list", "&e[place]. &6[name]");
        c.get("listType", " &e[type]    ");
        c.get("editCommands", "&eEdit commands");
        c.get("editBlocks", " &eEdit blocks");
        c.get("addBlock", "&eAdd block you are looking at");
        c.get("addEntity", " &eAdd entity you are looking at");
        c.get("manageCommands", "&eSwitch to command editor");
        c.get("manageBlockEnt", "&eSwitch to block/entity editor");
        c.get("locationList", "&6[type]");
        c.get("entityList", "&2[type]");
        c.get("notPublicIc", "&cYou cant use this, its not public");
        c.get("block", "(Block)");
        c.get("entity", "(Entity)");
        c.get("both", "(Both)");
        c.get("none", "(None)");
        c.get("addedNew", "&eAdded new block/entity for &6[name]");
        c.get("dontExist", "&cInteractive command don't exist by this name");
        c.get("exists", "&cInteractive command with this name already exists");
        c.get("blockExist", "&cThis block is already being used by &e[name]");
        c.get("entityExist", "&cThis entity is already being used by &e[name]");
        c.get("addInfo", "&eEnter new command. Type &6cancel &eto cancel");
        c.get("addInformationHover", "&eGlobal variables supported as of sender category \n&eTo include delay in commands: \n&edelay! 5 \n&eAdditional variables can be used to insert variables by their place \n&e$1 will take provided variable by new command and will place in that place \n&e$1- takes all variables from this point and inserts into original commands");
        c.get("editInfo", "&eClick to paste old text. Type &6cancel &eto cancel action. Type &6remove &eto remove line");
    }

    /**
     * Dispatches on the arguments in a fixed order, and the first branch that matches returns.
     * Each branch returns true once it handles the input, even when the named entry is unknown.
     * false is returned only when nothing matched, when a name-addressed action names no entry, or
     * when an index argument fails to parse.
     */
    @Override
    @CAnnotation(regVar = -600, tab = "new%%newentity%%newblock", consoleVar = -600, others = false, info = "&eCreate interactive command", modules = "interactivecommands", args = "(new) (name)")
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        // Resolves to the class name "ic". Every command string built below starts with it, so
        // clickable links and chat-editor prefixes come back into this same method.
        String cmd = this.getClass().getSimpleName();

        Player player = null;

        if (sender instanceof Player)
            player = (Player) sender;

        boolean confirmed = false;
        Integer page = null;

        // Page and confirmation flags can appear anywhere in the arguments
        for (String oneArg : args) {
            // A flag that parses, such as "-p:3", sets page to 3. A flag that fails to parse is
            // swallowed by the catch and leaves page null. Flags are not removed from args, so
            // they still count toward args.length in the branches below.
            if (oneArg.startsWith("-p:")) {
                try {
                    page = Integer.parseInt(oneArg.replace("-p:", ""));
                    continue;
                } catch (Exception npo) {
                }
            } else if (oneArg.startsWith("-confirmed")) {
                confirmed = true;
                continue;
            }
        }

        // Creating refuses a duplicate name. After creating, it redraws through the listcb branch
        // so the new, still empty entry opens in its block/entity editor.
        if (args.length == 2 && args[0].equalsIgnoreCase("new")) {
            String name = args[1];

            if (plugin.getInteractiveCommandManager().getByName(name) != null) {
                CMILC.info(this, sender, "exists");
                return true;
            }
            CMIInteractiveCommand ic = new CMIInteractiveCommand(name);
            plugin.getInteractiveCommandManager().addInteractiveCommand(ic);
            plugin.performCommand(sender, "cmi " + cmd + " listcb " + name);

            return true;
        }

        // Both add actions need an existing entry. When the sender is not a player, neither
        // targeting block runs, and the code goes straight to the confirmation and save.
        if (args.length == 2 && (args[0].equalsIgnoreCase("addentity") || args[0].equalsIgnoreCase("addblock"))) {
            String name = args[1];

            CMIInteractiveCommand ic = plugin.getInteractiveCommandManager().getByName(name);

            if (ic == null) {
                CMILC.info(this, sender, "dontExist");
                return true;
            }

            if (player != null && args[0].equalsIgnoreCase("addblock")) {

                // Targets the block the player looks at, with 5 passed as the reach. Air or no
                // block adds nothing.
                Block block = plugin.getUtilManager().getTargetBlock(player, 5);
                if (block != null && !block.getType().equals(Material.AIR)) {

                    // A block may belong to only one entry. getByLoc finds the current owner, and
                    // in that case the method stops before anything is drawn or added.
                    CMIInteractiveCommand testic = plugin.getInteractiveCommandManager().getByLoc(block.getLocation());
                    if (testic != null) {
                        CMILC.info(this, sender, "blockExist", "[name]", testic.getName());
                        return true;
                    }

                    // Draws a particle line, shown to this player, from 1.5 above the player's
                    // feet to the block's centre (block corner plus 0.5 on each axis), as visual
                    // confirmation of the chosen block.
                    plugin.getParticleManager().drawLine(player.getLocation().clone().add(0, 1.5, 0), block.getLocation().clone().add(0.5, 0.5, 0.5), plugin.getConfigManager().getPointDefaultParticle(), false, player);
                    ic.addLoc(new CMILocation(block.getLocation()));
                }
            }

            if (player != null && args[0].equalsIgnoreCase("addentity")) {

                Entity entity = plugin.getUtilManager().getTargetEntity(player);

                if (entity == null) {
                    LC.info_lookAtEntity.sendMessage(sender);
                    return true;
                }

                // As with blocks, an entity UUID may be bound to only one entry.
                CMIInteractiveCommand testic = plugin.getInteractiveCommandManager().getByUUID(entity.getUniqueId());
                if (testic != null) {
                    CMILC.info(this, sender, "entityExist", "[name]", testic.getName());
                    return true;
                }

                Integer npcId = null;
                UUID npcUUID = null;

                // Extra NPC identifiers are looked up only when the Citizens hook is enabled and
                // the entity carries "NPC" metadata. Otherwise both stay null in the addUUID call.
                if (CMIHookType.Citizens.isEnabled() && entity.hasMetadata("NPC")) {
                    npcId = plugin.getCitizensManager().getEntityId(entity);
                    npcUUID = plugin.getCitizensManager().getEntityUUID(entity);
                }

                ic.addUUID(entity.getUniqueId(), npcUUID, npcId);
                plugin.getParticleManager().drawLine(player.getLocation().clone().add(0, 1.5, 0), entity.getLocation(), plugin.getConfigManager().getPointDefaultParticle(), false, player);
            }

            CMILC.info(this, sender, "addedNew", "[name]", ic.getName());

            // The changed entry is passed to addInteractiveCommand again after its targets change,
            // and only then is the manager saved.
            plugin.getInteractiveCommandManager().addInteractiveCommand(ic);

            plugin.getInteractiveCommandManager().save();

            return true;
        }

        // Matches "listcb <name>", and "listcb <name> -p:N" when the flag parsed. The second form
        // is what the pagination links built at the end of this branch send.
        if (args.length == 2 && args[0].equalsIgnoreCase("listcb")
            || args.length == 3 && args[0].equalsIgnoreCase("listcb") && page != null) {
            String name = args[1];

            CMIInteractiveCommand ic = plugin.getInteractiveCommandManager().getByName(name);

            if (ic == null) {
                CMILC.info(this, sender, "dontExist");
                return true;
            }

            RawMessage rm = generateHeader(ic);
            rm.show(sender);

            if (page == null)
                page = 1;

            // The page size is 10 and the total counts locations plus entity UUIDs. One PageInfo
            // is shared by both loops, so entities continue the numbering after the blocks. For
            // example, 8 blocks and 5 entities put 3 entities on page 1 and 2 on page 2.
            PageInfo pi = new PageInfo(10, ic.getLocList().size() + ic.getUUIDMap().size(), page);

            ChatMessageObjectEdit cmoe = new ChatMessageObjectEdit(sender, pi) {
                @Override
                public void newAdd(String string) {
                }
            };

            // This view has no free-text "add" entry. Blocks and entities are added through the
            // buttons printed below the list.
            cmoe.setAddNew(false);

            for (CMILocation loc : ic.getLocList()) {

                // isBreak ends the loop once the current page is full, and isEntryOk skips entries
                // that fall before the page.
                if (pi.isBreak())
                    break;

                if (!pi.isEntryOk())
                    continue;

                ChatEditorObject ceo = new ChatEditorObject(CMILC.getIM(this, "locationList", "[type]", CMILocation.toString(loc, true))) {
                    @Override
                    public void onDelete() {
                        // Deleting sends "<name> delete block <location string>". The
                        // four-argument delete case in the name-addressed branch parses that
                        // string back with CMILocation.fromString.
                        CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " " + cmd + " " + ic.getName() + " delete block " + CMILocation.toString(loc, true));
                    }

                    @Override
                    public void onClick() {
                        // Clicking runs the command named by point's simple name, with the block's
                        // centre location as its argument.
                        CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " " + point.class.getSimpleName() + " " + plugin.getPlayerManager().convertLocToString(loc.getBukkitLoc().clone().add(0.5, 0.5, 0.5)));
                    }

                };

                // The hover is set only when the location reports valid, because building it calls
                // getWorld().getName().
                if (loc.isValid())
                    ceo.setHover(LC.Location_Full.getLocale("[world]", loc.getWorld().getName(), "[x]", loc.getBlockX(), "[y]", loc.getBlockY(), "[z]", loc.getBlockZ()));

                cmoe.addline(ceo);

            }

            for (Map.Entry<UUID, ?> one : ic.getUUIDMap().entrySet()) {

                if (pi.isBreak())
                    break;

                if (!pi.isEntryOk())
                    continue;

                Entity ent = plugin.getInteractiveCommandManager().getEntityByUUID(one.getKey());

                // UUIDs whose entity can't be resolved, or whose entity is dead, get no line. The
                // check comes after isEntryOk, so these UUIDs have already been counted against
                // the page.
                if (ent == null || ent.isDead())
                    continue;

                Location loc = ent.getLocation();

                ChatEditorObject ceo = new ChatEditorObject(CMILC.getIM(this, "entityList", "[type]", new CMIEntity(ent).getName())) {
                    @Override
                    public void onDelete() {
                        // Deleting sends the entity's UUID. The four-argument delete case falls
                        // back to UUID parsing when the text is not a location.
                        CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " " + cmd + " " + ic.getName() + " delete entity " + ent.getUniqueId().toString());
                    }

                    @Override
                    public void onClick() {
                        // Uses the entity's location at click time rather than the one captured
                        // when the list was drawn.
                        CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " " + point.class.getSimpleName() + " " + plugin.getPlayerManager().convertLocToString(ent.getLocation()));
                    }
                };

                ceo.setHover(LC.Location_Full.getLocale("[world]", loc.getWorld().getName(), "[x]", loc.getBlockX(), "[y]", loc.getBlockY(), "[z]", loc.getBlockZ()));

                cmoe.addline(ceo);
            }

            cmoe.print();

            // The bottom row holds three clickable parts: add the targeted block, add the targeted
            // entity, and switch to the command list editor. Each addHover and addCommand attaches
            // to the text added just before it.
            RawMessage rn = new RawMessage();

            rn.addText(" " + LC.modify_addSymbol.getLocale());
            rn.addHover(CMILC.getIM(this, "addBlock"));
            rn.addCommand(CommandsHandler.getLabel() + " " + cmd + " addblock " + ic.getName());

            rn.addText("   ");

            rn.addText(LC.modify_addSymbol);
            rn.addHover(CMILC.getIM(this, "addEntity"));
            rn.addCommand(CommandsHandler.getLabel() + " " + cmd + " addentity " + ic.getName());

            rn.addText("   ");

            rn.addText(LC.modify_extraEditSymbol.getLocale() + " ");
            rn.addHover(CMILC.getIM(this, "manageCommands"));
            rn.addCommand(CommandsHandler.getLabel() + " " + cmd + " commands " + ic.getName());

            rn.show(sender);

            // The page links append "-p:N" to "listcb <name>", which lands back in this branch's
            // three-argument form.
            pi.autoPagination(sender, CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " listcb " + ic.getName(), "-p:");

            return true;
        }

        // Shows the overview list of all entries when there are no arguments, or when any input
        // carried a page flag that parsed and matched no earlier branch.
        if (args.length == 0 || page != null) {
            if (page == null)
                page = 1;

            // Console senders have no location, so distances are measured from 0,0,0 in the
            // server's first world.
            Location loc = new Location(Bukkit.getWorlds().get(0), 0, 0, 0);

            if (player != null)
                loc = player.getLocation();

            Set<CMIInteractiveCommand> list = plugin.getInteractiveCommandManager().getSortedByDistance(loc);

            LC.info_Spliter.sendMessage(sender);

            PageInfo pi = new PageInfo(10, list.size(), page);

            ChatMessageObjectEdit cmoe = new ChatMessageObjectEdit(sender, pi) {
                @Override
                public void newAdd(String string) {

                    // Text typed into the overview's add prompt becomes a new entry's name. Text
                    // containing a space is ignored without a message, and colour codes are
                    // stripped before the duplicate check.
                    if (string.contains(" "))
                        return;

                    String name = CMIChatColor.stripColor(string);

                    if (plugin.getInteractiveCommandManager().getByName(name) != null) {
                        CMILC.info(ic.class, sender, "exists");
                        return;
                    }

                    CMIInteractiveCommand ic = new CMIInteractiveCommand(name);
                    plugin.getInteractiveCommandManager().addInteractiveCommand(ic);
                    plugin.performCommand(sender, "cmi " + cmd + " listcb " + ic.getName());
                }
            };

            // Only isEntryOk is checked here, so the loop runs through the whole sorted set and
            // skips entries outside the page.
            for (CMIInteractiveCommand ic : list) {

                if (!pi.isEntryOk())
                    continue;

                ChatEditorObject ceo = new ChatEditorObject(ic.getName()) {
                    @Override
                    public void onDelete() {
                        // Deleting sends "<name> delete", which the name-addressed branch handles
                        // by removing the whole entry.
                        CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " " + cmd + " " + ic.getName() + " delete");
                    }

                    @Override
                    public void onClick() {
                        CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " " + cmd + " listcb " + ic.getName());
                    }
                };

                ceo.setHover(CMILC.getIM(this, "editBlocks"));
                cmoe.addline(ceo);
            }

            cmoe.print();

            pi.autoPagination(sender, CommandsHandler.getLabel() + " " + cmd, "-p:");
            return true;
        }

        // Opens the editor for the entry's command list. The editor works directly on
        // getCommandsOriginal, and every change it reports is followed by a save.
        if (args.length > 1 && args[0].equalsIgnoreCase("commands")) {
            CMIInteractiveCommand ic = plugin.getInteractiveCommandManager().getByName(args[1]);

            if (ic == null) {
                CMILC.info(this, sender, "dontExist");
                return true;
            }

            RawMessage rm = generateHeader(ic);

            ChatMessageListEdit clme = new ChatMessageListEdit(sender, ic.getCommandsOriginal(), ChatMessageListEdit.ChatEditType.String) {
                @Override
                public void onUpdate() {
                    plugin.getInteractiveCommandManager().save();
                }
            };

            // The top line is the shared header, and the bottom line links back to the
            // block/entity view.
            clme.setTopLine(rm);
            RawMessage rn = new RawMessage();

            rn.addText(" " + LC.modify_extraEditSymbol.getLocale() + " ");
            rn.addHover(CMILC.getIM(this, "manageBlockEnt"));
            rn.addCommand("cmi " + cmd + " listcb " + ic.getName());

            clme.setBottomLine(rn);

            clme.print();
            return true;
        }

        // The three toggles below follow one pattern: flip a boolean, save, then redraw listcb.
        // The header then shows the new state and offers the same link to flip it back.
        if (args.length > 1 && args[0].equalsIgnoreCase("changepublic")) {
            CMIInteractiveCommand ic = plugin.getInteractiveCommandManager().getByName(args[1]);

            if (ic == null) {
                CMILC.info(this, sender, "dontExist");
                return true;
            }
            ic.setPublic(!ic.isPublic());
            plugin.getInteractiveCommandManager().save();
            plugin.performCommand(sender, "cmi " + cmd + " listcb " + ic.getName());
            return true;
        }

        // The header's link sends "cancelEvent". It still lands here because the comparison
        // ignores case.
        if (args.length > 1 && args[0].equalsIgnoreCase("cancelevent")) {
            CMIInteractiveCommand ic = plugin.getInteractiveCommandManager().getByName(args[1]);

            if (ic == null) {
                CMILC.info(this, sender, "dontExist");
                return true;
            }
            ic.setCancelInteraction(!ic.isCancelInteraction());
            plugin.getInteractiveCommandManager().save();
            plugin.performCommand(sender, "cmi " + cmd + " listcb " + ic.getName());
            return true;
        }

        if (args.length > 1 && args[0].equalsIgnoreCase("changepermreq")) {
            CMIInteractiveCommand ic = plugin.getInteractiveCommandManager().getByName(args[1]);

            if (ic == null) {
                CMILC.info(this, sender, "dontExist");
                return true;
            }
            ic.setSignRequiresPerm(!ic.isSignRequiresPerm());
            plugin.getInteractiveCommandManager().save();
            plugin.performCommand(sender, "cmi " + cmd + " listcb " + ic.getName());
            return true;
        }

        // Edits the sign text, limited to 4 lines. Empty lines are marked and padded, so the list
        // always has one entry per sign line.
        if (args.length >= 2 && args[0].equalsIgnoreCase("signlines")) {
            CMIInteractiveCommand ic = plugin.getInteractiveCommandManager().getByName(args[1]);

            if (ic == null) {
                CMILC.info(this, sender, "dontExist");
                return true;
            }

            RawMessage rm = generateHeader(ic);

            ChatMessageListEdit clme = new ChatMessageListEdit(sender, ic.getSignLines(), ChatMessageListEdit.ChatEditType.String, 4) {
                @Override
                public void onUpdate() {
                    // After each edit, every bound location whose block is currently a sign gets
                    // its text rewritten, and other block types are skipped. The save happens only
                    // after all signs are updated.
                    for (Location loc : ic.getLocList()) {
                        Block block = loc.getBlock();

                        if (!CMIMaterial.isSign(block.getType()))
                            continue;
                        ic.updateSignText(block);
                    }
                    plugin.getInteractiveCommandManager().save();
                }
            };

            clme.setTopLine(rm);
            clme.setIdentifyEmptylines(true);
            clme.setFillWithEmpty(true);

            RawMessage rn = new RawMessage();

            rn.addText(" " + LC.modify_extraEditSymbol.getLocale() + " ");
            rn.addHover(CMILC.getIM(this, "manageBlockEnt"));
            rn.addCommand("cmi " + cmd + " listcb " + ic.getName());

            clme.setBottomLine(rn);

            clme.print();

            return true;
        }

        // Actions addressed by interactive command name: <name> <action> [...]
        if (args.length >= 2) {
            // Here args[0] is an entry name. An unknown name returns false instead of printing
            // "dontExist".
            CMIInteractiveCommand ic = plugin.getInteractiveCommandManager().getByName(args[0]);

            if (ic == null)
                return false;

            // With two arguments "add" opens the chat prompt, and with two or three "delete"
            // removes the whole interactive command.
            if (args.length == 2 || args.length == 3) {
                switch (args[1]) {
                // "<name> add" with three arguments breaks out of this switch, so it reaches the
                // later "add" case, which appends args[2] as a command.
                case "add":
                    if (args.length == 3)
                        break;

                    // Registers a chat editor for this player with the prefix "cmi ic <name> add
                    // ". The player's next chat line is then run as that prefix plus the typed
                    // text, and it arrives in the later "add" case.
                    plugin.getCTextManager().addChatEditor(player, "cmi " + cmd + " " + ic.getName() + " add ");
                    RawMessage rm = new RawMessage();
                    rm.addText(CMILC.getIM(this, "addInfo")).addHover(CMILC.getIM(this, "addInformationHover"));
                    rm.show(sender);

                    plugin.getInteractiveCommandManager().save();
                    return true;
                case "delete":
                    // Removes the entry, redraws the overview list, and then saves.
                    plugin.getInteractiveCommandManager().deleteIC(ic);
                    plugin.performCommand(sender, "cmi " + cmd);
                    plugin.getInteractiveCommandManager().save();
                    return true;
                default:
                    break;
                }
            }

            // Four arguments of the form "<name> delete <block|entity> <target>" remove one bound
            // target. The type and the parsed target must agree for anything to change, but the
            // view is redrawn and saved either way.
            if (args.length == 4) {
                switch (args[1]) {
                case "delete":
                    String type = args[2];
                    CMILocation loc = CMILocation.fromString(args[3]);

                    UUID uuid = null;

                    // UUID parsing is tried only when the text is not a location. A failed parse
                    // leaves uuid null, so an "entity" delete with bad text changes nothing.
                    if (loc == null) {
                        try {
                            uuid = UUID.fromString(args[3]);
                        } catch (Exception ex) {
                        }
                    }

                    if (type.equalsIgnoreCase("entity") && uuid != null) {
                        ic.removeEntity(uuid);
                    }

                    // A block is removed both from the manager's location lookup and from the
                    // entry's own list, so getByLoc no longer reports the entry as the owner.
                    if (loc != null && type.equalsIgnoreCase("block")) {
                        plugin.getInteractiveCommandManager().removeLoc(loc);
                        ic.getLocList().remove(loc);
                    }

                    plugin.performCommand(sender, "cmi " + cmd + " listcb " + ic.getName());

                    plugin.getInteractiveCommandManager().save();
                    return true;
                default:
                    break;
                }
            }

            // Handles the remaining actions. The actions below read args[2] as text or as a list
            // index.
            switch (args[1]) {
            case "add":

                // "cancel" as the reply to the add prompt drops the chat editor and returns to the
                // command list without adding anything.
                if (args[2].equalsIgnoreCase("cancel")) {
                    plugin.getCTextManager().removeChatEditor(player);
                    plugin.performCommand(sender, "cmi " + cmd + " commands " + ic.getName());
                    return true;
                }

                String cmdAdd = "";

                // Joins every word from args[2] onward with single spaces. For example, "door add
                // say hello all" stores "say hello all".
                for (int i = 2; i < args.length; ++i) {
                    if (!cmdAdd.isEmpty()) {
                        cmdAdd += " ";
                    }
                    cmdAdd += args[i];
                }

                // Appends to the list returned by getCommands and writes it back with setCommands,
                // instead of editing getCommandsOriginal in place.
                List<String> originalList = ic.getCommands();

                originalList.add(cmdAdd);

                ic.setCommands(originalList);

                plugin.performCommand(sender, "cmi " + cmd + " commands " + ic.getName());
                plugin.getInteractiveCommandManager().save();
                return true;

            case "edit":

                // The index is zero-based. Text that is not a number returns false.
                int line = -1;

                try {
                    line = Integer.parseInt(args[2]);
                } catch (Exception e) {
                    return false;
                }

                // With no text after the index, opens a chat prompt prefixed "cmi ic <name> edit
                // <line> ". The reply comes back as four or more arguments.
                if (args.length == 3) {

                    plugin.getCTextManager().addChatEditor(player, "cmi " + cmd + " " + ic.getName() + " edit " + line + " ");

                    RawMessage rm = new RawMessage();
                    // An index at or past the end offers empty text, since the reply appends.
                    rm.add(CMILC.getIM(this, "editInfo"), LC.info_PasteOld.getLocale(), null, line < ic.getCommands().size() ? CMIChatColor.deColorize(ic.getCommands().get(line)) : "");
                    rm.show(sender);
                    return true;
                }

                // "cancel" leaves the line unchanged. "remove" deletes the line at that index from
                // getCommandsOriginal and saves.
                if (args.length == 4 && args[3].equalsIgnoreCase("cancel")) {
                    plugin.getCTextManager().removeChatEditor(player);

                    plugin.performCommand(sender, "cmi " + cmd + " commands " + ic.getName());
                    return true;
                }

                if (args.length == 4 && args[3].equalsIgnoreCase("remove")) {
                    plugin.getCTextManager().removeChatEditor(player);
                    ic.getCommandsOriginal().remove(line);
                    plugin.getInteractiveCommandManager().save();

                    plugin.performCommand(sender, "cmi " + cmd + " commands " + ic.getName());
                    return true;
                }

                // Joins every word from args[3] onward, so multi-word commands survive the round
                // trip through chat.
                String cmdEdit = "";

                for (int i = 3; i < args.length; ++i) {
                    if (!cmdEdit.isEmpty()) {
                        cmdEdit += " ";
                    }
                    cmdEdit += args[i];
                }

                if (line < ic.getCommandsOriginal().size())
                    ic.getCommandsOriginal().set(line, cmdEdit);
                else
                    ic.getCommandsOriginal().add(cmdEdit);

                plugin.getInteractiveCommandManager().save();
                plugin.performCommand(sender, "cmi " + cmd + " commands " + ic.getName());
                return true;

            // Removes by index from the getCommands list and writes the list back, like the "add"
            // case.
            case "remove":

                int lineR = -1;

                try {
                    lineR = Integer.parseInt(args[2]);
                } catch (Exception e) {
                    return false;
                }

                List<String> list = ic.getCommands();

                list.remove(lineR);

                ic.setCommands(list);

                plugin.getInteractiveCommandManager().save();
                plugin.performCommand(sender, "cmi " + cmd + " commands " + ic.getName());
                return true;

            // Moving works on the getCommands list. ListEditor.move returns the reordered list,
            // which replaces the stored one before saving and redrawing.
            case "moveup":

                int lineU = -1;
                try {
                    lineU = Integer.parseInt(args[2]);
                } catch (Exception e) {
                    return false;
                }

                ic.setCommands(ListEditor.move(ic.getCommands(), lineU, listMoveDirection.Up));
                plugin.getInteractiveCommandManager().save();
                plugin.performCommand(sender, "cmi " + cmd + " commands " + ic.getName());
                return true;

            case "movedown":

                int lineD = -1;
                try {
                    lineD = Integer.parseInt(args[2]);
                } catch (Exception e) {
                    return false;
                }

                ic.setCommands(ListEditor.move(ic.getCommands(), lineD, listMoveDirection.Down));
                plugin.getInteractiveCommandManager().save();
                plugin.performCommand(sender, "cmi " + cmd + " commands " + ic.getName());
                return true;

            default:
                break;
            }
        }

        // Reached when the arguments match no branch, or when a name-addressed call uses an
        // unrecognised action.
        return false;
    }

    /**
     * Builds the title bar used by the listcb, commands and signlines views. Each addText part
     * gets its own hover and a click command that toggles or opens something for this entry.
     */
    private RawMessage generateHeader(CMIInteractiveCommand ic) {
        String cmd = this.getClass().getSimpleName();

        RawMessage rm = new RawMessage();

        // The first line shows the entry's name and opens the command list editor when clicked.
        // The trailing newline puts the toggles on the next line.
        rm.addText(LC.info_SpliterValue.getLocale("[value]", ic.getName()) + "\n").addHover(CMILC.getIM(this, "editCommands")).addCommand("cmi " + cmd + " commands " + ic.getName());
        rm.addText(ic.isPublic() ? CMILC.getIM(this, "public") : CMILC.getIM(this, "notPublic")).addHover(CMILC.getIM(this, "publicHover", "[name]", ic.getName())).addCommand("cmi " + cmd + " changepublic " + ic.getName());
        // When a permission is required, the hover shows the node built from interactivesign_$1
        // with the entry's name. Otherwise it shows a generic click hint.
        rm.addText(ic.isSignRequiresPerm() ? CMILC.getIM(this, "reqPerm") : CMILC.getIM(this, "noPerm")).addHover(ic.isSignRequiresPerm() ? CMILC.getIM(this, "permHover", "[permission]", PermissionsManager.CMIPerm.interactivesign_$1.getPermission(ic.getName())) : LC.info_Click.getLocale()).addCommand("cmi " + cmd + " changepermreq " + ic.getName());

        rm.addText(CMILC.getIM(this, "editSign")).addHover(LC.modify_editSymbolHover.getLocale("[text]", ic.getName())).addCommand("cmi " + cmd + " signlines " + ic.getName());

        // The label reflects isCancelInteraction, the hover reads enabled or disabled, and the
        // click flips it through the cancelevent branch.
        rm.addText(ic.isCancelInteraction() ? CMILC.getIM(this, "cancelEvent") : CMILC.getIM(this, "passEvent")).addHover(ic.isCancelInteraction() ? LC.modify_enabled.getLocale() : LC.modify_disabled.getLocale()).addCommand("cmi " + cmd + " cancelEvent " + ic.getName());

        return rm;
    }

    /**
     * Classifies an entry by which target lists are non-empty. Both lists filled gives "both",
     * only UUIDs gives "entity", only locations gives "block", and neither gives "none".
     */
    private String getType(CMIInteractiveCommand ic) {
        if (!ic.getLocList().isEmpty() && !ic.getUUIDList().isEmpty())
            return CMILC.getIM(this, "both");
        if (ic.getLocList().isEmpty() && !ic.getUUIDList().isEmpty())
            return CMILC.getIM(this, "entity");
        if (!ic.getLocList().isEmpty() && ic.getUUIDList().isEmpty())
            return CMILC.getIM(this, "block");

        return CMILC.getIM(this, "none");
    }

}
