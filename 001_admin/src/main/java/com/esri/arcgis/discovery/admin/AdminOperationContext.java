package com.esri.arcgis.discovery.admin;

/**
 * The context of an administrative operation, which the threads that work for the operation share.
 */
public class AdminOperationContext {
}
