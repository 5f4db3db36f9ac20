package com.Quarilor.CMI.Modules.Vanish;

/**
 * What vanish changes for a vanished player, each switchable per player in vanishedit. Number
 * actions (level) go from 1 to their max value.
 */
public enum VanishAction {
    isVanished(false, "Vanished"),
    level(1, 10, "Vanish level, seen only by players with an equal or higher level"),
    PrivateMessages(false, "Can receive private messages while vanished"),
    noisyChest(false, "Opening chests makes sound and animation"),
    itemPickup(false, "Can pick up items"),
    mobAggro(false, "Mobs target the player"),
    mobSpawning(false, "Mobs spawn around the player"),
    damageToEntity(false, "Can damage entities"),
    damageFromEntity(false, "Can take damage from entities"),
    nightVision(false, "Gets night vision");

    private final boolean defaultBoolean;
    private final int defaultInt;
    private final int maxValue;
    private final boolean number;
    private String desc;

    VanishAction(boolean defaultValue, String desc) {
        this.defaultBoolean = defaultValue;
        this.defaultInt = 0;
        this.maxValue = 1;
        this.number = false;
        this.desc = desc;
    }

    VanishAction(int defaultValue, int maxValue, String desc) {
        this.defaultBoolean = defaultValue > 0;
        this.defaultInt = defaultValue;
        this.maxValue = maxValue;
        this.number = true;
        this.desc = desc;
    }

    /**
     * The value a player has before changing it.
     */
    public VanishActionState getDefaultState() {
        return number ? new VanishActionStateInt(defaultInt) : new VanishActionStateBoolean(defaultBoolean);
    }

    public boolean isNumber() {
        return number;
    }

    public int getMaxValue() {
        return maxValue;
    }

    /**
     * The slot of the action's button in the vanishedit window.
     */
    public int getSlot() {
        return ordinal();
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * The action of that name (any case), or null.
     */
    public static VanishAction get(String name) {
        if (name == null)
            return null;
        for (VanishAction one : values()) {
            if (one.name().equalsIgnoreCase(name))
                return one;
        }
        return null;
    }
}
