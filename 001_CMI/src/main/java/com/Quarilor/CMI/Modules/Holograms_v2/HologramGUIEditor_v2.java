/*
 * Builds the chest-style menus a player uses to edit one hologram. openGui is the main page,
 * editInteractions and editLocation are sub-pages, and the two openVectorEditor overloads edit one
 * vector and hand control back through callbacks. Each button is an anonymous CMIGuiButton that
 * captures the hologram's settings objects and changes them on click. Through modifyValue, plain
 * left and right clicks are small steps, shifted clicks are larger steps and Q is a reset. After a
 * change, the updateAndSave helpers request hologram updates and save the manager. They then
 * either refresh the one button or reopen a whole page when that page's layout depends on the
 * changed value.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Display.CMIBillboard;
import com.Quarilor.CMI.Modules.Display.CMITextAlignment;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.commands.list.hologram2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.Container.CMIText;
import net.Quarilor.CMILib.Container.CMIVector2D;
import net.Quarilor.CMILib.Container.CMIVector3D;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager.GUIClickType;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Holds only static menu builders and no fields. All state lives in the hologram's settings
 * objects and the references the buttons capture.
 */
public class HologramGUIEditor_v2 {

    /**
     * Saves and then rebuilds the whole main page instead of refreshing one slot. This is needed
     * where a button's label is set once at construction and would otherwise keep showing the old
     * value.
     */
    static void finalizeClick(Player player, CMIHologram_v2 hologram) {
	updateAndSave(hologram);
	openGui(player, hologram);
    }

    /**
     * Same save-then-rebuild pattern for the interactions page, so buttons that exist only while
     * interaction is on are added or dropped.
     */
    static void finalizeInteractions(Player player, CMIHologram_v2 hologram) {
	updateAndSave(hologram);
	editInteractions(player, hologram);
    }

    /**
     * Same save-then-rebuild pattern for the location page, so coordinate and range labels show
     * the new values.
     */
    static void finalizeRanges(Player player, CMIHologram_v2 hologram) {
	updateAndSave(hologram);
	editLocation(player, hologram);
    }

    /**
     * In-place refresh for buttons that override updateLooks. After saving, the button recomputes
     * its name from the current settings and is written back into the open gui, so the page stays
     * open and only that slot changes.
     */
    private static void updateAndSave(CMIHologram_v2 hologram, CMIGui gui, CMIGuiButton button) {
	updateAndSave(hologram);
	button.updateLooks();
	button.update(gui);
    }

    /**
     * Requests billboard, text, instant show, icon and location updates, then saves every hologram
     * through the manager. Callers that also need scheduler or area changes make them before
     * calling this.
     */
    static void updateAndSave(CMIHologram_v2 hologram) {
	hologram.requestUpdate(CMIHologramUpdateType.Billboard,
	    CMIHologramUpdateType.Text,
	    CMIHologramUpdateType.InstantShow,
	    CMIHologramUpdateType.ShowIcon,
	    CMIHologramUpdateType.Location);
	CMI.getInstance().getHologramManager_v2().save();
    }

    public static void openGui(Player player, CMIHologram_v2 hologram) {

	// Closing the main page saves all holograms, however the menu is left.
	CMIGui gui = new CMIGui(player) {

	    @Override
	    public void onClose() {
		CMI.getInstance().getHologramManager_v2().save();
	    }

	};

	gui.setTitle(hologram.getName());

	// Six rows give 54 slots, and every slot number used on this page falls in 0..53.
	gui.setInvSize(6);

	CMIHologramSettings settings = hologram.getSettings();
	CMIHologramTextSettings textSettings = hologram.getTextSettings();
	CMIHologramIconSettings iconSettings = hologram.getIconSettings();
	CMIHologramPageSettings pageSettings = hologram.getPageSettings();
	CMIHologramAnimationSettings animationSettings = hologram.getAnimationSettings();

	// Read once when the page is built. Many buttons below are added only for TextDisplay, so a
	// type change needs a full rebuild.
	CMIHologramType type = hologram.getType();

	// Hologram display type

	CMIGuiButton button = new CMIGuiButton(4, hologram.getType() == CMIHologramType.TextDisplay ?
	    CMIMaterial.ITEM_FRAME.newItemStack() :
	    CMIMaterial.ARMOR_STAND.newItemStack()) {

	    @Override
	    public void click(GUIClickType clickType) {

		// The type is switched only after hide completes, and the page reopens only after the full
		// update completes, so the rebuilt layout matches the new type. Any error from the update
		// is printed and the page still reopens.
		hologram.hide().whenComplete((x, e) -> {

		    if (hologram.getType() == CMIHologramType.TextDisplay) {
			hologram.setType(CMIHologramType.ArmorStand);
		    } else {
			hologram.setType(CMIHologramType.TextDisplay);
		    }

		    hologram.requestFullUpdate().whenComplete((z, t) -> {
			if (t != null)
			    t.printStackTrace();
			openGui(player, hologram);
			CMI.getInstance().getHologramManager_v2().save();
		    });
		});

	    }

	};

	// Reuses the "enabled" message key and fills [state] with the type name.
	button.setName(CMILC.getIM(hologram2.class, "enabled", "[state]", hologram.getType().toString()));
	gui.addButton(button);

	// The wool colour is chosen when the button is built, so the click reopens the page instead of
	// refreshing the slot.
	CMIGuiButton button2 = new CMIGuiButton(8, hologram.isEnabled() ? CMIMaterial.GREEN_WOOL.newItemStack() : CMIMaterial.YELLOW_WOOL.newItemStack()) {

	    @Override
	    public void click(GUIClickType clickType) {
		if (hologram.isEnabled())
		    hologram.disable();
		else
		    hologram.enable();

		openGui(player, hologram);
		CMI.getInstance().getHologramManager_v2().save();
	    }

	};
	button2.setName(CMILC.getIM(hologram2.class, "enabled", "[state]", hologram.isEnabled()));
	gui.addButton(button2);

	// animationButtons, backgroundButtons, baseButtons and boardButtons add nothing for
	// non-TextDisplay holograms. textButtons still adds the filler button and iconButtons still
	// adds the icon offset button for every type.
	animationButtons(gui, hologram);
	backgroundButtons(gui, hologram);
	textButtons(gui, hologram);
	baseButtons(gui, hologram);
	boardButtons(gui, hologram);
	iconButtons(gui, hologram);

	// Billboard and double-sided controls are offered only for TextDisplay.
	if (type == CMIHologramType.TextDisplay) {

	    // Billboard type
	    gui.addButton(new CMIGuiButton(0, CMIMaterial.ACACIA_LEAVES.newItemStack()) {

		@Override
		public void click(GUIClickType clickType) {

		    // Cycles VERTICAL to HORIZONTAL to FIXED to CENTER. CENTER and any other value fall to
		    // the default and become VERTICAL.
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

		    // Clears the hologram's cached state before the update request is made.
		    hologram.resetCache();

		    updateAndSave(hologram, gui, this);
		    // Also rebuilds the page, because the double-sided, auto-rotate and base rotation
		    // buttons appear only when the new billboard can have a back side.
		    openGui(player, hologram);
		}

		@Override
		public void updateLooks() {
		    setName(CMILC.getIM(hologram2.class, "followType", "[type]", CMIText.firstToUpperCase(settings.getBillboard().toString())));
		}
	    });

	    // Double sided
	    if (settings.getBillboard().isCanHaveBackSide()) {
		// Shown only for billboards whose isCanHaveBackSide is true.
		gui.addButton(new CMIGuiButton(1, CMIMaterial.BLACK_BANNER.newItemStack()) {
		    @Override
		    public void click(GUIClickType clickType) {
			textSettings.setDoubleSided(!textSettings.isDoubleSided());
			hologram.resetCache();

			updateAndSave(hologram, gui, this);
		    }

		    @Override
		    public void updateLooks() {
			setName(CMILC.getIM(hologram2.class, "doubleSided", "[state]", textSettings.isDoubleSided()));
		    }
		});
	    }

	}

	// Page interval
	CMIGuiButton button4 = new CMIGuiButton(51, CMIMaterial.OAK_FENCE.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {
		// Left adds 1 tick, shift-left 10, right subtracts 1 and shift-right 10, while any other
		// click gives 0. No bound is applied in this method.
		int amount = modifyValue(clickType, 1, 10, -1, -10);

		pageSettings.setPageChangeIntervalTicks(pageSettings.getPageChangeIntervalTicks() + amount);

		// The scheduler is reset and rechecked so the new interval is used. The label is static,
		// so finalizeClick reopens the page.
		hologram.resetScheduler();
		hologram.recheckScheduler();
		finalizeClick(player, hologram);
	    }
	};

	// Ticks are shown as seconds at 20 per second. The cast to double keeps the fraction, so 30
	// ticks shows 1.5 instead of 1.
	button4.setName(CMILC.getIM(hologram2.class,
	    "pageInterval", "[second]", (double) pageSettings.getPageChangeIntervalTicks() / 20));
	button4.addLore(CMILC.getIML(hologram2.class,
	    "pageIntervalLore"));

	// Extra lore is added when the hologram has exactly one page.
	if (hologram.getPages().size() == 1) {
	    button4.addLore(CMILC.getIM(hologram2.class,
		"pageIntervalNoPages"));
	}
	gui.addButton(button4);

	// Update interval
	CMIGuiButton button7 = new CMIGuiButton(42, CMIMaterial.BLUE_WOOL.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {
		// Same step sizes as the page interval, applied to the update interval in ticks.
		int amount = modifyValue(clickType, 1, 10, -1, -10);

		settings.setUpdateIntervalTicks(settings.getUpdateIntervalTicks() + amount);

		hologram.resetScheduler();
		hologram.recheckScheduler();
		finalizeClick(player, hologram);
	    }
	};

	button7.setName(CMILC.getIM(hologram2.class,
	    "interval", "[second]", (double) settings.getUpdateIntervalTicks() / 20));
	button7.addLore(CMILC.getIML(hologram2.class,
	    "intervalLore"));
	gui.addButton(button7);

	// LoS
	if (type != CMIHologramType.TextDisplay) {
	    // The line-of-sight toggle is offered only for holograms that are not TextDisplay.
	    CMIGuiButton button10 = new CMIGuiButton(50, CMIMaterial.ENDER_EYE.newItemStack()) {
		@Override
		public void click(GUIClickType clickType) {
		    settings.setCheckLineOfSight(!settings.isCheckLineOfSight());
		    finalizeClick(player, hologram);
		}
	    };

	    button10.setName(CMILC.getIM(hologram2.class,
		"los", "[state]", (settings.isCheckLineOfSight())));
	    gui.addButton(button10);
	}

	// The entry to the interactions page is offered only on server versions at or above v1_9_R2.
	if (Version.isCurrentEqualOrHigher(Version.v1_9_R2)) {

	    // Interactions
	    CMIGuiButton button10 = new CMIGuiButton(44, CMIMaterial.STICK) {
		@Override
		public void click(GUIClickType clickType) {
		    editInteractions(player, hologram);
		}
	    };

	    button10.setName(CMILC.getIM(hologram2.class,
		"interactions"));

	    gui.addButton(button10);
	}

	// Location and ranges
	CMIGuiButton button10 = new CMIGuiButton(26, CMIMaterial.COMPASS) {
	    @Override
	    public void click(GUIClickType clickType) {
		editLocation(player, hologram);
	    }
	};

	button10.setName(CMILC.getIM(hologram2.class,
	    "locationRange"));
	gui.addButton(button10);

	// Fills the unused slots before the page is shown.
	gui.fillEmptyButtons();

	gui.open();
    }

