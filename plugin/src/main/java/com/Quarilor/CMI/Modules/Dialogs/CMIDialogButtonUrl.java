/*
 * A button whose action is a URL action built from the given link.
 */
package com.Quarilor.CMI.Modules.Dialogs;

public class CMIDialogButtonUrl extends CMIDialogButton {

    public CMIDialogButtonUrl(String label, String url) {
	super(label);
	setAction(new CMIDialogAction(url, CMIDialogButtonType.URL));
    }

}
