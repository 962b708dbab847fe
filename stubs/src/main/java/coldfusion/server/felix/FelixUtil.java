/*
 * Stand-in for the host server's FelixUtil: what the server does when one
 * of its bundles stops, here unregistering the bundle's service.
 */
package coldfusion.server.felix;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public final class FelixUtil {

    private FelixUtil() {
    }

    public static void stopBundle(String bundleName, BundleContext context, ServiceRegistration registration) {
        if (registration != null) registration.unregister();
    }
}
