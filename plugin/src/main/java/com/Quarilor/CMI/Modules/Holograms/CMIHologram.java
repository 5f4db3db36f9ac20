/*
 * Keeps a hologram's lines and settings, plus, for each player, the page they are on and the
 * packet entities they were sent. canSee decides visibility, and checkPlayer applies it by calling
 * show or hide. show always clears a player's old entities first and records the new ones in
 * viewers, which hide, update and refresh read back. tick, called from outside, drops offline
 * viewers, rechecks every online player, and then either turns pages or refreshes text according
 * to the two interval fields. save and load use the same section keys.
 */
package com.Quarilor.CMI.Modules.Holograms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Modules.Display.CMIBillboard;
import com.Quarilor.CMI.Modules.Display.CMITextAlignment;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Colors.CMITextColor;
import net.Quarilor.CMILib.Container.CMICuboidArea;
import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.Effects.CMIEffect;
import net.Quarilor.CMILib.Effects.CMIEffectManager.CMIParticle;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * A hologram: lines of text (or item icons) floating at a location. Each line is shown to every
 * player within its show range as a packet-only entity through the game adapter, so every viewer
 * can be on a page of their own. A line "!nextpage!" starts a new page. Lines "ICON:[material]" or
 * "SICON:[material]" show that item; a line written as "&lt;T&gt;text&lt;/T&gt;&lt;H&gt;hover&lt;/H&gt;&lt;C&gt;command&lt;/C&gt;" shows its
 * text part.
 */
public class CMIHologram {

    /**
     * getPageLines compares lines trimmed and without case, so " !NextPage! " also splits pages.
     */
    public static final String NEXT_PAGE = "!nextpage!";

    private final String name;
    private CMILocation location;
    private List<String> lines = new ArrayList<String>();
    private List<String> commands = new ArrayList<String>();
    private String group = null;
    private boolean persistent = false;
    private boolean enabled = true;

    /**
     * This is the height given to each text line, while iconSpacing is the height given to each
     * ICON:/SICON: line. show and getHeight both add them up.
     */
    private double spacing = 0.28D;
    private double iconSpacing = 0.6D;
    private boolean downOrder = true;
    private int showRange = 32;
    private int updateRange = 16;
    /**
     * Any value at 0 or below turns off the timed text update in tick; pageChangeIntervalSec works
     * the same way for page turns.
     */
    private double updateIntervalSec = -1D;
    private double pageChangeIntervalSec = -1D;
    /**
     * 0 means no line-of-sight checks, as isCheckLineOfSight reports.
     */
    private double losUpdateIntervalSec = 0D;
    private boolean requiresPermission = false;
    private boolean uSync = false;

    private boolean newDisplayMethod = false;
    private CMIBillboard billboard = CMIBillboard.CENTER;
    private boolean doubleSided = true;
    private int yaw = 0;
    private int pitch = 0;
    private CMITextAlignment textAlignment = CMITextAlignment.CENTER;
    private boolean shadowed = false;
    private int textAlpha = 255;
    private int lineWidth = 1000;
    private int backgroundAlpha = 150;
    private CMITextColor backgroundColor = CMITextColor.BLACK;
    private int skyLevel = -1;
    private int blockLevel = -1;
    private double scaleW = 1D;
    private double scaleH = 1D;
    private double iconScale = 1D;
    private int iconPitch = 0;
    private int iconYaw = 0;
    private float iconOffsetX = 0F;

    private boolean autoPagination = false;
    private int autoPaginationOffset = 0;

    private boolean interactable = false;
    private boolean newIneractionMethod = true;
    private boolean bigButton = false;
    private boolean showParticle = true;
    private boolean showHoverParticle = false;
    private boolean stabilizedHoverParticles = false;
    private CMIEffect hoverEffect = new CMIEffect(CMIParticle.FLAME);
    private int particleCount = 1;
    private double particleSpacing = 0.2D;
    private double extraParticleHeight = 0D;
    private double extraParticleWidth = 0D;
    private double particleOffsetX = 0D;
    private double particleOffsetY = 0D;

    /**
     * Cubes are built lazily by getArea and getAreaExtra. They are set back to null whenever the
     * location or a range changes, so they get rebuilt from the new values.
     */
    private CMICuboidArea area = null;
    private CMICuboidArea areaExtra = null;

    /** Page each player looks at (0 based) */
    private final Map<UUID, Integer> pages = new HashMap<UUID, Integer>();
    /** Line entities each viewer was sent */
    private final Map<UUID, List<CMIDataWatcher>> viewers = new HashMap<UUID, List<CMIDataWatcher>>();
    /** Players who may see this hologram while it needs a permission */
    private final Set<UUID> permitted = new HashSet<UUID>();
    /**
     * Players whose permission was already asked, whether they hold it or not. Together with
     * permitted, this keeps one answer per player until recheckPermissionAccess clears both.
     */
    private final Set<UUID> checkedPermission = new HashSet<UUID>();

