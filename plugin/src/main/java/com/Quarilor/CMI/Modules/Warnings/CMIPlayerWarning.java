/*
 * Plain mutable holder for a single warning; it keeps a reference to its category, so the points,
 * lifetime and default reason come from that shared category object.
 */
package com.Quarilor.CMI.Modules.Warnings;

/**
 * One warning given to a player: its category, who gave it, when, and why (null for the
 * category's default reason).
 */
public class CMIPlayerWarning {

    private CMIWarningCategory category;
    private String givenBy;
    private long givenAt;
    private String reason;

    /**
     * Leaves every field unset (nulls and 0) for code that fills the warning through the setters.
     */
    public CMIPlayerWarning() {
    }

    /**
     * Stores the arguments as given, with no checks, so a null category or giver is accepted.
     */
    public CMIPlayerWarning(CMIWarningCategory category, String givenBy, long givenAt, String reason) {
        this.category = category;
        this.givenBy = givenBy;
        this.givenAt = givenAt;
        this.reason = reason;
    }

    public CMIWarningCategory getCategory() {
        return category;
    }

    public void setCategory(CMIWarningCategory category) {
        this.category = category;
    }

    public String getGivenBy() {
        return givenBy;
    }

    public void setGivenBy(String givenBy) {
        this.givenBy = givenBy;
    }

    public long getGivenAt() {
        return givenAt;
    }

    public void setGivenAt(long givenAt) {
        this.givenAt = givenAt;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
