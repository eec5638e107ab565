// Stand-in for the SMS retriever client, a Play services service: starting it succeeds, and the SMS
// comes as the com.google.android.gms.auth.api.phone.SMS_RETRIEVED broadcast.
package com.google.android.gms.auth.api.phone;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetriever {
  public static SmsRetriever getClient(Context context) {
    return new SmsRetriever();
  }

  /**
   * Always succeeds here, unlike Play services.
   */
  public Task<Void> startSmsRetriever() {
    return Tasks.forResult(null);
  }
}
