/*
 * Gives the OSGi framework a hook to call when this bundle starts and stops; both callbacks return
 * without acting.
 */
package coldfusion.administrator.activate;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

	private ServiceRegistration serviceReg;
	
	public Activator() {
	}

	public void start(BundleContext context) {
	}

	public void stop(BundleContext context) {
	}

}
