/*
 * Runs one local administrative operation on this machine, chosen by the POST's path, and writes a
 * JSON answer. doPost checks, in order, that the site is ready and the token is valid, then sets
 * the calling user, reads the common service parameters and switches on the path. An
 * AdminException answers with its own HTTP status, and any other exception answers with 500; both
 * give an error body. The static helpers serialize a Service to XML text, refuse managers the site
 * did not start, and build AdminExceptions with a chosen status.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.metric.MetricManager;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.XMLSerializer;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServicesManager;
import com.esri.arcgis.discovery.admin.system.platformservices.ZooKeeper;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * This machine's admin endpoint, through which the site's machines call each other. Each call is a POST to
 * <code>&lt;admin URL&gt;/&lt;operation&gt;</code> with an admin token in the parameter <code>token</code>; the
 * answer is JSON: <code>{"status":"success"}</code>, or <code>{"status":"error","messages":[...]}</code>
 * with an HTTP error code.
 */
public class AdminServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Starts as the success answer; operations that return data add keys to it, and the catch
        // blocks replace it with an error answer.
        JSONObject answer = new JSONObject().put("status", "success");
        try {
            SiteManager siteManager = SiteManager.getInstance();
            // Checked before the token, so a site that is not ready answers 503 before the config
            // store is read.
            if (!siteManager.isSiteReady())
                throw error(AgsadminLogCode.SITE_NOT_READY.message(), HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            // A missing token parameter reaches the check as null; a failed check answers 403.
            if (!AdminTokenUtil.isValidAdminToken(siteManager.getConfigStore(), request.getParameter("token")))
                throw error(AgsadminLogCode.INVALID_ADMIN_TOKEN.message(), HttpServletResponse.SC_FORBIDDEN);
            // A missing user parameter becomes the empty string, so the name passed on is never
            // null.
            UserContext.setUserName(request.getParameter("user") == null ? "" : request.getParameter("user"));
            // String.valueOf turns a null path (a POST to the servlet's bare URL) into the text
            // "null". The switch then reaches the default case and answers 404, instead of
            // throwing NullPointerException on a null string.
            String operation = String.valueOf(request.getPathInfo());
            // These three are read for every operation, but only the two service lookups use them;
            // each is null when absent.
            String folderName = request.getParameter("folderName");
            String serviceName = request.getParameter("serviceName");
            String serviceType = request.getParameter("serviceType");
            switch (operation) {
            case "/getService":
                // putService adds nothing when the lookup returns null, so the answer is then just
                // success.
                putService(answer, siteManager.getServiceManager().getService(folderName, serviceName, serviceType));
                break;
            case "/getServiceInFederatedMode":
                // Privilege.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing one; both answer 500.
                putService(answer, siteManager.getServiceManager().getServiceInFederatedMode(folderName, serviceName, serviceType,
                        Privilege.valueOf(request.getParameter("privilege")), null, false));
                break;
            case "/clearSoapCacheLocal":
                SoapConfigManager.clearSoapCacheLocal();
                break;
            case "/registerRelationalDatastoreTypeLocal":
                siteManager.getRelationalDatastoreTypeManager().registerRelationalDatastoreTypeLocal(request.getParameter("typeId"));
                break;
            case "/unregisterRelationalDatastoreTypeLocal":
                siteManager.getRelationalDatastoreTypeManager().unregisterRelationalDatastoreTypeLocal(request.getParameter("typeId"));
                break;
            case "/getClusterLookupInfos":
                JSONObject infos = new JSONObject();
                // Each entry's Properties becomes a nested JSON object under the entry's key.
                for (Map.Entry<String, Properties> info : started(siteManager.getClusterManager(), ClusterManager.class).getClusterLookupInfos().entrySet())
                    infos.put(info.getKey(), new JSONObject(info.getValue()));
                answer.put("clusterLookupInfos", infos);
                break;
            case "/applyClusterProtocolLocal":
                // The cluster parameter is XML text: its UTF-8 bytes are parsed into a DOM, and
                // the root element is converted to a Cluster. A missing parameter throws
                // NullPointerException and answers 500.
                started(siteManager.getClusterManager(), ClusterManager.class).applyClusterProtocolLocal(XMLSerializer.xmlToCluster(XMLUtil.openXMLDocument(
                        new ByteArrayInputStream(request.getParameter("cluster").getBytes(StandardCharsets.UTF_8))).getDocumentElement()));
                break;
            case "/startServerMachineLocal":
                // Boolean.parseBoolean gives false for a missing value or any text other than
                // "true" in any case, so services are deployed only when asked for.
                siteManager.getServerMachineManager().startServerMachineLocal(request.getParameter("machineName"),
                        Boolean.parseBoolean(request.getParameter("deployServices")));
                break;
            case "/stopServerMachineLocal":
                siteManager.getServerMachineManager().stopServerMachineLocal(request.getParameter("machineName"),
                        Boolean.parseBoolean(request.getParameter("cleanServices")));
                break;
            case "/updateStatsLocal":
                // Starts from the default configuration for the given folder and overrides only
                // the sampling interval.
                StatConfig statConfig = StatConfig.defaultStatConfig(request.getParameter("statisticsDir"));
                // Integer.parseInt throws NumberFormatException on a missing or non-numeric value;
                // that answers 500 before the metric manager is checked.
                statConfig.setSamplingInterval(Integer.parseInt(request.getParameter("samplingInterval")));
                started(siteManager.getMetricManager(), MetricManager.class).updateStatConfigLocal(statConfig);
                break;
            case "/getPlatformServiceStatusLocal":
                answer.put("state", started(siteManager.getPlatformServicesManager(), PlatformServicesManager.class)
                        .getServiceStatusByIdLocal(request.getParameter("id")));
                break;
            case "/startPlatformServiceLocal":
                PlatformServicesManager platformServices = started(siteManager.getPlatformServicesManager(), PlatformServicesManager.class);
                // With allMachines true, the service is started through the site-wide call and the
                // answer holds its configured state; otherwise only this machine's service is
                // started, and its local state is returned.
                answer.put("state", Boolean.parseBoolean(request.getParameter("allMachines"))
                        ? platformServices.startService(request.getParameter("id")).getConfiguredState()
                        : platformServices.startServiceLocal(request.getParameter("id")));
                break;
            case "/stopPlatformServiceLocal":
                answer.put("state", started(siteManager.getPlatformServicesManager(), PlatformServicesManager.class)
                        .stopServiceLocal(request.getParameter("id")));
                break;
            case "/resetPlatformServiceLocal":
                ZooKeeper.removeZKBaseConfigDir();
                break;
            case "/reinitializeRestLocal":
            case "/clearRestCacheLocal":
                // This code base runs no REST handler of its own, so there is nothing to refresh here.
                break;
            default:
                // Any unknown path, including "null", answers 404 with the path in the message.
                throw error(AgsadminLogCode.ADMIN_OPERATION_NOT_FOUND.params(operation).message(), HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (AdminException e) {
            // The exception carries the status: 500 by default, or whatever error() set, such as
            // 503, 403 or 404.
            response.setStatus(e.getHttpErrorCode());
            answer = new JSONObject().put("status", "error").put("messages", new JSONArray().put(e.getMessage()));
        } catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            // String.valueOf writes an exception that has no message as the text "null" in the
            // messages array.
            answer = new JSONObject().put("status", "error").put("messages", new JSONArray().put(String.valueOf(e.getMessage())));
        }
        // Set after the try, so success and error answers alike go out as UTF-8 JSON, with any
        // status a catch set still in force.
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(answer.toString());
    }

    private static void putService(JSONObject answer, Service service) throws Exception {
        if (service == null)
            return;
        // The new, empty document is passed to serviceToXml. The element it returns becomes the
        // document's root, and the whole document is then written out as a string.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        document.appendChild(XMLSerializer.serviceToXml(service, document));
        answer.put("service", XMLUtil.xmlDocumentToString(document));
    }

    /**
     * Returns the manager that the site started, or refuses the operation if it could not start it.
     */
    private static <T> T started(T manager, Class<T> type) throws AdminException {
        // A null manager means the site did not start it; the message names the class by its
        // simple name, and the status stays the default 500.
        if (manager == null)
            throw new AdminException(AgsadminLogCode.RESOURCE_MANAGER_INIT_FAILED.params(type.getSimpleName()).message());
        return manager;
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw error(...) and the
     * compiler sees the branch end.
     */
    private static AdminException error(String message, int httpErrorCode) {
        AdminException e = new AdminException(message);
        e.setHttpErrorCode(httpErrorCode);
        return e;
    }
}
