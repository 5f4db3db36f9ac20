// Stand-in game server: text components (adventure) as the plain or legacy text the console prints.
package standin;

import java.util.List;
import java.util.Map;
import java.util.HashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class Texts {
    /** The game's wording of the translation keys a server itself sends. */
    private static final Map<String, String> TRANSLATIONS = new HashMap<>();
    static {
        TRANSLATIONS.put("chat.type.text", "<%s> %s");
        TRANSLATIONS.put("chat.type.announcement", "[%s] %s");
        TRANSLATIONS.put("chat.type.emote", "* %s %s");
        TRANSLATIONS.put("multiplayer.player.joined", "%s joined the game");
        TRANSLATIONS.put("multiplayer.player.left", "%s left the game");
        TRANSLATIONS.put("death.attack.generic", "%s died");
        TRANSLATIONS.put("commands.message.display.incoming", "%s whispers to you: %s");
    }

    private Texts() {
    }

    /** The component as legacy text (colour codes kept, translations filled in). */
    public static String legacy(Component component) {
        if (component == null)
            return "";
        return LegacyComponentSerializer.legacySection().serialize(resolve(component));
    }

    /** Replaces translatable parts by text in the game's wording. */
    static Component resolve(Component c) {
        Component base;
        if (c instanceof TranslatableComponent) {
            TranslatableComponent t = (TranslatableComponent) c;
            // Only the seven keys above get the game's wording; any other key prints its fallback
            // or, lacking one, the key itself, whereas the game itself knows many more keys.
            String pattern = TRANSLATIONS.getOrDefault(t.key(), t.fallback() != null ? t.fallback() : t.key());
            List<? extends net.kyori.adventure.text.ComponentLike> args = t.arguments();
            Component built = Component.empty().style(t.style());
            int argIndex = 0;
            int i = 0;
            StringBuilder lit = new StringBuilder();
            while (i < pattern.length()) {
                char ch = pattern.charAt(i);
                if (ch == '%' && i + 1 < pattern.length()) {
                    char n = pattern.charAt(i + 1);
                    int idx = -1;
                    int skip = 2;
                    if (n == 's' || n == 'd')
                        idx = argIndex++;
                    else if (Character.isDigit(n) && i + 3 < pattern.length() + 1 && pattern.indexOf('$', i) > 0) {
                        int dollar = pattern.indexOf('$', i);
                        try {
                            idx = Integer.parseInt(pattern.substring(i + 1, dollar)) - 1;
                            skip = dollar - i + 2;
                        } catch (NumberFormatException e) {
                            idx = -1;
                        }
                    } else if (n == '%') {
                        lit.append('%');
                        i += 2;
                        continue;
                    }
                    if (idx >= 0) {
                        if (lit.length() > 0) {
                            built = built.append(Component.text(lit.toString()));
                            lit.setLength(0);
                        }
                        if (idx < args.size())
                            built = built.append(resolve(args.get(idx).asComponent()));
                        i += skip;
                        continue;
                    }
                }
                lit.append(ch);
                i++;
            }
            if (lit.length() > 0)
                built = built.append(Component.text(lit.toString()));
            base = built;
        } else if (c instanceof TextComponent)
            base = Component.text(((TextComponent) c).content()).style(c.style());
        else
            base = Component.empty().style(c.style());
        for (Component child : c.children())
            base = base.append(resolve(child));
        return base;
    }
}
