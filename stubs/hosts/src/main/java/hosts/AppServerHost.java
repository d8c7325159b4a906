package hosts;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import com.esri.arcgis.discovery.BinaryRequest;
import com.esri.arcgis.discovery.BinaryResponse;
import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.RestRequest;
import com.esri.arcgis.discovery.RestResponse;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.SoapResponse;
import com.esri.arcgis.discovery.WebRequest;
import com.esri.arcgis.discovery.WebResponse;
import com.esri.arcgis.discovery.WebResponseDataType;
import com.esri.arcgis.discovery.WsdlRequest;
import com.esri.arcgis.discovery.WsdlResponse;
import com.esri.arcgis.discovery.ejb.GISService;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * STAND-IN for the application server that runs the service beans of a machine. It binds one bean per
 * service archive in its deploy folder (the archives that <code>GeronimoAppServer</code> writes) in an RMI
 * registry, and unbinds it when the archive goes. A bean answers each request from the request itself and
 * the service's settings: a SOAP request is echoed with its request properties (a service whose property
 * <code>secured</code> is true answers an anonymous one with a "Token required." fault), a binary request is
 * echoed, a web request is described in JSON (its query's <code>status</code> gives the answer's status, and
 * <code>file</code> names a file to return instead), a WSDL names the service at the URL asked, the root
 * REST resource holds the service's properties and its cache's description from them
 * (<code>storageFormat</code>, <code>packetSize</code>, <code>mapName</code>, <code>tileFormat</code>), and a tile
 * asked for on demand is drawn as a PNG of one colour.
 * Run it with <code>java hosts.AppServerHost host port deployFolder</code>; it runs until it is stopped.
 */
public class AppServerHost {

    private final Registry registry;
    private final RMIServerSocketFactory sockets;
    private final File deployDir;
    private final Map<String, Bean> beans = new HashMap<String, Bean>();

    public AppServerHost(String host, int port, File deployDir) throws IOException {
        System.setProperty("java.rmi.server.hostname", host);
        InetAddress address = InetAddress.getByName(host);
        sockets = p -> new ServerSocket(p, 50, address);
        registry = LocateRegistry.createRegistry(port, null, sockets);
        this.deployDir = deployDir;
    }

    /**
     * Binds the beans of new archives and unbinds those whose archive is gone.
     */
    void scan() throws Exception {
        File[] files = deployDir.listFiles((dir, name) -> name.endsWith(".sa"));
        Map<String, File> archives = new HashMap<String, File>();
        for (File file : files == null ? new File[0] : files)
            archives.put(file.getName(), file);
        for (String name : beans.keySet().toArray(new String[0])) {
            File archive = archives.get(name);
            if (archive == null || archive.lastModified() != beans.get(name).modified) {
                Bean bean = beans.remove(name);
                registry.unbind(bean.lookupName);
                UnicastRemoteObject.unexportObject(bean, true);
            }
        }
        for (Map.Entry<String, File> archive : archives.entrySet()) {
            if (beans.containsKey(archive.getKey()))
                continue;
            JSONObject descriptor;
            try (ZipFile zip = new ZipFile(archive.getValue())) {
                descriptor = new JSONObject(new String(zip.getInputStream(zip.getEntry("service.json")).readAllBytes(), StandardCharsets.UTF_8));
            }
            Bean bean = new Bean(descriptor, archive.getValue().lastModified());
            registry.rebind(bean.lookupName, UnicastRemoteObject.exportObject(bean, 0, null, sockets));
            beans.put(archive.getKey(), bean);
        }
    }

    /** The bean of one deployed service. */
    static class Bean implements GISService {

        final String lookupName;
        final long modified;
        private final JSONObject descriptor;

        Bean(JSONObject descriptor, long modified) {
            this.descriptor = descriptor;
            this.lookupName = descriptor.getString("lookupName");
            this.modified = modified;
        }

