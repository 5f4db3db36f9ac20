package com.Quarilor.CMI.AllListeners;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.meta.BookMeta;

/**
 * Closes known game glitches, as the settings ask: commands used while lying in bed
 * (General.NoCommandsInBed), and oversized books that can break a player's data
 * (General.LimitBooks: at most 100 pages of at most 1024 characters).
 */
public class GlicthListeners implements Listener {

    public static final int MAX_BOOK_PAGES = 100;
    public static final int MAX_PAGE_LENGTH = 1024;

    private final CMI plugin;

    public GlicthListeners(CMI plugin) {
	this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommandInBed(PlayerCommandPreprocessEvent event) {
	if (!Config.NoCommandsInBed)
	    return;
	if (event.getPlayer().isSleeping())
	    event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBookEdit(PlayerEditBookEvent event) {
	if (!Config.LimitBooks)
	    return;
	BookMeta meta = event.getNewBookMeta();
	if (meta == null)
	    return;
	if (meta.getPageCount() > MAX_BOOK_PAGES) {
	    event.setCancelled(true);
	    return;
	}
	for (String page : meta.getPages()) {
	    if (page != null && page.length() > MAX_PAGE_LENGTH) {
		event.setCancelled(true);
		return;
	    }
	}
    }
}
