/*
 * Implements a command that scans stored player data for matching items or player states (god
 * mode, game mode, flight, max health, oversized stacks) and lists the hits page by page as
 * clickable chat lines. perform first reads an action word and a page number from the arguments,
 * with search as the default action. The search branch builds a CMIPlayerDataSearch whose onFinish
 * callback re-runs this command with "results", and whose onCycle callback reports progress to the
 * initiator. The results and cancel branches both work on the one search returned by
 * CMIPlayerDataSearch.getActiveSearch().
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Search.CMIDataResultItem;
import com.Quarilor.CMI.Modules.Search.CMIDataResultPlayerBase;
import com.Quarilor.CMI.Modules.Search.CMIPlayerDataSearch;
import com.Quarilor.CMI.Modules.Search.CMIPlayerSearchPlaceType;
import com.Quarilor.CMI.Modules.Search.ItemSearchCriteria;
import com.Quarilor.CMI.Modules.Search.SearchTypeFlyMode;
import com.Quarilor.CMI.Modules.Search.SearchTypeGameMode;
import com.Quarilor.CMI.Modules.Search.SearchTypeGodMode;
import com.Quarilor.CMI.Modules.Search.SearchTypeItemAmount;
import com.Quarilor.CMI.Modules.Search.SearchTypeItemExact;
import com.Quarilor.CMI.Modules.Search.SearchTypeItemStack;
import com.Quarilor.CMI.Modules.Search.SearchTypeMaxHealth;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.Quarilor.CMILib.ActionBar.CMIActionBar;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIItemSerializer;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class search implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	// Registers default texts whose bracketed placeholders are filled by the CMILC.getIM calls in
	// perform. The location.* keys are looked up as "location." + the place type's getPlace(), so
	// each non-empty place needs a matching key here.
	c.get("baseList", "&f[number]. &7[location] &6[playerName][amount]");
	c.get("regularList", "&f[number]. &e[playerName][amount]");
	c.get("amount", " &7(&f[totalcount]&7)");
	c.get("found", "&eFound &3[amount] &efrom &3[files] &echecked users");
	c.get("noresults", "&eNothing found by your criteria");
	c.get("noactive", "&eNo active or existing search results");
	c.get("active", "&eSearch is already active, wait until its done or cancel it");
	c.get("searching", "&eSearching, this can take some time to finish");
	c.get("progress", "&7Found &f[totalFound] &7out of &f[checked] &7/ &f[from] &7Speed: &f[speed]");
	c.get("location.ender", "&3Ender");
	c.get("location.enderS", "&3Ender->ShulkerBox");
	c.get("location.enderB", "&3Ender->Bundle");
	c.get("location.inv", "&eInventory");
	c.get("location.invS", "&eInventory->ShulkerBox");
	c.get("location.invB", "&eInventory->Bundle");
	c.get("location.PlayerVault", "&ePlayerVault");
    }

    @Override
    @CAnnotation(info = "&eSearch from all players of specific items or stats", explanation = "More information at https://plugin-docs.example/cmi/extra/search/",
	regVar = -100, consoleVar = -100, alias = true, multiTab = { "cancel", "results", "survival,creative,adventure,spectator,fly,maxhp:21", "hand,stoneaxe oversize" })
    public Boolean perform(CMI plugin, CommandSender sender, final String[] args) {

	actions action = null;
	int page = 1;

	// Only the first argument naming an action becomes the action, and later action words are
	// ignored here. Any argument that parses as an integer becomes the page, and the last one
	// wins. All other arguments are parsed again in the search branch.
	for (String arg : args) {
	    if (action == null && (action = actions.getByName(arg)) != null)
		continue;
	    try {
		page = Integer.parseInt(arg);
	    } catch (NumberFormatException e) {

	    }
	}

	if (action == null)
	    action = actions.search;

	// Zero or negative pages fall back to the first page.
	if (page < 1)
	    page = 1;

	switch (action) {
	case cancel:
	    // If a search exists, it is cancelled and its partial results are shown by re-running this
	    // command with "results". With no search, the command returns without a message.
	    CMIPlayerDataSearch search = CMIPlayerDataSearch.getActiveSearch();
	    if (search != null) {
		search.cancel();
		plugin.getCommandManager().performCMICommand(sender, this.getClass(), "results");
	    }
	    return true;
	case results:
	    search = CMIPlayerDataSearch.getActiveSearch();
	    if (search == null) {
		CMILC.info(this, sender, "noactive");
		return false;
	    }

	    if (search.getTotalFound() == 0) {
		CMILC.info(this, sender, "noresults");
		return true;
	    }

	    ConcurrentMap<UUID, ConcurrentHashMap<CMIPlayerSearchPlaceType, CMIDataResultPlayerBase>> searchList = search.getSearchResults();

	    // The page is capped using ten results per page. For example, 25 found gives 25 / 10 + 1 =
	    // 3, so a request for page 7 shows page 3.
	    int nr = CMINumber.clamp(page, 1, search.getTotalFound() / 10 + 1);

	    // Players get 10 lines per page and the console gets 50.
	    PageInfo pi = new PageInfo(sender instanceof Player ? 10 : 50, search.getTotalFound(), nr);

	    for (Entry<UUID, ConcurrentHashMap<CMIPlayerSearchPlaceType, CMIDataResultPlayerBase>> one : searchList.entrySet()) {

		// PageInfo decides through isContinue and isBreak which entries fall before or after the
		// requested page. The check is repeated inside the inner loop because each place entry of
		// a player counts as one result.
		if (pi.isBreak())
		    break;

		CMIUser user = CMIUser.getUser(one.getKey());

		for (Entry<CMIPlayerSearchPlaceType, CMIDataResultPlayerBase> res : one.getValue().entrySet()) {

		    if (pi.isBreak())
			break;

		    if (pi.isContinue() || user == null)
			continue;

		    // Item hits get a location label and a click command that opens that storage. All
		    // other result types fall through to the plain line that links to the info command.
		    if (res.getValue() instanceof CMIDataResultItem) {
			CMIPlayerSearchPlaceType resType = res.getKey();

			String block = "";
			String number = "";
			// For player vaults, the sub-identifier is the vault number. It is shown in brackets
			// and also fills [nr] in the click command.
			if (resType == CMIPlayerSearchPlaceType.PlayerVaults && res.getValue() instanceof CMIDataResultItem) {
			    number = ((CMIDataResultItem) res.getValue()).getSubIdentifier();
			    block = " (" + number + ")";
			}

			String amount = CMILC.getIM(this, "amount", "[totalcount]", res.getValue().getValueOutput());

			amount = CMILC
			    .getIM(this, "baseList", "[number]", pi.getPositionForOutput(), "[playerName]", user.getName(), "[amount]", amount, "[location]",
				resType.getPlace().isEmpty() ? "&e->" : CMILC.getIM(this, "location." + resType.getPlace()) + block);

			// The command template comes from the place type. For places other than vaults, number
			// stays empty, so any [nr] is removed.
			String cmd = "/" + resType.getCmd();
			cmd = cmd.replace("[player]", user.getName());
			cmd = cmd.replace("[nr]", number);

			RawMessage rm = new RawMessage();
			rm.addText(amount).addHover(LC.info_Click.getLocale()).addCommand(cmd);
			rm.show(sender);
			continue;
		    }

		    // Results with no value output get no amount suffix.
		    String amount = res.getValue().getValueOutput().isEmpty() ? "" : CMILC.getIM(this, "amount", "[totalcount]", res.getValue().getValueOutput());

		    RawMessage rm = new RawMessage();
		    rm.addText(
			CMILC.getIM(this, "regularList", "[number]", pi.getPositionForOutput(), "[playerName]", user.getName(), "[amount]", amount));
		    rm.addHover(LC.info_Click.getLocale()).addCommand(CommandsHandler.getLabel() + " info " + user.getName());
		    rm.show(sender);
		}
	    }

	    pi.autoPagination(sender, CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " results");

	    break;
	case search:
	    // A new search is refused while the tracked one is still running. A finished or cancelled
	    // search is simply replaced.
	    if (CMIPlayerDataSearch.getActiveSearch() != null && CMIPlayerDataSearch.getActiveSearch().isRunning()) {
		CMILC.info(search.class, sender, "active");
		return null;
	    }
	    // onFinish schedules the results listing as a task rather than running it inside the
	    // search. For a player initiator, the player is looked up again by UUID.
	    search = new CMIPlayerDataSearch(sender) {
		@Override
		public void onFinish() {
		    if (getInitiator() instanceof Player) {
			CMIScheduler.runTask(CMI.getInstance(), () -> {
			    CMI.getInstance().getCommandManager()
				.performCMICommand(Bukkit.getPlayer(((Player) getInitiator()).getUniqueId()), search.class, "results");
			});
		    } else {
			CMIScheduler.runTask(CMI.getInstance(), () -> {
			    CMI.getInstance().getCommandManager().performCMICommand(getInitiator(), search.class, "results");
			});
		    }
		};

		@Override
		public void onCycle(int cycleStoped) {
		    if (getInitiator() instanceof Player) {
			// Players get an action-bar update on every cycle.
			CMIScheduler.runTaskAsynchronously(CMI.getInstance(), () -> {
			    CMIActionBar.send(Bukkit.getPlayer(((Player) getInitiator()).getUniqueId()), CMILC.getIM(search.class, "progress",
				"[totalFound]", getTotalFound(), "[checked]", getTotalChecked(), "[from]", getTotalToCheck(), "[speed]", (int) searchSpeed));
			});
		    } else {
			// The console is updated at most once every 900 ms, tracked in lastInformed, and gets
			// the text with color codes stripped.
			if (lastInformed + 900 < System.currentTimeMillis()) {
			    lastInformed = System.currentTimeMillis();
			    CMIScheduler.runTaskAsynchronously(CMI.getInstance(), () -> {
				CMIActionBar.send(getInitiator(), CMIChatColor.stripColor(CMILC.getIM(search.class, "progress", "[totalFound]",
				    getTotalFound(), "[checked]", getTotalChecked(), "[from]", getTotalToCheck(), "[speed]", (int) searchSpeed)));
			    });
			}
		    }
		};
	    };

	    // criteria collects criteria inferred from the item arguments. seCriteria collects
	    // criteria named explicitly by the user. is holds the items to match against.
	    Set<ItemSearchCriteria> criteria = new LinkedHashSet<>();
	    Set<ItemSearchCriteria> seCriteria = new LinkedHashSet<>();
	    Set<ItemStack> is = new HashSet<>();
	    for (String z : args) {
		String z_ = z.toLowerCase();
		// Only lowercase keyword matches are handled here. Anything else falls through to the
		// max-health, criteria-name and item parsing below.
		switch (z_) {
		case "god":
		    search.addSearchingFor(new SearchTypeGodMode(true));
		    continue;
		case "spectator":
		    search.addSearchingFor(new SearchTypeGameMode(GameMode.SPECTATOR));
		    continue;
		case "adventure":
		    search.addSearchingFor(new SearchTypeGameMode(GameMode.ADVENTURE));
		    continue;
		case "survival":
		    search.addSearchingFor(new SearchTypeGameMode(GameMode.SURVIVAL));
		    continue;
		case "creative":
		    search.addSearchingFor(new SearchTypeGameMode(GameMode.CREATIVE));
		    continue;
		case "fly":
		    search.addSearchingFor(new SearchTypeFlyMode(true));
		    continue;
		case "purge":
		    // When purging is disabled in the config, the sender is told so and the search still
		    // runs without purge.
		    if (!plugin.getConfigManager().SearchPurge) {
			CMILC.info_PurgeNotEnabled.sendMessage(sender);
			continue;
		    }
		    search.setPurge(true);
		    continue;
		case "oversize":
		    search.addSearchingFor(new SearchTypeItemAmount(-1));
		    continue;
		case "hand":
		    // From the console, "hand" adds nothing. For a player, the held item is matched by
		    // material plus the criteria found in its serialized form.
		    if (sender instanceof Player) {
			ItemStack m = CMIItemStack.getItemInMainHand((Player) sender);
			if (m != null) {
			    criteria.add(ItemSearchCriteria.MATERIAL);
			    criteria.addAll(ItemSearchCriteria.getFromString(CMIItemSerializer.serialize(m)));
			    is.add(m);
			}
		    }
		    continue;
		default:
		    break;
		}
		// Any argument starting with "maxhp" counts. "maxhp:21" gives 21, while a bare "maxhp" or
		// an unparsable value like "maxhp:x" keeps the default of 20.
		if (z_.startsWith("maxhp")) {
		    int hp = 20;
		    if (z_.contains(":")) {
			try {
			    hp = Integer.parseInt(z_.split(":")[1]);
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			}
		    }
		    search.addSearchingFor(new SearchTypeMaxHealth(hp));
		    continue;
		}
		if (ItemSearchCriteria.getByName(z) != null) {
		    seCriteria.add(ItemSearchCriteria.getByName(z));
		    continue;
		}

		CMIItemStack t = CMIItemSerializer.deserialize(z);
		// Bare meta like {..} is parsed against a placeholder material
		if (t == null && z.endsWith("}") && z.contains("{")) {
		    t = CMIItemSerializer.deserialize("stone;" + z);
		} else {
		    // MATERIAL is inferred only when the text parsed as an item directly. The bare-meta
		    // fallback, with its placeholder material, does not add it.
		    if (t != null)
			criteria.add(ItemSearchCriteria.MATERIAL);
		}

		if (t != null) {
		    ItemStack mitem = t.getItemStack();
		    if (mitem != null) {
			try {
			    // Errors while reading enchantments are printed and skipped, so one odd item does
			    // not stop the search setup.
			    if (mitem.hasItemMeta() && mitem.getItemMeta().hasEnchants())
				criteria.add(ItemSearchCriteria.ENCHANT);
			} catch (Throwable e) {
			    e.printStackTrace();
			}
			criteria.addAll(ItemSearchCriteria.getFromString(z));
			is.add(mitem);
			// A parsed stack larger than one adds the AMOUNT criterion.
			if (mitem.getAmount() > 1) {
			    criteria.add(ItemSearchCriteria.AMOUNT);
			}
		    }
		}
	    }

	    // Criteria named explicitly take precedence. Inferred criteria are used only when none
	    // were named.
	    if (seCriteria.isEmpty() && !criteria.isEmpty()) {
		seCriteria.addAll(criteria);
	    }

	    // With no criteria at all, items are compared by material only.
	    if (seCriteria.isEmpty() && criteria.isEmpty()) {
		seCriteria.add(ItemSearchCriteria.MATERIAL);
	    }

	    // Each collected item becomes one search target, compared by the selected criteria.
	    for (ItemStack m : is) {
		if (m != null) {
		    if (seCriteria.isEmpty())
			search.addSearchingFor(new SearchTypeItemExact(m));
		    else
			search.addSearchingFor(new SearchTypeItemStack(m, seCriteria));
		}
	    }

	    // Starts the scan. Its results are shown later through onFinish, not here.
	    search.search();
	    break;
	default:
	    break;
	}

	return true;
    }

    /**
     * Lists the action words perform accepts. getByName matches them ignoring case and returns
     * null when nothing matches.
     */
    enum actions {
	cancel, results, search;

	public static actions getByName(String name) {
	    for (actions one : actions.values()) {
		if (one.name().equalsIgnoreCase(name))
		    return one;
	    }
	    return null;
	}
    }
}
