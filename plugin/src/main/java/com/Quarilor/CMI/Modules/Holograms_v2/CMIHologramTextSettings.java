/*
 * Holds how a hologram's text looks and converts these settings to and from a flat map. The
 * defaults come from the field initialisers, except line order, which follows the manager's
 * place-up default at construction. serialize() compares against the same defaults and leaves them
 * out. deserialize() starts from a fresh object and sends most values through the setters. Those
 * setters clamp the alphas to 0–255, the filler to at least 0 and the line width to at least 1.
 * getLineHeight() ties the line height to the vertical scale.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.Modules.Display.CMITextAlignment;

import java.util.HashMap;
import java.util.Map;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMIVector3D;

/**
 * How a hologram's text looks: line spacing, order, alignment, alpha values, background, shadow,
 * sides and scale. serialize() writes only values that differ from the defaults.
 */
public class CMIHologramTextSettings {

    /** Height of one text line of a display entity at scale 1, in blocks. */
    private static final double LINE_HEIGHT = 0.25D;

    /**
     * The 0.25 default matches LINE_HEIGHT but is a separate literal. serialize() compares against
     * its own 0.25, so changing the default means changing that literal too.
     */
    private double spacing = 0.25D;
    /**
     * downOrder is true when the manager's default does not place lines upward. "Down" is written
     * only when the value differs from that default, so changing the manager default changes how
     * holograms stored without the key load.
     */
    private boolean downOrder = !HologramManager_v2.isDefaultsPlaceUp();
    private int fillerAmount = 0;
    private CMITextAlignment textAlignment = CMITextAlignment.CENTER;
    private int textAlpha = 255;
    private int backgroundAlpha = 0;
    private CMIChatColor backgroundColor = CMIChatColor.BLACK;
    private boolean shadowed = false;
    private boolean doubleSided = true;
    private boolean seeThrough = false;
    private int lineWidth = 200;
    private CMIVector3D scale = new CMIVector3D(1D, 1D, 1D);

    public double getSpacing() {
        return spacing;
    }

    public void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    /** The height of one line: the base line height times the vertical scale. */
    public double getLineHeight() {
        // For example, a vertical scale of 2 gives 0.25 × 2 = 0.5 blocks per line.
        return LINE_HEIGHT * scale.getY();
    }

    public boolean isDownOrder() {
        return downOrder;
    }

    public void setDownOrder(boolean downOrder) {
        this.downOrder = downOrder;
    }

    public int getFillerAmount() {
        return fillerAmount;
    }

    public void setFillerAmount(int fillerAmount) {
        // Negative counts become 0. CMIHologramLine_v2.getWidth adds this many characters, at 6
        // units each, to lines that contain %filler%.
        this.fillerAmount = Math.max(0, fillerAmount);
    }

    public CMITextAlignment getTextAlignment() {
        return textAlignment;
    }

    public void setTextAlignment(CMITextAlignment textAlignment) {
        this.textAlignment = textAlignment == null ? CMITextAlignment.CENTER : textAlignment;
    }

    public int getTextAlpha() {
        return textAlpha;
    }

    public void setTextAlpha(int textAlpha) {
        // Clamped to 0–255, so 300 becomes 255 and -5 becomes 0.
        this.textAlpha = Math.max(0, Math.min(255, textAlpha));
    }

    public int getBackgroundAlpha() {
        return backgroundAlpha;
    }

    public void setBackgroundAlpha(int backgroundAlpha) {
        // Uses the same 0–255 clamp as the text alpha.
        this.backgroundAlpha = Math.max(0, Math.min(255, backgroundAlpha));
    }

    public CMIChatColor getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(CMIChatColor backgroundColor) {
        // Null becomes BLACK, which is also the default, so serialize() calls getName() only on a
        // non-null colour.
        this.backgroundColor = backgroundColor == null ? CMIChatColor.BLACK : backgroundColor;
    }

    public boolean isShadowed() {
        return shadowed;
    }

    public void setShadowed(boolean shadowed) {
        this.shadowed = shadowed;
    }

    public boolean isDoubleSided() {
        return doubleSided;
    }

    public void setDoubleSided(boolean doubleSided) {
        this.doubleSided = doubleSided;
    }

    public boolean isSeeThrough() {
        return seeThrough;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = Math.max(1, lineWidth);
    }

    public CMIVector3D getScale() {
        return scale;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> root = new HashMap<>();
        if (spacing != 0.25D)
            root.put("Spacing", spacing);
        if (downOrder != !HologramManager_v2.isDefaultsPlaceUp())
            root.put("Down", downOrder);
        if (fillerAmount != 0)
            root.put("Filler", fillerAmount);
        if (textAlignment != CMITextAlignment.CENTER)
            root.put("Align", textAlignment.toString());
        if (textAlpha != 255)
            root.put("TAlpha", textAlpha);
        if (backgroundAlpha != 0)
            root.put("BAlpha", backgroundAlpha);
        if (backgroundColor != CMIChatColor.BLACK)
            root.put("BColor", backgroundColor.getName());
        if (shadowed)
            root.put("Shadow", true);
        // doubleSided defaults to true, so only false is written. On load, a present key gives
        // true only when it holds Boolean TRUE.
        if (!doubleSided)
            root.put("Double", false);
        if (lineWidth != 200)
            root.put("LineW", lineWidth);
        // Scale is written as text with toString(). deserialize() reads it back with
        // CMIVector3D.fromString() and assigns it directly, because there is no setter.
        if (scale.getX() != 1D || scale.getY() != 1D)
            root.put("Scale", scale.toString());
        return root.isEmpty() ? null : root;
    }

    public static CMIHologramTextSettings deserialize(Map<String, Object> root) {
        CMIHologramTextSettings s = new CMIHologramTextSettings();
        if (root.get("Spacing") instanceof Number)
            s.setSpacing(((Number) root.get("Spacing")).doubleValue());
        // Any "Down" value other than Boolean TRUE sets downOrder to false.
        if (root.containsKey("Down"))
            s.setDownOrder(Boolean.TRUE.equals(root.get("Down")));
        if (root.get("Filler") instanceof Number)
            s.setFillerAmount(((Number) root.get("Filler")).intValue());
        if (root.containsKey("Align"))
            s.setTextAlignment(CMITextAlignment.getByName(String.valueOf(root.get("Align"))));
        if (root.get("TAlpha") instanceof Number)
            s.setTextAlpha(((Number) root.get("TAlpha")).intValue());
        if (root.get("BAlpha") instanceof Number)
            s.setBackgroundAlpha(((Number) root.get("BAlpha")).intValue());
        // The colour is looked up by name with CMIChatColor.getColor. A null result becomes BLACK
        // through the setter.
        if (root.containsKey("BColor"))
            s.setBackgroundColor(CMIChatColor.getColor(String.valueOf(root.get("BColor"))));
        if (root.containsKey("Shadow"))
            s.setShadowed(Boolean.TRUE.equals(root.get("Shadow")));
        if (root.containsKey("Double"))
            s.setDoubleSided(Boolean.TRUE.equals(root.get("Double")));
        if (root.get("LineW") instanceof Number)
            s.setLineWidth(((Number) root.get("LineW")).intValue());
        if (root.containsKey("Scale"))
            s.scale = CMIVector3D.fromString(String.valueOf(root.get("Scale")));
        return s;
    }
}
