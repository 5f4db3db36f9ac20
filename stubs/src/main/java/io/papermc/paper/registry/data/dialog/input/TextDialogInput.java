// Stand-in for Paper's API (io.papermc.paper.registry.data.dialog.input): a text field.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/**
 * Unlike Paper's text input, this stub has no labelVisible or multiline setting.
 */
public record TextDialogInput(String key, Component label, int width, String initial, int maxLength) implements DialogInput {

    public static class Builder {
        private final String key;
        private final Component label;
        private int width = 200;
        private String initial = "";
        private int maxLength = 32;

        Builder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder initial(String initial) {
            this.initial = initial;
            return this;
        }

        public Builder maxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public TextDialogInput build() {
            return new TextDialogInput(key, label, width, initial, maxLength);
        }
    }
}
