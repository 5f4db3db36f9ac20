// Stand-in game server: the state of a shulker box (a container with a colour).
package standin;

import org.bukkit.DyeColor;
import org.bukkit.block.ShulkerBox;

public class StandInShulkerBoxState extends StandInContainerState implements ShulkerBox {

    StandInShulkerBoxState(StandInBlock block) {
        super(block);
    }

    /** The colour its material names; null for the plain box. */
    public DyeColor getColor() {
        String n = getType().name();
        if (n.equals("SHULKER_BOX"))
            return null;
        try {
            return DyeColor.valueOf(n.substring(0, n.length() - "_SHULKER_BOX".length()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
