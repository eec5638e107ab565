// Stand-in for an outside SMS retriever client, a service: starting it succeeds, and the SMS comes
// as the com.google.android.gms.auth.api.phone.SMS_RETRIEVED broadcast.
package d.b.a.c.b.a.d;

import android.content.Context;

import d.b.a.c.g.k;

public class a {
  public static a a(Context context) {
    return new a();
  }

  public k<Void> x() {
    k<Void> task = new k<>();
    task.complete(null, null, false);
    return task;
  }
}
