/*
 * Checks FileExtensionWhitelist against the site's system properties. Without an
 * "uploadFileExtensions" property, the list given to the constructor applies, compared regardless
 * of case and of spaces after commas. Once the property is set, its list replaces that default.
 */
package com.esri.arcgis.discovery.admin.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.json.JSONObject;

class FileExtensionWhitelistTest {

    @Test
    void uploadsAreCheckedAgainstTheSitesList() throws Exception {
        SiteManager.getInstance().start();
        // Arguments: the default list and the name of the system property that can replace it.
        FileExtensionWhitelist whitelist = new FileExtensionWhitelist("TXT, csv", "uploadFileExtensions");

        // Empty system properties, so the default list is used.
        SiteManager.getInstance().getConfigStore().putSystemProperties(new SystemProperties(new JSONObject()));
        whitelist.assertValidExtension("notes.Txt");
        assertThrows(AdminException.class, () -> whitelist.assertValidExtension("tool.exe"));
        // A name with no dot, and one ending in a dot, have no extension to match, so both are
        // refused like "exe".
        assertThrows(AdminException.class, () -> whitelist.assertValidExtension("README"));
        assertThrows(AdminException.class, () -> whitelist.assertValidExtension("archive."));

        // The site's own list replaces the default one.
        SiteManager.getInstance().getConfigStore().putSystemProperties(
                new SystemProperties(new JSONObject().put("uploadFileExtensions", "zip")));
        whitelist.assertValidExtension("data.zip");
        // "txt" is now refused because the site's list allows only "zip".
        assertThrows(AdminException.class, () -> whitelist.assertValidExtension("notes.txt"));
    }
}
