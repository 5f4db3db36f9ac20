// Stand-in for Paper's API (io.papermc.paper.registry.data.dialog.type): how a dialog lays out its buttons.
package io.papermc.paper.registry.data.dialog.type;

import java.util.List;

import io.papermc.paper.registry.data.dialog.ActionButton;

/**
 * Unlike Paper, this stub offers only the multi-action dialog type, and its builder has no
 * exit-action setting.
 */
public interface DialogType {

    /** The buttons, in order. */
    List<ActionButton> buttons();

    static MultiActionType.Builder multiAction(List<ActionButton> actions) {
        return new MultiActionType.Builder(actions);
    }

    record MultiActionType(List<ActionButton> buttons, int columns) implements DialogType {

        public static class Builder {
            private final List<ActionButton> actions;
            private int columns = 2;

            Builder(List<ActionButton> actions) {
                this.actions = List.copyOf(actions);
            }

            public Builder columns(int columns) {
                this.columns = columns;
                return this;
            }

            public MultiActionType build() {
                return new MultiActionType(actions, columns);
            }
        }
    }
}
