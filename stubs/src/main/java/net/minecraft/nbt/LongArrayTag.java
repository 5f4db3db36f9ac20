// Stand-in for the game's server classes (net.minecraft.nbt): an array of long values.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public long[] getAsArray() {
        return data;
    }

    public int size() {
        return data.length;
    }

    @Override
    public byte getId() {
        return TAG_LONG_ARRAY;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data)
            out.writeLong(v);
    }

    @Override
    public LongArrayTag copy() {
        return new LongArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag && Arrays.equals(data, ((LongArrayTag) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        // Elements print bare, as [L;1,2]; the game's text form gives each an L suffix, as
        // [L;1L,2L].
        StringBuilder b = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++)
            b.append(i == 0 ? "" : ",").append(data[i]);
        return b.append(']').toString();
    }
}
