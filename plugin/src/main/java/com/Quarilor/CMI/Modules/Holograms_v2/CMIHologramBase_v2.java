/*
 * Keeps a hologram's raw text lines and splits them into numbered pages at "!nextpage!" markers.
 * It tracks which players are inside its update and visibility ranges, and forwards update
 * requests for those players to its CMIHologramUpdator as futures. Every line edit rebuilds the
 * pages through recalculateChangedLines, which recomputes page heights and widths and then
 * requests Text, Icon and Billboard updates. Adding or removing a player from a range re-runs
 * recheckScheduler, which starts a one-tick async timer; the timer gathers the update types that
 * are due and stops itself once no player is in update range. Per-player state, such as the
 * current page and the displayed batch, lives in CMIHologramUserData_v2 entries that getData
 * creates on first use. Click handling picks commands by click-type prefixes.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIInteractType;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Modules.Particl.CMIPEAnimationInterface;
import com.Quarilor.CMI.Modules.Particl.CMIVisualEffect;
import com.Quarilor.CMI.Modules.Particl.ParticleManager;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.list.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.Quarilor.CMILib.Container.CMICuboidArea;
import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.Container.CMIVector3D;
import net.Quarilor.CMILib.Messages.CMIMessages;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class CMIHologramBase_v2 {
    /**
     * Stored with pitch and yaw forced to zero by setLocation; getLocationWithPitchYaw applies the
     * configured angles on a copy.
     */
    protected CMILocation loc = null;
    protected String name = null;

    private boolean enabled = true;

    /**
     * Built lazily from the update range and kept until resetUpdateArea runs, so changing the
     * location or range does not move a cached area by itself.
     */
    private CMICuboidArea updateArea;
    private CMICuboidArea visibilityArea;

    /**
     * Only getCenterVector assigns this, on its first call, so later moves or line edits do not
     * refresh the cached vector.
     */
    private Vector centerLocation = null;

    /**
     * Raw lines as edited, including "!nextpage!" markers, "_" placeholders for blank lines, and
     * "ICON:" or "SICON:" entries; pages are derived from this list.
     */
    private List<String> lines = new ArrayList<>();
    /**
     * Hologram-wide commands, used whenever the player's page has no commands of its own.
     */
    private List<String> commands = new ArrayList<>();

    /**
     * Synchronized wrappers; requestUpdate copies the visibility set into a list before looping,
     * so iteration does not race with concurrent adds or removes.
     */
    private Set<UUID> playersInHologramUpdateRange = Collections.synchronizedSet(new HashSet<>());
    private Set<UUID> playersInHologramVisibilityRange = Collections.synchronizedSet(new HashSet<>());

    /**
     * Page numbers start at 1 and follow the order of the markers; the map is cleared and refilled
     * on every recalculation.
     */
    private ConcurrentHashMap<Integer, CMIHologramPage_v2> pages = new ConcurrentHashMap<>();

    private CMIHologramTextSettings textSettings = new CMIHologramTextSettings();
    private CMIHologramIconSettings iconSettings = new CMIHologramIconSettings();
    private CMIHologramInteraction interactionSettings = new CMIHologramInteraction();
    private CMIHologramSettings settings = new CMIHologramSettings();
    private CMIHologramAnimationSettings animationSettings = new CMIHologramAnimationSettings();
    private CMIHologramBoardSettings boardSettings = new CMIHologramBoardSettings();
    private CMIHologramPageSettings pageSettings = new CMIHologramPageSettings();

    private CMIHologramHoverModule hoverModule = new CMIHologramHoverModule(this);
    private CMIHologramUpdator updator = new CMIHologramUpdator(this);

    /**
     * Filled lazily by getData and emptied only through removeData, removeFromCache or reset.
     */
    private ConcurrentHashMap<UUID, CMIHologramUserData_v2> userData = new ConcurrentHashMap<>();

    /**
     * Command prefixes that choose the click type; startsWith matches them case-sensitively.
     */
    private static String left = "!leftclick!";
    private static String right = "!rightclick!";
    private static String shiftLeft = "!shiftleftclick!";
    private static String shiftRight = "!shiftrightclick!";

    /**
     * Finds the marker anywhere in a line and ignores case, while getHeight only stops on a line
     * that equals the marker as a whole.
     */
    private static Pattern pagePatern = Pattern.compile("(?i)(!nextpage!)");

    /**
     * Replaced with a new line object on each getAutoPageLine call.
     */
    private CMIHologramLine_v2 autoPageLine = null;

    /**
     * Swaps in fresh line, command, range, page, settings, hover and per-player collections; loc,
     * name, the enabled flag, the cached areas and center vector, the updator and the scheduler
     * are kept.
     */
    public void reset() {
        lines = new ArrayList<>();
        commands = new ArrayList<>();
        playersInHologramUpdateRange = Collections.synchronizedSet(new HashSet<>());
        playersInHologramVisibilityRange = Collections.synchronizedSet(new HashSet<>());
        pages = new ConcurrentHashMap<>();
        textSettings = new CMIHologramTextSettings();
        iconSettings = new CMIHologramIconSettings();
        interactionSettings = new CMIHologramInteraction();
        settings = new CMIHologramSettings();
        animationSettings = new CMIHologramAnimationSettings();
        boardSettings = new CMIHologramBoardSettings();
        pageSettings = new CMIHologramPageSettings();
        hoverModule = new CMIHologramHoverModule(this);
        userData = new ConcurrentHashMap<>();
    }

    /**
     * setLocation runs while loc is still null, so construction never queues a Location update.
     */
    public CMIHologramBase_v2(String name, CMILocation loc) {
        setLocation(loc);
        this.name = name;
    }

    public CMIHologramBase_v2(String name, Location loc) {
        setLocation(loc);
        this.name = name;
    }

    /**
     * Uses the player's page height; a null player resolves to page 1 and a missing page counts as
     * height 0. Example with y=64 and page height 1.0: upward order gives 64 + 0.25 + 0.5 = 64.75,
     * and down order gives 64 + 0.25 - 0.5 = 63.75.
     */
    public Location getCenterLocation(Player player) {
        CMIHologramPage_v2 page = getPlayerPage(player);
        double height = page == null ? 0 : page.getHeight();
        Location loc = getLocation().clone();

        loc.add(0, 0.25, 0);

        if (getTextSettings().isDownOrder())
            loc.add(0, -(height / 2D), 0);
        else
            loc.add(0, height / 2D, 0);

        return loc;
    }

    /**
     * Returns null unless auto pagination is on; otherwise it wraps the manager's previous-page
     * and next-page section texts in two <T> sections of one line.
     */
    protected CMIHologramLine_v2 getAutoPageLine() {
        if (!getPageSettings().isAutoPagination())
            return null;

        StringBuilder out = new StringBuilder();
        out.append("<T>").append(CMI.getInstance().getHologramManager().getPrevPageSection().getText()).append("</T>");

        out.append("<T>").append(CMI.getInstance().getHologramManager().getNextPageSection().getText()).append("</T>");

        autoPageLine = new CMIHologramLine_v2(getTextSettings(), out.toString());

        return autoPageLine;
    }

    /**
     * Caches the first result of the player-independent getCenterLocation and hands out clones, so
     * callers cannot alter the cache.
     */
    public Vector getCenterVector() {
        if (centerLocation != null)
            return centerLocation.clone();

        centerLocation = getCenterLocation().toVector();

        return centerLocation.clone();
    }

    /**
     * Same offsets as the player version, but the height comes from the raw lines before the first
     * marker rather than from a built page.
     */
    public Location getCenterLocation() {
        double height = getHeight();
        Location loc = getLocation().clone();

        loc.add(0, 0.25, 0);

        if (getTextSettings().isDownOrder())
            loc.add(0, -(height / 2D), 0);
        else
            loc.add(0, height / 2D, 0);

        return loc;
    }

    /**
     * Adds text spacing per line ("SICON:" lines included) and icon spacing for "ICON:" lines,
     * stopping at the first marker line. Example with text spacing 0.25 and icon spacing 0.6 for
     * ["a", "ICON:x", "!nextpage!", "b"]: 0.25 + 0.6 = 0.85.
     */
    public double getHeight() {
        double height = 0;
        for (String line : lines) {

            if (line.equalsIgnoreCase("!nextpage!"))
                break;

            if (line.equals("_"))
                line = "";

            if (line.startsWith("SICON:")) {
                height += getTextSettings().getSpacing();
                continue;
            }

            if (line.startsWith("ICON:")) {
                height += getIconSettings().getSpacing();
                continue;
            }

            height += getTextSettings().getSpacing();
        }

        return height;
    }

    public CMIHologramTextSettings getTextSettings() {
        return textSettings;
    }

    public CMIHologramBase_v2 setTextSettings(CMIHologramTextSettings textSettings) {
        this.textSettings = textSettings;
        return this;
    }

    public CMIHologramInteraction getInteractionSettings() {
        return interactionSettings;
    }

    public CMIHologramBase_v2 setInteractionSettings(CMIHologramInteraction interactionSettings) {
        this.interactionSettings = interactionSettings;
        return this;
    }

    /**
     * Returns the live map, which recalculateChangedLines clears and refills on each line edit.
     */
    public ConcurrentHashMap<Integer, CMIHologramPage_v2> getPages() {
        return pages;
    }

    public void setPages(ConcurrentHashMap<Integer, CMIHologramPage_v2> pages) {
        this.pages = pages;
    }

    public CMIHologramPage_v2 getPage(int i) {
        return pages.get(i);
    }

    public void addPage(int i, CMIHologramPage_v2 page) {
        pages.put(i, page);
    }

    public World getWorld() {
        return loc.getWorld();
    }

    public String getWorldName() {
        return loc.getWorldName();
    }

    public CMICuboidArea getUpdateArea() {
        if (updateArea == null)
            resetUpdateArea();
        return updateArea;
    }

    /**
     * Builds a cube centered on the location that reaches out updateRange on each axis. Example
     * with range 10 at (0,64,0): (-10,54,-10) to (10,74,10).
     */
    public CMICuboidArea resetUpdateArea() {
        updateArea = new CMICuboidArea(getLocation().clone().add(-getSettings().getUpdateRange(), -getSettings().getUpdateRange(), -getSettings().getUpdateRange()),
            getLocation().clone().add(getSettings().getUpdateRange(), getSettings().getUpdateRange(), getSettings().getUpdateRange()));
        return updateArea;
    }

    public CMICuboidArea getVisibilityArea() {
        if (visibilityArea == null)
            resetVisibilityArea();
        return visibilityArea;
    }

    /**
     * Same cube construction as the update area, but sized by the visibility range.
     */
    public CMICuboidArea resetVisibilityArea() {
        visibilityArea = new CMICuboidArea(getLocation().clone().add(-getSettings().getVisibilityRange(), -getSettings().getVisibilityRange(), -getSettings().getVisibilityRange()),
            getLocation().clone().add(getSettings().getVisibilityRange(), getSettings().getVisibilityRange(), getSettings().getVisibilityRange()));
        return visibilityArea;
    }

    public void remove() {
        CMI.getInstance().getHologramManager_v2().removeHolo(this);
    }

    public CMILocation getLocation() {
        return this.loc;
    }

    /**
     * The stored location has zero angles, so the configured pitch and yaw are applied to a copy
     * here.
     */
    protected CMILocation getLocationWithPitchYaw() {
        CMILocation l = getLocation().clone();
        l.setPitch(getSettings().getPitch());
        l.setYaw(getSettings().getYaw());
        return l;
    }

    @Deprecated
    public void setLoc(Location loc) {
        setLocation(loc);
    }

    public void setLocation(Location loc) {
        setLocation(new CMILocation(loc));
    }

    /**
     * A null location is ignored. The input is cloned so the caller's object is not shared, and
     * its angles are zeroed. A Location update is requested only when a previous location exists
     * and the world name or any coordinate differs, and that request is issued before the field is
     * replaced. The update and visibility areas are not rebuilt here.
     */
    public void setLocation(CMILocation loc) {
        if (loc == null)
            return;
        loc = loc.clone();
        loc.setPitch(0);
        loc.setYaw(0);

        if (getLocation() != null) {

            if (!loc.getWorldName().equals(getLocation().getWorldName()) ||
                loc.getX() != getLocation().getX() ||
                loc.getY() != getLocation().getY() ||
                loc.getZ() != getLocation().getZ()) {
                requestUpdate(CMIHologramUpdateType.Location);
            }
        }

        this.loc = loc;
    }

    /**
     * Covers location, billboard, text and icon, but not Show or Hide.
     */
    public CompletableFuture<Void> requestFullUpdate() {
        return requestUpdate(CMIHologramUpdateType.Location, CMIHologramUpdateType.Billboard, CMIHologramUpdateType.Text, CMIHologramUpdateType.Icon);
    }

    public CompletableFuture<Void> requestUpdate(List<CMIHologramUpdateType> types) {
        return requestUpdate(types.toArray(new CMIHologramUpdateType[0]));
    }

    public CompletableFuture<Void> requestTextUpdate() {
        return requestUpdate(CMIHologramUpdateType.Text);
    }

    /**
     * Sends the types to every player in the visibility range. The combined future completes when
     * all per-player futures do; with no players, allOf over an empty array is already complete.
     */
    public CompletableFuture<Void> requestUpdate(CMIHologramUpdateType... types) {
        List<CompletableFuture<Void>> all = new ArrayList<>();

        for (UUID player : new ArrayList<>(playersInHologramVisibilityRange)) {
            all.add(requestUpdate(player, types));
        }

        return CompletableFuture.allOf(all.toArray(new CompletableFuture[0]));
    }

    /**
     * With a player only, the request covers Text alone.
     */
    public CompletableFuture<Void> requestUpdate(UUID player) {
        return updator.requestUpdate(player, CMIHologramUpdateType.Text);
    }

    public CompletableFuture<Void> requestUpdate(UUID player, CMIHologramUpdateType... types) {
        return updator.requestUpdate(player, types);
    }

    public static void onShutdown() {
        CMIHologramUpdator.onShutdown();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Copies the input and turns null or empty entries into "_" so blank lines keep their slot;
     * for example ["A", "", null] becomes ["A", "_", "_"]. The existing list is refilled in place,
     * so references obtained from getLines see the new contents, and pages are rebuilt only if
     * something changed.
     */
    public synchronized void setLines(List<String> strings) {
        ArrayList<String> newList = new ArrayList<>(strings);
        for (int i = 0; i < newList.size(); i++) {
            if (newList.get(i) == null || newList.get(i).isEmpty()) {
                newList.set(i, "_");
            }
        }

        List<String> old = new ArrayList<>(lines);
        lines.clear();
        lines.addAll(newList);

        if (!old.equals(lines))
            recalculateChangedLines(old, lines);
    }

    /**
     * Appends the text unchanged, with no "_" substitution; the list always grows, so the rebuild
     * always runs.
     */
    public void addLine(String variable) {
        List<String> old = new ArrayList<>(lines);

        lines.add(variable);

        if (!old.equals(lines))
            recalculateChangedLines(old, lines);
    }

    /**
     * Takes a zero-based index and pads with empty strings up to it; a null value removes that
     * entry instead. Example: with ["a","b"], setLine(4, "x") gives ["a","b","","","x"].
     */
    public void setLine(int line, String variable) {
        List<String> old = new ArrayList<>(lines);

        while (lines.size() <= line) {
            lines.add("");
        }

        if (variable == null)
            lines.remove(line);
        else
            lines.set(line, variable);

        if (!old.equals(lines))
            recalculateChangedLines(old, lines);
    }

    /**
     * Takes a one-based number, so removeLine(1) drops the first entry. An exception from the
     * removal is printed and the list stays as it was, so no rebuild follows.
     */
    public void removeLine(int line) {
        List<String> old = new ArrayList<>(lines);

        if (lines.size() >= line) {
            try {
                lines.remove(line - 1);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (!old.equals(lines))
            recalculateChangedLines(old, lines);
    }

    /**
     * Returns the live list; editing it directly skips the page rebuild until recheckLines is
     * called.
     */
    public List<String> getLines() {
        return lines;
    }

    /**
     * Forces a page rebuild from the current lines even when nothing changed.
     */
    public void recheckLines() {
        recalculateChangedLines(lines, lines);
    }

    /**
     * Rebuilds every page from getLines. Each marker line moves to the next page number and trims
     * the page just finished to the lines it received. Example: ["A", "B", "!nextpage!", "C"]
     * gives page 1 with A and B, and page 2 with C. A line that only contains the marker, such as
     * "Hi !NEXTPAGE!", also counts as a marker and is not shown.
     */
    private synchronized void recalculateChangedLines(List<String> old, List<String> newList) {
        int pageCounter = 1;
        int lineCounter = 0;
        CMIHologramPage_v2 activePage = null;

        pages.clear();

        for (String l : new ArrayList<>(getLines())) {
            if (pagePatern.matcher(l).find()) {
                pageCounter++;
                if (activePage != null) {
                    activePage.trimToLimit(lineCounter);
                }

                lineCounter = 0;

                continue;
            }

            activePage = pages.computeIfAbsent(pageCounter, k -> new CMIHologramPage_v2());

            CMIHologramLine_v2 line = activePage.getLine(lineCounter);

            if (line != null && line.getText().equals(l)) {
                lineCounter++;
                continue;
            }

            activePage.addLine(lineCounter, new CMIHologramLine_v2(getTextSettings(), l));

            lineCounter++;
        }

        if (activePage != null) {
            activePage.trimToLimit(lineCounter);
        }

        // Heights must be set after all lines are placed, since the height depends on each page's
        // full line list.
        for (CMIHologramPage_v2 one : pages.values()) {
            one.setHeight(getHeight(one.getLines()));
            one.calculateWidth();
        }

        // Every rebuild re-renders text, icons and billboard for all players in visibility range.
        requestUpdate(CMIHologramUpdateType.Text, CMIHologramUpdateType.Icon, CMIHologramUpdateType.Billboard);
    }

    /**
     * Starts at half a text spacing; each icon line adds icon spacing plus half a text spacing,
     * and other lines add one text spacing. Example with text 0.25 and icon 0.6 for [text, icon,
     * text]: 0.125 + 0.25 + 0.725 + 0.25 = 1.35, or 1.6 with auto pagination, which adds room for
     * the navigation line.
     */
    private double getHeight(List<CMIHologramLine_v2> lines) {
        double height = getTextSettings().getSpacing() / 2D;

        for (CMIHologramLine_v2 one : lines) {
            String line = one.getText();

            if (line.equalsIgnoreCase("!nextpage!"))
                break;

            if (line.equals("_"))
                line = "";

            if (one.getType().equals(CMIHoloLineType_v2.icon)) {
                height += getIconSettings().getSpacing() + (getTextSettings().getSpacing() / 2D);
                continue;
            }

            height += getTextSettings().getSpacing();
        }

        if (getPageSettings().isAutoPagination())
            height += getTextSettings().getSpacing();

        return height;
    }

    public synchronized CMIHologramUserData_v2 getData(Player player) {
        return getData(player.getUniqueId());
    }

    private final ConcurrentHashMap<UUID, Object> locks = new ConcurrentHashMap<>();

    /**
     * Any UUID looked up here gets an entry, so the result is never null and even lookups add
     * state. The method already holds the hologram's monitor, and the per-player lock plus the
     * second lookup guard creation inside it.
     */
    public synchronized CMIHologramUserData_v2 getData(UUID playerUUID) {
        CMIHologramUserData_v2 ud = userData.get(playerUUID);
        if (ud != null)
            return ud;

        // Lock per player
        Object lock = locks.computeIfAbsent(playerUUID, k -> new Object());
        synchronized (lock) {
            ud = userData.get(playerUUID); // Double check
            if (ud == null) {
                ud = new CMIHologramUserData_v2();
                userData.put(playerUUID, ud);
            }
        }
        locks.remove(playerUUID); // Clean lock map
        return ud;
    }

    /**
     * Destroys each player's displayed batch but keeps the data entries, so per-player state such
     * as the current page survives.
     */
    public synchronized void resetCache() {
        for (Map.Entry<UUID, CMIHologramUserData_v2> one : userData.entrySet()) {
            one.getValue().getHologramBatch().destroy(CMIUser.getOnlinePlayer(one.getKey()));
        }
    }

    public synchronized void resetIconCache() {
        for (Map.Entry<UUID, CMIHologramUserData_v2> one : userData.entrySet()) {
            one.getValue().getHologramBatch().destroyIcons(CMIUser.getOnlinePlayer(one.getKey()));
        }
    }

    public synchronized void resetBoardCache() {
        for (Map.Entry<UUID, CMIHologramUserData_v2> one : userData.entrySet()) {
            one.getValue().getHologramBatch().destroyBoard(CMIUser.getOnlinePlayer(one.getKey()));
        }
    }

    protected synchronized CMIHologramUserData_v2 removeData(UUID player) {
        return userData.remove(player);
    }

    public synchronized Set<UUID> getPlayersFromUpdateRange() {
        return playersInHologramUpdateRange;
    }

    public synchronized void recheckTaskers() {
        recheckScheduler();
    }

    /**
     * Every change to update-range membership re-evaluates the periodic tasks.
     */
    public synchronized void addPlayerToUpdateRange(UUID uuid) {
        getPlayersFromUpdateRange().add(uuid);
        recheckTaskers();
    }

    public synchronized void removePlayerFromUpdateRange(UUID uuid) {
        getPlayersFromUpdateRange().remove(uuid);
        recheckTaskers();
    }

    public synchronized Set<UUID> getPlayersFromVisibilityRange() {
        return playersInHologramVisibilityRange;
    }

    public synchronized void addPlayerToVisibilityRange(UUID uuid) {
        getPlayersFromVisibilityRange().add(uuid);
        recheckTaskers();
    }

    /**
     * Unlike the other range changes, this does not re-evaluate the scheduler; it queues a Hide
     * for that player and returns its future.
     */
    public synchronized CompletableFuture<Void> removePlayerFromVisibilityRange(UUID uuid) {
        getPlayersFromVisibilityRange().remove(uuid);
        return hide(uuid);
    }

    protected void removeFromCache(UUID uuid) {
        removeFromCache(uuid, true);
    }

    /**
     * getData creates an entry if none exists. The batch is destroyed for the player and emptied,
     * and the entry itself is dropped only when destroy is set and the player is online.
     */
    private void removeFromCache(UUID uuid, boolean destroy) {
        CMIHologramUserData_v2 ud = getData(uuid);
        CMIHologramBatch_v2 b = ud.getHologramBatch();
        if (b != null) {
            b.destroy(CMIUser.getOnlinePlayer(uuid));
            ud.getHologramBatch().clear();
        }

        Player player = CMIUser.getOnlinePlayer(uuid);
        if (player != null && player.isOnline())
            if (destroy)
                removeData(uuid);
    }

    /**
     * Queues InstantHide for each player in visibility range; the range set itself is left
     * unchanged.
     */
    public CompletableFuture<Void> instantHide() {
        Set<UUID> players = getPlayersFromVisibilityRange();

        if (players == null || players.isEmpty())
            return CompletableFuture.completedFuture(null);

        return CompletableFuture.allOf(players.stream().map(this::instantHide).collect(Collectors.toList()).toArray(new CompletableFuture[0]));
    }

    public CompletableFuture<Void> hide() {
        Set<UUID> players = getPlayersFromVisibilityRange();

        if (players == null || players.isEmpty())
            return CompletableFuture.completedFuture(null);

        return CompletableFuture.allOf(players.stream().map(this::hide).collect(Collectors.toList()).toArray(new CompletableFuture[0]));
    }

    public CompletableFuture<Void> hide(UUID uuid) {
        return requestUpdate(uuid, CMIHologramUpdateType.Hide);
    }

    public CompletableFuture<Void> instantHide(UUID uuid) {
        return requestUpdate(uuid, CMIHologramUpdateType.InstantHide);
    }

    /**
     * A null player reads page 1 directly, without creating per-player data.
     */
    @Nullable
    public CMIHologramPage_v2 getPlayerPage(Player player) {
        if (player == null) {
            return getPages().get(1);
        }

        return getPlayerPage(player.getUniqueId());
    }

    /**
     * A stored page number above the page count falls back to 1, while the stored value stays as
     * it is; for example, page 3 with 2 pages returns page 1. The result is null only when there
     * are no pages or the key is missing.
     */
    @Nullable
    public CMIHologramPage_v2 getPlayerPage(UUID uuid) {
        int activePage = getData(uuid).getPage();

        if (pages.size() < activePage)
            activePage = 1;

        if (pages.isEmpty())
            return null;

        return pages.get(activePage);
    }

    /**
     * Falls back to the hologram-wide list when there is no player or no page; a page without
     * commands gets a copy of the hologram-wide list.
     */
    private List<String> getCommandsByPlayerPage(UUID uuid) {
        if (uuid == null)
            return commands;

        CMIHologramPage_v2 page = getPlayerPage(uuid);

        if (page == null)
            return commands;

        List<String> commands = page.getCommands();

        if (commands.isEmpty() && !getCommands().isEmpty()) {
            commands = new ArrayList<>(getCommands());
        }

        return commands;
    }

    /**
     * With no resolved page, the first value the map's iterator yields is used, and that is not
     * necessarily page 1.
     */
    protected List<CMIHologramLine_v2> getLinesByPlayerPage(UUID uuid) {
        CMIHologramPage_v2 page = getPlayerPage(uuid);

        if (page == null) {
            if (pages.values().iterator().hasNext())
                return pages.values().iterator().next().getLines();
            return new ArrayList<>();
        }

        return page.getLines();
    }

    /**
     * Wraps after the last page; for example, with 3 pages, page 3 moves to 4, which is above 3,
     * so it becomes 1. The skip flag in the player data blocks the change.
     */
    private void goToNextPageAuto(UUID uuid) {
        CMIHologramUserData_v2 ud = getData(uuid);

        if (ud.isSkipPageChange())
            return;

        int activePage = ud.getPage();

        activePage += 1;

        if (activePage > pages.size()) {
            activePage = 1;
        }

        ud.setPage(activePage);
    }

    /**
     * A disabled hologram still processes a set that contains Hide. Hover and PageChange are
     * removed from the caller's set as they are handled, so only rendering types reach
     * updateBillboard. For example, {PageChange, Text} advances the page and then renders {Text}.
     */
    protected void updateCycle(UUID player, Set<CMIHologramUpdateType> types) {

        if (!isEnabled() && !types.contains(CMIHologramUpdateType.Hide))
            return;

        if (types.remove(CMIHologramUpdateType.Hover))
            getHoverModule().checkHoverPosition(player);

        if (types.remove(CMIHologramUpdateType.PageChange))
            goToNextPageAuto(player);

        if (!types.isEmpty())
            updateBillboard(player, types);

        return;
    }

    /**
     * Returns a new list, so appending the navigation line does not change the page's own lines.
     */
    protected List<CMIHologramLine_v2> getAllLines(CMIHologramPage_v2 page) {
        List<CMIHologramLine_v2> newLines = new ArrayList<>();

        newLines.addAll(page.getLines());

        if (getPageSettings().isAutoPagination()) {
            newLines.add(getAutoPageLine());
        }

        return newLines;
    }

    /**
     * Empty hook, called from processClick before a line's command runs.
     */
    public void onInteraction(Player player, CMIInteractType type) {

    }

    /**
     * Runs only for portions with click actions. The debug message goes out when the player
     * matches the test UUID or on a test server, since && binds tighter than ||. A command string
     * is split on ";;" into several commands, followed by a particle effect lasting 2000 ms and a
     * text refresh for the clicker. Without a command, only the older interaction effect may play,
     * and only if the hologram has commands.
     */
    protected void processClick(Player player, CMIInteractType ic, CMIVector3D interactLoc, CMIHologramLinePortion l) {

        if (l.getClickActions() == null)
            return;

        if (util.hologramTestUuid != null && util.hologramTestUuid.equals(player.getUniqueId()) || Version.isTestServer()) {
            CMIMessages.sendMessage(player, "Clicked on hologram, line " + l.getBaseLineData().getLineOutput(player) + "  " + System.currentTimeMillis());
        }

        String cmd = l.getClickActions().getCommand();

        onInteraction(player, ic);

        if (cmd != null) {

            Snd snd = new Snd();
            snd.setSender(player).setTarget(player);
            cmd = CMI.getInstance().getLM().updateSnd(snd, cmd);

            CMI.getInstance().getSpecializedCommandManager().processCmds("CMIHologram",
                Arrays.asList(cmd.split(";;")),
                player, ic);

            if (getInteractionSettings().isShowParticle() && ParticleManager.CMIPresetAnimations.HologramNewInteraction.isEnabled()) {
                CMIPEAnimationInterface inter = ParticleManager.CMIPresetAnimations.HologramNewInteraction.getInter(player);
                inter.setCenter(interactLoc.toLocation(getWorld()));
                CMIVisualEffect vEffect = new CMIVisualEffect(player, inter);
                vEffect.setUntil(System.currentTimeMillis() + 2000);
                vEffect.show(player);
            }

            requestUpdate(player.getUniqueId());
            return;
        }

        if (!getCommands().isEmpty() && getInteractionSettings().isShowParticle() && ParticleManager.CMIPresetAnimations.HologramInteraction.isEnabled()) {
            CMIPEAnimationInterface inter = ParticleManager.CMIPresetAnimations.HologramInteraction.getInter(player);
            inter.setCenter(interactLoc.toLocation(getWorld()));
            CMIVisualEffect vEffect = new CMIVisualEffect(player, inter);
            vEffect.setTargetPlayer(player);
            vEffect.setUntil(System.currentTimeMillis() + 2000);
            vEffect.show(player);
        }

    }

    /**
     * Empty here; updateCycle hands it whatever types remain after Hover and PageChange are
     * removed.
     */
    protected void updateBillboard(UUID player, Set<CMIHologramUpdateType> types) {

    }

    @Deprecated
    public void show(Player player) {
        requestUpdate(player.getUniqueId(),
            CMIHologramUpdateType.Location,
            CMIHologramUpdateType.Billboard,
            CMIHologramUpdateType.Text,
            CMIHologramUpdateType.Show);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Disabling sends Hide both as a bulk request and through hide(). These requests take effect
     * because updateCycle still passes sets containing Hide when the hologram is disabled.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        if (enabled) {
            requestUpdate(CMIHologramUpdateType.Show);
        } else {
            requestUpdate(CMIHologramUpdateType.Hide);
            hide();
        }
    }

    /**
     * The flag is cleared before hiding, so later cycles skip everything except Hide.
     */
    public void disable() {
        enabled = false;
        hide();
    }

    public void enable() {
        enabled = true;
        requestUpdate(CMIHologramUpdateType.Show);
    }

    public List<String> getCommands() {
        return commands;
    }

    /**
     * Lines without a prefix are always kept. Shift-prefixed commands are kept for the matching
     * click only while the player sneaks, and plain left or right ones only while not sneaking.
     * With no click type, every prefix is stripped and every command is kept. Example: for ["say
     * hi", "!leftclick!heal", "!shiftrightclick!fly"], a non-sneaking LeftClick gives ["say hi",
     * "heal"] and a sneaking RightClick gives ["say hi", "fly"].
     */
    public List<String> getCommands(Player player, CMIInteractType ct) {
        Snd snd = new Snd().setSender(player).setTarget(player);

        List<String> commands = new ArrayList<>();

        for (String cmd : getCommandsByPlayerPage(player == null ? null : player.getUniqueId())) {
            // Commands with a shift prefix or no prefix are handled here; left and right prefixed
            // ones fall through to the block below.
            if (!cmd.startsWith(left) && !cmd.startsWith(right)) {

                if (cmd.startsWith(shiftLeft) || cmd.startsWith(shiftRight)) {
                    if (ct == null) {
                        if (cmd.startsWith(shiftLeft))
                            cmd = cmd.substring(shiftLeft.length());

                        if (cmd.startsWith(shiftRight))
                            cmd = cmd.substring(shiftRight.length());

                        commands.add(CMI.getInstance().getLM().updateSnd(snd, cmd));
                    } else {
                        switch (ct) {
                        case LeftClick:
                            if (cmd.startsWith(shiftLeft))
                                cmd = cmd.substring(shiftLeft.length());
                            else
                                break;

                            if (player.isSneaking())
                                commands.add(CMI.getInstance().getLM().updateSnd(snd, cmd));
                            break;
                        case RightClick:
                            if (cmd.startsWith(shiftRight))
                                cmd = cmd.substring(shiftRight.length());
                            else
                                break;

                            if (player.isSneaking())
                                commands.add(CMI.getInstance().getLM().updateSnd(snd, cmd));
                            break;
                        // Any other interaction type strips whichever shift prefix is present and
                        // keeps the command whether or not the player sneaks.
                        default:
                            if (cmd.startsWith(shiftLeft))
                                cmd = cmd.substring(shiftLeft.length());

                            if (cmd.startsWith(shiftRight))
                                cmd = cmd.substring(shiftRight.length());

                            commands.add(CMI.getInstance().getLM().updateSnd(snd, cmd));
                        }
                    }
                    continue;
                }

                commands.add(CMI.getInstance().getLM().updateSnd(snd, cmd));
                continue;
            }

            // No click type means every prefix is stripped in turn, so a command is kept whatever
            // click it was tagged for.
            if (ct == null) {
                if (cmd.startsWith(left)) {
                    cmd = cmd.substring(left.length());
                }
                if (cmd.startsWith(right)) {
                    cmd = cmd.substring(right.length());
                }
                if (cmd.startsWith(shiftLeft)) {
                    cmd = cmd.substring(shiftLeft.length());
                }
                if (cmd.startsWith(shiftRight)) {
                    cmd = cmd.substring(shiftRight.length());
                }

                commands.add(CMI.getInstance().getLM().updateSnd(snd, cmd));
            } else {
                switch (ct) {
                case LeftClick:
                    if (cmd.startsWith(left))
                        cmd = cmd.substring(left.length());
                    else
                        break;

                    if (!player.isSneaking())
                        commands.add(CMI.getInstance().getLM().updateSnd(snd, cmd));
                    break;
                case RightClick:
                    if (cmd.startsWith(right))
                        cmd = cmd.substring(right.length());
                    else
                        break;

                    if (!player.isSneaking())
                        commands.add(CMI.getInstance().getLM().updateSnd(snd, cmd));
                    break;
                default:
                    if (cmd.startsWith(left))
                        cmd = cmd.substring(left.length());

                    if (cmd.startsWith(right))
                        cmd = cmd.substring(right.length());

                    commands.add(CMI.getInstance().getLM().updateSnd(snd, cmd));
                }
            }

        }

        return commands;
    }

    /**
     * Appends to the current list instead of replacing it; a null list is first replaced with an
     * empty one.
     */
    public void setCommands(List<String> commands) {
        if (this.commands == null)
            this.commands = new ArrayList<>();

        this.commands.addAll(commands);
    }

    /**
     * Holds at most one entry per scheduler kind, each with its own tick interval and the update
     * types it emits.
     */
    private ConcurrentHashMap<CMIHologramSchedulerType, CMIHologramSchedulerData> schedulerUpdates = new ConcurrentHashMap<>();

    private CMITask scheduler = null;

    /**
     * Clears and cancels through resetScheduler, then re-adds Base (Text at the update interval),
     * Hover every tick when interactable, and PageChange plus Text when a page interval is set and
     * there is more than one page. After that it starts a one-tick async timer.
     */
    private void recheckScheduler() {

        int minInterval = Integer.MAX_VALUE;

        for (CMIHologramSchedulerData data : schedulerUpdates.values()) {
            if (data.getTickInterval() < minInterval)
                minInterval = data.getTickInterval();
        }

        resetScheduler();

        if (getSettings().getUpdateIntervalTicks() > 0) {
            schedulerUpdates.put(CMIHologramSchedulerType.Base, new CMIHologramSchedulerData(getSettings().getUpdateIntervalTicks(), CMIHologramUpdateType.Text));
        }

        if (getInteractionSettings().isInteractable()) {
            schedulerUpdates.put(CMIHologramSchedulerType.Hover, new CMIHologramSchedulerData(1, CMIHologramUpdateType.Hover));
        }

        if (getPageSettings().getPageChangeIntervalTicks() > 0 && getPages().size() > 1) {
            schedulerUpdates.put(CMIHologramSchedulerType.PageChange, new CMIHologramSchedulerData(getPageSettings().getPageChangeIntervalTicks(), CMIHologramUpdateType.PageChange, CMIHologramUpdateType.Text));
        }

        if (scheduler != null)
            return;

        scheduler = CMIScheduler.runTimerAsync(CMI.getInstance(), () -> {

            // The timer cancels itself and clears its entries once no player is in update range;
            // the next range addition starts it again.
            if (getPlayersFromUpdateRange().isEmpty()) {
                resetScheduler();
                return;
            }

            List<CMIHologramUpdateType> allTypes = new ArrayList<>();

            for (CMIHologramSchedulerData d : schedulerUpdates.values()) {
                if (d.cycleTick()) {
                    allTypes.addAll(d.getUpdateTypes());
                }
            }

            // The collected list may hold the same type more than once; the list is fanned out to
            // every player in visibility range.
            if (!allTypes.isEmpty())
                requestUpdate(allTypes);

        }, 1L, 1L);

    }

    /**
     * Runs only for holograms that require permission, and only for online players inside the
     * visibility area. The permission is checked against the hologram's lowercased name. Players
     * who pass are repositioned by the manager; the others are dropped from the manager's ranges
     * and from this hologram's ranges, and the visibility removal queues a Hide.
     */
    public void recheckPermissionAccess() {
        if (!getSettings().isRequiresPermission())
            return;

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!getVisibilityArea().containsLoc(p.getLocation()))
                continue;

            if (PermissionsManager.CMIPerm.hologram_$1.hasPermission(p, 1000L, getName().toLowerCase())) {
                CMI.getInstance().getHologramManager_v2().updatePlayerPositionByUpdateRange(p, p.getLocation());
            } else {
                CMI.getInstance().getHologramManager_v2().removeFromUpdateRange(p.getUniqueId(), this);
                CMI.getInstance().getHologramManager_v2().removeFromVisibilityRange(p.getUniqueId(), this);
                removePlayerFromUpdateRange(p.getUniqueId());
                removePlayerFromVisibilityRange(p.getUniqueId());
            }
        }
    }

    /**
     * Clears the entries too, so a timer tick that is already running collects no types.
     */
    protected synchronized void resetScheduler() {
        schedulerUpdates.clear();

        if (scheduler != null)
            scheduler.cancel();
        scheduler = null;
    }

    public CMIHologramSettings getSettings() {
        return settings;
    }

    public CMIHologramBase_v2 setSettings(CMIHologramSettings settings) {
        this.settings = settings;
        return this;
    }

    public CMIHologramIconSettings getIconSettings() {
        return iconSettings;
    }

    public CMIHologramBoardSettings getBoardSettings() {
        return boardSettings;
    }

    public CMIHologramBase_v2 setBoardSettings(CMIHologramBoardSettings boardSettings) {
        this.boardSettings = boardSettings;
        return this;
    }

    public CMIHologramBase_v2 setIconSettings(CMIHologramIconSettings iconSettings) {
        this.iconSettings = iconSettings;
        return this;
    }

    public CMIHologramAnimationSettings getAnimationSettings() {
        return animationSettings;
    }

    public CMIHologramBase_v2 setAnimationSettings(CMIHologramAnimationSettings animationOptions) {
        this.animationSettings = animationOptions;
        return this;
    }

    public CMIHologramPageSettings getPageSettings() {
        return pageSettings;
    }

    public CMIHologramBase_v2 setPageSettings(CMIHologramPageSettings pageSettings) {
        this.pageSettings = pageSettings;
        return this;
    }

    public CMIHologramHoverModule getHoverModule() {
        return hoverModule;
    }
}
