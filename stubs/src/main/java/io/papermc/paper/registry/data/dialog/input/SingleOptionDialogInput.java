// Stand-in for Paper's API (io.papermc.paper.registry.data.dialog.input): a dialog input where one option is picked.
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

/**
 * Unlike Paper's single-option input, this stub has no labelVisible setting.
 */
public interface SingleOptionDialogInput extends DialogInput {
    List<OptionEntry> entries();

    int width();

    class Builder {
        private final String key;
        private final Component label;
        private final List<OptionEntry> entries;
        private int width = 200;

        Builder(String key, Component label, List<OptionEntry> entries) {
            this.key = key;
            this.label = label;
            this.entries = List.copyOf(entries);
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public SingleOptionDialogInput build() {
            int w = width;
            return new SingleOptionDialogInput() {
                @Override
                public String key() {
                    return key;
                }

                @Override
                public Component label() {
                    return label;
                }

                @Override
                public List<OptionEntry> entries() {
                    return entries;
                }

                @Override
                public int width() {
                    return w;
                }
            };
        }
    }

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
