package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;

/**
 * Prepares a service's configuration at the steps of its life: a service must be of a registered type; its
 * output folder, in each output directory of the site, is made before it starts and removed with it.
 */
public class ConfigFactoryProcessorImpl {

    public Service onAdd(String folderName, Service svc) throws Exception {
        checkType(svc);
        return svc;
    }

    public Service onRename(String folderName, Service svc) throws Exception {
        checkType(svc);
        return svc;
    }

    public void beforeStart(String folderName, Service svc) throws Exception {
        for (File dir : outputDirs(folderName, svc))
            dir.mkdirs();
    }

    /** Nothing is left to prepare once the service has started. */
    public void onStart(String folderName, Service svc) {
    }

    /** A service keeps its output folder while it stops. */
    public void beforeStop(String folderName, Service svc) {
    }

    /** A service keeps its output folder while it is stopped. */
    public void onStop(String folderName, Service svc) {
    }

    public void onRemove(String folderName, Service svc) throws Exception {
        for (File dir : outputDirs(folderName, svc))
            FileUtil.deleteDir(dir.getPath());
    }

    /**
     * Checks that a data source is a data item the site has registered, or a file or folder this machine
     * sees.
     */
    public void validateDatasource(String folderName, String ds, DataItemValidationResult result) throws Exception {
        DataspaceManager dataspace = SiteManager.getInstance().getDataspaceManager();
        boolean valid = (dataspace != null && dataspace.findItemByPath(ds) != null) || new File(ds).exists();
        if (!valid)
            result.putMessage(AgsadminLogCode.DATA_ITEM_NOT_FOUND.params(ds).message());
        result.putIsValid(valid);
    }

    /**
     * Checks that the type registry can be read.
     */
    public void test() throws Exception {
        TypeManager.getTypeManager();
    }

    /** The processor holds nothing to release. */
    public void shutdown() {
    }

    private static void checkType(Service svc) throws Exception {
        if (TypeManager.getTypeManager().getServiceTypeInfo(svc.getType()) == null)
            throw new Exception(AgsadminLogCode.SERVICE_TYPE_NOT_REGISTERED.params(svc.getType()).message());
    }

    private static File[] outputDirs(String folderName, Service svc) throws Exception {
        ServerDirectory[] dirs = SiteManager.getInstance().getConfigStore().getAllServerDirs(ServerDirectoryType.OUTPUT);
        File[] result = new File[dirs.length];
        for (int i = 0; i < dirs.length; i++)
            result[i] = new File(dirs[i].getDirectoryPath(), Service.makeOutputDirName(folderName, svc.getName(), svc.getType()));
        return result;
    }
}