    /**
     * Flattens vector arguments into placeholder and value pairs for CMILC.getIM. A CMIVector3D
     * (1.5, 0, -2) becomes "[x]", "1.50", "[y]", "0.00", "[z]", "-2.00", and a CMIVector2D gives
     * only the x and y pairs. Other arguments pass through unchanged, so pairs already given as
     * "[state]" and a value keep their order.
     */
    private static Object[] expandArgs(Object... args) {
	List<Object> expanded = new ArrayList<>();
	for (Object arg : args) {
	    if (arg instanceof CMIVector3D) {
		CMIVector3D v = (CMIVector3D) arg;
		expanded.add("[x]");
		expanded.add(String.format("%.2f", v.getX()));
		expanded.add("[y]");
		expanded.add(String.format("%.2f", v.getY()));
		expanded.add("[z]");
		expanded.add(String.format("%.2f", v.getZ()));
	    } else if (arg instanceof CMIVector2D) {
		CMIVector2D v = (CMIVector2D) arg;
		expanded.add("[x]");
		expanded.add(String.format("%.2f", v.getX()));
		expanded.add("[y]");
		expanded.add(String.format("%.2f", v.getY()));
	    } else {
		expanded.add(arg);
	    }
	}
	return expanded.toArray();
    }

    /**
     * Joins up to three translated parts with single spaces: the section text, then the value text
     * if its key is non-empty, then the name text with the expanded arguments filled in. A null or
     * empty key drops that part, so the board state label comes out as section then name only.
     */
    static String formatName(String sectionTranslationKey, String valueTranslationKey, String nameTranslationKey, Object... args) {
	Object[] expandedArgs = expandArgs(args);

	StringBuilder builder = new StringBuilder();
	builder.append(CMILC.getIM(hologram2.class, sectionTranslationKey));

	if (valueTranslationKey == null || valueTranslationKey.isEmpty()) {
	} else {
	    builder.append(" ").append(CMILC.getIM(hologram2.class, valueTranslationKey));
	}

	if (nameTranslationKey == null || nameTranslationKey.isEmpty()) {
	} else {
	    String x = CMILC.getIM(hologram2.class, nameTranslationKey, expandedArgs);
	    builder.append(" ").append(x);
	}
	return builder.toString();
    }


    private static void animationButtons(CMIGui gui, CMIHologram_v2 hologram) {

	// Animation buttons exist only for TextDisplay holograms.
	if (hologram.getType() != CMIHologramType.TextDisplay)
	    return;

	CMIHologramAnimationSettings animationSettings = hologram.getAnimationSettings();

	// Auto rotate
	if (hologram.getSettings().getBillboard().isCanHaveBackSide())
	    gui.addButton(new CMIGuiButton(6, CMIMaterial.CARROT.newItemStack()) {
		@Override
		public void click(GUIClickType clickType) {
		    // Steps the angle by 1 or 10 per click. Q gets 0 from modifyValue and then resets the
		    // angle to 0. No clamp is applied.
		    int amount = modifyValue(clickType, 1, 10, -1, -10);

		    animationSettings.setAutoRotate(animationSettings.getAutoRotate() + amount);
		    switch (clickType) {
		    case Q:
			animationSettings.setAutoRotate(0);
			break;
		    default:
			break;
		    }
		    // The scheduler is reset and rechecked after the angle changes, as with the interval
		    // buttons.
		    hologram.resetScheduler();
		    hologram.recheckScheduler();
		    updateAndSave(hologram, gui, this);
		}

		@Override
		public void updateLooks() {
		    setName(CMILC.getIM(hologram2.class, "autoRotate", "[angle]", animationSettings.getAutoRotate()));
		}
	    });

	gui.addButton(new CMIGuiButton(15, CMIMaterial.RAIL.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {

		// Stored as a number rather than a flag: set to 0 when fade-in is on and to 1 when it is
		// off.
		animationSettings.setFadeInAnimation(animationSettings.isFadeInAnimation() ? 0 : 1);

		updateAndSave(hologram, gui, this);
	    }

	    @Override
	    public void updateLooks() {
		setName(CMILC.getIM(hologram2.class, "fadeIn", "[state]", animationSettings.isFadeInAnimation()));
	    }
	});

	gui.addButton(new CMIGuiButton(24, CMIMaterial.POWERED_RAIL.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {

		// Same number toggle for fade-out.
		animationSettings.setFadeOutAnimation(animationSettings.isFadeOutAnimation() ? 0 : 1);

		updateAndSave(hologram, gui, this);
	    }

	    @Override
	    public void updateLooks() {
		setName(CMILC.getIM(hologram2.class, "fadeOut", "[state]", animationSettings.isFadeOutAnimation()));
	    }
	});

    }

    private static void backgroundButtons(CMIGui gui, CMIHologram_v2 hologram) {

	// Light and background controls are TextDisplay only.
	if (hologram.getType() != CMIHologramType.TextDisplay)
	    return;

	Player player = gui.getPlayer();
	CMIHologramSettings settings = hologram.getSettings();
	CMIHologramTextSettings textSettings = hologram.getTextSettings();

	// Light level
	CMIGuiButton button = new CMIGuiButton(9, CMIMaterial.CLOCK.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {
		// Both plain and shifted clicks step by one. Plain clicks change the sky level and shifted
		// clicks change the block level, each clamped to -1..15, so a left click at 15 stays 15. Q
		// sets both levels to 15.
		double amount = modifyValue(clickType, 1, 1, -1, -1);

		switch (clickType) {
		case Left:
		case Right:

		    settings.setSkyLevel(CMINumber.clamp((int) (settings.getSkyLevel() + amount), -1, 15));
		    break;
		case LeftShift:
		case RightShift:
		    settings.setBlockLevel(CMINumber.clamp((int) (settings.getBlockLevel() + amount), -1, 15));
		    break;
		case Q:
		    settings.setSkyLevel(15);
		    settings.setBlockLevel(15);
		    break;
		default:
		    break;
		}
		updateAndSave(hologram, gui, this);
	    }

	    @Override
	    public void updateLooks() {
		setName(CMILC.getIM(hologram2.class,
		    "light", "[sky]", settings.getSkyLevel(), "[block]", settings.getBlockLevel()));
	    }
	};

	button.addLore(CMILC.getIM(hologram2.class,
	    "reset"));
	gui.addButton(button);

	// Background alpha
	CMIGuiButton button2 = new CMIGuiButton(11, CMIMaterial.AZALEA.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {
		// Alpha steps by 5 or 15 and Q resets it to 150. The value is not clamped in this method.
		int amount = modifyValue(clickType, 5, 15, -5, -15);

		textSettings.setBackgroundAlpha(textSettings.getBackgroundAlpha() + amount);

		switch (clickType) {
		case Q:
		    textSettings.setBackgroundAlpha(150);
		    break;
		default:
		    break;
		}
		updateAndSave(hologram, gui, this);
	    }

	    @Override
	    public void updateLooks() {
		setName(CMILC.getIM(hologram2.class,
		    "bgAlpha", "[alpha]", textSettings.getBackgroundAlpha()));
	    }
	};

	button2.addLore(CMILC.getIM(hologram2.class,
	    "reset"));
	gui.addButton(button2);

	// Background color
	CMIGuiButton button4 = new CMIGuiButton(10, CMIMaterial.PURPLE_DYE.newItemStack()) {

	    @Override
	    public void click(GUIClickType clickType) {

		// Opens the shared RGB editor on the background colour. The first callback reopens this
		// page when the player goes back, and the second saves on each change.
		CMIGUIEditor.openRGBEditor(player, textSettings.getBackgroundColor(), true, 5, 0, consumer -> {
		    openGui(player, hologram);
		}, consumer -> {
		    updateAndSave(hologram);
		});
	    }
	};

	// The label shows the colour's code followed by its name, or by its hex value when the colour
	// has no name.
	button4.setName(CMILC.getIM(hologram2.class,
	    "bgColor", "[color]", textSettings.getBackgroundColor().getColorCode() +
		(textSettings.getBackgroundColor().getName() == null ? textSettings.getBackgroundColor().getHex() : textSettings.getBackgroundColor().getName())));
	gui.addButton(button4);
    }

