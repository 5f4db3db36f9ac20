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

    public void closeInventory() {
        StandInInventoryView view = openView;
        if (view == null)
            return;
        server.fireEvent("org.bukkit.event.inventory.InventoryCloseEvent", view);
        if (openView == view)
            openView = null;
        if (view.getTopInventory() instanceof StandInInventory)
            ((StandInInventory) view.getTopInventory()).removeViewer(this);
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
        return openInventory(new StandInInventory(this, InventoryType.WORKBENCH, 10, "Crafting"));
    }

    public InventoryView openEnchanting(Location location, boolean force) {
        return openInventory(new StandInInventory(this, InventoryType.ENCHANTING, 2, "Enchant"));
    }
}
