// Stand-in for an outside code scanner's barcode.
package d.b.b.b.a.a;

public class a {
  private final String rawValue;

  public a(String rawValue) {
    this.rawValue = rawValue;
  }

  public String a() {
    return rawValue;
  }
}
