/*
 * Builds the in-game chest-inventory editors for version-2 holograms: a main settings screen, an
 * interactions screen, a location and range screen, and a shared editor for 2D and 3D vectors.
 * Each screen is rebuilt from scratch whenever it opens. Most clicks change the hologram's
 * settings objects, then go through a finalize helper that requests a refresh, saves through the
 * hologram manager and reopens the right screen, so labels show the new values. The vector editor
 * changes the vector it is given and passes it to a caller-supplied callback that clamps and
 * saves; a second callback returns to the calling screen. modifyValue turns each click type into a
 * step size.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIDirection;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Display.CMIBillboard;
import com.Quarilor.CMI.Modules.Display.CMITextAlignment;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.commands.CommandsHandler;
import com.Quarilor.CMI.commands.list.hologram2;
import com.Quarilor.CMI.commands.list.hologrampages;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Colors.CMIColors;
import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.Container.CMIText;
import net.Quarilor.CMILib.Container.CMIVector2D;
import net.Quarilor.CMILib.Container.CMIVector3D;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.GUI.GUIManager.GUIAction;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Messages.CMIMessages;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Holds only static methods; all editor state lives in the hologram's settings objects and in the
 * closures each screen captures while it is built.
 */
public class HologramGUIEditor_v2 {

    /**
     * Shared ending for main-screen clicks: refresh and save through updateAndSave, then rebuild
     * the main screen so every button name and lore line reads the changed settings.
     */
    static void finalizeClick(Player player, CMIHologramBase_v2 holo) {
	updateAndSave(holo);
	openGui(player, holo);
    }

    /**
     * Same ending as finalizeClick, but it returns the player to the interactions screen.
     */
    private static void finalizeInteractions(Player player, CMIHologramBase_v2 holo) {
	updateAndSave(holo);
	editInteractions(player, holo);
    }

    /**
     * Same ending as finalizeClick, but it returns the player to the location and range screen.
     */
    static void finalizeRanges(Player player, CMIHologramBase_v2 holo) {
	updateAndSave(holo);
	editLocation(player, holo);
    }

    /**
     * Requests billboard, text, show, icon and location updates together, whichever setting
     * changed, then saves through the hologram manager. Every finalize helper and every
     * vector-editor callback in this class ends up here.
     */
    static void updateAndSave(CMIHologramBase_v2 holo) {
	holo.requestUpdate(CMIHologramUpdateType.Billboard, CMIHologramUpdateType.Text, CMIHologramUpdateType.Show, CMIHologramUpdateType.ShowIcon, CMIHologramUpdateType.Location);
	CMI.getInstance().getHologramManager_v2().save();
    }

