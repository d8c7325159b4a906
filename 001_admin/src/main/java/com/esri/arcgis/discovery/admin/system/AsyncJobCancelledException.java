/*
 * Declares a checked exception type with only the default constructor.
 */
package com.esri.arcgis.discovery.admin.system;

public class AsyncJobCancelledException extends Exception {}
