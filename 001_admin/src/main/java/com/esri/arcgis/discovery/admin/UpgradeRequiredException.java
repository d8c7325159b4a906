/*
 * Admin error signalling that an upgrade is needed, reported with HTTP status 404.
 */
package com.esri.arcgis.discovery.admin;

public class UpgradeRequiredException extends AdminException {
    
    public UpgradeRequiredException() {
        super(AgsadminLogCode.UPGRADE_REQUIRED.message());
        setHttpErrorCode(404);
    }

}
