// Stand-in for the game's server classes (net.minecraft.world.entity.player): a player as a game entity.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Unlike the game's player, this one has no inventory or abilities.
 */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;

    protected Player(EntityType<? extends Player> type, Level level, GameProfile gameProfile) {
        super(type, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        setHealth(20.0F);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }
}