    private static void textButtons(CMIGui gui, CMIHologram_v2 hologram) {

	CMIHologramTextSettings textSettings = hologram.getTextSettings();

	// Filler

	CMIGuiButton button = new CMIGuiButton(22, CMIMaterial.INK_SAC.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {
		// Filler width steps by 1 or 10 and Q resets it to 245.
		int amount = modifyValue(clickType, 1, 10, -1, -10);

		textSettings.setFillerAmount(textSettings.getFillerAmount() + amount);

		switch (clickType) {
		case Q:
		    textSettings.setFillerAmount(245);
		    break;
		default:
		    break;
		}

		updateAndSave(hologram, gui, this);
	    }

	    @Override
	    public void updateLooks() {
		setName(CMILC.getIM(hologram2.class,
		    "textFiller", "[width]", textSettings.getFillerAmount()));
	    }
	};
	button.addLore(CMILC.getIM(hologram2.class,
	    "textFillerExplanation"));
	button.addLore(CMILC.getIM(hologram2.class, "reset"));
	gui.addButton(button);

	// Only the filler button applies to non-TextDisplay holograms. Everything after this point is
	// TextDisplay only.
	if (hologram.getType() != CMIHologramType.TextDisplay) {
	    return;
	}

	// Alignment
	gui.addButton(new CMIGuiButton(18, CMIMaterial.BOOK.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {

		// Advances to the next alignment. The cache is cleared only when the new alignment is
		// CENTER.
		textSettings.setTextAlignment(textSettings.getTextAlignment().next());
		if (textSettings.getTextAlignment().equals(CMITextAlignment.CENTER))
		    hologram.resetCache();

		updateAndSave(hologram, gui, this);
	    }

	    @Override
	    public void updateLooks() {
		setName(CMILC.getIM(hologram2.class, "alignment", "[type]", CMIText.firstToUpperCase(
		    textSettings.getTextAlignment().toString())));
	    }
	});

	// Shadow
	gui.addButton(new CMIGuiButton(19, CMIMaterial.BLAZE_ROD.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {

		// The cache is cleared only when the shadow is switched off.
		textSettings.setShadowed(!textSettings.isShadowed());
		if (!textSettings.isShadowed())
		    hologram.resetCache();

		updateAndSave(hologram, gui, this);
	    }

	    @Override
	    public void updateLooks() {
		setName(CMILC.getIM(hologram2.class, "shadow", "[state]", (textSettings.isShadowed())));
	    }
	});

	// Alpha
	CMIGuiButton button3 = new CMIGuiButton(20, CMIMaterial.RAW_GOLD.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {
		// Text alpha steps by 5 or 15 and Q resets it to 255.
		int amount = modifyValue(clickType, 5, 15, -5, -15);

		textSettings.setTextAlpha(textSettings.getTextAlpha() + amount);

		switch (clickType) {
		case Q:
		    textSettings.setTextAlpha(255);
		    break;
		default:
		    break;
		}

		updateAndSave(hologram, gui, this);
	    }

	    @Override
	    public void updateLooks() {
		setName(CMILC.getIM(hologram2.class,
		    "textAlpha", "[alpha]", textSettings.getTextAlpha()));
	    }
	};

	button3.addLore(CMILC.getIM(hologram2.class,
	    "reset"));
	gui.addButton(button3);

	// Line width for new lines
	CMIGuiButton button5 = new CMIGuiButton(21, CMIMaterial.ACACIA_FENCE_GATE.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {
		// Line width steps by 1 or 10 and Q resets it to 1000.
		int amount = modifyValue(clickType, 1, 10, -1, -10);

		textSettings.setLineWidth(textSettings.getLineWidth() + amount);

		switch (clickType) {
		case Q:
		    textSettings.setLineWidth(1000);
		    break;
		default:
		    break;
		}

		updateAndSave(hologram, gui, this);
	    }

	    @Override
	    public void updateLooks() {
		setName(CMILC.getIM(hologram2.class,
		    "textWidth", "[width]", textSettings.getLineWidth()));
	    }
	};

	button5.addLore(CMILC.getIM(hologram2.class,
	    "reset"));
	gui.addButton(button5);
    }

    private static void iconButtons(CMIGui gui, CMIHologram_v2 hologram) {
	Player player = gui.getPlayer();
	CMIHologramIconSettings iconSettings = hologram.getIconSettings();

	// Icon offset
	CMIGuiButton button = new CMIGuiButton(46, CMIMaterial.CHERRY_BOAT.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {
		// Q resets the offset to a new zero vector and refreshes the slot. Any other click opens
		// the three-axis editor on the current offset with 0.01 steps and a reset value of 0.
		switch (clickType) {
		case Q:
		    iconSettings.setOffset(new CMIVector3D());
		    updateAndSave(hologram, gui, this);
		    break;
		default:
		    openVectorEditor(player,
			iconSettings.getOffset(),
			true,
			0.01,
			0d,
			consumer -> {
			    openGui(player, hologram);
			}, consumer -> {
			    // Each change clamps every component to -999..999 before saving, so 1000.05
			    // becomes 999.
			    consumer.setX(CMINumber.clamp(consumer.getX(), -999D, 999));
			    consumer.setY(CMINumber.clamp(consumer.getY(), -999D, 999));
			    consumer.setZ(CMINumber.clamp(consumer.getZ(), -999D, 999));

			    updateAndSave(hologram);
			});
		    break;
		}
	    }

	    @Override
	    public void updateLooks() {
		setName(HologramGUIEditor_v2.formatName("icon", "offset", "fullVector", iconSettings.getOffset()));
	    }
	};

	button.addLore(CMILC.getIM(hologram2.class,
	    "reset"));
	gui.addButton(button);

	// Icon scale and direction are TextDisplay only. The offset above is shown for every type.
	if (hologram.getType() != CMIHologramType.TextDisplay) {
	    return;
	}

	// Icon scale
	CMIGuiButton button2 = new CMIGuiButton(48, CMIMaterial.MUD_BRICK_SLAB.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {
		switch (clickType) {
		case Q:
		    // Q restores the scale to (1, 1, 1), matching the editor's per-axis reset value of 1.
		    iconSettings.setScale(new CMIVector3D(1, 1, 1));
		    updateAndSave(hologram, gui, this);
		    break;
		default:
		    openVectorEditor(player,
			iconSettings.getScale(),
			true,
			0.01,
			1d,
			consumer -> {
			    openGui(player, hologram);
			}, consumer -> {
			    consumer.setX(CMINumber.clamp(consumer.getX(), -999D, 999));
			    consumer.setY(CMINumber.clamp(consumer.getY(), -999D, 999));
			    consumer.setZ(CMINumber.clamp(consumer.getZ(), -999D, 999));

			    updateAndSave(hologram);
			});
		    break;
		}
	    }

	    @Override
	    public void updateLooks() {
		setName(HologramGUIEditor_v2.formatName("icon", "scale", "fullScale", iconSettings.getScale()));
	    }
	};
	button2.addLore(CMILC.getIM(hologram2.class,
	    "reset"));
	gui.addButton(button2);

	// Icon direction
	CMIGuiButton button4 = new CMIGuiButton(47, CMIMaterial.BIRCH_SIGN.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {
		switch (clickType) {
		case Q:
		    iconSettings.setDirection(new CMIVector3D());
		    updateAndSave(hologram, gui, this);
		    break;
		default:
		    // Direction is edited in whole degrees: 1 per click, 10 when shifted.
		    openVectorEditor(player,
			iconSettings.getDirection(),
			true,
			1,
			0d,
			consumer -> {
			    openGui(player, hologram);
			}, consumer -> {

			    // X is clamped to -180..180, while Y and Z below are wrapped instead of clamped.
			    consumer.setX(CMINumber.clamp(consumer.getX(), -180D, 180));

			    // Wrap angles into the -180..180 range, negative values included
			    consumer.setY(((consumer.getY() + 180) % 360 + 360) % 360 - 180);
			    // Same wrap as Y. 190 gives ((370 % 360) + 360) % 360 - 180 = -170, -190 gives 170
			    // and exactly 180 gives -180, so results lie from -180 up to but not including
			    // 180. The + 360 step keeps Java's negative remainder inside the range.
			    consumer.setZ(((consumer.getZ() + 180) % 360 + 360) % 360 - 180);

			    updateAndSave(hologram);
			});
		    break;
		}
	    }

	    @Override
	    public void updateLooks() {
		setName(HologramGUIEditor_v2.formatName("icon", "direction", "fullDirection", iconSettings.getDirection()));
	    }
	};
	button4.addLore(CMILC.getIM(hologram2.class,
	    "reset"));
	gui.addButton(button4);

    }

