// Stand-in for the game's server classes (net.minecraft.nbt): a number value.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number box();

    public byte byteValue() {
        return box().byteValue();
    }

    public short shortValue() {
        return box().shortValue();
    }

    public int intValue() {
        return box().intValue();
    }

    public long longValue() {
        return box().longValue();
    }

    public float floatValue() {
        return box().floatValue();
    }

    public double doubleValue() {
        return box().doubleValue();
    }
}
