/*
 * Represents one hologram line that shows an item instead of text. The constructor reads flags out
 * of the line text (%glowing%, %enchanted%, %itemInHand% and %CustomModelData:N%). updateItem
 * builds the ItemStack either from the player's main hand or by resolving placeholders in the raw
 * text and deserializing it. getIcon caches the built item and rebuilds it only when none exists
 * yet or the line is dynamic.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.utils.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.Quarilor.CMILib.Container.CMIVector3D;
import net.Quarilor.CMILib.Enchants.CMIEnchantEnum;
import net.Quarilor.CMILib.Items.CMIAsyncHead;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Items.CMIMaterial;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class CMIHologramLineIcon_v2 extends CMIHologramLineBase_v2 {

    private ItemStack item = null;
    protected boolean enchanted = false;
    protected boolean glowing = false;
    protected boolean itemInHand = false;
    protected int modelData = 0;
    private CMIVector3D offset = new CMIVector3D(0, 0, 0);

    @Override
    public CMIHologramLineIcon_v2 clone() {
	// The copy re-parses the original text, so flags and model data are rebuilt from it; the
	// cached item starts empty and the offset vector is shared with this line.
	CMIHologramLineIcon_v2 line = new CMIHologramLineIcon_v2(getOriginalText());
	line.setOffset(offset);
	return line;
    }

    /**
     * Group 2 is the case-insensitive CustomModelData: tag and group 3 the digits, e.g.
     * %CustomModelData:7% yields 7.
     */
    private final static String regex = "(%)(?i)(CustomModelData:)(\\d+)(%)";
    private final static Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);

    public CMIHologramLineIcon_v2(String line) {
	super(line);
	setType(CMIHoloLineType_v2.icon);
	if (line.contains("%glowing%")) {
	    glowing = true;
	    line = line.replace("%glowing%", "");
	}
	if (line.contains("%enchanted%")) {
	    enchanted = true;
	    line = line.replace("%enchanted%", "");
	}
	// Only a line that is exactly %itemInHand%, ignoring case, once the glowing and enchanted tags
	// are stripped, follows the holder's main hand; being dynamic makes getIcon rebuild it on each
	// call.
	if (line.equalsIgnoreCase("%itemInHand%")) {
	    itemInHand = true;
	    setDynamic(true);
	}

	int modelData = 0;

	Matcher matcher = pattern.matcher(line);
	while (matcher.find()) {
	    try {
		// A digit run too large for int throws and that match is skipped; with several tags the
		// last parsable one wins.
		int pos = Integer.parseInt(matcher.group(3));
		this.modelData = pos;
		modelData = pos;
	    } catch (Throwable e) {
		continue;
	    }
	    // These edits touch only the local copy, as super(line) already received the unmodified
	    // text.
	    line = line.replace("%" + matcher.group(2) + modelData + "%", "");
	}
    }

    public ItemStack updateItem(Player p, CMIAsyncHead head) {
	if (itemInHand) {
	    // A null or offline player yields null without changing the cached item, so the next
	    // getIcon call tries again.
	    if (p != null && p.isOnline()) {
		ItemStack item = CMIItemStack.getItemInMainHand(p);
		this.item = item == null || CMIMaterial.isAir(item.getType()) ? null : item;
		return this.item;
	    }
	    return null;
	}

	// The whole original text, tags included, has its placeholders resolved for player p and is
	// then parsed into an item.
	CMIItemStack cItem = CMIItemStack.deserialize(CMI.getInstance().getPlaceholderAPIManager().updatePlaceHolders(p, getIconText()), head);

	// Air items are kept as they are, without enchant or model data
	if (cItem == null || !cItem.getCMIType().isAir()) {
	    if (cItem != null && enchanted) {
		cItem.addEnchant(CMIEnchantEnum.POWER.getEnchantment(), 1);
	    }

	    if (cItem != null && cItem.getItemStack() != null && !cItem.getCMIType().isAir()) {
		ItemStack IS = cItem.getItemStack();
		// A model data of 0 means no custom model data is applied.
		if (modelData != 0)
		    IS = Util.setCustomModelData(IS, modelData);
		cItem.setItemStack(IS);
	    }
	}

	// A failed parse or a missing stack falls back to a new air item.
	if (cItem == null || cItem.getItemStack() == null)
	    cItem = CMIMaterial.AIR.newCMIItemStack();
	item = cItem.getItemStack();
	return item;
    }

    public CMIHologramLineIcon_v2 setIcon(ItemStack item) {
	this.item = item;
	return this;
    }

    public ItemStack getIcon(Player p) {
	return getIcon(p, null);
    }

    public ItemStack getIcon(Player p, CMIAsyncHead head) {

	// The first call builds the item; later calls reuse it unless the line is dynamic or the last
	// build returned null.
	if (item == null) {
	    item = updateItem(p, head);
	    return item;
	}

	if (!isDynamic())
	    return item;

	item = updateItem(p, head);

	return item;
    }

    public String getIconText() {
	return getOriginalText();
    }

    public CMIVector3D getOffset() {
	return offset;
    }

    public void setOffset(CMIVector3D offset) {
	this.offset = offset;
    }

}
