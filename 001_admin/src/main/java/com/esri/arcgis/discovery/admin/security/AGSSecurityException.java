/*
 * Checked exception for security failures, built from a message, a cause, or both.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.logging.LogCode;

public class AGSSecurityException extends Exception {
  private static final long serialVersionUID = 1;

  public AGSSecurityException(String msg) {
    super(msg);
  }

  public AGSSecurityException(Throwable e) {
    // Reuses the cause's localized message as this exception's own message.
    super(e.getLocalizedMessage(), e);
  }

  public AGSSecurityException(String msg, Throwable e) {
    super(msg, e);
  }
  
  public AGSSecurityException(LogCode logCode, Throwable e) {
    // Appends the cause's localized message directly to the log code's message, with no separator
    // between them.
    super(logCode.message() + e.getLocalizedMessage(), e);
  }
}
