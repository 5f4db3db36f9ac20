// Stand-in for the game's server classes (net.minecraft.nbt): one value of the game's binary data format.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;

    byte getId();

    /** Writes the payload (no id, no name). */
    void write(DataOutput out) throws IOException;

    Tag copy();

    /** Reads a payload of the given type. */
    static Tag read(byte id, DataInput in, int depth, NbtAccounter accounter) throws IOException {
        // In this stub too-deep nesting throws IOException, while the game throws its unchecked
        // NbtAccounterException with this message.
        if (depth > 512)
            throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (id) {
        case TAG_BYTE:
            accounter.accountBytes(9);
            return ByteTag.valueOf(in.readByte());
        case TAG_SHORT:
            accounter.accountBytes(10);
            return new ShortTag(in.readShort());
        case TAG_INT:
            accounter.accountBytes(12);
            return IntTag.valueOf(in.readInt());
        case TAG_LONG:
            accounter.accountBytes(16);
            return LongTag.valueOf(in.readLong());
        case TAG_FLOAT:
            accounter.accountBytes(12);
            return FloatTag.valueOf(in.readFloat());
        case TAG_DOUBLE:
            accounter.accountBytes(16);
            return DoubleTag.valueOf(in.readDouble());
        case TAG_BYTE_ARRAY: {
            int len = in.readInt();
            accounter.accountBytes(24L + len);
            byte[] b = new byte[len];
            in.readFully(b);
            return new ByteArrayTag(b);
        }
        case TAG_STRING: {
            String s = in.readUTF();
            accounter.accountBytes(36L + 2L * s.length());
            return StringTag.valueOf(s);
        }
        case TAG_LIST:
            return ListTag.readPayload(in, depth, accounter);
        case TAG_COMPOUND:
            return CompoundTag.readPayload(in, depth, accounter);
        case TAG_INT_ARRAY: {
            int len = in.readInt();
            accounter.accountBytes(24L + 4L * len);
            int[] a = new int[len];
            for (int i = 0; i < len; i++)
                a[i] = in.readInt();
            return new IntArrayTag(a);
        }
        case TAG_LONG_ARRAY: {
            int len = in.readInt();
            accounter.accountBytes(24L + 8L * len);
            long[] a = new long[len];
            for (int i = 0; i < len; i++)
                a[i] = in.readLong();
            return new LongArrayTag(a);
        }
        // In this stub an end id (0) lands here and fails, while the game reads it as the end tag.
        default:
            throw new IOException("Invalid tag id: " + id);
        }
    }
}
