package com.Quarilor.CMI.Containers;

import com.Quarilor.CMI.Locale.CMILC;

import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.BanEntry;

/**
 * A ban: its reason, who gave it, when (milliseconds) and when it ends (milliseconds, null for
 * never). A user always has one; it is empty (no creation time) while the user is not banned.
 */
public class CMIBanEntry {

    private String target;
    private String reason;
    private String source;
    private Long created;
    private Long expiration;

    public CMIBanEntry() {
    }

    public CMIBanEntry(String target, String reason, String source, Long created, Long expiration) {
	this.target = target;
	this.reason = reason;
	this.source = source;
	this.created = created;
	this.expiration = expiration;
    }

    /**
     * The banned player's name or the banned address.
     */
    public String getTarget() {
	return target;
    }

    public void setTarget(String target) {
	this.target = target;
    }

    public String getReason() {
	return reason;
    }

    public void setReason(String reason) {
	this.reason = reason;
    }

    public String getSource() {
	return source;
    }

    public void setSource(String source) {
	this.source = source;
    }

    public Long getCreated() {
	return created;
    }

    public void setCreated(Long created) {
	this.created = created;
    }

    public Long getExpiration() {
	return expiration;
    }

    public void setExpiration(Long expiration) {
	this.expiration = expiration;
    }

    /**
     * Given and not over.
     */
    public boolean isActive() {
	return created != null && (expiration == null || expiration > System.currentTimeMillis());
    }

    /**
     * A ban without end.
     */
    public boolean isPermanent() {
	return expiration == null;
    }

    /**
     * The user who gave the ban; null when it came from the console or from someone unknown.
     */
    public CMIUser getSourceUser() {
	return source == null ? null : CMIUser.getUser(source);
    }

    /**
     * Milliseconds until the ban ends; 0 for a ban without end or one that is over.
     */
    public Long getLeftTime() {
	if (expiration == null)
	    return 0L;
	return Math.max(0L, expiration - System.currentTimeMillis());
    }

    /**
     * The text a banned player is refused with: the ban notice, the reason and, for a temporary
     * ban, the time left.
     */
    public String getBanMessage() {
	StringBuilder sb = new StringBuilder();
	sb.append(CMILC.getIM(expiration == null ? "ban" : "tempban", "message"));
	if (reason != null && !reason.isEmpty())
	    sb.append("\n").append(CMILC.getIM("ban", "reason", "[reason]", reason.replace("\\n", "\n")));
	if (expiration != null)
	    sb.append("\n").append(CMILC.getIM("tempban", "time", "[time]", CMITimeManager.to24hourShort(getLeftTime())));
	return sb.toString();
    }

    /**
     * As {@link #getIpBanMessage(CMIBanEntry)} for an entry of the server's address ban list.
     */
    @SuppressWarnings("rawtypes")
    public static String getIpBanMessage(BanEntry entry) {
	if (entry == null)
	    return "";
	return getIpBanMessage(new CMIBanEntry(entry.getTarget(), entry.getReason(), entry.getSource(), entry.getCreated() == null ? null : entry.getCreated().getTime(),
	    entry.getExpiration() == null ? null : entry.getExpiration().getTime()));
    }

    /**
     * The text an address-banned player is refused with; empty when there is no ban.
     */
    public static String getIpBanMessage(CMIBanEntry entry) {
	if (entry == null)
	    return "";
	StringBuilder sb = new StringBuilder();
	sb.append(CMILC.getIM("ipban", "message"));
	if (entry.getReason() != null && !entry.getReason().isEmpty())
	    sb.append("\n").append(CMILC.getIM("ban", "reason", "[reason]", entry.getReason().replace("\\n", "\n")));
	if (entry.getExpiration() != null)
	    sb.append("\n").append(CMILC.getIM("tempban", "time", "[time]", CMITimeManager.to24hourShort(entry.getLeftTime())));
	return sb.toString();
    }
}
