/*
 * Wraps one KMZ backup attempt as a Callable for retrying: it reuses the task's store, item name
 * and path, and it reports failure by returning false instead of throwing.
 */
package com.esri.arcgis.discovery.admin.kml;

import java.util.concurrent.Callable;

class BackupRetryCallable implements Callable<Boolean> {
    final KmlBackupTask task;

    BackupRetryCallable(KmlBackupTask task) {
        this.task = task;
    }

    @Override
    public Boolean call() throws Exception {
        try {
            this.task.manager.store.putKmzBackup(this.task.kmzItemName, this.task.pathToKmz);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
