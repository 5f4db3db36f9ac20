// Replacement of the maker's library: its shared messages, texts loaded from plugins/CMILib/Translations/Locale_EN.yml.
package net.Quarilor.CMILib.Locale;

import org.bukkit.command.CommandSender;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Messages.CMIMessages;

/**
 * The library's shared messages. The path of each is its name with '_' turned into '.', e.g. info_NoPermission is
 * "info.NoPermission". Variables come as placeholder/value pairs ("[amount]", 5); see
 * {@link LanguageManager#fill(String, String, Object...)} for the rest.
 */
public enum LC {
    /**
     * Each constant pairs an English default text with a message path made from its name by
     * turning every underscore into a dot, so info_bungee_noserver reads "info.bungee.noserver"
     * and info_variables_True reads "info.variables.True". getLocale, get and sendMessage fetch
     * the message through the language manager of the shared CMILib instance by that path, passing
     * the variables on, so that manager must have loaded its texts first or the result is its
     * missing-locale notice. The default text reaches callers through getText, which the language
     * manager reads when it writes missing entries and when it drops placeholders that got no
     * value. sendMessage does nothing for a null sender or an empty filled-in text, and otherwise
     * hands the text to CMIMessages for delivery.
     */
    info_NoPermission("&cYou don't have permission!"),
    info_NoPlayerPermission("&c[playerName] doesn't have permission: [permission]"),
    info_NoCommand("&cThere is no command by this name!"),
    info_cantFindCommand("&5Can't find &7[%1]&5 command, did you mean &7[%2]&5?"),
    info_NoPlayer("&cCan't find player [name]"),
    info_NotOnline("&cThis player is not online!"),
    info_NobodyOnline("&cThere is nobody online!"),
    info_NoInformation("&cNo information found!"),
    info_Ingame("&cYou can only use this in game!"),
    info_FromConsole("&cYou can only use this from the console!"),
    info_UseInteger("&cPlease use numbers!"),
    info_NoLessThan("&cNumber can't be less than [amount]"),
    info_NoMoreThan("&cNumber can't be more than [amount]"),
    info_NoWorld("&cCan't find a world by this name!"),
    info_IncorrectLocation("&cLocation is defined incorrectly!"),
    info_CantTeleportWorld("&cYou can't teleport to this world!"),
    info_differentWorld("&cDifferent worlds!"),
    info_worldDontExist("&cThis world doesn't exist!"),
    info_outsideWorldBorder("&cThis location is outside the world border!"),
    info_nolocation("&cCan't find a suitable location!"),
    info_notOnGround("&cYou can't do this while in the air!"),
    info_nothingInHand("&cYou need to hold an item in your hand!"),
    info_noItem("&cCan't find this item"),
    info_clear("&cClear"),
    info_cantDetermineMobType("&cCan't determine mob type from &7[type] &cvariable"),
    info_Save("&2Save"),
    info_Close("&cClose"),
    info_Update("&2Update"),
    info_Delete("&cDelete"),
    info_Back("&2Back"),
    info_Forward("&2Forward"),
    info_nothingToShow("&eNothing to show"),
    info_invalidName("&cInvalid name!"),
    info_wrongName("&cWrong name!"),
    info_alreadyexist("&cThis name already exists!"),
    info_dontexist("&cNothing exists by this name!"),
    info_cantDoForPlayer("&cCan't do this for [playerDisplayName]!"),
    info_cantDoForYourSelf("&cYou can't do this to yourself!"),
    info_cantDoInGamemode("&cYou can't do this in this game mode!"),
    info_cantEdit("&cYou can't edit this!"),
    info_valueToShort("&cValue is too short, it needs at least [min] characters"),
    info_valueToLong("&cValue is too long, it can have at most [max] characters"),
    info_pickIcon("&8Pick icon"),
    info_pickParticle("&8Pick particle"),
    info_particleSerialized("&eParticle: &6[effect]"),
    info_versionNotSupported("&cThe server version doesn't support this feature!"),
    info_spigotNotSupported("&cThis feature needs a Paper server, Spigot doesn't support it!"),
    info_FeatureNotEnabled("&cThis feature is not enabled!"),
    info_bungee_not("&cThis server is not part of a BungeeCord network!"),
    info_bungee_noserver("&cCan't find a server by this name!"),
    info_teleported("&eYou have been teleported."),
    info_LoginCustom("&e[playerDisplayName] &6joined the game"),
    info_LogoutCustom("&e[playerDisplayName] &6left the game"),
    info_FirstJoin("&eWelcome &6[playerName] &eto the server! &7(player number [totalUsers])"),
    info_PasteOld("&ePaste the old text"),
    modify_commandEditInfoHover("&eClick to paste the current text, edit it and send it in chat. Type &6cancel &eto stop"),
    Chat_staffHover("&eStaff channel. Click to write to the sender"),
    Chat_publicHover("&eClick to write to the sender"),
    info_Console("&6Console"),
    info_Click("&7Click!"),
    info_ClickToPaste("&7Click to paste into chat"),
    info_ModuleNotEnabled("&cThis module is not enabled!"),
    info_Show("&7Show"),
    info_sec("[secs] sec"),
    info_min("[mins] min"),
    info_circle("&eCircle"),
    info_square("&eSquare"),
    info_Spliter("&7--------------------------------------------------"),
    info_SpliterValue("&7------------------ &f[value] &7------------------"),
    info_ListSpliter("&7, &f"),
    info_PlayerSpliter("&7---------------- &f[playerDisplayName] &7----------------"),
    info_lookAtBlock("&cLook at a block!"),
    info_lookAtEntity("&cLook at an entity!"),
    info_protectedArea("&cIt's a protected area. You can't use this here!"),
    info_UseBoolean("&cPlease use true or false!"),
    info_lookAtSign("&cLook at a sign!"),
    info_bungeeNoGo("&cThis doesn't work on a BungeeCord network!"),
    info_bungee_server("&eServer: &6[name]"),
    info_noSpace("&cThere is not enough free space!"),
    info_notSet("&7Not set"),
    info_PrevPage("&2<<<<< Prev"),
    info_NextPage("&2Next >>>>>"),
    info_prevPageClean("<<<<"),
    info_nextPageClean(">>>>"),
    info_ClickToConfirmDelete("&cClick to confirm removal of &f[name]"),
    info_PrevPageHover("&7Previous page"),
    info_NextPageHover("&7Next page"),
    info_PageCount("&2Page &7[current]&2 of &7[total]"),
    info_variables_True("&2True"),
    info_variables_False("&cFalse"),
    info_variables_Enabled("&2Enabled"),
    info_variables_Disabled("&cDisabled"),
    info_variables_survival("&6Survival"),
    info_variables_creative("&6Creative"),
    info_variables_adventure("&6Adventure"),
    info_variables_spectator("&6Spectator"),
    Location_Full("&7[world] &f[x]&7:&f[y]&7:&f[z]"),
    Location_OneLiner("&eLocation: &6[location]"),
    Selection_SelectPoints("&cSelect two points with the selection tool first! Tool: &6[tool]"),
    Selection_PrimaryPoint("&eFirst selection point set at &6[point]"),
    Selection_SecondaryPoint("&eSecond selection point set at &6[point]"),
    Selection_Area("&7[world] &f[x1]&7:&f[y1]&7:&f[z1] &7- &f[x2]&7:&f[y2]&7:&f[z2]"),
    Information_NotEnoughExp("&cYou don't have enough exp ([exp])"),
    BossBar_hpBar("&f[victim] &e[current]&7/&e[max] &c-[damage]"),
    modify_enabled("&2Enabled"),
    modify_disabled("&cDisabled"),
    modify_editSymbol("&e[Edit]"),
    modify_editSymbolHover("&7Click to edit"),
    modify_enabledColor("&2"),
    modify_disabledColor("&c"),
    modify_acceptSymbol(" &2[Accept]"),
    modify_acceptSymbolHover("&2Accept"),
    modify_denySymbol(" &c[Deny]"),
    modify_denySymbolHover("&cDeny"),
    modify_cancelSymbol(" &c[Cancel]"),
    modify_cancelSymbolHover("&cCancel"),
    modify_deleteSymbol(" &c[X]"),
    modify_deleteSymbolHover("&cDelete &7[text]"),
    modify_addSymbol("&2[+]"),
    modify_extraEditSymbol("&e[...]"),
    modify_ChangeHover("&7Click to change"),
    modify_ChangeCommands("&eCommands"),
    econ_commandCost("&7This command costs &6[cost]&7. Repeat it or click here to confirm."),
    econ_charged("&eCharged: &6[amount]"),
    econ_notEnoughMoney("&cYou don't have enough money. Needed: &6[amount]"),
    econ_noMoney("&cYou don't have enough money");

    private final String text;

    LC(String text) {
	this.text = text;
    }

    public String getPath() {
	return name().replace('_', '.');
    }

    /** The English default text, as written to a new locale file. */
    public String getText() {
	return text;
    }

    /** The text with colours and the given variables filled in. */
    public String getLocale(Object... variables) {
	return CMILib.getInstance().getLM().getMessage(getPath(), variables);
    }

    /** As {@link #getLocale}. */
    public String get(Object... variables) {
	return getLocale(variables);
    }

    /** Sends the filled-in text to the sender; an empty text is not sent. */
    public void sendMessage(CommandSender sender, Object... variables) {
	if (sender == null)
	    return;
	String msg = getLocale(variables);
	if (msg.isEmpty())
	    return;
	CMIMessages.sendMessage(sender, msg);
    }
}
