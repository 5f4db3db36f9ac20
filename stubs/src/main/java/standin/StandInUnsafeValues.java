// Stand-in game server: server internals plug-ins reach into (item data in the game's text form).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.UnsafeValues;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads item data written as an NBT compound ({Unbreakable:1b,display:{Name:'...'}}) or as
 * 1.20.5+ components ([unbreakable={},custom_name='...']) and applies the parts an item has here:
 * name, lore, unbreakable, custom model data, damage, enchantments.
 */
public class StandInUnsafeValues implements UnsafeValues {

    private final Map<org.bukkit.NamespacedKey, StandInAdvancement> advancements = new java.util.concurrent.ConcurrentHashMap<>();

    public org.bukkit.advancement.Advancement loadAdvancement(org.bukkit.NamespacedKey key, String advancement) {
        if (advancements.containsKey(key))
            throw new IllegalArgumentException("Advancement " + key + " already exists.");
        StandInAdvancement adv = StandInAdvancement.fromJson(key, advancement);
        // The advancement lives only in this map. The real server also writes it as a file into
        // the world's data pack.
        advancements.put(key, adv);
        return adv;
    }

    public boolean removeAdvancement(org.bukkit.NamespacedKey key) {
        return advancements.remove(key) != null;
    }

    /** A copy of the advancements added so far. */
    java.util.List<org.bukkit.advancement.Advancement> advancements() {
        return new java.util.ArrayList<>(advancements.values());
    }

