/*
 * Runs a world scan for matching items or entities, shows its progress, and lists the hits as
 * clickable teleport lines. perform turns the arguments into an action and a page number. The
 * search action builds a CMIWorldDataSearch subclass whose callbacks report progress and, when the
 * scan finishes, run this same command again with "results". The results, cancel, pause and resume
 * actions all work on the search returned by the static getActiveSearch. Clicking a result marks
 * it checked, shows the same page again, and teleports a player to the centre of that block,
 * facing a direction set by lookAt.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Scan.CMIWorldDataSearch;
import com.Quarilor.CMI.Modules.Search.CMIDataResultLocationBase;
import com.Quarilor.CMI.Modules.Search.CMIDataResultLocationBlock;
import com.Quarilor.CMI.Modules.Search.CMIDataResultLocationEntity;
import com.Quarilor.CMI.Modules.Search.ItemSearchCriteria;
import com.Quarilor.CMI.Modules.Search.SearchTypeItemAmount;
import com.Quarilor.CMI.Modules.Search.SearchTypeItemExact;
import com.Quarilor.CMI.Modules.Search.SearchTypeItemStack;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.Quarilor.CMILib.ActionBar.CMIActionBar;
import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.Container.CMIWorld;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIItemSerializer;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Messages.CMIMessages;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.RawMessages.RawMessageCommand;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class scan implements Cmd {

    /**
     * Subcommand keywords. info and i give the same listing as results, and stop does the same as
     * cancel. search is used when no argument names a keyword.
     */
    enum actions {
        cancel,
        stop,
        results,
        info,
        i,
        search,
        pause,
        resume;

        /**
         * Matches the constant names without regard to case and returns null for any other word.
         * For example "RESULTS" gives results and "hand" gives null.
         */
        public static actions getByName(String name) {
            for (actions one : actions.values()) {
                if (!one.name().equalsIgnoreCase(name))
                    continue;
                return one;
            }
            return null;
        }
    }

    @Override
    public void getExtra(ConfigReader c) {
        // The [checked] placeholder is filled with "&n" for entries already clicked, so visited
        // results show underlined.
        c.get("ListEntity", "{gcs}[number]{gcp}. [location] {gcs}[checked][type] {gcs}[amount]");
        c.get("ListBlock", "{gcs}[number]{gcp}. [location] {gcp}[checked][type] {gcs}[amount]");

        c.get("pause", "{gcp}Scanning paused, to continue use {gcs}/cmi scan resume");
        c.get("resume", "{gcp}Scanning resumed");

        c.get("noInformation", "{gcp}There is no information");
        c.get("nothing", "{gcw}Provided criteria for scan are incorrect");
        // The placeholders are filled by onCycle of the running search.
        c.get("progress", "{gcp}Found: {gcs}[totalFound] {gcp}Chunks to check: {gcs}[checked]{gcp}/{gcs}[from] {gcp}Skipped: {gcs}[skipped] {gcp}Speed: {gcs}[speed]");
        c.get("loading", "{gcn}Loading data...");
        c.get("teleport", "{gcp}Press to teleport");
    }

    @Override
    @CAnnotation(
        priority = 286,
        alias = true,
        info = "Scans for items in current world",
        args = "",
        multiTab = { "cancel", "results", "pause", "resume", "hand,stoneaxe oversize" },
        explanation = "<T>More information at https://docs.example/cmi/extra/scan/</T>" + "<URL>https://docs.example/cmi/extra/scan/</URL>",
        regVar = -66,
        consoleVar = -66,
        others = false)
    public Boolean perform(final CMI plugin, CommandSender sender, String[] args) {

        // Only the first argument that names an action sets it. After that, getByName is no longer
        // called for later arguments.
        actions action = null;

        int page = 1;
        for (String one : args) {

            // Any integer argument becomes the page, and the last one wins. All other arguments,
            // such as item names or r:, w: and c: options, are skipped here and read again in the
            // search case. For example "results 3" gives action results and page 3.
            if (action == null && (action = actions.getByName(one)) != null) {
                continue;
            }

            try {
                page = Integer.parseInt(one);
                continue;
            } catch (NumberFormatException e) {
                // Not a page number
            }

        }

        // With no keyword the command starts a search, so "/cmi scan hand" begins a scan.
        if (action == null)
            action = actions.search;

        // Zero or negative pages become page 1.
        if (page < 1)
            page = 1;

        switch (action) {
        case cancel:
        case stop:
            // The "noactive" message is read from the search command's locale section, not from
            // this class's section.
            CMIWorldDataSearch active = CMIWorldDataSearch.getActiveSearch();
            if (active == null) {
                CMILC.info(search.class, sender, "noactive");
                return false;
            }
            active.cancel();
            break;
        case info:
        case i:
        case results:

            CMIWorldDataSearch activesearch = CMIWorldDataSearch.getActiveSearch();
            if (activesearch == null) {
                CMILC.info(search.class, sender, "noactive");
                return false;
            }

            // When the scan found nothing, the command reports "noresults" and still returns
            // success.
            if (activesearch.getTotalFound() == 0) {
                CMILC.info(search.class, sender, "noresults");
                return true;
            }

            Map<?, ?> map = activesearch.getSearchResults();
            // The upper bound counts ten results per page. For example, 25 results allow pages 1
            // to 3.
            page = CMINumber.clamp(page, 1, map.size() / 10 + 1);

            // Players see 10 entries per page and the console sees 50.
            PageInfo pi = new PageInfo((sender instanceof Player) ? 10 : 50, map.size(), page);

            // Entries are walked in map order, and PageInfo's isContinue and isBreak keep the
            // output to the requested page.
            for (Map.Entry<?, ?> one : map.entrySet()) {
                if (pi.isBreak())
                    break;
                if (pi.isContinue())
                    continue;

                // Block hits and entity hits are shown the same way except for the message key.
                // Values of any other type print nothing.
                if (one.getValue() instanceof CMIDataResultLocationBlock) {

                    CMIDataResultLocationBlock value = (CMIDataResultLocationBlock) one.getValue();

                    // The location is printed as x;y;z taken from the stored vector.
                    String text = CMILC.getIM(this, "ListBlock",
                        new Object[] { "[number]", pi.getPositionForOutput(), "[type]", value.getType().getTranslatedName(), "[amount]", value.getAmount(), "[checked]",
                            value.isChecked() ? "&n" : "", "[location]",
                            value.getVector().getX() + ";" + value.getVector().getY() + ";" + value.getVector().getZ() });

                    // The click handler captures value, one, pi and activesearch. A click
                    // therefore uses the world of the search that produced this listing.
                    RawMessageCommand rmc = new RawMessageCommand() {
                        public void run(CommandSender sender) {
                            value.setChecked(true);
                            // The page is shown again before the teleport, so the newly checked
                            // entry appears underlined.
                            plugin.getCommandManager().performCMICommand(sender, scan.class, "results", String.valueOf(pi.getCurrentPage()));
                            // A console sender only gets the list again. The 0.5 added to x and z
                            // below centres the target on the block.
                            if (sender instanceof Player)
                                plugin.getTeleportHandler().teleportPlayer((Player) sender,
                                    lookAt((Player) sender, ((CMIDataResultLocationBase) one.getValue()).getLocation(activesearch.getWorld()).add(0.5D, 0D, 0.5D)), true, CMITeleportType.TpPos);
                        }
                    };

                    RawMessage rm = new RawMessage();
                    rm.addText(text).addHover(CMILC.getIM(this, "teleport")).addCommand(rmc.getCommand());
                    rm.show(sender);

                } else if (one.getValue() instanceof CMIDataResultLocationEntity) {

                    CMIDataResultLocationEntity value = (CMIDataResultLocationEntity) one.getValue();

                    String text = CMILC.getIM(this, "ListEntity",
                        new Object[] { "[number]", pi.getPositionForOutput(), "[type]", value.getType().getTranslatedName(), "[amount]", value.getAmount(), "[checked]",
                            value.isChecked() ? "&n" : "", "[location]",
                            value.getVector().getX() + ";" + value.getVector().getY() + ";" + value.getVector().getZ() });

                    RawMessageCommand rmc = new RawMessageCommand() {
                        public void run(CommandSender sender) {
                            value.setChecked(true);
                            plugin.getCommandManager().performCMICommand(sender, scan.class, "results", String.valueOf(pi.getCurrentPage()));
                            if (sender instanceof Player)
                                plugin.getTeleportHandler().teleportPlayer((Player) sender,
                                    lookAt((Player) sender, ((CMIDataResultLocationBase) one.getValue()).getLocation(activesearch.getWorld()).add(0.5D, 0D, 0.5D)), true, CMITeleportType.TpPos);
                        }
                    };

                    RawMessage rm = new RawMessage();
                    rm.addText(text).addHover(CMILC.getIM(this, "teleport")).addCommand(rmc.getCommand());
                    rm.show(sender);
                }

            }

            // The pagination links run "<label> scan results <page>".
            pi.autoPagination(sender, CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " results");
            break;
        case search:

            // Only a search that is still running blocks a new one. A finished search left as
            // active is replaced.
            if (CMIWorldDataSearch.getActiveSearch() != null && CMIWorldDataSearch.getActiveSearch().isRunning()) {
                CMILC.info(search.class, sender, "active");
                return null;
            }

            // The anonymous subclass supplies the callbacks that the search calls while it runs.
            CMIWorldDataSearch newSearch = new CMIWorldDataSearch(sender) {

                // The results listing is scheduled with runTask. For a player, the Player is
                // looked up again by UUID, so a player who has relogged gets their current object.
                @Override
                public void onFinish() {
                    if (getInitiator() instanceof Player) {
                        CMIScheduler.runTask(CMI.getInstance(), () -> CMI.getInstance().getCommandManager().performCMICommand(Bukkit.getPlayer(((Player) getInitiator()).getUniqueId()), scan.class, "results"));
                    } else {
                        CMIScheduler.runTask(CMI.getInstance(), () -> CMI.getInstance().getCommandManager().performCMICommand(getInitiator(), scan.class, "results"));
                    }
                }

                @Override
                public void onDataLoadStart() {
                    String m = CMILC.getIM(scan.class, "loading");
                    if (getInitiator() instanceof Player) {
                        CMIScheduler.runTaskAsynchronously(CMI.getInstance(), () -> CMIActionBar.send(getInitiator(), m));
                    } else if ((this.lastInformed + 900L) < System.currentTimeMillis()) {
                        this.lastInformed = System.currentTimeMillis();
                        CMIScheduler.runTaskAsynchronously(CMI.getInstance(), () -> CMIMessages.sendMessage(getInitiator(), m));
                    }
                }

                @Override
                public void onCycle(int cycle) {
                    // checked is reported as getTotalChecked() minus one, and the speed is cut to
                    // an int.
                    String m = CMILC.getIM(scan.class, "progress", "[totalFound]", this.getTotalFound(), "[checked]", this.getTotalChecked() - 1, "[from]", this.getTotalToCheck(),
                        "[skipped]", this.getSkippedChunks(), "[speed]", (int) this.searchSpeed);
                    if (getInitiator() instanceof Player) {
                        // Action-bar progress is only sent while the initiating player is online.
                        if (((Player) getInitiator()).isOnline())
                            CMIScheduler.runTaskAsynchronously(CMI.getInstance(), () -> CMIActionBar.send(Bukkit.getPlayer(((Player) getInitiator()).getUniqueId()), m));
                    } else if ((this.lastInformed + 900L) < System.currentTimeMillis()) {
                        this.lastInformed = System.currentTimeMillis();
                        CMIScheduler.runTaskAsynchronously(CMI.getInstance(), () -> CMIMessages.sendMessage(getInitiator(), m));
                    }

                }

                @Override
                public void onPauseChange() {
                    // Pause and resume notices go to the sender who started the scan, captured
                    // here, even if someone else pauses it.
                    if (this.isPaused()) {
                        CMILC.info(scan.class, sender, "pause");
                    } else {
                        CMILC.info(scan.class, sender, "resume");
                    }
                }

            };

            // backUp holds the criteria named explicitly, and implicit holds criteria inferred
            // from the given items. Implicit criteria are used only when none were named.
            Set<ItemSearchCriteria> backUp = new LinkedHashSet<>();
            Set<ItemSearchCriteria> implicit = new LinkedHashSet<>();

            // As a HashSet, toSearch merges equal ItemStacks into one search target.
            Set<ItemStack> toSearch = new HashSet<>();

            // This second pass sees every argument again, including action words and page numbers.
            for (String one : args) {

                switch (one.toLowerCase()) {
                // The player's main-hand item, unless it is air, adds MATERIAL, the criteria read
                // from its serialized form, and the item itself. For a console sender "hand" does
                // nothing.
                case "h":
                case "hand":
                    if (sender instanceof Player) {
                        ItemStack item = CMIItemStack.getItemInMainHand((Player) sender);
                        if (item != null && !item.getType().equals(Material.AIR)) {
                            implicit.add(ItemSearchCriteria.MATERIAL);
                            implicit.addAll(ItemSearchCriteria.getFromString(CMIItemSerializer.serialize(item)));
                            toSearch.add(item);
                        }
                    }
                    continue;
                case "oversize":
                    // Adds an amount-based search built with -1.
                    newSearch.addSearchingFor(new SearchTypeItemAmount(-1));
                    continue;
                case "purge":
                    // purge is only set when SearchPurge is enabled in the config. Otherwise the
                    // sender is told and the argument is skipped.
                    if (!plugin.getConfigManager().SearchPurge) {
                        CMILC.info_PurgeNotEnabled.sendMessage(sender);
                        continue;
                    }
                    newSearch.setPurge(true);
                    continue;
                }

                // "r:g" sets range 0, and "r:<number>" sets that range. A value that fails to
                // parse falls through to the checks below.
                if (one.toLowerCase().startsWith("r:")) {
                    try {
                        if (one.substring(2).equalsIgnoreCase("g")) {
                            newSearch.setRange(0);
                            continue;
                        }
                        newSearch.setRange(Integer.parseInt(one.substring(2)));
                        continue;
                    } catch (Throwable e) {
                    }
                }

                // After a world is set, a range still at -1 becomes 0, the same as r:g.
                if (one.toLowerCase().startsWith("w:")) {
                    try {
                        newSearch.setWorld(CMIWorld.getWorld(one.substring(2)));
                        if (newSearch.getRange() == -1)
                            newSearch.setRange(0);
                        continue;
                    } catch (Throwable e) {
                    }
                }

                // Needs two integers split on ';'. For example "c:10;-4" gives 10 and -4, and any
                // fields after the second are ignored.
                if (one.toLowerCase().startsWith("c:") && one.contains(";")) {
                    try {
                        String s = one.substring(2);
                        newSearch.setCenter(Integer.parseInt(s.split(";")[0]), Integer.parseInt(s.split(";")[1]));
                        continue;
                    } catch (Throwable e) {
                    }
                }

                // A word that names a criterion goes to backUp and is not treated as an item.
                ItemSearchCriteria criteria = ItemSearchCriteria.getByName(one);
                if (criteria != null) {
                    backUp.add(criteria);
                    continue;
                }

                String s = one;
                CMIItemStack cItem = CMIItemSerializer.deserialize(s);
                // If a spec that is only "{...}" fails to parse, it is retried as stone with that
                // data. In this case MATERIAL is not added, so the stone material is not part of
                // the match.
                if (cItem == null && s.endsWith("}") && s.contains("{")) {
                    cItem = CMIItemSerializer.deserialize("stone;" + s);
                } else if (cItem != null) {
                    implicit.add(ItemSearchCriteria.MATERIAL);
                }

                ItemStack item = cItem == null ? null : cItem.getItemStack();
                if (item != null) {

                    try {
                        // Enchanted items add ENCHANT. Errors while reading the meta are printed
                        // and do not stop parsing.
                        if (item.hasItemMeta() && item.getItemMeta().hasEnchants()) {
                            implicit.add(ItemSearchCriteria.ENCHANT);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    implicit.addAll(ItemSearchCriteria.getFromString(s));
                    toSearch.add(item);

                    // A stack larger than one adds AMOUNT to the criteria.
                    if (item.getAmount() > 1)
                        implicit.add(ItemSearchCriteria.AMOUNT);
                }

            }

            // Criteria named explicitly override the inferred ones.
            if (backUp.isEmpty() && !implicit.isEmpty())
                backUp.addAll(implicit);

            // With no criteria of either kind, matching falls back to MATERIAL.
            if (backUp.isEmpty() && implicit.isEmpty())
                backUp.add(ItemSearchCriteria.MATERIAL);

            // Each distinct item becomes its own search target, and all targets share the same
            // backUp set.
            Iterator<ItemStack> iterator = toSearch.iterator();
            while (iterator.hasNext()) {
                ItemStack item = iterator.next();

                if (item == null)
                    continue;

                if (backUp.isEmpty())
                    newSearch.addSearchingFor(new SearchTypeItemExact(item));
                else {
                    newSearch.addSearchingFor(new SearchTypeItemStack(item, backUp));
                }
            }

            // A player's own world is the default. A console sender who gave no w: leaves the
            // world null.
            if (newSearch.getWorld() == null && sender instanceof Player) {
                newSearch.setWorld(((Player) sender).getWorld());
            }

            // The default centre is the player's chunk, or 0,0 for the console.
            if (newSearch.getCenter() == null) {
                if (sender instanceof Player) {
                    newSearch.setCenter(((Player) sender).getLocation().getChunk());
                } else {
                    newSearch.setCenter(0, 0);
                }
            }

            newSearch.search();
            break;
        case pause:
            CMIWorldDataSearch active1 = CMIWorldDataSearch.getActiveSearch();
            if (active1 == null) {
                CMILC.info(search.class, sender, "noactive");
                return false;
            }
            active1.setPaused(true);
            break;
        case resume:
            CMIWorldDataSearch active2 = CMIWorldDataSearch.getActiveSearch();
            if (active2 == null) {
                CMILC.info(search.class, sender, "noactive");
                return false;
            }
            active2.setPaused(false);
            break;
        }

        return true;
    }

    /**
     * Takes the yaw from the block-relative x and z offsets and the pitch from the drop to eye
     * height, then sets both on loc and returns the same object. Example: with offsets of 0.5 and
     * 0.5 and an eye height of 1.62, dx=0.5, dz=0.5 and dy=-1.62. That gives yaw atan2(-0.5,0.5) =
     * -45° and pitch about 66°, which faces downward.
     */
    public static Location lookAt(Player player, Location loc) {

        double dx = loc.getX() - loc.getBlockX();
        double dy = loc.getY() - (loc.getY() + player.getEyeHeight());
        double dz = loc.getZ() - loc.getBlockZ();

        double dxz = Math.sqrt(dx * dx + dz * dz);

        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, dxz));

        loc.setYaw(yaw);
        loc.setPitch(pitch);

        return loc;
    }
}
