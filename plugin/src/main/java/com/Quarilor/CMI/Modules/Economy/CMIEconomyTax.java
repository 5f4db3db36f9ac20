package com.Quarilor.CMI.Modules.Economy;

/**
 * The tax on payments between players of one world group.
 */
public class CMIEconomyTax {

    private CMIEconomyTaxType type = CMIEconomyTaxType.None;
    private double amount = 0;
    private boolean deductOnTop = false;

    public CMIEconomyTax(CMIEconomyTaxType type, double amount, boolean deductOnTop) {
	this.type = type == null ? CMIEconomyTaxType.None : type;
	this.amount = amount;
	this.deductOnTop = deductOnTop;
    }

    public CMIEconomyTaxType getType() {
	return type;
    }

    /**
     * The tax on a payment of that size: for Percent 10 on 200 it is 20, for Fixed 5 it is 5.
     */
    public double getTaxAmount(double payment) {
	switch (type) {
	case Percent:
	    return payment * amount / 100D;
	case Fixed:
	    return amount;
	default:
	    return 0;
	}
    }

    /**
     * True when the payer pays the tax on top of the payment; otherwise it is taken from what the
     * receiver gets.
     */
    public boolean isDeductOnTop() {
	return deductOnTop;
    }
}
