// Stand-in for the game server API (org.bukkit.entity): a wandering trader.
package org.bukkit.entity;

public interface WanderingTrader extends Ageable {
}
