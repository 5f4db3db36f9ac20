package com.Quarilor.CMI.Modules.Kits;

import com.Quarilor.CMI.CMI;

import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.Quarilor.CMILib.Chat.ChatMessageEdit;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager.GUIClickType;
import net.Quarilor.CMILib.GUI.GUIManager.InvType;
import net.Quarilor.CMILib.Items.CMIItemSerializer;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Kits, read from Kits/Kits.yml (older set-ups keep them in Saves/Kits.yml or kits.yml). Each kit
 * lists its items as "type[:data] [amount]" (the type may be the item text form, with name, lore and
 * enchantments), its console commands ([playerName] is the taker) and its delay in seconds;
 * optional keys: CommandName, DisplayName, Description, Enabled, DropItems, Cost, ExpCost,
 * MaxUsages and Conditions (permissions the taker needs). Settings.GUI shows the kit list as a
 * window instead of chat lines.
 */
public class KitsManager {

    private CMI plugin;
    private final Map<String, Kit> kits = new LinkedHashMap<String, Kit>();
    private final Map<String, String> descriptions = new LinkedHashMap<String, String>();
    private boolean kitsGUI = false;

    public KitsManager(CMI plugin) {
	this.plugin = plugin;
    }

    /**
     * The kit usages of the user, by kit name (lower case); empty for an unknown user.
     */
    public static Map<String, com.Quarilor.CMI.Containers.CMIKitUsage> getUserKits(java.util.UUID uuid) {
	com.Quarilor.CMI.Containers.CMIUser user = CMI.getInstance().getPlayerManager().getUser(uuid);
	return user == null ? new LinkedHashMap<String, com.Quarilor.CMI.Containers.CMIKitUsage>() : user.getKitUsageMap();
    }

    private File getFile() {
	File file = new File(plugin.getDataFolder(), "Kits" + File.separator + "Kits.yml");
	if (file.isFile())
	    return file;
	File old = new File(plugin.getDataFolder(), "Saves" + File.separator + "Kits.yml");
	if (old.isFile())
	    return old;
	old = new File(plugin.getDataFolder(), "kits.yml");
	if (old.isFile())
	    return old;
	return file;
    }

    public void load() {
	long time = System.currentTimeMillis();
	kits.clear();
	descriptions.clear();
	File file = getFile();
	file.getParentFile().mkdirs();
	ConfigReader c = new ConfigReader(file);
	kitsGUI = c.getC().getBoolean("Settings.GUI", false);
	ConfigurationSection section = c.getC().getConfigurationSection("Kits");
	if (section != null) {
	    for (String name : section.getKeys(false)) {
		String p = "Kits." + name + ".";
		Kit kit = new Kit(name);
		for (String one : c.get(p + "Items", new ArrayList<String>())) {
		    String[] split = one.trim().split(" (?=\\d+$)");
		    CMIItemStack item = plugin.getItemManager().getItem(split[0]);
		    if (item == null) {
			plugin.consoleMessage("&cUnknown item " + split[0] + " in kit " + name);
			continue;
		    }
		    int amount = 1;
		    if (split.length > 1) {
			try {
			    amount = Math.max(1, Integer.parseInt(split[1]));
			} catch (NumberFormatException e) {
			    plugin.consoleMessage("&cInvalid amount " + split[1] + " for item " + split[0] + " in kit " + name);
			}
		    }
		    item.setAmount(amount);
		    kit.getItems().add(item.getItemStack());
		}
		kit.getCommands().addAll(c.get(p + "Commands", new ArrayList<String>()));
		kit.setDelay(c.get(p + "Delay", 0));
		ConfigurationSection k = section.getConfigurationSection(name);
		kit.setCommandName(k.getString("CommandName"));
		kit.setDisplayName(k.getString("DisplayName"));
		kit.setEnabled(k.getBoolean("Enabled", true));
		kit.setDropItems(k.getBoolean("DropItems", true));
		kit.setCost(k.getDouble("Cost", 0D));
		kit.setExpCost(k.getInt("ExpCost", 0));
		kit.setMaxUsages(k.getInt("MaxUsages", 0));
		kit.getConditions().addAll(k.getStringList("Conditions"));
		if (k.getString("Description") != null)
		    descriptions.put(name.toLowerCase(), k.getString("Description"));
		kits.put(name.toLowerCase(), kit);
	    }
	}
	plugin.consoleMessage("&3Loaded &6" + kits.size() + " &3kits (" + (System.currentTimeMillis() - time) + "ms)");
    }

    public Kit getKit(String name) {
	return name == null ? null : kits.get(name.toLowerCase());
    }

    /**
     * The kit by its config name, or also by its command name when byCommandName is true.
     */
    public Kit getKit(String name, boolean byCommandName) {
	Kit kit = getKit(name);
	if (kit != null || !byCommandName || name == null)
	    return kit;
	for (Kit one : kits.values()) {
	    if (one.getCommandName().equalsIgnoreCase(name))
		return one;
	}
	return null;
    }

