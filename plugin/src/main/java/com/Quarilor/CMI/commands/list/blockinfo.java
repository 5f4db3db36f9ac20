/*
 * Implements a command that reports details of the block the player is looking at, up to 50 blocks
 * away. getExtra registers the default message lines with their placeholders, and perform fills
 * them in a fixed order: id or material, real name, temperature and light, resistance, note block
 * tone, chiseled bookshelf contents, block state properties and hit box size, framed by splitter
 * lines. Server version checks choose between legacy and modern APIs, and getBlockStates parses
 * the block data string into known state types for display.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.BlockStateType;
import com.Quarilor.CMI.Containers.CMIHitBox;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Container.CMIText;
import net.Quarilor.CMILib.Enchants.CMIEnchantment;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Messages.CMIMessages;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Instrument;
import org.bukkit.Material;
import org.bukkit.Note;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.ChiseledBookshelf;
import org.bukkit.block.data.type.NoteBlock;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.util.Vector;

public class blockinfo implements Cmd {
    @Override
    public void getExtra(ConfigReader c) {
        // Each key is a default locale line; its bracketed placeholders are replaced by the values
        // perform passes under the same key.
        c.get("Id", " {gcp}Id: {gcs}[id][data]");
        c.get("Material", " {gcp}Material: {gcs}[name][ndata]");
        c.get("RealName", " {gcp}Real name: {gcs}[name]");
        c.get("TempLight", " {gcp}Temperature: {gcs}[temp]{gcp}, Light - block: {gcs}[blevel]{gcp}, sky: {gcs}[slevel]{gcp}, overral: {gcs}[level]");
        c.get("Resistance", " {gcp}Resistance - Mining: {gcs}[mining]{gcp}, Explosion: {gcs}[explosion]");
        c.get("noteBlock", " {gcp}Tone: {gcs}[tone] {gcp}Octave: {gcs}[octave] {gcp}Instrument: {gcs}[instrument] {gcp}Pitch: {gcs}[pitch]");
        c.get("BlockState", " {gcp}[state]: {gcs}[value]");
        c.get("BlockHitBox", " {gcp}Height: {gcs}[height] {gcp}Length: {gcs}[length] {gcp}Width: {gcs}[width]");
        c.get("BlockHitBoxHover", "{gcp}From Top: {gcs}[top] {gcp}From Bottom: {gcs}[bottom]");

        c.get("Books", " {gcp}Books: {gcs}[list]");
        c.get("Enchant", "{gcs}[name]:{gcp}[level] ");

    }

    @Override
    @CAnnotation(info = "Check block information", regVar = 0, consoleVar = 666, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        Player player = (Player) sender;

        // Holds up to two blocks along the sight line; the last entry is the block being inspected
        // and, when there are two, the first is used for light and temperature.
        ArrayList<Block> targeted = plugin.getUtilManager().getLastTwoTargetBlock(player, 50);

        Block block = targeted.isEmpty() ? null : targeted.get(targeted.size() - 1);

        if (block == null || block.getState().getType() == Material.AIR || block.getState().getType() == Material.AIR) {
            LC.info_lookAtBlock.sendMessage(sender);
            return null;
        }

        CMIMaterial mat = CMIMaterial.get(block);
        // The data suffix is empty for data 0 and otherwise a colon plus the value, so data 5
        // becomes ":5".
        String data = mat.getData() == 0 ? "" : ":" + mat.getData();

        // On 1.12 and older the legacy data byte of the placed block replaces the material's data
        // value.
        if (Version.isCurrentEqualOrLower(Version.v1_12_R1)) {
            data = block.getData() == 0 ? "" : ":" + block.getData();
        }

        LC.info_Spliter.sendMessage(sender);
        // Legacy servers show the numeric id with the data suffix, newer ones the material enum
        // name with the same suffix.
        CMIMessages.sendMessage(sender, 
                Version.isCurrentEqualOrLower(Version.v1_12_R1) ?
                CMILC.getIM(this, "Id", "[id]", mat.getId(), "[data]", data) : (
                        CMILC.getIM(this, "Material", "[name]", block.getType().toString(), "[ndata]", data)
                        ));
        CMILC.info(this, sender, "RealName", "[name]", mat.getName());

        if (targeted.size() == 2) {

            Block targetedBlock = targeted.get(0);
            // Falls back to the second block if the first slot holds null.
            if (targetedBlock == null) {
                targetedBlock = targeted.get(1);
            }
            if (targetedBlock != null) {
                // Temperature is truncated, not rounded, to two decimals: 0.856 becomes 85.6, then
                // 85, then 0.85.
                CMILC.info(this, sender, "TempLight", "[temp]", (double) (int) (targetedBlock.getTemperature() * 100) / 100, "[level]", targetedBlock.getLightLevel(), "[slevel]", targetedBlock.getLightFromSky(),
                        "[blevel]", targetedBlock.getLightFromBlocks());
            }

        }

        // Before 1.16 hardness and blast resistance come from reflection lookups by numeric id;
        // newer servers read them from the Material, and the line is left out when no Material
        // maps to the block.
        if (Version.isCurrentLower(Version.v1_16_R1))
            CMILC.info(this, sender, "Resistance", "[mining]", CMILib.getInstance().getReflectionManager().getItemInfo(mat.getId(), "strength"), "[explosion]", CMILib.getInstance().getReflectionManager().getItemInfo(mat.getId(), "durability"));
        else if (mat.getMaterial() != null)
            CMILC.info(this, sender, "Resistance", "[mining]", mat.getMaterial().getHardness(), "[explosion]", mat.getMaterial().getBlastResistance());

        try {
            // Servers without the block data API throw here, and the catch below skips the note
            // block line.
            if (block.getBlockData() instanceof NoteBlock) {
                NoteBlock data2 = (NoteBlock) block.getBlockData();

                Note.Tone nbTone = data2.getNote().getTone();
                int nbOctave = data2.getNote().getOctave();
                Instrument instrument = data2.getInstrument();
                // Playback pitch relative to the middle note (id 12)
                float pitch = (float) Math.pow(2.0D, (double) (data2.getNote().getId() - 12) / 12.0D);
                // The pitch shown doubles every twelve note ids: id 0 gives 0.5, id 12 gives 1.0
                // and id 24 gives 2.0.
                CMILC.info(this, sender, "noteBlock", "[tone]", nbTone.toString(), "[octave]", nbOctave, "[instrument]", instrument.toString(), "[pitch]", pitch);

            }
        } catch (Exception | NoSuchMethodError e) {

        }

        // Chiseled bookshelves are only handled from 1.20 on, so older servers skip this section.
        if (Version.isCurrentEqualOrHigher(Version.v1_20_R1)) {
            try {
                if (block.getBlockData() instanceof ChiseledBookshelf) {
                    org.bukkit.block.ChiseledBookshelf b = (org.bukkit.block.ChiseledBookshelf) block.getState();
                    ItemStack[] items = b.getInventory().getStorageContents();
                    StringBuilder s = new StringBuilder();
                    // Empty slots are skipped; enchanted books add one Enchant entry per stored
                    // enchantment, and other items append their translated name with no separator.
                    for (ItemStack i : items) {
                        if (i == null || i.getType().equals(Material.AIR)) {
                            continue;
                        }
                        if (CMIMaterial.get(i).equals(CMIMaterial.ENCHANTED_BOOK)) {
                            EnchantmentStorageMeta meta = (EnchantmentStorageMeta) i.getItemMeta();
                            for (Map.Entry<Enchantment, Integer> one : meta.getStoredEnchants().entrySet()) {
                                s.append(CMILC.getIM(this, "Enchant", "[name]", CMIEnchantment.getTranslatedName(one.getKey()), "[level]", one.getValue()));
                            }
                            continue;
                        }

                        s.append(CMIMaterial.get(i).getTranslatedName());
                    }
                    // The Books line is sent even when every slot is empty, with an empty list.
                    CMILC.info(this, sender, "Books", "[list]", s.toString());
                }
            } catch (Exception | NoSuchMethodError e) {
            }
        }

        // States come back in HashMap order, so their display order is not fixed.
        HashMap<BlockStateType, String> properties = getBlockStates(block);

        if (!properties.isEmpty()) {
            // All state lines are collected into one raw message that is sent once.
            RawMessage rm = new RawMessage();
            for (Map.Entry<BlockStateType, String> one : properties.entrySet()) {
                rm.addText(CMILC.getIM(this, "BlockState", "[state]", CMIText.firstToUpperCase(one.getKey().toString()), "[value]", one.getValue()));
            }
            rm.show(sender);
        }

        CMIHitBox hitBox = new CMIHitBox(block);
        try {
            RawMessage rm = new RawMessage();
            Vector minVec = hitBox.getMin();
            Vector maxVec = hitBox.getMax();
            // Sizes are max minus min on each axis; a box spanning 0 to 0.5 on Y reports height
            // 0.5.
            double Xaxis = maxVec.getX() - minVec.getX();
            double Yaxis = maxVec.getY() - minVec.getY();
            double Zaxis = maxVec.getZ() - minVec.getZ();

            rm.addText(CMILC.getIM(this, "BlockHitBox", "[height]", Yaxis, "[length]", Xaxis, "[width]", Zaxis));
            // The hover gives the gap above the box as 1 minus max Y and the gap below as min Y,
            // so that same box shows top 0.5 and bottom 0.
            rm.addHover(CMILC.getIM(this, "BlockHitBoxHover", "[top]", 1 - maxVec.getY(), "[bottom]", minVec.getY()));
            rm.show(sender);

        } catch (Exception e) {
            e.printStackTrace();
        }

        LC.info_Spliter.sendMessage(sender);

        return true;
    }

    /**
     * Returns an empty map on servers older than 1.13, when the data string has no bracketed
     * states, or on any error; otherwise maps each recognised state name to its raw value string.
     */
    private static HashMap<BlockStateType, String> getBlockStates(Block block) {
        HashMap<BlockStateType, String> statesList = new HashMap<BlockStateType, String>();

        if (!Version.isCurrentEqualOrHigher(Version.v1_13_R1))
            return statesList;

        try {

            // Block data string looks like "minecraft:name[key=value,key=value]"
            String blockData = block.getBlockData().getAsString();
            if (!blockData.contains("[")) {
                return statesList;
            }

            // For "minecraft:oak_stairs[facing=north,half=bottom]" this keeps
            // "facing=north,half=bottom]", and the next line drops the closing bracket.
            String statesString = blockData.split("\\[", 2)[1];
            statesString = statesString.substring(0, statesString.length() - 1);

            for (String state : statesString.split(",")) {

                // Limit 2 keeps any further equals signs inside the value; names that getByName
                // does not recognise return null and are left out.
                String stateInfo[] = state.split("=", 2);

                BlockStateType type = BlockStateType.getByName(stateInfo[0]);

                if (type != null) {
                    statesList.put(type, stateInfo[1]);
                }

            }
            return statesList;
        } catch (Throwable e) {
        }
        return statesList;
    }
}
