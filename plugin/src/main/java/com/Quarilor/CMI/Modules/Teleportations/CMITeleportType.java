package com.Quarilor.CMI.Modules.Teleportations;

/**
 * What a teleport was made for; kept with the teleport so listeners and messages can tell them
 * apart.
 */
public enum CMITeleportType {
    Back, Bungee, DBack, Down, HoloEdit, Home, Jump, Patrol, Portal, Spawn, Top, Tp, TpAll, TpHere, TpPos, TpoPos, Warp, World, randomTp;
}
