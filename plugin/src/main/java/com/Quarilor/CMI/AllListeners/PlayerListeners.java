package com.Quarilor.CMI.AllListeners;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.events.CMIGUICloseEvent;

import net.Quarilor.CMILib.GUI.CMIGui;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

/**
 * Player happenings the user record follows: where the player died, temporary god mode, signs
 * written (for sign spies), and the closing of the plug-in's window screens.
 */
public class PlayerListeners implements Listener {

    private final CMI plugin;

    /**
     * Sign lines copied with the sign copy command, by the player who pastes them: 4 lines (one
     * face) or 8 (the face seen first, then the other).
     */
    public static final java.util.Map<java.util.UUID, String[]> scMap = new java.util.concurrent.ConcurrentHashMap<java.util.UUID, String[]>();

    public PlayerListeners(CMI plugin) {
	this.plugin = plugin;
    }

    /**
     * A player with copied sign lines who punches a sign pastes them into it (the face punched
     * from gets the first four); punching any other block ends the copy.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onSignPaste(org.bukkit.event.player.PlayerInteractEvent event) {
	if (event.getAction() != org.bukkit.event.block.Action.LEFT_CLICK_BLOCK || event.getClickedBlock() == null)
	    return;
	Player player = event.getPlayer();
	String[] lines = scMap.get(player.getUniqueId());
	if (lines == null)
	    return;
	event.setCancelled(true);
	org.bukkit.block.Block block = event.getClickedBlock();
	if (!(block.getState() instanceof org.bukkit.block.Sign)) {
	    scMap.remove(player.getUniqueId());
	    com.Quarilor.CMI.Locale.CMILC.info(com.Quarilor.CMI.commands.list.sc.class, player, "canceled");
	    return;
	}
	org.bukkit.block.Sign sign = (org.bukkit.block.Sign) block.getState();
	boolean front = com.Quarilor.CMI.utils.Util.getSignSide(block, player.getLocation()) == com.Quarilor.CMI.utils.Util.SignSide.FRONT;
	org.bukkit.block.sign.Side first = front ? org.bukkit.block.sign.Side.FRONT : org.bukkit.block.sign.Side.BACK;
	org.bukkit.block.sign.Side second = front ? org.bukkit.block.sign.Side.BACK : org.bukkit.block.sign.Side.FRONT;
	String[] firstLines = java.util.Arrays.copyOf(lines, 4);
	org.bukkit.event.block.SignChangeEvent change = new org.bukkit.event.block.SignChangeEvent(block, player, firstLines, first);
	Bukkit.getPluginManager().callEvent(change);
	if (change.isCancelled())
	    return;
	for (int i = 0; i < 4; i++) {
	    sign.getSide(first).setLine(i, change.getLine(i) == null ? "" : change.getLine(i));
	    if (lines.length > 4)
		sign.getSide(second).setLine(i, lines[4 + i] == null ? "" : lines[4 + i]);
	}
	sign.update();
	com.Quarilor.CMI.Locale.CMILC.info(com.Quarilor.CMI.commands.list.sc.class, player, "updated");
    }

    /**
     * A sneaking right click on a sign opens it for editing, for a player who may edit signs
     * (the se command) and has shift editing on; signs that may not be edited stay closed.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onShiftSignEdit(org.bukkit.event.player.PlayerInteractEvent event) {
	if (event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null || !event.getPlayer().isSneaking())
	    return;
	Player player = event.getPlayer();
	org.bukkit.block.Block block = event.getClickedBlock();
	if (!(block.getState() instanceof org.bukkit.block.Sign))
	    return;
	CMIUser user = plugin.getPlayerManager().getUser(player);
	if (user == null || !user.isShiftEditEnabled() || !com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm.command_$1.hasPermission(player, "se"))
	    return;
	org.bukkit.block.Sign sign = (org.bukkit.block.Sign) block.getState();
	if (plugin.getConfigManager().isSignEditBlocked(sign.getLine(0)))
	    return;
	org.bukkit.event.block.BlockPlaceEvent place = com.Quarilor.CMI.Containers.CMIEvent.createSignEvent(block, sign, player);
	Bukkit.getPluginManager().callEvent(place);
	if (place.isCancelled())
	    return;
	event.setCancelled(true);
	boolean front = com.Quarilor.CMI.utils.Util.getSignSide(block, player.getLocation()) == com.Quarilor.CMI.utils.Util.SignSide.FRONT;
	player.openSign(sign, front ? org.bukkit.block.sign.Side.FRONT : org.bukkit.block.sign.Side.BACK);
    }

    /** Keeps the boss bar compass to the players who turned it on. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onCompassJoin(org.bukkit.event.player.PlayerJoinEvent event) {
	CMIUser user = plugin.getPlayerManager().getUser(event.getPlayer());
	if (user != null)
	    user.setToggledOffBBCompass(user.isToggledOffBBCompass());
    }

    /** Puts the skin the player chose back on. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onSkinJoin(org.bukkit.event.player.PlayerJoinEvent event) {
	CMIUser user = plugin.getPlayerManager().getUser(event.getPlayer());
	if (user != null && com.Quarilor.CMI.Modules.ModuleHandling.CMIModule.skin.isEnabled())
	    plugin.getSkinManager().applyUserSkin(user);
    }

    @EventHandler
    public void onCompassQuit(org.bukkit.event.player.PlayerQuitEvent event) {
	com.Quarilor.CMI.AllListeners.BossBarCompassListener.compassToggle.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Keeps the death place for the death-back command.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
	Player player = event.getEntity();
	CMIUser user = plugin.getPlayerManager().getUser(player);
	if (user == null)
	    return;
	user.setDeathLoc(player.getLocation().clone());
	user.addForDelayedSave();
    }

    /**
     * Sign spies see what a player wrote on a sign.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSignChange(org.bukkit.event.block.SignChangeEvent event) {
	plugin.getPlayerManager().sendMessageToSignSpies(event.getPlayer(), event.getLines());
    }

    /**
     * A player joining for the first time is placed at the first spawn point, when one is set.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onFirstJoin(org.bukkit.event.player.PlayerJoinEvent event) {
	Player player = event.getPlayer();
	org.bukkit.Location loc = plugin.getConfigManager().getFirstSpawn();
	if (player.hasPlayedBefore() || loc == null || loc.getWorld() == null)
	    return;
	player.teleport(loc, org.bukkit.event.player.PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    /**
     * A player in temporary god mode (until relog, or with time left) takes no damage.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
	if (!(event.getEntity() instanceof Player))
	    return;
	CMIUser user = plugin.getPlayerManager().getUser(event.getEntity().getUniqueId());
	if (user == null)
	    return;
	long tgod = user.getTgod();
	if (tgod == -1L || tgod > System.currentTimeMillis())
	    event.setCancelled(true);
    }

    /**
     * Announces that a player closed one of the plug-in's window screens, before the window manager
     * forgets it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onGuiClose(InventoryCloseEvent event) {
	if (!(event.getPlayer() instanceof Player))
	    return;
	Player player = (Player) event.getPlayer();
	if (!plugin.getGUIManager().isOpenedGui(player))
	    return;
	CMIGui gui = plugin.getGUIManager().getGui(player);
	if (gui == null)
	    return;
	Bukkit.getPluginManager().callEvent(new CMIGUICloseEvent(player, gui));
    }
}