        @Override
        public Response handleRequest(Request request) throws RemoteException {
            String target = descriptor.getString("serviceName") + "." + descriptor.getString("serviceType")
                    + (request.getTarget() == RequestTarget.SERVER_OBJECT_EXTENSION ? "/" + request.getExtension() : "");
            if (request instanceof SoapRequest && "true".equals(descriptor.getJSONObject("properties").optString("secured"))
                    && "".equals(request.getEnvProperty("user")))
                return new SoapResponse("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
                        + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                        + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><soap:Fault><faultcode>soap:Client</faultcode>"
                        + "<faultstring>Token required.</faultstring></soap:Fault></soap:Body></soap:Envelope>");
            if (request instanceof SoapRequest)
                return new SoapResponse("<Envelope><Body><Response service=\"" + target + "\" properties=\""
                        + escape(request.getEnvProperty("requestProperties")) + "\">"
                        + escape(((SoapRequest) request).getSoapRequest()) + "</Response></Body></Envelope>");
            if (request instanceof BinaryRequest)
                return new BinaryResponse(((BinaryRequest) request).getBinaryRequest());
            if (request instanceof WsdlRequest)
                return new WsdlResponse("<definitions name=\"" + target + "\"><service name=\"" + target
                        + "\"><port><address location=\"" + escape(((WsdlRequest) request).getRequestURL())
                        + "\"/></port></service></definitions>");
            if (request instanceof WebRequest) {
                WebRequest web = (WebRequest) request;
                Map<String, String> query = new HashMap<String, String>();
                for (String pair : String.valueOf(web.getQueryString()).split("&")) {
                    if (pair.indexOf('=') > 0)
                        query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
                Map<String, String> headers = Map.of("X-Service", target);
                int status = Integer.parseInt(query.getOrDefault("status", "200"));
                if (query.containsKey("file"))
                    return new WebResponse(status, null, headers, WebResponseDataType.esriWRDTFileToReturn,
                            query.get("file").getBytes(StandardCharsets.UTF_8));
                JSONObject answer = new JSONObject().put("service", target).put("method", String.valueOf(web.getMethod()))
                        .put("url", web.getRequestURL()).put("query", web.getQueryString()).put("payload", web.getPayload());
                return new WebResponse(status, "application/json", headers, WebResponseDataType.esriWRDTBytes,
                        answer.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (request instanceof RestRequest && "".equals(((RestRequest) request).getResourceName())) {
                JSONObject properties = descriptor.getJSONObject("properties");
                JSONObject cacheInfo = new JSONObject().put("storageInfo", new JSONObject().put("storageFormat", properties.optString("storageFormat")))
                        .put("packetSize", properties.optInt("packetSize", 128));
                return new RestResponse(new JSONObject().put("serviceName", descriptor.getString("serviceName"))
                        .put("type", descriptor.getString("serviceType")).put("properties", properties)
                        .put("resourceInfo", new JSONObject().put("cacheInfo", cacheInfo))
                        .put("contents", new JSONObject().put("mapName", properties.optString("mapName"))
                                .put("tileInfo", new JSONObject().put("format", properties.optString("tileFormat"))))
                        .toString().getBytes(StandardCharsets.UTF_8));
            }
            if (request instanceof RestRequest && ((RestRequest) request).getResourceName().endsWith("tile"))
                return new RestResponse(drawTile(new JSONObject(((RestRequest) request).getOperationInput())));
            throw new RemoteException("The service " + target + " cannot answer a " + request.getClass().getSimpleName());
        }

        /**
         * Draws a tile asked for on demand: a square of one colour, made of the tile's face, level, row and
         * column.
         */
        private static byte[] drawTile(JSONObject tile) throws RemoteException {
            BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(Objects.hash(tile.optInt("face"), tile.getInt("level"), tile.getInt("row"), tile.getInt("column")) & 0xffffff));
            graphics.fillRect(0, 0, 256, 256);
            graphics.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", png);
            } catch (IOException e) {
                throw new RemoteException("The tile could not be drawn.", e);
            }
            return png.toByteArray();
        }

        private static String escape(String text) {
            return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }

    public static void main(String[] args) throws Exception {
        AppServerHost host = new AppServerHost(args[0], Integer.parseInt(args[1]), new File(args[2]));
        while (true) {
            host.scan();
            Thread.sleep(200);
        }
    }
}
