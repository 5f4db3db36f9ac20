package com.Quarilor.CMI.Modules.Dialogs;

/**
 * What a dialog button does, with the key that names it in a dialog file: run commands (as the
 * player, "fromConsole!" lines by the console), open a link, open another dialog by name, or put
 * a text in the player's chat box. CUSTOM buttons run code set on them and have no key.
 */
public enum CMIDialogButtonType {
    COMMANDS("Commands"), URL("Url"), OPENDIALOG("OpenDialog"), SUGGESTION("Suggestion"), CUSTOM(null);

    private final String configEntry;

    CMIDialogButtonType(String configEntry) {
	this.configEntry = configEntry;
    }

    public String getConfigEntry() {
	return configEntry;
    }
}
