/*
 * Imports services from an incoming config store into the live site, and formats timing and date
 * text for backup and restore. importCreateServices walks every folder and service of the incoming
 * store, makes sure the folder exists live, clears the service's permissions and gathers its
 * uploaded item contents. It hands each service to a pooled CreateServiceTask, then blocks until
 * one result per service has come back. importDeleteServices deletes live services whose names are
 * absent from the incoming store, comparing names gathered by getAllFQServiceNames.
 */
package com.esri.arcgis.discovery.admin.backuprestore;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

public class BackupRestoreUtil {
    /**
     * Patterns decoded once at class load: index 0 is the format used by getExecutionTime, and
     * indexes 2 and 1 are the regexes stripped by normalizeDate.
     */
    private static final String[] patterns = new String[] {
                                             decode(""), decode(""), decode("")
                                         };
    /**
     * Lower bound on the import pool size, used even on machines with fewer processors.
     */
    private static final int minThreads = 8;
    public static final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    // Reverses the XOR scrambling of the stored string constants
    private static String decode(String encoded) {
        // Each character is XORed with a key chosen by its position modulo 5, cycling through five
        // keys. The result is interned, so equal results share one instance.
        char[] chars = encoded.toCharArray();
        if (chars.length == 0) return encoded;
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    /**
     * A Callable to make use of blocking calls made asynchronous
     */
    private static class CreateServiceTask implements Callable<Void> {

        /**
         * Everything one service creation needs. The task owns the content streams in contents and
         * closes all of them when call ends.
         */
        SiteManager siteManager;
        String folderName;
        Service service;
        ServiceItemInfo itemInfo;
        Map<String, ServiceItemInfo.UploadContent> contents;

        /**
         * Creates a task which contains the properties necessary for the service to be created in parallel
         * 
         * @param siteMgr
         *            - SiteManager dependency
         * @param folderName
         *            - the name of the folder in which to create the service
         * @param service
         *            - the {@link Service} object
         * @param itemInfo
         *            - the {@link ServiceItemInfo} object
         * @param relativePathAndContent
         *            - the Map containing the relative path and the {@link ServiceItemInfo.UploadContent}
         * @throws Exception
         */
        public CreateServiceTask(SiteManager siteMgr, String folderName, Service service, ServiceItemInfo itemInfo,
                                 Map<String, ServiceItemInfo.UploadContent> relativePathAndContent) throws Exception {
            // Any null argument is rejected here, before the task can be submitted.
            Args.checkForNull(siteMgr, folderName, service, itemInfo, relativePathAndContent);
            this.siteManager = siteMgr;
            this.folderName = folderName;
            this.service = service;
            this.itemInfo = itemInfo;
            this.contents = relativePathAndContent;
        }

        /**
         * Creates a service through {@linkplain ServiceManager}
         * 
         * @return <code>null</code>.
         * @throws Exception
         */
        @Override
        public Void call() throws Exception {
            ServiceManager serviceManager = this.siteManager.getServiceManager();
            // With no ServiceManager the task does nothing and still completes normally.
            if (serviceManager != null) {
                String serviceName = this.service.getName();
                String serviceType = this.service.getType();
                FQServiceName fqServiceName = new FQServiceName(this.folderName, this.service.getName(), this.service.getType());
                try {
                    // The configured state is saved and the service is created as STOPPED. The
                    // saved state is set back on the Service object only after every upload and
                    // the item-info update succeed.
                    State intendedState = this.service.getConfiguredState();
                    this.service.setConfiguredState(State.STOPPED);
                    serviceManager.createService(this.folderName, this.service, false);
                    // Upload items
                    for (Map.Entry<String, ServiceItemInfo.UploadContent> entry : contents.entrySet()) {
                        String relativePath = entry.getKey();
                        ServiceItemInfo.UploadContent uploadContent = entry.getValue();
                        // Splits the relative path at its last separator: with '/' as separator,
                        // 'data/sub/a.txt' gives parent 'data/sub' and name 'a.txt'. A path with
                        // no separator makes substring throw, and the catch below logs that.
                        String itemInfoParent = relativePath.substring(0, relativePath.lastIndexOf(File.separator));
                        String itemInfoName = relativePath.substring(relativePath.lastIndexOf(File.separator) + 1, relativePath.length());
                        serviceManager.uploadServiceItem(this.folderName, serviceName, serviceType, itemInfoParent, itemInfoName,
                                                         uploadContent.getContentStream());
                        // Closed right after its upload; the finally block closes every stream
                        // again quietly, which covers streams never reached after a failure.
                        uploadContent.close();
                    }
                    serviceManager.updateServiceItemInfo(this.folderName, serviceName, serviceType, this.itemInfo);
                    this.service.setConfiguredState(intendedState);
                }
                catch (Exception ex) {
                    // Failures are logged and swallowed, so the task's future completes normally
                    // and one failed service does not stop the import of the others.
                    BackupRestoreUtil.logger.debug(ex);
                    BackupRestoreUtil.logger.log(Level.WARNING, AgsadminLogCode.IMPORT_FAILED_TO_CREATE_SERVICE.params(fqServiceName));
                }
                finally {
                    for (ServiceItemInfo.UploadContent uploadContent : contents.values()) {
                        IOUtils.closeQuietly(uploadContent.getContentStream());
                    }
                }
            }
            return null;
        }

    }

    public static void importCreateServices(SiteManager siteMgr, ConfigStore liveStore, ConfigStore incomingStore) throws Exception {
        Args.checkForNull(siteMgr, incomingStore, liveStore);
        // Pool size is the processor count but at least minThreads: 4 processors give 8 threads,
        // and 16 give 16.
        ExecutorService execSrv = Executors.newFixedThreadPool(Math.max(Runtime.getRuntime().availableProcessors(), BackupRestoreUtil.minThreads));
        // Completed tasks are handed back in finishing order, which lets the wait loop below take
        // one result per task.
        CompletionService<Void> completionService = new ExecutorCompletionService<Void>(execSrv);
        try {
        siteMgr.getServiceManager();
        PermissionManager permissionMgr = siteMgr.getPermissionManager();
        // collect the incoming service names, create their folders if needed
        List<FQServiceName> currentServiceNames = new ArrayList<FQServiceName>();
        for (Folder folder : incomingStore.getAllFolders()) {
            if (folder == null) continue;
            for (Service service : incomingStore.getAllServices(folder.getName())) {
                if (service == null) continue;
                String folderName = folder.getName();
                String serviceName = service.getName();
                String serviceType = service.getType();
                // Missing folders are created in the live store before any task for them is
                // submitted.
                if (!liveStore.existsFolder(folderName)) liveStore.putFolder(folder);
                Map<String, ServiceItemInfo.UploadContent> uploadedContents = new HashMap<String, ServiceItemInfo.UploadContent>();
                Resource res = new Resource(folderName, service.getName(), service.getType());
                // Existing permissions on the service resource are cleared before it is recreated,
                // when a PermissionManager is available.
                if (res != null && permissionMgr != null) permissionMgr.cleanPermission(res);
                // One name is recorded per submitted task; the size of this list sets how many
                // results the wait loop takes.
                currentServiceNames.add(new FQServiceName(folderName, service.getName(), service.getType()));
                ServiceItemInfo itemInfo = incomingStore.getServiceItemInfo(folderName, serviceName, serviceType);
                for (String uploadItem : incomingStore.getAllUploadedServiceItemInfoDataPaths(folderName, serviceName, serviceType)) {
                    // The path is split at its last separator and rejoined to look up the stored
                    // content. Entries whose content is null are left out of the upload map.
                    String uploadItemParent = uploadItem.substring(0, uploadItem.lastIndexOf(File.separator));
                    String uploadItemName = uploadItem.substring(uploadItem.lastIndexOf(File.separator) + 1, uploadItem.length());
                    ServiceItemInfo.UploadContent uploadContent = incomingStore.getServiceItemInfoUploadedContent(folderName, serviceName, serviceType,
                                                                                                                  uploadItemParent + File.separator + uploadItemName);
                    if (uploadContent != null) uploadedContents.put(uploadItem, uploadContent);
                }
                // From here the task owns the gathered content streams and closes them.
                completionService.submit(new CreateServiceTask(siteMgr, folderName, service, itemInfo, uploadedContents));
            }
        }
        // wait for all to finish
        for (int i = 0; i < currentServiceNames.size(); i++) {
            // take blocks until some task finishes; get rethrows anything that escaped call,
            // wrapped in ExecutionException.
            completionService.take().get();
        }
        } finally {
            // Runs on success or failure; tasks already submitted still finish, but no new ones
            // are accepted.
            execSrv.shutdown();
        }
    }

    public static void importDeleteServices(ServiceManager serviceMgr, ConfigStore liveStore, ConfigStore incomingStore) throws AdminException {
        // Live store names come first and incoming names second: services present live but not
        // incoming are deleted.
        Args.checkForNull(serviceMgr, liveStore, incomingStore);
        List<FQServiceName> currentServiceNames = getAllFQServiceNames(liveStore);
        List<FQServiceName> incomingServiceNames = getAllFQServiceNames(incomingStore);
        importDeleteServices(serviceMgr, currentServiceNames, incomingServiceNames);
    }

    public static void importDeleteServices(ServiceManager serviceMgr, List<FQServiceName> currentList, List<FQServiceName> incomingServices) throws AdminException {
        Args.checkForNull(serviceMgr, currentList, incomingServices);
        // A copy of currentList is filtered, so the caller's list is not changed.
        List<FQServiceName> deleteList = new ArrayList<FQServiceName>();
        // add all services that currently exist
        for (FQServiceName srvName : currentList) {
            deleteList.add(srvName);
        }
        // removeAll matches by FQServiceName equality. For example, live {a, b, c} and incoming
        // {b, d} leave {a, c} to delete.
        if (deleteList != null && incomingServices != null) deleteList.removeAll(incomingServices);
        // The delete call is skipped when nothing is left.
        if (deleteList.size() > 0) serviceMgr.deleteServicesEx(deleteList, false);
    }

    public static List<FQServiceName> getAllFQServiceNames(ConfigStore store) throws AdminException {
        // A null store yields an empty list; null folders and null services are skipped.
        List<FQServiceName> result = new ArrayList<FQServiceName>();
        if (store != null) {
            for (Folder folder : store.getAllFolders()) {
                if (folder != null) {
                    for (Service service : store.getAllServices(folder.getName())) {
                        if (service != null) result.add(new FQServiceName(folder.getName(), service.getName(), service.getType()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the execution time of an operation
     * 
     * @param start
     *            - the system time before the operation was performed
     * @return A String which contains the Time in hours, minutes, seconds
     */
    public static String getExecutionTime(long start) {
        // The elapsed time is split into whole hours, then minutes, then seconds, each part
        // subtracted before the next. For example, 3,725,000 ms gives 1 hour, 2 minutes and 5
        // seconds, and leftover milliseconds are dropped.
        long elapsedTime = System.currentTimeMillis() - start;
        long hours = TimeUnit.MILLISECONDS.toHours(elapsedTime);
        elapsedTime -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(elapsedTime);
        elapsedTime -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedTime);
        return String.format(patterns[0], hours, minutes, seconds);
    }

    /**
     * Converts a {@linkplain Date} to its localized toString value.
     * 
     * @param date
     *            - the {@linkplain Date}
     * @return The {@linkplain Date}'s local toString representation.
     */
    public static String getlocalizedDate(Date date) {
        // A new formatter is built on each call, so no DateFormat instance is shared between
        // threads. It uses long date and time styles in the default locale.
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.getDefault()).format(date);
    }

    public static String normalizeDate(Date date) {
        // Every match of patterns[2] is removed from the localized text, then every match of
        // patterns[1]. Both are treated as regular expressions, not as literal text.
        return getlocalizedDate(date).replaceAll(patterns[2], "").replaceAll(patterns[1], "");
    }

}
