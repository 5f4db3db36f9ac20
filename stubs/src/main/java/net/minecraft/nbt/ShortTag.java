// Stand-in for the game's server classes (net.minecraft.nbt): a short value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumericTag {
    private final short data;

    public ShortTag(short data) {
        this.data = data;
    }

    /**
     * Each call makes a new object in this stub, while the game reuses cached objects for small
     * values.
     */
    public static ShortTag valueOf(short data) {
        return new ShortTag(data);
    }

    @Override
    public byte getId() {
        return TAG_SHORT;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeShort(data);
    }

    @Override
    public Number box() {
        return data;
    }

    @Override
    public ShortTag copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ShortTag && Short.compare(data, ((ShortTag) o).data) == 0;
    }

    @Override
    public int hashCode() {
        return Short.hashCode(data);
    }

    @Override
    public String toString() {
        return data + "s";
    }
}
