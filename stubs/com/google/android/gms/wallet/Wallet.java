// Stand-in for Google Pay (a billing service): gives the payments client.
package com.google.android.gms.wallet;

import android.content.Context;

public class Wallet {
  public static PaymentsClient getPaymentsClient(Context context, WalletOptions options) {
    return new PaymentsClient();
  }

  public static class WalletOptions {
    public static class Builder {
      /**
       * Ignored here, unlike Google Pay.
       */
      public Builder setEnvironment(int environment) {
        return this;
      }

      public WalletOptions build() {
        return new WalletOptions();
      }
    }
  }
}
