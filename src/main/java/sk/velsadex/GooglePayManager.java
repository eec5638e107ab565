/*
 * Runs the credit purchase payment flow for the page through the activity's jsBridge. Once
 * registerListeners has run, a cpc-on-credit-buy-init event with link and paymentMethod either
 * opens the link in a Custom Tab or, for tp-googlepay, checks Google Pay readiness with a
 * card-only request. When Google Pay is ready the page is asked for a payment intent, that intent
 * goes to PaymentsClient.loadPaymentData, and the sheet's outcome returns through
 * onActivityResult, which the activity must forward, as a cpc-on-google-pay-payment-data-result
 * event. If readiness fails or is false, the flow falls back to the browser tab with the same
 * link.
 */
package sk.velsadex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.nolimit.sk.mhdpresov.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GooglePayManager {
  private MainActivity activity;
  /**
   * Created once in the constructor and reused for both the readiness check and the payment sheet.
   */
  private PaymentsClient paymentsClient;

  public GooglePayManager(MainActivity activity) {
    this.activity = activity;
    this.paymentsClient = createPaymentsClient(activity);
  }

  private static PaymentsClient createPaymentsClient(Context context) {
    Wallet.WalletOptions walletOptions = new Wallet.WalletOptions.Builder().setEnvironment(1).build();
    return Wallet.getPaymentsClient(context, walletOptions);
  }

  private static JSONArray getAllowedAuthMethods() {
    return new JSONArray()
      .put("PAN_ONLY")
      .put("CRYPTOGRAM_3DS");
  }

  private static JSONArray getAllowedCardNetworks() {
    return new JSONArray()
      .put("MASTERCARD")
      .put("VISA");
  }

  /**
   * Builds the single allowed payment method: {type: CARD, parameters: {allowedAuthMethods:
   * [PAN_ONLY, CRYPTOGRAM_3DS], allowedCardNetworks: [MASTERCARD, VISA]}}.
   */
  private static JSONObject getCardPaymentMethod() throws JSONException {
    JSONObject cardPaymentMethod = new JSONObject();
    cardPaymentMethod.put("type", "CARD");

    JSONObject cardPaymentMethodParameters = new JSONObject();
    cardPaymentMethodParameters.put("allowedAuthMethods", GooglePayManager.getAllowedAuthMethods());
    cardPaymentMethodParameters.put("allowedCardNetworks", GooglePayManager.getAllowedCardNetworks());

    cardPaymentMethod.put("parameters", cardPaymentMethodParameters);

    return cardPaymentMethod;
  }

  /**
   * Each call returns a fresh object, so callers can add fields without affecting other requests;
   * the version fields are 2 and 0.
   */
  private static JSONObject getBaseRequest() throws JSONException {
    return new JSONObject()
      .put("apiVersion", 2)
      .put("apiVersionMinor", 0);
  }

  /**
   * The result serialises to {apiVersion: 2, apiVersionMinor: 0, allowedPaymentMethods: [card
   * method]}, which IsReadyToPayRequest.fromJson parses below.
   */
  private static JSONObject getIsReadyToPayRequest() throws JSONException {
    JSONObject isReadyToPayRequest = GooglePayManager.getBaseRequest();

    JSONArray allowedPaymentMethods = new JSONArray()
      .put(GooglePayManager.getCardPaymentMethod());

    isReadyToPayRequest.put("allowedPaymentMethods", allowedPaymentMethods);

    return isReadyToPayRequest;
  }

  /**
   * Starts the asynchronous readiness query; the link is kept only so each failure branch can fall
   * back to the browser tab. Every branch sends exactly one
   * cpc-on-google-pay-is-ready-to-pay-result event, as error on failure or as data when Google Pay
   * is available.
   */
  private void checkGooglePayReadiness(final String link) {
    JSONObject isReadyToPayMainRequest;
    try {
      isReadyToPayMainRequest = GooglePayManager.getIsReadyToPayRequest();
    } catch (JSONException error) {
      // Show payment through browser.
      openBrowserTab(link);

      JSONObject isReadyToPayParams = new JSONObject();
      try {
        isReadyToPayParams.put("type", "json-exception");
        isReadyToPayParams.put("message", error.getMessage());
      } catch (JSONException e) {
      }
      this.activity.jsBridge.sendEvent("cpc-on-google-pay-is-ready-to-pay-result", isReadyToPayParams, null);

      this.activity.logMessage("GOOGLE PAY PaymentManager.googlePayStep1() failed with JSON exception: " + error.getMessage());
      return;
    }

    IsReadyToPayRequest isReadyToPayRequest = IsReadyToPayRequest.fromJson(isReadyToPayMainRequest.toString());

    Task<Boolean> task = paymentsClient.isReadyToPay(isReadyToPayRequest);
    // Passing the activity scopes the listener to it, so the listener is removed when the activity
    // stops and the callback runs on the main thread.
    task.addOnCompleteListener(this.activity, new OnCompleteListener<Boolean>() {
        @Override
        public void onComplete(Task<Boolean> task) {
            if (task.isSuccessful()) {
                boolean isGooglePayAvailable = task.getResult();
                if (isGooglePayAvailable) {
                  JSONObject isReadyToPayParams = new JSONObject();
                  try {
                    isReadyToPayParams.put("type", "available-true");
                    isReadyToPayParams.put("message", "GOOGLE PAY PaymentsClient.isReadyToPay succeeded with isGooglePayAvailable true");
                  } catch (JSONException e) {
                  }
                  activity.jsBridge.sendEvent("cpc-on-google-pay-is-ready-to-pay-result", null, isReadyToPayParams);

                  // Only the ready path continues into the payment itself, by asking the page for
                  // an intent.
                  requestEpaymentIntent();
                } else {
                  // Show payment through browser.
                  openBrowserTab(link);

                  JSONObject isReadyToPayParams = new JSONObject();
                  try {
                    isReadyToPayParams.put("type", "available-false");
                    isReadyToPayParams.put("message", "GOOGLE PAY isReadyToPay succeeded with isGooglePayAvailable false");
                  } catch (JSONException e) {
                  }
                  activity.jsBridge.sendEvent("cpc-on-google-pay-is-ready-to-pay-result", isReadyToPayParams, null);
                }

                activity.logMessage("GOOGLE PAY PaymentsClient.isReadyToPay succeeded with isGooglePayAvailable " + isGooglePayAvailable);
            } else {
                // Show payment through browser.
                openBrowserTab(link);

                Exception exception = task.getException();
                String errorMessage = exception.getMessage();

                // Stays 0 for exceptions that are not ApiException; a status code of 7, for
                // example, gives the type main-exception-7, and a plain exception gives
                // main-exception-0.
                int errorCode = 0;
                if (exception instanceof ApiException) {
                    errorCode = ((ApiException) exception).getStatusCode();
                }

                JSONObject isReadyToPayParams = new JSONObject();
                try {
                  isReadyToPayParams.put("type", "main-exception-" + errorCode);
                  isReadyToPayParams.put("message", errorMessage);
                } catch (JSONException e) {
                }
                activity.jsBridge.sendEvent("cpc-on-google-pay-is-ready-to-pay-result", isReadyToPayParams, null);

                activity.logMessage("GOOGLE PAY PaymentsClient.isReadyToPay failed with exception: " + errorMessage);
            }
        }
    });
  }

  /**
   * Asks the page for a payment intent for the tp-googlepay method; the answer, or a timeout
   * error, reaches onEpaymentIntentResult.
   */
  private void requestEpaymentIntent() {
    JSONObject getEpaymentIntentParams = new JSONObject();
    try {
      getEpaymentIntentParams.put("paymentMethod", "tp-googlepay");
    } catch (JSONException e) {
    }
    // In seconds: ask schedules its timeout after Math.round(35 * 1000) = 35000 milliseconds.
    double timeout = 35;

    this.activity.jsBridge.ask("cpc-get-epayment-intent", (error, data) -> onEpaymentIntentResult(error, data), getEpaymentIntentParams, timeout);
  }

  /**
   * The intent object from the page must be valid PaymentDataRequest JSON, since it is passed to
   * fromJson unchanged.
   */
  private void launchGooglePay(JSONObject paymentDataRequest) {
    PaymentDataRequest request = PaymentDataRequest.fromJson(paymentDataRequest.toString());

    Task<PaymentData> task = paymentsClient.loadPaymentData(request);

    // resolveTask shows the payment sheet and delivers its outcome to the activity's
    // onActivityResult with request code 707, which onActivityResult here matches.
    AutoResolveHelper.resolveTask(task, this.activity, 707);
  }

  /**
   * Takes either payment data on success or an error name and message on failure; the activity
   * result switch fills one side and passes null for the other.
   */
  private void handlePaymentDataResult(PaymentData paymentData, String errorName, String errorMessage) {
    if (paymentData != null) {
      String paymentDataString = paymentData.toJson();

      JSONObject paymentDataJson;
      try {
        // Re-parses the library's JSON string so it nests as an object in the event rather than as
        // an escaped string.
        paymentDataJson = new JSONObject(paymentDataString);
      } catch (JSONException error) {
        JSONObject paymentDataParams = new JSONObject();
        try {
          paymentDataParams.put("type", "json-exception");
          paymentDataParams.put("message", error.getMessage());
        } catch (JSONException e) {
        }
        this.activity.jsBridge.sendEvent("cpc-on-google-pay-payment-data-result", paymentDataParams, null);

        this.activity.logMessage("GOOGLE PAY PaymentManager.googlePayStep5() failed with JSON exception: " + error.getMessage());
        return;
      }

      JSONObject paymentDataParams = new JSONObject();
      try {
        paymentDataParams.put("type", "successful");
        paymentDataParams.put("paymentData", paymentDataJson);
      } catch (JSONException e) {
      }
      this.activity.jsBridge.sendEvent("cpc-on-google-pay-payment-data-result", null, paymentDataParams);

      this.activity.logMessage("GOOGLE PAY PaymentsClient.loadPaymentData succeeded");
    } else {
      JSONObject paymentDataParams = new JSONObject();
      try {
        paymentDataParams.put("type", errorName);
        paymentDataParams.put("message", errorMessage);
      } catch (JSONException e) {
      }
      this.activity.jsBridge.sendEvent("cpc-on-google-pay-payment-data-result", paymentDataParams, null);

      this.activity.logMessage("GOOGLE PAY PaymentsClient.loadPaymentData failed with error: " + errorName);
    }
  }

  private void handleLink(String link, String paymentMethod) {
    if ("tp-googlepay".equals(paymentMethod)) {
      this.checkGooglePayReadiness(link);
    } else {
      this.openBrowserTab(link);
    }
  }

  /**
   * An answer with data but no intent key ends the flow here without any further event.
   */
  private void onEpaymentIntentResult(Object error, Object data) {
    if (data instanceof JSONObject) {
      JSONObject dataJson = (JSONObject)data;
      if (dataJson.has("intent")) {
        this.launchGooglePay(dataJson.optJSONObject("intent"));
      }
    } else if (error instanceof JSONObject) {
      // The page answered with an error, or the ask timed out.
      this.activity.jsBridge.sendEvent("cpc-on-google-pay-payment-data-result", error, null);
    }
  }

  /**
   * Payloads missing either link or paymentMethod are ignored.
   */
  private void onCreditBuyInit(Object error, Object data) {
    if (data instanceof JSONObject) {
      JSONObject dataJson = (JSONObject)data;
      if (dataJson.has("link") && dataJson.has("paymentMethod")) {
        this.handleLink(dataJson.optString("link"), dataJson.optString("paymentMethod"));
      }
    }
  }

  /**
   * Opens the link from a cpc-on-credit-buy-3ds event in a browser tab; payloads without link are
   * ignored.
   */
  private void onCreditBuy3ds(Object error, Object data) {
    if (data instanceof JSONObject) {
      JSONObject dataJson = (JSONObject)data;
      if (dataJson.has("link")) {
        this.openBrowserTab(dataJson.optString("link"));
      }
    }
  }

  /**
   * Tells the page first that a browser tab is opening, then launches the link in a Custom Tab
   * with sharing off, the URL bar kept visible while scrolling, the page title shown and the
   * navigation bar tinted with the app's backgroundColor resource.
   */
  private void openBrowserTab(String link) {
    this.activity.jsBridge.sendEvent("cpc-on-payment-manager-open-browser-tab", null, null);

    CustomTabsIntent.Builder customTabsIntentBuilder = new CustomTabsIntent.Builder();

    customTabsIntentBuilder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);

    customTabsIntentBuilder.setUrlBarHidingEnabled(false);

    customTabsIntentBuilder.setShowTitle(true);

    int navigationBarColor = ContextCompat.getColor(this.activity, R.color.backgroundColor);
    CustomTabColorSchemeParams.Builder colorSchemeBuilder = new CustomTabColorSchemeParams.Builder().setNavigationBarColor(navigationBarColor);
    customTabsIntentBuilder.setDefaultColorSchemeParams(colorSchemeBuilder.build());

    CustomTabsIntent customTabsIntent = customTabsIntentBuilder.build();

    // Disable the browser's download and star buttons.
    customTabsIntent.intent.putExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_DOWNLOAD_BUTTON", true);
    customTabsIntent.intent.putExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_STAR_BUTTON", true);

    customTabsIntent.launchUrl(this.activity, Uri.parse(link));
  }

  /**
   * Only request code 707 from launchGooglePay is handled, and result codes other than the three
   * below are ignored. An error status with code 8, for example, becomes the type
   * error-status-code-8 with the status message.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 707:
        switch (resultCode) {
          case Activity.RESULT_OK:
            PaymentData paymentData = PaymentData.getFromIntent(data);
            this.handlePaymentDataResult(paymentData, null, null);
            break;
          case Activity.RESULT_CANCELED:
            this.handlePaymentDataResult(null, "cancelled", "Payment cancelled!");
            break;
          case AutoResolveHelper.RESULT_ERROR:
            Status error = AutoResolveHelper.getStatusFromIntent(data);
            this.handlePaymentDataResult(null, "error-status-code-" + error.getStatusCode(), error.getStatusMessage());
            break;
        }
        break;
    }
  }

  /**
   * Must be called once the bridge exists and before the page starts a purchase; each call adds
   * another pair of listeners, since onEvent does not deduplicate.
   */
  public void registerListeners() {
    this.activity.jsBridge.onEvent("cpc-on-credit-buy-init", (error, data) -> onCreditBuyInit(error, data));

    this.activity.jsBridge.onEvent("cpc-on-credit-buy-3ds", (error, data) -> onCreditBuy3ds(error, data));
  }
}
