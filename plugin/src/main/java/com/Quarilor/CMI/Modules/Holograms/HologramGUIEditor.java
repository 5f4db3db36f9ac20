/*
 * Builds the inventory menus a player uses to edit one CMIHologram: a main menu (openGui), an
 * interactions menu (editInteractions) and a location menu (editLocation), which link to each
 * other through buttons. Each button is an anonymous CMIGuiButton whose click handler captures the
 * player and the hologram, changes one setting, and pushes the change to viewers through the
 * hologram manager (resetHoloForAllPlayers, update or refresh). Most handlers then rebuild their
 * menu so labels show the new value, and save. The click type picks the step size through the two
 * modifyValue overloads: left, shift-left, right and shift-right map to four given amounts, and
 * any other click maps to zero. Menus are rebuilt from scratch on every reopen, so which buttons
 * appear always follows the hologram's state at that moment.
 */
package com.Quarilor.CMI.Modules.Holograms;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIDirection;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Display.CMIBillboard;
import com.Quarilor.CMI.Modules.Display.CMITextAlignment;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.commands.CommandsHandler;
import com.Quarilor.CMI.commands.list.hologram;
import com.Quarilor.CMI.commands.list.hologrampages;

import java.util.Arrays;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Chat.ChatInput;
import net.Quarilor.CMILib.Colors.CMITextColor;
import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.Container.CMIText;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager.GUIClickType;
import net.Quarilor.CMILib.GUI.ValueSelector;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Has only static methods and no fields. All editing state lives in the hologram passed in and in
 * the CMIGui each call creates, which the handlers capture.
 */
public class HologramGUIEditor {

    /**
     * Builds and opens the main editor for holo. The button set depends on state read at build
     * time. The display-method toggle appears only from server version 1.19_R3. The display
     * settings in slots 9 to 48 appear only when isNewDisplayMethod is true, and the spacing and
     * line-of-sight buttons only when it is false. Yaw, pitch and double-sided appear only under a
     * FIXED billboard. Because handlers call openGui again after a change, a click that flips one
     * of these conditions makes buttons appear or vanish on the next screen.
     */
    public static void openGui(Player player, CMIHologram holo) {
        CMIGui gui = new CMIGui(player);
        gui.setTitle(holo.getName());
        gui.setInvSize(6);

        // This toggle is added only on 1.19_R3 or newer. On older servers, slot 0 is left to
        // fillEmptyButtons.
        if (Version.isCurrentEqualOrHigher(Version.v1_19_R3)) {
            CMIGuiButton button = new CMIGuiButton(0, CMIMaterial.ACACIA_BOAT.newItemStack()) {

                @Override
                public void click(GUIClickType type) {

                    // The page layout depends on the display method, so updatePages runs after the
                    // flag changes and before viewers are reset. Reversing these steps would reset
                    // viewers with pages built for the old method.
                    holo.setNewDisplayMethod(!holo.isNewDisplayMethod());
                    holo.updatePages();

                    CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);

                    // Reopening rebuilds every label and the conditional buttons from the new
                    // state, and save then persists it. Most handlers below follow this same
                    // order: change, push to viewers, reopen, save.
                    openGui(player, holo);
                    CMI.getInstance().getHologramManager().save();
                }
            };
            // The [state] placeholder takes the boolean as it is after any earlier click, because
            // the menu is rebuilt on each change.
            button.setName(CMILC.getIM(hologram.class, "newDisplayMethod", "[state]", holo.isNewDisplayMethod()));
            gui.addButton(button);
        }

