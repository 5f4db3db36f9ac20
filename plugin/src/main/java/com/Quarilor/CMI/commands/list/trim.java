/*
 * Sets, clears or edits the armor trim on the armor piece in the target player's main hand.
 * perform parses the arguments into a clear flag, a trim material, a trim pattern and a target. It
 * clears the trim or applies a full material and pattern pair directly, or else opens a six-row
 * GUI. In the GUI, each material or pattern button changes one half of the trim through apply and
 * then rebuilds the GUI. The rebuild lets isMaterial and isPattern re-read the item and set each
 * button's glow.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Items.CMITrimMaterial;
import net.Quarilor.CMILib.Items.CMITrimPattern;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;

public class trim implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("title", "{gcp}Modify trim on armor");
    }

    @Override
    @CAnnotation(info = "Modify trim on armor", args = "(playerName) (-s) (clear)", multiTab = { "[playername],clear", "[playername] [trimpattern],clear [trimmaterial]" }, regVar = {
        0, 1, 2, 3, 4 }, consoleVar = { 1, 2, 3, 4 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        // The ArmorTrim, TrimMaterial and TrimPattern classes used below only exist from 1.20 on.
        if (Version.isCurrentLower(Version.v1_20_R1)) {
            LC.info_versionNotSupported.sendMessage(sender);
            return null;
        }

        String targetPlayer = null;
        CMITrimMaterial trimMaterial = null;
        CMITrimPattern trimPattern = null;
        boolean clear = false;
        boolean silent = false;

        // Each argument is tested in order: the keywords "clear" and "-s", then a material name,
        // then a pattern name, then "-p:", and finally as a bare player name. A word that matches
        // a material name is therefore never taken as a player. "-s" is consumed even without
        // permission, so it never becomes a target.
        for (String arg : args) {
            switch (arg.toLowerCase()) {
            case "clear":
                clear = true;
                continue;
            case "-s":
                if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
                    silent = true;
                continue;
            }

            // Once a material is set, a second material-like word falls through to the pattern,
            // "-p:" and player checks.
            if (trimMaterial == null && (trimMaterial = getMaterial(arg)) != null)
                continue;

            if (trimPattern == null && (trimPattern = getPattern(arg)) != null)
                continue;

            if (arg.startsWith("-p:")) {
                targetPlayer = arg.substring("-p:".length());
                continue;
            }

            // Only the first leftover word becomes the target, though a "-p:" argument still
            // overwrites it.
            if (targetPlayer != null)
                continue;
            targetPlayer = arg;
        }

        CMIUser user = plugin.getUser(sender, targetPlayer, this);
        if (user == null)
            return null;

        if (!user.isOnline()) {
            LC.info_NotOnline.sendMessage(sender);
            return null;
        }

        Player player = user.getPlayer(false);

        if (player == null)
            return null;

        ItemStack item = player.getInventory().getItemInMainHand();

        if (item == null) {
            LC.info_nothingInHand.sendMessage(sender);
            return null;
        }

        if (!CMIMaterial.isValidItem(item.getType())) {
            LC.info_nothingInHand.sendMessage(sender);
            return null;
        }

        // A non-armor item gets the same nothing-in-hand message as an empty hand.
        if (!CMIMaterial.isArmor(item.getType())) {
            LC.info_nothingInHand.sendMessage(sender);
            return null;
        }

        // "clear" wins over any material or pattern given on the same command.
        if (clear) {
            apply(item, null, null);
            return true;
        }

        // If only one of material and pattern is given, nothing is applied directly and the GUI
        // opens instead.
        if (trimMaterial != null && trimPattern != null) {
            apply(item, trimMaterial, trimPattern);
            return true;
        }

        openGUI(player, item);

        return true;
    }

    /**
     * Case-insensitive linear scan over the enum's toString values, returning null when no entry
     * matches.
     */
    private static CMITrimMaterial getMaterial(String name) {
        for (CMITrimMaterial m : CMITrimMaterial.values()) {
            if (m.toString().equalsIgnoreCase(name))
                return m;
        }
        return null;
    }

    private static CMITrimPattern getPattern(String name) {
        for (CMITrimPattern p : CMITrimPattern.values()) {
            if (p.toString().equalsIgnoreCase(name))
                return p;
        }
        return null;
    }

    /**
     * Returns false when the meta is not ArmorMeta or the item has no trim. Otherwise it compares
     * the wrapped Bukkit TrimMaterial with the item's current one.
     */
    private static boolean isMaterial(ItemStack item, CMITrimMaterial material) {
        ItemMeta itd = item.getItemMeta();
        if (!(itd instanceof ArmorMeta))
            return false;

        ArmorMeta am = (ArmorMeta) itd;

        if (am.getTrim() == null)
            return false;

        if (material.get().equals(am.getTrim().getMaterial()))
            return true;
        return false;
    }

    private static boolean isPattern(ItemStack item, CMITrimPattern pattern) {
        ItemMeta itd = item.getItemMeta();
        if (!(itd instanceof ArmorMeta))
            return false;

        ArmorMeta am = (ArmorMeta) itd;
        if (am.getTrim() == null)
            return false;

        if (pattern.get().equals(am.getTrim().getPattern()))
            return true;
        return false;
    }

    /**
     * With both arguments null, the trim is removed. Otherwise a null argument keeps that half of
     * the existing trim, because an ArmorTrim always needs both a material and a pattern. For
     * example, an item trimmed (M, P) given a new material N becomes (N, P).
     */
    private static void apply(ItemStack item, CMITrimMaterial material, CMITrimPattern trimPattern) {
        // Any failure, including a failed ArmorMeta cast, is printed rather than thrown, and the
        // item is not modified.
        try {
            ArmorMeta itm = (ArmorMeta) item.getItemMeta();

            if (material == null && trimPattern == null) {
                itm.setTrim(null);
                // getItemMeta returns a copy, so changes only reach the item through setItemMeta.
                item.setItemMeta(itm);
                return;
            }

            ArmorTrim trim = itm.getTrim();

            TrimPattern pattern = null;
            TrimMaterial trmaterial = null;

            if (trimPattern == null && trim != null)
                pattern = trim.getPattern();

            if (material == null && trim != null)
                trmaterial = trim.getMaterial();

            trmaterial = trmaterial == null && material != null ? material.get() : trmaterial == null ? TrimMaterial.AMETHYST : trmaterial;

            pattern = pattern == null && trimPattern != null ? trimPattern.get() : pattern == null ? TrimPattern.BOLT : pattern;

            // These guards cover get() yielding null, and in that case the item is left unchanged.
            if (trmaterial == null)
                return;

            if (pattern == null)
                return;

            itm.setTrim(new ArmorTrim(trmaterial, pattern));
            item.setItemMeta(itm);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * The GUI is rebuilt from scratch on every click, so the glow state always reflects the item's
     * current trim.
     */
    private void openGUI(Player player, ItemStack item) {
        CMIGui gui = new CMIGui(player) {
            @Override
            public void onClose() {
            }

            @Override
            public boolean click(int slot, GUIManager.GUIClickType type, ItemStack item) {
                return true;
            }
        };

        gui.addLock(GUIManager.InvType.Main);
        gui.setInvSize(GUIManager.GUIRows.r6);

        gui.setTitle(CMILC.getIM(trim.class, "title"));

        // The list holds slots 0 to 53 in order, so each index equals its slot number in the
        // six-row inventory.
        List<Integer> animationSlots = new ArrayList<>();
        for (int i1 = 0; i1 < 6; i1++) {
            for (int j = 0; j <= 8; j++) {
                animationSlots.add((i1 * 9) + j);
            }
        }

        // Material buttons start at slot 9 and run to 17, then jump to 22. So the tenth material
        // lands on slot 22, and the loop stops once the index reaches 54.
        int i = 9;
        for (CMITrimMaterial material : CMITrimMaterial.values()) {
            if (i >= animationSlots.size())
                break;
            int slot = animationSlots.get(i);

            // The icon is the first candidate name that isNone() does not reject, tried with the
            // suffixes "ingot", "lazuli", none, "shard" and "ore". If all fail, the last none
            // value is used.
            CMIMaterial cm = CMIMaterial.get(material.toString() + "ingot");

            if (cm.isNone())
                cm = CMIMaterial.get(material.toString() + "lazuli");

            if (cm.isNone())
                cm = CMIMaterial.get(material.toString());

            if (cm.isNone())
                cm = CMIMaterial.get(material.toString() + "shard");

            if (cm.isNone())
                cm = CMIMaterial.get(material.toString() + "ore");

            gui.addButton(new CMIGuiButton(slot, cm) {

                @Override
                public void click(GUIManager.GUIClickType type) {
                    // Only the material changes; the current pattern is kept, or BOLT is used if
                    // the item had no trim.
                    apply(item, material, null);
                    openGUI(player, item);
                }

                @Override
                public void updateLooks() {
                    if (isMaterial(item, material))
                        setGlowing();
                    else
                        removeGlowing();
                }
            });

            i++;
            if (i == 18) {
                i = 22;
            }
        }

        // Pattern buttons start at slot 27 and skip slot 36, so the tenth pattern lands on slot
        // 37.
        int j = 27;
        for (CMITrimPattern pattern : CMITrimPattern.values()) {
            if (j >= animationSlots.size())
                break;
            int slot = animationSlots.get(j);

            // The icon is the smithing template item named after the pattern.
            CMIMaterial cm = CMIMaterial.get(pattern.toString() + "_ARMOR_TRIM_SMITHING_TEMPLATE");

            gui.addButton(new CMIGuiButton(slot, cm) {

                @Override
                public void click(GUIManager.GUIClickType type) {
                    apply(item, null, pattern);
                    openGUI(player, item);
                }

                @Override
                public void updateLooks() {
                    if (isPattern(item, pattern))
                        setGlowing();
                    else
                        removeGlowing();
                }
            });
            j++;
            if (j == 36) {
                j = 37;
            }
        }

        // Slot 49 is the middle of the bottom row. The button shows the armor's own material, and
        // clicking it removes the trim.
        CMIGuiButton clear = new CMIGuiButton(49, item.getType()) {

            @Override
            public void updateLooks() {

            }

            @Override
            public void click(GUIManager.GUIClickType type) {
                try {
                    apply(item, null, null);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                openGUI(player, item);
            }
        };

        clear.setName(LC.info_clear.getLocale());
        clear.hideItemFlags();

        gui.addButton(clear);

        gui.fillEmptyButtons();

        gui.open();
    }

}
