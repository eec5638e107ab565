// Stand-in for an outside library's status: a code and a message; it can travel as an intent extra.
package com.google.android.gms.common.api;

import java.io.Serializable;

public class Status implements Serializable {
  private final int code;
  private final String message;

  public Status(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int m() {
    return code;
  }

  public String n() {
    return message;
  }
}