    /**
     * The kit the player asks for. Kits are open to every player by name (the command checks the
     * kit's permission), so the lookup is by name, the command name counting when byCommandName.
     */
    public Kit getKit(Player player, String name, boolean other, boolean byCommandName) {
	return getKit(name, byCommandName);
    }

    public boolean isKitsGUI() {
	return kitsGUI;
    }

    private boolean canUse(CommandSender sender, Player target, Kit kit) {
	if (!kit.isEnabled() || !(CMIPerm.kit_$1.hasPermission(sender, kit.getConfigName()) || CMIPerm.kit_$1.hasPermission(sender, kit.getCommandName())))
	    return false;
	CMIUser user = plugin.getPlayerManager().getUser(target);
	return user == null || user.getKitUseTimeIn(kit) == 0 && user.getLeftKitUseTimes(kit) != 0;
    }

    /**
     * Lists the kits in chat, 10 a page; a line shows whether the target can take it now and
     * clicking it takes it.
     */
    public void listPlayersKits(CommandSender sender, Player target, int page) {
	if (kits.isEmpty()) {
	    CMILC.info("kit", sender, "noFoundKit");
	    return;
	}
	List<Kit> list = new ArrayList<Kit>(kits.values());
	int perPage = 10;
	int start = Math.max(0, (page - 1) * perPage);
	for (int i = start; i < list.size() && i < start + perPage; i++) {
	    Kit kit = list.get(i);
	    boolean can = canUse(sender, target, kit);
	    String name = CMILC.getIM("kit", can ? "nameCanUse" : "nameCantUse", "[kitName]", kit.getDisplayName());
	    String desc = descriptions.get(kit.getConfigName().toLowerCase());
	    RawMessage rm = new RawMessage();
	    rm.addText(CMILC.getIM("kit", "list", "[number]", i + 1, "[kitName]", name, "[description]", desc == null ? "" : desc));
	    CMIUser user = plugin.getPlayerManager().getUser(target);
	    if (user != null && user.getKitUseTimeIn(kit) > 0)
		rm.addHover(CMILC.getIM("kit", "canUseIn", "[time]", CMITimeManager.to24hourShort(user.getKitUseTimeIn(kit))));
	    else
		rm.addHover(CMILC.getIM("kit", "take"));
	    rm.addCommand("cmi kit " + kit.getCommandName() + " " + target.getName());
	    rm.show(sender);
	}
    }

    /**
     * Opens a window of the kits, 45 a page: a left click takes the kit, a right click previews it.
     */
    public void listPlayersKitsInGUI(Player player, int page) {
	CMIGui gui = new CMIGui(player);
	List<String> titles = CMILC.getIML("kit", "titlesByPage");
	String title = titles != null && titles.size() >= page && page > 0 ? titles.get(page - 1) : CMILC.getIM("kit", "title");
	gui.setTitle(title);
	List<Kit> list = new ArrayList<Kit>(kits.values());
	int start = Math.max(0, (page - 1) * 45);
	for (int i = start; i < list.size() && i < start + 45; i++) {
	    Kit kit = list.get(i);
	    boolean can = canUse(player, player, kit);
	    ItemStack icon = kit.getItems().isEmpty() ? CMIMaterial.CHEST.newItemStack() : kit.getItems().get(0).clone();
	    icon.setAmount(1);
	    CMIGuiButton b = new CMIGuiButton(icon) {
		@Override
		public void click(GUIClickType type) {
		    if (type == GUIClickType.Right || type == GUIClickType.RightShift)
			plugin.performCommand(player, "cmi kit " + kit.getCommandName() + " -preview");
		    else
			plugin.performCommand(player, "cmi kit " + kit.getCommandName());
		}
	    };
	    b.setName(CMILC.getIM("kit", can ? "nameCanUse" : "nameCantUse", "[kitName]", kit.getDisplayName()));
	    b.addLore(CMILC.getIM("kit", "left"));
	    b.addLore(CMILC.getIM("kit", "right"));
	    gui.addButton(b);
	}
	gui.addLock(InvType.Gui);
	gui.open();
    }

    /**
     * Shows the kit's items in a window. Without edit it is the preview, nothing can be taken;
     * with edit the items can be changed, and on closing the window the kit keeps what lies in it
     * and is written to Kits.yml.
     */
    public void openGuiEditorMain(Kit kit, Player player, boolean edit) {
	CMIGui gui = new CMIGui(player) {
	    @Override
	    public void onClose() {
		if (!edit || getInv() == null)
		    return;
		kit.getItems().clear();
		for (ItemStack one : getInv().getContents()) {
		    if (one != null && !one.getType().isAir())
			kit.getItems().add(one.clone());
		}
		saveKit(kit);
	    }
	};
	gui.setTitle(edit ? CMILC.getIM("kiteditor", "ListEditKitHover", "[kitname]", kit.getConfigName()) : CMILC.getIM("kit", "open", "[kitName]", kit.getDisplayName()));
	gui.setInvSize(54);
	for (ItemStack one : kit.getItems(player)) {
	    CMIGuiButton b = new CMIGuiButton(one);
	    if (edit)
		b.unlockField();
	    gui.addButton(b);
	}
	if (!edit) {
	    gui.addLock(InvType.Gui);
	    gui.addLock(InvType.Main);
	}
	gui.open();
    }

