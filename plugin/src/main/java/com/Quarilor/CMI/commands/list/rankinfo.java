/*
 * Prints rank requirements and progress for a user. perform resolves the target and the rank,
 * which defaults to the target's current rank after recalculation. It prints a current-rank line
 * when the shown rank is the target's own, then calls showRankInfo for that rank or, with "-next",
 * for each of its next ranks. showRankInfo prints a header with the rankup state and hands each
 * requirement type to a RankManager list method. It can add a progress bar, and it ends with a
 * clickable list of next ranks or a final-rank notice.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Ranks.CMIRank;
import com.Quarilor.CMI.Modules.Ranks.RankManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.command.CommandSender;

public class rankinfo implements Cmd {

    @Override
    public void getExtra(final ConfigReader cfg) {
        cfg.get("distanceCM", "[value]cm");
        cfg.get("distanceM", "[value]m");
        cfg.get("distanceKm", "[value]km");
        cfg.get("requiredMoney", " {gcp}Money: [color][current]{gcp}/{gcs}[needed]");
        cfg.get("requiredExp", " {gcp}Exp: [color][current]{gcp}/{gcs}[needed]");
        cfg.get("requiredVotes", " {gcp}Votes: [color][current]{gcp}/{gcs}[needed]");
        cfg.get("requiredPerm", " {gcp}Perm: ");
        cfg.get("requiredPlaceholder", " {gcp}Custom: ");
        cfg.get("requiredPlaceholderList", "[color][message]");
        cfg.get("requiredPlaceholderHover", "{gcp}[color][current]{gcp}/{gcs}[needed]");
        cfg.get("requiredMcmmo", " {gcp}Mcmmo: ");
        cfg.get("requiredMcmmoList", "{gcp}[color][name]");
        cfg.get("requiredMcmmoListHover", " {gcp}[color][current]{gcp}/{gcs}[needed]");
        cfg.get("requiredMcmmoPower", "Power");

        cfg.get("requiredAurelium", " {gcp}Aurelium: ");
        cfg.get("requiredAureliumList", "{gcp}[color][name]");
        cfg.get("requiredAureliumListHover", " {gcp}[color][current]{gcp}/{gcs}[needed]");

        cfg.get("requiredAuraSkills", " {gcp}AuraSkills: ");
        cfg.get("requiredAuraSkillsList", "{gcp}[color][name]");
        cfg.get("requiredAuraSkillsListHover", " {gcp}[color][current]{gcp}/{gcs}[needed]");

        cfg.get("requiredJobs", " {gcp}Jobs: ");
        cfg.get("requiredJobsList", " {gcp}[color][name]");
        cfg.get("requiredJobsListHover", " {gcp}[color][current]{gcp}/{gcs}[needed]");
        cfg.get("requiredJobsTotalLevel", "TotalLevel");
        cfg.get("requiredItem", " {gcp}Items: ");
        cfg.get("requiredItemsList", "{gcp}[color][name]");
        cfg.get("requiredItemListHover", "{gcp}[color][current]{gcp}/{gcs}[needed]");
        cfg.get("currentRank", " {gcp}Your current rank: {gcs}[rankName]");
        cfg.get("elseCurrentRank", " {gcs}[playerDisplayName] {gcp}current rank: {gcs}[rankName]");
        cfg.get("rankNameLine", " {gcp}------ {gcs}[rankName] {gcp}[rankupState] {gcp}------");
        cfg.get("canRankup", " {gcu}Can rankup!");
        cfg.get("cantRankup", "");
        cfg.get("requiredStats", " {gcp}[name][extra]{gcp}: [color][current]{gcp}/{gcs}[needed]");
        cfg.get("requiredStatsExtra", " ({gcs}[type]{gcp})");
        cfg.get("nextRanks", " {gcp}Next ranks: {gcs}");
        cfg.get("finalRank", " {gcp}This is last rank");
        cfg.get("noRank", " {gcp}Cant find rank");
        cfg.get("check", "{gcp}Check {gcs}[rank] {gcp}rank");
        cfg.get("progressBarHover", "{gcp}Progress [percent]%");
    }

    @Override
    @CAnnotation(info = "Your rank information", args = "(playerName) (rankName)", explanation = {}, regVar = { 0, 1, 2, 3 }, others = true, consoleVar = {
            1, 2, 3 }, tab = "rankname%%playername", modules = "ranks")
    public Boolean perform(final CMI plugin, final CommandSender sender, final String[] args) {
        CMIRank rank = null;
        String targetName = null;
        boolean next = false;

        // Rank names take precedence over "-next" and over player names. Any other word becomes
        // the target name, with the last one winning.
        for (String one : args) {
            if (plugin.getRankManager().getRank(one) != null) {
                rank = plugin.getRankManager().getRank(one);
            } else if (one.equalsIgnoreCase("-next")) {
                next = true;
            } else {
                targetName = one;
            }
        }

        final CMIUser target = plugin.getUser(sender, targetName, this);

        if (target == null) {
            return null;
        }

        // The rank is recalculated first so that the default rank and the current-rank comparison
        // use the up-to-date value.
        target.recalculateRank();

        if (rank == null)
            rank = target.getRank();

        if (rank == null) {
            CMILC.info(this, sender, "noRank");
            return null;
        }

        Snd m = new Snd().setSender(sender).setTarget(target);

        // The current-rank line appears only when the displayed rank equals the target's rank.
        // With "-next" it is still printed when the base rank is the current one. The name
        // comparison picks the self wording over the other-player wording.
        if (target.getRank() != null && target.getRank().equals(rank)) {
            if (sender.getName().equalsIgnoreCase(target.getName()))
                CMILC.info(this, sender, "currentRank", "[rankName]", rank.getDisplayName());
            else
                CMILC.info(this, sender, "elseCurrentRank", "[rankName]", rank.getDisplayName(), m);

        }

        // With "-next" on a rank that has no next ranks, this loop prints nothing, and only the
        // splitter follows.
        if (next) {
            for (CMIRank one : rank.getNextRanks()) {
                showRankInfo(plugin, one, sender, target);
            }
        } else
            showRankInfo(plugin, rank, sender, target);

        LC.info_Spliter.sendMessage(sender);

        return true;
    }

    private void showRankInfo(CMI plugin, CMIRank rank, CommandSender sender, CMIUser target) {

        // canRankup returns a failure type, and None means every requirement is met, which selects
        // the "canRankup" text.
        CMILC.info(this, sender, "rankNameLine", "[rankName]", rank.getDisplayName(), "[rankupState]",
                rank.canRankup(target) == RankManager.rankupFailType.None ? CMILC.getIM(this, "canRankup") : CMILC.getIM(this, "cantRankup"));

        // Each list method sends its own lines to the sender, so the order of these calls is the
        // display order.
        plugin.getRankManager().listMoneyRequirements(sender, target, rank);
        plugin.getRankManager().listExpRequirements(sender, target, rank);
        plugin.getRankManager().listVoteRequirements(sender, target, rank);
        plugin.getRankManager().listStatsRequirements(sender, target, rank);
        plugin.getRankManager().listPermRequirements(sender, target, rank);
        plugin.getRankManager().listPlaceholderRequirements(sender, target, rank);
        plugin.getRankManager().listMcmmoRequirements(sender, target, rank);
        plugin.getRankManager().listAureliumRequirements(sender, target, rank);
        plugin.getRankManager().listAuraSkillsRequirements(sender, target, rank);
        plugin.getRankManager().listJobsRequirements(sender, target, rank);
        plugin.getRankManager().listItemRequirements(sender, target, rank);

        if (plugin.getRankManager().isProgressBar()) {
            RawMessage rm = new RawMessage();
            // The bar receives the overall percentage truncated to an int. The hover keeps two
            // decimals by truncation: 42.3456 × 100 = 4234.56, cast to 4234, divided by 100 gives
            // 42.34.
            rm.addText(" " + plugin.getUtilManager().createTextProbgressBar(100, 100F,
                    plugin.getRankManager().getOverallDonePercentage(target, rank).intValue()));
            rm.addHover(CMILC.getIM(this, "progressBarHover", "[percent]",
                    (int) ((plugin.getRankManager().getOverallDonePercentage(target, rank)) * 100d) / 100d));
            rm.build();
            rm.show(sender);
        }

        RawMessage rm = new RawMessage();

        // The separator is empty for the first entry and then becomes the locale splitter, so
        // separators appear only between names, as in "A, B, C".
        String listSpliter = "";

        String ls = CMILC.getIM(this, "nextRanks");

        rm.addText(CMILC.getIM(this, "nextRanks"));
        for (CMIRank one : rank.getNextRanks()) {
            rm.addText(listSpliter + one.getDisplayName())
                    .addHover(CMILC.getIM(this, "check", "[rank]", one.getDisplayName()))
                    .addCommand("cmi rankinfo " + target.getName() + " " + one.getName());
            listSpliter = LC.info_ListSpliter.getLocale();
        }

        // The final-rank notice replaces the list when the "nextRanks" text is empty or the rank
        // has no next ranks.
        if (ls.isEmpty() || rank.getNextRanks().isEmpty()) {
            CMILC.info(this, sender, "finalRank");
        } else {
            rm.show(sender);
        }
    }
}
