package com.Quarilor.CMI.Modules.Holograms_v2;

/**
 * A part of a hologram line written as "&lt;T&gt;text&lt;/T&gt;&lt;H&gt;hover&lt;/H&gt;&lt;C&gt;command&lt;/C&gt;": the text shown,
 * the text shown instead while a player hovers over it, and the command run on a click.
 */
public class CMIHologramLinePortion {

    /** What a click on the portion does: its command(s), several separated by ";;". */
    public static class ClickActions {
        private final String command;

        public ClickActions(String command) {
            this.command = command;
        }

        public String getCommand() {
            return command;
        }
    }

    private final CMIHologramLineBase_v2 baseLineData;
    private final CMIHologramLineBase_v2 hoverLineData;
    private final ClickActions clickActions;

    public CMIHologramLinePortion(CMIHologramLineBase_v2 base, CMIHologramLineBase_v2 hover, String command) {
        this.baseLineData = base;
        this.hoverLineData = hover;
        this.clickActions = command == null || command.isEmpty() ? null : new ClickActions(command);
    }

    public CMIHologramLineBase_v2 getBaseLineData() {
        return baseLineData;
    }

    /** The hover text, null when the portion has none. */
    public CMIHologramLineBase_v2 getHoverLineData() {
        return hoverLineData;
    }

    /** Null when a click does nothing. */
    public ClickActions getClickActions() {
        return clickActions;
    }
}
