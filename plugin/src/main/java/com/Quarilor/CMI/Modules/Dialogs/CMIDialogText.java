/*
 * Holds the lines of a dialog text block, with a width and a randomize mode in which each read
 * picks a single line. It converts to and from a flat map with the keys Lines, Width and
 * Randomize, and inherits a display condition.
 */
package com.Quarilor.CMI.Modules.Dialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.Quarilor.CMILib.Container.CMIList;

public class CMIDialogText extends CMIDialogVisualField {

    private List<String> lines = new ArrayList<>();
    /**
     * Width defaults to 250, and serialize writes it only when it has been changed.
     */
    private int width = 250;
    private boolean randomize = false;

    public CMIDialogText() {
    }

    /**
     * The given list is kept, not copied, so later changes to it show up here.
     */
    public CMIDialogText(@Nonnull List<String> lines) {
	this.lines = lines;
    }

    public CMIDialogText(@Nonnull String line) {
	this.lines.add(line);
    }

    @Nonnull
    public List<String> getLines() {
	// With randomize on, each call builds a new Random and returns a one-element list, e.g. three
	// lines give one of them picked uniformly. getAllLines always returns the full list.
	if (randomize && !lines.isEmpty()) {
	    Random random = new Random();
	    return Arrays.asList(lines.get(random.nextInt(lines.size())));
	}
	return lines;
    }

    @Nonnull
    public List<String> getAllLines() {
	return lines;
    }

    public CMIDialogText setLines(@Nonnull List<String> lines) {
	this.lines = lines;
	return this;
    }

    public int getWidth() {
	return width;
    }

    public CMIDialogText setWidth(int width) {
	this.width = width;
	return this;
    }

    public boolean isRandomize() {
	return randomize;
    }

    public CMIDialogText setRandomize(boolean randomize) {
	this.randomize = randomize;
	return this;
    }

    /**
     * Clears the current list in place, then splits the text on newlines, so "a\nb" gives two
     * lines. Null leaves the list empty.
     */
    public CMIDialogText setLines(@Nullable String text) {
	lines.clear();

	if (text != null) {
	    lines.addAll(CMIList.stringToList(text, "\n"));
	}

	return this;
    }

    @Override
    public Map<String, Object> serialize() {
	Map<String, Object> m = new HashMap<>();

	if (getWidth() != 250)
	    m.put("Width", getWidth());

	if (isRandomize())
	    m.put("Randomize", isRandomize());

	if (!getAllLines().isEmpty()) {
	    m.put("Lines", getAllLines());
	}

	return m;
    }

    public static CMIDialogText deserialize(Map<String, Object> section) {
	CMIDialogText text = new CMIDialogText();

	// A single string becomes a one-line mutable list. A list is used as it is, without checking
	// its element type.
	if (section.containsKey("Lines")) {
	    Object lines = section.get("Lines");
	    if (lines instanceof List<?>) {
		text.setLines((List<String>) lines);
	    } else if (lines instanceof String) {
		text.setLines(new ArrayList<>(Arrays.asList((String) lines)));
	    }
	}

	text.setCondition(CMICustomDialogCondition.deserialize(section));

	if (section.containsKey("Width")) {
	    text.setWidth((int) section.get("Width"));
	}

	if (section.containsKey("Randomize")) {
	    text.setRandomize((boolean) section.get("Randomize"));
	}

	return text;
    }
}
