package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ProviderInfo;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.Args;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A service's configuration: its type and name, the provider that manages it (none for the site's own
 * services), the cluster it runs in, its properties, its portal properties and its extensions.
 */
public class Service {

    /** The cluster a service runs in unless it names another. */
    public static final String DEFAULT_CLUSTER = "default";

    private static final String RUNTIME = "runtime";

    private final ServiceTypeInfo typeInfo;
    private String name = null;
    private State configuredState = State.STOPPED;
    private String provider = null;
    private String description = "";
    private String clusterName = DEFAULT_CLUSTER;
    private int minInstancesPerNode = 1;
    private int maxInstancesPerNode = 2;
    private int maxWaitTime = 60;
    private int maxIdleTime = 1800;
    private int maxUsageTime = 600;
    private JSONArray managedServices = null;
    private String itemInfoDescription = null;
    private String itemInfoSummary = null;
    private List<String> itemInfoTags = null;
    private String itemInfoAccessInformation = null;
    private String itemInfoThumbnailFile = null;
    private JSONObject jsonProperties = new JSONObject();
    private PortalProperties portalProperties = null;
    private final Map<String, Extension> extensions = new LinkedHashMap<String, Extension>();

    public Service(ServiceTypeInfo typeInfo) {
        Args.checkForNull(typeInfo);
        this.typeInfo = typeInfo;
    }

    /**
     * Tells whether the provider runs its services on runtime 11: the type registry says so in the provider's
     * <code>runtime</code> property.
     */
    public static boolean isRuntime11(String provider) {
        ProviderInfo info = provider == null ? null : TypeManager.getTypeManager().getProviderInfo(provider);
        return info != null && "11".equals(info.getProperties().get(RUNTIME));
    }

    /**
     * Returns the relative path, '/'-separated, of the folder that a service keeps its output in:
     * <code>/folder/name_type</code>, or <code>/name_type</code> for the root folder.
     */
    public static String makeOutputDirName(String folderName, String serviceName, String serviceType) {
        String name = "/" + serviceName + "_" + serviceType;
        return folderName == null || folderName.isEmpty() ? name : "/" + folderName + name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return typeInfo.getName();
    }

    public State getConfiguredState() {
        return configuredState;
    }

    public void setConfiguredState(State configuredState) {
        this.configuredState = configuredState;
    }

    /**
     * Returns the provider that manages the service, or null.
     */
    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    /**
     * Returns how many instances of the service each machine of its cluster runs at least.
     */
    public int getMinInstancesPerNode() {
        return minInstancesPerNode;
    }

    public void setMinInstancesPerNode(int minInstancesPerNode) {
        this.minInstancesPerNode = minInstancesPerNode;
    }

    public int getMaxInstancesPerNode() {
        return maxInstancesPerNode;
    }

    public void setMaxInstancesPerNode(int maxInstancesPerNode) {
        this.maxInstancesPerNode = maxInstancesPerNode;
    }

    /**
     * Returns how long a request waits for an instance, in seconds.
     */
    public int getMaxWaitTime() {
        return maxWaitTime;
    }

    public void setMaxWaitTime(int maxWaitTime) {
        this.maxWaitTime = maxWaitTime;
    }

    /**
     * Returns how long an idle instance is kept, in seconds.
     */
    public int getMaxIdleTime() {
        return maxIdleTime;
    }

    public void setMaxIdleTime(int maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
    }

    /**
     * Returns how long a request may use an instance, in seconds.
     */
    public int getMaxUsageTime() {
        return maxUsageTime;
    }

    public void setMaxUsageTime(int maxUsageTime) {
        this.maxUsageTime = maxUsageTime;
    }

    /**
     * Tells whether the service manages other services, which take its instance settings.
     */
    public boolean isManagedServiceAvailable() {
        return managedServices != null && managedServices.length() > 0;
    }

    /**
     * Returns the names of the services that this one manages, or null.
     */
    public JSONArray getManagedServices() {
        return managedServices;
    }

    public void setManagedServices(JSONArray managedServices) {
        this.managedServices = managedServices;
    }

    public String getItemInfoDescription() {
        return itemInfoDescription;
    }

    public void setItemInfoDescription(String itemInfoDescription) {
        this.itemInfoDescription = itemInfoDescription;
    }

    public String getItemInfoSummary() {
        return itemInfoSummary;
    }

    public void setItemInfoSummary(String itemInfoSummary) {
        this.itemInfoSummary = itemInfoSummary;
    }

    public List<String> getItemInfoTags() {
        return itemInfoTags;
    }

    public void setItemInfoTags(List<String> itemInfoTags) {
        this.itemInfoTags = itemInfoTags;
    }

    public void setItemInfoAccessInformation(String itemInfoAccessInformation) {
        this.itemInfoAccessInformation = itemInfoAccessInformation;
    }

    public String getItemInfoThumbnailFile() {
        return itemInfoThumbnailFile;
    }

    public void setItemInfoThumbnailFile(String itemInfoThumbnailFile) {
        this.itemInfoThumbnailFile = itemInfoThumbnailFile;
    }

    /**
     * Takes the properties of the other service that this one does not set itself.
     */
    public void mergeServiceProperties(Service other) {
        for (String key : other.getJsonProperties().keySet()) {
            if (!jsonProperties.has(key))
                jsonProperties.put(key, other.getJsonProperties().get(key));
        }
    }

    /**
     * Returns the service's properties; the object is the service's own.
     */
    public JSONObject getJsonProperties() {
        return jsonProperties;
    }

    public void setJSONProperties(JSONObject jsonProperties) {
        this.jsonProperties = jsonProperties;
    }

    /**
     * Returns a property of the service as text, or null if it has none of that name.
     */
    public String getServiceProperty(String name) {
        return jsonProperties.has(name) ? jsonProperties.optString(name) : null;
    }

    /**
     * Tells whether the service serves only its tiles: its property <code>tilesOnly</code> says so.
     */
    public boolean isTilesOnly() {
        return Boolean.parseBoolean(getServiceProperty("tilesOnly"));
    }

    /**
     * Returns the service's portal properties, or null if it has none.
     */
    public PortalProperties getPortalProperties() {
        return portalProperties;
    }

    public void setPortalProperties(PortalProperties portalProperties) {
        this.portalProperties = portalProperties;
    }

    /**
     * Returns the id of the service's first portal item, or "" if it has none.
     */
    public String getPortalItemId() {
        return portalProperties == null ? "" : portalProperties.getFirstItemId();
    }

    /**
     * Returns the service's extension of the given type, or null if it has none.
     */
    public Extension getExtension(String type) {
        return extensions.get(type);
    }

    /**
     * Adds the extension, in place of one of the same type.
     */
    public void addExtension(Extension extension) {
        extensions.put(extension.getType(), extension);
    }

    public Collection<Extension> getExtensions() {
        return new ArrayList<Extension>(extensions.values());
    }
}
