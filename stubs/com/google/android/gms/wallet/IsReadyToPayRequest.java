// Stand-in for Google Pay's readiness request (a billing service): its JSON.
package com.google.android.gms.wallet;

public class IsReadyToPayRequest {
  final String json;

  IsReadyToPayRequest(String json) {
    this.json = json;
  }

  public static IsReadyToPayRequest fromJson(String json) {
    return new IsReadyToPayRequest(json);
  }
}
