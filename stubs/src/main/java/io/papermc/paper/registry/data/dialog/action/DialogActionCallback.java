// Stand-in for Paper's API (io.papermc.paper.registry.data.dialog.action): server code run when a dialog button is pressed.
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;
import net.kyori.adventure.audience.Audience;

@FunctionalInterface
public interface DialogActionCallback {

    void accept(DialogResponseView response, Audience audience);
}
