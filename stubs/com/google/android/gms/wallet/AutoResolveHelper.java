// Stand-in for Google Pay's result helper (a billing service): the pay sheet is an activity started
// for result with the payment request; its result comes back to the caller's onActivityResult.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.Status;

import d.b.a.c.g.k;

public class AutoResolveHelper {
  public static final int RESULT_ERROR = 1;
  public static final String ACTION_PAY_SHEET = "com.google.android.gms.wallet.PAY_SHEET";
  public static final String EXTRA_PAYMENT_DATA_REQUEST = "com.google.android.gms.wallet.PaymentDataRequest";
  public static final String EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status";

  static class PaySheet extends k<PaymentData> {
    final String request;

    PaySheet(String request) {
      this.request = request;
    }
  }

  public static void resolveTask(k<PaymentData> task, Activity activity, int requestCode) {
    Intent paySheet = new Intent(ACTION_PAY_SHEET).putExtra(EXTRA_PAYMENT_DATA_REQUEST, ((PaySheet) task).request);
    activity.startActivityForResult(paySheet, requestCode);
  }

  public static Status getStatusFromIntent(Intent data) {
    return (Status) data.getSerializableExtra(EXTRA_STATUS);
  }
}
