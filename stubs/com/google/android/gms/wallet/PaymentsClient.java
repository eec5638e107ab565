// Stand-in for Google Pay (a billing service): not ready to pay unless a test's own call sets it;
// loading payment data opens the pay sheet through AutoResolveHelper.
package com.google.android.gms.wallet;

import d.b.a.c.g.k;

public class PaymentsClient {
  private static boolean readyToPay;

  public static void setReadyToPay(boolean ready) {
    readyToPay = ready;
  }

  public k<Boolean> isReadyToPay(IsReadyToPayRequest request) {
    k<Boolean> task = new k<>();
    task.complete(readyToPay, null, false);
    return task;
  }

  public k<PaymentData> loadPaymentData(PaymentDataRequest request) {
    return new AutoResolveHelper.PaySheet(request.json);
  }
}
