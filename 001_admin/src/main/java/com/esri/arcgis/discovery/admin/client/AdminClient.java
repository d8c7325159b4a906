package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.UserContext;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.XMLSerializer;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.util.HttpForm;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * The client of a machine's admin endpoint, which calls it over HTTP with an admin token: each operation is
 * a form POST to <code>&lt;admin URL&gt;/&lt;operation&gt;</code> that the endpoint answers in JSON. The
 * user that the calling thread works for (the user context) goes with each call.
 */
public class AdminClient {

    private final String adminURL;
    private final String token;

    public AdminClient(String adminURL, String token) {
        this.adminURL = adminURL;
        this.token = token;
    }

    /**
     * Registers the drivers of a relational data store type on the machine.
     */
    public void registerRelationalDatastoreTypeLocal(String typeId) throws AdminClientException {
        post("registerRelationalDatastoreTypeLocal", "typeId", typeId);
    }

    /**
     * Unregisters the drivers of a relational data store type on the machine.
     */
    public void unregisterRelationalDatastoreTypeLocal(String typeId) throws AdminClientException {
        post("unregisterRelationalDatastoreTypeLocal", "typeId", typeId);
    }

    /**
     * Returns the service, or null if there is no such service.
     */
    public Service getService(String folderName, String serviceName, String serviceType) throws AdminClientException {
        return readService(post("getService", "folderName", folderName, "serviceName", serviceName, "serviceType", serviceType));
    }

    /**
     * Returns the service if the user of this thread's context may use it with the privilege, by the site's
     * permissions; null otherwise.
     *
     * @param serverObjectType not sent: the admin side looks at the service itself
     * @param decrypt not sent: services travel with their properties as they are kept
     */
    public Service getServiceInFederatedMode(String folderName, String serviceName, String serviceType, Privilege privilege,
            String serverObjectType, boolean decrypt) throws AdminClientException {
        return readService(post("getServiceInFederatedMode", "folderName", folderName, "serviceName", serviceName,
                "serviceType", serviceType, "privilege", privilege.name()));
    }

    private static Service readService(JSONObject answer) throws AdminClientException {
        if (!answer.has("service"))
            return null;
        try {
            return XMLSerializer.xmlToService(XMLUtil.openXMLDocument(StreamUtil.convertToStream(answer.getString("service"))).getDocumentElement());
        } catch (Exception e) {
            throw new AdminClientException(e);
        }
    }

    /**
     * Sets the machine's statistics settings.
     */
    public void updateStatsLocal(StatConfig statConfig) throws AdminClientException {
        post("updateStatsLocal", "statisticsDir", statConfig.getStatisticsDir(), "samplingInterval",
                String.valueOf(statConfig.getSamplingInterval()));
    }

    /**
     * Returns the JNDI properties that find the beans of each cluster, by cluster name.
     */
    public Map<String, Properties> getClusterLookupInfos() throws AdminClientException {
        JSONObject infos = post("getClusterLookupInfos").getJSONObject("clusterLookupInfos");
        Map<String, Properties> result = new HashMap<String, Properties>();
        for (String cluster : infos.keySet()) {
            Properties properties = new Properties();
            JSONObject values = infos.getJSONObject(cluster);
            for (String key : values.keySet())
                properties.setProperty(key, values.getString(key));
            result.put(cluster, properties);
        }
        return result;
    }

    /**
     * Applies the cluster's protocol on the machine.
     */
    public void applyClusterProtocolLocal(Cluster cluster) throws AdminClientException {
        String xml;
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            document.appendChild(XMLSerializer.clusterToXml(cluster, document));
            xml = XMLUtil.xmlDocumentToString(document);
        } catch (Exception e) {
            throw new AdminClientException(e);
        }
        post("applyClusterProtocolLocal", "cluster", xml);
    }

    /**
     * Starts the machine, which the endpoint's machine is registered as.
     */
    public void startServerMachineLocal(String machineName, boolean deployServices) throws AdminClientException {
        post("startServerMachineLocal", "machineName", machineName, "deployServices", String.valueOf(deployServices));
    }

    /**
     * Stops the machine, which the endpoint's machine is registered as.
     */
    public void stopServerMachineLocal(String machineName, boolean cleanServices) throws AdminClientException {
        post("stopServerMachineLocal", "machineName", machineName, "cleanServices", String.valueOf(cleanServices));
    }

    /**
     * Returns the state of the platform service on the machine.
     */
    public State getPlatformServiceStatusLocal(String id) throws AdminClientException {
        return State.valueOf(post("getPlatformServiceStatusLocal", "id", id).getString("state"));
    }

    /**
     * Starts the platform service on the machine.
     *
     * @param allMachines whether the machine starts it on every machine of the site, as the site's start does
     */
    public State startPlatformServiceLocal(String id, boolean allMachines) throws AdminClientException {
        return State.valueOf(post("startPlatformServiceLocal", "id", id, "allMachines", String.valueOf(allMachines)).getString("state"));
    }

    /**
     * Stops the platform service on the machine.
     */
    public State stopPlatformServiceLocal(String id) throws AdminClientException {
        return State.valueOf(post("stopPlatformServiceLocal", "id", id).getString("state"));
    }

    /**
     * Removes the configuration and data of the synchronization service on the machine.
     */
    public void resetPlatformServiceLocal(String id) throws AdminClientException {
        post("resetPlatformServiceLocal", "id", id);
    }

    /**
     * Calls an operation with the given parameter names and values, in turn.
     *
     * @throws AdminClientException with an <code>IOException</code> as its cause if the machine cannot be
     *             reached, or with the endpoint's messages if the operation failed
     */
    private JSONObject post(String operation, String... parameters) throws AdminClientException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("token", String.valueOf(token));
        form.put("user", String.valueOf(UserContext.getUserName()));
        for (int i = 0; i < parameters.length; i += 2)
            form.put(parameters[i], String.valueOf(parameters[i + 1]));
        JSONObject answer;
        try {
            answer = new JSONObject(HttpForm.post(adminURL + "/" + operation, form));
        } catch (IOException e) {
            throw new AdminClientException(e);
        }
        if (!"success".equals(answer.optString("status")))
            throw new AdminClientException(String.valueOf(answer.optJSONArray("messages")));
        return answer;
    }
}
