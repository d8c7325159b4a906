/*
 * Fixed log codes of the node agent, numbered from 8001; the private constructor keeps the set
 * closed.
 */
package com.esri.arcgis.discovery.nodeagent;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * The log codes of the node agent's plug-ins.
 */
public class NodeAgentLogCode extends LogCode {

    /**
     * MessageFormat prints the doubled apostrophes as single quotes; params fills {0} with the old
     * name and {1} with the new one.
     */
    public static final NodeAgentLogCode MACHINE_NAME_CHANGED = new NodeAgentLogCode(8001, "The name of this machine changed from ''{0}'' to ''{1}''; the site knows it by the new name now.");
    public static final NodeAgentLogCode ERROR_IN_SYNCHRONIZING = new NodeAgentLogCode(8002, "This machine could not be synchronized with its site.");
    public static final NodeAgentLogCode MACHINE_DISCONNECTED = new NodeAgentLogCode(8003, "The machine ''{0}'' is not registered with its site and left it.");

    private NodeAgentLogCode(int code, String pattern) {
        super(code, pattern);
    }
}
