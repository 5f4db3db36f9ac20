/*
 * Lists the personal switches a player can toggle, each with the state it has before the player
 * chooses and a description; get looks an option up by name in any case and returns null for a
 * null or unknown name.
 */
package com.Quarilor.CMI.Modules.PlayerOptions;

/**
 * Personal settings each player can switch (cmi options), with the state a player has before
 * choosing.
 */
public enum PlayerOption {
    visibleHolograms(true, "Show holograms"),
    shiftSignEdit(true, "Edit signs with shift and right click"),
    totemBossBar(true, "Show totem cool down in the boss bar"),
    bossBarCompass(false, "Show the boss bar compass"),
    tagSound(true, "Play a sound when tagged in chat"),
    chatSpy(false, "See private chat of others"),
    cmdSpy(false, "See commands of others"),
    signSpy(false, "See sign text of others"),
    acceptingPM(true, "Accept private messages"),
    acceptingTPA(true, "Accept teleport requests"),
    acceptingMoney(true, "Accept payments"),
    chatbubble(true, "Show chat bubbles"),
    pmsound(true, "Play a sound on private messages"),
    deathmessages(true, "Show death messages"),
    notarget(false, "Monsters do not target you"),
    rideMe(false, "Let other players ride you"),
    showVehicleSpeed(false, "Show the speed of the vehicle you ride"),
    receivePets(true, "Receive pets other players gift you");

    private final boolean enabledByDefault;
    /**
     * Not final, so setDesc can replace the text at run time; each constant exists once, so the
     * new text applies everywhere the option is read.
     */
    private String desc;

    PlayerOption(boolean enabledByDefault, String desc) {
        this.enabledByDefault = enabledByDefault;
        this.desc = desc;
    }

    public boolean isEnabledByDefault() {
        return enabledByDefault;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * The option of that name (any case), or null.
     */
    public static PlayerOption get(String name) {
        // Returns at once; the loop would also find nothing, since equalsIgnoreCase is false for
        // null.
        if (name == null)
            return null;
        for (PlayerOption one : values()) {
            // Compares with the constant's declared name in any case, e.g. "CHATSPY" finds
            // chatSpy.
            if (one.name().equalsIgnoreCase(name))
                return one;
        }
        return null;
    }
}