    /**
     * Both timers start when the hologram is built, so the first timed update or page turn comes
     * one interval later.
     */
    private long lastUpdate = System.currentTimeMillis();
    private long lastPageChange = System.currentTimeMillis();

    public CMIHologram(String name, Location location) {
	this.name = name;
	this.location = new CMILocation(location);
    }

    public String getName() {
	return name;
    }

    public CMILocation getLocation() {
	return location;
    }

    /**
     * Moves the hologram; every viewer gets it anew at the new place.
     */
    public void setLoc(Location loc) {
	// The hologram is hidden at the old place first. That empties viewers, so the next checkPlayer
	// shows it anew at the new location.
	hide();
	this.location = new CMILocation(loc);
	// The cached cubes were centred on the old location.
	area = null;
	areaExtra = null;
    }

    /**
     * The hologram's world, null while that world is not loaded.
     */
    public World getWorld() {
	return location == null ? null : location.getWorld();
    }

    public String getGroup() {
	return group;
    }

    public void setGroup(String group) {
	this.group = group;
    }

    /**
     * Marks the hologram to be written to the holograms file.
     */
    public void makePersistent() {
	persistent = true;
    }

    public boolean isPersistent() {
	return persistent;
    }

    // Lines and pages

    public List<String> getLines() {
	return lines;
    }

    public void setLines(List<String> lines) {
	// The list is copied, so later changes to the caller's list leave the hologram alone;
	// getLines, by contrast, hands out the live list.
	this.lines = new ArrayList<String>(lines);
    }

    public void setLines(String[] lines) {
	this.lines = new ArrayList<String>(java.util.Arrays.asList(lines));
    }

    public void addLine(String line) {
	lines.add(line);
    }

    /**
     * Throws when there is no line at index.
     */
    public void setLine(int index, String line) {
	lines.set(index, line);
    }

    /**
     * Throws when there is no line at index.
     */
    public void removeLine(int index) {
	lines.remove(index);
    }

    /**
     * The lines split into pages at the !nextpage! lines.
     */
    public List<List<String>> getPageLines() {
	// Lines [a, !nextpage!, b] give [[a], [b]]. A trailing !nextpage! gives an empty last page,
	// and no lines at all give one empty page, so the page count is never below 1.
	List<List<String>> result = new ArrayList<List<String>>();
	List<String> current = new ArrayList<String>();
	for (String one : lines) {
	    if (one != null && one.trim().equalsIgnoreCase(NEXT_PAGE)) {
		result.add(current);
		current = new ArrayList<String>();
		continue;
	    }
	    // Null lines become "", so page lines handed to show and getText are never null.
	    current.add(one == null ? "" : one);
	}
	result.add(current);
	return result;
    }

    public int getPageCount() {
	return getPageLines().size();
    }

    /**
     * Keeps every player's page within the pages there are, after lines changed.
     */
    public void updatePages() {
	int count = getPageCount();
	for (Map.Entry<UUID, Integer> one : pages.entrySet()) {
	    // Stored pages past the end drop to the last page. Since the count is at least 1, the
	    // value never falls below 0.
	    if (one.getValue() >= count)
		one.setValue(count - 1);
	}
    }

    public int getPage(UUID uuid) {
	Integer page = pages.get(uuid);
	// A player who never turned a page is on page 0. A stored page past the end is clamped: stored
	// 4 with 3 pages gives 2.
	return page == null ? 0 : Math.min(page, getPageCount() - 1);
    }

    public void goToNextPage(UUID uuid) {
	int page = getPage(uuid) + 1;
	// This wraps from the last page to the first: with 3 pages, page 2 goes to 0.
	pages.put(uuid, page >= getPageCount() ? 0 : page);
    }

    public void goToPrevPage(UUID uuid) {
	int page = getPage(uuid) - 1;
	// This wraps from the first page to the last: with 3 pages, page 0 goes to 2.
	pages.put(uuid, page < 0 ? getPageCount() - 1 : page);
    }

    /**
     * Page numbers start from 1; a number past the last page shows the last one.
     */
    public void goToPage(UUID uuid, int page) {
	// The 1-based number becomes 0-based and is clamped: with 3 pages, 0 gives 0 and 7 gives 2.
	pages.put(uuid, Math.max(0, Math.min(page - 1, getPageCount() - 1)));
    }

    /**
     * The lines a player sees: the page they are on.
     */
    public List<String> getLinesFor(UUID uuid) {
	// getPage keeps the index within the pages that exist, so this get never goes out of range.
	return getPageLines().get(getPage(uuid));
    }

    public List<String> getCommands() {
	return commands;
    }

