// Stand-in for Google Pay (a billing service): not ready to pay unless a test's own call sets it;
// loading payment data needs the pay sheet, which AutoResolveHelper opens.
package com.google.android.gms.wallet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
  private static boolean readyToPay;

  public static void setReadyToPay(boolean ready) {
    readyToPay = ready;
  }

  /**
   * The request is ignored, unlike Google Pay.
   */
  public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
    return Tasks.forResult(readyToPay);
  }

  public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
    return Tasks.forException(new AutoResolveHelper.PaySheet(request.json));
  }
}
