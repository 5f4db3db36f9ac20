/*
 * Gives the calling player a new name as seen by every other online player. The command takes the
 * first argument, runs it through the placeholder manager and colour-code translation, and passes
 * it to changeName. For each other viewer, changeName removes the caller from that viewer's player
 * list and writes the new name into the caller's GameProfile through reflection. It then re-adds
 * the caller and respawns their entity for that viewer, and finally writes the original name back.
 */
package com.Quarilor.CMI.commands.list.notFinished;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.Util;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;

import net.minecraft.server.v1_12_R1.EntityPlayer;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_12_R1.PacketPlayOutNamedEntitySpawn;
import net.minecraft.server.v1_12_R1.PacketPlayOutPlayerInfo;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class tagname implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
	config.get("feedback", "&eYou have set &3[amount]&e air for &3[playerName]&e (&3[offon]&e).");
	config.get("targetFeedback", "&eYour air was set to &3[amount]&e by &3[senderDisplayName]&e.");
	config.get("current", "&eCurrent &3[playerDisplayName] &eair: &3[amount]");
    }

    @Override
    @CAnnotation(priority = 110, info = "&eSet players air", args = "[playerName] [amount]", tab = "playername", explanation = {}, regVar = {
	0,
	1,
	2,
	3
}, consoleVar = {
	2,
3
})
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	// Console senders and calls without a name argument return false. Only args[0] is used; extra
	// arguments are ignored.
	if (!(sender instanceof Player) || args.length == 0)
	    return false;
	Player pl = (Player) sender;

	String name = args[0];

	changeName(pl, Util.CMIChatColor.translateAlternateColorCodes(plugin.getPlaceholderAPIManager().updatePlaceHolders(pl, name)));

	return true;
    }

    @SuppressWarnings("deprecation")
    public void changeName(Player p, String newName) {
	// The caller is skipped, so their own client keeps showing their real name.
	for (Player online : Bukkit.getOnlinePlayers()) {
	    if (online == p) {
		continue;
	    }
	    ((CraftPlayer) online).getHandle().playerConnection.sendPacket(new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, new EntityPlayer[] {
		((CraftPlayer) p).getHandle()
	    }));
	    // The name is read before the profile is changed, so the restore step below puts back the
	    // real name on every pass.
	    String originalName = p.getName();
	    GameProfile gp = ((CraftPlayer) p).getProfile();
	    try {
		Field name2 = GameProfile.class.getDeclaredField("name");
		name2.setAccessible(true);
		// The reflective write to GameProfile's name goes through Field's own modifiers field,
		// which is set to the name field's current modifiers. This is repeated for the restore
		// step.
		Field modifiers = Field.class.getDeclaredField("modifiers");
		modifiers.setAccessible(true);
		modifiers.setInt(name2, name2.getModifiers());
		name2.set(gp, newName);
	    }
	    catch (IllegalAccessException | NoSuchFieldException e) {
		// A reflection failure ends the whole loop as an IllegalStateException. Viewers handled
		// earlier keep the packets they already got.
		throw new IllegalStateException(e);
	    }
	    ((CraftPlayer) online).getHandle().playerConnection.sendPacket(new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, new EntityPlayer[] {
		((CraftPlayer) p).getHandle()
	    }));
	    ((CraftPlayer) online).getHandle().playerConnection.sendPacket(new PacketPlayOutEntityDestroy(new int[] {
		p.getEntityId()
	    }));
	    ((CraftPlayer) online).getHandle().playerConnection.sendPacket(new PacketPlayOutNamedEntitySpawn(((CraftPlayer) p).getHandle()));
	    // Restores the original name once this viewer's packets are sent. The next viewer's
	    // REMOVE_PLAYER and everything else that reads the profile then see the real name again.
	    try {
		Field name2 = GameProfile.class.getDeclaredField("name");
		name2.setAccessible(true);
		Field modifiers = Field.class.getDeclaredField("modifiers");
		modifiers.setAccessible(true);
		modifiers.setInt(name2, name2.getModifiers());
		name2.set(gp, originalName);
	    }
	    catch (IllegalAccessException | NoSuchFieldException e) {
		throw new IllegalStateException(e);
	    }
	}
    }

}
