// Stand-in for the code scanner's options (the scanner is a camera device): the barcode formats to look for.
package com.google.mlkit.vision.codescanner;

public class GmsBarcodeScannerOptions {
  public final int formats;

  GmsBarcodeScannerOptions(int formats) {
    this.formats = formats;
  }

  public static class Builder {
    private int formats;

    public Builder setBarcodeFormats(int format) {
      this.formats = format;
      return this;
    }

    public GmsBarcodeScannerOptions build() {
      return new GmsBarcodeScannerOptions(formats);
    }
  }
}
