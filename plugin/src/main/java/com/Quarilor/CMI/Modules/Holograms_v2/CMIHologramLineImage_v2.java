package com.Quarilor.CMI.Modules.Holograms_v2;

import java.util.ArrayList;
import java.util.List;

/**
 * An image line: "IMAGE:row1|row2|..." where each row is text (usually coloured block characters),
 * shown as one text line per row.
 */
public class CMIHologramLineImage_v2 extends CMIHologramLineBase_v2 {

    public static final String PREFIX = "IMAGE:";

    public CMIHologramLineImage_v2(String line) {
        super(line);
        setType(CMIHoloLineType_v2.image);
    }

    /** The rows of the image, colours translated; null when there are none. */
    public List<String> getImage() {
        String t = getOriginalText();
        if (t.regionMatches(true, 0, PREFIX, 0, PREFIX.length()))
            t = t.substring(PREFIX.length());
        if (t.isEmpty())
            return null;
        List<String> rows = new ArrayList<>();
        for (String one : t.split("\\|"))
            rows.add(net.Quarilor.CMILib.Colors.CMIChatColor.translate(one));
        return rows;
    }
}
