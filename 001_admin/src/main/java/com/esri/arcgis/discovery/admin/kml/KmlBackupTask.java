/*
 * Backs up one KMZ file into the config store and logs each outcome. call tries once through the
 * manager's store. On failure it hands a BackupRetryCallable built from this task to
 * CallableUtil.retryUntil. A failure there is only logged as severe, so call does not rethrow
 * backup failures and returns null.
 */
package com.esri.arcgis.discovery.admin.kml;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.util.CallableUtil;

import java.util.concurrent.Callable;

class KmlBackupTask implements Callable {
    /**
     * Package-private so that BackupRetryCallable can reach the manager's store for its retries.
     */
    final KmlContentManager manager;

    final String pathToKmz;

    final String kmzItemName;

    private static final String[] STRINGS = new String[4];

    static {
        // string constants are stored XOR-encoded with a repeating five-value key
        String[] encoded = { "", "", "", "" };
        int[] key = { 20, 41, 46, 110, 29 };
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
            }
            STRINGS[index] = new String(chars).intern();
        }
    }

    KmlBackupTask(KmlContentManager manager, String pathToKmz, String kmzItemName) {
        this.manager = manager;
        this.pathToKmz = pathToKmz;
        this.kmzItemName = kmzItemName;
    }

    @Override
    public Object call() throws Exception {
        try {
            manager.logger.debug(STRINGS[1] + this.pathToKmz + STRINGS[3]);
            manager.store.putKmzBackup(this.kmzItemName, this.pathToKmz);
            manager.logger.log(Level.VERBOSE, AgsadminLogCode.KMZ_BACKUP_SUCCESS.params(pathToKmz));
        } catch (Exception e) {
            manager.logger.debug(e);
            manager.logger.log(Level.WARNING, AgsadminLogCode.KMZ_BACKUP_FAILED_RETRYING.params(pathToKmz));
            try {
                // Each retry repeats the same putKmzBackup call with this task's item name and
                // path, and the retry label is built around the path in the same way as the debug
                // line above.
                CallableUtil.retryUntil(10, 1000, STRINGS[0] + this.pathToKmz + STRINGS[2],
                        new BackupRetryCallable(this));
                manager.logger.log(Level.WARNING, AgsadminLogCode.KMZ_BACKUP_SUCCESS_AFTER_RETRIES.params(pathToKmz));
            } catch (Exception e1) {
                manager.logger.debug(e1);
                manager.logger.log(Level.SEVERE, AgsadminLogCode.KMZ_BACKUP_FAILED_AFTER_RETRIES.params(pathToKmz));
            }
        }
        return null;
    }
}