    /**
     * The interaction commands, with [playerName] filled in for the player (kept as is for null).
     */
    public List<String> getCommands(Player player) {
	// A null player gets the stored list itself, not a new one.
	if (player == null)
	    return commands;
	List<String> result = new ArrayList<String>();
	for (String one : commands)
	    result.add(one.replace("[playerName]", player.getName()));
	return result;
    }

    public void setCommands(List<String> commands) {
	this.commands = new ArrayList<String>(commands);
    }

    /**
     * Height of the tallest page: its text lines and icons with their spacing.
     */
    public double getHeight() {
	double height = 0;
	for (List<String> page : getPageLines()) {
	    double h = 0;
	    // With the default spacings, a page of two text lines and one icon is 0.28 + 0.28 + 0.6 =
	    // 1.16 high.
	    for (String one : page)
		h += isIcon(one) ? iconSpacing : spacing;
	    height = Math.max(height, h);
	}
	return height;
    }

    // Showing

    public boolean isEnabled() {
	return enabled;
    }

    public void enable() {
	enabled = true;
    }

    /**
     * Turns the hologram off and takes it away from every viewer.
     */
    public void disable() {
	enabled = false;
	hide();
    }

    /**
     * Whether the player is to see the hologram: enabled, same world, within show range, and
     * holding its permission when one is needed.
     */
    public boolean canSee(Player player) {
	// A null world can neither be compared nor measured, so it is ruled out before the checks
	// below.
	if (!enabled || player == null || !player.isOnline() || getWorld() == null)
	    return false;
	if (!player.getWorld().equals(getWorld()))
	    return false;
	// The world check above comes first, so distance is only taken within one world. The range is
	// a straight-line distance (a sphere), while getArea builds a cube.
	if (player.getLocation().distance(location) > showRange)
	    return false;
	return !requiresPermission || hasAccess(player);
    }

    private boolean hasAccess(Player player) {
	// The permission is asked once per player; later calls read the cached answer from permitted.
	if (!checkedPermission.contains(player.getUniqueId())) {
	    checkedPermission.add(player.getUniqueId());
	    // The permission is asked with the lower-cased hologram name.
	    if (PermissionsManager.CMIPerm.hologram_$1.hasPermission(player, name.toLowerCase()))
		permitted.add(player.getUniqueId());
	}
	return permitted.contains(player.getUniqueId());
    }

    /**
     * Forgets who had the permission to see it, so it is asked again.
     */
    public void recheckPermissionAccess() {
	permitted.clear();
	checkedPermission.clear();
    }

    public boolean isShownTo(UUID uuid) {
	return viewers.containsKey(uuid);
    }

    public Set<UUID> getViewers() {
	return new HashSet<UUID>(viewers.keySet());
    }

    /**
     * Shows or hides the hologram for the player as canSee says.
     */
    public void checkPlayer(Player player) {
	// checkPlayer acts only on a change, so repeated calls in the same state send no packets.
	boolean see = canSee(player);
	if (see && !isShownTo(player.getUniqueId()))
	    show(player);
	else if (!see && isShownTo(player.getUniqueId()))
	    hide(player);
    }

    /**
     * Sends the player the lines of their page, the first on top.
     */
    public void show(Player player) {
	// The old entities are removed first, so a repeated show leaves no stale lines on the client.
	hide(player);
	List<CMIDataWatcher> sent = new ArrayList<CMIDataWatcher>();
	List<String> page = getLinesFor(player.getUniqueId());
	double offset = 0;
	double height = 0;
	// The full page height is needed before placing lines in up order, where the first line sits
	// highest.
	for (String one : page)
	    height += isIcon(one) ? iconSpacing : spacing;
	for (String one : page) {
	    // In down order, the first line sits at the location and each next line lower. In up
	    // order, the page sits above the location. For two text lines at 0.28, down gives 0 and
	    // -0.28, and up gives 0.56 and 0.28.
	    Location loc = location.clone().add(0, downOrder ? -offset : height - offset, 0);
	    // The offset grows after placing a line, so each line's own spacing decides where the next
	    // line goes.
	    offset += isIcon(one) ? iconSpacing : spacing;
	    CMIDataWatcher watcher = CMI.getInstance().getNMS().spawnHologram(player, loc, getText(one, player), getIcon(one));
	    // Lines the adapter returned no entity for are left out. sent can then be shorter than the
	    // page, and update will see the size mismatch and show the page anew.
	    if (watcher != null)
		sent.add(watcher);
	}
	// This entry is what isShownTo, update, refresh and hide read.
	viewers.put(player.getUniqueId(), sent);
    }

    /**
     * Takes the lines away from the player.
     */
    public void hide(Player player) {
	// A player who is not a viewer gets null here, and nothing is sent.
	List<CMIDataWatcher> sent = viewers.remove(player.getUniqueId());
	if (sent == null)
	    return;
	for (CMIDataWatcher one : sent)
	    CMI.getInstance().getNMS().removeHologram(player, one.getId());
    }

