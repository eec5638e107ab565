/*
 * Hands each window-insets dispatch to the activity's handleWindowInsets and returns the same
 * insets object it received.
 */
package sk.velsadex;

import android.view.View;
import android.view.WindowInsets;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
  public final MainActivity activity;

  public InsetsListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
    activity.handleWindowInsets(v, insets);
    return insets;
  }
}
