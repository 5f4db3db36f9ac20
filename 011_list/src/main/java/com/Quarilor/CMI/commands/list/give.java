/*
 * Builds an item from free-form command arguments and adds it to a target player's inventory.
 * First every %date/...% and %rand/...% token in the arguments is expanded, and any {...} block is
 * cut out as NBT. Then the remaining tokens are scanned left to right: the first online player
 * name becomes the target, the first item name or "hand" becomes the item, and later integers set
 * the amount and then the data value. The flags n, l, a, e, unbreakable and -s are read in the
 * same pass. After that the target is resolved, the amount is checked against the sender's
 * permission limit and clamped to 36 stacks, and placeholders, name, lore, NBT, enchants and
 * attributes are applied before the stack is handed over.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Attributes.AttSlot;
import net.Quarilor.CMILib.Attributes.Attribute;
import net.Quarilor.CMILib.Attributes.AttributeType;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Items.CMIMaterial;
import com.Quarilor.CMI.Modules.Enchants.CMIEnchantment;
import com.Quarilor.CMI.Modules.Permissions.PermissionInfo;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class give implements Cmd {

    /**
     * Default message texts; the keys match those passed to plugin.info in perform, and bracketed
     * tokens are filled from the arguments given there.
     */
    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("feedback", "&6Giving &e[amount] &6of &e[itemname] &6(&e[customitemname]&6) to &e[playerDisplayName]");
	cfg.get("maxLimit", "&cYou can't give more than &7[max] &citems in one go");
	cfg.get("notItem", "&cWe can't give you this, its not an item");
	cfg.get("maxLimitResize", "&cYou can't give more than &7[max]. &cResizing to limit.");
    }

    @Override
    @CAnnotation(info = "&eGive item to player",
	args = "(playerName) [itemname/hand] (amount/playerName)", tab = {
	    "playername%%itemname", "itemname%%hand", "1%%playerName"
	},
	explanation = {
	    "Name and lore supports placeholders",
	    "Example: /give stone", "/give PlayerOne stone 5 n Stonehenge",
	    "/give stick e knockback:1",
	    "/give PlayerOne sponge l Got_item_on:_%date/YY/MM/dd-HH:mm:ss%",
	    "/cmi give PlayerOne sponge 1 e Knockback:%rand/1-5%",
	    "/cmi give PlayerOne sponge %rand/1-10%",
	    "/cmi give PlayerOne sponge l line_one/nline_two",
	    "/cmi give PlayerTwo hand PlayerOne",
	    "/give sponge a maxhealth:5:mainhand",
	    "/give diamond_sword unbreakable",
	    "/give mob_spawner:creeper",
	    "/give minecraft:diamond_helmet 1 0 {ench:[{id:0,lvl:100},{id:2,lvl:100},{id:34,lvl:100}]}",
            "/give potion:speed-true-true"
	},
	regVar = -100, consoleVar = -100, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	CMIItemStack dm = null;

	// Set to 1 by "-s"; the feedback message is sent only while this stays 0.
	int silent = 0;

	// Left null unless "unbreakable" is given, so the item's own unbreakable state is untouched by
	// default.
	Boolean unbreakable = null;

	String nbt = null;
	List<Attribute> attribute = new ArrayList<Attribute>();
	for (int x = 0; x < args.length; x++) {

	    // The pattern inside %date/...% is used as a SimpleDateFormat pattern for the current
	    // time; an invalid pattern throws, is swallowed, and leaves the token as typed.
	    Matcher m = Pattern.compile("\\%date/(.*?)\\%").matcher(args[x]);
	    while (m.find()) {
		try {
		    String date = new SimpleDateFormat(m.group(1)).format(Calendar.getInstance().getTime());
		    args[x] = args[x].replace("%date/" + m.group(1) + "%", date);
		} catch (Exception ee) {
		}
	    }
	}

	for (int x = 0; x < args.length; x++) {

	    Matcher m = Pattern.compile("\\%rand/(.*?)\\%").matcher(args[x]);
	    while (m.find()) {
		// A rand token without "-" is left unexpanded.
		if (!m.group(1).contains("-"))
		    continue;
		Random rand = new Random(System.nanoTime());
		try {

		    String one = m.group(1).split("-")[0];
		    String two = m.group(1).split("-")[1];
		    // Scale decimal bounds up to whole numbers for the random range
		    double amount = 1D;
		    // Only the lower bound's decimal places set the scale. For %rand/1.5-3%, amount is 10,
		    // i1 is 15 and i2 is 31, so nextInt(16)+15 gives 15..30, which is 1.5..3.0 after
		    // dividing, with the upper bound inclusive.
		    if (one.contains("."))
			amount = Math.pow(10, one.split("\\.")[1].length());
		    int i1 = (int) (Double.parseDouble(one) * amount);
		    int i2 = (int) (Double.parseDouble(two) * amount) + 1;
		    // An empty or reversed range such as 5-2 leaves the token unexpanded.
		    if (i1 >= i2)
			continue;
		    double compiled = ((rand.nextInt(i2 - i1) + i1) / amount);
		    NumberFormat formatter = new DecimalFormat("#0.0");

		    // A result with a fractional part is printed with one decimal; a whole result is
		    // printed as a plain integer, so 3.0 becomes "3".
		    double intPart = compiled - (int) compiled;
		    if (intPart > 0) {
			args[x] = args[x].replace("%rand/" + m.group(1) + "%", formatter.format(compiled) + "");
		    } else
			args[x] = args[x].replace("%rand/" + m.group(1) + "%", (int) compiled + "");

		} catch (Exception ee) {
		}
	    }
	}

	String name = null;
	List<String> lore = new ArrayList<String>();
	HashMap<Enchantment, Integer> enchants = new HashMap<Enchantment, Integer>();

	String tname = null;
	Player target = null;
	Integer amount = null;

	String s = plugin.getUtilManager().arrayToString(args);

	// The joined text is only used again when braces are present; otherwise the original args
	// array is scanned.
	if (s.contains("{") && s.contains("}")) {

	    // The match is greedy from the first "{" to the last "}", so nested braces such as the
	    // ench list in the example stay in one NBT string. It is removed, the double space left
	    // behind is collapsed, and the text is split again.
	    Matcher m = Pattern.compile("(\\{).+(\\})").matcher(s);
	    if (m.find()) {
		nbt = m.group();
		s = s.replace(m.group(), "");
	    }
	    s = s.replace("  ", " ");

	    args = s.split(" ");
	}

	for (int x = 0; x < args.length; x++) {

	    Player external = null;

	    // The first token that Bukkit resolves to an online player becomes the target name, before
	    // the item lookup runs, so such a token is never read as an item.
	    if (tname == null && (external = Bukkit.getPlayer(args[x])) != null) {
		tname = external.getName();
		continue;
	    }

	    if (dm == null && (args[x].equalsIgnoreCase("hand") || args[x].equalsIgnoreCase("h"))) {

		// The next token, if any, is passed to getUser to choose whose held item is copied, so
		// "PlayerTwo hand PlayerOne" gives PlayerOne's held item to PlayerTwo. An empty hand or a
		// failed lookup returns false.
		CMIUser user = plugin.getUser(sender, (args.length <= (x + 1) ? null : args[x + 1]), this);
		if (user != null && user.getPlayer() != null) {
		    ItemStack inHand = user.getItemInHand();
		    if (inHand != null && !CMIMaterial.isAir(inHand.getType())) {
			dm = plugin.getItemManager().getItem(inHand);
			if (dm != null)
			    continue;
		    }
		}
		return false;

	    }

	    if (dm == null) {
		// Any token seen before an item is found is tried as an item name, including forms like
		// mob_spawner:creeper.
		CMIItemStack is = plugin.getItemManager().getItem(args[x]);
		if (is != null) {
		    dm = is;
		    continue;
		}
	    }

	    // The first integer after the item sets the amount. Once amount is set, this branch is
	    // skipped.
	    if (dm != null && amount == null) {
		try {
		    dm.setAmount(Integer.parseInt(args[x]));
		    amount = dm.getAmount();
		    continue;
		} catch (NumberFormatException e) {
		}
	    }

	    // Later integers set the data value, so in "diamond_helmet 1 0" the 1 is the amount and
	    // the 0 is the data.
	    if (dm != null && dm.getAmount() != 0) {
		try {
		    dm.setData((short) Integer.parseInt(args[x]));
		    continue;
		} catch (NumberFormatException e) {
		}
	    }

	    // n, l, a and e consume the following token via x++. When no token follows, they break out
	    // and fall through to the target-name handling below.
	    switch (args[x]) {
	    case "-s":
		silent = 1;
		continue;
	    case "n":
		if (args.length <= (x + 1))
		    break;
		name = CMIChatColor.translate(args[x + 1]);
		x++;
		continue;
	    case "l":
		if (args.length <= (x + 1))
		    break;
		// "/n" inside the lore token splits it into separate lore lines.
		if (args[x + 1].contains("/n")) {
		    for (String one : args[x + 1].split("/n"))
			lore.add(CMIChatColor.translate(one));
		} else
		    lore.add(CMIChatColor.translate(args[x + 1]));
		x++;
		continue;
	    case "a":
		if (args.length <= (x + 1))
		    break;
		// Entries have the form type:value[:slot], separated by commas, with the slot defaulting
		// to Main_hand. An entry with a non-numeric value, an unknown type or slot, or a value of
		// -1 is dropped.
		List<String> tosplit = new ArrayList<String>();
		if (args[x + 1].contains(",")) {
		    for (String one : args[x + 1].split(","))
			tosplit.add(one);
		} else
		    tosplit.add(args[x + 1]);
		for (String one : tosplit) {

		    if (!one.contains(":"))
			continue;
		    String[] split = one.split(":");

		    Double datta = null;
		    AttributeType type = null;
		    AttSlot slot = AttSlot.Main_hand;
		    try {
			datta = Double.parseDouble(split[1]);
		    } catch (NumberFormatException e) {
			continue;
		    }

		    type = AttributeType.get(split[0]);

		    if (split.length > 2) {
			slot = AttSlot.get(split[2]);
		    }

		    if (type != null && slot != null && datta != -1) {
			attribute.add(new Attribute(type, slot, datta));
		    }
		}
		x++;
		continue;
	    case "unbreakable":
		unbreakable = true;
		continue;
	    case "e":
		if (args.length <= (x + 1))
		    break;
		// Entries have the form name:level, separated by commas; a non-integer level or an unknown
		// enchantment name is skipped.
		List<String> tosplite = new ArrayList<String>();
		if (args[x + 1].contains(",")) {
		    for (String one : args[x + 1].split(","))
			tosplite.add(one);
		} else
		    tosplite.add(args[x + 1]);
		for (String one : tosplite) {

		    if (!one.contains(":"))
			continue;
		    Integer datta = null;
		    try {
			datta = Integer.parseInt(one.split(":")[1]);
		    } catch (NumberFormatException e) {
			continue;
		    }
		    Enchantment ench = CMIEnchantment.get(one.split(":")[0]);

		    if (ench != null)
			enchants.put(ench, datta);

		}
		x++;
		continue;
	    default:
		break;
	    }

	    // "@p" selects the sender directly, but only when the sender is a player.
	    if (args[x].equalsIgnoreCase("@p") && sender instanceof Player) {
		target = (Player) sender;
		continue;
	    }
	    // Leftover tokens become the target name only if none is set yet, so an offline or unknown
	    // name can still reach getTarget.
	    if (args[x].startsWith("{") || tname != null)
		continue;
	    tname = args[x];

	}

	if (target == null) {
	    target = plugin.getTarget(sender, tname, this);
	}
	if (target == null)
	    return null;

	if (dm == null || dm.getType().equals(Material.AIR))
	    return null;

	if (sender instanceof Player) {
	    // Exceeding the sender's permission maximum rejects the whole give, unlike the stack cap
	    // below, which resizes.
	    PermissionInfo m = plugin.getPermissionsManager().getPermissionInfo((Player) sender, PermissionsManager.CMIPerm.command_give_max_$1, 5000L);
	    if (m != null && m.getMaxValue() != null) {
		int max = m.getMaxValue().intValue();
		if (dm.getAmount() > max) {
		    plugin.info(this, sender, "maxLimit", "[max]", max);
		    return null;
		}
	    }
	}

	// The cap is a full 36-slot inventory of stacks: 64 × 36 = 2304 for stone, or 16 × 36 = 576
	// for a 16-stack item.
	if (dm.getAmount() > (36 * dm.getType().getMaxStackSize())) {
	    plugin.info(this, sender, "maxLimitResize", "[max]", (36 * dm.getType().getMaxStackSize()));
	    dm.setAmount((36 * dm.getType().getMaxStackSize()));
	}

	// Placeholders are resolved for the target. Underscores then become spaces because arguments
	// cannot contain spaces, so "Got_item_on" shows as "Got item on".
	name = plugin.getPlaceholderAPIManager().updatePlaceHolders(target, name);
	if (name != null)
	    name = name.replace("_", " ");
	lore = plugin.getPlaceholderAPIManager().updatePlaceHolders(target, lore);
	if (lore != null && !lore.isEmpty())
	    for (int i = 0; i < lore.size(); i++)
		lore.set(i, lore.get(i).replace("_", " "));

	// NBT is set before the name, lore, enchants, attributes and unbreakable flag, so those are
	// applied after it.
	if (nbt != null)
	    dm.setTag(nbt);

	if (name != null)
	    dm.setDisplayName(name);
	if (lore != null && !lore.isEmpty())
	    dm.setLore(lore);
	if (!enchants.isEmpty())
	    dm.addEnchant(enchants);
	if (!attribute.isEmpty())
	    dm.addAttributes(attribute);
	if (unbreakable != null)
	    dm.setUnbreakable(unbreakable.booleanValue());

	CMIUser user = plugin.getPlayerManager().getUser(target);

	try {
	    // The isItem check sits in a catch of Throwable; if the call fails, the check is skipped
	    // and the item is still given.
	    if (!dm.getType().isItem()) {
		plugin.info(this, sender, "notItem");
		return null;
	    }
	} catch (Throwable e) {
	}

	user.getInventory().addItem(dm.getItemStack());

	plugin.save(target);

	Snd sn = new Snd().setSender(sender).setTarget(target);

	// customitemname is blank when the display name equals the real name, case-insensitively.
	if (silent == 0)
	    plugin.info(this, sender, "feedback", "[itemname]", dm.getRealName(), "[customitemname]", dm.getRealName().equalsIgnoreCase(dm.getDisplayName()) ? "" : dm.getDisplayName(),
		"[amount]", dm.getAmount(), sn);

	return true;
    }

}
