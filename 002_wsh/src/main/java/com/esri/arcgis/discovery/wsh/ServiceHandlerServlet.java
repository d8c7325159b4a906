/*
 * Receives SOAP, binary, WSDL and web-handler requests aimed at a GIS service, forwards each as a
 * typed request to a GISService proxy found through a cached ServicesDirectory, and writes the
 * server object's answer back over HTTP. init must run first: it fills the admin client, the
 * extension-name map, the web-handler set and the shared directory that every later call reads.
 * service takes the WSRequest placed on the HTTP request, refuses disabled extensions, missing
 * services and tiles-only services, then dispatches to handleWsdlRequest, handleWebRequest or its
 * own binary/SOAP path. On a remote failure these paths look up a new proxy and retry, and
 * recordStatistics writes per-service statistics when a call fails. FeatureServer requests also
 * carry a privileges array, built by populateRequestPropertiesWithPortalUserPrivileges and cached
 * per service and user.
 */
package com.esri.arcgis.discovery.wsh;

import com.esri.arcgis.discovery.BinaryRequest;
import com.esri.arcgis.discovery.BinaryResponse;
import com.esri.arcgis.discovery.GISServiceExtensionTypes;
import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.HttpMethod;
import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.SoapResponse;
import com.esri.arcgis.discovery.WebRequest;
import com.esri.arcgis.discovery.WebResponse;
import com.esri.arcgis.discovery.WebResponseDataType;
import com.esri.arcgis.discovery.WsdlRequest;
import com.esri.arcgis.discovery.WsdlResponse;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.ejb.GISService;
import com.esri.arcgis.discovery.ejb.ServicesDirectory;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.manager.StreamManager;
import com.esri.arcgis.discovery.servicelib.AGSUsageTimeoutException;
import com.esri.arcgis.discovery.servicelib.type.ProviderInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.discovery.wsh.util.Cache;
import com.esri.arcgis.discovery.wsh.util.RequestScopeAttributes;
import com.esri.arcgis.discovery.wsh.util.WSRequest;
import com.esri.arcgis.discovery.wsh.util.WSRequestType;
import com.esri.arcgis.discovery.wsh.util.WSRequestUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.ejb.ConcurrentAccessTimeoutException;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.openejb.client.Client;

public class ServiceHandlerServlet extends HttpServlet implements Servlet
{
   private static final long serialVersionUID = 1L;
   /**
    * Servlet-wide logger for debug and severe entries; per-service statistics go to separate
    * loggers created per request from the classic service name.
    */
   protected Logger logger = LoggerFactory.getSoapLogger(PathFinder.getDefaultLogHomeDir(), 
		                                                 PathFinder.getEtcDir(false), 
		                                                 PathFinder.getDefaultStatsDir());
   /**
    * ctx and adminClient are set once in init and then only read, so every request shares them.
    */
   private ServletContext ctx = null;
   private AdminClient adminClient = null;
   /**
    * Looked up with the lowercase-normalized extension name, so entries only match if stored in
    * that form; membership both skips the enabled check and routes the request to
    * handleWebRequest.
    */
   private Set<String> webReqHandlerSet = null;
   /**
    * One instance shared by all concurrent requests; it detects stream requests and pairs a
    * streamed request with its response by request ID.
    */
   private StreamManager streamManager = new StreamManager();
   private static final String TOKEN_REQUIRED_MSG = "Token required.";
   private static final String TOKEN_EXPIRED_MSG = "Token expired.";
   
   /**
    * Status codes sent instead of the SOAP body when a short GeocodeServer response holds the
    * matching token message.
    */
   private static final int TOKEN_REQUIRED_STATUS = 499;
   private static final int TOKEN_EXPIRED_STATUS = 498;

   /**
    * Maps a lowercase-normalized extension name to the enum's own spelling, so a client spelling
    * such as "featureserver" reaches the server object as the enum spells it; filled once in init.
    */
   private Map<String, String> normalizedExtensionNames = new HashMap<>();
   
