/*
 * Read-only view of an optional HttpError for templates. Every getter returns null when no error
 * was given, the status code is boxed, and the stack trace is returned as text only when a
 * throwable is attached.
 */
package com.belbelio.pm.doc;

import com.belbelio.libs.pm.HttpError;
import com.belbelio.libs.util.Util;

public class ErrorTool {

  public static final String VELOCITY_KEY = "error";

  private HttpError _error;

  public ErrorTool(HttpError error) {
    _error = error;
  }

  public String getRequestUri() {
    return (_error == null) ? null : _error.getRequestUri();
  }

  public Integer getStatusCode() {
    return (_error == null) ? null : new Integer(_error.getStatusCode());
  }

  public String getErrorMessage() {
    return (_error == null) ? null : _error.getErrorMessage();
  }

  public String getStackTrace() {
    if (_error == null) {
      return null;
    }
    Throwable t = _error.getThrowable();
    return (t == null) ? null : Util.getStackTrace(t);
  }

}
