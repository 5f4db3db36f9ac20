/*
 * Runs a background scan over stored player data for items or player states, shows progress while
 * it runs, and lists paged, clickable results. perform reduces the arguments to one of three
 * actions. The search action builds a CMIPlayerDataSearch from the remaining words, and its
 * onFinish re-invokes this command with "results". The results action pages through whatever
 * search CMIPlayerDataSearch.getActiveSearch() returns. The cancel action stops that search and
 * then shows the partial results.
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
import java.util.Map;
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
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class search implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	// Default locale strings; the bracketed placeholders are filled by CMILC.getIM calls below.
	c.get("baseList", "{gcs}[number]{gcp}. [location] {gcs}[playerName][amount]");
	c.get("regularList", "{gcs}[number]{gcp}. {gcs}[playerName][amount]");
	c.get("amount", " {gcp}({gcs}[totalcount]{gcp})");
	c.get("found", "{gcp}Found {gcs}[amount] {gcp}from {gcs}[files] {gcp}checked users");
	c.get("noresults", "{gcp}Nothing found by your criteria");
	c.get("nothing", "{gcw}Provided criteria for search are incorrect");

	c.get("noactive", "{gcp}No active or existing search results");
	c.get("active", "{gcp}Search is already active, wait until its done or cancel it");

	c.get("searching", "{gcp}Searching, this can take some time to finish");

	c.get("progress", "{gcp}Found {gcs}[totalFound] {gcp}out of {gcs}[checked] {gcp}/ {gcs}[from] {gcp}Speed: {gcs}[speed]");

	// Looked up as "location." + type.getPlace(), so these key suffixes must match the place names
	// returned by CMIPlayerSearchPlaceType.
	c.get("location.ender", "{gcs}Ender");
	c.get("location.enderS", "{gcs}Ender->ShulkerBox");
	c.get("location.enderB", "{gcs}Ender->Bundle");
	c.get("location.inv", "{gcp}Inventory");
	c.get("location.invS", "{gcp}Inventory->ShulkerBox");
	c.get("location.invB", "{gcp}Inventory->Bundle");
	c.get("location.PlayerVault", "{gcp}PlayerVault");

    }

    @Override
    @CAnnotation(
info = "Search from all players of specific items or stats", explanation = "<T>More information at https://docs.example/cmi/extra/search/</T><URL>https://docs.example/cmi/extra/search/</URL>", regVar = -100, consoleVar = -100, alias = true, multiTab = { "cancel", "results", "survival,creative,adventure,spectator,fly,maxhp:21,god", "hand,stoneaxe oversize" })
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	actions action = null;

	int page = 1;

	// The first argument that names an action sets it; every other argument that parses as an int
	// overwrites the page, so the last number wins. Other words are ignored here and reread as
	// search criteria later, e.g. "results 3" gives results on page 3.
	for (String one : args) {
	    if (action == null) {
		action = actions.getByName(one);
		if (action != null)
		    continue;
	    }

	    try {
		page = Integer.parseInt(one);
	    } catch (NumberFormatException e) {
	    }
	}

	// Arguments without an action word are criteria, so the default is a new search.
	if (action == null) {
	    action = actions.search;
	}

	if (page < 1) {
	    page = 1;
	}

	switch (action) {

	case cancel:

	    CMIPlayerDataSearch active = CMIPlayerDataSearch.getActiveSearch();

	    if (active != null) {
		active.cancel();
		// Re-runs this command as "results" so the sender sees whatever was found before the
		// cancel.
		plugin.getCommandManager().performCMICommand(sender, this.getClass(), "results");
	    }

	    return true;
	case results:

	    CMIPlayerDataSearch search = CMIPlayerDataSearch.getActiveSearch();

	    if (search == null) {
		CMILC.info(this, sender, "noactive");
		return false;
	    }

	    if (search.getTotalFound() == 0) {
		CMILC.info(this, sender, "noresults");
		return true;
	    }

	    ConcurrentMap<UUID, ConcurrentHashMap<CMIPlayerSearchPlaceType, CMIDataResultPlayerBase>> found = search.getSearchResults();

	    // Caps the page at totalFound / 10 + 1, e.g. 25 results allow pages 1 to 3.
	    int pageNumber = CMINumber.clamp(page, 1, search.getTotalFound() / 10 + 1);

	    PageInfo pi = new PageInfo((sender instanceof Player ? 10 : 50), search.getTotalFound(), pageNumber);

	    // Each (player, place) pair is one listed line, and isBreak and isContinue are checked per
	    // pair, so paging counts pairs rather than players.
	    for (Map.Entry<UUID, ConcurrentHashMap<CMIPlayerSearchPlaceType, CMIDataResultPlayerBase>> one : found.entrySet()) {

		if (pi.isBreak())
		    break;

		CMIUser user = CMIUser.getUser(one.getKey());

		for (Map.Entry<CMIPlayerSearchPlaceType, CMIDataResultPlayerBase> value : one.getValue().entrySet()) {

		    if (pi.isBreak())
			break;

		    if (pi.isContinue())
			continue;

		    // Results for users that cannot be loaded are skipped.
		    if (user == null) {
			continue;
		    }

		    if (value.getValue() instanceof CMIDataResultItem) {

			CMIPlayerSearchPlaceType type = value.getKey();

			String ppl = "";
			String nr = "";
			// Vault results carry a sub-identifier, which is shown after the location and
			// substituted for [nr] in the click command.
			if (type == CMIPlayerSearchPlaceType.PlayerVaults && value.getValue() instanceof CMIDataResultItem) {
			    nr = ((CMIDataResultItem) value.getValue()).getSubIdentifier();
			    ppl = " (" + nr + ")";
			}

			String amount = CMILC.getIM(this, "amount", "[totalcount]", (value.getValue()).getValueOutput());

			// A place with an empty name shows "&e->" instead of a location label.
			String msgs = CMILC.getIM(this, "baseList", "[number]", pi.getPositionForOutput(), "[playerName]", user.getName(),
				"[amount]", amount, "[location]", (type.getPlace().isEmpty() ? "&e->" : CMILC.getIM(this, "location." + type.getPlace())
					+ ppl));

			String hover = LC.info_Click.getLocale();
			// Clicking runs the place type's command template with [player] and [nr] filled in.
			String cmd = "/" + type.getCmd().replace("[player]", user.getName()).replace("[nr]", nr);

			RawMessage rm = new RawMessage();
			rm.addText(msgs).addHover(hover).addCommand(cmd);
			rm.show(sender);
			continue;
		    }

		    // Non-item results, such as game mode or fly matches, omit the amount part when their
		    // output is empty and link to the info command.
		    String amount = (value.getValue()).getValueOutput().isEmpty() ? "" : CMILC.getIM(this, "amount", "[totalcount]",
			    (value.getValue()).getValueOutput());

		    RawMessage rm = new RawMessage();
		    rm.addText(
			    CMILC.getIM(this, "regularList", "[number]", pi.getPositionForOutput(), "[playerName]", user.getName(), "[amount]", amount));

		    rm.addHover(LC.info_Click.getLocale());
		    rm.addCommand(CommandsHandler.getLabel() + " info " + user.getName());
		    rm.show(sender);

		}
	    }

	    // Pagination buttons re-run this command's "results" action.
	    pi.autoPagination(sender, CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " results");

	    break;

	case search:

	    // Only one running search is allowed; a finished search can be replaced by a new one.
	    if (CMIPlayerDataSearch.getActiveSearch() != null && CMIPlayerDataSearch.getActiveSearch().isRunning()) {
		CMILC.info(search.class, sender, "active");
		return null;
	    }

	    // The anonymous subclass hooks completion and progress reporting into the generic search.
	    CMIPlayerDataSearch s = new CMIPlayerDataSearch(sender) {
		@Override
		public void onFinish() {
		    // Results are shown through CMIScheduler.runTask. For players, the Player is looked up
		    // again by UUID rather than using the stored initiator object.
		    if (getInitiator() instanceof Player) {
			CMIScheduler.runTask(CMI.getInstance(), () -> {
			    CMI.getInstance().getCommandManager().performCMICommand(Bukkit.getPlayer(((Player) getInitiator()).getUniqueId()),
				    search.class, "results");
			});
		    } else {
			CMIScheduler.runTask(CMI.getInstance(), () -> {
			    CMI.getInstance().getCommandManager().performCMICommand(getInitiator(), search.class, "results");
			});
		    }
		};

		@Override
		public void onCycle(int cycle) {
		    // Players get an action-bar update on every cycle. Other senders are throttled through
		    // lastInformed to at most one uncoloured update per 900 ms.
		    if (getInitiator() instanceof Player) {
			CMIScheduler.runTaskAsynchronously(CMI.getInstance(),
			    () -> CMIActionBar.send(Bukkit.getPlayer(((Player) getInitiator()).getUniqueId()),
				CMILC.getIM(search.class, "progress", "[totalFound]", getTotalFound(), "[checked]", getTotalChecked(), "[from]",
				    getTotalToCheck(), "[speed]", (int) searchSpeed)));
		    } else {
			if (lastInformed + 900L < System.currentTimeMillis()) {
			    lastInformed = System.currentTimeMillis();
			    CMIScheduler.runTaskAsynchronously(CMI.getInstance(),
				() -> CMIActionBar.send(getInitiator(),
				    CMIChatColor.stripColor(CMILC.getIM(search.class, "progress", "[totalFound]", getTotalFound(), "[checked]",
					getTotalChecked(), "[from]", getTotalToCheck(), "[speed]", (int) searchSpeed))));
			}
		    }
		};
	    };

	    // preferredSearchCriteria holds criteria named explicitly in the arguments, and
	    // preferredHandSearch holds criteria inferred from the given items. handItems holds the
	    // items to match. The linked sets keep the order in which criteria were added.
	    Set<ItemSearchCriteria> preferredSearchCriteria = new LinkedHashSet<>();
	    Set<ItemSearchCriteria> preferredHandSearch = new LinkedHashSet<>();
	    Set<ItemStack> handItems = new HashSet<>();

	    for (String one : args) {

		String oneLower = one.toLowerCase();

		switch (oneLower) {
		case "h":
		case "hand":
		    // Only a player's non-air main-hand item counts; otherwise "hand" adds nothing.
		    if (sender instanceof Player) {
			ItemStack item = CMIItemStack.getItemInMainHand((Player) sender);

			if (item != null && !item.getType().equals(Material.AIR)) {
			    preferredHandSearch.add(ItemSearchCriteria.MATERIAL);
			    preferredHandSearch.addAll(ItemSearchCriteria.getFromString(CMIItemSerializer.serialize(item)));
			    handItems.add(item);
			}
		    }
		    break;
		case "creative":
		    s.addSearchingFor(new SearchTypeGameMode(GameMode.CREATIVE));
		    break;
		case "survival":
		    s.addSearchingFor(new SearchTypeGameMode(GameMode.SURVIVAL));
		    break;
		case "adventure":
		    s.addSearchingFor(new SearchTypeGameMode(GameMode.ADVENTURE));
		    break;
		case "spectator":
		    s.addSearchingFor(new SearchTypeGameMode(GameMode.SPECTATOR));
		    break;
		case "fly":
		    s.addSearchingFor(new SearchTypeFlyMode(true));
		    break;
		case "god":
		    s.addSearchingFor(new SearchTypeGodMode(true));
		    break;
		case "oversize":
		    s.addSearchingFor(new SearchTypeItemAmount(-1));
		    break;
		case "purge":
		    // If purging is disabled in the config, the sender is told and argument parsing
		    // continues without purge.
		    if (!plugin.getConfigManager().SearchPurge) {
			CMILC.info_PurgeNotEnabled.sendMessage(sender);
			break;
		    }
		    s.setPurge(true);
		    break;
		default:

		    // maxhp defaults to 20, so "maxhp:21" searches for 21, while "maxhp", "maxhp:" or
		    // "maxhp:x" keep 20.
		    if (one.toLowerCase().startsWith("maxhp")) {
			int hp = 20;
			if (one.toLowerCase().contains(":")) {
			    try {
				hp = Integer.parseInt(oneLower.split(":", -1)[1]);
			    } catch (NumberFormatException e) {
			    }
			}
			s.addSearchingFor(new SearchTypeMaxHealth(hp));
		    } else if (ItemSearchCriteria.getByName(one) != null) {
			preferredSearchCriteria.add(ItemSearchCriteria.getByName(one));
		    } else {

			String serialized = one;

			// Any other word is tried as a serialized item. If that fails and the word looks like
			// a "{...}" block alone, it is retried as "stone;" plus the word. MATERIAL is added
			// only when the first parse succeeded, so this branch does not add a material
			// criterion.
			CMIItemStack itemStack = CMIItemSerializer.deserialize(serialized);

			if (itemStack == null && serialized.endsWith("}") && serialized.contains("{")) {
			    itemStack = CMIItemSerializer.deserialize("stone;" + serialized);
			} else if (itemStack != null) {
			    preferredHandSearch.add(ItemSearchCriteria.MATERIAL);
			}

			ItemStack itemStackTmp = null;

			if (itemStack != null && (itemStackTmp = itemStack.getItemStack()) != null) {

			    try {
				// An enchanted item adds ENCHANT. Throwable is caught so a failure reading the
				// meta does not abort the command.
				if (itemStackTmp.hasItemMeta() && itemStackTmp.getItemMeta().hasEnchants()) {
				    preferredHandSearch.add(ItemSearchCriteria.ENCHANT);
				}
			    } catch (Throwable e) {
				e.printStackTrace();
			    }

			    preferredHandSearch.addAll(ItemSearchCriteria.getFromString(serialized));

			    handItems.add(itemStackTmp);

			    // A stack of more than one adds AMOUNT, so the count becomes part of the match.
			    if (itemStackTmp.getAmount() > 1) {
				preferredHandSearch.add(ItemSearchCriteria.AMOUNT);
			    }

			}
		    }

		}
	    }

	    // Explicitly named criteria take precedence over those derived from the given items
	    if (preferredSearchCriteria.isEmpty() && !preferredHandSearch.isEmpty()) {
		preferredSearchCriteria.addAll(preferredHandSearch);
	    }

	    // With no criteria from any source, matching falls back to MATERIAL only.
	    if (preferredSearchCriteria.isEmpty() && preferredHandSearch.isEmpty()) {
		preferredSearchCriteria.add(ItemSearchCriteria.MATERIAL);
	    }

	    // Each collected item becomes its own search target sharing the same criteria set.
	    for (ItemStack one : handItems) {

		if (one == null)
		    continue;

		if (preferredSearchCriteria.isEmpty()) {
		    s.addSearchingFor(new SearchTypeItemExact(one));
		} else {
		    s.addSearchingFor(new SearchTypeItemStack(one, preferredSearchCriteria));
		}
	    }

	    // Starts the search; results are shown later through onFinish.
	    s.search();

	    break;
	default:
	    break;
	}
	return true;
    }

    /**
     * The constant names are the literal subcommand words, matched case-insensitively by
     * getByName.
     */
    enum actions {
	cancel, results, search;

	public static actions getByName(String one) {
	    for (actions value : actions.values()) {
		if (value.name().equalsIgnoreCase(one))
		    return value;
	    }
	    return null;
	}
    }

}
