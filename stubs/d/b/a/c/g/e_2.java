// Stand-in for an outside task library's completion listener.
package d.b.a.c.g;

public interface e_2<T> {
  void a(k<T> task);
}
