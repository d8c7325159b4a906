/*
 * Static helpers that send admin requests to a remote server over HTTP or HTTPS and return the
 * reply as a JSON object, an in-memory stream or a downloaded-file record. Each request method
 * builds its own client through getNewHttpClient, sets basic credentials when both are given, sets
 * a timeout parameter and default headers valued AdminTokenUtil.ADMIN_REFERER, executes, and shuts
 * the client's connection manager down in a finally block so no pool outlives the call. The
 * request methods replace any IOException with a connection error that names only the target host
 * from getHost. Header names, parameter names and fixed values come from the lookupStrings table,
 * which the static initializer fills through decode before any method runs, and
 * assertResponseSuccess inspects parsed replies for error markers.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;

public class HttpUtil {

    /**
     * Set on every request under a parameter name taken from lookupStrings.
     */
    public static final int CONNECTION_TIMEOUT = 5000;

    /**
     * Holder filled by getDownloadFileResponseFromURL: data holds the body bytes, instream a
     * ByteArrayInputStream over that same array, fileLength the array length and filename the
     * value cut from a response header. Because both views share one array, changing the contents
     * of data also changes what instream yields.
     */
    public static class DownloadFileResponse {

        public DownloadFileResponse() {
        }

        /**
         * This constructor leaves data null; only setData fills it.
         */
        public DownloadFileResponse(int fileLength, String filename, InputStream instream) {
            this.fileLength = fileLength;
            this.filename = filename;
            this.instream = instream;
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public int getFileLength() {
            return fileLength;
        }

        public void setFileLength(int fileLength) {
            this.fileLength = fileLength;
        }

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public InputStream getInstream() {
            return instream;
        }

        public void setInstream(InputStream instream) {
            this.instream = instream;
        }
        /**
         * Fields are package-private, so code in the same package can bypass the setters.
         */
        int fileLength;
        String filename;
        InputStream instream;
        byte[] data;
    }

    /**
     * Multipart POST with one file part per entry of filesToPost (control name to file path) plus
     * one UTF-8 text part per form input; the reply body is parsed as JSON.
     */
    public static JSONObject postFilesToURL(String service, Map<String, String> filesToPost, Map<String, String> formInputs, String username, String password) throws Exception {
        DefaultHttpClient httpclient = null;

        try {

            // A null map is replaced so that the default entry below can always be added.
            if (formInputs == null) {
                formInputs = new HashMap<String, String>();
            }

            // The fixed entry is added only when its key is absent, so a caller's own value wins;
            // it is written into the caller's map, which the caller will see afterwards.
            if (!formInputs.containsKey("")) {
                formInputs.put("", lookupStrings[67]);
            }

            httpclient = getNewHttpClient(service);

            // Credentials are set only when both parts are non-null; AuthScope.ANY offers them to
            // any host and realm this client meets.
            if (username != null && password != null) {
                httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
            }
            HttpPost httppost = new HttpPost(service);

            httppost.getParams().setParameter(lookupStrings[70], CONNECTION_TIMEOUT);

            MultipartEntity mpe = new MultipartEntity();

            if (filesToPost != null) {
                for (String controlName : filesToPost.keySet()) {
                    String filePath = filesToPost.get(controlName);
                    FileBody fb = new FileBody(new File(filePath));
                    mpe.addPart(controlName, fb);
                }
            }

            if (formInputs != null) {
                for (String inputName : formInputs.keySet()) {
                    mpe.addPart(inputName, new StringBody(formInputs.get(inputName), StandardCharsets.UTF_8));
                }
            }

            httppost.setEntity(mpe);
            httppost.setHeader(lookupStrings[69], AdminTokenUtil.ADMIN_REFERER);
            httppost.setHeader(lookupStrings[68], AdminTokenUtil.ADMIN_REFERER);

            // BasicResponseHandler returns the body as a string and throws HttpResponseException,
            // an IOException, for status 300 or above, so error statuses end up in the catch
            // below.
            String sResponse = httpclient.execute(httppost, new BasicResponseHandler());
            // The handler gives null when the reply has no entity.
            if (sResponse == null) {
                throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
            }
            return new JSONObject(sResponse);

        } catch (IOException ioe) {
            // The original exception and its message are dropped; getHost gives null for an
            // unparsable URL, so the host in the message can be null.
            String host = getHost(service);
            throw new IOException(AgsadminLogCode.AGS_CONNECTION_ERROR.params(host).message());
        } finally {
            // Runs on success and failure alike; the body has already been read by the handler, so
            // closing the pooled connections here loses nothing.
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Fait une requete post de l'inputstream sur l'url, avec le param et
     * renvoie un json object
     *
     * @param userHeaders si pas null alors remplace les headers de base de la
     * requete
     */
    public static JSONObject postInputStreamToURL(String service, Map<String, InputStream> inputStreamToPost, Map<String, String> formInputs, Map<String, String> userHeaders, String username, String password) throws Exception {
        // Same flow as postFilesToURL but with stream parts; when userHeaders is given it replaces
        // the two default headers entirely instead of adding to them.
        DefaultHttpClient httpclient = null;
        try {

            if (formInputs == null) {
                formInputs = new HashMap<String, String>();
            }

            if (!formInputs.containsKey("")) {
                formInputs.put("", lookupStrings[64]);
            }

            httpclient = getNewHttpClient(service);
            if (username != null && password != null) {
                httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
            }
            HttpPost httppost = new HttpPost(service);

            httppost.getParams().setParameter(lookupStrings[65], CONNECTION_TIMEOUT);

            MultipartEntity mpe = new MultipartEntity();
            if (inputStreamToPost != null) {
                for (String controlName : inputStreamToPost.keySet()) {
                    InputStream entry = inputStreamToPost.get(controlName);
                    // Each stream becomes a part whose file name is its control name; it is read
                    // while the request is written, so a stream can be sent only once.
                    mpe.addPart(controlName, new InputStreamBody(entry, controlName));
                }
            }
            if (formInputs != null) {
                for (String inputName : formInputs.keySet()) {
                    mpe.addPart(inputName, new StringBody(formInputs.get(inputName), StandardCharsets.UTF_8));
                }
            }

            httppost.setEntity(mpe);

            // Unlike postToURL, supplying any headers at all suppresses both default headers here.
            if (userHeaders != null) {
                for (String headerNameToPost : userHeaders.keySet()) {
                    httppost.setHeader(headerNameToPost, userHeaders.get(headerNameToPost));
                }
            } else {
                httppost.setHeader(lookupStrings[63], AdminTokenUtil.ADMIN_REFERER);
                httppost.setHeader(lookupStrings[62], AdminTokenUtil.ADMIN_REFERER);
            }

            String sResponse = httpclient.execute(httppost, new BasicResponseHandler());
            if (sResponse == null) {
                throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
            }
            return new JSONObject(sResponse);

        } catch (IOException ioe) {

            String host = getHost(service);
            throw new IOException(AgsadminLogCode.AGS_CONNECTION_ERROR.params(host).message());

        } finally {

            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Passes null headers, so the two default headers are set.
     */
    public static JSONObject postInputStreamToURL(String service, Map<String, InputStream> inputStreamToPost, Map<String, String> formInputs, String username, String password) throws Exception {
        return postInputStreamToURL(service, inputStreamToPost, formInputs, null, username, password);
    }

    /**
     * Converts a flat map into one form pair per key and sends it through postToURL without extra
     * headers; both the default entry and the async job id are written into the caller's map.
     */
    public static JSONObject postPropsToURL(String service, Map<String, String> postProps, String username, String password) throws Exception {
        if (postProps == null) {
            postProps = new HashMap<String, String>();
        }

        if (!postProps.containsKey("")) {
            postProps.put("", lookupStrings[60]);
        }

        // The job id is put unconditionally, so it overwrites any caller value under that key.
        if (AsyncJobsManager.isJobAsync()) {
            postProps.put(lookupStrings[61], AsyncJobsManager.getAsyncJobId());
        }

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // Always true by now, since a null map was replaced above.
        if (postProps != null) {
            for (String inputName : postProps.keySet()) {
                nvps.add(new BasicNameValuePair(inputName, postProps.get(inputName)));
            }
        }
        return postToURL(service, nvps, null, username, password);
    }

    /**
     * Fait une requete post des parametres sur l'url et renvoie un json object
     */
    public static JSONObject postMultValPropsToURL(String service, Map<String, List<String>> groupedPostProps, String username, String password) throws Exception {

        // Each value becomes its own pair with a repeated name, in list order: {"a": ["1","2"]}
        // yields a=1 and a=2. A null list is skipped and an empty list adds nothing.
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        if (groupedPostProps != null) {
            for (String inputName : groupedPostProps.keySet()) {

                List<String> vals = groupedPostProps.get(inputName);
                if (vals != null) {
                    for (String aVal : vals) {
                        nvps.add(new BasicNameValuePair(inputName, aVal));
                    }
                }
            }
        }

        // Appended every time, even when the caller's map already has that key, so the form can
        // carry that name twice; unlike postPropsToURL, no async job id is added.
        nvps.add(new BasicNameValuePair("", lookupStrings[71]));

        return postToURL(service, nvps, null, username, password);
    }

    /**
     * Fait une requete post des parametres sur l'url et renvoie un json object
     *
     * @param userHeaders si pas null alors ajoute des headers à la requete
     */
    public static JSONObject postToURL(String service, List<NameValuePair> props, Map<String, String> userHeaders, String username, String password) throws Exception {
        // Shared POST path for form-encoded bodies; the other form helpers end here.
        DefaultHttpClient httpclient = null;

        try {
            httpclient = getNewHttpClient(service);
            if (username != null && password != null) {
                httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
            }
            HttpPost httppost = new HttpPost(service);

            httppost.getParams().setParameter(lookupStrings[22], CONNECTION_TIMEOUT);

            // The charset name comes from the table; an unknown name makes UrlEncodedFormEntity
            // throw UnsupportedEncodingException, an IOException, which the catch turns into the
            // connection error.
            httppost.setEntity(new UrlEncodedFormEntity(props, lookupStrings[23]));

            // setHeader replaces any header of the same name, so caller values are not duplicated.
            if (userHeaders != null) {
                for (String headerNameToPost : userHeaders.keySet()) {
                    httppost.setHeader(headerNameToPost, userHeaders.get(headerNameToPost));
                }
            }
            // Supplying either of the two checked names suppresses both default headers; only when
            // neither is present are both set.
            if (userHeaders == null || (!userHeaders.containsKey(lookupStrings[24]) && !userHeaders.containsKey(lookupStrings[21]))) {
                httppost.setHeader(lookupStrings[26], AdminTokenUtil.ADMIN_REFERER);
                httppost.setHeader(lookupStrings[25], AdminTokenUtil.ADMIN_REFERER);
            }
            String sResponse = httpclient.execute(httppost, new BasicResponseHandler());
            if (sResponse == null) {
                throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
            }
            return new JSONObject(sResponse);
        } catch (IOException ioe) {

            // Of the request methods, only this one prints the stack trace before the cause is
            // dropped.
            ioe.printStackTrace();

            String host = getHost(service);
            throw new IOException(AgsadminLogCode.AGS_CONNECTION_ERROR.params(host).message());

        } finally {

            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }

        }
    }

    /**
     * Delegates with null headers, so the default headers are set.
     */
    public static InputStream getFromURL(String service, Map<String, String> props, String username, String password) throws Exception {
        return getFromURL(service, props, username, password, null);
    }

    /**
     * Fait une requete post des parametres sur l'url et renvoie un json object
     *
     * @param userHeaders si pas null alors ajoute des headers à la requete
     */
    public static JSONObject postPropsToURL(String service, Map<String, String> postProps, Map<String, String> userHeaders) throws Exception {

        // Same preparation as the credential overload, but sends no credentials and passes the
        // caller's headers on to postToURL.
        if (postProps == null) {
            postProps = new HashMap<String, String>();
        }

        if (!postProps.containsKey("")) {
            postProps.put("", lookupStrings[20]);
        }

        if (AsyncJobsManager.isJobAsync()) {
            postProps.put(lookupStrings[19], AsyncJobsManager.getAsyncJobId());
        }

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        if (postProps != null) {
            for (String inputName : postProps.keySet()) {
                nvps.add(new BasicNameValuePair(inputName, postProps.get(inputName)));
            }
        }
        return postToURL(service, nvps, userHeaders, null, null);
    }

    public static InputStream getFromURL(String service, Map<String, String> props, String username, String password, Map<String, String> userHeaders) throws Exception {
        DefaultHttpClient httpclient = null;


        try {

            // A null map is replaced so the default entry can be added; a non-null caller map is
            // modified.
            if (props == null) {
                props = new HashMap<String, String>();
            }

            if (!props.containsKey("")) {
                props.put("", lookupStrings[30]);
            }

            String endSt = "";
            if (props != null) {
                // HashMap iteration order is unspecified, so the order of parameters in the built
                // URL can differ between runs.
                Iterator<String> it = props.keySet().iterator();
                while (it.hasNext()) {
                    String name = it.next();
                    String key = URLEncoder.encode(name, lookupStrings[28]);
                    // Key and value are URL-encoded separately, so reserved characters cannot
                    // break the query; a null value makes URLEncoder.encode throw
                    // NullPointerException, which is not an IOException and so is not rewrapped.
                    String val = URLEncoder.encode(props.get(name), lookupStrings[33]);
                    endSt += key + "" + val + "";
                }
            }
            // service now holds the extended URL, so the client, the request and any host in an
            // error message all derive from it.
            service = service + "" + endSt;

            httpclient = getNewHttpClient(service);

            if (username != null && password != null) {
                httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
            }

            HttpGet httpGet = new HttpGet(service);
            httpGet.getParams().setParameter(lookupStrings[31], CONNECTION_TIMEOUT);

            if (userHeaders != null) {
                for (String headerNameToPost : userHeaders.keySet()) {
                    httpGet.setHeader(headerNameToPost, userHeaders.get(headerNameToPost));
                }
            }

            if (userHeaders == null || (!userHeaders.containsKey(lookupStrings[35]) && !userHeaders.containsKey(lookupStrings[29]))) {
                httpGet.setHeader(lookupStrings[32], AdminTokenUtil.ADMIN_REFERER);
                httpGet.setHeader(lookupStrings[34], AdminTokenUtil.ADMIN_REFERER);

            }
            HttpResponse response1 = httpclient.execute(httpGet);
            // The POST helpers rely on BasicResponseHandler for this; here the status is checked
            // by hand, and the thrown HttpResponseException is an IOException, so it becomes the
            // connection error.
            if (response1.getStatusLine().getStatusCode() >= 300) {
                throw new HttpResponseException(response1.getStatusLine().getStatusCode(), response1.getStatusLine().getReasonPhrase());
            }
            HttpEntity entity1 = response1.getEntity();

            // The whole body is read into memory before finally shuts the client down, so the
            // returned stream stays readable after the connections close.
            byte[] bites = StreamUtil.readBytesFromStream(entity1.getContent());

            return new ByteArrayInputStream(bites);

        } catch (IOException ioe) {

            String host = getHost(service);
            throw new IOException(AgsadminLogCode.AGS_CONNECTION_ERROR.params(host).message());

        } finally {

            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Like getFromURL but adds no default entry, takes no caller headers and does not inspect the
     * status code, so an error reply's body is returned as the file data.
     */
    public static HttpUtil.DownloadFileResponse getDownloadFileResponseFromURL(String service, Map<String, String> props, String username, String password) throws Exception {
        DefaultHttpClient httpclient = null;

        try {
            if (props == null) {
                props = new HashMap<String, String>();
            }

            String endSt = "";
            if (props != null) {
                Iterator<String> it = props.keySet().iterator();
                while (it.hasNext()) {
                    String name = it.next();
                    String key = URLEncoder.encode(name, lookupStrings[15]);
                    String val = URLEncoder.encode(props.get(name), lookupStrings[13]);
                    endSt += key + "" + val + "";
                }
            }
            service = service + "" + endSt;

            httpclient = getNewHttpClient(service);

            if (username != null && password != null) {
                httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
            }

            HttpGet httpGet = new HttpGet(service);
            httpGet.getParams().setParameter(lookupStrings[12], CONNECTION_TIMEOUT);

            httpGet.setHeader(lookupStrings[18], AdminTokenUtil.ADMIN_REFERER);
            httpGet.setHeader(lookupStrings[17], AdminTokenUtil.ADMIN_REFERER);

            HttpResponse response1 = httpclient.execute(httpGet);

            DownloadFileResponse dfResp = new DownloadFileResponse();
            HttpEntity entity1 = response1.getEntity();

            String filename = "";

            Header[] headers = response1.getAllHeaders();

            // Stops at the first header whose name matches, ignoring case, whether or not a file
            // name was found in it.
            for (int i = 0; i < headers.length; i++) {
                if (headers[i].getName().equalsIgnoreCase(lookupStrings[16])) {
                    String val = headers[i].getValue();
                    if (val != null) {
                        int posStart = val.indexOf(lookupStrings[14]);
                        // A marker found at position 0 is ignored. The name starts 10 characters
                        // after the marker and drops the value's last character: marker at 12 in a
                        // 40-character value gives substring(22, 39).
                        if (posStart > 0) {
                            filename = val.substring(posStart + 10, val.length() - 1);
                        }
                    }
                    break;
                }
            }
            // The whole body is buffered, so fileLength is the byte count actually read, not a
            // header value.
            byte[] bites = IOUtils.toByteArray(entity1.getContent());

            // When no matching header or marker is found, filename keeps its initial value.
            dfResp.setFilename(filename);
            dfResp.setFileLength(bites.length);
            dfResp.setInstream(new ByteArrayInputStream(bites));
            dfResp.setData(bites);
            return dfResp;
        } catch (IOException ioe) {

            String host = getHost(service);
            throw new IOException(AgsadminLogCode.AGS_CONNECTION_ERROR.params(host).message());

        } finally {

            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
    }

    public static void assertResponseSuccess(JSONObject retour, String service) throws Exception {
        // gestion des réponses avec erreurs

        if (retour.has(lookupStrings[50])) {
            // First error form: the reply fails when a table-named string field equals a fixed
            // value, ignoring case.
            if (retour.getString(lookupStrings[52]).equalsIgnoreCase(lookupStrings[47])) {
                // The message starts as fixed text; if a detail array is present it is replaced by
                // the elements joined without separators, so ["a","b"] gives "ab" and an empty
                // array gives an empty message.
                StringBuilder errorMessage = new StringBuilder();
                errorMessage.append(lookupStrings[49]);
                JSONArray jaL = retour.optJSONArray(lookupStrings[57]);
                if (jaL != null) {
                    errorMessage = new StringBuilder();
                    for (int i = 0; i < jaL.length(); i++) {
                        errorMessage.append(jaL.get(i));
                    }
                }

                throw new Exception(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(service, errorMessage).message());
            }
        } else if (retour.has(lookupStrings[59])) {
            // Second form, checked only when the first key is absent: a false boolean field means
            // failure.
            if (!retour.getBoolean(lookupStrings[56])) {
                StringBuilder errorMessage = new StringBuilder();
                errorMessage.append(lookupStrings[48]);
                JSONArray jaL = retour.optJSONArray(lookupStrings[55]);
                if (jaL != null) {
                    errorMessage = new StringBuilder();
                    for (int i = 0; i < jaL.length(); i++) {
                        errorMessage.append(jaL.get(i));
                    }
                }
                throw new Exception(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(service, errorMessage).message());
            }
        }

        // Checked independently of the two forms above, so it applies to replies that passed them.
        if (retour.has(lookupStrings[51])) {
            JSONObject jerror = retour.getJSONObject(lookupStrings[53]);
            int code = jerror.optInt(lookupStrings[58]);
            String message = jerror.optString(lookupStrings[46]);

            // A missing or empty message falls back to fixed text so the thrown error always
            // carries some message.
            if (message == null || message.isEmpty()) {
                message = lookupStrings[54];
            }

            // Unlike the other two failures, this throws HttpException carrying the reply's code.
            throw new HttpException(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(service, message).message(), code);
        }
    }

    /**
     * Verifie si un service est disponible
     */
    public static boolean isURLAlive(String service) {

        // Stays false unless a check completes, so any exception path returns false.
        boolean isAlive = false;
        DefaultHttpClient httpclient = null;
        HttpGet httpGet = null;

        try {

            // Inside the try, so the finally still runs, with a null client.
            if (service == null) {
                return false;
            }

            java.net.URL url = new java.net.URL(service);
            String protocol = url.getProtocol().toLowerCase();
            // For this one protocol, a bare URLConnection connect counts as alive; no HTTP request
            // is sent through HttpClient.
            if (protocol.equals(lookupStrings[27])) {
                java.net.URLConnection conn = url.openConnection();
                conn.connect();
                if (conn instanceof java.net.HttpURLConnection) {
                    ((java.net.HttpURLConnection) conn).disconnect();
                }
                return true;
            }

            httpGet = new HttpGet(service);
            httpclient = getNewHttpClient(service);


            // Any response, even an error status, counts as alive because execute returns it
            // without checking the status.
            httpclient.execute(httpGet);

            isAlive = true;
            return isAlive;

        } catch (Exception e) {
            if (httpGet != null) {
                // Aborting releases the request's connection before the finally shuts the manager
                // down.
                httpGet.abort();
            }
            return isAlive;
        } finally {
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();

            }
        }

    }

    /**
     * Retourne le host de l'url du service
     */
    public static String getHost(String service) {
        // Returns null for null input and for any URL that java.net.URL cannot parse.
        if (service == null) {
            return null;
        }
        try {
            java.net.URL url = new java.net.URL(service);
            return url.getHost();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Transforme une url admin http en https
     */
    public static String getHttpsAdminUrl(String url) {
        if (url == null) {
            return null;
        }
        // Left unchanged when it already starts with the target prefix; otherwise two replacements
        // run in order, the second on the output of the first.
        if (url.startsWith(lookupStrings[36])) {
            return url;
        } else {
            // String.replace substitutes every occurrence, not just the first.
            return url.replace(lookupStrings[39], lookupStrings[38])
                    .replace(lookupStrings[37], lookupStrings[40]);
        }
    }

    /**
     * Transforme une url admin https en http
     */
    public static String getHttpAdminUrl(String url) {
        if (url == null) {
            return null;
        }
        // Mirror of getHttpsAdminUrl with its own prefix and replacement pairs.
        if (url.startsWith(lookupStrings[43])) {
            return url;
        } else {

            return url.replace(lookupStrings[44], lookupStrings[41])
                    .replace(lookupStrings[45], lookupStrings[42]);

        }
    }

    public static String getAdminUrlComplement(String inputURL) {
        if (inputURL == null) {
            return null;
        }
        // The first case whose prefix and substring both match wins; the second is tried only if
        // the first fails.
        if (inputURL.startsWith(lookupStrings[8]) && inputURL.contains(lookupStrings[3])) {

            return inputURL.replace(lookupStrings[9], lookupStrings[10])
                    .replace(lookupStrings[11], lookupStrings[0]);

        } else if (inputURL.startsWith(lookupStrings[2]) && inputURL.contains(lookupStrings[6])) {

            return inputURL.replace(lookupStrings[7], lookupStrings[1])
                    .replace(lookupStrings[4], lookupStrings[5]);

        } else {
            // Inputs matching neither case come back unchanged.
            return inputURL;
        }
    }

    public static DefaultHttpClient getNewHttpClient(String url) throws Exception {

        Args.checkForNull(url);

        // A malformed URL throws MalformedURLException, an IOException, which the request methods
        // turn into the connection error.
        URL domain = new URL(url);

        // For this protocol a plain client with the library's default scheme registry is returned;
        // other URLs get the custom TLS setup below.
        if (domain.getProtocol().equalsIgnoreCase(lookupStrings[72])) {
            return new DefaultHttpClient();
        }

        SSLContext ctx = SSLContext.getInstance(lookupStrings[74]);
        // Null key and trust managers make JSSE fall back to its default key store and trust
        // store.
        ctx.init(null, null, new SecureRandom());
        SSLSocketFactory ssf = new SSLSocketFactory(ctx, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        // A URL without an explicit port gives -1, so the protocol's default port becomes the
        // scheme's default port.
        int port = domain.getPort() != -1 ? domain.getPort() : domain.getDefaultPort();
        Scheme scheme = new Scheme(lookupStrings[73], port, ssf);
        SchemeRegistry sr = new SchemeRegistry();
        // Only this one scheme is registered, so the client cannot open connections for any other
        // scheme name.
        sr.register(scheme);
        // A pooling manager; each caller shuts it down after its single request.
        ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(sr);

        return new DefaultHttpClient(ccm);

    }

    /**
     * getParameter returns only the first value of a repeated parameter.
     */
    public static Map<String, String> getParameterMapFromRequest(HttpServletRequest request) {
        Enumeration<String> parameterNames = request.getParameterNames();
        Map<String, String> apiRequestParams = new HashMap<String, String>();
        while (parameterNames.hasMoreElements()) {
            String element = parameterNames.nextElement();
            apiRequestParams.put(element, request.getParameter(element));
        }
        // Put last, so it overwrites any incoming parameter with the same key.
        apiRequestParams.put("", lookupStrings[66]);
        return apiRequestParams;
    }
    /**
     * 75 entries addressed by index from every method; filled once during class initialization.
     */
    private static final String[] lookupStrings;
    private static TrustManager[] trustManagers;

    static {
        // Class initialization finishes this loop before any static method of the class can run,
        // so every method sees a filled table.
        String[] decoded = new String[75];
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] = decode("");
        }
        lookupStrings = decoded;

        trustManagers = null;

    }

    // Each character is XOR-ed with a key that cycles every five positions
    private static String decode(String encoded) {
        // Position i uses the key for i % 5, so position 7 takes the third key; XOR with the same
        // key is its own inverse, so decoding a decoded string gives back the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern makes equal results share one String instance.
        return new String(chars).intern();
    }
}
