/*
 * Reads the repair settings once, from Settings/Repair.yml in the plugin's folder, attaching a
 * comment and a default to each key before reading it, then saves the file; the getters only
 * return those loaded values. RepairListener calls isRSProtectNormalRepair on every anvil
 * preparation.
 */
package com.Quarilor.CMI.Modules.Repair;

import com.Quarilor.CMI.CMI;

import java.io.File;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

/**
 * Repair settings from Settings/Repair.yml, among them repair share protection: an item repaired
 * by command (or at an anvil) is marked with its repairer, and only that player can use it.
 */
public class RepairManager {

    private static final String fileName = "Repair.yml";

    private final CMI plugin;
    /**
     * These starting values equal the defaults passed in loadConfig, which overwrites them all in
     * the constructor.
     */
    private boolean rsProtectCommandRepair = false;
    private boolean rsProtectNormalRepair = false;
    private boolean repairCostsMoney = false;
    private boolean repairConfirmation = true;
    private double costBase = 1D;
    private double costPerDurability = 0.1D;
    private double costPerEnchantLevel = 1D;

    public RepairManager(CMI plugin) {
        this.plugin = plugin;
        // loadConfig is private and runs only here, so changed settings take effect only with a
        // new manager.
        loadConfig();
    }

    private void loadConfig() {
        ConfigReader c = new ConfigReader(plugin, "Settings" + File.separator + fileName);
        c.addComment("RepairShare.ProtectCommandRepair", "Items repaired with the repair command can only be used by the player they were repaired for");
        rsProtectCommandRepair = c.get("RepairShare.ProtectCommandRepair", false);
        c.addComment("RepairShare.ProtectNormalRepair", "Items repaired at an anvil can only be used by the player who repaired them");
        rsProtectNormalRepair = c.get("RepairShare.ProtectNormalRepair", false);
        c.addComment("Cost.Money", "The repair command takes money for each repair (cmi.command.repair.bypass repairs for free)");
        repairCostsMoney = c.get("Cost.Money", false);
        c.addComment("Cost.Confirmation", "A player is asked to confirm a repair that costs money");
        repairConfirmation = c.get("Cost.Confirmation", true);
        c.addComment("Cost.Base", "Price of each repaired item, before what its wear and enchantments add");
        // By the comments written to the file, at these defaults a repair restoring 200 durability
        // on an item with 3 enchantment levels costs 1 + 200 × 0.1 + 3 × 1 = 24.
        costBase = c.get("Cost.Base", 1D);
        c.addComment("Cost.PerDurability", "Price of each durability point restored");
        costPerDurability = c.get("Cost.PerDurability", 0.1D);
        c.addComment("Cost.PerEnchantLevel", "Price of each enchantment level the item carries");
        costPerEnchantLevel = c.get("Cost.PerEnchantLevel", 1D);
        // Saving after the reads writes the file with the comments added above.
        c.save();
    }

    public boolean isRSProtectCommandRepair() {
        return rsProtectCommandRepair;
    }

    public boolean isRSProtectNormalRepair() {
        return rsProtectNormalRepair;
    }

    public boolean isRepairCostsMoney() {
        return repairCostsMoney;
    }

    /**
     * The file's comment ties this confirmation to repairs that cost money.
     */
    public boolean isRepairConfirmation() {
        return repairConfirmation;
    }

    public double getCostBase() {
        return costBase;
    }

    public double getCostPerDurability() {
        return costPerDurability;
    }

    public double getCostPerEnchantLevel() {
        return costPerEnchantLevel;
    }
}