    private static void baseButtons(CMIGui gui, CMIHologram_v2 hologram) {

	if (hologram.getType() != CMIHologramType.TextDisplay)
	    return;

	Player player = gui.getPlayer();
	CMIHologramSettings settings = hologram.getSettings();

	// Hologram base rotation
	if (hologram.getSettings().getBillboard().isCanHaveBackSide()) {
	    // Q zeroes X and Y on the existing direction object and refreshes the slot. Other clicks
	    // open the editor without a Z button.
	    CMIGuiButton button = new CMIGuiButton(29, CMIMaterial.OAK_SIGN.newItemStack()) {
		@Override
		public void click(GUIClickType clickType) {
		    switch (clickType) {
		    case Q:
			settings.getDirection().setX(0);
			settings.getDirection().setY(0);
			updateAndSave(hologram, gui, this);
			break;
		    default:
			openVectorEditor(player, settings.getDirection(),
			    false,
			    1, 0,
			    consumer -> {
				openGui(player, hologram);
			    }, consumer -> {
				// X is clamped to -90..90. Y is wrapped like the icon direction, so 200 becomes
				// -160.
				consumer.setX(CMINumber.clamp(consumer.getX(), -90D, 90));
				// Wrap angle into the -180..180 range, negative values included
				consumer.setY(((consumer.getY() + 180) % 360 + 360) % 360 - 180);
				updateAndSave(hologram);
			    });
			break;
		    }
		}

		@Override
		public void updateLooks() {
		    setName(HologramGUIEditor_v2.formatName("base", "direction", "basicDirection", settings.getDirection()));
		}
	    };
	    button.addLore(CMILC.getIM(hologram2.class, "reset"));

	    gui.addButton(button);
	}

	// Hologram base offset
	CMIGuiButton button = new CMIGuiButton(28, CMIMaterial.ACACIA_BOAT.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {
		switch (clickType) {
		case Q:
		    // Q replaces the offset with a zero vector. Only X and Y are clamped to -99..99 after
		    // an edit, and Z is left as entered.
		    settings.setOffset(new CMIVector3D(0, 0., 0));
		    updateAndSave(hologram, gui, this);
		    break;
		default:
		    openVectorEditor(player,
			settings.getOffset(),
			true,
			0.01,
			0d,
			consumer -> {
			    openGui(player, hologram);
			}, consumer -> {
			    consumer.setX(CMINumber.clamp(consumer.getX(), -99D, 99));
			    consumer.setY(CMINumber.clamp(consumer.getY(), -99D, 99));
			    updateAndSave(hologram);
			});
		    break;
		}
	    }

	    @Override
	    public void updateLooks() {
		setName(HologramGUIEditor_v2.formatName("base", "offset", "fullVector", settings.getOffset()));
	    }
	};
	button.addLore(CMILC.getIM(hologram2.class, "reset"));

	gui.addButton(button);

	// Hologram base scale
	CMIGuiButton button2 = new CMIGuiButton(30, CMIMaterial.STONE_BRICK_SLAB.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {
		switch (clickType) {
		case Q:
		    // Q sets X and Y to 1 on the existing scale object. The six-argument call below
		    // resolves to the two-axis overload, so only X and Y are editable.
		    settings.getScale().setX(1);
		    settings.getScale().setY(1);
		    updateAndSave(hologram, gui, this);
		    break;
		default:
		    openVectorEditor(player,
			settings.getScale(),
			0.01,
			1d,
			consumer -> {
			    openGui(player, hologram);
			}, consumer -> {
			    // Scale stays within 0..999, so a right click at 0 leaves 0.
			    consumer.setX(CMINumber.clamp(consumer.getX(), 0D, 999));
			    consumer.setY(CMINumber.clamp(consumer.getY(), 0D, 999));
			    updateAndSave(hologram);
			});
		    break;
		}
	    }

	    @Override
	    public void updateLooks() {
		setName(HologramGUIEditor_v2.formatName("base", "scale", "basicScale", settings.getScale()));
	    }
	};
	button2.addLore(CMILC.getIM(hologram2.class, "reset"));

	gui.addButton(button2);

    }


    private static void boardButtons(CMIGui gui, CMIHologram_v2 hologram) {

	if (hologram.getType() != CMIHologramType.TextDisplay) {
	    return;
	}

	Player player = gui.getPlayer();

	CMIHologramBoardSettings boardSettings = hologram.getBoardSettings();

	// Enable board
	gui.addButton(new CMIGuiButton(36, CMIMaterial.NETHERITE_INGOT.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {
		// Turning the board off clears the board cache on the TextDisplay processor.
		boardSettings.setEnabled(!boardSettings.isEnabled());

		if (!boardSettings.isEnabled()) {
		    // The cast to CMIHologramProcessorDisplay matches the early return above, which limits
		    // this method to TextDisplay holograms.
		    CMIHologramProcessorDisplay processor = (CMIHologramProcessorDisplay) hologram.getProcessor(CMIHologramType.TextDisplay);
		    processor.resetBoardCache();
		}

		updateAndSave(hologram, gui, this);
	    }

	    @Override
	    public void updateLooks() {
		// Passes "[state]" and the flag straight through expandArgs. The null value key drops the
		// middle part of the label.
		setName(HologramGUIEditor_v2.formatName("board", null, "state", "[state]", boardSettings.isEnabled()));
	    }
	});

	// board offset
	CMIGuiButton button = new CMIGuiButton(37, CMIMaterial.BIRCH_BOAT.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {
		switch (clickType) {
		case Q:
		    boardSettings.setOffset(new CMIVector3D(0, 0., 0));
		    updateAndSave(hologram, gui, this);
		    break;
		default:
		    // Opens the three-axis editor with 0.01 steps. Each change clamps all three components
		    // to -99..99.
		    openVectorEditor(player,
			boardSettings.getOffset(),
			true,
			0.01,
			0d,
			consumer -> {
			    openGui(player, hologram);
			}, consumer -> {
			    consumer.setX(CMINumber.clamp(consumer.getX(), -99D, 99));
			    consumer.setY(CMINumber.clamp(consumer.getY(), -99D, 99));
			    consumer.setZ(CMINumber.clamp(consumer.getZ(), -99D, 99));
			    updateAndSave(hologram);
			});
		    break;
		}
	    }

	    @Override
	    public void updateLooks() {
		setName(HologramGUIEditor_v2.formatName("board", "offset", "fullVector", boardSettings.getOffset()));
	    }
	};

	button.addLore(CMILC.getIM(hologram2.class,
	    "reset"));

	gui.addButton(button);

	// board direction
	CMIGuiButton button2 = new CMIGuiButton(38, CMIMaterial.ACACIA_SIGN.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {
		switch (clickType) {
		case Q:
		    boardSettings.setDirection(new CMIVector3D(0, 0., 0));
		    updateAndSave(hologram, gui, this);
		    break;
		default:
		    // Board direction moves in 90-degree steps, or 900 when shifted.
		    openVectorEditor(player,
			boardSettings.getDirection(),
			true,
			90,
			0d,
			consumer -> {
			    openGui(player, hologram);
			}, consumer -> {

			    // Each component is truncated to an int and reduced with Java's remainder, which
			    // keeps the sign: 450 becomes 90, -450 becomes -90 and 12.7 becomes 12.
			    consumer.setX((int) consumer.getX() % 360);
			    consumer.setY((int) consumer.getY() % 360);
			    consumer.setZ((int) consumer.getZ() % 360);
			    updateAndSave(hologram);
			});
		    break;
		}
	    }

	    @Override
	    public void updateLooks() {
		setName(HologramGUIEditor_v2.formatName("board", "direction", "fullDirection", boardSettings.getDirection()));
	    }
	};

	button2.addLore(CMILC.getIM(hologram2.class,
	    "reset"));

	gui.addButton(button2);

	// Board scale
	CMIGuiButton button4 = new CMIGuiButton(39, CMIMaterial.BRICK_SLAB.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {
		switch (clickType) {
		case Q:
		    // Q resets the extra dimensions to (0, 0, 0.01), not to all zeros.
		    boardSettings.setExtraDimensions(new CMIVector3D(0, 0., 0.01));
		    updateAndSave(hologram, gui, this);
		    break;
		default:
		    openVectorEditor(player,
			boardSettings.getExtraDimensions(),
			true,
			0.01,
			0d,
			consumer -> {
			    openGui(player, hologram);
			}, consumer -> {

			    consumer.setX(CMINumber.clamp(consumer.getX(), -999D, 999));
			    consumer.setY(CMINumber.clamp(consumer.getY(), -999D, 999));
			    consumer.setZ(CMINumber.clamp(consumer.getZ(), -999D, 999));
			    updateAndSave(hologram);
			});
		    break;
		}
	    }

	    @Override
	    public void updateLooks() {
		setName(HologramGUIEditor_v2.formatName("board", "scale", "fullScale", boardSettings.getExtraDimensions()));
	    }
	};

	button4.addLore(CMILC.getIM(hologram2.class,
	    "reset"));

	gui.addButton(button4);

	// Board material
	gui.addButton(new CMIGuiButton(40, boardSettings.getMaterial().newItemStack()) {

	    @Override
	    public void click(GUIClickType clickType) {

		// Opens the block editor on the board material with only a back callback. The button's
		// item is taken when the page is built, so going back rebuilds the page to show any new
		// material.
		CMIGUIEditor.openBlockEditor(player, boardSettings.getMaterial(), false, consumer -> {
		    openGui(player, hologram);
		});
	    }

	    @Override
	    public void updateLooks() {
		// The material name is passed as an ordinary "[material]" pair.
		setName(HologramGUIEditor_v2.formatName("board", "board", "material", "[material]", boardSettings.getMaterial().getName()));
	    }
	});
    }

