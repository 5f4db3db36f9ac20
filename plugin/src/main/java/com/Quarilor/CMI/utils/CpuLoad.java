package com.Quarilor.CMI.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * CPU use of the server process.
 */
public class CpuLoad {

    /**
     * The share of CPU time the process used recently, in percent (0 to 100); -1 when the JVM does
     * not tell.
     */
    public static double getProcessCpuLoad() {
        OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        if (bean instanceof com.sun.management.OperatingSystemMXBean) {
            double load = ((com.sun.management.OperatingSystemMXBean) bean).getProcessCpuLoad();
            if (load < 0)
                return -1;
            return ((int) (load * 1000)) / 10D;
        }
        return -1;
    }
}
