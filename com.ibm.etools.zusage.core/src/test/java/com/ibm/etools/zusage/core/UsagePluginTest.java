/*
 * Tests the usage plug-in inside the running framework through its static registry accessors, so
 * each test sees the registries that the plug-in's own start loaded. restart stops and restarts
 * the plug-in's bundle, so a test can compare what was registered before a store with what the
 * next load brings back. All tests share one plug-in and its registries, so each uses its own
 * offering IDs (J12, J4, J5, J6) to keep their counts apart. Timing tests sleep just past WINDOW,
 * which Long.getLong reads from a system property that must be set, since unboxing a null would
 * throw while the class initializes.
 */
package com.ibm.etools.zusage.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.etools.zusage.core.model.IFeature;
import com.ibm.etools.zusage.core.model.IFeatureUsageRegistry;
import com.ibm.etools.zusage.core.model.IOffering;
import com.ibm.etools.zusage.core.model.IOfferingUsageRegistry;
import com.ibm.etools.zusage.core.model.impl.Usable;

import java.util.Arrays;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * One test a job, through the plug-in as the framework starts it.
 */
@RunWith(EquinoxRunner.class)
public class UsagePluginTest {

	/** The update window that the build sets for the test JVM (millis). */
	public static final long WINDOW = Long.getLong(IUsageConstants.OVERRIDE_PROPERTIES_TIME_BETWEEN_USAGE_UPDATES);

	/** Stops the plug-in (which stores), runs whileStopped, and starts it again (which loads). */
	public static void restart(Runnable whileStopped) throws Exception {
		// The test classes are loaded through the plug-in bundle, so this resolves to the plug-in
		// bundle itself.
		Bundle bundle = FrameworkUtil.getBundle(UsagePlugin.class);
		bundle.stop();
		// Anything whileStopped changes on disk sits between the store and the load, so the next
		// start reads it; RegistryRulesTest.loadFiles relies on this.
		whileStopped.run();
		bundle.start();
	}

	@Test
	public void startAndStopReloadTheRegistries() throws Exception {
		// The names hold &, < and quotes, so the round trip also checks that text needing escapes
		// in the stored file comes back unchanged.
		IOffering offering = UsagePlugin.getOfferingRegistry().findOrRegisterOffering("J12", "A & <b> \"c\"", "1.2.3");
		IFeature feature = UsagePlugin.getFeatureUsageRegistry().findOrRegisterFeature(offering, "edit", "Edit & <b>");
		// The runnable is empty because only the store on stop and the load on start matter here.
		restart(() -> {});
		IOffering loaded = UsagePlugin.getOfferingRegistry().findOffering("J12");
		// A different instance proves the value came from the load, not from an object kept across
		// the restart.
		assertNotSame(offering, loaded);
		// A count of 1 means the single findOrRegister call counted once and the load added no
		// use; both times must come back exactly.
		assertEquals(Arrays.asList("A & <b> \"c\"", "1.2.3", 1, offering.getTimeOfFirstUse(), offering.getTimeOfLastUse()),
				Arrays.asList(loaded.getProductName(), loaded.getProductVersion(), loaded.getTimesUsed(), loaded.getTimeOfFirstUse(), loaded.getTimeOfLastUse()));
		// Only one feature is ever registered for J12, so index 0 is that feature.
		IFeature loadedFeature = UsagePlugin.getFeatureUsageRegistry().getRegisteredFeaturesForOffering(loaded).get(0);
		assertNotSame(feature, loadedFeature);
		assertEquals(Arrays.asList("edit", "Edit & <b>", 1, feature.getTimeOfFirstUse(), feature.getTimeOfLastUse()),
				Arrays.asList(loadedFeature.getFeatureID(), loadedFeature.getFeatureName(), loadedFeature.getTimesUsed(), loadedFeature.getTimeOfFirstUse(), loadedFeature.getTimeOfLastUse()));
	}

