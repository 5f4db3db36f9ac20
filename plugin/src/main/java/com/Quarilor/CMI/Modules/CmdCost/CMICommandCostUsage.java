package com.Quarilor.CMI.Modules.CmdCost;

/**
 * What the command cost check decided for one use of a command.
 */
public enum CMICommandCostUsage {
    /** The command may be used (and is charged when it has a cost). */
    Can,
    /** The player holds the cost bypass permission and is not charged. */
    CostBypass,
    /** The player cannot pay the cost. */
    NoMoney,
    /** The cost cannot be taken at all, as when the economy is off. */
    Cant,
    /** The player has to confirm the cost first, by using the command again. */
    ReqConfirm;
}
