package com.esri.sds.core.util;

/**
 * STAND-IN for a licensed server of the services data store (another product). It stands for a licence and
 * grants nothing: it has no edition.
 */
public class LicensedServer {

    /** The editions a licence can grant; the stand-in knows none. */
    public enum EsriServerLicenseEdition {
    }
}
