/*
 * Prints one player's game statistics to the sender as a block of chat lines framed by splitter
 * lines, many with hover text that breaks a total into parts. getExtra declares every locale key
 * with its default text, and perform and the helpers fill those texts through CMILC.getIM with
 * placeholder and value pairs. perform walks the CMIStatistic constants, maps each to a Bukkit
 * Statistic and builds a section for a handful of names. getTotal sums a typed statistic over all
 * materials or entity types while filling the shared map 'most' with per-name counts. getList then
 * sorts, formats and clears that map, so each getList call must directly follow the getTotal whose
 * breakdown it shows.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Statistics.StatsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.DateFormat;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Entities.CMIEntityType;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Time.CMITimeManager;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class stats implements Cmd {

    /**
     * Per-name counts for the statistic last summed by getTotal. getTotal clears and refills it,
     * and getList replaces it with a sorted copy, reads it and clears it. As an instance field it
     * is shared by every call made on the same command object.
     */
    HashMap<String, Long> most = new HashMap<String, Long>();

    /**
     * Registers each message key with its default text. Placeholders in brackets, such as [value],
     * [list] or [name], are replaced by the pairs passed to CMILC.getIM under the same key.
     */
    @Override
    public void getExtra(ConfigReader c) {
        // Units used by convertDistance, chosen by the size of the centimetre count.
        c.get("distanceCM", "{gcs}[value]cm");
        c.get("distanceM", "{gcs}[value]m");
        c.get("distanceKm", "{gcs}[value]km");

        // Format of one entry in getList and of the wrapper placed around the joined entries.
        c.get("list", "{gcs}[name]:{gcs}[amount]");
        c.get("listCover", "{gcp}({gcs}[list]{gcp})");

        c.get("Quit", "{gcp}Games Quit: {gcs}[value]");
        c.get("PlayTime", "{gcp}Time Played: {gcs}[value]");
        c.get("SneakTime", "{gcp}Sneak time: {gcs}[value]");
        c.get("Sleep", "{gcp}Sleep in bed: {gcs}[value]");
        c.get("Joined", "{gcp}Joined on: {gcs}[time]");
        c.get("Jumps", "{gcp}Jumps: {gcs}[value]");

        c.get("SinceDeath", "{gcp}Since Last Death: {gcs}[value]");
        c.get("Deaths", "{gcp}Number of Deaths: {gcs}[value]");
        c.get("DeathsByMonsters", "{gcp}Killed by monsters: {gcs}[value]");

        c.get("TotalDistance", "{gcp}Total distance traveled: {gcs}[value]");
        c.get("Walk", "{gcp}Walked: {gcs}[value]");
        c.get("Crouch", "{gcp}Crouched: {gcs}[value]");
        c.get("Sprint", "{gcp}Sprinted: {gcs}[value]");
        c.get("Swim", "{gcp}Swum: {gcs}[value]");
        c.get("Fall", "{gcp}Fallen: {gcs}[value]");
        c.get("Climb", "{gcp}Climbed: {gcs}[value]");
        c.get("Fly", "{gcp}Flown: {gcs}[value]");
        c.get("Dive", "{gcp}Dove: {gcs}[value]");
        c.get("Minecart", "{gcp}Minecart: {gcs}[value]");
        c.get("Boat", "{gcp}Boat: {gcs}[value]");
        c.get("Pig", "{gcp}Pig: {gcs}[value]");
        c.get("Horse", "{gcp}Horse: {gcs}[value]");
        c.get("Elytra", "{gcp}Elytra: {gcs}[value]");

        // [dealt] and [taken] receive the already formatted DamageDealt and DamageTaken texts, not
        // raw numbers.
        c.get("Damage", "{gcp}Damage {gcs}[dealt] [taken]");
        c.get("DamageDealt", "{gcp}Dealt: {gcs}[value]");
        c.get("DamageTaken", "{gcp}Taken: {gcs}[value]");
        c.get("JUMP", "{gcp}Jumps: {gcs}[value]");
        c.get("Kills", "{gcp}Kills {gcs}");
        c.get("KillsMob", "{gcp}Mob: {gcs}[value]");
        c.get("KillsPlayer", " {gcp}Player: {gcs}[value]");
        c.get("Blocks", "{gcp}Blocks {gcs}");
        c.get("BlocksMined", "{gcp}Mined: {gcs}[value]");
        c.get("BlocksPlaced", " {gcp}Placed: {gcs}[value]");

        c.get("Items", "{gcp}Items {gcs}");
        c.get("ItemsUsed", "{gcp}Use:{gcs}[value]");
        c.get("ItemsDrop", "{gcp}Drop:{gcs}[value]");
        c.get("ItemsPicked", "{gcp}Pick:{gcs}[value]");
        c.get("ItemsBroken", "{gcp}Broke:{gcs}[value]");
        c.get("ItemsCrafted", " {gcp}Craft:{gcs}[value]");
        c.get("ItemsEnchanted", " {gcp}Enchant:{gcs}[value]");

        c.get("Opened", "{gcp}Opened {gcs}[list]");
        c.get("OpenChest", "{gcp}Chest:{gcs}[value]");
        c.get("OpenEnder", "{gcp}EnderChest:{gcs}[value]");
        c.get("OpenShulker", "{gcp}ShulkerBox:{gcs}[value]");

        c.get("Interacted", "{gcp}Interacted {gcs}[list]");
        c.get("InteractBeacon", "{gcp}Beacon:{gcs}[value]");
        c.get("InteractBrewingStand", "{gcp}BrewStand:{gcs}[value]");
        c.get("InteractCraftTable", "{gcp}CraftTable:{gcs}[value]");
        c.get("InteractFurnace", "{gcp}Furnace:{gcs}[value]");

        c.get("Inspected", "{gcp}Inspected {gcs}[list]");
        c.get("InspectDispenser", "{gcp}Dispenser:{gcs}[value]");
        c.get("InspectDropper", "{gcp}Dropper:{gcs}[value]");
        c.get("InspectHopper", "{gcp}Hopper:{gcs}[value]");

        // Adds one Statistics.<constant name> key per CMIStatistic, using that constant's getName
        // as the default.
        for (StatsManager.CMIStatistic one : StatsManager.CMIStatistic.values())
            c.get("Statistics." + one.name(), one.getName());
    }

    /**
     * Resolves the target from the optional first argument, then prints one section per matched
     * statistic between two splitter lines. It returns true after printing, or null when no user
     * or player could be resolved.
     */
    @Override
    @CAnnotation(info = "Check players stats", args = "(playerName)", tab = "playername", regVar = { 0, 1 }, consoleVar = 1, alias = true, others = true)
    public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {
        // Stays null when no argument is given and is passed on to getUser as null.
        String name = null;

        if (args.length > 0)
            name = args[0];

        CMIUser user = plugin.getUser(sender, name, this);
        // All counts are read from the Player (an offline one loaded from its saved data); without
        // one the command ends here without the splitter lines.
        if (user == null || user.getPlayer() == null)
            return null;
        Player target = user.getPlayer();

        LC.info_Spliter.sendMessage(sender);

        // Sections appear in the order of the CMIStatistic constants. A constant that StatsManager
        // maps to no Bukkit statistic is skipped, and constants not matched in the switch print
        // nothing.
        for (StatsManager.CMIStatistic one : StatsManager.CMIStatistic.values()) {
            Statistic key = plugin.getStatsManager().getStatistic(one);
            if (key == null)
                continue;
            RawMessage rm = new RawMessage();
            // Both strings are reset for each constant because the cases build them with +=. The
            // Opened, Interacted and Inspected groups also test value for emptiness.
            String v = "";
            String value = "";

            String playTime;
            String sneakTime;

            // Matching on the name string means a case label does not need that constant in the
            // compiled API, so both PLAY_ONE_TICK and PLAY_ONE_MINUTE can select the play-time
            // section.
            switch (key.name()) {
            case "PLAY_ONE_TICK":
            case "PLAY_ONE_MINUTE":
                playTime = CMITimeManager.to24hourShort(user.getTotalPlayTime(false));
                v = CMILC.getIM(this, "PlayTime", "[value]", playTime);

                long quit = target.getStatistic(Statistic.LEAVE_GAME);
                String quitStat = CMILC.getIM(this, "Quit", "[value]", quit);
                // The hover text is built in ust as lines joined by " \n". The visible line v
                // shows only the play time.
                String ust = quitStat + " \n";

                ust += CMILC.getIM(this, "Joined", "[time]", DateFormat.MiliToDate(target.getFirstPlayed()));

                // A Statistic constant missing from the running server's API throws
                // NoSuchFieldError when it is first referenced. Catching it drops only that one
                // hover line.
                try {
                    // SNEAK_TIME is counted in ticks, and times 50 gives milliseconds at 20 ticks
                    // per second. For example, 1200 ticks becomes 60000 ms, which is one minute.
                    sneakTime = CMITimeManager.to24hourShort(target.getStatistic(Statistic.SNEAK_TIME) * 50L);
                    ust += " \n" + CMILC.getIM(this, "SneakTime", "[value]", sneakTime);
                } catch (NoSuchFieldError ex) {
                }

                try {
                    long sleepTime = target.getStatistic(Statistic.SLEEP_IN_BED);
                    // Zero sleep and jump counts are left out of the hover rather than shown as 0.
                    if (sleepTime != 0)
                        ust += " \n" + CMILC.getIM(this, "Sleep", "[value]", sleepTime);
                } catch (NoSuchFieldError ex) {
                }

                long jumps = target.getStatistic(Statistic.JUMP);
                if (jumps != 0)
                    ust += " \n" + CMILC.getIM(this, "Jumps", "[value]", jumps);

                // Sends the play-time line, with the quit, join, sneak, sleep and jump lines
                // passed as its hover.
                rm.add(v, ust);
                rm.show(sender);
                break;
            case "TIME_SINCE_DEATH":
                long timeSinceDeath = target.getStatistic(Statistic.TIME_SINCE_DEATH);
                // Same tick-to-millisecond conversion as the sneak time: 72000 ticks gives 3600000
                // ms, which is one hour.
                String timeSinceDeathStr = CMITimeManager.to24hourShort(timeSinceDeath * 50);
                String timeSinceDeathInfo = CMILC.getIM(this, "SinceDeath", "[value]", timeSinceDeathStr);

                long deaths = target.getStatistic(Statistic.DEATHS);
                if (deaths != 0)
                    value = CMILC.getIM(this, "Deaths", "[value]", deaths);

                // Leaves per-entity death counts in 'most'. getList() then turns them into a
                // single line of at most five names, and that line is only built when the total is
                // non-zero.
                long killedByEntity = getTotal(Statistic.ENTITY_KILLED_BY, target);
                if (killedByEntity != 0) {
                    value += " \n" + CMILC.getIM(this, "DeathsByMonsters", "[value]", killedByEntity);
                    value += " \n" + getList();
                }

                // The time since death is always shown. The deaths and monster lines appear only
                // in the hover, and only when non-zero.
                rm.add(timeSinceDeathInfo, value);
                rm.show(sender);

                break;
            case "WALK_ONE_CM":

                // The total starts from the user's TRAVEL value. On 1.13 and above the
                // walk-on-water distance is added, looked up by name.
                long total = user.getStatistic(StatsManager.CMIStatistic.TRAVEL);
                try {
                    if (Version.isCurrentEqualOrHigher(Version.v1_13_R1))
                        total += target.getStatistic(Statistic.valueOf("WALK_ON_WATER_ONE_CM"));
                } catch (NoSuchFieldError ex) {
                }

                // Only the total is visible. Each non-zero movement mode below is appended to
                // value as a hover line through convertDistance.
                String dist0 = CMILC.getIM(this, "TotalDistance", "[value]", convertDistance(total));

                try {
                    long walk = target.getStatistic(Statistic.WALK_ONE_CM);
                    value = "";
                    if (walk != 0)
                        value += CMILC.getIM(this, "Walk", "[value]", convertDistance(walk));
                } catch (NoSuchFieldError ex) {

                }

                try {
                    long sprint = target.getStatistic(Statistic.SPRINT_ONE_CM);
                    if (sprint != 0) {
                        value += " \n" + CMILC.getIM(this, "Sprint", "[value]", convertDistance(sprint));
                    }
                } catch (NoSuchFieldError e) {
                }

                try {
                    long swimD = target.getStatistic(Statistic.SWIM_ONE_CM);
                    if (swimD != 0)
                        value += " \n" + CMILC.getIM(this, "Swim", "[value]", convertDistance(swimD));
                } catch (NoSuchFieldError e) {
                }

                try {
                    long fall = target.getStatistic(Statistic.FALL_ONE_CM);
                    if (fall != 0)
                        value += " \n" + CMILC.getIM(this, "Fall", "[value]", convertDistance(fall));
                } catch (NoSuchFieldError e) {
                }

                try {
                    long crouch = target.getStatistic(Statistic.CROUCH_ONE_CM);
                    if (crouch != 0)
                        value += " \n" + CMILC.getIM(this, "Crouch", "[value]", convertDistance(crouch));
                } catch (NoSuchFieldError e) {
                }

                try {
                    long climb = target.getStatistic(Statistic.CLIMB_ONE_CM);
                    if (climb != 0)
                        value += " \n" + CMILC.getIM(this, "Climb", "[value]", convertDistance(climb));
                } catch (NoSuchFieldError e) {
                }

                // The underwater distance is read by name, as WALK_UNDER_WATER_ONE_CM on 1.13 and
                // above and as DIVE_ONE_CM below.
                try {
                    long diveD;
                    if (Version.isCurrentEqualOrHigher(Version.v1_13_R1))
                        diveD = target.getStatistic(Statistic.valueOf("WALK_UNDER_WATER_ONE_CM"));
                    else
                        diveD = target.getStatistic(Statistic.valueOf("DIVE_ONE_CM"));

                    if (diveD != 0)
                        value += " \n" + CMILC.getIM(this, "Dive", "[value]", convertDistance(diveD));
                } catch (NoSuchFieldError e) {
                }

                try {
                    long boat = target.getStatistic(Statistic.BOAT_ONE_CM);
                    if (boat != 0)
                        value += " \n" + CMILC.getIM(this, "Boat", "[value]", convertDistance(boat));
                } catch (NoSuchFieldError e) {
                }

                try {
                    long fly = target.getStatistic(Statistic.FLY_ONE_CM);
                    if (fly != 0)
                        value += " \n" + CMILC.getIM(this, "Fly", "[value]", convertDistance(fly));
                } catch (NoSuchFieldError e) {
                }

                try {
                    long horse = target.getStatistic(Statistic.HORSE_ONE_CM);
                    if (horse != 0)
                        value += " \n" + CMILC.getIM(this, "Horse", "[value]", convertDistance(horse));
                } catch (NoSuchFieldError e) {
                }

                try {
                    long minecart = target.getStatistic(Statistic.MINECART_ONE_CM);
                    if (minecart != 0)
                        value += " \n" + CMILC.getIM(this, "Minecart", "[value]", convertDistance(minecart));
                } catch (NoSuchFieldError e) {
                }

                try {
                    long pig = target.getStatistic(Statistic.PIG_ONE_CM);
                    if (pig != 0)
                        value += " \n" + CMILC.getIM(this, "Pig", "[value]", convertDistance(pig));
                } catch (NoSuchFieldError e) {
                }

                try {
                    long elytra = target.getStatistic(Statistic.AVIATE_ONE_CM);
                    if (elytra != 0)
                        value += " \n" + CMILC.getIM(this, "Elytra", "[value]", convertDistance(elytra));
                } catch (NoSuchFieldError e) {
                }

                rm.add(dist0, value);
                rm.show(sender);

                break;
            // Dealt and taken go on one plain text line with no hover.
            case "DAMAGE_DEALT":
                long dealt = target.getStatistic(Statistic.DAMAGE_DEALT);
                // The raw count is divided by 10 and shown with two decimals, so 125 becomes
                // 12.50.
                String d = CMILC.getIM(this, "DamageDealt", "[value]", formatter.format(dealt / 10D));
                long taken = target.getStatistic(Statistic.DAMAGE_TAKEN);
                String t = CMILC.getIM(this, "DamageTaken", "[value]", formatter.format(taken / 10D));
                v = CMILC.getIM(this, "Damage", "[dealt]", d, "[taken]", t);
                rm.addText(v);
                rm.show(sender);
                break;
            // Builds a header, then the mob total with a hover list of kills per entity type, then
            // the player kill count.
            case "MOB_KILLS":
                rm.addText(CMILC.getIM(this, "Kills"));
                long mob = getTotal(Statistic.MOB_KILLS, target);
                v = CMILC.getIM(this, "KillsMob", "[value]", mob);

                long kill = getTotal(Statistic.KILL_ENTITY, target);
                // getList(5) reads the breakdown left by the KILL_ENTITY sum just above, up to
                // five lines of five entries. The MOB_KILLS sum reads a single untyped value and
                // leaves 'most' empty.
                rm.add(v, getList(5));

                long player = getTotal(Statistic.PLAYER_KILLS, target);
                rm.addText(CMILC.getIM(this, "KillsPlayer", "[value]", player));

                rm.show(sender);
                break;
            // Each of the two counts carries its own hover list, so each getList call must follow
            // its own getTotal.
            case "MINE_BLOCK":
                rm.addText(CMILC.getIM(this, "Blocks"));
                long block = getTotal(Statistic.MINE_BLOCK, target, Statistic.Type.BLOCK);
                v = CMILC.getIM(this, "BlocksMined", "[value]", block);

                rm.addText(v).addHover(getList(5));

                // USE_ITEM is read with the BLOCK type, so only uses of block materials are
                // counted and shown as placed blocks. getList(6) allows up to thirty entries.
                long usedB = getTotal(Statistic.USE_ITEM, target, Statistic.Type.BLOCK);
                rm.addText(CMILC.getIM(this, "BlocksPlaced", "[value]", usedB)).addHover(getList(6));

                rm.show(sender);
                break;
            // Each item count is added, with a hover list of up to fifteen entries, only when it
            // is non-zero. The header is always added.
            case "DROP":
                rm.add(CMILC.getIM(this, "Items"));

                // Forcing the ITEM type counts every item material, including ones that are also
                // blocks.
                long used = getTotal(Statistic.USE_ITEM, target, Statistic.Type.ITEM);
                v = CMILC.getIM(this, "ItemsUsed", "[value]", used) + " ";
                if (used != 0)
                    rm.add(v, getList(3));

                long drop = getTotal(Statistic.DROP, target);
                v = CMILC.getIM(this, "ItemsDrop", "[value]", drop) + " ";
                if (drop != 0)
                    rm.add(v, getList(3));

                try {
                    long pick = getTotal(Statistic.PICKUP, target);
                    v = CMILC.getIM(this, "ItemsPicked", "[value]", pick) + " ";
                    if (pick != 0)
                        rm.add(v, getList(3));
                } catch (NoSuchFieldError e) {
                }

                long break0 = getTotal(Statistic.BREAK_ITEM, target);
                v = CMILC.getIM(this, "ItemsBroken", "[value]", break0) + " ";
                if (break0 != 0)
                    rm.add(v, getList(3));

                long craft = getTotal(Statistic.CRAFT_ITEM, target);
                v = CMILC.getIM(this, "ItemsCrafted", "[value]", craft) + " ";
                if (craft != 0)
                    rm.add(v, getList(3));

                long enchant = getTotal(Statistic.ITEM_ENCHANTED, target);
                v = CMILC.getIM(this, "ItemsEnchanted", "[value]", enchant) + " ";
                if (enchant != 0)
                    rm.add(v, getList(3));

                rm.show(sender);
                break;
            // The chest, interaction and inspection groups join their non-zero counts with spaces.
            // Each sends one plain message without hover, and only if at least one count is
            // non-zero.
            case "CHEST_OPENED":
                long open = target.getStatistic(Statistic.CHEST_OPENED);
                if (open != 0)
                    value += CMILC.getIM(this, "OpenChest", "[value]", open) + " ";

                long chestE;
                // For these untyped statistics getTotal reads the single value and only clears
                // 'most'.
                chestE = getTotal(Statistic.ENDERCHEST_OPENED, target);
                if (chestE != 0)
                    value += CMILC.getIM(this, "OpenEnder", "[value]", chestE) + " ";

                try {
                    long chestS = getTotal(Statistic.SHULKER_BOX_OPENED, target);
                    if (chestS != 0)
                        value += CMILC.getIM(this, "OpenShulker", "[value]", chestS) + " ";
                } catch (NoSuchFieldError ex) {

                }
                if (!value.isEmpty())
                    CMILC.sendMessage(sender, CMILC.getIM(this, "Opened", "[list]", value));
                break;

            case "BEACON_INTERACTION":
                long inter = target.getStatistic(Statistic.BEACON_INTERACTION);
                if (inter != 0)
                    value += CMILC.getIM(this, "InteractBeacon", "[value]", inter) + " ";

                long inter2 = getTotal(Statistic.BREWINGSTAND_INTERACTION, target);
                if (inter2 != 0)
                    value += CMILC.getIM(this, "InteractBrewingStand", "[value]", inter2) + " ";

                long inter3 = getTotal(Statistic.CRAFTING_TABLE_INTERACTION, target);
                if (inter3 != 0)
                    value += CMILC.getIM(this, "InteractCraftTable", "[value]", inter3) + " ";

                long inter4 = getTotal(Statistic.FURNACE_INTERACTION, target);
                if (inter4 != 0)
                    value += CMILC.getIM(this, "InteractFurnace", "[value]", inter4) + " ";

                if (!value.isEmpty())
                    CMILC.sendMessage(sender, CMILC.getIM(this, "Interacted", "[list]", value));
                break;

            case "DISPENSER_INSPECTED":
                long inspect = target.getStatistic(Statistic.DISPENSER_INSPECTED);
                if (inspect != 0)
                    value += CMILC.getIM(this, "InspectDispenser", "[value]", inspect) + " ";

                long inspect2 = getTotal(Statistic.DROPPER_INSPECTED, target);
                if (inspect2 != 0)
                    value += CMILC.getIM(this, "InspectDropper", "[value]", inspect2) + " ";

                long inspect3 = getTotal(Statistic.HOPPER_INSPECTED, target);
                if (inspect3 != 0)
                    value += CMILC.getIM(this, "InspectHopper", "[value]", inspect3) + " ";

                if (!value.isEmpty())
                    CMILC.sendMessage(sender, CMILC.getIM(this, "Inspected", "[list]", value));
                break;
            default:
                break;
            }
        }
        // Closing splitter line, matching the one sent before the loop.
        LC.info_Spliter.sendMessage(sender);

        return true;
    }

    /**
     * Pattern "#0.00" always gives two decimals and at least one integer digit, so 0.5 prints as
     * 0.50 and 50 as 50.00. It is static because convertDistance is static and also uses it.
     */
    static NumberFormat formatter = new DecimalFormat("#0.00");

    /**
     * Takes a distance in centimetres and picks a unit by size. Below 100 it stays in cm, below
     * 100000 it becomes metres, and otherwise kilometres. For example, 250 gives 2.50 m and 123456
     * gives 1.23 km.
     */
    public static String convertDistance(long d) {
        String s = "";

        if (d < 100) {
            s = CMILC.getIM(stats.class, "distanceCM", "[value]", formatter.format(d));
        } else if ((d / 100) < 1000) {
            // Integer division in the test means 99999 (99 m) still uses metres, while 100000
            // switches to kilometres.
            s = CMILC.getIM(stats.class, "distanceM", "[value]", formatter.format(d / 100D));
        } else {
            s = CMILC.getIM(stats.class, "distanceKm", "[value]", formatter.format(d / 100000D));
        }

        return s;
    }

    /**
     * One line, so at most five entries.
     */
    private String getList() {
        return getList(1);
    }

    // Builds the top entries of 'most', five per line, up to 'a' lines
    private String getList(int a) {
        String listC = "";
        // The sorted result replaces the map, and the loop walks it in that order.
        most = CMI.getInstance().getSortingManager().sortByValueLong(most);
        int z = 0, nn = 1;
        for (Map.Entry<String, Long> name : most.entrySet()) {
            // The loop ends at the first zero count. The ITEM and ENTITY sums store zero counts
            // too, so every entry after the first zero is left out.
            if (name.getValue() == 0)
                break;
            z++;
            // z counts entries on the current line and nn is the line number. With a = 1, the
            // sixth entry moves nn to 2, no line break is added, and the loop stops at five
            // entries.
            if (z > 5) {
                z = 1;
                nn++;
                if (a >= nn)
                    listC += " \n";
            }
            if (nn > a)
                break;
            // Entries are separated by a space, which also follows each " \n" line break.
            if (!listC.isEmpty())
                listC += " ";
            listC += CMILC.getIM(this, "list", "[name]", name.getKey(), "[amount]", name.getValue());

        }
        // Clearing here means a second getList call without a new getTotal returns an empty
        // string.
        most.clear();
        // With no non-zero entries the result is "", not an empty wrapper.
        return listC.isEmpty() ? "" : CMILC.getIM(this, "listCover", "[list]", listC);
    }

    /**
     * Uses the statistic's own type to choose how to sum it.
     */
    private int getTotal(Statistic stat, Player target) {
        return getTotal(stat, target, null);
    }

    /**
     * Returns the sum for the statistic and leaves per-name counts in 'most'. A non-null type
     * replaces the statistic's own type, which lets USE_ITEM be summed over blocks.
     */
    private int getTotal(Statistic stat, Player target, Statistic.Type type) {
        int total = 0;
        // Clearing first keeps entries from an earlier statistic out of this breakdown.
        most.clear();
        long v;
        if (type == null) {
            type = stat.getType();
        }
        switch (type) {
        case ITEM:

            // Every material is tried. Zero counts are stored too, and getList stops at them.
            for (Material mat : Material.values()) {
                // LEGACY_ constants exist only on newer APIs, and skipping them stops them from
                // being counted alongside their current materials.
                if (mat.toString().startsWith("LEGACY_"))
                    continue;
                // getStatistic throws for a material that does not fit the statistic's type. The
                // catch skips that material without ending the sum.
                try {
                    v = target.getStatistic(stat, mat);
                    total += v;
                    // Uses the item manager's readable name when it knows the material, otherwise
                    // the lower-case enum name.
                    CMIItemStack mt = CMILib.getInstance().getItemManager().getItem(mat);
                    if (mt != null)
                        most.put(mt.getRealName(), v);
                    else
                        most.put(mat.name().toLowerCase(), v);
                } catch (Exception e) {
                }
            }

            break;
        case BLOCK:

            for (Material mat : Material.values()) {
                if (mat.toString().startsWith("LEGACY_"))
                    continue;
                try {
                    v = target.getStatistic(stat, mat);
                    // Unlike the ITEM and ENTITY sums, zero counts are never stored here.
                    if (v == 0)
                        continue;

                    CMIMaterial m = CMIMaterial.get(mat);
                    if (m != null) {
                        // Materials that CMIMaterial does not treat as blocks are skipped. This is
                        // what narrows USE_ITEM to placed blocks.
                        if (!m.isBlock())
                            continue;

                        // skipped on 1.12 and lower
                        if (Version.isCurrentEqualOrLower(Version.v1_12_R1)) {
                            if (m.equals(CMIMaterial.GRASS_BLOCK) || m.equals(CMIMaterial.FARMLAND))
                                continue;
                        }

                        most.put(m.getName(), v);
                    } else
                        most.put(mat.name(), v);
                    // Only counts that were stored in 'most' are added, so the total matches the
                    // listed breakdown.
                    total += v;

                } catch (Exception e) {
                }
            }

            break;
        // Every entity type is tried, and any exception from getStatistic skips that type.
        case ENTITY:
            for (EntityType ent : EntityType.values()) {
                try {
                    v = target.getStatistic(stat, ent);
                    total += v;

                    CMIEntityType p = CMIEntityType.getByType(ent);
                    // Without a CMIEntityType the enum name is lower-cased with spaces, so
                    // CAVE_SPIDER becomes "cave spider".
                    String n = p != null ? p.getTranslatedName() : ent.name().toLowerCase().replace("_", " ");
                    most.put(n, v);
                } catch (Exception e) {
                }
            }
            break;
        // Reached for UNTYPED statistics. It reads one value and leaves 'most' empty.
        default:
            total = target.getStatistic(stat);
            break;
        }
        return total;
    }
}
