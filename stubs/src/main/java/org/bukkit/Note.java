// Stand-in for the game server API (org.bukkit): a note block's note (0 to 24 clicks).
package org.bukkit;

public class Note {
    private final byte note;

    public Note(int note) {
        if (note < 0 || note > 24)
            throw new IllegalArgumentException("The note value has to be between 0 and 24.");
        this.note = (byte) note;
    }

    public Note(int octave, Tone tone, boolean sharped) {
        // Unlike Bukkit, which also clears sharped after moving to the next tone, this stub keeps
        // it set, so the new tone is sharped too: E sharped in octave 1 gives 1*12 + F.getId(true)
        // = 12, where Bukkit gives 1*12 + 11 = 23, and B sharped becomes C sharped, not C.
        if (sharped && !tone.isSharpable())
            tone = Tone.values()[tone.ordinal() + 1 == Tone.values().length ? 0 : tone.ordinal() + 1];
        if (octave < 0 || octave > 2 || (octave == 2 && !(tone == Tone.F && sharped)))
            throw new IllegalArgumentException("Tone and octave have to be between F#0 and F#2");
        this.note = (byte) (octave * Tone.TONES_COUNT + tone.getId(sharped));
    }

    public byte getId() {
        return note;
    }

    public int getOctave() {
        return note / Tone.TONES_COUNT;
    }

    private byte getToneByte() {
        return (byte) (note % Tone.TONES_COUNT);
    }

    public Tone getTone() {
        return Tone.getById(getToneByte());
    }

    public boolean isSharped() {
        byte note = getToneByte();
        return Tone.getById(note).isSharped(note);
    }

    /** The sound pitch the client plays for this note. */
    public float getPitch() {
        return (float) Math.pow(2.0D, ((double) note - 12.0D) / 12.0D);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Note && note == ((Note) obj).note;
    }

    @Override
    public int hashCode() {
        return 31 + note;
    }

    @Override
    public String toString() {
        return "Note{" + getTone().toString() + (isSharped() ? "#" : "") + "}";
    }

    public enum Tone {
        G(0x1, true),
        A(0x3, true),
        B(0x5, false),
        C(0x6, true),
        D(0x8, true),
        E(0xA, false),
        F(0xB, true);

        private final boolean sharpable;
        private final byte id;

        /** Semitones in an octave. */
        public static final byte TONES_COUNT = 12;

        Tone(int id, boolean sharpable) {
            this.id = (byte) (id % TONES_COUNT);
            this.sharpable = sharpable;
        }

        public byte getId() {
            return getId(false);
        }

        public byte getId(boolean sharped) {
            byte id = (byte) (sharped && sharpable ? this.id + 1 : this.id);
            return (byte) (id % TONES_COUNT);
        }

        public boolean isSharpable() {
            return sharpable;
        }

        public boolean isSharped(byte id) {
            if (id == getId(false))
                return false;
            if (id == getId(true))
                return true;
            throw new IllegalArgumentException("The id isn't matching to the tone.");
        }

        public static Tone getById(byte id) {
            for (Tone t : values())
                if (t.getId(false) == id || (t.sharpable && t.getId(true) == id))
                    return t;
            return null;
        }
    }
}
