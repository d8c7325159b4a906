/*
 * Calls tools of a geoprocessing service on the local server machine over HTTP and returns the
 * parsed JSON replies. The constructor resolves the service's base URL once, from the admin URL of
 * the machine registered under this host's fully qualified name. Each request method then appends
 * the tool name and an operation suffix, replaces spaces, and adds a token parameter and a referer
 * header from getTokenAndReferer. It sends the request through HttpUtil. Any failure inside a
 * request method is rethrown wrapped in an AdminException.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.util.HashMap;
import java.util.Map;

public class Geoprocessor
{
  private String folderName = null;
  private String serviceName = null;
  private String adminUrl = null;
  /**
   * Used only to generate a token when no caller token and referer were given; null means the
   * default store from ConfigStoreFactory.
   */
  private ConfigStore configStore = null;
  /**
   * Token and referer stay null unless the four-argument constructor sets them; both must be
   * non-null for them to be used.
   */
  private String token = null;
  private String referer = null;

  // Strings are stored encoded and decoded when the class is loaded
  private static final String stringConstant = decode("");

  private static final String[] literals = {
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

  /**
   * XORs each character with a mask picked by its index modulo 5, so index 3 uses mask 116 and
   * index 5 wraps back to 44; the result is interned.
   */
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      switch (i % 5)
      {
        case 0:
          mask = 44;
          break;
        case 1:
          mask = 87;
          break;
        case 2:
          mask = 85;
          break;
        case 3:
          mask = 116;
          break;
        default:
          mask = 69;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  public Geoprocessor(String folderName, String serviceName) throws AdminException
  {
    this.folderName = folderName;
    this.serviceName = serviceName;

    ServerMachine serverMachine =
        SiteManager.getInstance().getServerMachineManager().getServerMachine(AGSIPUtil.getFQLocalHost());
    // A host that is not registered as a server machine in the site has no admin URL to build on,
    // so construction fails here.
    if (serverMachine == null)
    {
      throw new AdminException(literals[11] + AGSIPUtil.getFQLocalHost() + literals[14]);
    }

    this.adminUrl = serverMachine.getAdminURL();
    // The admin URL is rewritten before the service path is appended, so every later request goes
    // to the rewritten base.
    this.adminUrl = this.adminUrl.replace(literals[10], literals[12]);

    String fqServiceName =
        ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, literals[13]).replace("", "");
    this.adminUrl = (this.adminUrl + literals[15] + fqServiceName);
  }

  public Geoprocessor(String folderName, String serviceName, String token, String referer) throws AdminException
  {
    this(folderName, serviceName);

    this.token = token;
    this.referer = referer;
  }

  public JSONObject submitJob(String toolName, Map<String, String> parameters) throws AdminException
  {
    try
    {
      String toolUrl = this.adminUrl + "" + toolName + literals[9];

      // Every space in the assembled URL, including any in the tool name, is replaced with a
      // literal.
      toolUrl = toolUrl.replace(" ", literals[7]);
      String[] tr = getTokenAndReferer();
      // Copies the caller's map so adding the token entries leaves it unchanged; a caller entry
      // with the same key is overwritten.
      Map<String, String> props = new HashMap<String, String>(parameters);
      props.put(literals[5], tr[0]);
      props.put("", literals[8]);

      Map<String, String> headers = new HashMap<String, String>();
      headers.put(literals[6], tr[1]);

      return HttpUtil.postPropsToURL(toolUrl, props, headers);
    }
    catch (Exception e)
    {
      throw new AdminException(e);
    }
  }

  public JSONObject checkStatus(String toolName, String jobID) throws AdminException
  {
    try
    {
      String jobUrl = this.adminUrl + "" + toolName + literals[2] + jobID;
      jobUrl = jobUrl.replace(" ", literals[0]);

      String[] tr = getTokenAndReferer();
      Map<String, String> props = new HashMap<String, String>();
      props.put(literals[1], tr[0]);
      props.put("", literals[4]);

      Map<String, String> headers = new HashMap<String, String>();
      headers.put(literals[3], tr[1]);

      return HttpUtil.postPropsToURL(jobUrl, props, headers);
    }
    catch (Exception e)
    {
      throw new AdminException(e);
    }
  }

  public JSONObject getResult(String outParamName, String toolName, String jobID) throws AdminException
  {
    try
    {
      JSONObject statusResponse = null;
      JSONObject response = null;
      String jobUrl = this.adminUrl + "" + toolName + literals[25] + jobID;
      jobUrl = jobUrl.replace(" ", literals[20]);

      String[] tr = getTokenAndReferer();
      Map<String, String> props = new HashMap<String, String>();
      props.put(literals[22], tr[0]);
      props.put("", literals[17]);

      Map<String, String> headers = new HashMap<String, String>();
      headers.put(literals[24], tr[1]);

      response = HttpUtil.postPropsToURL(jobUrl, props, headers);

      // The reply must contain a status field; only a status matching the expected literal,
      // ignoring case, leads to a second request.
      String status = response.getString(literals[21]);
      if (status.equalsIgnoreCase(literals[18]))
      {
        // Reads the named output parameter from a nested object and appends its value to the job
        // URL for a second post with the same token and header.
        String paramValue = response.getJSONObject(literals[16]).getJSONObject(outParamName).getString(literals[23]);
        statusResponse = HttpUtil.postPropsToURL(jobUrl + "" + paramValue, props, headers);
      }
      else
      {
        // Any other status becomes an exception that the catch below wraps in an AdminException.
        throw new Exception(literals[19]);
      }
      return statusResponse;
    }
    catch (Exception e)
    {
      throw new AdminException(e);
    }
  }

  /**
   * Unlike the other request methods, this issues a GET to the given URL as is rather than to the
   * service URL, and returns the body as text.
   */
  public String fetchUrl(String url) throws AdminException
  {
    try
    {
      String[] tr = getTokenAndReferer();
      Map<String, String> props = new HashMap<String, String>();
      props.put(literals[32], tr[0]);
      props.put("", literals[31]);

      Map<String, String> headers = new HashMap<String, String>();
      headers.put(literals[33], tr[1]);

      return StreamUtil.readStringFromStream(HttpUtil.getFromURL(url, props, null, null, headers));
    }
    catch (Exception e)
    {
      throw new AdminException(e);
    }
  }

  public JSONObject execute(String toolName, Map<String, String> parameters) throws AdminException
  {
    try
    {
      // Same request shape as submitJob but with a different operation suffix, so the reply is
      // whatever the service returns for that call.
      String toolUrl =
          (this.adminUrl + "" + toolName + literals[30]).replace(" ", literals[26]);

      String[] tr = getTokenAndReferer();
      Map<String, String> props = new HashMap<String, String>(parameters);
      props.put(literals[29], tr[0]);
      props.put("", literals[28]);

      Map<String, String> headers = new HashMap<String, String>();
      headers.put(literals[27], tr[1]);

      return HttpUtil.postPropsToURL(toolUrl, props, headers);
    }
    catch (Exception e)
    {
      throw new AdminException(e);
    }
  }

  /**
   * Takes effect only for later requests and only when no caller token and referer were supplied.
   */
  public void setConfigStore(ConfigStore configStore)
  {
    this.configStore = configStore;
  }

  private String[] getTokenAndReferer() throws Exception
  {
    String[] tokenAndReferer = new String[2];

    // Caller values are used only as a pair; if either is null, a fresh admin token is generated
    // and the fixed admin referer is used.
    if ((this.token != null) && (this.referer != null))
    {
      tokenAndReferer[0] = this.token;
      tokenAndReferer[1] = this.referer;
    }
    else
    {
      if (this.configStore == null)
      {
        tokenAndReferer[0] = AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore());

        if (AdminTokenUtil.controlFlag) {
          tokenAndReferer[0] = AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore());
        }
      }
      else
      {
        tokenAndReferer[0] = AdminTokenUtil.generateAdminToken(this.configStore);
      }

      tokenAndReferer[1] = AdminTokenUtil.ADMIN_REFERER;
    }
    return tokenAndReferer;
  }
}
