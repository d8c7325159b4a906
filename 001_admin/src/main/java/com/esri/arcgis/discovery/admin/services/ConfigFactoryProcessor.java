/*
 * Keeps a single lazily created processor that hands service lifecycle events (add, start, rename,
 * remove, before start, before stop, stop) to one of two ConfigFactoryProcessorImpl instances.
 * Each event picks its instance by asking Service.isRuntime11 about the service's provider, while
 * datasource validation always goes to the runtime11 instance and test() to the default one. The
 * private constructor builds both instances, and getInstance rebuilds them if shutdown() has
 * cleared the initialized flag since, so calls made after a shutdown still find working instances.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;

public class ConfigFactoryProcessor {
	private volatile boolean initialized = false;
	private ConfigFactoryProcessorImpl defaultImpl = null;
	private ConfigFactoryProcessorImpl runtime11Impl = null;

	/**
	 * The holder class is loaded on the first call to getInstance, so the JVM creates the
	 * singleton lazily and only once.
	 */
	private static class InstanceHolder
	{
	   private static final ConfigFactoryProcessor instance = new ConfigFactoryProcessor();
	}
	
	public static ConfigFactoryProcessor getInstance() 
	{
		// After shutdown() the flag is false, so this step builds fresh instances instead of
		// returning ones that were already shut down.
		if(!InstanceHolder.instance.isInitialized())
		{
            try
            {
                InstanceHolder.instance.initialize();
            }
            catch(Exception e)
            {
                throw new RuntimeException(e);
            }		
		}
		return InstanceHolder.instance;
	}
			 
	private ConfigFactoryProcessor() 
	{
    	try
    	{
    		initialize();
    	}
    	catch(Exception e)
    	{
    		throw new RuntimeException(e);
    	}
    }
	
	public void shutdown()
	{
		// The flag is cleared before the instances are shut down, so the next getInstance call
		// re-initializes even if one of these shutdown calls throws.
		initialized = false;
		defaultImpl.shutdown();
		runtime11Impl.shutdown();
	}
	
	/**
	 * Synchronized with isInitialized, so the flag written here is seen by a later check in
	 * another thread.
	 */
	private synchronized void initialize() throws Exception
	{
		defaultImpl = new ConfigFactoryProcessorImpl();
		runtime11Impl = new ConfigFactoryProcessorImpl();
		initialized = true;
	}
	
	private synchronized boolean isInitialized()
	{
		return initialized;
	}
	
	public void validateDatasource(String folderName, String ds, DataItemValidationResult result) throws Exception
	{
		// Validation does not depend on a service, so it always uses the runtime11 instance.
		runtime11Impl.validateDatasource(folderName, ds, result);
	}
	
	private ConfigFactoryProcessorImpl selectImpl(Service svc) throws Exception
	{
		// Services whose provider Service.isRuntime11 accepts go to the runtime11 instance, and
		// all others go to the default one.
		if (Service.isRuntime11(svc.getProvider()))
		{
  			return runtime11Impl;
		}
		
		return defaultImpl;
	}
	
	public Service onAdd(String folderName, Service svc) throws Exception
	{
		return selectImpl(svc).onAdd(folderName, svc);
	}
	
	public void onStart(String folderName, Service svc) throws Exception
	{
		selectImpl(svc).onStart(folderName, svc);
	}
	
	public Service onRename(String folderName, Service svc) throws Exception
	{
		return selectImpl(svc).onRename(folderName, svc);
	}
	
	public void onRemove(String folderName, Service svc) throws Exception
	{
		selectImpl(svc).onRemove(folderName, svc);
	}
	
	public void beforeStart(String folderName, Service svc) throws Exception
	{
		selectImpl(svc).beforeStart(folderName, svc);
	}
	
	public void beforeStop(String folderName, Service svc) throws Exception
	{
		selectImpl(svc).beforeStop(folderName, svc);
	}
	
	public void onStop(String folderName, Service svc) throws Exception
	{
		selectImpl(svc).onStop(folderName, svc);
	}
	
	public void test() throws Exception
	{
	    defaultImpl.test();
	}
	
	private final static String message = "";	
	
	public static void main(String[] args) throws Exception
	{
		ConfigFactoryProcessor.getInstance().test();
        System.out.println(message);
	}
}
