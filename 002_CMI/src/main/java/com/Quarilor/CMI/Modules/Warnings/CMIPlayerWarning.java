package com.Quarilor.CMI.Modules.Warnings;

/**
 * One warning given to a player: its category, who gave it, when, and why (null for the
 * category's default reason).
 */
public class CMIPlayerWarning {

    private final CMIWarningCategory category;
    private final String givenBy;
    private final long givenAt;
    private final String reason;

    public CMIPlayerWarning(CMIWarningCategory category, String givenBy, long givenAt, String reason) {
        this.category = category;
        this.givenBy = givenBy;
        this.givenAt = givenAt;
        this.reason = reason;
    }

    public CMIWarningCategory getCategory() {
        return category;
    }

    public String getGivenBy() {
        return givenBy;
    }

    public long getGivenAt() {
        return givenAt;
    }

    public String getReason() {
        return reason;
    }
}
