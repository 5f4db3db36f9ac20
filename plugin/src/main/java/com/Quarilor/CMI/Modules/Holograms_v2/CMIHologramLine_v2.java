package com.Quarilor.CMI.Modules.Holograms_v2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.Quarilor.CMILib.Colors.CMIChatColor;

/**
 * One line of a hologram, split into portions. "ICON:item" and "SICON:item" lines show an item,
 * "IMAGE:" lines an image; other lines are text, either plain or made of
 * "&lt;T&gt;text&lt;/T&gt;&lt;H&gt;hover&lt;/H&gt;&lt;C&gt;command&lt;/C&gt;" sections (hover and command optional).
 */
public class CMIHologramLine_v2 {

    private static final Pattern SECTION = Pattern.compile("<T>(.*?)</T>(?:<H>(.*?)</H>)?(?:<C>(.*?)</C>)?");

    private final String text;
    private final CMIHologramTextSettings textSettings;
    private CMIHoloLineType_v2 type = CMIHoloLineType_v2.text;
    private final List<CMIHologramLinePortion> portions = new ArrayList<>();

    public CMIHologramLine_v2(CMIHologramTextSettings textSettings, String text) {
        this.textSettings = textSettings;
        this.text = text == null ? "" : text;

        if (this.text.startsWith("ICON:") || this.text.startsWith("SICON:")) {
            type = CMIHoloLineType_v2.icon;
            portions.add(new CMIHologramLinePortion(new CMIHologramLineIcon_v2(this.text.substring(this.text.indexOf(':') + 1)), null, null));
            return;
        }
        if (this.text.regionMatches(true, 0, CMIHologramLineImage_v2.PREFIX, 0, CMIHologramLineImage_v2.PREFIX.length())) {
            type = CMIHoloLineType_v2.image;
            portions.add(new CMIHologramLinePortion(new CMIHologramLineImage_v2(this.text), null, null));
            return;
        }

        Matcher m = SECTION.matcher(this.text);
        while (m.find()) {
            portions.add(new CMIHologramLinePortion(new CMIHologramLineStaticText_v2(m.group(1)),
                m.group(2) == null ? null : new CMIHologramLineStaticText_v2(m.group(2)), m.group(3)));
        }
        if (portions.isEmpty())
            portions.add(new CMIHologramLinePortion(new CMIHologramLineStaticText_v2(this.text), null, null));
    }

    public String getText() {
        return text;
    }

    public CMIHoloLineType_v2 getType() {
        return type;
    }

    public List<CMIHologramLinePortion> getLinePortions() {
        return portions;
    }

    /** How many portions the line has. */
    public int getParts() {
        return portions.size();
    }

    /**
     * The width of the text in the game's font units (6 per character, as most letters take 5
     * plus 1 spacing), with the filler amount when the line asks for it. Icons and images count 0.
     */
    public int getWidth() {
        if (type != CMIHoloLineType_v2.text)
            return 0;
        int chars = 0;
        for (CMIHologramLinePortion one : portions)
            chars += CMIChatColor.stripColor(CMIChatColor.translate(one.getBaseLineData().getOriginalText())).replace("%filler%", "").length();
        if (text.contains("%filler%") && textSettings != null)
            chars += textSettings.getFillerAmount();
        return chars * 6;
    }
}
