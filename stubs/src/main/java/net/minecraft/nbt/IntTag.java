// Stand-in for the game's server classes (net.minecraft.nbt): a int value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) {
        this.data = data;
    }

    /**
     * A new object on every call; the game reuses cached instances for values from -128 to 1024,
     * so == between tags can differ.
     */
    public static IntTag valueOf(int data) {
        return new IntTag(data);
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data);
    }

    @Override
    public Number box() {
        return data;
    }

    @Override
    public IntTag copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntTag && Integer.compare(data, ((IntTag) o).data) == 0;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(data);
    }

    @Override
    public String toString() {
        return data + "";
    }
}
