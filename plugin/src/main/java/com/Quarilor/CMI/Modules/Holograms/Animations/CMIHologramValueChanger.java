package com.Quarilor.CMI.Modules.Holograms.Animations;

/**
 * A value that moves from a start towards an end by a fixed step on each update. By default it
 * runs from 0 to 1.
 */
public class CMIHologramValueChanger {

    private double start = 0D;
    private double end = 1D;
    private double increment = 0D;
    private double current = 0D;

    public CMIHologramValueChanger() {
    }

    public CMIHologramValueChanger(double start, double end, double increment) {
        this.start = start;
        this.end = end;
        this.increment = increment;
        this.current = start;
    }

    public CMIHologramValueChanger increment(double increment) {
        this.increment = increment;
        // A falling value starts from the top.
        if (increment < 0 && start < end) {
            double s = start;
            start = end;
            end = s;
            current = start;
        }
        return this;
    }

    public double getCurrent() {
        return current;
    }

    /** One step towards the end, never past it. */
    public void update() {
        if (finished())
            return;
        current += increment;
        if (increment >= 0 ? current > end : current < end)
            current = end;
    }

    /** True once the end is reached, or when the step is 0. */
    public boolean finished() {
        if (increment == 0)
            return true;
        return increment > 0 ? current >= end : current <= end;
    }
}
