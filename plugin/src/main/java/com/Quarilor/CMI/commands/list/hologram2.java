/*
 * Implements a chat command for managing holograms: listing them, creating them, editing their
 * lines and commands, deleting them and opening their settings GUI. Each call to perform first
 * makes sure the listener, hologram loading and command visibility are set up once, then parses
 * the arguments into an action, a hologram name, a page and a confirmation flag. It routes to a
 * handler for that action. Most edits go through the hologram manager, ask the hologram to refresh
 * and then save. showHologramInfo and startEditingCommands build clickable chat editors that are
 * reused by the list view, by the aim action and by the handlers that change lines.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Holograms_v2.CMIHologramBase_v2;
import com.Quarilor.CMI.Modules.Holograms_v2.CMIHologramDisplay;
import com.Quarilor.CMI.Modules.Holograms_v2.CMIHologramUpdateType;
import com.Quarilor.CMI.Modules.Holograms_v2.HologramGUIEditor_v2;
import com.Quarilor.CMI.Modules.Holograms_v2.HologramListener_v2;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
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
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class hologram2 implements Cmd {

    /**
     * Registers default texts under this command's locale keys, each with a fallback value; later
     * lookups such as the list format, the GUI link and the how-to line read these same keys.
     */
    @Override
    public void getExtra(ConfigReader config) {
        config.get("howTo", "{gcp}To create new hologram perform {gcs}/cmi hologram2 new {gcs}[name]");
        config.get("gui", "{gcs}---- {gcp}<Open settings gui> {gcs}----");
        config.get("guiHover", "{gcp}Open hologram settings GUI");

        config.get("pageInterval", "{gcp}Change page every {gcs}[second] {gcp}seconds");
        config.get("pageIntervalLore", Arrays.asList("{gcp}How often, in seconds, hologram page is changed automatically"));
        config.get("pageIntervalNoPages", "{gcd}This hologram doesn't have any pages yet");

        config.get("reqPermission", "{gcp}Requires permission to see: {gcs}[state]");
        config.get("teleport", "{gcp}Teleport to hologram location");
        config.get("material", "{gcp}Current material: {gcs}[material]");
        config.get("range", "{gcp}Show range: {gcs}[blocks]");
        config.get("rangeLore", Arrays.asList("{gcp}Defines area around hologram to show or hide it"));

        config.get("updateRange", "{gcp}Update range: {gcs}[blocks]");
        config.get("updateRangeLore", Arrays.asList("{gcp}Defines area around hologram to trigger update"));

        config.get("relocate", "{gcp}Relocate");
        config.get("relocateLore", Arrays.asList("{gcp}Relocates hologram to your current location"));
        config.get("holoYaw", "{gcp}Yaw: {gcs}[angle]");
        config.get("hoverParticles", "{gcp}Show hover particles: {gcs}[state]");
        config.get("particleCount", "{gcp}Particles: {gcs}[count]");
        config.get("particleType", "{gcp}Particle type: {gcs}[type]");
        config.get("particleSpacing", "{gcp}Particle spacing: {gcs}[amount]");
        config.get("particleHeight", "{gcp}Particle extra height: {gcs}[amount]");
        config.get("particleWidth", "{gcp}Particle extra width: {gcs}[amount]");
        config.get("particleOffsetX", "{gcp}Particle offset X: {gcs}[amount]");
        config.get("particleOffsetY", "{gcp}Particle offset Y: {gcs}[amount]");
        config.get("locationRange", "{gcp}Modify location and range");
        config.get("interactions", "{gcp}Modify interactions");
        config.get("interact", "{gcp}Interactable: {gcs}[state]");
        config.get("newMethod", "{gcp}Use new method: {gcs}[state]");
        config.get("commands", "{gcp}Commands:");
        config.get("particles", "{gcp}Show particles: {gcs}[state]");
        config.get("embeddedAutoButton", "{gcp}Enabled pagination buttons: {gcs}[state]");
        config.get("autoButton", "{gcp}Automatically generate pagination buttons");
        config.get("autoButtonLore", Arrays.asList("{gcp}Current hologram doesnt have any pages created", "{gcp}Use {gcs}!nextpage! {gcp}as a new line to make next page"));
        config.get("autoButtonForward", "{gcu}This hologram already has forwards button created");
        config.get("autoButtonBackward", "{gcu}This hologram already has backwards button created");
        config.get("icon", "{gcp}Spacing for icons {gcs}[space]");
        config.get("iconLore", Arrays.asList("{gcp}Defines distance between objects"));
        config.get("los", "{gcp}Consider line of sight: {gcs}[state]");
        config.get("losLore", Arrays.asList("{gcp}Check interval: {gcs}[interval] {gcp}seconds"));

        config.get("enabled", "{gcp}Activated: {gcs}[state]");
        config.get("followType", "{gcp}Follow type: {gcs}[type]");
        config.get("doubleSided", "{gcp}Double sided: {gcs}[state]");
        config.get("alignment", "{gcp}Text alignment: {gcs}[type]");
        config.get("shadow", "{gcp}Text shadow: {gcs}[state]");
        config.get("textAlpha", "{gcp}Text transparency: {gcs}[alpha]");
        config.get("textWidth", "{gcp}Text width: {gcs}[width]");
        config.get("order", "{gcp}Downwards placement: {gcs}[state]");
        config.get("board", "{gcp}Board enabled: {gcs}[state]");
        config.get("lightLevels", "{gcp}Light levels");
        config.get("levels", "{gcp}Sky: {gcs}[sky]\n{gcp}Block: {gcs}[block]");

        config.get("bgColor", "{gcp}Background color: {gcs}[color]");
        config.get("bgAlpha", "{gcp}Background transparency: {gcs}[alpha]");
        config.get("textFiller", "{gcp}Text filler: {gcs}[width]");
        config.get("textFillerExplanation", "{gcp}Add %filler% to auto fill text");

        config.get("interval", "{gcp}Update every {gcs}[second] {gcp}seconds");
        config.get("intervalLore", Arrays.asList("{gcp}How often, in seconds, information on the hologram is updated", "{gcp}If text is not changing, set it to 0"));

        config.get("scale", "{gcp}Scale");
        config.get("offset", "{gcp}Center Offset");
        config.get("iconFullScale", "{gcp}Icon scale");
        config.get("iconDirection", "{gcp}Icon direction");
        config.get("iconOffset", "{gcp}Icon offset");
        config.get("reset", "{gcp}Press {gcs}Q {gcp}to reset");
        config.get("directionBasic", "{gcp}Pitch: {gcs}[pitch] {gcp}Yaw: {gcs}[yaw]");
        config.get("directionFull", "{gcp}Pitch: {gcs}[pitch] {gcp}Yaw: {gcs}[yaw] {gcp}Roll: {gcs}[roll]");
        config.get("scaleBasic", "{gcp}Width: {gcs}[width] {gcp}Height: {gcs}[height]");
        config.get("scaleFull", "{gcp}Width: {gcs}[width] {gcp}Height: {gcs}[height] {gcp}Depth: {gcs}[depth]");
        config.get("vectorFull", "{gcp}X: {gcs}[x] {gcp}Y: {gcs}[y] {gcp}Z: {gcs}[z]");
        config.get("vectorBasic", "{gcp}X: {gcs}[x] {gcp}Y: {gcs}[y]");
        config.get("moveX", "{gcp}X: {gcs}[x]");
        config.get("moveY", "{gcp}Y: {gcs}[y]");
        config.get("moveZ", "{gcp}Z: {gcs}[z]");
        config.get("listFormat", "{gcp}[name]{gcp}: &r[extra]");
    }

    /**
     * Subcommands this command accepts; the constant names double as the words typed by the user,
     * compared without regard to case.
     */
    private static enum Action {
        update,
        editline,
        moveup,
        movedown,
        createnew,
        addline,
        info,
        deleteLine,

        gui,

        list,
        delete,
        reload,
        editCommands,

        aim,
        aimgui;

        /**
         * Resolves a typed word to an action. The alias "new" maps to createnew. Otherwise the
         * first constant whose name matches ignoring case is returned, so "deleteline" gives
         * deleteLine. Returns null for anything else, which the parser then treats as a possible
         * hologram name.
         */
        public static Action getByName(String name) {
            if (name.equalsIgnoreCase("new"))
                return Action.createnew;
            for (Action one : Action.values()) {
                if (one.name().equalsIgnoreCase(name)) {
                    return one;
                }
            }
            return null;
        }
    }

    /**
     * Guards the one-time setup in registerListeners so that later calls to perform return from it
     * at once.
     */
    public static boolean listernersRegistered = false;

    /**
     * One-time setup run lazily from the first perform call: registers the hologram event
     * listener, loads holograms from storage, makes the command visible and reloads configuration
     * so the change is picked up.
     */
    public static void registerListeners(CMI plugin) {
        if (listernersRegistered)
            return;

        // The flag is set before the work is done, so a failure further down is not retried on the
        // next call.
        listernersRegistered = true;
        plugin.getServer().getPluginManager().registerEvents(new HologramListener_v2(plugin), plugin);
        plugin.getHologramManager_v2().load();

        try {
            // Flip the annotation's hidden flag so the command becomes visible
            InvocationHandler handler = Proxy.getInvocationHandler(hologram2.class.getMethod("perform", CMI.class, CommandSender.class, String[].class).getAnnotation(CAnnotation.class));
            Field f = handler.getClass().getDeclaredField("memberValues");
            f.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Object> memberValues = (Map<String, Object>) f.get(handler);
            memberValues.put("hidden", false);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Reload runs after the hidden flag has been changed.
        plugin.getConfigManager().reload(null);
    }

    @Override
    @CAnnotation(info = "Manage holograms", multiTab = {
            "new,reload",
            "addline,deleteline,editline,info,update,gui [holograms]"
    },
            regVar = -66,
            consoleVar = -66,
            modules = "holograms",
            others = false,
            hidden = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        // Setup has to happen before any hologram lookup, because it is what loads holograms into
        // the manager.
        registerListeners(plugin);

        if (Version.isCurrentLower(Version.v1_8_R1)) {
            sender.sendMessage(ChatColor.RED + "Only for 1.8+ servers");
            return false;
        }

        // Stays null for the console; actions that need a location or a GUI check this and return
        // false.
        Player player = null;

        if (sender instanceof Player) {
            player = (Player) sender;
        }

        Action actionType = null;
        // The value -1 means no page was given. It also enables the flag checks below, which apply
        // only while no page has been parsed.
        int page = -1;

        boolean confirm = false;
        String holoName = null;
        // The first word that names an action is taken as the action, "-confirmed" sets the flag
        // and "-p:N" sets the page. The first remaining word becomes the hologram name and any
        // later words are skipped. For "delete Foo -confirmed" this gives action delete, name Foo
        // and confirm true. For "info list", "list" becomes the name because the action is already
        // set.
        for (String value : args) {
            if (actionType == null) {
                Action act = Action.getByName(value);
                if (act != null) {
                    actionType = act;
                    continue;
                }
            }
            if (page <= -1 && value.startsWith("-confirmed")) {
                confirm = true;
                continue;
            }

            if (page <= -1 && value.startsWith("-p:")) {
                // A value such as "-p:abc" does not parse; it then falls through and may be taken
                // as the hologram name.
                try {
                    page = Integer.parseInt(value.substring("-p:".length()));
                    continue;
                } catch (Exception e) {
                }
            }
            if (holoName == null) {
                holoName = value;
                continue;
            }
        }

        CMIHologramBase_v2 holo = plugin.getHologramManager_v2().getByName(holoName);

        // gui and delete are handled here only when the named hologram exists. For a missing
        // hologram those actions reach the default case of the second switch, which shows the
        // how-to text.
        if (holo != null) {
            if (actionType == null) {
                actionType = Action.info;
            }
            switch (actionType) {
            case gui:
                if (player == null)
                    return false;
                HologramGUIEditor_v2.openGui(player, holo);
                return true;
            case delete:
                // Without confirmation, sends a clickable message that reruns this same delete
                // with "-confirmed" appended, so removal needs a second, deliberate click.
                if (!confirm) {
                    RawMessage rm = new RawMessage();
                    rm.addText(LC.info_ClickToConfirmDelete.getLocale(new String[] { "[name]", holo.getName() })).addHover(LC.info_Click.getLocale())
                        .addCommand(CommandsHandler.getLabel() + " " + hologram2.class.getSimpleName() + " delete " + holo.getName() + " -confirmed");
                    rm.show(sender);
                    return null;
                }

                plugin.getHologramManager_v2().removeHolo(holo);
                // Reruns the bare command, which falls through to the list action and shows the
                // updated listing.
                plugin.performCommand(sender, CommandsHandler.getLabel() + " " + hologram2.class.getSimpleName());
                return true;
            default:
                break;
            }
        }

        // Reload works with or without a name and ends here.
        if (actionType != null && actionType == Action.reload) {
            plugin.getHologramManager_v2().reload();
            return true;
        }

        // With no action word the default is to list holograms; a name alone has already been
        // turned into info above when that hologram exists.
        if (actionType == null)
            actionType = Action.list;

        switch (actionType) {
        case update:
            if (holoName == null) {
                LC.info_wrongName.sendMessage(sender);
                return null;
            }
            holo = plugin.getHologramManager_v2().getByName(holoName);
            if (holo == null || holo.getWorld() == null) {
                LC.info_wrongName.sendMessage(sender);
                return null;
            }
            // Only rechecks which viewers may see the hologram; nothing is saved.
            holo.recheckPermissionAccess();

            return true;
        case editline:
            if (holoName == null) {
                LC.info_wrongName.sendMessage(sender);
                return null;
            }
            Integer lineNum = null;
            try {
                // The line number is read by position, not from the parsed values, so the expected
                // form is "editline <name> <number> <text...>".
                lineNum = Integer.parseInt(args[2]);
            } catch (Throwable e) {
                LC.info_UseInteger.sendMessage(sender);
                return null;
            }
            // The user counts from 1 and the hologram counts from 0, and anything below 1 is
            // clamped to the first line: 3 becomes index 2, while 0 or -5 become index 0.
            lineNum = lineNum - 1;
            if (lineNum < 0)
                lineNum = 0;
            holo = plugin.getHologramManager_v2().getByName(holoName);
            if (holo == null || holo.getWorld() == null) {
                LC.info_wrongName.sendMessage(sender);
                return null;
            }

            StringBuilder sb = new StringBuilder();

            // The text is rebuilt from the fourth argument onward, with single spaces between
            // words.
            for (int i = 3; i < args.length; i++) {
                if (!sb.toString().isEmpty()) {
                    sb.append(" ");
                }
                sb.append(args[i]);
            }

            // Any failure from setLine is reported as a bad number.
            try {
                holo.setLine(lineNum, sb.toString());
            } catch (Throwable e) {
                LC.info_UseInteger.sendMessage(sender);
                return null;
            }

            // Request the text refresh first and then save, so the stored lines match what is
            // being shown.
            holo.requestUpdate(CMIHologramUpdateType.Text);
            plugin.getHologramManager_v2().save();

            showHologramInfo(sender, holo, 1);
            return true;
        case addline:
            if (holoName == null) {
                LC.info_wrongName.sendMessage(sender);
                return null;
            }
            StringBuilder sbb = new StringBuilder();
            // The new line's text is everything after the hologram name, starting at the third
            // argument.
            for (int i = 2; i < args.length; i++) {
                if (!sbb.toString().isEmpty()) {
                    sbb.append(" ");
                }
                sbb.append(args[i]);
            }

            holo = plugin.getHologramManager_v2().getByName(holoName);
            if (holo == null || holo.getWorld() == null) {
                LC.info_wrongName.sendMessage(sender);
                return null;
            }

            holo.addLine(sbb.toString());
            holo.requestUpdate(CMIHologramUpdateType.Text);
            plugin.getHologramManager_v2().save();

            showHologramInfo(sender, holo, 1);

            return true;
        case createnew:
            if (holoName == null) {
                LC.info_wrongName.sendMessage(sender);
                return null;
            }

            if (player == null)
                return false;

            // Servers at 1.20_R1 or newer get the display-based hologram and older servers get the
            // base type; both are placed at a copy of the player's eye location, so later player
            // movement does not move them.
            if (Version.isCurrentEqualOrHigher(Version.v1_20_R1)) {
                holo = new CMIHologramDisplay(holoName, player.getEyeLocation().clone());
            } else {
                holo = new CMIHologramBase_v2(holoName, player.getEyeLocation().clone());
            }
            // The save flag is set before the hologram is added and saved, so the save that
            // follows includes it.
            holo.getSettings().setSaveToFile(true);

            plugin.getHologramManager_v2().addHologram(holo);
            plugin.getHologramManager_v2().save();
            showHologramInfo(sender, holo, 1);
            return true;
        case info:
            // Uses the hologram name found by the argument parser above.
            holo = CMI.getInstance().getHologramManager_v2().getByName(holoName);
            // An unknown or missing name returns false without a message.
            if (holo == null)
                return false;
            showHologramInfo(sender, holo, page);
            return true;
        case deleteLine:
            if (holoName == null) {
                LC.info_wrongName.sendMessage(sender);
                return null;
            }
            Integer lineDelNum = null;
            try {
                // Here the number is passed to removeLine exactly as typed, without the minus-one
                // shift that editline applies.
                lineDelNum = Integer.parseInt(args[2]);
            } catch (Throwable e) {
                LC.info_UseInteger.sendMessage(sender);
                return null;
            }

            holo = plugin.getHologramManager_v2().getByName(holoName);
            if (holo == null || holo.getWorld() == null) {
                LC.info_wrongName.sendMessage(sender);
                return null;
            }

            try {
                holo.removeLine(lineDelNum);
            } catch (Throwable e) {
                LC.info_UseInteger.sendMessage(sender);
                return null;
            }

            holo.requestUpdate(CMIHologramUpdateType.Text);
            plugin.getHologramManager_v2().save();
            showHologramInfo(sender, holo, 1);

            return true;

        case editCommands:
            // Uses the parsed hologram name. A null hologram makes startEditingCommands return false
            // with no message.
            if (holoName == null) {
                LC.info_wrongName.sendMessage(sender);
                return null;
            }
            CMIHologramBase_v2 cs = plugin.getHologramManager_v2().getByName(holoName);
            startEditingCommands(sender, cs);
            return true;
        // The lookup of the aimed-at hologram finishes as a future; the info is sent from the
        // callback, and nothing is sent when no hologram is being aimed at.
        case aim:
            if (player == null)
                return false;

            UUID uuid = player.getUniqueId();

            plugin.getHologramManager_v2().getLookingAtHologram(uuid).thenAccept((h) -> {
                if (h != null) {
                    showHologramInfo(sender, h, 1);
                }
            });

            return true;
        // As with aim, but opening the GUI is handed to a scheduled task instead of being done
        // inside the future's callback.
        case aimgui:
            if (player == null)
                return false;

            UUID uuidd = player.getUniqueId();

            plugin.getHologramManager_v2().getLookingAtHologram(uuidd).thenAccept((h) -> {
                if (h != null) {
                    CMIScheduler.runTask(plugin, () -> {
                        HologramGUIEditor_v2.openGui((Player) sender, h);
                    });
                }
            });

            return true;
        case list:
            // The console has no location, so it sorts holograms by distance from the origin of
            // the first loaded world.
            Location loc = new Location(Bukkit.getWorlds().get(0), 0, 0, 0);
            if (player != null) {
                loc = player.getLocation();
            }
            List<CMIHologramBase_v2> holos = plugin.getHologramManager_v2().getHologramsByDistance(loc);

            // Both "no page given" (-1) and zero become the first page.
            if (page < 1)
                page = 1;

            // Ten holograms per page, counted over the whole distance-sorted list.
            PageInfo pis = new PageInfo(10, holos.size(), page);

            LC.info_Spliter.sendMessage(sender);

            // The chat editor's add action runs this command's "new" subcommand with the name that
            // was entered.
            ChatMessageObjectEdit<CMIHologramBase_v2> editor = new ChatMessageObjectEdit<CMIHologramBase_v2>(sender, pis) {

                @Override
                public void newAdd(String newName) {
                    plugin.performCommand(sender, hologram2.class, "new " + newName);
                }

            };

            for (int i = 0; i < holos.size(); i++) {
                // The page object decides which indices fall on the current page; entries outside
                // it are skipped but still pass through this loop.
                if (!pis.isEntryOk())
                    continue;
                CMIHologramBase_v2 one = holos.get(i);
                String displayName = "";
                // The label is the hologram's first non-null line, or empty when it has none.
                for (String oneName : one.getLines()) {
                    if (oneName == null)
                        continue;
                    displayName = oneName;
                    break;
                }
                // Long labels are cut to 32 characters plus "..": a 40-character line shows as its
                // first 32 characters followed by "..". Color codes are removed after the cut.
                if (displayName.length() > 32)
                    displayName = displayName.substring(0, 32) + "..";

                String anssi = CMIChatColor.stripColor(displayName);

                ChatEditorObject editObject = new ChatEditorObject(CMILC.getIM(this, "listFormat", "[name]", one.getName(), "[extra]", anssi)) {
                    @Override
                    public void onDelete() {
                        // Deleting from the list removes the hologram at once, with no
                        // confirmation step, then reruns the bare command to reprint the list.
                        plugin.getHologramManager_v2().removeHolo(one);
                        plugin.performCommand(sender, CommandsHandler.getLabel() + " " + hologram2.class.getSimpleName());
                    }

                    @Override
                    public void onClick() {
                        hologram2.showHologramInfo(sender, one, 1);
                    }
                };
                editObject.setHover(LC.modify_editSymbolHover.getLocale(new String[] { "[text]", one.getName() }));
                editor.addline(editObject);
            }

            editor.print();

            // Pagination links reuse the "-p:" prefix that the argument parser above recognizes.
            pis.autoPagination(sender, CommandsHandler.getLabel() + " " + hologram2.class.getSimpleName() + " list", "-p:");

            PageInfo pi = new PageInfo(10, holos.size(), page);

            return true;
        default:
            break;
        }

        CMILC.info(this, sender, "howTo");
        return null;
    }

    /**
     * Opens a chat editor over the hologram's command list itself; every change made through the
     * editor triggers a save of all holograms. Returns false only when no hologram is given.
     */
    public static boolean startEditingCommands(CommandSender sender, CMIHologramBase_v2 holo) {
        if (holo == null)
            return false;

        RawMessage rm = new RawMessage();
        rm.addText(LC.info_Spliter.getLocale());

        ChatMessageListEdit<String> editor = new ChatMessageListEdit<String>(sender, holo.getCommands(), ChatMessageListEdit.ChatEditType.String) {
            @Override
            public void onUpdate() {
                CMI.getInstance().getHologramManager_v2().save();
            }
        };
        editor.setTopLine(rm);
        editor.print();
        return true;
    }

    /**
     * Prints a link to the settings GUI followed by an editable, paged view of the hologram's
     * lines, ten per page. Returns false when no hologram is given.
     */
    public static boolean showHologramInfo(CommandSender sender, CMIHologramBase_v2 holo, int page) {
        if (holo == null)
            return false;

        RawMessage rm = new RawMessage();

        rm.addText(CMILC.getIM(hologram2.class, "gui"));
        rm.addHover(CMILC.getIM(hologram2.class, "guiHover"));
        rm.addCommand(CommandsHandler.getLabel() + " " + hologram2.class.getSimpleName() + " gui " + holo.getName());

        // Page changes re-enter this method with the new page number, which rebuilds the whole
        // view instead of changing it in place.
        PageInfo pi = new PageInfo(10, holo.getLines().size(), page) {
            @Override
            public Boolean pageChange(int newpageNumber) {
                showHologramInfo(sender, holo, newpageNumber);
                return true;
            }

        };

        pi.setPageChangeCommand("");

        // The editor works on the hologram's line list itself. Each change rechecks the lines,
        // asks for a refresh of text, billboard, icon, icon visibility and location, and saves. It
        // also resets the total entry count so pagination follows the new line count.
        ChatMessageListEdit<String> editor = new ChatMessageListEdit<String>(sender, holo.getLines(), ChatMessageListEdit.ChatEditType.String) {
            @Override
            public void onUpdate() {
                holo.recheckLines();
                holo.requestUpdate(CMIHologramUpdateType.Text, CMIHologramUpdateType.Billboard, CMIHologramUpdateType.Icon, CMIHologramUpdateType.ShowIcon, CMIHologramUpdateType.Location);
                CMI.getInstance().getHologramManager_v2().save();
                pi.setTotalEntries(holo.getLines().size());
            }
        };
        editor.setPageInfo(pi);
        // Lines are flattened and shortened to 40 characters for display only; the stored lines
        // keep their full text.
        editor.setFlatenLines(true);
        editor.setShortenLines(40);
        editor.setTopLine(rm);
        editor.print();
        return true;
    }

}
