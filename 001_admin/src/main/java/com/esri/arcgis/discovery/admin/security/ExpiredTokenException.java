/*
 * Subtype of InvalidTokenException, so handlers catching invalid tokens also catch expired ones;
 * the constructors only pass their arguments through.
 */
package com.esri.arcgis.discovery.admin.security;

public class ExpiredTokenException extends InvalidTokenException {

  public ExpiredTokenException(String msg) {
    super(msg);
  }

  public ExpiredTokenException(Throwable e) {
    super(e);
  }

  public ExpiredTokenException(String msg, Throwable e) {
    super(msg, e);
  }
}
