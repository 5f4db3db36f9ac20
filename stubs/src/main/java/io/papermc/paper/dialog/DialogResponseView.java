// Stand-in for Paper's API (io.papermc.paper.dialog): the values a player's dialog inputs held when a button was pressed.
package io.papermc.paper.dialog;

import java.util.Map;

public interface DialogResponseView {

    /** The value of a text or single-option input; null when there is none of that key. */
    String getText(String key);

    Boolean getBoolean(String key);

    Float getFloat(String key);

    /** Every input value by key. */
    Map<String, Object> payload();
}
