package com.Quarilor.CMI.Modules.Worth;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Recipes.CMIRecipe;

import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Item prices from Saves/Worth.yml: a sell and a buy price per material under Worth, and a worth
 * per enchantment level under Enchantments. Settings in Settings/Worth.yml. Sales can be logged to
 * Logs/Sell.log.
 */
public class WorthManager {

    /** The prices file, in the Saves folder. */
    public static String fileName = "Worth.yml";

    /**
     * Which of a player's items are meant: the held one, all, the blocks, those like the held one,
     * those of one material, or what is put into the sell window.
     */
    public enum worthType {
	hand, all, blocks, same, material, gui;

	public static worthType getByName(String name) {
	    for (worthType one : values()) {
		if (one.name().equalsIgnoreCase(name))
		    return one;
	    }
	    return null;
	}
    }

    private final CMI plugin;
    private final Map<Material, WorthItem> worth = new ConcurrentHashMap<>();
    private final Map<String, Double> enchantWorth = new HashMap<>();
    private boolean repairBeforeSell = false;
    private double autoGeneratePriceIncrease = 10D;

    public WorthManager(CMI plugin) {
	this.plugin = plugin;
    }

    private File getFile() {
	return new File(plugin.getDataFolder(), "Saves" + File.separator + fileName);
    }

