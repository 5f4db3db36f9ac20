// Stand-in for Paper's API (io.papermc.paper.dialog): a dialog screen (title, body, inputs, buttons) shown to a player.
package io.papermc.paper.dialog;

import java.util.function.Consumer;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;

public interface Dialog {

    DialogBase base();

    DialogType type();

    /** A dialog made by the builder the given code fills ({@code factory.empty().base(...).type(...)}). */
    static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        DialogRegistryEntry.Builder builder = new DialogRegistryEntry.Builder();
        value.accept(() -> builder);
        DialogBase base = builder.base();
        DialogType type = builder.type();
        if (base == null || type == null)
            throw new IllegalStateException("a dialog needs a base and a type");
        return new Dialog() {
            @Override
            public DialogBase base() {
                return base;
            }

            @Override
            public DialogType type() {
                return type;
            }
        };
    }
}
