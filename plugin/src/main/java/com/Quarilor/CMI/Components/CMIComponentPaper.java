/*
 * Joins the pieces added through add into one adventure component. Each piece goes in either as
 * literal text or, with MiniMessage reading on, scanned for tags, with the text between them
 * appended in the style then in effect. read keeps two parallel stacks, the open tag names and the
 * style each one produced, so closing a tag can remove it from the middle and rebuild the styles
 * of the tags still open above it. Each piece is scanned with fresh stacks, so a tag left open in
 * one piece does not style the next.
 */
package com.Quarilor.CMI.Components;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.regex.Matcher;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

/**
 * Text built from pieces into one Paper (adventure) component. With MiniMessage reading on, the
 * colour, hex colour, decoration and reset tags style the text that follows them until their
 * closing tag; other tags stay as text.
 */
public class CMIComponentPaper extends CMIComponentBase {

    /**
     * Fixed at construction and checked for each piece; with it off, tags are appended as literal
     * characters.
     */
    private final boolean miniMessage;

    public CMIComponentPaper(boolean miniMessage) {
        this.miniMessage = miniMessage;
    }

    @Override
    public CMIComponentPaper add(CMIComponentRoot root) {
        super.add(root);
        return this;
    }

    /**
     * All pieces, in order, as one component.
     */
    public Component getCombined() {
        TextComponent.Builder builder = Component.text();
        for (CMIComponentRoot root : roots) {
            if (miniMessage)
                read(root.getText(), builder);
            else
                builder.append(Component.text(root.getText()));
        }
        return builder.build();
    }

    private static void read(String text, TextComponent.Builder builder) {
        // styles always holds one more entry than open: the empty style at the bottom is the base
        // for text outside any tag, and every push or pop below changes both stacks together.
        Deque<Style> styles = new ArrayDeque<>();
        Deque<String> open = new ArrayDeque<>();
        styles.push(Style.empty());
        Matcher m = TAG.matcher(text);
        int last = 0;
        while (m.find()) {
            String name = m.group(2).toLowerCase(Locale.ROOT);
            // A rejected tag does not move last, so it ends up inside the next text run as literal
            // characters.
            if (!isKnownTag(name))
                continue;
            if (m.start() > last)
                builder.append(Component.text(text.substring(last, m.start()), styles.peek()));
            last = m.end();
            // reset drops every open tag at once and returns to the bare base style; no closing
            // tag is needed.
            if (name.equals("reset")) {
                styles.clear();
                open.clear();
                styles.push(Style.empty());
            } else if (!m.group(1).isEmpty()) {
                // With only the base style left there is nothing to close, and the stray closing
                // tag is swallowed because last has already moved past it.
                if (styles.size() > 1) {
                    Deque<String> above = new ArrayDeque<>();
                    // Tags opened after the one being closed are set aside and re-applied on the
                    // new top, so inner tags survive their outer one closing. For
                    // <red>a<b>b</red>c, bold is set aside, bold and red are popped, then bold is
                    // pushed onto the empty style, so c is bold but not red.
                    if (open.stream().anyMatch(t -> sameTag(t, name)))
                        while (!sameTag(open.peek(), name)) {
                            above.push(open.pop());
                            styles.pop();
                        }
                    open.pop();
                    styles.pop();
                    // above is a stack, so the set-aside tags return in their original opening
                    // order.
                    while (!above.isEmpty()) {
                        String n = above.pop();
                        open.push(n);
                        styles.push(apply(styles.peek(), n));
                    }
                }
            } else {
                // Each opening tag builds on the current top, so nested tags combine: <red><b>
                // gives red bold text.
                open.push(name);
                styles.push(apply(styles.peek(), name));
            }
        }
        // Text after the last known tag takes whatever style is still open; the whole string when
        // no known tag matched.
        if (last < text.length())
            builder.append(Component.text(text.substring(last), styles.peek()));
    }

    private static boolean sameTag(String a, String b) {
        // Names for the same decoration count as one tag, so <b> can be closed by </bold>. The
        // null check stops two different non-decoration names from matching through null == null.
        return a.equals(b) || (decoration(a) != null && decoration(a) == decoration(b));
    }

    private static Style apply(Style current, String name) {
        TextDecoration decoration = decoration(name);
        if (decoration != null)
            return current.decoration(decoration, true);
        // Anything that is not a decoration is read as a colour: a leading # goes through hex
        // parsing, anything else through the named colour table.
        return current.color(name.startsWith("#") ? TextColor.fromHexString(name) : NamedTextColor.NAMES.value(name));
    }

    /**
     * Maps each short and long decoration alias to its decoration. Any other name gives null,
     * which apply and sameTag take to mean a colour.
     */
    static TextDecoration decoration(String name) {
        switch (name) {
        case "b":
        case "bold":
            return TextDecoration.BOLD;
        case "i":
        case "em":
        case "italic":
            return TextDecoration.ITALIC;
        case "u":
        case "underlined":
            return TextDecoration.UNDERLINED;
        case "st":
        case "strikethrough":
            return TextDecoration.STRIKETHROUGH;
        case "obf":
        case "obfuscated":
            return TextDecoration.OBFUSCATED;
        default:
            return null;
        }
    }
}
