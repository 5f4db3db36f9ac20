package com.Quarilor.CMI.Modules.DeathMessages;

/**
 * What killed a player, as the first part of its death message path (Mob.Zombie.General …).
 */
public enum CMIDeathType {
    Player, Mob, Projectile, FireBall, SplashPotion, FallingBlocks, Block, Custom;
}
