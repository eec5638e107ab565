/*
 * Serves the page's camera permission and QR scanning requests through the activity's jsBridge.
 * Permission checks answer an ask at once, while permission requests store the ask id and answer
 * it later from onRequestPermissionsResult, which the activity must forward. startQrScan opens the
 * Play services code scanner limited to QR codes, and its success, cancel or failure is reported
 * as a cpc-on-scan-qr-code-result event, with failures named after the matching MlKitException
 * constant.
 */
package sk.velsadex;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeScanner {
  private MainActivity activity;

  /**
   * Ask id of the pending permission request; a new request overwrites it, so only the latest ask
   * receives an answer.
   */
  private int requestCode;

  public QrCodeScanner(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * Returns the name of the first public static final field of cls whose value equals value, or
   * UNKNOWN_CONSTANT when none matches; the order follows getDeclaredFields, which guarantees no
   * particular order.
   */
  private String findConstantName(Class<?> cls, int value) {
    // Iterate through all declared fields in the class
    for (Field field : cls.getDeclaredFields()) {
      int modifiers = field.getModifiers();

      if (Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers) && Modifier.isFinal(modifiers)) {
        try {
          if (((Integer) field.get(null)).intValue() == value) {
            return field.getName(); // Return the constant name
          }
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }
      }
    }
    return "UNKNOWN_CONSTANT"; // If no match is found
  }

  private void onQrCodeScanned(Barcode barcode) {
    String qrCode = barcode.getRawValue();

    JSONObject qrCodeScanResult = new JSONObject();
    try {
      qrCodeScanResult.put("qrCode", qrCode);
    } catch (JSONException e) {
    }

    this.activity.jsBridge.sendEvent("cpc-on-scan-qr-code-result", null, qrCodeScanResult);
  }

  private void onScanCancelled() {
    JSONObject qrCodeScanResult = new JSONObject();
    try {
      qrCodeScanResult.put("type", "scan-cancelled");
      qrCodeScanResult.put("message", "Scan cancelled!");
    } catch (JSONException e) {
    }

    this.activity.jsBridge.sendEvent("cpc-on-scan-qr-code-result", qrCodeScanResult, null);
  }

  private void onScanFailure(Exception error) {
    JSONObject qrCodeScanResult = new JSONObject();

    if (error instanceof MlKitException) {
      int code = ((MlKitException)error).getErrorCode();
      String constantName = this.findConstantName(MlKitException.class, code);

      this.activity.logMessage("GOOGLE CODE SCANNER: MlKitException: code: " + code + "; constant: " + constantName + "; message: " + error.getMessage());

      try {
        // A constant named ABC_DEF becomes ml-kit-exception-abc-def; with no match the type is
        // ml-kit-exception-unknown-constant.
        qrCodeScanResult.put("type", "ml-kit-exception-" + constantName.toLowerCase().replace("_", "-"));
      } catch (JSONException e) {
      }
    } else {
      this.activity.logMessage("GOOGLE CODE SCANNER: Exception: message: " + error.getMessage());

      try {
        qrCodeScanResult.put("type", "exception-unknown");
      } catch (JSONException e) {
      }
    }

    try {
      // Both branches share this message field, so every failure event carries the exception
      // message.
      qrCodeScanResult.put("message", error.getMessage());
    } catch (JSONException e) {
    }

    this.activity.jsBridge.sendEvent("cpc-on-scan-qr-code-result", qrCodeScanResult, null);
  }

  public void checkCameraPermission(int requestCode) {
    boolean isPermissionGranted = ContextCompat.checkSelfPermission(this.activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

    JSONObject isPermissionGrantedParams = new JSONObject();
    try {
      isPermissionGrantedParams.put("isGranted", isPermissionGranted);
    } catch (JSONException e) {
    }

    // Answers the page's ask directly with {isGranted: true or false} as data, without prompting
    // the user.
    this.activity.jsBridge.sendAnswer(requestCode, null, isPermissionGrantedParams);
  }

  public void requestCameraPermission(int requestCode) {
    this.requestCode = requestCode;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // 606 is matched in onRequestPermissionsResult; the request runs only from API level 23,
      // where runtime permissions exist.
      this.activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 606);
    }
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 606:
        // The result arrays are empty when the request was interrupted: the permission is not granted then.
        if (permissions.length == 0 || permissions[0].equals(Manifest.permission.CAMERA)) {
          // An empty or denied result gives isGranted false; the answer goes to the stored ask id,
          // not to this method's requestCode, which here is 606.
          boolean isPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

          JSONObject isPermissionGrantedParams = new JSONObject();
          try {
            isPermissionGrantedParams.put("isGranted", isPermissionGranted);
          } catch (JSONException e) {
          }

          this.activity.jsBridge.sendAnswer(this.requestCode, null, isPermissionGrantedParams);
        }
        break;
    }
  }

  public void startQrScan() {
    GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
      .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
      .build();

    Task<Barcode> scanTask = GmsBarcodeScanning.getClient(this.activity, options).startScan();

    // Each outcome sends one event: the scanned raw value as data, or a cancel or failure
    // description as error.
    scanTask
      .addOnSuccessListener((barcode) -> this.onQrCodeScanned(barcode))
      .addOnCanceledListener(() -> this.onScanCancelled())
      .addOnFailureListener((error) -> this.onScanFailure(error));
  }
}
