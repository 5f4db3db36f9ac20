package com.Quarilor.CMI.Components;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.format.NamedTextColor;

/**
 * Text built from pieces. This plain kind is shown through legacy colour codes; the Paper kind
 * (CMIComponentPaper) reads MiniMessage tags into a component.
 */
public class CMIComponentBase {

    /** A MiniMessage tag: &lt;name&gt;, &lt;/name&gt; or &lt;#rrggbb&gt;. */
    static final Pattern TAG = Pattern.compile("<(/?)(#[0-9a-fA-F]{6}|[a-zA-Z_]+)>");

    protected final List<CMIComponentRoot> roots = new ArrayList<>();

    public CMIComponentBase add(CMIComponentRoot root) {
        roots.add(root);
        return this;
    }

    /**
     * A plain component of one piece of text.
     */
    /** Puts the piece at the index (after the last piece when the index is past the end). */
    public CMIComponentBase add(int index, CMIComponentRoot root) {
        roots.add(Math.max(0, Math.min(index, roots.size())), root);
        return this;
    }

    /** The pieces' text, in order. */
    public List<String> getTexts() {
        List<String> list = new ArrayList<>();
        for (CMIComponentRoot one : roots)
            list.add(one.getText());
        return list;
    }

    /** True when the server offers the component (adventure) API. */
    public static boolean isValidVersion() {
        try {
            Class.forName("net.kyori.adventure.text.Component");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** A new empty component: a Paper one (MiniMessage tags read) where the API is there. */
    public static CMIComponentBase builder() {
        return isValidVersion() ? new CMIComponentPaper(true) : new CMIComponentBase();
    }

    public static CMIComponentBase quickAdd(String text) {
        return new CMIComponentBase().add(new CMIComponentRoot(text));
    }

    /**
     * Whether the text holds at least one MiniMessage tag: a colour name, a hex colour, a
     * decoration or reset, opening or closing.
     */
    public static boolean containsMiniMessage(String text) {
        if (text == null)
            return false;
        Matcher m = TAG.matcher(text);
        while (m.find()) {
            if (isKnownTag(m.group(2)))
                return true;
        }
        return false;
    }

    static boolean isKnownTag(String name) {
        if (name.startsWith("#"))
            return true;
        String n = name.toLowerCase(Locale.ROOT);
        return NamedTextColor.NAMES.value(n) != null || CMIComponentPaper.decoration(n) != null || n.equals("reset");
    }
}
