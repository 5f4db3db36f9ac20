package com.Quarilor.CMI.Modules.CmdWarmUp;

/**
 * A warm-up or cool down running for one key (the anvil manager keeps them by key).
 */
public class CmdWarmUp {
}
