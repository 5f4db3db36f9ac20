/*
 * Shows and edits per-world game rules. perform scans the arguments: "-p:N" picks a world by
 * 1-based index, the first token that names a world selects it, the next free token is the rule
 * name and any later token is the new value. When both rule and value are given, the value is
 * applied only if its inferred type (boolean, integer or text) matches the rule's current value.
 * Player senders then get openGui, a paged menu with one page per world. In it, clicks step
 * numeric rules and toggle boolean rules, and each change is written back to the world.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class gamerule implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
    }

    @Override
    @CAnnotation(info = "&eManage gamerules", regVar = {
	0, 1, 2, 3
    }, consoleVar = 3, others = false, multiTab = "[worlds] [gamerule]")
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	World world = null;
	Integer p = null;
	String gr = null;
	String grName = null;

	for (String s : args) {
	    // A "-p:" token whose number does not parse falls through and is treated as a world name
	    // or rule token.
	    if (s.startsWith("-p:")) {
		try {
		    p = Integer.parseInt(s.substring(3));
		    continue;
		} catch (Exception e) {
		}
	    }

	    if (world == null) {
		World w = plugin.getUtilManager().getWorld(s);
		if (w != null) {
		    world = w;
		    continue;
		}
	    }

	    if (grName == null) {
		grName = s;
	    } else {
		gr = s;
	    }
	}

	// A valid -p index wins over a world name; with 3 worlds, "-p:2" selects index 1, while "-p:5"
	// or "-p:0" is ignored.
	if (p != null && Bukkit.getWorlds().size() >= p && p > 0) {
	    world = Bukkit.getWorlds().get(p - 1);
	}

	if (p == null)
	    p = 1;

	if (world == null) {
	    world = Bukkit.getWorlds().get(0);
	    p = 1;
	}

	World currentW = world;

	String gm = grName;
	String value = gr;

	if (gm != null && value != null) {
	    String current = currentW.getGameRuleValue(gm);
	    // A null current value stops here without opening the menu.
	    if (current == null)
		return null;

	    GameRuleType currentType = GameRuleType.STRING;
	    if (current.equalsIgnoreCase("true")) {
		currentType = GameRuleType.BOOLEAN;
	    }
	    if (current.equalsIgnoreCase("false")) {
		currentType = GameRuleType.BOOLEAN;
	    }

	    // The integer test runs after the boolean tests; "true" fails parseInt and stays BOOLEAN,
	    // while "10" becomes INTEGER.
	    try {
		Integer.parseInt(current);
		currentType = GameRuleType.INTEGER;
	    } catch (Exception e) {
	    }

	    GameRuleType givenType = GameRuleType.STRING;
	    if (value.equalsIgnoreCase("true")) {
		givenType = GameRuleType.BOOLEAN;
	    }
	    if (value.equalsIgnoreCase("false")) {
		givenType = GameRuleType.BOOLEAN;
	    }

	    try {
		Integer.parseInt(value);
		givenType = GameRuleType.INTEGER;
	    } catch (Exception e) {
	    }

	    // Mismatched types are dropped without a message, e.g. current "3" with given "abc" is
	    // INTEGER versus STRING.
	    if (currentType.equals(givenType))
		CMIScheduler.runTask(() -> currentW.setGameRuleValue(gm, value));
	}

	if (currentW != null) {
	    // The page is recomputed from the world's position, so a world chosen by name opens on its
	    // own page.
	    for (int y = 0; y < Bukkit.getWorlds().size(); y++) {
		if (currentW == Bukkit.getWorlds().get(y)) {
		    p = y + 1;
		    break;
		}
	    }
	}

	if (sender instanceof Player) {
	    // Copied into a final local so the scheduled lambda can capture it.
	    int page = p;
	    CMIScheduler.runTask(() -> openGui((Player) sender, page));
	}

	return true;
    }

    private void openGui(Player player, int page) {

	World world = null;
	// Out-of-range pages fall back to the first world and page 1.
	if (Bukkit.getWorlds().size() >= page && page > 0)
	    world = Bukkit.getWorlds().get(page - 1);

	if (world == null) {
	    world = Bukkit.getWorlds().get(0);
	    page = 1;
	}

	World finalWorld = world;
	int finalPage = page;

	CMIGui gui = new CMIGui(player) {
	    @Override
	    public void pageChange(int nextPageNumber) {
		openGui(player, nextPageNumber);
	    }
	};

	// One world per page, so the page count equals the number of loaded worlds.
	gui.addPagination(new PageInfo(1, Bukkit.getWorlds().size(), finalPage));
	gui.setTitle(finalWorld.getName());

	for (String gr : finalWorld.getGameRules()) {
	    String current = finalWorld.getGameRuleValue(gr);
	    GameRuleType currentType = GameRuleType.STRING;
	    if (current.equalsIgnoreCase("true")) {
		currentType = GameRuleType.BOOLEAN;
	    }
	    if (current.equalsIgnoreCase("false")) {
		currentType = GameRuleType.BOOLEAN;
	    }

	    try {
		Integer.parseInt(current);
		currentType = GameRuleType.INTEGER;
	    } catch (Exception e) {
	    }

	    boolean val = false;
	    // 2 = number rule, 3 = text rule, 13/14 = boolean rule set to true/false
	    int data = 0;
	    switch (currentType) {
	    case BOOLEAN:
		if (current.equalsIgnoreCase("true")) {
		    data = 13;
		    val = true;
		}
		if (current.equalsIgnoreCase("false")) {
		    data = 14;
		    val = false;
		}
		break;
	    case STRING:
		data = 3;
		break;
	    case INTEGER:
		data = 2;
		break;
	    default:
		break;
	    }

	    ItemStack item = CMIMaterial.WHITE_WOOL.newItemStack();
	    // Wool colour follows the code: blue for numbers, pink for text, green for true, red for
	    // false, white otherwise.
	    switch (data) {
	    case 2:
		item = CMIMaterial.BLUE_WOOL.newItemStack();
		break;
	    case 3:
		item = CMIMaterial.PINK_WOOL.newItemStack();
		break;
	    case 13:
		item = CMIMaterial.GREEN_WOOL.newItemStack();
		break;
	    case 14:
		item = CMIMaterial.RED_WOOL.newItemStack();
		break;
	    default:
		break;
	    }

	    final String ruleName = gr;

	    final int finalData = data;
	    CMIGuiButton button = new CMIGuiButton(item) {
		@Override
		public void click(GUIManager.GUIClickType clickType) {

		    CMIScheduler.runTask(() -> {
			// Number rules reread the live value on each click and stop if it no longer parses.
			// Left adds 1, shift-left adds 10, right subtracts 1 and shift-right subtracts 10;
			// e.g. 3 with shift-right becomes -7.
			if (finalData == 2) {
			    Integer rate = null;
			    try {
				rate = Integer.parseInt(finalWorld.getGameRuleValue(ruleName));
			    } catch (Throwable e) {
				return;
			    }

			    switch (clickType) {
			    case Left:
				finalWorld.setGameRuleValue(ruleName, String.valueOf(rate + 1));
				break;
			    case LeftShift:
				finalWorld.setGameRuleValue(ruleName, String.valueOf(rate + 10));
				break;
			    case Right:
				finalWorld.setGameRuleValue(ruleName, String.valueOf(rate - 1));
				break;
			    case RightShift:
				finalWorld.setGameRuleValue(ruleName, String.valueOf(rate - 10));
				break;
			    default:
				break;
			    }
			} else if (finalData == 13 || finalData == 14) {
			    String rate = null;
			    try {
				rate = finalWorld.getGameRuleValue(ruleName);
			    } catch (Throwable e) {
				return;
			    }
			    finalWorld.setGameRuleValue(ruleName, rate.equals("true") ? "false" : "true");

			    if (rate.equals("true"))
				setItem(CMIMaterial.RED_WOOL);
			    else
				setItem(CMIMaterial.GREEN_WOOL);
			}

			// updateLooks rereads the rule so the lore shows the value after the change.
			updateLooks();
			update();

		    });
		}

		@Override
		public void updateLooks() {
		    setName("&r&f" + ruleName);
		    clearLore();
		    addLore("&7" + finalWorld.getGameRuleValue(ruleName));
		}
	    };
	    gui.addButton(button);
	}
	gui.open();
    }

    /**
     * Type inferred from a rule's string value, used both to validate typed input and to pick the
     * button behaviour.
     */
    private enum GameRuleType {
	BOOLEAN, INTEGER, STRING
    }
}
