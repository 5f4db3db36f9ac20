// Stand-in for Paper's API (io.papermc.paper.registry.data.dialog.action): what a dialog button does.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;

public interface DialogAction {

    /** Runs the callback on the server with the input values. */
    static CustomClickAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new CustomClickAction(callback, options);
    }

    /** A plain click event (open a link, suggest a command ...). */
    static StaticAction staticAction(ClickEvent value) {
        return new StaticAction(value);
    }

    record CustomClickAction(DialogActionCallback callback, ClickCallback.Options options) implements DialogAction {
    }

    record StaticAction(ClickEvent value) implements DialogAction {
    }
}
