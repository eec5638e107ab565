// Stand-in for an outside library's two-argument callback.
package e.b.c;

public interface a<T, U> {
  void a(T t, U u);
}
