package sk.velsadex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import c.c.b.d_2;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.nolimit.sk.mhdpresov.R;

import d.b.a.c.g.e_2;
import d.b.a.c.g.k;

import e.b.c.a;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GooglePayManager {
  private MainActivity activity;
  private PaymentsClient paymentsClient;

  public GooglePayManager(MainActivity activity) {
    this.activity = activity;
    this.paymentsClient = createPaymentsClient(activity);
  }

  private static PaymentsClient createPaymentsClient(Context context) {
    Wallet.WalletOptions walletOptions = new Wallet.WalletOptions.Builder().b(1).a();
    return Wallet.a(context, walletOptions);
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

  private static JSONObject getCardPaymentMethod() throws JSONException {
    JSONObject cardPaymentMethod = new JSONObject();
    cardPaymentMethod.put("type", "CARD");

    JSONObject cardPaymentMethodParameters = new JSONObject();
    cardPaymentMethodParameters.put("allowedAuthMethods", GooglePayManager.getAllowedAuthMethods());
    cardPaymentMethodParameters.put("allowedCardNetworks", GooglePayManager.getAllowedCardNetworks());

    cardPaymentMethod.put("parameters", cardPaymentMethodParameters);

    return cardPaymentMethod;
  }

  private static JSONObject getBaseRequest() throws JSONException {
    return new JSONObject()
      .put("apiVersion", 2)
      .put("apiVersionMinor", 0);
  }

  private static JSONObject getIsReadyToPayRequest() throws JSONException {
    JSONObject isReadyToPayRequest = GooglePayManager.getBaseRequest();

    JSONArray allowedPaymentMethods = new JSONArray()
      .put(GooglePayManager.getCardPaymentMethod());

    isReadyToPayRequest.put("allowedPaymentMethods", allowedPaymentMethods);

    return isReadyToPayRequest;
  }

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

    k<Boolean> task = paymentsClient.isReadyToPay(isReadyToPayRequest);
    task.c(this.activity, new e_2<Boolean>() {
        @Override
        public void a(k<Boolean> task) {
            if (task.o()) {
                boolean isGooglePayAvailable = task.k();
                if (isGooglePayAvailable) {
                  JSONObject isReadyToPayParams = new JSONObject();
                  try {
                    isReadyToPayParams.put("type", "available-true");
                    isReadyToPayParams.put("message", "GOOGLE PAY PaymentsClient.isReadyToPay succeeded with isGooglePayAvailable true");
                  } catch (JSONException e) {
                  }
                  activity.jsBridge.sendEvent("cpc-on-google-pay-is-ready-to-pay-result", null, isReadyToPayParams);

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

                Exception exception = task.j();
                String errorMessage = exception.getMessage();

                int errorCode = 0;
                if (exception instanceof ApiException) {
                    errorCode = ((ApiException) exception).b();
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

  private void requestEpaymentIntent() {
    JSONObject getEpaymentIntentParams = new JSONObject();
    try {
      getEpaymentIntentParams.put("paymentMethod", "tp-googlepay");
    } catch (JSONException e) {
    }
    double timeout = 35;

    a<Object, Object> answerListener = (error, data) -> {
      onEpaymentIntentResult(error, data);
    };
    this.activity.jsBridge.ask("cpc-get-epayment-intent", answerListener, getEpaymentIntentParams, timeout);
  }

  private void launchGooglePay(JSONObject paymentDataRequest) {
    PaymentDataRequest request = PaymentDataRequest.fromJson(paymentDataRequest.toString());

    k<PaymentData> task = paymentsClient.loadPaymentData(request);

    AutoResolveHelper.resolveTask(task, this.activity, 707);
  }

  private void handlePaymentDataResult(PaymentData paymentData, String errorName, String errorMessage) {
    if (paymentData != null) {
      String paymentDataString = paymentData.m();

      JSONObject paymentDataJson;
      try {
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

  private void onCreditBuyInit(Object error, Object data) {
    if (data instanceof JSONObject) {
      JSONObject dataJson = (JSONObject)data;
      if (dataJson.has("link") && dataJson.has("paymentMethod")) {
        this.handleLink(dataJson.optString("link"), dataJson.optString("paymentMethod"));
      }
    }
  }

  private void onCreditBuy3ds(Object error, Object data) {
    if (data instanceof JSONObject) {
      JSONObject dataJson = (JSONObject)data;
      if (dataJson.has("link")) {
        this.openBrowserTab(dataJson.optString("link"));
      }
    }
  }

  private void openBrowserTab(String link) {
    this.activity.jsBridge.sendEvent("cpc-on-payment-manager-open-browser-tab", null, null);

    d_2.a customTabsIntentBuilder = new d_2.a();

    customTabsIntentBuilder.e(2);

    customTabsIntentBuilder.g(false);

    customTabsIntentBuilder.f(true);

    int navigationBarColor = c.f.d.a.c(this.activity, R.color.backgroundColor);
    c.c.b.a.a_2 colorSchemeBuilder = new c.c.b.a.a_2().b(navigationBarColor);
    customTabsIntentBuilder.b(colorSchemeBuilder.a());

    d_2 customTabsIntent = customTabsIntentBuilder.a();

    // Disable the browser's download and star buttons.
    customTabsIntent.a_4.putExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_DOWNLOAD_BUTTON", true);
    customTabsIntent.a_4.putExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_STAR_BUTTON", true);

    customTabsIntent.a(this.activity, Uri.parse(link));
  }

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
            this.handlePaymentDataResult(null, "error-status-code-" + error.m(), error.n());
            break;
        }
        break;
    }
  }

  public void registerListeners() {
    a<Object, Object> eventListener1 = (error, data) -> {
      onCreditBuyInit(error, data);
    };
    this.activity.jsBridge.onEvent("cpc-on-credit-buy-init", eventListener1);

    a<Object, Object> eventListener2 = (error, data) -> {
      onCreditBuy3ds(error, data);
    };
    this.activity.jsBridge.onEvent("cpc-on-credit-buy-3ds", eventListener2);
  }
}
