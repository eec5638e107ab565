/*
 * Checks that ServiceProviders.providers() yields exactly one ServiceProviderImpl through an
 * iterator that rejects remove, and that each call makes a new provider.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;

import vendor.library.internal.services.ServiceProviderImpl;

public class ServiceProvidersTest {
  @Test
  public void providersGivesOneFreshProviderEachCall() {
    Iterator first = ServiceProviders.providers();
    Object provider = first.next();

    assertTrue(provider instanceof ServiceProviderImpl);
    assertFalse(first.hasNext());
    assertThrows(UnsupportedOperationException.class, first::remove);
    // A second call's provider is a different object, so no provider is shared between calls.
    assertNotSame(provider, ServiceProviders.providers().next());
  }
}
