// Stand-in for Google Pay's payment request (a billing service): its JSON.
package com.google.android.gms.wallet;

public class PaymentDataRequest {
  final String json;

  PaymentDataRequest(String json) {
    this.json = json;
  }

  public static PaymentDataRequest fromJson(String json) {
    return new PaymentDataRequest(json);
  }
}
