// Stand-in for Paper's API (io.papermc.paper.registry.data.dialog): title, body parts and inputs of a dialog.
package io.papermc.paper.registry.data.dialog;

import java.util.ArrayList;
import java.util.List;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import net.kyori.adventure.text.Component;

/**
 * Unlike Paper's DialogBase, this stub has no external title, pause flag or after-action setting;
 * it keeps only the title, body, inputs and the escape-closing flag.
 */
public record DialogBase(Component title, List<DialogBody> body, List<DialogInput> inputs, boolean canCloseWithEscape) {

    public static Builder builder(Component title) {
        return new Builder(title);
    }

    public static class Builder {
        private final Component title;
        private final List<DialogBody> body = new ArrayList<>();
        private final List<DialogInput> inputs = new ArrayList<>();
        private boolean canCloseWithEscape = true;

        Builder(Component title) {
            this.title = title;
        }

        public Builder body(List<? extends DialogBody> body) {
            this.body.clear();
            this.body.addAll(body);
            return this;
        }

        public Builder inputs(List<? extends DialogInput> inputs) {
            this.inputs.clear();
            this.inputs.addAll(inputs);
            return this;
        }

        public Builder canCloseWithEscape(boolean canCloseWithEscape) {
            this.canCloseWithEscape = canCloseWithEscape;
            return this;
        }

        public DialogBase build() {
            return new DialogBase(title, List.copyOf(body), List.copyOf(inputs), canCloseWithEscape);
        }
    }
}
