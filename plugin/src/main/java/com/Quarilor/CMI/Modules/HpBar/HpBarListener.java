/*
 * Shows an attacking player a boss bar with the health their target will have after the hit. The
 * monitor-priority handler goes on only for uncancelled damage, with the feature enabled and a
 * target type that is not blacklisted. It resolves the attacker to a player, either directly or as
 * the shooter of a projectile, and passes the event's final damage to show. show builds a
 * segmented bar, picks its color from the remaining percentage, fills the localized title and
 * hands the bar to the player's user record.
 */
package com.Quarilor.CMI.Modules.HpBar;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.Entities.CMIEntity;
import com.Quarilor.CMI.Containers.CMIUser;
import net.Quarilor.CMILib.Locale.LC;
import com.Quarilor.CMI.Modules.BossBar.BossBarInfo;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.entity.Damageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.projectiles.ProjectileSource;

public class HpBarListener implements Listener {
	private CMI plugin;

	public HpBarListener(CMI plugin) {
		this.plugin = plugin;
	}

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void EntityDamageEntityEvent(EntityDamageByEntityEvent event) {
		if (event.isCancelled())
			return;

		if (!plugin.getConfigManager().isBossBarHpBarEnabled())
			return;

		Entity damager = event.getDamager();
		Entity en = event.getEntity();

		if (plugin.getConfigManager().getHpBarBlackList().contains(en.getType()))
			return;

		// Any other damager, or a projectile whose shooter is missing or not a player, ends
		// handling here without a bar.
		Player player = null;
		if (damager instanceof Player) {
			player = (Player) damager;
		} else if (damager instanceof Projectile) {
			ProjectileSource ps = ((Projectile) damager).getShooter();
			if (ps == null)
				return;
			if (ps instanceof Player)
				player = (Player) ps;
			else
				return;
		} else
			return;

		if (!(en instanceof Damageable)) {
			return;
		}

		show(player, en, event.getFinalDamage());
	}

	private void show(Player player, Entity en, double finalDamage) {

		// A player who hurts themselves, for example with their own arrow, gets no bar.
		if (player.getUniqueId().equals(en.getUniqueId()))
			return;

		CMIUser user = plugin.getPlayerManager().getUser(player);

		if (en.getType().name().equals("ARMOR_STAND"))
			return;

		if (!PermissionsManager.CMIPerm.bossbar_hpbar.hasPermission(player, false, 60000L))
			return;

		BossBarInfo show = new BossBarInfo(user, "CMIHpBar");

		Damageable d = ((Damageable) en);

		show.setPercentage(d.getMaxHealth(), d.getHealth() - finalDamage);
		show.setStyle(BarStyle.SEGMENTED_10);

		double hp = d.getHealth() - finalDamage;

		if (hp < 0)
			hp = 0;

		// Keeps two decimals by truncating: 8.456 becomes 845, then 8.45. For example, max 20,
		// health 15 and damage 6.5 give hp 8.5 and percent 42.5, so the bar is yellow.
		hp = (int) (hp * 100) / 100D;
		double percent = hp * 100 / d.getMaxHealth();

		if (percent > 50)
			show.setColor(BarColor.GREEN);
		else if (percent > 30)
			show.setColor(BarColor.YELLOW);
		else
			show.setColor(BarColor.RED);

		CMIEntity cen = new CMIEntity(en);
		show.setTitleOfBar(plugin.getMsg(LC.BossBar_hpBar, "[victim]", cen.getCustomName(), "[max]", (int) d.getMaxHealth(), "[current]", hp, "[damage]",
			(int) (finalDamage * 100) / 100D));

		user.addBossBar(show);
	}
}
