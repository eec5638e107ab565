// Stand-in for an outside code scanner's options: the barcode formats to look for.
package d.b.b.b.b;

public class b_2 {
  public final int formats;

  b_2(int formats) {
    this.formats = formats;
  }

  public static class a {
    private int formats;

    public a b(int format) {
      this.formats = format;
      return this;
    }

    public b_2 a() {
      return new b_2(formats);
    }
  }
}
