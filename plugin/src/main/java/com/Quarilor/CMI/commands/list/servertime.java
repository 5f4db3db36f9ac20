/*
 * Reports the current time, formatted with the configurable "format" pattern, plus the default
 * time zone's display name, id and whole-hour offset from UTC.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;

public class servertime implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
        config.get("time", "{gcp}Server time: {gcs}[time]");
        config.get("format", "dd/MM/yyyy HH:mm:ss");
        config.get("timeZone", "{gcp}Time zone name: {gcs}[name]");
        config.get("timeZoneId", "{gcp}Time zone id: {gcs}[id]");
        config.get("timeZoneOffset", "{gcp}Time zone offset: {gcs}[offset]");
    }

    @Override
    @CAnnotation(info = "Show server time", args = "", regVar = 0, consoleVar = 0, others = false)
    public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {

        Date date = new Date();

        // The pattern comes from the locale config, so an invalid pattern there makes
        // SimpleDateFormat throw.
        SimpleDateFormat format = new SimpleDateFormat(CMILC.getIM(this, "format"));

        String when = format.format(date);

        CMILC.info(this, sender, "time", "[time]", when);

        TimeZone z = Calendar.getInstance().getTimeZone();
        CMILC.info(this, sender, "timeZone", "[name]", z.getDisplayName());
        CMILC.info(this, sender, "timeZoneId", "[id]", z.getID());
        // The offset in milliseconds includes daylight saving at this instant; integer division
        // truncates toward zero, so +5:30 shows 5 and -3:30 shows -3.
        int offsetHours = (z.getOffset(new Date().getTime()) / 1000) / 60 / 60;
        // Only positive offsets get an explicit "+"; zero prints as 0 and negatives keep their own
        // minus sign.
        CMILC.info(this, sender, "timeZoneOffset", "[offset]", (offsetHours > 0) ? ("+" + offsetHours) : offsetHours);

        return true;
    }
}
