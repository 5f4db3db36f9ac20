package com.Quarilor.CMI.Modules.Sheduler;

import com.Quarilor.CMI.CMI;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of commands run at set times (each a SchedTime pattern) or every so many seconds, when
 * enough players are online.
 */
public class Schedule {

    private final String name;
    private final List<SchedTime> times = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();
    private int repeatSeconds = 0;
    private int minPlayers = 0;
    private long nextRepeat = 0L;

    public Schedule(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<SchedTime> getTimes() {
        return times;
    }

    public List<String> getCommands() {
        return commands;
    }

    public void setRepeatSeconds(int repeatSeconds) {
        this.repeatSeconds = repeatSeconds;
        this.nextRepeat = System.currentTimeMillis() + repeatSeconds * 1000L;
    }

    public void setMinPlayers(int minPlayers) {
        this.minPlayers = minPlayers;
    }

    private boolean enabled = true;

    /** Whether its times and repeat run it (a switched-off one runs only when triggered). */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Runs the commands as perform() does, and starts the repeat time anew from now.
     */
    public void safePerform() {
        if (repeatSeconds > 0)
            nextRepeat = System.currentTimeMillis() + repeatSeconds * 1000L;
        perform();
    }

    /**
     * Whether it is time to run: the repeat time has come, or one of the set times is now (each
     * time runs once, then waits until it no longer matches).
     */
    boolean isDue() {
        long now = System.currentTimeMillis();
        boolean due = false;
        if (repeatSeconds > 0 && now >= nextRepeat) {
            nextRepeat = now + repeatSeconds * 1000L;
            due = true;
        }
        for (SchedTime one : times) {
            if (one.isNow()) {
                if (!one.isDone())
                    due = true;
                one.setDone(true);
            } else if (one.isDone()) {
                // done until the pattern stops matching
                one.setDone(false);
                if (one.isNow())
                    one.setDone(true);
            }
        }
        return due;
    }

    /**
     * Runs the commands when enough players are online.
     */
    public void perform() {
        if (CMI.getInstance().getServer().getOnlinePlayers().size() < minPlayers)
            return;
        CMI.getInstance().getSpecializedCommandManager().processCmds(new ArrayList<>(commands));
    }
}
