// Replacement of the maker's library: splits a list into pages and prints page navigation.
package net.Quarilor.CMILib.Container;

import org.bukkit.command.CommandSender;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

/**
 * One page of a list. Walk the whole list and ask for each entry: isContinue() (or !isEntryOk()) skips the entries
 * off this page, isBreak() says the page is done. Each isContinue()/isEntryOk() call moves on to the next entry.
 */
public class PageInfo {

    private final int perPage;
    private int totalEntries;
    private int totalPages;
    private int currentPage;
    private int start;
    private int end;
    private int currentEntry = -1;
    private String pageChangeCommand = null;
    private String pageChangeCommandPref = "";

    /** page counts from 1; a page past the last one gives the last one. */
    public PageInfo(int perPage, int totalEntries, int page) {
	this.perPage = Math.max(1, perPage);
	this.currentPage = page;
	setTotalEntries(totalEntries);
    }

    /** Changes the number of entries (the page stays, within the pages there are). */
    public void setTotalEntries(int totalEntries) {
	this.totalEntries = Math.max(0, totalEntries);
	this.totalPages = Math.max(1, (this.totalEntries + this.perPage - 1) / this.perPage);
	this.currentPage = Math.min(Math.max(1, currentPage), totalPages);
	this.start = (currentPage - 1) * this.perPage;
	this.end = Math.min(start + this.perPage, this.totalEntries) - 1;
    }

    /** The command the page arrows of a list printed with this page run, followed by the prefix and the page number. */
    public void setPageChangeCommand(String pageChangeCommand) {
	this.pageChangeCommand = pageChangeCommand;
    }

    public String getPageChangeCommand() {
	return pageChangeCommand;
    }

    /** What comes between the page change command and the page number, e.g. "-p:". */
    public void setPageChangeCommandPref(String pageChangeCommandPref) {
	this.pageChangeCommandPref = pageChangeCommandPref == null ? "" : pageChangeCommandPref;
    }

    public String getPageChangeCommandPref() {
	return pageChangeCommandPref;
    }

    /** Moves to the next entry; true when it is not on this page. */
    public boolean isContinue() {
	currentEntry++;
	return currentEntry < start || currentEntry > end;
    }

    /** Moves to the next entry; true when it is on this page. */
    public boolean isEntryOk() {
	currentEntry++;
	return currentEntry >= start && currentEntry <= end;
    }

    /** True once the entries of this page are done. */
    public boolean isBreak() {
	return currentEntry > end;
    }

    /** The position of the current entry in the whole list, counting from 1. */
    public int getPositionForOutput() {
	return currentEntry + 1;
    }

    /** Index (from 0) of the first entry on this page. */
    public int getStart() {
	return start;
    }

    /** Index (from 0) of the last entry on this page. */
    public int getEnd() {
	return end;
    }

    public int getCurrentPage() {
	return currentPage;
    }

    public int getTotalPages() {
	return totalPages;
    }

    /**
     * Told when the page arrows of a window ask for another page: a caller overrides it to show that
     * page, and gives true when it did. By default no page is shown.
     */
    public Boolean pageChange(int page) {
	return false;
    }

    /** Prints "<<< Prev  Page x of y  Next >>>", each arrow running command with the page number. */
    public void autoPagination(CommandSender sender, String command) {
	autoPagination(sender, command, "");
    }

    /**
     * Prints the page navigation when there is more than one page; the arrows run "command prefix+page", e.g. prefix
     * "-p:" gives "command -p:3".
     */
    public void autoPagination(CommandSender sender, String command, String prefix) {
	if (sender == null || totalPages <= 1)
	    return;
	String cmd = command == null ? "" : command.trim();
	String pre = prefix == null ? "" : prefix;
	RawMessage rm = new RawMessage();
	if (currentPage > 1)
	    rm.addText(LC.info_PrevPage.getLocale()).addHover(LC.info_PrevPageHover.getLocale()).addCommand(cmd + " " + pre + (currentPage - 1));
	else
	    rm.addText("\u00A78" + stripped(LC.info_PrevPage.getLocale()));
	rm.addText(" " + LC.info_PageCount.getLocale("[current]", currentPage, "[total]", totalPages) + " ");
	if (currentPage < totalPages)
	    rm.addText(LC.info_NextPage.getLocale()).addHover(LC.info_NextPageHover.getLocale()).addCommand(cmd + " " + pre + (currentPage + 1));
	else
	    rm.addText("\u00A78" + stripped(LC.info_NextPage.getLocale()));
	rm.show(sender);
    }

    private static String stripped(String text) {
	return CMIChatColor.stripColor(text);
    }
}
