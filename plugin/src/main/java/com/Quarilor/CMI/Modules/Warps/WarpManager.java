/*
 * Keeps the warps in memory by lower case name, reads them from the saves file, and writes the
 * whole set back after each change. load reads the settings first and then replaces the map.
 * addWarp with save, remove and every editor click call save, which rebuilds the file from the
 * map. getWarps filters by hidden, group, owner and permission, and place gives each warp a
 * position; the paged list and the window both use place, so their pages agree. The editor changes
 * the CmiWarp objects directly, saves, and reopens itself to show the new state.
 */
package com.Quarilor.CMI.Modules.Warps;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm;
import com.Quarilor.CMI.commands.list.editwarp;
import com.Quarilor.CMI.commands.list.warp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.Quarilor.CMILib.Chat.ChatMessageEdit;
import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager.GUIClickType;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The warps, kept in Saves/Warps.yml by name, and their settings from Settings/Warps.yml (written
 * with its defaults when missing). Names are looked up ignoring case.
 */
public class WarpManager {

    /** Warps on one page of the warps window; the last row holds the page buttons. */
    private static final int perPage = 45;

    private final CMI plugin;
    /** Warps by lower case name. */
    private final Map<String, CmiWarp> warps = new LinkedHashMap<>();

    /**
     * These defaults hold until load runs loadConfig, which reads the same defaults through the
     * config reader.
     */
    private boolean warpGUI = false;
    private boolean warpShowCreator = true;
    private int minLenght = 1;
    private int maxLenght = 32;
    /**
     * getMaxWarps falls back to this when the player has no setwarp.max permission.
     */
    private int defaultMaxWarps = 5;

    public WarpManager(CMI plugin) {
        this.plugin = plugin;
    }

    private File getFile() {
        return new File(plugin.getDataFolder(), "Saves" + File.separator + "Warps.yml");
    }