    /**
     * Takes the hologram away from every viewer.
     */
    public void hide() {
	// Keys are copied because hide(player) removes entries while the loop runs. Offline players
	// are only dropped from the map, with no packets.
	for (UUID one : new ArrayList<UUID>(viewers.keySet())) {
	    Player player = Bukkit.getPlayer(one);
	    if (player != null)
		hide(player);
	    else
		viewers.remove(one);
	}
    }

    /**
     * Drops what is known about the player: the lines sent and the permission check.
     */
    public void removeFromCache(UUID uuid) {
	// Online players get their entities removed. The removes below then also cover offline players
	// and the permission cache.
	Player player = Bukkit.getPlayer(uuid);
	if (player != null)
	    hide(player);
	viewers.remove(uuid);
	permitted.remove(uuid);
	checkedPermission.remove(uuid);
    }

    /**
     * Sends the player their page again: line texts in place when the line count is the same,
     * otherwise the hologram anew.
     */
    public void update(Player player) {
	List<CMIDataWatcher> sent = viewers.get(player.getUniqueId());
	// A player who is not a viewer is not updated; checkPlayer decides whether to show them the
	// hologram.
	if (sent == null) {
	    checkPlayer(player);
	    return;
	}
	List<String> page = getLinesFor(player.getUniqueId());
	// Entities line up with lines by index, so a different count needs a full show.
	if (page.size() != sent.size()) {
	    show(player);
	    return;
	}
	// Same count: each entity gets its line's current text and icon in place.
	for (int i = 0; i < page.size(); i++)
	    CMI.getInstance().getNMS().updateHologram(player, sent.get(i), getText(page.get(i), player), getIcon(page.get(i)));
    }

    /**
     * Sends every viewer their page again, and shows or hides it for players who came or left.
     */
    public void update() {
	// The timer is reset on every call, including calls from outside tick, so the next timed
	// update counts from here.
	lastUpdate = System.currentTimeMillis();
	// Keys are copied since hide and remove change viewers during the loop. Viewers who can no
	// longer see the hologram are hidden.
	for (UUID one : new ArrayList<UUID>(viewers.keySet())) {
	    Player player = Bukkit.getPlayer(one);
	    if (player == null) {
		viewers.remove(one);
		continue;
	    }
	    if (canSee(player))
		update(player);
	    else
		hide(player);
	}
	// This pass picks up players who came into range. Those already updated above are still shown,
	// so checkPlayer does nothing for them.
	for (Player player : Bukkit.getOnlinePlayers())
	    checkPlayer(player);
    }

    /**
     * Shows the hologram anew to every viewer, after a change of lines or look.
     */
    public void refresh() {
	// Unlike update, every viewer who can still see it gets all entities removed and sent anew,
	// which also places lines at new heights or pages.
	for (UUID one : new ArrayList<UUID>(viewers.keySet())) {
	    Player player = Bukkit.getPlayer(one);
	    if (player != null && canSee(player))
		show(player);
	    else if (player != null)
		hide(player);
	    else
		viewers.remove(one);
	}
    }

    /**
     * Called about once a second: shows or hides it for every online player, updates the text when
     * the update interval passed and turns everybody's page when the page interval passed.
     */
    public void tick() {
	// The iterator's remove drops offline players while walking the key set without breaking the
	// loop.
	for (Iterator<UUID> it = viewers.keySet().iterator(); it.hasNext();) {
	    if (Bukkit.getPlayer(it.next()) == null)
		it.remove();
	}
	for (Player player : Bukkit.getOnlinePlayers())
	    checkPlayer(player);
	long now = System.currentTimeMillis();
	// The two branches exclude each other. When both intervals have passed, only the page turn
	// runs; lastUpdate is not reset, so the text update comes on a later tick. Page turns need at
	// least two pages.
	if (pageChangeIntervalSec > 0 && getPageCount() > 1 && now - lastPageChange >= pageChangeIntervalSec * 1000D) {
	    lastPageChange = now;
	    // Only current viewers turn a page; getViewers returns a copy, so the loop is not
	    // disturbed.
	    for (UUID one : getViewers())
		goToNextPage(one);
	    refresh();
	} else if (updateIntervalSec > 0 && now - lastUpdate >= updateIntervalSec * 1000D) {
	    update();
	}
    }

    private static boolean isIcon(String line) {
	// The prefixes are matched with case, so a lower-case "icon:" line counts as text.
	return line != null && (line.startsWith("ICON:") || line.startsWith("SICON:"));
    }

