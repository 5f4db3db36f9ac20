// Stand-in for the game server (craftbukkit): a player as the server's own code sees it (the running server's players implement it).
package org.bukkit.craftbukkit.entity;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerPlayer;
import org.bukkit.entity.Player;

public interface CraftPlayer extends CraftEntity, Player {
    @Override
    ServerPlayer getHandle();

    GameProfile getProfile();
}
