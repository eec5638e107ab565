// Stand-in for an outside library's context helpers: permission check and colour, through the Context.
package c.f.d;

import android.content.Context;

public class a {
  public static int a(Context context, String permission) {
    return context.checkSelfPermission(permission);
  }

  public static int c(Context context, int colorId) {
    return context.getColor(colorId);
  }
}
