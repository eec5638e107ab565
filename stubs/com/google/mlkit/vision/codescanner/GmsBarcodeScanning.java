// Stand-in for the code scanner, a camera device: a scan ends with what the camera is given, a
// barcode, a cancel or an exception, through its task.
package com.google.mlkit.vision.codescanner;

import android.content.Context;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;

public class GmsBarcodeScanning {
  // The scanner opened last.
  public static GmsBarcodeScanning last;

  public final GmsBarcodeScannerOptions options;
  public final CancellationTokenSource cancel = new CancellationTokenSource();
  public final TaskCompletionSource<Barcode> scan = new TaskCompletionSource<>(cancel.getToken());

  GmsBarcodeScanning(GmsBarcodeScannerOptions options) {
    this.options = options;
  }

  public static GmsBarcodeScanning getClient(Context context, GmsBarcodeScannerOptions options) {
    return last = new GmsBarcodeScanning(options);
  }

  /**
   * Opens no scanner, unlike ML Kit; the task waits for the test.
   */
  public Task<Barcode> startScan() {
    return scan.getTask();
  }
}
