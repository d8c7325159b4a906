/*
 * Publishes a site's services from an auto-deploy directory: folder definitions come from one XML
 * file, service definitions from one XML file per folder, and descriptions and item-info text can
 * be overridden from a properties bundle found in the same directory. Before parsing, path
 * placeholders in service files are replaced with the site's output, jobs, index and cache
 * directory paths. deploy walks every folder and service, reconciles each with any service already
 * on the server, creates or starts it, uploads its item info and thumbnail, then loads metric JSON
 * files into the config store. The bundle is a static field loaded by the constructor, so a
 * deployer must be constructed before deploy, and each new instance replaces the bundle for all
 * others.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.XMLSerializer;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.discovery.util.XPathQueryBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressWarnings("unused")
public class AutoDeployer {
	
	/**
	 * Root directory for every input: folder file, services files, properties bundle, thumbnails
	 * and metrics. The inner ResourceControl reads it, so it must be set before the bundle is
	 * loaded.
	 */
	private String autoDeployDir = null;
	/**
	 * Selects metric files for getAllMetrics by comparing the lower-cased file name with a fixed
	 * suffix, so matching ignores case only if the suffix itself is lower case.
	 */
	private class FileSuffixFilter implements FilenameFilter {		
		@Override
		public boolean accept(File dir, String name) {
			if(name.toLowerCase().endsWith(suffix))
				return true;
			return false;
		}
		/**
		 * Unmasked once, when the class loads, with its own five-value key.
		 */
		private static final String suffix = unmask("", 14, 75, 75, 86, 11);		
	}
	
	/**
	 * Builds item-info JSON purely from bundle entries keyed by a prefix of folder and service
	 * name. ResourceBundle.getString throws MissingResourceException for an absent key, so a
	 * missing description, summary or tags entry makes the catch below return null, and
	 * buildItemInfo then builds the JSON from the service instead.
	 */
	public String getItemInfoFromResourceBundle(String folder, Service service) {
		String jsonItemInfo = null;
		try {
			if (bundle == null)
				return jsonItemInfo;
			// The folder segment is dropped when the folder is null or empty, so folder "Maps" and
			// service "World" give s(23)+"MapsWorld"+s(22), while the root folder gives
			// s(23)+"World"+s(22).
			String itemInfoId = s(23) + 
					((folder != null && !folder.equals(""))? folder + "": "") + 
					service.getName() + s(22);
			
			JSONObject itemInfoJSON = new JSONObject();
			String description			= bundle.getString(itemInfoId + s(15));
			// An empty bundle value falls back to the service description, as does the summary
			// below.
			if(description == null || description.length() == 0)
				description				= service.getDescription();
			itemInfoJSON.putOpt(s(18),	description);
			
			String summary				= bundle.getString(itemInfoId + s(19));
			if(summary == null || summary.length() == 0)
				summary					= service.getDescription();
			itemInfoJSON.putOpt(s(24),	summary);
			
			String tags					= bundle.getString(itemInfoId + s(20));
			if(tags != null && tags.length() > 0) {
				String[] tagsArray = tags.split("");
				if (tagsArray != null && tagsArray.length > 0) {
					JSONArray tagsJSON = new JSONArray();
					for(String aTag : tagsArray)
						tagsJSON.put(aTag);
					itemInfoJSON.put(s(16),	tagsJSON);
				}
			}
			else {
				// Empty bundle tags fall back to the service's own item-info tags; if those are
				// also empty, no tags entry is added at all.
				List<String> tagsList	= service.getItemInfoTags();
				if (tagsList != null && tagsList.size() > 0) {
					JSONArray tagsJSON = new JSONArray();
					// The first fallback tag is derived from the service name, and the service's
					// own tags follow it in list order.
					tagsJSON.put(service.getName() + s(25));
					for(String aTag : tagsList)
						tagsJSON.put(aTag);
					itemInfoJSON.put(s(21), tagsJSON);
				}				
			}
			
			// The thumbnail always comes from the service definition, never from the bundle.
			String thumbnailFile	= service.getItemInfoThumbnailFile();
			itemInfoJSON.putOpt(s(17), thumbnailFile);
			
			jsonItemInfo = itemInfoJSON.toString();
		}
		catch(Exception ex) {
			logger.debug(ex.getLocalizedMessage());
		}
		return jsonItemInfo;
	}
	
	/**
	 * Returns a JSON string on every path. Only a service that does not yet exist on the server
	 * (oldService null) consults the bundle; an existing service gets JSON from its merged fields,
	 * which deploy has already filled from the server's item info.
	 */
	private String buildItemInfo(String folderName, 
							 	 Service newService, 
							 	 Service oldService) {
		/*	Searching the resource bundle for pre-defined Item Info JSON first: */
		if(oldService == null) {
			// The service does not exist on the server yet. See if there is an ItemInfo pre-defined in the bundle.
			String candidateJSON = getItemInfoFromResourceBundle(folderName, newService);
			if(candidateJSON != null)
				return candidateJSON;
		}
		/* -----------------  Continue only if pre-defined ItemInfo is not in the resource bundle: ------------------ */
		JSONObject itemInfoJSON = new JSONObject();

			
			// 1. Get the service's item info description. if empty, use the service description:
		String description				= newService.getItemInfoDescription();
		// Empty item-info description or summary falls back to the plain service description.
		if(description == null || description.length() == 0)
			description					= newService.getDescription();
		itemInfoJSON.putOpt(s(40), description);
			
			// 2. Get the service's item info summary. if empty, use the service description:
		String summary					= newService.getItemInfoSummary();
		if(summary == null || summary.length() == 0)
			summary						= newService.getDescription();
		itemInfoJSON.putOpt(s(41), summary);
			
			// 3. Get the service's item info tags. if empty use the service name:
		List<String> tagsList			= newService.getItemInfoTags();
		JSONArray tagsJSON				= new JSONArray();
		if (tagsList != null && tagsList.size() > 0) {
			for(String aTag : tagsList)
				tagsJSON.put(aTag);
		}
		else
			tagsJSON.put(newService.getName() + s(37));
		itemInfoJSON.put(s(39), 			tagsJSON);
		
			// 4. Get the service's item info thumbnail file name. if null use no thumbnails.
		String thumbnailFile			= newService.getItemInfoThumbnailFile();
		itemInfoJSON.putOpt(s(38), 	thumbnailFile);
			
		return itemInfoJSON.toString();
	}
	
	
	/**
	 * Lookup table of 52 literals, filled once at class load and read through s(i).
	 */
	private static final String[] strings = new String[52];
	static {
		String[] masked = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", ""
		};
		// Every entry uses the same five-value key, and the masked array has exactly as many
		// entries as the table.
		for (int i = 0; i < masked.length; i++)
			strings[i] = unmask(masked[i], 4, 110, 112, 21, 29);
	}
	
	// Literal strings are kept masked; each character is XORed with a repeating five-value key.
	private static String unmask(String masked, int... key) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++)
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		// Interning lets equal unmasked texts share one instance.
		return new String(chars).intern();
	}
	
	/**
	 * Valid indexes are 0 to 51; any other index throws ArrayIndexOutOfBoundsException.
	 */
	private static final String s(int i) { return strings[i]; }
	private  Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
	/**
	 * Bundle loader that reads properties from autoDeployDir instead of the classpath. Because it
	 * is an inner class, it uses the enclosing instance's directory and logger.
	 */
	public class ResourceControl extends ResourceBundle.Control {
		private static final String[] strings = new String[3];  static {
			strings[0] = unmask("", 77, 30, 9, 120, 44);
			strings[1] = unmask("", 77, 30, 9, 120, 44);
			strings[2] = unmask("", 77, 30, 9, 120, 44);
		}
		
    @Override
    public ResourceBundle newBundle( String baseName, Locale locale, String format, ClassLoader loader, boolean reload ) 
    		throws IllegalAccessException, InstantiationException, IOException {
    		// Returning null for any other format tells ResourceBundle.getBundle to try the next
    		// format or candidate locale.
    		if (!format.equals(strings[0]))
    			return null;
    		final String bundleName = toBundleName( baseName, locale );
            // Only the part after the last dot of the locale-specific bundle name is kept, and the
            // suffix is appended. For example, a bundle name "a.b.deploy_en" becomes "deploy_en."
            // plus the suffix.
            final String resourceName = toResourceName( bundleName.substring(bundleName.lastIndexOf(46)+1),strings[2]);

        InputStream in = null;
        InputStreamReader reader = null;
        ResourceBundle bundle = null;
            try {
            	// The file is looked up directly in the auto-deploy directory. When it is absent,
            	// the method returns null, so getBundle falls back to a less specific locale.
            	File resourceFile = new File(autoDeployDir , resourceName);
               if (resourceFile.isFile())
               {
                  in = new FileInputStream(resourceFile);
                  // The properties are decoded with a fixed named charset rather than the platform
                  // default.
                  reader = new InputStreamReader(in, Charset.forName(strings[1]));
                  bundle = new PropertyResourceBundle( reader );
               }
            }
            finally {
            	// Closes the reader before the stream. Any exception thrown while closing is only
            	// logged at debug level.
            	try {
					reader.close();
	            	in.close();
				} catch (Exception e) {
					logger.debug(e.getLocalizedMessage());
				}
            }
        return bundle;
    	}
	}  // END CLASS ResourceControl

  /**
   * Loads the bundle with base name s(12) through ResourceControl. When no candidate file exists
   * for any locale, getBundle throws MissingResourceException, which is logged here and turned
   * into a null result.
   */
  public ResourceBundle getResourceBundle( String filepath )
{

      ResourceBundle bundle = null;
      try
      {
            bundle = ResourceBundle.getBundle(s(12) , new ResourceControl());
      } catch (Exception ex) {
		 logger.debug(ex.getLocalizedMessage());
      }
      return bundle;
  }
  
  /**
   * Shared by all instances. When it is null, the folder and service loaders skip their
   * description overrides, and getItemInfoFromResourceBundle returns null.
   */
  private static ResourceBundle  bundle = null;
  public static final String FOLDERS_FILE = "";
  public static final String SERVICES_FILE_PREFIX = "";
  public static final String SERVICES_FILE_SUFFIX = "";
  public static final String METRICS_DIR = "";
  public static final String AGSSERVER   = "";
  public static final String OUTPUT_DIR  = "";
  public static final String VIRTUAL_OUTPUT_DIR = "";
  public static final String JOBS_DIR = "";
  public static final String VIRTUAL_JOBS_DIR = "";
  public static final String INDEX_DIR = "";
  public static final String CACHE_DIR = "";
  public static final String VIRTUAL_CACHE_DIR = "";
  public static final String SUBS_PROP_PREFIX = "";
  public static final String SUBS_PROP_SUFFIX = "";
    
    
  /**
   * The directory is assigned before the bundle is loaded because ResourceControl reads it during
   * the load.
   */
  public AutoDeployer(String autoDeployDir) {
	  Args.checkForNull(autoDeployDir);
      this.autoDeployDir = autoDeployDir;
	  String resourceFile = autoDeployDir + File.separator + s(51);
      bundle = getResourceBundle(resourceFile);
  }
    
    /**
     * Returns the folder, name and type reported for each service processed, in folder order and
     * then in the file order of each folder's services. Any failure is wrapped in AdminException,
     * and work done before the failure is not undone here.
     */
    public List<FQServiceName> deploy(String clusterName)
            throws AdminException
    {
        InputStream in = null;
        try
        {
            AdminOperationContext adminOperationContext = 
                    AdminOperationContextManager.getContext();
            // Marks the current admin operation with an option pair before any changes are made;
            // when no context is bound, this step is skipped.
            if (adminOperationContext != null)
            {
                adminOperationContext.setOption(s(34), 
                        s(33));
            }
            
            String geometryFolder = null;
            String geometryServiceName = null;
            Service geometryService = null;
            ConfigStore configStore = SiteManager.getInstance().getConfigStore();
            Folder[] currentFolders = configStore.getAllFolders();
            // Finds an existing GeometryServer anywhere on the site. If there are several, the
            // last one visited wins.
            for(Folder aFolder : currentFolders) {
            	Service[] currentServices = configStore.getAllServices(aFolder.getName());
            	for(Service aService: currentServices) {
            		if(aService.getType().equals(GISServiceTypes.GeometryServer.toString())) {
            			geometryFolder = aFolder.getName();
            			geometryServiceName = aService.getName();
            			geometryService = aService;
            		}
            	} // end For Services
            } // end For Folders.
            
            List<FQServiceName> servicesPublished = new ArrayList<FQServiceName>();
            ServiceManager svcManager = SiteManager.getInstance().getServiceManager();
            // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before
            // the root folder is appended. The root folder is therefore processed last.
            List<Folder> foldersList = new ArrayList<Folder>(Arrays.asList(loadFolders()));
            foldersList.add(svcManager.getFolder(""));
            for (Folder targetFolder : foldersList)
            {
                String folderName = targetFolder.getName();
                if (svcManager.getFolder(folderName) == null)
                {
                    svcManager.createFolder(targetFolder);
                }
                // Services are keyed by name and keep the order they have in the file.
                Map<String, Service> services = loadServices(targetFolder.getName());
                for (Service targetService : services.values())
                {
                    Service existingServiceOnServer = null;
                    String existingServiceName = targetService.getName();
                    String existingServiceType = targetService.getType();
                    String existingFolderName = targetFolder.getName();
                    // A GeometryServer is matched to the site's existing one regardless of name or
                    // folder, and that service's folder and name are then used for creation and
                    // for the reported name. With none on the site, no lookup is made and the
                    // service counts as new.
                    if(existingServiceType.equals(GISServiceTypes.GeometryServer.toString())) {
                    	if(geometryService != null) {
                    		existingServiceOnServer = geometryService;
                    		existingServiceName = geometryServiceName;
                    		existingFolderName = geometryFolder;
                    	}
                    }
                    else
                    	existingServiceOnServer = svcManager.getService(existingFolderName, 
                    			existingServiceName, existingServiceType);
                    
                    if (existingServiceOnServer != null)
                    {                    	
                    	// The server's current item info is copied onto the existing service so
                    	// that mergeServiceProperties carries it into the target.
                    	Map<String, Object> existingServiceItemInfo = 
                    	 ServiceItemInfo.
                    	 toMap(SiteManager.getInstance().
                    			 	   getServiceManager().
                    			 	   getServiceItemInfo(existingFolderName, existingServiceName, targetService.getType()));  
                    	
                    	existingServiceOnServer.setItemInfoDescription((String) existingServiceItemInfo.get(s(30)));
                    	existingServiceOnServer.setItemInfoSummary((String) existingServiceItemInfo.get(s(31)));
                    	existingServiceOnServer.setItemInfoTags(
                    			Arrays.asList(
                    			 	((String) existingServiceItemInfo.get(s(36))).split("")));
                    	existingServiceOnServer.setItemInfoAccessInformation((String) existingServiceItemInfo.get(s(32)));                    	
                    	existingServiceOnServer.setItemInfoThumbnailFile((String) existingServiceItemInfo.get(s(35)));
                    	
                    	// After the merge, the target takes the existing service's cluster, which
                    	// is then checked against the clusters that actually exist.
                    	targetService.mergeServiceProperties(existingServiceOnServer);
                        targetService.setClusterName(existingServiceOnServer.getClusterName());                        
                            // Services of type s(27) are edited in place. Every other type has its
                            // existing copy deleted, and the branch below decides whether it is
                            // created again.
                            if (targetService.getType().equalsIgnoreCase(s(27)))
                            {
                            	targetService.setClusterName(resolveClusterName(targetService.getClusterName(), clusterName));
                                svcManager.editService(existingFolderName, targetService);                                
                            }
                            else {
                                List<FQServiceName> servicesToDelete = new ArrayList<FQServiceName>();
                                servicesToDelete.add(new FQServiceName(existingFolderName, existingServiceName, existingServiceType));
                                svcManager.deleteServicesEx(servicesToDelete, false);
                            }                        
                    }
                    // Runs for every service. For one already edited above, this returns the same
                    // cluster again if it still exists.
                    targetService.setClusterName(resolveClusterName(targetService.getClusterName(), clusterName));
                    // Copies pool sizes and timeouts from this service to each managed service it
                    // lists that is defined in the same folder; names not in the map are ignored.
                    // A managed service that appears earlier in the file has already been through
                    // its create call when these values are set.
                    if (targetService.isManagedServiceAvailable())
                    {
                        JSONArray allServices = targetService.getManagedServices();
                        for (int s = 0; s < allServices.length(); s++)
                        {
                            String aServiceName = allServices.getString(s);
                            if (services.containsKey(aServiceName))
                            {
                                Service managedService = services.get(aServiceName);
                                managedService.setMaxInstancesPerNode(targetService.getMaxInstancesPerNode());
                                managedService.setMinInstancesPerNode(targetService.getMinInstancesPerNode());
                                managedService.setMaxWaitTime(targetService.getMaxWaitTime());
                                managedService.setMaxIdleTime(targetService.getMaxIdleTime());
                                managedService.setMaxUsageTime(targetService.getMaxUsageTime());
                            }
                        }
                    }
                    boolean toStart = targetService.getConfiguredState() == State.STARTED;
                    // For type s(26), a service is created only when nothing existed, and an
                    // existing one is only started when its configured state is STARTED. All other
                    // types are created with toStart.
                    if (targetService.getType().equalsIgnoreCase(s(26)))
                    {
                        if (existingServiceOnServer == null)
                        {
                        	svcManager.createService(existingFolderName, targetService, toStart);
                        }
                        else if (toStart)
                        {
                            List<FQServiceName> servicesToStart = new ArrayList<FQServiceName>();
                            servicesToStart.add(new FQServiceName(existingFolderName, existingServiceName, existingServiceType));
                            svcManager.startServices(servicesToStart);
                        }
                    }
                    else {
                    	svcManager.createService(existingFolderName, targetService, toStart);
                    }
                    servicesPublished.add(new FQServiceName(existingFolderName, existingServiceName, existingServiceType));
                    // Loading and publishing Item Info.
                    String jsonItemInfo = buildItemInfo(existingFolderName, targetService, existingServiceOnServer);
                    if(jsonItemInfo != null) {
                    	ServiceItemInfo serviceItemInfo = new ServiceItemInfo(jsonItemInfo);
                    	String thumbnailFile = targetService.getItemInfoThumbnailFile();
                    	if(thumbnailFile != null) {
                    		// the thumbnail image is read from a per-service folder inside the auto-deploy directory.
                    		serviceItemInfo.setThumbnailFilename(thumbnailFile);                    		
                    		// The thumbnail path is autoDeployDir / s(29) / name+type / bare file
                    		// name. For example, service "World" of type "MapServer" with
                    		// thumbnail "img/t.png" resolves to
                    		// autoDeployDir/s(29)/WorldMapServer/t.png.
                    		File thumbnailObject = new File(autoDeployDir + File.separator + s(29) 
                        			+ File.separator + targetService.getName() + "" 
                        			+ targetService.getType() + File.separator + new File(thumbnailFile).getName());
                    		// When the image file is missing, only the configured file name is
                    		// sent, without data. When it is present, the bare file name replaces
                    		// the configured one.
                    		if (thumbnailObject.exists()) {						
	                    		in = new FileInputStream(thumbnailObject);                    		
	                    		serviceItemInfo.setThumbnailData(in);
	                    		serviceItemInfo.setThumbnailFilename(thumbnailObject.getName());
                    		}
                    	}                    	
                    	svcManager.updateServiceItemInfo(existingFolderName, targetService.getName(), targetService.getType(), serviceItemInfo);
                    	if(in != null)
                    		in.close();
                    }
                } // end For Services.
            } // end For Folders.
            
            File metrics = new File(autoDeployDir + 
            		File.separator + 
            		s(28));
            // A missing metrics directory is skipped silently; otherwise each parsed metric is
            // written to the config store.
            if(metrics.exists() && metrics.isDirectory())
            {
            	for(Metric aMetric: 
            		getAllMetrics(autoDeployDir + 
            			File.separator + 
            			s(28))) {
            		configStore.putMetric(aMetric);
            	}
            }
            return servicesPublished;
        }
        catch (Exception ex)
        {
            // The stack trace is printed and logged before the exception is wrapped, so callers
            // see only the AdminException.
            ex.printStackTrace();
            logger.debug(ex);
            throw new AdminException(ex);
        }
        finally {
        	// Closes the last opened thumbnail stream again in case a failure happened between
        	// opening and the close in the loop.
        	if(in != null) {
        		try {
        			in.close();
				} catch (IOException e) {					
					//do nothing.
				}
        	}
        }
    }
    
    /**
     * File.list returns null when the path is not a directory or cannot be read, which yields an
     * empty array here. Empty files and files that fail to parse are skipped, but a failure while
     * reading a file aborts the whole call with AdminException.
     */
    public Metric[] getAllMetrics(final String _metricsStoreDirPath) 
    		throws AdminException {
        try
        {
        	List<Metric> metrics = new ArrayList<Metric>();
        	File dir = new File(_metricsStoreDirPath);
        	String[] metricFiles = dir.list(new FileSuffixFilter());
        	if(metricFiles != null) {
	        	for(String aMetricFileName : metricFiles) {
	        		String metricJSON = FileUtil.readFileAsString(_metricsStoreDirPath + File.separator + aMetricFileName);
	        		try {
	        			if(metricJSON == null || metricJSON.isEmpty()) continue;
	        			metrics.add(Metric.fromJSONString(metricJSON));
	        		}
	        		catch(Exception ex) {
	        			continue; // could not decode.
	        		}
	        	}
	        }
        	return metrics.toArray(new Metric[0]);
        }
        catch (Exception ex)
        {
        	throw new AdminException(ex);
        }
    }
       
    /**
     * Picks a cluster in this order: the wished cluster, then the default cluster argument, then
     * the first cluster the manager lists, and finally the default argument even if it does not
     * exist. Example: wished "A" and default "D" both missing with clusters [B, C] gives "B".
     */
    private  String resolveClusterName(String wishedCluster, String dcCluster) throws Exception
    {
        ClusterManager clusterAdmin = SiteManager.getInstance().getClusterManager();
        if (clusterAdmin.getCluster(wishedCluster) != null) {
        	return wishedCluster;
        }        
        if (clusterAdmin.getCluster(dcCluster) != null) { 
            return dcCluster;
        }
        else {
            Cluster[] allClusters = clusterAdmin.getAllClusters();
            if (allClusters != null && 
            		allClusters.length > 0)
                return allClusters[0].getClusterInfo().getClusterName();
            return dcCluster;
        }
    }

    
    
    /**
     * Returns an empty array when the folder file is absent, cannot be parsed, or the query does
     * not yield a node list. Matching elements are found at any depth.
     */
    private Folder[] loadFolders()
            throws Exception
    {
        Folder[] folders = new Folder[0];
        String xmlFile = autoDeployDir + File.separator + s(4);
        File folderFile = new File(xmlFile);
        if (!folderFile.exists())
        {
            return folders;
        }
        Document xmlDoc  = XMLUtil.openXMLDocument(xmlFile);
        if (xmlDoc == null)
        {
            return folders;
        }
        XPathQueryBuilder xpathQuery = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
        xpathQuery.addElement(s(1));
        xpathQuery.addElement(s(0));
        Object items = XMLUtil.runXPathQuery(xpathQuery.toXPath(), xmlDoc, XPathConstants.NODESET);
        if ((items == null) || (!(items instanceof NodeList)))
        {
            return folders;
        }
        NodeList nodelist = (NodeList)items;
        folders = new Folder[nodelist.getLength()];
        for (int i = 0; i < nodelist.getLength(); i++)
        {
            folders[i] = XMLSerializer.xmlToFolder((Element)nodelist.item(i));
            
            // containsKey is checked first so that a missing description key does not make
            // getString throw; the XML description is then kept.
            if(bundle != null) {
               String descKey = s(3) + folders[i].getName() + s(2);
               String folderDesc = bundle.containsKey(descKey) ? bundle.getString(descKey) : null;
	           if (folderDesc != null)
	           {
	        	   folders[i].setDescription(folderDesc);
	           }
            }           
        }
        return folders;
    }
    
    
    /**
     * Placeholders are replaced in the raw text before parsing, so the substituted directory paths
     * become part of the XML. A duplicate service name overwrites the earlier entry but keeps the
     * earlier position in the map.
     */
    private  Map<String, Service> loadServices(String folderName)
            throws Exception
    {
        String xmlFile = getServicesFilePath(folderName);
        File folderFile = new File(xmlFile);
        if (!folderFile.exists())
        {
            return new LinkedHashMap<String, Service>();
        }
        String fileContents = FileUtil.readFileAsString(xmlFile);
        fileContents = replacePathVariables(fileContents);
		InputStream in = StreamUtil.convertToStream(fileContents);
		Document xmlDoc = XMLUtil.openXMLDocument(in);
        if (xmlDoc == null)
        {
            return new LinkedHashMap<String, Service>();
        }
        XPathQueryBuilder xpathQuery = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
        xpathQuery.addElement(s(5));
        xpathQuery.addElement(s(6));
        Object items = XMLUtil.runXPathQuery(xpathQuery.toXPath(), xmlDoc, XPathConstants.NODESET);
        if ((items == null) || (!(items instanceof NodeList)))
        {
            return new LinkedHashMap<String, Service>();
        }
        NodeList nodelist = (NodeList)items;
        Map<String, Service> services = new LinkedHashMap<String, Service>();
        for (int i = 0; i < nodelist.getLength(); i++)
        {
            Service service = XMLSerializer.xmlToService((Element)nodelist.item(i));
            if(bundle != null) {
	            String serviceDesc = getResourceString(folderName, service.getName());
	            // An empty bundle value keeps the description from the XML.
	            if((serviceDesc != null) && (serviceDesc.length() > 0))
	            {
	                service.setDescription(serviceDesc);
	            }
            }
            services.put(service.getName(), service);
        }
        
        return services;
    }
    
    /**
     * Builds the key as s(8)+folder+name+s(9), with no folder segment for the root folder. A
     * missing key throws MissingResourceException, which is logged, and null is returned.
     */
    private String getResourceString(String folder, String serviceName)
    {
      String message = null;
      try
    {
          StringBuilder bundleName = new StringBuilder(s(8));
          if ((folder != null) && (!folder.equals(""))) {
            bundleName.append(folder + "");
          }
          
          bundleName.append(serviceName + "");
          bundleName.append(s(9));

              message = bundle.getString(bundleName.toString());

      } catch (Exception ex) {
		 logger.debug(ex.getLocalizedMessage());
      }

      return message;
  }

    /**
     * Builds autoDeployDir / s(11)+folder+s(10); a null or empty folder adds no folder segment.
     * Example: folder "Maps" gives s(11)+"Maps"+s(10).
     */
    private  String getServicesFilePath(String folder)
            throws Exception
    {
        if(isBlank(folder)) {
        	folder = "";
        }
        else {
        	folder = "" + folder + "";
        }
        return autoDeployDir + File.separator + s(11) + 
        		folder + s(10);
    }
    
    /**
     * Each replacement runs on the result of the previous one, in a fixed order. The output, jobs,
     * index and cache directories are fetched even when the text has no matching placeholder, so a
     * site missing any of them makes this throw.
     */
    private  String replacePathVariables(String fileContents)
            throws Exception
    {
        if (fileContents.contains(s(43))) {
        	fileContents = fileContents.replace(s(43), PathFinder.getArcGISHomeDir());
        }
        ServerDirectory outputDir = getOutputDirectory();
        if (fileContents.contains(s(44))) {
        	fileContents = fileContents.replace(s(44), outputDir.getDirectoryPath());
        }
        if (fileContents.contains(s(49))) {
        	fileContents = fileContents.replace(s(49), outputDir.getVirtualPath());
        }
        ServerDirectory jobsDir =  getJobsDirectory();
        if (fileContents.contains(s(47))) {
        	fileContents = fileContents.replace(s(47), jobsDir.getDirectoryPath());
        }
        if (fileContents.contains(s(45))) {
        	fileContents = fileContents.replace(s(45), jobsDir.getVirtualPath());
        }
        ServerDirectory indexDir =  getIndexDirectory();
        if (fileContents.contains(s(46))) {
        	fileContents = fileContents.replace(s(46), indexDir.getDirectoryPath());
        }
        ServerDirectory cacheDir =  getCacheDirectory();
        if (fileContents.contains(s(50))) {
        	fileContents = fileContents.replace(s(50), cacheDir.getDirectoryPath());
        }
        if (fileContents.contains(s(48))) {
        	fileContents = fileContents.replace(s(48), cacheDir.getVirtualPath());
        }
        return fileContents;
    }

    
    private  boolean isBlank(String parameter)
    {
        if ((parameter == null) || (parameter.length() == 0) || (parameter.equalsIgnoreCase(""))) {
            return true;
        }
        return false;
    }
    
    /**
     * This and the three lookups below return the first registered directory of their type, or
     * throw with a type-specific message when none is registered.
     */
    private  ServerDirectory getCacheDirectory()
            throws Exception
    {
        ServerDirectory[] dirs =
                SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.CACHE);
        if (dirs.length == 0)
        {
            throw new Exception(s(14));
        }
        return dirs[0];
    }
    
    private ServerDirectory getIndexDirectory()
            throws Exception
    {
        ServerDirectory[] dirs =
                SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.INDEX);
        if (dirs.length == 0)
        {
            throw new Exception(s(42));
        }
        return dirs[0];
    }
    
    private  ServerDirectory getOutputDirectory()
            throws Exception
    {
        ServerDirectory[] dirs = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.OUTPUT);
        if (dirs.length == 0)
        {
            throw new Exception(s(7));
        }
        return dirs[0];
    }
    
    private  ServerDirectory getJobsDirectory()
            throws Exception
    {
        ServerDirectory[] dirs = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.JOBS);
        if (dirs.length == 0)
        {
            throw new Exception(s(13));
        }
        return dirs[0];
    }

}
