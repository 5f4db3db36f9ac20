// Stand-in for the game's server classes (net.minecraft.nbt): a list of values of one type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() {
        this(new ArrayList<>());
    }

    private ListTag(List<Tag> list) {
        this.list = list;
    }

    static ListTag readPayload(DataInput in, int depth, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(37);
        byte type = in.readByte();
        int len = in.readInt();
        if (type == TAG_END && len > 0)
            throw new IOException("Missing type on ListTag");
        accounter.accountBytes(4L * len);
        List<Tag> list = new ArrayList<>(Math.min(len, 512));
        for (int i = 0; i < len; i++)
            list.add(Tag.read(type, in, depth + 1, accounter));
        return new ListTag(list);
    }

    /** The type of the elements; TAG_END when empty. */
    public byte getElementType() {
        return list.isEmpty() ? TAG_END : list.get(0).getId();
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(getElementType());
        out.writeInt(list.size());
        for (Tag t : list)
            t.write(out);
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    /** Elements must all be of one type. */
    @Override
    public Tag set(int index, Tag tag) {
        if (list.size() > 1)
            check(tag);
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        check(tag);
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    private void check(Tag tag) {
        if (tag == null)
            throw new IllegalArgumentException("Null NBT value in list");
        byte type = getElementType();
        if (type != TAG_END && type != tag.getId())
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
    }

    public Optional<CompoundTag> getCompound(int index) {
        Tag t = index >= 0 && index < list.size() ? list.get(index) : null;
        return t instanceof CompoundTag ? Optional.of((CompoundTag) t) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    public double getDoubleOr(int index, double defaultValue) {
        Tag t = index >= 0 && index < list.size() ? list.get(index) : null;
        return t instanceof NumericTag ? ((NumericTag) t).doubleValue() : defaultValue;
    }

    public String getStringOr(int index, String defaultValue) {
        Tag t = index >= 0 && index < list.size() ? list.get(index) : null;
        return t instanceof StringTag ? ((StringTag) t).value() : defaultValue;
    }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag t : list)
            copy.add(t.copy());
        return new ListTag(copy);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag && list.equals(((ListTag) o).list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        // Elements are joined by a comma and a space, as Java lists print; the game's text form
        // joins them with a bare comma.
        return list.toString();
    }
}
