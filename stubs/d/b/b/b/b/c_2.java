// Stand-in for an outside code scanner, a camera device: a scan ends with what the camera is
// given, a barcode, a cancel or an exception, through its task.
package d.b.b.b.b;

import android.content.Context;

import d.b.a.c.g.k;
import d.b.b.b.a.a.a;

public class c_2 {
  // The scanner opened last.
  public static c_2 last;

  public final b_2 options;
  public final k<a> scan = new k<>();

  c_2(b_2 options) {
    this.options = options;
  }

  public static c_2 a(Context context, b_2 options) {
    return last = new c_2(options);
  }

  public k<a> a() {
    return scan;
  }
}
