// Stand-in for Google Pay's readiness request (a billing service).
package com.google.android.gms.wallet;

public class IsReadyToPayRequest {
  /**
   * The JSON is ignored here, unlike Google Pay.
   */
  public static IsReadyToPayRequest fromJson(String json) {
    return new IsReadyToPayRequest();
  }
}
