/*
 * Opens a three-row inventory editor for the mob spawner block the player is looking at, and
 * refuses to run on server versions up to 1.8 R3. perform checks the version and the target block,
 * then builds a CMIGui. Slot 4 shows the spawned entity type and opens a picker when clicked.
 * Slots 10 to 16 are wool buttons, and each one changes a single spawner setting on left, right
 * and shift clicks. On every click and redraw, each wool button looks up the block again at the
 * captured location, wraps it in a new CMISpawner, applies and clamps the change, calls update,
 * and then renames itself from a template that getExtra registers under this class's simple name.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMISpawner;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Entities.CMIEntityType;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Time.CMITimeManager;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class spawnereditor implements Cmd {
    @Override
    public void getExtra(ConfigReader cfg) {
        // Registers the default message templates, and each key matches one passed to CMILC.getIM
        // in a button below. The bracketed placeholder in each template is replaced with the live
        // spawner value when a button redraws its name.
        cfg.get("type", "{gcp}Change type: {gcs}[type]");
        cfg.get("nextIn", "{gcp}Next spawn in: {gcs}[time]");
        cfg.get("nearby", "{gcp}MaxNearBy entities: {gcs}[count]");
        cfg.get("maxdelay", "{gcp}Max Spawn Delay: {gcs}[count]");
        cfg.get("mindelay", "{gcp}Min Spawn Delay: {gcs}[count]");
        cfg.get("prange", "{gcp}Required player range: {gcs}[range]");
        cfg.get("spawncount", "{gcp}Spawn Count: {gcs}[count]");
        cfg.get("spawnrange", "{gcp}Spawn Range: {gcs}[range]");
    }

    @Override
    @CAnnotation(info = "Edit spawner", regVar = {
	    0,
	    1 }, consoleVar = 666)
    public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {
	// On old versions the method returns null after sending the message, while every other exit
	// below returns true.
	if (Version.isCurrentEqualOrLower(Version.v1_8_R3)) {
	    LC.info_versionNotSupported.sendMessage(sender);
	    return null;
	}

	// The cast requires the sender to be a player, and 16 is the reach passed to the target-block
	// lookup. A missing block and a non-spawner block produce the same message.
	Player player = (Player) sender;
	Block block = plugin.getUtilManager().getTargetBlock(player, 16);
	if (block == null || !CMIMaterial.SPAWNER.equals(block.getType())) {
	    CMILC.info("spawner", sender, "cantDetect");
	    return true;
	}
	// This snapshot is used only for the title and the slot 4 button. The wool buttons read the
	// block again themselves, so their values follow changes made after the GUI opened.
	CMISpawner spawner = new CMISpawner(block);

	CMIGui gui = new CMIGui(player);
	gui.setInvSize(GUIManager.GUIRows.r3);

	// When the spawner reports no entity type, the title stays at the GUI default.
	if (spawner.getSpawnedType() != null) {
	    gui.setTitle(CMIEntityType.getByType(spawner.getSpawnedType()).getTranslatedName());
	}

	// Slot 4 is the middle of the top row, since three rows give slots 0 to 26. A click hands
	// control to the spawner picker UI with argument 1 and changes nothing here.
	gui.addButton(new CMIGuiButton(4, CMIMaterial.SPAWNER.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		plugin.getSpawnerChargesManager().openSpawnerPickerUI(player, 1);
		return;
	    }

	    @Override
	    public void updateLooks() {
		if (spawner.getSpawnedType() != null)
		    setName(CMILC.getIM(spawnereditor.class.getSimpleName(), "type", "[type]", CMIEntityType.getByType(spawner.getSpawnedType()).getTranslatedName()));
	    }
	});

	// Slot 10 adjusts the current delay in ticks, in steps of 20 or 200. A decrease that would not
	// stay above the step resets the delay to 20 instead. For example, a delay of 30 on a left
	// click becomes 10, a delay of 15 becomes 20, and a delay of 150 on a shift-left click becomes
	// 20.
	CMIGuiButton nextspawn = new CMIGuiButton(10, CMIMaterial.RED_WOOL.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		// Looking the block up again on each click catches a spawner that was broken or replaced
		// while the GUI was open. In that case the inventory closes and nothing is written.
		Block spawnerBlock = block.getWorld().getBlockAt(block.getLocation());
		if (spawnerBlock == null || !CMIMaterial.SPAWNER.equals(spawnerBlock.getType())) {
		    CMIUser.closeInventory(player);
		    return;
		}
		CMISpawner spawner = new CMISpawner(spawnerBlock);
		switch (click) {
		case Left:
		    spawner.setDelay(spawner.getDelay() > 20 ? spawner.getDelay() - 20 : 20);
		    break;
		case LeftShift:
		    spawner.setDelay(spawner.getDelay() > 200 ? spawner.getDelay() - 200 : 20);
		    break;
		case Right:
		    spawner.setDelay(spawner.getDelay() + 20);
		    break;
		case RightShift:
		    spawner.setDelay(spawner.getDelay() + 200);
		    break;
		default:
		    break;
		}
		// update pushes the new values to the block. The button then rebuilds its name and
		// refreshes itself inside gui so the player sees the new value at once.
		spawner.update();
		this.updateLooks();
		this.update(gui);
	    }

	    @Override
	    public void updateLooks() {
		Block spawnerBlock = block.getWorld().getBlockAt(block.getLocation());
		// If the block is no longer a spawner, the redraw is skipped, and the button keeps its
		// previous name.
		if (spawnerBlock == null || !CMIMaterial.SPAWNER.equals(spawnerBlock.getState().getType())) {
		    return;
		}
		CMISpawner spawner = new CMISpawner(spawnerBlock);
		// The cast applies to the tick count before the division, so integer division drops
		// partial seconds. For example, 390 ticks gives 19 seconds and then 19000 ms for the
		// formatter.
		setName(CMILC.getIM(spawnereditor.class.getSimpleName(), "nextIn", "[time]", CMITimeManager.to24hourShort((long) spawner.getDelay() / 20 * 1000)));
	    }
	};
	// Auto-update is started before the button is added, so the countdown shown by this button
	// keeps being refreshed while the GUI stays open.
	nextspawn.startAutoUpdate(gui, 20);
	gui.addButton(nextspawn);

	gui.addButton(new CMIGuiButton(11, CMIMaterial.GREEN_WOOL.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		Block spawnerBlock = block.getWorld().getBlockAt(block.getLocation());
		if (spawnerBlock == null || !CMIMaterial.SPAWNER.equals(spawnerBlock.getState().getType())) {
		    CMIUser.closeInventory(player);
		    return;
		}
		CMISpawner spawner = new CMISpawner(spawnerBlock);
		// Max nearby entities moves by 1, or by 10 with shift, and has a floor of 1 but no upper
		// bound. For example, 5 on a shift-left click gives -5, which is raised to 1.
		int current = spawner.getMaxNearbyEntities();
		switch (click) {
		case Left:
		    current--;
		    break;
		case LeftShift:
		    current = current - 10;
		    break;
		case Right:
		    current++;
		    break;
		case RightShift:
		    current = current + 10;
		    break;
		default:
		    break;
		}
		if (current < 1)
		    current = 1;
		spawner.setMaxNearbyEntities(current);
		spawner.update();
		this.updateLooks();
		this.update(gui);
	    }

	    @Override
	    public void updateLooks() {
		Block spawnerBlock = block.getWorld().getBlockAt(block.getLocation());
		if (spawnerBlock == null || !CMIMaterial.SPAWNER.equals(spawnerBlock.getState().getType())) {
		    return;
		}
		CMISpawner spawner = new CMISpawner(spawnerBlock);
		setName(CMILC.getIM(spawnereditor.class.getSimpleName(), "nearby", "[count]", spawner.getMaxNearbyEntities()));
	    }
	});

	gui.addButton(new CMIGuiButton(12, CMIMaterial.BLUE_WOOL.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		Block spawnerBlock = block.getWorld().getBlockAt(block.getLocation());
		if (spawnerBlock == null || !CMIMaterial.SPAWNER.equals(spawnerBlock.getState().getType())) {
		    CMIUser.closeInventory(player);
		    return;
		}
		CMISpawner spawner = new CMISpawner(spawnerBlock);
		// Max spawn delay moves by 20 or 200 ticks and is kept from dropping below the spawner's
		// current min delay.
		int current = spawner.getMaxSpawnDelay();
		switch (click) {
		case Left:
		    current = current - 20;
		    break;
		case LeftShift:
		    current = current - 200;
		    break;
		case Right:
		    current = current + 20;
		    break;
		case RightShift:
		    current = current + 200;
		    break;
		default:
		    break;
		}
		// The min-delay clamp runs before the floor of 1. For example, with min 200 and max 300, a
		// shift-left click gives 100, which is raised to 200.
		int min = spawner.getMinSpawnDelay();
		if (min > current)
		    current = min;
		if (current < 1)
		    current = 1;
		spawner.setMaxSpawnDelay(current);
		spawner.update();
		this.updateLooks();
		this.update(gui);
	    }

	    @Override
	    public void updateLooks() {
		Block spawnerBlock = block.getWorld().getBlockAt(block.getLocation());
		if (spawnerBlock == null || !CMIMaterial.SPAWNER.equals(spawnerBlock.getState().getType())) {
		    return;
		}
		CMISpawner spawner = new CMISpawner(spawnerBlock);
		// The displayed value uses the same conversion as the next-spawn button, from ticks to
		// whole seconds to milliseconds, so 50 ticks shows as 2 seconds.
		setName(CMILC.getIM(spawnereditor.class.getSimpleName(), "maxdelay", "[count]", CMITimeManager.to24hourShort((long) spawner.getMaxSpawnDelay() / 20 * 1000)));
	    }
	});

	gui.addButton(new CMIGuiButton(13, CMIMaterial.BROWN_WOOL.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		Block spawnerBlock = block.getWorld().getBlockAt(block.getLocation());
		if (spawnerBlock == null || !CMIMaterial.SPAWNER.equals(spawnerBlock.getState().getType())) {
		    CMIUser.closeInventory(player);
		    return;
		}
		CMISpawner spawner = new CMISpawner(spawnerBlock);
		// Min spawn delay uses the same steps and is capped at the current max delay, so the two
		// never cross. For example, with max 800 and min 700, a shift-right click gives 900, which
		// is lowered to 800.
		int current = spawner.getMinSpawnDelay();
		switch (click) {
		case Left:
		    current = current - 20;
		    break;
		case LeftShift:
		    current = current - 200;
		    break;
		case Right:
		    current = current + 20;
		    break;
		case RightShift:
		    current = current + 200;
		    break;
		default:
		    break;
		}
		int max = spawner.getMaxSpawnDelay();
		if (max < current)
		    current = max;
		if (current < 1)
		    current = 1;
		spawner.setMinSpawnDelay(current);
		spawner.update();
		this.updateLooks();
		this.update(gui);
	    }

	    @Override
	    public void updateLooks() {
		Block spawnerBlock = block.getWorld().getBlockAt(block.getLocation());
		if (spawnerBlock == null || !CMIMaterial.SPAWNER.equals(spawnerBlock.getState().getType())) {
		    return;
		}
		CMISpawner spawner = new CMISpawner(spawnerBlock);
		setName(CMILC.getIM(spawnereditor.class.getSimpleName(), "mindelay", "[count]", CMITimeManager.to24hourShort((long) spawner.getMinSpawnDelay() / 20 * 1000)));
	    }
	});

	gui.addButton(new CMIGuiButton(14, CMIMaterial.GRAY_WOOL.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		Block spawnerBlock = block.getWorld().getBlockAt(block.getLocation());
		if (spawnerBlock == null || !CMIMaterial.SPAWNER.equals(spawnerBlock.getState().getType())) {
		    CMIUser.closeInventory(player);
		    return;
		}
		CMISpawner spawner = new CMISpawner(spawnerBlock);
		// Required player range moves by 1 or 10 and is clamped to between 1 and 32. For example,
		// 30 on a shift-right click gives 40, which becomes 32.
		int current = spawner.getRequiredPlayerRange();
		switch (click) {
		case Left:
		    current--;
		    break;
		case LeftShift:
		    current = current - 10;
		    break;
		case Right:
		    current++;
		    break;
		case RightShift:
		    current = current + 10;
		    break;
		default:
		    break;
		}
		if (current < 1)
		    current = 1;
		if (current > 32)
		    current = 32;
		spawner.setRequiredPlayerRange(current);
		spawner.update();
		this.updateLooks();
		this.update(gui);
	    }

	    @Override
	    public void updateLooks() {
		Block spawnerBlock = block.getWorld().getBlockAt(block.getLocation());
		if (spawnerBlock == null || !CMIMaterial.SPAWNER.equals(spawnerBlock.getState().getType())) {
		    return;
		}
		CMISpawner spawner = new CMISpawner(spawnerBlock);
		setName(CMILC.getIM(spawnereditor.class.getSimpleName(), "prange", "[range]", spawner.getRequiredPlayerRange()));
	    }
	});

	gui.addButton(new CMIGuiButton(15, CMIMaterial.PURPLE_WOOL.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		Block spawnerBlock = block.getWorld().getBlockAt(block.getLocation());
		if (spawnerBlock == null || !CMIMaterial.SPAWNER.equals(spawnerBlock.getState().getType())) {
		    CMIUser.closeInventory(player);
		    return;
		}
		CMISpawner spawner = new CMISpawner(spawnerBlock);
		// Spawn count uses the same steps and the same 1 to 32 bounds. For example, 3 on a
		// shift-left click gives -7, which becomes 1.
		int current = spawner.getSpawnCount();
		switch (click) {
		case Left:
		    current--;
		    break;
		case LeftShift:
		    current = current - 10;
		    break;
		case Right:
		    current++;
		    break;
		case RightShift:
		    current = current + 10;
		    break;
		default:
		    break;
		}
		if (current < 1)
		    current = 1;
		if (current > 32)
		    current = 32;
		spawner.setSpawnCount(current);
		spawner.update();
		this.updateLooks();
		this.update(gui);
	    }

	    @Override
	    public void updateLooks() {
		Block spawnerBlock = block.getWorld().getBlockAt(block.getLocation());
		if (spawnerBlock == null || !CMIMaterial.SPAWNER.equals(spawnerBlock.getState().getType())) {
		    return;
		}
		CMISpawner spawner = new CMISpawner(spawnerBlock);
		setName(CMILC.getIM(spawnereditor.class.getSimpleName(), "spawncount", "[count]", spawner.getSpawnCount()));
	    }
	});

	gui.addButton(new CMIGuiButton(16, CMIMaterial.PINK_WOOL.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		Block spawnerBlock = block.getWorld().getBlockAt(block.getLocation());
		if (spawnerBlock == null || !CMIMaterial.SPAWNER.equals(spawnerBlock.getState().getType())) {
		    CMIUser.closeInventory(player);
		    return;
		}
		CMISpawner spawner = new CMISpawner(spawnerBlock);
		// Spawn range also moves by 1 or 10 within 1 to 32. Only the updated value is written
		// back, and the other settings are left unchanged.
		int current = spawner.getSpawnRange();
		switch (click) {
		case Left:
		    current--;
		    break;
		case LeftShift:
		    current = current - 10;
		    break;
		case Right:
		    current++;
		    break;
		case RightShift:
		    current = current + 10;
		    break;
		default:
		    break;
		}
		if (current < 1)
		    current = 1;
		if (current > 32)
		    current = 32;
		spawner.setSpawnRange(current);
		spawner.update();
		this.updateLooks();
		this.update(gui);
	    }

	    @Override
	    public void updateLooks() {
		Block spawnerBlock = block.getWorld().getBlockAt(block.getLocation());
		if (spawnerBlock == null || !CMIMaterial.SPAWNER.equals(spawnerBlock.getState().getType())) {
		    return;
		}
		CMISpawner spawner = new CMISpawner(spawnerBlock);
		setName(CMILC.getIM(spawnereditor.class.getSimpleName(), "spawnrange", "[range]", spawner.getSpawnRange()));
	    }
	});

	// Runs after all eight buttons have been added, and the finished GUI then opens for the player
	// captured above.
	gui.fillEmptyButtons();

	gui.open();

	// true is returned both here and when no spawner was detected.
	return true;
    }

}
