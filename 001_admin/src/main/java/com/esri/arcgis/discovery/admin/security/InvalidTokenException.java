/*
 * Checked exception for a rejected token; ExpiredTokenException extends it for the expired case.
 */
package com.esri.arcgis.discovery.admin.security;

public class InvalidTokenException extends Exception {
  private static final long serialVersionUID = 1;

  public InvalidTokenException(String msg) {
    super(msg);
  }
  
  public InvalidTokenException(Throwable e) {
    // Exception(Throwable) takes cause.toString() as the message when the cause is non-null.
    super(e);
  }
  
  public InvalidTokenException(String msg, Throwable e) {
    super(msg, e);
  }
}
