package com.Quarilor.CMI.Modules.Economy;

/**
 * How a payment tax is worked out.
 */
public enum CMIEconomyTaxType {
    /** No tax. */
    None,
    /** The tax amount is a percentage of the payment. */
    Percent,
    /** The tax amount is a fixed sum per payment. */
    Fixed;

    public static CMIEconomyTaxType getByName(String name) {
	for (CMIEconomyTaxType one : values()) {
	    if (one.name().equalsIgnoreCase(name))
		return one;
	}
	return None;
    }
}