    /**
     * The item an ICON:/SICON: line shows ([material]-[amount]), null for text lines.
     */
    private static ItemStack getIcon(String line) {
	if (!isIcon(line))
	    return null;
	// Everything after the first colon, trimmed: "ICON:DIAMOND-5" gives "DIAMOND-5".
	String value = line.substring(line.indexOf(':') + 1).trim();
	int amount = 1;
	if (value.contains("-")) {
	    try {
		// The amount is the part after the last dash: "DIAMOND-5" gives 5 DIAMOND. When that part
		// is not a number, the value stays whole and the amount stays 1.
		amount = Integer.parseInt(value.substring(value.lastIndexOf('-') + 1));
		value = value.substring(0, value.lastIndexOf('-'));
	    } catch (NumberFormatException e) {
	    }
	}
	// %enchanted% is removed before the name is matched; an unknown name shows stone.
	Material material = Material.matchMaterial(value.replace("%enchanted%", ""));
	return new ItemStack(material == null ? Material.STONE : material, amount);
    }

    /**
     * The text a line shows to the player: placeholders filled in, colours translated, the text
     * part of a text/hover/command line, nothing for an icon.
     */
    private static String getText(String line, Player player) {
	if (line == null || isIcon(line))
	    return "";
	if (line.contains("<T>") && line.contains("</T>"))
	    line = line.substring(line.indexOf("<T>") + 3, line.indexOf("</T>"));
	// [playerName] is filled in before the placeholders, and colours are translated last, so
	// colour codes coming from placeholders are translated too.
	return CMIChatColor.translate(CMI.getInstance().getPlaceholderAPIManager().updatePlaceHolders(player, line.replace("[playerName]", player.getName())));
    }

    // Areas

    /**
     * The cube around the hologram within which players see it (show range).
     */
    public CMICuboidArea getArea() {
	// This stays null while the world is not loaded and is retried on the next call.
	if (area == null)
	    area = makeArea(showRange);
	return area;
    }

    public void setArea(CMICuboidArea area) {
	this.area = area;
    }

    /**
     * The cube around the hologram within which players trigger its update (update range).
     */
    public CMICuboidArea getAreaExtra() {
	if (areaExtra == null)
	    areaExtra = makeArea(updateRange);
	return areaExtra;
    }

    public void setAreaExtra(CMICuboidArea areaExtra) {
	this.areaExtra = areaExtra;
    }

    private CMICuboidArea makeArea(int range) {
	if (getWorld() == null)
	    return null;
	CMICuboidArea a = new CMICuboidArea(getWorld());
	Vector center = location.toVector();
	// The cube's side is twice the range: range 32 around x = 100 spans 68 to 132.
	a.setLowPoint(center.clone().subtract(new Vector(range, range, range)));
	a.setHighPoint(center.clone().add(new Vector(range, range, range)));
	return a;
    }

    // Settings

    public double getSpacing() {
	return spacing;
    }

    public void setSpacing(double spacing) {
	// Negative spacing is raised to 0.
	this.spacing = Math.max(0, spacing);
    }

    public double getIconSpacing() {
	return iconSpacing;
    }

    public void setIconSpacing(double iconSpacing) {
	this.iconSpacing = Math.max(0, iconSpacing);
    }

    public boolean isDownOrder() {
	return downOrder;
    }

    public void setDownOrder(boolean downOrder) {
	this.downOrder = downOrder;
    }

    public int getShowRange() {
	return showRange;
    }

    public void setShowRange(int showRange) {
	// The range is at least 1, and the cached cube is dropped so it is rebuilt at the new size.
	this.showRange = Math.max(1, showRange);
	area = null;
    }

    public int getUpdateRange() {
	return updateRange;
    }

    public void setUpdateRange(int updateRange) {
	// The update cube is dropped the same way.
	this.updateRange = Math.max(1, updateRange);
	areaExtra = null;
    }

    public double getUpdateIntervalSec() {
	return updateIntervalSec;
    }

    public void setUpdateIntervalSec(double updateIntervalSec) {
	this.updateIntervalSec = updateIntervalSec;
    }

    public double getPageChangeIntervalSec() {
	return pageChangeIntervalSec;
    }

    public void setPageChangeIntervalSec(double pageChangeIntervalSec) {
	this.pageChangeIntervalSec = pageChangeIntervalSec;
    }

    public double getLOSupdateIntervalSec() {
	return losUpdateIntervalSec;
    }

    public void setLOSInterval(double interval) {
	// Negative values become 0, which turns line-of-sight checks off.
	this.losUpdateIntervalSec = Math.max(0, interval);
    }

    /**
     * Line of sight is considered while its check interval is above 0.
     */
    public boolean isCheckLineOfSight() {
	return losUpdateIntervalSec > 0;
    }

    public boolean isRequiresPermission() {
	return requiresPermission;
    }

    public void setPermissionRequirement(boolean requiresPermission) {
	this.requiresPermission = requiresPermission;
	// The cached answers no longer fit the new rule, so every player is asked again.
	recheckPermissionAccess();
    }