	/**
	 * Reads ADMIN_CLIENT and WEB_HANDLER_SET from the servlet context, so both attributes must be
	 * set before this servlet initializes; any failure is wrapped in ServletException so the
	 * container does not put the servlet into service.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException 
	{
		try
		{
			ctx = config.getServletContext();
			adminClient = (AdminClient)ctx.getAttribute("ADMIN_CLIENT");
			
			//creating a map of all extension enums by normalized lowercase name
			for (GISServiceExtensionTypes extensionType : GISServiceExtensionTypes.values()) {
				normalizedExtensionNames.put(StringUtil.normalize(extensionType.toString(), StringUtil.LOWER), extensionType.toString());
			}
			
			webReqHandlerSet = (Set<String>)ctx.getAttribute("WEB_HANDLER_SET");
						
			//initialize services directory
			ServicesDirectory directory = Cache.getServicesDirectory();			
			// The directory is built from the cluster lookup infos only when none is cached yet;
			// putting it in Cache lets lookup() and other servlets reuse the same instance.
			if(directory == null){				
				Map<String, Properties> list = adminClient.getClusterLookupInfos();
				directory = new ServicesDirectory(list);
				Cache.putServicesDirectory(directory);
			}
			
			//All exceptions with java.rmi.RemoteException - including inheriting classes will be retried
			System.setProperty("openejb.client.requestretry", "true");
			// Both settings are process-wide: the system property and the static retry condition
			// affect every OpenEJB client call in this JVM, not only the ones made here.
			Client.addRetryCondition(java.rmi.RemoteException.class);
			
		}
		catch(Exception e)
		{
			throw new ServletException(e);
		}
	}	
	
	/**
	 * Dispatches one request: stream continuations, enabled and tiles-only checks, then WSDL, web
	 * handler, or binary/SOAP forwarding; every exception escaping the outer try is logged and
	 * turned into a 400 for the client.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		Logger serviceLogger = null; 
	    String fqsn = null;
		try
		{
			// The WSRequest must already be attached to the request as an attribute; the folder,
			// service, type and extension read below all come from it.
			WSRequest wsRequest = (WSRequest)request.getAttribute(RequestScopeAttributes.WS_REQUEST_OBJ);			
			// Set before any parameter or body read, since the servlet container decodes the body
			// with the encoding in effect when it is first read.
			request.setCharacterEncoding("UTF-8");			
		
			// A request carrying a stream response ID is the second half of a streamed exchange:
			// its body is handed to the StreamManager under that ID and nothing else runs, not
			// even the service lookup.
			String streamRequestID = streamManager.isStreamResponse(request);
			if(streamRequestID != null)
			{
				streamManager.readFromRequest(streamRequestID, request);			
				return;
			}		
		               
			String folder = wsRequest.getFolderName();
			String serviceName = wsRequest.getServiceName();
			String serviceType = wsRequest.getServiceType().toString();
			String extension = wsRequest.getExtensionName();                        
            fqsn = wsRequest.getFqsn();
            
            
            // A statistics logger is made only for SERVICE requests with a non-empty type;
            // otherwise serviceLogger stays null, and recordStatistics and the response-time entry
            // below do nothing.
            if(wsRequest.getServiceType() != null && !wsRequest.getServiceType().isEmpty() && wsRequest.getRequestType() == WSRequestType.SERVICE)
            {
                String classicFQSN = ServiceNameBuilder.buildClassicFQServiceName(wsRequest.getFolderName(), wsRequest.getServiceName(), wsRequest.getServiceType());                
                serviceLogger = LoggerFactory.getLogger(classicFQSN, PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
                if(serviceLogger != null)
                  serviceLogger.log(Level.STAT, StatLogCode.REQUEST_RECEIVED);                    
            }
                        
            //check if this service is enabled
            Service service = WSRequestUtil.getService(wsRequest, adminClient);
            //web handlers are served irrespective of the enabled state of the service/extension
            if(extension != null && !webReqHandlerSet.contains(StringUtil.normalize(extension,StringUtil.LOWER))){
            	// getExtension receives the extension as the client spelled it, because the
            	// enum-spelling lookup only happens afterwards.
            	Extension ext = (service != null) ? service.getExtension(extension) : null;
            	if(ext == null || ext.isEnabled() == false)
            	{
            		response.sendError(HttpServletResponse.SC_FORBIDDEN);
            		WSRequestUtil.logSuccessfulResponse(request);
            		return;
            	}
            }
            
            //find the correct extension
            if(extension != null && normalizedExtensionNames.containsKey(StringUtil.normalize(extension, StringUtil.LOWER)))
               extension = normalizedExtensionNames.get(StringUtil.normalize(extension, StringUtil.LOWER));
            
            if(service == null)
            {
            	response.sendError(HttpServletResponse.SC_NOT_FOUND);
            	return;
            }
            // This check precedes every dispatch below, so tiles-only services answer WSDL,
            // web-handler, binary and SOAP requests alike with this fixed SOAP fault.
            if(service.isTilesOnly())
            {
            	response.setCharacterEncoding("UTF-8");
            	response.setContentType("text/xml");
            	String strResponse = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><soap:Fault><faultstring>Service is TilesOnly and must be accessed via the REST endpoint.</faultstring></soap:Fault></soap:Body></soap:Envelope>";
            	StreamUtil.writeStringToStream(strResponse, response.getOutputStream());

            	WSRequestUtil.logSuccessfulResponse(request);
            	return;
            }
               
            // WSDL requests leave here before the proxy lookup because handleWsdlRequest does its
            // own lookup and writes its own response.
            if(wsRequest.isWsdlRequest())
            {
               logger.debug("WSDL request for service - " + wsRequest.getFqsn());
               handleWsdlRequest(request, response, wsRequest);
               
               WSRequestUtil.logSuccessfulResponse(request);
               return;
            }
            
            // Built from the request's own folder, name and type and passed to handleWebRequest;
            // lookup() may instead resolve a different name from provider info.
            String lookupName = ServiceNameBuilder.getServiceLookupName(folder, serviceName, serviceType);
            
            //get the proxy
            GISService gisService = this.lookup(wsRequest, false);
                                                
            //process an incoming web request
            if(extension != null && webReqHandlerSet.contains(StringUtil.normalize(extension,StringUtil.LOWER)))
            {
               logger.debug("Web request for service - " + wsRequest.getFqsn());
               
               handleWebRequest(request, response, lookupName, fqsn, gisService, wsRequest);
               
               WSRequestUtil.logSuccessfulResponse(request);
               return;
            }
            
            //process other requests                                 
            Request serverRequest = null;
            // The binary/string choice fixes the request class here and the response cast and
            // content type later, so a BinaryRequest is always read back as a BinaryResponse and a
            // SoapRequest as a SoapResponse.
            boolean isBinaryRequest = WSRequestUtil.isRequestBinary(request);            
            if(isBinaryRequest)
            {
               logger.debug("Binary request for service - " + wsRequest.getFqsn());
               
               // Reads exactly the number of bytes given by the Content-Length header.
               byte[] binRequest = StreamUtil.readBytesFromStream(request.getInputStream(), request.getContentLength());
                                    
               if(extension != null)
               {
                  serverRequest = new BinaryRequest(RequestTarget.SERVER_OBJECT_EXTENSION);
                  ((BinaryRequest)serverRequest).setExtension(extension);
               }
               else
                 serverRequest = new BinaryRequest(RequestTarget.SERVER_OBJECT);                                    
               
               ((BinaryRequest)serverRequest).setBinaryRequest(binRequest);
            }
            else
            {
               logger.debug("String request for service - " + wsRequest.getFqsn());
               
               String strRequest = StreamUtil.readStringFromStream(request.getInputStream());
                                    
               if(extension != null)
               {
                  serverRequest = new SoapRequest(RequestTarget.SERVER_OBJECT_EXTENSION);
                  ((SoapRequest)serverRequest).setExtension(extension);
               }
               else
                 serverRequest = new SoapRequest(RequestTarget.SERVER_OBJECT);
               
               ((SoapRequest)serverRequest).setSoapRequest(strRequest);                       
            }            
                                                                         
            //handling the request
            Response serverResponse = null;
            try
            {
        	   JSONObject requestProperties = wsRequest.getRequestProperties();
        	   // Adds a privileges array only when the extension is FeatureServer; other requests
        	   // keep their properties unchanged.
        	   requestProperties = populateRequestPropertiesWithPortalUserPrivileges(wsRequest, requestProperties);

        	   WSRequestUtil.setRequestProperties(request, wsRequest, serverRequest, requestProperties);
        	   if(serviceType.equalsIgnoreCase("ImageServer"))
        	   {
				   // The viewId parameter is matched without regard to case and forwarded only for
				   // ImageServer services; a missing or empty value sets nothing.
				   String viewId = WSRequestUtil.getParameterIgnoreCase("viewId", request);
				   if(viewId != null && !viewId.equals(""))
				 	  serverRequest.setEnvProperty("viewId", viewId);
        	   }
            	            
               // For stream requests the HTTP response is handed to the StreamManager before
               // handleRequest, so streamed output can be written while the server call runs.
               boolean isStreamRequest = streamManager.isStreamRequest(request);
               if(isStreamRequest)
               {
                  serverRequest.setEnvProperty("stream", "true");
                  streamManager.writeToResponse(serverRequest.getRequestID(), response);                              
               }
               
               //handle the request
               serverResponse = gisService.handleRequest(serverRequest);
            
               //to handle logging only the synchronized write
               if(isStreamRequest)
               {
                  // When this returns true the output has already gone through the stream manager,
                  // so only success logging runs and the normal write below is skipped.
                  if(streamManager.awaitIfMergeInProgress(serverRequest.getRequestID(), 0, null))
                  {
                	  //this is to handle logging and statistics only
	        		  WSRequestUtil.logSuccessfulResponse(request);
		              return;
               	  }
               }
               
            }                        
            catch(ConcurrentAccessTimeoutException e)
            {
            	// Logs the seconds spent waiting for an instance, e.g. a start time of 10000 ms
            	// and a current time of 12500 ms give 2.5; the wrapped exception then reaches the
            	// outer catch and a 400.
            	logger.log(Level.SEVERE, WshLogCode.SERVICE_WAIT_TIMEOUT.params(new Object[]{serviceName + "/" + serviceType, (System.currentTimeMillis() - serverRequest.getStartTime()) / 1000.0}));
            	throw new Exception(WshLogCode.SERVICE_WAIT_TIMEOUT.params(new Object[]{serviceName, serviceType}).message(), e);
            }
            catch(Exception e)
            {
            	// A RemoteException not caused by a wait timeout is retried once with a freshly
            	// created proxy; a failure of that retry, or any other exception, is recorded in
            	// the statistics and rethrown to the outer handler.
            	if(e instanceof RemoteException && !ExceptionUtil.contains(e, ConcurrentAccessTimeoutException.class))
            	{
            	  try
            	  {
                     gisService = this.lookup(wsRequest, true);
                     serverResponse = gisService.handleRequest(serverRequest);                     
            	  }
            	  catch(Exception e1)
            	  {
                     recordStatistics(serverRequest, serviceLogger, e1);
                     throw e1;
            	  }
            	}
            	else
            	{
            	  recordStatistics(serverRequest, serviceLogger, e);
            	  throw e;
            	}
            }
            
            //writing the response back
            response.setCharacterEncoding("UTF-8");
                        
            String ae = request.getHeader("Accept-Encoding");
            OutputStream os = null;            
            // Compression is chosen by a plain substring test, so any Accept-Encoding value
            // containing "gzip" gets a GZIPOutputStream wrapped around the servlet stream.
            if(ae != null && ae.contains("gzip"))
            {
               os = new GZIPOutputStream(response.getOutputStream());
		       response.addHeader("Content-Encoding", "gzip");
            }
            else
              os = response.getOutputStream();
           
            if(isBinaryRequest)
            {
               byte[] binResponse = ((BinaryResponse)serverResponse).getResponse();
               response.setContentType("application/octet-stream");
               
               StreamUtil.writeBytesToStream(binResponse, os);
               WSRequestUtil.logSuccessfulResponse(request);
               return;
            }          
        
            String strResponse = ((SoapResponse)serverResponse).getResponse();
            response.setContentType("text/xml");
            
            //handle the case where geocode service throws Token required or Token expired messages
            //convert this to HTTP Status 499/498 and return it to the SOAP proxy
            if(serviceType.equals(GISServiceTypes.GeocodeServer.toString()) && strResponse.length() < 450)
            {
            	String substr = strResponse.length() > 200 ? strResponse.substring(200) : strResponse;
            	
            	//if no tns String is present, then it means that the SOAP envelope body isn't present
            	//so just check for "Token Required" or "Token expired" String
            	if(!substr.contains("<tns:"))
            	{		
                   if(substr.contains(TOKEN_REQUIRED_MSG))
                   {
                 	  logger.debug("Intercepted Token required message and returning HTTP Status 499 to SOAP Proxies");
                 	  // sendError replaces the SOAP text with the status code, so the response
                 	  // string is never written in this case.
                 	  response.sendError(TOKEN_REQUIRED_STATUS);
                 	  return;
                   }
                   else if(substr.contains(TOKEN_EXPIRED_MSG))
                   {
                 	  logger.debug("Intercepted Token expired message and returning HTTP Status 498 to SOAP Proxies");
                 	  response.sendError(TOKEN_EXPIRED_STATUS);
                 	  return;
                   }                   
            	}
            }   
                        
            // Written through os, which compresses when gzip was chosen; the response time is then
            // logged in seconds for the statistics logger, if one exists.
            StreamUtil.writeStringToStream(strResponse, os);                        
            WSRequestUtil.logSuccessfulResponse(request);     
            if(serviceLogger != null)
               serviceLogger.log(Level.STAT, StatLogCode.RESPONSE_TIME, (System.currentTimeMillis() - serverRequest.getStartTime()) / 1000.0);
            
            return;                        
		}
		catch(Exception e)
		{
			// The full exception text is logged first; an exception chain holding "Unknown
			// Container Exception" is then reported as service-not-found, any other as a general
			// handling error, and the client gets 400 in both cases.
			logger.log(Level.SEVERE, new LogCode.DebugLogCode(ExceptionUtil.getExceptionString(e)));
			
			if(ExceptionUtil.containsMessage(e, "Unknown Container Exception"))
				logger.log(Level.SEVERE, WshLogCode.ERROR_HANDLING_REQUEST_WITH_REASON.params(new Object[]{fqsn, WshLogCode.SERVICE_NOT_FOUND}));
			else
			    logger.log(Level.SEVERE, WshLogCode.ERROR_HANDLING_REQUEST.params(new Object[]{fqsn}), e);
			
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
	}
	
	/**
	 * Builds a WsdlRequest for the server object, or for the extension when one is named, forwards
	 * it through a looked-up proxy and writes the returned WSDL text as UTF-8 text/xml, without
	 * gzip.
	 */
	private void handleWsdlRequest(HttpServletRequest request, HttpServletResponse response, WSRequest wsRequest) throws Exception
	{        		
		String folder = wsRequest.getFolderName();
		String serviceName = wsRequest.getServiceName();
		String serviceType = wsRequest.getServiceType().toString();
		String extension = wsRequest.getExtensionName();
		
        //create the stats logger        
        String classicFQSN = ServiceNameBuilder.buildClassicFQServiceName(folder, serviceName, serviceType);
        // The statistics logger here is always created, unlike in service, so failures of WSDL
        // calls are recorded whatever the request type.
        Logger serviceLogger = LoggerFactory.getLogger(classicFQSN, PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
        
        //lookup the service
		GISService gisService = this.lookup(wsRequest, false);
					
		WsdlRequest wsdlRequest = null;
		WsdlResponse wsdlResponse = null;
		
		//create wsdl request               
		if(extension != null)
		{
		   // The extension name is used as it stands on the WSRequest; the enum-spelling map is
		   // not consulted on this path.
		   wsdlRequest = new WsdlRequest(RequestTarget.SERVER_OBJECT_EXTENSION);
		   wsdlRequest.setExtension(extension);
		}
		else
		  wsdlRequest = new WsdlRequest(RequestTarget.SERVER_OBJECT);    		
		// The request URL travels to the server object with the WSDL request.
		wsdlRequest.setRequestURL(wsRequest.getRequestURL());
				   
		try
		{			
		   // Null properties: WSDL requests never receive the FeatureServer privileges array.
		   WSRequestUtil.setRequestProperties(request, wsRequest, wsdlRequest, null);               
            
		   boolean isStreamRequest = streamManager.isStreamRequest(request);
		   if(isStreamRequest)
		   {
			  wsdlRequest.setEnvProperty("stream", "true");
			  streamManager.writeToResponse(wsdlRequest.getRequestID(), response);                                
		   }
		   
		   //handle the wsdl request                  
		   wsdlResponse = (WsdlResponse)gisService.handleRequest(wsdlRequest);
		   				   
		   //to handle logging only the synchronized write
		   if(isStreamRequest)
		   {
          	  // True means the streamed output was already delivered, so the WSDL text is not
          	  // written a second time.
          	  if(streamManager.awaitIfMergeInProgress(wsdlRequest.getRequestID(), 0, null))
          	    return;
		   }		   
		}		                
		catch(ConcurrentAccessTimeoutException e)
		{
		   recordStatistics(wsdlRequest, serviceLogger, e);
		   throw new Exception(WshLogCode.SERVICE_WAIT_TIMEOUT.params(new Object[]{serviceName + "/" + serviceType}).message(), e);
		}
		catch(Exception e)
		{
		   // Unlike the other paths, any exception whose cause chain contains a RemoteException
		   // leads to one retry with a new proxy.
		   if(ExceptionUtil.contains(e, RemoteException.class))
		   {
			  gisService = this.lookup(wsRequest, true);
			  wsdlResponse = (WsdlResponse)gisService.handleRequest(wsdlRequest);
		   }
		   else
		   {
		      recordStatistics(wsdlRequest, serviceLogger, e);
		      throw e;
		   }					                         
		}
		
		//output the response back
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/xml");
		StreamUtil.writeStringToStream(wsdlResponse.getResponse(), response.getOutputStream());
	}
	
	/**
	 * Turns an HTTP request into a WebRequest with method, URL, decoded query and payload,
	 * forwards it, then copies content type, non-200 status and headers from the WebResponse and
	 * writes either its bytes or the contents of the file it names.
	 */
	private void handleWebRequest(HttpServletRequest request, HttpServletResponse response, String lookupName, 
			                      String fqsn, GISService gisService, WSRequest wsRequest) throws Exception
	{
		//create the stats logger
		String classicFQSN = ServiceNameBuilder.buildClassicFQServiceName(wsRequest.getFolderName(), wsRequest.getServiceName(), wsRequest.getServiceType());
        Logger serviceLogger = LoggerFactory.getLogger(classicFQSN, PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());        		
		
		//process the http request        
		WSRequestUtil.processOriginHeader(request, response);
		
		String extension = wsRequest.getExtensionName();
		
		// Same normalization as in service, needed here because this method reads the raw
		// extension name from the WSRequest again.
		if(extension != null && normalizedExtensionNames.containsKey(StringUtil.normalize(extension, StringUtil.LOWER)))
		   extension = normalizedExtensionNames.get(StringUtil.normalize(extension, StringUtil.LOWER));
		
		WebRequest webRequest = null;
		if(extension != null){
			webRequest = new WebRequest(RequestTarget.SERVER_OBJECT_EXTENSION);
			webRequest.setExtension(extension);
		} else
			webRequest = new WebRequest(RequestTarget.SERVER_OBJECT);
						
		String payload = null;
		String contentType = request.getContentType();
        
		//in case of post requests content type x-www-form-urlencoded, read all the params and send it to service-object
        if( contentType != null && contentType.equalsIgnoreCase("application/x-www-form-urlencoded"))
        {
        	StringBuilder payloadBuilder = new StringBuilder(); 
        	Enumeration<String> names = request.getParameterNames();
        	while (names.hasMoreElements()) {
        		String name = names.nextElement();
        		// getParameter returns only the first value, so a repeated parameter contributes
        		// one pair.
        		String value = request.getParameter(name);
        		// Values are URL-encoded as UTF-8 with "+" turned into "%20", e.g. name "where"
        		// with value "a b" becomes "where=a%20b"; names are appended unencoded.
        		value=URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        		payloadBuilder.append(name+"="+value+"&");
			}
        	payload = payloadBuilder.toString();
        	// Drops the trailing "&", so "a=1&b=2&" becomes "a=1&b=2"; with no parameters the
        	// payload stays empty.
        	payload = payload.isEmpty() ? payload : payload.substring(0, payload.length()-1);
        } else
        {
        	// Other content types pass the raw body as a string, with leading and trailing
        	// whitespace removed.
        	payload = StreamUtil.readStringFromStream(request.getInputStream());
        	//trim the raw payload
        	payload=payload.trim();
        }
        
		// Uppercased so it can match an HttpMethod constant; a method name with no matching
		// constant makes valueOf throw IllegalArgumentException, which service turns into a 400.
		String httpMethod = StringUtil.normalize(request.getMethod(), StringUtil.UPPER);
		
		String decodedQueryString = WSRequestUtil.getDecodedQueryString(request);		
		webRequest.setWebRequest(HttpMethod.valueOf(httpMethod), wsRequest.getRequestURL(), decodedQueryString, /*token*/null, payload);               
                
        WebResponse webResponse = null;
        
        try
        {	
        	JSONObject requestProperties = wsRequest.getRequestProperties();
        	requestProperties = populateRequestPropertiesWithPortalUserPrivileges(wsRequest, requestProperties);
        
        	WSRequestUtil.setRequestProperties(request, wsRequest, webRequest, requestProperties);            	   
        	
            boolean isStreamRequest = streamManager.isStreamRequest(request);
            if(isStreamRequest)
            {
               webRequest.setEnvProperty("stream", "true");
               streamManager.writeToResponse(webRequest.getRequestID(), response);                              
            }
            
             //handle the request
               webResponse = (WebResponse)gisService.handleRequest(webRequest);
            
               //to handle logging only the synchronized write
               if(isStreamRequest)
               {
                  if(streamManager.awaitIfMergeInProgress(webRequest.getRequestID(), 0, null))
                     return;
               }                
            }                        
            catch(ConcurrentAccessTimeoutException e)
            {
               recordStatistics(webRequest, serviceLogger, e);
               throw new Exception(WshLogCode.SERVICE_WAIT_TIMEOUT.params(new Object[]{wsRequest.getServiceName() + "/" + wsRequest.getServiceType(), (System.currentTimeMillis() - webRequest.getStartTime()) / 1000.0}).message(), e);
            }
            catch(Exception e)
            {
            	if(e instanceof RemoteException && !ExceptionUtil.contains(e, ConcurrentAccessTimeoutException.class))
            	{
            		try
                    {
            			gisService = this.lookup(wsRequest, true);
            			webResponse = (WebResponse)gisService.handleRequest(webRequest);
            		}
            		catch(Exception e1)
                    {
                       recordStatistics(webRequest, serviceLogger, e1);
                       throw e1;
                    }
            	}
            	else
            	{
            	  recordStatistics(webRequest, serviceLogger, e);
            	  throw e;
            	}
            }                                                                 
                
            // A WebResponse without a content type is sent as application/octet-stream.
            if (webResponse.getResponseContentType() == null){
            	response.setContentType("application/octet-stream");
        	} else {
        		response.setContentType(webResponse.getResponseContentType());
        	}
        		
        		//pass on the status code carried by the web response
        		if (webResponse.getHttpResponseCode() != HttpServletResponse.SC_OK )
        			response.setStatus(webResponse.getHttpResponseCode());
        		
        		for (String key : webResponse.getHeaders().keySet()) {
        			// setHeader replaces any header of the same name already on the response, so
        			// headers from the server object override those set earlier, for example by
        			// processOriginHeader.
        			response.setHeader(key, webResponse.getHeaders().get(key));
				}
            String ae = request.getHeader("Accept-Encoding");
            OutputStream os = null;            
            if(ae != null && ae.contains("gzip"))
            {
               os = new GZIPOutputStream(response.getOutputStream());
		       response.addHeader("Content-Encoding", "gzip");
            }
            else
              os = response.getOutputStream();
                
            // For esriWRDTFileToReturn the response bytes hold a file path, turned into a String
            // with the platform default charset; the file is streamed to the client and closed in
            // the finally block even if writing fails.
            if(webResponse.getResponseDataType() == WebResponseDataType.esriWRDTFileToReturn){
            	byte[] filename = webResponse.getResponse();
                FileInputStream fIn=null;

                try
                {
                fIn =  new FileInputStream(new String(filename));
                StreamUtil.writeToStream(fIn, os);
                }
                finally {
                if (fIn != null)
                	fIn.close();
                }
            }else{
            	byte[] binResponse = webResponse.getResponse();
                StreamUtil.writeBytesToStream(binResponse, os);
            }            
	}
		
	/**
	 * Writes failure statistics for one request: nothing without a statistics logger; a wait
	 * timeout anywhere in the cause chain logs WAIT_TIMEDOUT plus the wait in seconds; a usage
	 * timeout logs nothing; any other exception logs FAILED.
	 */
	private void recordStatistics(Request serverRequest, Logger serviceLogger, Exception e)
	{
		if(serviceLogger == null)
		  return;
		
	   if(ExceptionUtil.contains(e, ConcurrentAccessTimeoutException.class))
       {
		  serviceLogger.log(Level.STAT, StatLogCode.WAIT_TIMEDOUT);                     
          serviceLogger.log(Level.STAT, StatLogCode.WAIT_TIME, (System.currentTimeMillis() - serverRequest.getStartTime()) / 1000.0);               		  		 
       }
	   else if(ExceptionUtil.contains(e, AGSUsageTimeoutException.class))
	   {
		  
	   }
       else
       {
    	 serviceLogger.log(Level.STAT, StatLogCode.FAILED);
       }              
	}
	
	/** Returns a GISService object proxy, looked up from the services directory.
	 *  @param wsRequest Request specific properties that are saved in WSRequest object and that are
	 *  used for obtaining the service lookup name and service provider info.
	 * 
	 *  @param bNewProxyOnly If true, then a new proxy is requested from the services directory.
	 *  
	 *	@return GISService */  
	private GISService lookup(WSRequest wsRequest, boolean bNewProxyOnly) throws Exception
	{
		String fqsn = wsRequest.getFqsn();
		//get a cached service directory
		ServicesDirectory directory = Cache.getServicesDirectory();
		// Rebuilt from the admin client when the cached directory has been cleared, the same way
		// init builds it.
		if(directory == null)
		{
		  //construct a service directory and cache it away
		  Map<String, Properties> list = adminClient.getClusterLookupInfos();
		  directory = new ServicesDirectory(list);
		  Cache.putServicesDirectory(directory);            
		} 
		
		//check to see if this service is already in cache		
        String lookupName = Cache.getServiceLookupName(fqsn);
    	if(lookupName == null)
    	{
    		Service service = WSRequestUtil.getService(wsRequest, adminClient);
    		String provider = service.getProvider();
    		if(provider != null)
    		{
    			//get the provider properties from the type manager
    			TypeManager typeManager = TypeManager.getTypeManager();
    			ProviderInfo providerInfo = typeManager.getProviderInfo(provider);
    			// Example: a provider of type "Service" whose properties give folderName,
    			// serviceName and serviceType is looked up under the name built from those three
    			// values instead of this service's own.
    			if(providerInfo != null && providerInfo.getProviderType() != null && providerInfo.getProviderType().equalsIgnoreCase("service"))
    			{
        			Map<String,String> properties = providerInfo.getProperties();
        			if(properties != null && properties.containsKey("folderName") && properties.containsKey("serviceName") && properties.containsKey("serviceType"))
        			{
        				lookupName = ServiceNameBuilder.getServiceLookupName(properties.get("folderName"), properties.get("serviceName"), properties.get("serviceType"));
        				logger.debug("Using the provider information of service " + fqsn + " to lookup object. " + lookupName);
        				Cache.putServiceLookupName(fqsn, lookupName);
        			}
    			}    	
    		}    		    		
    	}
    		
    	// Also covers providers that are absent, not of type "service" or lack any of the three
    	// properties.
    	if(lookupName == null)
    	{
    		lookupName = ServiceNameBuilder.getServiceLookupName(wsRequest.getFolderName(), wsRequest.getServiceName(), wsRequest.getServiceType());
    		Cache.putServiceLookupName(fqsn, lookupName);
    	}	
		
		GISService gisService = null;
		//find the service
		try
		{
			logger.log(Level.DEBUG, WshLogCode.LOOKING_UP_SERVICE.params(new Object[]{fqsn}));
			// With bNewProxyOnly true the directory is asked for a new proxy instead of a possibly
			// stale existing one.
			gisService = (GISService)directory.lookup(lookupName, bNewProxyOnly);
		}
		catch(Exception e)
		{
		   String errMsg = "Service '" + fqsn + "' not found. Check if the service exists and is started.";			   
		   logger.log(Level.SEVERE, WshLogCode.SERVICE_NOT_FOUND.params(new Object[]{fqsn}));
		   logger.debug(errMsg);
		   
		   // Any lookup failure is rewrapped with a not-found message that keeps the original as
		   // its cause.
		   throw new Exception(errMsg, e);
		}
		
		return gisService;		
	}
	
	/**
	 * Adds a "privileges" array to requestProperties, changing it in place and returning it, but
	 * only for the FeatureServer extension, matched without regard to case; for that extension
	 * requestProperties must be non-null.
	 */
	private JSONObject populateRequestPropertiesWithPortalUserPrivileges(WSRequest wsRequest, JSONObject requestProperties) throws Exception {
		
		if(wsRequest.getExtensionName() != null
				&& wsRequest.getExtensionName().equalsIgnoreCase("FeatureServer")){
			
			String cacheLookupKey = null;
			JSONArray privileges = null;
			
			// A named user gets privileges cached under the fqsn plus "_" plus the user name, e.g.
			// fqsn + "_user1"; a null or empty user takes the anonymous branch.
			if (wsRequest.getWebSecurityManager().getUser()!=null && !wsRequest.getWebSecurityManager().getUser().isEmpty()){
				
				// check if the cache already contains the user privileges
				cacheLookupKey = wsRequest.getFqsn()+"_"+wsRequest.getWebSecurityManager().getUser();
				privileges = Cache.getUserPrivileges(cacheLookupKey);
				if(privileges!=null){
					// A cache hit skips the portal and admin queries entirely.
					requestProperties.put("privileges", privileges);
					return requestProperties;
				}
					 
				JSONArray allPrivileges = wsRequest.getWebSecurityManager().getPortalPrivilegesOfUser();
				//filter the privileges to send only the FeatureService privileges
				privileges = filterAndKeepFeatureServicePrivileges(allPrivileges);
			
				//no feature privileges: grant edit access if the user has access to this service
				if(privileges.length()==0){
					try {
						Service s = adminClient.getServiceInFederatedMode(wsRequest.getFolderName(), 
								wsRequest.getServiceName(), wsRequest.getServiceType(), Privilege.ACCESS, /*ServerObjectType*/ null, /*decrypt encrypted values*/false);
						if (s!= null)
							privileges.put("features:user:edit");
					} catch (AdminClientException e) {
						throw e;
					}
				}
				
				//put the privileges array in cache
				Cache.putUserPrivileges(cacheLookupKey, privileges);
				
			} else {
				//anonymous web user. Open up Edit access for everyone by default
				privileges = new JSONArray();
				// Anonymous users always receive edit access here, without any cache entry.
				privileges.put("features:user:edit");
			}
			
			//This is the JSONObject that gets forwarded to the service-object.
			requestProperties.put("privileges", privileges);
		}
		
		return requestProperties;
	}
	

	/**
	 * Lowercases each privilege and keeps those starting with "features", e.g.
	 * ["Features:User:Edit", "premium:user:geocode"] gives ["features:user:edit"]; kept entries
	 * come back lowercased, and a null or empty input yields a new empty array.
	 */
	private JSONArray filterAndKeepFeatureServicePrivileges(JSONArray userPrivileges){
		
		JSONArray filteredPrivileges = new JSONArray();
		if (userPrivileges == null || userPrivileges.length() == 0) 
			return filteredPrivileges;
		
		for (int i = 0; i < userPrivileges.length(); i++) {
			String privilege = StringUtil.normalize(userPrivileges.getString(i), StringUtil.NormalizationType.LOWER);
			if(privilege.startsWith("features"))
				filteredPrivileges.put(privilege);
		}
		
		return filteredPrivileges;
		
	}
}
