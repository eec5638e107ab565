// Stand-in for an outside library's custom browser tab colour settings.
package c.c.b;

public class a {
  final int navigationBarColor;

  a(int navigationBarColor) {
    this.navigationBarColor = navigationBarColor;
  }

  public static class a_2 {
    private int navigationBarColor;

    public a_2 b(int navigationBarColor) {
      this.navigationBarColor = navigationBarColor;
      return this;
    }

    public a a() {
      return new a(navigationBarColor);
    }
  }
}
