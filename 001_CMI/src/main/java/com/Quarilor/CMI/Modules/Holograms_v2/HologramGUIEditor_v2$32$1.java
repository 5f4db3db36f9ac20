/*
 * Material picker for a hologram board. pickedMaterial stores a chosen block material in the board
 * settings, clears the TextDisplay processor's board cache and saves through updateAndSave, while
 * validMaterial decides which entries the picker accepts. Closing the picker reopens the hologram
 * editor GUI.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.CMI;

import net.Quarilor.CMILib.Container.MaterialPicker;
import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Material;
import org.bukkit.entity.Player;

class HologramGUIEditor_v2$32$1 extends MaterialPicker {
    final HologramGUIEditor_v2$32 button;
    private final CMIHologramBoardSettings boardSettings;
    private final CMIHologram_v2 holo;
    private final Player player;

    HologramGUIEditor_v2$32$1(HologramGUIEditor_v2$32 button, Player viewer, CMIHologramBoardSettings boardSettings, CMIHologram_v2 holo, Player player) {
        super(viewer);
        this.button = button;
        this.boardSettings = boardSettings;
        this.holo = holo;
        this.player = player;
    }

    public void pickedMaterial(GUIManager.GUIClickType click, CMIMaterial material) {
        // Null picks and non-block materials are ignored, leaving the board material unchanged and
        // nothing saved.
        if (material == null) {
            return;
        }

        if (!material.getMaterial().isBlock()) {
            return;
        }

        boardSettings.setMaterial(material);

        ((CMIHologramProcessorDisplay) holo.getProcessor(CMIHologramType.TextDisplay)).resetBoardCache();

        HologramGUIEditor_v2.updateAndSave(holo);
    }

    @Override
    public boolean validMaterial(CMIMaterial material) {
        // Example: CMIMaterial.STONE resolving to Material.STONE passes here, while any other
        // entry resolving to Material.STONE is rejected by the next check.
        if (material.equals(CMIMaterial.STONE) && Material.STONE.equals(material.getMaterial()))
            return true;
        // Entries that fall back to plain stone are not real blocks on this server version
        if (!material.equals(CMIMaterial.STONE) && Material.STONE.equals(material.getMaterial()))
            return false;

        // Remaining entries pass only if they resolve to a non-null material that is a block.
        if (material.getMaterial() == null || !material.getMaterial().isBlock()) {
            return false;
        }
        return true;
    }

    @Override
    public void onUIClose() {
        // openGui is run as a separate task through CMIScheduler rather than directly inside the
        // close callback.
        CMIScheduler.runTask(CMI.getInstance(), () -> HologramGUIEditor_v2.openGui(player, this.holo));
    }
}
