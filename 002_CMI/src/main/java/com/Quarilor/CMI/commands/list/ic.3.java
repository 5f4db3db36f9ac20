/*
 * Runs an in-game command that manages named interactive commands: it creates entries, binds
 * blocks or entities to them, edits their command lists and sign lines, toggles their public and
 * permission-required flags, and lists them page by page. perform reads the "-p:" page flag first
 * and then dispatches on the shape of the arguments, trying each branch in order. Most branches
 * end by running "cmi <cmd> listcb <name>" or "commands <name>" through plugin.performCommand, and
 * every clickable chat button sends a command string back into perform, so the views form a loop.
 * Every branch reads and changes entries held by the plugin's interactive command manager and
 * calls save() to persist them. generateHeader builds the clickable title shared by the listcb,
 * commands and signlines views, and getExtra supplies the default texts those views look up by
 * key.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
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
     * Registers default text for each message key used by getIM and info in this class; bracketed
     * tokens such as [name], [type] and [permission] are replaced by the key/value pairs the
     * callers pass.
     */
    @Override
    public void getExtra(ConfigReader c) {
        // The public/notPublic and reqPerm/noPerm pairs are alternative header labels;
        // generateHeader picks one of each pair from the entry's current flags.
        c.get("public", " &2[Public]");
        c.get("notPublic", " &7[NotPublic]");
        c.get("reqPerm", " &2[ReqPerm]");
        c.get("noPerm", " &7[ReqPerm]");

        // Shown as hover on the reqPerm label, with [permission] filled from the entry name by
        // generateHeader.
        c.get("permHover", " &eRequires &7[permission] &epermission to place this sign");

        c.get("editSign", " &e[EditSignLines]");

        // [name] is filled with the entry name, telling the player what top line a sign needs to
        // reference this entry.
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
        c.get("dontExist", "&cInteractive command dont exist by this name");
        c.get("exists", "&cInteractive command with this name already exists");
        c.get("blockExist", "&cThis block is already being used by &e[name]");
        c.get("entityExist", "&cThis entity is already being used by &e[name]");
        c.get("cantUsePlayer", "&cYou cant use regular player as command entity");
        // Shown after the chat editor is opened for a new command line; typing "cancel" is caught
        // by the "add" case of the last switch.
        c.get("addInfo", "&eEnter new command. Type &6cancel &eto cancel");
        c.get("addInformationHover", "&eGlobal variables supported as of sender category \n"
            + "&eTo include delay in commands: \n"
            + "&edelay! 5 \n"
            + "&eAdditional variables can be used to insert variables by their place \n"
            + "&e$1 will take provided variable by new command and will place in that place \n"
            + "&e$1- takes all variables from this point and inserts into original commands");
        // Shown when one command line is opened for editing; "cancel" and "remove" typed in reply
        // are checked by the "edit" case before any text is stored.
        c.get("editInfo", "&eClick to paste old text. Type &6cancel &eto cancel action. Type &6remove &eto remove line");
    }

    /**
     * Returns true when the arguments were handled (including handled errors such as an unknown
     * name) and false when they match no usage or a numeric argument fails to parse.
     */
    @Override
    @CAnnotation(info = "&eCreate interactive command", args = "(new) (name)", tab = "new%%newentity%%newblock", regVar = -600, consoleVar = -600, modules = "interactivecommands", others = false)
    public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {
        // The class's simple name is embedded in every follow-up command string, so buttons and
        // redirects route back into this same perform.
        String cmd = this.getClass().getSimpleName();
        // player stays null for console senders; branches that need a look target or chat editor
        // depend on it.
        Player player = null;
        if (sender instanceof Player)
            player = (Player) sender;

        Integer page = null;
        boolean confirmed = false;

        // Flags are picked up from any position: "-p:3" sets page to 3, while "-p:x" fails to
        // parse and leaves page null, as if no flag were given.
        for (String one : args) {
            if (one.startsWith("-p:")) {
                try {
                    page = Integer.parseInt(one.replace("-p:", ""));
                } catch (Exception e) {
                }
            }

            if (one.startsWith("-confirmed"))
                confirmed = true;
        }

        // "new <name>" creates an entry only when the name is free, then opens its block/entity
        // view by running listcb for it.
        if (args.length == 2 && args[0].equalsIgnoreCase("new")) {
            String name = args[1];
            if (plugin.getInteractiveCommandManager().getByName(name) != null) {
                plugin.info(this, sender, "exists");
                return true;
            }

            final CMIInteractiveCommand ic = new CMIInteractiveCommand(name);
            plugin.getInteractiveCommandManager().addInteractiveCommand(ic);

            plugin.performCommand(sender, "cmi " + cmd + " listcb " + name);
            return true;
        }

        // "addblock <name>" and "addentity <name>" bind what the player is looking at to an
        // existing entry; the name is checked before the sender type, so console gets "dontExist"
        // for a bad name and false otherwise.
        if (args.length == 2 && (args[0].equalsIgnoreCase("addentity") || args[0].equalsIgnoreCase("addblock"))) {

            String name = args[1];

            CMIInteractiveCommand ic = plugin.getInteractiveCommandManager().getByName(name);

            if (ic == null) {
                plugin.info(this, sender, "dontExist");
                return true;
            }

            if (player == null)
                return false;
            if (player != null && args[0].equalsIgnoreCase("addblock")) {
                // Looks for the target block within 5 blocks; a null result or air ends the
                // command without a message.
                Block block = plugin.getUtilManager().getTargetBlock(player, 5);

                if (block != null && !block.getType().equals(Material.AIR)) {
                    // A block may belong to only one entry, so an existing owner found by location
                    // stops the binding and is named in the reply.
                    CMIInteractiveCommand exists = plugin.getInteractiveCommandManager().getByLoc(block.getLocation());
                    if (exists != null) {
                        plugin.info(this, sender, "blockExist", "[name]", exists.getName());
                        return true;
                    }

                    // Draws a particle line, shown to this player only, from about head height
                    // (feet plus 1.5) to the block's centre (corner plus 0.5 on each axis) to
                    // confirm which block was picked.
                    plugin.getParticleManager().drawLine(player.getLocation().clone().add(0, 1.5, 0),
                   block.getLocation().clone().add(0.5, 0.5, 0.5),
                   plugin.getConfigManager().getPointDefaultParticle(),
                   false,
                   player);

                    ic.addLoc(new CMILocation(block.getLocation()));
                } else
                    return true;
            }

            if (player != null && args[0].equalsIgnoreCase("addentity")) {

                Entity entity = plugin.getUtilManager().getTargetEntity(player);

                if (entity == null) {
                    plugin.sendMessage(sender, LC.info_lookAtEntity);
                    return true;
                }

                // Regular players are refused, but a Player-type entity carrying "NPC" metadata is
                // accepted as an NPC.
                if (entity instanceof Player) {
                    if (!entity.hasMetadata("NPC")) {
                        // just disable player as option
                        plugin.info(this, sender, "cantUsePlayer");
                        return false;
                    }
                }

                // As with blocks, an entity UUID may be bound to only one entry.
                CMIInteractiveCommand exists = plugin.getInteractiveCommandManager().getByUUID(entity.getUniqueId());
                if (exists != null) {
                    plugin.info(this, sender, "entityExist", "[name]", exists.getName());
                    return true;
                }

                // For NPC entities while NPC integration is enabled, the NPC's id and UUID are
                // stored alongside the entity UUID; for all other entities both stay null.
                Integer citizenID = null;
                UUID u = null;
                if (plugin.isCitizensEnabled() && entity.hasMetadata("NPC")) {
                    citizenID = plugin.getCitizensManager().getEntityId(entity);
                    u = plugin.getCitizensManager().getEntityUUID(entity);
                }
                ic.addUUID(entity.getUniqueId(), u, citizenID);

                plugin.getParticleManager().drawLine(player.getLocation().clone().add(0, 1.5, 0),
               entity.getLocation(),
               plugin.getConfigManager().getPointDefaultParticle(), false, player);
            }
            // Both add branches end here: the entry is handed to the manager again and saved so
            // the new binding persists.
            plugin.info(this, sender, "addedNew", "[name]", ic.getName());
            plugin.getInteractiveCommandManager().addInteractiveCommand(ic);
            plugin.getInteractiveCommandManager().save();
            return true;
        }

        // Because && binds tighter than ||, this matches "listcb <name>" or "listcb <name> -p:N"
        // where N parsed as a number; a bad page value with three arguments falls through to later
        // branches.
        if (args.length == 2 && args[0].equalsIgnoreCase("listcb") || args.length == 3 && args[0].equalsIgnoreCase("listcb") && page != null) {
            String name = args[1];
            final CMIInteractiveCommand ic = plugin.getInteractiveCommandManager().getByName(name);

            if (ic == null) {
                plugin.info(this, sender, "dontExist");
                return true;
            }

            generateHeader(ic).show(sender);

            if (page == null)
                page = 1;
            // One PageInfo with 10 entries a page covers blocks and entities together and is
            // consulted in both loops below, so blocks take the first slots and entities follow;
            // e.g. 12 blocks and 5 entities give 17 entries, and page 2 starts with the last two
            // blocks.
            PageInfo pi = new PageInfo(10, ic.getLocList().size() + ic.getUUIDMap().size(), page);

            ChatMessageObjectEdit cmoe = new ChatMessageObjectEdit(sender, pi) {
                @Override
                public void newAdd(String value) {
               
                }
            };
            // Turns off the editor's own add-new entry, since this view adds through the addblock
            // and addentity buttons printed after the list.
            cmoe.setAddNew(false);

            for (CMILocation one : ic.getLocList()) {
                if (pi.isBreak())
                    break;

                if (!pi.isEntryOk())
                    continue;

                // Stored locations whose block is now air get no row, so a page may show fewer
                // than 10 lines.
                Block block = one.getBlock();
                
                if (block != null && !block.getType().equals(Material.AIR)) {
                    ChatEditorObject ceo = new ChatEditorObject(plugin.getIM(this, "locationList", "[type]", CMIMaterial.get(block).getName())) {
                        @Override
                        public void onDelete() {
                            // The delete button sends "<label> <cmd> <name> delete block
                            // <location>", which reaches the four-argument delete branch, where
                            // the location text is read back with CMILocation.fromString.
                            CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " " + cmd + " " + ic.getName() + " delete block " + CMILocation.toString(one, true));
                        }

                        @Override
                        public void onClick() {
                            // Clicking a row runs the command whose class is point, passing the
                            // block's centre as a location string.
                            CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " " + point.class.getSimpleName() + " " + plugin
                                .getPlayerManager().convertLocToString(block.getLocation().clone().add(0.5, 0.5, 0.5)));
                        }
                    };

                    ceo.setHover(LC.Location_Full.getLocale("[world]", one.getWorld().getName(), "[x]", one.getBlockX(), "[y]", one.getBlockY(), "[z]", one.getBlockZ()));
                    cmoe.addline(ceo);
                }
            }

            for (Map.Entry<UUID, ?> one : ic.getUUIDMap().entrySet()) {
                if (pi.isBreak())
                    break;

                if (!pi.isEntryOk())
                    continue;

                // Entities are looked up by UUID through the manager; missing or dead ones are
                // skipped and get no row.
                Entity ent = plugin.getInteractiveCommandManager().getEntityByUUID(one.getKey());
                if (ent == null || ent.isDead()) {
                    continue;
                }
                
                // The location is captured now for the hover text, while onClick reads
                // ent.getLocation() again at click time and so follows an entity that has moved.
                Location location = ent.getLocation();
                
                ChatEditorObject ceo = new ChatEditorObject(plugin.getIM(this, "entityList", "[type]", new CMIEntity(ent).getName())) {
                    @Override
                    public void onDelete() {
                        // The entity delete button passes the UUID text; in the delete branch it
                        // is parsed as a UUID only after the location parse yields null.
                        CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " " + cmd + " " + ic.getName() + " delete entity " + ent.getUniqueId()
                            .toString());
                    }

                    @Override
                    public void onClick() {
                        CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " " + point.class.getSimpleName() + " " + plugin.getPlayerManager()
                            .convertLocToString(ent.getLocation()));
                    }
                };
                ceo.setHover(LC.Location_Full.getLocale("[world]", location.getWorld().getName(), "[x]", location.getBlockX(), "[y]", location.getBlockY(), "[z]", location.getBlockZ()));
                cmoe.addline(ceo);
            }

            cmoe.print();

            // Footer buttons run addblock, addentity and the commands view for this entry; each
            // carries the entry name so the handler can find it again.
            RawMessage rm = new RawMessage();

            rm.addText(" " + plugin.getMsg(LC.modify_addSymbol)).addHover(plugin.getIM(this, "addBlock")).addCommand(CommandsHandler.getLabel() + " " + cmd + " addblock " + ic
                .getName());
            rm.addText("   ");
            rm.addText(plugin.getMsg(LC.modify_addSymbol)).addHover(plugin.getIM(this, "addEntity")).addCommand(CommandsHandler.getLabel() + " " + cmd + " addentity " + ic
                .getName());
            rm.addText("   ");
            rm.addText(plugin.getMsg(LC.modify_extraEditSymbol) + " ").addHover(plugin.getIM(this, "manageCommands")).addCommand(CommandsHandler.getLabel() + " " + cmd + " commands " + ic
                .getName());
            rm.show(sender);

            // Pagination buttons rerun listcb for this entry with the "-p:" prefix that the flag
            // scan at the top reads back into page.
            plugin.ShowPagination(sender, pi, "cmi " + this.getClass().getSimpleName() + " listcb " + ic.getName(), "-p:");

            return true;
        }

        // Named subcommands run only without a valid page flag; with one, everything except listcb
        // falls through to the overview list at the end.
        if (args.length != 0 && page == null) {

            // "commands <name>" opens a chat list editor over the entry's original command lines,
            // with the shared header above and a button back to the block/entity view below.
            if (args.length > 1 && args[0].equalsIgnoreCase("commands")) {
                CMIInteractiveCommand ic = plugin.getInteractiveCommandManager().getByName(args[1]);
                if (ic == null) {
                    plugin.info(this, sender, "dontExist");
                    return true;
                }

                RawMessage top = generateHeader(ic);

                ChatMessageListEdit line = new ChatMessageListEdit(sender, ic.getCommandsOriginal(), ChatMessageListEdit.ChatEditType.String) {

                    // Each change made in the list editor is persisted by saving the manager.
                    @Override
                    public void onUpdate() {
                        plugin.getInteractiveCommandManager().save();
                    }
                };
                line.setTopLine(top);

                RawMessage bottom = new RawMessage();
                bottom.addText(" " + plugin.getMsg(LC.modify_extraEditSymbol) + " ").addHover(plugin.getIM(this, "manageBlockEnt")).addCommand("cmi " + cmd + " listcb " + ic.getName());
                line.setBottomLine(bottom);

                line.print();

                return true;
            }

            // Flips the public flag, saves, and reruns listcb so the header shows the new label.
            if (args.length > 1 && args[0].equalsIgnoreCase("changepublic")) {
                CMIInteractiveCommand ic = plugin.getInteractiveCommandManager().getByName(args[1]);
                if (ic == null) {
                    plugin.info(this, sender, "dontExist");
                    return true;
                }
                ic.setPublic(!ic.isPublic());
                plugin.getInteractiveCommandManager().save();
                plugin.performCommand(sender, "cmi " + cmd + " listcb " + ic.getName());
                return true;
            }

            // Flips whether signs for this entry require a permission; the header's hover then
            // names the permission node built from the entry name.
            if (args.length > 1 && args[0].equalsIgnoreCase("changepermreq")) {
                CMIInteractiveCommand ic = plugin.getInteractiveCommandManager().getByName(args[1]);
                if (ic == null) {
                    plugin.info(this, sender, "dontExist");
                    return true;
                }
                ic.setSignRequiresPerm(!ic.isSignRequiresPerm());
                plugin.getInteractiveCommandManager().save();
                plugin.performCommand(sender, "cmi " + cmd + " listcb " + ic.getName());
                return true;
            }

            // "signlines <name>" edits the entry's sign text with the same header/footer layout as
            // the commands view.
            if (args.length >= 2 && args[0].equalsIgnoreCase("signlines")) {
                CMIInteractiveCommand ic = plugin.getInteractiveCommandManager().getByName(args[1]);
                if (ic == null) {
                    plugin.info(this, sender, "dontExist");
                    return true;
                }

                RawMessage top = generateHeader(ic);

                ChatMessageListEdit line = new ChatMessageListEdit(sender, ic.getSignLines(), ChatMessageListEdit.ChatEditType.String, 4) {

                    // After an edit, every bound block that is a sign is rewritten with the new
                    // lines so placed signs match; bound blocks of other types are skipped, and
                    // the manager is saved afterwards.
                    @Override
                    public void onUpdate() {
                        for (Location one : ic.getLocList()) {
                            Block block = one.getBlock();
                            if (!CMIMaterial.isSign(block.getType()))
                                continue;
                            ic.updateSignText(block);
                        }
                        plugin.getInteractiveCommandManager().save();
                    }
                };
                line.setTopLine(top);
                line.setIdentifyEmptylines(true);
                line.setFillWithEmpty(true);

                RawMessage bottom = new RawMessage();
                bottom.addText(" " + plugin.getMsg(LC.modify_extraEditSymbol) + " ").addHover(plugin.getIM(this, "manageBlockEnt")).addCommand("cmi " + cmd + " listcb " + ic.getName());
                line.setBottomLine(bottom);

                line.print();

                return true;
            }

            // Fallback form "<name> <action> ...": the first argument is an entry name, so an
            // entry named like one of the keywords above is routed to that keyword's branch
            // instead; an unknown name returns false.
            if (args.length >= 2) {

                CMIInteractiveCommand ic = plugin.getInteractiveCommandManager().getByName(args[0]);

                if (ic == null)
                    return false;

                if (args.length == 2 || args.length == 3)
                    switch (args[1]) {
                    // Deleting an entry shows the overview list by running the bare command, then
                    // saves.
                    case "delete":
                        plugin.getInteractiveCommandManager().deleteIC(ic);
                        plugin.performCommand(sender, "cmi " + cmd);
                        plugin.getInteractiveCommandManager().save();
                        return true;
                    // "add" with exactly two arguments opens a chat editor whose reply is sent as
                    // "<cmd> <name> add <text>", which is handled by the "add" case of the last
                    // switch; with three arguments it breaks out to that switch.
                    case "add":
                        if (args.length != 2)
                            break;
                        plugin.getCTextManager().addChatEditor(player, "cmi " + cmd + " " + ic.getName() + " add ");
                        RawMessage rm = new RawMessage();
                        rm.addText(plugin.getIM(this, "addInfo")).addHover(plugin.getIM(this, "addInformationHover"));
                        rm.show(sender);
                        plugin.getInteractiveCommandManager().save();
                        return true;
                    default:
                        break;
                    }

                // Four-argument delete expects a type ("block" or "entity") and a value; the value
                // is tried as a location first and as a UUID only if that fails, and a type that
                // doesn't match the parsed value removes nothing but still redisplays the view.
                if (args.length == 4)
                    switch (args[1]) {
                    case "delete":

                        String type = args[2];

                        CMILocation loc = CMILocation.fromString(args[3]);

                        UUID u = null;
                        if (loc == null) {
                            try {
                                u = UUID.fromString(args[3]);
                            } catch (Exception e) {
                            }
                        }

                        if (type.equalsIgnoreCase("entity") && u != null) {
                            ic.removeEntity(u);
                        }

                        if (loc != null && type.equalsIgnoreCase("block")) {
                            // The location is dropped both from the manager's lookup and from the
                            // entry's own list, so getByLoc no longer reports this block as taken.
                            plugin.getInteractiveCommandManager().removeLoc(loc);
                            ic.getLocList().remove(loc);
                        }

                        plugin.performCommand(sender, "cmi " + cmd + " listcb " + ic.getName());
                        plugin.getInteractiveCommandManager().save();

                        return true;
                    default:
                        break;
                    }

                // Handles index-based edits of the command list; moveup, movedown and remove
                // return false when args[2] is not a number.
                switch (args[1]) {
                case "moveup":
                    int index = -1;
                    try {
                        index = Integer.parseInt(args[2]);
                    } catch (Exception e) {
                        return false;
                    }
                    // ListEditor.move returns the reordered list, which replaces the entry's
                    // commands before saving and redisplaying the commands view.
                    List<String> newList = ListEditor.move(ic.getCommands(), index, listMoveDirection.Up);

                    ic.setCommands(newList);

                    plugin.getInteractiveCommandManager().save();

                    plugin.performCommand(sender, "cmi " + cmd + " commands " + ic.getName());
                    return true;
                case "movedown":
                    index = -1;
                    try {
                        index = Integer.parseInt(args[2]);
                    } catch (Exception e) {
                        return false;
                    }
                    newList = ListEditor.move(ic.getCommands(), index, listMoveDirection.Down);

                    ic.setCommands(newList);

                    plugin.getInteractiveCommandManager().save();

                    plugin.performCommand(sender, "cmi " + cmd + " commands " + ic.getName());
                    return true;
                case "remove":
                    index = -1;
                    try {
                        index = Integer.parseInt(args[2]);
                    } catch (Exception e) {
                        return false;
                    }

                    // Removes the line at the given index from the entry's commands list and
                    // stores the list back before saving.
                    List<String> cmds = ic.getCommands();
                    cmds.remove(index);
                    ic.setCommands(cmds);

                    plugin.getInteractiveCommandManager().save();

                    plugin.performCommand(sender, "cmi " + cmd + " commands " + ic.getName());
                    return true;
                case "add":

                    // Replying "cancel" closes the chat editor without adding anything and returns
                    // to the commands view.
                    if (args[2].equalsIgnoreCase("cancel")) {
                        plugin.getCTextManager().removeChatEditor(player);
                        plugin.performCommand(sender, "cmi " + cmd + " commands " + ic.getName());
                        return true;
                    }

                    // Joins every word after "add" with single spaces; e.g. args [shop, add, say,
                    // hi, there] give the command line "say hi there".
                    String text = "";
                    for (int i = 2; i < args.length; i++) {
                        if (!text.isEmpty())
                            text += " ";
                        text += args[i];
                    }

                    cmds = ic.getCommands();
                    cmds.add(text);
                    ic.setCommands(cmds);

                    plugin.performCommand(sender, "cmi " + cmd + " commands " + ic.getName());
                    plugin.getInteractiveCommandManager().save();

                    return true;
                case "edit":

                    // "edit <index>" opens the chat editor; "edit <index> cancel" or "edit <index>
                    // remove" acts on that line, and any other text replaces it.
                    int lineNumber = -1;
                    try {
                        lineNumber = Integer.parseInt(args[2]);
                    } catch (Exception e) {
                        return false;
                    }

                    if (args.length == 3) {
                        // The chat editor prefixes the reply with "<cmd> <name> edit <index> ", so
                        // whatever the player types arrives here as four or more arguments.
                        plugin.getCTextManager().addChatEditor(player, "cmi " + cmd + " " + ic.getName() + " edit " + lineNumber + " ");

                        RawMessage rm = new RawMessage();
                        // The current line is offered with its color codes removed so it can be
                        // pasted back into chat and changed.
                        rm.add(plugin.getIM(this, "editInfo"), plugin.getMsg(LC.info_PasteOld), null, CMIChatColor.deColorize(ic.getCommands().get(lineNumber)));
                        rm.show(sender);

                        return true;
                    }

                    // cancel and remove are checked before the reply is taken as text, so a
                    // command line consisting only of either word can't be stored through this
                    // path.
                    if (args.length == 4 && args[3].equalsIgnoreCase("cancel")) {
                        plugin.getCTextManager().removeChatEditor(player);
                        plugin.performCommand(sender, "cmi " + cmd + " commands " + ic.getName());
                        return true;
                    }
                    if (args.length == 4 && args[3].equalsIgnoreCase("remove")) {
                        plugin.getCTextManager().removeChatEditor(player);
                        ic.getCommandsOriginal().remove(lineNumber);
                        plugin.getInteractiveCommandManager().save();
                        plugin.performCommand(sender, "cmi " + cmd + " commands " + ic.getName());
                        return true;
                    }

                    // Joins the words after the index; an index within the list replaces that
                    // line, and any larger index appends, e.g. with 3 lines and index 5 the text
                    // becomes the fourth line.
                    text = "";
                    for (int i = 3; i < args.length; i++) {
                        if (!text.isEmpty())
                            text += " ";
                        text += args[i];
                    }

                    if (lineNumber < ic.getCommandsOriginal().size())
                        ic.getCommandsOriginal().set(lineNumber, text);
                    else
                        ic.getCommandsOriginal().add(text);

                    plugin.getInteractiveCommandManager().save();
                    plugin.performCommand(sender, "cmi " + cmd + " commands " + ic.getName());
                    return true;
                default:
                    break;
                }
            }

            // Arguments that match no branch above return false.
            return false;
        }

        // The overview list is reached with no arguments or with a valid page flag; it defaults to
        // page 1.
        if (page == null)
            page = 1;

        // Console senders have no position, so distance sorting uses the origin of the first
        // loaded world.
        Location loc = new Location(Bukkit.getWorlds().get(0), 0, 0, 0);
        if (player != null) {
            loc = player.getLocation();
        }

        // Entries come back ordered by distance from that location, so nearby entries appear on
        // the first pages.
        Set<CMIInteractiveCommand> list = plugin.getInteractiveCommandManager().getSortedByDistance(loc);

        plugin.sendMessage(sender, LC.info_Spliter);

        PageInfo pi = new PageInfo(10, list.size(), page);

        // Names typed into the overview's add-new field: text containing a space is ignored, color
        // codes are stripped, and a taken name reports "exists"; otherwise the entry is created
        // and its listcb view opened.
        ChatMessageObjectEdit cmoe = new ChatMessageObjectEdit(sender, pi) {
            @Override
            public void newAdd(String value) {
                if (value.contains(" "))
                    return;
                value = CMIChatColor.stripColor(value);
                

                if (plugin.getInteractiveCommandManager().getByName(value) != null) {
                    // ic.this names the enclosing command object, because plain this here would be
                    // the anonymous editor.
                    plugin.info(ic.this, sender, "exists");
                    return;
                }

                CMIInteractiveCommand ic = new CMIInteractiveCommand(value);
                plugin.getInteractiveCommandManager().addInteractiveCommand(ic);

                plugin.performCommand(sender, "cmi " + cmd + " listcb " + ic.getName());
            }
        };
        // Only isEntryOk filters this loop, so the whole set is walked while rows are added just
        // for the current page.
        for (final CMIInteractiveCommand one : list) {

            if (!pi.isEntryOk())
                continue;

            ChatEditorObject ceo = new ChatEditorObject(one.getName()) {
                @Override
                public void onDelete() {
                    // The delete button uses the "<name> delete" form handled by the two-argument
                    // switch in the fallback branch.
                    CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " " + cmd + " " + one.getName() + " delete");
                }

                @Override
                public void onClick() {
                    CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " " + cmd + " listcb " + one.getName());
                }
            };
            ceo.setHover(plugin.getIM(this, "editBlocks"));
            cmoe.addline(ceo);
        }

        cmoe.print();

        // Pagination reruns the bare command with a "-p:" flag, which lands back in this overview
        // branch.
        plugin.ShowPagination(sender, pi, "cmi " + cmd, "-p:");

        return true;
    }

    /**
     * Builds four clickable parts on one line: the title opens the commands editor, the public
     * label runs changepublic, the permission label runs changepermreq, and the sign label runs
     * signlines, each carrying the entry name.
     */
    private RawMessage generateHeader(CMIInteractiveCommand ic) {
        String cmd = this.getClass().getSimpleName();
        RawMessage top = new RawMessage();
        top.addText(LC.info_SpliterValue.getLocale("[value]", ic.getName()) + "\n")
            .addHover(CMI.getInstance().getIM(this, "editCommands")).addCommand("cmi " + cmd + " commands " + ic.getName());

        top.addText(
            ic.isPublic() ? CMI.getInstance().getIM(this, "public") : CMI.getInstance().getIM(this, "notPublic"))
            .addHover(CMI.getInstance().getIM(this, "publicHover", "[name]", ic.getName())).addCommand("cmi " + cmd + " changepublic " + ic.getName());

        // When a permission is required, the hover shows the node built from the entry name;
        // otherwise it shows a generic click hint.
        top.addText(
            ic.isSignRequiresPerm() ? CMI.getInstance().getIM(this, "reqPerm") : CMI.getInstance().getIM(this, "noPerm"))
            .addHover(ic.isSignRequiresPerm() ? CMI.getInstance().getIM(this, "permHover", "[permission]", PermissionsManager.CMIPerm.interactivesign_$1.getPermission(ic.getName())) : CMI
                .getInstance().getMsg(LC.info_Click))
            .addCommand("cmi " + cmd + " changepermreq " + ic.getName());

        top.addText(CMI.getInstance().getIM(this, "editSign")).addHover(CMI.getInstance().getMsg(LC.modify_editSymbolHover, "[text]", ic.getName()))
            .addCommand("cmi " + cmd + " signlines " + ic.getName());

        return top;
    }

    /**
     * Chooses a label from which of the entry's location and UUID lists are non-empty: both,
     * entity only, block only, or none when both are empty.
     */
    private String getType(CMIInteractiveCommand ic) {
        if (!ic.getLocList().isEmpty() && !ic.getUUIDList().isEmpty())
            return CMI.getInstance().getIM(this, "both");

        if (ic.getLocList().isEmpty() && !ic.getUUIDList().isEmpty())
            return CMI.getInstance().getIM(this, "entity");

        if (!ic.getLocList().isEmpty() && ic.getUUIDList().isEmpty())
            return CMI.getInstance().getIM(this, "block");

        return CMI.getInstance().getIM(this, "none");
    }
}
