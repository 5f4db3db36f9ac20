// Stand-in for Paper's API (io.papermc.paper.registry.data.dialog.input): a dialog input where one option is picked.
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

public interface SingleOptionDialogInput {
    String key();

    Component label();

    List<OptionEntry> entries();

    /** One option: its id, what is shown, and whether it starts selected. */
    interface OptionEntry {
        String id();

        Component display();

        boolean initial();

        static OptionEntry create(String id, Component display, boolean initial) {
            Objects.requireNonNull(id, "id");
            return new OptionEntry() {
                @Override
                public String id() {
                    return id;
                }

                @Override
                public Component display() {
                    return display;
                }

                @Override
                public boolean initial() {
                    return initial;
                }

                @Override
                public String toString() {
                    return "OptionEntry{id=" + id + ", initial=" + initial + "}";
                }
            };
        }
    }
}
