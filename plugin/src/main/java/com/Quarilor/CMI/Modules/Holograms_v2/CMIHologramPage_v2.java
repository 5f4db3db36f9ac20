package com.Quarilor.CMI.Modules.Holograms_v2;

import java.util.ArrayList;
import java.util.List;

/** One page of a hologram: its lines, their shown count, height and width, and page commands. */
public class CMIHologramPage_v2 {

    private final List<CMIHologramLine_v2> lines = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();
    private double height = 0;
    private int width = 0;
    private int lineCount = 0;

    public synchronized CMIHologramLine_v2 getLine(int index) {
        return index >= 0 && index < lines.size() ? lines.get(index) : null;
    }

    /** Puts the line at the index, replacing the line there; past the end it is appended. */
    public synchronized void addLine(int index, CMIHologramLine_v2 line) {
        if (index < lines.size())
            lines.set(index, line);
        else
            lines.add(line);
    }

    /** Drops the lines from the index on. */
    public synchronized void trimToLimit(int limit) {
        while (lines.size() > limit)
            lines.remove(lines.size() - 1);
    }

    public synchronized List<CMIHologramLine_v2> getLines() {
        return new ArrayList<>(lines);
    }

    public List<String> getCommands() {
        return commands;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    /** The width of the widest line. */
    public synchronized void calculateWidth() {
        int w = 0;
        for (CMIHologramLine_v2 one : lines)
            w = Math.max(w, one.getWidth());
        width = w;
    }

    public int getLineCount() {
        return lineCount;
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }
}
