// Stand-in for an outside code scanner's exception, with its error codes.
package d.b.b.a;

public class a extends Exception {
  public static final int CANCELLED = 1;
  public static final int UNKNOWN = 13;
  public static final int UNAVAILABLE = 14;
  public static final int CODE_SCANNER_UNAVAILABLE = 200;
  public static final int CODE_SCANNER_CANCELLED = 201;
  public static final int CODE_SCANNER_CAMERA_PERMISSION_NOT_GRANTED = 202;

  private final int code;

  public a(String message, int code) {
    super(message);
    this.code = code;
  }

  public int a() {
    return code;
  }
}
