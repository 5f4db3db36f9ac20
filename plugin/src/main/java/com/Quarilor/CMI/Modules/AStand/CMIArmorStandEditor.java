/*
 * Builds the chest-style windows through which a player edits an armor stand: the main editor with
 * equipment slots and property toggles, a pose and position window, a copy-selection window and a
 * save window. Each window keeps either the stand or an ArmorStandCopy/ArmorStandSave selection as
 * the GUI's whatShows object, and the editing handlers re-check the stand through isOk before
 * changing it. Entry goes through openEditor, which refuses stands someone is already editing,
 * then openEditorInternal, which fires a cancellable event and opens the main window in a task on
 * the stand's scheduler before registering the player as the stand's editor with the armor stand
 * manager. Closing the main, position or save window removes that registration, while closing the
 * copy window stores the selection on the editor instead. Pose steps go through changeAngle, and
 * duplicate/duplicateExtra copy pose parts and properties from one stand to another.
 */
package com.Quarilor.CMI.Modules.AStand;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIEvent;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.AStand.ArmorStandManager.armorStandActions;
import com.Quarilor.CMI.Modules.AStand.ArmorStandManager.armorStandEditorSlots;
import com.Quarilor.CMI.Modules.AStand.ArmorStandManager.armorStandExtraActions;
import com.Quarilor.CMI.Modules.AStand.ArmorStandManager.armorStandPoseC;
import com.Quarilor.CMI.Modules.AStand.ArmorStandManager.armorStandSaveOptions;
import com.Quarilor.CMI.Modules.Permissions.PermissionInfo;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CommandsHandler;
import com.Quarilor.CMI.commands.list.armorstand;
import com.Quarilor.CMI.events.CMIPlayerOpenArmorStandEditorEvent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Container.CMIAttribute;
import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager.CmiInventoryType;
import net.Quarilor.CMILib.GUI.GUIManager.GUIClickType;
import net.Quarilor.CMILib.GUI.GUIManager.GUIRows;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.NBT.CMINBT;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Teleporters.CMITeleporter;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;

/**
 * Holds only static methods and no fields; any state lives in the GUI objects, their whatShows
 * selections and the plugin instance's armor stand manager.
 */
public class CMIArmorStandEditor {
    /**
     * Adds a toggle at slot i that flips whether action is in the ArmorStandSave held as the GUI's
     * whatShows. gui.setWhatShows must already hold an ArmorStandSave or the cast fails. Green
     * wool marks a selected option and yellow an unselected one.
     */
    private static void addSaveButton(CMIGui gui, int i, armorStandSaveOptions action) {
        ArmorStandSave copy = (ArmorStandSave) gui.getWhatShows();
        gui.addButton(new CMIGuiButton(i) {
            @Override
            public void click(GUIClickType click) {
                // Clicking flips membership: present is removed, absent is added. The set is the
                // same object the final save buttons read when they are clicked.
                if (copy.getSaveOptions().contains(action))
                    copy.getSaveOptions().remove(action);
                else
                    copy.getSaveOptions().add(action);

                // The look is recomputed before update so the refreshed button shows the new
                // membership rather than the old one.
                updateLooks();
                update();
            }

            @Override
            public void updateLooks() {
                setItem(copy.getSaveOptions().contains(action) ? CMIMaterial.GREEN_WOOL.newItemStack() : CMIMaterial.YELLOW_WOOL.newItemStack());
                setName(CMILC.getIM("armorstand", "action." + action.toString()));
            }
        });
    }

    /**
     * Same toggle as addSaveButton, but over the pose-part set getCopy of the ArmorStandCopy in
     * whatShows, with red wool instead of yellow for an unselected part.
     */
    private static void addCopyButton(CMIGui gui, int i, armorStandActions action) {
        ArmorStandCopy copy = (ArmorStandCopy) gui.getWhatShows();
        gui.addButton(new CMIGuiButton(i) {
            @Override
            public void click(GUIClickType click) {
                if (copy.getCopy().contains(action))
                    copy.getCopy().remove(action);
                else
                    copy.getCopy().add(action);

                updateLooks();
                update();
            }

            @Override
            public void updateLooks() {
                setItem(copy.getCopy().contains(action) ? CMIMaterial.GREEN_WOOL.newItemStack() : CMIMaterial.RED_WOOL.newItemStack());
                setName(CMILC.getIM("armorstand", "action." + action.toString()));
            }
        });
    }

    /**
     * Overload for the extra properties. It toggles membership in getExtraCopy and otherwise
     * behaves like the pose-part version, red when off and green when on.
     */
    private static void addCopyButton(CMIGui gui, int i, armorStandExtraActions action) {
        ArmorStandCopy copy = (ArmorStandCopy) gui.getWhatShows();
        gui.addButton(new CMIGuiButton(i) {
            @Override
            public void click(GUIClickType click) {
                if (copy.getExtraCopy().contains(action))
                    copy.getExtraCopy().remove(action);
                else
                    copy.getExtraCopy().add(action);

                updateLooks();
                update();
            }

            @Override
            public void updateLooks() {
                setItem(copy.getExtraCopy().contains(action) ? CMIMaterial.GREEN_WOOL.newItemStack() : CMIMaterial.RED_WOOL.newItemStack());
                setName(CMILC.getIM("armorstand", "action." + action.toString()));
            }
        });
    }

