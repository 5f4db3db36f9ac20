// Replacement of the maker's library: one line of a chat list editor.
package net.Quarilor.CMILib.Chat;

import java.util.List;

/**
 * A line: its text and hover. Callers override {@link #onDelete} (shows a remove button) and
 * {@link #onClick} (makes the text clickable).
 */
public class ChatEditorObject {

    private final String text;
    private String hover = null;

    public ChatEditorObject(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getHover() {
        return hover;
    }

    public ChatEditorObject setHover(String hover) {
        this.hover = hover;
        return this;
    }

    /** Hover of several lines. */
    public ChatEditorObject setHover(List<String> hover) {
        this.hover = hover == null ? null : String.join("\n", hover);
        return this;
    }

    /** Runs when the remove button is clicked. */
    public void onDelete() {
    }

    /** Runs when the text is clicked. */
    public void onClick() {
    }

    /** Whether a subclass overrides the named method without parameters. */
    boolean overrides(String method) {
        try {
            return getClass().getMethod(method).getDeclaringClass() != ChatEditorObject.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
