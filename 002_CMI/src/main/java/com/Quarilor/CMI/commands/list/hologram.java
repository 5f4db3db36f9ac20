/*
 * Implements the hologram chat command. getExtra registers default locale texts, and perform turns
 * the arguments into an action, a hologram name, a page and a confirmation flag, then dispatches
 * on the action. The addline, deleteLine and editline actions save through the hologram manager
 * and then redraw through showHologramInfo, which builds a paged, editable chat list of lines that
 * saves on every edit. The aimlines and aimgui actions find the hologram the player looks at
 * through an asynchronous lookup and store it per player in lastHolograms, so that lastlines and
 * lastgui can reopen it later.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Holograms.CMIHologram;
import com.Quarilor.CMI.Modules.Holograms.CMIHologramUpdateType;
import com.Quarilor.CMI.Modules.Holograms.HologramGUIEditor;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.Quarilor.CMILib.Chat.ChatEditorObject;
import net.Quarilor.CMILib.Chat.ChatMessageListEdit;
import net.Quarilor.CMILib.Chat.ChatMessageObjectEdit;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Version;
import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class hologram implements Cmd {

    /**
     * Last hologram each player aimed at, keyed by player UUID. Only the aimlines and aimgui
     * callbacks write to it, and only lastlines and lastgui read it; nothing in this class removes
     * entries.
     */
    private HashMap<UUID, CMIHologram> lastHolograms = new HashMap<UUID, CMIHologram>();

    @Override
    public void getExtra(ConfigReader config) {
        // Each call pairs a locale key with its default text. Bracketed tokens such as [name] or
        // [state] are placeholders that callers fill through CMILC.getIM or CMILC.info key/value
        // arguments, as the list view does with listFormat.
        config.get("base", "{gcp}Base");
        config.get("board", "{gcp}Board");
        config.get("icons", "{gcp}Icon");
        config.get("particle", "{gcp}Particle");
        config.get("interaction", "{gcp}Interaction");

        config.get("state", "{gcp}[state]");
        config.get("offset", "{gcs}Offset");
        config.get("scale", "{gcs}Scale");
        config.get("direction", "{gcs}Direction");
        config.get("material", "{gcp}Material: {gcs}[material]");
        config.get("light", "{gcp}Light levels Sky: {gcs}[sky] {gcp}Block: {gcs}[block]");

        config.get("reset", "{gcp}Press {gcs}Q {gcp}to reset");

        config.get("basicDirection", "{gcp}Pitch: {gcs}[x] {gcp}Yaw: {gcs}[y]");
        config.get("fullDirection", "{gcp}Pitch: {gcs}[x] {gcp}Yaw: {gcs}[y] {gcp}Roll: {gcs}[z]");

        config.get("basicScale", "{gcp}Width: {gcs}[x] {gcp}Height: {gcs}[y]");
        config.get("fullScale", "{gcp}Width: {gcs}[x] {gcp}Height: {gcs}[y] {gcp}Depth: {gcs}[z]");

        config.get("basicVector", "{gcp}X: {gcs}[x] {gcp}Y: {gcs}[y]");
        config.get("fullVector", "{gcp}X: {gcs}[x] {gcp}Y: {gcs}[y] {gcp}Z: {gcs}[z]");

        // Shown by the default branch of perform when no usable action applies.
        config.get("howTo", "&cTo create new hologram perform &e/cmi hologram new {gcs}[name]");
        // Used by showHologramInfo as the clickable top line that opens the settings GUI.
        config.get("gui", "{gcs}---- {gcp}<Open settings gui> {gcs}----");
        config.get("guiHover", "{gcp}Open hologram settings GUI");

        config.get("groupRelocate", "&7Relocate entire &f[group] &7group");
        config.get("groupCount", "&7Group contains &f[count] &7holograms");

        config.get("pageInterval", "{gcp}Change page every {gcs}[second] {gcp}seconds");
        config.get("pageIntervalLore", Arrays.asList(
            "{gcp}How often, in seconds, hologram page is changed automatically"));

        config.get("pageIntervalNoPages", "{gcd}This hologram doesn't have any pages yet");

        config.get("reqPermission", "{gcp}Requires permission to see: {gcs}[state]");
        config.get("teleport", "{gcp}Teleport to hologram location");
        config.get("range", "{gcp}Show range: {gcs}[blocks]");
        config.get("rangeLore", Arrays.asList("{gcp}Defines area around hologram to show or hide it"));

        config.get("updateRange", "{gcp}Update range: {gcs}[blocks]");
        config.get("updateRangeLore", Arrays.asList("{gcp}Defines area around hologram to trigger update"));

        config.get("relocate", "{gcp}Relocate");
        config.get("relocateLore", Arrays.asList("{gcp}Relocates hologram to your current location"));

        config.get("holoYaw", "{gcp}Yaw: {gcs}[angle]");
        config.get("los", "{gcp}Consider line of sight: {gcs}[state]");

        config.get("interact", "{gcp}Interactable: {gcs}[state]");
        config.get("particles", "{gcp}Show particles: {gcs}[state]");
        config.get("seeThrough", "{gcp}See through: {gcs}[state]");
        config.get("seeThroughExtra", "{gcp}Text might not be visible while Board is enabled");
        config.get("commands", "{gcp}Commands:");
        config.get("hoverParticles", "{gcp}Show hover particles: {gcs}[state]");
        config.get("particleCount", "{gcp}Particles: {gcs}[count]");
        config.get("particleType", "{gcp}Particle type: {gcs}[type]");
        config.get("particleSpacing", "{gcp}Particle spacing: {gcs}[amount]");

        config.get("basePrefix", "{gcp}Base prefix: &r[prefix]X");
        config.get("hoverPrefix", "{gcp}Hover prefix: &r[prefix]X");

        config.get("locationRange", "{gcp}Modify location and range");
        config.get("interactions", "{gcp}Modify interactions");
        config.get("animations", "{gcp}Modify animations");

        config.get("displayMethod", "{gcp}Type: {gcs}[state]");
        config.get("enabled", "{gcp}Activated: {gcs}[state]");
        config.get("followType", "{gcp}Follow type: {gcs}[type]");
        config.get("doubleSided", "{gcp}Double sided: {gcs}[state]");
        config.get("autoRotate", "{gcp}Auto rotate: {gcs}[angle]");
        config.get("alignment", "{gcp}Text alignment: {gcs}[type]");
        config.get("shadow", "{gcp}Text shadow: {gcs}[state]");
        config.get("textAlpha", "{gcp}Text transparency: {gcs}[alpha]");
        config.get("textWidth", "{gcp}Text auto wrap width: {gcs}[width]");
        config.get("order", "{gcp}Downwards placement: {gcs}[state]");

        config.get("animationFadeIn", "{gcp}Fade In: {gcs}[value]");
        config.get("animationFadeOut", "{gcp}Fade Out: {gcs}[value]");

        config.get("bgColor", "{gcp}Background color: {gcs}[color]");
        config.get("bgAlpha", "{gcp}Background transparency: {gcs}[alpha]");

        config.get("textFiller", "{gcp}Text filler: {gcs}[width]");
        config.get("filler", " ");
        config.get("textFillerExplanation", "{gcp}Add %filler% to auto fill text");

        config.get("interval", "{gcp}Update every {gcs}[second] {gcp}seconds");
        config.get("intervalLore", Arrays.asList(
            "{gcp}How often, in seconds, information on the hologram is updated",
            "{gcp}If text is not changing, set it to 0"));

        config.get("embeddedAutoButton", "{gcp}Enabled pagination buttons: [state]");

        config.get("autoPage", "<T><<<<  </T><C>[prevPage]</C><T>  >>>></T><C>[nextPage]</C>");

        config.get("moveX", "{gcp}X: {gcs}[x]");
        config.get("moveY", "{gcp}Y: {gcs}[y]");
        config.get("moveZ", "{gcp}Z: {gcs}[z]");

        // The list view fills [name] with the hologram name and [extra] with a colour-stripped
        // preview of its first line.
        config.get("listFormat", "{gcp}[name]{gcp}: &r[extra]");
    }

    @Override
    @CAnnotation(info = "Manage holograms", multiTab = {
        "new,reload",
        "addline,deleteline,editline,info,update,gui [holograms]",
        "aimlines,aimgui,lastlines,lastgui"}, regVar = -66, consoleVar = -66, modules = "holograms", others = false, indevelopment = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        // Servers below 1.8 get a plain red message and the command stops before any hologram
        // access.
        if (Version.isCurrentLower(Version.v1_8_R1)) {
            sender.sendMessage(ChatColor.RED + "Only for 1.8+ servers");
            return false;
        }

        Player player = null;

        if (sender instanceof Player) {
            player = (Player) sender;
        }

        Action action = null;
        int page = -1;
        String name = null;
        boolean confirmed = false;

        // Classifies each argument in order. The first word matching an Action becomes the action,
        // and later action-like words are treated as ordinary text. "-confirmed" and "-p:<n>" are
        // only recognised while no page has been parsed yet. Example: "addline myHolo Hello world"
        // gives action=addline and name=myHolo, and the remaining words are ignored here because
        // name is already set.
        for (String arg : args) {
            if (action == null) {
                action = Action.getByName(arg);
                if (action != null) {
                    continue;
                }
            }

            if (page <= -1 && arg.startsWith("-confirmed")) {
                confirmed = true;
                continue;
            }

            if (page <= -1 && arg.startsWith("-p:")) {
                try {
                    // A non-numeric page such as "-p:x" throws, skips the continue and falls
                    // through, so it can become the name if none is set yet.
                    page = Integer.parseInt(arg.substring("-p:".length()));
                    continue;
                } catch (Exception e) {
                }
            }

            if (name == null) {
                name = arg;
            }
        }

        CMIHologram holo = plugin.getHologramManager().getByName(name);

        // When the name matches an existing hologram, a missing action defaults to info. Only gui
        // and delete finish inside this switch; info and every other action fall through to the
        // second switch, which looks the hologram up again.
        if (holo != null) {
            if (action == null) {
                action = Action.info;
            }
            switch (action) {
            case info:
                break;
            case gui:
                if (player == null) {
                    return false;
                }
                HologramGUIEditor.openGui(player, holo);
                return true;
            case delete:
                // Deletion takes two steps. The first call sends a clickable message that reruns
                // the same command with "-confirmed" appended, and only that second run removes
                // the hologram.
                if (!confirmed) {
                    RawMessage rm = new RawMessage();
                    rm.addText(LC.info_ClickToConfirmDelete.getLocale("[name]", holo.getName()));
                    rm.addHover(LC.info_Click.getLocale());
                    rm.addCommand(CommandsHandler.getLabel() + " " + hologram.class.getSimpleName() + " delete " + holo.getName() + " -confirmed");
                    rm.show(sender);
                    return null;
                }
                plugin.getHologramManager().remove(holo);
                // Reruns the bare command; with no arguments the action falls back to list, so the
                // user sees the updated list.
                plugin.performCommand(sender, CommandsHandler.getLabel() + " " + hologram.class.getSimpleName());
                return true;
            default:
                break;
            }
        }

        // Reload is handled whether or not a hologram name matched.
        if (action != null && action == Action.reload) {
            plugin.getHologramManager().reload();
            return true;
        }

        if (action == null) {
            action = Action.list;
        }

        switch (action) {
        case addline:
            if (name == null) {
                LC.info_wrongName.sendMessage(sender);
                return null;
            }

            StringBuilder newLine = new StringBuilder();

            // The line text is taken by position from the third argument onward, so this expects
            // the action and the name as the first two arguments. Example: "addline myHolo Hello
            // world" appends "Hello world".
            for (int i = 2; i < args.length; ++i) {
                if (!newLine.toString().isEmpty()) {
                    newLine.append(" ");
                }
                newLine.append(args[i]);
            }

            holo = plugin.getHologramManager().getByName(name);

            // A hologram whose world is null is rejected the same way as an unknown name.
            if (holo == null || holo.getWorld() == null) {
                LC.info_wrongName.sendMessage(sender);
                return null;
            }

            holo.getPages().addLine(newLine.toString());

            plugin.getHologramManager().save();

            showHologramInfo(sender, holo, 1);

            return true;
        case deleteLine:
            if (name == null) {
                LC.info_wrongName.sendMessage(sender);
                return null;
            }

            Integer deleteId = null;
            try {
                // A missing third argument throws an index exception, which this catch also
                // reports as a non-integer.
                deleteId = Integer.parseInt(args[2]);
            } catch (Throwable e) {
                LC.info_UseInteger.sendMessage(sender);
                return null;
            }

            holo = plugin.getHologramManager().getByName(name);

            if (holo == null || holo.getWorld() == null) {
                LC.info_wrongName.sendMessage(sender);
                return null;
            }

            try {
                // The index is passed unchanged, without the one-based conversion that editline
                // applies; any failure from removeLine is reported as an integer error.
                holo.getPages().removeLine(deleteId);
            } catch (Throwable e) {
                LC.info_UseInteger.sendMessage(sender);
                return null;
            }

            holo.requestUpdate(CMIHologramUpdateType.Text);

            plugin.getHologramManager().save();

            showHologramInfo(sender, holo, 1);

            return true;

        case createnew:
            if (name == null) {
                LC.info_wrongName.sendMessage(sender);
                return null;
            }

            if (player == null) {
                return false;
            }

            // The eye location is cloned so the hologram does not share the player's Location
            // object. The hologram is then marked for saving before it is added and written.
            holo = new CMIHologram(name, player.getEyeLocation().clone());

            holo.getSettings().setSaveToFile(true);

            plugin.getHologramManager().add(holo);

            plugin.getHologramManager().save();

            showHologramInfo(sender, holo, 1);
            return true;
        case update:
            if (name == null) {
                LC.info_wrongName.sendMessage(sender);
                return null;
            }

            holo = plugin.getHologramManager().getByName(name);

            if (holo == null || holo.getWorld() == null) {
                LC.info_wrongName.sendMessage(sender);
                return null;
            }

            // Permission visibility is rechecked before the full refresh; this action changes no
            // data and so does not save.
            holo.recheckPermissionAccess();
            holo.requestFullUpdate();

            return true;

        case editline:
            if (name == null) {
                LC.info_wrongName.sendMessage(sender);
                return null;
            }

            Integer lineId = null;
            try {
                lineId = Integer.parseInt(args[2]);
            } catch (Throwable e) {
                LC.info_UseInteger.sendMessage(sender);
                return null;
            }

            // Line numbers are given starting from 1
            lineId = lineId - 1;

            // Inputs of 0 or below are clamped to the first line. Example: "editline myHolo 3 New
            // text" sets index 2, and "editline myHolo 0 x" sets index 0.
            if (lineId < 0) {
                lineId = 0;
            }

            holo = plugin.getHologramManager().getByName(name);
            if (holo == null || holo.getWorld() == null) {
                LC.info_wrongName.sendMessage(sender);
                return null;
            }

            StringBuilder particalLine = new StringBuilder();

            // The replacement text starts at the fourth argument, after the action, the name and
            // the line number.
            for (int i = 3; i < args.length; ++i) {
                if (!particalLine.toString().isEmpty()) {
                    particalLine.append(" ");
                }
                particalLine.append(args[i]);
            }

            holo.getPages().setLine(lineId, particalLine.toString());

            holo.requestFullUpdate();

            plugin.getHologramManager().save();

            showHologramInfo(sender, holo, 1);

            return true;

        case info:
            // The name is the leftover argument found above, as in "/cmi hologram myHolo" or
            // "info myHolo".
            holo = CMI.getInstance().getHologramManager().getByName(name);
            // An unknown or missing name ends info silently with false.
            if (holo == null) {
                return false;
            }
            // page stays -1 when no "-p:" flag was given, and the value is passed to the pager as
            // it is.
            showHologramInfo(sender, holo, page);
            return true;

        case list:

            // The console has no position, so holograms are sorted by distance from the origin of
            // the first loaded world.
            Location loc = new Location(Bukkit.getWorlds().get(0), 0, 0, 0);
            if (player != null) {
                loc = player.getLocation();
            }
            List<CMIHologram> holograms = plugin.getHologramManager().getHologramsSortedByDistance(loc);

            // Without a valid page flag the list starts at page 1.
            if (page < 1) {
                page = 1;
            }

            // The list shows 10 entries per page, counted over all holograms.
            PageInfo pi = new PageInfo(10, holograms.size(), page);

            LC.info_Spliter.sendMessage(sender);

            ChatMessageObjectEdit<CMIHologram> list = new ChatMessageObjectEdit<CMIHologram>(sender, pi) {

                @Override
                public void newAdd(String name) {
                    // Called by the chat editor when the user adds an entry; it creates a hologram
                    // with the given name by running the "new" subcommand.
                    plugin.performCommand(sender, hologram.class, "new " + name);
                }
            };

            // Every hologram is visited, but only those the pager accepts for the current page are
            // printed.
            for (int i = 0; i < holograms.size(); i++) {
                if (!pi.isEntryOk()) {
                    continue;
                }

                CMIHologram one = holograms.get(i);

                String text = "";

                // The preview is the first non-null line, or an empty string when the hologram has
                // none.
                for (String ln : one.getPages().getLines()) {
                    if (ln != null) {
                        text = ln;
                        break;
                    }
                }

                // Truncation happens before colour codes are stripped, so the codes count toward
                // the 32 characters. A 40-character line becomes its first 32 characters plus
                // "..".
                if (text.length() > 32) {
                    text = text.substring(0, 32) + "..";
                }

                text = CMIChatColor.stripColor(text);

                // Delete removes the hologram and redraws the list through the bare command;
                // clicking the entry opens its line view at page 1.
                ChatEditorObject co = new ChatEditorObject(CMILC.getIM(this, "listFormat", "[name]", one.getName(), "[extra]", text)) {

                    @Override
                    public void onDelete() {
                        plugin.getHologramManager().remove(one);

                        plugin.performCommand(sender, CommandsHandler.getLabel() + " " + hologram.class.getSimpleName());
                    }

                    @Override
                    public void onClick() {
                        showHologramInfo(sender, one, 1);
                    }
                };

                co.setHover(LC.modify_editSymbolHover.getLocale("[text]", one.getName()));

                list.addline(co);
            }

            list.print();

            // Page buttons rerun "<label> hologram list -p:<n>", which the argument loop parses
            // back into the page number.
            pi.autoPagination(sender, CommandsHandler.getLabel() + " " + hologram.class.getSimpleName() + " list", "-p:");

            pi = new PageInfo(10, holograms.size(), page);

            return true;

        case editCommands:
            // The parsed name is taken as the hologram name. An unknown name makes startEditingCommands
            // return false without showing anything.
            startEditingCommands(sender, plugin.getHologramManager().getByName(name));
            return true;
        case aimlines:
            if (player == null) {
                return false;
            }

            UUID pid = player.getUniqueId();
            // getLookingAt returns a future. If no hologram is found, nothing is shown and the
            // stored entry is kept.
            plugin.getHologramManager().getLookingAt(pid).thenAccept(h -> {
                if (h != null) {
                    showHologramInfo(sender, h, 1);
                    lastHolograms.put(pid, h);
                }
            });

            return true;
        case aimgui:
            if (player == null) {
                return false;
            }

            UUID uid = player.getUniqueId();
            plugin.getHologramManager().getLookingAt(uid).thenAccept(ho -> {
                if (ho != null) {
                    // The GUI is opened from a scheduled task instead of directly in the future's
                    // callback, whose thread is not fixed.
                    CMIScheduler.runTask(plugin, () -> HologramGUIEditor.openGui((Player)sender, ho));
                    lastHolograms.put(uid, ho);
                }
            });

            return true;
        case lastlines:
            if (player == null) {
                return false;
            }

            // Works only after an aimlines or aimgui lookup by the same player has stored a
            // hologram.
            holo = lastHolograms.get(player.getUniqueId());
            if (holo == null) {
                return false;
            }

            return showHologramInfo(sender, holo, 1);
        case lastgui:
            if (player == null) {
                return false;
            }
            holo = lastHolograms.get(player.getUniqueId());

            if (holo == null) {
                return false;
            }
            HologramGUIEditor.openGui(player, holo);
            return true;
        // Reached by moveup, movedown, and by gui or delete when no hologram matched the name; it
        // shows the howTo hint.
        default:
            CMILC.info(this, sender, "howTo");
            return null;
        }

    }

    /**
     * Subcommands recognised by perform; getByName matches constant names without regard to case.
     */
    private enum Action {
        update, editline, moveup, movedown, createnew, addline, info, deleteLine, gui, list, delete, reload, editCommands,
        aimlines, aimgui, lastlines, lastgui;

        public static Action getByName(String name) {

            // "new" is a Java keyword and cannot be an enum constant, so it is mapped to createnew
            // by hand. Any word that matches no constant returns null, and the argument loop then
            // treats it as a flag or a name.
            if (name.equalsIgnoreCase("new")) {
                return createnew;
            }

            for (Action one : Action.values()) {
                if (one.name().equalsIgnoreCase(name)) {
                    return one;
                }
            }
            return null;
        }
    }

    /**
     * Opens a chat editor on the hologram's interaction command list. Each edit saves every
     * hologram through the manager. A null hologram returns false and sends nothing.
     */
    public static boolean startEditingCommands(final CommandSender sender, final CMIHologram hologram) {

        if (hologram == null) {
            return false;
        }

        RawMessage infoRm = new RawMessage();

        infoRm.addText(LC.info_Spliter.getLocale());

        ChatMessageListEdit hologramLineEdit = new ChatMessageListEdit(sender, hologram.getInteractionSettings().getCommands(), ChatMessageListEdit.ChatEditType.String) {

            @Override
            public void onUpdate() {
                CMI.getInstance().getHologramManager().save();
            }
        };

        hologramLineEdit.setTopLine(infoRm);
        hologramLineEdit.print();

        return true;
    }

    /**
     * Prints a hologram's lines as an editable, paged chat list with a GUI link on top, and
     * returns false only for a null hologram. Any edit updates the lines, refreshes the display
     * and saves.
     */
    public static boolean showHologramInfo(final CommandSender sender, final CMIHologram holo, int page) {

        if (holo == null) {
            return false;
        }

        RawMessage rm = new RawMessage();

        rm.addText(CMILC.getIM(hologram.class, "gui"));
        rm.addHover(CMILC.getIM(hologram.class, "guiHover"));
        rm.addCommand(CommandsHandler.getLabel() + " " + hologram.class.getSimpleName() + " gui " + holo.getName());

        // Ten lines per page. Overriding pageChange lets the page buttons redraw this view
        // directly with the new page number.
        final PageInfo pi = new PageInfo(10, holo.getPages().getLines().size(), page) {

            // Command for page cycle button
            @Override
            public Boolean pageChange(int newPage) {
                showHologramInfo(sender, holo, newPage);
                return true;
            }
        };

        pi.setPageChangeCommand("");

        ChatMessageListEdit hologramLineEdit = new ChatMessageListEdit(sender, holo.getPages().getLines(), ChatMessageListEdit.ChatEditType.String) {

            @Override
            public void onUpdate() {
                // After each edit the lines are rechecked and text, billboard, icon and location
                // updates are requested before saving. The pager total is then reset so the page
                // count follows lines that were added or removed.
                holo.getPages().recheckLines();
                holo.requestUpdate(CMIHologramUpdateType.Text, CMIHologramUpdateType.Billboard, CMIHologramUpdateType.Icon,
                    CMIHologramUpdateType.ShowIcon, CMIHologramUpdateType.Location);
                CMI.getInstance().getHologramManager().save();

                pi.setTotalEntries(holo.getPages().getLines().size());
            }
        };
        hologramLineEdit.setPageInfo(pi);
        hologramLineEdit.setFlatenLines(true);
        // Long lines are shortened to 40 characters in the chat view, and flattened lines keep
        // each entry on one chat row.
        hologramLineEdit.setShortenLines(40);
        hologramLineEdit.setTopLine(rm);

        hologramLineEdit.print();

        return true;
    }
}