    /**
     * Opens the copy-selection window and returns true. It returns false on servers not newer than
     * v1_7_R4, and for a dead stand, where it also closes the player's inventory. Only parts the
     * player holds the per-action permission for get a button, and the finished selection is
     * handed to the player's editor entry when the window closes.
     */
    public static boolean openCopyWindow(Player player, ArmorStand armor) {
        if (!Version.isCurrentHigher(Version.v1_7_R4))
            return false;

        if (armor.isDead()) {
            CMIUser.closeInventory(player);
            return false;
        }

        // The copy selection starts with every pose part and every listed extra. Below, each
        // part or extra is removed when the player lacks its permission.
        ArmorStandCopy copy = new ArmorStandCopy(player, armor, new HashSet<>(Arrays.asList(armorStandActions.head, armorStandActions.torso,
            armorStandActions.leftArm, armorStandActions.rightArm, armorStandActions.leftLeg, armorStandActions.rightLeg, armorStandActions.body)),
            new HashSet<>(Arrays.asList(armorStandExtraActions.size, armorStandExtraActions.glow, armorStandExtraActions.arms, armorStandExtraActions.plate,
                armorStandExtraActions.name, armorStandExtraActions.scale, armorStandExtraActions.interactable, armorStandExtraActions.invulnerable)));

        // On close, the stand goes to addEditor and this selection is set as the copy on the
        // editor it returns, then the player gets the "click" message.
        CMIGui gui = new CMIGui(player) {
            @Override
            public void onClose() {
                CMI.getInstance().getArmorStandManager().addEditor(player, armor).setCopy(copy);
                CMILC.info(armorstand.class, player, "click");
            }
        };

        gui.setTitle(CMILC.getIM(armorstand.class, "copyTitle"));

        // setWhatShows must come before any addCopyButton call, because each button reads the
        // ArmorStandCopy from the GUI at the moment it is created.
        gui.setWhatShows(copy);
        // Each permission check either adds a toggle or drops that part from the selection, so
        // parts without permission are not carried over. Pose parts take slots 19 to 25, starting
        // with body at 19.
        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandActions.body.name()))
            addCopyButton(gui, 19, armorStandActions.body);
        else
            copy.getCopy().remove(armorStandActions.body);

        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandActions.head.name()))
            addCopyButton(gui, 20, armorStandActions.head);
        else
            copy.getCopy().remove(armorStandActions.head);

        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandActions.torso.name()))
            addCopyButton(gui, 21, armorStandActions.torso);
        else
            copy.getCopy().remove(armorStandActions.torso);

        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandActions.leftArm.name()))
            addCopyButton(gui, 22, armorStandActions.leftArm);
        else
            copy.getCopy().remove(armorStandActions.leftArm);

        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandActions.rightArm.name()))
            addCopyButton(gui, 23, armorStandActions.rightArm);
        else
            copy.getCopy().remove(armorStandActions.rightArm);

        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandActions.leftLeg.name()))
            addCopyButton(gui, 24, armorStandActions.leftLeg);
        else
            copy.getCopy().remove(armorStandActions.leftLeg);

        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandActions.rightLeg.name()))
            addCopyButton(gui, 25, armorStandActions.rightLeg);
        else
            copy.getCopy().remove(armorStandActions.rightLeg);

        // Extras take slots 28 to 34, with scale at 41 further down.
        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandExtraActions.arms.name()))
            addCopyButton(gui, 28, armorStandExtraActions.arms);
        else
            copy.getExtraCopy().remove(armorStandExtraActions.arms);

        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandExtraActions.glow.name()))
            addCopyButton(gui, 29, armorStandExtraActions.glow);
        else
            copy.getExtraCopy().remove(armorStandExtraActions.glow);

        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandExtraActions.plate.name()))
            addCopyButton(gui, 30, armorStandExtraActions.plate);
        else
            copy.getExtraCopy().remove(armorStandExtraActions.plate);

        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandExtraActions.size.name()))
            addCopyButton(gui, 31, armorStandExtraActions.size);
        else
            copy.getExtraCopy().remove(armorStandExtraActions.size);

        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandExtraActions.name.name()))
            addCopyButton(gui, 32, armorStandExtraActions.name);
        else
            copy.getExtraCopy().remove(armorStandExtraActions.name);
        
        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandExtraActions.interactable.name()))
            addCopyButton(gui, 33, armorStandExtraActions.interactable);
        else
            copy.getExtraCopy().remove(armorStandExtraActions.interactable);
        
        // Scale gets a button or a permission check only from v1_20_R4 on. On older servers scale
        // stays in the extra set unchecked, and duplicateExtra skips it there.
        if (Version.isCurrentEqualOrHigher(Version.v1_20_R4)) {
        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandExtraActions.scale.name()))
            addCopyButton(gui, 41, armorStandExtraActions.scale);
        else
            copy.getExtraCopy().remove(armorStandExtraActions.scale);
        }
        
        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandExtraActions.invulnerable.name()))
            addCopyButton(gui, 34, armorStandExtraActions.invulnerable);
        else
            copy.getExtraCopy().remove(armorStandExtraActions.invulnerable);

        // The back button at slot 53 returns to the main editor through openEditorInternal, which
        // skips openEditor's isBeingEdited check.
        CMIGuiButton button = new CMIGuiButton(53, CMILib.getInstance().getItemManager()
            .getItem("head:eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNmNjYmY5ODgzZGQzNTlmZGYyMzg1YzkwYTQ1OWQ3Mzc3NjUzODJlYzQxMTdiMDQ4OTVhYzRkYzRiNjBmYyJ9fX0=")) {
            @Override
            public void click(GUIClickType click) {
                openEditorInternal(player, armor, false);
            }
        };
        button.setName(LC.info_Back.getLocale());
        gui.addButton(button);

        gui.setCmiInventoryType(CmiInventoryType.ArmorStandCopy);
        // Six rows give slots 0 to 53, which is enough for the back button at 53. fillEmptyButtons
        // then pads every slot not already used.
        gui.setInvSize(GUIRows.r6);
        gui.fillEmptyButtons();

        gui.open();

        return true;
    }

    /**
     * Opens the window for choosing which stand properties to save and how. It returns false for
     * entities that are not armor stands, for stands custom-named CMIArmorStandForSit, for stands
     * whose DisabledSlots NBT equals 2096896, and on servers not newer than v1_7_R4. No permission
     * is checked inside this method.
     */
    public static boolean openSaveWindow(Player player, Entity ent) {
        if (!Version.isCurrentHigher(Version.v1_7_R4))
            return false;

        if (!ent.getType().equals(EntityType.ARMOR_STAND))
            return false;
        if (ent.getCustomName() != null && ent.getCustomName().equals("CMIArmorStandForSit"))
            return false;
        // A missing DisabledSlots tag reads as null and lets the stand through. Only the exact
        // value 2096896 is refused.
        Integer disabled = new CMINBT(ent).getInt("DisabledSlots");
        if (disabled != null && disabled == 2096896)
            return false;

        ArmorStand armor = (ArmorStand) ent;

        ArmorStandSave copy = new ArmorStandSave(player, armor, new HashSet<>(Arrays.asList(armorStandSaveOptions.values())));
        // Every save option starts ticked except body, so the player must tick slot 28 to include
        // it.
        copy.getSaveOptions().remove(armorStandSaveOptions.body);

        // Closing the save window drops the player's editor registration.
        CMIGui gui = new CMIGui(player) {
            @Override
            public void onClose() {
                CMI.getInstance().getArmorStandManager().removeEditor(player);
            }
        };

        gui.setTitle(CMILC.getIM(armorstand.class, "saveTitle"));

        gui.setWhatShows(copy);

        // Layout: equipment and name in 10 to 16, visibility at 22, pose parts 28 to 34, and
        // extras 37 to 44. The name option has buttons at both 16 and 41, and both toggle the same
        // set member.
        addSaveButton(gui, 10, armorStandSaveOptions.helmet);
        addSaveButton(gui, 11, armorStandSaveOptions.chest);
        addSaveButton(gui, 12, armorStandSaveOptions.offhand);
        addSaveButton(gui, 13, armorStandSaveOptions.mainhand);
        addSaveButton(gui, 14, armorStandSaveOptions.leggings);
        addSaveButton(gui, 15, armorStandSaveOptions.boots);
        addSaveButton(gui, 16, armorStandSaveOptions.name);

        addSaveButton(gui, 22, armorStandSaveOptions.visible);

        addSaveButton(gui, 28, armorStandSaveOptions.body);
        addSaveButton(gui, 29, armorStandSaveOptions.head);
        addSaveButton(gui, 30, armorStandSaveOptions.torso);
        addSaveButton(gui, 31, armorStandSaveOptions.leftArm);
        addSaveButton(gui, 32, armorStandSaveOptions.rightArm);
        addSaveButton(gui, 33, armorStandSaveOptions.leftLeg);
        addSaveButton(gui, 34, armorStandSaveOptions.rightLeg);

        addSaveButton(gui, 37, armorStandSaveOptions.arms);
        addSaveButton(gui, 38, armorStandSaveOptions.glow);
        addSaveButton(gui, 39, armorStandSaveOptions.plate);
        addSaveButton(gui, 40, armorStandSaveOptions.size);
        addSaveButton(gui, 41, armorStandSaveOptions.name);
        
        addSaveButton(gui, 42, armorStandSaveOptions.interactable);
        addSaveButton(gui, 43, armorStandSaveOptions.invulnerable);
        addSaveButton(gui, 44, armorStandSaveOptions.scale);

        // The three final actions at 48, 49 and 50 read the selection only when clicked, so ticks
        // made before the click are included.
        addFinalSaveButton(gui, 48);
        addFinalSaveButton(gui, 49);
        addFinalSaveButton(gui, 50);

        CMIGuiButton button = new CMIGuiButton(53, CMILib.getInstance().getItemManager()
            .getItem("head:eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNmNjYmY5ODgzZGQzNTlmZGYyMzg1YzkwYTQ1OWQ3Mzc3NjUzODJlYzQxMTdiMDQ4OTVhYzRkYzRiNjBmYyJ9fX0=")) {
            @Override
            public void click(GUIClickType click) {
                openEditorInternal(player, ent, false);
            }
        };
        button.setName(LC.info_Back.getLocale());
        gui.addButton(button);

        // The list button at 45 closes the inventory and then runs "<label> armorstand list" as
        // the player. The label comes from CommandsHandler and "armorstand" from the command
        // class's simple name.
        CMIGuiButton listButton = new CMIGuiButton(45, CMILib.getInstance().getItemManager()
            .getItem("head:eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDZiYTYzMzQ0ZjQ5ZGQxYzRmNTQ4OGU5MjZiZjNkOWUyYjI5OTE2YTZjNTBkNjEwYmI0MGE1MjczZGM4YzgyIn19fQ==")) {
            @Override
            public void click(GUIClickType click) {
                gui.getPlayer().closeInventory();
                Bukkit.dispatchCommand(gui.getPlayer(), CommandsHandler.getLabel() + " " + armorstand.class.getSimpleName() + " list");
            }
        };
        listButton.setName("...");
        gui.addButton(listButton);

        gui.setInvSize(GUIRows.r6);
        gui.fillEmptyButtons();

        gui.open();

        return true;
    }

    /**
     * Adds one of three finishing buttons, chosen by slot number i: 48 saves to a file, 49 passes
     * the selection to the mm subcommand, and 50 runs disguise save. Any other slot gets a button
     * with no look and no action. Each action closes the inventory before dispatching its command
     * as the player.
     */
    private static void addFinalSaveButton(CMIGui gui, int i) {
        ArmorStandSave whatShows = (ArmorStandSave) gui.getWhatShows();
        gui.addButton(new CMIGuiButton(i) {
            @Override
            public void click(GUIClickType click) {
                switch (i) {
                case 48:
                    // The selection is handed to the armor stand manager before the command runs,
                    // because the "file save" command line carries no option list of its own.
                    CMI.getInstance().getArmorStandManager().setToSave(gui.getPlayer(), whatShows);
                    gui.getPlayer().closeInventory();
                    Bukkit.dispatchCommand(gui.getPlayer(), CommandsHandler.getLabel() + " " + armorstand.class.getSimpleName() + " file save");
                    break;
                case 49:
                    // Joins the selected options with '-'. For example {helmet, name} becomes
                    // "helmet-name", and p suppresses the separator before the first entry. The
                    // order follows HashSet iteration, so it is not fixed.
                    StringBuilder sb = new StringBuilder();
                    boolean p = false;

                    for (armorStandSaveOptions one : whatShows.getSaveOptions()) {
                        if (p)
                            sb.append("-");
                        p = true;
                        sb.append(one.toString());
                    }

                    gui.getPlayer().closeInventory();
                    Bukkit.dispatchCommand(gui.getPlayer(), CommandsHandler.getLabel() + " " + armorstand.class.getSimpleName() + " mm " + sb.toString());
                    break;
                case 50:
                    gui.getPlayer().closeInventory();
                    Bukkit.dispatchCommand(gui.getPlayer(), CommandsHandler.getLabel() + " " + armorstand.class.getSimpleName() + " disguise save");
                    break;
                }
            }

            @Override
            public void updateLooks() {
                // The slot number also picks the look: a bookshelf for file, a spawner for mm, and
                // leather for disguise save.
                switch (i) {
                case 48:
                    setItem(CMIMaterial.BOOKSHELF.newItemStack());
                    setName(CMILC.getIM("armorstand", "action.file"));
                    break;
                case 49:
                    setItem(CMIMaterial.SPAWNER.newItemStack());
                    setName(CMILC.getIM("armorstand", "action.mythmobs"));
                    break;
                case 50:
                    setItem(CMIMaterial.LEATHER.newItemStack());
                    setName(CMILC.getIM("armorstand", "action.lsave"));
                    break;
                }
            }
        });
    }

    /**
     * Public entry point. It refuses old servers, entities that are not armor stands and stands
     * anyone is already editing, then defers to openEditorInternal. quit is passed through to
     * canInteract.
     */
    public static boolean openEditor(Player player, Entity entity, boolean quit) {
        if (!Version.isCurrentHigher(Version.v1_7_R4))
            return false;

        if (!entity.getType().equals(EntityType.ARMOR_STAND))
            return false;

        if (CMI.getInstance().getArmorStandManager().isBeingEdited(entity.getUniqueId()))
            return false;

        return openEditorInternal(player, entity, quit);
    }

    /**
     * Shared entry, also used by the back buttons. In order, it rejects sit-named and
     * DisabledSlots-locked stands, clears any pending copy on the player's editor, checks
     * canInteract unless an interactive command is bound to the entity, rejects dead stands, and
     * fires CMIPlayerOpenArmorStandEditorEvent. Only if no listener cancels does it schedule the
     * window. True means the window was scheduled, not that it is already open.
     */
    static boolean openEditorInternal(Player player, Entity entity, boolean quit) {
        if (entity.getCustomName() != null && entity.getCustomName().equals("CMIArmorStandForSit"))
            return false;
        // These are the same refusals the save and position windows apply.
        Integer disabled = new CMINBT(entity).getInt("DisabledSlots");
        if (disabled != null && disabled == 2096896) {
            return false;
        }

        // Any copy selection stored on the player's current editor entry is cleared whenever the
        // main editor is reopened.
        CMIArmorStandEdit edit = CMI.getInstance().getArmorStandManager().getEditor(player);
        if (edit != null)
            edit.setCopy(null);

        // canInteract is skipped entirely when the interactive command manager has an entry for
        // this entity's UUID.
        if (CMI.getInstance().getInteractiveCommandManager().getByUUID(entity.getUniqueId()) == null)
            if (!CMI.getInstance().getArmorStandManager().canInteract(player, entity, quit))
                return false;

        if (entity.isDead()) {
            player.closeInventory();
            return false;
        }

        ArmorStand armor = (ArmorStand) entity;
        CMIPlayerOpenArmorStandEditorEvent ev = new CMIPlayerOpenArmorStandEditorEvent(player, armor);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled())
            return false;

        // The window opens and the editor is registered in the same task on the entity's
        // scheduler, window first, in the same order openPositionEditor uses.
        CMIScheduler.runAtEntity(CMI.getInstance(), entity, () -> {
            openDelayedEditor(player, entity);
            CMI.getInstance().getArmorStandManager().addEditor(player, entity);
        });

        return true;
    }

    /**
     * Gate for the editing handlers. It requires that whatShows is an entity; that the player is
     * not too far from it, otherwise the player gets a message and the window closes; that it is
     * an armor stand; that it is alive, otherwise the window closes; and that the manager lists
     * this player as its editor. False means the caller must leave the stand untouched.
     */
    public static boolean isOk(CMIGui gui) {

        if (!(gui.getWhatShows() instanceof Entity)) {
            return false;
        }

        if (CMI.getInstance().getArmorStandManager().isTooFar(gui.getPlayer(), (Entity) gui.getWhatShows())) {
            CMILC.info(armorstand.class, gui.getPlayer(), "tooFar");
            gui.getPlayer().closeInventory();
            return false;
        }

        Entity e = (Entity) gui.getWhatShows();
        if (!e.getType().equals(EntityType.ARMOR_STAND)) {
            return false;
        }

        if (((ArmorStand) e).isDead()) {
            gui.getPlayer().closeInventory();
            return false;
        }

        // A player the manager does not list as this stand's editor gets false here without any
        // message.
        if (!gui.getPlayer().getUniqueId().equals(CMI.getInstance().getArmorStandManager().getEditorOf(((Entity) gui.getWhatShows()).getUniqueId()))) {
            return false;
        }
        return true;
    }

    /**
     * Builds the main editor window. Buttons appear only for the permissions the player holds, and
     * most toggles flip a stand property in a task on the entity's scheduler, then refresh their
     * own look. armor and ent are the same object as whatShows, so the looks read the live stand.
     */
    private static void openDelayedEditor(Player player, Entity ent) {

        ArmorStand armor = (ArmorStand) ent;

        CMIGui gui = new CMIGui(player) {
            @Override
            public void onClose() {
                CMI.getInstance().getArmorStandManager().removeEditor(player);
            }

            // The window-wide click hook returns isOk's verdict for every click in this window.
            @Override
            public boolean click(int slot, GUIClickType type, ItemStack button) {
                if (!isOk(this))
                    return false;
                return true;
            }
        };
        gui.setWhatShows(ent);

        gui.setCmiInventoryType(CmiInventoryType.ArmorStandEditor);
        gui.setInvSize(GUIRows.r6);
        gui.setTitle(CMILC.getIM(armorstand.class, "title"));

        // The updateitems permission adds the equipment slots. Each is an unlocked field showing
        // the stand's current item, and clicking any of them schedules updateArmorStandItems,
        // which writes every slot back to the stand, not just the clicked one.
        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandExtraActions.updateitems.name())) {
            CMIGuiButton helmet = new CMIGuiButton(armorStandEditorSlots.helmet.getSlot()) {
                @Override
                public void click(GUIClickType click) {
                    if (!isOk(gui))
                        return;
                    CMIScheduler.runAtEntity(CMI.getInstance(), ent, () -> {
                        updateArmorStandItems(gui);
                    });
                }
            };
            helmet.unlockField();
            helmet.setItem(armor.getHelmet());
            gui.addButton(helmet);

            CMIGuiButton chest = new CMIGuiButton(armorStandEditorSlots.chest.getSlot()) {
                @Override
                public void click(GUIClickType click) {
                    if (!isOk(gui))
                        return;
                    CMIScheduler.runAtEntity(CMI.getInstance(), ent, () -> {
                        updateArmorStandItems(gui);
                    });
                }
            };
            chest.unlockField();
            chest.setItem(armor.getChestplate());
            gui.addButton(chest);

            // The off-hand exists only on servers newer than v1_8_R3, so its slot is built only
            // there.
            if (Version.isCurrentHigher(Version.v1_8_R3)) {

                LivingEntity e = (LivingEntity) ent;
                if (armor.hasArms() || e.getEquipment().getItemInOffHand() != null) {
                    CMIGuiButton offhand = new CMIGuiButton(armorStandEditorSlots.offhand.getSlot()) {
                        @Override
                        public void click(GUIClickType click) {
                            if (!isOk(gui))
                                return;
                            CMIScheduler.runAtEntity(CMI.getInstance(), ent, () -> {
                                updateArmorStandItems(gui);
                            });
                        }
                    };
                    offhand.unlockField();
                    offhand.setItem(e.getEquipment().getItemInOffHand().clone());
                    gui.addButton(offhand);
                }
            }

            // The main-hand slot is added when the stand has arms or reports a held item.
            if (armor.hasArms() || armor.getItemInHand() != null) {
                CMIGuiButton mainhand = new CMIGuiButton(armorStandEditorSlots.mainhand.getSlot()) {
                    @Override
                    public void click(GUIClickType click) {
                        if (!isOk(gui))
                            return;
                        CMIScheduler.runAtEntity(CMI.getInstance(), ent, () -> {
                            updateArmorStandItems(gui);
                        });
                    }
                };
                mainhand.unlockField();
                mainhand.setItem(armor.getItemInHand().clone());
                gui.addButton(mainhand);
            }

            CMIGuiButton leggings = new CMIGuiButton(armorStandEditorSlots.leggings.getSlot()) {
                @Override
                public void click(GUIClickType click) {
                    if (!isOk(gui))
                        return;
                    CMIScheduler.runAtEntity(CMI.getInstance(), ent, () -> {
                        updateArmorStandItems(gui);
                    });
                }
            };
            leggings.unlockField();
            leggings.setItem(armor.getLeggings().clone());
            gui.addButton(leggings);

            CMIGuiButton boots = new CMIGuiButton(armorStandEditorSlots.boots.getSlot()) {
                @Override
                public void click(GUIClickType click) {
                    if (!isOk(gui))
                        return;
                    CMIScheduler.runAtEntity(CMI.getInstance(), ent, () -> {
                        updateArmorStandItems(gui);
                    });
                }
            };
            boots.unlockField();
            boots.setItem(armor.getBoots().clone());
            gui.addButton(boots);
        }

        // Base plate toggle at slot 17, green when the plate is shown.
        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandExtraActions.plate.name())) {
            gui.addButton(new CMIGuiButton(17, armor.hasBasePlate() ? CMIMaterial.GREEN_WOOL : CMIMaterial.RED_WOOL) {
                @Override
                public void click(GUIClickType click) {
                    if (!isOk(gui))
                        return;

                    Entity e = (Entity) gui.getWhatShows();
                    ArmorStand armorStand = (ArmorStand) e;
                    // The flip and the look refresh run in the same task, so updateLooks reads the
                    // value that was just changed.
                    CMIScheduler.runAtEntity(CMI.getInstance(), e, () -> {
                        armorStand.setBasePlate(!armorStand.hasBasePlate());
                        updateLooks();
                        update();
                    });
                }

                @Override
                public void updateLooks() {
                    // The look reads armor, captured when the window was built, which is the same
                    // stand as whatShows.
                    setItem(armor.hasBasePlate() ? CMIMaterial.GREEN_WOOL.newItemStack() : CMIMaterial.RED_WOOL.newItemStack());
                    setName(CMILC.getIM("armorstand", armorStandExtraActions.plate.name()));
                }
            });
        }

        // Size toggle at slot 6, green while the stand is small. It is refreshed the same way as
        // the base plate.
        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandExtraActions.size.name())) {
            gui.addButton(new CMIGuiButton(6, armor.isSmall() ? CMIMaterial.GREEN_WOOL : CMIMaterial.RED_WOOL) {
                @Override
                public void click(GUIClickType click) {
                    if (!isOk(gui))
                        return;
                    Entity e = ((Entity) gui.getWhatShows());
                    ArmorStand armorStand = (ArmorStand) e;
                    CMIScheduler.runAtEntity(CMI.getInstance(), e, () -> {
                        armorStand.setSmall(!armorStand.isSmall());
                        updateLooks();
                        update();
                    });
                }

                @Override
                public void updateLooks() {
                    setItem(armor.isSmall() ? CMIMaterial.GREEN_WOOL.newItemStack() : CMIMaterial.RED_WOOL.newItemStack());
                    setName(CMILC.getIM("armorstand", armorStandExtraActions.size.name()));
                }
            });
        }

        // Visibility toggle at slot 5, green while isVisible is true.
        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandExtraActions.visible.name())) {
            gui.addButton(new CMIGuiButton(5, armor.isVisible() ? CMIMaterial.GREEN_WOOL : CMIMaterial.RED_WOOL) {
                @Override
                public void click(GUIClickType click) {
                    if (!isOk(gui))
                        return;
                    Entity e = ((Entity) gui.getWhatShows());
                    ArmorStand armorStand = (ArmorStand) e;
                    CMIScheduler.runAtEntity(CMI.getInstance(), e, () -> {
                        // The stand counts as hidden when isInvisible is true on servers newer
                        // than v1_12_R1, or when isVisible is false on any version, since && binds
                        // tighter than ||. A hidden stand is shown and any other stand is hidden,
                        // using setInvisible on newer servers and setVisible on older ones.
                        if (Version.isCurrentHigher(Version.v1_12_R1) && armorStand.isInvisible() || !armorStand.isVisible()) {
                            if (Version.isCurrentHigher(Version.v1_12_R1))
                                armorStand.setInvisible(false);
                            else
                                armorStand.setVisible(true);
                        } else {
                            if (Version.isCurrentHigher(Version.v1_12_R1))
                                armorStand.setInvisible(true);
                            else
                                armorStand.setVisible(false);
                        }
                        updateLooks();
                        update();
                    });
                }

                @Override
                public void updateLooks() {
                    setItem(armor.isVisible() ? CMIMaterial.GREEN_WOOL.newItemStack() : CMIMaterial.RED_WOOL.newItemStack());
                    setName(CMILC.getIM("armorstand", armorStandExtraActions.visible.name()));
                }
            });
        }

        // Gravity toggle at slot 7, green while gravity is on.
        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandExtraActions.gravity.name())) {
            gui.addButton(new CMIGuiButton(7, armor.hasGravity() ? CMIMaterial.GREEN_WOOL : CMIMaterial.RED_WOOL) {
                @Override
                public void click(GUIClickType click) {
                    if (!isOk(gui))
                        return;
                    Entity e = ((Entity) gui.getWhatShows());
                    CMIScheduler.runAtEntity(CMI.getInstance(), e, () -> {
                        ArmorStand armorStand = (ArmorStand) e;
                        armorStand.setGravity(!armorStand.hasGravity());
                        updateLooks();
                        update();

                        // After gravity flips, whatever button sits in slot 44 is also refreshed,
                        // if one exists.
                        CMIGuiButton button = gui.getButtons().get(44);
                        if (button != null) {
                            button.updateLooks();
                            button.update();
                        }

                    });
                }

                @Override
                public void updateLooks() {
                    setItem(armor.hasGravity() ? CMIMaterial.GREEN_WOOL.newItemStack() : CMIMaterial.RED_WOOL.newItemStack());
                    setName(CMILC.getIM("armorstand", armorStandExtraActions.gravity.name()));
                }
            });
        }

        // Arms toggle at slot 8. STONE is only the starting item; updateLooks sets green or red
        // wool from hasArms.
        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandExtraActions.arms.name())) {
            gui.addButton(new CMIGuiButton(8, CMIMaterial.STONE) {
                @Override
                public void click(GUIClickType click) {
                    if (!isOk(gui))
                        return;
                    Entity e = ((Entity) gui.getWhatShows());
                    ArmorStand armorStand = (ArmorStand) e;
                    CMIScheduler.runAtEntity(CMI.getInstance(), e, () -> {
                        armorStand.setArms(!armorStand.hasArms());
                        updateLooks();
                        update();
                    });
                }

                @Override
                public void updateLooks() {
                    setItem(armor.hasArms() ? CMIMaterial.GREEN_WOOL.newItemStack() : CMIMaterial.RED_WOOL.newItemStack());
                    setName(CMILC.getIM("armorstand", armorStandExtraActions.arms.name()));
                }
            });
        }

        // Slot 16 toggles whether the custom name is displayed above the stand, not the name text
        // itself.
        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandExtraActions.name.name()))
            gui.addButton(new CMIGuiButton(16, CMIMaterial.STONE) {
                @Override
                public void click(GUIClickType click) {
                    if (!isOk(gui))
                        return;
                    Entity e = ((Entity) gui.getWhatShows());
                    ArmorStand armorStand = (ArmorStand) e;
                    CMIScheduler.runAtEntity(CMI.getInstance(), e, () -> {
                        armorStand.setCustomNameVisible(!armorStand.isCustomNameVisible());
                        updateLooks();
                        update();
                    });
                }

                @Override
                public void updateLooks() {
                    setItem(armor.isCustomNameVisible() ? CMIMaterial.GREEN_WOOL.newItemStack() : CMIMaterial.RED_WOOL.newItemStack());
                    setName(CMILC.getIM("armorstand", armorStandExtraActions.name.name()));
                }
            });

        // A NoSuchMethodError thrown anywhere in this block is swallowed, so on servers without
        // glowing support the rest of the window still builds. The glow flip runs in the click
        // handler itself rather than in a scheduled task.
        try {
            if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandExtraActions.glow.name())) {
                gui.addButton(new CMIGuiButton(15, CMIMaterial.STONE) {
                    @Override
                    public void click(GUIClickType click) {
                        if (!isOk(gui))
                            return;
                        ArmorStand armorStand = (ArmorStand) ((Entity) gui.getWhatShows());
                        armorStand.setGlowing(!armorStand.isGlowing());
                        updateLooks();
                        update();
                    }

                    @Override
                    public void updateLooks() {
                        setItem(armor.isGlowing() ? CMIMaterial.GREEN_WOOL.newItemStack() : CMIMaterial.RED_WOOL.newItemStack());
                        setName(CMILC.getIM("armorstand", armorStandExtraActions.glow.name()));
                    }
                });
            }
        } catch (java.lang.NoSuchMethodError e) {
        }

        // Invulnerability toggle at slot 14, guarded the same way against NoSuchMethodError.
        try {

            if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandExtraActions.invulnerable.name())) {
                gui.addButton(new CMIGuiButton(14, CMIMaterial.STONE) {
                    @Override
                    public void click(GUIClickType click) {
                        if (!isOk(gui))
                            return;
                        ArmorStand armorStand = (ArmorStand) ((Entity) gui.getWhatShows());
                        armorStand.setInvulnerable(!armorStand.isInvulnerable());
                        updateLooks();
                        update();
                    }

                    @Override
                    public void updateLooks() {
                        setItem(armor.isInvulnerable() ? CMIMaterial.GREEN_WOOL.newItemStack() : CMIMaterial.RED_WOOL.newItemStack());
                        setName(CMILC.getIM("armorstand", armorStandExtraActions.invulnerable.name()));
                    }
                });
            }
        } catch (java.lang.NoSuchMethodError e) {
        }

        // Interactable at slot 26 is the inverse of the marker flag. A click flips setMarker, and
        // the button is green while the stand is not a marker.
        try {
            if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandExtraActions.interactable.name())) {
                gui.addButton(new CMIGuiButton(26, CMIMaterial.STONE) {
                    @Override
                    public void click(GUIClickType click) {
                        if (!isOk(gui))
                            return;
                        ArmorStand armorStand = (ArmorStand) ((Entity) gui.getWhatShows());
                        armorStand.setMarker(!armorStand.isMarker());
                        updateLooks();
                        update();
                    }

                    @Override
                    public void updateLooks() {
                        setItem(!armor.isMarker() ? CMIMaterial.GREEN_WOOL.newItemStack() : CMIMaterial.RED_WOOL.newItemStack());
                        setName(CMILC.getIM("armorstand", armorStandExtraActions.interactable.name()));
                    }
                });
            }
        } catch (java.lang.NoSuchMethodError e) {
        }

        // The configured scale limits are read once when the window is built, and both the click
        // and the look of the scale button use these captured values.
        double ArmorStandsMaxScale = ArmorStandManager.getArmorStandsMaxScale();
        double ArmorStandsMinScale = ArmorStandManager.getArmorStandsMinScale();
        
        try {
            // Scale exists only from v1_20_R4 on. The slot-24 button reads the stand's SCALE
            // attribute and writes its base value.
            if (Version.isCurrentEqualOrHigher(Version.v1_20_R4)) {
            if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandExtraActions.scale.name())) {
                gui.addButton(new CMIGuiButton(24, CMIMaterial.STONE) {
                    @Override
                    public void click(GUIClickType click) {
                        if (!isOk(gui))
                            return;
                        Entity ent = ((Entity) gui.getWhatShows());

                        double result = CMIAttribute.SCALE.getValue(ent);

                        // Left and Right step by 0.01 up or down, shift-clicks by 0.1, and
                        // middle-click or Q resets to 1. Other click types keep the value but
                        // still pass through the clamps below.
                        switch (click) {
                        case Left:
                            result = CMINumber.sum(result, 0.01, 3);
                            break;
                        case Right:
                            result = CMINumber.sum(result, -0.01, 3);
                            break;
                        case LeftShift:
                            result = CMINumber.sum(result, 0.1);
                            break;
                        case RightShift:
                            result = CMINumber.sum(result, -0.1);
                            break;
                        case MiddleMouse:
                        case Q:
                            result = 1D;
                            break;
                        default:
                            break;
                        }

                        // The upper bound is the larger of the configured max and the player's
                        // scalemax permission value, so a permission can only raise it. The lower
                        // bound is the smaller of the configured min and scalemin, so a permission
                        // can only lower it. The last clamp keeps the result within 0.0625 to 100.
                        // Example: config max 2, scalemax 5, value 5.1 gives 5; config min 0.5, no
                        // scalemin, value 0.3 gives 0.5.
                        PermissionInfo maxPI = PermissionsManager.CMIPerm.command_armorstand_scalemax_$1.getPermissionInfo(player, "");
                        result = CMINumber.clamp(result, 0.0625, maxPI == null ? ArmorStandsMaxScale : Math.max(ArmorStandsMaxScale, maxPI.getMaxValue(ArmorStandsMaxScale)));

                        PermissionInfo minPI = PermissionsManager.CMIPerm.command_armorstand_scalemin_$1.getPermissionInfo(player, "");
                        result = CMINumber.clamp(result, minPI == null ? ArmorStandsMinScale : Math.min(ArmorStandsMinScale, minPI.getMinValue(ArmorStandsMinScale)), 100);
                        result = CMINumber.clamp(result, 0.0625, 100);
                        
                        CMIAttribute.SCALE.setBaseValue(ent, result);
                        
                        updateLooks();
                        update();
                    }

                    @Override
                    public void updateLooks() {
                        double value = CMIAttribute.SCALE.getValue(ent);

                        // Green means the scale is exactly 1; any other value shows yellow.
                        setItem(value == 1D ? CMIMaterial.GREEN_WOOL.newItemStack() : CMIMaterial.YELLOW_WOOL.newItemStack());
                        setName(CMILC.getIM(armorstand.class, armorStandExtraActions.scale.name(), "[amount]", value));
                        clearLore();

                        // The lore uses the same bound formulas as the click handler, so the
                        // limits shown match the ones applied.
                        PermissionInfo minPI = PermissionsManager.CMIPerm.command_armorstand_scalemin_$1.getPermissionInfo(player, "");
                        double min = minPI == null ? ArmorStandsMinScale : Math.min(ArmorStandsMinScale, minPI.getMinValue(ArmorStandsMinScale));

                        PermissionInfo maxPI = PermissionsManager.CMIPerm.command_armorstand_scalemax_$1.getPermissionInfo(player, "");
                        double max = maxPI == null ? ArmorStandsMaxScale : Math.max(ArmorStandsMaxScale, maxPI.getMaxValue(ArmorStandsMaxScale));

                        addLore(CMILC.getIM(armorstand.class, "scaleLimits", "[min]", min, "[max]", max));
                    }
                });
            }
            }
        } catch (java.lang.NoSuchMethodError e) {
        }

        // copy means at least one pose permission, pos included, and extraCopy at least one extra
        // permission. Either one opens the copy window at 41, but only pose access adds the
        // position editor at 33.
        boolean copy = hasActionAccess(player);
        boolean extraCopy = hasExtraActionAccess(player);

        if (copy || extraCopy) {
            gui.addButton(new CMIGuiButton(41, CMIMaterial.PAPER) {
                @Override
                public void click(GUIClickType click) {
                    openCopyWindow(player, armor);
                }

                @Override
                public void updateLooks() {
                    setName(CMILC.getIM(armorstand.class, "copyLabel"));
                }
            });
        }

        if (copy) {
            gui.addButton(new CMIGuiButton(33, CMIMaterial.COMPASS) {
                @Override
                public void click(GUIClickType click) {
                    openPositionEditor(player, ent);
                }

                @Override
                public void updateLooks() {
                    setName(CMILC.getIM(armorstand.class, "positionLabel"));
                }
            });
        }

        // Only holders of the armorstand admin permission get the save-window button at 43.
        if (PermissionsManager.CMIPerm.command_armorstand_admin.hasPermission(player))
            gui.addButton(new CMIGuiButton(43, CMIMaterial.CHEST) {
                @Override
                public void click(GUIClickType click) {
                    openSaveWindow(player, ent);
                }

                @Override
                public void updateLooks() {
                    setName(CMILC.getIM(armorstand.class, "saveLabel"));
                }
            });

        gui.fillEmptyButtons();

        gui.open();
    }

    /**
     * Returns the number shown on the pose buttons. For a limb it is the chosen axis of its
     * EulerAngle converted from radians to degrees, for body the yaw, and for pos the chosen
     * coordinate. Limb and position values are truncated toward zero at two decimals, e.g. 12.3456
     * gives 12.34 and -1.239 gives -1.23, while the yaw is returned untruncated.
     */
    private static double getAngle(ArmorStand armor, armorStandActions action, armorStandPoseC coord) {
        EulerAngle angle = null;

        switch (action) {
        case head:
            angle = armor.getHeadPose();
            break;
        case torso:
            angle = armor.getBodyPose();
            break;
        case leftArm:
            angle = armor.getLeftArmPose();
            break;
        case rightArm:
            angle = armor.getRightArmPose();
            break;
        case leftLeg:
            angle = armor.getLeftLegPose();
            break;
        case rightLeg:
            angle = armor.getRightLegPose();
            break;
        case body:
            return armor.getLocation().getYaw();
        case pos:
            Location loc = armor.getLocation();
            switch (coord) {
            case x:
                return (int) (loc.getX() * 100D) / 100D;
            case y:
                return (int) (loc.getY() * 100D) / 100D;
            case z:
                return (int) (loc.getZ() * 100D) / 100D;
            }
        default:
            break;
        }

        if (angle != null) {
            switch (coord) {
            case x:
                return (int) (Math.toDegrees(angle.getX()) * 100D) / 100D;
            case y:
                return (int) (Math.toDegrees(angle.getY()) * 100D) / 100D;
            case z:
                return (int) (Math.toDegrees(angle.getZ()) * 100D) / 100D;
            }
        }

        // Reached when the action has no pose, for example any action outside the limbs, body and
        // pos.
        return 0D;
    }

    /**
     * Returns the whole pose of a limb regardless of coord. Body, pos and any other action give
     * null.
     */
    private static EulerAngle getEulerAngle(ArmorStand armor, armorStandActions action, armorStandPoseC coord) {
        EulerAngle angle = null;

        switch (action) {
        case head:
            angle = armor.getHeadPose();
            break;
        case torso:
            angle = armor.getBodyPose();
            break;
        case leftArm:
            angle = armor.getLeftArmPose();
            break;
        case rightArm:
            angle = armor.getRightArmPose();
            break;
        case leftLeg:
            angle = armor.getLeftLegPose();
            break;
        case rightLeg:
            angle = armor.getRightLegPose();
            break;
        default:
            break;
        }

        return angle;
    }

    /**
     * Copies one limb's pose from 'from' to 'armor'. setAngle ignores coord, so each of the three
     * calls writes the same complete angle. For body and pos, getEulerAngle yields null and
     * setAngle's default branch does nothing.
     */
    private static void duplicate(armorStandActions action, ArmorStand from, ArmorStand armor) {
        setAngle(armor, action, armorStandPoseC.x, getEulerAngle(from, action, armorStandPoseC.x));
        setAngle(armor, action, armorStandPoseC.y, getEulerAngle(from, action, armorStandPoseC.y));
        setAngle(armor, action, armorStandPoseC.z, getEulerAngle(from, action, armorStandPoseC.z));
    }

    /**
     * Copies the chosen pose parts between two live stands and returns at once if either is null
     * or dead. body copies only the yaw, by teleporting 'to' to its own location with the new yaw,
     * so its position stays put.
     */
    public static void duplicate(ArmorStand from, ArmorStand to, Set<armorStandActions> values) {
        if (from == null || from.isDead() || to == null || to.isDead())
            return;

        if (values.contains(armorStandActions.body)) {
            Location loc = to.getLocation();
            loc.setYaw(from.getLocation().getYaw());
            to.teleport(loc);
        }

        // Every entry, body and pos included, is passed to the per-part copy, where the non-limb
        // entries have no effect.
        for (armorStandActions one : values)
            duplicate(one, from, to);
    }

    /**
     * Copies each selected property from one live stand to another through getter and setter
     * pairs. interactable copies the marker flag and name copies the name-visibility flag. Entries
     * without a case are ignored.
     */
    public static void duplicateExtra(ArmorStand from, ArmorStand to, Set<armorStandExtraActions> values) {
        if (from == null || from.isDead() || to == null || to.isDead())
            return;

        for (armorStandExtraActions one : values) {
            switch (one) {
            case glow:
                to.setGlowing(from.isGlowing());
                break;
            case gravity:
                to.setGravity(from.hasGravity());
                break;
            case invulnerable:
                to.setInvulnerable(from.isInvulnerable());
                break;
            case arms:
                to.setArms(from.hasArms());
                break;
            case name:
                to.setCustomNameVisible(from.isCustomNameVisible());
                break;
            case plate:
                to.setBasePlate(from.hasBasePlate());
                break;
            case size:
                to.setSmall(from.isSmall());
                break;
            case interactable:
                to.setMarker(from.isMarker());
                break;
            case visible:
                to.setVisible(from.isVisible());
                break;
            // Scale is copied only from v1_20_R4 on, through a task scheduled on the target, so it
            // can land after the other properties.
            case scale:
                if (Version.isCurrentLower(Version.v1_20_R4))
                    break;
                adjustAttribute(from, to);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Sets to's SCALE base value to from's current SCALE value inside a task on 'to'. from is read
     * when the task runs, not when it is scheduled.
     */
    private static void adjustAttribute(ArmorStand from, ArmorStand to) {
        CMIScheduler.runAtEntity(CMI.getInstance(), to, () -> {
            CMIAttribute.SCALE.setBaseValue(to, CMIAttribute.SCALE.getValue(from));
        });
    }

    /**
     * Adds three buttons for one pose part in one column: x at slot, y at slot + 9 and z at slot +
     * 18, so head at 10 uses 10, 19 and 28. A click turns its type into a step with getValue and
     * passes it to changeAngle, which checks isOk first.
     */
    private static void setAngleButtons(CMIGui gui, ArmorStand armor, armorStandActions action, int slot) {
        CMIGuiButton xb = new CMIGuiButton(slot, CMIMaterial.BROWN_WOOL) {
            @Override
            public void click(GUIClickType click) {
                changeAngle(gui, action, armorStandPoseC.x, getValue(click));
                updateLooks();
                update();
            }

            @Override
            public void updateLooks() {
                setName(CMILC.getIM("armorstand", action.name(), "[coord]", CMILC.getIM("armorstand", "coordX"), "[amount]", getAngle(armor, action, armorStandPoseC.x)));
            }
        };
        xb.addLore(CMILC.getIM("armorstand", "explanation"));
        xb.addLore(CMILC.getIM("armorstand", "explanation2"));
        gui.addButton(xb);

        CMIGuiButton yb = new CMIGuiButton(slot + 9, CMIMaterial.BLUE_WOOL) {
            @Override
            public void click(GUIClickType click) {
                // For pos, vertical moves are refused while the stand has gravity. The block
                // checks gravity at click time, but the lore hint below is added only if gravity
                // was on when the window was built.
                if (action.equals(armorStandActions.pos) && armor.hasGravity()) {
                    return;
                }
                changeAngle(gui, action, armorStandPoseC.y, getValue(click));
                updateLooks();
                update();
            }

            @Override
            public void updateLooks() {
                setName(CMILC.getIM("armorstand", action.name(), "[coord]", CMILC.getIM("armorstand", "coordY"), "[amount]", getAngle(armor, action, armorStandPoseC.y)));
            }
        };
        if (action.equals(armorStandActions.pos) && armor.hasGravity()) {
            yb.addLore(CMILC.getIM("armorstand", "disableGravity"));
        }
        yb.addLore(CMILC.getIM("armorstand", "explanation"));
        yb.addLore(CMILC.getIM("armorstand", "explanation2"));
        gui.addButton(yb);

        CMIGuiButton zb = new CMIGuiButton(slot + 18, CMIMaterial.PURPLE_WOOL) {
            @Override
            public void click(GUIClickType click) {
                changeAngle(gui, action, armorStandPoseC.z, getValue(click));
                updateLooks();
                update();
            }

            @Override
            public void updateLooks() {
                setName(CMILC.getIM("armorstand", action.name(), "[coord]", CMILC.getIM("armorstand", "coordZ"), "[amount]", getAngle(armor, action, armorStandPoseC.z)));
            }
        };
        zb.addLore(CMILC.getIM("armorstand", "explanation"));
        zb.addLore(CMILC.getIM("armorstand", "explanation2"));
        gui.addButton(zb);
    }

    /**
     * Opens the pose and position window, with the same refusals as the save window plus dead
     * stands, which also close the player's inventory. Body yaw gets a single button at 40, while
     * the limbs and pos each get a column from slot 10 to 16, each behind its own permission.
     */
    public static boolean openPositionEditor(Player player, Entity ent) {
        if (!Version.isCurrentHigher(Version.v1_7_R4))
            return false;

        if (!ent.getType().equals(EntityType.ARMOR_STAND))
            return false;

        if (ent.getCustomName() != null && ent.getCustomName().equals("CMIArmorStandForSit"))
            return false;

        Integer disabled = new CMINBT(ent).getInt("DisabledSlots");
        if (disabled != null && disabled == 2096896)
            return false;

        if (ent.isDead()) {
            player.closeInventory();
            return false;
        }

        ArmorStand armor = (ArmorStand) ent;

        CMIGui gui = new CMIGui(player) {
            @Override
            public void onClose() {
                CMI.getInstance().getArmorStandManager().removeEditor(player);
            }
        };
        gui.setWhatShows(ent);

        gui.setCmiInventoryType(CmiInventoryType.ArmorStandEditor);
        gui.setInvSize(GUIRows.r6);
        gui.setTitle(CMILC.getIM(armorstand.class, "title"));

        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandActions.body.name())) {
            // Body has a single axis. The x coord passed here is ignored by changeAngle's body
            // branch, which adds v degrees to the yaw: ±1 for plain clicks, ±10 with shift, and 0
            // for middle-click, which leaves the yaw unchanged.
            CMIGuiButton bodyb = new CMIGuiButton(40, CMIMaterial.BROWN_WOOL) {
                @Override
                public void click(GUIClickType click) {
                    changeAngle(gui, armorStandActions.body, armorStandPoseC.x, getValue(click));
                    updateLooks();
                    update();
                }

                @Override
                public void updateLooks() {
                    setName(CMILC.getIM("armorstand", armorStandActions.body.name(), "[amount]", getAngle(armor, armorStandActions.body, armorStandPoseC.x)));
                }
            };
            bodyb.addLore(CMILC.getIM("armorstand", "explanation"));
            bodyb.addLore(CMILC.getIM("armorstand", "explanation2"));
            gui.addButton(bodyb);
        }
        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandActions.head.name())) {
            setAngleButtons(gui, armor, armorStandActions.head, 10);
        }

        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandActions.torso.name())) {
            setAngleButtons(gui, armor, armorStandActions.torso, 11);
        }

        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandActions.leftArm.name())) {
            setAngleButtons(gui, armor, armorStandActions.leftArm, 12);
        }

        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandActions.rightArm.name())) {
            setAngleButtons(gui, armor, armorStandActions.rightArm, 13);
        }

        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandActions.leftLeg.name())) {
            setAngleButtons(gui, armor, armorStandActions.leftLeg, 14);
        }

        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandActions.rightLeg.name())) {
            setAngleButtons(gui, armor, armorStandActions.rightLeg, 15);
        }

        if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, armorStandActions.pos.name())) {
            setAngleButtons(gui, armor, armorStandActions.pos, 16);
        }

        // The back button at 53 returns to the main editor without openEditor's isBeingEdited
        // check.
        CMIGuiButton button = new CMIGuiButton(53, CMILib.getInstance().getItemManager()
            .getItem("head:eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNmNjYmY5ODgzZGQzNTlmZGYyMzg1YzkwYTQ1OWQ3Mzc3NjUzODJlYzQxMTdiMDQ4OTVhYzRkYzRiNjBmYyJ9fX0=")) {
            @Override
            public void click(GUIClickType click) {
                openEditorInternal(player, ent, false);
            }
        };
        button.setName(LC.info_Back.getLocale());
        gui.addButton(button);

        gui.fillEmptyButtons();

        gui.open();
        // Registered once open, as the main editor does: closing the main window removes the editor.
        CMI.getInstance().getArmorStandManager().addEditor(player, ent);

        return true;
    }

    /**
     * Lets other listeners decide whether the player may build at the target. A null player or the
     * movebypass permission returns true at once. Otherwise a PlayerAnimationEvent and then a
     * BlockPlaceEvent for the target block are fired, and a cancelled place event means false.
     * Only the place event's result is read.
     */
    private static boolean canBuild(Player player, Location location) {
        if (player == null)
            return true;

        if (PermissionsManager.CMIPerm.command_armorstand_movebypass.hasPermission(player))
            return true;

        PlayerAnimationEvent swing = new PlayerAnimationEvent(player);
        Bukkit.getPluginManager().callEvent(swing);

        BlockPlaceEvent placeEvent = CMIEvent.placeBlockEvent(location.getBlock(), player);
        Bukkit.getPluginManager().callEvent(placeEvent);

        if (placeEvent.isCancelled())
            return false;

        return true;
    }

    /**
     * GUI variant: it does nothing unless isOk passes, then works on the stand held in whatShows.
     */
    public static void changeAngle(CMIGui gui, armorStandActions action, armorStandPoseC coord, int v) {
        if (!isOk(gui))
            return;
        changeAngle((ArmorStand) gui.getWhatShows(), gui.getPlayer(), action, coord, v);
    }

    /**
     * Applies one step v from getValue to a part of the stand. Body and pos move the stand by
     * teleport and return early, while limbs change one axis of their pose and write it back. For
     * limbs, v of 0 resets that axis instead of adding to it.
     */
    public static void changeAngle(ArmorStand armor, Player player, armorStandActions action, armorStandPoseC coord, int v) {
        // sfi is v hundredths of a block for pos: a plain click moves 0.01 and a shift-click 0.1.
        double sfi = v / 100D;
        EulerAngle angle = null;

        switch (action) {
        case head:
            angle = armor.getHeadPose();
            break;
        case torso:
            angle = armor.getBodyPose();
            break;
        case leftArm:
            angle = armor.getLeftArmPose();
            break;
        case rightArm:
            angle = armor.getRightArmPose();
            break;
        case leftLeg:
            angle = armor.getLeftLegPose();
            break;
        case rightLeg:
            angle = armor.getRightLegPose();
            break;
        case body:
            // The yaw is wrapped into 0 to 360: 355 + 10 = 365 becomes 5, exactly 360 becomes 0,
            // and 2 - 5 = -3 becomes 357.
            Float yaw = armor.getLocation().getYaw() + v;
            yaw = yaw < 0 ? 360 + yaw : yaw;
            yaw = yaw >= 360 ? 360 - yaw == 0 ? 0 : -(360 - yaw) : yaw;
            Location loc = armor.getLocation().clone();
            loc.setYaw(yaw);

            // The turn is applied only if canBuild allows it at the new location. When
            // Version.isFolia reports true, teleportAsync is used instead of a direct teleport.
            if (canBuild(player, loc)) {
                if (Version.isFolia()) {
                    CMITeleporter.teleportAsync(armor, loc);
                } else {
                    armor.teleport(loc);
                }
            }
            return;
        // Each axis adds sfi to that coordinate alone, then goes through the same canBuild and
        // teleport path as body.
        case pos:
            switch (coord) {
            case x:
                loc = armor.getLocation().clone().add(sfi, 0, 0);
                if (canBuild(player, loc)) {
                    if (Version.isFolia()) {
                        CMITeleporter.teleportAsync(armor, loc);
                    } else {
                        armor.teleport(loc);
                    }
                }
                return;
            case y:
                loc = armor.getLocation().clone().add(0, sfi, 0);
                if (canBuild(player, loc)) {
                    if (Version.isFolia()) {
                        CMITeleporter.teleportAsync(armor, loc);
                    } else {
                        armor.teleport(loc);
                    }
                }
                return;
            case z:
                loc = armor.getLocation().clone().add(0, 0, sfi);
                if (canBuild(player, loc)) {
                    if (Version.isFolia()) {
                        CMITeleporter.teleportAsync(armor, loc);
                    } else {
                        armor.teleport(loc);
                    }
                }
                return;
            }
        default:
            break;
        }

        if (angle != null) {
            // A step of 0, from middle-click or Q, sets the chosen axis to zero.
            if (v == 0) {
                switch (coord) {
                case x:
                    angle = angle.setX(0D);
                    break;
                case y:
                    angle = angle.setY(0D);
                    break;
                case z:
                    angle = angle.setZ(0D);
                    break;
                }
            } else {
                // 360 / v is integer division: v = 1 gives π/360 rad (0.5°), v = 10 gives π/36
                // (5°), and -1 and -10 give the same angles negated.
                sfi = Math.PI / (360 / v);
                switch (coord) {
                case x:
                    angle = angle.add(sfi, 0, 0);
                    break;
                case y:
                    angle = angle.add(0, sfi, 0);
                    break;
                case z:
                    angle = angle.add(0, 0, sfi);
                    break;
                }
            }
        }

        // The changed angle is written back to the same part it was read from.
        switch (action) {
        case head:
            armor.setHeadPose(angle);
            break;
        case torso:
            armor.setBodyPose(angle);
            break;
        case leftArm:
            armor.setLeftArmPose(angle);
            break;
        case rightArm:
            armor.setRightArmPose(angle);
            break;
        case leftLeg:
            armor.setLeftLegPose(angle);
            break;
        case rightLeg:
            armor.setRightLegPose(angle);
            break;
        default:
            break;
        }
    }

    /**
     * Writes a complete EulerAngle to the given limb. coord does not affect the result, and body,
     * pos and any other action are left unchanged.
     */
    private static void setAngle(ArmorStand armor, armorStandActions action, armorStandPoseC coord, EulerAngle angle) {
        switch (action) {
        case head:
            armor.setHeadPose(angle);
            break;
        case torso:
            armor.setBodyPose(angle);
            break;
        case leftArm:
            armor.setLeftArmPose(angle);
            break;
        case rightArm:
            armor.setRightArmPose(angle);
            break;
        case leftLeg:
            armor.setLeftLegPose(angle);
            break;
        case rightLeg:
            armor.setRightLegPose(angle);
            break;
        default:
            break;
        }
    }

    /**
     * Flips the arms flag of the stand in whatShows, but only after isOk passes.
     */
    public static void switchArmorStandArms(CMIGui gui) {
        if (!isOk(gui))
            return;
        ArmorStand armor = (ArmorStand) ((Entity) gui.getWhatShows());
        armor.setArms(!armor.hasArms());
    }

    /**
     * Maps click types to steps: Left +1, Right -1, LeftShift +10, RightShift -10, and
     * middle-click, Q or anything else 0. changeAngle reads 0 as a reset for limbs.
     */
    private static int getValue(GUIClickType type) {
        switch (type) {
        case Right:
            return -1;
        case Left:
            return 1;
        case RightShift:
            return -10;
        case LeftShift:
            return 10;
        case MiddleMouse:
        case Q:
            return 0;
        default:
            break;
        }
        return 0;
    }

    /**
     * Writes the items currently in the window's equipment slots onto the stand, all slots at
     * once, after isOk passes. The off-hand is written only on servers newer than v1_8_R3.
     */
    public static void updateArmorStandItems(CMIGui gui) {

        if (!isOk(gui))
            return;

        Entity ent = (Entity) gui.getWhatShows();
        ArmorStand armor = (ArmorStand) ent;

        armor.setHelmet(gui.getInv().getItem(armorStandEditorSlots.helmet.getSlot()));
        armor.setChestplate(gui.getInv().getItem(armorStandEditorSlots.chest.getSlot()));

        armor.setLeggings(gui.getInv().getItem(armorStandEditorSlots.leggings.getSlot()));
        armor.setBoots(gui.getInv().getItem(armorStandEditorSlots.boots.getSlot()));
        armor.setItemInHand(gui.getInv().getItem(armorStandEditorSlots.mainhand.getSlot()));

        if (Version.isCurrentHigher(Version.v1_8_R3)) {
            LivingEntity e = (LivingEntity) ent;
            ItemStack offhand = gui.getInv().getItem(armorStandEditorSlots.offhand.getSlot());
            e.getEquipment().setItemInOffHand(offhand);
        }
    }

    /**
     * True as soon as any armorStandActions value, pos included, is permitted, and false when none
     * is.
     */
    private static boolean hasActionAccess(Player player) {
        for (armorStandActions one : armorStandActions.values()) {
            if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, one.name())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same check over armorStandExtraActions, so updateitems, gravity or visible permission alone
     * also counts.
     */
    private static boolean hasExtraActionAccess(Player player) {
        for (armorStandExtraActions one : armorStandExtraActions.values()) {
            if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, one.name())) {
                return true;
            }
        }
        return false;
    }

}
