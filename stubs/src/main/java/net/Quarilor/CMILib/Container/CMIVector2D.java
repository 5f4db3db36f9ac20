// Replacement of the maker's library: a mutable 2D vector of doubles (sizes, dimensions), stored as "x:y".
package net.Quarilor.CMILib.Container;

public class CMIVector2D {

    private double x;
    private double y;

    public CMIVector2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public CMIVector2D setX(double x) {
        this.x = x;
        return this;
    }

    public CMIVector2D setY(double y) {
        this.y = y;
        return this;
    }

    @Override
    public String toString() {
        return x + ":" + y;
    }

    /** Reads "x:y"; missing or bad parts become 0. */
    public static CMIVector2D fromString(String text) {
        CMIVector2D v = new CMIVector2D(0, 0);
        if (text == null)
            return v;
        String[] split = text.split("[:;,]");
        try {
            if (split.length > 0)
                v.x = Double.parseDouble(split[0].trim());
            if (split.length > 1)
                v.y = Double.parseDouble(split[1].trim());
        } catch (NumberFormatException e) {
        }
        return v;
    }
}
