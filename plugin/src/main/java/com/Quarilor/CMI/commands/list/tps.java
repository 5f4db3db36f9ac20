/*
 * Reports server TPS from the lag meter's recent timestamps. Up to 601 timestamps are fetched on
 * the calling thread. The rest runs as an async task, which turns each adjacent pair into a TPS
 * value. For every bracketed number in the tpsList template, the task prints the average over that
 * many samples, with a hover showing the min and max. Players who did not pass -spikes also get a
 * bar chart: one colored bar per interval, each with a hover of its TPS and time, sent in chunks
 * of 120.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class tps implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("tps", "{gcp}TPS: ");

        c.addComment("tpsList", "Custom tps range can be defined and you can have as many of them as you want");
        // Each [N] is a window size in samples. Text around the brackets is copied into the
        // message as is.
        c.get("tpsList", "{gcs}[3] [10] [30] [60] [600]");
        c.get("explanation", "{gcp}One block {gcs}60 {gcp}seconds. Max {gcs}600 {gcp}seconds");
        c.get("minMax", "{gcp}Max: {gcs}[max] {gcp}Min: {gcs}[min]");
        c.get("hover", Arrays.asList("[tpscolor][tps]", "{gcs}[time]"));
    }

    @Override
    @CAnnotation(
        info = "Check servers tps status",
        args = "(-spikes)",
        tab = "-spikes",
        explanation = {},
        regVar = {0, 1},
        consoleVar = {0, 1},
        others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        boolean explanation = true;

        for (String arg : args) {

            if (arg.equalsIgnoreCase("-spikes")) {
                explanation = false;
            }
        }

        // 601 timestamps give at most 600 intervals. vvl entry i is built from timestamps i and i
        // + 1.
        List<Long> la = plugin.getLagMeter().getLastTimes(601);

        RawMessage rm = new RawMessage();
        rm.addText(CMILC.getIM(this, "tps"));

        boolean explanationC = explanation;

        CMIScheduler.runTaskAsynchronously(plugin, () -> {

            Pattern p = Pattern.compile("(\\[)(\\d+)(\\])");

            String sec = CMILC.getIM(this, "tpsList");
            Matcher located = p.matcher(sec);

            List<Double> vvl = new ArrayList<>();

            if (!la.isEmpty()) {
                for (int i = 0; i < la.size() - 1; i++) {
                    // A gap of 1001 ms or less counts as a full 20. Otherwise TPS is 20020 divided
                    // by the gap: a 2002 ms gap gives 10, and the clamp keeps the result in 0..20.
                    double ii = la.get(i) - la.get(i + 1);
                    if (ii <= 1001) {
                        vvl.add(20D);
                        continue;
                    }
                    vvl.add(CMINumber.clamp((20D / (ii * 20D / 1001D / 20D)), 0D, 20));
                }
            }

            // The matcher scans the original template, while sec is cut down after each match.
            // With [3] [10], the first match emits the text before [3] and leaves " [10]" in sec.
            // The second match then emits the single space before [10].
            while (located.find()) {

                try {
                    int mS = Integer.parseInt(located.group(2));

                    String[] split = sec.split("\\[" + located.group(2) + "\\]");

                    if (split.length > 0) {
                        String priString = split[0];

                        if (priString.length() > 0)
                            rm.addText(priString);

                        // sec is trimmed only when text remains after the bracket. After the last
                        // bracket it is left alone, because no later match reads it.
                        if (sec.length() > priString.length() + 2 + located.group(2).length())
                            sec = sec.substring(priString.length() + 2 + located.group(2).length());
                    }

                    double maxMinutes = 20;
                    double maxfound = 0;
                    for (int i = 0; i < mS - 1; i++) {
                        if (i >= la.size() - 1)
                            break;
                        // Per-interval TPS from vvl. The low value starts at 20, and the high one
                        // is clamped to 0..20.
                        double ii = vvl.get(i);
                        if (ii < maxMinutes)
                            maxMinutes = ii;
                        if (ii > maxfound)
                            maxfound = ii;
                    }
                    // This is effectively the running maximum. With no samples, both trackers are
                    // left at their initial values and max becomes 20.
                    double max = Double.min(20, Double.max(0, Double.max(maxMinutes, maxfound)));

                    double ix = 0D;
                    int i2 = 0;
                    // Averages up to mS samples, or fewer when the history is shorter.
                    for (int i = 0; i < mS; i++) {
                        if (i > vvl.size() - 1)
                            break;
                        ix += vvl.get(i);
                        i2++;
                    }

                    // An empty history reports a full 20 rather than dividing by zero.
                    double v = i2 == 0 ? 20D : ix / i2;

                    if (v > 20)
                        v = 20;

                    // The shown value is cut, not rounded, to two decimals: 19.987 becomes 1998,
                    // then 19.98.
                    rm.addText(plugin.getUtilManager().getTpsColor(v).getBukkitColorCode() + "" + (int) ((v * 100D)) / 100D).addHover(
                        LC.info_sec.getLocale("[secs]", mS) + CMILC.getIM(this, "minMax", "[max]", plugin.getUtilManager().getTpsColor(max).getBukkitColorCode() + "" + max, "[min]",
                            plugin.getUtilManager().getTpsColor(maxMinutes).getBukkitColorCode() + "" + maxMinutes));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            rm.show(sender);

            // The chart is skipped for -spikes, for non-player senders and when there is no
            // history.
            if (explanationC && !la.isEmpty() && sender instanceof Player) {
                String cl = "";
                CMILC.info(this, sender, "explanation");
                Calendar ca = Calendar.getInstance();
                ca.setTimeInMillis(la.get(0));
                // wb counts toward the next minute boundary, starting from the first timestamp's
                // second. For example, at second 45 wb starts at 15. After 45 bars it reaches 60,
                // and that bar gets a trailing space as a minute separator.
                int wb = 60 - ca.get(Calendar.SECOND);
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                int a = 1;
                RawMessage rmr = new RawMessage();
                for (int i = 0; i < la.size() - 1; i++) {
                    String b = "|";
                    if (wb >= 60) {
                        wb = 0;
                        b = "| ";
                    }

                    // This formula has no 1001 ms cutoff and computes 20000 divided by the gap. A
                    // 2000 ms gap gives 10, and a 900 ms gap gives 22.2, which is clamped to 20.
                    double tps = CMINumber.clamp((1000D / ((la.get(i) - la.get(i + 1)) / 20D)), 0D, 20);

                    Calendar cc = Calendar.getInstance();
                    cc.setTimeInMillis(la.get(i));

                    rmr.addText(plugin.getUtilManager().getTpsColor(tps).getBukkitColorCode() + b);
                    rmr.addHover(CMILC.getIML(this, "hover", "[tpscolor]", plugin.getUtilManager().getTpsColor(tps).getBukkitColorCode(),
                        "[tps]", (int) ((tps * 100D)) / 100D + "", "[time]", sdf.format(cc.getTime())));
                    cl += plugin.getUtilManager().getTpsColor(tps).getBukkitColorCode() + b;

                    // a runs 1..120, so every chunk holds 120 bars. Resetting a to 0 before the
                    // increment restarts it at 1.
                    if (a >= 120) {
                        rmr.show(sender);
                        rmr = new RawMessage();
                        cl = "";
                        a = 0;
                    }

                    a++;
                    wb++;
                }

                // cl serves only to show whether the last partial chunk holds any bars that still
                // need sending.
                if (!cl.isEmpty())
                    rmr.show(sender);
            }
        });

        return true;
    }
}
