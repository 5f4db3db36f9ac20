package com.Quarilor.CMI.Modules.Warps;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.inventory.ItemStack;

/**
 * A named place players can teleport to, with who made it and how it shows in the warps window.
 */
public class CmiWarp {

    private String name;
    private CMILocation loc;
    /** Who set the warp; the server's id when the console did. */
    private UUID creator;
    /** Whether using it needs cmi.command.warp.[name]. */
    private boolean reqPerm = false;
    /** Place in the warps window, from 0; null for the next free place. */
    private Integer slot;
    /** Whether the window shows the world, position and creator under the icon. */
    private boolean autoLore = true;
    private ItemStack item;
    private String group;
    /** Name shown to players instead of the name; null for the name. */
    private String displayName;
    /** Left out of warp lists (it can still be used by name). */
    private boolean hidden = false;
    /** Players arrive facing a random direction. */
    private boolean randomizeYaw = false;

    public CmiWarp(String name) {
        this.name = name;
    }

    public CmiWarp(String name, CMILocation loc) {
        this.name = name;
        this.loc = loc;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CMILocation getLoc() {
        return loc;
    }

    public void setLoc(CMILocation loc) {
        this.loc = loc;
    }

    /**
     * Where a player arrives: the warp's location, facing a random direction when the warp says
     * so.
     */
    public CMILocation getLocIncRand() {
        if (loc == null || !randomizeYaw)
            return loc;
        CMILocation l = new CMILocation(loc);
        l.setYaw(ThreadLocalRandom.current().nextInt(360) - 180F);
        return l;
    }

    public UUID getCreator() {
        return creator == null ? CMI.getInstance().getServerUUID() : creator;
    }

    public void setCreator(UUID creator) {
        this.creator = creator;
    }

    /**
     * The creator's name: the console's for the server, null when the player is unknown.
     */
    public String getCreatorName() {
        if (getCreator().equals(CMI.getInstance().getServerUUID()))
            return LC.info_Console.getLocale();
        CMIUser user = CMI.getInstance().getPlayerManager().getUser(getCreator());
        return user == null ? null : user.getName();
    }

    public boolean isReqPerm() {
        return reqPerm;
    }

    public void setReqPerm(boolean reqPerm) {
        this.reqPerm = reqPerm;
    }

    public Integer getSlot() {
        return slot;
    }

    public void setSlot(Integer slot) {
        this.slot = slot;
    }

    public boolean isAutoLore() {
        return autoLore;
    }

    public void setAutoLore(boolean autoLore) {
        this.autoLore = autoLore;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item == null ? null : item.clone();
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group == null || group.isEmpty() ? null : group;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName == null || displayName.isEmpty() ? null : displayName;
    }

    /**
     * The display name when set, else the name.
     */
    public String getShownName() {
        return displayName == null ? name : displayName;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isRandomizeYaw() {
        return randomizeYaw;
    }

    public void setRandomizeYaw(boolean randomizeYaw) {
        this.randomizeYaw = randomizeYaw;
    }
}