    public boolean isuSync() {
	return uSync;
    }

    public void setuSync(boolean uSync) {
	this.uSync = uSync;
    }

    public boolean isNewDisplayMethod() {
	return newDisplayMethod;
    }

    public void setNewDisplayMethod(boolean newDisplayMethod) {
	this.newDisplayMethod = newDisplayMethod;
    }

    public CMIBillboard getBillboard() {
	return billboard;
    }

    public void setBillboard(CMIBillboard billboard) {
	this.billboard = billboard;
    }

    public boolean isDoubleSided() {
	return doubleSided;
    }

    public void setDoubleSided(boolean doubleSided) {
	this.doubleSided = doubleSided;
    }

    public int getYaw() {
	return yaw;
    }

    public void setYaw(int yaw) {
	this.yaw = yaw;
    }

    public int getPitch() {
	return pitch;
    }

    public void setPitch(int pitch) {
	this.pitch = pitch;
    }

    public CMITextAlignment getTextAlignment() {
	return textAlignment;
    }

    public void setTextAlignment(CMITextAlignment textAlignment) {
	this.textAlignment = textAlignment;
    }

    public boolean isShadowed() {
	return shadowed;
    }

    public void setShadowed(boolean shadowed) {
	this.shadowed = shadowed;
    }

    public int getTextAlpha() {
	return textAlpha;
    }

    public void setTextAlpha(int textAlpha) {
	// The value is clamped to 0–255; for example, 300 becomes 255.
	this.textAlpha = Math.max(0, Math.min(255, textAlpha));
    }

    public int getLineWidth() {
	return lineWidth;
    }

    public void setLineWidth(int lineWidth) {
	// The width is at least 1.
	this.lineWidth = Math.max(1, lineWidth);
    }

    public int getBackgroundAlpha() {
	return backgroundAlpha;
    }

    public void setBackgroundAlpha(int backgroundAlpha) {
	// The value is clamped to 0–255 like the text alpha.
	this.backgroundAlpha = Math.max(0, Math.min(255, backgroundAlpha));
    }

    public CMITextColor getBackgroundColor() {
	return backgroundColor;
    }

    public void setBackgroundColor(CMITextColor backgroundColor) {
	this.backgroundColor = backgroundColor;
    }

    public int getSkyLevel() {
	return skyLevel;
    }

    public void setSkyLevel(int skyLevel) {
	this.skyLevel = skyLevel;
    }

    public int getBlockLevel() {
	return blockLevel;
    }

    public void setBlockLevel(int blockLevel) {
	this.blockLevel = blockLevel;
    }

    public double getScaleW() {
	return scaleW;
    }

    public void setScaleW(double scaleW) {
	// The floor of 0.01 keeps the scale above zero.
	this.scaleW = Math.max(0.01D, scaleW);
    }

    public double getScaleH() {
	return scaleH;
    }

    public void setScaleH(double scaleH) {
	this.scaleH = Math.max(0.01D, scaleH);
    }

    public double getIconScale() {
	return iconScale;
    }

    public void setIconScale(double iconScale) {
	this.iconScale = Math.max(0.01D, iconScale);
    }

    public int getIconPitch() {
	return iconPitch;
    }

    public void setIconPitch(int iconPitch) {
	this.iconPitch = iconPitch;
    }

    public int getIconYaw() {
	return iconYaw;
    }

    public void setIconYaw(int iconYaw) {
	this.iconYaw = iconYaw;
    }

    public float getIconOffsetX() {
	return iconOffsetX;
    }

    public void setIconOffsetX(float iconOffsetX) {
	this.iconOffsetX = iconOffsetX;
    }

    public boolean isAutoPagination() {
	return autoPagination;
    }

    public void setAutoPagination(boolean autoPagination) {
	this.autoPagination = autoPagination;
    }

    public int getAutoPaginationOffset() {
	return autoPaginationOffset;
    }

    public void setAutoPaginationOffset(int autoPaginationOffset) {
	this.autoPaginationOffset = autoPaginationOffset;
    }

    public boolean isInteractable() {
	return interactable;
    }

    public void setInteractable(boolean interactable) {
	this.interactable = interactable;
    }

    public boolean isNewIneractionMethod() {
	return newIneractionMethod;
    }

    public void setNewIneractionMethod(boolean newIneractionMethod) {
	this.newIneractionMethod = newIneractionMethod;
    }

    public boolean isBigButton() {
	return bigButton;
    }

    public void setBigButton(boolean bigButton) {
	this.bigButton = bigButton;
    }

    public boolean isShowParticle() {
	return showParticle;
    }

    public void setShowParticle(boolean showParticle) {
	this.showParticle = showParticle;
    }

    public boolean isShowHoverParticle() {
	return showHoverParticle;
    }

    public void setShowHoverParticle(boolean showHoverParticle) {
	this.showHoverParticle = showHoverParticle;
    }

