// Stand-in for Paper's API (io.papermc.paper.registry.data.dialog.input): a slider between two numbers.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/**
 * Unlike Paper's number range input, this stub has no label format setting in its record or its
 * builder.
 */
public record NumberRangeDialogInput(String key, Component label, int width, float start, float end, Float initial, Float step) implements DialogInput {

    public static class Builder {
        private final String key;
        private final Component label;
        private final float start;
        private final float end;
        private int width = 200;
        private Float initial = null;
        private Float step = null;

        Builder(String key, Component label, float start, float end) {
            this.key = key;
            this.label = label;
            this.start = start;
            this.end = end;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder initial(Float initial) {
            this.initial = initial;
            return this;
        }

        public Builder step(Float step) {
            this.step = step;
            return this;
        }

        public NumberRangeDialogInput build() {
            return new NumberRangeDialogInput(key, label, width, start, end, initial, step);
        }
    }
}
