// Stand-in for the game server API (org.bukkit.projectiles): a block that shoots (dispensers).
package org.bukkit.projectiles;

import org.bukkit.block.Block;

public interface BlockProjectileSource extends ProjectileSource {
    Block getBlock();
}