    /**
     * Lists the kits in chat for editing: clicking a kit opens its editor, "+" starts a new kit.
     */
    public void listPlayersKitsForEditing(Player player, Integer page) {
	RawMessage rm = new RawMessage();
	rm.addText(CMILC.getIM("kiteditor", "kits"));
	List<Kit> list = new ArrayList<Kit>(kits.values());
	int start = Math.max(0, ((page == null ? 1 : page) - 1) * 20);
	for (int i = start; i < list.size() && i < start + 20; i++) {
	    Kit kit = list.get(i);
	    rm.addText((i > start ? ", " : "") + kit.getDisplayName());
	    rm.addHover(CMILC.getIM("kiteditor", "ListEditKitHover", "[kitname]", kit.getConfigName()));
	    rm.addCommand("cmi kiteditor " + kit.getConfigName());
	}
	rm.addText(CMILC.getIM("kiteditor", "ListAdd"));
	rm.addHover(CMILC.getIM("kiteditor", "ListAddHover"));
	rm.addCommand("cmi kiteditor new");
	rm.show(player);
    }

    /**
     * Makes a new kit of the items in the player's inventory, named name, or, when name is null,
     * named by the player's next chat line. A name in use is refused. The editor of the new kit
     * opens.
     */
    public void startChatKitAdd(Player player, String name) {
	if (name == null) {
	    CMILC.info("kiteditor", player, "addNewInfo");
	    ChatMessageEdit edit = new ChatMessageEdit(player, null) {
		@Override
		public void run(String text) {
		    startChatKitAdd(player, text.trim().split(" ")[0]);
		}
	    };
	    edit.setCheckForCancel(true);
	    edit.printMessage();
	    return;
	}
	if (getKit(name, true) != null) {
	    CMILC.info("kiteditor", player, "kitExists");
	    return;
	}
	Kit kit = new Kit(name);
	for (ItemStack one : player.getInventory().getStorageContents()) {
	    if (one != null && !one.getType().isAir())
		kit.getItems().add(one.clone());
	}
	kits.put(name.toLowerCase(), kit);
	saveKit(kit);
	openGuiEditorMain(kit, player, true);
    }

    /**
     * Writes the kit's items, commands and settings into Kits.yml.
     */
    public void saveKit(Kit kit) {
	File file = getFile();
	file.getParentFile().mkdirs();
	ConfigReader c = new ConfigReader(file);
	String p = "Kits." + kit.getConfigName() + ".";
	List<String> items = new ArrayList<String>();
	for (ItemStack one : kit.getItems()) {
	    ItemStack single = one.clone();
	    single.setAmount(1);
	    items.add(CMIItemSerializer.serialize(single) + " " + one.getAmount());
	}
	c.getC().set(p + "Items", items);
	c.getC().set(p + "Commands", new ArrayList<String>(kit.getCommands()));
	c.getC().set(p + "Delay", kit.getDelay());
	if (!kit.getCommandName().equals(kit.getConfigName()))
	    c.getC().set(p + "CommandName", kit.getCommandName());
	if (kit.isLimitedUse())
	    c.getC().set(p + "MaxUsages", kit.getMaxUsages());
	if (kit.getCost() > 0)
	    c.getC().set(p + "Cost", kit.getCost());
	if (kit.getExpCost() > 0)
	    c.getC().set(p + "ExpCost", kit.getExpCost());
	if (!kit.isEnabled())
	    c.getC().set(p + "Enabled", false);
	if (!kit.getConditions().isEmpty())
	    c.getC().set(p + "Conditions", new ArrayList<String>(kit.getConditions()));
	c.save();
    }

    /**
     * Gives the kit: its items when giveItems (those that don't fit are dropped at the player's
     * feet), then its commands, from the console, [playerName] being the player.
     */
    public void giveKit(Player player, Kit kit, boolean giveItems) {
	if (giveItems) {
	    for (ItemStack one : kit.getItems(player)) {
		for (ItemStack left : player.getInventory().addItem(one).values())
		    player.getWorld().dropItem(player.getLocation(), left);
	    }
	}
	List<String> cmds = new ArrayList<String>();
	for (String one : kit.getCommands())
	    cmds.add(one.replace("[playerName]", player.getName()));
	if (!cmds.isEmpty())
	    plugin.getSpecializedCommandManager().processCmds(cmds, player);
    }
}
