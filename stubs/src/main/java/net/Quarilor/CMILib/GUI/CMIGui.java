// Replacement of the maker's library: a chest-like window of buttons shown to one player.
package net.Quarilor.CMILib.GUI;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.GUI.GUIManager.CmiInventoryType;
import net.Quarilor.CMILib.GUI.GUIManager.GUIClickType;
import net.Quarilor.CMILib.GUI.GUIManager.InvType;
import net.Quarilor.CMILib.Items.CMIMaterial;

/**
 * A window for one player: a title, buttons by slot and locks. Its size is the smallest number of
 * rows (1 to 6) that holds the highest button slot.
 */
public class CMIGui {

    private final Player player;
    private String title = "";
    private final Map<Integer, CMIGuiButton> buttons = new TreeMap<Integer, CMIGuiButton>();
    private final Set<InvType> locks = new HashSet<InvType>();
    private CmiInventoryType type = CmiInventoryType.Regular;
    private Inventory inv = null;
    private Integer invSize = null;
    private Object whatShows = null;
    private Object tempData = null;
    private boolean allowShift = true;
    private boolean allowMoveAll = true;
    private boolean allowPickUpAll = true;

    public CMIGui(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public String getTitle() {
        return title;
    }

    public CMIGui setTitle(String title) {
        this.title = title == null ? "" : title;
        return this;
    }

    private final Set<InvType> noItemPlacement = new HashSet<InvType>();

    /** Items can be taken from that inventory but none put in. */
    public CMIGui setNoItemPlacement(InvType type) {
        noItemPlacement.add(type);
        return this;
    }

    public boolean isNoItemPlacement(InvType type) {
        return noItemPlacement.contains(type);
    }

    /** Locks an inventory: items there cannot be taken or put. */
    public CMIGui addLock(InvType type) {
        locks.add(type);
        return this;
    }

    public boolean isLocked(InvType type) {
        return locks.contains(type);
    }

    public CmiInventoryType getType() {
        return type;
    }

    /** Adds the button at its slot; a button without slot takes the first free one. */
    public CMIGui addButton(CMIGuiButton button) {
        if (button == null)
            return this;
        if (button.getSlot() == null) {
            int slot = 0;
            while (buttons.containsKey(slot))
                slot++;
            button.setSlot(slot);
        }
        buttons.put(button.getSlot(), button);
        button.gui = this;
        return this;
    }

    public CMIGuiButton getButton(int slot) {
        return buttons.get(slot);
    }

    public Map<Integer, CMIGuiButton> getButtons() {
        return buttons;
    }

    /**
     * A click in a slot of the window that holds no button, or a shift click that moves the item
     * into the window; item is the stack being placed or taken (null for none). Returns whether
     * the click may go ahead; allows every click unless overridden.
     */
    public boolean click(int slot, GUIClickType type, ItemStack item) {
        return true;
    }

    /**
     * Sets the window size instead of following the buttons: in slots (rounded up to whole rows of 9,
     * 9 to 54), or in rows for 1 to 6 (as callers that give a row count do).
     */
    public CMIGui setInvSize(int size) {
        if (size >= 1 && size <= 6)
            size *= 9;
        this.invSize = Math.max(9, Math.min(54, (size + 8) / 9 * 9));
        return this;
    }

    /** What the window is about (for callers that read it back from the open window). */
    public Object getWhatShows() {
        return whatShows;
    }

    public CMIGui setWhatShows(Object whatShows) {
        this.whatShows = whatShows;
        return this;
    }

    /** Values the window's buttons change before they are used. */
    public Object getTempData() {
        return tempData;
    }

    public CMIGui setTempData(Object tempData) {
        this.tempData = tempData;
        return this;
    }

    public CMIGui setCmiInventoryType(CmiInventoryType type) {
        this.type = type == null ? CmiInventoryType.Regular : type;
        return this;
    }

    /** Sets the window height. */
    public CMIGui setInvSize(GUIManager.GUIRows rows) {
        return setInvSize(rows.getFields());
    }

    /** Runs when the player closes the window. Does nothing unless overridden. */
    public void onClose() {
    }

    /** Whether shift clicks may move items between the window and the player's inventory. */
    public CMIGui setAllowShift(boolean allowShift) {
        this.allowShift = allowShift;
        return this;
    }

    public boolean isAllowShift() {
        return allowShift;
    }

    /** Whether items may be moved in and out of the window in bulk (collect to cursor). */
    public CMIGui setAllowMoveAll(boolean allowMoveAll) {
        this.allowMoveAll = allowMoveAll;
        return this;
    }

    public boolean isAllowMoveAll() {
        return allowMoveAll;
    }

    /** Whether a double click may pick up all items of a kind, those in the window included. */
    public CMIGui setAllowPickUpAll(boolean allowPickUpAll) {
        this.allowPickUpAll = allowPickUpAll;
        return this;
    }

    public boolean isAllowPickUpAll() {
        return allowPickUpAll;
    }

    private boolean allowItemPickup = true;

    /** Whether items put into the free fields of the window may be taken out again. */
    public CMIGui setAllowItemPickup(boolean allowItemPickup) {
        this.allowItemPickup = allowItemPickup;
        return this;
    }

    public boolean isAllowItemPickup() {
        return allowItemPickup;
    }

    /** Window size in slots: the size set, or whole rows of 9 that hold the highest button, at least one and at most six. */
    public int getSize() {
        if (invSize != null)
            return invSize;
        int highest = buttons.isEmpty() ? 0 : ((TreeMap<Integer, CMIGuiButton>) buttons).lastKey();
        int rows = highest / 9 + 1;
        return Math.max(1, Math.min(6, rows)) * 9;
    }

    /** The size follows the buttons (as {@link #getSize()} always does); kept for callers that ask for it. */
    public CMIGui autoResize() {
        return this;
    }

    /** Puts an unnamed grey pane in every slot that has no button. */
    public CMIGui fillEmptyButtons() {
        int size = getSize();
        for (int i = 0; i < size; i++) {
            if (buttons.containsKey(i))
                continue;
            CMIGuiButton filler = new CMIGuiButton(i, CMIMaterial.GRAY_STAINED_GLASS_PANE);
            filler.setName(" ");
            buttons.put(i, filler);
        }
        return this;
    }

    public Inventory getInv() {
        return inv;
    }

    void setInv(Inventory inv) {
        this.inv = inv;
    }

    /** Changes the title, also of the window when it is open. */
    public void updateTitle(String title) {
        setTitle(title);
        if (player != null && inv != null && player.getOpenInventory() != null && player.getOpenInventory().getTopInventory() == inv)
            player.getOpenInventory().setTitle(CMIChatColor.translate(this.title));
    }

    /** Told when the page arrows ask for another page; a caller overrides it to show that page. */
    public void pageChange(int page) {
    }

    /**
     * Adds page arrows in the bottom row (slots 45 and 53) when the list has more than one page: the
     * previous page arrow on pages after the first, the next page arrow before the last.
     */
    public CMIGui addPagination(net.Quarilor.CMILib.Container.PageInfo pi) {
	if (pi == null || pi.getTotalPages() <= 1)
	    return this;
	int page = pi.getCurrentPage();
	if (page > 1) {
	    addButton(new CMIGuiButton(45, CMIMaterial.ARROW, net.Quarilor.CMILib.Locale.LC.info_PrevPage.getLocale()) {
		@Override
		public void click(GUIManager.GUIClickType type) {
		    pageChange(page - 1);
		}
	    });
	}
	if (page < pi.getTotalPages()) {
	    addButton(new CMIGuiButton(53, CMIMaterial.ARROW, net.Quarilor.CMILib.Locale.LC.info_NextPage.getLocale()) {
		@Override
		public void click(GUIManager.GUIClickType type) {
		    pageChange(page + 1);
		}
	    });
	}
	return this;
    }

    /** Hides the window while it is open (closes it, keeping its buttons), shows it again otherwise. */
    public void switchVisibility() {
        if (player == null)
            return;
        if (inv != null && player.getOpenInventory() != null && player.getOpenInventory().getTopInventory() == inv)
            player.closeInventory();
        else
            open();
    }

    /** What a picker does when the player goes back from it, and whether air may be picked. */
    public static class ReturnGUI {
        private java.util.function.Consumer<CMIGui> handler;
        private boolean airAllowed = true;

        public ReturnGUI setHandler(java.util.function.Consumer<CMIGui> handler) {
            this.handler = handler;
            return this;
        }

        public ReturnGUI setAirAllowed(boolean airAllowed) {
            this.airAllowed = airAllowed;
            return this;
        }
    }

    private final ReturnGUI returnGUI = new ReturnGUI();

    public ReturnGUI getReturnGUI() {
        return returnGUI;
    }

    /**
     * Opens a picker: the entries (materials) a page at a time (perPage slots, the last row kept for
     * previous page, back and next page). Clicking an entry gives it to onPick; unless keepOpen the
     * window closes first. Back closes the window and runs the return handler.
     */
    public CMIGui open(String title, java.util.List<?> entries, int perPage, GUIManager.GUIAction action, java.util.function.BiPredicate<Player, Object> onPick, boolean keepOpen) {
        setTitle(title);
        setInvSize(54);
        showPickerPage(entries, 0, onPick, keepOpen);
        return this;
    }

    private void showPickerPage(java.util.List<?> entries, int page, java.util.function.BiPredicate<Player, Object> onPick, boolean keepOpen) {
        getButtons().clear();
        int per = 45;
        for (int i = 0; i < per && page * per + i < entries.size(); i++) {
            Object entry = entries.get(page * per + i);
            ItemStack item = entry instanceof net.Quarilor.CMILib.Items.CMIMaterial ? ((net.Quarilor.CMILib.Items.CMIMaterial) entry).newItemStack() : new ItemStack(org.bukkit.Material.PAPER);
            addButton(new CMIGuiButton(i, item) {
                @Override
                public void click(GUIManager.GUIClickType type) {
                    if (!returnGUI.airAllowed && entry instanceof net.Quarilor.CMILib.Items.CMIMaterial && ((net.Quarilor.CMILib.Items.CMIMaterial) entry).isAir())
                        return;
                    if (!keepOpen)
                        getPlayer().closeInventory();
                    onPick.test(getPlayer(), entry);
                }
            });
        }
        if (page > 0)
            addButton(new CMIGuiButton(45, new ItemStack(org.bukkit.Material.ARROW)) {
                @Override
                public void click(GUIManager.GUIClickType type) {
                    showPickerPage(entries, page - 1, onPick, keepOpen);
                }
            });
        addButton(new CMIGuiButton(49, new ItemStack(org.bukkit.Material.BARRIER)) {
            @Override
            public void click(GUIManager.GUIClickType type) {
                getPlayer().closeInventory();
                if (returnGUI.handler != null)
                    returnGUI.handler.accept(CMIGui.this);
            }
        });
        if ((page + 1) * per < entries.size())
            addButton(new CMIGuiButton(53, new ItemStack(org.bukkit.Material.ARROW)) {
                @Override
                public void click(GUIManager.GUIClickType type) {
                    showPickerPage(entries, page + 1, onPick, keepOpen);
                }
            });
        open();
    }

    /** Opens the window for its player. */
    public CMIGui open() {
        CMILib.getInstance().getGUIManager().openGui(this);
        return this;
    }
}
