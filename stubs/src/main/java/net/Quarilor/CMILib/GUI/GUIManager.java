// Replacement of the maker's library: keeps the open windows (GUIs) per player and handles their clicks.
package net.Quarilor.CMILib.GUI;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Colors.CMIChatColor;

/**
 * Open windows by player. The event listener is registered on first use, with the plug-in the library works for.
 */
public class GUIManager {

    /** How a button was clicked. */
    public enum GUIClickType {
        Left, LeftShift, Right, RightShift, MiddleMouse, Q;

        public static GUIClickType get(ClickType click) {
            if (click == null)
                return Left;
            switch (click) {
            case SHIFT_LEFT:
                return LeftShift;
            case RIGHT:
                return Right;
            case SHIFT_RIGHT:
                return RightShift;
            case MIDDLE:
                return MiddleMouse;
            case DROP:
            case CONTROL_DROP:
                return Q;
            default:
                return Left;
            }
        }
    }

    /** Window heights in rows of 9 slots. */
    public enum GUIRows {
        r1, r2, r3, r4, r5, r6;

        public int getRows() {
            return ordinal() + 1;
        }

        public int getFields() {
            return getRows() * 9;
        }
    }

    /** Which inventory a lock covers: the window itself or the player's own inventory below it. */
    public enum InvType {
        Gui, Main
    }

    /** What a button's field allows: Locked nothing, Free taking and placing, noPlacing taking only. */
    public enum GUIFieldType {
        Free, Locked, noPlacing
    }

    /** What a window is used for, so listeners can tell windows apart. */
    public enum CmiInventoryType {
        Regular, SellHand, RecipeCreator, ArmorStandEditor, ArmorStandCopy
    }

    private final Map<UUID, CMIGui> opened = new ConcurrentHashMap<UUID, CMIGui>();
    private Plugin listeningFor = null;

    /** What a picker window offers: materials to choose from. */
    public enum GUIAction {
        MATERIAL
    }

    /** A new window for the player (to fill and open). */
    public CMIGui getGUI(Player player) {
        return new CMIGui(player);
    }

    public GUIManager() {
    }

    public boolean isOpenedGui(Player player) {
        return player != null && opened.containsKey(player.getUniqueId());
    }

    public CMIGui getGui(Player player) {
        return player == null ? null : opened.get(player.getUniqueId());
    }

    /** Builds the window's inventory and opens it for its player. */
    public void openGui(CMIGui gui) {
        Player player = gui.getPlayer();
        if (player == null)
            return;
        registerListener();

        Inventory inv = Bukkit.createInventory(null, gui.getSize(), CMIChatColor.translate(gui.getTitle()));
        for (CMIGuiButton button : gui.getButtons().values()) {
            button.updateLooks();
            if (button.getSlot() != null && button.getSlot() < inv.getSize())
                inv.setItem(button.getSlot(), button.getItem());
        }
        gui.setInv(inv);

        // A window of ours that is still open is closed first, so its close event still finds it.
        CMIGui previous = opened.get(player.getUniqueId());
        if (previous != null && previous.getInv() != null && player.getOpenInventory() != null
            && player.getOpenInventory().getTopInventory() == previous.getInv())
            player.closeInventory();
        opened.put(player.getUniqueId(), gui);
        player.openInventory(inv);
    }

    /** Puts the button's current item into the open window. */
    public void updateButton(CMIGui gui, CMIGuiButton button) {
        Inventory inv = gui.getInv();
        if (inv == null || button.getSlot() == null || button.getSlot() >= inv.getSize())
            return;
        ItemStack item = button.getItem();
        inv.setItem(button.getSlot(), item);
    }

    /** Registers the listener with the plug-in the library works for (again after that plug-in changed). */
    private synchronized void registerListener() {
        Plugin plugin = CMILib.getInstance().getPlugin();
        if (plugin == null || plugin == listeningFor || !plugin.isEnabled())
            return;
        listeningFor = plugin;
        Bukkit.getPluginManager().registerEvents(new GUIListener(), plugin);
    }

    private class GUIListener implements Listener {

        @EventHandler(priority = EventPriority.LOWEST)
        public void onClick(InventoryClickEvent event) {
            HumanEntity who = event.getWhoClicked();
            if (!(who instanceof Player))
                return;
            CMIGui gui = opened.get(who.getUniqueId());
            if (gui == null || gui.getInv() == null || event.getView().getTopInventory() != gui.getInv())
                return;

            int raw = event.getRawSlot();
            boolean top = raw >= 0 && raw < gui.getInv().getSize();
            if (top) {
                CMIGuiButton button = gui.getButton(raw);
                ItemStack onCursor = event.getCursor();
                boolean placing = onCursor != null && !onCursor.getType().isAir();
                if (placing && (gui.isNoItemPlacement(InvType.Gui) || button != null && button.getFieldType() == GUIFieldType.noPlacing)) {
                    event.setCancelled(true);
                    return;
                }
                if (button != null && !button.isLocked()) {
                    // A free field: the item moves as the click says, and the button hears of it
                    button.click(GUIClickType.get(event.getClick()));
                    return;
                }
                if (gui.isLocked(InvType.Gui) || button != null)
                    event.setCancelled(true);
                if (button == null && !gui.isLocked(InvType.Gui)) {
                    ItemStack cursor = event.getCursor();
                    ItemStack item = cursor != null && !cursor.getType().isAir() ? cursor : event.getCurrentItem();
                    if (item != null && item.getType().isAir())
                        item = null;
                    // Taking an item out of a free field of a window that keeps what is put in
                    if (!gui.isAllowItemPickup() && (cursor == null || cursor.getType().isAir()) && event.getCurrentItem() != null
                        && !event.getCurrentItem().getType().isAir())
                        event.setCancelled(true);
                    if (event.isShiftClick() && !gui.isAllowShift() || !gui.click(raw, GUIClickType.get(event.getClick()), item))
                        event.setCancelled(true);
                }
                if (button != null) {
                    button.click(GUIClickType.get(event.getClick()));
                    if (button.isCloseInv())
                        who.closeInventory();
                    for (String command : button.getCommands(GUIClickType.get(event.getClick())))
                        ((Player) who).performCommand(command.startsWith("/") ? command.substring(1) : command);
                }
            } else if (raw >= 0) {
                // A shift click in the player's inventory would move the item into a locked window.
                if (gui.isLocked(InvType.Main) || gui.isLocked(InvType.Gui) && event.isShiftClick())
                    event.setCancelled(true);
                else if (event.isShiftClick() && (!gui.isAllowShift() || !gui.click(raw, GUIClickType.get(event.getClick()), event.getCurrentItem())))
                    event.setCancelled(true);
            }
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onClose(InventoryCloseEvent event) {
            CMIGui gui = opened.get(event.getPlayer().getUniqueId());
            if (gui != null && event.getInventory() == gui.getInv()) {
                opened.remove(event.getPlayer().getUniqueId());
                gui.onClose();
            }
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onQuit(PlayerQuitEvent event) {
            opened.remove(event.getPlayer().getUniqueId());
        }
    }
}
