package com.esri.arcgis.discovery.util;

import java.lang.management.ManagementFactory;

/**
 * The memory and processors of this machine.
 */
public class ResourceUtilizationUtil {

    /** A unit of memory, with its size in bytes. */
    public enum STORAGE_UNIT {
        GIGABYTE(1024L * 1024L * 1024L);

        private final long bytes;

        STORAGE_UNIT(long bytes) {
            this.bytes = bytes;
        }
    }

    /**
     * Returns the machine's physical memory in the unit, rounded down.
     */
    public static long getTotalMemory(STORAGE_UNIT unit) {
        com.sun.management.OperatingSystemMXBean os =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        return os.getTotalMemorySize() / unit.bytes;
    }

    public static int getNumberOfCores() {
        return Runtime.getRuntime().availableProcessors();
    }
}