    // Sub menu for interactions
    public static void editInteractions(Player player, CMIHologram_v2 hologram) {

	// Interactions sub-page. Everything except the toggle and the back button appears only while
	// interaction is enabled, which is why the toggle reopens this page. Closing it saves all
	// holograms.
	CMIGui gui = new CMIGui(player) {

	    @Override
	    public void onClose() {
		CMI.getInstance().getHologramManager_v2().save();
	    }

	};

	gui.setTitle(hologram.getName());

	gui.setInvSize(6);

	CMIHologramInteraction iSettings = hologram.getInteractionSettings();
	CMIHologramPageSettings pSettings = hologram.getPageSettings();
	hologram.getTextSettings();
	// Per-player data can carry its own hologram type. When it has none, the hologram's own type
	// is used.
	CMIHologramType hologramType = hologram.getData(player).getHologramType();
	CMIHologramType type = hologramType == null ? hologram.getType() : hologramType;

	// Enable interactions
	CMIGuiButton button = new CMIGuiButton(4, CMIMaterial.STICK.newItemStack()) {

	    @Override
	    public void click(GUIClickType clickType) {

		// Switching interaction on registers the player with the packet injector before the
		// hologram updates. Switching it off does not remove the player in this method.
		iSettings.setInteractable(!iSettings.isInteractable());

		if (iSettings.isInteractable()) {
		    CMI.getInstance().getPacketInjector().addPlayer(player);
		}

		hologram.update();

		finalizeInteractions(player, hologram);
	    }

	};

	button.setName(CMILC.getIM(hologram2.class,
	    "interact", "[state]", iSettings.isInteractable()));

	gui.addButton(button);

	if (iSettings.isInteractable()) {

	    // Assign commands
	    CMIGuiButton commandButton = new CMIGuiButton(16, CMIMaterial.BOW.newItemStack()) {

		@Override
		public void click(GUIClickType clickType) {
		    // Hands command entry over to the hologram2 command class and marks the inventory to
		    // close, so editing continues outside this menu.
		    hologram2.startEditingCommands(player, hologram);
		    setCloseInv(true);
		}

	    };

	    commandButton.setName(CMILC.getIM(hologram2.class,
		"commands"));

	    // Each stored command is listed in the lore with a leading slash.
	    for (String Cmd : hologram.getInteractionSettings().getCommands()) {
		commandButton.addLore("&7/" + Cmd);
	    }

	    gui.addButton(commandButton);

	    // Click particle 
	    gui.addButton(new CMIGuiButton(25, CMIMaterial.PAPER.newItemStack()) {

		@Override
		public void click(GUIClickType clickType) {

		    // Toggles the click particle and then rebuilds the interactions page through
		    // finalizeInteractions.
		    iSettings.setShowClickParticle(!iSettings.isShowClickParticle());

		    finalizeInteractions(player, hologram);

		    updateAndSave(hologram, gui, this);
		}

		@Override
		public void updateLooks() {
		    setName(CMILC.getIM(hologram2.class, "particles", "[state]", iSettings.isShowClickParticle()));
		}
	    });

	    // Hover particle options need v1_9_R2 or newer.
	    if (Version.isCurrentEqualOrHigher(Version.v1_9_R2)) {

		gui.addButton(new CMIGuiButton(11, iSettings.isShowHoverParticle() ? CMIMaterial.GREEN_CARPET : CMIMaterial.YELLOW_CARPET) {

		    @Override
		    public void click(GUIClickType clickType) {

			iSettings.setShowHoverParticle(!iSettings.isShowHoverParticle());

			updateAndSave(hologram, gui, this);
		    }

		    @Override
		    public void updateLooks() {
			setName(CMILC.getIM(hologram2.class, "hoverParticles", "[state]", iSettings.isShowHoverParticle()));
			// The carpet colour follows the state, so updateLooks resets the item as well as the
			// name.
			setItem(iSettings.isShowHoverParticle() ? CMIMaterial.GREEN_CARPET : CMIMaterial.YELLOW_CARPET);
		    }
		});

		// Count, type, spacing, area, offset and extra-dimension buttons are added only if hover
		// particles were on when this page was built.
		if (iSettings.isShowHoverParticle()) {

		    // Particle count 
		    gui.addButton(new CMIGuiButton(28, CMIMaterial.OAK_FENCE) {

			@Override
			public void click(GUIClickType clickType) {

			    // Plain and shifted clicks both change the count by one. No lower bound is applied
			    // here.
			    switch (clickType) {
			    case Left:
			    case LeftShift:
				iSettings.setParticleCount(iSettings.getParticleCount() + 1);
				break;
			    case Right:
			    case RightShift:
				iSettings.setParticleCount(iSettings.getParticleCount() - 1);
				break;
			    default:
				break;
			    }

			    updateAndSave(hologram, gui, this);
			}

			@Override
			public void updateLooks() {
			    setName(CMILC.getIM(hologram2.class, "particleCount", "[count]", iSettings.getParticleCount()));
			}
		    });

		    // Particle type 
		    gui.addButton(new CMIGuiButton(29, iSettings.getHoverEffect().getParticle().getIcon()) {

			@Override
			public void click(GUIClickType clickType) {

			    switch (clickType) {
			    case Left:
			    case LeftShift:
				// Left clicks move to the next particle effect and right clicks to the previous
				// one.
				iSettings.setHoverEffect(iSettings.getHoverEffect().getParticle().getNextPartcileEffect());
				break;
			    case Right:
			    case RightShift:
				iSettings.setHoverEffect(iSettings.getHoverEffect().getParticle().getPrevParticleEffect());
				break;
			    default:
				break;
			    }

			    updateAndSave(hologram, gui, this);
			}

			@Override
			public void updateLooks() {
			    setName(CMILC.getIM(hologram2.class, "particleType", "[type]", iSettings.getHoverEffect().getParticle().getName()));
			}
		    });

		    // Particle spacing
		    gui.addButton(new CMIGuiButton(30, CMIMaterial.LADDER) {

			@Override
			public void click(GUIClickType clickType) {

			    // Adds steps of 0.01 or 0.1 through CMINumber.sum. Middle click and Q get 0 from
			    // modifyValue and then reset the spacing to 0.
			    iSettings.setParticleSpacing(CMINumber.sum(iSettings.getParticleSpacing(), modifyValue(clickType, .01, .1, -.01, -.1)));

			    switch (clickType) {
			    case MiddleMouse:
			    case Q:
				iSettings.setParticleSpacing(0D);
				break;
			    default:
				break;
			    }
			    updateAndSave(hologram, gui, this);
			}

			@Override
			public void updateLooks() {
			    setName(CMILC.getIM(hologram2.class, "particleSpacing", "[amount]", iSettings.getParticleSpacing()));
			}
		    });

		    // Particle spawn area
		    CMIGuiButton button4 = new CMIGuiButton(38, CMIMaterial.BRICK_WALL) {
			@Override
			public void click(GUIClickType clickType) {
			    switch (clickType) {
			    case Q:
				// Q resets the area to (0, 0). Other clicks open the two-axis editor, which clamps
				// both axes to -999..999 and goes back to this page.
				iSettings.setParticleDimensions(new CMIVector2D(0d, 0d));
				updateAndSave(hologram, gui, this);
				break;
			    default:
				openVectorEditor(player,
				    iSettings.getParticleDimensions(), 0.01, 0,
				    consumer -> {
					editInteractions(player, hologram);
				    }, consumer -> {
					consumer.setX(CMINumber.clamp(consumer.getX(), -999D, 999));
					consumer.setY(CMINumber.clamp(consumer.getY(), -999D, 999));
					updateAndSave(hologram);
				    });
				break;
			    }
			}

			@Override
			public void updateLooks() {
			    setName(HologramGUIEditor_v2.formatName("particle", "scale", "basicVector", iSettings.getParticleDimensions()));
			}
		    };

		    button4.addLore(CMILC.getIM(hologram2.class,
			"reset"));

		    gui.addButton(button4);

		    // Particle offset 
		    CMIGuiButton button6 = new CMIGuiButton(39, CMIMaterial.STONE_BRICK_WALL) {
			@Override
			public void click(GUIClickType clickType) {
			    switch (clickType) {
			    case Q:
				// Q resets the particle offset to a zero vector. The three-axis editor clamps
				// every component to -999..999 and goes back to this page.
				iSettings.setParticleOffset(new CMIVector3D());
				updateAndSave(hologram, gui, this);
				break;
			    default:
				openVectorEditor(player,
				    iSettings.getParticleOffset(), true, 0.01, 0,
				    consumer -> {
					editInteractions(player, hologram);
				    }, consumer -> {
					consumer.setX(CMINumber.clamp(consumer.getX(), -999D, 999));
					consumer.setY(CMINumber.clamp(consumer.getY(), -999D, 999));
					consumer.setZ(CMINumber.clamp(consumer.getZ(), -999D, 999));
					updateAndSave(hologram);
				    });
				break;
			    }
			}

			@Override
			public void updateLooks() {
			    setName(HologramGUIEditor_v2.formatName("particle", "offset", "fullVector", iSettings.getParticleOffset()));
			}
		    };
		    button6.addLore(CMILC.getIM(hologram2.class, "reset"));

		    gui.addButton(button6);

		    // Extra interaction dimensions
		    CMIGuiButton button8 = new CMIGuiButton(41, CMIMaterial.ACACIA_SLAB) {
			@Override
			public void click(GUIClickType clickType) {
			    switch (clickType) {
			    case Q:
				// Q replaces the value with a new CMIVector3D. The six-argument call opens the
				// two-axis editor, so only X and Y are shown and clamped.
				iSettings.setExtraDimensions(new CMIVector3D());
				updateAndSave(hologram, gui, this);
				break;
			    default:
				openVectorEditor(player,
				    iSettings.getExtraDimensions(), 0.01, 0,
				    consumer -> {
					editInteractions(player, hologram);
				    }, consumer -> {
					consumer.setX(CMINumber.clamp(consumer.getX(), -999D, 999));
					consumer.setY(CMINumber.clamp(consumer.getY(), -999D, 999));
					updateAndSave(hologram);
				    });
				break;
			    }
			}

			@Override
			public void updateLooks() {
			    setName(HologramGUIEditor_v2.formatName("interaction", "scale", "basicScale", iSettings.getExtraDimensions()));
			}
		    };
		    button8.addLore(CMILC.getIM(hologram2.class, "reset"));

		    gui.addButton(button8);
		}

	    }

	    // Auto paging 
	    gui.addButton(new CMIGuiButton(14, CMIMaterial.BOOK.newItemStack()) {

		@Override
		public void click(GUIClickType clickType) {
		    // The auto-pagination toggle sits inside the interactable block, so it is not shown
		    // while interaction is off.
		    pSettings.setAutoPagination(!pSettings.isAutoPagination());
		    updateAndSave(hologram, gui, this);
		}

		@Override
		public void updateLooks() {
		    setName(CMILC.getIM(hologram2.class, "embeddedAutoButton", "[state]", pSettings.isAutoPagination()));
		}
	    });

	    // Base prefix 
	    CMIGuiButton button4 = new CMIGuiButton(43, CMIMaterial.ACACIA_LOG.newItemStack()) {

		@Override
		public void click(GUIClickType clickType) {

		    // Opens the text editor on the current prefix. The back callback returns to the main
		    // page rather than this one, and the change callback stores the prefix and saves.
		    CMIGUIEditor.openTextEditor(player, iSettings.getBasePrefix(), 64, false, true, consumer -> {
			openGui(player, hologram);
		    }, consumer -> {
			iSettings.setBasePrefix(consumer);
			updateAndSave(hologram);
		    });

		}
	    };
	    button4.setName(CMILC.getIM(hologram2.class, "basePrefix", "[prefix]", iSettings.getBasePrefix()));
	    gui.addButton(button4);

	    // Hover prefix 
	    CMIGuiButton button6 = new CMIGuiButton(52, CMIMaterial.ACACIA_PLANKS.newItemStack()) {
		@Override
		public void click(GUIClickType clickType) {

		    // Same flow as the base prefix, for the hover prefix.
		    CMIGUIEditor.openTextEditor(player, iSettings.getHoverPrefix(), 64, false, true, consumer -> {
			openGui(player, hologram);
		    }, consumer -> {
			iSettings.setHoverPrefix(consumer);
			updateAndSave(hologram);
		    });

		}
	    };
	    button6.setName(CMILC.getIM(hologram2.class, "hoverPrefix", "[prefix]", iSettings.getHoverPrefix()));
	    gui.addButton(button6);

	}

	// Back
	CMIGuiButton button2 = new CMIGuiButton(45, CMILib.getInstance().getConfigManager().getGUIPreviousPage()) {
	    @Override
	    public void click(GUIClickType clickType) {
		openGui(player, hologram);
	    }
	};

	button2.setName(LC.info_Back.getLocale());
	gui.addButton(button2);

	gui.fillEmptyButtons();

	gui.open();
    }

