package com.esri.arcgis.discovery.admin.services;

/**
 * Indicates an exception that occurred while trying to configure a service.
 */

public class ServiceConfigException extends Exception
{

	private static final long serialVersionUID = 1L;

	/**
 * Constructor.
 * @param message Message that caused
 * the exception.
 */

public ServiceConfigException(String message)
{
	super(message);
}

/**
 * Constructor.
 * @param cause Exception that happened internally.
 */

public ServiceConfigException(Throwable cause)
{
	super(cause);
}

/**
 * Constructor.
 * @param message Message that caused the exception.
 * @param cause Exception that occurred internally.
 */

public ServiceConfigException(String message, Throwable cause)
{
	super(message, cause);
}

}
