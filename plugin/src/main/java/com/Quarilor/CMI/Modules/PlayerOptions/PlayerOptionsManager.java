package com.Quarilor.CMI.Modules.PlayerOptions;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm;

import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.entity.Player;

/**
 * The window in which a player sees and switches personal options.
 */
public class PlayerOptionsManager {

    private final CMI plugin;

    public PlayerOptionsManager(CMI plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens for the viewer a window with one button per option of the user: green when on, red
     * when off. A click switches the option when the viewer has its permission.
     */
    public void openOptionGUI(Player viewer, CMIUser user) {
        if (viewer == null || user == null)
            return;
        CMIGui gui = new CMIGui(viewer);
        gui.addLock(GUIManager.InvType.Gui);
        gui.setTitle(user.getName());

        int slot = 0;
        for (PlayerOption option : PlayerOption.values()) {
            CMIGuiButton button = new CMIGuiButton(slot++, user.getOptionState(option) ? CMIMaterial.GREEN_WOOL : CMIMaterial.RED_WOOL) {
                @Override
                public void click(GUIManager.GUIClickType click) {
                    if (!CMIPerm.command_options_$1.hasPermission(viewer, true, option.name()))
                        return;
                    user.setOptionState(option, !user.getOptionState(option));
                    updateLooks();
                    update(gui);
                }

                @Override
                public void updateLooks() {
                    boolean state = user.getOptionState(option);
                    setItem(state ? CMIMaterial.GREEN_WOOL.newItemStack() : CMIMaterial.RED_WOOL.newItemStack());
                    setName(option.getDesc());
                    clearLore();
                    addLore(state ? LC.info_variables_True.getLocale() : LC.info_variables_False.getLocale());
                }
            };
            button.updateLooks();
            gui.addButton(button);
        }

        gui.fillEmptyButtons();
        gui.open();
    }
}