    /**
     * Reads the settings and the item prices. Unknown material names are reported and skipped.
     */
    public void load() {
	long start = System.currentTimeMillis();
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "Worth.yml"));
	c.addComment("RepairBeforeSell", "Damaged items can't be sold or priced until repaired. Otherwise they sell for less, by the share of durability lost");
	repairBeforeSell = c.get("RepairBeforeSell", false);
	c.addComment("AutoGeneratePriceIncrease", "Percent added on top of the ingredients' price when worth values are generated from recipes");
	autoGeneratePriceIncrease = c.get("AutoGeneratePriceIncrease", 10D);
	c.save();

	worth.clear();
	YamlConfiguration config = YamlConfiguration.loadConfiguration(getFile());
	ConfigurationSection section = config.getConfigurationSection("Worth");
	if (section != null) {
	    for (String key : section.getKeys(false)) {
		Material material = Material.matchMaterial(key);
		if (material == null) {
		    plugin.consoleMessage("&cUnknown material (" + key + ") in " + fileName);
		    continue;
		}
		WorthItem item = new WorthItem(material);
		if (section.isConfigurationSection(key)) {
		    if (section.isSet(key + ".Sell"))
			item.setSellPrice(section.getDouble(key + ".Sell"));
		    if (section.isSet(key + ".Buy"))
			item.setBuyPrice(section.getDouble(key + ".Buy"));
		} else {
		    item.setSellPrice(section.getDouble(key));
		}
		worth.put(material, item);
	    }
	}
	plugin.loadMessage("-", worth.size() + " worth values", System.currentTimeMillis() - start);
    }

    /**
     * Reads what one level of each enchantment adds to an item's worth.
     */
    public void loadEnchtWorth() {
	enchantWorth.clear();
	YamlConfiguration config = YamlConfiguration.loadConfiguration(getFile());
	ConfigurationSection section = config.getConfigurationSection("Enchantments");
	if (section == null)
	    return;
	for (String key : section.getKeys(false)) {
	    enchantWorth.put(key.toLowerCase(), section.getDouble(key));
	}
    }

    /**
     * The price entry of the item's kind, when it has a sell price (and, where damaged items have
     * to be repaired first, the item is not damaged); else null.
     */
    public WorthItem getWorth(ItemStack item) {
	if (item == null)
	    return null;
	WorthItem w = worth.get(item.getType());
	if (w == null || w.getSellPrice() == null || isRepairBeforeSell(item))
	    return null;
	return w;
    }

    /**
     * Puts a price entry in place (not yet written to the file).
     */
    public void addWorth(WorthItem item) {
	if (item != null)
	    worth.put(item.getMaterial(), item);
    }

    /**
     * What the item's enchantments add to the worth of one item: each level of an enchantment
     * adds its worth from the Enchantments list.
     */
    public double getEnchantWorth(ItemStack item) {
	if (item == null || item.getItemMeta() == null || enchantWorth.isEmpty())
	    return 0D;
	return WorthItem.enchantWorth(item.getItemMeta().getEnchants(), enchantWorth);
    }

    /**
     * Percent of the durability the item has lost, with two decimals; 0 for items without
     * durability.
     */
    public double damagePercentage(ItemStack item) {
	if (item == null)
	    return 0D;
	int max = item.getType().getMaxDurability();
	ItemMeta meta = item.getItemMeta();
	if (max <= 0 || !(meta instanceof Damageable))
	    return 0D;
	int damage = ((Damageable) meta).getDamage();
	if (damage <= 0)
	    return 0D;
	return Math.round(damage * 10000D / max) / 100D;
    }

    /**
     * Whether the item is damaged where damaged items have to be repaired before they sell.
     */
    public boolean isRepairBeforeSell(ItemStack item) {
	return repairBeforeSell && damagePercentage(item) > 0D;
    }

    /**
     * Whether the item is a shulker box holding items.
     */
    public boolean isShulkerWithItems(ItemStack item) {
	if (item == null || !CMIMaterial.isShulkerBox(item.getType()))
	    return false;
	ItemMeta meta = item.getItemMeta();
	if (!(meta instanceof BlockStateMeta) || !((BlockStateMeta) meta).hasBlockState())
	    return false;
	if (!(((BlockStateMeta) meta).getBlockState() instanceof ShulkerBox))
	    return false;
	for (ItemStack one : ((ShulkerBox) ((BlockStateMeta) meta).getBlockState()).getInventory().getContents()) {
	    if (one != null && !one.getType().isAir())
		return true;
	}
	return false;
    }

    public double getAutoGeneratePriceIncrease() {
	return autoGeneratePriceIncrease;
    }

    /**
     * The player's items of that kind, as copies.
     */
    public List<ItemStack> getItems(Player player, worthType type) {
	return getItems(player, type, null, 0);
    }

    /**
     * The player's items of that kind, as copies: the held item (hand, gui), every item of the
     * inventory and the off hand (all), the blocks among them, those of the held item's material
     * (same) or of the given material.
     *
     * @param limit not used for choosing; the seller stops at it
     */
    public List<ItemStack> getItems(Player player, worthType type, CMIMaterial material, int limit) {
	List<ItemStack> items = new ArrayList<>();
	if (player == null)
	    return items;
	ItemStack hand = CMIItemStack.getItemInMainHand(player);
	if (type == null || type == worthType.hand || type == worthType.gui) {
	    if (hand != null && !hand.getType().isAir())
		items.add(hand.clone());
	    return items;
	}
	List<ItemStack> all = new ArrayList<>();
	for (ItemStack one : player.getInventory().getStorageContents())
	    all.add(one);
	all.add(CMIItemStack.getItemInOffHand(player));
	for (ItemStack one : all) {
	    if (one == null || one.getType().isAir())
		continue;
	    switch (type) {
	    case blocks:
		if (!one.getType().isBlock())
		    continue;
		break;
	    case same:
		if (hand == null || hand.getType().isAir() || hand.getType() != one.getType())
		    continue;
		break;
	    case material:
		if (material == null || material.getMaterial() != one.getType())
		    continue;
		break;
	    default:
		break;
	    }
	    items.add(one.clone());
	}
	return items;
    }

    /**
     * Puts the entry in place and writes every price to the file.
     */
    public void updatePriceInFile(WorthItem item) {
	updatePriceInFile(item, null);
    }

    /**
     * Puts the entry in place (none: only writes) and writes every price to the file; a buy price
     * the entry does not set is kept from the entry it replaces. Runs after once written.
     */
    public synchronized void updatePriceInFile(WorthItem item, Runnable after) {
	if (item != null) {
	    WorthItem old = worth.get(item.getMaterial());
	    if (old != null && old != item && item.getBuyPrice() == null)
		item.setBuyPrice(old.getBuyPrice());
	    worth.put(item.getMaterial(), item);
	}
	File file = getFile();
	YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
	Map<String, WorthItem> sorted = new TreeMap<>();
	for (WorthItem one : worth.values())
	    sorted.put(one.getMaterial().name(), one);
	config.set("Worth", null);
	for (Map.Entry<String, WorthItem> one : sorted.entrySet()) {
	    if (one.getValue().getSellPrice() != null)
		config.set("Worth." + one.getKey() + ".Sell", one.getValue().getSellPrice());
	    if (one.getValue().getBuyPrice() != null)
		config.set("Worth." + one.getKey() + ".Buy", one.getValue().getBuyPrice());
	}
	try {
	    file.getParentFile().mkdirs();
	    config.save(file);
	} catch (IOException e) {
	    e.printStackTrace();
	}
	if (after != null)
	    after.run();
    }

    /**
     * Opens a window with the item's prices and, for an item that can be crafted, what its
     * ingredients cost, marking a possible exploit when the result sells for more than the
     * ingredients can be bought for.
     */
    public void openWorthGui(Player player, CMIItemStack item) {
	CMIGui gui = new CMIGui(player);
	gui.setTitle(item.getRealName());
	gui.setInvSize(GUIManager.GUIRows.r5);

	WorthItem w = worth.get(item.getType());
	Double sell = w == null ? null : w.getSellPrice();
	Double buy = w == null ? null : w.getBuyPrice();

	CMIGuiButton main = new CMIGuiButton(new CMIItemStack(item.getItemStack().clone()).setAmount(1).getItemStack());
	main.setSlot(4);
	main.addLore(sell == null ? CMILC.getIM("setworth", "notSet") : CMILC.getIM("setworth", "sellPrice", "[amount]", format(sell)));
	main.addLore(buy == null ? CMILC.getIM("setworth", "notSetBuy") : CMILC.getIM("setworth", "buyPrice", "[amount]", format(buy)));
	main.addLore(CMILC.getIM("setworth", "explanation"));
	gui.addButton(main);

	List<Recipe> recipes = item.getRecipesFor();
	if (recipes != null && !recipes.isEmpty()) {
	    Recipe recipe = recipes.get(0);
	    Map<Material, Integer> amounts = new LinkedHashMap<>();
	    for (ItemStack one : CMIRecipe.getIngredientsList(recipe)) {
		if (one != null && !one.getType().isAir())
		    amounts.merge(one.getType(), one.getAmount(), Integer::sum);
	    }
	    double ingredientsPrice = 0D;
	    boolean allPriced = true;
	    int slot = 27;
	    for (Map.Entry<Material, Integer> one : amounts.entrySet()) {
		WorthItem iw = worth.get(one.getKey());
		Double price = iw == null ? null : iw.getBuyPrice();
		CMIItemStack ingredient = CMILib.getInstance().getItemManager().getItem(one.getKey());
		CMIGuiButton b = new CMIGuiButton(new ItemStack(one.getKey(), Math.max(1, Math.min(64, one.getValue()))));
		b.setSlot(slot++);
		String name = ingredient == null ? one.getKey().name() : ingredient.getRealName();
		if (price == null) {
		    allPriced = false;
		    b.addLore(CMILC.getIM("setworth", "ingredients", "[ingredient]", name, "[amount]", one.getValue(), "[price]", CMILC.getIM("setworth", "notSetBuy")));
		} else {
		    ingredientsPrice += price * one.getValue();
		    b.addLore(CMILC.getIM("setworth", "ingredients", "[ingredient]", name, "[amount]", one.getValue(), "[price]", format(price * one.getValue())));
		}
		gui.addButton(b);
		if (slot > 44)
		    break;
	    }
	    ItemStack result = recipe.getResult();
	    CMIGuiButton r = new CMIGuiButton(CMIMaterial.CRAFTING_TABLE.newItemStack());
	    r.setSlot(22);
	    r.setName(CMILC.getIM("setworth", "ingredient"));
	    r.addLore(CMILC.getIM("setworth", "result", "[result]", item.getRealName(), "[amount]", result.getAmount()));
	    r.addLore(CMILC.getIM("setworth", "ingredientsPrice", "[price]", allPriced ? format(ingredientsPrice) : CMILC.getIM("setworth", "notSetBuy")));
	    double resultPrice = sell == null ? 0D : sell * result.getAmount();
	    r.addLore(CMILC.getIM("setworth", "resultPrice", "[price]", format(resultPrice)));
	    if (allPriced && resultPrice > ingredientsPrice)
		r.addLore(CMILC.getIM("setworth", "exploit"));
	    gui.addButton(r);
	}
	gui.fillEmptyButtons();
	gui.open();
    }

    /**
     * Opens the list of items with a sell price (with missingOnly: of items that have none), 45 a
     * page, with page arrows.
     */
    public void openWorthListGui(Player player, int page, boolean missingOnly) {
	List<CMIMaterial> list = new ArrayList<>();
	if (missingOnly) {
	    for (CMIMaterial one : CMIMaterial.values()) {
		if (one.getMaterial() == null || one.isAir() || one.isLegacy() || !one.isValidItem())
		    continue;
		WorthItem w = worth.get(one.getMaterial());
		if (w == null || w.getSellPrice() == null)
		    list.add(one);
	    }
	} else {
	    for (WorthItem one : worth.values()) {
		CMIMaterial m = CMIMaterial.get(one.getMaterial());
		if (one.getSellPrice() != null && m != null && !m.isNone())
		    list.add(m);
	    }
	}
	list.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));

	PageInfo pi = new PageInfo(45, list.size(), page);
	CMIGui gui = new CMIGui(player) {
	    @Override
	    public void pageChange(int newPage) {
		openWorthListGui(player, newPage, missingOnly);
	    }
	};
	gui.setTitle(CMILC.getIM("worthlist", "title"));
	gui.setInvSize(GUIManager.GUIRows.r6);
	int slot = 0;
	for (CMIMaterial one : list) {
	    if (pi.isContinue())
		continue;
	    if (pi.isBreak())
		break;
	    CMIGuiButton b = new CMIGuiButton(one.newItemStack());
	    b.setSlot(slot++);
	    b.setName(CMILC.getIM("worthlist", "type", "[type]", one.getName()));
	    WorthItem w = worth.get(one.getMaterial());
	    if (w != null && w.getSellPrice() != null)
		b.addLore(CMILC.getIM("worthlist", "worth", "[price]", format(w.getSellPrice())));
	    else
		b.addLore(CMILC.getIM("setworth", "notSet"));
	    gui.addButton(b);
	}
	gui.addPagination(pi);
	gui.open();
    }

    private String format(double amount) {
	return plugin.getEconomyManager().format(amount);
    }

    /**
     * Appends one line per sold kind to Logs/Sell.log: time, player, amount, item and total.
     */
    public void sellLog(Player player, HashMap<WorthItem, Integer> sold) {
	File file = new File(plugin.getDataFolder(), "Logs" + File.separator + "Sell.log");
	file.getParentFile().mkdirs();
	String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
	    for (Map.Entry<WorthItem, Integer> one : sold.entrySet()) {
		double total = one.getKey().getSellPrice() == null ? 0D : one.getKey().getSellPrice() * one.getValue();
		out.println("[" + time + "] " + player.getName() + " sold " + one.getValue() + " x " + one.getKey().getMaterial().name() + " for "
		    + plugin.getEconomyManager().format(total));
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }
}