    /**
     * Builds and opens the six-row main editor. Display holograms (CMIHologramDisplay) get the
     * billboard, text appearance, board, light and icon transform buttons. Other holograms get the
     * icon spacing and line-of-sight buttons. The remaining buttons are shared by both.
     */
    public static void openGui(Player player, CMIHologramBase_v2 holo) {

	// Closing the screen saves through the manager, on top of the save that each click already
	// does.
	CMIGui gui = new CMIGui(player) {
	    @Override
	    public void onClose() {
		CMI.getInstance().getHologramManager_v2().save();
	    }
	};

	gui.setTitle(holo.getName());

	gui.setInvSize(6);

	CMIHologramSettings settings = holo.getSettings();
	CMIHologramTextSettings textSettings = holo.getTextSettings();
	CMIHologramIconSettings iconSettings = holo.getIconSettings();
	CMIHologramPageSettings pageSettings = holo.getPageSettings();

	boolean isDisplay = holo instanceof CMIHologramDisplay;

	// The wool colour and the name show the enabled state at build time. The click toggles the
	// state, rebuilds the screen and then saves.
	CMIGuiButton button = new CMIGuiButton(6, holo.isEnabled() ? CMIMaterial.GREEN_WOOL.newItemStack() : CMIMaterial.YELLOW_WOOL.newItemStack()) {

	    @Override
	    public void click(GUIManager.GUIClickType click) {
		if (holo.isEnabled())
		    holo.disable();
		else
		    holo.enable();
		openGui(player, holo);
		CMI.getInstance().getHologramManager_v2().save();
	    }
	};

	button.setName(CMILC.getIM(hologram2.class, "enabled", "[state]", holo.isEnabled()));

	gui.addButton(button);

	if (isDisplay) {

	    button = new CMIGuiButton(0, CMIMaterial.ACACIA_LEAVES.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {
		    // Cycles the billboard mode: VERTICAL goes to HORIZONTAL, HORIZONTAL to FIXED, FIXED
		    // to CENTER, and CENTER or any other value falls into the default and goes back to
		    // VERTICAL.
		    switch (settings.getBillboard()) {
		    case VERTICAL:
			settings.setBillboard(CMIBillboard.HORIZONTAL);
			break;
		    case FIXED:
			settings.setBillboard(CMIBillboard.CENTER);
			break;
		    case HORIZONTAL:
			settings.setBillboard(CMIBillboard.FIXED);
			break;
		    default:
			settings.setBillboard(CMIBillboard.VERTICAL);
			break;
		    }
		    holo.resetCache();
		    finalizeClick(player, holo);
		}
	    };

	    button.setName(CMILC.getIM(hologram2.class, "followType", "[type]", CMIText.firstToUpperCase(settings.getBillboard().toString())));
	    gui.addButton(button);

	    // Double-sided and direction buttons appear only when the current billboard mode reports
	    // it can have a back side. Changing the mode rebuilds the screen, which adds or removes
	    // them.
	    if (settings.getBillboard().isCanHaveBackSide()) {
		button = new CMIGuiButton(1, CMIMaterial.BLACK_BANNER.newItemStack()) {
		    @Override
		    public void click(GUIManager.GUIClickType click) {
			textSettings.setDoubleSided(!textSettings.isDoubleSided());
			holo.resetCache();
			finalizeClick(player, holo);
		    }
		};

		button.setName(CMILC.getIM(hologram2.class, "doubleSided", "[state]", textSettings.isDoubleSided()));
		gui.addButton(button);

		button = new CMIGuiButton(11, CMIMaterial.OAK_SIGN.newItemStack()) {
		    @Override
		    public void click(GUIManager.GUIClickType click) {
			switch (click) {
			case Q:
			    // Q sets the direction's X and Y back to zero and saves without reopening the
			    // screen.
			    settings.getDirection().setX(0D);
			    settings.getDirection().setY(0D);
			    updateAndSave(holo);
			    break;

			default:
			    // Opens the vector editor on the direction with no Z button. A click steps by 1
			    // (10 with shift), and Q in the editor resets an axis to 0. X is clamped to ±90. Y
			    // is wrapped by adding 180, taking the remainder by 360 and subtracting 180: for
			    // example, 190 becomes 370 % 360 - 180 = -170.
			    HologramGUIEditor_v2.openVectorEditor(player, settings.getDirection(), false, 1D, 0, v -> openGui(player, holo), v -> {
				v.setX(CMINumber.clamp(v.getX(), -90D, 90));
				v.setY((v.getY() + 180) % 360 - 180);
				updateAndSave(holo);
			    });
			    break;
			}
		    }
		};

		// The label shows yaw and pitch as the settings getters report them, not the raw vector
		// fields.
		button.setName(CMILC.getIM(hologram2.class, "directionBasic", "[yaw]", settings.getYaw(), "[pitch]", settings.getPitch()));
		button.addLore(CMILC.getIM(hologram2.class, "reset"));
		gui.addButton(button);
	    }

	    button = new CMIGuiButton(9, CMIMaterial.PRISMARINE_CRYSTALS.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {
		    switch (click) {
		    case Q:
			// Q resets the text scale to 1 by 1 and calls updateLooks, which redraws this button's
			// lore in place instead of reopening the screen.
			textSettings.getScale().setX(1D);
			textSettings.getScale().setY(1D);
			updateAndSave(holo);
			updateLooks();
			break;
		    default:
			// Scale editor with no Z button: it steps by 0.01 (0.1 with shift), Q in the editor
			// resets an axis to 1, and each axis is clamped to 0..999.
			HologramGUIEditor_v2.openVectorEditor(player, textSettings.getScale(), false, 0.01D, 1, v -> openGui(player, holo), v -> {
			    v.setX(CMINumber.clamp(v.getX(), 0D, 999));
			    v.setY(CMINumber.clamp(v.getY(), 0D, 999));
			    updateAndSave(holo);
			});
			break;
		    }
		};

		@Override
		public void updateLooks() {
		    clearLore();
		    addLore(CMILC.getIM(hologram2.class, "scaleBasic", "[width]", textSettings.getScale().getX(), "[height]", textSettings.getScale().getY()));
		    addLore(CMILC.getIM(hologram2.class, "reset"));
		    update();
		};
	    };

	    button.setName(CMILC.getIM(hologram2.class, "scale"));
	    gui.addButton(button);

	    button = new CMIGuiButton(10, CMIMaterial.ACACIA_BOAT.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {
		    switch (click) {
		    case Q:
			// Q replaces the center offset with a new zero vector and saves.
			settings.setCenterOffset(new CMIVector3D(0D, 0D, 0D));
			updateAndSave(holo);
			break;
		    default:
			// Offset editor with a Z button, step 0.01 and reset value 0. Only X and Y go through
			// the ±99 clamp in the callback.
			HologramGUIEditor_v2.openVectorEditor(player, settings.getCenterOffset(), true, 0.01D, 0D, v -> openGui(player, holo), v -> {
			    v.setX(CMINumber.clamp(v.getX(), -99D, 99));
			    v.setY(CMINumber.clamp(v.getY(), -99D, 99));
			    updateAndSave(holo);
			});
			break;
		    }
		};
	    };

	    button.setName(CMILC.getIM(hologram2.class, "offset"));
	    button.addLore(CMILC.getIM(hologram2.class, "vectorFull", "[x]", settings.getCenterOffset().getX(), "[y]", settings.getCenterOffset().getY(), "[z]",
		settings.getCenterOffset().getZ()));
	    button.addLore(CMILC.getIM(hologram2.class, "reset"));

	    gui.addButton(button);

	    button = new CMIGuiButton(18, CMIMaterial.BOOK.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {
		    // Moves to the next alignment. The hologram's cache is reset only when the new
		    // alignment is CENTER.
		    textSettings.setTextAlignment(textSettings.getTextAlignment().next());
		    if (textSettings.getTextAlignment().equals(CMITextAlignment.CENTER))
			holo.resetCache();
		    finalizeClick(player, holo);
		}
	    };

	    button.setName(CMILC.getIM(hologram2.class, "alignment", "[type]", CMIText.firstToUpperCase(textSettings.getTextAlignment().toString())));

	    gui.addButton(button);

	    button = new CMIGuiButton(19, CMIMaterial.BLAZE_ROD.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {
		    // Toggles the text shadow. The cache is reset only when the shadow is switched off.
		    textSettings.setShadowed(!textSettings.isShadowed());
		    if (!textSettings.isShadowed())
			holo.resetCache();
		    finalizeClick(player, holo);
		}
	    };

	    button.setName(CMILC.getIM(hologram2.class, "shadow", "[state]", textSettings.isShadowed()));

	    gui.addButton(button);

	    button = new CMIGuiButton(20, CMIMaterial.RAW_GOLD.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {

		    // Right adds 5, right-shift 15, left subtracts 5, left-shift 15. This method applies
		    // no clamp. For Q, modifyValue returns 0, so the sum leaves the value unchanged and
		    // the switch then sets it to 255.
		    textSettings.setTextAlpha(textSettings.getTextAlpha() + modifyValue(click, 5, 15, -5, -15));
		    switch (click) {
		    case Q:
			textSettings.setTextAlpha(255);
			break;
		    default:
			break;
		    }

		    finalizeClick(player, holo);
		}
	    };
	    button.setName(CMILC.getIM(hologram2.class, "textAlpha", "[alpha]", textSettings.getTextAlpha()));
	    button.addLore(CMILC.getIM(hologram2.class, "reset"));
	    gui.addButton(button);

	    button = new CMIGuiButton(21, CMIMaterial.ACACIA_FENCE_GATE.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {

		    // Same pattern as the alpha button with steps of 1 and 10. Q sets the line width to
		    // 1000.
		    textSettings.setLineWidth(textSettings.getLineWidth() + modifyValue(click, 1, 10, -1, -10));
		    switch (click) {
		    case Q:
			textSettings.setLineWidth(1000);
			break;
		    default:
			break;
		    }

		    finalizeClick(player, holo);
		}
	    };
	    button.setName(CMILC.getIM(hologram2.class, "textWidth", "[width]", textSettings.getLineWidth()));
	    button.addLore(CMILC.getIM(hologram2.class, "reset"));
	    gui.addButton(button);

	    button = new CMIGuiButton(30, CMIMaterial.INK_SAC.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {

		    // Filler amount steps by 1 or 10 in the same way. Q sets it to 245.
		    textSettings.setFillerAmount(textSettings.getFillerAmount() + modifyValue(click, 1, 10, -1, -10));
		    switch (click) {
		    case Q:
			textSettings.setFillerAmount(245);
			break;
		    default:
			break;
		    }

		    finalizeClick(player, holo);
		}
	    };
	    button.setName(CMILC.getIM(hologram2.class, "textFiller", "[width]", textSettings.getFillerAmount()));
	    button.addLore(CMILC.getIM(hologram2.class, "textFillerExplanation"));
	    button.addLore(CMILC.getIM(hologram2.class, "reset"));
	    gui.addButton(button);

	    // Adds the board buttons in slots 36 to 39. This is reached only for display holograms.
	    boardButtons(gui, player, holo, holo.getBoardSettings());

	    button = new CMIGuiButton(29, CMIMaterial.AZALEA.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {

		    // Background alpha steps by 5 or 15, as text alpha does. Q sets it to 150.
		    textSettings.setBackgroundAlpha(textSettings.getBackgroundAlpha() + modifyValue(click, 5, 15, -5, -15));
		    switch (click) {
		    case Q:
			textSettings.setBackgroundAlpha(150);
			break;
		    default:
			break;
		    }

		    finalizeClick(player, holo);
		}
	    };
	    button.setName(CMILC.getIM(hologram2.class, "bgAlpha", "[alpha]", textSettings.getBackgroundAlpha()));
	    button.addLore(CMILC.getIM(hologram2.class, "reset"));
	    gui.addButton(button);

	    button = new CMIGuiButton(28, CMIMaterial.PURPLE_DYE.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {
		    // Opens the colour picker. An empty result, meaning no colour was chosen, leaves the
		    // background unchanged. The main screen is reopened in both cases. This path saves
		    // only when the screen closes.
		    CMIColors.openGui(player, (t) -> {

			t.ifPresent(c -> {
			    textSettings.setBackgroundColor(c);
			    holo.resetCache();
			});

			openGui(player, holo);
		    });
		}
	    };
	    // The label puts the colour's chat code in front of its name, or in front of its hex value
	    // when the colour has no name.
	    button.setName(CMILC.getIM(hologram2.class, "bgColor", "[color]", textSettings.getBackgroundColor().getColorCode() + (textSettings.getBackgroundColor().getName() == null ? textSettings.getBackgroundColor().getHex() :
		textSettings.getBackgroundColor().getName())));
	    gui.addButton(button);

	    button = new CMIGuiButton(27, CMIMaterial.CLOCK.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {
		    // Every side gives a step of ±1: right gives +1 and left gives -1. Plain left and
		    // right change the sky level, shift-clicks change the block level, and both are
		    // clamped to -1..15. For example, sky 15 plus a right click gives 16, which is clamped
		    // to 15. Q sets both levels to -1.
		    double limit = modifyValue(click, 1, 1, -1, -1);
		    switch (click) {
		    case Left:
		    case Right:
			settings.setSkyLevel(CMINumber.clamp((int) (settings.getSkyLevel() + limit), -1, 15));
			break;
		    case LeftShift:
		    case RightShift:
			settings.setBlockLevel(CMINumber.clamp((int) (settings.getBlockLevel() + limit), -1, 15));
			break;
		    case Q:
			settings.setSkyLevel(-1);
			settings.setBlockLevel(-1);
			break;
		    default:
			break;
		    }

		    finalizeClick(player, holo);
		}
	    };
	    button.setName(CMILC.getIM(hologram2.class, "lightLevels"));
	    button.addLore(CMILC.getIM(hologram2.class, "levels", "[sky]", settings.getSkyLevel(), "[block]", settings.getBlockLevel()));
	    button.addLore(CMILC.getIM(hologram2.class, "reset"));
	    gui.addButton(button);

	    button = new CMIGuiButton(45, CMIMaterial.MUD_BRICK_SLAB.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {
		    switch (click) {
		    case Q:
			// Q resets the icon scale to 1 on all three axes and goes through finalizeClick.
			iconSettings.setScale(new CMIVector3D(1D, 1D, 1D));
			finalizeClick(player, holo);
			break;
		    default:
			// Three-axis icon scale editor: step 0.01, reset value 1, each axis clamped to ±999
			// before saving.
			HologramGUIEditor_v2.openVectorEditor(player, iconSettings.getScale(), true, 0.01D, 1, v -> openGui(player, holo), v -> {
			    v.setX(CMINumber.clamp(v.getX(), -999D, 999));
			    v.setY(CMINumber.clamp(v.getY(), -999D, 999));
			    v.setZ(CMINumber.clamp(v.getZ(), -999D, 999));
			    updateAndSave(holo);
			});
			break;
		    }
		}
	    };
	    button.setName(CMILC.getIM(hologram2.class, "iconFullScale"));

	    button.addLore(CMILC.getIM(hologram2.class, "scaleFull", "[width]", iconSettings.getScale().getX(), "[height]", iconSettings.getScale().getY(), "[depth]", iconSettings.getScale().getZ()));
	    button.addLore(CMILC.getIM(hologram2.class, "reset"));
	    gui.addButton(button);

	    button = new CMIGuiButton(46, CMIMaterial.CHERRY_BOAT.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {
		    switch (click) {
		    case Q:
			// Q replaces the icon offset with a default-constructed vector.
			iconSettings.setOffset(new CMIVector3D());
			finalizeClick(player, holo);
			break;
		    default:
			// Icon offset editor with a Z button, step 0.01 and reset value 0. All three axes are
			// clamped to ±999.
			HologramGUIEditor_v2.openVectorEditor(player, iconSettings.getOffset(), true, 0.01D, 0D, v -> openGui(player, holo), v -> {
			    v.setX(CMINumber.clamp(v.getX(), -999D, 999));
			    v.setY(CMINumber.clamp(v.getY(), -999D, 999));
			    v.setZ(CMINumber.clamp(v.getZ(), -999D, 999));
			    updateAndSave(holo);
			});
			break;
		    }
		}
	    };
	    button.setName(CMILC.getIM(hologram2.class, "iconOffset"));
	    // The offset values are shown with two decimals, so 0.125 appears as 0.13 under the
	    // default rounding of String.format.
	    button.addLore(CMILC.getIM(hologram2.class, "vectorFull", "[x]", String.format("%.2f", iconSettings.getOffset().getX()), "[y]", String.format("%.2f", iconSettings.getOffset().getY()), "[z]",
		String.format("%.2f", iconSettings.getOffset().getZ())));
	    button.addLore(CMILC.getIM(hologram2.class, "reset"));
	    gui.addButton(button);

	    button = new CMIGuiButton(47, CMIMaterial.BIRCH_SIGN.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {
		    switch (click) {
		    case Q:
			iconSettings.setDirection(new CMIVector3D());
			finalizeClick(player, holo);
			break;
		    default:
			// Icon rotation editor with step 1 and reset value 0. X is clamped to ±180. Y and Z
			// wrap in the same way as the text direction, so 200 becomes 380 % 360 - 180 = -160.
			HologramGUIEditor_v2.openVectorEditor(player, iconSettings.getDirection(), true, 1D, 0D, v -> openGui(player, holo), v -> {
			    v.setX(CMINumber.clamp(v.getX(), -180D, 180));
			    v.setY((v.getY() + 180) % 360 - 180);
			    v.setZ((v.getZ() + 180) % 360 - 180);
			    updateAndSave(holo);
			});
			break;
		    }
		}
	    };
	    button.setName(CMILC.getIM(hologram2.class, "iconDirection"));
	    button.addLore(CMILC.getIM(hologram2.class, "directionFull", "[yaw]", iconSettings.getDirection().getX(), "[pitch]", iconSettings.getDirection().getY(), "[roll]",
		iconSettings.getDirection().getZ()));
	    button.addLore(CMILC.getIM(hologram2.class, "reset"));
	    gui.addButton(button);
	}

	button = new CMIGuiButton(8, CMIMaterial.LEVER.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		// Toggles the permission requirement. While it is on, the lore shows the permission node
		// built from the lower-cased hologram name.
		settings.setPermissionRequirement(!settings.isRequiresPermission());
		finalizeClick(player, holo);
	    }
	};
	button.setName(CMILC.getIM(hologram2.class, "reqPermission", "[state]", settings.isRequiresPermission()));
	if (settings.isRequiresPermission())
	    button.addLore("&6" + PermissionsManager.CMIPerm.hologram_$1.getPermission(holo.getName().toLowerCase()));
	gui.addButton(button);

