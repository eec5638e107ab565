/*
 * Relays an SMS verification message to the page by answering an ask through the activity's
 * jsBridge. startSmsRetriever stores the ask id and starts the Play services SMS Retriever; a
 * start failure, or missing Play services, answers the ask with an error right away. On a
 * successful start nothing is sent yet; the answer comes when onReceive gets the SMS_RETRIEVED
 * broadcast, which carries the message, a timeout or another status code.
 */
package sk.velsadex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsRetrieverReceiver extends BroadcastReceiver {
  private MainActivity activity;

  /**
   * Ask id used by onReceive; it is set on each start, so a later start redirects the broadcast's
   * answer to the newer ask.
   */
  private int requestCode;

  public SmsRetrieverReceiver(MainActivity activity) {
    this.activity = activity;

    // Unregisters the receiver the activity currently holds, if any, so that earlier instance
    // stops receiving broadcasts.
    if (this.activity.smsReceiver != null) {
      this.activity.unregisterReceiver(this.activity.smsReceiver);
    }
  }

  /**
   * Only logs: a successful start means the retriever is listening, not that a message has
   * arrived.
   */
  private void onSmsRetrieverSuccess(Void result) {
    this.activity.logMessage("SmsRetriever: success");
  }

  private void onSmsRetrieverFailure(int requestCode, Exception error) {
    this.activity.logMessage("SmsRetriever: error: " + error.getMessage());

    JSONObject smsRetrieverStartParams = new JSONObject();
    try {
      smsRetrieverStartParams.put("type", "sms-retriever-failed");
      smsRetrieverStartParams.put("message", error.getMessage());
    } catch (JSONException e) {
    }

    this.activity.jsBridge.sendAnswer(requestCode, smsRetrieverStartParams, null);
  }

  public void startSmsRetriever(int requestCode) {
    this.requestCode = requestCode;

    if (!this.activity.isGooglePlayServicesAvailable()) {
      JSONObject smsRetrieverStartParams = new JSONObject();
      try {
        smsRetrieverStartParams.put("type", "no-google-play-services");
        smsRetrieverStartParams.put("message", "Device does not have Google Play Services");
      } catch (JSONException e) {
      }

      this.activity.jsBridge.sendAnswer(requestCode, smsRetrieverStartParams, null);
      return;
    }

    Task<Void> task = SmsRetriever.getClient(this.activity).startSmsRetriever();

    task.addOnSuccessListener(result -> onSmsRetrieverSuccess(result));

    task.addOnFailureListener(error -> onSmsRetrieverFailure(requestCode, error));
  }

  @Override
  public void onReceive(Context context, Intent intent) {
      if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
          Bundle extras = intent.getExtras();
          // The status decides which extras matter: the message extra is read only for SUCCESS.
          Status status = (Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");
          int statusCode = status.getStatusCode();

          switch (statusCode) {
              case CommonStatusCodes.SUCCESS:
                  String smsMessage = (String) extras.get("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");

                  JSONObject dataJson = new JSONObject();
                  try {
                    // The full SMS text is sent unparsed under the key verification-sms.
                    dataJson.put("verification-sms", smsMessage);
                  } catch (JSONException e) {
                  }

                  this.activity.jsBridge.sendAnswer(this.requestCode, null, dataJson);
                  break;
              case CommonStatusCodes.TIMEOUT:
                  JSONObject errorTimeoutJson = new JSONObject();
                  try {
                    errorTimeoutJson.put("type", "sms-retriever-timeout");
                    errorTimeoutJson.put("message", "SmsRetriever timeout reached");
                  } catch (JSONException e) {
                  }

                  this.activity.jsBridge.sendAnswer(this.requestCode, errorTimeoutJson, null);
                  break;
              default:
                  JSONObject errorDefaultJson = new JSONObject();
                  try {
                    errorDefaultJson.put("type", "sms-retriever-unknown");
                    // Any other status is reported with its numeric code in the message, so status
                    // 13 gives Unknown SmsRetriever status code: 13.
                    errorDefaultJson.put("message", "Unknown SmsRetriever status code: " + statusCode);
                  } catch (JSONException e) {
                  }

                  this.activity.jsBridge.sendAnswer(this.requestCode, errorDefaultJson, null);
            break;
          }
      }
  }
}
