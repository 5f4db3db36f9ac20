package com.Quarilor.CMI.Modules.Search;

/**
 * Items found for one player in one place; the amount is their total count. The sub identifier
 * tells which of several such places (a vault number), empty otherwise.
 */
public class CMIDataResultItem extends CMIDataResultPlayerBase {

    private int amount = 0;
    private final String subIdentifier;

    public CMIDataResultItem(String subIdentifier) {
        super("");
        this.subIdentifier = subIdentifier == null ? "" : subIdentifier;
    }

    public void add(int amount) {
        this.amount += amount;
    }

    public int getAmount() {
        return amount;
    }

    public String getSubIdentifier() {
        return subIdentifier;
    }

    @Override
    public String getValueOutput() {
        return String.valueOf(amount);
    }
}
