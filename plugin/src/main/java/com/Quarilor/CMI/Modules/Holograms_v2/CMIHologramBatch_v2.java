package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.Modules.Display.CMIBlockDisplay;
import com.Quarilor.CMI.Modules.Display.CMIDisplay;
import com.Quarilor.CMI.Modules.Display.CMITextDisplay;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.bukkit.entity.Player;

/**
 * The displays one player sees of a hologram: the text display (front, and back for double sided
 * ones), an item display per icon line (by line number) and the board.
 */
public class CMIHologramBatch_v2 {

    private static final int FRONT = 0;
    private static final int BACK = 1;

    private final Map<Integer, CMIDisplay> displays = new ConcurrentSkipListMap<>();
    private final Map<Integer, CMIHologramBatchGroup> icons = new ConcurrentSkipListMap<>();
    private CMIBlockDisplay board = null;

    public Map<Integer, CMIDisplay> getDisplays() {
        return displays;
    }

    public void addFrontDisplay(CMITextDisplay display) {
        displays.put(FRONT, display);
    }

    public void addBackDisplay(CMITextDisplay display) {
        displays.put(BACK, display);
    }

    public CMITextDisplay getFrontDisplay() {
        return (CMITextDisplay) displays.get(FRONT);
    }

    public Map<Integer, CMIHologramBatchGroup> getIcons() {
        return icons;
    }

    public CMIHologramBatchGroup getIcon(int line) {
        return icons.get(line);
    }

    public void addIcon(int line, CMIHologramBatchGroup group) {
        icons.put(line, group);
    }

    public CMIBlockDisplay getBoard() {
        return board;
    }

    public void setBoard(CMIBlockDisplay board) {
        this.board = board;
    }

    /** Hides every display from the player (the player may be null: offline). */
    public void destroy(Player player) {
        for (CMIDisplay one : displays.values())
            one.destroy(player);
        destroyIcons(player);
        destroyBoard(player);
    }

    public void destroyIcons(Player player) {
        for (CMIHologramBatchGroup one : icons.values()) {
            if (one.getDisplay() != null)
                one.getDisplay().destroy(player);
            one.setEnabled(false);
        }
        icons.clear();
    }

    public void destroyBoard(Player player) {
        if (board != null)
            board.destroy(player);
        board = null;
    }

    /** Forgets every display. */
    public void clear() {
        displays.clear();
        icons.clear();
        board = null;
    }
}
