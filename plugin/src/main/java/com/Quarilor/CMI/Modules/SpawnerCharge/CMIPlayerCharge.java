package com.Quarilor.CMI.Modules.SpawnerCharge;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;

import net.Quarilor.CMILib.Time.CMITimeManager;

/**
 * A player's spawner charges. Used charges come back one by one, each after the group's cool
 * down; the count never passes the group's most unless forced.
 */
public class CMIPlayerCharge {

    private final CMIUser user;
    private Integer charges = null;
    /** When the count last changed by refilling (or was set); refills count from here. */
    private long lastRefill = System.currentTimeMillis();

    public CMIPlayerCharge(CMIUser user) {
        this.user = user;
    }

    private SpawnerChargesManager.ChargeGroup getGroup() {
        return CMI.getInstance().getSpawnerChargesManager().getGroup(user.getPlayer(false));
    }

    /**
     * Whether the player has a charge group.
     */
    public boolean have() {
        return getGroup() != null;
    }

    public int getMaxCharges() {
        SpawnerChargesManager.ChargeGroup group = getGroup();
        return group == null ? 0 : group.getCharges();
    }

    /**
     * Seconds until one used charge comes back.
     */
    public int getCooldown() {
        SpawnerChargesManager.ChargeGroup group = getGroup();
        return group == null ? 0 : group.getCooldown();
    }

    private void refill() {
        int max = getMaxCharges();
        if (charges == null) {
            charges = max;
            lastRefill = System.currentTimeMillis();
            return;
        }
        long cd = getCooldown() * 1000L;
        if (charges >= max || cd <= 0) {
            lastRefill = System.currentTimeMillis();
            return;
        }
        long passed = System.currentTimeMillis() - lastRefill;
        int back = (int) (passed / cd);
        if (back <= 0)
            return;
        charges = Math.min(max, charges + back);
        lastRefill += back * cd;
    }

    public int getCharges() {
        refill();
        return charges;
    }

    public void setCharges(int amount) {
        charges = Math.max(0, amount);
        lastRefill = System.currentTimeMillis();
        user.addForDelayedSave();
    }

    /**
     * Adds charges; without force the count stops at the group's most.
     */
    public void addCharge(int amount, boolean force) {
        refill();
        int value = charges + amount;
        if (!force)
            value = Math.min(value, Math.max(getMaxCharges(), charges));
        charges = value;
        user.addForDelayedSave();
    }

    /**
     * Takes charges; without force the count stops at 0.
     */
    public void takeCharge(int amount, boolean force) {
        refill();
        int value = charges - amount;
        if (!force)
            value = Math.max(0, value);
        charges = value;
        user.addForDelayedSave();
    }

    /**
     * The stored form, "charges;time of the last refill"; null when nothing was used (a full count
     * is worked out from the group).
     */
    public String serialize() {
        return charges == null ? null : charges + ";" + lastRefill;
    }

    /**
     * Reads what serialize gave; text of another form leaves the count full.
     */
    public void deserialize(String text) {
        try {
            String[] parts = text.split(";");
            charges = Integer.parseInt(parts[0]);
            lastRefill = Long.parseLong(parts[1]);
        } catch (RuntimeException e) {
            charges = null;
        }
    }

    /**
     * Back to a full group count (the user is saved shortly).
     */
    public void reset() {
        reset(true);
    }

    /**
     * Back to a full group count; with save, the user is saved shortly.
     */
    public void reset(boolean save) {
        charges = null;
        refill();
        if (save)
            user.addForDelayedSave();
    }

    /**
     * Time until the next charge comes back, formatted; empty when full.
     */
    public String getLeftTime() {
        refill();
        if (charges >= getMaxCharges())
            return "";
        long left = lastRefill + getCooldown() * 1000L - System.currentTimeMillis();
        return CMITimeManager.to24hourShort(Math.max(0L, left));
    }
}
