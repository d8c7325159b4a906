/*
 * Admin error signalling that an upgrade is running, reported with HTTP status 403.
 */
package com.esri.arcgis.discovery.admin;

public class UpgradeInProgressException extends AdminException {
    
    public UpgradeInProgressException() {
        super(AgsadminLogCode.UPGRADE_IN_PROGRESS.message());
        setHttpErrorCode(403);
    }
 
}
