package com.esri.arcgis.discovery.statistics;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Which machines' statistics a report takes; none named means every machine's.
 */
public class Filter {

    private final Collection<String> machineNames;

    public Filter(Collection<String> machineNames) {
        this.machineNames = new ArrayList<String>(machineNames);
    }

    public Collection<String> getMachineNames() {
        return machineNames;
    }
}
