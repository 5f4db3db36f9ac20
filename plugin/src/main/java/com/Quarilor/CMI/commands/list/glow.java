/*
 * Handles a command that turns a player's glow effect on or off, optionally in a chosen color,
 * plus a menu for picking that color. perform parses arguments in any order, checks the color and
 * its per-color permission, and resolves the target. It then either opens the menu or sets glowing
 * on the player, stores the color on their user record, saves, and messages both sides. openGui
 * builds one chestplate button per plain color plus a clear button. Each click re-runs the command
 * through the plugin's dispatcher and then rebuilds the menu so the highlighted current color is
 * fresh.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.Map;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMIText;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;
import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;

public class glow implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	// Default message templates read back by the CMILC.info calls below; [boolean] is filled with
	// the final glowing value, and [color] with the chosen color's code or an empty string.
	c.get("feedback", "{gcp}You have set [color]glow {gcp}to {gcs}[boolean]{gcp} for {gcs}[playerDisplayName]{gcp}.");
	c.get("targetfeedback", "{gcp}Your [color]glow {gcp}mode set to {gcs}[boolean]{gcp} by {gcs}[senderDisplayName]{gcp}.");

	// Menu texts: title for openGui, incorrect for a rejected color, and lore or noPerm under each
	// button depending on whether the sender has that color's permission.
	c.get("title", "{gcp}Pick glow color");
	c.get("incorrect", "{gcw}Incorrect color name");
	c.get("lore", "{gcu}Click to select color");
	c.get("noPerm", "{gcw}No permission yet");

    }

    @Override
    @CAnnotation(info = "Set players glow mode", args = "(playerName) [true/false/color/gui]",
	tab = { "colors%%playername", "colors%%true%%false%%gui" },
	explanation = {
	    "Example: /glow Quarilor red",
	    "Permissions: cmi.command.glow.color.[color] - allows to set particular glow color",
	}, regVar = { 0, 1, 2, 3, 4 }, consoleVar = { 1, 2, 3, 4 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        // Older servers stop here and return false, unlike the later failures, which return null.
        if (Version.isCurrentLower(Version.v1_9_R1)) {
            sender.sendMessage(ChatColor.RED + "Only for 1.9+ servers");
            return false;
        }

        // silent becomes 1 only when -s comes from a sender holding the silent permission, and it
        // then suppresses every feedback message.
        int silent = 0;
        String targetName = null;
        Boolean glowing = null;
        boolean gui = false;
        CMIChatColor color = null;
        for (String arg : args) {

            // An argument becomes the target only while no target is set and it resolves to an
            // online player; anything else is tried first as a color, then as a keyword. For
            // example, with "Steve red" and Steve online, Steve is the target and red is the
            // color. Only the first color-like word is kept: a later one falls through to the
            // keywords and, if no target is set yet, becomes the target name.
            if (!(targetName == null && CMIUser.getOnlinePlayer(sender, arg, true) != null)) {
                if (color == null) {
                    color = CMIChatColor.getColor(arg);
                    if (color != null)
                        continue;
                }

                if (arg.equalsIgnoreCase("-s")) {
                    if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
                        silent = 1;
                } else if (arg.equalsIgnoreCase("false") || arg.equalsIgnoreCase("off"))
                    glowing = false;
                else if (arg.equalsIgnoreCase("true") || arg.equalsIgnoreCase("on"))
                    glowing = true;
                else if (arg.equalsIgnoreCase("gui"))
                    gui = true;
                else if (targetName == null)
                    targetName = arg;
            } else {
                targetName = arg;
            }
        }

        // Only plain named colors pass; hex colors, format codes and reset are rejected with the
        // incorrect message.
        if ((color != null && color.getHex() != null) ||
            (color != null && color.isFormat()) ||
            (color != null && color.isReset())) {
            CMILC.info(this, sender, "incorrect");
            return null;
        }

        // Each color needs its own permission, built by substituting the lowercased color name
        // into the command_glow_color_$1 node.
        if (color != null && !PermissionsManager.CMIPerm.command_glow_color_$1.hasPermission(sender, true, new String[] { color.getName().toLowerCase() })) {
            return null;
        }

        Player target = plugin.getTarget(sender, targetName, this);
        if (target == null)
            return null;

        if (!Config.DisableTeamManagement) {
            if (Version.isFolia()) {
                sender.sendMessage(ChatColor.RED + "Doesn't work on Folia type servers");
                return null;
            }

            // The menu opens when there are no arguments at all, or when gui was given with no
            // color and no on/off word. It sits inside the team-management block, so it never
            // opens while team management is disabled.
            if (args.length == 0 || (color == null && glowing == null && target.isOnline() && gui)) {
                openGui(sender, target);
                return true;
            }
        }

        // With team management disabled, a color can't be applied. It is dropped, with a notice
        // unless silent, and the command carries on as a plain on/off or toggle.
        if (color != null && Config.DisableTeamManagement) {
            if (silent == 0)
                CMILC.info_TeamManagementDisabled.sendMessage(sender);
            color = null;
        }

        if (color != null) {
            if (Version.isFolia()) {
                sender.sendMessage(ChatColor.RED + "Doesn't work on Folia type servers");
                return null;
            }
            // Picking a color always switches glowing on, overriding any false/off word in the
            // same command.
            glowing = true;
        }

        // With no on/off word and no color, the command toggles: a glowing target is switched off,
        // and a non-glowing one on.
        if (glowing == null)
            glowing = !target.isGlowing();

        CMIUser user = plugin.getPlayerManager().getUser(target);

        target.setGlowing(glowing);
        // The stored color becomes null whenever no color was applied, which includes every off
        // and toggle call without a color.
        user.setGlow(color == null ? null : color.getColor(), false);
        user.addForDelayedSave();

        Snd snd = new Snd().setSender(sender).setTarget(target);
        plugin.save(target);

        if (silent == 0)
            CMILC.info(this, sender, "feedback", snd, "[color]", color == null ? "" : color.getColorCode(), "[boolean]", glowing);

        // The target gets its own message only when it is a different player from the sender,
        // compared by name ignoring case.
        if (!target.getName().equalsIgnoreCase(sender.getName())) {
            if (silent == 0)
                CMILC.info(this, target, "targetfeedback", "[boolean]", glowing, "[color]", color == null ? "" : color.getColorCode(), snd);
        }

        return true;

    }

    /**
     * Builds a menu owned by the target, while each color's permission is checked against the
     * sender, so what is clickable depends on who ran the command.
     */
    private void openGui(CommandSender sender, Player target) {

        CMIGui gui = new CMIGui(target);
        gui.setTitle(CMILC.getIM(this, "title"));

        // current is read once when the menu is built, and clicks compare against this snapshot;
        // that is why every click ends by reopening the menu.
        org.bukkit.ChatColor current = CMI.getInstance().getPlayerManager().getUser(target).getGlow();
        int slot = 0;
        for (Map.Entry<String, CMIChatColor> one : CMIChatColor.getByName().entrySet()) {

            // Only real colors get buttons; format entries and other non-colors are skipped.
            if (!one.getValue().isColor())
                continue;

            // Slot 9 is jumped over, so the first nine colors fill slots 0 to 8 and the rest
            // continue at 10, 11 and so on.
            if (slot == 9)
                slot = 10;

            ItemStack stack = CMIMaterial.LEATHER_CHESTPLATE.newItemStack();
            final boolean havePerm = PermissionsManager.CMIPerm.command_glow_color_$1.hasPermission(sender, new String[] { one.getValue().getName().toLowerCase() });
            // Colors the sender can't use show as chainmail, which has no leather meta, so the dye
            // step below leaves them undyed.
            if (!havePerm)
                stack = CMIMaterial.CHAINMAIL_CHESTPLATE.newItemStack();

            if (stack.getItemMeta() instanceof LeatherArmorMeta) {
                LeatherArmorMeta itemMeta = (LeatherArmorMeta) stack.getItemMeta();
                itemMeta.setColor(one.getValue().getRGBColor());
                stack.setItemMeta(itemMeta);
            }

            CMIGuiButton g = new CMIGuiButton(slot, stack) {
                @Override
                public void click(GUIManager.GUIClickType type) {
                    if (havePerm) {
                        // Clicking the color already in use runs the off form of the command. Any
                        // other permitted color re-runs the command with that color's key, such as
                        // "<label> glow Steve red", which passes through perform's checks again.
                        // Without permission the click only refreshes the menu.
                        if (current != null && current.equals(one.getValue().getColor()))
                            CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " " + glow.class.getSimpleName() + " " + target.getName() + " false");
                        else
                            CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " " + glow.class.getSimpleName() + " " + target.getName() + " " + one.getKey().toString());
                    }
                    openGui(sender, target);
                }
            };

            // The button name is the color's own code followed by its key with underscores turned
            // into spaces, passed through firstToUpperCase.
            g.setName(one.getValue().getBukkitColorCode() + CMIText.firstToUpperCase(one.getKey().toString().replace("_", " ")));
            g.hideItemFlags();

            if (current != null && current.equals(one.getValue().getColor()))
                g.setGlowing();
            g.addLore(havePerm ? CMILC.getIM(this, "lore") : CMILC.getIM(this, "noPerm"));
            gui.addButton(g);
            slot++;
        }

        // Slot 22 holds a clear button that always runs the off form of the command for the
        // target, then refreshes the menu.
        CMIGuiButton g = new CMIGuiButton(22, CMIMaterial.PAPER) {
            @Override
            public void click(GUIManager.GUIClickType type) {
                CMI.getInstance().performCommand(sender, CommandsHandler.getLabel() + " " + glow.class.getSimpleName() + " " + target.getName() + " false");
                openGui(sender, target);
            }
        };
        g.setName(LC.info_clear.getLocale());

        gui.addButton(g);

        gui.fillEmptyButtons();

        gui.open();

    }

}
