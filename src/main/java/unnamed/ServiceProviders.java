/*
 * Builds a one-element iterator over a newly created ServiceProvider on each call, and turns any
 * Throwable raised while building it into a ServiceConfigurationError.
 */
package unnamed;

import vendor.library.internal.services.ServiceProvider;
import vendor.library.internal.services.ServiceProviderImpl;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

public final class ServiceProviders
{
    // Fixed list of service implementations, used in place of a ServiceLoader lookup
    public static Iterator providers()
    {
        try
        {
            return Arrays.asList (
            new ServiceProvider[]
            {
                new ServiceProviderImpl()
            }
            ).iterator ();
        }
        catch ( Throwable e )
        {
            // The original Throwable stays attached as the cause, and callers get the same error
            // type a ServiceLoader lookup throws.
            throw new ServiceConfigurationError ( e.getMessage (), e );
        }
    }
}
