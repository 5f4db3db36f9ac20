package com.Quarilor.CMI.Modules.Search;

/**
 * Where in a player's data something was found: its locale key under location (empty for the
 * player's own state) and the command that shows it ([player] and [nr] filled in).
 */
public enum CMIPlayerSearchPlaceType {
    Player("", "cmi info [player]"),
    inv("inv", "cmi inv [player]"),
    invS("invS", "cmi inv [player]"),
    invB("invB", "cmi inv [player]"),
    ender("ender", "cmi ender [player]"),
    enderS("enderS", "cmi ender [player]"),
    enderB("enderB", "cmi ender [player]"),
    PlayerVaults("PlayerVault", "pv [player] [nr]");

    private final String place;
    private final String cmd;

    CMIPlayerSearchPlaceType(String place, String cmd) {
        this.place = place;
        this.cmd = cmd;
    }

    public String getPlace() {
        return place;
    }

    public String getCmd() {
        return cmd;
    }
}