	@Test
	public void earlyStartupRegistersZExplorer() throws Exception {
		// Only startup classes the plug-in itself contributes are run, as the workbench would,
		// without running other contributors.
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.startup")) {
			if (UsagePlugin.PLUGIN_ID.equals(element.getContributor().getName())) {
				((IStartup) element.createExecutableExtension("class")).earlyStartup();
			}
		}
		IOffering offering = UsagePlugin.getOfferingRegistry().findOffering(UsagePlugin.ZEXPLORER_OFFERING_ID);
		assertEquals("zExplorer", offering.getProductName());
		assertEquals("9.1.2", offering.getProductVersion());
	}

	@Test
	public void offeringApiRegistersFindsAndLists() throws Exception {
		IOfferingUsageRegistry registry = UsagePlugin.getOfferingRegistry();
		// The first registration counts one use.
		IOffering offering = registry.findOrRegisterOffering("J4", "J4", "1.0");
		assertSame(offering, registry.findOffering("J4"));
		assertEquals(1, offering.getTimesUsed());
		assertTrue(registry.getRegisteredOfferings().contains(offering));
		// An unknown ID gives null and registers nothing.
		assertNull(registry.findOffering("J4 unknown"));
		// registering (and loading) holds the registry, so a listing from another thread waits
		Thread lister = new Thread(registry::getRegisteredOfferings);
		// The lister needs the registry's own monitor, so while this block holds it the lister is
		// still alive after 200 ms; the join after the block lets it finish once the lock is
		// released.
		synchronized (registry) {
			lister.start();
			lister.join(200);
			assertTrue(lister.isAlive());
		}
		lister.join();
	}

	@Test
	public void featureApiCountsPerFeatureAndOffering() throws Exception {
		IFeatureUsageRegistry registry = UsagePlugin.getFeatureUsageRegistry();
		IOffering offering = UsagePlugin.getOfferingRegistry().findOrRegisterOffering("J5", "J5", "1.0");
		IOffering other = UsagePlugin.getOfferingRegistry().findOrRegisterOffering("J5 other", "J5", "1.0");
		// Sleeping past WINDOW moves the next uses out of the window that registering the offering
		// opened.
		Thread.sleep(WINDOW + 100);
		IFeature a = registry.findOrRegisterFeature(offering, "a", "A");
		IFeature b = registry.findOrRegisterFeature(offering, "b", "B");
		registry.findOrRegisterFeature(other, "c", "C");
		assertEquals(1, a.getTimesUsed());
		// The count is 2, not 3: registering a lands past the window and counts a use on the
		// offering, while b follows at once inside the new window.
		assertEquals(2, offering.getTimesUsed());
		// Feature c belongs to the other offering, so it is not listed here.
		assertEquals(2, registry.getRegisteredFeaturesForOffering(offering).size());
		assertTrue(registry.getRegisteredFeaturesForOffering(offering).containsAll(Arrays.asList(a, b)));
		((Usable) a).setTimesUsed(1000);
		((Usable) b).setTimesUsed(1001);
		// Counts are set through the Usable implementation; b (1001) ranks before a (1000),
		// highest count first.
		assertEquals(Arrays.asList(b, a), registry.getMostFrequentlyUsedFeatures(2));
	}

	@Test
	public void usesInsideTheUpdateWindowAreNotCounted() throws Exception {
		IOfferingUsageRegistry registry = UsagePlugin.getOfferingRegistry();
		IOffering offering = registry.findOrRegisterOffering("J6", "J6", "1.0");
		// The one-day window set here stays with J6 daily after the reset below, so its second
		// registration after the sleep still adds nothing (count 1).
		registry.setTimeBetweenUsageUpdates(IUsageConstants.ONE_DAY);
		IOffering daily = registry.findOrRegisterOffering("J6 daily", "J6", "1.0");
		registry.setTimeBetweenUsageUpdates(WINDOW);
		// Re-registering J6 right away falls inside WINDOW, so its count stays at 1; after the
		// sleep it rises to 2.
		registry.findOrRegisterOffering("J6", "J6", "1.0");
		assertEquals(1, offering.getTimesUsed());
		Thread.sleep(WINDOW + 100);
		registry.findOrRegisterOffering("J6", "J6", "1.0");
		registry.findOrRegisterOffering("J6 daily", "J6", "1.0");
		assertEquals(2, offering.getTimesUsed());
		assertEquals(1, daily.getTimesUsed());
	}

	@Test
	public void productVersionDropsTheQualifier() {
		// The branding bundle's version comes back without its qualifier, and an unknown bundle
		// gives an empty string rather than null.
		assertEquals("9.1.2", UsagePlugin.getProductVersion("com.ibm.zeus.branding"));
		assertEquals("", UsagePlugin.getProductVersion("no.such.bundle"));
	}
}
