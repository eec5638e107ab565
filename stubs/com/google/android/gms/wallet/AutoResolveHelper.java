// Stand-in for Google Pay's result helper (a billing service): a task that needs the pay sheet is
// resolved by starting it, an activity, for result with the payment request; its result comes back to
// the caller's onActivityResult.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public class AutoResolveHelper {
  public static final int RESULT_ERROR = 1;
  public static final String ACTION_PAY_SHEET = "com.google.android.gms.wallet.PAY_SHEET";
  public static final String EXTRA_PAYMENT_DATA_REQUEST = "com.google.android.gms.wallet.PaymentDataRequest";
  public static final String EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status";

  // The error of a payment that needs the pay sheet.
  static class PaySheet extends Exception {
    final String request;

    PaySheet(String request) {
      this.request = request;
    }
  }

  public static void resolveTask(Task<PaymentData> task, Activity activity, int requestCode) {
    // Unlike Google Pay, any task but a PaySheet failure throws here.
    Intent paySheet = new Intent(ACTION_PAY_SHEET).putExtra(EXTRA_PAYMENT_DATA_REQUEST, ((PaySheet) task.getException()).request);
    activity.startActivityForResult(paySheet, requestCode);
  }

  public static Status getStatusFromIntent(Intent data) {
    return data.getParcelableExtra(EXTRA_STATUS);
  }
}
