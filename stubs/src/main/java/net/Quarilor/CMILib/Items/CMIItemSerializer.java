// Replacement of the maker's library: items to and from one line of text.
package net.Quarilor.CMILib.Items;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Enchants.CMIEnchantment;

/**
 * Text form of an item: parts split by ';'. The first part is the type with an optional number data
 * value ("stone", "diamond_sword:10"). Further parts, each optional:
 * <ul>
 * <li>a plain number: the amount ("stone;32")</li>
 * <li>n{Name}: display name with '&' colour codes</li>
 * <li>l{line1\nline2}: lore, lines split by the two characters \n</li>
 * <li>e{sharpness:5,unbreaking:3}: enchantments</li>
 * </ul>
 * Example: diamond_sword;n{&6Blade};l{&7Old\n&7Sharp};e{sharpness:5}
 */
public class CMIItemSerializer {

    private static final String LORE_SPLIT = "\\n";

    /** The text form of the stack; null for null. */
    public static String serialize(ItemStack item) {
        if (item == null)
            return null;
        StringBuilder sb = new StringBuilder(item.getType().name().toLowerCase(Locale.ROOT));
        if (item.getDurability() > 0)
            sb.append(':').append(item.getDurability());
        if (item.getAmount() > 1)
            sb.append(';').append(item.getAmount());

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName())
                sb.append(";n{").append(toAmp(meta.getDisplayName())).append('}');
            if (meta.hasLore() && meta.getLore() != null && !meta.getLore().isEmpty()) {
                List<String> lines = new ArrayList<String>();
                for (String one : meta.getLore())
                    lines.add(toAmp(one));
                sb.append(";l{").append(String.join(LORE_SPLIT, lines)).append('}');
            }
        }

        Map<Enchantment, Integer> enchants = new HashMap<Enchantment, Integer>(item.getEnchantments());
        if (meta instanceof EnchantmentStorageMeta)
            enchants.putAll(((EnchantmentStorageMeta) meta).getStoredEnchants());
        if (!enchants.isEmpty()) {
            List<String> parts = new ArrayList<String>();
            for (Entry<Enchantment, Integer> one : enchants.entrySet())
                parts.add(CMIEnchantment.getKeyName(one.getKey()) + ":" + one.getValue());
            sb.append(";e{").append(String.join(",", parts)).append('}');
        }
        return sb.toString();
    }

    /** The item the text describes, or null when the type or any part is not understood. */
    public static CMIItemStack deserialize(String text) {
        if (text == null || text.trim().isEmpty())
            return null;
        List<String> parts = split(text.trim());
        if (parts == null || parts.isEmpty())
            return null;

        String first = parts.get(0);
        if (first.contains("{"))
            return null;
        CMIItemStack item = new ItemManager().getItem(first);
        if (item == null)
            return null;

        String name = null;
        List<String> lore = null;
        Map<Enchantment, Integer> enchants = new HashMap<Enchantment, Integer>();

        for (int i = 1; i < parts.size(); i++) {
            String part = parts.get(i).trim();
            if (part.isEmpty())
                continue;
            if (part.matches("\\d+")) {
                try {
                    item.setAmount(Integer.parseInt(part));
                } catch (NumberFormatException e) {
                    return null;
                }
                continue;
            }
            if (part.length() < 3 || part.charAt(1) != '{' || !part.endsWith("}"))
                return null;
            String value = part.substring(2, part.length() - 1);
            switch (Character.toLowerCase(part.charAt(0))) {
            case 'n':
                name = value;
                break;
            case 'l':
                lore = new ArrayList<String>();
                for (String one : value.split(java.util.regex.Pattern.quote(LORE_SPLIT), -1))
                    lore.add(one);
                break;
            case 'e':
                for (String one : value.split(",")) {
                    one = one.trim();
                    if (one.isEmpty())
                        continue;
                    String[] ench = one.split(":");
                    Enchantment e = CMIEnchantment.get(ench[0]);
                    if (e == null)
                        return null;
                    int level = 1;
                    if (ench.length > 1) {
                        try {
                            level = Integer.parseInt(ench[1].trim());
                        } catch (NumberFormatException ex) {
                            return null;
                        }
                    }
                    enchants.put(e, level);
                }
                break;
            default:
                return null;
            }
        }

        if (name != null)
            item.setDisplayName(name);
        if (lore != null)
            item.setLore(lore);
        item.addEnchant(enchants);
        return item;
    }

    /** Splits on ';' outside braces; null when the braces do not match. */
    private static List<String> split(String text) {
        List<String> parts = new ArrayList<String>();
        int depth = 0;
        StringBuilder current = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '{')
                depth++;
            else if (c == '}') {
                depth--;
                if (depth < 0)
                    return null;
            }
            if (c == ';' && depth == 0) {
                parts.add(current.toString());
                current = new StringBuilder();
                continue;
            }
            current.append(c);
        }
        if (depth != 0)
            return null;
        parts.add(current.toString());
        return parts;
    }

    private static String toAmp(String text) {
        return text == null ? "" : text.replace(CMIChatColor.COLOR_CHAR, '&');
    }
}