        // Enable/Disable
        CMIGuiButton button = new CMIGuiButton(4, holo.isEnabled() ? CMIMaterial.GREEN_WOOL.newItemStack() : CMIMaterial.YELLOW_WOOL.newItemStack()) {

            @Override
            public void click(GUIClickType type) {
                // A plain toggle. The hologram's own enable and disable methods do the work, and
                // every viewer is then reset so the change shows at once.
                if (holo.isEnabled())
                    holo.disable();
                else
                    holo.enable();

                CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);

                openGui(player, holo);

                CMI.getInstance().getHologramManager().save();

            }
        };
        button.setName(CMILC.getIM(hologram.class, "enabled", "[state]", holo.isEnabled()));
        gui.addButton(button);

        // Everything in this block configures the newer display method. It is hidden once the slot
        // 0 toggle turns that method off.
        if (holo.isNewDisplayMethod()) {
            button = new CMIGuiButton(9, CMIMaterial.ACACIA_LEAVES.newItemStack()) {

                @Override
                public void click(GUIClickType type) {

                    // Only VERTICAL moves on to FIXED. Every other value, FIXED included, goes to
                    // VERTICAL. A hologram stored with some third billboard value therefore lands
                    // on VERTICAL after the first click.
                    switch (holo.getBillboard()) {
                    case VERTICAL:
                        holo.setBillboard(CMIBillboard.FIXED);
                        break;
                    default:
                        holo.setBillboard(CMIBillboard.VERTICAL);
                        break;
                    }

                    CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);

                    openGui(player, holo);

                    CMI.getInstance().getHologramManager().save();

                }
            };
            // The enum name is shown with its first letter upper-cased, for example FIXED shown
            // through firstToUpperCase.
            button.setName(CMILC.getIM(hologram.class, "followType", "[type]", CMIText.firstToUpperCase(holo.getBillboard().toString())));
            gui.addButton(button);

            // Double-sided, yaw and pitch appear only while the billboard is FIXED. Switching back
            // to VERTICAL hides them on the next open, but their stored values stay.
            if (holo.getBillboard().equals(CMIBillboard.FIXED)) {
                button = new CMIGuiButton(10, CMIMaterial.BLACK_BANNER.newItemStack()) {

                    @Override
                    public void click(GUIClickType type) {
                        // Toggles double-sided display. Viewers are reset so they see the new
                        // setting.
                        holo.setDoubleSided(!holo.isDoubleSided());

                        CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);

                        openGui(player, holo);

                        CMI.getInstance().getHologramManager().save();

                    }
                };
                button.setName(CMILC.getIM(hologram.class, "doubleSided", "[state]", holo.isDoubleSided()));
                gui.addButton(button);

                button = new CMIGuiButton(11, CMIMaterial.OAK_SIGN.newItemStack()) {

                    @Override
                    public void click(GUIClickType type) {
                        // The int overload of modifyValue gives +5 for left, +15 for shift-left,
                        // -5 for right, -15 for shift-right and 0 for any other click.
                        int yaw = holo.getYaw() + modifyValue(type, 5, 15, -5, -15);

                        // Wraps into the 0 to 359 range for normal inputs. For example, yaw 0 with
                        // a right click gives -5, then 360 - 5 = 355. Yaw 355 with a shift-left
                        // click gives 370, and 370 % 360 = 10.
                        int cuttedAngle = yaw < 0 ? 360 + yaw : yaw % 360;

                        // Math.abs only matters if the sum is below -360. For example, -370
                        // becomes 360 - 370 = -10, which is stored as 10.
                        holo.setYaw(Math.abs(cuttedAngle));

                        CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);

                        openGui(player, holo);

                        CMI.getInstance().getHologramManager().save();

                    }
                };
                button.setName(CMILC.getIM(hologram.class, "holoYaw", "[angle]", holo.getYaw()));
                gui.addButton(button);

                button = new CMIGuiButton(12, CMIMaterial.ACACIA_PRESSURE_PLATE.newItemStack()) {

                    @Override
                    public void click(GUIClickType type) {

                        // Uses the same ±5 and ±15 steps as yaw, but pitch is kept in the range
                        // -180 to 180 rather than 0 to 359.
                        int pitch = holo.getPitch() + modifyValue(type, 5, 15, -5, -15);
                        int resultPitch = pitch;
                        // A value past either end wraps to the other side. For example, pitch 180
                        // with a left click gives 185, which becomes -180 + 185 - 180 = -175.
                        // Pitch -180 with a right click gives -185, which becomes 180 - (185 -
                        // 180) = 175. Values inside the range pass through unchanged.
                        if (pitch < -180)
                            resultPitch = 180 - (-pitch - 180);
                        else if (pitch > 180)
                            resultPitch = -180 + pitch - 180;

                        holo.setPitch(resultPitch);

                        CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);

                        openGui(player, holo);

                        CMI.getInstance().getHologramManager().save();

                    }
                };
                button.setName(CMILC.getIM(hologram.class, "holoPitch", "[angle]", holo.getPitch()));
                // The pitchLimits lore line is appended under the angle label.
                button.addLore(CMILC.getIM(hologram.class, "pitchLimits"));
                gui.addButton(button);
            }

            button = new CMIGuiButton(18, CMIMaterial.BOOK.newItemStack()) {

                @Override
                public void click(GUIClickType type) {
                    // Cycles through the sequence that CMITextAlignment.next() defines. The
                    // alignment also decides whether the auto-pagination offset button appears in
                    // editInteractions.
                    holo.setTextAlignment(holo.getTextAlignment().next());

                    CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);

                    openGui(player, holo);

                    CMI.getInstance().getHologramManager().save();
                }
            };
            button.setName(CMILC.getIM(hologram.class, "alignment", "[type]", CMIText.firstToUpperCase(holo.getTextAlignment().toString())));
            gui.addButton(button);

            button = new CMIGuiButton(19, CMIMaterial.BLAZE_ROD.newItemStack()) {

                @Override
                public void click(GUIClickType type) {
                    // Toggles the text shadow. Viewers are reset afterwards.
                    holo.setShadowed(!holo.isShadowed());

                    CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);

                    openGui(player, holo);

                    CMI.getInstance().getHologramManager().save();
                }
            };
            button.setName(CMILC.getIM(hologram.class, "shadow", "[state]", holo.isShadowed()));
            gui.addButton(button);

            button = new CMIGuiButton(20, CMIMaterial.RAW_GOLD.newItemStack()) {

                @Override
                public void click(GUIClickType type) {
                    // Adds ±5 or ±15, and other clicks add 0. A Q click then forces the value to
                    // 255 and resets the hologram for all players. The Q case falls into default,
                    // which only breaks, so update still runs after both paths.
                    holo.setTextAlpha(holo.getTextAlpha() + modifyValue(type, 5, 15, -5, -15));

                    switch (type) {
                    case Q:
                        holo.setTextAlpha(255);
                        CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);
                    default:
                        break;
                    }

                    // update runs on every click, including after the Q reset. The stepped path
                    // relies on update alone, without a full reset.
                    holo.update();
                    openGui(player, holo);
                    CMI.getInstance().getHologramManager().save();
                }
            };
            button.setName(CMILC.getIM(hologram.class, "textAlpha", "[alpha]", holo.getTextAlpha()));
            button.addLore(CMILC.getIM(hologram.class, "reset"));
            gui.addButton(button);

            button = new CMIGuiButton(21, CMIMaterial.ACACIA_FENCE_GATE.newItemStack()) {

                @Override
                public void click(GUIClickType type) {
                    // Steps by ±1 or ±10. A Q click restores 1000 and does a full reset for all
                    // players, with the same fall-through as the alpha button.
                    holo.setLineWidth(holo.getLineWidth() + modifyValue(type, 1, 10, -1, -10));

                    switch (type) {
                    case Q:
                        holo.setLineWidth(1000);
                        CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);
                    default:
                        break;
                    }

                    holo.update();
                    openGui(player, holo);
                    CMI.getInstance().getHologramManager().save();
                }
            };
            button.setName(CMILC.getIM(hologram.class, "textWidth", "[width]", holo.getLineWidth()));
            button.addLore(CMILC.getIM(hologram.class, "reset"));
            gui.addButton(button);

            button = new CMIGuiButton(29, CMIMaterial.AZALEA.newItemStack()) {

                @Override
                public void click(GUIClickType type) {
                    // Steps by ±5 or ±15. A Q click restores 150 and does a full reset for all
                    // players.
                    holo.setBackgroundAlpha(holo.getBackgroundAlpha() + modifyValue(type, 5, 15, -5, -15));

                    switch (type) {
                    case Q:
                        holo.setBackgroundAlpha(150);
                        CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);
                    default:
                        break;
                    }

                    holo.update();
                    openGui(player, holo);
                    CMI.getInstance().getHologramManager().save();
                }
            };
            button.setName(CMILC.getIM(hologram.class, "bgAlpha", "[alpha]", holo.getBackgroundAlpha()));
            button.addLore(CMILC.getIM(hologram.class, "reset"));
            gui.addButton(button);

            button = new CMIGuiButton(28, CMIMaterial.PURPLE_DYE.newItemStack()) {

                @Override
                public void click(GUIClickType type) {
                    // Switches the main menu's visibility off before the colour picker opens. The
                    // picker's callback builds a fresh main menu rather than reusing this one.
                    gui.switchVisibility();

                    // The colour picker starts on the current background colour. select runs only
                    // when the player picks a colour, and only then is anything changed or saved.
                    new CMIHoloColorGui(player, holo.getBackgroundColor(), new ValueSelector<CMITextColor>() {
                        @Override
                        public void select(CMITextColor selected) {
                            holo.setBackgroundColor(selected);

                            CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);

                            // This opens a new menu through openGui, so the label reflects the
                            // chosen colour.
                            openGui(player, holo);

                            CMI.getInstance().getHologramManager().save();
                        }
                    });
                }
            };
            // The label shows the colour's code followed by its name, or its hex value when
            // getName returns null.
            button.setName(CMILC.getIM(hologram.class, "bgColor", "[color]", (holo.getBackgroundColor().getColorCode() + (holo.getBackgroundColor().getName() == null ? holo.getBackgroundColor().getHex() : holo.getBackgroundColor().getName()))));
            gui.addButton(button);

            button = new CMIGuiButton(27, CMIMaterial.CLOCK.newItemStack()) {

                @Override
                public void click(GUIClickType type) {
                    // The step is ±1 for both plain and shift clicks, because the same amounts are
                    // passed for each. The click type only chooses which light level changes.
                    double value = modifyValue(type, 1, 1, -1, -1);

                    switch (type) {
                    case Left:
                    case Right:
                        // Plain clicks change the sky level and shift clicks change the block
                        // level. Both are clamped to -1 to 15. For example, sky 15 with a left
                        // click stays at 15, and -1 with a right click stays at -1.
                        holo.setSkyLevel(CMINumber.clamp((int) (holo.getSkyLevel() + value), -1, 15));
                        break;
                    case LeftShift:
                    case RightShift:
                        holo.setBlockLevel(CMINumber.clamp((int) (holo.getBlockLevel() + value), -1, 15));
                        break;
                    // A Q click sets both levels to -1. Other click types change nothing, but
                    // still go through the refresh and save below.
                    case Q:
                        holo.setSkyLevel(-1);
                        holo.setBlockLevel(-1);
                        break;
                    default:
                        break;

                    }

                    // Three level pairs get a full reset: (-1, -1), (0, -1) and (-1, 0). Any other
                    // pair only calls update. For example, sky 0 with block -1 resets the
                    // hologram, while sky 3 with block -1 updates it.
                    if ((holo.getSkyLevel() == -1 && holo.getBlockLevel() == -1) || (holo.getSkyLevel() == 0 && holo.getBlockLevel() == -1) || (holo.getSkyLevel() == -1 && holo.getBlockLevel() == 0))
                        CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);
                    else
                        holo.update();

                    openGui(player, holo);
                    CMI.getInstance().getHologramManager().save();
                }
            };
            button.setName(CMILC.getIM(hologram.class, "lightLevels"));
            button.addLore(CMILC.getIM(hologram.class, "levels", "[sky]", holo.getSkyLevel(), "[block]", holo.getBlockLevel()));
            gui.addButton(button);

            button = new CMIGuiButton(36, CMIMaterial.PRISMARINE_CRYSTALS.newItemStack()) {

                @Override
                public void click(GUIClickType type) {
                    // The double overload is used here, with steps of ±0.1 for plain clicks and ±1
                    // for shift clicks.
                    double value = modifyValue(type, 0.1, 1D, -0.1, -1D);

                    // At or below 2 the step shrinks tenfold. For example, width 1.5 with a left
                    // click gives 1.51, while width 3 gives 3.1. Shift-right at 2.5 subtracts 1 to
                    // reach 1.5, after which shift clicks move by 0.1.
                    if (holo.getScaleW() <= 2)
                        value = value / 10;

                    double toSet = holo.getScaleW();

                    // Q resets the width to 1, and middle-click copies the current height. Both do
                    // a full reset for all players. Stepped clicks only call update, without a
                    // reset.
                    switch (type) {
                    case Q:
                        toSet = 1D;
                        holo.setScaleW(toSet);
                        CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);
                        break;
                    case MiddleMouse:
                        toSet = holo.getScaleH();
                        holo.setScaleW(toSet);
                        CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);
                        break;
                    default:
                        holo.setScaleW(CMINumber.sum(toSet, value));
                        holo.update();
                        break;
                    }

                    openGui(player, holo);
                    CMI.getInstance().getHologramManager().save();
                }
            };
            button.setName(CMILC.getIM(hologram.class, "scaleWidth", "[scale]", holo.getScaleW()));
            button.addLore(CMILC.getIM(hologram.class, "reset"));
            gui.addButton(button);

            button = new CMIGuiButton(37, CMIMaterial.END_CRYSTAL.newItemStack()) {

                @Override
                public void click(GUIClickType type) {
                    // Uses the same steps and the same at-or-below-2 rule as width. Here every
                    // branch ends in one setScaleH followed by a full reset for all players.
                    double value = modifyValue(type, 0.1, 1D, -0.1, -1D);

                    if (holo.getScaleH() <= 2)
                        value = value / 10;

                    double toSet = holo.getScaleH();

                    switch (type) {
                    case Q:
                        toSet = 1D;
                        break;
                    // Middle-click copies the width, which mirrors the width button's middle-click
                    // copying the height.
                    case MiddleMouse:
                        toSet = holo.getScaleW();
                        break;
                    default:
                        toSet = CMINumber.sum(toSet, value);
                        break;

                    }

                    holo.setScaleH(toSet);
                    CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);
                    openGui(player, holo);
                    CMI.getInstance().getHologramManager().save();
                }
            };
            button.setName(CMILC.getIM(hologram.class, "scaleHeight", "[scale]", holo.getScaleH()));
            button.addLore(CMILC.getIM(hologram.class, "reset"));
            gui.addButton(button);

            button = new CMIGuiButton(45, CMIMaterial.MUD_BRICK_SLAB.newItemStack()) {

                @Override
                public void click(GUIClickType type) {
                    // The threshold for the finer step is 1 rather than 2. For example, a left
                    // click at scale 1 gives 1.01, and at 1.5 it gives 1.6.
                    double value = modifyValue(type, 0.1, 1D, -0.1, -1D);

                    if (holo.getIconScale() <= 1)
                        value = value / 10;

                    // Q resets the scale to 1. Every other click, including zero-step ones, is
                    // added to the current scale.
                    double toSet = holo.getIconScale();

                    switch (type) {
                    case Q:
                        toSet = 1D;
                        break;
                    default:
                        toSet = CMINumber.sum(toSet, value);
                        break;

                    }

                    holo.setIconScale(toSet);
                    // The icon buttons call refresh rather than resetting the hologram for all
                    // players.
                    holo.refresh();
                    openGui(player, holo);
                    CMI.getInstance().getHologramManager().save();
                }
            };
            button.setName(CMILC.getIM(hologram.class, "iconScale", "[scale]", holo.getIconScale()));
            button.addLore(CMILC.getIM(hologram.class, "reset"));
            gui.addButton(button);

            button = new CMIGuiButton(46, CMIMaterial.WITHER_ROSE.newItemStack()) {

                @Override
                public void click(GUIClickType type) {
                    // Steps by ±0.01 for plain clicks and ±0.1 for shift clicks. Q and
                    // middle-click both set the offset back to 0.
                    double value = modifyValue(type, 0.01, 0.1, -0.01, -0.1);
                    double toSet = holo.getIconOffsetX();

                    switch (type) {
                    case Q:
                    case MiddleMouse:

                        holo.setIconOffsetX(0);
                        break;
                    default:
                        // Uses the three-argument sum overload. Its result is narrowed to float
                        // before it is stored.
                        toSet = CMINumber.sum(toSet, value, 2);
                        holo.setIconOffsetX((float) toSet);
                        break;

                    }

                    holo.refresh();
                    openGui(player, holo);
                    CMI.getInstance().getHologramManager().save();
                }
            };
            button.setName(CMILC.getIM(hologram.class, "iconXoff", "[amount]", holo.getIconOffsetX()));
            gui.addButton(button);

            button = new CMIGuiButton(47, CMIMaterial.BIRCH_SIGN.newItemStack()) {

                @Override
                public void click(GUIClickType type) {
                    // Steps by ±1 or ±10 and wraps like the hologram yaw. For example, 0 with a
                    // right click gives -1, which becomes 359. Q stores 0, ignoring the computed
                    // value.
                    int yaw = holo.getIconYaw() + modifyValue(type, 1, 10, -1, -10);
                    int resultYaw = yaw < 0 ? 360 + yaw : yaw % 360;

                    switch (type) {
                    case Q:
                        holo.setIconYaw(0);
                        break;
                    default:
                        holo.setIconYaw(resultYaw);
                        break;

                    }

                    holo.update();
                    openGui(player, holo);
                    CMI.getInstance().getHologramManager().save();
                }
            };
            button.setName(CMILC.getIM(hologram.class, "iconYaw", "[angle]", holo.getIconYaw()));
            button.addLore(CMILC.getIM(hologram.class, "reset"));
            gui.addButton(button);

            button = new CMIGuiButton(48, CMIMaterial.BIRCH_PRESSURE_PLATE.newItemStack()) {

                @Override
                public void click(GUIClickType type) {

                    // Steps by ±1 or ±10 with the same wrap as the hologram pitch. For example,
                    // 175 with a shift-left click gives 185, which becomes -175. Q stores 0.
                    int pitch = holo.getIconPitch() + modifyValue(type, 1, 10, -1, -10);
                    int resultPitch = pitch;
                    if (pitch < -180)
                        resultPitch = 180 - (-pitch - 180);
                    else if (pitch > 180)
                        resultPitch = -180 + pitch - 180;

                    switch (type) {
                    case Q:
                        holo.setIconPitch(0);
                        break;
                    default:
                        holo.setIconPitch(resultPitch);
                        break;

                    }

                    holo.update();
                    openGui(player, holo);
                    CMI.getInstance().getHologramManager().save();
                }
            };
            button.setName(CMILC.getIM(hologram.class, "iconPitch", "[angle]", holo.getIconPitch()));
            button.addLore(CMILC.getIM(hologram.class, "reset"));
            gui.addButton(button);

        }

        // This toggle and the four after it are added for both display methods. They reopen
        // through the hologram manager's openGui instead of this class's method.
        button = new CMIGuiButton(42, CMIMaterial.BOOK.newItemStack()) {

            @Override
            public void click(GUIClickType type) {

                // Only the flag is changed and saved here. Viewers are not reset by this handler.
                holo.setuSync(!holo.isuSync());

                CMI.getInstance().getHologramManager().openGui(player, holo);
                CMI.getInstance().getHologramManager().save();
            }
        };
        button.setName(CMILC.getIM("hologram", "usync", "[state]", holo.isuSync()));
        gui.addButton(button);

        // Permissions
        button = new CMIGuiButton(33, CMIMaterial.LEVER.newItemStack()) {
            @Override
            public void click(GUIClickType type) {
                // Only the flag is flipped here. No reset or update of viewers happens in this
                // handler.
                holo.setPermissionRequirement(!holo.isRequiresPermission());

                CMI.getInstance().getHologramManager().openGui(player, holo);
                CMI.getInstance().getHologramManager().save();
            }
        };
        button.setName(CMILC.getIM("hologram", "reqPermission", "[state]", holo.isRequiresPermission()));
        // While a permission is required, the lore shows the permission node built from the
        // hologram name in lower case.
        if (holo.isRequiresPermission())
            button.addLore("&6" + PermissionsManager.CMIPerm.hologram_$1.getPermission(holo.getName().toLowerCase()));
        gui.addButton(button);

        // Page change interval
        button = new CMIGuiButton(49, CMIMaterial.OAK_FENCE.newItemStack()) {

            @Override
            public void click(GUIClickType type) {
                // This call hits the int overload and the result is widened to double, so the
                // division below yields tenths. For example, interval 1 with a left click becomes
                // 1 + 0.1 = 1.1, while interval 5 with a left click becomes 6.
                double value = modifyValue(type, 1, 10, -1, -10);

                if (holo.getPageChangeIntervalSec() < 2)
                    value = value / 10;

                holo.setPageChangeIntervalSec(CMINumber.sum(holo.getPageChangeIntervalSec(), value));
                CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);
                CMI.getInstance().getHologramManager().openGui(player, holo);
                CMI.getInstance().getHologramManager().save();
            }
        };
        button.setName(CMILC.getIM("hologram", "pageInterval", "[second]", holo.getPageChangeIntervalSec()));
        button.addLore(CMILC.getIML("hologram", "pageIntervalLore"));
        // An extra lore line is added when the hologram has exactly one page.
        if (holo.getPageCount() == 1)
            button.addLore(CMILC.getIM("hologram", "pageIntervalNoPages"));
        gui.addButton(button);

        button = new CMIGuiButton(31, CMIMaterial.BLUE_WOOL.newItemStack()) {

            @Override
            public void click(GUIClickType type) {
                // Uses the same int steps and the same divide-by-ten rule below 2 as the page
                // interval.
                double value = modifyValue(type, 1, 10, -1, -10);

                if (holo.getUpdateIntervalSec() < 2)
                    value = value / 10;

                // Stepping up from -1 gets one extra unit. For example, a left click at -1 gives
                // 0.1 + 1, so the interval becomes 0.1. A shift-left click gives 1 + 1, so it
                // becomes 1. Right clicks at -1 get no extra unit and go to -1.1.
                if (holo.getUpdateIntervalSec() == -1 && value > 0)
                    value += 1;

                holo.setUpdateIntervalSec(CMINumber.sum(holo.getUpdateIntervalSec(), value));

                CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);
                // The hologram is reset for all players first and then updated, before the menu is
                // reopened.
                holo.update();
                CMI.getInstance().getHologramManager().openGui(player, holo);
                CMI.getInstance().getHologramManager().save();
            }
        };
        button.setName(CMILC.getIM("hologram", "interval", "[second]", holo.getUpdateIntervalSec()));
        button.addLore(CMILC.getIML("hologram", "intervalLore"));
        gui.addButton(button);

        button = new CMIGuiButton(22, CMIMaterial.PURPLE_WOOL.newItemStack()) {

            @Override
            public void click(GUIClickType type) {
                // hide runs before update, so the lines are removed and then shown again in the
                // new order.
                holo.setDownOrder(!holo.isDownOrder());
                holo.hide();
                holo.update();
                CMI.getInstance().getHologramManager().openGui(player, holo);
                CMI.getInstance().getHologramManager().save();
            }
        };
        button.setName(CMILC.getIM("hologram", "order", "[state]", holo.isDownOrder()));
        gui.addButton(button);

        // These buttons exist only for the older display method.
        if (!holo.isNewDisplayMethod()) {
            button = new CMIGuiButton(15, CMIMaterial.BROWN_WOOL.newItemStack()) {

                @Override
                public void click(GUIClickType type) {
                    // The step is subtracted, so a left click lowers spacing by 0.01 and a right
                    // click raises it by 0.01. Shift clicks use 0.1.
                    double value = modifyValue(type, 0.01, 0.1, -0.01, -0.1);

                    holo.setSpacing(holo.getSpacing() - value);
                    // The stored extra area is cleared before fullHoloReset, so chunk
                    // recalculation runs without the old area.
                    holo.setAreaExtra(null);

                    fullHoloReset(holo);

                    CMI.getInstance().getHologramManager().save();

                    // The selection drawn for the player reads getAreaExtra after the reset has
                    // run.
                    CMI.getInstance().getSelectionManager().setSelectionCuboid(player, holo.getAreaExtra());
                    CMI.getInstance().getSelectionManager().showSelection(player);

                    CMI.getInstance().getHologramManager().openGui(player, holo);
                }
            };
            // The label truncates to two decimals toward zero. For example, 0.287 becomes 28 and
            // then 0.28, and -0.287 becomes -0.28.
            button.setName(CMILC.getIM("hologram", "text", "[space]", (int) (holo.getSpacing() * 100) / 100D));
            button.addLore(CMILC.getIML("hologram", "iconLore"));
            gui.addButton(button);

            button = new CMIGuiButton(24, CMIMaterial.PINK_WOOL.newItemStack()) {

                @Override
                public void click(GUIClickType type) {
                    double value = modifyValue(type, 0.01, 0.1, -0.01, -0.1);

                    // Icon spacing follows the same steps, sign and area handling as line spacing.
                    holo.setIconSpacing(holo.getIconSpacing() - value);
                    holo.setAreaExtra(null);

                    fullHoloReset(holo);

                    CMI.getInstance().getHologramManager().save();
                    CMI.getInstance().getSelectionManager().setSelectionCuboid(player, holo.getAreaExtra());
                    CMI.getInstance().getSelectionManager().showSelection(player);

                    CMI.getInstance().getHologramManager().openGui(player, holo);
                }
            };
            button.setName(CMILC.getIM("hologram", "icon", "[space]", (int) (holo.getIconSpacing() * 100) / 100D));
            button.addLore(CMILC.getIML("hologram", "iconLore"));
            gui.addButton(button);

            button = new CMIGuiButton(51, CMIMaterial.ENDER_EYE.newItemStack()) {

                @Override
                public void click(GUIClickType type) {

                    // The step is subtracted, so a left click shortens the line-of-sight interval
                    // by 0.1 and a shift-left click by 1.
                    double value = modifyValue(type, 0.1, 1D, -0.1, -1D);

                    holo.setLOSInterval(holo.getLOSupdateIntervalSec() - value);

                    CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);

                    CMI.getInstance().getHologramManager().openGui(player, holo);
                    CMI.getInstance().getHologramManager().save();
                }
            };
            // The label shows whether line of sight is checked, and the lore shows the interval
            // truncated to two decimals.
            button.setName(CMILC.getIM("hologram", "los", "[state]", holo.isCheckLineOfSight()));
            button.addLore(CMILC.getIML("hologram", "losLore", "[interval]", (int) (holo.getLOSupdateIntervalSec() * 100) / 100D));
            gui.addButton(button);
        }

        // The interactions menu is offered only from 1.9_R2, and only when the pitch is 0 or the
        // billboard is not FIXED. A FIXED hologram tilted by the pitch button loses this entry.
        if (Version.isCurrentEqualOrHigher(Version.v1_9_R2) && (holo.getPitch() == 0 || !holo.getBillboard().equals(CMIBillboard.FIXED)))
            // Interactions
            gui.addButton(new CMIGuiButton(44, CMIMaterial.STICK) {

                @Override
                public void click(GUIClickType type) {
                    editInteractions(player, holo);
                }
            }.setName(CMILC.getIM(hologram.class, "interactions")));

        // Locations
        gui.addButton(new CMIGuiButton(26, CMIMaterial.COMPASS) {

            @Override
            public void click(GUIClickType type) {
                // The location menu is always reachable, whichever display method or version is in
                // use.
                editLocation(player, holo);
            }
        }.setName(CMILC.getIM(hologram.class, "locationRange")));

        // Called after every addButton so that it acts on the finished layout. open comes last.
        gui.fillEmptyButtons();
        gui.open();
    }

    /**
     * Builds and opens the interaction settings for holo. The toggle in slot 4 and the back button
     * in slot 45 are always shown. Everything else needs isInteractable. Within that, the new
     * interaction method shows hover-particle options, which hide further unless hover particles
     * are on, while the old method shows the big-button toggle. Pagination buttons need the new
     * display method. Handlers reopen this menu through editInteractions.
     */
    public static void editInteractions(Player player, CMIHologram holo) {

        CMIGui gui = new CMIGui(player);
        gui.setTitle(holo.getName());
        gui.setInvSize(6);

        // Interactable
        CMIGuiButton button = new CMIGuiButton(4, CMIMaterial.STICK.newItemStack()) {

            @Override
            public void click(GUIClickType type) {
                // After the flag flips, the packet injector is fed, cached state is cleared for
                // every online player, and nearby players are added again.
                holo.setInteractable(!holo.isInteractable());

                // The editing player is added to the packet injector only when interaction is
                // switched on. Switching it off does not remove them here.
                if (holo.isInteractable())
                    CMI.getInstance().getPacketInjector().addPlayer(player);

                // Each online player's cache entry for this hologram is dropped, and their
                // interactable holograms are rechecked, so the new flag applies to everyone and
                // not just the editor.
                for (Player one : Bukkit.getOnlinePlayers()) {
                    holo.removeFromCache(one.getUniqueId());
                    CMI.getInstance().getHologramManager().recheckInteractableHolograms(one);
                }
                // The extra-area list is refilled first and then the main one, both with the true
                // flag.
                CMI.getInstance().getHologramManager().addPlayersNearHoloExtra(holo, true);
                CMI.getInstance().getHologramManager().addPlayersNearHolo(holo, true);

                editInteractions(player, holo);
                CMI.getInstance().getHologramManager().save();
            }
        };
        button.setName(CMILC.getIM("hologram", "interact", "[state]", holo.isInteractable()));
        gui.addButton(button);

        if (holo.isInteractable()) {
            button = new CMIGuiButton(16, CMIMaterial.BOW.newItemStack()) {
                @Override
                public void click(GUIClickType type) {
                    // Builds the command text "<label> hologram editcommands <name>" and runs it
                    // as the player.
                    String command = CommandsHandler.getLabel() + " hologram editcommands " + holo.getName();
                    CMI.getInstance().performCommand(player, command);

                    // The menu is flagged to close so the command flow can continue outside it.
                    setCloseInv(true);
                }
            };
            button.setName(CMILC.getIM("hologram", "commands"));

            // Every command from getCommands(null) is listed as a lore line with a leading slash.
            for (String one : holo.getCommands(null))
                button.addLore("&7/" + one);
            gui.addButton(button);

            button = new CMIGuiButton(25, CMIMaterial.PAPER.newItemStack()) {

                @Override
                public void click(GUIClickType type) {
                    holo.setShowParticle(!holo.isShowParticle());
                    editInteractions(player, holo);
                    CMI.getInstance().getHologramManager().save();
                }
            };
            button.setName(CMILC.getIM("hologram", "particles", "[state]", holo.isShowParticle()));
            gui.addButton(button);

            // The icon is green when the new interaction method is on and yellow otherwise.
            button = new CMIGuiButton(10, holo.isNewIneractionMethod() ? CMIMaterial.GREEN_WOOL : CMIMaterial.YELLOW_WOOL) {

                @Override
                public void click(GUIClickType type) {
                    holo.setNewIneractionMethod(!holo.isNewIneractionMethod());
                    editInteractions(player, holo);
                    CMI.getInstance().getHologramManager().save();
                }
            };
            button.setName(CMILC.getIM("hologram", "newMethod", "[state]", holo.isNewIneractionMethod()));
            gui.addButton(button);

            // The new method gets hover-particle settings, and the old method gets the big-button
            // toggle in slot 11.
            if (holo.isNewIneractionMethod()) {
                button = new CMIGuiButton(11, holo.isShowHoverParticle() ? CMIMaterial.GREEN_CARPET : CMIMaterial.YELLOW_CARPET) {

                    @Override
                    public void click(GUIClickType type) {
                        holo.setShowHoverParticle(!holo.isShowHoverParticle());
                        editInteractions(player, holo);
                        CMI.getInstance().getHologramManager().save();
                    }
                };
                button.setName(CMILC.getIM("hologram", "hoverParticles", "[state]", holo.isShowHoverParticle()));
                gui.addButton(button);

                if (holo.isShowHoverParticle()) {

                    // The stabilizing option and all particle tuning buttons appear only while
                    // hover particles are on.
                    button = new CMIGuiButton(12, holo.isStabilizedHoverParticles() ? CMIMaterial.GREEN_STAINED_GLASS : CMIMaterial.YELLOW_STAINED_GLASS) {

                        @Override
                        public void click(GUIClickType type) {
                            holo.setStabilizedHoverParticles(!holo.isStabilizedHoverParticles());
                            editInteractions(player, holo);
                            CMI.getInstance().getHologramManager().save();
                        }
                    };
                    button.setName(CMILC.getIM("hologram", "stabilizedParticles", "[state]", holo.isStabilizedHoverParticles()));
                    gui.addButton(button);

                    button = new CMIGuiButton(28, CMIMaterial.OAK_FENCE) {

                        @Override
                        public void click(GUIClickType type) {
                            // Plain and shift clicks both step by one: left adds and right
                            // subtracts. Other clicks leave the count as it is but still reopen
                            // and save.
                            switch (type) {
                            case Left:
                            case LeftShift:
                                holo.setParticleCount(holo.getParticleCount() + 1);
                                break;
                            case Right:
                            case RightShift:
                                holo.setParticleCount(holo.getParticleCount() - 1);
                                break;
                            default:
                                break;

                            }
                            editInteractions(player, holo);
                            CMI.getInstance().getHologramManager().save();
                        }
                    };
                    button.setName(CMILC.getIM("hologram", "particleCount", "[count]", holo.getParticleCount()));
                    gui.addButton(button);

                    button = new CMIGuiButton(29, holo.getHoverEffect().getParticle().getIcon()) {

                        @Override
                        public void click(GUIClickType type) {
                            switch (type) {
                            case Left:
                            case LeftShift:
                                // Left picks the next particle effect after the current one, and
                                // right picks the previous one.
                                holo.setHoverEffect(holo.getHoverEffect().getParticle().getNextPartcileEffect());
                                break;
                            case Right:
                            case RightShift:
                                holo.setHoverEffect(holo.getHoverEffect().getParticle().getPrevParticleEffect());
                                break;
                            default:
                                break;
                            }

                            editInteractions(player, holo);
                            CMI.getInstance().getHologramManager().save();
                        }
                    };
                    button.setName(CMILC.getIM("hologram", "particleType", "[type]", holo.getHoverEffect().getParticle().getName()));
                    gui.addButton(button);

                    button = new CMIGuiButton(30, CMIMaterial.LADDER) {

                        @Override
                        public void click(GUIClickType type) {
                            // The signs are reversed against the main menu. A left click subtracts
                            // 0.01, a shift-left click subtracts 0.1, and right clicks add.
                            double value = modifyValue(type, -0.01, -0.1, 0.01, 0.1);

                            // The sum runs first. Q and middle-click then override it with 0, and
                            // since modifyValue returns 0 for them the sum never moved the value.
                            holo.setParticleSpacing(CMINumber.sum(holo.getParticleSpacing(), value));

                            switch (type) {
                            case MiddleMouse:
                            case Q:
                                holo.setParticleSpacing(0D);
                                break;
                            default:
                                break;
                            }

                            editInteractions(player, holo);
                            CMI.getInstance().getHologramManager().save();
                        }
                    };
                    button.setName(CMILC.getIM("hologram", "particleSpacing", "[amount]", holo.getParticleSpacing()));
                    gui.addButton(button);

                    button = new CMIGuiButton(41, CMIMaterial.BRICK_WALL) {

                        @Override
                        public void click(GUIClickType type) {
                            // Extra particle height follows the same steps and the same Q and
                            // middle-click reset to 0.
                            double value = modifyValue(type, -0.01, -0.1, 0.01, 0.1);

                            holo.setExtraParticleHeight(CMINumber.sum(holo.getExtraParticleHeight(), value));

                            switch (type) {
                            case MiddleMouse:
                            case Q:
                                holo.setExtraParticleHeight(0D);
                                break;
                            default:
                                break;
                            }

                            editInteractions(player, holo);
                            CMI.getInstance().getHologramManager().save();
                        }
                    };
                    button.setName(CMILC.getIM("hologram", "particleHeight", "[amount]", holo.getExtraParticleHeight()));
                    gui.addButton(button);

                    button = new CMIGuiButton(42, CMIMaterial.BRICK_SLAB) {

                        @Override
                        public void click(GUIClickType type) {
                            // Extra particle width uses the same pattern as height.
                            double value = modifyValue(type, -0.01, -0.1, 0.01, 0.1);

                            holo.setExtraParticleWidth(CMINumber.sum(holo.getExtraParticleWidth(), value));

                            switch (type) {
                            case MiddleMouse:
                            case Q:
                                holo.setExtraParticleWidth(0D);
                                break;
                            default:
                                break;
                            }

                            editInteractions(player, holo);
                            CMI.getInstance().getHologramManager().save();
                        }
                    };
                    button.setName(CMILC.getIM("hologram", "particleWidth", "[amount]", holo.getExtraParticleWidth()));
                    gui.addButton(button);

                    button = new CMIGuiButton(50, CMIMaterial.STONE_BRICK_WALL) {

                        @Override
                        public void click(GUIClickType type) {
                            // Particle X offset uses the same pattern and resets to 0.
                            double value = modifyValue(type, -0.01, -0.1, 0.01, 0.1);

                            holo.setParticleOffsetX(CMINumber.sum(holo.getParticleOffsetX(), value));

                            switch (type) {
                            case MiddleMouse:
                            case Q:
                                holo.setParticleOffsetX(0D);
                                break;
                            default:
                                break;
                            }

                            editInteractions(player, holo);
                            CMI.getInstance().getHologramManager().save();
                        }
                    };
                    button.setName(CMILC.getIM("hologram", "particleOffsetX", "[amount]", holo.getParticleOffsetX()));
                    gui.addButton(button);

                    button = new CMIGuiButton(51, CMIMaterial.STONE_BRICK_SLAB) {

                        @Override
                        public void click(GUIClickType type) {
                            // Particle Y offset uses the same pattern and resets to 0.
                            double value = modifyValue(type, -0.01, -0.1, 0.01, 0.1);

                            holo.setParticleOffsetY(CMINumber.sum(holo.getParticleOffsetY(), value));

                            switch (type) {
                            case MiddleMouse:
                            case Q:
                                holo.setParticleOffsetY(0D);
                                break;
                            default:
                                break;
                            }

                            editInteractions(player, holo);
                            CMI.getInstance().getHologramManager().save();
                        }
                    };
                    button.setName(CMILC.getIM("hologram", "particleOffsetY", "[amount]", holo.getParticleOffsetY()));
                    gui.addButton(button);
                }
            } else {
                // The big-button toggle exists only under the old interaction method.
                button = new CMIGuiButton(11, CMIMaterial.STONE.newItemStack()) {
                    @Override
                    public void click(GUIClickType type) {

                        holo.setBigButton(!holo.isBigButton());

                        // Only the editing player's cache entry is dropped before update, unlike
                        // the interactable toggle, which clears it for every online player.
                        holo.removeFromCache(player.getUniqueId());
                        holo.update();

                        editInteractions(player, holo);
                        CMI.getInstance().getHologramManager().save();
                    }
                };
                button.setName(CMILC.getIM("hologram", "big", "[state]", holo.isBigButton()));
                button.addLore(CMILC.getIML("hologram", "bigLore"));
                gui.addButton(button);

            }

            // Automatic pagination is offered only for the new display method.
            if (holo.isNewDisplayMethod()) {
                button = new CMIGuiButton(14, CMIMaterial.BOOK.newItemStack()) {
                    @Override
                    public void click(GUIClickType type) {

                        holo.setAutoPagination(!holo.isAutoPagination());

                        CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);

                        editInteractions(player, holo);

                        CMI.getInstance().getHologramManager().save();

                    }
                };
                button.setName(CMILC.getIM("hologram", "embeddedAutoButton", "[state]", holo.isAutoPagination()));
                gui.addButton(button);

                // The offset button is hidden while text is centred.
                if (holo.getTextAlignment() != CMITextAlignment.CENTER) {
                    button = new CMIGuiButton(15, CMIMaterial.REINFORCED_DEEPSLATE.newItemStack()) {

                        @Override
                        public void click(GUIClickType type) {

                            // Plain and shift clicks both move the offset by one: left raises it
                            // and right lowers it.
                            switch (type) {
                            case Left:
                            case LeftShift:
                                holo.setAutoPaginationOffset(holo.getAutoPaginationOffset() + 1);
                                break;
                            case Right:
                            case RightShift:
                                holo.setAutoPaginationOffset(holo.getAutoPaginationOffset() - 1);
                                break;
                            default:
                                break;
                            }

                            CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);

                            editInteractions(player, holo);
                            CMI.getInstance().getHologramManager().save();
                        }
                    };
                    // This label is a fixed string rather than a locale entry.
                    button.setName("&7Auto pagination offset: &f" + holo.getAutoPaginationOffset());
                    gui.addButton(button);
                }
            }

            // Creates a pair of clickable page holograms named after this one with "#>" and "#<"
            // suffixes. They run the hologrampages command with next or prev.
            button = new CMIGuiButton(23, CMIMaterial.ACACIA_BUTTON.newItemStack()) {

                @Override
                public void click(GUIClickType type) {

                    String name = holo.getName();
                    String nextHoloName = name + "#>";
                    String prevHoloName = name + "#<";

                    CMIHologram next = CMI.getInstance().getHologramManager().getByName(nextHoloName);
                    CMIHologram prev = CMI.getInstance().getHologramManager().getByName(prevHoloName);

                    // If either companion already exists, the click does nothing: no new
                    // holograms, no reopen and no save.
                    if (next != null || prev != null)
                        return;

                    // The player's current look direction is rotated a quarter turn each way to
                    // place the two buttons on either side.
                    CMIDirection hoorizontalDirection = CMI.getInstance().getPlayerManager().getUser(gui.getPlayer()).getLookDirection();
                    CMIDirection nextDirection = hoorizontalDirection.rotate90CounterClockWise();
                    CMIDirection prevDirection = hoorizontalDirection.rotate90ClockWise();

                    // Each button sits half a block sideways and below the hologram: 0.1 below its
                    // full height in down order, otherwise 0.2 below its anchor. The "#>" hologram
                    // takes the clockwise side and "#<" the counter-clockwise side.
                    CMIHologram nextHolo = new CMIHologram(nextHoloName, holo.getLocation().clone().add(prevDirection.getX() / 2D, holo.isDownOrder() ? -holo.getHeight() - 0.1D : -0.2D, prevDirection.getZ() / 2D));
                    CMIHologram prevHolo = new CMIHologram(prevHoloName, holo.getLocation().clone().add(nextDirection.getX() / 2D, holo.isDownOrder() ? -holo.getHeight() - 0.1D : -0.2D, nextDirection.getZ() / 2D));

                    // Both are made persistent and interactable before they are registered.
                    nextHolo.makePersistent();
                    prevHolo.makePersistent();

                    nextHolo.setInteractable(true);
                    prevHolo.setInteractable(true);

                    // The new interaction method puts the visible text, the hover text and the
                    // command into one tagged line. The old method stores the command list and a
                    // plain text line separately.
                    if (holo.isNewIneractionMethod()) {

                        // [playerName] stays in the command text as written here, with next or
                        // prev as the final argument.
                        nextHolo.addLine("<T>" + LC.info_nextPageClean.getLocale() + "</T>" + "<H>" + LC.info_nextPageClean.getLocale() + "</H>" + "<C>" + CommandsHandler.getLabel() + " " + hologrampages.class.getSimpleName() + " " + holo.getName() + " [playerName] next" + "</C>");
                        prevHolo.addLine("<T>" + LC.info_prevPageClean.getLocale() + "</T>" + "<H>" + LC.info_prevPageClean.getLocale() + "</H>" + "<C>" + CommandsHandler.getLabel() + " " + hologrampages.class.getSimpleName() + " " + holo.getName() + " [playerName] prev" + "</C>");

                    } else {
                        nextHolo.setCommands(Arrays.asList(CommandsHandler.getLabel() + " " + hologrampages.class.getSimpleName() + " " + holo.getName() + " [playerName] next"));
                        prevHolo.setCommands(Arrays.asList(CommandsHandler.getLabel() + " " + hologrampages.class.getSimpleName() + " " + holo.getName() + " [playerName] prev"));

                        nextHolo.setLines(Arrays.asList(LC.info_nextPageClean.getLocale()));
                        prevHolo.setLines(Arrays.asList(LC.info_prevPageClean.getLocale()));
                    }

                    // The holograms are registered, then updated, then saved. This handler does
                    // not reopen the menu.
                    CMI.getInstance().getHologramManager().addHologram(nextHolo);
                    CMI.getInstance().getHologramManager().addHologram(prevHolo);

                    prevHolo.update();
                    nextHolo.update();

                    CMI.getInstance().getHologramManager().save();

                }
            };
            button.setName(CMILC.getIM("hologram", "autoButton"));

            // Lore hints are added for a single-page hologram, and for each companion that already
            // exists.
            if (holo.getPageCount() == 1)
                button.addLore(CMILC.getIML("hologram", "autoButtonLore"));

            if (CMI.getInstance().getHologramManager().getByName(holo.getName() + "#>") != null)
                button.addLore(CMILC.getIM("hologram", "autoButtonForward"));

            if (CMI.getInstance().getHologramManager().getByName(holo.getName() + "#<") != null)
                button.addLore(CMILC.getIM("hologram", "autoButtonBackward"));

            gui.addButton(button);
        }

        // Returns to the main menu, which is rebuilt from the hologram's current state.
        button = new CMIGuiButton(45, CMILib.getInstance().getConfigManager().getGUIPreviousPage()) {

            @Override
            public void click(GUIClickType type) {
                openGui(player, holo);
            }
        };
        button.setName(LC.info_Back.getLocale());
        gui.addButton(button);

        gui.fillEmptyButtons();
        gui.open();
    }

    /**
     * Builds and opens the position and range editor. It offers teleport, update and visible
     * range, relocation to the player, per-axis nudges, and a chat-driven group name. When a group
     * is set, it also adds buttons that move, shift or rotate the whole group. Most handlers
     * reopen this menu through editLocation.
     */
    public static void editLocation(Player player, CMIHologram holo) {
        CMIGui gui = new CMIGui(player);
        gui.setTitle(holo.getName());
        gui.setInvSize(6);

        // Teleport to the hologram
        CMIGuiButton button = new CMIGuiButton(0, CMIMaterial.COMPASS.newItemStack()) {

            @Override
            public void click(GUIClickType type) {
                // The inventory is closed before the teleport request is made with the HoloEdit
                // type.
                player.closeInventory();
                CMI.getInstance().getTeleportHandler().teleportPlayer(player, holo.getLocation(), CMITeleportType.HoloEdit);
            }
        };
        button.setName(CMILC.getIM("hologram", "teleport"));
        gui.addButton(button);

        // Update range edit button
        button = new CMIGuiButton(10, CMIMaterial.LIME_CARPET.newItemStack()) {

            @Override
            public void click(GUIClickType type) {
                // The step is subtracted, so a left click shrinks the update range by 1 and a
                // shift-left click by 10, while right clicks grow it.
                holo.setUpdateRange(holo.getUpdateRange() - modifyValue(type, 1, 10, -1, -10));
                // Only the main area is cleared here. The visible-range button clears the extra
                // area instead.
                holo.setArea(null);

                fullHoloReset(holo);

                CMI.getInstance().getHologramManager().save();

                // The selection drawn is the main area as it stands after fullHoloReset.
                CMI.getInstance().getSelectionManager().setSelectionCuboid(player, holo.getArea());
                CMI.getInstance().getSelectionManager().showSelection(player);
                editLocation(player, holo);
            }
        };
        button.setName(CMILC.getIM("hologram", "updateRange", "[blocks]", holo.getUpdateRange()));
        button.addLore(CMILC.getIML("hologram", "updateRangeLore"));
        gui.addButton(button);

        // Visible range edit button
        button = new CMIGuiButton(19, CMIMaterial.MAGENTA_CARPET.newItemStack()) {

            @Override
            public void click(GUIClickType type) {
                // The visible range uses the same subtracted steps, but clears and shows the extra
                // area.
                holo.setShowRange(holo.getShowRange() - modifyValue(type, 1, 10, -1, -10));
                holo.setAreaExtra(null);

                fullHoloReset(holo);

                CMI.getInstance().getHologramManager().save();

                CMI.getInstance().getSelectionManager().setSelectionCuboid(player, holo.getAreaExtra());
                CMI.getInstance().getSelectionManager().showSelection(player);
                editLocation(player, holo);
            }
        };
        button.setName(CMILC.getIM("hologram", "range", "[blocks]", holo.getShowRange()));
        button.addLore(CMILC.getIML("hologram", "rangeLore"));
        gui.addButton(button);

        // Reposition button
        button = new CMIGuiButton(22, CMIMaterial.CLOCK.newItemStack()) {

            @Override
            public void click(GUIClickType type) {
                // The target starts at the player's position raised by 1, then shifts by half the
                // hologram height so the lines centre there.
                Location orLoc = player.getLocation().clone();

                orLoc.add(0D, 1D, 0D);

                // For example, with the player at y 64 and a height of 2, the position is 65 and
                // max is 1. Down order gives 66, and otherwise it gives 64.
                double max = holo.getHeight() / 2D;

                if (holo.isDownOrder())
                    orLoc.add(0D, max, 0D);
                else
                    orLoc.add(0D, -max, 0D);

                Location nLoc = null;
                // Plain clicks use the exact position. Shift clicks snap X and Z to the block and
                // then centre on it. Other click types move nothing, though reset and save still
                // run.
                switch (type) {
                case Left:
                case Right:
                    nLoc = orLoc.clone();
                    holo.setLoc(nLoc);
                    break;
                case LeftShift:
                case RightShift:
                    nLoc = orLoc.clone();
                    // For example, x 10.7 becomes 10 and then 10.5. The LeftShift and RightShift
                    // case falls into default, which only breaks.
                    nLoc.setX(nLoc.getBlockX());
                    nLoc.setZ(nLoc.getBlockZ());
                    holo.setLoc(nLoc.add(0.5D, 0D, 0.5D));
                default:
                    break;
                }

                // The hologram is reset for all players whatever the click type was.
                CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);

                editLocation(player, holo);

                // Shows the extra area as the selection after relocating.
                CMI.getInstance().getSelectionManager().setSelectionCuboid(player, holo.getAreaExtra());
                CMI.getInstance().getSelectionManager().showSelection(player);

                CMI.getInstance().getHologramManager().save();
            }
        };
        button.setName(CMILC.getIM("hologram", "relocate"));
        button.addLore(CMILC.getIML("hologram", "relocateLore"));
        gui.addButton(button);

        // Group editor
        if (holo.getGroup() != null) {
            // Group buttons appear only when the hologram belongs to a group, and they act on
            // every hologram in it.
            button = new CMIGuiButton(49, CMIMaterial.END_CRYSTAL.newItemStack()) {
                @Override
                public void click(GUIClickType type) {

                    Location nLoc = player.getLocation().clone();

                    // The group is moved to the player's position. This handler neither reopens
                    // the menu nor saves.
                    CMI.getInstance().getHologramManager().relocateHologramGroup(nLoc, holo.getGroup());
                }
            };
            button.setName("&7Relocate entire &f" + holo.getGroup() + " &7group");
            button.addLore("&7Group contains &f" + CMI.getInstance().getHologramManager().getHologramsByGroup(holo.getGroup()).size() + " &7holograms");
            gui.addButton(button);

            button = new CMIGuiButton(39, CMIMaterial.YELLOW_WOOL.newItemStack()) {

                @Override
                public void click(GUIClickType type) {

                    // A left click shifts the whole group by -0.01 on X and a shift-left click by
                    // -0.1, while right clicks shift positive. The menu is reopened but no save is
                    // called here.
                    CMI.getInstance().getHologramManager().shiftHologramGroup(new Vector(modifyValue(type, -0.01, -0.1, 0.01, 0.1), 0, 0), holo.getGroup());

                    editLocation(player, holo);
                }

            };
            // The label shows this hologram's own X truncated to two decimals, not a group-wide
            // value.
            button.setName(CMILC.getIM("hologram", "moveX", "[x]", (int) (holo.getLocation().getX() * 100) / 100D));
            button.addLore(CMILC.getIML("hologram", "shift"));
            gui.addButton(button);

            button = new CMIGuiButton(40, CMIMaterial.MAGENTA_WOOL.newItemStack()) {

                @Override
                public void click(GUIClickType type) {

                    // The Y shift uses the same signs and steps as X.
                    CMI.getInstance().getHologramManager().shiftHologramGroup(new Vector(0, modifyValue(type, -0.01, -0.1, 0.01, 0.1), 0), holo.getGroup());

                    editLocation(player, holo);
                }

            };
            button.setName(CMILC.getIM("hologram", "moveY", "[y]", (int) (holo.getLocation().getY() * 100) / 100D));
            button.addLore(CMILC.getIML("hologram", "shift"));
            gui.addButton(button);

            button = new CMIGuiButton(41, CMIMaterial.RED_WOOL.newItemStack()) {

                @Override
                public void click(GUIClickType type) {

                    // The Z shift uses the same signs and steps as X.
                    CMI.getInstance().getHologramManager().shiftHologramGroup(new Vector(0, 0, modifyValue(type, -0.01, -0.1, 0.01, 0.1)), holo.getGroup());

                    editLocation(player, holo);
                }

            };
            button.setName(CMILC.getIM("hologram", "moveZ", "[z]", (int) (holo.getLocation().getZ() * 100) / 100D));
            button.addLore(CMILC.getIML("hologram", "shift"));
            gui.addButton(button);

            button = new CMIGuiButton(50, CMIMaterial.BAMBOO_SIGN.newItemStack()) {

                @Override
                public void click(GUIClickType type) {
                    // Rotates the group's yaw by -1 for a left click or -10 for a shift-left
                    // click, with right clicks positive. This hologram's location is passed as the
                    // pivot.
                    CMI.getInstance().getHologramManager().rotateHologramYawGroup(modifyValue(type, -1, -10, 1, 10), holo.getGroup(), holo.getLocation());

                    editLocation(player, holo);
                }

            };
            // The label reuses the holoYaw text with this hologram's own yaw.
            button.setName(CMILC.getIM(hologram.class, "holoYaw", "[angle]", holo.getYaw()));
            gui.addButton(button);
        }

        button = new CMIGuiButton(48, CMIMaterial.ENDER_EYE.newItemStack()) {

            @Override
            public void click(GUIClickType type) {
                // Hides the menu while the player types the group name into chat.
                gui.switchVisibility();
                new ChatInput(player, "value~text") {

                    @Override
                    public boolean acceptInput(String msg) {
                        // Any accepted text is passed to groupHolo unchanged, and returning true
                        // accepts it.
                        CMI.getInstance().getHologramManager().groupHolo(holo, msg);
                        return true;
                    }

                    // Cancelling only switches the menu's visibility back.
                    @Override
                    public void onCancel() {
                        gui.switchVisibility();
                    }

                    @Override
                    public void onClose() {
                        // On close the visibility is switched back and a fresh location menu is
                        // built, so the group buttons reflect the new name.
                        gui.switchVisibility();

                        editLocation(player, holo);
                    }
                };
            }
        };
        // The label is fixed, and the current group is listed in the lore when there is one.
        button.setName("&7Assign group name");
        if (holo.getGroup() != null) {
            button.addLore("&7Current group: &f" + holo.getGroup());
        }
        gui.addButton(button);

        // Move horizontally using X-axis
        button = new CMIGuiButton(12, CMIMaterial.BLUE_WOOL.newItemStack()) {

            @Override
            public void click(GUIClickType type) {
                // The move is applied to a clone, which is stored through setLoc, rather than to
                // the returned location.
                Location newLoc = holo.getLocation().clone();

                // A left click moves -0.01 on X and a shift-left click -0.1, while right clicks
                // move positive.
                newLoc.add(modifyValue(type, -0.01, -0.1, 0.01, 0.1), 0D, 0D);

                holo.setLoc(newLoc);

                CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);

                editLocation(player, holo);

                CMI.getInstance().getHologramManager().save();
            }
        };
        button.setName(CMILC.getIM("hologram", "moveX", "[x]", (int) (holo.getLocation().getX() * 100) / 100D));
        button.addLore(CMILC.getIML("hologram", "shift"));
        gui.addButton(button);

        // Move vertically using Y-axis
        button = new CMIGuiButton(13, CMIMaterial.BROWN_WOOL.newItemStack()) {

            @Override
            public void click(GUIClickType type) {
                Location newLoc = holo.getLocation().clone();

                // Y uses the same signs and steps as X.
                newLoc.add(0D, modifyValue(type, -0.01, -0.1, 0.01, 0.1), 0D);

                holo.setLoc(newLoc);

                CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);

                editLocation(player, holo);

                CMI.getInstance().getHologramManager().save();
            }
        };
        button.setName(CMILC.getIM("hologram", "moveY", "[y]", (int) (holo.getLocation().getY() * 100) / 100D));
        button.addLore(CMILC.getIML("hologram", "shift"));
        gui.addButton(button);

        // Move horizontally using Z-axis
        button = new CMIGuiButton(14, CMIMaterial.GREEN_WOOL.newItemStack()) {

            @Override
            public void click(GUIClickType type) {
                Location newLoc = holo.getLocation().clone();

                // Z uses the same signs and steps as X.
                newLoc.add(0D, 0D, modifyValue(type, -0.01, -0.1, 0.01, 0.1));

                holo.setLoc(newLoc);

                CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);

                editLocation(player, holo);

                CMI.getInstance().getHologramManager().save();
            }
        };
        button.setName(CMILC.getIM("hologram", "moveZ", "[z]", (int) (holo.getLocation().getZ() * 100) / 100D));
        button.addLore(CMILC.getIML("hologram", "shift"));
        gui.addButton(button);

        // Returns to the main menu.
        button = new CMIGuiButton(45, CMILib.getInstance().getConfigManager().getGUIPreviousPage()) {

            @Override
            public void click(GUIClickType type) {
                openGui(player, holo);
            }
        };
        button.setName(LC.info_Back.getLocale());
        gui.addButton(button);

        gui.fillEmptyButtons();
        gui.open();
    }

    /**
     * Recomputes chunks and nearby players for the extra area first, then for the main area, and
     * finally resets the hologram for all players. The range and spacing handlers call it after
     * clearing an area.
     */
    private static void fullHoloReset(CMIHologram holo) {
        CMI.getInstance().getHologramManager().recalculateChunksExtra(holo);
        // The false flag here differs from the true used by the interactable toggle.
        CMI.getInstance().getHologramManager().addPlayersNearHoloExtra(holo, false);

        CMI.getInstance().getHologramManager().recalculateChunks(holo);
        CMI.getInstance().getHologramManager().addPlayersNearHolo(holo, false);
        CMI.getInstance().getHologramManager().resetHoloForAllPlayers(holo);
    }

    /**
     * Maps a click to one of four int amounts. Q, middle-click and any other type return 0, which
     * is why many handlers treat those types separately in their own switch.
     */
    private static int modifyValue(GUIClickType type, int leftClick, int leftShiftClick, int rightClick, int rightShiftClick) {
        switch (type) {
        case Left:
            return leftClick;
        case LeftShift:
            return leftShiftClick;
        case Right:
            return rightClick;
        case RightShift:
            return rightShiftClick;
        default:
            return 0;
        }
    }

    /**
     * The double counterpart of the int version. Java picks this overload only when every amount
     * is a double literal, for example (0.1, 1D, -0.1, -1D).
     */
    private static double modifyValue(GUIClickType type, double leftClick, double leftShiftClick, double rightClick, double rightShiftClick) {
        switch (type) {
        case Left:
            return leftClick;
        case LeftShift:
            return leftShiftClick;
        case Right:
            return rightClick;
        case RightShift:
            return rightShiftClick;
        default:
            return 0D;
        }
    }

}
