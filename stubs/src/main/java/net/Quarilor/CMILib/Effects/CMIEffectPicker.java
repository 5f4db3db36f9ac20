// Replacement of the maker's library: a window to pick a particle effect among all particle kinds, page by page.
package net.Quarilor.CMILib.Effects;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.Effects.CMIEffectManager.CMIParticle;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

/**
 * Shows every particle kind the server has, 45 a page, the picked one marked. A click picks that kind
 * (and, when asked for, shows a few of its particles in front of the player); the serialize button
 * tells the picked effect in its text form, ready to be copied.
 */
public class CMIEffectPicker {

    private static final int PER_PAGE = 45;
    private static final int SERIALIZE_SLOT = 49;

    private final Player player;
    private CMIEffect effect;
    private boolean showExampleParticle = false;
    private boolean showSerializeButton = false;

    public CMIEffectPicker(Player player, CMIEffect effect) {
        this.player = player;
        this.effect = effect;
    }

    public CMIEffect getEffect() {
        return effect;
    }

    public void setShowExampleParticle(boolean showExampleParticle) {
        this.showExampleParticle = showExampleParticle;
    }

    public void setShowSerializeButton(boolean showSerializeButton) {
        this.showSerializeButton = showSerializeButton;
    }

    private boolean showBackButton = false;
    private static final int BACK_SLOT = 48;

    /** Whether the window has a back button, which runs {@link #onGoingBack()}. */
    public void setShowBackButton(boolean showBackButton) {
        this.showBackButton = showBackButton;
    }

    /** Runs when the back button is clicked. Does nothing unless overridden. */
    public void onGoingBack() {
    }

    /** Runs when the player closes the window. Does nothing unless overridden. */
    public void onUIClose() {
    }

    /** Runs when the serialize button is clicked, after the text is shown. Does nothing unless overridden. */
    public void onSerializeClick() {
    }

    /** Runs after a click picked another effect. Does nothing unless overridden. */
    public void onUpdate() {
    }

    /** Set while the window is swapped for another page or left through the back button. */
    private boolean switching = false;

    private static List<CMIParticle> available() {
        List<CMIParticle> list = new ArrayList<CMIParticle>();
        for (CMIParticle one : CMIParticle.values())
            if (one.getParticle() != null)
                list.add(one);
        return list;
    }

    /** Opens the page that holds the picked effect (the first page when none is picked). */
    public void open() {
        int index = effect == null ? -1 : available().indexOf(effect.getParticle());
        open(index < 0 ? 1 : index / PER_PAGE + 1);
    }

    private void open(int page) {
        CMIGui gui = new CMIGui(player) {
            @Override
            public void pageChange(int next) {
                switching = true;
                CMIEffectPicker.this.open(next);
                switching = false;
            }

            @Override
            public void onClose() {
                if (!switching)
                    onUIClose();
            }
        };
        gui.setTitle(LC.info_pickParticle.getLocale());
        gui.addLock(GUIManager.InvType.Gui);
        gui.addLock(GUIManager.InvType.Main);

        List<CMIParticle> list = available();
        PageInfo pi = new PageInfo(PER_PAGE, list.size(), page);
        int slot = 0;
        for (CMIParticle one : list) {
            if (pi.isContinue())
                continue;
            if (pi.isBreak())
                break;
            boolean picked = effect != null && effect.getParticle() == one;
            CMIGuiButton button = new CMIGuiButton(slot++, picked ? CMIMaterial.LIME_DYE : CMIMaterial.FIREWORK_STAR, (picked ? "&a> " : "&e") + one.name()) {
                @Override
                public void click(GUIManager.GUIClickType type) {
                    effect = new CMIEffect(one);
                    if (showExampleParticle)
                        player.spawnParticle(one.getParticle(), player.getEyeLocation().add(player.getLocation().getDirection().multiply(2)), 10, 0.2, 0.2, 0.2, 0);
                    onUpdate();
                    switching = true;
                    CMIEffectPicker.this.open(pi.getCurrentPage());
                    switching = false;
                }
            };
            gui.addButton(button);
        }

        if (showSerializeButton) {
            String text = effect == null ? "" : effect.serialize();
            CMIGuiButton button = new CMIGuiButton(SERIALIZE_SLOT, CMIMaterial.PAPER, LC.info_particleSerialized.getLocale("[effect]", text)) {
                @Override
                public void click(GUIManager.GUIClickType type) {
                    if (effect == null)
                        return;
                    new RawMessage().addText(LC.info_particleSerialized.getLocale("[effect]", text)).addSuggestion(text).show(player);
                    onSerializeClick();
                }
            };
            gui.addButton(button);
        }

        if (showBackButton) {
            gui.addButton(new CMIGuiButton(BACK_SLOT, CMIMaterial.ARROW, LC.info_Back.getLocale()) {
                @Override
                public void click(GUIManager.GUIClickType type) {
                    switching = true;
                    onGoingBack();
                    switching = false;
                }
            });
        }

        gui.addPagination(pi);
        gui.open();
    }
}
