// Stand-in for an outside task library's task: it holds a success, a failure or a cancel, and runs
// its listeners when it completes, at once for a task that is already done.
package d.b.a.c.g;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class k<T> {
  private final List<Runnable> listeners = new ArrayList<>();
  private boolean done;
  private boolean cancelled;
  private T result;
  private Exception exception;

  public void complete(T result, Exception exception, boolean cancelled) {
    this.result = result;
    this.exception = exception;
    this.cancelled = cancelled;
    this.done = true;
    for (Runnable listener : listeners) {
      listener.run();
    }
    listeners.clear();
  }

  private k<T> listen(Runnable listener) {
    if (done) {
      listener.run();
    } else {
      listeners.add(listener);
    }
    return this;
  }

  public k<T> c(Activity activity, e_2<T> listener) {
    return listen(() -> listener.a(this));
  }

  public k<T> h(g_2<T> listener) {
    return listen(() -> { if (o()) listener.a(result); });
  }

  public k<T> a(Runnable listener) {
    return listen(() -> { if (cancelled) listener.run(); });
  }

  public k<T> f(Consumer<Exception> listener) {
    return listen(() -> { if (exception != null) listener.accept(exception); });
  }

  public boolean o() {
    return done && !cancelled && exception == null;
  }

  public T k() {
    return result;
  }

  public Exception j() {
    return exception;
  }
}
