/*
 * Routes view intents to the web page through the activity's jsBridge. handleIntent accepts only
 * ACTION_VIEW intents that carry a data URI, and handleDeepLink picks a branch by the URI host; a
 * host matching none of the three names is ignored. Each branch sends one bridge event whose
 * second argument is an error object and third a data object, with at most one of them set.
 */
package sk.velsadex;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class DeepLinkHandler {
  private MainActivity activity;

  public DeepLinkHandler(MainActivity activity) {
    this.activity = activity;
  }

  private void sendCreditBuyResult() {
    this.activity.jsBridge.sendEvent("cpc-on-credit-buy-result-via-app-browser-tab", null, null);
  }

  private void sendForgottenPasswordData(Uri url) {
    JSONObject forgottenPasswordData = new JSONObject();
    try {
      // getQueryParameter returns null for an absent parameter, and putting null removes the key,
      // so a link without userEmail yields an object lacking that field.
      forgottenPasswordData.put("userEmail", url.getQueryParameter("userEmail"));
      forgottenPasswordData.put("forgottenPasswordKey", url.getQueryParameter("forgottenPasswordKey"));
    } catch (JSONException e) {
    }

    this.activity.jsBridge.sendEvent("cpc-on-forgotten-password-data", null, forgottenPasswordData);
  }

  private void handleDeepLink(Uri url) {
    String urlHost = url.getHost();

    if ("deep-link-login-result-via-app-browser-tab".equals(urlHost)) {
      handleLoginResult(url);
    } else if ("deep-link-credit-buy-result-via-app-browser-tab".equals(urlHost)) {
      sendCreditBuyResult();
    } else if ("deep-link-forgotten-password-data".equals(urlHost)) {
      sendForgottenPasswordData(url);
    }
  }

  private void handleLoginResult(Uri url) {
    JSONObject loginParams;
    try {
      // The NullPointerException branch covers a missing loginParams parameter (a null string) and
      // the JSONException branch covers malformed text; each reports its own error type and
      // returns before the success check.
      loginParams = new JSONObject(url.getQueryParameter("loginParams"));
    } catch (NullPointerException error) {
      JSONObject errorInfo = new JSONObject();
      try {
        errorInfo.put("type", "login-ext-android-missing-login-params");
        errorInfo.put("message", error.getMessage());
      } catch (JSONException e) {
      }

      this.activity.jsBridge.sendEvent("cpc-on-login-result-via-app-browser-tab", errorInfo, null);

      return;
    } catch (JSONException error) {
      JSONObject errorInfo = new JSONObject();
      try {
        errorInfo.put("type", "login-ext-android-json-error");
        errorInfo.put("message", error.getMessage());
      } catch (JSONException e) {
      }

      this.activity.jsBridge.sendEvent("cpc-on-login-result-via-app-browser-tab", errorInfo, null);

      return;
    }

    // isNull is true both when the error key is absent and when it holds JSON null, so either case
    // counts as success and the parsed parameters are passed on whole as data.
    if (loginParams.isNull("error")) {
      this.activity.jsBridge.sendEvent("cpc-on-login-result-via-app-browser-tab", null, loginParams);
    } else if (!loginParams.isNull("error")) {
      JSONObject errorInfo = new JSONObject();
      try {
        errorInfo.put("type", loginParams.getString("error"));
        errorInfo.put("message", "Login failed!");
      } catch (JSONException e) {
      }

      this.activity.jsBridge.sendEvent("cpc-on-login-result-via-app-browser-tab", errorInfo, null);
    }
  }

  public void handleIntent(Intent intent) {
    String action = intent.getAction();
    if (!Intent.ACTION_VIEW.equals(action)) {
      return;
    }

    Uri url = intent.getData();
    if (url == null) {
      return;
    }

    this.handleDeepLink(url);
  }
}