    public static void editLocation(Player player, CMIHologram_v2 hologram) {

	// Location sub-page with teleport, update and visibility ranges, relocation, single-hologram
	// nudges, group tools and the permission toggle. Closing it saves all holograms.
	CMIGui gui = new CMIGui(player) {

	    @Override
	    public void onClose() {
		CMI.getInstance().getHologramManager_v2().save();
	    }

	};

	gui.setTitle(hologram.getName());

	gui.setInvSize(6);

	CMIHologramSettings settings = hologram.getSettings();
	CMIHologramTextSettings textSettings = hologram.getTextSettings();

	// Teleport
	CMIGuiButton button = new CMIGuiButton(0, CMIMaterial.COMPASS.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {
		// The inventory is closed before the player is teleported to the hologram.
		player.closeInventory();
		CMI.getInstance().getTeleportHandler().teleportPlayer(player, hologram.getLocation(), CMITeleportType.HoloEdit);
	    }
	};
	button.setName(CMILC.getIM(hologram2.class, "teleport"));
	gui.addButton(button);

	// Update range
	CMIGuiButton button2 = new CMIGuiButton(10, CMIMaterial.LIME_CARPET.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {

		// Subtracting the click value inverts its sign: left gives -(-1) = +1, shift-left +10,
		// right -1 and shift-right -10, while other clicks give 0. The update area is then
		// recomputed, saved and fully refreshed before it is shown.
		settings.setUpdateRange(settings.getUpdateRange() - modifyValue(clickType, -1, -10, 1, 10));

		hologram.resetUpdateArea();
		finalizeRanges(player, hologram);
		fullHoloReset(hologram);

		// The recomputed update area becomes the player's selection cuboid and is displayed, so
		// the new range is visible in the world.
		CMI.getInstance().getSelectionManager().setSelectionCuboid(player, hologram.getUpdateArea());
		CMI.getInstance().getSelectionManager().showSelection(player);
		editLocation(player, hologram);
	    }
	};

	button2.setName(CMILC.getIM(hologram2.class, "updateRange", "[blocks]", settings.getUpdateRange()));
	button2.addLore(CMILC.getIML(hologram2.class, "updateRangeLore"));
	gui.addButton(button2);

	// Range
	CMIGuiButton button5 = new CMIGuiButton(19, CMIMaterial.MAGENTA_CARPET.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {

		// Same sign inversion as the update range. Here the visibility area is reset and then
		// shown.
		settings.setVisibilityRange(settings.getVisibilityRange() - modifyValue(clickType, -1, -10, 1, 10));

		hologram.resetVisibilityArea();
		finalizeRanges(player, hologram);
		fullHoloReset(hologram);

		CMI.getInstance().getSelectionManager().setSelectionCuboid(player, hologram.getVisibilityArea());
		CMI.getInstance().getSelectionManager().showSelection(player);
	    }
	};
	button5.setName(CMILC.getIM(hologram2.class, "range", "[blocks]", settings.getVisibilityRange()));
	button5.addLore(CMILC.getIML(hologram2.class, "rangeLore"));

	gui.addButton(button5);

	// Relocate to player current location
	CMIGuiButton button8 = new CMIGuiButton(22, CMIMaterial.CLOCK.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {
		// Works on a clone raised one block, so the player's own location is not changed. Shift
		// clicks snap X and Z to the block and add 0.5, so x 10.7 becomes 10.5, and x -3.2 becomes
		// -3.5 because getBlockX floors. Plain clicks use the raised position as is.
		Location location = player.getLocation().clone();

		location.add(0, 1, 0);

		switch (clickType) {
		// Q leaves the location unchanged but still runs the chunk recalculation, reset and save
		// below.
		case Q:

		    break;
		case LeftShift:
		case RightShift:
		    location.setX(location.getBlockX());
		    location.setZ(location.getBlockZ());

		    hologram.setLocation(location.add(0.5D, 0D, 0.5D));
		    break;
		case Left:
		case Right:
		    hologram.setLocation(location);
		    break;
		default:
		    break;
		}

		// Chunks are recalculated before the manager resets the hologram, then the change is saved
		// and the page rebuilt.
		CMI.getInstance().getHologramManager_v2().recalculateChunks(hologram);
		CMI.getInstance().getHologramManager_v2().reset(hologram);
		finalizeRanges(player, hologram);

		CMI.getInstance().getSelectionManager().setSelectionCuboid(player, hologram.getVisibilityArea());
		CMI.getInstance().getSelectionManager().showSelection(player);
	    }
	};
	button8.setName(CMILC.getIM(hologram2.class, "relocate"));
	button8.addLore(CMILC.getIML(hologram2.class, "relocateLore"));

	gui.addButton(button8);

	// Hologram group relocate
	if (settings.getGroup() != null) {
	    // Group tools appear only when the hologram belongs to a group. Group relocation passes
	    // the player's position without the one-block raise used for a single hologram.
	    CMIGuiButton button11 = new CMIGuiButton(49, CMIMaterial.END_CRYSTAL.newItemStack()) {
		@Override
		public void click(GUIClickType clickType) {
		    Location location = player.getLocation().clone();

		    CMIHologramManager_v2 manager = CMI.getInstance().getHologramManager_v2();
		    manager.relocateHologramGroup(location, settings.getGroup());
		}
	    };
	    button11.setName("&7Relocate entire &f" + settings.getGroup() + " &7group");
	    // The lore counts the holograms the manager currently lists for the group.
	    Set<?> holograms = CMI.getInstance().getHologramManager_v2().getHologramsByGroup(settings.getGroup());
	    button11.addLore("&7Group contains &f" + holograms.size() + " &7holograms");
	    gui.addButton(button11);

	    // Move X
	    CMIGuiButton button14 = new CMIGuiButton(39, CMIMaterial.YELLOW_WOOL.newItemStack()) {
		@Override
		public void click(GUIClickType clickType) {

		    CMIHologramManager_v2 manager = CMI.getInstance().getHologramManager_v2();
		    // Shifts the whole group by 0.01 or 0.1 on X, with left clicks negative and right
		    // clicks positive, then rebuilds the page.
		    manager.shiftHologramGroup(new Vector(modifyValue(clickType, -0.01, -0.1, 0.01, 0.1), 0, 0), settings.getGroup());
		    editLocation(player, hologram);
		}
	    };
	    // Shows the coordinate truncated toward zero at two decimals: 12.3456 becomes 12.34 and
	    // -1.239 becomes -1.23.
	    button14.setName(CMILC.getIM(hologram2.class, "moveX", "[x]", (int) (hologram.getLocation().getX() * 100D) / 100D));
	    gui.addButton(button14);

	    // Move Y
	    CMIGuiButton button16 = new CMIGuiButton(40, CMIMaterial.MAGENTA_WOOL.newItemStack()) {
		@Override
		public void click(GUIClickType clickType) {
		    CMIHologramManager_v2 manager = CMI.getInstance().getHologramManager_v2();
		    // Same group shift as X, applied on Y.
		    manager.shiftHologramGroup(new Vector(0, modifyValue(clickType, -0.01, -0.1, 0.01, 0.1), 0), settings.getGroup());
		    editLocation(player, hologram);
		}
	    };
	    button16.setName(CMILC.getIM(hologram2.class, "moveY", "[y]", (int) (hologram.getLocation().getY() * 100D) / 100D));
	    gui.addButton(button16);

	    // Move Z
	    CMIGuiButton button18 = new CMIGuiButton(41, CMIMaterial.RED_WOOL.newItemStack()) {
		@Override
		public void click(GUIClickType clickType) {
		    CMIHologramManager_v2 manager = CMI.getInstance().getHologramManager_v2();
		    // Same group shift as X, applied on Z.
		    manager.shiftHologramGroup(new Vector(0, 0, modifyValue(clickType, -0.01, -0.1, 0.01, 0.1)), settings.getGroup());
		    editLocation(player, hologram);
		}
	    };
	    button18.setName(CMILC.getIM(hologram2.class, "moveZ", "[z]", (int) (hologram.getLocation().getZ() * 100D) / 100D));
	    gui.addButton(button18);

	    // Rotation
	    CMIGuiButton button20 = new CMIGuiButton(50, CMIMaterial.BAMBOO_SIGN.newItemStack()) {
		@Override
		public void click(GUIClickType clickType) {
		    CMIHologramManager_v2 manager = CMI.getInstance().getHologramManager_v2();
		    // Rotates the group's yaw by 1 or 10 degrees around this hologram's location, with
		    // left clicks negative.
		    manager.rotateHologramYawGroup(modifyValue(clickType, -1, -10, 1, 10), settings.getGroup(), hologram.getLocation());
		    editLocation(player, hologram);
		}
	    };
	    button20.setName(CMILC.getIM(hologram2.class, "holoYaw", "[angle]", settings.getYaw()));
	    gui.addButton(button20);

	}

	// Group manipulation
	CMIGuiButton button11 = new CMIGuiButton(48, CMIMaterial.ENDER_EYE.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {

		// The group name is entered as text. Each change stores the name and calls update, and
		// this callback requests no save.
		CMIGUIEditor.openTextEditor(player, settings.getGroup(), 64, false, true, consumer -> {
		    openGui(player, hologram);
		}, consumer -> {
		    settings.setGroup(consumer);
		    hologram.update();
		});

	    }
	};
	button11.setName("&7Assign group name");
	if (settings.getGroup() != null) {
	    button11.addLore("&7Current group: &f" + settings.getGroup());
	}
	gui.addButton(button11);

	// Move X
	CMIGuiButton button13 = new CMIGuiButton(12, CMIMaterial.BLUE_WOOL.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {
		Location clone = hologram.getLocation().clone();

		// Moves a clone of the location by 0.01 or 0.1, left positive, then passes it to
		// setLocation. finalizeRanges saves and reopens this page.
		clone.add(modifyValue(clickType, 0.01, 0.1, -0.01, -0.1), 0, 0);

		hologram.setLocation(clone);
		finalizeRanges(player, hologram);
	    }
	};
	button13.setName(CMILC.getIM(hologram2.class, "moveX", "[x]", (int) (hologram.getLocation().getX() * 100D) / 100D));
	gui.addButton(button13);

	// Move Y
	CMIGuiButton button15 = new CMIGuiButton(13, CMIMaterial.BROWN_WOOL.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {
		Location location = hologram.getLocation().clone();
		// Same single-hologram nudge as X, applied on Y.
		location.add(0, modifyValue(clickType, 0.01, 0.1, -0.01, -0.1), 0);
		hologram.setLocation(location);

		finalizeRanges(player, hologram);
	    }
	};
	button15.setName(CMILC.getIM(hologram2.class, "moveY", "[y]", (int) (hologram.getLocation().getY() * 100D) / 100D));
	gui.addButton(button15);

	// Move Z
	CMIGuiButton button17 = new CMIGuiButton(14, CMIMaterial.GREEN_WOOL.newItemStack()) {
	    @Override
	    public void click(GUIClickType clickType) {
		Location location = hologram.getLocation().clone();
		// Same single-hologram nudge as X, applied on Z.
		location.add(0, 0, modifyValue(clickType, 0.01, 0.1, -0.01, -0.1));
		hologram.setLocation(location);

		finalizeRanges(player, hologram);
	    }
	};
	button17.setName(CMILC.getIM(hologram2.class, "moveZ", "[z]", (int) (hologram.getLocation().getZ() * 100D) / 100D));
	gui.addButton(button17);

	// Back
	CMIGuiButton button19 = new CMIGuiButton(45, CMILib.getInstance().getConfigManager().getGUIPreviousPage()) {
	    @Override
	    public void click(GUIClickType clickType) {
		openGui(player, hologram);
	    }
	};

	button19.setName(LC.info_Back.getLocale());
	gui.addButton(button19);

	// Permission requirement
	CMIGuiButton button21 = new CMIGuiButton(8, CMIMaterial.LEVER.newItemStack()) {

	    @Override
	    public void click(GUIClickType clickType) {
		// Flips the permission requirement, removes the hologram from its viewers and re-evaluates
		// them once that completes. The main page reopens immediately without waiting.
		settings.setPermissionRequirement(!settings.isRequiresPermission());
		hologram.removePlayers().whenComplete((x, e) -> hologram.updatePlayers());
		openGui(player, hologram);
	    }
	};
	button21.setName(CMILC.getIM(hologram2.class, "reqPermission", "[state]", settings.isRequiresPermission()));
	// When a permission is required, the lore shows the node built from the lower-cased hologram
	// name.
	if (settings.isRequiresPermission())
	    button21.addLore("&6" + PermissionsManager.CMIPerm.hologram_$1.getPermission(hologram.getName().toLowerCase()));
	gui.addButton(button21);

	gui.fillEmptyButtons();

	gui.open();
    }


