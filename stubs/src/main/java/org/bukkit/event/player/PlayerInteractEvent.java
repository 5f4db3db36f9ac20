// Stand-in for the game server API (org.bukkit.event.player): a player clicks in the air or on a block.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    protected ItemStack item;
    protected Action action;
    protected Block blockClicked;
    protected BlockFace blockFace;
    private Event.Result useClickedBlock;
    private Event.Result useItemInHand;
    private final EquipmentSlot hand;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace) {
        this(who, action, item, clickedBlock, clickedFace, EquipmentSlot.HAND);
    }

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace, EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.item = item;
        this.blockClicked = clickedBlock;
        this.blockFace = clickedFace;
        this.hand = hand;
        useItemInHand = Event.Result.DEFAULT;
        useClickedBlock = clickedBlock == null ? Event.Result.DENY : Event.Result.ALLOW;
    }

    public Action getAction() {
        return action;
    }

    /** Cancelled when both the block and the item use are denied. */
    @Override
    public boolean isCancelled() {
        return useInteractedBlock() == Event.Result.DENY;
    }

    @Override
    public void setCancelled(boolean cancel) {
        setUseInteractedBlock(cancel ? Event.Result.DENY : useInteractedBlock() == Event.Result.DENY ? Event.Result.DEFAULT : useInteractedBlock());
        setUseItemInHand(cancel ? Event.Result.DENY : useItemInHand() == Event.Result.DENY ? Event.Result.DEFAULT : useItemInHand());
    }

    public ItemStack getItem() {
        return item;
    }

    public Material getMaterial() {
        return hasItem() ? item.getType() : Material.AIR;
    }

    public boolean hasBlock() {
        return blockClicked != null;
    }

    public boolean hasItem() {
        return item != null;
    }

    public boolean isBlockInHand() {
        return hasItem() && item.getType().isBlock();
    }

    public Block getClickedBlock() {
        return blockClicked;
    }

    public BlockFace getBlockFace() {
        return blockFace;
    }

    public Event.Result useInteractedBlock() {
        return useClickedBlock;
    }

    public void setUseInteractedBlock(Event.Result useInteractedBlock) {
        this.useClickedBlock = useInteractedBlock;
    }

    public Event.Result useItemInHand() {
        return useItemInHand;
    }

    public void setUseItemInHand(Event.Result useItemInHand) {
        this.useItemInHand = useItemInHand;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
