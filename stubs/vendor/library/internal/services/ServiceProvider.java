// Stand-in for an outside vendor's service type.
package vendor.library.internal.services;

public interface ServiceProvider {
}