    /**
     * Heavier refresh used after range changes. Chunk membership and the viewer list are
     * recomputed first, then the same update set as updateAndSave is requested, except that Show
     * replaces InstantShow and no save is made.
     */
    private static void fullHoloReset(CMIHologram_v2 hologram) {
	hologram.recalculateChunks();
	hologram.updatePlayers();

	hologram.requestUpdate(CMIHologramUpdateType.Billboard,
	    CMIHologramUpdateType.Text,
	    CMIHologramUpdateType.Show,
	    CMIHologramUpdateType.ShowIcon,
	    CMIHologramUpdateType.Location);

    }

    /**
     * Maps a click to one of four step values. Any other click, including Q and middle click,
     * returns 0, which is why callers can add the result and then apply a Q reset afterwards.
     */
    private static int modifyValue(GUIClickType clickType, int left, int leftShift, int right, int rightShift) {
	switch (clickType) {
	case Left:
	    return left;
	case LeftShift:
	    return leftShift;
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
     * Double version for fractional steps, with the same mapping.
     */
    private static double modifyValue(GUIClickType clickType, double left, double leftShift, double right, double rightShift) {
	switch (clickType) {
	case Left:
	    return left;
	case LeftShift:
	    return leftShift;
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
     * Two-axis editor with X at slot 20, Y at 24 and back at 45. The buttons change the passed
     * vector directly and call onChange after each click so the caller can clamp and save. Closing
     * does nothing, so the way back is the back button, which hands the vector to backConsumer.
     * Always returns true.
     */
    public static boolean openVectorEditor(Player player, CMIVector2D vector, double defaultAmount, double resetDefault, Consumer<CMIVector2D> backConsumer, Consumer<CMIVector2D> onChange) {

	CMIGui gui = new CMIGui(player) {
	    @Override
	    public void onClose() {
	    }
	};

	gui.setTitle("Vector modification");
	gui.setInvSize(6);

	// Adjust X
	CMIGuiButton button32 = new CMIGuiButton(20,
	    CMIItemStack.deserialize("head:eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleH"
		+ "R1cmUvY2I4YjcxYjAwOGFkMTQyOGE5NDQxMmZhNTUzMTg3ZWY0MmVmZWFhYzVhNzBkZGY3MTQ4ZGFjZD"
		+ "Y4NjMyYTQyMCJ9fX0=")) {
	    @Override
	    public void click(GUIClickType clickType) {
		switch (clickType) {
		case Q:
		    vector.setX(resetDefault);
		    break;
		default:
		    // Shifted clicks use ten times the base step. With a step of 0.01, left adds 0.01,
		    // shift-left 0.1, right subtracts 0.01 and shift-right 0.1.
		    vector.setX(CMINumber.sum(vector.getX(), modifyValue(clickType, defaultAmount, defaultAmount * 10, -defaultAmount, -defaultAmount * 10)));
		    break;
		}

		// onChange runs before the label is redrawn, so a clamp applied by the caller shows up in
		// the new label.
		onChange.accept(vector);
		updateLooks();
		update();
	    }

	    @Override
	    public void updateLooks() {
		// The label shows two decimals while the stored value keeps full precision.
		setName("&7X: &f" + String.format("%.2f", vector.getX()));
	    }
	};
	button32.addLore(CMILC.getIM(hologram2.class, "reset"));
	gui.addButton(button32);

	// Adjust Y
	CMIGuiButton button35 = new CMIGuiButton(24,
	    CMIItemStack.deserialize("head:eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleH"
		+ "R1cmUvOGMwZWI2MjZmYTQ0YTAyMTFjZTEyNzc0YzRjYzQ0ZTZkYTUyMzFhYWJhNGE1MzBkYzJlMjE0"
		+ "MDlmNzk1YTY3YiJ9fX0=")) {
	    @Override
	    public void click(GUIClickType clickType) {
		switch (clickType) {
		case Q:
		    vector.setY(resetDefault);
		    break;
		default:
		    // Same step and reset rules as X, applied on Y.
		    vector.setY(CMINumber.sum(vector.getY(), modifyValue(clickType, defaultAmount, defaultAmount * 10, -defaultAmount, -defaultAmount * 10)));
		    break;
		}

		onChange.accept(vector);
		updateLooks();
		update();
	    }

	    @Override
	    public void updateLooks() {
		setName("&7Y: &f" + String.format("%.2f", vector.getY()));
	    }
	};
	button35.addLore(CMILC.getIM(hologram2.class, "reset"));
	gui.addButton(button35);

	// Back
	CMIGuiButton button4 = new CMIGuiButton(45, CMILib.getInstance().getConfigManager().getGUIPreviousPage()) {
	    @Override
	    public void click(GUIClickType clickType) {
		// Returns control to the caller, which decides which page to reopen.
		backConsumer.accept(vector);
	    }
	};
	button4.setName(LC.info_Back.getLocale());
	gui.addButton(button4);

	gui.fillEmptyButtons();

	gui.open();

	return true;

    }

    /**
     * Three-axis editor with X at slot 20, Y at 22 and Z at 24 only when showZ is true. The click,
     * onChange, close and back rules are the same as in the two-axis version. Always returns true.
     */
    public static boolean openVectorEditor(Player player, CMIVector3D vector, boolean showZ, double defaultAmount, double resetDefault, Consumer<CMIVector3D> backConsumer, Consumer<CMIVector3D> onChange) {

	CMIGui gui = new CMIGui(player) {

	    // Nothing is saved on close, so persistence depends on the onChange callbacks.
	    public void onClose() {
	    }

	};

	gui.setTitle("Vector modification");
	gui.setInvSize(6);

	// Adjust X
	CMIGuiButton button32 = new CMIGuiButton(20,
	    CMIItemStack.deserialize("head:eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleH"
		+ "R1cmUvY2I4YjcxYjAwOGFkMTQyOGE5NDQxMmZhNTUzMTg3ZWY0MmVmZWFhYzVhNzBkZGY3MTQ4ZGFjZD"
		+ "Y4NjMyYTQyMCJ9fX0=")) {
	    @Override
	    public void click(GUIClickType clickType) {
		switch (clickType) {
		case Q:
		    vector.setX(resetDefault);
		    break;
		default:
		    // Adds the base step or ten times it, or sets resetDefault on Q.
		    vector.setX(CMINumber.sum(vector.getX(), modifyValue(clickType, defaultAmount, defaultAmount * 10, -defaultAmount, -defaultAmount * 10)));
		    break;
		}

		onChange.accept(vector);
		updateLooks();
		update();
	    }

	    @Override
	    public void updateLooks() {
		setName("&7X: &f" + String.format("%.2f", vector.getX()));
	    }

	};

	button32.addLore(CMILC.getIM(hologram2.class, "reset"));
	gui.addButton(button32);

	// Adjust Z
	if (showZ) {
	    // Without showZ, this editor neither shows nor changes the Z component.
	    CMIGuiButton button34 = new CMIGuiButton(24,
		CMIItemStack.deserialize("head:eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleH"
		    + "R1cmUvZTk4MDQ3NmNhYTczYzMzNTYzMGM0MDA0NTAxZGY3NjIwMzNkNWZkOGUzNjQzNDRkN2M4YzEz"
		    + "NWU5NzQwNGZjMiJ9fX0=")) {
		@Override
		public void click(GUIClickType clickType) {
		    switch (clickType) {
		    case Q:
			vector.setZ(resetDefault);
			break;
		    default:
			vector.setZ(CMINumber.sum(vector.getZ(), modifyValue(clickType, defaultAmount, defaultAmount * 10, -defaultAmount, -defaultAmount * 10)));
			break;
		    }

		    onChange.accept(vector);
		    updateLooks();
		    update();
		}

		@Override
		public void updateLooks() {
		    setName("&7Z: &f" + String.format("%.2f", vector.getZ()));
		}
	    };
	    button34.addLore(CMILC.getIM(hologram2.class,
		"reset"));
	    gui.addButton(button34);
	}

	// Adjust Y
	CMIGuiButton button35 = new CMIGuiButton(22,
	    CMIItemStack.deserialize("head:eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleH"
		+ "R1cmUvOGMwZWI2MjZmYTQ0YTAyMTFjZTEyNzc0YzRjYzQ0ZTZkYTUyMzFhYWJhNGE1MzBkYzJlMjE0"
		+ "MDlmNzk1YTY3YiJ9fX0=")) {
	    @Override
	    public void click(GUIClickType clickType) {
		switch (clickType) {
		case Q:
		    vector.setY(resetDefault);
		    break;
		default:
		    // Same step and reset rules as X, applied on Y.
		    vector.setY(CMINumber.sum(vector.getY(), modifyValue(clickType, defaultAmount, defaultAmount * 10, -defaultAmount, -defaultAmount * 10)));
		    break;
		}

		onChange.accept(vector);
		updateLooks();
		update();
	    }

	    @Override
	    public void updateLooks() {
		setName("&7Y: &f" + String.format("%.2f", vector.getY()));
	    }

	};

	button35.addLore(CMILC.getIM(hologram2.class, "reset"));
	gui.addButton(button35);

	// Back
	CMIGuiButton button4 = new CMIGuiButton(45, CMILib.getInstance().getConfigManager().getGUIPreviousPage()) {
	    @Override
	    public void click(GUIClickType clickType) {
		// Hands the edited vector back to the caller, which reopens the page it came from.
		backConsumer.accept(vector);
	    }
	};
	button4.setName(LC.info_Back.getLocale());
	gui.addButton(button4);

	gui.fillEmptyButtons();

	gui.open();

	return true;

    }

}
