package com.esri.arcgis.discovery.ejb;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote interface of a service's bean in the application server: it handles the requests to the service.
 */
public interface GISService extends Remote {

    Response handleRequest(Request request) throws RemoteException;
}
