/*
 * Hands out the service management provider that matches a service's type or provider name. The
 * factory is a lazily created singleton, and initialize must be called first. Every provider it
 * creates is initialized with the stored config store and the site manager's dataspace manager.
 * Workspace, SDS and ADS providers are cached in static fields inside synchronized methods. Any
 * other provider name gets a new StoreService on each call, and reset clears only the SDS cache.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.ads.ServiceProviderImpl;
import com.esri.arcgis.discovery.admin.services.sds.SDSServiceProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.insights.WorkspaceServiceProvider;

public class ServiceManagementProviderFactory
{

/**
 * The holder class is first loaded by getInstance, and class initialization runs once, so
 * concurrent first callers receive the same instance.
 */
private static class InstanceHolder
{
	private static final ServiceManagementProviderFactory instance = 
					new ServiceManagementProviderFactory();
}

public static ServiceManagementProviderFactory getInstance()
{
	return InstanceHolder.instance;
}

/**
 * Must stay declared above the static block, because static initializers run in source order and
 * decode reads this array.
 */
private static final int[] XOR_KEY = new int[] { 4, 123, 43, 5, 65 };

private static final String[] providerNames;

// The provider names are stored XOR-encoded and decoded once at class load.
static
{
	String[] encoded = new String[] { "", "", "", "" };
	providerNames = new String[encoded.length];
	for (int i = 0; i < encoded.length; i++)
		providerNames[i] = decode(encoded[i]);
}

private static String decode(String encoded)
{
	char[] chars = encoded.toCharArray();
	for (int i = 0; i < chars.length; i++)
		chars[i] = (char) (chars[i] ^ XOR_KEY[i % 5]);
	return new String(chars).intern();
}

private ConfigStore configStore;
private SiteManager siteManager;

private static ServiceManagementProvider sdsProvider = null, workspaceProvider = null;
private static ServiceManagementProvider adsProvider = null;
	

private ServiceManagementProviderFactory()
{}

/**
 * Providers created before a later call keep the config store and dataspace manager they were
 * first given.
 */
public void initialize(ConfigStore configStore, SiteManager siteManager)
{
	this.configStore = configStore;
	this.siteManager = siteManager;
}

public synchronized ServiceManagementProvider getServiceManagementProviderOpt(Service service) 
		throws AdminException
{
	// The service type is checked before the provider name, so a matching type returns the
	// workspace provider whatever provider the service names.
	if (service.getType().equals(providerNames[1]))
	{
		if (ServiceManagementProviderFactory.workspaceProvider == null)
		{	
			workspaceProvider = new WorkspaceServiceProvider();
			workspaceProvider.initialize(configStore, siteManager.getDataspaceManager());
		}
		return ServiceManagementProviderFactory.workspaceProvider;
	}
		
	String provider = service.getProvider();
	// Returns null for a null or empty provider and for a case-insensitive match with entry 0, so
	// callers must handle a null result.
	if (provider == null || provider.isEmpty())
		return null;
	else if (provider.equalsIgnoreCase(providerNames[0]))
				return null;
	else
		 return getServiceManagementProvider(
						provider);
	}


public synchronized ServiceManagementProvider getServiceManagementProvider(String providerName) throws AdminException 
{
	// These comparisons are case-sensitive, unlike the case-insensitive check in
	// getServiceManagementProviderOpt, and a null providerName throws from equals.
	if (providerName.equals(providerNames[3])) 
	{
		if (ServiceManagementProviderFactory.sdsProvider == null)
		{	
			sdsProvider = SDSServiceProvider.getInstance();
			sdsProvider.initialize(configStore, siteManager.getDataspaceManager());
		}
		return ServiceManagementProviderFactory.sdsProvider;

	} 
	else if (providerName.equals(providerNames[2])) 
	{
		if (ServiceManagementProviderFactory.adsProvider == null) {
			adsProvider = new ServiceProviderImpl();
			adsProvider.initialize(configStore, siteManager.getDataspaceManager());
		}
		return adsProvider;
	} 
	else 
	{
		// Nothing is cached here: each call builds and initializes a fresh StoreService.
		ServiceManagementProvider smProvider = new StoreService();
		smProvider.initialize(configStore, siteManager.getDataspaceManager());
		return smProvider;
	}
}
/**
 * Only the SDS cache is cleared, so the next request fetches SDSServiceProvider.getInstance()
 * again and reinitializes it. The ADS and workspace providers stay cached.
 */
public void reset()
{
	sdsProvider = null;
}

}
