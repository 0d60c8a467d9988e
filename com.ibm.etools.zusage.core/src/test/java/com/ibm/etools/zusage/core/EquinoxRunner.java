package com.ibm.etools.zusage.core;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Manifest;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Runs a test class inside one Equinox per JVM, loaded through the plug-in bundle (the test classes
 * are its fragment), so the plug-in starts as the framework starts it.
 */
public class EquinoxRunner extends BlockJUnit4ClassRunner {

	private static final String MANIFEST = "META-INF/MANIFEST.MF"; //$NON-NLS-1$

	private static Bundle plugin;

	public EquinoxRunner(Class<?> testClass) throws Exception {
		super(plugin().loadClass(testClass.getName()));
	}

	private static synchronized Bundle plugin() throws Exception {
		if (plugin == null) {
			File storage = new File("target/osgi"); //$NON-NLS-1$
			Map<String, String> config = new HashMap<String, String>();
			config.put(Constants.FRAMEWORK_STORAGE, storage.getAbsolutePath());
			config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
			// a new workspace each run, so no state is left from an earlier one
			config.put("osgi.instance.area", Files.createTempDirectory(Paths.get("target"), "workspace").toUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
			config.put("osgi.parentClassloader", "app"); //$NON-NLS-1$ //$NON-NLS-2$
			config.put(Constants.FRAMEWORK_BOOTDELEGATION, "org.junit,org.junit.*,org.hamcrest,org.hamcrest.*,javax.*,org.w3c.*,org.xml.*,sun.*,com.sun.*"); //$NON-NLS-1$
			final Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
			framework.start();
			BundleContext context = framework.getBundleContext();

			// every bundle on the test class path, the fragment holding these tests included
			List<Bundle> bundles = new ArrayList<Bundle>();
			Enumeration<URL> manifests = EquinoxRunner.class.getClassLoader().getResources(MANIFEST);
			while (manifests.hasMoreElements()) {
				URL url = manifests.nextElement();
				String name = new Manifest(url.openStream()).getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
				if (name != null && !name.startsWith("org.eclipse.osgi;")) { //$NON-NLS-1$
					String location = url.toString().substring(0, url.toString().length() - MANIFEST.length());
					if (location.startsWith("jar:")) { //$NON-NLS-1$
						location = location.substring(4, location.length() - 2);
					}
					bundles.add(context.installBundle("reference:" + location)); //$NON-NLS-1$
				}
			}
			for (Bundle bundle : bundles) {
				if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
					bundle.start(Bundle.START_ACTIVATION_POLICY);
				}
				if (UsagePlugin.PLUGIN_ID.equals(bundle.getSymbolicName())) {
					plugin = bundle;
				}
			}
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					try {
						framework.stop();
						framework.waitForStop(10000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		return plugin;
	}
}
