// Stand-in for an outside library's custom browser tab: a VIEW intent that carries the builder's
// settings as extras, started for the link.
package c.c.b;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class d_2 {
  public final Intent a_4;

  d_2(Intent intent) {
    this.a_4 = intent;
  }

  public void a(Context context, Uri url) {
    a_4.setData(url);
    context.startActivity(a_4);
  }

  public static class a {
    private final Intent intent = new Intent(Intent.ACTION_VIEW);

    public a e(int shareState) {
      intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", shareState);
      return this;
    }

    public a g(boolean urlBarHiding) {
      intent.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", urlBarHiding);
      return this;
    }

    public a f(boolean showTitle) {
      intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", showTitle ? 1 : 0);
      return this;
    }

    public a b(c.c.b.a colorScheme) {
      intent.putExtra("android.support.customtabs.extra.NAVIGATION_BAR_COLOR", colorScheme.navigationBarColor);
      return this;
    }

    public d_2 a() {
      return new d_2(intent);
    }
  }
}
