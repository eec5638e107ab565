/*
 * Hosts a web app in a full-screen WebView and links it to native features through a message
 * bridge. The page's asks and events for camera permission, QR scanning and SMS retrieval go to
 * helper objects. Deep-link intents go to a handler at creation and while running. Activity and
 * permission results are forwarded to the Google Pay and QR helpers.
 */
package sk.velsadex;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;

import com.nolimit.sk.mhdpresov.R;

public class MainActivity extends Activity {
  /**
   * Public and read by the tests; the launch test finds this same object registered on the WebView
   * under the name crossPlatformCommunication.
   */
  public WebAppInterface jsBridge;
  /**
   * Replaced by a new receiver on each cpc-start-sms-retriever ask, so it holds only the latest
   * one.
   */
  public SmsRetrieverReceiver smsReceiver;
  private DeepLinkHandler deepLinkHandler;
  private GooglePayManager googlePayManager;
  private QrCodeScanner qrCodeScanner;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setOnApplyWindowInsetsListener(new InsetsListener(this));
    setContentView(webView);

    // The page receives the app's asks, events and answers on this object.
    this.jsBridge = new WebAppInterface(webView, "crossPlatformCommunicationReceiver");

    this.deepLinkHandler = new DeepLinkHandler(this);
    this.googlePayManager = new GooglePayManager(this);
    this.googlePayManager.registerListeners();
    this.qrCodeScanner = new QrCodeScanner(this);

    // Camera checks are asks, answered under the ask's id; the QR scan is an event with no answer,
    // and its result reaches the page as a separate event.
    this.jsBridge.onAsk("cpc-check-camera-permission", (askId, data) -> qrCodeScanner.checkCameraPermission(askId));
    this.jsBridge.onAsk("cpc-request-camera-permission", (askId, data) -> qrCodeScanner.requestCameraPermission(askId));
    this.jsBridge.onEvent("cpc-scan-qr-code", (error, data) -> qrCodeScanner.startQrScan());
    this.jsBridge.onAsk("cpc-start-sms-retriever", (askId, data) -> {
      this.smsReceiver = new SmsRetrieverReceiver(this);
      // Registered for the SMS_RETRIEVED broadcast before the retriever starts, so a message
      // arriving right after the start already has a receiver.
      registerReceiver(this.smsReceiver, new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED"), RECEIVER_EXPORTED);
      this.smsReceiver.startSmsRetriever(askId);
    });

    // Every bridge handler is registered above this call, so all of them are in place before the
    // page starts loading.
    webView.loadUrl(getString(R.string.web_app_url));

    // Handles a deep link that launched the activity; links that arrive later come through
    // onNewIntent.
    this.deepLinkHandler.handleIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    this.deepLinkHandler.handleIntent(intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every result is passed on; in the tests the pay sheet uses request code 707.
    this.googlePayManager.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    this.qrCodeScanner.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  public void logMessage(String message) {
    Log.d("MainActivity", message);
  }

  public boolean isGooglePlayServicesAvailable() {
    try {
      // Checks only that the com.google.android.gms package is present, not its version or whether
      // it is enabled.
      getPackageManager().getPackageInfo("com.google.android.gms", 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Turns the system window insets into padding so the page stays clear of the system bars. For
   * example, insets of 1, 2, 3, 4 give left, top, right and bottom paddings of 1, 2, 3, 4.
   */
  public void handleWindowInsets(View view, WindowInsets insets) {
    view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
  }
}