    public ItemStack modifyItemStack(ItemStack stack, String arguments) {
        if (stack == null || arguments == null)
            return stack;
        String text = arguments.trim();
        int bracket = text.indexOf('[');
        int brace = text.indexOf('{');
        Map<String, Object> data;
        // Text the reader cannot parse throws IllegalArgumentException here, as does text with
        // neither bracket nor brace. The real server instead logs the parse error and returns the
        // stack unchanged.
        if (bracket >= 0 && (brace < 0 || bracket < brace)) {
            data = new Reader(text.substring(bracket)).componentList();
            applyComponents(stack, data);
        } else if (brace >= 0) {
            data = asMap(new Reader(text.substring(brace)).value());
            applyTag(stack, data);
        } else
            throw new IllegalArgumentException("Not item data: " + arguments);
        return stack;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    /** The text of a name or lore line: JSON text or plain text. */
    private static String text(Object o) {
        if (o == null)
            return null;
        String s = o.toString();
        String t = s.trim();
        if (t.startsWith("{") || t.startsWith("[") || (t.startsWith("\"") && t.endsWith("\""))) {
            try {
                StringBuilder b = new StringBuilder();
                legacy(JsonParser.parseString(t), b);
                return b.toString();
            } catch (RuntimeException e) {
                return s;
            }
        }
        return s;
    }

    private static final String[] COLORS = { "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
        "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white" };

    /** A JSON text component as legacy text (colour and format codes kept). */
    private static void legacy(JsonElement e, StringBuilder b) {
        if (e == null || e.isJsonNull())
            return;
        if (e.isJsonPrimitive()) {
            b.append(e.getAsString());
            return;
        }
        if (e.isJsonArray()) {
            for (JsonElement x : (JsonArray) e)
                legacy(x, b);
            return;
        }
        JsonObject o = e.getAsJsonObject();
        if (o.has("color")) {
            String c = o.get("color").getAsString();
            for (int k = 0; k < COLORS.length; k++)
                if (COLORS[k].equals(c))
                    b.append(ChatColor.COLOR_CHAR).append("0123456789abcdef".charAt(k));
            if (c.startsWith("#") && c.length() == 7) {
                b.append(ChatColor.COLOR_CHAR).append('x');
                for (char ch : c.substring(1).toCharArray())
                    b.append(ChatColor.COLOR_CHAR).append(ch);
            }
        }
        String[][] formats = { { "obfuscated", "k" }, { "bold", "l" }, { "strikethrough", "m" }, { "underlined", "n" }, { "italic", "o" } };
        for (String[] f : formats)
            if (o.has(f[0]) && o.get(f[0]).getAsBoolean())
                b.append(ChatColor.COLOR_CHAR).append(f[1]);
        if (o.has("text"))
            b.append(o.get("text").getAsString());
        else if (o.has("translate"))
            b.append(o.get("translate").getAsString());
        if (o.has("extra"))
            legacy(o.get("extra"), b);
    }

    private static int num(Object o) {
        if (o instanceof Number)
            return ((Number) o).intValue();
        if (o instanceof Boolean)
            return (Boolean) o ? 1 : 0;
        return Integer.parseInt(String.valueOf(o));
    }

    private static Enchantment enchantment(String id) {
        Enchantment e = Enchantment.getByKey(NamespacedKey.fromString(id.toLowerCase(Locale.ROOT)));
        return e != null ? e : Enchantment.getByName(id);
    }

    private void applyTag(ItemStack stack, Map<String, Object> tag) {
        ItemMeta meta = stack.getItemMeta();
        if (meta == null)
            return;
        for (Map.Entry<String, Object> e : tag.entrySet()) {
            switch (e.getKey()) {
            case "Unbreakable":
                meta.setUnbreakable(num(e.getValue()) != 0);
                break;
            case "CustomModelData":
                meta.setCustomModelData(num(e.getValue()));
                break;
            case "Damage":
                if (meta instanceof Damageable)
                    ((Damageable) meta).setDamage(num(e.getValue()));
                break;
            case "display": {
                Map<String, Object> display = asMap(e.getValue());
                if (display.containsKey("Name"))
                    meta.setDisplayName(text(display.get("Name")));
                if (display.get("Lore") instanceof List) {
                    List<String> lore = new ArrayList<>();
                    for (Object l : (List<?>) display.get("Lore"))
                        lore.add(text(l));
                    meta.setLore(lore);
                }
                break;
            }
            case "Enchantments":
            case "ench":
                if (e.getValue() instanceof List)
                    for (Object o : (List<?>) e.getValue()) {
                        Map<String, Object> m = asMap(o);
                        Enchantment ench = m.get("id") == null ? null : enchantment(String.valueOf(m.get("id")));
                        if (ench != null)
                            meta.addEnchant(ench, m.get("lvl") == null ? 1 : num(m.get("lvl")), true);
                    }
                break;
            // Other keys are skipped, so data the server would store on the item, such as
            // attribute modifiers or block entity data, is lost here.
            default:
                break;
            }
        }
        stack.setItemMeta(meta);
    }

    private void applyComponents(ItemStack stack, Map<String, Object> components) {
        ItemMeta meta = stack.getItemMeta();
        if (meta == null)
            return;
        for (Map.Entry<String, Object> e : components.entrySet()) {
            String key = e.getKey().startsWith("minecraft:") ? e.getKey().substring(10) : e.getKey();
            switch (key) {
            case "unbreakable":
                // The value is not read, so a show_in_tooltip:false inside it is dropped. In the
                // game that setting would hide the tooltip line.
                meta.setUnbreakable(true);
                break;
            case "custom_model_data":
                meta.setCustomModelData(num(e.getValue()));
                break;
            case "damage":
                if (meta instanceof Damageable)
                    ((Damageable) meta).setDamage(num(e.getValue()));
                break;
            case "custom_name":
                meta.setDisplayName(text(e.getValue()));
                break;
            case "item_name":
                meta.setItemName(text(e.getValue()));
                break;
            case "lore":
                if (e.getValue() instanceof List) {
                    List<String> lore = new ArrayList<>();
                    for (Object l : (List<?>) e.getValue())
                        lore.add(text(l));
                    meta.setLore(lore);
                }
                break;
            case "enchantments": {
                Map<String, Object> m = asMap(e.getValue());
                Map<String, Object> levels = m.containsKey("levels") ? asMap(m.get("levels")) : m;
                for (Map.Entry<String, Object> l : levels.entrySet()) {
                    Enchantment ench = enchantment(l.getKey().contains(":") ? l.getKey() : "minecraft:" + l.getKey());
                    if (ench != null)
                        meta.addEnchant(ench, num(l.getValue()), true);
                }
                break;
            }
            default:
                break;
            }
        }
        stack.setItemMeta(meta);
    }

    /** A reader of the game's data text (SNBT). */
    static final class Reader {
        private final String s;
        private int i;

        Reader(String s) {
            this.s = s;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i)))
                i++;
        }

        private char peek() {
            ws();
            if (i >= s.length())
                throw new IllegalArgumentException("Unexpected end of data");
            return s.charAt(i);
        }

        private void expect(char c) {
            if (peek() != c)
                throw new IllegalArgumentException("Expected '" + c + "' at " + i + " in " + s);
            i++;
        }

        /** [key=value,key2,...]: components; a key without a value stands for an empty compound. */
        Map<String, Object> componentList() {
            Map<String, Object> out = new LinkedHashMap<>();
            expect('[');
            if (peek() == ']') {
                i++;
                return out;
            }
            while (true) {
                // A removed component written as !name is not accepted by word() and throws,
                // though the game's item syntax allows it.
                String key = word();
                Object value = new LinkedHashMap<>();
                if (peek() == '=') {
                    i++;
                    value = value();
                }
                out.put(key, value);
                char c = peek();
                i++;
                if (c == ']')
                    return out;
                if (c != ',')
                    throw new IllegalArgumentException("Expected ',' or ']' at " + i);
            }
        }

        Object value() {
            char c = peek();
            if (c == '{')
                return compound();
            if (c == '[')
                return list();
            if (c == '"' || c == '\'')
                return quoted();
            return scalar(word());
        }

        private Map<String, Object> compound() {
            Map<String, Object> out = new LinkedHashMap<>();
            expect('{');
            if (peek() == '}') {
                i++;
                return out;
            }
            while (true) {
                String key = peek() == '"' || peek() == '\'' ? quoted() : word();
                expect(':');
                out.put(key, value());
                char c = peek();
                i++;
                if (c == '}')
                    return out;
                if (c != ',')
                    throw new IllegalArgumentException("Expected ',' or '}' at " + i);
            }
        }

        private List<Object> list() {
            List<Object> out = new ArrayList<>();
            expect('[');
            if (i + 1 < s.length() && s.charAt(i + 1) == ';' && "BIL".indexOf(s.charAt(i)) >= 0)
                i += 2;
            if (peek() == ']') {
                i++;
                return out;
            }
            while (true) {
                out.add(value());
                char c = peek();
                i++;
                if (c == ']')
                    return out;
                if (c != ',')
                    throw new IllegalArgumentException("Expected ',' or ']' at " + i);
            }
        }

        private String quoted() {
            char q = s.charAt(i++);
            StringBuilder b = new StringBuilder();
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '\\' && i < s.length())
                    b.append(s.charAt(i++));
                else if (c == q)
                    return b.toString();
                else
                    b.append(c);
            }
            throw new IllegalArgumentException("Unclosed text in " + s);
        }

        private String word() {
            ws();
            int start = i;
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_-.+:".indexOf(s.charAt(i)) >= 0))
                i++;
            if (start == i)
                throw new IllegalArgumentException("Expected a value at " + i + " in " + s);
            return s.substring(start, i);
        }

        private static Object scalar(String w) {
            if (w.equals("true"))
                return Boolean.TRUE;
            if (w.equals("false"))
                return Boolean.FALSE;
            try {
                char last = Character.toLowerCase(w.charAt(w.length() - 1));
                String n = w.substring(0, w.length() - 1);
                switch (last) {
                case 'b':
                    return Byte.parseByte(n);
                case 's':
                    return Short.parseShort(n);
                case 'l':
                    return Long.parseLong(n);
                case 'f':
                    return Float.parseFloat(n);
                case 'd':
                    return Double.parseDouble(n);
                default:
                    return w.contains(".") ? (Object) Double.parseDouble(w) : (Object) Integer.parseInt(w);
                }
            } catch (NumberFormatException e) {
                return w;
            }
        }
    }
}
