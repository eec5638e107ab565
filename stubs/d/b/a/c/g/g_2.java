// Stand-in for an outside task library's success listener.
package d.b.a.c.g;

public interface g_2<T> {
  void a(T result);
}
