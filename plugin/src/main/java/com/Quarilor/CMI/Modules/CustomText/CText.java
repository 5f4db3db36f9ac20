package com.Quarilor.CMI.Modules.CustomText;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CommandAlias;
import com.Quarilor.CMI.Modules.Alias.AliasManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/**
 * One custom text: its pages of lines (page numbers from 1) and how it is offered: hidden from
 * the list, shown only with cmi.command.ctext.[name], with page buttons, with its own command.
 */
public class CText {

    private final String name;
    private final TreeMap<Integer, List<String>> pages = new TreeMap<Integer, List<String>>();
    private boolean hidden = false;
    private boolean requirePermission = false;
    private boolean autoPage = true;
    private boolean autoAlias = false;

    public CText(String name) {
	this.name = name;
    }

    public String getName() {
	return name;
    }

    /**
     * The pages by number.
     */
    public TreeMap<Integer, List<String>> getPages() {
	return pages;
    }

    public int getTotalPages() {
	return pages.isEmpty() ? 0 : pages.lastKey();
    }

    /**
     * The lines of the page, made empty when the page has none yet.
     */
    public List<String> getPage(int page) {
	return pages.computeIfAbsent(page, k -> new ArrayList<String>());
    }

    public void addPage(int page, List<String> lines) {
	pages.put(page, lines == null ? new ArrayList<String>() : lines);
    }

    /**
     * Removes the page; the pages after it move one place up.
     */
    public void removePage(int page) {
	if (!pages.containsKey(page))
	    return;
	TreeMap<Integer, List<String>> rest = new TreeMap<Integer, List<String>>(pages.tailMap(page, false));
	pages.tailMap(page, true).clear();
	for (java.util.Map.Entry<Integer, List<String>> one : rest.entrySet())
	    pages.put(one.getKey() - 1, one.getValue());
    }

    /**
     * Adds a line at the end of the page.
     */
    public void addLine(int page, String line) {
	getPage(page).add(line);
    }

    public void removeLine(int page, int line) {
	List<String> lines = getPage(page);
	if (line >= 0 && line < lines.size())
	    lines.remove(line);
    }

    public void replaceLine(int page, int line, String text) {
	List<String> lines = getPage(page);
	if (line >= 0 && line < lines.size())
	    lines.set(line, text);
	else
	    lines.add(text);
    }

    /**
     * A written book of the text for the player: one book page a text page, its markup taken away,
     * placeholders filled for the player and colour codes applied; titled by getbook's title line.
     */
    public org.bukkit.inventory.ItemStack convertToBook(org.bukkit.entity.Player player) {
	CMI plugin = CMI.getInstance();
	org.bukkit.inventory.ItemStack book = new org.bukkit.inventory.ItemStack(org.bukkit.Material.WRITTEN_BOOK);
	org.bukkit.inventory.meta.BookMeta meta = (org.bukkit.inventory.meta.BookMeta) book.getItemMeta();
	com.Quarilor.CMI.Containers.Snd snd = new com.Quarilor.CMI.Containers.Snd().setSender(player).setTarget(player);
	List<String> bookPages = new ArrayList<String>();
	for (List<String> lines : pages.values()) {
	    StringBuilder page = new StringBuilder();
	    for (String line : lines) {
		if (page.length() > 0)
		    page.append('\n');
		String text = plugin.getPlaceholderAPIManager().updatePlaceHolders(player, plugin.getLM().updateSnd(snd, CTextManager.clean(line)));
		page.append(net.Quarilor.CMILib.Colors.CMIChatColor.translate(text));
	    }
	    bookPages.add(page.toString());
	}
	meta.setPages(bookPages);
	meta.setTitle(net.Quarilor.CMILib.Colors.CMIChatColor.translate(com.Quarilor.CMI.Locale.CMILC.getIM("getbook", "title", "[title]", name)));
	meta.setAuthor(plugin.getName());
	book.setItemMeta(meta);
	return book;
    }

    public boolean isHidden() {
	return hidden;
    }

    public void setHidden(boolean hidden) {
	this.hidden = hidden;
    }

    public boolean isRequirePermission() {
	return requirePermission;
    }

    public void setRequirePermission(boolean requirePermission) {
	this.requirePermission = requirePermission;
    }

    /**
     * Whether a text of several pages is shown with buttons to the other pages.
     */
    public boolean isAutoPage() {
	return autoPage;
    }

    public void setAutoPage(boolean autoPage) {
	this.autoPage = autoPage;
    }

    /**
     * Whether /[name] shows the text (a custom alias of cmi ctext [name]).
     */
    public boolean isAutoAlias() {
	return autoAlias;
    }

    /**
     * @param updateAlias whether the custom alias /[name] is added (or turned off) right away
     */
    public void setAutoAlias(boolean autoAlias, boolean updateAlias) {
	this.autoAlias = autoAlias;
	if (!updateAlias)
	    return;
	AliasManager aliases = CMI.getInstance().getAliasManager();
	CommandAlias alias = aliases.getCustom().get(name.toLowerCase());
	if (autoAlias) {
	    if (alias == null)
		alias = new CommandAlias(name.toLowerCase(), Arrays.asList("cmi ctext " + name), true);
	    else
		alias.setState(true);
	    aliases.addCustom(alias);
	} else if (alias != null) {
	    alias.setState(false);
	    aliases.addCustom(alias);
	}
    }
}
