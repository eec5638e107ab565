/*
 * Runs MainActivity under Robolectric and checks its bridge traffic end to end. A test sends the
 * page's side of a message as JSON through the bridge's message method. The helpers then collect
 * every script the app evaluates in the WebView, trimmed to the call it makes, such as
 * _receiveAnswer(7, null, '{...}');. Outcomes from Google Pay, the code scanner and the SMS
 * retriever are set through static hooks, activity results, permission results and broadcasts. The
 * lastScript field is shared between calls to scripts(), so each script is reported once.
 */
package sk.velsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.nolimit.sk.mhdpresov.R;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The same broadcast action that MainActivity registers its SMS receiver for.
   */
  private static final String SMS_RETRIEVED = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView webView;
  /**
   * The last script already reported by scripts(). It is compared by reference, so a new
   * evaluation with the same text as the previous one still counts as new.
   */
  private String lastScript;

  private void launch(Intent intent) {
    // setup() drives the activity through creation to resumed. By then onCreate has loaded the
    // page and handled the launch intent.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    // The WebView is the first child of the content view, where setContentView placed it.
    webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private void launch() {
    // A launcher intent has no data, so no deep link is sent at launch.
    launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  private static Intent link(String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse("com.nolimit.sk.mhdpresov://" + url));
  }

  // The scripts that the app has evaluated in the page since the last call, in order.
  private List<String> scripts() {
    List<String> scripts = new ArrayList<>();
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // The WebView keeps only the last evaluated script, so the loop reads it before every single
    // task. Running all pending tasks at once would lose every script but the last.
    while (true) {
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      if (script != null && script != lastScript) {
        // Keeps the text from the underscore after the first "._" up to " else ". A sent answer
        // therefore appears as _receiveAnswer(7, null, '{"isGranted":false}'); in the assertions.
        scripts.add(script.substring(script.indexOf("._") + 1, script.indexOf(" else ")));
        lastScript = script;
      }
      // Idleness is tested after reading, so a script from the final task is still collected
      // before returning.
      if (looper.isIdle()) {
        return scripts;
      }
      looper.runOneTask();
    }
  }

  // The page's message through the bridge; returns the scripts that the app then sends the page.
  private List<String> page(String message) throws InterruptedException {
    // Drains earlier scripts so the result holds only those caused by this message.
    scripts();
    ((WebAppInterface) shadowOf(webView).getJavascriptInterface("crossPlatformCommunication")).message(message);
    // Waits for each thread whose class name starts with WebAppInterface's name, meaning that
    // class or one nested in it. Work the bridge runs off the main thread has then posted its
    // scripts before they are collected.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getClass().getName().startsWith(WebAppInterface.class.getName())) {
        thread.join();
      }
    }
    return scripts();
  }

  private List<String> pageEvent(String eventName, String eventData) throws InterruptedException {
    // eventData is inserted unquoted, so it must be JSON text such as null or an object.
    return page("{\"messageType\":\"event\",\"eventName\":\"" + eventName + "\",\"eventData\":" + eventData + "}");
  }

  private List<String> pageAsk(int askId, String askName) throws InterruptedException {
    // The ask carries no askData field.
    return page("{\"messageType\":\"ask\",\"askId\":" + askId + ",\"askName\":\"" + askName + "\"}");
  }

  @Test
  public void launchLoadsPageAndAddsBridge() {
    launch();

    // JavaScript must be on, and the loaded URL must be the one in the web_app_url string
    // resource.
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertEquals(activity.getString(R.string.web_app_url), shadowOf(webView).getLastLoadedUrl());
    assertSame(activity.jsBridge, shadowOf(webView).getJavascriptInterface("crossPlatformCommunication"));
  }

  @Test
  public void windowInsetsPadTheWebView() {
    launch();

    // Insets of left 1, top 2, right 3, bottom 4 on the system bars must become the same four
    // paddings.
    webView.dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());

    assertEquals(List.of(1, 2, 3, 4), List.of(webView.getPaddingLeft(), webView.getPaddingTop(), webView.getPaddingRight(), webView.getPaddingBottom()));
  }

  @Test
  public void bridgeAnswersAsksAndQuotesWhatItSends() throws Exception {
    launch();

    // Robolectric grants no camera permission here, so ask 7 is answered with isGranted false. An
    // answer lists the ask id, then the error, then the data.
    assertEquals(List.of("_receiveAnswer(7, null, '{\"isGranted\":false}');"), pageAsk(7, "cpc-check-camera-permission"));
    // An ask with no listener still gets an answer, carrying the no-listener error and null data.
    assertEquals(List.of("_receiveAnswer(8, '{\"type\":\"no-listener\",\"message\":\"Mobile app does not expect this ask\"}', null);"), pageAsk(8, "cpc-unknown"));

    activity.jsBridge.sendEvent("it's\n", "a\\b'\u2028", null);
    assertEquals(List.of("_receiveEvent('it\\'s\\n', '\"a\\\\\\\\b\\'\\u2028\"', null);"), scripts());
  }

  @Test
  public void unansweredAskEndsInTimeout() throws Exception {
    launch();
    CountDownLatch answered = new CountDownLatch(1);
    Object[] answer = new Object[2];

    // The page never answers this ask, so only its timeout of 0.05 can complete it.
    activity.jsBridge.ask("cpc-get-epayment-intent", (error, data) -> {
      answer[0] = error;
      answer[1] = data;
      answered.countDown();
    }, null, 0.05);

    // The callback may run on another thread, so the latch waits up to five seconds for it.
    assertTrue(answered.await(5, TimeUnit.SECONDS));
    // A timeout gives an error object of type timeout and null data.
    assertEquals("timeout", ((org.json.JSONObject) answer[0]).getString("type"));
    assertNull(answer[1]);
  }

  @Test
  public void deepLinkAtLaunchSendsLoginResult() {
    // The loginParams value is URL-encoded JSON; it arrives decoded as the event's data.
    launch(link("deep-link-login-result-via-app-browser-tab?loginParams=" + Uri.encode("{\"token\":\"t\"}")));

    assertEquals(List.of("_receiveEvent('cpc-on-login-result-via-app-browser-tab', null, '{\"token\":\"t\"}');"), scripts());
  }

  @Test
  public void deepLinksWhileRunningSendTheirEvents() {
    launch();
    scripts();

    // Each case pairs a link with text that its single script must contain. Missing or unparsable
    // loginParams give error types. An error field in the params becomes the error type, with the
    // message Login failed!. The credit-buy link has no data. The forgotten-password query values
    // are decoded into a JSON object.
    String[][] cases = {
      {"deep-link-login-result-via-app-browser-tab", "'{\"type\":\"login-ext-android-missing-login-params\""},
      {"deep-link-login-result-via-app-browser-tab?loginParams=%7Bbad", "'{\"type\":\"login-ext-android-json-error\""},
      {"deep-link-login-result-via-app-browser-tab?loginParams=" + Uri.encode("{\"error\":\"denied\"}"), "'{\"type\":\"denied\",\"message\":\"Login failed!\"}', null);"},
      {"deep-link-credit-buy-result-via-app-browser-tab", "_receiveEvent('cpc-on-credit-buy-result-via-app-browser-tab', null, null);"},
      {"deep-link-forgotten-password-data?userEmail=a%40b.sk&forgottenPasswordKey=k1", "_receiveEvent('cpc-on-forgotten-password-data', null, '{\"userEmail\":\"a@b.sk\",\"forgottenPasswordKey\":\"k1\"}');"},
    };
    for (String[] c : cases) {
      controller.newIntent(link(c[0]));
      List<String> scripts = scripts();
      // Each link must send exactly one script.
      assertEquals(c[0], 1, scripts.size());
      assertTrue(scripts.get(0), scripts.get(0).contains(c[1]));
    }

    // An intent with another action sends nothing, and neither does a VIEW intent without data.
    controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("com.nolimit.sk.mhdpresov://deep-link-credit-buy-result-via-app-browser-tab")));
    controller.newIntent(new Intent(Intent.ACTION_VIEW));
    assertEquals(List.of(), scripts());

    // Checks that the manifest lets a browser open such a link in MainActivity.
    Intent resolved = new Intent(link("deep-link-forgotten-password-data")).addCategory(Intent.CATEGORY_BROWSABLE);
    assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(resolved, 0).activityInfo.name);
  }

  private void assertBrowserTabOpened(String link) {
    // Takes the next started activity, so each call checks one opened tab, in order.
    Intent tab = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, tab.getAction());
    assertEquals(Uri.parse(link), tab.getData());
    // The tab's navigation bar uses the app's background color, sharing is off and the download
    // button is disabled.
    assertEquals(activity.getColor(R.color.backgroundColor), tab.getIntExtra(CustomTabsIntent.EXTRA_NAVIGATION_BAR_COLOR, 0));
    assertEquals(CustomTabsIntent.SHARE_STATE_OFF, tab.getIntExtra(CustomTabsIntent.EXTRA_SHARE_STATE, 0));
    assertTrue(tab.getBooleanExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_DOWNLOAD_BUTTON", false));
  }

  @Test
  public void creditBuyOpensTheLinkInABrowserTab() throws Exception {
    launch();

    // A card payment tells the page that a browser tab is opening, then opens the payment link in
    // it.
    assertEquals(List.of("_receiveEvent('cpc-on-payment-manager-open-browser-tab', null, null);"),
        pageEvent("cpc-on-credit-buy-init", "{\"link\":\"https://pay.example/1\",\"paymentMethod\":\"card\"}"));
    assertBrowserTabOpened("https://pay.example/1");

    // A 3DS link is opened in a tab too; its scripts are not checked here.
    pageEvent("cpc-on-credit-buy-3ds", "{\"link\":\"https://pay.example/3ds\"}");
    assertBrowserTabOpened("https://pay.example/3ds");

    // Without a paymentMethod the init sends nothing, and a 3DS event without a link opens
    // nothing, so no activity is left to take.
    assertEquals(List.of(), pageEvent("cpc-on-credit-buy-init", "{\"link\":\"https://pay.example/2\"}"));
    assertEquals(List.of(), pageEvent("cpc-on-credit-buy-3ds", "{}"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void googlePayWhenReadyPaysThroughThePaySheet() throws Exception {
    launch();
    // The ready flag is static, so finally resets it and later tests find Google Pay not ready.
    PaymentsClient.setReadyToPay(true);
    try {
      List<String> scripts = pageEvent("cpc-on-credit-buy-init", "{\"link\":\"https://pay.example/1\",\"paymentMethod\":\"tp-googlepay\"}");
      // When Google Pay is ready, the app reports readiness and then asks the page, as ask 1, for
      // the payment intent of that method.
      assertTrue(scripts.get(0).startsWith("_receiveEvent('cpc-on-google-pay-is-ready-to-pay-result', null, '{\"type\":\"available-true\""));
      assertEquals("_receiveAsk(1, 'cpc-get-epayment-intent', '{\"paymentMethod\":\"tp-googlepay\"}');", scripts.get(1));
    } finally {
      PaymentsClient.setReadyToPay(false);
    }

    // The page's answer to ask 1 carries the intent. Its JSON becomes the payment request of the
    // pay sheet, started for result with code 707.
    page("{\"messageType\":\"answer\",\"askId\":1,\"answerData\":{\"intent\":{\"apiVersion\":2}}}");
    ShadowActivity.IntentForResult paySheet = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(707, paySheet.requestCode);
    assertEquals("{\"apiVersion\":2}", paySheet.intent.getStringExtra(AutoResolveHelper.EXTRA_PAYMENT_DATA_REQUEST));

    // A successful pay sheet result is sent to the page as type successful, with the returned
    // payment data.
    shadowOf(activity).receiveResult(paySheet.intent, Activity.RESULT_OK, new Intent().putExtra(PaymentData.EXTRA_PAYMENT_DATA, "{\"token\":\"p\"}"));
    assertEquals(List.of("_receiveEvent('cpc-on-google-pay-payment-data-result', null, '{\"type\":\"successful\",\"paymentData\":{\"token\":\"p\"}}');"), scripts());
  }

  @Test
  public void googlePayNotReadyOrFailedIsReported() throws Exception {
    launch();

    // Without readiness the second script carries the available-false error, and the payment link
    // opens in a browser tab instead.
    List<String> scripts = pageEvent("cpc-on-credit-buy-init", "{\"link\":\"https://pay.example/1\",\"paymentMethod\":\"tp-googlepay\"}");
    assertTrue(scripts.get(1).startsWith("_receiveEvent('cpc-on-google-pay-is-ready-to-pay-result', '{\"type\":\"available-false\""));
    assertBrowserTabOpened("https://pay.example/1");

    // Results with code 707 are mapped: a cancel gives type cancelled. RESULT_ERROR gives a type
    // built from the status code, here error-status-code-8, with the status message.
    activity.onActivityResult(707, Activity.RESULT_CANCELED, null);
    assertEquals(List.of("_receiveEvent('cpc-on-google-pay-payment-data-result', '{\"type\":\"cancelled\",\"message\":\"Payment cancelled!\"}', null);"), scripts());

    activity.onActivityResult(707, AutoResolveHelper.RESULT_ERROR, new Intent().putExtra(AutoResolveHelper.EXTRA_STATUS, new Status(8, "Internal error")));
    assertEquals(List.of("_receiveEvent('cpc-on-google-pay-payment-data-result', '{\"type\":\"error-status-code-8\",\"message\":\"Internal error\"}', null);"), scripts());
  }

  @Test
  public void cameraPermissionIsRequested() throws Exception {
    launch();

    // A permission request ask gets no answer until the CAMERA result comes back with code 606.
    assertEquals(List.of(), pageAsk(2, "cpc-request-camera-permission"));
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(606, request.requestCode);
    assertEquals(List.of(Manifest.permission.CAMERA), List.of(request.requestedPermissions));

    // An empty result, as when a request is interrupted, and a denial both answer ask 2 with
    // isGranted false.
    activity.onRequestPermissionsResult(606, new String[0], new int[0]);
    assertEquals(List.of("_receiveAnswer(2, null, '{\"isGranted\":false}');"), scripts());
    activity.onRequestPermissionsResult(606, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(List.of("_receiveAnswer(2, null, '{\"isGranted\":false}');"), scripts());
  }

  @Test
  public void qrScanSendsItsResult() throws Exception {
    launch();
    // A barcode of which only the raw value is read.
    Barcode barcode = new Barcode((BarcodeSource) Proxy.newProxyInstance(BarcodeSource.class.getClassLoader(), new Class<?>[] {BarcodeSource.class},
        (proxy, method, args) -> method.getName().equals("getRawValue") ? "QR-1" : null));
    // Each outcome pairs how the scan ends with the end of its result event. A barcode gives its
    // raw value as qrCode, and a cancel gives scan-cancelled. An MlKitException gives a type taken
    // from its code, and any other exception gives exception-unknown, each with the exception's
    // message.
    Object[][] outcomes = {
      {barcode, "null, '{\"qrCode\":\"QR-1\"}');"},
      {null, "'{\"type\":\"scan-cancelled\",\"message\":\"Scan cancelled!\"}', null);"},
      {new MlKitException("No camera", MlKitException.CODE_SCANNER_UNAVAILABLE), "'{\"type\":\"ml-kit-exception-code-scanner-unavailable\",\"message\":\"No camera\"}', null);"},
      {new IllegalStateException("Broken"), "'{\"type\":\"exception-unknown\",\"message\":\"Broken\"}', null);"},
    };
    for (Object[] outcome : outcomes) {
      pageEvent("cpc-scan-qr-code", "null");
      // Each scan event opens a new scanner. The last one created is the one to complete, and it
      // must be limited to QR codes.
      GmsBarcodeScanning scanner = GmsBarcodeScanning.last;
      assertEquals(Barcode.FORMAT_QR_CODE, scanner.options.formats);

      if (outcome[0] instanceof Barcode) {
        scanner.scan.setResult(barcode);
      } else if (outcome[0] instanceof Exception) {
        scanner.scan.setException((Exception) outcome[0]);
      } else {
        // Cancelling the token given to the task source ends the scan as cancelled.
        scanner.cancel.cancel();
      }
      assertEquals(List.of("_receiveEvent('cpc-on-scan-qr-code-result', " + outcome[1]), scripts());
    }
  }

  @Test
  public void smsCodeAnswersTheAsk() throws Exception {
    launch();
    // With no com.google.android.gms package installed, the SMS ask is answered at once with an
    // error.
    assertEquals(List.of("_receiveAnswer(1, '{\"type\":\"no-google-play-services\",\"message\":\"Device does not have Google Play Services\"}', null);"),
        pageAsk(1, "cpc-start-sms-retriever"));

    PackageInfo playServices = new PackageInfo();
    playServices.packageName = "com.google.android.gms";
    // Installing that package lets the activity's availability check find Play services.
    shadowOf(activity.getPackageManager()).installPackage(playServices);
    Object[][] statuses = {
      {0, "'{\"verification-sms\":\"Code: 1234\"}');"},
      {15, "'{\"type\":\"sms-retriever-timeout\",\"message\":\"SmsRetriever timeout reached\"}', null);"},
      {7, "'{\"type\":\"sms-retriever-unknown\",\"message\":\"Unknown SmsRetriever status code: 7\"}', null);"},
    };
    for (Object[] status : statuses) {
      // Once started, the ask stays unanswered until the broadcast. Exactly one receiver, the
      // activity's latest, is registered for SMS_RETRIEVED.
      assertEquals(List.of(), pageAsk(2, "cpc-start-sms-retriever"));
      assertEquals(List.of(activity.smsReceiver), shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(SMS_RETRIEVED)));

      // Status 0 delivers the message text as verification-sms, and 15 gives the timeout error.
      // Any other code gives an unknown error naming it; the same ask id 2 is reused each round.
      activity.sendBroadcast(new Intent(SMS_RETRIEVED)
          .putExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", new Status((Integer) status[0], null))
          .putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", "Code: 1234"));
      assertTrue(scripts().get(0).endsWith(status[1].toString()));
    }
  }
}