    public boolean isStabilizedHoverParticles() {
	return stabilizedHoverParticles;
    }

    public void setStabilizedHoverParticles(boolean stabilizedHoverParticles) {
	this.stabilizedHoverParticles = stabilizedHoverParticles;
    }

    public CMIEffect getHoverEffect() {
	return hoverEffect;
    }

    /**
     * The particle kind shown while a player points at the hologram.
     */
    public void setHoverEffect(CMIParticle particle) {
	// null is ignored, so the previous effect stays.
	if (particle != null)
	    this.hoverEffect = new CMIEffect(particle);
    }

    public int getParticleCount() {
	return particleCount;
    }

    public void setParticleCount(int particleCount) {
	// At least one particle is kept.
	this.particleCount = Math.max(1, particleCount);
    }

    public double getParticleSpacing() {
	return particleSpacing;
    }

    public void setParticleSpacing(double particleSpacing) {
	this.particleSpacing = particleSpacing;
    }

    public double getExtraParticleHeight() {
	return extraParticleHeight;
    }

    public void setExtraParticleHeight(double extraParticleHeight) {
	this.extraParticleHeight = extraParticleHeight;
    }

    public double getExtraParticleWidth() {
	return extraParticleWidth;
    }

    public void setExtraParticleWidth(double extraParticleWidth) {
	this.extraParticleWidth = extraParticleWidth;
    }

    public double getParticleOffsetX() {
	return particleOffsetX;
    }

    public void setParticleOffsetX(double particleOffsetX) {
	this.particleOffsetX = particleOffsetX;
    }

    public double getParticleOffsetY() {
	return particleOffsetY;
    }

    public void setParticleOffsetY(double particleOffsetY) {
	this.particleOffsetY = particleOffsetY;
    }

    // Saving

    /**
     * Writes the hologram's location, lines and settings into its section.
     */
    public void save(org.bukkit.configuration.ConfigurationSection s) {
	s.set("Location", CMILocation.toString(location));
	s.set("Lines", lines);
	// Bukkit removes a key set to null, so a hologram without commands writes no Commands entry.
	s.set("Commands", commands.isEmpty() ? null : commands);
	s.set("Group", group);
	s.set("Enabled", enabled);
	s.set("Spacing", spacing);
	s.set("IconSpacing", iconSpacing);
	s.set("DownOrder", downOrder);
	s.set("ShowRange", showRange);
	s.set("UpdateRange", updateRange);
	s.set("UpdateInterval", updateIntervalSec);
	s.set("PageInterval", pageChangeIntervalSec);
	s.set("LOSInterval", losUpdateIntervalSec);
	s.set("Permission", requiresPermission);
	s.set("USync", uSync);
	s.set("NewDisplayMethod", newDisplayMethod);
	s.set("Billboard", billboard.name());
	s.set("DoubleSided", doubleSided);
	s.set("Yaw", yaw);
	s.set("Pitch", pitch);
	s.set("Alignment", textAlignment.name());
	s.set("Shadow", shadowed);
	s.set("TextAlpha", textAlpha);
	s.set("LineWidth", lineWidth);
	s.set("BackgroundAlpha", backgroundAlpha);
	// The colour is stored as hex, and load reads it back with getByHex.
	s.set("BackgroundColor", backgroundColor.getHex());
	s.set("SkyLevel", skyLevel);
	s.set("BlockLevel", blockLevel);
	s.set("ScaleW", scaleW);
	s.set("ScaleH", scaleH);
	s.set("IconScale", iconScale);
	s.set("IconPitch", iconPitch);
	s.set("IconYaw", iconYaw);
	// The float is widened to double; load reads it with getDouble and casts it back.
	s.set("IconOffsetX", (double) iconOffsetX);
	s.set("AutoPagination", autoPagination);
	s.set("AutoPaginationOffset", autoPaginationOffset);
	s.set("Interactable", interactable);
	s.set("NewInteractionMethod", newIneractionMethod);
	s.set("BigButton", bigButton);
	s.set("ShowParticle", showParticle);
	s.set("ShowHoverParticle", showHoverParticle);
	s.set("StabilizedHoverParticles", stabilizedHoverParticles);
	// load reads this back with CMIEffect.deserialize.
	s.set("HoverEffect", hoverEffect.serialize());
	s.set("ParticleCount", particleCount);
	s.set("ParticleSpacing", particleSpacing);
	s.set("ParticleHeight", extraParticleHeight);
	s.set("ParticleWidth", extraParticleWidth);
	s.set("ParticleOffsetX", particleOffsetX);
	s.set("ParticleOffsetY", particleOffsetY);
    }

