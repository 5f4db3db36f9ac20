/*
 * Draws a TPS history graph onto one shared map view and keeps it refreshed for players holding a
 * specially tagged filled map. giveTPSMap creates the shared MapView if needed, gives a filled map
 * carrying the NBT tag, binds it to that view and then calls updateTPSMap. updateTPSMap records
 * holders in tpsPlayers and starts a repeating task once per second while any remain, cancelling
 * it when the set empties. Each run prunes players who went offline or stopped holding the tagged
 * map, rebuilds the image from the lag meter, swaps the renderer on the shared view and rebinds
 * every holder's item to it.
 */
package com.Quarilor.CMI.Modules.Images;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Items.CMIMaterial;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public class ImageManager {

    private CMI plugin;

    public ImageManager(CMI plugin) {
	this.plugin = plugin;
    }

    /**
     * Scheduler id of the refresh task; 0 means none is scheduled, which the id > 0 check relies
     * on.
     */
    private int id = 0;
    /**
     * UUIDs of players currently holding a tagged map; the task only redraws while this is
     * non-empty.
     */
    private Set<UUID> tpsPlayers = new HashSet<UUID>();
    ImageRenderer tpsRenderer = null;
    MapView tpsMapView = null;
    /**
     * NBT key marking maps handed out by giveTPSMap; the value "G", compared case-insensitively,
     * identifies them.
     */
    private final static String tpsMapIdent = "CMITPSMap";

    public void updateTPSMap(Player player) {

	// Only a filled map with the matching tag adds the player; any other item removes them, and an
	// untagged filled map leaves membership unchanged.
	if (CMIMaterial.get(plugin.getNMS().getItemInMainHand(player)) == CMIMaterial.FILLED_MAP) {
	    Object tag = CMI.getInstance().getReflectionManager().getNbt(plugin.getNMS().getItemInMainHand(player), tpsMapIdent);

	    if (tag != null && String.valueOf(tag).equalsIgnoreCase("G"))
		tpsPlayers.add(player.getUniqueId());

	} else {
	    tpsPlayers.remove(player.getUniqueId());
	}

	if (tpsPlayers.isEmpty()) {

	    Bukkit.getScheduler().cancelTask(id);
	    id = 0;
	    return;
	}

	// Keeps a second repeating task from being scheduled while one is already running.
	if (id > 0)
	    return;

	// Runs on the main thread with no initial delay, then every 20 ticks.
	id = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, new Runnable() {
	    @Override
	    public void run() {

		// First pass drops offline players and anyone whose main-hand item is not a tagged filled
		// map; the continue at the end keeps valid holders.
		Iterator<UUID> i = tpsPlayers.iterator();
		while (i.hasNext()) {

		    Player on = Bukkit.getPlayer(i.next());
		    if (on == null || !on.isOnline()) {
			i.remove();
			continue;
		    }

		    ItemStack rItem = plugin.getNMS().getItemInMainHand(on);

		    if (CMIMaterial.get(rItem) == CMIMaterial.FILLED_MAP) {
			Object tag = CMI.getInstance().getReflectionManager().getNbt(rItem, tpsMapIdent);

			if (tag == null || !String.valueOf(tag).equalsIgnoreCase("G")) {
			    i.remove();
			    continue;
			}

			continue;
		    }

		    i.remove();
		}

		// Skips the redraw when pruning left nobody to show it to.
		if (tpsPlayers.isEmpty())
		    return;

		// Rebuilds the graph from the last 601 lag-meter times on every run; createTPSImage draws
		// at most 128 columns of them.
		BufferedImage image = createTPSImage(plugin.getLagMeter().getLastTimes(601));

		tpsRenderer = new ImageRenderer(image);

		// Uses the world of the player whose call scheduled this task, and only when no shared
		// view exists yet.
		createTpsMapView(player.getWorld());

		// Clears the old renderers so only the freshly built one draws on the shared view.
		for (MapRenderer rdr : tpsMapView.getRenderers())
		    tpsMapView.removeRenderer(rdr);

		tpsMapView.addRenderer(tpsRenderer);

		// Second pass points each remaining holder's map item at the shared view.
		i = tpsPlayers.iterator();
		while (i.hasNext()) {
		    Player on = Bukkit.getPlayer(i.next());
		    if (on == null || !on.isOnline()) {
			i.remove();
			continue;
		    }
		    upateTPSMap(on);
		}
	    }
	}, 0, 20);

    }

    /**
     * Does nothing until the shared view exists or when the main-hand item is not a filled map.
     */
    private void upateTPSMap(Player player) {
	if (tpsMapView == null)
	    return;

	ItemStack item = plugin.getNMS().getItemInMainHand(player);
	if (CMIMaterial.get(item) != CMIMaterial.FILLED_MAP)
	    return;
	MapMeta mapMeta = (MapMeta) item.getItemMeta();
	mapMeta.setMapView(tpsMapView);
	item.setItemMeta(mapMeta);
    }

    /**
     * Creates the shared view only once, at the farthest scale, with its default renderers
     * removed.
     */
    private void createTpsMapView(World world) {
	if (tpsMapView == null) {
	    tpsMapView = Bukkit.createMap(world);
	    tpsMapView.setScale(MapView.Scale.FARTHEST);

	    for (MapRenderer rdr : tpsMapView.getRenderers())
		tpsMapView.removeRenderer(rdr);

	    // If no renderer exists yet, attaches one whose render draws nothing; the repeating task
	    // later swaps in a drawing ImageRenderer.
	    if (tpsRenderer == null) {
		tpsRenderer = new ImageRenderer(createTPSImage(plugin.getLagMeter().getLastTimes(601))) {
		    @Override
		    public void render(MapView map, MapCanvas canvas, Player player) {
		    };
		};
	    }
	    tpsMapView.addRenderer(tpsRenderer);
	}
    }

    public void giveTPSMap(Player player) {

	// The view must exist before the new item's meta can be bound to it.
	if (tpsMapView == null)
	    createTpsMapView(player.getWorld());

	ItemStack m = CMIMaterial.FILLED_MAP.newItemStack();
	// setNbt returns the tagged stack, so that returned stack is the one configured and given.
	ItemStack mm = plugin.getReflectionManager().setNbt(m, tpsMapIdent, "G");

	MapMeta mapMeta = (MapMeta) mm.getItemMeta();
	mapMeta.setMapView(tpsMapView);
	mm.setItemMeta(mapMeta);
	player.getInventory().addItem(mm);

	// Registers the receiver as a holder if the map ended up in their main hand, starting the
	// refresh loop.
	updateTPSMap(player);
    }

    /**
     * Builds a 128x128 ARGB bar graph where column i shows the interval between times i and i+1.
     */
    private static BufferedImage createTPSImage(final List<Long> times) {
	BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
	int height = 100;
	int max = 90;

	CMIChatColor ct = CMIChatColor.getColor("lemongrass");
	int cs = new Color(ct.getRed(), ct.getGreen(), ct.getBlue()).getRGB();

	for (int i = 0; i < times.size() - 1 && i < 128; ++i) {

	    // Example: entries 1000 apart give 20000 / 1000 = 20, and 2000 apart give 10.
	    double tps = (20000.0 / (times.get(i) - times.get(i + 1)));

	    CMIChatColor c = CMI.getInstance().getUtilManager().getTpsColor(tps);
	    int p = new Color(c.getRed(), c.getGreen(), c.getBlue()).getRGB();

	    // Clamps to 0..20 and scales to at most max = 90 pixels: tps 10 gives a = 45, coloring
	    // rows 100..56 in the TPS color and rows 55..1 in the background, leaving row 0 and rows
	    // 101..127 transparent.
	    double sc = tps > 20 ? 20 : tps;
	    if (sc < 0)
		sc = 0;
	    double a = sc * ((double) max / 20);

	    for (int r = 0; r < a; r++)
		image.setRGB(i, height - r, p);
	    for (int r = (int) a; r < height; r++)
		image.setRGB(i, height - r, cs);
	}
	// Fills the columns the loop above never reached with background; with 601 times this loop
	// does not run.
	for (int ii = times.size() - 1; ii < 128; ii++) {
	    for (int r = 0; r < height; r++)
		image.setRGB(ii, height - r, cs);
	}
	return image;
    }

}
