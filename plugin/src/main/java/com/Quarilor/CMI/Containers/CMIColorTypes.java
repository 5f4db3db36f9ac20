package com.Quarilor.CMI.Containers;

/**
 * Where a text with colour codes goes; each place has its own colour permissions,
 * cmi.colors.[place].[code].
 */
public enum CMIColorTypes {
    publicmessage, privatemessage, me, nickname, itemname, itemlore, signs;

    /**
     * The permission that allows the given code (a letter or digit, or "hex" for hex colours) here.
     */
    public String getPermission(String code) {
	return "cmi.colors." + name() + "." + code;
    }
}
