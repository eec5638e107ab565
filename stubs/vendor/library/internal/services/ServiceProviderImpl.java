// Stand-in for an outside vendor's implementation of its service type.
package vendor.library.internal.services;

public class ServiceProviderImpl implements ServiceProvider {
}
