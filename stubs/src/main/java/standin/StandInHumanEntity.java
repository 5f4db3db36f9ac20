// Stand-in game server: a human (inventory, ender chest, game mode, open window, cursor).
package standin;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public abstract class StandInHumanEntity extends StandInLivingEntity implements HumanEntity {
    protected final StandInPlayerInventory inventory;
    protected final StandInInventory enderChest;
    private final StandInInventoryView craftingView;
    private volatile StandInInventoryView openView;
    private volatile ItemStack cursor;
    protected volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean blocking;
    private volatile boolean sleeping;

    protected StandInHumanEntity(StandInServer server, StandInWorld world, net.minecraft.world.entity.Entity handle, UUID uuid, Location location) {
        super(server, world, handle, uuid, EntityType.PLAYER, location);
        this.inventory = new StandInPlayerInventory(this);
        this.enderChest = new StandInInventory(this, InventoryType.ENDER_CHEST, 27, "Ender Chest");
        this.craftingView = new StandInInventoryView(this, new StandInInventory(this, InventoryType.CRAFTING, 5, "Crafting"), "Crafting");
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        if (mode == null)
            throw new IllegalArgumentException("Mode cannot be null");
        gameMode = mode;
    }

    public ItemStack getItemInHand() {
        return inventory.getItemInMainHand();
    }

    public void setItemInHand(ItemStack item) {
        inventory.setItemInMainHand(item);
    }

    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(org.bukkit.Material.AIR) : cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType() == org.bukkit.Material.AIR ? null : item;
    }

    public boolean isBlocking() {
        return blocking;
    }

    void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    /**
     * Nothing in this class sets the flag, so it stays false, while Bukkit reports whether the
     * player lies in a bed.
     */
    public boolean isSleeping() {
        return sleeping;
    }

    /** The open window; when none is open, the player's own inventory with its crafting grid. */
    public InventoryView getOpenInventory() {
        StandInInventoryView v = openView;
        return v != null ? v : craftingView;
    }

    /** True while a window other than the player's own inventory is open. */
    public boolean hasWindowOpen() {
        return openView != null;
    }

    /**
     * Opens the window: the open one is closed first (InventoryCloseEvent), then InventoryOpenEvent
     * may cancel the opening.
     */
    public InventoryView openInventory(Inventory inv) {
        if (inv == null)
            return null;
        String title = inv instanceof StandInInventory ? ((StandInInventory) inv).getTitle() : inv.getType().getDefaultTitle();
        return openView(new StandInInventoryView(this, inv, title));
    }

    public InventoryView openInventory(InventoryView view) {
        if (view == null)
            return null;
        if (view instanceof StandInInventoryView && view.getPlayer() == this)
            return openView((StandInInventoryView) view);
        return openInventory(view.getTopInventory());
    }

    private InventoryView openView(StandInInventoryView view) {
        if (openView != null)
            closeInventory();
        Event open = server.fireEvent("org.bukkit.event.inventory.InventoryOpenEvent", view);
        if (open instanceof Cancellable && ((Cancellable) open).isCancelled())
            return null;
        openView = view;
        if (view.getTopInventory() instanceof StandInInventory)
            ((StandInInventory) view.getTopInventory()).addViewer(this);
        windowOpened(view);
        return view;
    }

    /** Told when a window opened (players print it). */
    protected void windowOpened(StandInInventoryView view) {
    }

    /** Told when a click changed slots of the window still open (players print them); before is the top inventory as it was. */
    protected void windowChanged(StandInInventoryView view, ItemStack[] before) {
    }

    /**
     * The player clicks a raw slot of the open window (their own inventory when none is open), as the
     * client does: InventoryClickEvent fires, and unless it is cancelled the items move as the click does
     * (left picks up / places / swaps with the cursor, right takes half / places one, shift moves the
     * stack to the other inventory).
     */
    public void click(int rawSlot, org.bukkit.event.inventory.ClickType click) {
        StandInInventoryView view = (StandInInventoryView) getOpenInventory();
        if (rawSlot < 0 || rawSlot >= view.countSlots())
            throw new IllegalArgumentException("Slot " + rawSlot + " is not within the window (" + view.countSlots() + ")");
        Inventory top = view.getTopInventory();
        ItemStack[] before = new ItemStack[top.getSize()];
        for (int i = 0; i < before.length; i++)
            before[i] = top.getItem(i) == null ? null : top.getItem(i).clone();
        if (rawSlot == 0 && isCraftingGrid(top)) {
            takeCraftResult(view, click);
            if (openView == view || openView == null && view == craftingView)
                windowChanged(view, before);
            return;
        }
        ItemStack current = view.getItem(rawSlot);
        if (current != null && current.getType() == org.bukkit.Material.AIR)
            current = null;
        ItemStack held = cursor;
        org.bukkit.event.inventory.InventoryAction action = org.bukkit.event.inventory.InventoryAction.NOTHING;
        // Only left, right and shift clicks are told apart here: a number key, drop, middle or
        // double click acts as a plain left click, where the game swaps with the hotbar, drops or
        // collects instead.
        if (click.isShiftClick()) {
            if (current != null)
                action = org.bukkit.event.inventory.InventoryAction.MOVE_TO_OTHER_INVENTORY;
        } else if (current != null && held == null)
            action = click.isRightClick() ? org.bukkit.event.inventory.InventoryAction.PICKUP_HALF : org.bukkit.event.inventory.InventoryAction.PICKUP_ALL;
        else if (current == null && held != null)
            action = click.isRightClick() ? org.bukkit.event.inventory.InventoryAction.PLACE_ONE : org.bukkit.event.inventory.InventoryAction.PLACE_ALL;
        else if (current != null && !current.isSimilar(held))
            action = org.bukkit.event.inventory.InventoryAction.SWAP_WITH_CURSOR;
        else if (current != null && current.getAmount() < current.getMaxStackSize())
            action = click.isRightClick() ? org.bukkit.event.inventory.InventoryAction.PLACE_ONE : org.bukkit.event.inventory.InventoryAction.PLACE_SOME;
        // Every top slot counts as CONTAINER here, so the grid of a workbench or of the player's
        // own 2 by 2 grid does not get the CRAFTING slot type that Bukkit gives it.
        InventoryType.SlotType slotType = rawSlot < top.getSize() ? InventoryType.SlotType.CONTAINER
            : view.convertSlot(rawSlot) < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
        org.bukkit.event.inventory.InventoryClickEvent event = new org.bukkit.event.inventory.InventoryClickEvent(view, slotType, rawSlot, click, action);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled())
            applyClick(view, rawSlot, action);
        if (isCraftingGrid(top))
            updateCraftResult(top);
        if (openView == view || openView == null && view == craftingView)
            windowChanged(view, before);
    }

    /** A workbench or the player's own 2 by 2 grid: slot 0 holds the result, the others the grid. */
    private static boolean isCraftingGrid(Inventory top) {
        return top.getType() == InventoryType.WORKBENCH || top.getType() == InventoryType.CRAFTING;
    }

    /** Shows in the result slot what the grid makes (empty when nothing). */
    private void updateCraftResult(Inventory top) {
        ItemStack[] matrix = new ItemStack[top.getSize() - 1];
        for (int i = 0; i < matrix.length; i++)
            matrix[i] = top.getItem(i + 1);
        // The result is set directly, with no PrepareItemCraftEvent, which Bukkit fires before
        // showing a grid's result so that plugins can change or clear it.
        org.bukkit.inventory.Recipe recipe = server.getCraftingRecipe(matrix, world);
        top.setItem(0, recipe == null ? null : recipe.getResult());
    }

    /**
     * A click on the result slot crafts once: the result goes to the cursor (a shift click puts it
     * in the inventory) and each grid slot gives up one item. Nothing happens when the cursor holds
     * something else or the click is cancelled.
     */
    private void takeCraftResult(StandInInventoryView view, org.bukkit.event.inventory.ClickType click) {
        Inventory top = view.getTopInventory();
        ItemStack result = top.getItem(0);
        if (result == null || result.getType().isAir())
            return;
        org.bukkit.event.inventory.InventoryAction action = org.bukkit.event.inventory.InventoryAction.NOTHING;
        // A shift click crafts only once here, where the game repeats the craft until the grid or
        // the inventory runs out.
        if (click.isShiftClick())
            action = org.bukkit.event.inventory.InventoryAction.MOVE_TO_OTHER_INVENTORY;
        else if (cursor == null || cursor.isSimilar(result) && cursor.getAmount() + result.getAmount() <= cursor.getMaxStackSize())
            action = org.bukkit.event.inventory.InventoryAction.PICKUP_ALL;
        // A plain InventoryClickEvent fires here, where Bukkit fires its CraftItemEvent subclass
        // for a click that crafts.
        org.bukkit.event.inventory.InventoryClickEvent event = new org.bukkit.event.inventory.InventoryClickEvent(view, InventoryType.SlotType.RESULT, 0, click, action);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || action == org.bukkit.event.inventory.InventoryAction.NOTHING)
            return;
        if (action == org.bukkit.event.inventory.InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            java.util.Map<Integer, ItemStack> left = inventory.addItem(result.clone());
            if (!left.isEmpty() && world != null)
                for (ItemStack rest : left.values())
                    world.dropItem(getLocation(), rest);
        } else if (cursor == null)
            cursor = result.clone();
        else
            cursor.setAmount(cursor.getAmount() + result.getAmount());
        // Each grid item is simply used up: remainders the game leaves in the grid, such as the
        // empty bucket of a milk bucket, do not come back here.
        for (int i = 1; i < top.getSize(); i++) {
            ItemStack one = top.getItem(i);
            if (one == null || one.getType().isAir())
                continue;
            if (one.getAmount() <= 1)
                top.setItem(i, null);
            else {
                ItemStack rest = one.clone();
                rest.setAmount(one.getAmount() - 1);
                top.setItem(i, rest);
            }
        }
        updateCraftResult(top);
    }

    private void applyClick(StandInInventoryView view, int rawSlot, org.bukkit.event.inventory.InventoryAction action) {
        ItemStack current = view.getItem(rawSlot);
        ItemStack held = cursor;
        switch (action) {
        case PICKUP_ALL:
            cursor = current;
            view.setItem(rawSlot, null);
            break;
        case PICKUP_HALF: {
            ItemStack half = current.clone();
            half.setAmount((current.getAmount() + 1) / 2);
            cursor = half;
            int left = current.getAmount() - half.getAmount();
            ItemStack rest = current.clone();
            rest.setAmount(left);
            view.setItem(rawSlot, left > 0 ? rest : null);
            break;
        }
        case PLACE_ALL:
        case PLACE_SOME:
        case PLACE_ONE: {
            int have = current == null ? 0 : current.getAmount();
            int room = held.getMaxStackSize() - have;
            int put = Math.min(action == org.bukkit.event.inventory.InventoryAction.PLACE_ONE ? 1 : held.getAmount(), room);
            ItemStack placed = held.clone();
            placed.setAmount(have + put);
            view.setItem(rawSlot, placed);
            if (held.getAmount() - put > 0) {
                ItemStack rest = held.clone();
                rest.setAmount(held.getAmount() - put);
                cursor = rest;
            } else
                cursor = null;
            break;
        }
        case SWAP_WITH_CURSOR:
            view.setItem(rawSlot, held);
            cursor = current;
            break;
        case MOVE_TO_OTHER_INVENTORY: {
            Inventory other = rawSlot < view.getTopInventory().getSize() ? view.getBottomInventory() : view.getTopInventory();
            if (other == view.getTopInventory() && view == craftingView)
                return;
            java.util.Map<Integer, ItemStack> left = other.addItem(current.clone());
            view.setItem(rawSlot, left.isEmpty() ? null : left.values().iterator().next());
            break;
        }
        default:
            break;
        }
    }

    public void closeInventory() {
        StandInInventoryView view = openView;
        if (view == null)
            return;
        server.fireEvent("org.bukkit.event.inventory.InventoryCloseEvent", view);
        if (openView == view)
            openView = null;
        if (view.getTopInventory() instanceof StandInInventory)
            ((StandInInventory) view.getTopInventory()).removeViewer(this);
        if (view.getTopInventory().getType() == InventoryType.WORKBENCH) {
            // What is left in a workbench grid goes back to the player
            Inventory top = view.getTopInventory();
            top.setItem(0, null);
            for (int i = 1; i < top.getSize(); i++) {
                ItemStack one = top.getItem(i);
                top.setItem(i, null);
                if (one != null && !one.getType().isAir())
                    for (ItemStack rest : inventory.addItem(one).values())
                        if (world != null)
                            world.dropItem(getLocation(), rest);
            }
        }
        if (cursor != null) {
            java.util.Map<Integer, ItemStack> left = inventory.addItem(cursor);
            cursor = null;
            if (!left.isEmpty() && world != null)
                for (ItemStack rest : left.values())
                    world.dropItem(getLocation(), rest);
        }
    }

    /** Opens the trading window of the merchant; null when another player trades with it (unless forced). */
    public InventoryView openMerchant(org.bukkit.inventory.Merchant merchant, boolean force) {
        if (merchant == null)
            return null;
        if (merchant.isTrading() && merchant.getTrader() != this && !force)
            return null;
        String title = merchant instanceof StandInMerchant ? ((StandInMerchant) merchant).getTitle() : "Villager";
        InventoryView view = openInventory(new StandInInventory(this, InventoryType.MERCHANT, 3, title));
        if (view != null && merchant instanceof StandInMerchant)
            ((StandInMerchant) merchant).setTrader(this);
        return view;
    }

    public InventoryView openWorkbench(Location location, boolean force) {
        // Location and force are ignored: a workbench window always opens, while Bukkit, without
        // force, gives null when the location holds no crafting table.
        return openInventory(new StandInInventory(this, InventoryType.WORKBENCH, 10, "Crafting"));
    }

    public InventoryView openLoom(Location location, boolean force) {
        return openStation(InventoryType.LOOM);
    }

    public InventoryView openGrindstone(Location location, boolean force) {
        return openStation(InventoryType.GRINDSTONE);
    }

    public InventoryView openCartographyTable(Location location, boolean force) {
        return openStation(InventoryType.CARTOGRAPHY);
    }

    public InventoryView openSmithingTable(Location location, boolean force) {
        return openStation(InventoryType.SMITHING);
    }

    /** A work station window with the type's own slots and title. */
    private InventoryView openStation(InventoryType type) {
        return openInventory(new StandInInventory(this, type, type.getDefaultSize(), type.getDefaultTitle()));
    }

    public InventoryView openEnchanting(Location location, boolean force) {
        // Location and force are ignored: an enchanting window always opens, while Bukkit, without
        // force, gives null when the location holds no enchanting table.
        return openInventory(new StandInInventory(this, InventoryType.ENCHANTING, 2, "Enchant"));
    }
}
