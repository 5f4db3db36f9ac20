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
    private boolean rsProtectCommandRepair = false;
    private boolean rsProtectNormalRepair = false;

    public RepairManager(CMI plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    private void loadConfig() {
        ConfigReader c = new ConfigReader(plugin, "Settings" + File.separator + fileName);
        c.addComment("RepairShare.ProtectCommandRepair", "Items repaired with the repair command can only be used by the player they were repaired for");
        rsProtectCommandRepair = c.get("RepairShare.ProtectCommandRepair", false);
        c.addComment("RepairShare.ProtectNormalRepair", "Items repaired at an anvil can only be used by the player who repaired them");
        rsProtectNormalRepair = c.get("RepairShare.ProtectNormalRepair", false);
        c.save();
    }

    public boolean isRSProtectCommandRepair() {
        return rsProtectCommandRepair;
    }

    public boolean isRSProtectNormalRepair() {
        return rsProtectNormalRepair;
    }
}
