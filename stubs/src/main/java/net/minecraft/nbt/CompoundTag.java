// Stand-in for the game's server classes (net.minecraft.nbt): named values (the game's map type).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    public CompoundTag() {
        // Keys keep insertion order here, so write, keySet and toString follow that order; the
        // game's compound is backed by a HashMap, with no set order.
        this(new LinkedHashMap<>());
    }

    private CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    static CompoundTag readPayload(DataInput in, int depth, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(48);
        CompoundTag result = new CompoundTag();
        byte id;
        while ((id = in.readByte()) != TAG_END) {
            String name = in.readUTF();
            accounter.accountBytes(28L + 2L * name.length());
            Tag tag = Tag.read(id, in, depth + 1, accounter);
            if (result.tags.put(name, tag) == null)
                accounter.accountBytes(36);
        }
        return result;
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public Tag put(String key, Tag value) {
        if (value == null)
            throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void putByte(String key, byte value) {
        tags.put(key, ByteTag.valueOf(value));
    }

    public void putShort(String key, short value) {
        tags.put(key, ShortTag.valueOf(value));
    }

    public void putInt(String key, int value) {
        tags.put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        tags.put(key, LongTag.valueOf(value));
    }

    public void putFloat(String key, float value) {
        tags.put(key, FloatTag.valueOf(value));
    }

    public void putDouble(String key, double value) {
        tags.put(key, DoubleTag.valueOf(value));
    }

    public void putString(String key, String value) {
        tags.put(key, StringTag.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        tags.put(key, ByteTag.valueOf(value));
    }

    public void putByteArray(String key, byte[] value) {
        tags.put(key, new ByteArrayTag(value));
    }

    public void putIntArray(String key, int[] value) {
        tags.put(key, new IntArrayTag(value));
    }

    public void putLongArray(String key, long[] value) {
        tags.put(key, new LongArrayTag(value));
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    private NumericTag numeric(String key) {
        Tag t = tags.get(key);
        return t instanceof NumericTag ? (NumericTag) t : null;
    }

    public Optional<Byte> getByte(String key) {
        NumericTag t = numeric(key);
        return t == null ? Optional.empty() : Optional.of(t.byteValue());
    }

    public byte getByteOr(String key, byte defaultValue) {
        NumericTag t = numeric(key);
        return t == null ? defaultValue : t.byteValue();
    }

    public short getShortOr(String key, short defaultValue) {
        NumericTag t = numeric(key);
        return t == null ? defaultValue : t.shortValue();
    }

    public Optional<Integer> getInt(String key) {
        NumericTag t = numeric(key);
        return t == null ? Optional.empty() : Optional.of(t.intValue());
    }

    public int getIntOr(String key, int defaultValue) {
        NumericTag t = numeric(key);
        return t == null ? defaultValue : t.intValue();
    }

    public Optional<Long> getLong(String key) {
        NumericTag t = numeric(key);
        return t == null ? Optional.empty() : Optional.of(t.longValue());
    }

    public long getLongOr(String key, long defaultValue) {
        NumericTag t = numeric(key);
        return t == null ? defaultValue : t.longValue();
    }

    public float getFloatOr(String key, float defaultValue) {
        NumericTag t = numeric(key);
        return t == null ? defaultValue : t.floatValue();
    }

    public double getDoubleOr(String key, double defaultValue) {
        NumericTag t = numeric(key);
        return t == null ? defaultValue : t.doubleValue();
    }

    public boolean getBooleanOr(String key, boolean defaultValue) {
        NumericTag t = numeric(key);
        return t == null ? defaultValue : t.byteValue() != 0;
    }

    public Optional<String> getString(String key) {
        Tag t = tags.get(key);
        return t instanceof StringTag ? Optional.of(((StringTag) t).value()) : Optional.empty();
    }

    public String getStringOr(String key, String defaultValue) {
        Tag t = tags.get(key);
        return t instanceof StringTag ? ((StringTag) t).value() : defaultValue;
    }

    public Optional<CompoundTag> getCompound(String key) {
        Tag t = tags.get(key);
        return t instanceof CompoundTag ? Optional.of((CompoundTag) t) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    public Optional<ListTag> getList(String key) {
        Tag t = tags.get(key);
        return t instanceof ListTag ? Optional.of((ListTag) t) : Optional.empty();
    }

    /** The list under the key, or a new empty list that is not put into this tag. */
    public ListTag getListOrEmpty(String key) {
        return getList(key).orElseGet(ListTag::new);
    }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Tag> e : tags.entrySet())
            copy.put(e.getKey(), e.getValue().copy());
        return new CompoundTag(copy);
    }

    /** Copies the other tag's entries into this one, merging nested compounds. */
    public CompoundTag merge(CompoundTag other) {
        for (String key : other.tags.keySet()) {
            Tag t = other.tags.get(key);
            if (t instanceof CompoundTag && tags.get(key) instanceof CompoundTag)
                ((CompoundTag) tags.get(key)).merge((CompoundTag) t);
            else
                tags.put(key, t.copy());
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag && tags.equals(((CompoundTag) o).tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Keys print in insertion order and are never quoted; the game's text form sorts the keys
        // and quotes any key that holds characters outside a plain set.
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1)
                b.append(',');
            b.append(e.getKey()).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
