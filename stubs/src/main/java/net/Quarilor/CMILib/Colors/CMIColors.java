// Replacement of the maker's library: a colour picker window.
package net.Quarilor.CMILib.Colors;

import java.util.Optional;
import java.util.function.Consumer;

import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class CMIColors {

    private static final CMIChatColor[] COLORS = { CMIChatColor.BLACK, CMIChatColor.DARK_BLUE, CMIChatColor.DARK_GREEN, CMIChatColor.DARK_AQUA,
        CMIChatColor.DARK_RED, CMIChatColor.DARK_PURPLE, CMIChatColor.GOLD, CMIChatColor.GRAY, CMIChatColor.DARK_GRAY, CMIChatColor.BLUE,
        CMIChatColor.GREEN, CMIChatColor.AQUA, CMIChatColor.RED, CMIChatColor.LIGHT_PURPLE, CMIChatColor.YELLOW, CMIChatColor.WHITE };

    /**
     * Opens a window with the 16 named colours. A click gives the colour to the callback; closing
     * the window without a choice gives it an empty Optional.
     */
    public static void openGui(Player player, Consumer<Optional<CMIChatColor>> callback) {
        boolean[] picked = { false };
        CMIGui gui = new CMIGui(player) {
            @Override
            public void onClose() {
                if (!picked[0]) {
                    picked[0] = true;
                    callback.accept(Optional.empty());
                }
            }
        };
        gui.setTitle("&7Colors");
        gui.setInvSize(18);
        for (int i = 0; i < COLORS.length; i++) {
            CMIChatColor color = COLORS[i];
            CMIGuiButton button = new CMIGuiButton(i, new ItemStack(Material.LEATHER_CHESTPLATE)) {
                @Override
                public void click(GUIManager.GUIClickType type) {
                    if (picked[0])
                        return;
                    picked[0] = true;
                    callback.accept(Optional.of(color));
                }
            };
            button.setName(color.getColorCode() + color.getName());
            gui.addButton(button);
        }
        gui.open();
    }
}