	button = new CMIGuiButton(51, CMIMaterial.OAK_FENCE.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		// The page interval is counted in ticks and this method does not clamp it. Right adds 1,
		// left-shift subtracts 10. The label divides by 20, so 50 ticks shows as 2.5 seconds.
		int limit = modifyValue(click, 1, 10, -1, -10);
		pageSettings.setPageChangeIntervalTicks(pageSettings.getPageChangeIntervalTicks() + limit);
		finalizeClick(player, holo);
	    }
	};
	button.setName(CMILC.getIM(hologram2.class, "pageInterval", "[second]", pageSettings.getPageChangeIntervalTicks() / 20D));
	button.addLore(CMILC.getIML(hologram2.class, "pageIntervalLore"));
	// Extra lore is added when the hologram has exactly one page.
	if (holo.getPages().size() == 1)
	    button.addLore(CMILC.getIM(hologram2.class, "pageIntervalNoPages"));
	gui.addButton(button);

	button = new CMIGuiButton(42, CMIMaterial.BLUE_WOOL.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		int limit = modifyValue(click, 1, 10, -1, -10);
		// After changing the update interval, the scheduler is reset and the taskers are rechecked
		// before the save.
		settings.setUpdateIntervalTicks(settings.getUpdateIntervalTicks() + limit);
		holo.resetScheduler();
		holo.recheckTaskers();
		finalizeClick(player, holo);
	    }
	};
	button.setName(CMILC.getIM(hologram2.class, "interval", "[second]", settings.getUpdateIntervalTicks() / 20D));
	button.addLore(CMILC.getIML(hologram2.class, "intervalLore"));
	gui.addButton(button);

	button = new CMIGuiButton(22, CMIMaterial.PURPLE_WOOL.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		// Down order also decides, in the relocate and auto-button code, whether the hologram's
		// height is applied above or below the anchor.
		textSettings.setDownOrder(!textSettings.isDownOrder());
		finalizeClick(player, holo);
	    }
	};
	button.setName(CMILC.getIM(hologram2.class, "order", "[state]", textSettings.isDownOrder()));
	gui.addButton(button);

	if (!isDisplay) {
	    button = new CMIGuiButton(24, CMIMaterial.PINK_WOOL.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {
		    // The step is subtracted, so left adds 0.01 (0.1 with shift) and right removes 0.01.
		    // No bound is applied here.
		    iconSettings.setSpacing(iconSettings.getSpacing() - modifyValue(click, 0.01, 0.1, -0.01, -0.1));
		    finalizeClick(player, holo);
		}
	    };

	    // The spacing label is cut to two decimals by truncating, not rounding: 0.256 becomes 25 /
	    // 100 = 0.25.
	    button.setName(CMILC.getIM(hologram2.class, "icon", "[space]", ((int) (iconSettings.getSpacing() * 100)) / 100D));
	    button.addLore(CMILC.getIML(hologram2.class, "iconLore"));
	    gui.addButton(button);

	    button = new CMIGuiButton(50, CMIMaterial.ENDER_EYE.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {
		    // The line-of-sight interval is also adjusted by subtracting the step: left adds 1
		    // tick and left-shift adds 10.
		    settings.setUpdateIntervalLOSTicks(settings.getUpdateIntervalLOSTicks() - modifyValue(click, 1, 10, -1, -10));
		    finalizeClick(player, holo);
		}
	    };
	    button.setName(CMILC.getIM(hologram2.class, "los", "[state]", settings.isCheckLineOfSight()));
	    // The lore converts ticks to seconds and truncates to two decimals: 25 ticks gives 1.25,
	    // and 7 ticks gives 0.35.
	    button.addLore(CMILC.getIML(hologram2.class, "losLore", "[interval]", ((int) ((settings.getUpdateIntervalLOSTicks() / 20D) * 100)) / 100D));
	    gui.addButton(button);
	}

	// The interactions screen is offered only on server version 1.9 R2 or newer.
	if (Version.isCurrentEqualOrHigher(Version.v1_9_R2)) {
	    button = new CMIGuiButton(44, CMIMaterial.STICK) {
		@Override
		public void click(GUIManager.GUIClickType click) {
		    editInteractions(player, holo);
		}
	    };
	    button.setName(CMILC.getIM(hologram2.class, "interactions"));
	    gui.addButton(button);
	}

	button = new CMIGuiButton(26, CMIMaterial.COMPASS) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		editLocation(player, holo);
	    }
	};
	button.setName(CMILC.getIM(hologram2.class, "locationRange"));
	gui.addButton(button);

	// Fills the slots that have no button before opening. Any button added after this call would
	// sit on top of the filler.
	gui.fillEmptyButtons();

	gui.open();
    }

    /**
     * Adds the board controls to an existing main screen. The caller opens the screen, so this
     * method only registers buttons in slots 36 to 39.
     */
    private static void boardButtons(CMIGui gui, Player player, CMIHologramBase_v2 holo, CMIHologramBoardSettings boardSettings) {

	CMIGuiButton button = new CMIGuiButton(36, CMIMaterial.NETHERITE_INGOT.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		// Turning the board off also resets the board cache. Turning it on does not.
		boardSettings.setEnabled(!boardSettings.isEnabled());
		if (!boardSettings.isEnabled())
		    holo.resetBoardCache();
		finalizeClick(player, holo);
	    }
	};

	button.setName(CMILC.getIM(hologram2.class, "board", "[state]", boardSettings.isEnabled()));
	gui.addButton(button);

	button = new CMIGuiButton(37, CMIMaterial.BIRCH_BOAT.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		switch (click) {
		case Q:
		    // Q resets the board offset to zero and saves without reopening.
		    boardSettings.setOffset(new CMIVector3D(0D, 0D, 0D));
		    updateAndSave(holo);
		    break;
		default:
		    // Board offset editor with a Z button, step 0.01 and reset value 0. All three axes are
		    // clamped to ±99.
		    HologramGUIEditor_v2.openVectorEditor(player, boardSettings.getOffset(), true, 0.01D, 0D, v -> openGui(player, holo), v -> {
			v.setX(CMINumber.clamp(v.getX(), -99D, 99));
			v.setY(CMINumber.clamp(v.getY(), -99D, 99));
			v.setZ(CMINumber.clamp(v.getZ(), -99D, 99));
			updateAndSave(holo);
		    });
		    break;
		}
	    }
	};

	button.setName(CMILC.getIM(hologram2.class, "offset"));
	button.addLore(CMILC.getIM(hologram2.class, "vectorFull", "[x]", boardSettings.getOffset().getX(), "[y]", boardSettings.getOffset().getY(), "[z]",
	    boardSettings.getOffset().getZ()));
	button.addLore(CMILC.getIM(hologram2.class, "reset"));
	gui.addButton(button);

	button = new CMIGuiButton(38, CMIMaterial.NETHERITE_BLOCK.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		switch (click) {
		case Q:
		    // Q resets the extra dimensions to (0, 0, 0.01), not to an all-zero vector.
		    boardSettings.setExtraDimensions(new CMIVector3D(0D, 0D, 0.01D));
		    finalizeClick(player, holo);
		    break;
		default:
		    // Each extra dimension is clamped to 0..999, so a dimension can never go negative
		    // through this editor.
		    HologramGUIEditor_v2.openVectorEditor(player, boardSettings.getExtraDimensions(), true, 0.01D, 0D, v -> openGui(player, holo), v -> {
			v.setX(CMINumber.clamp(v.getX(), 0D, 999));
			v.setY(CMINumber.clamp(v.getY(), 0D, 999));
			v.setZ(CMINumber.clamp(v.getZ(), 0D, 999));
			updateAndSave(holo);
		    });
		    break;
		}
	    }
	};

	button.setName(CMILC.getIM(hologram2.class, "scaleFull", "[width]", boardSettings.getExtraDimensions().getX(), "[height]", boardSettings.getExtraDimensions().getY(), "[depth]",
	    boardSettings.getExtraDimensions().getZ()));
	button.addLore(CMILC.getIM(hologram2.class, "reset"));
	gui.addButton(button);
	button = new CMIGuiButton(39, boardSettings.getMaterial().newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		// Gets the material list sorted by suffix and closes the current inventory before the
		// library's paged material selector opens.
		List<CMIMaterial> materials = CMIMaterial.getSortedMaterialsBySuffix("", false);
		gui.getPlayer().closeInventory();

		GUIManager guim = CMILib.getInstance().getGUIManager();

		// Opens the selector with 54 slots per page in MATERIAL mode. The handler casts the chosen
		// object to CMIMaterial, stores it and reopens the main screen through finalizeClick.
		// Returning true reports that the pick was handled.
		CMIGui minv = guim.getGUI(gui.getPlayer()).open(CMILC.Game_Divider.getLocale(), materials, 54, GUIAction.MATERIAL, (p, o) -> {

		    CMIMaterial m = (CMIMaterial) o;
		    boardSettings.setMaterial(m);
		    finalizeClick(player, holo);
		    return true;
		}, false);
		// Leaving the selector through its return screen also goes back through finalizeClick. Air
		// is excluded as a choice.
		minv.getReturnGUI().setHandler(g -> finalizeClick(player, holo)).setAirAllowed(false);
	    }
	};

	button.setName(CMILC.getIM(hologram2.class, "material", "[material]", boardSettings.getMaterial().toString()));
	gui.addButton(button);
    }

    /**
     * Builds and opens the six-row interactions screen. The toggle in slot 4 is always present,
     * and most other controls appear only while the hologram is interactable. Clicks end in
     * finalizeInteractions, so the screen is rebuilt with the new state. The auto-button and back
     * buttons are the exceptions.
     */
    public static void editInteractions(Player player, CMIHologramBase_v2 holo) {

	CMIGui gui = new CMIGui(player) {
	    @Override
	    public void onClose() {
		CMI.getInstance().getHologramManager_v2().save();
	    }
	};

	gui.setTitle(holo.getName());

	gui.setInvSize(6);

	CMIHologramInteraction iSettings = holo.getInteractionSettings();
	CMIHologramPageSettings pSettings = holo.getPageSettings();
	CMIHologramTextSettings tSettings = holo.getTextSettings();

	boolean isDisplay = holo instanceof CMIHologramDisplay;

	CMIGuiButton button = new CMIGuiButton(4, CMIMaterial.STICK.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		// After the flag is flipped, the editing player is added to the packet injector only when
		// interaction was switched on. Then every online player's cache entry for this hologram is
		// removed and their interactable holograms are rechecked. After that, the scheduler is
		// reset and the taskers are rechecked.
		iSettings.setInteractable(!iSettings.isInteractable());
		if (iSettings.isInteractable()) {
		    CMI.getInstance().getPacketInjector().addPlayer(player);
		}
		for (Player p : Bukkit.getOnlinePlayers()) {
		    holo.removeFromCache(p.getUniqueId());
		    CMI.getInstance().getHologramManager_v2().recheckInteractableHolograms(p);
		}

		holo.resetScheduler();
		holo.recheckTaskers();
		finalizeInteractions(player, holo);
	    }
	};

	button.setName(CMILC.getIM(hologram2.class, "interact", "[state]", iSettings.isInteractable()));
	gui.addButton(button);

	// Commands, particles, interaction method, pagination and auto-button controls all depend on
	// the hologram being interactable at build time.
	if (iSettings.isInteractable()) {
	    button = new CMIGuiButton(16, CMIMaterial.BOW.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {
		    // Hands command editing to the hologram2 command class. setCloseInv(true) marks this
		    // button to close the inventory.
		    hologram2.startEditingCommands(player, holo);
		    this.setCloseInv(true);
		}
	    };

	    button.setName(CMILC.getIM(hologram2.class, "commands"));
	    for (String st : holo.getCommands()) {
		button.addLore("&7/" + st);
	    }
	    gui.addButton(button);

	    button = new CMIGuiButton(25, CMIMaterial.PAPER.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {
		    iSettings.setShowParticle(!iSettings.isShowParticle());
		    finalizeInteractions(player, holo);
		}
	    };

	    button.setName(CMILC.getIM(hologram2.class, "particles", "[state]", iSettings.isShowParticle()));
	    gui.addButton(button);

	    // Switches between the two interaction methods. The hover-particle controls below are
	    // built only for the method that isNewIneractionMethod reports as true.
	    button = new CMIGuiButton(10, iSettings.isNewIneractionMethod() ? CMIMaterial.GREEN_WOOL : CMIMaterial.YELLOW_WOOL) {
		@Override
		public void click(GUIManager.GUIClickType click) {
		    iSettings.setNewIneractionMethod(!iSettings.isNewIneractionMethod());
		    finalizeInteractions(player, holo);
		}
	    };

	    button.setName(CMILC.getIM(hologram2.class, "newMethod", "[state]", iSettings.isNewIneractionMethod()));
	    gui.addButton(button);

	    if (iSettings.isNewIneractionMethod()) {

		button = new CMIGuiButton(11, iSettings.isShowHoverParticle() ? CMIMaterial.GREEN_CARPET : CMIMaterial.YELLOW_CARPET) {
		    @Override
		    public void click(GUIManager.GUIClickType click) {
			iSettings.setShowHoverParticle(!iSettings.isShowHoverParticle());
			finalizeInteractions(player, holo);
		    }
		};

		button.setName(CMILC.getIM(hologram2.class, "hoverParticles", "[state]", iSettings.isShowHoverParticle()));
		gui.addButton(button);

		// The count, type, spacing, dimension and offset controls appear only while hover
		// particles are on.
		if (iSettings.isShowHoverParticle()) {
		    button = new CMIGuiButton(28, CMIMaterial.OAK_FENCE) {
			@Override
			public void click(GUIManager.GUIClickType click) {
			    switch (click) {
			    case Left:
			    case LeftShift:
				// Left or left-shift adds 1 and right or right-shift subtracts 1. No bound is
				// applied here.
				iSettings.setParticleCount(iSettings.getParticleCount() + 1);
				break;
			    case Right:
			    case RightShift:
				iSettings.setParticleCount(iSettings.getParticleCount() - 1);
				break;
			    default:
				break;
			    }

			    finalizeInteractions(player, holo);
			}
		    };

		    button.setName(CMILC.getIM(hologram2.class, "particleCount", "[count]", iSettings.getParticleCount()));
		    gui.addButton(button);

		    button = new CMIGuiButton(29, iSettings.getHoverEffect().getParticle().getIcon()) {
			@Override
			public void click(GUIManager.GUIClickType click) {

			    switch (click) {
			    case Left:
			    case LeftShift:
				// Left moves to the next particle effect and right to the previous one, as the
				// particle type defines that order. Other clicks leave the effect unchanged but
				// still rebuild the screen.
				iSettings.setHoverEffect(iSettings.getHoverEffect().getParticle().getNextPartcileEffect());
				break;
			    case Right:
			    case RightShift:
				iSettings.setHoverEffect(iSettings.getHoverEffect().getParticle().getPrevParticleEffect());
				break;
			    default:
				break;
			    }

			    finalizeInteractions(player, holo);
			}
		    };

		    button.setName(CMILC.getIM(hologram2.class, "particleType", "[type]", iSettings.getHoverEffect().getParticle().getName()));

		    gui.addButton(button);

		    button = new CMIGuiButton(30, CMIMaterial.LADDER) {
			@Override
			public void click(GUIManager.GUIClickType click) {

			    // The sum uses left = +0.01, left-shift = +0.1, right = -0.01, right-shift = -0.1.
			    // A middle click or Q adds 0 and is then overwritten with 0 by the switch.
			    iSettings.setParticleSpacing(CMINumber.sum(iSettings.getParticleSpacing(), modifyValue(click, -0.01D, -0.1, 0.01D, 0.1)));

			    switch (click) {
			    case MiddleMouse:
			    case Q:
				iSettings.setParticleSpacing(0);
				break;
			    default:
				break;
			    }

			    finalizeInteractions(player, holo);
			}
		    };
		    button.setName(CMILC.getIM(hologram2.class, "particleSpacing", "[amount]", iSettings.getParticleSpacing()));
		    gui.addButton(button);

		    button = new CMIGuiButton(41, CMIMaterial.BRICK_WALL) {

			@Override
			public void click(GUIManager.GUIClickType click) {
			    switch (click) {
			    case Q:
				// Q resets the particle dimensions to (0, 0) and rebuilds this screen.
				iSettings.setParticleDimensions(new CMIVector2D(0, 0));
				finalizeInteractions(player, holo);
				break;
			    default:
				// Two-axis editor. Each click clamps X and Y to ±999 and saves through
				// updateAndSave.
				HologramGUIEditor_v2.openVectorEditor(player, iSettings.getParticleDimensions(), 0.01D, 0D, v -> openGui(player, holo), v -> {
				    v.setX(CMINumber.clamp(v.getX(), -999D, 999));
				    v.setY(CMINumber.clamp(v.getY(), -999D, 999));
				    updateAndSave(holo);
				});
				break;
			    }
			}
		    };
		    button.setName(CMILC.getIM(hologram2.class, "iconOffset"));
		    button.addLore(CMILC.getIM(hologram2.class, "vectorBasic", "[x]", String.format("%.2f", iSettings.getParticleDimensions().getX()), "[y]", String.format("%.2f",
			iSettings.getParticleDimensions().getY())));
		    button.addLore(CMILC.getIM(hologram2.class, "reset"));
		    gui.addButton(button);

		    button = new CMIGuiButton(50, CMIMaterial.STONE_BRICK_WALL) {
			@Override
			public void click(GUIManager.GUIClickType click) {
			    switch (click) {
			    case Q:
				// Q replaces the particle offset with a default-constructed vector.
				iSettings.setParticleOffset(new CMIVector3D());
				finalizeInteractions(player, holo);
				break;
			    default:
				// Each click clamps all three axes to ±999 and saves through updateAndSave.
				HologramGUIEditor_v2.openVectorEditor(player, iSettings.getParticleOffset(), true, 0.01D, 0D, v -> openGui(player, holo), v -> {
				    v.setX(CMINumber.clamp(v.getX(), -999D, 999));
				    v.setY(CMINumber.clamp(v.getY(), -999D, 999));
				    v.setZ(CMINumber.clamp(v.getZ(), -999D, 999));
				    updateAndSave(holo);
				});
				break;
			    }
			}
		    };
		    button.setName(CMILC.getIM(hologram2.class, "iconOffset"));
		    button.addLore(CMILC.getIM(hologram2.class, "vectorFull", "[x]", String.format("%.2f", iSettings.getParticleOffset().getX()), "[y]", String.format("%.2f",
			iSettings.getParticleOffset().getY()), "[z]", String.format("%.2f",
			    iSettings.getParticleOffset().getZ())));
		    button.addLore(CMILC.getIM(hologram2.class, "reset"));
		    gui.addButton(button);
		}
	    }

	    // Pagination controls are added only for display holograms.
	    if (isDisplay) {
		button = new CMIGuiButton(14, CMIMaterial.BOOK.newItemStack()) {
		    @Override
		    public void click(GUIManager.GUIClickType click) {
			pSettings.setAutoPagination(!pSettings.isAutoPagination());
			finalizeInteractions(player, holo);
		    }
		};

		button.setName(CMILC.getIM(hologram2.class, "embeddedAutoButton", "[state]", pSettings.isAutoPagination()));
		gui.addButton(button);
		// The offset control is hidden when the text is centred. Each click steps the offset by 1,
		// with no bound.
		if (tSettings.getTextAlignment() != CMITextAlignment.CENTER) {
		    button = new CMIGuiButton(15, CMIMaterial.REINFORCED_DEEPSLATE.newItemStack()) {
			@Override
			public void click(GUIManager.GUIClickType click) {
			    switch (click) {
			    case Left:
			    case LeftShift:
				pSettings.setAutoPaginationOffset(pSettings.getAutoPaginationOffset() + 1);
				break;
			    case Right:
			    case RightShift:
				pSettings.setAutoPaginationOffset(pSettings.getAutoPaginationOffset() - 1);
				break;
			    default:
				break;
			    }
			    finalizeInteractions(player, holo);
			}
		    };

		    button.setName("&7Auto pagination offset: &f" + pSettings.getAutoPaginationOffset());
		    gui.addButton(button);
		}
	    }

	    button = new CMIGuiButton(23, CMIMaterial.ACACIA_BUTTON.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {

		    // Creates a pair of page buttons as two separate holograms, named after this one with
		    // the suffixes "#>" and "#<".
		    String name = holo.getName();

		    String nextName = name + "#>";
		    String prevName = name + "#<";

		    CMIHologramBase_v2 nextHolo = CMI.getInstance().getHologramManager_v2().getByName(nextName);
		    CMIHologramBase_v2 prevHolo = CMI.getInstance().getHologramManager_v2().getByName(prevName);

		    // If either companion hologram already exists, nothing is created, so the pair is
		    // never duplicated or half replaced.
		    if (nextHolo != null || prevHolo != null) {
			return;
		    }

		    // Uses the editing player's stored look direction. The clockwise and counter-clockwise
		    // turns place the next and previous buttons on opposite sides.
		    CMIDirection tDirection = CMI.getInstance().getPlayerManager().getUser(gui.getPlayer()).getLookDirection();

		    CMIDirection ccwDirection = tDirection.rotate90CounterClockWise();
		    CMIDirection cwDirection = tDirection.rotate90ClockWise();

		    // Each button is set half a block sideways from the anchor. Vertically, it sits 0.1
		    // below the full height when down order is on, otherwise 0.2 below. For example, with
		    // height 1.5 and down order on, the Y offset is -1.6.
		    nextHolo = new CMIHologramBase_v2(nextName, holo.getLocation().clone().add(cwDirection.getX() / 2D, tSettings.isDownOrder() ? -holo.getHeight() - 0.1D : -(0.2D),
			cwDirection.getZ() / 2D));
		    prevHolo = new CMIHologramBase_v2(prevName, holo.getLocation().clone().add(ccwDirection.getX() / 2D, tSettings.isDownOrder() ? -holo.getHeight() - 0.1D : -0.2D,
			ccwDirection.getZ() / 2D));

		    // Both companions are marked to be saved to file and made interactable, so they
		    // respond to clicks at once.
		    nextHolo.getSettings().setSaveToFile(true);
		    prevHolo.getSettings().setSaveToFile(true);

		    nextHolo.getInteractionSettings().setInteractable(true);
		    prevHolo.getInteractionSettings().setInteractable(true);

		    // The new method packs text, hover text and command into one tagged line. The old
		    // method sets a command list and a plain text line separately. Both forms run the
		    // hologrampages command with this hologram's name, a [playerName] placeholder and next
		    // or prev.
		    if (iSettings.isNewIneractionMethod()) {

			nextHolo.addLine("<T>" + LC.info_nextPageClean.getLocale() + "</T><H>" + LC.info_nextPageClean.getLocale() + "</H><C>" + CommandsHandler.getLabel() + " " +
			    hologrampages.class.getSimpleName() + " " + holo.getName() + " [playerName] next</C>");
			prevHolo.addLine("<T>" + LC.info_prevPageClean.getLocale() + "</T><H>" + LC.info_prevPageClean.getLocale() + "</H><C>" + CommandsHandler.getLabel() + " " +
			    hologrampages.class.getSimpleName() + " " + holo.getName() + " [playerName] prev</C>");

		    } else {

			nextHolo.setCommands(Arrays.asList(CommandsHandler.getLabel() + " " + hologrampages.class.getSimpleName() + " " + holo.getName() + " [playerName] next"));
			prevHolo.setCommands(Arrays.asList(CommandsHandler.getLabel() + " " + hologrampages.class.getSimpleName() + " " + holo.getName() + " [playerName] prev"));

			nextHolo.setLines(Arrays.asList(LC.info_nextPageClean.getLocale()));
			prevHolo.setLines(Arrays.asList(LC.info_prevPageClean.getLocale()));

		    }

		    // The companions are registered with the manager before show updates are requested,
		    // then everything is saved. The screen is not reopened here.
		    CMI.getInstance().getHologramManager_v2().addHologram(nextHolo);
		    CMI.getInstance().getHologramManager_v2().addHologram(prevHolo);

		    prevHolo.requestUpdate(CMIHologramUpdateType.Show);
		    nextHolo.requestUpdate(CMIHologramUpdateType.Show);

		    CMI.getInstance().getHologramManager_v2().save();

		}
	    };

	    button.setName(CMILC.getIM(hologram2.class, "autoButton"));
	    if (holo.getPages().size() == 1)
		button.addLore(CMILC.getIML(hologram2.class, "autoButtonLore"));
	    // The lore reports which companion holograms already exist, by looking them up by their
	    // suffixed names.
	    if (CMI.getInstance().getHologramManager_v2().getByName(holo.getName() + "#>") != null)
		button.addLore(CMILC.getIM(hologram2.class, "autoButtonForward"));
	    if (CMI.getInstance().getHologramManager_v2().getByName(holo.getName() + "#<") != null)
		button.addLore(CMILC.getIM(hologram2.class, "autoButtonBackward"));
	    gui.addButton(button);
	}

	// Back returns to the main screen without a separate save. The close handler saves when the
	// inventory closes.
	button = new CMIGuiButton(45, CMILib.getInstance().getConfigManager().getGUIPreviousPage()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		openGui(player, holo);
	    }
	};
	button.setName(LC.info_Back.getLocale());
	gui.addButton(button);

	gui.fillEmptyButtons();

	gui.open();
    }

    /**
     * Builds and opens the location and range screen. The shared buttons teleport, change the
     * update and visibility ranges, relocate to the player, assign a group and nudge this hologram
     * on each axis. The group-wide buttons in slots 39 to 41, 49 and 50 appear only while the
     * hologram has a group.
     */
    public static void editLocation(Player player, CMIHologramBase_v2 holo) {

	CMIGui gui = new CMIGui(player) {
	    @Override
	    public void onClose() {
		CMI.getInstance().getHologramManager_v2().save();
	    }
	};

	gui.setTitle(holo.getName());

	gui.setInvSize(6);

	CMIHologramSettings settings = holo.getSettings();
	CMIHologramTextSettings tSettings = holo.getTextSettings();

	CMIGuiButton button = new CMIGuiButton(0, CMIMaterial.COMPASS.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		// Closes the inventory before teleporting to the hologram with the HoloEdit teleport type.
		player.closeInventory();
		CMI.getInstance().getTeleportHandler().teleportPlayer(player, holo.getLocation(), CMITeleportType.HoloEdit);
	    }

	};

	button.setName(CMILC.getIM(hologram2.class, "teleport"));
	gui.addButton(button);

	button = new CMIGuiButton(10, CMIMaterial.LIME_CARPET.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		// The step is subtracted, so left adds 1 block (10 with shift) and right removes 1. Next
		// the update area is reset, the screen is refreshed and saved, chunk and player tracking
		// is recalculated, and the new update area is shown to the player as a selection cuboid.
		settings.setUpdateRange(settings.getUpdateRange() - modifyValue(click, 1, 10, -1, -10));
		holo.resetUpdateArea();
		finalizeRanges(player, holo);
		fullHoloReset(holo);
		CMI.getInstance().getSelectionManager().setSelectionCuboid(player, holo.getUpdateArea());
		CMI.getInstance().getSelectionManager().showSelection(player);
		editLocation(player, holo);
	    }

	};

	button.setName(CMILC.getIM(hologram2.class, "updateRange", "[blocks]", settings.getUpdateRange()));
	button.addLore(CMILC.getIML(hologram2.class, "updateRangeLore"));
	gui.addButton(button);

	button = new CMIGuiButton(19, CMIMaterial.MAGENTA_CARPET.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		// Same flow as the update range, applied to the visibility range and visibility area.
		// finalizeRanges already reopens this screen.
		settings.setShowRange(settings.getVisibilityRange() - modifyValue(click, 1, 10, -1, -10));
		holo.resetVisibilityArea();
		finalizeRanges(player, holo);
		fullHoloReset(holo);
		CMI.getInstance().getSelectionManager().setSelectionCuboid(player, holo.getVisibilityArea());
		CMI.getInstance().getSelectionManager().showSelection(player);
	    }

	};

	button.setName(CMILC.getIM(hologram2.class, "range", "[blocks]", settings.getVisibilityRange()));
	button.addLore(CMILC.getIML(hologram2.class, "rangeLore"));
	gui.addButton(button);

	button = new CMIGuiButton(22, CMIMaterial.CLOCK.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		// The anchor is the player's position plus 1, moved up by half the height with down order
		// or down by half otherwise. For example, a player at Y 64 with height 2 gives 66 with
		// down order and 64 without.
		Location loc = player.getLocation().clone();
		loc.add(0, 1, 0);

		double halfHeight = holo.getHeight() / 2D;

		if (tSettings.isDownOrder())
		    loc.add(0, halfHeight, 0);
		else
		    loc.add(0, -halfHeight, 0);

		switch (click) {
		case Left:
		case Right:
		    holo.setLocation(loc);
		    break;
		case LeftShift:
		case RightShift:
		    // Shift-clicks snap X and Z to the block centre: 10.7 becomes 10 and then 10.5, and
		    // -3.2 becomes -4 and then -3.5. Other click types move nothing but still save and
		    // show the visibility area.
		    loc.setX(loc.getBlockX());
		    loc.setZ(loc.getBlockZ());
		    holo.setLocation(loc.add(0.5D, 0D, 0.5D));
		    break;
		default:
		    break;
		}
		finalizeRanges(player, holo);
		CMI.getInstance().getSelectionManager().setSelectionCuboid(player, holo.getVisibilityArea());
		CMI.getInstance().getSelectionManager().showSelection(player);
	    }

	};

	button.setName(CMILC.getIM(hologram2.class, "relocate"));
	button.addLore(CMILC.getIML(hologram2.class, "relocateLore"));
	gui.addButton(button);

	// The group buttons act on every hologram in the group through the manager, not only on the
	// one being edited.
	if (settings.getGroup() != null) {

	    button = new CMIGuiButton(49, CMIMaterial.END_CRYSTAL.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {
		    Location loc = player.getLocation().clone();
		    // Moves the whole group to the player's current location. This click neither saves nor
		    // reopens.
		    CMI.getInstance().getHologramManager_v2().relocateHologramGroup(loc, settings.getGroup());
		}

	    };

	    button.setName("&7Relocate entire &f" + settings.getGroup() + " &7group");

	    Set<CMIHologramBase_v2> holos = CMI.getInstance().getHologramManager_v2().getHologramsByGroup(settings.getGroup());

	    button.addLore("&7Group contains &f" + holos.size() + " &7holograms");

	    gui.addButton(button);

	    button = new CMIGuiButton(39, CMIMaterial.YELLOW_WOOL.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {
		    // Left moves +0.01 (+0.1 with shift) and right moves -0.01. The manager shifts the
		    // whole group along X, then the screen is rebuilt.
		    double amount = modifyValue(click, -0.01D, -0.1, 0.01D, 0.1);

		    CMI.getInstance().getHologramManager_v2().shiftHologramGroup(new Vector(amount, 0, 0), settings.getGroup());

		    editLocation(player, holo);
		}
	    };
	    // Location labels truncate to two decimals: 12.349 gives 1234 / 100 = 12.34, and -12.349
	    // gives -12.34.
	    button.setName(CMILC.getIM(hologram2.class, "moveX", "[x]", ((int) (holo.getLocation().getX() * 100)) / 100D));
	    gui.addButton(button);

	    button = new CMIGuiButton(40, CMIMaterial.MAGENTA_WOOL.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {
		    double amount = modifyValue(click, -0.01D, -0.1, 0.01D, 0.1);

		    CMI.getInstance().getHologramManager_v2().shiftHologramGroup(new Vector(0, amount, 0), settings.getGroup());

		    editLocation(player, holo);
		}
	    };
	    button.setName(CMILC.getIM(hologram2.class, "moveY", "[y]", ((int) (holo.getLocation().getY() * 100)) / 100D));
	    gui.addButton(button);

	    button = new CMIGuiButton(41, CMIMaterial.RED_WOOL.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {
		    double amount = modifyValue(click, -0.01D, -0.1, 0.01D, 0.1);
		    CMI.getInstance().getHologramManager_v2().shiftHologramGroup(new Vector(0, 0, amount), settings.getGroup());
		    editLocation(player, holo);
		}
	    };
	    button.setName(CMILC.getIM(hologram2.class, "moveZ", "[z]", ((int) (holo.getLocation().getZ() * 100)) / 100D));
	    gui.addButton(button);

	    button = new CMIGuiButton(50, CMIMaterial.BAMBOO_SIGN.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {
		    // Left gives +1 degree and right -1 (±10 with shift). The group is rotated about this
		    // hologram's location.
		    int amount = modifyValue(click, -1, -10, 1, 10);
		    CMI.getInstance().getHologramManager_v2().rotateHologramYawGroup(amount, settings.getGroup(), holo.getLocation());
		    editLocation(player, holo);
		}
	    };
	    button.setName(CMILC.getIM(hologram2.class, "holoYaw", "[angle]", settings.getYaw()));
	    gui.addButton(button);

	}

	button = new CMIGuiButton(48, CMIMaterial.ENDER_EYE.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		// The sign editor replaces the inventory, so the inventory is closed first and the
		// instructions are sent as chat lines.
		gui.getPlayer().closeInventory();

		CMIMessages.showMessage(gui.getPlayer(), CMILC.EditSign_GroupNameText.getLocLines());

		CMI.getInstance().getSignGUIManager().openForPlayer(gui.getPlayer(), new String[] { "&e^^^^^^^^^^^^^^^", "&cEnter group name", "&ccommand to ", "&cfill above line" }, (s) -> {
		    // When the first two sign lines are both empty, the hologram is removed from its group
		    // and the screen is rebuilt.
		    if (s[0].length() == 0 && s[1].length() == 0) {
			settings.setGroup(null);
			player.sendMessage(CMIChatColor.translate("&7Specified hologram has been removed from group"));
			finalizeRanges(player, holo);
			return;
		    }
		    // The four sign lines are joined with no separator to form the group name, which must
		    // pass the same check as a hologram name. On failure the callback returns without
		    // reopening the screen.
		    String n = s[0] + s[1] + s[2] + s[3];

		    if (!CMIHologramsUtil.validHologramName(player, n, holo.getName()))
			return;
		    holo.getSettings().setGroup(s[0] + s[1] + s[2] + s[3]);

		    // Counts the group after the assignment, so the reported number includes this
		    // hologram.
		    int amount = CMI.getInstance().getHologramManager_v2().getHologramsByGroup(settings.getGroup()).size();

		    player.sendMessage(CMIChatColor.translate("&7Impacted &b" + amount +
			" &7holograms in the group "));

		    finalizeRanges(player, holo);
		});
	    }

	};

	button.setName("&7Assign group name");
	if (settings.getGroup() != null) {
	    button.addLore("&7Current group: &f" + settings.getGroup());
	}
	gui.addButton(button);

	button = new CMIGuiButton(12, CMIMaterial.BLUE_WOOL.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		// Works on a clone of the location, shifts it by ±0.01 (±0.1 with shift, left is positive)
		// and sets it back, so only this hologram moves.
		Location loc = holo.getLocation().clone();

		double amount = modifyValue(click, -0.01D, -0.1, 0.01D, 0.1);

		loc.add(amount, 0, 0);
		holo.setLocation(loc);
		finalizeRanges(player, holo);
	    }

	};

	button.setName(CMILC.getIM(hologram2.class, "moveX", "[x]", ((int) (holo.getLocation().getX() * 100)) / 100D));
	gui.addButton(button);

	button = new CMIGuiButton(13, CMIMaterial.BROWN_WOOL.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		Location loc = holo.getLocation().clone();
		double amount = modifyValue(click, -0.01D, -0.1, 0.01D, 0.1);
		loc.add(0, amount, 0);
		holo.setLocation(loc);
		finalizeRanges(player, holo);
	    }

	};

	button.setName(CMILC.getIM(hologram2.class, "moveY", "[y]", ((int) (holo.getLocation().getY() * 100)) / 100D));
	gui.addButton(button);

	button = new CMIGuiButton(14, CMIMaterial.GREEN_WOOL.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		Location loc = holo.getLocation().clone();
		double amount = modifyValue(click, -0.01D, -0.1, 0.01D, 0.1);
		loc.add(0, 0, amount);
		holo.setLocation(loc);
		finalizeRanges(player, holo);
	    }

	};

	button.setName(CMILC.getIM(hologram2.class, "moveZ", "[z]", ((int) (holo.getLocation().getZ() * 100)) / 100D));
	gui.addButton(button);

	// Back returns to the main screen. The close handler saves.
	button = new CMIGuiButton(45, CMILib.getInstance().getConfigManager().getGUIPreviousPage()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		openGui(player, holo);
	    }
	};
	button.setName(LC.info_Back.getLocale());
	gui.addButton(button);

	gui.fillEmptyButtons();

	gui.open();
    }

    /**
     * Recomputes the visibility chunks and players, then the update chunks and players, for the
     * current ranges, and requests the same five update types that updateAndSave requests. It is
     * called after a range change.
     */
    private static void fullHoloReset(CMIHologramBase_v2 holo) {
	HologramManager_v2 manager = CMI.getInstance().getHologramManager_v2();
	manager.recalculateVisibilityChunks(holo);
	manager.addPlayersByVisibilityRange(holo, false);
	manager.recalculateUpdateChunks(holo);
	manager.addPlayersByUpdateRange(holo, false);
	holo.requestUpdate(CMIHologramUpdateType.Billboard, CMIHologramUpdateType.Text, CMIHologramUpdateType.Show, CMIHologramUpdateType.ShowIcon, CMIHologramUpdateType.Location);
    }

    /**
     * Maps a click to one of four values. The parameter names follow the click side, and callers
     * choose the sign: a caller that adds (5, 15, -5, -15) makes right increase the value, and a
     * caller that subtracts the same values makes left increase it. Q, middle click and any other
     * type return 0.
     */
    private static int modifyValue(GUIManager.GUIClickType click, int right, int rightShift, int left, int lefShift) {
	switch (click) {
	case Left:
	    return left;
	case LeftShift:
	    return lefShift;
	case Right:
	    return right;
	case RightShift:
	    return rightShift;
	default:
	    break;
	}
	return 0;
    }

    /**
     * Double version of the same mapping, used for sub-block steps such as 0.01 and 0.1.
     */
    private static double modifyValue(GUIManager.GUIClickType click, double right, double rightShift, double left, double lefShift) {
	switch (click) {
	case Left:
	    return left;
	case LeftShift:
	    return lefShift;
	case Right:
	    return right;
	case RightShift:
	    return rightShift;
	default:
	    break;
	}
	return 0;
    }

    /**
     * Two-axis editor: X on slot 20, Y on slot 24, back on slot 45. Clicks change the given vector
     * directly. internal runs after every click to clamp and save, and back is handed the vector
     * when the player leaves.
     */
    public static boolean openVectorEditor(Player player, CMIVector2D vector, double vectorBaseAmount, double reset, Consumer<CMIVector2D> back, Consumer<CMIVector2D> internal) {

	// Closing this editor does nothing, so values reach storage only through the internal callback
	// on each click.
	CMIGui gui = new CMIGui(player) {
	    @Override
	    public void onClose() {
	    }

	};

	gui.setTitle("Vector modification");

	gui.setInvSize(6);
	CMIGuiButton button = new CMIGuiButton(20, CMIItemStack.deserialize("head:eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvY2I4YjcxYjAwOGFkMTQyOGE5NDQxMmZhNTUzMTg3ZWY0MmVmZWFhYzVhNzBkZGY3MTQ4ZGFjZDY4NjMyYTQyMCJ9fX0=")) {

	    @Override
	    public void click(GUIManager.GUIClickType click) {
		switch (click) {
		case Q:
		    vector.setX(reset);
		    break;
		default:
		    // Left adds the base step, left-shift adds ten times the base, and right or
		    // right-shift subtract these amounts. With base 0.01, a right-shift click on 0.5 gives
		    // 0.4.
		    vector.setX(CMINumber.sum(vector.getX(), modifyValue(click, -vectorBaseAmount, -vectorBaseAmount * 10, vectorBaseAmount, vectorBaseAmount * 10)));
		    break;
		}
		// internal runs before updateLooks, so the label shows the clamped value. For example, an
		// X of 98.99 plus 0.1 is clamped to 99 by the offset callback and shown as 99.00.
		internal.accept(vector);
		updateLooks();
		this.update();
	    }

	    @Override
	    public void updateLooks() {
		setName("&7X: &f" + String.format("%.2f", vector.getX()));
	    }

	};

	button.addLore(CMILC.getIM(hologram2.class, "reset"));

	gui.addButton(button);

	button = new CMIGuiButton(24, CMIItemStack.deserialize("head:eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOGMwZWI2MjZmYTQ0YTAyMTFjZTEyNzc0YzRjYzQ0ZTZkYTUyMzFhYWJhNGE1MzBkYzJlMjE0MDlmNzk1YTY3YiJ9fX0=")) {

	    @Override
	    public void click(GUIManager.GUIClickType click) {
		switch (click) {
		case Q:
		    vector.setY(reset);
		    break;
		default:
		    vector.setY(CMINumber.sum(vector.getY(), modifyValue(click, -vectorBaseAmount, -vectorBaseAmount * 10, vectorBaseAmount, vectorBaseAmount * 10)));
		    break;
		}
		internal.accept(vector);
		updateLooks();
		this.update();
	    }

	    @Override
	    public void updateLooks() {
		setName("&7Y: &f" + String.format("%.2f", vector.getY()));
	    }

	};

	button.addLore(CMILC.getIM(hologram2.class, "reset"));

	gui.addButton(button);

	button = new CMIGuiButton(45, CMILib.getInstance().getConfigManager().getGUIPreviousPage()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		back.accept(vector);
	    }
	};
	button.setName(LC.info_Back.getLocale());
	gui.addButton(button);

	gui.fillEmptyButtons();

	gui.open();

	// Always returns true once the screen is opened.
	return true;
    }

    /**
     * Three-axis editor: X on slot 20, Y on slot 22, Z on slot 24 only when visualiseZ is true,
     * and back on slot 45. Hiding Z only removes its button; the Z value passes through the
     * callbacks unchanged.
     */
    public static boolean openVectorEditor(Player player, CMIVector3D vector, boolean visualiseZ, double vectorBaseAmount, double reset, Consumer<CMIVector3D> back, Consumer<CMIVector3D> internal) {

	// As in the 2D editor, closing does nothing. Each click is saved through the internal
	// callback.
	CMIGui gui = new CMIGui(player) {
	    @Override
	    public void onClose() {
	    }

	};

	gui.setTitle("Vector modification");

	gui.setInvSize(6);
	CMIGuiButton button = new CMIGuiButton(20, CMIItemStack.deserialize("head:eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvY2I4YjcxYjAwOGFkMTQyOGE5NDQxMmZhNTUzMTg3ZWY0MmVmZWFhYzVhNzBkZGY3MTQ4ZGFjZDY4NjMyYTQyMCJ9fX0=")) {

	    @Override
	    public void click(GUIManager.GUIClickType click) {
		switch (click) {
		case Q:
		    vector.setX(reset);
		    break;
		default:
		    vector.setX(CMINumber.sum(vector.getX(), modifyValue(click, -vectorBaseAmount, -vectorBaseAmount * 10, vectorBaseAmount, vectorBaseAmount * 10)));
		    break;
		}
		internal.accept(vector);
		updateLooks();
		this.update();
	    }

	    @Override
	    public void updateLooks() {
		setName("&7X: &f" + String.format("%.2f", vector.getX()));
	    }

	};

	button.addLore(CMILC.getIM(hologram2.class, "reset"));

	gui.addButton(button);

	// Without visualiseZ, slot 24 is left for fillEmptyButtons.
	if (visualiseZ) {
	    button = new CMIGuiButton(24, CMIItemStack.deserialize("head:eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZTk4MDQ3NmNhYTczYzMzNTYzMGM0MDA0NTAxZGY3NjIwMzNkNWZkOGUzNjQzNDRkN2M4YzEzNWU5NzQwNGZjMiJ9fX0=")) {

		@Override
		public void click(GUIManager.GUIClickType click) {
		    switch (click) {
		    case Q:
			vector.setZ(reset);
			break;
		    default:
			vector.setZ(CMINumber.sum(vector.getZ(), modifyValue(click, -vectorBaseAmount, -vectorBaseAmount * 10, vectorBaseAmount, vectorBaseAmount * 10)));
			break;
		    }

		    internal.accept(vector);
		    updateLooks();
		    this.update();
		}

		@Override
		public void updateLooks() {
		    setName("&7Z: &f" + String.format("%.2f", vector.getZ()));
		}

	    };

	    button.addLore(CMILC.getIM(hologram2.class, "reset"));

	    gui.addButton(button);
	}

	// Y sits in the middle slot here because slot 24 is kept for Z. The 2D editor puts Y in slot
	// 24.
	button = new CMIGuiButton(22, CMIItemStack.deserialize("head:eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOGMwZWI2MjZmYTQ0YTAyMTFjZTEyNzc0YzRjYzQ0ZTZkYTUyMzFhYWJhNGE1MzBkYzJlMjE0MDlmNzk1YTY3YiJ9fX0=")) {

	    @Override
	    public void click(GUIManager.GUIClickType click) {
		switch (click) {
		case Q:
		    vector.setY(reset);
		    break;
		default:
		    vector.setY(CMINumber.sum(vector.getY(), modifyValue(click, -vectorBaseAmount, -vectorBaseAmount * 10, vectorBaseAmount, vectorBaseAmount * 10)));
		    break;
		}

		internal.accept(vector);
		updateLooks();
		this.update();
	    }

	    @Override
	    public void updateLooks() {
		setName("&7Y: &f" + String.format("%.2f", vector.getY()));
	    }

	};

	button.addLore(CMILC.getIM(hologram2.class, "reset"));

	gui.addButton(button);

	button = new CMIGuiButton(45, CMILib.getInstance().getConfigManager().getGUIPreviousPage()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		back.accept(vector);
	    }
	};
	button.setName(LC.info_Back.getLocale());
	gui.addButton(button);

	gui.fillEmptyButtons();

	gui.open();

	// Always returns true once the screen is opened.
	return true;
    }
}
