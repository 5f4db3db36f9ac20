// Stand-in for Paper's API (io.papermc.paper.registry.data.dialog): what a dialog is made of.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.type.DialogType;

public interface DialogRegistryEntry {

    DialogBase base();

    DialogType type();

    /** Collects the base and the type of a new dialog. */
    class Builder {
        private DialogBase base;
        private DialogType type;

        public Builder base(DialogBase base) {
            this.base = base;
            return this;
        }

        public Builder type(DialogType type) {
            this.type = type;
            return this;
        }

        public DialogBase base() {
            return base;
        }

        public DialogType type() {
            return type;
        }
    }
}