    /**
     * MinNameLength and MaxNameLength share one comment, which is added before the first of them;
     * save at the end writes the file back.
     */
    private void loadConfig() {
        ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "Warps.yml"));
        c.addComment("WarpGUI", "The warp command without a warp name opens a window with the warps instead of a list in chat");
        warpGUI = c.get("WarpGUI", false);
        c.addComment("ShowCreator", "Warp lists show who set each warp");
        warpShowCreator = c.get("ShowCreator", true);
        c.addComment("MinNameLength", "Shortest and longest warp name (colour codes not counted)");
        minLenght = c.get("MinNameLength", 1);
        maxLenght = c.get("MaxNameLength", 32);
        c.addComment("DefaultMaxWarps", "Warps a player may set without a cmi.command.setwarp.max.[amount] or cmi.command.setwarp.unlimited permission");
        defaultMaxWarps = c.get("DefaultMaxWarps", 5);
        c.save();
    }

    /**
     * Reads the settings and the warps from their files.
     */
    public void load() {
        // The start time only feeds the elapsed time in the load message.
        long start = System.currentTimeMillis();
        loadConfig();
        // The map is cleared first, so a reload drops warps removed from the file, and a missing
        // file leaves no warps at all.
        warps.clear();
        File file = getFile();
        if (file.isFile()) {
            // getConfigurationSection gives null when the file has no Warps key, so the file then
            // counts as empty.
            ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection("Warps");
            if (section != null) {
                for (String name : section.getKeys(false)) {
                    ConfigurationSection one = section.getConfigurationSection(name);
                    // An entry without a World string is skipped; missing coordinates read as 0
                    // through getDouble.
                    if (one == null || !one.isString("World"))
                        continue;
                    CMILocation loc = new CMILocation(one.getString("World"), one.getDouble("X"), one.getDouble("Y"), one.getDouble("Z"));
                    // Yaw and pitch are written as doubles and cast back to float here.
                    loc.setYaw((float) one.getDouble("Yaw"));
                    loc.setPitch((float) one.getDouble("Pitch"));
                    // The warp keeps the name as written in the file, and only the map key is
                    // lower case.
                    CmiWarp warp = new CmiWarp(name, loc);
                    if (one.isString("Creator")) {
                        try {
                            // A creator that is not a valid UUID is ignored, which leaves it null,
                            // so getCreator reports the server's id.
                            warp.setCreator(UUID.fromString(one.getString("Creator")));
                        } catch (IllegalArgumentException e) {
                        }
                    }
                    warp.setReqPerm(one.getBoolean("ReqPerm", false));
                    // A slot is taken only when it is an integer; otherwise it stays null, meaning
                    // the next free place.
                    warp.setSlot(one.isInt("Slot") ? one.getInt("Slot") : null);
                    warp.setAutoLore(one.getBoolean("AutoLore", true));
                    warp.setItem(one.getItemStack("Item"));
                    // The group and display name setters turn an empty string into null, the same
                    // as an absent key.
                    warp.setGroup(one.getString("Group"));
                    warp.setDisplayName(one.getString("DisplayName"));
                    warp.setHidden(one.getBoolean("Hidden", false));
                    warp.setRandomizeYaw(one.getBoolean("RandomizeYaw", false));
                    // Names that differ only in case share one key, so the entry read later
                    // replaces the earlier one.
                    warps.put(name.toLowerCase(), warp);
                }
            }
        }
        plugin.loadMessage("-", warps.size() + " warps", System.currentTimeMillis() - start);
    }

    /**
     * Writes every warp to the file.
     */
    public void save() {
        // A fresh configuration each time means the file holds exactly the current map; a warp
        // without a location is left out and so disappears on the next load.
        YamlConfiguration conf = new YamlConfiguration();
        for (CmiWarp warp : warps.values()) {
            if (warp.getLoc() == null)
                continue;
            String path = "Warps." + warp.getName() + ".";
            conf.set(path + "World", warp.getLoc().getWorldName());
            conf.set(path + "X", warp.getLoc().getX());
            conf.set(path + "Y", warp.getLoc().getY());
            conf.set(path + "Z", warp.getLoc().getZ());
            // Yaw and pitch are widened to double to match the getDouble reads in load.
            conf.set(path + "Yaw", (double) warp.getLoc().getYaw());
            conf.set(path + "Pitch", (double) warp.getLoc().getPitch());
            // The creator is always written; for a null creator this writes the server's id.
            conf.set(path + "Creator", warp.getCreator().toString());
            // Each optional key is written only when it differs from the default that load uses,
            // so missing keys round-trip to the same values.
            if (warp.isReqPerm())
                conf.set(path + "ReqPerm", true);
            if (warp.getSlot() != null)
                conf.set(path + "Slot", warp.getSlot());
            if (!warp.isAutoLore())
                conf.set(path + "AutoLore", false);
            if (warp.getItem() != null)
                conf.set(path + "Item", warp.getItem());
            if (warp.getGroup() != null)
                conf.set(path + "Group", warp.getGroup());
            if (warp.getDisplayName() != null)
                conf.set(path + "DisplayName", warp.getDisplayName());
            if (warp.isHidden())
                conf.set(path + "Hidden", true);
            if (warp.isRandomizeYaw())
                conf.set(path + "RandomizeYaw", true);
        }
        try {
            File file = getFile();
            // mkdirs creates the Saves folder on the first save; a write failure is only reported
            // to the console, and the warps in memory are unchanged.
            file.getParentFile().mkdirs();
            conf.save(file);
        } catch (IOException e) {
            plugin.consoleMessage("&cCould not save warps: " + e.getMessage());
        }
    }

    public boolean isWarpGUI() {
        return warpGUI;
    }

    public boolean isWarpShowCreator() {
        return warpShowCreator;
    }

    public int getMinLenght() {
        return minLenght;
    }

    public int getMaxLenght() {
        return maxLenght;
    }

    /**
     * All warps by lower case name.
     */
    public Map<String, CmiWarp> getWarps() {
        return warps;
    }

    /**
     * The warp of that name (case ignored), or null.
     */
    public CmiWarp getWarp(String name) {
        // A null name gives null here instead of failing in toLowerCase.
        return name == null ? null : warps.get(name.toLowerCase());
    }

    /**
     * The warp of that name when the player may use it, or null.
     */
    public CmiWarp getWarp(Player player, String name) {
        // Returns null both for an unknown warp and for one the player may not use, so callers
        // cannot tell which case occurred.
        CmiWarp warp = getWarp(name);
        if (warp == null || !canUse(player, warp))
            return null;
        return warp;
    }

    /**
     * Whether the player may use the warp: a warp that needs permission needs
     * cmi.command.warp.[name].
     */
    public boolean canUse(Player player, CmiWarp warp) {
        // A null player, such as the console, may use every warp; the permission node uses the
        // lower case name.
        return !warp.isReqPerm() || player == null || CMIPerm.command_$1.hasPermission(player, "warp." + warp.getName().toLowerCase());
    }

    /**
     * The warps shown to the player: not hidden, of the group when one is given, set by the
     * player when own, and usable by the player unless all. With a page (from 1) only the warps on
     * that page of the warps window.
     */
    public List<CmiWarp> getWarps(Player player, Integer page, String group, boolean all, boolean own) {
        List<CmiWarp> list = new ArrayList<>();
        for (CmiWarp one : warps.values()) {
            if (one.isHidden())
                continue;
            // Groups are compared ignoring case; a warp without a group never matches when a group
            // is given.
            if (group != null && !group.equalsIgnoreCase(one.getGroup()))
                continue;
            // With own set and no player, no warp qualifies, so the result is empty.
            if (own && (player == null || !one.getCreator().equals(player.getUniqueId())))
                continue;
            // all skips only the permission check; hidden warps are still left out.
            if (!all && !canUse(player, one))
                continue;
            list.add(one);
        }
        if (page == null)
            return list;
        List<CmiWarp> onPage = new ArrayList<>();
        // Places are worked out over the whole filtered list, so the pages match the window: page
        // 1 holds places 0 to 44, and place 50 gives 50 / 45 = 1, which is page 2.
        for (Map.Entry<Integer, CmiWarp> one : place(list).entrySet()) {
            if (one.getKey() / perPage == page - 1)
                onPage.add(one.getValue());
        }
        return onPage;
    }

    /**
     * Places (from 0 over all pages) of the warps: a warp with a free slot stands there, the
     * others fill the free places in order.
     */
    private static Map<Integer, CmiWarp> place(List<CmiWarp> list) {
        Map<Integer, CmiWarp> placed = new HashMap<>();
        List<CmiWarp> free = new ArrayList<>();
        for (CmiWarp one : list) {
            // The first warp in list order claims a slot; a later warp with the same slot, or a
            // warp with a negative slot, joins the free ones.
            if (one.getSlot() != null && one.getSlot() >= 0 && !placed.containsKey(one.getSlot()))
                placed.put(one.getSlot(), one);
            else
                free.add(one);
        }
        // Free warps fill the gaps from 0 upward: with slots 0 and 2 taken, two free warps get
        // places 1 and 3.
        int place = 0;
        for (CmiWarp one : free) {
            while (placed.containsKey(place))
                place++;
            placed.put(place, one);
        }
        return placed;
    }

    /**
     * How many warps the player has set.
     */
    public int getWarpCount(Player player) {
        // Warps without a creator count as the server's, so they never count toward a player.
        int count = 0;
        for (CmiWarp one : warps.values()) {
            if (one.getCreator().equals(player.getUniqueId()))
                count++;
        }
        return count;
    }

    /**
     * Most warps the player may set: no cap with cmi.command.setwarp.unlimited, else the highest
     * cmi.command.setwarp.max.[amount], else the default.
     */
    public int getMaxWarps(Player player) {
        // Integer.MAX_VALUE stands for no cap, so any count comparison passes.
        if (CMIPerm.command_$1.hasPermission(player, "setwarp.unlimited"))
            return Integer.MAX_VALUE;
        return CMIPerm.command_$1.getPermissionInfo(player, "setwarp.max").getMaxValue(defaultMaxWarps);
    }

    /**
     * This form writes the file right away.
     */
    public void addWarp(CmiWarp warp) {
        addWarp(warp, true);
    }

    /**
     * Adds the warp, replacing one of the same name; save writes the file.
     */
    public void addWarp(CmiWarp warp, boolean save) {
        // A warp with the same name, ignoring case, is replaced; LinkedHashMap keeps the old
        // entry's position in the iteration order.
        warps.put(warp.getName().toLowerCase(), warp);
        if (save)
            save();
    }

    /**
     * Removes the warp (by its current name) and writes the file.
     */
    public void remove(CmiWarp warp) {
        if (warp == null)
            return;
        warps.remove(warp.getName().toLowerCase());
        save();
    }

    private static String state(boolean state) {
        return state ? LC.info_variables_True.getLocale() : LC.info_variables_False.getLocale();
    }

    /**
     * The stored item is cloned so the window cannot change it; a missing or air item falls back
     * to an ender pearl.
     */
    private static ItemStack icon(CmiWarp warp) {
        if (warp.getItem() != null && warp.getItem().getType() != Material.AIR)
            return warp.getItem().clone();
        return CMIMaterial.ENDER_PEARL.newItemStack();
    }

    /**
     * Opens a window of the warps the player may use (of the group when one is given); clicking
     * one sends the player there.
     */
    public void openComplexGUI(Player player, Integer page, String group) {
        // The window lists only warps the player may use, and place gives the positions that pages
        // and slots come from.
        Map<Integer, CmiWarp> placed = place(getWarps(player, null, group, false, false));
        // highest is one past the last place used: places up to 49 give 50, and then (50 + 44) /
        // 45 = 2 pages.
        int highest = 0;
        for (Integer one : placed.keySet())
            highest = Math.max(highest, one + 1);
        // With no warps there is still one page.
        int pages = Math.max(1, (highest + perPage - 1) / perPage);
        // The requested page is clamped into 1..pages, and null means 1: asking for page 5 of 2
        // opens page 2.
        int current = Math.max(1, Math.min(page == null ? 1 : page, pages));

        CMIGui gui = new CMIGui(player);
        // Each page uses its own title from the locale list, and guiTitle is used when the list is
        // missing or shorter than the page number.
        List<String> titles = CMILC.getIML(warp.class, "pageTitles");
        gui.setTitle(titles != null && titles.size() >= current ? titles.get(current - 1) : CMILC.getIM(warp.class, "guiTitle"));

        for (Map.Entry<Integer, CmiWarp> one : placed.entrySet()) {
            if (one.getKey() / perPage != current - 1)
                continue;
            CmiWarp w = one.getValue();
            // The slot inside the page is the place mod 45, so place 50 shows in slot 5 of page 2.
            CMIGuiButton button = new CMIGuiButton(one.getKey() % perPage, CMIMaterial.ENDER_PEARL) {
                @Override
                public void click(GUIClickType type) {
                    // The window is closed and the warp command runs with the warp's name, so that
                    // command's own checks and teleport apply.
                    player.closeInventory();
                    plugin.getCommandManager().performCMICommand(player, warp.class, w.getName());
                }
            };
            // The ender pearl given to the constructor is replaced by the warp's icon.
            button.setItem(icon(w));
            button.setName(CMILC.getIM(warp.class, "autoLoreName", "[warpName]", w.getShownName()));
            if (w.isAutoLore() && w.getLoc() != null) {
                // The creator placeholder is blank when creators are not shown or the creator's
                // name is unknown.
                List<String> lore = CMILC.getIML(warp.class, "autoLoreFormat", "[worldName]", w.getLoc().getWorldName(), "[x]", w.getLoc().getBlockX(), "[y]", w.getLoc()
                    .getBlockY(), "[z]", w.getLoc().getBlockZ(), "[creator]", warpShowCreator && w.getCreatorName() != null ? w.getCreatorName() : "");
                if (lore != null) {
                    for (String line : lore)
                        button.addLore(line);
                }
            }
            gui.addButton(button);
        }

        // Page arrows sit at 45 and 53, the first and last slots of the bottom row, and appear
        // only when that page exists.
        if (current > 1) {
            gui.addButton(new CMIGuiButton(perPage, CMIMaterial.ARROW) {
                @Override
                public void click(GUIClickType type) {
                    // Reopening builds the list again, so changes to warps show up on the new
                    // page.
                    openComplexGUI(player, current - 1, group);
                }
            }.setName("&e<<"));
        }
        if (current < pages) {
            gui.addButton(new CMIGuiButton(perPage + 8, CMIMaterial.ARROW) {
                @Override
                public void click(GUIClickType type) {
                    openComplexGUI(player, current + 1, group);
                }
            }.setName("&e>>"));
        }
        gui.open();
    }

    /**
     * Opens the editor of one warp: its icon (from the item in hand), switches, group, display
     * name, location (set to where the player stands) and slot (left click up, right click down).
     * Every change is saved at once.
     */
    public void openWarpEditor(Player player, CmiWarp w) {
        CMIGui gui = new CMIGui(player);
        gui.setTitle("&8" + w.getName());

        // Slot 0 takes a copy of the item in the main hand as the icon (setItem clones it); an
        // empty hand changes nothing.
        gui.addButton(new CMIGuiButton(0, CMIMaterial.ENDER_PEARL) {
            @Override
            public void click(GUIClickType type) {
                ItemStack hand = plugin.getNMS().getItemInMainHand(player);
                if (hand == null || hand.getType() == Material.AIR)
                    return;
                w.setItem(hand);
                save();
                // The editor is rebuilt because button names and lore are fixed when it is built.
                openWarpEditor(player, w);
            }
        }.setItem(icon(w)).setName("&6" + w.getShownName()).addLore(CMILC.getIM(editwarp.class, "placeItem")));

        // Each label shows the state at build time; the toggle helper flips it, saves, and
        // rebuilds the editor.
        gui.addButton(toggle(1, CMIMaterial.BOOK, CMILC.getIM(editwarp.class, "autoLore", "[state]", state(w.isAutoLore())), player, w, () -> w.setAutoLore(!w.isAutoLore())));
        gui.addButton(toggle(2, CMIMaterial.IRON_BARS, CMILC.getIM(editwarp.class, "permission", "[state]", state(w.isReqPerm())), player, w, () -> w.setReqPerm(!w.isReqPerm())));
        gui.addButton(toggle(3, CMIMaterial.GLASS, CMILC.getIM(editwarp.class, "hidden", "[state]", state(w.isHidden())), player, w, () -> w.setHidden(!w.isHidden())));
        gui.addButton(toggle(4, CMIMaterial.COMPASS, CMILC.getIM(editwarp.class, "randomizeYaw", "[state]", state(w.isRandomizeYaw())), player, w, () -> w.setRandomizeYaw(!w
            .isRandomizeYaw())));

        // The group button closes the window and asks for the group in chat; the text entered is
        // trimmed, and an empty answer clears the group through setGroup.
        gui.addButton(new CMIGuiButton(5, CMIMaterial.CHEST) {
            @Override
            public void click(GUIClickType type) {
                player.closeInventory();
                CMILC.info(editwarp.class, player, "newGroup");
                new ChatMessageEdit(player, w.getGroup()) {
                    @Override
                    public void run(String newText) {
                        w.setGroup(newText.trim());
                        save();
                        openWarpEditor(player, w);
                    }
                }.printMessage();
            }
        }.setName(CMILC.getIM(editwarp.class, "group", "[group]", w.getGroup() == null ? CMILC.getIM(editwarp.class, "notSet") : w.getGroup())));

        // The display name is edited the same way, and an empty answer falls back to the plain
        // name.
        gui.addButton(new CMIGuiButton(6, CMIMaterial.NAME_TAG) {
            @Override
            public void click(GUIClickType type) {
                player.closeInventory();
                CMILC.info(editwarp.class, player, "newDisplayName");
                new ChatMessageEdit(player, w.getDisplayName()) {
                    @Override
                    public void run(String newText) {
                        w.setDisplayName(newText.trim());
                        save();
                        openWarpEditor(player, w);
                    }
                }.printMessage();
            }
        }.setName(CMILC.getIM(editwarp.class, "displayName", "[displayName]", w.getDisplayName() == null ? CMILC.getIM(editwarp.class, "notSet") : w.getDisplayName())));

        // The location is set to where the player stands, including the direction they face.
        CMIGuiButton location = new CMIGuiButton(7, CMIMaterial.GRASS_BLOCK) {
            @Override
            public void click(GUIClickType type) {
                w.setLoc(new CMILocation(player.getLocation()));
                save();
                openWarpEditor(player, w);
            }
        }.setName(CMILC.getIM(editwarp.class, "primaryLocation"));
        if (w.getLoc() != null)
            location.addLore(LC.Location_Full.getLocale(w.getLoc()));
        gui.addButton(location);

        // A null slot counts as -1, so the first left click gives 0, and a right click from 0
        // gives -1, which is stored as null. The label shows the slot within its page and the
        // page, both from 1: slot 50 shows as slot 6 on page 2.
        gui.addButton(new CMIGuiButton(8, CMIMaterial.ITEM_FRAME) {
            @Override
            public void click(GUIClickType type) {
                int slot = w.getSlot() == null ? -1 : w.getSlot();
                slot += type == GUIClickType.Right || type == GUIClickType.RightShift ? -1 : 1;
                w.setSlot(slot < 0 ? null : slot);
                save();
                openWarpEditor(player, w);
            }
        }.setName(CMILC.getIM(editwarp.class, "slot", "[slot]", w.getSlot() == null ? CMILC.getIM(editwarp.class, "notSet") : w.getSlot() % perPage + 1))
            .addLore(CMILC.getIM(editwarp.class, "page", "[page]", w.getSlot() == null ? CMILC.getIM(editwarp.class, "notSet") : w.getSlot() / perPage + 1)));

        gui.open();
    }

    /**
     * The shared step for the on/off buttons: it applies the change, saves, and reopens the editor
     * with the new labels.
     */
    private CMIGuiButton toggle(int slot, CMIMaterial material, String name, Player player, CmiWarp w, Runnable change) {
        return new CMIGuiButton(slot, material) {
            @Override
            public void click(GUIClickType type) {
                change.run();
                save();
                openWarpEditor(player, w);
            }
        }.setName(name);
    }
}
