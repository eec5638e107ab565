// Stand-in for an outside library's API error, carrying a status.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
  private final Status status;

  public ApiException(Status status) {
    super(status.m() + ": " + status.n());
    this.status = status;
  }

  public int b() {
    return status.m();
  }
}
