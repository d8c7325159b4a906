package com.esri.insights;

import com.esri.arcgis.discovery.admin.services.StoreService;

/**
 * STAND-IN for the provider of the analysis workspace services of another product, which is not here. It
 * keeps its services in the configuration store like the site's own provider, and does nothing of its own.
 */
public class WorkspaceServiceProvider extends StoreService {
}
