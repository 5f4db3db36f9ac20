// Stand-in game server: the state of a sign block (the four lines of each face, glowing and waxed), written back by update().
package standin;

import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.persistence.PersistentDataContainer;

public class StandInSignState extends StandInBlockState implements Sign {

    /** What the world keeps of one sign: the lines of both faces and its flags. */
    static class Text {
        final String[][] lines = { { "", "", "", "" }, { "", "", "", "" } };
        final boolean[] glowing = new boolean[2];
        boolean waxed;
        boolean editable = true;
    }

    /** Whether the material is a sign of any kind (standing, wall, hanging). */
    static boolean isSign(org.bukkit.Material type) {
        return type != null && type.name().endsWith("_SIGN");
    }

    private final StandInBlock block;
    private final Text text = new Text();

    StandInSignState(StandInBlock block) {
        super(block);
        this.block = block;
        Text kept = world().sign(block.getX(), block.getY(), block.getZ());
        for (int side = 0; side < 2; side++) {
            System.arraycopy(kept.lines[side], 0, text.lines[side], 0, 4);
            text.glowing[side] = kept.glowing[side];
        }
        text.waxed = kept.waxed;
        text.editable = kept.editable;
    }

    private StandInWorld world() {
        return (StandInWorld) block.getWorld();
    }

    private class Face implements SignSide {
        private final int side;

        Face(int side) {
            this.side = side;
        }

        public String[] getLines() {
            return text.lines[side].clone();
        }

        public String getLine(int index) {
            return text.lines[side][index];
        }

        public void setLine(int index, String line) {
            text.lines[side][index] = line == null ? "" : line;
        }

        public boolean isGlowingText() {
            return text.glowing[side];
        }

        public void setGlowingText(boolean glowing) {
            text.glowing[side] = glowing;
        }
    }

    public String[] getLines() {
        return getSide(Side.FRONT).getLines();
    }

    public String getLine(int index) {
        return getSide(Side.FRONT).getLine(index);
    }

    public void setLine(int index, String line) {
        getSide(Side.FRONT).setLine(index, line);
    }

    public boolean isEditable() {
        return text.editable;
    }

    public void setEditable(boolean editable) {
        // Kept apart from the waxed flag here. Bukkit treats editable as the opposite of waxed, so
        // there setting one also changes the other.
        text.editable = editable;
    }

    public boolean isWaxed() {
        return text.waxed;
    }

    public void setWaxed(boolean waxed) {
        text.waxed = waxed;
    }

    public SignSide getSide(Side side) {
        return new Face(side == Side.BACK ? 1 : 0);
    }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!super.update(force, applyPhysics))
            return false;
        if (isSign(block.getType())) {
            Text kept = world().sign(block.getX(), block.getY(), block.getZ());
            for (int side = 0; side < 2; side++) {
                System.arraycopy(text.lines[side], 0, kept.lines[side], 0, 4);
                kept.glowing[side] = text.glowing[side];
            }
            kept.waxed = text.waxed;
            kept.editable = text.editable;
        }
        return true;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return world().tileData(block.getX(), block.getY(), block.getZ());
    }
}
