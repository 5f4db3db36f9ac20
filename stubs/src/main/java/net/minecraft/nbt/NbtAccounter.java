// Stand-in for the game's server classes (net.minecraft.nbt): limits how much memory reading data may use.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private long usage;

    public NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    /** Counts bytes; fails once the quota is passed. */
    public void accountBytes(long bytes) {
        if (usage + bytes > quota)
            throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: " + (usage + bytes) + " bytes where max allowed: " + quota);
        usage += bytes;
    }

    public long getUsage() {
        return usage;
    }

    /** Thrown when data is larger than allowed. */
    public static class NbtAccounterException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public NbtAccounterException(String message) {
            super(message);
        }
    }
}
