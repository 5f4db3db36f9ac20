/*
 * Loads the chat flags and the list of colours offered for chat messages through a ConfigReader,
 * which gets a comment and a default for each key before the key is read. The file is saved at the
 * end. Until loadConfig runs, the getters return the field initialisers. Each call replaces every
 * value, so the same method serves for the first load and for a reload.
 */
package com.Quarilor.CMI.Modules.Chat;

import com.Quarilor.CMI.CMI;

import java.io.File;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

/**
 * General chat settings, read from Settings/Chat.yml (written with its defaults when missing).
 */
public class ChatManager {

    private CMI plugin;
    private boolean modifyChatFormat = true;
    private boolean colorsNickName = true;
    private boolean colorsPrivateMessage = true;
    private boolean privateMessagesGroups = false;
    private boolean colorsMe = true;
    private final java.util.List<CMIPlayerMessageColor> chatColors = new java.util.ArrayList<CMIPlayerMessageColor>();

    public ChatManager(CMI plugin) {
	this.plugin = plugin;
    }

    public void loadConfig(boolean reload) {
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "Chat.yml"));
	c.addComment("ModifyChatFormat", "Public chat gets the format from Settings/ChatFormat.yml");
	modifyChatFormat = c.get("ModifyChatFormat", true);
	c.addComment("Colors.NickName", "Nick names may hold colour codes (each colour still needs its permission)");
	colorsNickName = c.get("Colors.NickName", true);
	c.addComment("Colors.PrivateMessage", "Private messages may hold colour codes (each colour still needs its permission)");
	colorsPrivateMessage = c.get("Colors.PrivateMessage", true);
	c.addComment("Colors.Me", "Messages of the me command may hold colour codes (each colour still needs its permission)");
	colorsMe = c.get("Colors.Me", true);
	c.addComment("Colors.ChatColors", "Colours the chatcolor command offers for a player's chat messages: codes such as &a, &a&l or {#ff8000}",
	    "Each colour still needs its permission (cmi.colors.publicmessage.[code])");
	// Cleared first so that a reload replaces the list rather than adding a second copy of every
	// colour.
	chatColors.clear();
	for (String one : c.get("Colors.ChatColors", new java.util.ArrayList<String>(java.util.Arrays.asList("&0", "&1", "&2", "&3", "&4", "&5", "&6", "&7",
	    "&8", "&9", "&a", "&b", "&c", "&d", "&e", "&f")))) {
	    // Entries in which deserialize finds no colour come back null and are skipped without any
	    // message, so they never reach the chatcolor choices.
	    CMIPlayerMessageColor color = CMIPlayerMessageColor.deserialize(one);
	    if (color != null)
		chatColors.add(color);
	}
	c.addComment("PrivateMessagesGroups", "Sending a private message needs cmi.command.msg.[group].send for the receiver's group");
	privateMessagesGroups = c.get("PrivateMessagesGroups", false);
	// Saved only after every key has been read, so the comments and default values given above go
	// into the same write.
	c.save();
	// The console note is only sent on reload, so the first load stays quiet.
	if (reload)
	    plugin.consoleMessage("&3Reloaded chat settings");
    }

    public boolean isModifyChatFormat() {
	return modifyChatFormat;
    }

    public boolean isColorsNickName() {
	return colorsNickName;
    }

    public boolean isColorsPrivateMessage() {
	return colorsPrivateMessage;
    }

    public boolean isColorsMe() {
	return colorsMe;
    }

    /**
     * The colours players can pick for their chat messages, in the order of the settings file.
     */
    public java.util.List<CMIPlayerMessageColor> getChatColors() {
	// The live list is returned, not a copy; a later loadConfig clears and refills this same list,
	// so callers holding it see the new colours.
	return chatColors;
    }

    public boolean isPrivateMessagesGroups() {
	return privateMessagesGroups;
    }
}
