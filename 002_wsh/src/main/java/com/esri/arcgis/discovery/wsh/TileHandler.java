/*
 * Serves cache tiles for globe, map and image services over HTTP. A request is checked by
 * handleSecurity, which remembers passed checks per service. A TileReader is then built once per
 * service from its cache settings and kept in Cache for later requests. The handler first reads
 * the stored tile and answers 304 when the client's ETag still matches. If no stored tile exists,
 * it asks the running service to draw one, but only where cache-on-demand is enabled and the
 * service is not an ImageServer. After that it falls back to a blank placeholder tile, and finally
 * to a 404.
 */
package com.esri.arcgis.discovery.wsh;

import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.RestRequest;
import com.esri.arcgis.discovery.RestResponse;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.cache.AccessCredentials;
import com.esri.arcgis.discovery.cache.CacheRandomAccessFile;
import com.esri.arcgis.discovery.cache.CacheRandomAccessFileFactory;
import com.esri.arcgis.discovery.cache.CompactTileReaderFileBased;
import com.esri.arcgis.discovery.cache.CompactV2TileReader;
import com.esri.arcgis.discovery.cache.ExplodedTileReader;
import com.esri.arcgis.discovery.cache.Tile;
import com.esri.arcgis.discovery.cache.TileReader;
import com.esri.arcgis.discovery.ejb.GISService;
import com.esri.arcgis.discovery.ejb.ServicesDirectory;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.arcgis.discovery.security.manager.WebSecurityManagerException;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.wsh.util.Cache;
import com.esri.arcgis.discovery.wsh.util.RequestScopeAttributes;
import com.esri.arcgis.discovery.wsh.util.SecurityUtil;
import com.esri.arcgis.discovery.wsh.util.WSRequest;
import com.esri.arcgis.discovery.wsh.util.WSRequestUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TileHandler 
{

	/**
	 * Service property naming the cache root; for map services a value starting with CLOUD_STORES
	 * names a dataspace item instead of a directory.
	 */
	public static final String CACHE_DIR = "cacheDir";
	private static final String CACHE_URL  = "cacheURL";
	private static final String CLIENT_CACHING_ALLOWED = "clientCachingAllowed";
	private static final String IS_CACHED = "isCached";
	private static final String CACHE_ON_DEMAND = "cacheOnDemand";
	private static final String CONNECTION_STRING = "connectionString";
	private static final String OBJECT_STORE = "objectStore";
	private static final String PROVIDER = "provider";
	private static final String CLOUD_STORES = "/cloudStores";
	
	/**
	 * Poll interval in milliseconds used by getOnDemandTile while another thread holds the super
	 * tile lock.
	 */
	private static final long TILE_LOCKED_SLEEP_TIME = 500;
	
	private static Logger logger = LoggerFactory.getSoapLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

	@SuppressWarnings("unused")
	private ServletContext ctx = null;

	/**
	 * Returns true for null, "" and strings of only whitespace, such as "  ", and false for
	 * anything with a visible character.
	 */
	public static boolean isEmptyString(String _str)
	{
		if (_str == null || _str.trim().length() == 0)
			return true;
		else 
			return false;
	}
	
	/**
	 * Returns quietly when the request may proceed and throws when it may not.
	 */
	private static void handleSecurity(HttpServletRequest _request, HttpServletResponse _response, String _fqsn)
	throws Exception
	{
		// Fast path: once any request for this service passed with no authentication key, the
		// service is treated as open to all.
		if (Cache.isServiceAnonymous(_fqsn) == true)
			return;

		// is the var, map scale,x,y,imageDataVersion & time a key unique to an tile request?
		WebSecurityManager wsm = new WebSecurityManager(_request, _response);
		// The key comes from the security manager and is meant to let repeated tile requests from
		// the same caller skip the full check.
		String authenticationKey = wsm.getAuthenticationKeyForFasterTileValidations();
		if (authenticationKey != null && authenticationKey.trim().length() > 0)
		{
			// Passed checks are remembered as "<fqsn>:<key>", so a key is only trusted for the
			// service it was checked against.
			if (Cache.isAuthenticationInfoForSecureServiceAvailable(_fqsn + ":" + authenticationKey) == true)
				return;
		}
		// This must stay ahead of the caching below. applySecurity throws when the check fails, so
		// only requests that passed are ever cached. A pass with an empty key marks the whole
		// service anonymous, and every later request for it returns at the first check above.
		SecurityUtil.applySecurity(_request, _response);
		if (isEmptyString(authenticationKey))
			Cache.addToAnonymousServices(_fqsn);
		else
			Cache.addToAuthenticationInfoForSecureService(_fqsn + ":" + authenticationKey);
	}

	/**
	 * Only the handleSecurity failure path and the outer catch decide the status on errors; the
	 * outer catch turns any exception, such as a missing cacheDir property, into a 400.
	 */
	public static void handleTileRequest(HttpServletRequest request, HttpServletResponse response, AdminClient adminClient)
	throws ServletException, IOException 
	{
        try
        {
            // The parsed request must already be stored as a request attribute; if it is absent,
            // getFqsn throws a NullPointerException, which the outer catch turns into a 400.
            WSRequest wsRequest = (WSRequest) request.getAttribute(RequestScopeAttributes.WS_REQUEST_OBJ);
            // Set before anything reads request parameters, because the servlet container applies
            // the encoding only to reads made after this call.
            request.setCharacterEncoding("UTF-8");

            String fqsn = wsRequest.getFqsn();        
    		try
    		{
    			handleSecurity(request, response, fqsn);
    		}
    		catch (Throwable t)
    		{
    			// If the security code already wrote a response, nothing more is sent.
    			if (response.isCommitted() == false)
    			{
    				// A missing class or a site that is not ready is reported as 503 rather than
    				// as a security failure.
    				if (ExceptionUtil.contains(t, NoClassDefFoundError.class) || 
    					SiteManager.getInstance().isSiteReady() == false)
    				{
    					response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, WshLogCode.UNCONFIGURED_AGS_SITE.message());
    					return;
    				}
    				
    				WebSecurityManagerException wsme = (WebSecurityManagerException) ExceptionUtil.getContained(t, WebSecurityManagerException.class);
    				if (wsme != null)
    				{
    					// Only error code -1 produces a 400 here; other security exceptions return
    					// without sending a further error.
    					if (wsme.getErrorCode() == -1)
    					{
    						ExceptionUtil.stripExceptionString(wsme);
    						response.sendError(HttpServletResponse.SC_BAD_REQUEST);
    					}
    					return;
    				}
    				// Any other failure during the security check becomes a 500.
    				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    				return;
    			}
    			return;
            }
    		Service service = WSRequestUtil.getService(wsRequest, adminClient);
    		
    		// Comes from Cache when a reader for this fqsn was built before; otherwise it is built
    		// from the service's cache settings.
    		TileReader tr = getTileReader(wsRequest, service);    				
    				
            Tile tile = getTile(wsRequest, service, tr);
            //If an If-None-Match header check if the Tile is up to date
            if(tile != null){
	            try 
		        { 
		        	String ifNoneMatch = request.getHeader("If-None-Match"); 
		            // The ETag is the tile's last-modified time in hex, compared as an exact
		            // string; for example a time of 4096 gives "1000". A missing header is null
		            // and never matches.
		            if(Long.toHexString(tile.getLastModifiedDateTime()).equals(ifNoneMatch)) {
		            	// The tile is opened but will not be streamed, so it is released here
		            	// before the 304 is sent.
		            	if(ContextListener.streamCloser != null)
		            		ContextListener.streamCloser.close(tile);
		            	else
		            		tile.close();
		            	response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
		            	return;
		            }
		        } catch (IOException e) { logger.debug(e.getMessage()); }
            }
            if (tile != null)
            {
            	// The reader's cache header decides how long clients may keep a tile that exists
            	// in the cache.
            	writeTile(tile, tr.getCacheHeader(), response);                            
            	return;
            }
            else if (!"ImageServer".equalsIgnoreCase(wsRequest.getServiceType()))
            {
                // ImageServer requests skip this step and go straight to the blank tile fallback.
                byte[] tileData = getOnDemandTile(wsRequest, service, tr);
                if (tileData != null)
                {
            		// The reader's configured format wins; the bytes are sniffed only when the
            		// reader has none.
            		String format = tr.getImageFormat(); 
                    if (format == null)
                    	format = getImageType(tileData);
                    response.setContentType(format);
    				writeTile(tileData, tr.getCacheHeader(), response);                            
                    return;
                }                    
            }
            // A placeholder gets "max-age=0,must-revalidate" so clients recheck it instead of
            // keeping it.
            tile = getBlankMissingTile(wsRequest, service, tr);
            if (tile != null)
            	writeTile(tile, "max-age=0,must-revalidate", response);                            
            else
            {
	            String layer = wsRequest.getLayer();
	            int level = wsRequest.getLevel();
	            int row = wsRequest.getRow();
	            int col  = wsRequest.getColumn();
	            String name = null;
	            // The log line names a face for globe services and a map name for map services,
	            // and leaves that part empty for other types.
	            if (wsRequest.getServiceType().equalsIgnoreCase("GlobeServer") == true)
	            	name = "face=" + wsRequest.getGlobeFace();
	            else if (wsRequest.getServiceType().equalsIgnoreCase("MapServer") == true)
	            	name = "mapname=" + wsRequest.getMapName();
	            logger.log(Level.WARNING, WshLogCode.MISSING_TILE.params(new Object[]{layer, (null != name) ?  name : "", level, row, col}));
	            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }
        catch(Exception e)
        {
        	logger.debug("Exception caught while processing request. " + e.getLocalizedMessage());
        	response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }
	
	private static byte[] getOnDemandTile(WSRequest _wsRequest, Service _service, TileReader _tr)
	throws Exception
	{
		String layer = _wsRequest.getLayer();
        int level = _wsRequest.getLevel();
        int row = _wsRequest.getRow();
        int col = _wsRequest.getColumn();
		// Boolean.valueOf is true only for "true" in any case; a missing property gives false, so
		// no tile is drawn.
		String isCacheOnDemand = _service.getServiceProperty(CACHE_ON_DEMAND);
		if (Boolean.valueOf(isCacheOnDemand) == false)
			return null;
	    
		// Globe tiles are drawn at once, with no check of the super tile lock.
		if (_wsRequest.getServiceType().equals("GlobeServer") == true)
			return cookDynamicGlobeTile(_wsRequest);        
		
		//check if a tile is currently being generated by another thread
		while (_tr.isSuperTileLocked(layer, level, row, col))
		{
			// Waits in 500 ms steps for as long as the reader reports the super tile as locked, so
			// a map tile is not drawn while another thread is already drawing it.
			Thread.sleep(TILE_LOCKED_SLEEP_TIME);
		}

		return cookDynamicMapTile(_wsRequest);
	}

	private static Tile getBlankMissingTile(WSRequest _wsRequest, Service _service, TileReader _tr)
	throws Exception
	{
		String layer = _wsRequest.getLayer();
        int level = _wsRequest.getLevel();
        int row = _wsRequest.getRow();
        int col = _wsRequest.getColumn();
        int face = _wsRequest.getGlobeFace();
        
        // Globe tiles are addressed by face as well as level, row and column; the face value is
        // ignored for other service types.
        if (_wsRequest.getServiceType().equals("GlobeServer") == true)            
        	return _tr.readBlankMissingGlobeTile(layer, face, level, row, col);
        else            
        	return _tr.readBlankMissingMapTile(layer, level, row, col);
	}
	
	private static Tile getTile(WSRequest _wsRequest, Service _service, TileReader _tr)
	throws Exception
	{
		String layer = _wsRequest.getLayer();
        int level = _wsRequest.getLevel();
        int row = _wsRequest.getRow();
        int col = _wsRequest.getColumn();
        int face = _wsRequest.getGlobeFace();
        
        // Same addressing as getBlankMissingTile, but it reads the stored tile itself; a null
        // result means the cache has no tile at this address.
        if (_wsRequest.getServiceType().equals("GlobeServer") == true)            
        	return _tr.readGlobeTile(layer, face, level, row, col);
        else            
        	return _tr.readMapTile(layer, level, row, col);
	}
	
	private static byte[] cookDynamicMapTile(WSRequest _wsRequest) 
	throws Exception
	{
		// The lookup name is built from folder, service name and type, so it matches the service
		// that owns this tile request.
		String lookupName = ServiceNameBuilder.getServiceLookupName(_wsRequest.getFolderName(), _wsRequest.getServiceName(), _wsRequest.getServiceType());
        GISService gisService = null;
        ServicesDirectory dir = Cache.getServicesDirectory();
        try
        {
           	gisService = (GISService) dir.lookup(lookupName, false);
        }
        catch (Exception _e)
        {
        	// Only a RemoteException earns one more lookup, with the second argument set to true;
        	// any other failure, or a failed retry, is wrapped in a tile-info error.
        	if (_e instanceof RemoteException)
    			try
        		{
        			gisService = (GISService) dir.lookup(lookupName, true);
 				} 
        		catch (Exception e2)
         		{
        			throw new Exception(WshLogCode.ERROR_TILE_INFO_REQUEST.message(), e2);
 				}
        	else
    			throw new Exception(WshLogCode.ERROR_TILE_INFO_REQUEST.message(), _e);
        }
        RestRequest rr = new RestRequest(RequestTarget.SERVER_OBJECT);
        JSONObject json = new JSONObject();
        // The tile address is sent as a JSON body, for example {"level":3,"row":5,"column":7}, to
        // the "tile" operation of the service object.
        json.put("level", _wsRequest.getLevel());
        json.put("row", _wsRequest.getRow());
        json.put("column", _wsRequest.getColumn());
        rr.setRestRequest("", "tile", "", json.toString(), "", "");
        RestResponse resp = (RestResponse) gisService.handleRequest(rr);
        // The response payload is cast straight to the image bytes of the drawn tile.
        return (byte[]) resp.getResponse();
	}
	
	private static byte[] cookDynamicGlobeTile(WSRequest _wsRequest)
	throws Exception
	{
		String lookupName = ServiceNameBuilder.getServiceLookupName(_wsRequest.getFolderName(), _wsRequest.getServiceName(), _wsRequest.getServiceType());
        GISService gisService = null;
        ServicesDirectory dir = Cache.getServicesDirectory();
        try
        {
           	gisService = (GISService) dir.lookup(lookupName, false);
        }
        catch (Exception _e)
        {
        	// Same lookup and single retry as cookDynamicMapTile.
        	if (_e instanceof RemoteException)
    			try
        		{
        			gisService = (GISService) dir.lookup(lookupName, true);
 				} 
        		catch (Exception e2)
         		{
        			throw new Exception(WshLogCode.ERROR_TILE_INFO_REQUEST.message(), e2);
 				}
        	else
    			throw new Exception(WshLogCode.ERROR_TILE_INFO_REQUEST.message(), _e);
        }
        RestRequest rr = new RestRequest(RequestTarget.SERVER_OBJECT);
        JSONObject json = new JSONObject();
        // Adds the globe face to the address, and the operation is addressed below the requested
        // layer as "<layer>/tile".
        json.put("face", _wsRequest.getGlobeFace());
        json.put("level", _wsRequest.getLevel());
        json.put("row", _wsRequest.getRow());
        json.put("column", _wsRequest.getColumn());
        rr.setRestRequest("", _wsRequest.getLayer() + "/tile", "", json.toString(), "", "");
        RestResponse resp = (RestResponse) gisService.handleRequest(rr);
        return (byte[]) resp.getResponse();
	}

	
	private static String getImageType(byte[] _tile) 
	{
		// The first four bytes are compared with the PNG file signature; everything else is
		// reported as JPEG. The array must hold at least four bytes.
		if(_tile[0] == (byte) 0x89 && _tile[1] == (byte) 0x50 && _tile[2] == (byte) 0x4E && _tile[3] == (byte) 0x47){
			return "image/png";
		}
		else
		{
			return "image/jpeg"; 
		}
	}
	
	private static void writeTile(Tile _tile, String _clientCachingHeader, HttpServletResponse _response)
	throws Exception 
	{
		// Headers and the content length are set before the output stream is fetched, so they are
		// in place before any body bytes are written.
		_response.setCharacterEncoding("UTF-8");
		_response.setHeader("Cache-Control", _clientCachingHeader);
		// The same hex timestamp is what handleTileRequest compares against If-None-Match.
		_response.setHeader("ETag", Long.toHexString(_tile.getLastModifiedDateTime()));
		// The tile length is cast to int, which assumes a tile smaller than 2 GB.
		_response.setContentLength((int) _tile.getContentLength());
		OutputStream ost = _response.getOutputStream();	
		try
		{
			// A Tile is itself the input stream being copied, which is why it is passed both as
			// the source and as the tile.
			writeToStreamAndSetContentType(_tile, ost, _response, _tile);
			// The output stream is closed before the tile is released, and the tile is released
			// even when writing fails. The shared stream closer is used when one is registered.
			ost.close();
		}
		finally
		{
			if(ContextListener.streamCloser != null)
				ContextListener.streamCloser.close(_tile);
			else
				_tile.close();
		}
	}
	
	public static void writeToStreamAndSetContentType(InputStream in, OutputStream out, HttpServletResponse _response, Tile _tile) throws Exception
	{
		// Copies the stream in chunks of 8192 bytes.
		byte[] b = new byte[8192];
		int len = 0;
		boolean firstRequest = true;
		while ((len = in.read(b)) != -1)
		{
			// The content type is fixed once, from the first chunk, before that chunk is written
			// to the body; an empty stream writes nothing and sets no type.
			if (firstRequest == true)
			{
				String _contentType = _tile.getContentType();
				// The "uninitialized" marker means the tile has no stored type, so the type is
				// sniffed from the buffer's first bytes.
				if(_contentType.equalsIgnoreCase("uninitialized"))
					_contentType = getImageType(b);
				_response.setContentType(_contentType);
				firstRequest = false;
			}
			out.write(b, 0, len);
		}
		out.flush();
	}
	
	private static void writeTile(byte[] _tile, String _clientCachingHeader, HttpServletResponse _response) 
	throws Exception
	{
		_response.setCharacterEncoding("UTF-8");
		_response.setHeader("Cache-Control", _clientCachingHeader);
		// Unlike the Tile overload, this one sets no ETag and no content type; the caller sets the
		// type first.
		_response.setContentLength(_tile.length);
		StreamUtil.writeBytesToStream(_tile, _response.getOutputStream());
	}
	
	private static TileReader getGlobeTileReader(WSRequest _wsRequest, Service _service) 
	throws Exception
	{
		TileReader tr = null;
		String fqsn = _wsRequest.getFqsn();
		// With a folder "A" and service "B" this gives separator + "A" + separator + "B"; without
		// a folder just separator + "B".
		String serviceFolder = _wsRequest.getFolderName() != null && _wsRequest.getFolderName().length() > 0 ?
			File.separator + _wsRequest.getFolderName() + File.separator + _service.getName() : 
				File.separator + _service.getName();
		
		String cacheDir = _service.getServiceProperty(CACHE_DIR);
        if (cacheDir == null)
        	throw new Exception(WshLogCode.ERROR_CACHE_DIR_NOT_CONFIGURED.params(new Object[]{fqsn}).message());
        
        cacheDir = cacheDir + serviceFolder;
       	// Globe caches are always read as exploded folders.
       	tr = new ExplodedTileReader(cacheDir);
       	tr.setStreamCloser(ContextListener.streamCloser);
       	// Storing the reader lets getTileReader skip this setup for later requests to the same
       	// fqsn.
       	Cache.putTileReader(fqsn, tr);
        return tr;
	}

	
	private static TileReader getMapTileReader(WSRequest _wsRequest, Service _service) 
	throws Exception
	{
		TileReader tr = null;
		
		String mapName = _wsRequest.getMapName();
		String fqsn = _wsRequest.getFqsn();
		// "true" in any case gives a client lifetime of 86400 seconds, one day; anything else
		// makes clients revalidate every time.
		String isClientCachingAllowed = _service.getServiceProperty(CLIENT_CACHING_ALLOWED);
		String cacheHeader = Boolean.valueOf(isClientCachingAllowed) ? "max-age=86400" : "max-age=0,must-revalidate";
		String serviceFolder = null;
		
		// ImageServer output folders come from Service.makeOutputDirName with "/" turned into the
		// platform separator; other types use folder + "_" + name, such as "A_B".
		if (_wsRequest.getServiceType().equalsIgnoreCase("ImageServer") == true)
			serviceFolder = Service.makeOutputDirName(_wsRequest.getFolderName(), _wsRequest.getServiceName(), _wsRequest.getServiceType()).replace('/', File.separatorChar);
		else
			serviceFolder = _wsRequest.getFolderName() != null && _wsRequest.getFolderName().length() > 0 ?
		                File.separator + _wsRequest.getFolderName() + "_" + _service.getName() : 
			                File.separator + _service.getName();
		String cacheDir = null;
		
		cacheDir = _service.getServiceProperty(CACHE_DIR);
		if (cacheDir == null)        	
			throw new Exception(WshLogCode.ERROR_CACHE_DIR_NOT_CONFIGURED.params(new Object[]{fqsn}).message());
		
		// Local folders use the "File" store type and no credentials; a cloud store replaces both
		// below.
		String cacheStoreType = "File";
		AccessCredentials accessCredentials = null;
		
		// A cache root under CLOUD_STORES is looked up in the dataspace; its objectStore, provider
		// and connectionString must all be present, or an error naming the missing one is thrown.
		if (cacheDir.startsWith(CLOUD_STORES)) 
		{
			String cloudstorePath = cacheDir;
			DataItem _dataItem = SiteManager.getInstance().getDataspaceManager().findItemByPath(cloudstorePath);
			if (_dataItem == null) {
				throw new Exception(WshLogCode.ERROR_CLOUD_STORE_NOT_FOUND.params(new Object[]{cloudstorePath}).message());
			}

			if (!_dataItem.getInfo().has(OBJECT_STORE)) {
				throw new Exception(WshLogCode.ERROR_CLOUD_STORE_PROPERTY_NOT_FOUND.params(new Object[]{OBJECT_STORE}).message());
			}

			if (_dataItem.getProvider().isEmpty()) {
				throw new Exception(WshLogCode.ERROR_CLOUD_STORE_PROPERTY_NOT_FOUND.params(new Object[]{PROVIDER}).message());
			}

			if (_dataItem.getInfo().optString(CONNECTION_STRING).isEmpty()) {
				throw new Exception(WshLogCode.ERROR_CLOUD_STORE_PROPERTY_NOT_FOUND.params(new Object[]{CONNECTION_STRING}).message());
			}
			
			// The cache location becomes objectStore, then "arcgiscache", then the service folder.
			String cacheURL = _dataItem.getInfo().optString(OBJECT_STORE) + File.separator + "arcgiscache"
					+ File.separatorChar + serviceFolder;
			
			String connectionString = _dataItem.getInfo().getString(CONNECTION_STRING);

			cacheDir = cacheURL;
			cacheStoreType = _dataItem.getProvider();
			// Credentials are built from the item's connection string and provider, and later
			// reach the random access file factory.
			accessCredentials = new AccessCredentials(connectionString, cacheStoreType, PathFinder.getEtcDir(false));
		}
		else
		{
			// A plain directory root gets the service folder appended to it.
			cacheDir = cacheDir + File.separatorChar + serviceFolder; 
		}

		String lookupName = ServiceNameBuilder.getServiceLookupName(_wsRequest.getFolderName(), _wsRequest.getServiceName(), _wsRequest.getServiceType());
        GISService gisService = null;
        ServicesDirectory dir = Cache.getServicesDirectory();
        try
        {
           	gisService = (GISService) dir.lookup(lookupName, false);
        }
        catch (Exception _e)
        {
        	if (_e instanceof RemoteException)
    			try
        		{
        			gisService = (GISService) dir.lookup(lookupName, true);
 				} 
        		catch (Exception e2)
         		{
        			throw new Exception(WshLogCode.ERROR_TILE_INFO_REQUEST.message(), e2);
 				}
        	else
    			throw new Exception(WshLogCode.ERROR_TILE_INFO_REQUEST.message(), _e);
        }
        
        // An empty "{}" request to the service root returns its description as UTF-8 JSON, from
        // which the storage format, map name and tile format are read.
        RestRequest rr = new RestRequest(RequestTarget.SERVER_OBJECT);
        rr.setRestRequest("", "", "", "{}", "", "");
        RestResponse resp = (RestResponse) gisService.handleRequest(rr);
        JSONObject jsonObject = new JSONObject(new String((byte[])resp.getResponse(), "utf-8"));
        
        JSONObject resourceInfo = jsonObject.optJSONObject("resourceInfo");
        String storageFormat = null;
        String tileImageExtension = null;
        
        // Without resourceInfo the format is unknown, and the else branch throws an
        // unsupported-format error naming null.
        if (resourceInfo != null) 
        {
           JSONObject  cacheInfo = resourceInfo.optJSONObject("cacheInfo");
           if (cacheInfo != null) 
           {
              JSONObject  storageInfo = cacheInfo.optJSONObject("storageInfo");
              if (storageInfo != null) 
              {
                 storageFormat = storageInfo.optString("storageFormat");
              }
           }

           JSONObject  serviceResource = jsonObject.optJSONObject("contents");
           if (serviceResource != null) 
           {
              String  serviceResourceMapName = serviceResource.optString("mapName");
              // A map name in the request must match the service's map name, ignoring case, when
              // the service reports one; with no name in the request, the service's name is used.
              if (mapName != null && !mapName.equalsIgnoreCase("")) 
              {
                 if (serviceResourceMapName != null && !serviceResourceMapName.equals("") && !serviceResourceMapName.equalsIgnoreCase(mapName)) 
                 {
                    throw new Exception(WshLogCode.INVALID_REQUEST.message());
                 }
              } else 
              {
                 mapName = serviceResourceMapName;
              }

              JSONObject  tileInfo = serviceResource.optJSONObject("tileInfo");
              if (tileInfo != null) 
              {
                 tileImageExtension = tileInfo.optString("format");
                 if (tileImageExtension != null) {
                	 // Formats map case-insensitively: "jpeg" to "jpg", "mixed" and "lerc" to
                	 // themselves, and any other value to "png".
                	 tileImageExtension = tileImageExtension.matches("(?i)jpeg") ? "jpg" : (tileImageExtension.matches("(?i)mixed") ? "mixed" : (tileImageExtension.matches("(?i)lerc") ? "lerc" : "png"));
                 }

                 // The derived extension is written back into cacheInfo.
                 cacheInfo.put("tileImageExtension", tileImageExtension);
              }
           }
        	
           // A storage format is required; without one no reader type can be chosen.
           if (storageFormat == null) {
				throw new Exception(WshLogCode.UNSUPPORTED_CACHE_FORMAT.params(new Object[]{storageFormat}).message());
			}

			// The compact reader gets no random access file factory; the V2 compact and exploded
			// readers get one built from the store type and credentials, so only those two read
			// through that factory.
			if (StorageMode.fromString(storageFormat) == StorageMode.COMPACT) {
				tr = new CompactTileReaderFileBased(cacheDir, mapName, tileImageExtension, cacheHeader);
			} else if (StorageMode.fromString(storageFormat) == StorageMode.COMPACT_V2) {
				tr = new CompactV2TileReader(cacheDir, mapName, tileImageExtension, cacheHeader);
				tr.setCacheRandomAccessFileFactory(new CacheRandomAccessFileFactory(CacheRandomAccessFile.CacheRandomAccessFileType.fromString(cacheStoreType), accessCredentials));
			} else if (StorageMode.fromString(storageFormat) == StorageMode.EXPLODED) {
				tr = new ExplodedTileReader(cacheDir, mapName, tileImageExtension, cacheHeader);
				tr.setCacheRandomAccessFileFactory(new CacheRandomAccessFileFactory(CacheRandomAccessFile.CacheRandomAccessFileType.fromString(cacheStoreType), accessCredentials));
			} else {
				throw new Exception(WshLogCode.UNSUPPORTED_CACHE_FORMAT.params(new Object[]{storageFormat}).message());
			}
			
			// Rows and columns both come from "packetSize", defaulting to 128, so a packet is
			// always square.
			int tileRows = cacheInfo.optInt("packetSize", 128);
			int tileCols = cacheInfo.optInt("packetSize", 128);
			tr.setTileCols(tileCols);
			tr.setTileRows(tileRows);
	       	tr.setStreamCloser(ContextListener.streamCloser);
	       	Cache.putTileReader(fqsn, tr);
	        return tr;
        }
        else
        	throw new Exception(WshLogCode.UNSUPPORTED_CACHE_FORMAT.params(new Object[]{storageFormat}).message());
	}

	
	private static TileReader getTileReader(WSRequest _wsRequest, Service _service) throws Exception
	{
		TileReader tr = null;
		String fqsn = _wsRequest.getFqsn();
		// A reader already cached for this fqsn is returned as is, without checking the service's
		// current settings.
		tr = Cache.getTileReader(fqsn);
		if (tr != null)
			return tr;
		// The builders store their reader in Cache before returning it.
		if (_wsRequest.getServiceType().equals("GlobeServer") == true)
			return getGlobeTileReader(_wsRequest, _service);
		else
			return getMapTileReader(_wsRequest, _service);
	}	
	
	// Returns the local directory configured for the given server cache directory, or null if none is used.
	public static String getLocalCachePath(String _cacheDir)
	{
		if (_cacheDir == null)
			return null;
		
	 try 
	 {
		// Only server directories of type CACHE are searched, and the first whose path equals the
		// argument exactly decides the result.
		ServerDirectory[] sds = SiteManager.getInstance().getConfigStore().getAllServerDirs(ServerDirectoryType.CACHE);
		for (int i=0; i<sds.length; i++)
		{
			ServerDirectory sd = sds[i];
			if (sd.getDirectoryPath().equals(_cacheDir))
			{
				if (sd.isUseLocalDir())
				{
					// The configured local path is returned even when it does not exist on disk;
					// that case is only logged as severe.
					if(new File(sd.getLocalDirPath()).exists())
						return sd.getLocalDirPath();
					else
					{
						logger.log(Level.SEVERE, WshLogCode.MISSING_LOCAL_CACHE_DIR.params(new Object[]{sd.getLocalDirPath()}));
						return sd.getLocalDirPath();
					}
				}
				else
					return null;				
			}
		}
	} 
	catch (AdminException e) 
	{
		// An admin failure prints the stack trace and falls through to return null, as if no local
		// directory were configured.
		e.printStackTrace();
	}
	return null;
	}

}
