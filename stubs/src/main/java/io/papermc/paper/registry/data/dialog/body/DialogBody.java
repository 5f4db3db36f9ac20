// Stand-in for Paper's API (io.papermc.paper.registry.data.dialog.body): a text or item shown in a dialog.
package io.papermc.paper.registry.data.dialog.body;

import org.bukkit.inventory.ItemStack;

import net.kyori.adventure.text.Component;

public interface DialogBody {

    static PlainMessageDialogBody plainMessage(Component contents) {
        return new PlainMessageDialogBody(contents, 200);
    }

    /**
     * No range check on width here; the game accepts a plain message width only from 1 to 1024.
     */
    static PlainMessageDialogBody plainMessage(Component contents, int width) {
        return new PlainMessageDialogBody(contents, width);
    }

    static ItemDialogBody.Builder item(ItemStack item) {
        return new ItemDialogBody.Builder(item);
    }

    record PlainMessageDialogBody(Component contents, int width) implements DialogBody {
    }

    record ItemDialogBody(ItemStack item, PlainMessageDialogBody description, boolean showDecorations, boolean showTooltip, int width, int height) implements DialogBody {

        public static class Builder {
            private final ItemStack item;
            private PlainMessageDialogBody description;
            private boolean showDecorations = true;
            private boolean showTooltip = true;
            private int width = 16;
            private int height = 16;

            Builder(ItemStack item) {
                this.item = item;
            }

            public Builder description(PlainMessageDialogBody description) {
                this.description = description;
                return this;
            }

            public Builder showDecorations(boolean showDecorations) {
                this.showDecorations = showDecorations;
                return this;
            }

            public Builder showTooltip(boolean showTooltip) {
                this.showTooltip = showTooltip;
                return this;
            }

            public Builder width(int width) {
                this.width = width;
                return this;
            }

            public Builder height(int height) {
                this.height = height;
                return this;
            }

            /**
             * Width and height go in unchecked here; the game allows an item body only 1 to 256
             * for each.
             */
            public ItemDialogBody build() {
                return new ItemDialogBody(item, description, showDecorations, showTooltip, width, height);
            }
        }
    }
}
