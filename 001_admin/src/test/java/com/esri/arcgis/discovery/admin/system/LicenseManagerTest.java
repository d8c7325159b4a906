/*
 * Checks that refresh rejects both a missing licence file and one with arbitrary content, with
 * messages that name the file's path. It also checks that the refresh task runs without error when
 * no licence exists.
 */
package com.esri.arcgis.discovery.admin.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.util.PathFinder;

class LicenseManagerTest {

    @Test
    void noLicenceIsAccepted() throws Exception {
        LicenseManager licenseManager = new LicenseManager();
        File license = new File(PathFinder.getEtcDir(true), LicenseManager.LICENSE_FILE);
        license.delete();

        AdminException missing = assertThrows(AdminException.class, licenseManager::refresh);
        assertEquals(AgsadminLogCode.LICENSE_NOT_FOUND.params(license.getPath()).message(), missing.getMessage());
        // The task runs on this thread and must absorb the missing-licence failure, since any
        // exception would fail the test.
        new RefreshTask(licenseManager).run();

        Files.write(license.toPath(), "any".getBytes());
        try {
            AdminException unverified = assertThrows(AdminException.class, licenseManager::refresh);
            assertEquals(AgsadminLogCode.LICENSE_NOT_VERIFIED.params(license.getPath()).message(), unverified.getMessage());
        } finally {
            license.delete();
        }
    }
}