    /**
     * A hologram read back from a section save() wrote; null without a readable location.
     */
    public static CMIHologram load(String name, org.bukkit.configuration.ConfigurationSection s) {
	// Without a readable location nothing can be placed, so load gives null.
	CMILocation loc = CMILocation.fromString(s.getString("Location"));
	if (loc == null)
	    return null;
	CMIHologram h = new CMIHologram(name, loc);
	// The parsed location object replaces the copy the constructor made.
	h.location = loc;
	// Loaded holograms count as persistent, so the next save writes them again.
	h.persistent = true;
	h.lines = new ArrayList<String>(s.getStringList("Lines"));
	h.commands = new ArrayList<String>(s.getStringList("Commands"));
	h.group = s.getString("Group");
	// Each read falls back to the new instance's default, so a missing key keeps the default.
	h.enabled = s.getBoolean("Enabled", h.enabled);
	h.spacing = s.getDouble("Spacing", h.spacing);
	h.iconSpacing = s.getDouble("IconSpacing", h.iconSpacing);
	h.downOrder = s.getBoolean("DownOrder", h.downOrder);
	// Values go straight into the fields, so the setters' clamps do not apply to them, and the
	// cubes are built later from these ranges.
	h.showRange = s.getInt("ShowRange", h.showRange);
	h.updateRange = s.getInt("UpdateRange", h.updateRange);
	h.updateIntervalSec = s.getDouble("UpdateInterval", h.updateIntervalSec);
	h.pageChangeIntervalSec = s.getDouble("PageInterval", h.pageChangeIntervalSec);
	h.losUpdateIntervalSec = s.getDouble("LOSInterval", h.losUpdateIntervalSec);
	h.requiresPermission = s.getBoolean("Permission", h.requiresPermission);
	h.uSync = s.getBoolean("USync", h.uSync);
	h.newDisplayMethod = s.getBoolean("NewDisplayMethod", h.newDisplayMethod);
	h.billboard = CMIBillboard.getByName(s.getString("Billboard"), h.billboard);
	h.doubleSided = s.getBoolean("DoubleSided", h.doubleSided);
	h.yaw = s.getInt("Yaw", h.yaw);
	h.pitch = s.getInt("Pitch", h.pitch);
	h.textAlignment = CMITextAlignment.getByName(s.getString("Alignment"), h.textAlignment);
	h.shadowed = s.getBoolean("Shadow", h.shadowed);
	h.textAlpha = s.getInt("TextAlpha", h.textAlpha);
	h.lineWidth = s.getInt("LineWidth", h.lineWidth);
	h.backgroundAlpha = s.getInt("BackgroundAlpha", h.backgroundAlpha);
	// An unknown or missing hex keeps the default black.
	CMITextColor color = CMITextColor.getByHex(s.getString("BackgroundColor"));
	if (color != null)
	    h.backgroundColor = color;
	h.skyLevel = s.getInt("SkyLevel", h.skyLevel);
	h.blockLevel = s.getInt("BlockLevel", h.blockLevel);
	h.scaleW = s.getDouble("ScaleW", h.scaleW);
	h.scaleH = s.getDouble("ScaleH", h.scaleH);
	h.iconScale = s.getDouble("IconScale", h.iconScale);
	h.iconPitch = s.getInt("IconPitch", h.iconPitch);
	h.iconYaw = s.getInt("IconYaw", h.iconYaw);
	h.iconOffsetX = (float) s.getDouble("IconOffsetX", h.iconOffsetX);
	h.autoPagination = s.getBoolean("AutoPagination", h.autoPagination);
	h.autoPaginationOffset = s.getInt("AutoPaginationOffset", h.autoPaginationOffset);
	h.interactable = s.getBoolean("Interactable", h.interactable);
	h.newIneractionMethod = s.getBoolean("NewInteractionMethod", h.newIneractionMethod);
	h.bigButton = s.getBoolean("BigButton", h.bigButton);
	h.showParticle = s.getBoolean("ShowParticle", h.showParticle);
	h.showHoverParticle = s.getBoolean("ShowHoverParticle", h.showHoverParticle);
	h.stabilizedHoverParticles = s.getBoolean("StabilizedHoverParticles", h.stabilizedHoverParticles);
	// When the text cannot be read back, the default flame effect stays.
	CMIEffect effect = CMIEffect.deserialize(s.getString("HoverEffect"));
	if (effect != null)
	    h.hoverEffect = effect;
	h.particleCount = s.getInt("ParticleCount", h.particleCount);
	h.particleSpacing = s.getDouble("ParticleSpacing", h.particleSpacing);
	h.extraParticleHeight = s.getDouble("ParticleHeight", h.extraParticleHeight);
	h.extraParticleWidth = s.getDouble("ParticleWidth", h.extraParticleWidth);
	h.particleOffsetX = s.getDouble("ParticleOffsetX", h.particleOffsetX);
	h.particleOffsetY = s.getDouble("ParticleOffsetY", h.particleOffsetY);
	return h;
    }
}
